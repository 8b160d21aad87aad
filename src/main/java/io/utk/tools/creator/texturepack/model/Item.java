/*
 * Groups an id, a name and a list of tiles as a value object, with equality and hashing over all
 * three fields and a null name or list accepted.
 */
package io.utk.tools.creator.texturepack.model;

import java.util.ArrayList;

public class Item {

    // properties
    private int id;
    private String name;
    private ArrayList<Tile> tiles;

    /**
     * Keeps a reference to the given list, not a copy, so later changes to it affect getTiles,
     * equals and hashCode.
     */
    public Item(int id, String name, ArrayList<Tile> tiles) {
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
        return "Item{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", tiles=" + tiles +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Item item = (Item) o;

        if (id != item.id) return false;
        //noinspection SimplifiableIfStatement,RedundantIfStatement
        if (name != null ? !name.equals(item.name) : item.name != null) return false;
        // Null-safe: two null lists count as equal, and a null name or list adds 0 in hashCode, so
        // neither method throws on null fields.
        return !(tiles != null ? !tiles.equals(item.tiles) : item.tiles != null);

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (tiles != null ? tiles.hashCode() : 0);
        return result;
    }
}
