/*
 * Base model shared by every kind of uploaded content: type code, id, creator details, text,
 * counters, flags, timestamps, tag ids and screenshot URLs, all set once by the constructor.
 * Subclasses pass a fixed type code to it and add their own fields, and some override the
 * screenshot accessors. Natural ordering is by name, while the three static comparators order by
 * type, rating or creation time. Equality and hashCode use only type, id and creator uid, and
 * Comment and Version fold these in through their own equals or hashCode.
 */
package io.utk.content.model;

import android.content.Context;

import io.utk.creator.texturepack.R;
import io.utk.tools.colorchanger.ui.fragment.ColorChangerFragment;
import io.utk.util.Helper;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import org.kefirsf.bb.BBProcessorFactory;

public class Content implements Serializable, Comparable<Content> {

    /**
     * Each comparator passes its arguments in (c1, c2) order to Helper.compare. These fields are
     * public and non-final, so any caller can reassign them for every user.
     */
    public static Comparator<Content> sortType = new Comparator<Content>() {
        @Override
        public int compare(Content c1, Content c2) {
            return Helper.compare(c1.getContentType(), c2.getContentType());
        }
    };
    public static Comparator<Content> sortRating = new Comparator<Content>() {
        @Override
        public int compare(Content c1, Content c2) {
            return Helper.compare(c1.getRating(), c2.getRating());
        }
    };
    public static Comparator<Content> sortDate = new Comparator<Content>() {
        @Override
        public int compare(Content c1, Content c2) {
            return Helper.compare(c1.getTimeCreated(), c2.getTimeCreated());
        }
    };

    private int contentType;
    private long id;
    private String name;
    private String creatorName;
    private long creatorUid;
    private int creatorRank;
    private String description;
    private String videoId;
    private long views;
    private int downloads;
    private int rating;
    private int featured;
    private int status;
    private boolean liked;
    private long created;
    private long updated;
    /**
     * Both lists are kept by reference. Serializing a Content also needs the list implementations
     * passed in to be serializable.
     */
    private List<Integer> tags;
    private List<String> screenshots;

    public Content(int contentType, long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, long views, int downloads, int rating, int featured, int status, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots) {
        this.contentType = contentType;
        this.id = id;
        this.name = name;
        this.creatorName = creatorName;
        this.creatorUid = creatorUid;
        this.creatorRank = creatorRank;
        this.description = description;
        this.videoId = videoId;
        this.views = views;
        this.downloads = downloads;
        this.rating = rating;
        this.featured = featured;
        this.status = status;
        this.liked = liked;
        this.created = created;
        this.updated = updated;
        this.tags = tags;
        this.screenshots = screenshots;
    }

    @Override
    public int compareTo(Content o2) {
        // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zoo" sorts before
        // "apple". A null name on either side throws NullPointerException.
        return name.compareTo(o2.name);
    }

    public int getContentType() {
        return contentType;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CharSequence getNameHtml() {
        return ColorChangerFragment.toHtml(getName());
    }

    public String getCreatorName() {
        return creatorName;
    }

    public long getCreatorUid() {
        return creatorUid;
    }

    public int getCreatorRank() {
        return creatorRank;
    }

    public String getCreatorRankName(Context context) {
        final String[] rankNames = context.getResources().getStringArray(R.array.ranks_names);
        final int rankCount = rankNames.length;

        // Ranks are 1-based: with four names, rank 1 gives the first and rank 4 the last. Rank 0,
        // a negative rank or rank 5 all fall back to the first name.
        return creatorRank <= rankCount && creatorRank > 0 ? rankNames[creatorRank - 1] : rankNames[0];
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionHtml() {
        // BB-code is converted first; any literal [br] left in the result is then swapped for an
        // HTML line break.
        return BBProcessorFactory.getInstance()
                .create()
                .process(getDescription())
                .replaceAll("(\\[br\\])", "<br>");
    }

    public String getVideoId() {
        return videoId;
    }

    public long getViews() {
        return views;
    }

    public int getDownloads() {
        return downloads;
    }

    public int getRating() {
        return rating;
    }

    public int getFeatured() {
        return featured;
    }

    public int getStatus() {
        return status;
    }

    public boolean isLiked() {
        return liked;
    }

    public long getTimeCreated() {
        return created;
    }

    public long getTimeUpdated() {
        return updated;
    }

    public List<Integer> getTags() {
        return tags;
    }

    public List<String> getScreenshots() {
        return screenshots;
    }

    public String getMainScreenshot() {
        // Needs at least one screenshot, because an empty list throws IndexOutOfBoundsException.
        // Skin overrides this to build a URL from the id instead.
        return screenshots.get(0);
    }

    @Override
    public boolean equals(Object o2) {
        boolean r = true;
        if (this == o2) r = true;
        else if (o2 == null || getClass() != o2.getClass()) r = false;
        else {
            Content content = (Content) o2;
            // Comparing the type code keeps a Map and a Mod with the same id and creator from
            // being equal, on top of the getClass check above.
            if (contentType != content.contentType) return false;
            else if (id != content.id) return false;
            else if (creatorUid != content.creatorUid) return false;
        }
        return r;
    }

    @Override
    public int hashCode() {
        int result = contentType;
        // Same long-to-int folding as Long.hashCode. For type 1, id 5 and creator uid 7: start at
        // 1, then 31*1+5 = 36, then 31*36+7 = 1123.
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (creatorUid ^ (creatorUid >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Content{" +
                "contentType=" + contentType +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", creatorName='" + creatorName + '\'' +
                ", creatorUid=" + creatorUid +
                ", creatorRank=" + creatorRank +
                ", description='" + description + '\'' +
                ", videoId='" + videoId + '\'' +
                ", views=" + views +
                ", downloads=" + downloads +
                ", rating=" + rating +
                ", featured=" + featured +
                ", status=" + status +
                ", liked=" + liked +
                ", created=" + created +
                ", updated=" + updated +
                ", tags=" + tags +
                ", screenshots=" + screenshots +
                '}';
    }
}
