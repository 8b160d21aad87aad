package io.utk.content;

/**
 * Receives the outcome of a content load: an error, a loaded object, or nothing found.
 */
public interface GetContentListener {

	public void error(Exception exception, int statusCode, String errorMessage);

	public void loadFinished(Exception exception, Object object);

	public void empty();

}
