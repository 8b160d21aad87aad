/*
 * Reads a colon-separated key/value text file at Option.MCPE_OPTIONS into Option objects and
 * writes single values back to it. Both getOptions and setOption go through getRawOptions, so
 * every lookup or change rereads the whole file and no state is kept between calls. setOption
 * rewrites the file line by line and changes only the lines whose key matches; it never adds a key
 * the file lacks.
 */
package io.utk.tools.optionseditor.util;

import io.utk.tools.optionseditor.model.Option;
import io.utk.util.LogUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class OptionUtils {
    public static ArrayList<Option> getOptions() throws IOException {
        ArrayList<Option> options = new ArrayList<>();
        String[] lines = getRawOptions();
        for (String line : lines) {
            LogUtils.log(OptionUtils.class, "Processing line: " + line);
            // A split limit of 2 cuts only at the first colon, so "a:b:c" gives key "a" and value
            // "b:c". A line with no colon keeps the whole line as its key and gets an empty value.
            String key = line.split(":", 2)[0];
            String value = "";
            if (line.split(":", 2).length >= 2) value = line.split(":", 2)[1];

            // 1 = string, 2 = boolean, 3 = integer, 4 = float
            int type = 1;
            // The lists are checked in this order and the first match wins. A key found in none of
            // them keeps the string type 1.
            if (Arrays.asList(Option.STRING_OPTIONS).contains(key)) {
                type = 1;
            } else if (Arrays.asList(Option.BOOLEAN_OPTIONS).contains(key)) {
                type = 2;
            } else if (Arrays.asList(Option.INTEGER_OPTIONS).contains(key)) {
                type = 3;
            } else if (Arrays.asList(Option.FLOAT_OPTIONS).contains(key)) {
                type = 4;
            }

            options.add(new Option(type, key, value));
        }

        return options;
    }
    
    /**
     * Joins the lines with "\n" and splits them again, which drops any trailing empty lines
     * because String.split discards trailing empty strings.
     */
    private static String[] getRawOptions() throws IOException {
        StringBuilder content = new StringBuilder("");
        FileInputStream fin = new FileInputStream(Option.MCPE_OPTIONS);
        InputStreamReader isr = new InputStreamReader(fin);
        BufferedReader buffreader = new BufferedReader(isr);

        String readString = buffreader.readLine();
        while (readString != null) {
            content.append(readString);
            content.append("\n");
            readString = buffreader.readLine();
        }
        isr.close();
        return content.toString().split("\\r?\\n");
    }

    /**
     * Rereads and parses the file on every call. Callers that look up many keys can read the list
     * once and use the overload below.
     */
    public static Option getOption(String key) throws IOException {
        return getOption(getOptions(), key);
    }

    /**
     * Scans in file order and returns the first option with an equal key, or null when no key
     * matches.
     */
    public static Option getOption(ArrayList<Option> options, String key) {
        Option requiredOption = null;
        for (Option option : options) {
            if (option.getKey().equals(key)) {
                requiredOption = option;
                break;
            }
        }
        return requiredOption;
    }

    public static void setOption(Option option, String newValue) throws IOException {
        setOption(option.getKey(), newValue);
    }

    /**
     * The loop has no break, so every line with this key gets the new value. Each line is rebuilt
     * as key, colon, value and newline, so a line "abc" without a colon is written back as "abc:".
     */
    public static void setOption(String key, String value) throws IOException {
        String[] lines = getRawOptions();
        StringBuilder rawOptions = new StringBuilder("");
        for (String line : lines) {
            LogUtils.log(OptionUtils.class, "Processing line: " + line);
            String[] elements = line.split(":", 2);
            String currentKey = elements[0];
            String currentValue = "";
            if (elements.length >= 2) currentValue = elements[1];

            if (key.equals(currentKey)) {
                rawOptions.append(key);
                rawOptions.append(":");
                rawOptions.append(value);
                rawOptions.append("\n");
            } else {
                rawOptions.append(currentKey);
                rawOptions.append(":");
                rawOptions.append(currentValue);
                rawOptions.append("\n");
            }   
        }

        // The file is deleted and recreated before the write. getBytes uses the platform default
        // charset.
        Option.MCPE_OPTIONS.delete();
        Option.MCPE_OPTIONS.getParentFile().mkdirs();
        Option.MCPE_OPTIONS.createNewFile();
        FileOutputStream fout = new FileOutputStream(Option.MCPE_OPTIONS);
        try {
            fout.write(rawOptions.toString().getBytes());
        } finally {
            fout.close();
        }
    }
}
