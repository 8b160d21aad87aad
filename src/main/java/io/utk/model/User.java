/*
 * Holds a user profile: identity, image URLs, bio, counters, timestamps and relation flags, all
 * set once in the constructor. getBioHtml turns the BBCode-style bio into HTML through the kefirsf
 * BB processor. Equality and hashing rest on the uid alone.
 */
package io.utk.model;

import org.kefirsf.bb.BBProcessorFactory;

/**
 * User Details model class.
 */
public class User {
    private long uid;
    private String displayName;
    private String avatarUrl;
    private String bannerUrl;
    private String bio;
    private String email;
    private int diamonds;
    private int followers;
    private int totalLikes;
    private int rank;
    private long firstSeen;
    private long lastSeen;
    private boolean follows;
    private boolean isFollowed;
    private boolean isMe;

    public User(long uid, String displayName, String avatarUrl, String bannerUrl, String bio, String email, int diamonds,
                int followers, int totalLikes, int rank, long firstSeen, long lastSeen, boolean follows, boolean isFollowed, boolean isMe) {
        this.uid = uid;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.bannerUrl = bannerUrl;
        this.bio = bio;
        this.email = email;
        this.diamonds = diamonds;
        this.followers = followers;
        this.totalLikes = totalLikes;
        this.rank = rank;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
        this.follows = follows;
        this.isFollowed = isFollowed;
        this.isMe = isMe;
    }

    public long getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getBio() {
        return bio;
    }

    public String getBioHtml() {
        // A null bio, or the literal string "null", is replaced in the field itself with "No Bio",
        // so getBio also returns "No Bio" afterwards.
        if (bio == null || getBio().equals("null")) {
            bio = "No Bio";
        }

        // A new processor is built on each call, and every literal "[br]" left in its output
        // becomes an HTML line break, so "a[br]b" turns into "a<br>b".
        return BBProcessorFactory.getInstance()
                .create()
                .process(getBio()).replaceAll("(\\[br\\])", "<br>");
    }

    public String getEmail() {
        return email;
    }

    public int getDiamonds() {
        return diamonds;
    }

    public int getFollowers() {
        return followers;
    }

    public int getTotalLikes() {
        return totalLikes;
    }

    public int getRank() {
        return rank;
    }

    public long getFirstSeen() {
        return firstSeen;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public boolean follows() {
        return follows;
    }

    public boolean isMe() {
        return isMe;
    }

    /**
     * Only uid is hashed, as equals compares only it.
     */
    @Override
    public int hashCode() {
        return (int) (uid ^ (uid >>> 32));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        // Counters, flags and texts are ignored, so a refreshed profile counts as equal to an
        // older one with the same uid.
        if (uid != user.uid) return false;

        return true;
    }

    @Override
    public String toString() {
        return "User{" +
                "uid=" + uid +
                ", displayName='" + displayName + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", bannerUrl='" + bannerUrl + '\'' +
                ", bio='" + bio + '\'' +
                ", email='" + email + '\'' +
                ", diamonds=" + diamonds +
                ", followers=" + followers +
                ", totalLikes=" + totalLikes +
                ", rank=" + rank +
                ", firstSeen=" + firstSeen +
                ", lastSeen=" + lastSeen +
                ", follows=" + follows +
                ", isFollowed=" + isFollowed +
                ", isMe=" + isMe +
                '}';
    }
}
