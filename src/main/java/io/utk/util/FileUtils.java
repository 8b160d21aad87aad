/*
 * Reads a whole file into one string, decoded as UTF-8.
 */
package io.utk.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

    /** The whole file as UTF-8 text, without trailing line breaks. */
    public static String readFromFile(File f) throws IOException {
        // The buffer is sized from the file length, and readFully fills it or throws.
        byte[] data = new byte[(int) f.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        // Only trailing runs of CR and LF are cut, so "abc\r\n\n" becomes "abc" and other
        // whitespace stays.
        return new String(data, "UTF-8").replaceAll("[\r\n]+$", "");
    }
}
