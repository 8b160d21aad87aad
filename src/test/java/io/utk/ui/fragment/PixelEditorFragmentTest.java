/*
 * Exercises the pixel editor fragment on a 4x4 bitmap that is white except for a black pixel at
 * (0, 0). Its tools are driven by clicks on the activity's views and by touches aimed at pixel
 * centres of the easel image, using tap, touch and settle helpers shared with the skin creator
 * test. Swatch colours are read from view tags, and results are checked directly on the bitmap
 * that was passed in. The tests run in Robolectric's native graphics mode so the bitmaps hold real
 * pixels that getPixel can read.
 */
package io.utk.ui.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;

import static io.utk.tools.creator.skin.ui.fragment.SkinCreatorFragmentTest.findView;
import static io.utk.tools.creator.skin.ui.fragment.SkinCreatorFragmentTest.settle;
import static io.utk.tools.creator.skin.ui.fragment.SkinCreatorFragmentTest.tap;
import static io.utk.tools.creator.skin.ui.fragment.SkinCreatorFragmentTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PixelEditorFragmentTest extends AppTestCase {

    /**
     * ORANGE is the editor's starting colour, as the first assertion shows.
     */
    static final int ORANGE = 0xffff8800, WHITE = Color.WHITE, BLACK = Color.BLACK;

    private UTKActivity activity;
    private Bitmap bitmap;

    @Test
    public void toolsAndColoursEditTheBitmapWithUndoAndRedo() {
        open();
        assertEquals(ORANGE, color(R.id.layout_pixel_editor_current_color));
        paint(1, 1);
        assertEquals(ORANGE, bitmap.getPixel(1, 1));

        // The pipette takes black from (0, 0) and makes it the current colour. It pushes black
        // into recent slot 5, the newest, and moves the previous current colour to slot 4; slot 5
        // is also stored in the default shared preferences.
        click(R.id.layout_pixel_editor_btn_pipette);
        paint(0, 0);
        assertEquals(BLACK, bitmap.getPixel(0, 0));
        assertEquals(BLACK, color(R.id.layout_pixel_editor_current_color));
        assertEquals(BLACK, color(R.id.layout_pixel_editor_recent_color_5));
        assertEquals(ORANGE, color(R.id.layout_pixel_editor_recent_color_4));
        assertEquals(BLACK, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pixel_editor_color_5", 0));

        // The bucket fills every pixel of the touched colour.
        click(R.id.layout_pixel_editor_recent_color_4);
        // ORANGE is chosen again from recent slot 4 before the fill. Filling at (3, 3) turns the
        // white region ORANGE, so (3, 0) changes while the black pixel at (0, 0) stays.
        click(R.id.layout_pixel_editor_btn_bucket);
        paint(3, 3);
        assertEquals(ORANGE, bitmap.getPixel(3, 0));
        assertEquals(BLACK, bitmap.getPixel(0, 0));
        // Undo reverts only the fill: (3, 0) goes back to white, but the earlier stroke at (1, 1)
        // stays ORANGE, so each tool action is one history step.
        click(R.id.layout_pixel_editor_undo);
        assertEquals(WHITE, bitmap.getPixel(3, 0));
        assertEquals(ORANGE, bitmap.getPixel(1, 1));
        click(R.id.layout_pixel_editor_redo);
        assertEquals(ORANGE, bitmap.getPixel(3, 0));
        // This second undo puts the fill back on the redo side before the eraser stroke.
        click(R.id.layout_pixel_editor_undo);

        // A new stroke drops what was undone.
        click(R.id.layout_pixel_editor_btn_eraser);
        paint(2, 2);
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(2, 2));
        // Redo after a new stroke has no effect: (3, 0) stays white because the new stroke dropped
        // the undone fill.
        click(R.id.layout_pixel_editor_redo);
        assertEquals(WHITE, bitmap.getPixel(3, 0));

        click(R.id.layout_pixel_editor_btn_palette);
        Dialog palette = ShadowDialog.getLatestDialog();
        // The swatches are the second child of the first child of the dialog's content view. The
        // swatch at index 5 gives RED, as the later assertions show.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) ((ViewGroup) palette.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        swatches.getChildAt(5).performClick();
        // findView searches the dialog's whole decor view for a TextView reading OK, which
        // confirms the swatch choice.
        findView(palette.getWindow().getDecorView(), TextView.class, "OK").performClick();
        click(R.id.layout_pixel_editor_btn_brush);
        // The brush paints with the colour picked in the palette, and that colour also becomes the
        // newest recent colour.
        paint(2, 3);
        assertEquals(Color.RED, bitmap.getPixel(2, 3));
        assertEquals(Color.RED, color(R.id.layout_pixel_editor_recent_color_5));
    }

    @Test
    public void theSettingsHideTheGridAndPaintSinglePixels() {
        open();
        // Counts black pixels drawn over the all-white lower-right quarter, which can only be grid
        // lines, so the grid is visible by default.
        assertTrue(blackShown() > 0);
        click(R.id.layout_pixel_editor_btn_settings);
        settle();
        ListView settings = ((PreferenceFragment) top(activity)).getListView();
        // The first two preference rows are toggled. The later assertions show that together they
        // hide the grid and delay painting until the finger lifts.
        settings.performItemClick(null, 0, 0);
        settings.performItemClick(null, 1, 1);
        // Back returns to the editor, and settle lets it redraw with the new settings before the
        // grid is counted again.
        activity.onBackPressed();
        settle();
        assertEquals(0, blackShown());

        // A single pixel is painted as the finger lifts.
        View shown = easel();
        int[] xy = new int[2];
        shown.getLocationInWindow(xy);
        // 0.375 is the centre of pixel 1 on a 4-pixel side: (1 + 0.5) / 4.
        float x = xy[0] + shown.getWidth() * 0.375f, y = xy[1] + shown.getHeight() * 0.375f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Nothing is painted on touch down; the pixel stays white until ACTION_UP.
        assertEquals(WHITE, bitmap.getPixel(1, 1));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(ORANGE, bitmap.getPixel(1, 1));
    }

    @Test
    public void zoomEnlargesTheMiddleAndATouchPaintsThePixelShownUnderIt() {
        open();
        int[] xy = new int[2];
        easel().getLocationInWindow(xy);
        // Where pixel (0, 3) shows at the fitted size.
        float x = xy[0] + easel().getWidth() * 0.125f, y = xy[1] + easel().getHeight() * 0.875f;
        click(R.id.layout_pixel_editor_zoom_in);
        // At twice the size around the middle, the offset from centre of (-0.375, +0.375) halves
        // to (-0.1875, +0.1875). That lands at 0.3125 and 0.6875 of the bitmap, which is column 1,
        // row 2.
        touch(activity, x, y);
        // Twice as large around the middle, that spot shows pixel (1, 2).
        assertEquals(ORANGE, bitmap.getPixel(1, 2));
        assertEquals(WHITE, bitmap.getPixel(0, 3));
        // Zooming out stops at the fitted size.
        click(R.id.layout_pixel_editor_zoom_out);
        // The second zoom-out would go below the fitted size, so the same spot mapping back to (0,
        // 3) shows it is clamped there.
        click(R.id.layout_pixel_editor_zoom_out);
        touch(activity, x, y);
        assertEquals(ORANGE, bitmap.getPixel(0, 3));
    }

    /**
     * Every test calls this first, since it sets the activity and bitmap fields that the other
     * helpers read.
     */
    private void open() {
        activity = startMain();
        bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(WHITE);
        bitmap.setPixel(0, 0, BLACK);
        activity.switchFragments(PixelEditorFragment.newInstance(bitmap));
        settle();
    }

    private ImageView easel() {
        // The easel's single container holds, as its first child, the ImageView showing the
        // bitmap.
        return (ImageView) ((ViewGroup) activity.findViewById(R.id.layout_pixel_editor_easel_single)).getChildAt(0);
    }

    private void paint(int x, int y) {
        // Turns a pixel position into fractions of the easel at that pixel's centre, for example
        // (1, 1) on 4x4 gives 0.375, 0.375. This assumes the whole bitmap fits the easel, as it
        // does before zooming.
        tap(activity, easel(), (x + 0.5f) / bitmap.getWidth(), (y + 0.5f) / bitmap.getHeight());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle() runs work posted by the click before the caller reads any state.
        idle();
    }

    private int color(int id) {
        // Swatch views keep their ARGB colour as an Integer tag.
        return (Integer) activity.findViewById(id).getTag();
    }

    /** Black pixels shown over the white corner of the bitmap: the grid's lines. */
    private int blackShown() {
        // Only the lower-right quarter is scanned, because the bitmap's sole black pixel is at (0,
        // 0), so any black found there was drawn over white.
        Bitmap shown = ((BitmapDrawable) easel().getDrawable()).getBitmap();
        int black = 0;
        for (int x = shown.getWidth() / 2; x < shown.getWidth(); x++) {
            for (int y = shown.getHeight() / 2; y < shown.getHeight(); y++) if (shown.getPixel(x, y) == BLACK) black++;
        }
        return black;
    }
}
