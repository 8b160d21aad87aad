/*
 * Holds one entry of the Minecraft PE options file as a type code, a key and the raw text value,
 * together with the file's location and the known keys grouped by value kind.
 */
package io.utk.tools.optionseditor.model;

import android.os.Environment;

import java.io.File;

public class Option {

    /* Minecraft PE options file and known option keys */
    public static final File MCPE_OPTIONS = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe/options.txt");

    /**
     * The tuner tab edits gfx_gamma, listed here as an integer key, and game_lastcustomskinnew,
     * listed as a string key.
     */
    public static final String[]
        STRING_OPTIONS = {"mp_username", "game_skintypefull", "game_lastcustomskinnew"},
        BOOLEAN_OPTIONS = {"game_thirdperson", "mp_server_visible", "game_limitworldsize", "ctrl_invertmouse", "ctrl_islefthanded", "ctrl_usetouchscreen", "ctrl_usetouchjoypad", "feedback_vibration", "gfx_fancygraphics", "gfx_fancyskies", "gfx_animatetextures", "gfx_hidegui", "dev_autoloadlevel", "dev_showchunkmap", "dev_disablefilesystem"},
        INTEGER_OPTIONS = {"game_difficulty", "game_flatworldlayers", "gfx_renderdistance_new", "gfx_gamma"},
        FLOAT_OPTIONS = {"gfx_pixeldensity", "ctrl_sensitivity", "audio_sound"};

    /**
     * ManualEditorFragment switches on this code to pick an editor. The value stays as raw text,
     * so each reader parses it itself.
     */
    private int type;
    private String
        key,
        value;

    public Option (int type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public int getType () {
        return type;
    }

    public String getKey () {
        return key;
    }

    public String getValue () {
        return value;
    }

    @Override
    public String toString () {
        return "Option{" +
               "type=" + type +
               ", key='" + key + '\'' +
               ", value='" + value + '\'' +
               '}';
    }
}
