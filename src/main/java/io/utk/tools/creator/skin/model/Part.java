package io.utk.tools.creator.skin.model;

import android.graphics.Bitmap;

/**
 * Holds one box-shaped part as a type code and six face bitmaps. The constructor stores the
 * references as given, so null or shared bitmaps pass through unchanged.
 */
public class Part {

    // The variables that define the settings and top, bottom, front, back,
    // right and left side of the part instance.
    private int type;
    /**
     * Each getter returns the stored Bitmap itself, so drawing on or recycling it affects every
     * holder of this Part.
     */
    private Bitmap top, bottom, front, back, right, left;

    /**
     * Constructor with bitmap images for the six sides.
     *
     * @param type
     *         Type of the part.
     * @param top
     *         Top side bitmap image.
     * @param bottom
     *         Bottom side bitmap image.
     * @param front
     *         Front side bitmap image.
     * @param back
     *         Back side bitmap image.
     * @param right
     *         Right side bitmap image.
     * @param left
     *         Left side bitmap image.
     */
    public Part(int type, Bitmap top, Bitmap bottom, Bitmap front, Bitmap back, Bitmap right, Bitmap left) {
        this.type = type;
        this.top = top;
        this.bottom = bottom;
        this.front = front;
        this.back = back;
        this.right = right;
        this.left = left;
    }

    /**
     * @return The top side of the part instance.
     */
    public Bitmap getTop() {
        return top;
    }

    /**
     * @return The bottom side of the part instance.
     */
    public Bitmap getBottom() {
        return bottom;
    }

    /**
     * @return The front side of the part instance.
     */
    public Bitmap getFront() {
        return front;
    }

    /**
     * @return The back side of the part instance.
     */
    public Bitmap getBack() {
        return back;
    }

    /**
     * @return The right side of the part instance.
     */
    public Bitmap getRight() {
        return right;
    }

    /**
     * @return The left side of the part instance.
     */
    public Bitmap getLeft() {
        return left;
    }
}
