/*
 * read parses the header, then readPayload and readTag build a Tag tree recursively: compounds and
 * lists hold a List<Tag>, strings hold a String, numbers are boxed, and arrays are primitive
 * arrays. write serializes the tree into a buffer first, so that its length can go into the
 * header. Every multi-byte value is byte-reversed, because DataInputStream and DataOutputStream
 * are big-endian.
 */
package io.utk.util.nbt;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a pocket edition level.dat: an 8-byte little-endian header (storage version,
 * payload length) followed by a little-endian NBT root compound.
 */
public class LevelDatUtils {

    static final byte TAG_END = 0, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10;

    /** One NBT tag; a list's items are unnamed tags of its elementType. */
    static class Tag {
        final byte type;
        final String name;
        /**
         * elementType is only meaningful for lists: read sets it, and a list built in code must
         * set it before write.
         */
        byte elementType;
        Object value;

        Tag(byte type, String name, Object value) {
            this.type = type;
            this.name = name;
            this.value = value;
        }
    }

    public static Level read(File levelDat) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(levelDat)));
        try {
            // Example: the bytes 03 00 00 00 read as 0x03000000, and reversing gives 3.
            int storageVersion = Integer.reverseBytes(in.readInt());
            in.readInt(); // payload length, recomputed on write
            byte type = in.readByte();
            if (type != TAG_COMPOUND) throw new IOException("level.dat root is not a compound: " + levelDat);
            // Java evaluates arguments from left to right, so the root's name is read before its
            // payload, as in the file; owner can be null because the root is always a compound.
            return new Level(storageVersion, new Tag(type, readString(in), readPayload(in, type, null)));
        } finally {
            in.close();
        }
    }

    public static void write(Level level, File levelDat) throws IOException {
        // The payload is buffered because the header comes first and needs its size.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream nbt = new DataOutputStream(payload);
        nbt.writeByte(level.root.type);
        writeString(nbt, level.root.name);
        writePayload(nbt, level.root);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(levelDat));
        try {
            out.writeInt(Integer.reverseBytes(level.storageVersion));
            // The length covers the root's type byte, its name and the payload.
            out.writeInt(Integer.reverseBytes(payload.size()));
            payload.writeTo(out);
        } finally {
            out.close();
        }
    }

    /** Reads a value of the given type; owner receives a list's element type. */
    private static Object readPayload(DataInputStream in, byte type, Tag owner) throws IOException {
        switch (type) {
            // Values are boxed as Byte, Short, Integer, Long, Float and Double, and writePayload
            // casts them back, so a tag holding a value of another class throws ClassCastException
            // on write.
            case 1: return in.readByte();
            case 2: return Short.reverseBytes(in.readShort());
            case 3: return Integer.reverseBytes(in.readInt());
            case 4: return Long.reverseBytes(in.readLong());
            case 5: return Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
            case 6: return Double.longBitsToDouble(Long.reverseBytes(in.readLong()));
            case 7: {
                byte[] bytes = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(bytes);
                return bytes;
            }
            case TAG_STRING: return readString(in);
            case TAG_LIST: {
                // List items have no type byte or name of their own, only the shared element type
                // and a count; owner is never null here, since readTag passes its tag.
                byte elementType = in.readByte();
                int size = Integer.reverseBytes(in.readInt());
                List<Tag> items = new ArrayList<Tag>();
                for (int i = 0; i < size; i++) items.add(readTag(in, elementType, null));
                owner.elementType = elementType;
                return items;
            }
            case TAG_COMPOUND: {
                List<Tag> children = new ArrayList<Tag>();
                // Children are read until an end byte; the name argument is read before readTag
                // runs, which matches the file order of type, name, payload.
                for (byte childType; (childType = in.readByte()) != TAG_END; ) {
                    children.add(readTag(in, childType, readString(in)));
                }
                return children;
            }
            case 11: {
                int[] ints = new int[Integer.reverseBytes(in.readInt())];
                for (int i = 0; i < ints.length; i++) ints[i] = Integer.reverseBytes(in.readInt());
                return ints;
            }
            case 12: {
                long[] longs = new long[Integer.reverseBytes(in.readInt())];
                for (int i = 0; i < longs.length; i++) longs[i] = Long.reverseBytes(in.readLong());
                return longs;
            }
            // An unknown type aborts the whole read or write, since the size of its payload cannot
            // be known.
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static Tag readTag(DataInputStream in, byte type, String name) throws IOException {
        Tag tag = new Tag(type, name, null);
        tag.value = readPayload(in, type, tag);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static void writePayload(DataOutputStream out, Tag tag) throws IOException {
        Object v = tag.value;
        switch (tag.type) {
            case 1: out.writeByte((Byte) v); break;
            case 2: out.writeShort(Short.reverseBytes((Short) v)); break;
            case 3: out.writeInt(Integer.reverseBytes((Integer) v)); break;
            case 4: out.writeLong(Long.reverseBytes((Long) v)); break;
            // Raw bit conversion writes NaN payloads back exactly as they were read.
            case 5: out.writeInt(Integer.reverseBytes(Float.floatToRawIntBits((Float) v))); break;
            case 6: out.writeLong(Long.reverseBytes(Double.doubleToRawLongBits((Double) v))); break;
            case 7:
                out.writeInt(Integer.reverseBytes(((byte[]) v).length));
                out.write((byte[]) v);
                break;
            case TAG_STRING: writeString(out, (String) v); break;
            case TAG_LIST:
                // An empty list still writes its element type and a zero count.
                out.writeByte(tag.elementType);
                out.writeInt(Integer.reverseBytes(((List<Tag>) v).size()));
                for (Tag item : (List<Tag>) v) writePayload(out, item);
                break;
            case TAG_COMPOUND:
                // Children are written in list order, so the order from reading is kept, and each
                // compound is closed by an end byte.
                for (Tag child : (List<Tag>) v) {
                    out.writeByte(child.type);
                    writeString(out, child.name);
                    writePayload(out, child);
                }
                out.writeByte(TAG_END);
                break;
            case 11:
                out.writeInt(Integer.reverseBytes(((int[]) v).length));
                for (int i : (int[]) v) out.writeInt(Integer.reverseBytes(i));
                break;
            case 12:
                out.writeInt(Integer.reverseBytes(((long[]) v).length));
                for (long l : (long[]) v) out.writeLong(Long.reverseBytes(l));
                break;
            default: throw new IOException("Unknown NBT tag type " + tag.type);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        // The 16-bit length is unsigned, which the mask ensures. Example: the bytes 34 12 reverse
        // to 0x1234 = 4660.
        byte[] bytes = new byte[Short.reverseBytes(in.readShort()) & 0xffff];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes("UTF-8");
        // The length counts UTF-8 bytes, not characters; e.g. "é" counts 2.
        out.writeShort(Short.reverseBytes((short) bytes.length));
        out.write(bytes);
    }
}
