/*
 * Content subclass for mods, registered with type code 2, adding the game version it targets, a
 * format number, its own version string and a progress value.
 */
package io.utk.content.model;

import java.util.List;

public class Mod extends Content {

    private String forVersion;
    private int format;
    private String version;
    private int progress;

    /**
     * Parameter order is version and then forVersion, the reverse of the field order. Swapping the
     * two strings at a call site would still compile.
     */
    public Mod(long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, String version, String forVersion, int format, int progress, int views, int downloads, int rating, int featured, int status, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots) {
        super(2, id, name, creatorName, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured, status, liked, created, updated, tags, screenshots);
        this.version = version;
        this.forVersion = forVersion;
        this.format = format;
        this.progress = progress;
    }

    /**
     * Returns forVersion, not the mod's own version.
     */
    public String getTargetVersion() {
        return forVersion;
    }

    public int getFormat() {
        return format;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "Mod{" +
                "forVersion='" + forVersion + '\'' +
                ", format=" + format +
                ", version='" + version + '\'' +
                ", progress=" + progress +
                '}' + " " + super.toString();
    }
}
