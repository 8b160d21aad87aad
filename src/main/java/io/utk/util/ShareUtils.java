/*
 * Shows a share prompt for the first installed app in the fixed order Facebook, Instagram (only
 * when an image URL or file is given), Twitter and WhatsApp, and launches that app's intent from
 * the positive button. A static timestamp allows one prompt every five minutes across all calls. A
 * preference for each shareType suppresses the prompt for good once the user cancels with the box
 * ticked. When Instagram is chosen without a local file, downloadInstagramImage fetches the image
 * with Ion and calls showShareDialog again with the saved file.
 */
package io.utk.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShareUtils {

    /**
     * Milliseconds of the last prompt shown in this process; starting at 0 lets the first call
     * through, and it is set right after show(), not when the user answers.
     */
    private static long last_shown;

    public static void showShareDialog(final int shareType, final Activity activity, final String text, final String url, final String imageUrl, final File imageFile) {
        // The key is "disable_share_" plus the type, such as "disable_share_2", so opting out of
        // one shareType leaves the others showing.
        if(PreferenceUtils.getSavedBoolean(activity, "disable_share_" + shareType, false)) {
            LogUtils.log(ShareUtils.class, "Share dialog is disabled, not showing");
            return;
        } else if(System.currentTimeMillis() - last_shown < 5 * 60 * 1000) {
            LogUtils.log(ShareUtils.class, "Not showing share dialog, last shown " + ((System.currentTimeMillis() - last_shown) / 1000) + " seconds ago.");
            return;
        }

        String title = "Share this with your friends!";

        final Intent intent;
        // Only the first installed target is used; later ones are not offered even if the chosen
        // app fails to start.
        if(AppUtils.isInstalled(activity, "com.facebook.katana")) {
            if(shareType == 2) {
                title = "Show your friends on Facebook what you just uploaded!";
            } else if(shareType == 3) {
                title = "Show your friends on Facebook what you just liked!";
            }

            intent = getFacebookIntent(url);
        } else if((imageUrl != null || imageFile != null) && AppUtils.isInstalled(activity, "com.instagram.android")) {
            if(imageFile == null) {
                if(imageUrl != null) {
                    downloadInstagramImage(shareType, activity, text, url, imageUrl);
                    return;
                } else {
                    LogUtils.log(ShareUtils.class, "No image to share with Instagram found");
                    return;
                }
            }

            if(shareType == 2) {
                title = "Show your followers on Instagram what you just uploaded!";
            } else if(shareType == 3) {
                title = "Show your followers on Instagram what you just liked!";
            }

            // Instagram and Twitter get the text with the tag suffix, while Facebook receives only
            // the url and WhatsApp the plain text.
            intent = getInstagramIntent(imageFile, text + " - @exampleapp #exampleapp");
        } else if(AppUtils.isInstalled(activity, "com.twitter.android")) {
            if(shareType == 2) {
                title = "Show your followers on Twitter what you just uploaded!";
            } else if(shareType == 3) {
                title = "Show your followers on Twitter what you just liked!";
            }

            intent = getTwitterIntent(text + " - @exampleapp #exampleapp", url);
        } else if(AppUtils.isInstalled(activity, "com.whatsapp")) {
            if(shareType == 2) {
                title = "Show your friends on WhatsApp what you just uploaded!";
            } else if(shareType == 3) {
                title = "Show your friends on WhatsApp what you just liked!";
            }

            intent = getWhatsAppIntent(text, url);
        } else {
            LogUtils.log(ShareUtils.class, "No application to share to found :(");
            return;
        }

        // The checkbox is the prompt's only custom view, drawn at 20% opacity; only the Cancel
        // handler reads its state.
        final CheckBox check = new CheckBox(activity);
        check.setText("Never show again");
        ViewCompat.setAlpha(check, .2f);

        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setCancelable(true)
            .setView(check)
            .setPositiveButton("Let's Go!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        activity.startActivity(intent);
                    } catch(ActivityNotFoundException e) {
                        LogUtils.log(ShareUtils.class, "App to open not found. shareType: " + shareType+ ", text: " + text + ", url: " + url);
                    }
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only Cancel saves the choice, and it writes whatever the box holds, so
                    // cancelling with it unticked stores false; "Let's Go!", back or an outside
                    // touch save nothing.
                    PreferenceUtils.save(activity, "disable_share_" + shareType, check.isChecked());
                }
            })
            .show();

        last_shown = System.currentTimeMillis();
    }

    private static Intent getFacebookIntent(String url) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url).setPackage("com.facebook.katana");
    }

    private static Intent getInstagramIntent(File image, String caption) {
        return new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + image.getAbsolutePath())).putExtra(Intent.EXTRA_TEXT, caption).setPackage("com.instagram.android");
    }

    private static Intent getTwitterIntent(String text, String url) {
        String tweetUrl = "https://twitter.com/intent/tweet?text=%1$s&url=%2$s";

        try {
            // Both values are form-encoded before filling %1$s and %2$s; UTF-8 is a charset every
            // Java platform must support, so the catch is not expected to run, and if it did the
            // unformatted template would be opened.
            tweetUrl = String.format(tweetUrl, URLEncoder.encode(text, "UTF-8"), URLEncoder.encode(url, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            LogUtils.log(ShareUtils.class, "Failed to encode text/url", e);
        }

        return new Intent(Intent.ACTION_VIEW).setData(Uri.parse(tweetUrl)).setPackage("com.twitter.android");
    }

    private static Intent getWhatsAppIntent(String text, String url) {
        // Text and url travel as one message, separated by a newline.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text + "\n" + url).setPackage("com.whatsapp");
    }

    public static String getShareUrl(int type, long id, String name) {
        String url_format = "https://site.example/%1$s/%2$d/%3$s";
        String[] urls = { "maps", "mods", "seeds", "servers", "skins", "texturepacks" };
        // type is 1-based: 1 maps to "maps" and 6 to "texturepacks", so type 2 with id 42 gives
        // the path /mods/42/ followed by the cleaned name.
        return String.format(url_format, urls[type - 1], id, Helper.clean(name));
    }

    private static void downloadInstagramImage(final int shareType, final Activity activity, final String caption, final String url, final String imageUrl) {
        LogUtils.log(ShareUtils.class, "Preparing image to share to Instagram");

        // The file is named from the hashCode of imageUrl plus ".png" in the external cache dir,
        // so the same URL always writes to the same file and a later download replaces it.
        Ion.with(activity)
                .load(imageUrl)
                .write(new File(activity.getExternalCacheDir(), Integer.toString(imageUrl.hashCode()) + ".png"))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {

                        // Only a successful download of an existing regular file re-enters
                        // showShareDialog. The opt-out and five-minute checks run again there, and
                        // because Facebook was absent on the first pass, the Instagram branch is
                        // normally taken with the file.
                        if(e == null && file != null) {
                            if(file.exists() && file.isFile() == true) {
                                showShareDialog(shareType, activity, caption, url, imageUrl, file);
                            }
                        } else {
                            LogUtils.log(ShareUtils.class, "Failed to download image", e);
                        }
                    }
                })
        ;
    }
}
