/*
 * Drives the texture pack converter from the home screen. The first test builds a PC resource pack
 * zip of single-colour 16x16 tiles and converts it. It then reads the log and unpacks the pocket
 * pack to check the TGA terrain atlas and its mip, the opaque items image and the moved mob,
 * environment and panorama images. It applies the pack to BlockLauncher and feeds a non-zip file,
 * expecting a failure dialog. The second test recreates the activity mid-conversion; dialog
 * helpers and install come from TexturePackCreatorFragmentTest.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.utk.AppTestCase;
import io.utk.creator.texturepack.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.TGAUtils;

import static io.utk.tools.creator.texturepack.ui.fragment.TexturePackCreatorFragmentTest.click;
import static io.utk.tools.creator.texturepack.ui.fragment.TexturePackCreatorFragmentTest.afterTasks;
import static io.utk.tools.creator.texturepack.ui.fragment.TexturePackCreatorFragmentTest.confirm;
import static io.utk.tools.creator.texturepack.ui.fragment.TexturePackCreatorFragmentTest.dialogList;
import static io.utk.tools.creator.texturepack.ui.fragment.TexturePackCreatorFragmentTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TexturePackConverterFragmentTest extends AppTestCase {

    /**
     * Path prefix under which a PC pack keeps its textures inside the zip.
     */
    static final String PC = "assets/minecraft/textures/";

    /**
     * Encodes a 16x16 tile of one colour as PNG in memory and writes it as one zip entry, which
     * the next putNextEntry or close ends.
     */
    static void put(ZipOutputStream zip, String name, int color) throws Exception {
        Bitmap tile = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        tile.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(png.toByteArray());
    }

    @Test
    public void aPcResourcePackBecomesAPocketPackWithItsLogAndAppliesToBlockLauncher() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // Packs go in the external storage root, where the open dialog lists them by file name.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(storage, "pc_pack.zip")));
        put(zip, PC + "blocks/brick.png", 0xff884422);
        put(zip, PC + "blocks/grass_top.png", 0xff22aa22);
        // The 16x16 tiles are why the log must report a 16x16 resolution.
        put(zip, PC + "blocks/stone.png", 0xff777777);
        put(zip, PC + "items/apple.png", 0xffdd1111);
        put(zip, PC + "entity/cow/cow.png", 0xff553311);
        put(zip, PC + "environment/sun.png", 0xffffff00);
        put(zip, PC + "gui/title/background/panorama_0.png", 0xff3366cc);
        zip.close();
        // Bytes that are not a zip archive, used for the failure case at the end.
        FileOutputStream broken = new FileOutputStream(new File(storage, "broken.zip"));
        broken.write("not a zip".getBytes("UTF-8"));
        broken.close();
        install("net.zhuoweizhang.mcpelauncher", 1);

        final UTKActivity activity = startMain();
        activity.findViewById(R.id.layout_home_btn_texturepack_converter).performClick();
        idle();
        activity.findViewById(R.id.layout_convert_texturepack_btn_open).performClick();
        idle();
        click(dialogList(), "pc_pack.zip");
        // Conversion runs in the background, so the test polls for the completion toast.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Conversion process completed".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        String log = ((TextView) activity.findViewById(R.id.layout_convert_texturepack_tv_status)).getText().toString();
        assertTrue(log.contains("Detected Texture Pack Resolution: 16x16"));
        assertTrue(log.contains("Conversion process finished"));

        File converter = ReflectionHelpers.getStaticField(TexturePackConverterFragment.class, "EXTRACTED_RESOURCEPACK_DIRECTORY"); // fixed in the run's first test
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "converted");
        new ZipFile(new File(converter, "pc_pack.zip-pocket-edition-pack.zip")).extractAll(out.getPath());
        // The extracted PC pack folder must be gone once conversion ends.
        assertFalse(new File(converter, "pc_pack.zip-pc-pack").exists());
        Bitmap terrain = TGAUtils.readTGA(new File(out, "assets/images/terrain-atlas.tga"));
        // A 512-pixel width holds 32 columns of 16-pixel tiles; the mip0 atlas checked below is
        // half as wide.
        assertEquals(512, terrain.getWidth());
        assertEquals(0xff22aa22, terrain.getPixel(5, 5)); // slot 1: grass_top
        assertEquals(0xff777777, terrain.getPixel(19 * 16 + 5, 5)); // slot 20: stone
        assertEquals(256, TGAUtils.readTGA(new File(out, "assets/images/terrain-atlas_mip0.tga")).getWidth());
        Bitmap items = BitmapFactory.decodeFile(new File(out, "assets/images/items-opaque.png").getPath());
        assertEquals(0xffdd1111, items.getPixel(5, 5));
        // Mob, environment and panorama images must land under the pocket pack's images folder.
        assertTrue(new File(out, "assets/images/mobs/cow.png").isFile());
        assertTrue(new File(out, "assets/images/environment/sun.png").isFile());
        assertTrue(new File(out, "assets/images/gui/background/panorama_0.png").isFile());

        confirm(null); // "Apply to BlockLauncher"
        Intent apply = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.zhuoweizhang.mcpelauncher.action.SET_TEXTUREPACK", apply.getAction());
        // The launcher receives the converted zip's absolute path as its data.
        assertEquals(new File(converter, "pc_pack.zip-pocket-edition-pack.zip").getAbsolutePath(), apply.getData().toString());

        activity.findViewById(R.id.layout_convert_texturepack_btn_open).performClick();
        idle();
        click(dialogList(), "broken.zip");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The message view is checked first, so message() is read only once a dialog with
                // a message is showing.
                return ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                        && TexturePackCreatorFragmentTest.message().startsWith("Failed to convert Texture Pack");
            }
        });
    }

    @Test
    public void aPackConvertedWhileTheDeviceTurnsIsWrittenWithoutAResultShown() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(storage, "left_pack.zip")));
        put(zip, PC + "blocks/brick.png", 0xff884422); // gives the resolution
        zip.close();
        UTKActivity activity = startMain();
        activity.findViewById(R.id.layout_home_btn_texturepack_converter).performClick();
        idle();
        TextView log = (TextView) activity.findViewById(R.id.layout_convert_texturepack_tv_status);
        activity.findViewById(R.id.layout_convert_texturepack_btn_open).performClick();
        idle();
        ListView files = dialogList();
        for (int i = 0; i < files.getCount(); i++) {
            // The dialog's items are file-name strings, so the entry is clicked at its matched
            // position.
            if ("left_pack.zip".equals(files.getItemAtPosition(i))) files.performItemClick(null, i, i);
        }
        // log still refers to the TextView of the activity before recreation, and afterTasks runs
        // the pending conversion to its end.
        activity.recreate(); // the device turns before the task ends
        afterTasks();
        // The log line naming the pocket pack shows the file was written even though no result was
        // shown on screen.
        assertTrue(log.getText().toString().contains("left_pack.zip-pocket-edition-pack.zip) created"));
    }
}
