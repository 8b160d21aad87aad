/*
 * Wraps the root compound returned by LevelDatUtils.read and exposes its LevelName. setLevelName
 * edits the tree in place, and LevelDatUtils.write serializes it again with the kept
 * storageVersion.
 */
package io.utk.util.nbt;

import java.util.List;

/**
 * A parsed level.dat: the header's storage version and the whole NBT tree.
 */
public class Level {

    final int storageVersion;
    final LevelDatUtils.Tag root;

    Level(int storageVersion, LevelDatUtils.Tag root) {
        this.storageVersion = storageVersion;
        this.root = root;
    }

    public String getLevelName() {
        LevelDatUtils.Tag tag = levelNameTag();
        return tag == null ? null : (String) tag.value;
    }

    public void setLevelName(String name) {
        LevelDatUtils.Tag tag = levelNameTag();
        // When no LevelName string exists, a new child is appended, so write outputs it after the
        // existing children.
        if (tag != null) tag.value = name;
        else children().add(new LevelDatUtils.Tag(LevelDatUtils.TAG_STRING, "LevelName", name));
    }

    @SuppressWarnings("unchecked")
    private List<LevelDatUtils.Tag> children() {
        return (List<LevelDatUtils.Tag>) root.value;
    }

    private LevelDatUtils.Tag levelNameTag() {
        for (LevelDatUtils.Tag tag : children()) {
            // Matching on both type and name means a LevelName tag of another type is ignored, and
            // setLevelName adds a string beside it.
            if (tag.type == LevelDatUtils.TAG_STRING && "LevelName".equals(tag.name)) return tag;
        }
        return null;
    }
}
