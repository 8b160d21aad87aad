/*
 * Builds a small pocket-edition level.dat in memory and reads it with LevelDatUtils. The test then
 * renames the level, writes it back, and requires the file to equal, byte for byte, one built
 * fresh with the new name. So the header length, the list and the long must survive the round trip
 * unchanged.
 */
package io.utk.util.nbt;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class LevelDatUtilsTest {

    /** A pocket-edition level.dat: header, then a little-endian compound with a name, a list and a number. */
    private static byte[] levelDat(String name) throws Exception {
        byte[] nameBytes = name.getBytes("UTF-8");
        ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        // The first header int is 5; the second is a length placeholder that is filled in once the
        // body is complete.
        b.putInt(5).putInt(0);
        // NBT tag 10 opens the root compound, with a name of length 0.
        b.put((byte) 10).putShort((short) 0);
        b.put((byte) 8).putShort((short) 9).put("LevelName".getBytes("UTF-8")).putShort((short) nameBytes.length).put(nameBytes);
        // List tag 9 named "Pos", with element tag 3 (int), count 2, then the values 7 and -1.
        b.put((byte) 9).putShort((short) 3).put("Pos".getBytes("UTF-8")).put((byte) 3).putInt(2).putInt(7).putInt(-1);
        // Long tag 4, "RandomSeed", written as 8 little-endian bytes.
        b.put((byte) 4).putShort((short) 10).put("RandomSeed".getBytes("UTF-8")).putLong(123456789L);
        // Tag 0 closes the root compound.
        b.put((byte) 0);
        // The body length is everything after the 8-byte header, written over the placeholder at
        // offset 4.
        b.putInt(4, b.position() - 8);
        // Trims the 128-byte buffer to what was written; 128 must fit the longest name used.
        return Arrays.copyOf(b.array(), b.position());
    }

    @Test
    public void theLevelNameIsRewrittenAndEverythingElseKept() throws Exception {
        File file = File.createTempFile("level", ".dat");
        Files.write(file.toPath(), levelDat("World"));
        Level level = LevelDatUtils.read(file);
        assertEquals("World", level.getLevelName());
        level.setLevelName("\u00a7cMy World");
        LevelDatUtils.write(level, file);
        assertArrayEquals(levelDat("\u00a7cMy World"), Files.readAllBytes(file.toPath()));
    }
}
