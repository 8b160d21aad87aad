/*
 * Static helpers the app's screens call directly. They cover bitmap copying, mirroring, sizing and
 * PNG saving; error dialogs; text, list and colour utilities; deleting, measuring and zipping
 * files; clipboard, tinting and service queries; and publishing an image file to MediaStore. The
 * methods share no state. The few internal chains are: isValidImage relies on
 * getBitmapSizeFromFile, which hands TGA files to TGAUtils.readSize; zipFolder stamps the archive
 * with getZipFileComment; and isEmpty(FloatLabeledEditText) delegates to the EditText form.
 */
package io.utk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Patterns;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Helper {

    /** Copies a sub-rectangle into a new mutable ARGB_8888 bitmap. */
    public static Bitmap cropBitmap(Bitmap src, int x, int y, int width, int height) {
        // The stride equals width, so rows are packed with no gap; the rectangle must lie inside
        // src or getPixels throws. Example: a 4x2 crop at (10,5) reads 8 pixels from rows 5 and 6,
        // columns 10 to 13.
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, x, y, width, height);
        Bitmap crop = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        crop.setPixels(pixels, 0, width, 0, 0, width, height);
        return crop;
    }

    public static Bitmap mirrorBitmap(Bitmap b) {
        Matrix matrix = new Matrix();
        // Scaling x by -1 flips the image horizontally; createBitmap maps the bounds back into a
        // bitmap of the same size, so pixel (0,y) ends up at (width-1,y), and filter false copies
        // pixels without smoothing.
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);
    }

    /** Shows an error dialog; the message may hold HTML and "\n" line breaks. */
    public static void showErrorAlert(Context ctx, String message, Throwable t, boolean cancelable) {
        // Logging happens before the null-context check, so the throwable is recorded even when no
        // dialog can be shown.
        if (t != null) {
            LogUtils.log(Helper.class, message, t);
            // Only the exception text is HTML-escaped, because the whole message is parsed as HTML
            // below; the caller's own text is left as is and may carry links or tags.
            if (!TextUtils.isEmpty(t.getLocalizedMessage())) message += "\n\n" + TextUtils.htmlEncode(t.getLocalizedMessage());
        }
        if (ctx == null) return;
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle("Error")
                .setMessage(Html.fromHtml(String.valueOf(message).replace("\n", "<br>")))
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // The message view exists only after show() has run; giving it LinkMovementMethod makes
        // links in the HTML tappable.
        TextView tvMessage = (TextView) dialog.findViewById(android.R.id.message);
        if (tvMessage != null) tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Shows an HTML page the server answered with instead of data. */
    public static void showErrorPage(Context ctx, String url, String html) {
        WebView webView = new WebView(ctx);
        // The url is passed as the base URL, so relative links and resources in the returned page
        // resolve against the server that sent it.
        webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
        new AlertDialog.Builder(ctx).setView(webView).setPositiveButton(android.R.string.ok, null).show();
    }

    public static boolean isEmpty(EditText e) {
        // Input made only of whitespace counts as empty.
        return TextUtils.isEmpty(e.getText().toString().trim());
    }

    public static boolean isEmpty(FloatLabeledEditText e) {
        return isEmpty(e.getEditText());
    }

    /** The elements as JSONArray holds them; an empty list for null. */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> jsonArrayToArrayList(JSONArray a) {
        ArrayList<T> list = new ArrayList<T>();
        // A null array ends the loop at once. opt returns the raw element, so the cast is
        // unchecked, and a wrong T fails only when an element is used.
        for (int i = 0; a != null && i < a.length(); i++) list.add((T) a.opt(i));
        return list;
    }

    public static int compare(long a, long b) {
        // Same ordering as Long.compare; e.g. compare(3, 7) is -1 and compare(7, 7) is 0.
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    /**
     * With a width above 0 the url asks the CDN for the picture scaled to that width ("?w="), its
     * aspect kept. An empty or "null" url gives null, which Picasso takes as "no image" (it shows
     * the placeholder; "" would throw).
     */
    public static String getCroppedScreenieUrl(String url, int width, int height) {
        // Example: "a.png" with width 300 gives "a.png?w=300", and with width 0 it is returned
        // unchanged; height is not used.
        return url == null || url.trim().length() == 0 || "null".equals(url) ? null : width > 0 ? url + "?w=" + width : url;
    }

    /** A file name and URL slug safe form of s. */
    public static String clean(String s) {
        // The string is trimmed, then each run of other characters becomes a single underscore;
        // e.g. " My Map! v2 " becomes "My_Map_v2". A null s throws.
        return s.trim().replaceAll("[^A-Za-z0-9._-]+", "_");
    }

    public static boolean checkLength(String s, int min, int max) {
        // Both bounds are inclusive, and a null string is always false.
        return s != null && s.length() >= min && s.length() <= max;
    }

    public static void saveBitmap(Bitmap b, File target) throws IOException {
        // The result of mkdirs is not checked; if the folder cannot be made, the FileOutputStream
        // constructor throws instead.
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        try {
            // A false from compress becomes an IOException, so callers see a single failure path;
            // the stream is closed either way.
            if (!b.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("Failed to encode " + target);
        } finally {
            out.close();
        }
    }

    /** (width, height) of a PNG/JPEG/GIF or TGA file, (-1, -1) when it cannot be read. */
    public static Pair<Integer, Integer> getBitmapSizeFromFile(File f) {
        // TGA files go to TGAUtils because BitmapFactory does not decode them; the extension check
        // ignores case.
        if (f.getName().toLowerCase().endsWith(".tga")) {
            try {
                int[] size = TGAUtils.readSize(f);
                return new Pair<Integer, Integer>(size[0], size[1]);
            } catch (IOException ioex) {
                return new Pair<Integer, Integer>(-1, -1);
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding reads the header without allocating pixels; if the file cannot be
        // decoded, outWidth and outHeight are left at -1, which gives the (-1, -1) result.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        return new Pair<Integer, Integer>(options.outWidth, options.outHeight);
    }

    public static boolean deleteRecursive(File f) {
        // listFiles is null for a plain file or an unreadable folder, so the same call handles
        // both files and folders.
        File[] children = f.listFiles();
        if (children != null) for (File child : children) deleteRecursive(child);
        // A path that is already gone also reports true. The children's results are ignored: a
        // child that survives keeps the folder non-empty, so the folder's own delete fails and
        // false is returned.
        return f.delete() || !f.exists();
    }

    /** Removes later duplicates (by equals) in place, keeping order. */
    public static <T> void removeDuplicates(List<T> list) {
        // Walking from the end means a removal never shifts the indices still to be visited.
        // Example: [a,b,a,c,b] drops the b at index 4 and the a at index 2, leaving [a,b,c]. The
        // cost grows with the square of the size.
        for (int i = list.size() - 1; i > 0; i--) if (list.indexOf(list.get(i)) < i) list.remove(i);
    }

    /** color1 * ratio + color2 * (1 - ratio), per channel. */
    public static int blendColors(int color1, int color2, float ratio) {
        // A ratio of 1 gives color1 and 0 gives color2. Example: opaque white and opaque black at
        // 0.25 give round(255*0.25)=64 per colour channel, with alpha 255.
        float inverse = 1f - ratio;
        return Color.argb(
                Math.round(Color.alpha(color1) * ratio + Color.alpha(color2) * inverse),
                Math.round(Color.red(color1) * ratio + Color.red(color2) * inverse),
                Math.round(Color.green(color1) * ratio + Color.green(color2) * inverse),
                Math.round(Color.blue(color1) * ratio + Color.blue(color2) * inverse));
    }

    public static boolean isValidEmail(CharSequence s) {
        // Null or empty input returns false before the pattern is tried.
        return !TextUtils.isEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static String getZipFileComment() {
        return "Created with UTK.io";
    }

    /** Packs a folder into a new zip (as maps are packed) and returns it. */
    public static File zipFolder(File folder, File target) throws ZipException {
        // This check runs before the delete, so an invalid source never removes an existing
        // target.
        if (!folder.isDirectory()) throw new ZipException("Not a folder: " + folder.getAbsolutePath());
        // The old target is deleted so that ZipFile writes a fresh archive rather than adding to
        // an existing one; the result of delete is not checked.
        target.delete();
        ZipFile zipFile = new ZipFile(target);
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
        zipFile.addFolder(folder, parameters);
        // The comment is set after addFolder has written the archive file.
        zipFile.setComment(getZipFileComment());
        return target;
    }

    public static float dpToPx(Context ctx, float dp) {
        // Example: 16 dp at density 2.0 gives 32 px; the result is not rounded.
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    public static void copyToClipboard(Context ctx, String label, String text) {
        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static void tintMenuItem(MenuItem item, int color) {
        if (item.getIcon() != null) item.setIcon(tintDrawable(item.getIcon(), color));
    }

    public static Drawable tintDrawable(Drawable d, int color) {
        // mutate keeps the tint from spreading to other drawables that share the same state, such
        // as the same icon elsewhere; SRC_IN keeps the icon's alpha shape and replaces its colour.
        if (d != null) d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return d;
    }

    public static void saveInputStreamToFile(InputStream in, File target) throws IOException {
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            // The copy uses an 8 KB buffer. The finally block closes both streams, so this method
            // takes ownership of in, and the caller must not reuse it.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } finally {
            out.close();
            in.close();
        }
    }

    /** A jpg/jpeg/png/gif whose sides are both within [minSize, maxSize]. */
    public static boolean isValidImage(Context ctx, File f, int minSize, int maxSize) {
        // The name check runs first, so TGA and other types are rejected without reading the file.
        // A file that cannot be read measures (-1, -1) and fails whenever minSize is 0 or more.
        // Example: 512x256 passes with [64, 1024], while a 2048-wide image fails.
        if (!f.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif)")) return false;
        Pair<Integer, Integer> size = getBitmapSizeFromFile(f);
        return size.first >= minSize && size.first <= maxSize && size.second >= minSize && size.second <= maxSize;
    }

    public static boolean isServiceRunning(Context ctx, Class<?> service) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // MAX_VALUE asks for every running service, matched by class name; on Android 8 and later
        // an ordinary app is only shown its own services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    public static String getUTKUserAgent() {
        // Built on each call from the running device's Android release and model.
        return "UTK.io/0.2.6 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /** The first Google account's e-mail, or null. */
    public static String getPrimaryEmail(Context ctx) {
        try {
            // Only accounts of the Google type are checked, and the first name that is a valid
            // e-mail address wins.
            for (Account account : AccountManager.get(ctx).getAccountsByType("com.google")) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) return account.name;
            }
        } catch (SecurityException ignored) {
            // GET_ACCOUNTS not granted
        }
        return null;
    }

    /**
     * The MediaStore Uri of an image file: its indexed entry, else a new entry holding a copy of it
     * (MediaStore takes no paths from apps since Android 10); null if the file does not exist.
     */
    public static Uri getImageContentUri(Context ctx, File f) {
        if (!f.exists()) return null;
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The file is first looked up by its absolute path in the DATA column; if a row matches,
        // its id is appended to the collection Uri.
        Cursor cursor = ctx.getContentResolver().query(images, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?", new String[]{f.getAbsolutePath()}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) return Uri.withAppendedPath(images, Long.toString(cursor.getLong(0)));
        } finally {
            // The cursor is closed in finally, even on the early return above.
            if (cursor != null) cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, f.getName());
        // The MIME type is guessed from the extension, so an unknown extension stores null.
        values.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(f.getName()));
        Uri uri = ctx.getContentResolver().insert(images, values);
        if (uri == null) return null;
        // Copies the bytes into the new entry; an IOException is logged and gives null.
        try {
            InputStream in = new FileInputStream(f);
            OutputStream out = ctx.getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException ioex) {
            LogUtils.log(Helper.class, "Failed to copy " + f + " to " + uri, ioex);
            return null;
        }
        return uri;
    }

    public static long getDirectorySizeRecursive(File dir) {
        File[] children = dir.listFiles();
        // A plain file (or a folder that cannot be listed) contributes its own length, while
        // folders add up their children. Example: a folder with a 10-byte file and a subfolder
        // holding a 5-byte file gives 15.
        if (children == null) return dir.length();
        long size = 0;
        for (File child : children) size += getDirectorySizeRecursive(child);
        return size;
    }

    public static String getDirectoryContent(File dir) {
        String[] names = dir.list();
        // Builds a readable listing for log messages.
        return dir.getAbsolutePath() + (names == null ? " (not a directory)" : ": " + Arrays.toString(names));
    }

    public static double diagonalInches(Activity a) {
        DisplayMetrics metrics = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Physical size per axis is pixels divided by dpi, and the diagonal follows from
        // Pythagoras. Example: 1080x1920 at 440 dpi gives about 2.45 and 4.36 inches, so about 5.0
        // inches.
        double x = metrics.widthPixels / metrics.xdpi, y = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(x * x + y * y);
    }
}
