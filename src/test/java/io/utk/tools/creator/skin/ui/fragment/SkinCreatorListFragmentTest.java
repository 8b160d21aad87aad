/*
 * Tests the skin project list. Files in the skin directory are listed newest first, and only when
 * they have a skin's size. A long click offers rename, refused when the name is taken and turning
 * spaces into underscores, and delete. The new-skin dialog offers a template, a random username
 * and a typed username. A legacy-graphics test feeds the gallery path images of two sizes. The
 * package-private helpers are shared with the other skin tests, and each ends by idling so dialogs
 * and fragments are in place.
 */
package io.utk.tools.creator.skin.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.content.ContentUtil;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.Helper;

import static io.utk.tools.creator.skin.ui.fragment.SkinCreatorFragmentTest.findView;
import static io.utk.tools.creator.skin.ui.fragment.SkinCreatorFragmentTest.pick;
import static io.utk.tools.creator.skin.ui.fragment.SkinCreatorFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinCreatorListFragmentTest extends AppTestCase {

    @Test
    public void projectsAreListedNewestFirstRenamedAndDeleted() throws Exception {
        // Sizes 64x64 and 64x32 are listed, while the 16x16 file must be left out of the grid.
        File older = png("list_older", 64, 64), newer = png("list_newer", 64, 32), notASkin = png("list_not_a_skin", 16, 16);
        // Timestamps a day (86,400,000 ms) before and after now fix the order regardless of which
        // file was written first.
        older.setLastModified(System.currentTimeMillis() - 86400000L);
        newer.setLastModified(System.currentTimeMillis() + 86400000L);
        UTKActivity activity = openList();
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // Grid items are the File objects themselves, which is why they compare with equals.
        assertEquals(newer, grid.getItemAtPosition(0));
        assertTrue(position(grid, older) > 0);
        assertEquals(-1, position(grid, notASkin));

        // A name in use is refused, a free one renames the file.
        rename(grid, newer, "list_older");
        assertTrue(alert().contains("already in use"));
        rename(grid, newer, "list renamed");
        assertEquals("Name changed, reopen the project", ShadowToast.getTextOfLatestToast());
        assertFalse(newer.exists());
        assertTrue(new File(ContentUtil.SKIN_DIRECTORY, "list_renamed.png").exists());

        // The count is taken before deleting, so exactly one item must disappear.
        int count = grid.getCount();
        longClick(grid, older);
        // The second long-click entry deletes the file and shrinks the grid.
        pick(1);
        assertFalse(older.exists());
        assertEquals(count - 1, grid.getCount());
    }

    @Test
    public void newSkinsComeFromTheTemplateARandomNameOrAName() throws Exception {
        final UTKActivity activity = openList();
        activity.findViewById(R.id.layout_create_skin_list_new).performClick();
        pick(1);
        assertTrue(((SkinCreatorFragment) top(activity)).actionBarTitle().toString().startsWith("Human"));
        activity.onBackPressed();
        idle();

        activity.findViewById(R.id.layout_create_skin_list_new).performClick();
        // The third entry picks a random username, reported by a toast, which must be one of the
        // lines of the fetched name list and start the title.
        pick(2);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return top(activity) instanceof SkinCreatorFragment;
            }
        });
        String picked = ShadowToast.getTextOfLatestToast().replace("Picked username ", "");
        assertTrue(Arrays.asList(fetch("http://pastebin.com/raw.php?i=wT89pm9u").split("\n")).contains(picked));
        assertTrue(((SkinCreatorFragment) top(activity)).actionBarTitle().toString().startsWith(picked));
        activity.onBackPressed();
        idle();

        // A name of only spaces is refused with a toast.
        username(activity, "  ");
        assertEquals("The username can't be empty", ShadowToast.getTextOfLatestToast());
        // A name with no downloadable skin ends in a failure alert, and the list stays on top.
        username(activity, "no.such.player");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return alert().startsWith("Failed to download Skin");
            }
        });
        assertTrue(top(activity) instanceof SkinCreatorListFragment);
    }

    /** Legacy graphics: only there does Robolectric's MediaStore hand back a picked image of its size. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aPickedImageMustMeasure64x64Or64x32() throws Exception {
        UTKActivity activity = openList();
        pickFromGallery(activity, png("picked_small", 32, 32));
        // A 32x32 image is refused with an alert that states its size, and the list stays on top.
        assertEquals("Invalid skin format, the skin should have a size of 64x64 or 64x32 instead of 32x32", alert());
        assertTrue(top(activity) instanceof SkinCreatorListFragment);
        pickFromGallery(activity, png("picked_old", 64, 32));
        assertTrue(top(activity) instanceof SkinCreatorFragment);
        // A 64x32 image opens the creator under the title "My-Skin".
        assertEquals("My-Skin", ((SkinCreatorFragment) top(activity)).actionBarTitle());
    }

    /**
     * Starts the main activity, opens the skin creator from the home screen and settles before
     * returning it.
     */
    static UTKActivity openList() {
        UTKActivity activity = startMain();
        activity.findViewById(R.id.layout_home_btn_skin_creator).performClick();
        settle();
        return activity;
    }

    static File png(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filled with one opaque colour; PNG is lossless, so the quality argument has no effect.
        bitmap.eraseColor(0xff336699);
        File file = new File(ContentUtil.SKIN_DIRECTORY, name + ".png");
        // The directory is created here because a test may have deleted it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static int position(GridView grid, File file) {
        // Linear scan over the grid's items, returning -1 when the file is absent.
        for (int i = 0; i < grid.getCount(); i++) if (file.equals(grid.getItemAtPosition(i))) return i;
        return -1;
    }

    static void longClick(GridView grid, File file) {
        int position = position(grid, file);
        // Calls the listener directly with a null view, passing the position as both position and
        // id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        idle();
    }

    static void rename(GridView grid, File file, String name) {
        longClick(grid, file);
        pick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) findView(dialog.getWindow().getDecorView(), EditText.class, null)).setText(name);
        findView(dialog.getWindow().getDecorView(), TextView.class, "Rename").performClick();
        idle();
    }

    static void username(Activity activity, String name) {
        activity.findViewById(R.id.layout_create_skin_list_new).performClick();
        // The first new-skin entry asks for a username, and the "Download" button submits it.
        pick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) findView(dialog.getWindow().getDecorView(), EditText.class, null)).setText(name);
        findView(dialog.getWindow().getDecorView(), TextView.class, "Download").performClick();
        idle();
    }

    static void pickFromGallery(Activity activity, File image) {
        // The file's real size is given to ShadowBitmapFactory as hints for its Uri, so decoding
        // through that Uri reports it in legacy mode.
        Pair<Integer, Integer> size = Helper.getBitmapSizeFromFile(image);
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(image), size.first, size.second);
        activity.findViewById(R.id.layout_create_skin_list_open).performClick();
        pick(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Opening from the gallery must start a chooser wrapping a GET_CONTENT intent in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivers the image's file Uri as the chooser's OK result, as a gallery app would.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        settle();
    }

    /** The message of the latest alert. */
}
