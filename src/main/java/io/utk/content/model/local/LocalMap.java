/*
 * Installed map whose directory holds two serialized metadata files: save writes the Map and
 * Version there, and the constructor reads them back with content type 1. When the Map file is
 * missing or unreadable the map stays null and open does nothing; otherwise open shows the map in
 * a static content view fragment.
 */
package io.utk.content.model.local;

import io.utk.content.model.Map;
import io.utk.content.model.Version;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import java.io.File;
import java.io.IOException;

public class LocalMap extends LocalContent {

    private Map map;
    private Version version;

    public LocalMap(File mapDirectory) {
        this(mapDirectory, mapDirectory.getName());
    }

    public LocalMap(File mapDirectory, String name) {
        super(1, mapDirectory, name);
        File mapPropertiesFile = new File(mapDirectory, "map.properties");
        File mapVersionFile = new File(mapDirectory, "version.properties");
        // readObject gives null rather than throwing, so a directory without saved metadata still
        // builds an instance.
        map = (Map) readObject(mapPropertiesFile);
        version = (Version) readObject(mapVersionFile);
    }

    /**
     * Keeps the map and version of an installed map in its directory, where the constructor reads
     * them back.
     */
    public static void save(File mapDirectory, Map map, Version version) throws IOException {
        writeObject(new File(mapDirectory, "map.properties"), map);
        writeObject(new File(mapDirectory, "version.properties"), version);
    }

    public Map getMap() {
        return map;
    }

    public void open(UTKActivity activity) {
        if (map != null) {
            // The fragment tag is the map's hash code as decimal text.
            activity.switchFragments(
                    ContentViewFragmentStatic.newInstance(map),
                    Integer.toString(map.hashCode()),
                    true
            );
        }
    }

    @Override
    public String toString() {
        return "LocalMap{" +
                "map=" + map +
                ", version=" + version +
                "} " + super.toString();
    }

}
