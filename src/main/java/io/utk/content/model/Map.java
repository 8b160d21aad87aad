/*
 * Content subclass for maps. It passes type code 1 to Content and adds a version string and a
 * progress value, and toString prints these before the base fields. Views arrive as an int and
 * widen to Content's long field.
 */
package io.utk.content.model;

import java.util.List;

public class Map extends Content {

    private String version;
    private int progress;

    public Map(long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, String version, int progress, int views, int downloads, int rating, int featured, int status, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots) {
        super(1, id, name, creatorName, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured, status, liked, created, updated, tags, screenshots);
        this.version = version;
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "Map{" +
                "version='" + version + '\'' +
                ", progress=" + progress +
                '}' + " " + super.toString();
    }
}
