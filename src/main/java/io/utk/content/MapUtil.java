/*
 * Moves maps between zip files and the game worlds folder MAP_DIRECTORY. compressMapSynchronous
 * zips a world folder into the app's external files folder. installMapSynchronous extracts a
 * downloaded map zip into a new folder for that map version and records its metadata. Both block
 * the calling thread. Install reports expected failures as "FAIL " strings and throws for a bad
 * zip or an I/O error.
 */
package io.utk.content;

import android.content.Context;
import android.os.Environment;

import io.utk.content.model.Map;
import io.utk.content.model.Version;
import io.utk.content.model.local.LocalMap;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class MapUtil {

	public static final File MAP_DIRECTORY =
			new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds/");

	/**
	 * Writes "<folder name>.map". A missing source folder, or a zip that is not a regular file
	 * afterward, throws RuntimeException.
	 */
	public static File compressMapSynchronous(Context context, File root, String description) throws ZipException {
		if (root.exists() && root.isDirectory()) {
			File target = Helper.zipFolder(root, new File(context.getExternalFilesDir(null), root.getName() + ".map"));

			if (target.exists() && target.isFile()) {
				return target;
			} else {
				throw new RuntimeException("Created Zip File is invalid.");
			}
		}
		throw new RuntimeException("Invalid map directory. Path: " + root.getAbsolutePath());
	}

	public static String installMapSynchronous(Map map, Version version, File source) throws ZipException, IOException {
		String result = "Installed";

		// One folder per map version, e.g. "Castle-1.2". The map name is not cleaned, so
		// isInsideDirectory has to vet it.
		File destination = new File(MAP_DIRECTORY, map.getName() + "-" + version.getVersionName());

		if (!isInsideDirectory(MAP_DIRECTORY, destination)) {
			return "FAIL Invalid map destination " + destination.getAbsolutePath();
		}

		// A non-empty folder means this version is already installed; an empty one is deleted and
		// recreated below.
		if (destination.exists()
				&& destination.listFiles() != null
				&& destination.listFiles().length > 0) {
			return "FAIL This Version of the Map is already installed.";
		}

		if (destination.exists()
				&& destination.listFiles() != null
				&& destination.listFiles().length == 0) {
			if (!destination.delete()) {
				return "FAIL Failed to delete empty destination " + destination.getAbsolutePath();
			}
		}

		if (!destination.mkdirs()
				&& !destination.isDirectory()
				&& (destination.listFiles() == null || destination.listFiles().length != 0)) {
			// Destination directory could not be created, so nothing is extracted
			return "FAIL Failed; No files extracted.";
		}

		ZipFile zipFile = new ZipFile(source);

		// An invalid or encrypted zip throws ZipException, which DownloadUtil's install step turns
		// into a "FAIL " message.
		if (!zipFile.isValidZipFile() || zipFile.isEncrypted()) {
			throw new ZipException("Invalid Zip file.");
		}

		int extractedFiles = 0;
		List fileHeaders = zipFile.getFileHeaders();
		for (Object o : fileHeaders) {
			FileHeader fileHeader = (FileHeader) o;

			boolean isDir = fileHeader.isDirectory();
			String fileName = fileHeader.getFileName();

			// Only world data is kept: files whose path contains level.dat, chunks.dat or
			// entities.dat, and anything under a db/ folder. The test is a substring match, so
			// "level.dat_old" also passes.
			if ((!isDir && fileName.contains("level.dat"))
					|| (!isDir && fileName.contains("chunks.dat"))
					|| (!isDir && fileName.contains("entities.dat"))
					|| (fileName.contains("db/"))) {
				LogUtils.log(MapUtil.class,
						"Extracting " + fileName
								+ " (isDirectory: " + isDir + ") to "
								+ new File(destination, fileName).getAbsolutePath()
				);
				if (isDir && fileName.contains("db/")) {
					new File(destination, "db").mkdirs();
				} else {
					extractedFiles++;

					String targetFileName = fileName;

					// Paths are flattened to the world root. "Castle/db/000005.ldb" becomes
					// "db/000005.ldb" and "Castle/level.dat" becomes "level.dat". Names without a
					// slash are kept as they are.
					String[] split = fileName.split("(/)");
					if (split.length > 1) {
						if (split[split.length - 2].equals("db")) {
							targetFileName = "db/" + split[split.length - 1];
						} else {
							targetFileName = split[split.length - 1];
						}
					}

					LogUtils.log(MapUtil.class, "target: " + targetFileName);

					Helper.saveInputStreamToFile(
							zipFile.getInputStream(fileHeader),
							new File(destination, targetFileName)
					);
				}
			}
		}

		// Fewer than two extracted files counts as failure. The folder is left as it is and no
		// metadata is saved.
		if (extractedFiles <= 1) {
			result = "FAIL Failed; No files extracted.";
		} else {
			LocalMap.save(destination, map, version);
		}

		return result;
	}

	/**
	 * Same canonical-path prefix test as DownloadUtil uses, except that an IOException propagates
	 * to the caller instead of counting as outside.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
}
