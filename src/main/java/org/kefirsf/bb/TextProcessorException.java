package org.kefirsf.bb;

/**
 * Abstract superclass for exceptions, that occurs during text processor creation or text processing.
 */
public abstract class TextProcessorException extends RuntimeException {
    /**
     * Constructs a new exception with no detail message.
     */
    protected TextProcessorException() {
    }

    /**
     * Constructs a new exception with the detail provided detail message.
     *
     * @param message a detail message.
     */
    protected TextProcessorException(String message) {
        // Unchecked, so create and process methods need not declare it.
        super(message);
    }

    /**
     * Constructs a new exception with the specified cause.
     *
     * @param cause a cause of the exception.
     */
    protected TextProcessorException(Throwable cause) {
        // As with RuntimeException, the detail message becomes the cause's toString.
        super(cause);
    }
}
