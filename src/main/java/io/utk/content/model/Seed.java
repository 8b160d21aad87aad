/*
 * Content subclass for world seeds, registered with type code 3, that stores the seed text and
 * prefixes it to the base toString output.
 */
package io.utk.content.model;

import java.util.List;

public class Seed extends Content {

    private String seed;

    /**
     * Views are taken as an int and widened to the long that Content stores.
     */
    public Seed(long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, String seed, int views, int downloads, int rating, int featured, int status, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots) {
        super(3, id, name, creatorName, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured, status, liked, created, updated, tags, screenshots);
        this.seed = seed;
    }

    public String getSeed() {
        return seed;
    }

    @Override
    public String toString() {
        return "Seed{" +
                "seed='" + seed + '\'' +
                '}' + " " + super.toString();
    }
}
