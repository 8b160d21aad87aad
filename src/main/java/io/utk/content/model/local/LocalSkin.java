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

    public static final File CUSTOM_SKIN_FILE = new File(
            Environment.getExternalStorageDirectory(), "/games/com.mojang/minecraftpe/custom.png"
    );

    public LocalSkin(File contentDirectory) {
        // Content type 5. The file is skin.png inside the content directory, and getName reports
        // that directory's name.
        super(5, new File(contentDirectory, "skin.png"));
        File propertiesFile = new File(contentDirectory, "skin.properties");
        File versionFile = new File(contentDirectory, "version.properties");
    }

    /**
     * Enable custom skin
     */
    public static void enableCustomSkin() throws IOException {
        // set options
        LogUtils.log(LocalSkin.class, "Trying to enable custom Skin by setting skintype and lastcustomskin option to 0");
        // Both options are set to the same custom value. Any IOException is left to the caller.
        OptionUtils.setOption("game_skintypefull", "Standard_Custom");
        OptionUtils.setOption("game_lastcustomskinnew", "Standard_Custom");
    }
    @Override
    public String getName() {
        return getFile().getParentFile().getName();
    }

    /**
     * Does nothing while skin is null. Otherwise the skin's hash code is used as the fragment tag.
     */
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
