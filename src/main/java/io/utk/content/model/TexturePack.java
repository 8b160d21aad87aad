/*
 * Content subclass for texture packs, registered with type code 6, that adds resolution, target
 * game version, its own version and progress. The static installTexturePack hands a downloaded
 * pack file to an installed launcher app. It checks which of two launchers is present, then calls
 * the matching private helper, asking the user first when both are installed. Each helper fires an
 * app-specific intent and turns a missing receiver into a toast.
 */
package io.utk.content.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import io.utk.util.AppUtils;
import io.utk.util.Helper;

import java.io.File;
import java.util.List;

public class TexturePack extends Content {

    private int resolution;
    private String forVersion;
    private String version;
    private int progress;

    /**
     * Takes version before forVersion; getTargetVersion returns forVersion.
     */
    public TexturePack(long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, int resolution, String version, String forVersion, int progress, int views, int downloads, int rating, int featured, int status, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots) {
        super(6, id, name, creatorName, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured, status, liked, created, updated, tags, screenshots);
        this.resolution = resolution;
        this.version = version;
        this.forVersion = forVersion;
        this.progress = progress;
    }

    /**
     * The method declares ActivityNotFoundException, but both helpers catch it themselves and
     * report a missing receiver with a toast.
     */
    public static void installTexturePack(final Context context, final File file) throws ActivityNotFoundException {
        final boolean blockLauncher = AppUtils.isBlockLauncherInstalled(context);
        final boolean mcpeMaster = AppUtils.isMCPEMasterInstalled(context);
        if (blockLauncher && mcpeMaster) {
            // With both launchers installed, nothing starts until the user taps a button. Positive
            // runs BlockLauncher and negative runs MCPE Master, while dismissing the dialog
            // installs nothing.
            new AlertDialog.Builder(context).setTitle("Apply Texture Pack").setMessage("You have BlockLauncher and MCPE Master installed. Which app should be used to install your Texture Pack?").setPositiveButton("BlockLauncher", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    installWithBlockLauncher(context, file);
                }
            }).setNegativeButton("MCPE Master", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    installWithMCPEMaster(context, file);
                }
            }).show();
        } else {
            if (blockLauncher) {
                installWithBlockLauncher(context, file);
            } else if (mcpeMaster) {
                installWithMCPEMaster(context, file);
            } else {
                // With neither launcher present, the user only gets an error alert and no intent
                // is sent.
                Helper.showErrorAlert(context, "You need BlockLauncher or MCPE Master from the Google Play Store to play with Texture Packs", null, true);
            }
        }
    }

    private static void installWithBlockLauncher(Context context, File file) {
        try {
            final Intent applyIntent = new Intent("net.zhuoweizhang.mcpelauncher.action.SET_TEXTUREPACK");
            // BlockLauncher receives the bare absolute path parsed as a Uri, so it has no scheme,
            // together with a custom MIME type for the pack.
            applyIntent.setDataAndType(Uri.parse(file.getAbsolutePath()), "application/utk.texturepack");
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as
            // an application context, where Android otherwise refuses the launch.
            applyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(applyIntent);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(context, "No app found to handle the file", Toast.LENGTH_LONG).show();
        }
    }

    private static void installWithMCPEMaster(Context context, File file) {
        try {
            final Intent applyIntent = new Intent("com.groundhog.mcpemaster.action.SET_TEXTUREPACK");
            // MCPE Master gets the path as a plain string extra named "texture" instead of as
            // intent data.
            applyIntent.putExtra("texture", file.getAbsolutePath());
            applyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(applyIntent);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(context, "No app found to handle the file", Toast.LENGTH_LONG).show();
        }
    }

    public int getResolution() {
        return resolution;
    }

    public String getTargetVersion() {
        return forVersion;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "TexturePack{" +
                "resolution=" + resolution +
                ", forVersion='" + forVersion + '\'' +
                ", version='" + version + '\'' +
                ", progress=" + progress +
                '}' + " " + super.toString();
    }
}
