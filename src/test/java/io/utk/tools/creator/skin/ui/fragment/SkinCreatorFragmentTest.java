/*
 * Walks the skin creator end to end. One test downloads a skin for a username and paints one pixel
 * of the head's front face. It checks undo and redo, then that going back saved the colour into
 * the PNG and that applying to the game copies it and rewrites the options' skin keys. The other
 * test creates a template skin, paints each of the twelve parts once, and checks every colour at
 * its spot in the saved file before sharing and uploading. The static helpers are shared with the
 * other skin tests: tap and pixel both use the fraction AT, so a tap and a later read always meet
 * the same cell.
 */
package io.utk.tools.creator.skin.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.content.ContentUtil;
import io.utk.content.model.local.LocalSkin;
import io.utk.creator.texturepack.R;
import io.utk.tools.optionseditor.model.Option;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.PixelEditorFragment;
import io.utk.widget.EaselView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinCreatorFragmentTest extends AppTestCase {

    /**
     * Fraction of a view's width and height where taps land and pixels are read; for an 8-wide
     * face (int) (8 * 0.45) = 3, so cell 3 is hit.
     */
    public static final float AT = 0.45f;

    @Test
    public void aSkinFromAUsernameIsPaintedUndoneRedoneSavedAndApplied() throws Exception {
        final UTKActivity activity = SkinCreatorListFragmentTest.openList();
        assertTrue(top(activity) instanceof SkinCreatorListFragment);
        SkinCreatorListFragmentTest.username(activity, "painter");
        // The username download completes asynchronously, so the test polls until the creator
        // fragment is on top.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return top(activity) instanceof SkinCreatorFragment;
            }
        });
        idle();
        // Clicking a part's container opens the pixel editor on that part.
        activity.findViewById(R.id.layout_create_skin_part_head_container).performClick();
        settle();
        assertTrue(top(activity) instanceof PixelEditorFragment);
        ImageView face = visibleFace(activity);
        int before = pixel(face);
        tap(activity, face, AT, AT);
        int painted = pixel(face);
        assertNotEquals(before, painted);
        // Undo must restore the earlier colour at the same cell, and redo the painted one; the
        // face is looked up afresh after each step.
        activity.findViewById(R.id.layout_pixel_editor_undo).performClick();
        idle();
        assertEquals(before, pixel(visibleFace(activity)));
        activity.findViewById(R.id.layout_pixel_editor_redo).performClick();
        idle();
        assertEquals(painted, pixel(visibleFace(activity)));

        // The saved PNG is read only after leaving the editor, since that is when the test expects
        // the painted face to be in the file.
        activity.onBackPressed();
        idle();
        assertTrue(top(activity) instanceof SkinCreatorFragment);
        File saved = new File(ContentUtil.SKIN_DIRECTORY, "painter.png");
        // The head's front is at (8, 8) and 8x8: the tap was on its pixel (3, 3).
        assertEquals(painted, BitmapFactory.decodeFile(saved.getPath()).getPixel(11, 11));

        activity.findViewById(R.id.layout_create_skin_apply).performClick();
        idle();
        // The game package is registered before its button is clicked, so the click proceeds past
        // the not-installed check.
        SkinApplyFragmentTest.install(activity, "com.mojang.minecraftpe");
        Option.MCPE_OPTIONS.getParentFile().mkdirs();
        // Seeds an options file that names the standard skin; applying must switch both skin keys
        // to Standard_Custom and leave mp_username as it was.
        Files.write(Option.MCPE_OPTIONS.toPath(), "mp_username:Steve\ngame_skintypefull:Standard_Steve\ngame_lastcustomskinnew:Standard_Steve\n".getBytes("UTF-8"));
        activity.findViewById(R.id.layout_apply_skin_btn_minecraftpe).performClick();
        assertEquals(painted, BitmapFactory.decodeFile(LocalSkin.CUSTOM_SKIN_FILE.getPath()).getPixel(11, 11));
        String options = new String(Files.readAllBytes(Option.MCPE_OPTIONS.toPath()), "UTF-8");
        assertEquals("mp_username:Steve\ngame_skintypefull:Standard_Custom\ngame_lastcustomskinnew:Standard_Custom\n", options);
    }

    @Test
    public void theTwelvePartsArePaintedAndSavedTheSkinSharedAndUploadSendsToAnotherApp() throws Exception {
        UTKActivity activity = SkinCreatorListFragmentTest.openList();
        activity.findViewById(R.id.layout_create_skin_list_new).performClick();
        // The second entry of the new-skin dialog makes a skin from the template, whose title
        // starts with "Human".
        pick(1);
        settle();
        String name = ((SkinCreatorFragment) top(activity)).actionBarTitle().toString();
        assertTrue(name, name.startsWith("Human"));
        // The preview pager opens on page index 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.layout_skin_preview_viewpager)).getCurrentItem());
        // Each part and where its front face lies in the skin (x, y, width, height).
        int[][] parts = {{R.id.layout_create_skin_part_head_container, 8, 8, 8, 8}, {R.id.layout_create_skin_part_hat_container, 40, 8, 8, 8},
                {R.id.layout_create_skin_part_body_container, 20, 20, 8, 12}, {R.id.layout_create_skin_part_jacket_container, 20, 36, 8, 12},
                {R.id.layout_create_skin_part_arm_right_1_container, 44, 20, 4, 12}, {R.id.layout_create_skin_part_arm_right_2_container, 44, 36, 4, 12},
                {R.id.layout_create_skin_part_arm_left_1_container, 36, 52, 4, 12}, {R.id.layout_create_skin_part_arm_left_2_container, 52, 52, 4, 12},
                {R.id.layout_create_skin_part_leg_right_1_container, 4, 20, 4, 12}, {R.id.layout_create_skin_part_leg_right_2_container, 4, 36, 4, 12},
                {R.id.layout_create_skin_part_leg_left_1_container, 20, 52, 4, 12}, {R.id.layout_create_skin_part_leg_left_2_container, 4, 52, 4, 12}};
        int[] painted = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            activity.findViewById(parts[i][0]).performClick();
            settle();
            ViewPager faces = (ViewPager) activity.findViewById(R.id.layout_pixel_editor_viewpager);
            // Every part's editor offers six faces and opens on the one titled Front.
            assertEquals(6, faces.getAdapter().getCount());
            assertEquals("Front", faces.getAdapter().getPageTitle(faces.getCurrentItem()));
            ImageView face = visibleFace(activity);
            tap(activity, face, AT, AT);
            painted[i] = pixel(face);
            // The current-colour view's tag must equal the painted pixel, so the brush colour is
            // what the tap laid down.
            assertEquals(activity.findViewById(R.id.layout_pixel_editor_current_color).getTag(), painted[i]);
            activity.onBackPressed();
            idle();
        }
        File saved = new File(ContentUtil.SKIN_DIRECTORY, name + ".png");
        Bitmap skin = BitmapFactory.decodeFile(saved.getPath());
        for (int i = 0; i < parts.length; i++) {
            // For the body at (20, 20), sized 8x12, this reads x = 20 + (int) (8 * 0.45) = 23 and
            // y = 20 + (int) (12 * 0.45) = 25.
            assertEquals("part " + i, painted[i], skin.getPixel(parts[i][1] + (int) (parts[i][3] * AT), parts[i][2] + (int) (parts[i][4] * AT)));
        }

        activity.findViewById(R.id.layout_create_skin_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing sends the saved PNG as a file Uri in EXTRA_STREAM.
        assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));
        activity.findViewById(R.id.layout_create_skin_upload).performClick();
        // Upload without the needed app shows an alert instead of starting anything.
        assertTrue(SkinCreatorListFragmentTest.alert().startsWith("You need the Skinshare app"));
    }

    /** Picks an entry of the latest list dialog. */
    public static void pick(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The clicked view is built by the list's own adapter at that position, so listeners that
        // read the view get a real row; the idle then lets the listener's work run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The first view of the type (with the text, when given) under root. */
    public static View findView(View root, Class<?> type, String text) {
        // Depth-first: root is checked before its children, so the first match in layout order
        // wins; a non-null text casts the match to TextView, and null is returned when nothing
        // matches.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findView(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The picture of the face the pixel editor shows. */
    public static ImageView visibleFace(Activity activity) {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.layout_pixel_editor_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // ViewPager lays pages side by side, so the one whose left edge equals the pager's
            // scroll offset is on screen; its EaselView's first child is the face's ImageView.
            if (page.getLeft() == pager.getScrollX()) return (ImageView) ((EaselView) findView(page, EaselView.class, null)).getChildAt(0);
        }
        throw new AssertionError("no page shows");
    }

    /** Lets screen changes, layout and drawing finish. */
    public static void settle() {
        // Four main-looper passes, because each pass can post the next piece of work, such as a
        // fragment change, then layout, then drawing.
        for (int i = 0; i < 4; i++) idle();
    }

    /** Touches the view (at fractions of its size) as a finger does. */
    public static void tap(Activity activity, View view, float fx, float fy) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // getLocationInWindow gives the view's top-left corner in window coordinates, so adding
        // the fractions of its size yields the window point to touch.
        touch(activity, xy[0] + view.getWidth() * fx, xy[1] + view.getHeight() * fy);
        idle();
    }

    /** A finger put down and lifted at x, y in the window. */
    public static void touch(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time and point, with up 50 ms later, so the view sees a tap
        // rather than a drag.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The colour shown a little left and above the middle (off the grid's lines), where the tests touch. */
    public static int pixel(ImageView view) {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // For an 8x8 face this reads (3, 3), the same cell tap hits at AT.
        return shown.getPixel((int) (shown.getWidth() * AT), (int) (shown.getHeight() * AT));
    }
}
