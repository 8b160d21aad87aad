/*
 * Converts a zipped PC-layout resource pack that the user picks into a PE-layout texture pack
 * archive, and reports every step in a status TextView. A click on the open button shows a file
 * picker, and a picked regular file starts ConvertTask. The task extracts the archive into a
 * working directory and moves entity and environment textures to their PE paths. It then packs
 * block and item textures into grid atlases, moves the title backgrounds, zips the PE assets
 * folder and deletes both working directories. The fixed lists from getEntities, getBlocks and
 * getItems decide where each texture ends up, and the order of the getBlocks and getItems entries
 * is the order of the atlas slots. Progress strings pass from the background thread through
 * publishProgress to onProgressUpdate, and onPostExecute either offers to hand the archive to
 * another app or shows the error.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import io.utk.Constants;
import io.utk.content.PickContent;
import io.utk.creator.texturepack.R;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.TGAUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Screen that hosts the converter. The fragment registers itself as the click listener of its open
 * button. Its inner ConvertTask reads tvStatus and the mapping helpers from this outer instance,
 * so the task only has a place to write while the fragment's views exist.
 */
public class TexturePackConverterFragment
        extends BaseFragment
        implements View.OnClickListener {

    /**
     * Working area shared by every conversion, resolved once when the class loads from the
     * external storage root. The per-pack extraction directories and the finished output archive
     * are all created directly inside it, named after the picked file.
     */
    private static final File EXTRACTED_RESOURCEPACK_DIRECTORY = new File(Environment.getExternalStorageDirectory(),
            "UTK/converter");

    private TextView tvTitle;

    /**
     * Receives one line per progress message. It is cleared before each new conversion so that the
     * log shows only the current run.
     */
    private TextView tvStatus;

    private Button btnOpen;

    @Override
    public int actionBarColor() {
        return Constants.COLOR_TEXTUREPACKS;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Convert Texture Pack";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    /**
     * Conversion reads and writes only local files on external storage, so this screen does not
     * ask for a network connection.
     */
    @Override
    public boolean needsInternet() {
        return false;
    }

    /**
     * Inflates the converter layout and wires the open button. It is not attached to the parent
     * here; the caller of init decides where the returned view goes.
     */
    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_convert_texturepack, container, false);

        // initialize our views
        this.tvTitle = (TextView) rootView.findViewById(R.id.layout_convert_texturepack_tv_title);
        this.tvStatus = (TextView) rootView.findViewById(R.id.layout_convert_texturepack_tv_status);
        this.btnOpen = (Button) rootView.findViewById(R.id.layout_convert_texturepack_btn_open);

        // The value that ViewUtils.ripple returns is what receives this fragment as click
        // listener, so taps on the open button reach onClick below.
        ViewUtils.ripple(this.btnOpen).setOnClickListener(this);

        return rootView;
    }

    /**
     * Handles taps on the open button by showing a file picker rooted at external storage. The
     * conversion itself runs later, inside the picker callback.
     */
    @Override
    public void onClick(View clickedView) {
        // The base class sees the click first; the switch below only adds the open-button case,
        // and any other id falls through with no action here.
        super.onClick(clickedView);

        // Only the open button's id is matched, so clicks on other views do nothing in this
        // method.
        switch(clickedView.getId()) {
            // open button pressed
            case R.id.layout_convert_texturepack_btn_open:
                // show the dialog
                new PickContent().setListener(new PickContent.PickerListener() {
                    @Override
                    public void filePicked(File pickedTexturePack) {
                        // Rejects anything that is not an existing regular file, such as a
                        // directory or a stale path, before a task is started. That way
                        // ConvertTask always receives a real file to open as a zip.
                        if (!pickedTexturePack.exists() || !pickedTexturePack.isFile()) {
                            // show error
                            Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
                        } else {
                            // start the Texture Pack conversion task
                            tvStatus.setText("");
                            // Passes the picked file as the single AsyncTask argument;
                            // doInBackground reads it as params[0]. Each accepted pick starts a
                            // fresh task instance, because an AsyncTask can run only once.
                            new ConvertTask().execute(pickedTexturePack);
                        }
                    }
                }).showDialog(getActivity(), Environment.getExternalStorageDirectory());
                break;
        }
    }

    /**
     * Utility method to try and create a directory.
     *
     * @param dir the directory to create
     * @param shouldThrowException should an exception be thrown if the creation fails
     * @return true if the directory has been created, false if it doesn't and the shouldThrowException flag is false
     * @throws IOException if the creation fails and the shouldThrowException flag is true
     */
    private boolean createDirectory(File dir, boolean shouldThrowException) throws IOException {
        // directory doesn't exist?
        if (!dir.exists() && !dir.isDirectory()) {
            // create the directory
            if (dir.mkdirs()) {
                // mkdirs also creates any missing parents, so a single call builds a nested path
                // such as UTK/converter/pack.zip-pc-pack in one step.
                return true;
            } else {
                // The path, type and permission flags go into the message so the log shows why
                // mkdirs returned false, for example a parent that cannot be written.
                String fileInfo = "path: " + dir.getAbsolutePath()
                        + ", isDir: " + dir.isDirectory()
                        + ", canRead: " + dir.canRead()
                        + ", canWrite: " + dir.canWrite();

                // The same message text is used whether the failure is thrown or only logged, so
                // both paths report identical details.
                String message = "Failed to create directory (" + fileInfo + ")";

                // print an error
                if (shouldThrowException) {
                    // Callers that pass true treat a missing directory as fatal. The IOException
                    // ends doInBackground in its catch block and becomes the task result.
                    throw new IOException(message);
                } else {
                    // With the flag false the failure is only logged here, and the caller learns
                    // of it through the false return value.
                    LogUtils.log(TexturePackConverterFragment.class, message);
                }

                // Reached only when mkdirs failed and no exception was requested. Callers in
                // ConvertTask report this result as a progress line and carry on.
                return false;
            }
        }

        // A path that already exists returns true without any check of whether it is a directory,
        // because the creation branch runs only when exists() is false.
        return true;
    }

    /**
     * Creates an ArrayList with Pair's where each Pair has two File's. The first is the File location in the
     * PC texture pack and the second is the new location in PE texture pack.
     */
    private ArrayList<Pair<File, File>> getEntities(File entityPc, File environmentPc, File entityPe, File itemsPe, File mobsPe, File environmentPe) {
        // Every pair is resolved against the extracted PC directories and the PE output
        // directories given by the caller. The task later moves each first file onto its second
        // with renameTo, and a pair whose source is absent just fails its own move.
        ArrayList<Pair<File, File>> moves = new ArrayList<>();

        // Pairs keep or change the file name per entry. For example cow/cow.png is flattened to
        // mobs/cow.png, and zombie_pigman.png becomes mobs/pigzombie.png.
        moves.add(new Pair<>(new File(entityPc, "minecart.png"), new File(entityPe, "minecart.png")));
        // Sign, arrow and chest textures come from the PC entity folder but go to the PE item
        // directory rather than the PE entity directory.
        moves.add(new Pair<>(new File(entityPc, "sign.png"), new File(itemsPe, "sign.png")));
        moves.add(new Pair<>(new File(entityPc, "arrow.png"), new File(itemsPe, "arrow.png")));
        moves.add(new Pair<>(new File(entityPc, "chest/normal.png"), new File(itemsPe, "chest/normal.png")));
        // The double chest texture is renamed on the way: chest/normal_double.png becomes
        // chest/double_normal.png under the item directory, keeping the chest subfolder.
        moves.add(new Pair<>(new File(entityPc, "chest/normal_double.png"), new File(itemsPe, "chest/double_normal.png")));

        // From here the mob textures follow, all placed in the flat mobs directory except the
        // villager ones further down.
        moves.add(new Pair<>(new File(entityPc, "bat.png"), new File(mobsPe, "bat.png")));
        moves.add(new Pair<>(new File(entityPc, "cow/cow.png"), new File(mobsPe, "cow.png")));
        moves.add(new Pair<>(new File(entityPc, "creeper/creeper.png"), new File(mobsPe, "creeper.png")));

        moves.add(new Pair<>(new File(entityPc, "enderman/enderman.png"), new File(mobsPe, "enderman.png")));
        moves.add(new Pair<>(new File(entityPc, "slime/magmacube.png"), new File(mobsPe, "magmacube.png")));
        moves.add(new Pair<>(new File(entityPc, "cow/mooshroom.png"), new File(mobsPe, "mooshroom.png")));

        moves.add(new Pair<>(new File(entityPc, "pig/pig.png"), new File(mobsPe, "pig.png")));
        // The target name differs from the source name here, so a pack's zombie_pigman.png lands
        // as mobs/pigzombie.png.
        moves.add(new Pair<>(new File(entityPc, "zombie_pigman.png"), new File(mobsPe, "pigzombie.png")));
        moves.add(new Pair<>(new File(entityPc, "pig/pig_saddle.png"), new File(mobsPe, "saddle.png")));

        moves.add(new Pair<>(new File(entityPc, "silverfish.png"), new File(mobsPe, "silverfish.png")));
        moves.add(new Pair<>(new File(entityPc, "skeleton/skeleton.png"), new File(mobsPe, "skeleton.png")));
        moves.add(new Pair<>(new File(entityPc, "slime/slime.png"), new File(mobsPe, "slime.png")));

        moves.add(new Pair<>(new File(entityPc, "spider/spider.png"), new File(mobsPe, "spider.png")));
        moves.add(new Pair<>(new File(entityPc, "wolf/wolf.png"), new File(mobsPe, "wolf.png")));

        moves.add(new Pair<>(new File(entityPc, "wolf/wolf_angry.png"), new File(mobsPe, "wolf_angry.png")));
        moves.add(new Pair<>(new File(entityPc, "wolf/wolf_collar.png"), new File(mobsPe, "wolf_collar.png")));
        moves.add(new Pair<>(new File(entityPc, "wolf/wolf_tame.png"), new File(mobsPe, "wolf_tame.png")));

        moves.add(new Pair<>(new File(entityPc, "zombie/zombie.png"), new File(mobsPe, "zombie.png")));
        // Villager textures keep their villager subfolder in the target, so the caller must create
        // mobs/villager before the move. The task does this through the parent-directory check in
        // its loop.
        moves.add(new Pair<>(new File(entityPc, "villager/butcher.png"), new File(mobsPe, "villager/butcher.png")));
        moves.add(new Pair<>(new File(entityPc, "villager/farmer.png"), new File(mobsPe, "villager/farmer.png")));
        moves.add(new Pair<>(new File(entityPc, "villager/librarian.png"), new File(mobsPe, "villager/librarian.png")));
        moves.add(new Pair<>(new File(entityPc, "villager/priest.png"), new File(mobsPe, "villager/priest.png")));
        moves.add(new Pair<>(new File(entityPc, "villager/smith.png"), new File(mobsPe, "villager/smith.png")));
        moves.add(new Pair<>(new File(entityPc, "villager/villager.png"), new File(mobsPe, "villager/villager.png")));

        // The last six pairs move environment textures with unchanged names. In all, the list
        // holds 29 entity pairs followed by 6 environment pairs.
        moves.add(new Pair<>(new File(environmentPc, "clouds.png"), new File(environmentPe, "clouds.png")));
        moves.add(new Pair<>(new File(environmentPc, "end_sky.png"), new File(environmentPe, "end_sky.png")));
        moves.add(new Pair<>(new File(environmentPc, "moon_phases.png"), new File(environmentPe, "moon_phases.png")));
        moves.add(new Pair<>(new File(environmentPc, "rain.png"), new File(environmentPe, "rain.png")));
        moves.add(new Pair<>(new File(environmentPc, "snow.png"), new File(environmentPe, "snow.png")));
        moves.add(new Pair<>(new File(environmentPc, "sun.png"), new File(environmentPe, "sun.png")));

        // A new list is built on each call, so the caller may iterate it without sharing it with
        // any other run.
        return moves;
    }

    /**
     * Returns the block textures in atlas slot order. Entry i is drawn at row i / 32 and column i
     * % 32 of the terrain atlas, so inserting or removing one entry shifts every later block by a
     * slot. Repeated file names fill several slots with the same texture.
     */
    private File[] getBlocks(File blocksPc) {
        // Numbered entries count from 1, so the entry marked 20 lands at zero-based slot 19, which
        // is row 0, column 19.
        return new File[] {
                new File(blocksPc, "grass_top.png"),                            // 1
                new File(blocksPc, "grass_side_snowed.png"),                    // 2
                new File(blocksPc, "grass_top.png"),                            // 3
                new File(blocksPc, "grass_top.png"),                            // 4
                new File(blocksPc, "grass_top.png"),                            // 5
                new File(blocksPc, "grass_top.png"),                            // 6
                new File(blocksPc, "grass_top.png"),                            // 7
                new File(blocksPc, "grass_top.png"),                            // 8
                new File(blocksPc, "grass_top.png"),                            // 9
                new File(blocksPc, "grass_top.png"),                            // 10
                new File(blocksPc, "grass_top.png"),                            // 11
                new File(blocksPc, "grass_top.png"),                            // 12
                new File(blocksPc, "grass_top.png"),                            // 13
                new File(blocksPc, "grass_top.png"),                            // 14
                new File(blocksPc, "grass_top.png"),                            // 15
                new File(blocksPc, "grass_top.png"),                            // 16
                new File(blocksPc, "grass_top.png"),                            // 17
                new File(blocksPc, "grass_top.png"),                            // 18
                new File(blocksPc, "grass_top.png"),                            // 19
                new File(blocksPc, "stone.png"),                                // 20
                new File(blocksPc, "stone.png"),                                // 21
                new File(blocksPc, "stone.png"),                                // 22
                new File(blocksPc, "stone.png"),                                // 23
                new File(blocksPc, "stone.png"),                                // 24
                new File(blocksPc, "stone.png"),                                // 25
                new File(blocksPc, "stone.png"),                                // 26
                new File(blocksPc, "cobblestone.png"),                          // 27
                new File(blocksPc, "cobblestone_mossy.png"),                    // 28
                new File(blocksPc, "stonebrick.png"),                           // 29
                new File(blocksPc, "stonebrick.png"),                           // 30
                new File(blocksPc, "stonebrick.png"),                           // 31
                new File(blocksPc, "stonebrick.png"),                           // 32
                new File(blocksPc, "bedrock.png"),                              // 33
                new File(blocksPc, "obsidian.png"),                             // 34
                new File(blocksPc, "clay.png"),                                 // 35
                new File(blocksPc, "sand.png"),                                 // 36
                new File(blocksPc, "red_sand.png"),
                new File(blocksPc, "sandstone_bottom.png"),
                new File(blocksPc, "sandstone_carved.png"),
                new File(blocksPc, "sandstone_normal.png"),
                new File(blocksPc, "sandstone_smooth.png"),
                new File(blocksPc, "sandstone_top.png"),
                new File(blocksPc, "gravel.png"),
                new File(blocksPc, "dirt.png"),
                new File(blocksPc, "dirt_podzol_top.png"),
                new File(blocksPc, "dirt_podzol_side.png"),
                new File(blocksPc, "planks_acacia.png"),
                new File(blocksPc, "planks_big_oak.png"),
                new File(blocksPc, "planks_birch.png"),
                new File(blocksPc, "planks_jungle.png"),
                new File(blocksPc, "planks_oak.png"),
                new File(blocksPc, "planks_spruce.png"),
                new File(blocksPc, "stone_slab_top.png"),
                new File(blocksPc, "stone_slab_side.png"),
                new File(blocksPc, "brick.png"),
                new File(blocksPc, "tnt_side.png"),
                new File(blocksPc, "tnt_top.png"),
                new File(blocksPc, "tnt_bottom.png"),
                new File(blocksPc, "bookshelf.png"),
                new File(blocksPc, "web.png"),
                new File(blocksPc, "flower.png"),
                new File(blocksPc, "flower_allium.png"),
                new File(blocksPc, "flower_blue_orchid.png"),
                new File(blocksPc, "flower_dandelion.png"),
                new File(blocksPc, "flower_houstonia.png"),
                new File(blocksPc, "flower_oxeye_daisy.png"),
                new File(blocksPc, "flower_paeonia.png"),
                new File(blocksPc, "flower_pot.png"),
                new File(blocksPc, "flower_rose.png"),
                new File(blocksPc, "flower_tulip_orange.png"),
                new File(blocksPc, "double_plant_fern_bottom.png"),
                new File(blocksPc, "double_plant_grass_bottom.png"),
                new File(blocksPc, "double_plant_paeonia_bottom.png"),
                new File(blocksPc, "double_plant_rose_bottom.png"),
                new File(blocksPc, "double_plant_sunflower_bottom.png"),
                new File(blocksPc, "double_plant_syringa_bottom.png"),
                new File(blocksPc, "double_plant_fern_top.png"),
                new File(blocksPc, "double_plant_grass_top.png"),
                new File(blocksPc, "double_plant_paeonia_top.png"),
                new File(blocksPc, "double_plant_rose_top.png"),
                new File(blocksPc, "double_plant_sunflower_top.png"),
                new File(blocksPc, "double_plant_syringa_top.png"),
                new File(blocksPc, "double_plant_grass_bottom.png"),
                new File(blocksPc, "double_plant_grass_top.png"),
                new File(blocksPc, "double_plant_sunflower_front.png"),
                new File(blocksPc, "double_plant_sunflower_back.png"),
                new File(blocksPc, "sapling.png"),
                new File(blocksPc, "sapling_acacia.png"),
                new File(blocksPc, "sapling_birch.png"),
                new File(blocksPc, "sapling_jungle.png"),
                new File(blocksPc, "sapling_oak.png"),
                new File(blocksPc, "sapling_roofed_oak.png"),
                new File(blocksPc, "log_acacia.png"),
                new File(blocksPc, "log_acacia_top.png"),
                new File(blocksPc, "log_big_oak.png"),
                new File(blocksPc, "log_big_oak_top.png"),
                new File(blocksPc, "log_birch.png"),
                new File(blocksPc, "log_birch_top.png"),
                new File(blocksPc, "log_jungle.png"),
                new File(blocksPc, "log_jungle_top.png"),
                new File(blocksPc, "log_oak.png"),
                new File(blocksPc, "log_oak_top.png"),
                new File(blocksPc, "log_spruce.png"),
                new File(blocksPc, "log_spruce_top.png"),
                new File(blocksPc, "iron_block.png"),
                new File(blocksPc, "gold_block.png"),
                new File(blocksPc, "diamond_block.png"),
                new File(blocksPc, "coal_block.png"),
                new File(blocksPc, "lapis_block.png"),
                new File(blocksPc, "emerald_block.png"),
                new File(blocksPc, "redstone_block.png"),
                new File(blocksPc, "quartz_block.png"),
                new File(blocksPc, "mushroom_red.png"),
                new File(blocksPc, "mushroom_brown.png"),
                new File(blocksPc, "gold_ore.png"),
                new File(blocksPc, "iron_ore.png"),
                new File(blocksPc, "coal_ore.png"),
                new File(blocksPc, "lapis_ore.png"),
                new File(blocksPc, "diamond_ore.png"),
                new File(blocksPc, "redstone_ore.png"),
                new File(blocksPc, "emerald_ore.png"),
                new File(blocksPc, "quartz_ore.png"),
                new File(blocksPc, "tallgrass.png"),
                new File(blocksPc, "tallgrass.png"),
                new File(blocksPc, "tallgrass.png"),
                new File(blocksPc, "tallgrass.png"),
                new File(blocksPc, "tallgrass.png"),
                new File(blocksPc, "crafting_table_front.png"),
                new File(blocksPc, "crafting_table_side.png"),
                new File(blocksPc, "crafting_table_top.png"),
                new File(blocksPc, "furnace_front_off.png"),
                new File(blocksPc, "furnace_front_on.png"),
                new File(blocksPc, "furnace_side.png"),
                new File(blocksPc, "furnace_top.png"),
                new File(blocksPc, "stonecutter.png"),
                new File(blocksPc, "stonecutter.png"),
                new File(blocksPc, "stonecutter.png"),
                new File(blocksPc, "stonecutter.png"),
                new File(blocksPc, "sponge.png"),
                new File(blocksPc, "glass.png"),
                new File(blocksPc, "leaves.png"),
                new File(blocksPc, "leaves.png"),
                new File(blocksPc, "leaves.png"),
                new File(blocksPc, "leaves.png"),
                new File(blocksPc, "leaves.png"),
                new File(blocksPc, "leaves.png"),
                new File(blocksPc, "leaves.png"),
                new File(blocksPc, "leaves.png"),
                new File(blocksPc, "leaves_opaque.png"),
                new File(blocksPc, "leaves_opaque.png"),
                new File(blocksPc, "leaves_opaque.png"),
                new File(blocksPc, "leaves_opaque.png"),
                new File(blocksPc, "leaves2.png"),
                new File(blocksPc, "leaves2.png"),
                new File(blocksPc, "leaves2.png"),
                new File(blocksPc, "leaves2.png"),
                new File(blocksPc, "leaves_opaque2.png"),
                new File(blocksPc, "leaves_opaque2.png"),
                new File(blocksPc, "mob_spawner.png"),
                new File(blocksPc, "snow.png"),
                new File(blocksPc, "ice.png"),
                new File(blocksPc, "ice_packed.png"),
                new File(blocksPc, "cactus.png"),
                new File(blocksPc, "cactus.png"),
                new File(blocksPc, "cactus.png"),
                new File(blocksPc, "jukebox_side.png"),
                new File(blocksPc, "jukebox_top.png"),
                new File(blocksPc, "waterlily.png"),
                new File(blocksPc, "waterlily.png"),
                new File(blocksPc, "mycelium.png"),
                new File(blocksPc, "mycelium.png"),
                new File(blocksPc, "torch_on.png"),
                new File(blocksPc, "redstone_torch_on.png"),
                new File(blocksPc, "redstone_torch_off.png"),
                new File(blocksPc, "door.png"),
                new File(blocksPc, "door.png"),
                new File(blocksPc, "door.png"),
                new File(blocksPc, "door.png"),
                new File(blocksPc, "ladder.png"),
                new File(blocksPc, "trapdoor.png"),
                new File(blocksPc, "iron_bars.png"),
                new File(blocksPc, "farmland.png"),
                new File(blocksPc, "farmland.png"),
                new File(blocksPc, "wheat.png"),
                new File(blocksPc, "wheat.png"),
                new File(blocksPc, "wheat.png"),
                new File(blocksPc, "wheat.png"),
                new File(blocksPc, "wheat.png"),
                new File(blocksPc, "wheat.png"),
                new File(blocksPc, "wheat.png"),
                new File(blocksPc, "wheat.png"),
                new File(blocksPc, "lever.png"),
                new File(blocksPc, "pumpkin.png"),
                new File(blocksPc, "pumpkin.png"),
                new File(blocksPc, "pumpkin.png"),
                new File(blocksPc, "pumpkin.png"),
                new File(blocksPc, "netherrack.png"),
                new File(blocksPc, "nether_brick.png"),
                new File(blocksPc, "nether_wart.png"),
                new File(blocksPc, "nether_wart.png"),
                new File(blocksPc, "nether_wart.png"),
                new File(blocksPc, "soul_sand.png"),
                new File(blocksPc, "glowstone.png"),
                new File(blocksPc, "piston_top_normal.png"),
                new File(blocksPc, "piston_side.png"),
                new File(blocksPc, "piston_inner.png"),
                new File(blocksPc, "piston_bottom.png"),
                new File(blocksPc, "melon.png"),
                new File(blocksPc, "melon.png"),
                new File(blocksPc, "melon_stem.png"),
                new File(blocksPc, "melon_stem.png"),
                new File(blocksPc, "pumpkin_stem.png"),
                new File(blocksPc, "pumpkin_stem.png"),
                new File(blocksPc, "rail_normal.png"),
                new File(blocksPc, "rail_normal_turned.png"),
                new File(blocksPc, "rail_golden.png"),
                new File(blocksPc, "rail_golden_powered.png"),
                new File(blocksPc, "rail_detector.png"),
                new File(blocksPc, "rail_detector_powered.png"),
                new File(blocksPc, "rail_activator.png"),
                new File(blocksPc, "rail_activator_powered.png"),
                new File(blocksPc, "bed.png"),
                new File(blocksPc, "bed.png"),
                new File(blocksPc, "bed.png"),
                new File(blocksPc, "bed.png"),
                new File(blocksPc, "bed.png"),
                new File(blocksPc, "bed.png"),
                new File(blocksPc, "cauldron_top.png"),
                new File(blocksPc, "cauldron_inner.png"),
                new File(blocksPc, "cauldron_side.png"),
                new File(blocksPc, "cauldron_bottom.png"),
                new File(blocksPc, "brewing_stand.png"),
                new File(blocksPc, "cake_bottom.png"),
                new File(blocksPc, "cake_inner.png"),
                new File(blocksPc, "cake_top.png"),
                new File(blocksPc, "cake_side.png"),
                new File(blocksPc, "mushroom_block.png"),
                new File(blocksPc, "mushroom_block.png"),
                new File(blocksPc, "mushroom_block.png"),
                new File(blocksPc, "mushroom_block.png"),
                new File(blocksPc, "vine.png"),
                new File(blocksPc, "vine.png"),
                new File(blocksPc, "repeater_off.png"),
                new File(blocksPc, "repeater_on.png"),
                new File(blocksPc, "glass_pane_top.png"),
                new File(blocksPc, "end_stone.png"),
                new File(blocksPc, "endframee.png"),
                new File(blocksPc, "endframee.png"),
                new File(blocksPc, "endframee.png"),
                new File(blocksPc, "redstone_dust_cross.png"),
                new File(blocksPc, "redstone_dust_cross_overlay.png"),
                new File(blocksPc, "redstone_dust_line.png"),
                new File(blocksPc, "redstone_dust_line_overlay.png"),
                new File(blocksPc, "redstone_lamp_off.png"),
                new File(blocksPc, "redstone_lamp_on.png"),
                new File(blocksPc, "enchanting_table_bottom.png"),
                new File(blocksPc, "enchanting_table_side.png"),
                new File(blocksPc, "enchanting_table_top.png"),
                new File(blocksPc, "dragon_egg.png"),
                new File(blocksPc, "hayblock.png"),
                new File(blocksPc, "hayblock.png"),
                new File(blocksPc, "cocoa.png"),
                new File(blocksPc, "cocoa.png"),
                new File(blocksPc, "cocoa.png"),
                new File(blocksPc, "trip_wire.png"),
                new File(blocksPc, "trip_wire_source.png"),
                new File(blocksPc, "command_block.png"),
                new File(blocksPc, "itemframe_background.png"),
                new File(blocksPc, "flower_pot.png"),
                new File(blocksPc, "carrots.png"),
                new File(blocksPc, "carrots.png"),
                new File(blocksPc, "carrots.png"),
                new File(blocksPc, "carrots.png"),
                new File(blocksPc, "potatoes.png"),
                new File(blocksPc, "potatoes.png"),
                new File(blocksPc, "potatoes.png"),
                new File(blocksPc, "potatoes.png"),
                new File(blocksPc, "beetroot.png"),
                new File(blocksPc, "beetroot.png"),
                new File(blocksPc, "beetroot.png"),
                new File(blocksPc, "beetroot.png"),
                new File(blocksPc, "anvil_top_damaged_x.png"),
                new File(blocksPc, "anvil_top_damaged_x.png"),
                new File(blocksPc, "anvil_top_damaged_x.png"),
                new File(blocksPc, "reactor_core.png"),
                new File(blocksPc, "reactor_core.png"),
                new File(blocksPc, "reactor_core.png"),
                new File(blocksPc, "glowing_obsidian.png"),
                new File(blocksPc, "destroy_stage_0.png"),
                new File(blocksPc, "destroy_stage_1.png"),
                new File(blocksPc, "destroy_stage_2.png"),
                new File(blocksPc, "destroy_stage_3.png"),
                new File(blocksPc, "destroy_stage_4.png"),
                new File(blocksPc, "destroy_stage_5.png"),
                new File(blocksPc, "destroy_stage_6.png"),
                new File(blocksPc, "destroy_stage_7.png"),
                new File(blocksPc, "destroy_stage_8.png"),
                new File(blocksPc, "destroy_stage_9.png"),
                new File(blocksPc, "chest_inventory.png"),
                new File(blocksPc, "chest_inventory.png"),
                new File(blocksPc, "chest_inventory.png"),
                new File(blocksPc, "missing_tile.png"),
                new File(blocksPc, "wool_colored_white.png"),
                new File(blocksPc, "wool_colored_orange.png"),
                new File(blocksPc, "wool_colored_magenta.png"),
                new File(blocksPc, "wool_colored_light_blue.png"),
                new File(blocksPc, "wool_colored_yellow.png"),
                new File(blocksPc, "wool_colored_lime.png"),
                new File(blocksPc, "wool_colored_pink.png"),
                new File(blocksPc, "wool_colored_gray.png"),
                new File(blocksPc, "wool_colored_silver.png"),
                new File(blocksPc, "wool_colored_cyan.png"),
                new File(blocksPc, "wool_colored_purple.png"),
                new File(blocksPc, "wool_colored_blue.png"),
                new File(blocksPc, "wool_colored_brown.png"),
                new File(blocksPc, "wool_colored_green.png"),
                new File(blocksPc, "wool_colored_red.png"),
                new File(blocksPc, "wool_colored_black.png"),
                new File(blocksPc, "hardened_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "stained_clay.png"),
                new File(blocksPc, "fire.png"),
                new File(blocksPc, "fire.png"),
                new File(blocksPc, "still_water.png"),
                new File(blocksPc, "still_lava.png"),
                new File(blocksPc, "flowing_water.png"),
                new File(blocksPc, "flowing_lava.png"),
        };
    }

    /**
     * Returns the item textures in atlas slot order. Entry i is drawn at row i / 16 and column i %
     * 16 of the item atlas, so the position of each name in this array is its place in the output
     * image.
     */
    private File[] getItems(File itemsPc) {
        // Repeated names such as the fifteen spawn_egg.png entries copy one texture into
        // consecutive slots. With 16 slots per row, item index 20 lands at row 1, column 4.
        return new File[]{
                new File(itemsPc, "apple.png"),
                new File(itemsPc, "apple_golden.png"),
                new File(itemsPc, "arrow.png"),
                new File(itemsPc, "wood_axe.png"),
                new File(itemsPc, "stone_axe.png"),
                new File(itemsPc, "iron_axe.png"),
                new File(itemsPc, "gold_axe.png"),
                new File(itemsPc, "diamond_axe.png"),
                new File(itemsPc, "bed.png"),
                new File(itemsPc, "beef_cooked.png"),
                new File(itemsPc, "beef_raw.png"),
                new File(itemsPc, "blaze_powder.png"),
                new File(itemsPc, "blaze_rod.png"),
                new File(itemsPc, "boat.png"),
                new File(itemsPc, "bone.png"),
                new File(itemsPc, "book_enchanted.png"),
                new File(itemsPc, "book_normal.png"),
                new File(itemsPc, "book_writable.png"),
                new File(itemsPc, "book_written.png"),
                new File(itemsPc, "leather_boots.png"),
                new File(itemsPc, "chainmail_boots.png"),
                new File(itemsPc, "iron_boots.png"),
                new File(itemsPc, "gold_boots.png"),
                new File(itemsPc, "diamond_boots.png"),
                new File(itemsPc, "bowl.png"),
                new File(itemsPc, "bow_pulling_0.png"),
                new File(itemsPc, "bow_pulling_1.png"),
                new File(itemsPc, "bow_pulling_2.png"),
                new File(itemsPc, "bow_standby.png"),
                new File(itemsPc, "bread.png"),
                new File(itemsPc, "brewing_stand.png"),
                new File(itemsPc, "brick.png"),
                new File(itemsPc, "bucket_empty.png"),
                new File(itemsPc, "bucket_milk.png"),
                new File(itemsPc, "bucket_water.png"),
                new File(itemsPc, "bucket_lava.png"),
                new File(itemsPc, "cake.png"),
                new File(itemsPc, "carrot.png"),
                new File(itemsPc, "carrot_golden.png"),
                new File(itemsPc, "carrot_on_a_stick.png"),
                new File(itemsPc, "beetroot.png"),
                new File(itemsPc, "cauldron.png"),
                new File(itemsPc, "charcoal.png"),
                new File(itemsPc, "leather_chestplate.png"),
                new File(itemsPc, "chainmail_chestplate.png"),
                new File(itemsPc, "iron_chestplate.png"),
                new File(itemsPc, "gold_chestplate.png"),
                new File(itemsPc, "diamond_chestplate.png"),
                new File(itemsPc, "chicken_cooked.png"),
                new File(itemsPc, "chicken_raw.png"),
                new File(itemsPc, "clay_ball.png"),
                new File(itemsPc, "coal.png"),
                new File(itemsPc, "comparator.png"),
                new File(itemsPc, "cookie.png"),
                new File(itemsPc, "diamond.png"),
                new File(itemsPc, "diamond_horse_armor.png"),
                new File(itemsPc, "door_iron.png"),
                new File(itemsPc, "door_wood.png"),
                new File(itemsPc, "dye_powder_black.png"),
                new File(itemsPc, "dye_powder_red.png"),
                new File(itemsPc, "dye_powder_green.png"),
                new File(itemsPc, "dye_powder_brown.png"),
                new File(itemsPc, "dye_powder_blue.png"),
                new File(itemsPc, "dye_powder_purple.png"),
                new File(itemsPc, "dye_powder_light_blue.png"),
                new File(itemsPc, "dye_powder_silver.png"),
                new File(itemsPc, "dye_powder_gray.png"),
                new File(itemsPc, "dye_powder_pink.png"),
                new File(itemsPc, "dye_powder_lime.png"),
                new File(itemsPc, "dye_powder_yellow.png"),
                new File(itemsPc, "dye_powder_cyan.png"),
                new File(itemsPc, "dye_powder_magenta.png"),
                new File(itemsPc, "dye_powder_orange.png"),
                new File(itemsPc, "dye_powder_white.png"),
                new File(itemsPc, "egg.png"),
                new File(itemsPc, "emerald.png"),
                new File(itemsPc, "empty_armor_slot_boots.png"),
                new File(itemsPc, "empty_armor_slot_chestplate.png"),
                new File(itemsPc, "empty_armor_slot_helmet.png"),
                new File(itemsPc, "empty_armor_slot_leggings.png"),
                new File(itemsPc, "ender_eye.png"),
                new File(itemsPc, "ender_pearl.png"),
                new File(itemsPc, "experience_bottle.png"),
                new File(itemsPc, "feather.png"),
                new File(itemsPc, "fireball.png"),
                new File(itemsPc, "fireworks.png"),
                new File(itemsPc, "fireworks_charge.png"),
                new File(itemsPc, "fireworks_charge_overlay.png"),
                new File(itemsPc, "fishing_rod_cast.png"),
                new File(itemsPc, "fishing_rod_uncast.png"),
                new File(itemsPc, "fish_cod_cooked.png"),
                new File(itemsPc, "fish_cod_raw.png"),
                new File(itemsPc, "flint.png"),
                new File(itemsPc, "flint_and_steel.png"),
                new File(itemsPc, "flower_pot.png"),
                new File(itemsPc, "ghast_tear.png"),
                new File(itemsPc, "glowstone_dust.png"),
                new File(itemsPc, "gold_horse_armor.png"),
                new File(itemsPc, "gold_ingot.png"),
                new File(itemsPc, "gold_nugget.png"),
                new File(itemsPc, "gunpowder.png"),
                new File(itemsPc, "leather_helmet.png"),
                new File(itemsPc, "chainmail_helmet.png"),
                new File(itemsPc, "iron_helmet.png"),
                new File(itemsPc, "gold_helmet.png"),
                new File(itemsPc, "diamond_helmet.png"),
                new File(itemsPc, "wood_hoe.png"),
                new File(itemsPc, "stone_hoe.png"),
                new File(itemsPc, "iron_hoe.png"),
                new File(itemsPc, "gold_hoe.png"),
                new File(itemsPc, "diamond_hoe.png"),
                new File(itemsPc, "hopper.png"),
                new File(itemsPc, "iron_horse_armor.png"),
                new File(itemsPc, "iron_ingot.png"),
                new File(itemsPc, "item_frame.png"),
                new File(itemsPc, "lead.png"),
                new File(itemsPc, "leather.png"),
                new File(itemsPc, "leather_leggings.png"),
                new File(itemsPc, "chainmail_leggings.png"),
                new File(itemsPc, "iron_leggings.png"),
                new File(itemsPc, "gold_leggings.png"),
                new File(itemsPc, "diamond_leggings.png"),
                new File(itemsPc, "magma_cream.png"),
                new File(itemsPc, "map_empty.png"),
                new File(itemsPc, "map_filled.png"),
                new File(itemsPc, "melon.png"),
                new File(itemsPc, "melon_speckled.png"),
                new File(itemsPc, "minecart_chest.png"),
                new File(itemsPc, "minecart_furnace.png"),
                new File(itemsPc, "minecart_hopper.png"),
                new File(itemsPc, "minecart_normal.png"),
                new File(itemsPc, "minecart_tnt.png"),
                new File(itemsPc, "mushroom_stew.png"),
                new File(itemsPc, "mushroom_stew.png"),
                new File(itemsPc, "name_tag.png"),
                new File(itemsPc, "netherbrick.png"),
                new File(itemsPc, "nether_star.png"),
                new File(itemsPc, "nether_wart.png"),
                new File(itemsPc, "painting.png"),
                new File(itemsPc, "paper.png"),
                new File(itemsPc, "wood_pickaxe.png"),
                new File(itemsPc, "stone_pickaxe.png"),
                new File(itemsPc, "iron_pickaxe.png"),
                new File(itemsPc, "gold_pickaxe.png"),
                new File(itemsPc, "diamond_pickaxe.png"),
                new File(itemsPc, "porkchop_cooked.png"),
                new File(itemsPc, "porkchop_raw.png"),
                new File(itemsPc, "potato.png"),
                new File(itemsPc, "potato_baked.png"),
                new File(itemsPc, "potato_poisonous.png"),
                new File(itemsPc, "potion_bottle_drinkable.png"),
                new File(itemsPc, "potion_bottle_empty.png"),
                new File(itemsPc, "potion_bottle_splash.png"),
                new File(itemsPc, "potion_overlay.png"),
                new File(itemsPc, "pumpkin_pie.png"),
                new File(itemsPc, "quartz.png"),
                new File(itemsPc, "quiver.png"),
                new File(itemsPc, "record_11.png"),
                new File(itemsPc, "record_13.png"),
                new File(itemsPc, "record_blocks.png"),
                new File(itemsPc, "record_cat.png"),
                new File(itemsPc, "record_chirp.png"),
                new File(itemsPc, "record_far.png"),
                new File(itemsPc, "record_mall.png"),
                new File(itemsPc, "record_mellohi.png"),
                new File(itemsPc, "record_stal.png"),
                new File(itemsPc, "record_strad.png"),
                new File(itemsPc, "record_wait.png"),
                new File(itemsPc, "record_ward.png"),
                new File(itemsPc, "redstone_dust.png"),
                new File(itemsPc, "reeds.png"),
                new File(itemsPc, "repeater.png"),
                new File(itemsPc, "rotten_flesh.png"),
                new File(itemsPc, "ruby.png"),
                new File(itemsPc, "saddle.png"),
                new File(itemsPc, "seeds_melon.png"),
                new File(itemsPc, "seeds_pumpkin.png"),
                new File(itemsPc, "seeds_wheat.png"),
                new File(itemsPc, "seeds_beetroot.png"),
                new File(itemsPc, "shears.png"),
                new File(itemsPc, "wood_shovel.png"),
                new File(itemsPc, "stone_shovel.png"),
                new File(itemsPc, "iron_shovel.png"),
                new File(itemsPc, "gold_shovel.png"),
                new File(itemsPc, "diamond_shovel.png"),
                new File(itemsPc, "sign.png"),
                new File(itemsPc, "skull_creeper.png"),
                new File(itemsPc, "skull_skeleton.png"),
                new File(itemsPc, "skull_steve.png"),
                new File(itemsPc, "skull_wither.png"),
                new File(itemsPc, "skull_zombie.png"),
                new File(itemsPc, "slimeball.png"),
                new File(itemsPc, "snowball.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spawn_egg.png"),
                new File(itemsPc, "spider_eye.png"),
                new File(itemsPc, "spider_eye_fermented.png"),
                new File(itemsPc, "stick.png"),
                new File(itemsPc, "string.png"),
                new File(itemsPc, "sugar.png"),
                new File(itemsPc, "wood_sword.png"),
                new File(itemsPc, "stone_sword.png"),
                new File(itemsPc, "iron_sword.png"),
                new File(itemsPc, "gold_sword.png"),
                new File(itemsPc, "diamond_sword.png"),
                new File(itemsPc, "wheat.png"),
                new File(itemsPc, "clock_item.png"),
                new File(itemsPc, "compass_item.png"),
        };
    }

    /**
     * Runs the whole conversion off the main thread. The input is the picked file, progress values
     * are log lines, and the result is null on success or the exception that stopped the run. The
     * two fields are written in doInBackground and read in onPostExecute, which AsyncTask runs
     * after the background work has finished.
     */
    private class ConvertTask
            extends AsyncTask<File, String, Throwable> {

        // the input texture pack
        File texturePackPath = null;

        // the output texture pack
        File texturePackOutput = null;

        /**
         * Performs every step in a fixed order: clean and create the working directories, validate
         * and extract the zip, then move entities, build the block atlas and mips, build the item
         * atlas, move backgrounds, zip the result and delete the working directories. Any
         * exception skips all later steps, including the final deletion, and is returned as the
         * result.
         */
        @Override
        protected Throwable doInBackground(File... params) {
            // The single try spans every step, so any exception stops the run at that point.
            // Directories from a failed run stay on disk until a later run with the same file name
            // deletes them at its start.
            try {
                // profiling purposes
                long startTime = System.currentTimeMillis();

                // get the texture pack argument
                texturePackPath = params[0];

                // directory where we extract them
                File outputPc = new File(EXTRACTED_RESOURCEPACK_DIRECTORY, texturePackPath.getName() + "-pc-pack");
                // Both working directories are named after the picked file, so "pack.zip" gives
                // "pack.zip-pc-pack" and "pack.zip-pocket-pack" under UTK/converter. Two packs
                // with the same file name from different folders share these directories, so what
                // an earlier run left in them is removed first.
                File outputPe = new File(EXTRACTED_RESOURCEPACK_DIRECTORY, texturePackPath.getName() + "-pocket-pack");
                // Clearing both directories before creating them means leftovers from a failed
                // earlier run cannot mix into this conversion's moves or atlases.
                Helper.deleteRecursive(outputPc);
                Helper.deleteRecursive(outputPe);

                // broadcast that we are getting started
                publishProgress("Trying to convert resource pack located at: " + texturePackPath.getAbsolutePath() + "\n\n");

                // create the output directory
                publishProgress("Creating outputPc directory (" + outputPc.getAbsolutePath() + ")");
                // Passing true makes a failed mkdirs fatal, because extraction and every later
                // step need this directory.
                createDirectory(outputPc, true);
                publishProgress("OutputPc directory created");

                // create the output directory
                publishProgress("Creating outputPe directory (" + outputPe.getAbsolutePath() + ")");
                // Also created with the fatal flag; the moves and atlases below all write under
                // this directory.
                createDirectory(outputPe, true);
                publishProgress("OutputPe directory created");

                // create the zip file object
                publishProgress("\n\nExtracting input texture pack (" + texturePackPath.getAbsolutePath() + "), this may take a while...");
                // Extraction gets its own timer so that its duration can be reported apart from
                // the total conversion time.
                long extractionStartTime = System.currentTimeMillis();

                // create the instance and extract all the files
                ZipFile zipFile = new ZipFile(texturePackPath);

                // make sure every entry stays inside the output directory
                String outputPcCanonicalPath = outputPc.getCanonicalPath();
                // Every header is checked before anything is written, so one bad entry aborts the
                // run with no files extracted.
                for (Object headerObject : zipFile.getFileHeaders()) {
                    // The header list is iterated as plain objects, so each element is cast to
                    // FileHeader here.
                    FileHeader fileHeader = (FileHeader) headerObject;
                    // Canonical form resolves ".." segments. An entry named "../x.png" under
                    // outputPc resolves to UTK/converter/x.png, outside outputPc.
                    String entryCanonicalPath = new File(outputPc, fileHeader.getFileName()).getCanonicalPath();

                    // The separator is appended so that a sibling such as "pack.zip-pc-pack2" does
                    // not pass merely by sharing the "pack.zip-pc-pack" prefix.
                    if (!entryCanonicalPath.equals(outputPcCanonicalPath)
                            && !entryCanonicalPath.startsWith(outputPcCanonicalPath + File.separator)) {
                        // The exception lands in the catch block at the end of doInBackground and
                        // becomes the task result, so the user sees the failure dialog.
                        throw new IOException("Invalid entry in texture pack: " + fileHeader.getFileName());
                    }
                }

                // Runs only after every entry passed the check above, and unpacks the whole
                // archive into outputPc.
                zipFile.extractAll(outputPc.getAbsolutePath());

                // broadcast that the extraction process has finished
                publishProgress("Successfully extracted, took " + (System.currentTimeMillis() - extractionStartTime) + "ms.");

                // broadcast that we are going to start the actual conversion
                publishProgress("\n\nStarting conversion process");

                // PC texture pack paths
                File blocksPc = new File(outputPc, "assets/minecraft/textures/blocks");
                // All PC sources are paths inside the extracted tree. None of them is checked
                // here; later steps test the directories or let single moves and decodes fail.
                File entityPc = new File(outputPc, "assets/minecraft/textures/entity");
                File environmentPc = new File(outputPc, "assets/minecraft/textures/environment");
                File itemsPc = new File(outputPc, "assets/minecraft/textures/items");
                // Title background images are taken from this folder and later moved unchanged
                // into the PE background directory.
                File backgroundsPc = new File(outputPc, "assets/minecraft/textures/gui/title/background");

                // PE texture pack paths
                File blocksPe = new File(outputPe, "assets/images/terrain-atlas.tga");
                // Entity and mob targets are separate PE directories. getEntities decides which
                // source goes to which of them.
                File entityPe = new File(outputPe, "assets/images/entity");
                File mobsPe = new File(outputPe, "assets/images/mobs");
                File environmentPe = new File(outputPe, "assets/images/environment");
                // Individual item textures moved by getEntities go into this directory, while the
                // packed item atlas is written to the separate file itemsPeSingle.
                File itemsPe = new File(outputPe, "assets/images/item/");
                File itemsPeSingle = new File(outputPe, "assets/images/items-opaque.png");
                // Background images are moved into this directory as they are, keeping their file
                // names.
                File backgroundsPe = new File(outputPe, "assets/images/gui/background");

                // grab the texture resolution
                int resolution = Helper.getBitmapSizeFromFile(new File(blocksPc, "brick.png")).first;

                // The resolution just read is the first value of the size pair for the PC
                // brick.png texture. It is used as the side of one square atlas tile, so a
                // 16-pixel brick gives 16x16 tiles.
                publishProgress("\n\nDetected Texture Pack Resolution: " + resolution + "x" + resolution);

                // go through all the entity and environment files
                for (Pair<File, File> move : getEntities(entityPc, environmentPc, entityPe, itemsPe, mobsPe, environmentPe)) {
                    // get the file stuff
                    File origin = move.first;
                    // Each target is a full file path; its parent directory may not exist yet, for
                    // example the mobs/villager folder.
                    File target = move.second;

                    // Every move is logged before it is tried, so a failure line that follows
                    // always refers to the move just announced.
                    publishProgress("Moving " + origin.getAbsolutePath() + " to " + target.getAbsolutePath());

                    // create needed directory (if needed)
                    if (!target.getParentFile().exists() && !createDirectory(target.getParentFile(), false)) {
                        // When the parent directory cannot be made, only this pair is skipped; the
                        // remaining pairs still run.
                        publishProgress("<b>Failed to create directory: " + target.getParentFile().getAbsolutePath() + "</b>");

                        // Skips the rename for this pair, since a move into a missing directory
                        // could not succeed.
                        continue;
                    }

                    // move the file
                    if (!origin.renameTo(target)) {
                        // renameTo returns false when the source is missing, so a pack without,
                        // say, bat.png only produces this message.
                        publishProgress("<b>Failed to move " + origin.getAbsolutePath() + " to " + target.getAbsolutePath() + "</b>");

                        // A failed move is not fatal; the loop goes on with the next pair.
                        continue;
                    }
                }

                // blocks
                if(blocksPc.exists() && blocksPc.isDirectory() && blocksPc.listFiles() != null) {
                    // broadcast that we found the blocks
                    publishProgress("Blocks directory found (" + blocksPc.getAbsolutePath() + ")");

                    // create directory
                    if (!createDirectory(blocksPe.getParentFile(), false)) {
                        // The failure is only reported. Drawing still runs, and the later save to
                        // blocksPe is left to deal with the missing directory.
                        publishProgress("<b>Failed to create directory: " + blocksPe.getParentFile().getAbsolutePath() + "</b>");
                    }

                    // calculate dimensions
                    int width = 32 * resolution;
                    // The atlas is 32 tiles wide and 16 tall, so a resolution of 16 gives a
                    // 512x256 bitmap. Only the first 11 rows are filled below, and the remaining
                    // rows stay transparent.
                    int height = 16 * resolution;

                    // create the bitmap that will carry our blocks and color it transparent
                    publishProgress("Creating bitmap to hold the blocks (" + width + "x" + height + ")");
                    // ARGB_8888 keeps an alpha channel, and a new bitmap starts fully transparent,
                    // so slots left empty stay see-through in the saved atlas.
                    Bitmap blocksBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    // create the canvas where we are going to draw
                    Canvas canvas = new Canvas(blocksBitmap);

                    // get the blocks
                    File[] blocks = getBlocks(blocksPc);

                    // index of the current block
                    int blockIndex = -1;

                    // go through all the rows and columns and add them to our canvas
                    outer:
                    for (int row = 0; row < 11; row++) {
                        // Slots are filled row by row. The slot index is row * 32 + column, so
                        // index 40 becomes row 1, column 8, drawn at x = 128 and y = 16 for
                        // 16-pixel tiles.
                        for (int column = 0; column < 32; column++) {
                            // increment iterator count and test if it doesn't need to go further
                            blockIndex++;

                            // Stops both loops once the list runs out, so a list shorter than the
                            // 11 x 32 = 352 slots leaves the remaining slots empty.
                            if (blockIndex >= blocks.length) {
                                // The label ends the row loop as well, so no further rows are
                                // visited after the last listed block.
                                break outer;
                            }

                            // get the current block file
                            File block = blocks[blockIndex];

                            // calculate the coordinates where we need to draw this block
                            int x = column * resolution;
                            // The grid assumes every texture is resolution pixels square; a
                            // texture of another size is still drawn at its own pixel size from
                            // this corner.
                            int y = row * resolution;

                            // Coordinates are logged so that a misplaced or missing block in the
                            // atlas can be matched to its source file.
                            publishProgress("Drawing block (" + block.getAbsolutePath() + ") on the coordinates x: " + x + ", y: " + y);

                            // open the bitmap
                            Bitmap blockBitmap = BitmapFactory.decodeFile(block.getAbsolutePath());

                            // couldn't create the bitmap? then it is invalid
                            if (blockBitmap == null) {
                                // blockIndex was already advanced before this check, so a
                                // missing or undecodable texture only leaves its own slot
                                // transparent and every later block keeps its slot. decodeFile
                                // returns null both for a file that does not exist and for one it
                                // cannot decode, and the details below are there to tell those
                                // cases apart in the log.
                                String fileInfo = "path: " + block.getAbsolutePath()
                                        + ", isFile: " + block.isFile()
                                        + ", canRead: " + block.canRead()
                                        + ", canWrite: " + block.canWrite()
                                        + ", length: " + block.length();

                                // print an error and skip
                                publishProgress("<b>Can't draw block (" + fileInfo + ") because it can't be opened as a bitmap.</b>");

                                // Skips the draw and recycle for this slot only; the loop moves on
                                // to the next slot.
                                continue;
                            }

                            // draw the block
                            canvas.drawBitmap(blockBitmap, x, y, null);

                            // clear the bitmap from memory
                            blockBitmap.recycle();
                        }
                    }

                    // save our blocks as "assets/images/terrain-atlas.tga"
                    publishProgress("Saving blocks bitmap to " + blocksPe.getAbsolutePath());
                    // The full atlas is written as TGA before the smaller mip levels are derived
                    // from the same in-memory bitmap.
                    TGAUtils.saveBitmap(blocksBitmap, blocksPe);

                    // create the mip files for our blocks
                    publishProgress("Creating mip files for " + blocksPe.getAbsolutePath());

                    // Four mip levels, numbered 0 to 3, are written next to the main atlas, each
                    // half the size of the previous one.
                    for (int mipDepthLevel = 0; mipDepthLevel < 4; mipDepthLevel++) {
                        // The shift doubles per level: 2 << 0 = 2, 2 << 1 = 4, 2 << 2 = 8 and 2 <<
                        // 3 = 16. Each level is therefore the full atlas divided by 2, 4, 8 or 16.
                        int mipDivisor = 2 << mipDepthLevel;

                        // For a 512x256 atlas, level 0 is 256x128 and level 3 is 32x16. Integer
                        // division drops any remainder, and filtering is off, so pixels are
                        // sampled rather than blended.
                        Bitmap scaledTerrainAtlas = Bitmap.createScaledBitmap(blocksBitmap, blocksBitmap.getWidth() / mipDivisor, blocksBitmap.getHeight() / mipDivisor, false);

                        // The level number goes into the file name, giving terrain-atlas_mip0.tga
                        // up to terrain-atlas_mip3.tga under assets/images.
                        File mipFile = new File(outputPe, "assets/images/terrain-atlas_mip" + mipDepthLevel + ".tga");

                        // Each level is scaled from the full atlas, not from the previous level,
                        // so rounding does not build up across levels.
                        TGAUtils.saveBitmap(scaledTerrainAtlas, mipFile);

                        // Frees each scaled copy right after saving, so at most one mip bitmap is
                        // held in addition to the atlas.
                        scaledTerrainAtlas.recycle();
                    }

                    // Logged after all four levels, so it appears only when every save returned
                    // without throwing.
                    publishProgress("mip files created.");

                    // clear memory
                    publishProgress("Blocks saved, recycling bitmap");
                    // Recycled only after the mip loop, because every mip level is scaled from
                    // this bitmap.
                    blocksBitmap.recycle();
                }

                // recalculate resolution for the items
                resolution = Helper.getBitmapSizeFromFile(new File(itemsPc, "apple.png")).first;

                // items
                if (itemsPc.exists() && itemsPc.isDirectory() && itemsPc.listFiles() != null) {
                    // broadcast that we found the items
                    publishProgress("Items directory found (" + itemsPc.getAbsolutePath() + ")");

                    // create directory
                    if (!createDirectory(itemsPeSingle.getParentFile(), false)) {
                        // As with the blocks, a failed directory creation is only reported and the
                        // item atlas is still drawn and saved afterwards.
                        publishProgress("<b>Failed to create directory: " + itemsPe.getParentFile().getAbsolutePath() + "</b>");
                    }

                    // calculate dimensions
                    int width = 32 * resolution;
                    // The item bitmap is square, 32 tiles on each side, so 16-pixel items give
                    // 512x512. Only a 16-column, 14-row area in its top-left corner is filled by
                    // the loops below.
                    int height = 32 * resolution;

                    // create the bitmap that will carry our items and color it transparent
                    publishProgress("Creating bitmap to hold the items (" + width + "x" + height + ")");
                    // Starts fully transparent like the block atlas, so unused and skipped slots
                    // stay empty in the saved image.
                    Bitmap itemsBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    // create the canvas where we are going to draw
                    Canvas canvas = new Canvas(itemsBitmap);

                    // get the items
                    File[] items = getItems(itemsPc);

                    // index of the current item
                    int itemIndex = -1;

                    // go through all the rows and columns and add them to our canvas
                    outer:
                    for (int row = 0; row < 14; row++) {
                        // Slots are filled row by row with 16 per row, so item index 20 is drawn
                        // at column 4 of row 1.
                        for (int column = 0; column < 16; column++) {
                            // increment iterator count and test if it doesn't need to go further
                            itemIndex++;

                            // Ends both loops when the list is used up, which leaves the rest of
                            // the 14 x 16 = 224 slots empty.
                            if (itemIndex >= items.length) {
                                // Breaking the labelled outer loop stops the row iteration too,
                                // not just the current row.
                                break outer;
                            }

                            // get the current item file
                            File item = items[itemIndex];

                            // calculate the coordinates where we need to draw this item
                            int x = column * resolution;
                            // The grid step is the item resolution read from apple.png, which may
                            // differ from the block tile size.
                            int y = row * resolution;

                            // Logged before decoding, so a following error line refers to this
                            // item and slot.
                            publishProgress("Drawing item (" + item.getAbsolutePath() + ") on the coordinates x: " + x + ", y: " + y);

                            // open the bitmap
                            Bitmap itemBitmap = BitmapFactory.decodeFile(item.getAbsolutePath());

                            // couldn't create the bitmap? then it is invalid
                            if (itemBitmap == null) {
                                // decodeFile returns null both for a missing file and for one it
                                // cannot read as an image; these details tell the cases apart in
                                // the log. The slot index has already advanced, so later items
                                // keep their slots.
                                String fileInfo = "path: " + item.getAbsolutePath()
                                        + ", isFile: " + item.isFile()
                                        + ", canRead: " + item.canRead()
                                        + ", canWrite: " + item.canWrite()
                                        + ", length: " + item.length();

                                // print an error and skip
                                publishProgress("<b>Can't draw item (" + fileInfo + ") because it can't be opened as a bitmap.</b>");

                                // Skips drawing this item only; the next slot is filled as usual.
                                continue;
                            }

                            // draw the item
                            canvas.drawBitmap(itemBitmap, x, y, null);

                            // clear the bitmap from memory
                            itemBitmap.recycle();
                        }
                    }

                    // save our items as "assets/images/items-opaque.png"
                    publishProgress("Saving items bitmap to " + itemsPeSingle.getAbsolutePath());
                    // Unlike the block atlas, the item atlas goes through Helper.saveBitmap to a
                    // .png path, not through TGAUtils.
                    Helper.saveBitmap(itemsBitmap, itemsPeSingle);

                    // clear memory
                    publishProgress("Items saved, recycling bitmap");
                    // Recycled only after the save, since the save needs the pixel data.
                    itemsBitmap.recycle();
                }

                // background
                if(backgroundsPc.exists() && backgroundsPc.isDirectory() && backgroundsPc.listFiles() != null) {
                    // broadcast that we found the backgrounds
                    publishProgress("Backgrounds directory found (" + backgroundsPc.getAbsolutePath() + ")");

                    // create directory
                    if (!createDirectory(backgroundsPe, false)) {
                        // A failed creation only logs; each rename below then fails on its own and
                        // logs its own message.
                        publishProgress("<b>Failed to create directory: " + backgroundsPe.getAbsolutePath() + "</b>");
                    }

                    // broadcast that we are going to move the background files
                    publishProgress("Moving background files from " + backgroundsPc.getAbsolutePath() + " to " + backgroundsPe.getAbsolutePath());

                    // move all files from source to the destination directory
                    for (File background : backgroundsPc.listFiles()) {
                        // Files keep their names, and every direct child of the PC background
                        // folder is moved, whatever its extension.
                        File target = new File(backgroundsPe, background.getName());

                        // Each move is announced before the rename so the failure message that may
                        // follow refers to it.
                        publishProgress("Moving " + background.getAbsolutePath() + " to " + target.getAbsolutePath());

                        // do the move operation
                        if (!background.renameTo(target)) {
                            // if the move operation failed, tell that to the user
                            publishProgress("<b>Failed to move " + background.getAbsolutePath() + " to " + target.getAbsolutePath() + "</b>");
                        }
                    }
                }

                // initialize the output file
                texturePackOutput = new File(EXTRACTED_RESOURCEPACK_DIRECTORY, texturePackPath.getName() + "-pocket-edition-pack.zip");

                // create the texture pack
                publishProgress("\n\nAll files are in place, creating a .zip archive out of the texture pack directory. Target: " + texturePackOutput.getAbsolutePath());

                // create the zip file output, not adding to one an earlier run wrote
                texturePackOutput.delete();
                // After the delete above this opens an archive at a path with no file, so the
                // archive holds only what this run adds.
                ZipFile exportZipFile = new ZipFile(texturePackOutput);

                // some deflate parameters
                ZipParameters parameters = new ZipParameters();

                // set the compression to deflate
                parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);

                // set the compression level to maximum
                parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_MAXIMUM);

                // add the assets folder only
                exportZipFile.addFolder(new File(outputPe, "assets/"), parameters);

                // set the comment of our texture pack
                exportZipFile.setComment(Helper.getZipFileComment());

                // Reported once the folder has been added and the archive comment set, so the zip
                // is complete at this point.
                publishProgress("Zip archive (" + texturePackOutput.getAbsolutePath() + ") created");

                // clean up remaining files
                publishProgress("\n\nStarting clean-up task");

                // delete extracted pc texture pack directory
                publishProgress("Deleting extracted PC resource pack directory (" + outputPc.getAbsolutePath() + ")");
                // The extracted PC tree is no longer needed; the moves above have already taken
                // what they could from it.
                Helper.deleteRecursive(outputPc);

                // The working directories are deleted only on this success path. An exception
                // skips these steps and leaves them for the next run's initial cleanup.
                publishProgress("OutputPc deleted.");

                // delete pe texture pack directory
                publishProgress("Deleting pocket edition texture pack directory (" + outputPe.getAbsolutePath() + ")");
                // The PE tree is deleted only after it has been archived, so the output zip is the
                // only result left in the working area.
                Helper.deleteRecursive(outputPe);

                // Logged after both working trees have been handled, just before the total time is
                // reported.
                publishProgress("OutputPe deleted.");

                // profiling purposes
                publishProgress("\n\n\nConversion process finished after " + (System.currentTimeMillis() - startTime) + "ms.");

                // A null result tells onPostExecute the run succeeded, and by this point
                // texturePackOutput has been assigned.
                return null;
            } catch (Exception exception) {
                // The message is shown in the status log before the exception is returned, so the
                // log ends with the error even if a dialog follows.
                publishProgress("\n\n\n<b>Error: " + exception.getLocalizedMessage() + "</b>");

                // The exception is handed back as the result instead of being thrown, so
                // onPostExecute can show it in an error dialog on the main thread.
                return exception;
            }
        }

        /**
         * Runs on the main thread for each publishProgress call. Every call in doInBackground
         * passes exactly one string, so only values[0] is appended, while the full array still
         * goes to the log.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            // output
            LogUtils.log(TexturePackConverterFragment.ConvertTask.class, Arrays.toString(values));

            // update the TextView
            tvStatus.append(values[0] + "\n");
        }

        /**
         * Runs on the main thread after doInBackground. A null result means success and leads to a
         * toast and a dialog offering to apply the pack; otherwise the returned exception is shown
         * together with the input path.
         */
        @Override
        protected void onPostExecute(Throwable throwable) {
            // The screen was left while the task ran, so there is nothing to show the result on.
            if (getActivity() == null) return;
            // Because texturePackOutput is set just before the success return in doInBackground,
            // it is never null in this branch; the check below only guards that link.
            if (throwable == null) {
                // show toast
                Toast.makeText(getActivity(), "Conversion process completed", Toast.LENGTH_SHORT).show();

                // create the dialog (if the texture pack output isn't null)
                if(texturePackOutput != null) {
                    // The dialog shows where the archive was written. Its confirm button sends the
                    // archive to the launcher app that AppUtils checks for, and cancel closes it
                    // without further action.
                    new CustomDialog.Builder(getActivity())
                            .setTitle("Success!")
                            .setContent("The resource pack has been successfully converted and exported to: " + texturePackOutput.getAbsolutePath())
                            .setPositiveColor(Constants.COLOR_MAIN)
                            .setPositiveText("Apply to BlockLauncher")
                            .setNegativeText("Cancel")
                            .setClickListener(new CustomDialog.ClickListener() {
                                // Checks for the launcher app first, so that the user gets a clear
                                // message rather than an intent that nothing answers.
                                @Override
                                public void onConfirmClick(CustomDialog dialog) {
                                    // When the launcher app is missing, only a toast is shown and
                                    // no intent is sent.
                                    if(!AppUtils.isBlockLauncherInstalled(getActivity())) {
                                        // show toast
                                        Toast.makeText(getActivity(), "BlockLauncher is not installed on your device!", Toast.LENGTH_LONG).show();
                                    } else {
                                        // The intent carries the archive path parsed as a Uri, a
                                        // custom MIME type and the new-task flag. startActivity
                                        // throws ActivityNotFoundException when no activity
                                        // accepts it, which the catch turns into a toast.
                                        try {
                                            // intent to apply the texture pack in BlockLauncher
                                            Intent applyIntent = new Intent("net.zhuoweizhang.mcpelauncher.action.SET_TEXTUREPACK");

                                            // set the data
                                            applyIntent.setDataAndType(Uri.parse(texturePackOutput.getAbsolutePath()), "application/utk.texturepack");

                                            // add our flag for new tasks
                                            applyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            // start the activity
                                            getActivity().startActivity(applyIntent);
                                        } catch (ActivityNotFoundException exception) {
                                            // show toast
                                            Toast.makeText(getActivity(), "No app found to handle the file", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                                // Cancel needs no work; the dialog closes and the archive stays
                                // where it was written.
                                @Override
                                public void onCancelClick(CustomDialog dialog) {

                                }
                            })
                            .build()
                            .show();
                }
            } else {
                // show error
                Helper.showErrorAlert(getActivity(), "Failed to convert Texture Pack ("
                        + (texturePackPath == null ? "null" : texturePackPath.getAbsolutePath())
                        + ")", throwable, true);
            }
        }
    }
}
