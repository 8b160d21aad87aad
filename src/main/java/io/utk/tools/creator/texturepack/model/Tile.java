/*
 * Describes one tile as the rectangle from corner (x1, y1) to (x2, y2) inside a full source
 * bitmap, and crops that region into its own texture when asked. getTexture owns the cached crop,
 * and equals and hashCode compare that crop along with the four corners.
 */
package io.utk.tools.creator.texturepack.model;

import android.graphics.Bitmap;

import io.utk.util.Helper;

public class Tile {

    private Bitmap fullTexture;
    private Bitmap texture;
    private int x1, y1, x2, y2;

    public Tile(Bitmap fullTexture, Bitmap texture, int x1, int y1, int x2, int y2) {
        this.fullTexture = fullTexture;
        this.texture = texture;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * Keeps the cached crop only while it is present, unrecycled and mutable. Otherwise true crops
     * fullTexture with width x2 - x1 and height y2 - y1, and false clears the cache and returns
     * null. For example, corners (16, 0) and (32, 16) give a 16 by 16 crop taken at (16, 0).
     */
    public Bitmap getTexture(boolean forceTextureLoad) {
        if (texture == null || texture.isRecycled() || !texture.isMutable()) {
            if (forceTextureLoad) {
                texture = Helper.cropBitmap(this.fullTexture, x1, y1, x2 - x1, y2 - y1);
            } else {
                texture = null;
            }
        }
        return texture;
    }

    public int getX1() {
        return x1;
    }

    public int getY1() {
        return y1;
    }

//region Equals, HashCode, and toString

    @Override
    public String toString() {
        return "Tile{" +
                "fullTexture=" + fullTexture +
                ", texture=" + texture +
                ", x1=" + x1 +
                ", y1=" + y1 +
                ", x2=" + x2 +
                ", y2=" + y2 +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tile tile = (Tile) o;

        if (x1 != tile.x1) return false;
        if (x2 != tile.x2) return false;
        if (y1 != tile.y1) return false;
        if (y2 != tile.y2) return false;
        if (fullTexture != null ? !fullTexture.equals(tile.fullTexture) : tile.fullTexture != null)
            return false;
        if (texture != null ? !texture.equals(tile.texture) : tile.texture != null) return false;

        return true;
    }

    /**
     * Includes the cached texture, so the value shifts whenever getTexture swaps it or sets it to
     * null.
     */
    @Override
    public int hashCode() {
        int result = fullTexture != null ? fullTexture.hashCode() : 0;
        result = 31 * result + (texture != null ? texture.hashCode() : 0);
        result = 31 * result + x1;
        result = 31 * result + y1;
        result = 31 * result + x2;
        result = 31 * result + y2;
        return result;
    }
//endregion
}
