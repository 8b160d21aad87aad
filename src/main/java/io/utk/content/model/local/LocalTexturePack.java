/*
 * Texture pack of content type 6 that is either a plain directory or a directory holding pack.zip.
 * The constructor picks the zip when it exists and the directory otherwise, and getName gives the
 * directory's name in both cases. open shows the pack in a static content view fragment only when
 * texturePack is set.
 */
package io.utk.content.model.local;

import io.utk.content.model.TexturePack;
import io.utk.content.model.Version;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import java.io.File;

public class LocalTexturePack extends LocalContent {

    private TexturePack texturePack;
    private Version version;

    public LocalTexturePack(File texturePackDirectory) {
        super(
                6,
                (new File(texturePackDirectory, "pack.zip").exists())
                        ? new File(texturePackDirectory, "pack.zip")
                        : texturePackDirectory
        );
        File texturePackPropertiesFile = new File(texturePackDirectory, "texturepack.properties");
        File texturePackVersionFile = new File(texturePackDirectory, "version.properties");
    }

    @Override
    public String getName() {
        // For MyPack/pack.zip and for a plain MyPack directory this returns MyPack.
        return (getFile().getName().equals("pack.zip"))
                ? getFile().getParentFile().getName()
                : getFile().getName();
    }

    public void open(UTKActivity activity) {
        if (texturePack != null) {
            activity.switchFragments(
                    ContentViewFragmentStatic.newInstance(texturePack),
                    Integer.toString(texturePack.hashCode()),
                    true
            );
        }
    }

    @Override
    public String toString() {
        return "LocalTexturePack{" +
                "texturePack=" + texturePack +
                ", version=" + version +
                "} " + super.toString();
    }
}
