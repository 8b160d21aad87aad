/*
 * Holds the signed-in account's details, all set once through the constructor and read back
 * through getters.
 */
package io.utk.model;

/**
 * The signed-in user's uid, name, token, email and rank. There is no setter in this class.
 */
public class LoggedInUser {

    private long uid;
    private String name;
    private String token;
    private String email;
    private int rank;

    /**
     * Values are stored as given; null strings are accepted and count as 0 in hashCode.
     */
    public LoggedInUser(long uid, String name, String token, String email, int rank) {
        this.uid = uid;
        this.name = name;
        this.token = token;
        this.email = email;
        this.rank = rank;
    }

    public long getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public int getRank() {
        return rank;
    }

    @Override
    public int hashCode() {
        // Folds all five fields into the hash by multiply-by-31 chaining, with null strings
        // counted as 0; the long uid is reduced to an int by xoring its upper and lower 32 bits.
        int result = (int) (uid ^ (uid >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (token != null ? token.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + rank;
        return result;
    }

    @Override
    public String toString() {
        return "LoggedInUser{" +
                "uid=" + uid +
                ", name='" + name + '\'' +
                ", token='" + token + '\'' +
                ", email='" + email + '\'' +
                ", rank=" + rank +
                '}';
    }
}
