/*
 * Holds shared constants: tab colors parsed once from hex strings at class load, plus two mutable
 * app-wide settings.
 */
package io.utk;

import android.graphics.Color;

/**
 * Application wide constants.
 */
public class Constants {

	/**
	 * Tabs
	 */
	public static final int COLOR_MAIN = Color.parseColor("#3B8686");
	public static final int COLOR_MAPS = Color.parseColor("#689F38");
	public static final int COLOR_MODS = Color.parseColor("#FF9800");
	public static final int COLOR_SEEDS = Color.parseColor("#035A8B");
	public static final int COLOR_SERVERS = Color.parseColor("#FF5252");
	public static final int COLOR_TEXTUREPACKS = Color.parseColor("#3d5afe");
	public static final int COLOR_SKINS = Color.parseColor("#03a9f4");


	/**
	 * App wide
	 */
	public static String PROTOCOL = "https://";
	/**
	 * This field is public and non-final, so any code may switch animations off at runtime.
	 */
	public static boolean ENABLE_ANIMATIONS = true;

}
