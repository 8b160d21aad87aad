package org.brarora.bb;

/**
 * Turns a source text (BB code) into its result (HTML).
 */
public interface TextProcessor {
    CharSequence process(CharSequence source);

    String process(String source);
}
