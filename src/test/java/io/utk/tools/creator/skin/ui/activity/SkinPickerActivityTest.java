/*
 * Checks that a picker activity can answer another app's request for a PNG, using Robolectric. The
 * activity must be what the package manager resolves for a get-content intent of type image/png.
 * With one skin file present, clicking the first grid cell must finish it with OK and a
 * media-store content Uri whose stream is as long as the file. With no skin files, it must finish
 * at once as cancelled and show a toast.
 */
package io.utk.tools.creator.skin.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

import io.utk.AppTestCase;
import io.utk.content.ContentUtil;
import io.utk.creator.texturepack.R;
import io.utk.util.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SkinPickerActivityTest extends AppTestCase {

    /**
     * One intent is both resolved and used to launch the activity, so both tests send exactly the
     * request another app would.
     */
    private final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/png");

    @Before
    public void emptySkinFolder() {
        // Runs before every test, so the empty-folder case never finds a skin written by an
        // earlier test.
        Helper.deleteRecursive(ContentUtil.SKIN_DIRECTORY);
    }

    @Test
    public void anotherAppPicksASkinAndGetsItsContentUri() throws Exception {
        assertEquals(SkinPickerActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        ContentUtil.SKIN_DIRECTORY.mkdirs();
        File knight = new File(ContentUtil.SKIN_DIRECTORY, "Knight.png");
        // A blank 64x64 ARGB image is enough because only its byte length is compared later.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", knight);

        SkinPickerActivity picker = Robolectric.buildActivity(SkinPickerActivity.class, pick).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gridView);
        grid.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri skin = shadowOf(picker).getResultIntent().getData();
        // Strips a trailing "/<digits>" row id, so a Uri such as the external images base plus
        // "/12" must reduce to that base.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), skin.toString().replaceFirst("/[0-9]+$", ""));
        InputStream in = picker.getContentResolver().openInputStream(skin);
        int length = 0;
        while (in.read() != -1) length++;
        in.close();
        assertEquals(knight.length(), length);
    }

    @Test
    public void anEmptySkinFolderCancels() {
        SkinPickerActivity picker = Robolectric.buildActivity(SkinPickerActivity.class, pick).setup().get();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertEquals("No Skins downloaded/created.", ShadowToast.getTextOfLatestToast());
    }
}
