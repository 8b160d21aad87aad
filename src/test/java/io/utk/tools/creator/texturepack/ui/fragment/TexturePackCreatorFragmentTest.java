/*
 * Drives the texture pack creator end to end through its screens under Robolectric. The helpers
 * wait for a screen to settle, answer dialogs, pick list rows and fake the installed packages.
 * Each test first sets which game and launcher packages are installed, because that decides the
 * template path. It then walks the creator's screens with clicks and back presses, calling settle
 * after every change of screen. Results are checked both in the views and on disk: the exported
 * zip is unpacked and its atlas read back, and project folders are checked after rename and
 * delete.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import io.utk.AppTestCase;
import io.utk.content.ContentUtil;
import io.utk.creator.texturepack.R;
import io.utk.tools.creator.texturepack.model.Block;
import io.utk.tools.creator.texturepack.model.Item;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.PixelEditorFragment;
import io.utk.util.TGAUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives bitmaps real pixel storage, which the getPixel and eraseColor checks
 * below depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TexturePackCreatorFragmentTest extends AppTestCase {

    /** Waits until a screen of that class is on top, resumed, and its progress dialog closed. */
    static Fragment settle(final UTKActivity activity, final Class<?> screen) throws Exception {
        // A dismissed dialog is still returned as the latest one, so only its showing state
        // matters. With no dialog ever shown, latest is null and only the screen checks count.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return screen.isInstance(top(activity)) && top(activity).isResumed() && (latest == null || !latest.isShowing());
            }
        });
        // top is read again after the wait, so the caller gets the fragment that met the
        // condition.
        return top(activity);
    }

    /** Types into the custom dialog on top and presses its positive button. */
    static void confirm(String text) {
        // Expects a custom dialog with an EditText when text is given. Passing null skips typing,
        // for dialogs that are accepted as they open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) dialog.getWindow().getDecorView();
        if (text != null) ((EditText) find(root, EditText.class)).setText(text);
        // The first Button's parent is the dialog's button bar. In the AlertDialog layout the
        // positive button is the bar's last child, so clicking the last child confirms.
        ViewGroup buttons = (ViewGroup) find(root, Button.class).getParent();
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        idle();
    }

    /**
     * Rows are matched by String.valueOf of the adapter item, so items must print as their label.
     * The row is clicked with a null view and its position as id, and a label that isn't listed
     * fails the test.
     */
    static void click(AdapterView<?> list, String label) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).equals(label)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    /**
     * Registers a package with this name and version code in the shadow package manager. The
     * second test installs the same name twice to change the version the app sees.
     */
    static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Home, then the texture pack creator's project list. */
    static UTKActivity startCreator() {
        UTKActivity activity = startMain();
        activity.findViewById(R.id.layout_home_btn_texturepack_creator).performClick();
        idle();
        return activity;
    }

    /**
     * Reads the standard message view of the latest dialog, so it only works on dialogs built with
     * a message.
     */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Returns the first ListView in the latest dialog's window, as used by option lists and file
     * choosers.
     */
    static ListView dialogList() {
        return (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    @Test
    public void aTemplatePackResizedTo32HasABlockTileEditedExportedAppliedAndReopened() throws Exception {
        install("com.mojang.minecraftpe", 760120114); // takes template 4 without the choice list
        // The launcher package is what the apply step later addresses with its own intent action.
        install("net.zhuoweizhang.mcpelauncher", 1);
        UTKActivity activity = startCreator();
        // New project: the name typed next contains a space, which shows up as an underscore in
        // the folder and zip names checked later.
        activity.findViewById(R.id.layout_create_texturepack_list_new).performClick();
        idle();
        confirm("creator pack");
        settle(activity, TexturePackCreatorFragment.class);
        TextView resolution = (TextView) activity.findViewById(R.id.layout_create_texturepack_resolution);
        // A new template starts at 16 pixels per tile.
        assertEquals("16x16 - Change resolution", resolution.getText().toString());

        resolution.performClick();
        // 20 is refused because it is not a power of two. The error dialog has to be dismissed
        // before the resolution can be tried again.
        confirm("20");
        assertTrue(message().contains("must be a power of 2"));
        ShadowDialog.getLatestDialog().dismiss();
        resolution.performClick();
        // 32 is accepted, and settle waits for the resize's progress dialog to close before the
        // label is read.
        confirm("32");
        settle(activity, TexturePackCreatorFragment.class);
        assertEquals("32x32 - Change resolution", resolution.getText().toString());
        // Moving to 32 turns the low memory switch on without the user touching it.
        assertTrue(((android.widget.CompoundButton) activity.findViewById(R.id.layout_create_texturepack_low_memory_switch)).isChecked());

        // grass has three tiles: the block list opens a tile list, a tile opens the pixel editor
        activity.findViewById(R.id.layout_create_texturepack_blocks).performClick();
        PartListFragment blocks = (PartListFragment) settle(activity, PartListFragment.class);
        AdapterView<?> grid = (AdapterView<?>) blocks.getView().findViewById(R.id.gridView);
        // Grid position 1 is grass. On its tile list, position 2 is the third of its three tiles.
        Block grass = (Block) grid.getAdapter().getItem(1);
        assertEquals("grass", grass.getName());
        grid.performItemClick(null, 1, 1);
        settle(activity, TileListFragment.class);
        ((AdapterView<?>) top(activity).getView().findViewById(R.id.gridView)).performItemClick(null, 2, 2);
        settle(activity, PixelEditorFragment.class);
        // getTexture(true) returns the bitmap the editor works on, and after the resize it is 32
        // wide.
        Bitmap tile = grass.getTiles().get(2).getTexture(true);
        assertEquals(32, tile.getWidth());
        tile.eraseColor(Color.RED); // the editor edits this bitmap in place
        // Three backs: editor, tile list, block list, landing on the creator.
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        settle(activity, TexturePackCreatorFragment.class); // saves on resume

        activity.findViewById(R.id.layout_create_texturepack_apply).performClick();
        // Before any export exists, apply only shows a toast and starts nothing.
        assertEquals("You have to export the Texture Pack in order to apply it.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.layout_create_texturepack_export).performClick();
        // The export dialog is accepted as it opens.
        confirm(null);
        settle(activity, TexturePackCreatorFragment.class);
        // Export writes the project name with an underscore plus .zip into the texture pack
        // folder.
        File zip = new File(ContentUtil.TEXTUREPACK_DIRECTORY, "creator_pack.zip");
        File unzipped = new File(RuntimeEnvironment.getApplication().getCacheDir(), "creator-export");
        new ZipFile(zip).extractAll(unzipped.getPath());
        Bitmap atlas = TGAUtils.readTGA(new File(unzipped, "assets/images/terrain-atlas.tga"));
        // 1024 wide at 32 pixels per tile is 32 slots per row.
        assertEquals(1024, atlas.getWidth());
        assertEquals(Color.RED, atlas.getPixel(3 * 32 + 5, 5)); // grass tiles are slots 1..3 of row 0
        // Worked numbers: grass tile 2 is slot 3, which covers x 96 to 127, so x 101 must be red.
        // Slot 2 covers x 64 to 95, so x 69 must keep its template colour and show only that tile
        // changed.
        assertFalse(Color.RED == atlas.getPixel(2 * 32 + 5, 5));

        activity.findViewById(R.id.layout_create_texturepack_apply).performClick();
        // After export, apply starts the launcher's action with the zip's absolute path as the
        // data.
        Intent apply = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.zhuoweizhang.mcpelauncher.action.SET_TEXTUREPACK", apply.getAction());
        assertEquals(zip.getAbsolutePath(), apply.getData().toString());
        activity.findViewById(R.id.layout_create_texturepack_share).performClick();
        // Share sends the pack with a plain ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());

        // the project list: rename, open the exported zip (measured at 32 after extraction), delete
        activity.onBackPressed();
        TexturePackCreatorListFragment list = (TexturePackCreatorListFragment) settle(activity, TexturePackCreatorListFragment.class);
        AdapterView<?> projects = (AdapterView<?>) list.getView().findViewById(R.id.gridView);
        // A long press on a project opens its option list. position finds the project by folder
        // name, so the order of the grid does not matter.
        projects.getOnItemLongClickListener().onItemLongClick(projects, null, position(projects, "creator_pack"), 0);
        click(dialogList(), "Rename");
        confirm("creator renamed");
        // Rename moves the whole folder: the new underscored name holds the assets, and the old
        // folder is gone.
        assertTrue(new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, "creator_renamed/assets").isDirectory());
        assertFalse(new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, "creator_pack").exists());

        // Open lists the exported zips, and picking one imports it as a project again.
        activity.findViewById(R.id.layout_create_texturepack_list_open).performClick();
        idle();
        click(dialogList(), "creator_pack.zip");
        settle(activity, TexturePackCreatorFragment.class);
        assertEquals("32x32 - Change resolution", ((TextView) activity.findViewById(R.id.layout_create_texturepack_resolution)).getText().toString());
        activity.findViewById(R.id.layout_create_texturepack_blocks).performClick();
        blocks = (PartListFragment) settle(activity, PartListFragment.class);
        // The red edit survives the round trip of export and re-import, at the same tile and
        // pixel.
        assertEquals(Color.RED, ((Block) ((AdapterView<?>) blocks.getView().findViewById(R.id.gridView)).getAdapter().getItem(1))
                .getTiles().get(2).getTexture(true).getPixel(5, 5));

        // Two backs, from the block list and then the creator, lead to the project list.
        activity.onBackPressed();
        activity.onBackPressed();
        list = (TexturePackCreatorListFragment) settle(activity, TexturePackCreatorListFragment.class);
        projects = (AdapterView<?>) list.getView().findViewById(R.id.gridView);
        projects.getOnItemLongClickListener().onItemLongClick(projects, null, position(projects, "creator_renamed"), 0);
        click(dialogList(), "Delete");
        // Delete removes the folder in the background, so the test polls until it is gone instead
        // of checking once.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, "creator_renamed").exists();
            }
        });
    }

    @Test
    public void eachPartOpensInThePixelEditorAndOlderGamesGetTheTemplateChoice() throws Exception {
        // With the game at version code 1, choosing this template is answered with a "does not
        // support" dialog.
        install("com.mojang.minecraftpe", 1);
        UTKActivity activity = startCreator();
        activity.findViewById(R.id.layout_create_texturepack_list_new).performClick();
        idle();
        click(dialogList(), "Beautilistic by ExampleCreator");
        assertTrue(message().contains("does not support"));
        ShadowDialog.getLatestDialog().dismiss();

        // the name picker of template 4, reached as on a current game
        install("com.mojang.minecraftpe", 760120114);
        // The same package is installed again with the higher code, so the new project goes
        // straight to the name dialog.
        activity.findViewById(R.id.layout_create_texturepack_list_new).performClick();
        idle();
        confirm("parts pack");
        settle(activity, TexturePackCreatorFragment.class);
        // The three arrays run in step: button i opens a part grid, position i is clicked there,
        // and opened[i] is the screen that should follow.
        int[] buttons = {R.id.layout_create_texturepack_items, R.id.layout_create_texturepack_items,
                R.id.layout_create_texturepack_armor, R.id.layout_create_texturepack_art};
        int[] positions = {0, 36, 0, 0}; // apple (one tile), sword (five tiles), chain armour, first painting
        Class<?>[] opened = {PixelEditorFragment.class, TileListFragment.class, ArmorFragment.class, PixelEditorFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            AdapterView<?> grid = (AdapterView<?>) settle(activity, PartListFragment.class).getView().findViewById(R.id.gridView);
            grid.performItemClick(null, positions[i], positions[i]);
            // An editor has no gridView, so next is null for it. Tile and armour lists have a
            // gridView.
            AdapterView<?> next = (AdapterView<?>) settle(activity, opened[i]).getView().findViewById(R.id.gridView);
            // Two backs return from an editor opened straight from the grid (editor, part grid).
            // Three are needed when a list sits between them.
            int back = 2;
            if (next != null) { // a tile or armour part list: its first entry opens the editor
                next.performItemClick(null, 0, 0);
                settle(activity, PixelEditorFragment.class);
                back = 3;
            }
            for (int n = 0; n < back; n++) activity.onBackPressed();
            settle(activity, TexturePackCreatorFragment.class);
        }
    }

    @Test
    public void aPackWithTilesOffTheSixteenPixelGridAndPartsWithoutTilesIsEditedAndExportedWhileTheDeviceTurns() throws Exception {
        // Builds the project folder by hand rather than through the creator, so its atlases can
        // place tiles off the 16-pixel grid.
        File images = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, "offgrid/assets/images");
        images.mkdirs();
        // Each row gives the atlas file name, the meta file name and the atlas height. Both
        // atlases are 512 wide.
        String[][] atlases = {{"terrain-atlas", "terrain", "256"}, {"items-opaque", "items", "512"}};
        for (String[] atlas : atlases) {
            Bitmap bitmap = Bitmap.createBitmap(512, Integer.parseInt(atlas[2]), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            // Paints a 16 by 16 red square at x and y 8 to 23 on a blue atlas. i % 16 walks the
            // columns and i / 16 the rows.
            for (int i = 0; i < 16 * 16; i++) bitmap.setPixel(8 + i % 16, 8 + i / 16, Color.RED);
            TGAUtils.saveBitmap(bitmap, new File(images, atlas[0] + ".tga"));
            // Each meta declares part "half" with one tile whose uvs are 8,8,24,24, exactly the
            // red square, and part "none" with no tiles at all.
            Files.write(new File(images, atlas[1] + ".meta").toPath(), "[{\"name\":\"half\",\"uvs\":[[8,8,24,24]]},{\"name\":\"none\",\"uvs\":[]}]".getBytes("UTF-8"));
        }
        UTKActivity activity = startCreator();
        AdapterView<?> projects = (AdapterView<?>) top(activity).getView().findViewById(R.id.gridView);
        // The hand-made folder shows up in the project list under its folder name.
        projects.performItemClick(null, position(projects, "offgrid"), 0);
        settle(activity, TexturePackCreatorFragment.class);
        for (int button : new int[]{R.id.layout_create_texturepack_blocks, R.id.layout_create_texturepack_items}) {
            activity.findViewById(button).performClick();
            AdapterView<?> grid = (AdapterView<?>) settle(activity, PartListFragment.class).getView().findViewById(R.id.gridView);
            Object half = grid.getAdapter().getItem(0);
            // Blocks and items keep tiles the same way but in different model types, so the first
            // part is cast by its runtime type.
            Bitmap tile = (half instanceof Block ? ((Block) half).getTiles() : ((Item) half).getTiles()).get(0).getTexture(true);
            // Both corners being red shows the tile is cut at its uv offset: tile 0,0 is atlas 8,8
            // and tile 15,15 is atlas 23,23. A cut on the 16 grid would start at atlas 0,0, which
            // is blue.
            assertEquals(Color.RED, tile.getPixel(0, 0));
            assertEquals(Color.RED, tile.getPixel(15, 15));
            grid.performItemClick(null, 1, 1); // "none": an empty tile list
            settle(activity, TileListFragment.class);
            // Two backs: tile list, then part grid.
            activity.onBackPressed();
            activity.onBackPressed();
            settle(activity, TexturePackCreatorFragment.class);
        }
        activity.findViewById(R.id.layout_create_texturepack_export).performClick();
        confirm(null);
        activity.recreate(); // the device turns while the pack is exported
        // The export runs as a background task, so waiting for all tasks started so far covers it
        // before the zip is checked.
        afterTasks();
        assertTrue(new File(ContentUtil.TEXTUREPACK_DIRECTORY, "offgrid.zip").isFile());
    }

    /** Runs the main looper until the background tasks started so far have ended. */
    static void afterTasks() throws Exception {
        // A one-element array lets the anonymous task set a flag the enclosing method can read.
        final boolean[] done = {false};
        // AsyncTask.execute runs tasks one at a time on its serial executor, so this empty task
        // starts only after the tasks queued before it. Its onPostExecute is posted to the main
        // thread, so done becomes true only after those tasks have finished.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    /**
     * Rows of the project list are File objects. Returns the first one with this name, or fails
     * the test.
     */
    static int position(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }
}
