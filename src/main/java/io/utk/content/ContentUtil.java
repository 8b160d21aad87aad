/*
 * Lays out the UTK folder tree on external storage and scans those folders into arrays of local
 * maps, mods, servers, skins and texture packs. Every getter follows one pattern. If its folder
 * exists and can be listed, the entries are sorted by path with File's natural ordering and then
 * filtered by a rule for that type. A missing or unreadable folder yields an empty array rather
 * than null. The maps getter reads the game worlds folder from MapUtil instead of a UTK folder.
 */
package io.utk.content;

import android.os.Environment;

import io.utk.content.model.local.LocalMap;
import io.utk.content.model.local.LocalMod;
import io.utk.content.model.local.LocalServer;
import io.utk.content.model.local.LocalSkin;
import io.utk.content.model.local.LocalTexturePack;
import io.utk.util.FileUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ContentUtil {

	public static final File UTK_DIRECTORY =
			new File(Environment.getExternalStorageDirectory(), "UTK/");

	public static final File MOD_DIRECTORY =
			new File(UTK_DIRECTORY, "mods/");

	public static final File SKIN_DIRECTORY =
			new File(UTK_DIRECTORY, "skins/");

	/**
	 * Lies inside SKIN_DIRECTORY, but getSkins keeps only regular files, so this folder never
	 * shows up as a skin.
	 */
	public static final File SKIN_DIRECTORY_AUTOSAVE =
			new File(SKIN_DIRECTORY, ".autosave/");

	public static final File TEXTUREPACK_DIRECTORY =
			new File(UTK_DIRECTORY, "texturepacks/");

	/**
	 * Nested in TEXTUREPACK_DIRECTORY. getTexturePacks skips it because it is a directory, not a
	 * .zip file.
	 */
	public static final File TEXTUREPACK_DIRECTORY_PROJECTS =
			new File(UTK_DIRECTORY, "texturepacks/projects/");

	public static final File MAP_DOWNLOADS_DIRECTORY =
			new File(UTK_DIRECTORY, "maps/");

	/**
	 * Whatever folder holds the servers file. getServers treats every regular file in it as a
	 * possible server.
	 */
	public static final File SERVER_DIRECTORY = LocalServer.SERVERS_FILE.getParentFile();

	public static LocalMap[] getMaps() {
		ArrayList<LocalMap> maps = new ArrayList<>();

		if (MapUtil.MAP_DIRECTORY.exists()
				&& MapUtil.MAP_DIRECTORY.isDirectory()
				&& MapUtil.MAP_DIRECTORY.listFiles() != null) {
			File[] files = MapUtil.MAP_DIRECTORY.listFiles();

			// Sorting by path keeps the order the same between calls. On a case-sensitive file
			// system "B" sorts before "a".
			Arrays.sort(files);

			for (File file : files) {
				// Folders that are empty or whose name starts with "_" are not treated as maps.
				if (file.exists() && file.isDirectory()
						&& file.listFiles().length > 0
						&& !file.getName().startsWith("_")) {
					File levelname = new File(file, "levelname.txt");
					// An absent or empty levelname.txt falls back to the LocalMap constructor that
					// takes no name, as does a read failure below.
					if (levelname.exists()
							&& levelname.isFile()
							&& levelname.length() > 0) {
						try {
							String mapName = FileUtils.readFromFile(levelname);

							LocalMap map = new LocalMap(file, mapName);
							maps.add(map);
						} catch (IOException ioex) {
							LogUtils.log(ContentUtil.class,
									"Failed to read map name from "
											+ levelname.getAbsolutePath(), ioex);
							LocalMap map = new LocalMap(file);
							maps.add(map);
						}
					} else {
						LocalMap map = new LocalMap(file);
						maps.add(map);
					}
				}
			}
		}

		return maps.toArray(new LocalMap[maps.size()]);
	}

	public static LocalMod[] getMods() {
		ArrayList<LocalMod> mods = new ArrayList<>();

		if (MOD_DIRECTORY.exists()
				&& MOD_DIRECTORY.isDirectory()
				&& MOD_DIRECTORY.listFiles() != null) {
			File[] files = MOD_DIRECTORY.listFiles();

			Arrays.sort(files);

			for (File file : files) {
				// Every non-empty subfolder counts as a mod; DownloadUtil creates one such folder
				// per downloaded mod version.
				if (file.exists() && file.isDirectory()
						&& file.listFiles().length > 0) {
					LocalMod mod = new LocalMod(file);
					mods.add(mod);
				}
			}
		}

		return mods.toArray(new LocalMod[mods.size()]);
	}

	public static LocalServer[] getServers() {
		ArrayList<LocalServer> servers = new ArrayList<>();

		if (SERVER_DIRECTORY.exists()
				&& SERVER_DIRECTORY.isDirectory()
				&& SERVER_DIRECTORY.listFiles() != null) {
			File[] files = SERVER_DIRECTORY.listFiles();

			Arrays.sort(files);

			for (File file : files) {
				if (file.exists() && file.isFile()) {
					// A null from fromFile means the file is not read as a server; such files are
					// dropped without being reported.
					LocalServer server = LocalServer.fromFile(file);

					if (server != null) {
						servers.add(server);
					}
				}
			}
		}

		return servers.toArray(new LocalServer[servers.size()]);
	}

	public static LocalSkin[] getSkins() {
		ArrayList<LocalSkin> skins = new ArrayList<>();

		if (SKIN_DIRECTORY.exists()
				&& SKIN_DIRECTORY.isDirectory()
				&& SKIN_DIRECTORY.listFiles() != null) {
			File[] files = SKIN_DIRECTORY.listFiles();

			Arrays.sort(files);

			for (File file : files) {
				// Zero-byte files are skipped.
				if (file.exists() && file.isFile() && file.length() > 0) {
					LocalSkin skin = new LocalSkin(file);
					skins.add(skin);
				}
			}
		}

		return skins.toArray(new LocalSkin[skins.size()]);
	}

	public static LocalTexturePack[] getTexturePacks() {
		ArrayList<LocalTexturePack> texturePacks = new ArrayList<>();

		if (TEXTUREPACK_DIRECTORY.exists()
				&& TEXTUREPACK_DIRECTORY.isDirectory()
				&& TEXTUREPACK_DIRECTORY.listFiles() != null) {
			File[] files = TEXTUREPACK_DIRECTORY.listFiles();

			Arrays.sort(files);

			for (File file : files) {
				if (file.exists() && file.isFile()
						&& file.getName().endsWith(".zip")) {
					LocalTexturePack texturePack = new LocalTexturePack(file);
					texturePacks.add(texturePack);
				}
			}
		}

		return texturePacks.toArray(new LocalTexturePack[texturePacks.size()]);
	}

}
