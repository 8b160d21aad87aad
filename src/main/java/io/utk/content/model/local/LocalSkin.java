/*
 * Skin content of type 5 backed by a single file, with a fixed path for the game's custom skin
 * image. enableCustomSkin switches the game's skin options to the custom skin through OptionUtils,
 * and open shows the skin in a static content view fragment when skin is set.
 */
package io.utk.content.model.local;

import android.os.Environment;

import io.utk.content.model.Skin;
import io.utk.content.model.Version;
import io.utk.tools.optionseditor.util.OptionUtils;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.IOException;

public class LocalSkin extends LocalContent {

    private Skin skin;
    private Version version;

    /**
     * Fixed path of custom.png in the game's folder on shared storage.
     */
    public static final File CUSTOM_SKIN_FILE = new File(
            Environment.getExternalStorageDirectory(), "/games/com.mojang/minecraftpe/custom.png"
    );

    public LocalSkin(File skinFile) {
        // Content type 5. A skin is one PNG file in SKIN_DIRECTORY, named by that file.
        super(5, skinFile);
    }

    /**
     * Enable custom skin
     */
    public static void enableCustomSkin() throws IOException {
        // set options
        LogUtils.log(LocalSkin.class, "Trying to enable custom Skin by setting skintype and lastcustomskin option to 0");
        // Both options receive the same value, and any IOException from OptionUtils passes to the
        // caller.
        OptionUtils.setOption("game_skintypefull", "Standard_Custom");
        OptionUtils.setOption("game_lastcustomskinnew", "Standard_Custom");
    }
    public void open(UTKActivity activity) {
        if (skin != null) {
            activity.switchFragments(
                    ContentViewFragmentStatic.newInstance(skin),
                    Integer.toString(skin.hashCode()),
                    true
            );
        }
    }

    @Override
    public String toString() {
        return "LocalSkin{" +
                "skin=" + skin +
                ", version=" + version +
                "} " + super.toString();
    }
}
