/*
 * Downloads one version of a content item with Ion into a folder chosen by its content type,
 * reports progress and the outcome through DownloadCallback, and then installs the file.
 * Installation is split in two. InstallContent's doInBackground does file work off the main thread
 * and returns a result string. onPostExecute then launches intents or texture pack setup on the
 * main thread before the callback hears the final result. A result starting with "FAIL " marks
 * failure. Each instance handles at most one download.
 */
package io.utk.content;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import io.utk.UTKApplication;
import io.utk.content.model.Content;
import io.utk.content.model.Map;
import io.utk.content.model.Mod;
import io.utk.content.model.TexturePack;
import io.utk.content.model.Version;
import io.utk.content.model.local.LocalMod;
import io.utk.content.model.local.LocalSkin;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.API;
import io.utk.util.AdUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;

public class DownloadUtil {

	private Context context;
	private Content content;
	private Version version;
	protected final DownloadCallback callback;

	protected DownloadInfo downloadInfo;

	protected Future<Response<File>> fileFuture;

	/**
	 * Taken from the application when it is a UTKApplication; otherwise a new tracker is built
	 * from the global tracker config.
	 */
	private Tracker tracker;

	public DownloadUtil(Context context, DownloadCallback callback, Content content, Version version) {
		this.callback = callback;
		this.context = context;
		this.content = content;
		this.version = version;

		if (context.getApplicationContext() instanceof UTKApplication) {
			tracker = ((UTKApplication) context.getApplicationContext()).getTracker();
		} else {
			tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
		}
	}

	/**
	 * Builds "<cleaned name>-<version name><extension>", except type 5, which drops the version
	 * and always ends in ".png". Example: a type 1 item named "Castle" at version "1.2" gives
	 * Helper.clean("Castle") + "-1.2.zip". An unknown type or mod format leaves the extension
	 * empty.
	 */
	private static String getFileName(Content content, Version version) {
		String extension = "";

		switch (content.getContentType()) {
			case 1:
				extension = ".zip";
				break;
			case 6:
				extension = ".zip";
				break;
			case 5:
				extension = ".png";
				return Helper.clean(content.getName())
						+ extension;
			case 2:
				switch (((Mod) content).getFormat()) {
					case 0:
						extension = ".js";
						break;
					case 2:
						extension = ".apk";
						break;
					case 1:
						extension = ".mpkg";
						break;
					case 3:
						extension = ".mod";
						break;
				}
				break;
			default:
				break;
		}

		return Helper.clean(content.getName())
				+ "-"
				+ version.getVersionName()
				+ extension;
	}

	/**
	 * The context must be a UTKActivity, since it is cast to one. Whether its API status is 2 or
	 * more is passed as the second argument of API.getUrl.
	 */
	private static String getDownloadUrl(Context context, Content content, Version version) {
		return API.getUrl(String.format(
				API.URL_CONTENT_DOWNLOAD,
				content.getContentType(),
				content.getId(),
				version.getVersionId()
		),
				((UTKActivity) context).utkApplication.API_STATUS >= 2
		);
	}

	/**
	 * Shows ads before starting; the DownloadInfo that start returns is dropped here.
	 */
	public void queue() {
		AdUtils.showSomeAds(context, 0);
		start();
	}

	/**
	 * Picks the target folder, checks the final file path, then starts the Ion request. Every
	 * failure before the request is reported to the callback with success false, and start returns
	 * null.
	 */
	public DownloadInfo start() {
		// fileFuture is set once and never cleared in this class. A second call therefore returns
		// null even after the first download ended or was cancelled.
		if (fileFuture != null) {
			// already downloading
			return null;
		}

		File target;

		switch (content.getContentType()) {
			case 1:
				target = ContentUtil.MAP_DOWNLOADS_DIRECTORY;
				break;
			case 2:
				// Local mods are the folders of MOD_DIRECTORY (ContentUtil.getMods), one per download.
				target = new File(ContentUtil.MOD_DIRECTORY, Helper.clean(content.getName() + "-" + version.getVersionName()));
				break;
			case 5:
				target = ContentUtil.SKIN_DIRECTORY;
				break;
			case 6:
				target = ContentUtil.TEXTUREPACK_DIRECTORY;
				break;
			default:
				LogUtils.log(DownloadUtil.class,
						"Trying to download invalid content ("
								+ content.toString() + ")");
				if (callback != null) {
					callback.onInstallationFinished(
							false,
							"This content can't be downloaded.",
							null
					);
				}
				return null;
		}

		// mkdirs is only tried when the folder is missing. A false result means the folder could
		// not be created, and the download stops here.
		if (!target.exists() && !target.mkdirs()) {
			LogUtils.log(DownloadUtil.class,
					"Failed to create download target directory "
							+ target.getAbsolutePath());
			if (callback != null) {
				callback.onInstallationFinished(
						false,
						"Failed to create directory "
								+ target.getAbsolutePath(),
						null
				);
			}
			return null;
		}

		File targetFile = new File(target, getFileName(content, version));
		// An existing file is never overwritten: "Castle-1.2.zip" becomes "<current
		// millis>-Castle-1.2.zip". The prefixed name is not checked again for a clash.
		if (targetFile.exists()) {
			LogUtils.log(DownloadUtil.class,
					"Target file ("
							+ targetFile.getAbsolutePath()
							+ ") already exists, prepending current milliseconds.");
			targetFile = new File(target,
					System.currentTimeMillis()
							+ "-"
							+ getFileName(content, version));
		}

		// Checked on the final name, prefix included, so the file Ion writes is the one that was
		// tested.
		if (!isInsideDirectory(target, targetFile)) {
			LogUtils.log(DownloadUtil.class,
					"Download target file "
							+ targetFile.getAbsolutePath()
							+ " is outside of "
							+ target.getAbsolutePath());
			if (callback != null) {
				callback.onInstallationFinished(
						false,
						"This content can't be downloaded.",
						null
				);
			}
			return null;
		}

		// Built before the request so the completion callback can read the destination, content
		// and version from it.
		downloadInfo = new DownloadInfo(
				getDownloadUrl(context, content, version),
				content, version, targetFile);

		fileFuture = Ion.with(context)
				.load(getDownloadUrl(context, content, version))
				.progress(new ProgressCallback() {
					@Override
					public void onProgress(long downloaded, long total) {
						callback.onProgress(downloaded, total);
					}
				})
				.write(targetFile)
				.withResponse()
		;
		fileFuture.setCallback(new FutureCallback<Response<File>>() {
			@Override
			public void onCompleted(Exception e, Response<File> response) {
				// The request's own failure comes inside the response.
				if (e == null) e = response.getException();
				// A cancelled download, whether through cancel() or otherwise, reports nothing to
				// the callback.
				if (!(e instanceof CancellationException)) {
					// A failed request or an answer other than 200 leaves no file to install.
					if (e != null || response.getHeaders().code() != 200) {
						callback.onInstallationFinished(false, "Download failed.", e);
						return;
					}
					// onDownloadFinished fires before installation; the install outcome arrives
					// later through onInstallationFinished.
					callback.onDownloadFinished(context, response.getResult());

					// Installs from downloadInfo's destination, which is the same targetFile Ion
					// wrote to.
					new InstallContent(
							context,
							downloadInfo.getDestinationFile(),
							downloadInfo.getContent(),
							downloadInfo.getVersion(),
							callback
					).execute();
				}
			}
		});

		return downloadInfo;
	}

	/**
	 * True only if a download was started and Ion accepted the cancel. The completion callback
	 * then sees a CancellationException and stays silent.
	 */
	public boolean cancel() {
		return fileFuture != null
				&& fileFuture.cancel(true);
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
	 * separator stops a sibling such as "skins2" from passing as inside "skins". Example: base
	 * /sdcard/UTK/skins with name "../x.png" resolves to /sdcard/UTK/x.png, which lacks the prefix
	 * "/sdcard/UTK/skins/", so it is rejected. An IOException also counts as outside.
	 */
	private static boolean isInsideDirectory(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * During one download a caller gets onProgress calls, then onDownloadFinished once the file is
	 * written, then one onInstallationFinished with success, a message and an optional exception.
	 * A failure before or during the download skips straight to onInstallationFinished.
	 */
	public interface DownloadCallback {
		public void onDownloadFinished(Context context, File file);

		public void onProgress(long downloaded, long total);

		public void onInstallationFinished(boolean success, String result, Exception ex);
	}

	/**
	 * Record of one download created by start; timeStarted holds the creation time in
	 * milliseconds.
	 */
	public static class DownloadInfo {

		private String url;
		private Content content;
		private Version version;
		private File destination;
		private long timeStarted;

		private DownloadInfo(String url, Content content, Version version, File destination) {
			this.url = url;
			this.content = content;
			this.version = version;
			this.destination = destination;
			timeStarted = System.currentTimeMillis();
		}

		public Content getContent() {
			return content;
		}

		public Version getVersion() {
			return version;
		}

		public File getDestinationFile() {
			return destination;
		}

		@Override
		public String toString() {
			return "DownloadInfo{" +
					"url='" + url + '\'' +
					", content=" + content +
					", version=" + version +
					", destination=" + destination +
					", timeStarted=" + timeStarted +
					'}';
		}
	}

	/**
	 * Runs the install step for a downloaded file. The background method returns a message,
	 * prefixed "FAIL " on failure, which onPostExecute turns into the callback result.
	 */
	private static class InstallContent extends AsyncTask<Object, Integer, String> {

		private final Context context;
		private final File file;
		private final Content content;
		private final Version version;
		private final DownloadCallback callback;

		public InstallContent(Context context, File file, Content content, Version version, DownloadCallback callback) {
			this.context = context;
			this.file = file;
			this.content = content;
			this.version = version;
			this.callback = callback;
		}

		@Override
		protected String doInBackground(Object... params) {
			try {
				switch (content.getContentType()) {
					case 5:
						// The downloaded image is decoded and saved again as the custom skin file,
						// then the custom skin is switched on.
						Bitmap skinBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
						Helper.saveBitmap(skinBitmap, LocalSkin.CUSTOM_SKIN_FILE);
						LocalSkin.enableCustomSkin();

						return "Skin downloaded and imported to Minecraft PE.";
					case 1:
						Map map = (Map) content;
						// MapUtil returns "Installed" or a "FAIL " message; its exceptions fall
						// into the catch below.
						return MapUtil.installMapSynchronous(map, version, file);
					case 6:
						// TexturePacks are handled on the main thread.
						return "Installed!";
					case 2:
						// Mods are handled by an intent on the main thread; their Mod and Version
						// are kept in the mod's folder.
						LocalMod.save(file.getParentFile(), (Mod) content, version);
						return "Installed!";
					default:
						return "FAIL Invalid content type " + content.getContentType();
				}
			} catch (Exception e) {
				LogUtils.log(InstallContent.class,
						"Failed to install " + content.toString(), e);
				return "FAIL " + e.getLocalizedMessage();
			}
		}

		@Override
		protected void onPostExecute(String installationResult) {
			LogUtils.log(InstallContent.class, "Installation Result: " + installationResult);

			// Only types 2 and 6 need main-thread work here; every other type goes straight to the
			// final callback.
			if (content.getContentType() == 2
					|| content.getContentType() == 6) {
				try {
					switch (content.getContentType()) {
						case 2:
							switch (((Mod) content).getFormat()) {
								case 0:
									Intent intentScript = new Intent("net.zhuoweizhang.mcpelauncher.action.IMPORT_SCRIPT");
									// Script and patch imports pass the raw absolute path as the
									// data URI, while the APK install uses a file URI.
									intentScript.setDataAndType(Uri.parse(file.getAbsolutePath()), "application/modpescript");
									intentScript.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intentScript);
									break;
								case 2:
									Intent intentApk = new Intent(Intent.ACTION_VIEW);
									intentApk.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
									intentApk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intentApk);
									break;
								case 3:
									Intent intentPatch = new Intent("net.zhuoweizhang.mcpelauncher.action.IMPORT_PATCH");
									intentPatch.setDataAndType(Uri.parse(file.getAbsolutePath()), "application/mcpe-patch");
									intentPatch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intentPatch);
									break;
								// Format 1 is reported as unsupported and returns before the final
								// callback, so the callback hears only once.
								case 1:

									if (callback != null) {
										callback.onInstallationFinished(
												false,
												"MPKG format is not supported at the moment",
												null
										);
									}
									return;
							}
							break;
						case 6:
							TexturePack.installTexturePack(context, file);
							break;
					}
				} catch (ActivityNotFoundException e) {
					if (callback != null) {
						callback.onInstallationFinished(
								false,
								"Can't find an app to handle the installation (BlockLauncher)",
								e
						);
					}
					return;
				}
			}

			if (callback != null) {
				callback.onInstallationFinished(
						!installationResult.toLowerCase().startsWith("FAIL".toLowerCase()),
						installationResult.replaceFirst("(FAIL )", ""),
						null
				);
			}
		}


	}
}
