/*
 * Uploads each content type through the add-content forms to the test portal and checks the
 * listings, along with the forms' field checks, drafts and error answers. Helpers create the files
 * each type needs on test storage and find a type's form among the tab fragments. They also play
 * the external picker by answering the intent it was started with, and read dialog text by walking
 * the view tree. fillAndSubmit ties these into one path of filling, picking, waiting and
 * submitting. uploadFromForm adds opening the form and reading the new id, and listed checks the
 * result through the portal's list endpoint.
 */
package io.utk.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import io.utk.AppTestCase;
import io.utk.content.ContentUtil;
import io.utk.content.MapUtil;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddContentTabsTest extends AppTestCase {

    /**
     * Index 0 is empty so the content type numbers 1 to 6 index the portal's list names directly.
     * The forms use CONTENT_TITLES[type - 1].
     */
    static final String[] TYPES = {"", "maps", "mods", "seeds", "servers", "skins", "texturepacks"};
    /**
     * A fixed seed gives the same pixels and bytes on every run.
     */
    static final Random RANDOM = new Random(9);

    static File storage(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /** Random pixels, so files do not pack below the app's size checks. */
    static String png(File f, int w, int h) throws IOException {
        // Every pixel gets a random ARGB value, so PNG compression has nothing to shrink. 400 by
        // 200 passes the screenshot size check and 300 by 150 fails it, as the form test shows.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) image.setRGB(x, y, RANDOM.nextInt());
        f.getParentFile().mkdirs();
        ImageIO.write(image, "png", f);
        return f.getPath();
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static File zip(File f, String entry) throws IOException {
        f.getParentFile().mkdirs();
        // Writes one entry of 4096 random bytes. try-with-resources closes the stream, which
        // finishes the zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(bytes(4096));
        }
        return f;
    }

    /** A world folder as the game keeps it. */
    static void world(String folder, String name) throws IOException {
        File world = new File(MapUtil.MAP_DIRECTORY, folder);
        new File(world, "db").mkdirs();
        Files.write(new File(world, "levelname.txt").toPath(), name.getBytes());
        // Random level.dat and db contents give the folder real size for the app to pack.
        Files.write(new File(world, "level.dat").toPath(), bytes(2048));
        Files.write(new File(world, "db/000001.ldb").toPath(), bytes(2048));
    }

    static View form(UTKActivity activity, int type) {
        // Pager pages that are not created yet have no fragment or no view and are skipped. The
        // form wanted is the page whose submit button reads "Upload " plus the type's title.
        for (Fragment f : top(activity).getChildFragmentManager().getFragments()) {
            if (f != null && f.getView() != null && ((Button) f.getView().findViewById(R.id.layout_add_content_submit_btn)).getText()
                    .equals("Upload " + AddContentTabs.CONTENT_TITLES[type - 1])) return f.getView();
        }
        throw new AssertionError("no form for type " + type);
    }

    static void fill(View view, int id, String text) {
        ((FloatLabeledEditText) view.findViewById(id)).setText(text);
    }

    /** Plays the picker app: answers the request the app started with its action. */
    static void answer(UTKActivity activity, String action, Intent data) {
        // Takes the next intent started for a result, checks it carries the expected picker
        // action, and returns RESULT_OK with the given data. idle then lets the activity's result
        // handling run.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
    }

    static String text(View view) {
        // TextViews, which include buttons and edit fields, give their text plus a newline, and
        // groups join their children depth first. A dialog with a title and a message reads
        // "Title\nMessage\n".
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(text(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    static String dialogText() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Taps the row of the latest dialog's list that shows {@code item} (a position when it is a number). */
    static void choose(String item) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // An all-digit item is taken as a row position, as with the country list's "0". Otherwise
        // the first row whose toString equals the item is used.
        int row = item.matches("\\d+") ? Integer.parseInt(item) : -1;
        for (int i = 0; row < 0 && i < list.getAdapter().getCount(); i++) if (item.equals(list.getAdapter().getItem(i).toString())) row = i;
        list.performItemClick(null, row, row);
        idle();
    }

    static void tags(int... rows) {
        // Each row click toggles that tag in the multi-choice list, and the positive button then
        // submits the selection.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int row : rows) dialog.getListView().performItemClick(null, row, row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void tapFile(View view) {
        view.findViewById(R.id.layout_add_content_file_choose_btn).performClick();
        idle();
    }

    /** Fills the form of a type with what it needs, the file chosen each type's way, and submits it. */
    static void fillAndSubmit(final UTKActivity activity, final int type, String name) throws Exception {
        final View view = form(activity, type);
        fill(view, R.id.layout_add_content_name, name);
        fill(view, R.id.layout_add_content_description, "Made by the upload test.");
        // Skins (type 5) take no screenshots. Every other type needs two, delivered through the
        // multi-pick answer.
        if (type != 5) {
            view.findViewById(R.id.layout_add_content_screenshot_btn).performClick();
            answer(activity, "luminous.ACTION_MULTIPLE_PICK", new Intent().putExtra("all_path",
                    new String[]{png(storage("shot1.png"), 400, 200), png(storage("shot2.png"), 400, 200)}));
        }
        switch (type) {
            case 1:
                // Maps: a world folder is created and then picked by its levelname text, not by
                // its folder name.
                world(name + "_world", name + " World");
                tapFile(view);
                choose(name + " World");
                break;
            case 2:
                tapFile(view);
                // Mods: an existing mod folder is picked by name. Otherwise a script is written to
                // storage and chosen through "Pick from sdcard".
                if (new File(ContentUtil.MOD_DIRECTORY, name).isDirectory()) {
                    choose(name);
                    break;
                }
                Files.write(storage(name + ".js").toPath(), "ModPE.showTipMessage('Made by the upload test');".getBytes());
                choose("Pick from sdcard");
                choose(name + ".js");
                break;
            case 3:
                // Seeds need no file, only the seed field.
                fill(view, R.id.layout_add_content_seed, "1234567890");
                break;
            case 4:
                fill(view, R.id.layout_add_content_server_ip, "play.server.example");
                fill(view, R.id.layout_add_content_server_port, "19132");
                view.findViewById(R.id.layout_add_content_server_country_btn).performClick();
                // Row 0 of the country list is chosen. The test later checks only that a
                // two-letter code arrives.
                choose("0");
                view.findViewById(R.id.layout_add_content_server_banner_btn).performClick();
                answer(activity, "luminous.ACTION_PICK", new Intent().putExtra("single_path", png(storage("banner.png"), 468, 260)));
                break;
            case 5:
                // Skins: a 64 by 32 image is placed in the skin folder and picked from there.
                png(new File(ContentUtil.SKIN_DIRECTORY, name + ".png"), 64, 32);
                tapFile(view);
                choose(name + ".png");
                break;
            case 6:
                File pack = new File(ContentUtil.TEXTUREPACK_DIRECTORY, name + ".zip");
                // Texture packs: a zip already in place is kept, as with the non-zip file the form
                // test writes there. Otherwise a one-entry zip is made.
                if (!pack.exists()) zip(pack, "images/terrain-atlas.tga");
                tapFile(view);
                choose(name + ".zip");
                break;
        }
        // Maps and mod folders are packed in the background.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Seeds and servers have no file. The other types are ready once the file path
                // view shows an absolute path.
                return type == 3 || type == 4 || text(view.findViewById(R.id.layout_add_content_file_path)).startsWith("/");
            }
        });
        view.findViewById(R.id.layout_add_content_submit_btn).performClick();
        // Row 0 is picked as the only tag.
        tags(0);
    }

    /** Uploads from the type's form and returns the new id once the content screen shows. */
    static long uploadFromForm(final UTKActivity activity, int type, String name) throws Exception {
        // Opens the form of the given type directly instead of through a menu.
        activity.switchFragments(AddContentTabs.newInstance(type));
        idle();
        fillAndSubmit(activity, type, name);
        shown(activity);
        // The content screen's fragment tag is the new item's JSON, and the id is read from it.
        return new JSONObject(top(activity).getTag()).getLong("id");
    }

    static void shown(final UTKActivity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return top(activity) instanceof ContentViewFragmentStatic;
            }
        });
    }

    static JSONObject listed(int type, String name) throws Exception {
        // Reads page 1 of the type's newest list from the test portal and returns the entry with
        // this name.
        JSONArray list = call("http://api.portal.example/" + TYPES[type] + "/top/new/1").getJSONObject("content").getJSONArray(TYPES[type]);
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("name").equals(name)) return list.getJSONObject(i);
        throw new AssertionError(name + " is not in the list of " + TYPES[type]);
    }

    @Test
    public void eachTypeUploadsFromItsFormAndShowsInItsList() throws Exception {
        // upload_other signs in first and stays current. upload_user is the second account,
        // offered in the uploader spinner.
        register("upload_other", "upload-password");
        signIn("upload_other", "upload-password");
        register("upload_user", "upload-password");
        signIn("upload_user", "upload-password");
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        twitter.applicationInfo = new ApplicationInfo();
        twitter.applicationInfo.packageName = twitter.packageName;
        final UTKActivity activity = startMain();
        // With this package installed, the dialog after the upload shows the share prompt checked
        // below.
        shadowOf(activity.getPackageManager()).installPackage(twitter);
        assertEquals("upload_other", activity.currentUser.getName());

        // The drawer's Upload item opens the map form; the uploader is chosen in the account spinner.
        activity.drawerLayout.openDrawer(Gravity.START);
        idle();
        ListView items = (ListView) activity.findViewById(R.id.activity_utk_drawer_start).findViewById(android.R.id.list);
        // Drawer row 2 is Upload, which opens the map form.
        items.performItemClick(items, 2, 2);
        idle();
        assertTrue(top(activity) instanceof AddContentTabs);
        ((Spinner) form(activity, 1).findViewById(R.id.layout_add_content_account_spinner)).setSelection(1);
        ((SeekBar) form(activity, 1).findViewById(R.id.layout_add_content_progress_seekbar)).setProgress(40);
        // Spinner position 1 picks the second account, so the map is credited to upload_user while
        // upload_other stays current. The seekbar's 40 comes back as the listed progress.
        fillAndSubmit(activity, 1, "upload_test map");
        shown(activity);
        assertEquals("Submitted!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialogText().contains("Show your followers on Twitter what you just uploaded!"));
        assertEquals("upload_user", listed(1, "upload_test map").getString("creator"));
        assertEquals(40, listed(1, "upload_test map").getInt("progress"));

        // The browse screen's upload menu opens the form of its type.
        activity.switchFragments(BrowseContentFragment.newInstance(2));
        idle();
        // Calling onOptionsItemSelected with a bare menu item acts as a tap on the screen's upload
        // entry.
        top(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menu_upload));
        idle();
        ((Spinner) form(activity, 2).findViewById(R.id.layout_add_content_target_version_spinner)).setSelection(1);
        fill(form(activity, 2), R.id.layout_add_content_video, "dQw4w9WgXcQ");
        fillAndSubmit(activity, 2, "upload_test mod");
        shown(activity);
        assertEquals("upload_other", listed(2, "upload_test mod").getString("creator"));
        // A single script file is sent as format 0. The packed folder in the form test comes back
        // as format 1.
        assertEquals(0, listed(2, "upload_test mod").getInt("format"));
        assertEquals(activity.getResources().getStringArray(R.array.target_versions)[1], listed(2, "upload_test mod").getString("target_version"));
        assertEquals("dQw4w9WgXcQ", listed(2, "upload_test mod").getString("video_id"));

        // Types 3 to 6 are uploaded through their own forms, named "upload_test " plus the list
        // name, for example "upload_test servers".
        for (int type = 3; type <= 6; type++) uploadFromForm(activity, type, "upload_test " + TYPES[type]);
        JSONObject server = listed(4, "upload_test servers");
        assertEquals("play.server.example", server.getString("ip"));
        assertTrue(server.getString("country").matches("[a-z]{2}"));
        assertTrue(server.getString("banner").startsWith("http"));
        assertEquals("1234567890", listed(3, "upload_test seeds").getString("seed"));
        assertEquals(16, listed(6, "upload_test texturepacks").getInt("resolution"));
        // Tag row 0 reaches the portal as tag 1.
        assertEquals("[1]", listed(5, "upload_test skins").getJSONArray("tags").toString());
    }

    @Test
    public void theFormChecksItsFieldsKeepsDraftsAndShowsTheAnswers() throws Exception {
        // A guest sees a login prompt instead of a form.
        UTKActivity guest = startMain();
        guest.switchFragments(new AddContentTabs());
        idle();
        assertTrue(text(top(guest).getView()).contains("Login/Register to add your Content."));

        register("form_user", "form-password");
        signIn("form_user", "form-password");
        final UTKActivity activity = startMain();
        activity.switchFragments(AddContentTabs.newInstance(3));
        idle();
        View view = form(activity, 3);
        FloatLabeledEditText name = (FloatLabeledEditText) view.findViewById(R.id.layout_add_content_name);
        name.setText("short");
        fill(view, R.id.layout_add_content_description, "Kept as a draft.");
        view.findViewById(R.id.layout_add_content_submit_btn).performClick();
        // Five characters is below the 6 to 100 range, so the name field shows the error and
        // nothing is sent.
        assertEquals("You should use between 6 and 100 characters", name.getEditText().getError().toString());

        name.setText("form_test seed");
        view.findViewById(R.id.layout_add_content_screenshot_btn).performClick();
        String small = png(storage("small.png"), 300, 150);
        answer(activity, "luminous.ACTION_MULTIPLE_PICK", new Intent().putExtra("all_path", new String[]{png(storage("big.png"), 400, 200), small}));
        // Of 400 by 200 and 300 by 150, the small one is dropped with a dialog naming its path,
        // which leaves one screenshot.
        assertTrue(dialogText().contains("too small and will not be uploaded:\n\n" + small));
        view.findViewById(R.id.layout_add_content_submit_btn).performClick();
        assertTrue(dialogText().contains("At least 2 Screenshots are required, you've selected 1."));
        view.findViewById(R.id.layout_add_content_screenshot_btn).performClick();
        answer(activity, "luminous.ACTION_MULTIPLE_PICK", new Intent().putExtra("all_path", new String[]{png(storage("shot1.png"), 400, 200), png(storage("shot2.png"), 400, 200)}));
        view.findViewById(R.id.layout_add_content_submit_btn).performClick();
        // Five tags exceed the limit of four and are refused with a toast.
        tags(0, 1, 2, 3, 4);
        assertEquals("Select between 1 and 4 Tags.", ShadowToast.getTextOfLatestToast());
        tags(0);
        // With tags chosen, the empty seed field is the next thing flagged.
        assertEquals("Enter your Seed here", ((FloatLabeledEditText) view.findViewById(R.id.layout_add_content_seed)).getEditText().getError().toString());

        // What was typed is kept when the form is left and opened again.
        activity.onBackPressed();
        idle();
        activity.switchFragments(AddContentTabs.newInstance(3));
        idle();
        view = form(activity, 3);
        assertEquals("form_test seed", ((FloatLabeledEditText) view.findViewById(R.id.layout_add_content_name)).getTextString());
        assertEquals("Kept as a draft.", ((FloatLabeledEditText) view.findViewById(R.id.layout_add_content_description)).getTextString());

        // The same sent again right away is refused as too fast.
        uploadFromForm(activity, 3, "form_test twice");
        // The first send of this name succeeded. The identical second one, sent right after, is
        // answered with the too-fast toast, which is polled for because the answer arrives in the
        // background.
        activity.switchFragments(AddContentTabs.newInstance(3));
        idle();
        fillAndSubmit(activity, 3, "form_test twice");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast("You're trying to submit too fast. Try again later.");
            }
        });

        // A mod folder is packed and sent as a zip.
        File folder = new File(ContentUtil.MOD_DIRECTORY, "form_test mod");
        folder.mkdirs();
        // The mod folder holds a zip of its own. The form packs the folder, and the portal lists
        // the upload as format 1.
        zip(new File(folder, "mod.zip"), "main.js");
        uploadFromForm(activity, 2, "form_test mod");
        assertEquals(1, listed(2, "form_test mod").getInt("format"));

        // A texture pack that is no zip passes the form's checks, and the portal's answer is shown.
        ContentUtil.TEXTUREPACK_DIRECTORY.mkdirs();
        // 2048 random bytes under a .zip name pass the form. The portal rejects them, and its 400
        // answer is shown in a dialog.
        Files.write(new File(ContentUtil.TEXTUREPACK_DIRECTORY, "form_test pack.zip").toPath(), bytes(2048));
        activity.switchFragments(AddContentTabs.newInstance(6));
        idle();
        fillAndSubmit(activity, 6, "form_test pack");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return dialogText().contains("The file must be a zip\n\nError Code: 400");
            }
        });
    }

    @Test
    public void aRepickOfSmallShotsAndAPastedResolutionKeepTheFormRight() throws Exception {
        register("repick_user", "repick-password");
        signIn("repick_user", "repick-password");
        UTKActivity activity = startMain();
        activity.switchFragments(AddContentTabs.newInstance(6));
        idle();
        View view = form(activity, 6);
        // A good pick of two screenshots comes first, then a second pick of two that are both too
        // small.
        view.findViewById(R.id.layout_add_content_screenshot_btn).performClick();
        answer(activity, "luminous.ACTION_MULTIPLE_PICK", new Intent().putExtra("all_path", new String[]{png(storage("shot1.png"), 400, 200), png(storage("shot2.png"), 400, 200)}));
        view.findViewById(R.id.layout_add_content_screenshot_btn).performClick();
        answer(activity, "luminous.ACTION_MULTIPLE_PICK", new Intent().putExtra("all_path", new String[]{png(storage("tiny1.png"), 300, 150), png(storage("tiny2.png"), 300, 150)}));
        assertTrue(dialogText().contains("too small and will not be uploaded"));
        // The pager lets go of the earlier pick's pages.
        assertEquals(0, ((ViewPager) view.findViewById(R.id.layout_add_content_screenshot_viewpager)).getChildCount());

        // "32" pasted after "16x16" is rewritten to "16x16", shorter than where the caret was.
        EditText resolution = ((FloatLabeledEditText) view.findViewById(R.id.layout_add_content_texturepack_resolution)).getEditText();
        resolution.setText("16x16");
        // The caret at 5 is the end of "16x16". Inserting there makes the text seven characters
        // long before the rewrite brings it back to five.
        resolution.setSelection(5);
        resolution.getText().insert(5, "32");
        assertEquals("16x16", resolution.getText().toString());
    }
}
