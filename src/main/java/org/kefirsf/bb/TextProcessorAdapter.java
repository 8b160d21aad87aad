package org.kefirsf.bb;

/**
 * A base class for {@link TextProcessor} implementations. This class has the default implementation of
 * {@link #process(String)} not {@link #process(CharSequence)} as {@link TextProcessor} interface has.
 */
public abstract class TextProcessorAdapter implements TextProcessor {

    /**
     * {@inheritDoc}
     * <p>
     * This implementation invokes {@link #process(CharSequence)} and then converts it to a string.
     *
     * @return {@inheritDoc}
     */
    @Override
    public String process(String source) {
        // The cast selects the CharSequence overload; without it this method would call itself
        // forever.
        CharSequence result = process((CharSequence) source);
        if (result instanceof String) {
            return (String) result;
        } else {
            // A null result from process(CharSequence) throws NullPointerException here.
            return result.toString();
        }
    }
}
