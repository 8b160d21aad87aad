/*
 * Downloaded mod kept as a directory holding mod.zip beside serialized Mod and Version files; save
 * writes the metadata and the constructor reads it back with content type 2. Its file is the zip,
 * so its name comes from the enclosing directory, and open shows the mod only when its metadata
 * could be read.
 */
package io.utk.content.model.local;

import io.utk.content.model.Mod;
import io.utk.content.model.Version;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import java.io.File;
import java.io.IOException;

public class LocalMod extends LocalContent {

    private Mod mod;
    private Version version;

    public LocalMod(File modDirectory) {
        // The file is mod.zip inside the directory, so the inherited name would be mod.zip.
        super(2, new File(modDirectory, "mod.zip"));
        File modPropertiesFile = new File(modDirectory, "mod.properties");
        File modVersionFile = new File(modDirectory, "version.properties");
        mod = (Mod) readObject(modPropertiesFile);
        version = (Version) readObject(modVersionFile);
    }

    /**
     * Keeps the mod and version of a downloaded mod in its directory, where the constructor reads
     * them back.
     */
    public static void save(File modDirectory, Mod mod, Version version) throws IOException {
        writeObject(new File(modDirectory, "mod.properties"), mod);
        writeObject(new File(modDirectory, "version.properties"), version);
    }

    @Override
    public String getName() {
        // For a directory named Tools this returns Tools rather than mod.zip.
        return getFile().getParentFile().getName();
    }

    public void open(UTKActivity activity) {
        if (mod != null) {
            activity.switchFragments(
                    ContentViewFragmentStatic.newInstance(mod),
                    Integer.toString(mod.hashCode()),
                    true
            );
        }
    }

    @Override
    public String toString() {
        return "LocalMod{" +
                "mod=" + mod +
                ", version=" + version +
                "} " + super.toString();
    }

}
