package org.kefirsf.bb;

import java.text.MessageFormat;

/**
 * An exception, that may occurs during processing, when nesting of a source is greater than the nesting limit.
 */
public class TextProcessorNestingException extends TextProcessorException {
    /**
     * Constructs a new exception with a message that names the nesting limit.
     *
     * @param nesting nesting limit
     */
    public TextProcessorNestingException(int nesting) {
        // MessageFormat groups digits by locale, so a limit of 1000 reads "1,000" in English.
        super(MessageFormat.format("Nesting is too big. Nesting limit is {0}.", nesting));
    }
}
