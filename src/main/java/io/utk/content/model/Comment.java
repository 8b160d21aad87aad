/*
 * Holds one user comment on a content item: its author, text, thread position (parent id and
 * depth), score and timestamps, all fixed at construction. Equality and hashing use only the
 * comment id, the author uid and the owning Content, which itself compares by type, id and
 * creator. Other fields such as text or points may therefore differ between equal comments.
 * CommentComparator orders comments by their posted time through Helper.compare.
 */
package io.utk.content.model;

import io.utk.util.Helper;

import java.util.Comparator;

public class Comment {

    private Content content;
    private long id;
    private long uid;
    private int authorRank;
    private String authorName;
    private String authorAvatar;
    private String comment;
    private long parent;
    private int depth;
    private int points;
    private long posted;
    private long modified;

    public Comment(Content content, long id, long uid, int authorRank, String authorName, String authorAvatar, String comment, long parent, int depth, int points, long posted, long modified) {
        this.content = content;
        this.id = id;
        this.uid = uid;
        this.authorRank = authorRank;
        this.authorName = authorName;
        this.authorAvatar = authorAvatar;
        this.comment = comment;
        this.parent = parent;
        this.depth = depth;
        this.points = points;
        this.posted = posted;
        this.modified = modified;
    }

    public long getId() {
        return this.id;
    }

    public long getAuthorUid() {
        return this.uid;
    }

    public String getAuthorName() {
        return this.authorName;
    }

    public String getAuthorAvatar() {
        return this.authorAvatar;
    }

    public String getComment() {
        return this.comment;
    }

    public int getPoints() {
        return this.points;
    }

    public long getTimePosted() {
        return this.posted;
    }

    public boolean equals(Object o2) {
        if (this == o2) {
            return true;
        } else if (o2 != null && this.getClass() == o2.getClass()) {
            Comment comment = (Comment) o2;
            if (id != comment.id) {
                return false;
            } else if (uid != comment.uid) {
                return false;
            } else {
                // Content may be null; two comments with null content match when id and uid agree.
                return content != null ? content.equals(comment.content) : comment.content == null;
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        int result = 0;
        if (content != null) {
            result = content.hashCode();
        }
        // Folds the 64-bit id into an int by xoring its high half onto its low half. For id 5 the
        // high half is 0, so 5 is added after the content hash is multiplied by 31.
        result = 31 * result + (int) (this.id ^ id >>> 32);
        result = 31 * result + (int) (this.uid ^ uid >>> 32);
        return result;
    }

    public String toString() {
        return "Comment{" +
                "content=" + content +
                ", id=" + id +
                ", uid=" + uid +
                ", authorRank=" + authorRank +
                ", authorName='" + authorName + '\'' +
                ", authorAvatar='" + authorAvatar + '\'' +
                ", comment='" + comment + '\'' +
                ", parent=" + parent +
                ", depth=" + depth +
                ", points=" + points +
                ", posted=" + posted +
                ", modified=" + modified +
                '}';
    }

    public static class CommentComparator implements Comparator<Comment> {

        @Override
        public int compare(Comment o1, Comment o2) {
            // Arguments are passed as (o2, o1), reversing the order Helper.compare gives for the
            // posted times; Content's comparators pass theirs unswapped.
            return Helper.compare(o2.getTimePosted(), o1.getTimePosted());
        }
    }
}
