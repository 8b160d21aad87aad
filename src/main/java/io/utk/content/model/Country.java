package io.utk.content.model;

/**
 * A country of the server country picker: its flag code and its name. Sorts by name.
 */
public class Country implements Comparable<Country> {

    private final String code;
    private final String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Country another) {
        return name.compareToIgnoreCase(another.name);
    }
}
