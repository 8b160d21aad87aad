/*
 * Loads an armor texture from two PNG layer files, splits it into six pieces with six faces each,
 * builds flat preview images from those faces and writes the pieces back to the files. The
 * constructor decodes both layers at once, while getParts crops the pieces only on first use and
 * caches them in a list whose index order every piece getter relies on. The preview methods and
 * save read faces only through those getters. Every coordinate passes through scalePixels, which
 * maps a grid laid out for resolution 16 (64 by 32 pixels) onto the real resolution. save rebuilds
 * each layer from the cached faces, not from the decoded layers.
 */
package io.utk.tools.creator.texturepack.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An instance is bound to one name and directory, and its decoded layers are assigned only in the
 * constructor, so files changed on disk after construction are not reread.
 */
public class Armor {

    // properties
    private String name;
    /**
     * Six pieces in fixed order: helmet, chestplate, shoulders, lower leggings, upper leggings,
     * boots. Null until getParts first runs.
     */
    private ArrayList<Part> parts;
    /**
     * resolution is the pixel size of 16 reference units, and width and height are the layer size
     * derived from it; for example, resolution 32 gives 128 by 64.
     */
    private int resolution,
            width,
            height;
    /**
     * save writes back to the same paths the layers were decoded from.
     */
    private File armorLayer1File,
            armorLayer2File;
    /**
     * Images that parseParts crops from: layer 1 supplies helmet, chestplate, shoulders and boots,
     * and layer 2 supplies both leggings pieces.
     */
    private Bitmap armorLayer1,
            armorLayer2;

    /**
     * The name is lowercased to form the file names, so name "Iron" in directory d reads
     * d/iron_1.png and d/iron_2.png.
     */
    public Armor(String name, File armorDir, int resolution) {
        this.name = name;
        this.resolution = resolution;
        this.width = resolution * 4;
        this.height = resolution * 2;

        // grab the 2 files
        this.armorLayer1File = new File(armorDir, name.toLowerCase() + "_1.png"); //NON-NLS
        this.armorLayer2File = new File(armorDir, name.toLowerCase() + "_2.png"); //NON-NLS

        // convert to bitmap
        this.armorLayer1 = BitmapFactory.decodeFile(this.armorLayer1File.getAbsolutePath());
        // BitmapFactory.decodeFile returns null when a file is missing or cannot be decoded; the
        // result is stored as is, with no check here.
        this.armorLayer2 = BitmapFactory.decodeFile(this.armorLayer2File.getAbsolutePath());
    }

    /**
     * Crops each face from its layer at reference (x, y, width, height) scaled by scalePixels. For
     * example, the helmet front is 8 by 8 units at (8, 8), which at resolution 32 becomes a 16 by
     * 16 crop at (16, 16). The boots and lower leggings use the same region of different layers,
     * as do the chestplate and upper leggings. save draws each face back at these same
     * coordinates, so the two tables must change together.
     */
    private void parseParts() {
        // Replaces any previous list, so a rebuild re-crops everything from the decoded layers and
        // drops the earlier Part objects.
        parts = new ArrayList<>(8);

        // GET ALL THE PARTS OF THE HELMET
        Part helmet = new Part(1, "Helmet",
                Helper.cropBitmap(armorLayer1, scalePixels(8), scalePixels(0), scalePixels(8), scalePixels(8)), // TOP
                Helper.cropBitmap(armorLayer1, scalePixels(16), scalePixels(0), scalePixels(8), scalePixels(8)), // BOTTOM
                Helper.cropBitmap(armorLayer1, scalePixels(8), scalePixels(8), scalePixels(8), scalePixels(8)), // FRONT
                Helper.cropBitmap(armorLayer1, scalePixels(24), scalePixels(8), scalePixels(8), scalePixels(8)), // BACK
                Helper.cropBitmap(armorLayer1, scalePixels(0), scalePixels(8), scalePixels(8), scalePixels(8)), // RIGHT
                Helper.cropBitmap(armorLayer1, scalePixels(16), scalePixels(8), scalePixels(8), scalePixels(8)) // LEFT
        );

        // GET ALL THE PARTS OF THE CHESTPLATE
        Part chestplate = new Part(2, "Chestplate",
                Helper.cropBitmap(armorLayer1, scalePixels(20), scalePixels(16), scalePixels(8), scalePixels(4)), // TOP
                Helper.cropBitmap(armorLayer1, scalePixels(28), scalePixels(16), scalePixels(8), scalePixels(4)), // BOTTOM
                Helper.cropBitmap(armorLayer1, scalePixels(20), scalePixels(20), scalePixels(8), scalePixels(12)), // FRONT
                Helper.cropBitmap(armorLayer1, scalePixels(32), scalePixels(20), scalePixels(8), scalePixels(12)), // BACK
                Helper.cropBitmap(armorLayer1, scalePixels(16), scalePixels(20), scalePixels(4), scalePixels(12)), // RIGHT
                Helper.cropBitmap(armorLayer1, scalePixels(28), scalePixels(20), scalePixels(4), scalePixels(12)) // LEFT
        );

        // GET ALL THE PARTS OF THE SHOULDERS
        Part shoulders = new Part(3, "Shoulders",
                Helper.cropBitmap(armorLayer1, scalePixels(44), scalePixels(16), scalePixels(4), scalePixels(4)), // TOP
                Helper.cropBitmap(armorLayer1, scalePixels(48), scalePixels(16), scalePixels(4), scalePixels(4)), // BOTTOM
                Helper.cropBitmap(armorLayer1, scalePixels(44), scalePixels(20), scalePixels(4), scalePixels(12)), // FRONT
                Helper.cropBitmap(armorLayer1, scalePixels(52), scalePixels(20), scalePixels(4), scalePixels(12)), // BACK
                Helper.cropBitmap(armorLayer1, scalePixels(40), scalePixels(20), scalePixels(4), scalePixels(12)), // RIGHT
                Helper.cropBitmap(armorLayer1, scalePixels(48), scalePixels(20), scalePixels(4), scalePixels(12)) // LEFT
        );

        // GET ALL THE PARTS OF THE LOWER PORTION OF THE LEGGINGS
        Part leggings1 = new Part(4, "Leggings (Part 1)",
                Helper.cropBitmap(armorLayer2, scalePixels(4), scalePixels(16), scalePixels(4), scalePixels(4)), // TOP
                Helper.cropBitmap(armorLayer2, scalePixels(8), scalePixels(16), scalePixels(4), scalePixels(4)), // BOTTOM
                Helper.cropBitmap(armorLayer2, scalePixels(4), scalePixels(20), scalePixels(4), scalePixels(12)), // FRONT
                Helper.cropBitmap(armorLayer2, scalePixels(12), scalePixels(20), scalePixels(4), scalePixels(12)), // BACK
                Helper.cropBitmap(armorLayer2, scalePixels(0), scalePixels(20), scalePixels(4), scalePixels(12)), // RIGHT
                Helper.cropBitmap(armorLayer2, scalePixels(8), scalePixels(20), scalePixels(4), scalePixels(12)) // LEFT
        );

        // GET ALL THE PARTS FOR THE UPPER PORTION OF THE LEGGINGS
        Part leggings2 = new Part(5, "Leggings (Part 2)",
                Helper.cropBitmap(armorLayer2, scalePixels(20), scalePixels(16), scalePixels(8), scalePixels(4)), // TOP
                Helper.cropBitmap(armorLayer2, scalePixels(28), scalePixels(16), scalePixels(8), scalePixels(4)), // BOTTOM
                Helper.cropBitmap(armorLayer2, scalePixels(20), scalePixels(20), scalePixels(8), scalePixels(12)), // FRONT
                Helper.cropBitmap(armorLayer2, scalePixels(32), scalePixels(20), scalePixels(8), scalePixels(12)), // BACK
                Helper.cropBitmap(armorLayer2, scalePixels(16), scalePixels(20), scalePixels(4), scalePixels(12)), // RIGHT
                Helper.cropBitmap(armorLayer2, scalePixels(28), scalePixels(20), scalePixels(4), scalePixels(12)) // LEFT
        );

        // GET ALL THE PARTS FOR THE BOOTS
        Part boots = new Part(6, "Boots",
                Helper.cropBitmap(armorLayer1, scalePixels(4), scalePixels(16), scalePixels(4), scalePixels(4)), // TOP
                Helper.cropBitmap(armorLayer1, scalePixels(8), scalePixels(16), scalePixels(4), scalePixels(4)), // BOTTOM
                Helper.cropBitmap(armorLayer1, scalePixels(4), scalePixels(20), scalePixels(4), scalePixels(12)), // FRONT
                Helper.cropBitmap(armorLayer1, scalePixels(12), scalePixels(20), scalePixels(4), scalePixels(12)), // BACK
                Helper.cropBitmap(armorLayer1, scalePixels(0), scalePixels(20), scalePixels(4), scalePixels(12)), // RIGHT
                Helper.cropBitmap(armorLayer1, scalePixels(8), scalePixels(20), scalePixels(4), scalePixels(12)) // LEFT
        );

        // ADD THE PARTS TO THE LIST (ORDER IS IMPORTANT IF CHECKING BY INDEX)
        parts.add(0, helmet);
        parts.add(1, chestplate);
        parts.add(2, shoulders);
        parts.add(3, leggings1);
        parts.add(4, leggings2);
        // Index i holds the piece built with type i + 1, and the piece getters read fixed indexes
        // 0 to 5.
        parts.add(5, boots);
    }


    /*
     #######################
     ##                   ##
     ##     GETTERS       ##
     ##                   ##
     #######################
     */
    public String getName() {
        return this.name;
    }

    /**
     * Builds the list on first call and rebuilds it whenever it does not hold exactly six entries,
     * so indexes 0 to 5 exist after it returns. The live list is returned, so a caller that adds
     * or removes entries causes a fresh crop on the next call.
     */
    public ArrayList<Part> getParts() {
        if (this.parts == null || this.parts.size() < 6 || this.parts.size() > 6)
            parseParts();

        return this.parts;
    }

    /**
     * Composes a front view 16 by 32 units in size, with the helmet on top, the torso and arms
     * below it and the legs at the bottom. Later draws cover earlier ones where they are opaque,
     * so the chestplate sits over the upper leggings and the boots over the lower leggings. The
     * bitmap starts fully transparent, so any area no face covers stays clear.
     */
    public Bitmap getFullFront(boolean withSkin) {
        // At resolution 16 this is 16 by 32 pixels; at resolution 32 it is 32 by 64.
        Bitmap retVal = Bitmap.createBitmap(scalePixels(16), scalePixels(32), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(retVal);

        try {
            // Vertical bands: the head is 8 units tall from y 0, the torso and arms 12 units from
            // y 8, and the legs 12 units from y 20, together filling the 32-unit height.
            canvas.drawBitmap(this.getHelmet().getFront(), scalePixels(4), scalePixels(0), null);
            canvas.drawBitmap(this.getLeggings2().getFront(), scalePixels(4), scalePixels(8), null);
            canvas.drawBitmap(this.getChestplate().getFront(), scalePixels(4), scalePixels(8), null);
            // The same shoulder face is drawn at x 0 and at x 12, on either side of the
            // 8-unit-wide torso at x 4, without mirroring.
            canvas.drawBitmap(this.getShoulders().getFront(), scalePixels(0), scalePixels(8), null);
            canvas.drawBitmap(this.getShoulders().getFront(), scalePixels(12), scalePixels(8), null);
            // Each leg face is 4 units wide, so copies at x 4 and x 8 sit side by side under the
            // torso.
            canvas.drawBitmap(this.getLeggings1().getFront(), scalePixels(4), scalePixels(20), null);
            canvas.drawBitmap(this.getLeggings1().getFront(), scalePixels(8), scalePixels(20), null);
            canvas.drawBitmap(this.getBoots().getFront(), scalePixels(4), scalePixels(20), null);
            canvas.drawBitmap(this.getBoots().getFront(), scalePixels(8), scalePixels(20), null);
        } catch (RuntimeException e) {
            // A runtime failure in any draw skips the remaining draws, and the partly drawn bitmap
            // is still returned instead of the exception propagating.
            LogUtils.log(Armor.class, "Failed to drawBitmap", e);
        }

        return retVal;
    }

    /**
     * Same layout and layering order as getFullFront but with the back faces, so both arms and
     * both legs again share one image each.
     */
    public Bitmap getFullBack(boolean withSkin) {
        Bitmap retVal = Bitmap.createBitmap(scalePixels(16), scalePixels(32), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(retVal);

        try {
            canvas.drawBitmap(this.getHelmet().getBack(), scalePixels(4), scalePixels(0), null);
            canvas.drawBitmap(this.getLeggings2().getBack(), scalePixels(4), scalePixels(8), null);
            canvas.drawBitmap(this.getChestplate().getBack(), scalePixels(4), scalePixels(8), null);
            canvas.drawBitmap(this.getShoulders().getBack(), scalePixels(0), scalePixels(8), null);
            canvas.drawBitmap(this.getShoulders().getBack(), scalePixels(12), scalePixels(8), null);
            canvas.drawBitmap(this.getLeggings1().getBack(), scalePixels(4), scalePixels(20), null);
            canvas.drawBitmap(this.getLeggings1().getBack(), scalePixels(8), scalePixels(20), null);
            canvas.drawBitmap(this.getBoots().getBack(), scalePixels(4), scalePixels(20), null);
            canvas.drawBitmap(this.getBoots().getBack(), scalePixels(8), scalePixels(20), null);
        } catch (RuntimeException e) {
            LogUtils.log(Armor.class, "Failed to drawBitmap", e);
        }

        return retVal;
    }

    /**
     * Side view only 8 units wide: the 8-unit helmet side fills the width, and the 4-unit side
     * faces of body, arm and leg sit at x 2, which centers them (2 + 4 + 2 = 8).
     */
    public Bitmap getFullRight(boolean withSkin) {
        Bitmap retVal = Bitmap.createBitmap(scalePixels(8), scalePixels(32), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(retVal);

        try {
            canvas.drawBitmap(this.getHelmet().getRight(), scalePixels(0), scalePixels(0), null);
            canvas.drawBitmap(this.getLeggings2().getRight(), scalePixels(2), scalePixels(8), null);
            canvas.drawBitmap(this.getChestplate().getRight(), scalePixels(2), scalePixels(8), null);
            // Shoulders are drawn last in the torso band, so they cover the chestplate and upper
            // leggings wherever they are opaque.
            canvas.drawBitmap(this.getShoulders().getRight(), scalePixels(2), scalePixels(8), null);
            canvas.drawBitmap(this.getLeggings1().getRight(), scalePixels(2), scalePixels(20), null);
            canvas.drawBitmap(this.getBoots().getRight(), scalePixels(2), scalePixels(20), null);
        } catch (RuntimeException e) {
            LogUtils.log(Armor.class, "Failed to drawBitmap", e);
        }

        return retVal;
    }

    /**
     * Each piece getter goes through getParts, so the first call to any of them triggers the crop.
     */
    public Part getHelmet() {
        return this.getParts().get(0);
    }

    public Part getChestplate() {
        return this.getParts().get(1);
    }

    public Part getShoulders() {
        return this.getParts().get(2);
    }

    public Part getLeggings1() {
        return this.getParts().get(3);
    }

    public Part getLeggings2() {
        return this.getParts().get(4);
    }

    public Part getBoots() {
        return this.getParts().get(5);
    }


    /*
     #####################################################
     ##                                                 ##
     ##     PRIVATE UTILITY METHODS                     ##
     ##                                                 ##
     #####################################################
     */
    private int scalePixels(double value) {
        // Converts a reference coordinate to pixels as value / 16 * resolution, rounded to the
        // nearest int. Resolution 32 maps 12 to 24, and resolution 10 maps 4 to 2.5, which rounds
        // to 3. A zero value returns 0 directly.
        if (value == 0)
            return 0;

        // SOURCE * (TARGET / SOURCE)
        return (int) Math.round((value / 16) * this.resolution);
    }


    /*
     #####################################################
     ##                                                 ##
     ##     SAVING METHODS                              ##
     ##                                                 ##
     #####################################################
     */

    public void save() throws IOException {

        // layer 1
        Bitmap newLayer1Bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        // The new layer starts fully transparent at the full layer size, and only the regions
        // covered by faces are filled, so pixels of the original file outside those regions are
        // not carried into the saved file.
        Canvas layer1Canvas = new Canvas(newLayer1Bitmap);

        // DRAW THE HELMET
        {
            // Each face goes back to the offset it was cropped from in parseParts, so an unedited
            // piece lands where it came from.
            layer1Canvas.drawBitmap(this.getHelmet().getTop(), scalePixels(8), scalePixels(0), null);
            layer1Canvas.drawBitmap(this.getHelmet().getBottom(), scalePixels(16), scalePixels(0), null);
            layer1Canvas.drawBitmap(this.getHelmet().getFront(), scalePixels(8), scalePixels(8), null);
            layer1Canvas.drawBitmap(this.getHelmet().getBack(), scalePixels(24), scalePixels(8), null);
            layer1Canvas.drawBitmap(this.getHelmet().getRight(), scalePixels(0), scalePixels(8), null);
            layer1Canvas.drawBitmap(this.getHelmet().getLeft(), scalePixels(16), scalePixels(8), null);
        }

        // DRAW THE CHESTPLATE
        {
            layer1Canvas.drawBitmap(this.getChestplate().getTop(), scalePixels(20), scalePixels(16), null);
            layer1Canvas.drawBitmap(this.getChestplate().getBottom(), scalePixels(28), scalePixels(16), null);
            layer1Canvas.drawBitmap(this.getChestplate().getFront(), scalePixels(20), scalePixels(20), null);
            layer1Canvas.drawBitmap(this.getChestplate().getBack(), scalePixels(32), scalePixels(20), null);
            layer1Canvas.drawBitmap(this.getChestplate().getRight(), scalePixels(16), scalePixels(20), null);
            layer1Canvas.drawBitmap(this.getChestplate().getLeft(), scalePixels(28), scalePixels(20), null);
        }

        // DRAW THE SHOULDERS
        {
            layer1Canvas.drawBitmap(this.getShoulders().getTop(), scalePixels(44), scalePixels(16), null);
            layer1Canvas.drawBitmap(this.getShoulders().getBottom(), scalePixels(48), scalePixels(16), null);
            layer1Canvas.drawBitmap(this.getShoulders().getFront(), scalePixels(44), scalePixels(20), null);
            layer1Canvas.drawBitmap(this.getShoulders().getBack(), scalePixels(52), scalePixels(20), null);
            layer1Canvas.drawBitmap(this.getShoulders().getRight(), scalePixels(40), scalePixels(20), null);
            layer1Canvas.drawBitmap(this.getShoulders().getLeft(), scalePixels(48), scalePixels(20), null);
        }

        // DRAW THE BOOTS
        {
            layer1Canvas.drawBitmap(this.getBoots().getTop(), scalePixels(4), scalePixels(16), null);
            layer1Canvas.drawBitmap(this.getBoots().getBottom(), scalePixels(8), scalePixels(16), null);
            layer1Canvas.drawBitmap(this.getBoots().getFront(), scalePixels(4), scalePixels(20), null);
            layer1Canvas.drawBitmap(this.getBoots().getBack(), scalePixels(12), scalePixels(20), null);
            layer1Canvas.drawBitmap(this.getBoots().getRight(), scalePixels(0), scalePixels(20), null);
            layer1Canvas.drawBitmap(this.getBoots().getLeft(), scalePixels(8), scalePixels(20), null);
        }
        // Layer 1 is written and recycled before layer 2 is allocated, so only one full-size layer
        // bitmap is held at a time. If this write throws, the method exits before recycling and
        // before layer 2 is built or written.
        Helper.saveBitmap(newLayer1Bitmap, armorLayer1File);
        // The recycled bitmap cannot be drawn or read afterwards. It is local to this method, so
        // nothing else refers to it.
        newLayer1Bitmap.recycle();


        // layer 2
        Bitmap newLayer2Bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        // Layer 2 receives only the two leggings pieces, placed in the regions parseParts cropped
        // them from.
        Canvas layer2Canvas = new Canvas(newLayer2Bitmap);

        // DRAW THE LEGGINGS
        {
            // first
            layer2Canvas.drawBitmap(this.getLeggings1().getTop(), scalePixels(4), scalePixels(16), null);
            layer2Canvas.drawBitmap(this.getLeggings1().getBottom(), scalePixels(8), scalePixels(16), null);
            layer2Canvas.drawBitmap(this.getLeggings1().getFront(), scalePixels(4), scalePixels(20), null);
            layer2Canvas.drawBitmap(this.getLeggings1().getBack(), scalePixels(12), scalePixels(20), null);
            layer2Canvas.drawBitmap(this.getLeggings1().getRight(), scalePixels(0), scalePixels(20), null);
            layer2Canvas.drawBitmap(this.getLeggings1().getLeft(), scalePixels(8), scalePixels(20), null);
            // second
            layer2Canvas.drawBitmap(this.getLeggings2().getTop(), scalePixels(20), scalePixels(16), null);
            layer2Canvas.drawBitmap(this.getLeggings2().getBottom(), scalePixels(28), scalePixels(16), null);
            layer2Canvas.drawBitmap(this.getLeggings2().getFront(), scalePixels(20), scalePixels(20), null);
            layer2Canvas.drawBitmap(this.getLeggings2().getBack(), scalePixels(32), scalePixels(20), null);
            layer2Canvas.drawBitmap(this.getLeggings2().getRight(), scalePixels(16), scalePixels(20), null);
            layer2Canvas.drawBitmap(this.getLeggings2().getLeft(), scalePixels(28), scalePixels(20), null);
        }
        // Writes to the file that layer 2 was decoded from.
        Helper.saveBitmap(newLayer2Bitmap, armorLayer2File);
        newLayer2Bitmap.recycle();
    }


    /*
     #############################
     ##                         ##
     ##    Armor Part Model     ##
     ##                         ##
     #############################
     */

    public static class Part {

        // properties
        private int type;
        private String name;
        private Bitmap top,
                bottom,
                front,
                back,
                right,
                left;

        /**
         * Holds the six face images of one armor piece. type is the 1-based position Armor
         * assigns, from helmet 1 to boots 6, and is stored without any check.
         */
        public Part(int type, String name, Bitmap top, Bitmap bottom, Bitmap front, Bitmap back, Bitmap right, Bitmap left) {
            this.type = type;
            this.name = name;
            this.top = top;
            this.bottom = bottom;
            this.front = front;
            this.back = back;
            this.right = right;
            this.left = left;
        }


        /*
         #######################
         ##                   ##
         ##     GETTERS       ##
         ##                   ##
         #######################
         */
        public String getName() {
            return this.name;
        }

        public Bitmap getTop() {
            return this.top;
        }

        public Bitmap getBottom() {
            return this.bottom;
        }

        public Bitmap getFront() {
            return this.front;
        }

        public Bitmap getBack() {
            return this.back;
        }

        public Bitmap getRight() {
            return this.right;
        }

        public Bitmap getLeft() {
            return this.left;
        }


        /*
         #######################
         ##                   ##
         ##     HELPERS       ##
         ##                   ##
         #######################
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            // Equal when type, name and all six faces match, with each field compared by its own
            // equals and two nulls counting as equal.
            Part part = (Part) o;

            return type == part.type &&
                    (back != null ? back.equals(part.back) : part.back == null) &&
                    (bottom != null ? bottom.equals(part.bottom) : part.bottom == null) &&
                    (front != null ? front.equals(part.front) : part.front == null) &&
                    (left != null ? left.equals(part.left) : part.left == null) &&
                    (name != null ? name.equals(part.name) : part.name == null) &&
                    (right != null ? right.equals(part.right) : part.right == null) &&
                    (top != null ? top.equals(part.top) : part.top == null);

        }

        @Override
        public int hashCode() {
            // Combines the same fields equals compares, multiplying by 31 at each step, so equal
            // parts hash alike; a null field contributes 0.
            int result = type;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (top != null ? top.hashCode() : 0);
            result = 31 * result + (bottom != null ? bottom.hashCode() : 0);
            result = 31 * result + (front != null ? front.hashCode() : 0);
            result = 31 * result + (back != null ? back.hashCode() : 0);
            result = 31 * result + (right != null ? right.hashCode() : 0);
            result = 31 * result + (left != null ? left.hashCode() : 0);
            return result;
        }
    }


    /*
     ###################################
     ##                               ##
     ##     HELPER METHODS            ##
     ##                               ##
     ###################################
     */

    @Override
    public String toString() {
        // Prints parts as currently held, so it shows null until getParts has run.
        return "Armor{" +
                "name='" + name + '\'' +
                ", parts=" + parts +
                ", resolution=" + resolution +
                ", width=" + width +
                ", height=" + height +
                ", armorLayer1File=" + armorLayer1File +
                ", armorLayer2File=" + armorLayer2File +
                ", armorLayer1=" + armorLayer1 +
                ", armorLayer2=" + armorLayer2 +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Armor armor = (Armor) o;

        // Compares every field, including the lazily built parts list, so two instances over the
        // same files are unequal when only one of them has had getParts called.
        if (height != armor.height) return false;
        if (resolution != armor.resolution) return false;
        if (width != armor.width) return false;
        //noinspection SimplifiableIfStatement,RedundantIfStatement
        if (armorLayer1 != null ? !armorLayer1.equals(armor.armorLayer1) : armor.armorLayer1 != null)
            return false;
        if (armorLayer1File != null ? !armorLayer1File.equals(
                armor.armorLayer1File) : armor.armorLayer1File != null)
            return false;
        if (armorLayer2 != null ? !armorLayer2.equals(armor.armorLayer2) : armor.armorLayer2 != null)
            return false;
        if (armorLayer2File != null ? !armorLayer2File.equals(
                armor.armorLayer2File) : armor.armorLayer2File != null)
            return false;
        if (name != null ? !name.equals(armor.name) : armor.name != null) return false;
        return !(parts != null ? !parts.equals(armor.parts) : armor.parts != null);

    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals uses, including parts, so a hash taken before getParts
        // runs can differ from one taken after.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (parts != null ? parts.hashCode() : 0);
        result = 31 * result + resolution;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (armorLayer1File != null ? armorLayer1File.hashCode() : 0);
        result = 31 * result + (armorLayer2File != null ? armorLayer2File.hashCode() : 0);
        result = 31 * result + (armorLayer1 != null ? armorLayer1.hashCode() : 0);
        result = 31 * result + (armorLayer2 != null ? armorLayer2.hashCode() : 0);
        return result;
    }
}
