package org.kefirsf.bb;

/**
 * An exception, that may occurs during text processor creation.
 */
public class TextProcessorFactoryException extends TextProcessorException {

    /**
     * Constructs a new exception with no detail message.
     */
    public TextProcessorFactoryException() {
    }

    /**
     * Constructs a new exception with the detail provided detail message.
     *
     * @param message a detail message.
     */
    public TextProcessorFactoryException(String message) {
        // Thrown while building a processor, never while processing text.
        super(message);
    }

    /**
     * Constructs a new exception with the specified cause.
     *
     * @param cause a cause of the exception.
     */
    public TextProcessorFactoryException(Throwable cause) {
        // The detail message becomes the cause's toString.
        super(cause);
    }
}
