/*
 * Groups an id, a name and a list of tiles as a value object, with equality and hashing over all
 * three fields.
 */
package io.utk.tools.creator.texturepack.model;

import java.util.ArrayList;

public class Block {

    // properties
    private int id;
    private String name;
    private ArrayList<Tile> tiles;

    /**
     * Keeps a reference to the given list, not a copy, so later changes to that list show through
     * getTiles and change equals and hashCode.
     */
    public Block(int id, String name, ArrayList<Tile> tiles) {
        this.id = id;
        this.name = name;
        this.tiles = tiles;
    }

    public String getName() {
        return this.name;
    }

    public ArrayList<Tile> getTiles() {
        return this.tiles;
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
        return "Block{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", tiles=" + tiles +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Block block = (Block) o;

        //noinspection SimplifiableIfStatement,RedundantIfStatement
        if (id != block.id) return false;
        // name and tiles are dereferenced without null checks, so equals and hashCode need both to
        // be non-null or they throw NullPointerException.
        if (!name.equals(block.name)) return false;
        return tiles.equals(block.tiles);

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + name.hashCode();
        result = 31 * result + tiles.hashCode();
        return result;
    }
}
