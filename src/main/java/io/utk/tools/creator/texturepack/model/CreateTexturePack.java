/*
 * Manages an editable texture pack project on disk. load extracts a zip, or adopts an already
 * extracted folder, into a project directory. The getters cut its atlas images into block, item,
 * armor and painting pieces sized by the resolution in pixels per tile edge; save stitches those
 * pieces into fresh atlas images and rebuilds the terrain mip files; export zips the assets and
 * res folders. The extracted directory is the state every step reads, and load is what sets it.
 * The block, item and painting getters compare atlas sizes against the resolution field directly,
 * so with it still 0 their size checks fail, and getResolution or setResolution has to run first.
 */
package io.utk.tools.creator.texturepack.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.Constants;
import io.utk.content.ContentUtil;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.TGAUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.me.lewisdeane.ldialogs.CustomDialog;

public class CreateTexturePack {

    private String name;
    /**
     * src is the zip or folder given at construction. extracted is the working project directory;
     * it stays null until load sets it, which is what isLoaded tests. exported is the last zip
     * written by export.
     */
    private File src, extracted, exported;
    /**
     * When set, the getters crop nothing and leave each Tile or Painting texture null, keeping
     * only the shared atlas bitmap and the rectangle.
     */
    private boolean lowMemoryMode;
    /**
     * Pixels per tile edge, with 0 meaning not yet determined. Atlas sizes follow from it: terrain
     * is 32x16 tiles, items 32x32 and art 16x16, so at 16 the terrain atlas is 512x256.
     */
    private int resolution;

    private ArrayList<Object> mobs;
    /**
     * Lazy caches filled by the matching getters and reset to null by load, clear and
     * setResolution; a getter treats an empty list as not cached.
     */
    private ArrayList<Block> blocks;
    private ArrayList<Item> items;
    private ArrayList<Armor> armors;
    private ArrayList<Painting> paintings;

    /**
     * A null or empty name falls back to the source file name with every ".zip" removed, so
     * "MyPack.zip" becomes "MyPack"; src must then be non-null.
     */
    public CreateTexturePack(String name, File src) {
        this.src = src;
        this.name = TextUtils.isEmpty(name) ? src.getName().replace(".zip", "") : name;
    }

    /**
     * Affects only pieces cropped after the call; lists already cached keep the textures they were
     * built with.
     */
    public void enableLowMemoryMode(boolean enableLowMemoryMode) {
        this.lowMemoryMode = enableLowMemoryMode;
    }

    public String getName() {
        return name;
    }

    /**
     * Renames the project directory inside its current parent to the cleaned form of name. Each
     * failed precondition (not loaded, empty name, target already exists) and a failed rename
     * raise IOException and leave extracted unchanged. The name field itself is not updated, so
     * getName still returns the old value.
     */
    public void setName(String name) throws IOException {
        if (!isLoaded() || extracted == null || extracted.getParentFile() == null) {
            throw new IOException("Can't change name because Texture Pack isn't correctly loaded yet.");
        }
        if (TextUtils.isEmpty(name)) {
            throw new IOException("The new name may not be empty");
        }
        File newDirectory = new File(extracted.getParentFile(), Helper.clean(name));
        // Checking existence first keeps renameTo from being pointed at another project's folder.
        if (newDirectory != null && newDirectory.exists()) {
            throw new IOException("The new Texture Pack name is already in use by another project");
        }
        if (!extracted.renameTo(newDirectory)) {
            throw new IOException("Failed to rename project directory (" + extracted.getAbsolutePath() + ")");
        }
        // Later reads, saves and exports go to the renamed directory.
        extracted = newDirectory;
    }

    /**
     * Prefills the field with the current name. On confirm, blank or whitespace-only text shows a
     * toast and renames nothing; otherwise the trimmed, cleaned text goes to setName, and any
     * IOException is shown as an error alert.
     */
    public void showNameChangeDialog(final Context context) {
        final FloatLabeledEditText et = new FloatLabeledEditText(context);
        et.setHint("New project name");
        et.setText(getName());

        CustomDialog dialog = new CustomDialog.Builder(context)
                .setTitle("Rename project")
                .setContent("Enter the new project name below")
                .setPositiveText("Rename")
                .setPositiveColor(Constants.COLOR_MAIN)
                .setNegativeText("Cancel")
                .setClickListener(new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick(CustomDialog dialog) {
                        if (TextUtils.isEmpty(et.getTextString().trim())) {
                            Toast.makeText(context, "The new name can't be empty", Toast.LENGTH_LONG).show();
                        } else {
                            // setName cleans again, so the directory gets the cleaned form of this
                            // already cleaned text.
                            String newName = Helper.clean(et.getTextString().trim());
                            try {
                                setName(newName);
                                // Only the directory changes here; the name field and the cached
                                // lists are left as they were.
                                Toast.makeText(context, "Name changed, reopen the project", Toast.LENGTH_LONG).show();
                            } catch (IOException ioex) {
                                Helper.showErrorAlert(context, "Failed to rename project", ioex, true);
                            }
                        }
                    }
                    @Override
                    public void onCancelClick(CustomDialog dialog) {}
                }).build();
        // The edit field is attached after build and before show so it appears in the dialog body.
        dialog.setCustomView(et);
        dialog.show();
    }

    /**
     * Synchronized with setResolution, load, save and clear on the same instance. A cached nonzero
     * value is returned unless forceReCheck is set.
     */
    public synchronized int getResolution(boolean forceReCheck) {
        if (resolution == 0 || forceReCheck) {
            // Calculate the resolution based on the items file, which is 32 times the size of one input icon
            File itemsFile = new File(extracted, "assets/images/items-opaque.tga");
            LogUtils.log(CreateTexturePack.class, "Checking resolution from " + itemsFile.getAbsolutePath());
            // When either returned dimension is not positive, the value falls back to 16 below.
            Pair<Integer, Integer> itemsDimensions = Helper.getBitmapSizeFromFile(itemsFile);
            int width = itemsDimensions.first, height = itemsDimensions.second;
            if (width > 0 && height > 0) {
                // The items atlas is 32 tiles across, so a 512-pixel-wide file gives 512 / 32 = 16
                // and a 1024-wide one gives 32. Integer division drops any remainder, so a width
                // of 500 gives 15.
                resolution = (width / 32);
                LogUtils.log(CreateTexturePack.class, "Resolution: " + resolution);
                return resolution;
            } else {
                resolution = 16;
                return resolution;
            }
        } else {
            return resolution;
        }
    }

    /**
     * Resizes every atlas file the project uses, writing over the files on disk, then records the
     * value and drops all caches. Scaling uses createScaledBitmap with filtering off, i.e.
     * nearest-neighbour sampling. Edits held in the cached lists but not yet saved are discarded
     * by the clear at the end, so save has to run first to keep them.
     */
    public synchronized void setResolution(int resolution) throws IOException, NullPointerException {
        // If the field was still 0, this call fills it from the items atlas, so the log shows the
        // current value.
        LogUtils.log(CreateTexturePack.class, "Trying to change resolution from " + getResolution(false) + " to " + resolution);

        // Scale terrain-atlas and mip files
        File terrainAtlasFile = new File(extracted, "assets/images/terrain-atlas.tga");
        Bitmap terrainAtlas = TGAUtils.readTGA(terrainAtlasFile);
        // Terrain is 32 by 16 tiles, so at resolution 32 the atlas becomes 1024x512.
        Bitmap terrainAtlasScaled = Bitmap.createScaledBitmap(terrainAtlas, resolution * 32, resolution * 16, false);
        TGAUtils.saveBitmap(terrainAtlasScaled, terrainAtlasFile);
        for (int mipDepthLevel = 0; mipDepthLevel < 4; mipDepthLevel++) { // 4 mip levels
            // 2 << level gives divisors 2, 4, 8 and 16, so a 1024x512 atlas yields mip0 512x256,
            // mip1 256x128, mip2 128x64 and mip3 64x32. Each mip is scaled from the resized full
            // atlas, not from the previous mip.
            int mipDivisor = 2 << mipDepthLevel;
            Bitmap scaledTerrainAtlas = Bitmap.createScaledBitmap(terrainAtlasScaled, terrainAtlasScaled.getWidth() / mipDivisor, terrainAtlasScaled.getHeight() / mipDivisor, false);
            File scaledTerrainAtlasFileTGA = new File(extracted, "assets/images/terrain-atlas_mip" + mipDepthLevel + ".tga");
            TGAUtils.saveBitmap(scaledTerrainAtlas, scaledTerrainAtlasFileTGA);
            scaledTerrainAtlas.recycle();
        }
        // The scaled atlas is recycled only after all four mips have been derived from it.
        terrainAtlas.recycle();
        terrainAtlasScaled.recycle();
        LogUtils.log(CreateTexturePack.class, "terrain-atlas and mip files scaled");

        // Scale items-opaque file
        File itemsAtlasFile = new File(extracted, "assets/images/items-opaque.tga");
        Bitmap itemsAtlas = TGAUtils.readTGA(itemsAtlasFile);
        Bitmap itemsAtlasScaled = Bitmap.createScaledBitmap(itemsAtlas, resolution * 32, resolution * 32, false);
        TGAUtils.saveBitmap(itemsAtlasScaled, itemsAtlasFile);
        // The items atlas is written twice, as TGA and as PNG, so both copies carry the new size.
        Helper.saveBitmap(itemsAtlasScaled, new File(extracted, "assets/images/items-opaque.png"));
        itemsAtlas.recycle();
        itemsAtlasScaled.recycle();
        LogUtils.log(CreateTexturePack.class, "items atlas file scaled");

        // Scale armor
        String[] armorNames = new String[]{"chain", "cloth", "diamond", "gold", "iron"};
        armors = new ArrayList<>();
        File armorDir = new File(extracted, "assets/images/armor/");
        for (String armorName : armorNames) {
            for (int i = 1; i <= 2; i++) {
                File armorFile = new File(armorDir, armorName + "_" + i + ".png");
                LogUtils.log(CreateTexturePack.class, "Scaling armor (" + armorFile + ")");
                // decodeFile returns null for a missing or undecodable file, and
                // createScaledBitmap then fails with the NullPointerException the method declares.
                // Files rewritten before that point stay at the new size, while later ones keep
                // the old size.
                Bitmap armor = BitmapFactory.decodeFile(armorFile.getAbsolutePath());
                Bitmap armorScaled = Bitmap.createScaledBitmap(armor, resolution * 4, resolution * 2, false);
                Helper.saveBitmap(armorScaled, armorFile);
                armor.recycle();
                armorScaled.recycle();
            }
        }
        LogUtils.log(CreateTexturePack.class, "All armor files scaled");

        // Scale paintings
        File artFile = new File(extracted, "assets/images/art/kz.png");
        Bitmap art = BitmapFactory.decodeFile(artFile.getAbsolutePath());
        // Painting art is 16 by 16 tiles, so 256x256 at resolution 16.
        Bitmap artScaled = Bitmap.createScaledBitmap(art, resolution * 16, resolution * 16, false);
        Helper.saveBitmap(artScaled, artFile);
        art.recycle();
        artScaled.recycle();
        LogUtils.log(CreateTexturePack.class, "Art (" + artFile.getAbsolutePath() + ") scaled.");
        // The field still holds the old value here, because the assignment follows on the next
        // line.
        LogUtils.log(CreateTexturePack.class, "Scaling from " + getResolution(false) + " to " + resolution + " successfully finished");
        // Assigned only after every file is rewritten, so a failure part-way leaves the field at
        // the old resolution while some files on disk already have the new one.
        this.resolution = resolution;

        // Dropping the caches makes the next getter re-crop at the new size instead of returning
        // tiles with the old coordinates.
        clear();
    }

    public File getExportedFile() {
        return exported;
    }

    /**
     * Becomes true once load sets the project directory, and setName keeps it set.
     */
    public boolean isLoaded() {
        return extracted != null;
    }

    /**
     * Returns the cached list unless forceRefresh is set or the list is null or empty. Otherwise
     * it requires terrain-atlas.tga at exactly resolution*32 by resolution*16, reads terrain.meta
     * as a JSON array of entries with a name and a uvs list, and builds one Block per entry with
     * one Tile per uv rectangle. A missing atlas raises FileNotFoundException; a decode failure, a
     * size mismatch or malformed meta raises IOException.
     */
    public ArrayList<Block> getBlocks(boolean forceRefresh) throws IOException {
        if (!forceRefresh && blocks != null && !blocks.isEmpty()) {
            return blocks;
        }
        long startTime = System.currentTimeMillis();

        File terrainFile = new File(this.extracted, "assets/images/terrain-atlas.tga");
        if (!terrainFile.exists() || !terrainFile.isFile()) {
            throw new FileNotFoundException(terrainFile.getAbsolutePath() + " not found or invalid.");
        }

        Bitmap terrain = TGAUtils.readTGA(terrainFile);
        if (terrain == null) {
            throw new IOException("Failed to decode " + terrainFile.getAbsolutePath());
        } else {
            // With resolution still 0, this requires a 0x0 image, so any real atlas fails here.
            if (terrain.getWidth() != resolution * 32 || terrain.getHeight() != resolution * 16) {
                throw new IOException("Terrain (" + terrainFile.getAbsolutePath() + ") does not match the required size for the resolution " + resolution + ". The file dimension should be " + resolution * 32 + "x" + resolution * 16 + " instead of " + terrain.getWidth() + "x" + terrain.getHeight());
            }
        }

        // Read the terrain.meta file
        StringBuilder metaRaw = new StringBuilder("");
        File metaFile = new File(this.extracted, "assets/images/terrain.meta");
        // Reads the whole file line by line, re-adding the newline that readLine strips, so the
        // parser sees the text with only the line endings changed.
        FileInputStream fin = new FileInputStream(metaFile);
        InputStreamReader isr = new InputStreamReader(fin);
        BufferedReader bufferedReader = new BufferedReader(isr);
        String readString = bufferedReader.readLine();
        while (readString != null) {
            metaRaw.append(readString);
            metaRaw.append("\n");
            readString = bufferedReader.readLine();
        }
        // Closing the InputStreamReader also closes the FileInputStream it wraps.
        isr.close();

        // Crop the blocks
        blocks = new ArrayList<>();
        try {
            JSONArray metaArray = new JSONArray(metaRaw.toString());
            for (int i = 0; i < metaArray.length(); i++) {
                JSONObject metaObject = metaArray.getJSONObject(i);
                String blockName = metaObject.getString("name");
                ArrayList<Tile> tiles = new ArrayList<>();
                JSONArray uvsArray = metaObject.getJSONArray("uvs");
                for (int n = 0; n < uvsArray.length(); n++) {
                    JSONArray uv = uvsArray.getJSONArray(n);
                    // uv values use units where 16 is one tile edge, rescaled here to pixels: a
                    // value of 48 at resolution 32 gives 48 / 16 * 32 = 96. Math.round snaps
                    // fractional results to the nearest pixel.
                    int x1 = Math.round((float) uv.getDouble(0) / 16 * resolution);
                    int y1 = Math.round((float) uv.getDouble(1) / 16 * resolution);
                    int x2 = Math.round((float) uv.getDouble(2) / 16 * resolution);
                    int y2 = Math.round((float) uv.getDouble(3) / 16 * resolution);
                    Bitmap texture = null;
                    // In low-memory mode no crop is made; the Tile keeps only the shared atlas and
                    // its rectangle.
                    if (!lowMemoryMode) {
                        texture = Helper.cropBitmap(terrain, x1, y1, x2 - x1, y2 - y1);
                    }
                    Tile tile = new Tile(terrain, texture, x1, y1, x2, y2);
                    tiles.add(tile);
                }
                // Every block is created with id 1.
                blocks.add(new Block(1, blockName, tiles));
            }
        } catch (JSONException jsonex) {
            throw new IOException("Failed to parse terrain.meta (" + metaFile.getAbsolutePath() + ")", jsonex);
        }
        LogUtils.log(CreateTexturePack.class, "Get blocks finished after " + (System.currentTimeMillis() - startTime) + "ms.");
        return blocks;
    }

    /**
     * Follows the same steps as getBlocks, using items-opaque.tga, which must be square with sides
     * of resolution*32, and items.meta.
     */
    public ArrayList<Item> getItems(boolean forceRefresh) throws IOException {
        if (!forceRefresh && items != null && !items.isEmpty()) {
            return items;
        }
        long startTime = System.currentTimeMillis();

        File itemsFile = new File(this.extracted, "assets/images/items-opaque.tga");
        if (!itemsFile.exists() || !itemsFile.isFile()) {
            throw new FileNotFoundException(itemsFile.getAbsolutePath() + " not found or invalid.");
        }

        Bitmap itemsAtlas = TGAUtils.readTGA(itemsFile);
        if (itemsAtlas == null) {
            throw new IOException("Failed to decode " + itemsFile.getAbsolutePath());
        } else {
            // At resolution 16, the atlas must be exactly 512x512.
            if (itemsAtlas.getWidth() != resolution * 32 || itemsAtlas.getHeight() != resolution * 32) {
                throw new IOException("Items file (" + itemsFile.getAbsolutePath() + ") does not match the required size for the resolution " + resolution + ". The file dimension should be " + resolution * 32 + "x" + resolution * 32 + " instead of " + itemsAtlas.getWidth() + "x" + itemsAtlas.getHeight());
            }
        }

        // Read the items.meta file
        StringBuilder metaRaw = new StringBuilder("");
        File metaFile = new File(this.extracted, "assets/images/items.meta");
        FileInputStream fin = new FileInputStream(metaFile);
        InputStreamReader isr = new InputStreamReader(fin);
        BufferedReader bufferedReader = new BufferedReader(isr);
        String readString = bufferedReader.readLine();
        while (readString != null) {
            metaRaw.append(readString);
            metaRaw.append("\n");
            readString = bufferedReader.readLine();
        }
        isr.close();

        // Crop the items
        items = new ArrayList<>();
        try {
            JSONArray metaArray = new JSONArray(metaRaw.toString());
            for (int i = 0; i < metaArray.length(); i++) {
                JSONObject metaObject = metaArray.getJSONObject(i);
                String itemName = metaObject.getString("name");
                ArrayList<Tile> tiles = new ArrayList<>();
                JSONArray uvsArray = metaObject.getJSONArray("uvs");
                for (int n = 0; n < uvsArray.length(); n++) {
                    JSONArray uv = uvsArray.getJSONArray(n);
                    // Uses the same scaling as blocks, so a uv span of 0 to 512 at resolution 32
                    // becomes 0 to 1024 pixels.
                    int x1 = Math.round((float) uv.getDouble(0) / 16 * resolution);
                    int y1 = Math.round((float) uv.getDouble(1) / 16 * resolution);
                    int x2 = Math.round((float) uv.getDouble(2) / 16 * resolution);
                    int y2 = Math.round((float) uv.getDouble(3) / 16 * resolution);
                    Bitmap texture = null;
                    if (!lowMemoryMode) {
                        texture = Helper.cropBitmap(itemsAtlas, x1, y1, x2 - x1, y2 - y1);
                    }
                    Tile tile = new Tile(itemsAtlas, texture, x1, y1, x2, y2);
                    tiles.add(tile);
                }
                // Items are also all created with id 1.
                items.add(new Item(1, itemName, tiles));
            }
        } catch (JSONException jsonex) {
            throw new IOException("Failed to parse items.meta (" + metaFile.getAbsolutePath() + ")", jsonex);
        }
        LogUtils.log(CreateTexturePack.class, "Get items finished after " + (System.currentTimeMillis() - startTime) + "ms.");
        return items;
    }

    /**
     * Builds one Armor per material from the armor directory and the current resolution. Unlike
     * the other getters, it does no file or size check here.
     */
    public ArrayList<Armor> getArmors(boolean forceRefresh) throws IOException {
        if (!forceRefresh && armors != null && !armors.isEmpty()) {
            return armors;
        }
        long startTime = System.currentTimeMillis();

        String[] armorNames = new String[]{"chain", "cloth", "diamond", "gold", "iron"};
        armors = new ArrayList<>();
        File armorDir = new File(extracted, "assets/images/armor/");
        for (String armorName : armorNames) {
            armors.add(new Armor(armorName, armorDir, resolution));
        }

        LogUtils.log(CreateTexturePack.class, "Get armor finished after " + (System.currentTimeMillis() - startTime) + "ms.");
        return armors;
    }

    /**
     * Crops the art square, resolution*16 on a side, into 26 fixed rectangles measured in tiles
     * and grouped by size. Each group's ids start at a multiple of 10, from 10 to 80, plus the
     * index within the group. Names are the index, except the single 4x2 piece named "1" and the
     * last piece named "80".
     */
    public ArrayList<Painting> getPaintings(boolean forceRefresh) throws IOException {
        if (!forceRefresh && paintings != null && !paintings.isEmpty()) {
            return paintings;
        }
        long startTime = System.currentTimeMillis();

        File artFile = new File(extracted, "assets/images/art/kz.png");
        if (!artFile.exists() || !artFile.isFile()) {
            throw new FileNotFoundException(artFile.getAbsolutePath() + " not found or invalid.");
        }

        Bitmap art = BitmapFactory.decodeFile(artFile.getAbsolutePath());
        if (art == null) {
            throw new IOException("Failed to decode " + artFile.getAbsolutePath());
        } else if (art.getWidth() != resolution * 16 || art.getHeight() != resolution * 16) {
            throw new IOException("Art file (" + artFile.getAbsolutePath() + ") does not match the required size for the resolution " + resolution + ". The file dimension should be " + resolution * 16 + "x" + resolution * 16 + " instead of " + art.getWidth() + "x" + art.getHeight());
        }

        // Crop the paintings
        paintings = new ArrayList<>();
        // Advanced by 10 after each group. The examples below use resolution 16, where one tile is
        // 16 pixels.
        int idOffset = 10;

        // Row 1: width 1, height 1
        for (int i = 0; i < 7; i++) { // Id 10
            // Seven 1x1 pieces along the top: x runs 0, 16 and so on up to 96, y is 0, and ids are
            // 10 to 16.
            int x1 = i * (resolution * 1);
            int y1 = 0 * (resolution * 1);
            int width = resolution * 1;
            int height = resolution * 1;
            Bitmap texture1 = null;
            if (!lowMemoryMode) {
                texture1 = Helper.cropBitmap(art, x1, y1, width, height);
            }
            paintings.add(new Painting(i + idOffset, Integer.toString(i), art, texture1, x1, y1, width, height));
        }
        idOffset += 10;

        // Row 2: width 2, height 1
        for (int i = 0; i < 5; i++) { // Id 20
            int x1 = i * (resolution * 2);
            // y1 is 2 tiles down (32 pixels) and x steps by 2 tiles, giving five 2x1 pieces with
            // ids 20 to 24.
            int y1 = 1 * (resolution * 2);
            int width = resolution * 2;
            int height = resolution * 1;
            Bitmap texture2 = null;
            if (!lowMemoryMode) {
                texture2 = Helper.cropBitmap(art, x1, y1, width, height);
            }
            paintings.add(new Painting(i + idOffset, Integer.toString(i), art, texture2, x1, y1, width, height));
        }
        idOffset += 10;

        // Row 3: width 1, height 2
        for (int i = 0; i < 2; i++) { // Id 30
            int x1 = i * (resolution * 1);
            // Two 1x2 pieces at tile row 4 (64 pixels), with ids 30 and 31.
            int y1 = 4 * (resolution * 1);
            int width = resolution * 1;
            int height = resolution * 2;
            Bitmap texture3 = null;
            if (!lowMemoryMode) {
                texture3 = Helper.cropBitmap(art, x1, y1, width, height);
            }
            paintings.add(new Painting(i + idOffset, Integer.toString(i), art, texture3, x1, y1, width, height));
        }
        idOffset += 10;

        // Row 4: width 4, height 2
        int x1 = 0 * (resolution * 4);
        // 3 * 2 tiles puts this 4x2 piece at tile row 6 (96 pixels); it is the only piece with id
        // 40.
        int y1 = 3 * (resolution * 2);
        int width = resolution * 4;
        int height = resolution * 2;
        Bitmap texture4 = null;
        if (!lowMemoryMode) {
            texture4 = Helper.cropBitmap(art, x1, y1, width, height);
        }
        paintings.add(new Painting(idOffset, Integer.toString(1), art, texture4, x1, y1, width, height)); // Id 40
        idOffset += 10;

        // Row 5: width 2, height 2
        for (int i = 0; i < 5; i++) { // Id 50
            int x1i = i * (resolution * 2);
            // Tile row 8 (128 pixels) holds five 2x2 pieces stepping 2 tiles across, with ids 50
            // to 54.
            int y1i = 4 * (resolution * 2);
            int widthi = resolution * 2;
            int heighti = resolution * 2;
            Bitmap texture5 = null;
            if (!lowMemoryMode) {
                texture5 = Helper.cropBitmap(art, x1i, y1i, widthi, heighti);
            }
            paintings.add(new Painting(i + idOffset, Integer.toString(i), art, texture5, x1i, y1i, widthi, heighti));
        }
        idOffset += 10;

        // Row 6: width 4, height 4
        for (int i = 0; i < 3; i++) {// Id 60
            int x1i = i * (resolution * 4);
            // Tile row 12 (192 pixels) holds three 4x4 pieces at x of 0, 4 and 8 tiles. The last
            // ends at tile 12 across and tile 16 down, the edge of the art.
            int y1i = 6 * (resolution * 2);
            int widthi = resolution * 4;
            int heighti = resolution * 4;
            Bitmap texture6 = null;
            if (!lowMemoryMode) {
                texture6 = Helper.cropBitmap(art, x1i, y1i, widthi, heighti);
            }
            paintings.add(new Painting(i + idOffset, Integer.toString(i), art, texture6, x1i, y1i, widthi, heighti));
        }
        idOffset += 10;

        // Row 7: width 4, height 3
        for (int i = 0; i < 2; i++) { // Id 70
            // Column 12 in tiles; y starts at tile 4 and steps 3 tiles, so the two 4x3 pieces sit
            // at y 64 and 112, with ids 70 and 71.
            int x1i = 6 * (resolution * 2);
            int y1i = 4 * (resolution * 1) + ((resolution * 3) * i);
            int widthi = resolution * 4;
            int heighti = resolution * 3;
            Bitmap texture7 = null;
            if (!lowMemoryMode) {
                texture7 = Helper.cropBitmap(art, x1i, y1i, widthi, heighti);
            }
            paintings.add(new Painting(i + idOffset, Integer.toString(i), art, texture7, x1i, y1i, widthi, heighti));
        }
        idOffset += 10;

        // Last painting: width 4, height 4
        int x1i = 6 * (resolution * 2);
        int y1i = 0 * (resolution * 2);
        int widthi = resolution * 4;
        int heighti = resolution * 4;
        Bitmap texture8 = null;
        if (!lowMemoryMode) {
            texture8 = Helper.cropBitmap(art, x1i, y1i, widthi, heighti);
        }
        paintings.add(new Painting(idOffset, Integer.toString(80), art, texture8, x1i, y1i, widthi, heighti)); // Id 80

        LogUtils.log(CreateTexturePack.class, "Get paintings finished after " + (System.currentTimeMillis() - startTime) + "ms.");
        return paintings;
    }

    /**
     * Always clears the caches, but extraction only runs while no project directory is set, so
     * calling this on a loaded pack does nothing more. A source folder containing an assets
     * subfolder is adopted in place; an existing regular file is treated as a zip; anything else
     * throws.
     */
    public synchronized void load() throws IOException, ZipException {
        blocks = null;
        items = null;
        armors = null;
        mobs = null;
        paintings = null;

        LogUtils.log(CreateTexturePack.class, "Files in project: " + Helper.getDirectoryContent(src));
        if (!isLoaded()) {
            if (src != null
                    && src.exists()
                    && src.isDirectory()
                    && src.listFiles() != null) {
                // The texture pack source is an already extracted
                // texture pack project
                File assets = new File(src, "assets");
                if (assets.exists()
                        && assets.isDirectory()
                        && assets.listFiles() != null) {
                    // Seems to be a valid texture pack project directory,
                    // set it as the extracted directory
                    extracted = src;
                    LogUtils.log(CreateTexturePack.class, "Texture Pack source is an already extracted project, not a zip or template");
                } else {
                    throw new FileNotFoundException("Expected to find an assets directory (" + assets.getAbsolutePath() + ") but it either doesn't exist or is invalid.");
                }
            } else if (src == null
                    || !src.exists()
                    || !src.isFile()) {
                // Throw an exception if the file doesn't exist or it's a
                // directory of which we don't know what to do with it
                String fileInfo;
                if (src == null) {
                    fileInfo = "src == null";
                } else {
                    fileInfo = "path: " + src.getAbsolutePath() + ", size: " + src.length() + ", canRead: " + src.canRead() + ", canWrite: " + src.canWrite();
                }
                throw new ZipException("Invalid file! (" + fileInfo + ") Either it doesn't exist or is too small");
            } else {
                // Extract the zip
                extracted = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, name);
                if (extracted.exists() && extracted.isDirectory() && extracted.listFiles().length > 1) {
                    extracted = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, name + "-" +System.currentTimeMillis());
                }
                ZipFile zipFile = new ZipFile(src);
                // Invalid and encrypted archives are both rejected with the same message.
                if (zipFile.isValidZipFile() && !zipFile.isEncrypted()) {
                    java.util.List headers = zipFile.getFileHeaders();
                    if (headers != null) {
                        // Every entry name is resolved against the target before anything is
                        // written. A single entry whose canonical path falls outside the project
                        // directory, such as a name with ../ segments, aborts the load with
                        // nothing extracted.
                        for (Object headerObject : headers) {
                            String entryName = ((FileHeader) headerObject).getFileName();
                            if (!isInsideDirectory(extracted, new File(extracted, entryName))) {
                                throw new ZipException("Invalid zip entry: " + entryName);
                            }
                        }
                    }
                    zipFile.extractAll(extracted.getAbsolutePath());
                    LogUtils.log(CreateTexturePack.class, "Successfully extracted " + src.getAbsolutePath() + " to " + extracted.getAbsolutePath());
                    // A source named template.zip is deleted after extraction; a failed delete is
                    // only logged.
                    if (src.getName().equals("template.zip")) {
                        LogUtils.log(CreateTexturePack.class, "Deleting extracted template texture pack");
                        if (src.delete()) {
                            LogUtils.log(CreateTexturePack.class, "Successfully deleted template.");
                        } else {
                            LogUtils.log(CreateTexturePack.class, "Failed to delete template (" + src.getAbsolutePath() + ")");
                        }
                    }
                    if (extracted != null && extracted.exists() && extracted.isDirectory()) {
                        // A .nomedia file tells the Android media scanner to skip the folder's
                        // images. createNewFile returns false when the file already exists.
                        File noMediaFile = new File(extracted, ".nomedia");
                        if (noMediaFile.createNewFile()) {
                            LogUtils.log(CreateTexturePack.class, "Created .nomedia file (" + noMediaFile.getAbsolutePath() + ")");
                        } else {
                            LogUtils.log(CreateTexturePack.class, ".nomedia file already exists (" + noMediaFile.getAbsolutePath() + ")");
                        }
                    }
                } else {
                    throw new ZipException("Invalid zip file");
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The separator is
     * appended so that a sibling folder sharing the prefix does not match: with base
     * /projects/pack, /projects/pack2/x fails while /projects/pack/x passes.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    /**
     * Writes back only the parts whose lists are cached. Blocks go into a new terrain atlas plus
     * its four mips, items into TGA and PNG, each armor through its own save, and paintings into
     * the art file. When the pack isn't loaded, it only logs.
     */
    public synchronized void save() throws IOException {
        if (!isLoaded()) {
            LogUtils.log(CreateTexturePack.class, "Didn't save Texture Pack because it isn't loaded.");
        } else {
            long saveStartTime = System.currentTimeMillis();
            // Updating the folder's timestamp comes first; a failure is logged and saving
            // continues.
            if (!extracted.setLastModified(System.currentTimeMillis())) {
                LogUtils.log(CreateTexturePack.class, "Failed to set last modified date of the project folder (" + extracted.getAbsolutePath() + ")");
            }

            // Saving blocks
            LogUtils.log(CreateTexturePack.class, "Attempting to save blocks");
            if (blocks != null && !blocks.isEmpty()) {
                // The atlas starts blank (fully transparent) at the size the resolution gives, not
                // from the file on disk, so only tiles drawn below reach the written file.
                Bitmap terrainAtlas = Bitmap.createBitmap(resolution * 32, resolution * 16, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(terrainAtlas);
                for (Block block : blocks) {
                    LogUtils.logv(CreateTexturePack.class, "Processing " + block.toString());
                    for (Tile tile : block.getTiles()) {
                        // A tile whose texture comes back null or recycled is skipped, leaving its
                        // rectangle blank in the new atlas.
                        Bitmap tileTexture = tile.getTexture(true);
                        if (tileTexture == null || tileTexture.isRecycled()) {
                            LogUtils.logv(CreateTexturePack.class, "Not stitching " + tile.toString() + " because it's apparently not modified.");
                        } else {
                            LogUtils.logv(CreateTexturePack.class, "Stitching back " + tile.toString());
                            // Drawn at the tile's top-left corner with no Paint, so the texture's
                            // own size decides the area it covers.
                            canvas.drawBitmap(tileTexture, tile.getX1(), tile.getY1(), null);
                        }
                    }
                }
                TGAUtils.saveBitmap(terrainAtlas, new File(extracted, "assets/images/terrain-atlas.tga"));
                for (int mipDepthLevel = 0; mipDepthLevel < 4; mipDepthLevel++) { // 4 mip levels
                    // Uses the same divisors as setResolution: at resolution 16 the 512x256 atlas
                    // gives 256x128, 128x64, 64x32 and 32x16.
                    int mipDivisor = 2 << mipDepthLevel;
                    int targetWidth = terrainAtlas.getWidth() / mipDivisor;
                    int targetHeight = terrainAtlas.getHeight() / mipDivisor;
                    LogUtils.log(CreateTexturePack.class, "Creating terrain-atlas mip with divisor " + mipDivisor + ", results in width " + targetWidth + " and height " + targetHeight);
                    Bitmap scaledTerrainAtlas = Bitmap.createScaledBitmap(terrainAtlas, targetWidth, targetHeight, false);
                    TGAUtils.saveBitmap(scaledTerrainAtlas, new File(extracted, "assets/images/terrain-atlas_mip" + mipDepthLevel + ".tga"));
                    scaledTerrainAtlas.recycle();
                }
            }
            LogUtils.log(CreateTexturePack.class, "Blocks saved to terrain-atlas.tga and mip files created");

            // Saving items
            LogUtils.log(CreateTexturePack.class, "Attempting to save items");
            if (items != null && !items.isEmpty()) {
                // The square items atlas, 512x512 at resolution 16, is assembled the same way as
                // the terrain atlas.
                Bitmap itemsFull = Bitmap.createBitmap(resolution * 32, resolution * 32, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(itemsFull);
                for (Item item : items) {
                    LogUtils.logv(CreateTexturePack.class, "Processing " + item.toString());
                    for (Tile tile : item.getTiles()) {
                        Bitmap tileTexture = tile.getTexture(true);
                        if (tileTexture == null || tileTexture.isRecycled()) {
                            LogUtils.logv(CreateTexturePack.class, "Not stitching " + tile.toString() + " because it's apparently not modified.");
                        } else {
                            LogUtils.logv(CreateTexturePack.class, "Stitching back " + tile.toString());
                            canvas.drawBitmap(tileTexture, tile.getX1(), tile.getY1(), null);
                        }
                    }
                }
                TGAUtils.saveBitmap(itemsFull, new File(extracted, "assets/images/items-opaque.tga"));
                // Written in both formats, matching what setResolution produces.
                Helper.saveBitmap(itemsFull, new File(extracted, "assets/images/items-opaque.png"));
                itemsFull.recycle();
            }
            LogUtils.log(CreateTexturePack.class, "All items saved");

            // Saving armors
            if (armors != null && !armors.isEmpty()) {
                for (Armor armor : armors) {
                    LogUtils.logv(CreateTexturePack.class, "Saving " + armor.toString());
                    armor.save();
                }
            }
            LogUtils.log(CreateTexturePack.class, "All armors saved");

            // Saving paintings
            if (paintings != null && !paintings.isEmpty()) {
                // The art canvas is 16 by 16 tiles, and each painting is drawn with its getX and
                // getY as the top-left corner.
                Bitmap art = Bitmap.createBitmap(resolution * 16, resolution * 16, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(art);
                for (Painting painting : paintings) {
                    Bitmap paintingTexture = painting.getTexture(true);
                    if (paintingTexture == null || paintingTexture.isRecycled()) {
                        LogUtils.logv(CreateTexturePack.class, "Not stitching " + painting.toString() + " because it's apparently not modified.");
                    } else {
                        LogUtils.logv(CreateTexturePack.class, "Stitching back " + painting.toString());
                        canvas.drawBitmap(paintingTexture, painting.getX(), painting.getY(), null);
                    }
                }
                Helper.saveBitmap(art, new File(extracted, "assets/images/art/kz.png"));
                art.recycle();
            }
            LogUtils.log(CreateTexturePack.class, "All paintings saved");

            LogUtils.log(CreateTexturePack.class, "Project save finished in " + (System.currentTimeMillis() - saveStartTime) + "ms.");
        }
    }

    /**
     * Only drops the references; the next getter call rebuilds its list from the files on disk, so
     * edits not yet saved are lost.
     */
    public synchronized void clear() {
        blocks = null;
        items = null;
        armors = null;
        mobs = null;
        paintings = null;
    }

    /**
     * Zips whichever of the project's assets and res folders exist into target, using maximum
     * deflate compression, after removing any file already there, and records target as the
     * exported file.
     */
    public void export(File target) throws ZipException {
        long startTime = System.currentTimeMillis();
        LogUtils.log(CreateTexturePack.class, "Exporting " + name + " to " + target.getAbsolutePath());
        if (target.exists()) {
            target.delete();
        }
        // getParentFile is dereferenced here, so target must include a parent path.
        target.getParentFile().mkdirs();
        ZipFile zipFile = new ZipFile(target);
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
        File assets = new File(extracted, "assets/");
        if (assets != null && assets.exists() && assets.isDirectory() && assets.listFiles() != null) {
            zipFile.addFolder(assets, parameters);
        }
        File res = new File(extracted, "res/");
        if (res != null && res.exists() && res.isDirectory() && res.listFiles() != null) {
            zipFile.addFolder(res, parameters);
        }
        // The comment text comes from Helper and is written into the archive after the folders are
        // added.
        zipFile.setComment(Helper.getZipFileComment());
        // Only reached when every zip step finished without a ZipException, so a failed export
        // leaves the previous value in place.
        exported = target;
        LogUtils.log(CreateTexturePack.class, "Exporting finished after " + (System.currentTimeMillis() - startTime) + "ms.");
    }
}
