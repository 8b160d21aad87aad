/*
 * Holds one painting's id, name and placement inside a larger source bitmap, and crops its own
 * texture from that bitmap on demand. The rectangle x, y, width, height picks the region.
 * getTexture either reuses the cached crop or rebuilds it, so the texture field is changing state
 * that equals, hashCode and toString also read.
 */
package io.utk.tools.creator.texturepack.model;

import android.graphics.Bitmap;

import io.utk.util.Helper;

public class Painting {

    private int id;
    private String name;
    private Bitmap fullTexture;
    /**
     * Cached crop of fullTexture; starts as whatever the constructor got and is replaced or set to
     * null by getTexture.
     */
    private Bitmap texture;
    private int x, y;
    private int width, height;

    public Painting(int id, String name, Bitmap fullTexture, Bitmap texture, int x, int y, int width, int height) {
        this.id = id;
        this.name = name;
        this.fullTexture = fullTexture;
        this.texture = texture;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getName() {
        return name;
    }

    /**
     * A cached texture is reused only if it is non-null, not recycled and mutable. Otherwise,
     * passing true crops a fresh bitmap from fullTexture at (x, y) with size width by height.
     * Passing false drops the cache and returns null, so a false caller sees a bitmap only after
     * an earlier forced load.
     */
    public Bitmap getTexture(boolean forceTextureLoad) {
        if (texture == null || texture.isRecycled() || !texture.isMutable()) {
            if (forceTextureLoad) {
                texture = Helper.cropBitmap(this.fullTexture, x, y, width, height);
            } else {
                texture = null;
            }
        }
        return texture;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

//region Equals, HashCode, and toString

    @Override
    public String toString() {
        return "Painting{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", fullTexture=" + fullTexture +
                ", texture=" + texture +
                ", x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Painting painting = (Painting) o;

        if (height != painting.height) return false;
        if (id != painting.id) return false;
        if (width != painting.width) return false;
        if (x != painting.x) return false;
        if (y != painting.y) return false;
        if (fullTexture != null ? !fullTexture.equals(painting.fullTexture) : painting.fullTexture != null)
            return false;
        if (name != null ? !name.equals(painting.name) : painting.name != null) return false;
        if (texture != null ? !texture.equals(painting.texture) : painting.texture != null)
            return false;

        return true;
    }

    /**
     * Folds every field in with the multiplier 31. Because the cached texture takes part, the
     * result changes once getTexture replaces or clears it.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (fullTexture != null ? fullTexture.hashCode() : 0);
        result = 31 * result + (texture != null ? texture.hashCode() : 0);
        result = 31 * result + x;
        result = 31 * result + y;
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }
//endregion
}
