/*
 * Checks that loading an armor layer and saving it again leaves the helmet's side areas in place.
 * It draws red in the block x 0-7, y 8-15 of a 64x32 layer and blue 16 pixels to its right, then
 * saves it as both numbered layer files. It loads them through Armor with 16 and confirms the
 * helmet's right face starts red. After save, red must still be at (0, 8) and blue at (16, 8) of
 * the first file.
 */
package io.utk.tools.creator.texturepack.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import io.utk.util.Helper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArmorTest {

    @Test
    public void aSaveKeepsTheHelmetSidesWhereTheyWere() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Bitmap layer = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        for (int y = 8; y < 16; y++) {
            for (int x = 0; x < 8; x++) {
                layer.setPixel(x, y, Color.RED); // right side, as in a skin
                layer.setPixel(x + 16, y, Color.BLUE); // left side
            }
        }
        Helper.saveBitmap(layer, new File(dir, "iron_1.png"));
        Helper.saveBitmap(layer, new File(dir, "iron_2.png"));
        Armor armor = new Armor("iron", dir, 16);
        assertEquals(Color.RED, armor.getHelmet().getRight().getPixel(0, 0));
        armor.save();
        Bitmap saved = BitmapFactory.decodeFile(new File(dir, "iron_1.png").getPath());
        assertEquals(Color.RED, saved.getPixel(0, 8));
        assertEquals(Color.BLUE, saved.getPixel(16, 8));
    }
}
