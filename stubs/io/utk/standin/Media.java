package io.utk.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Part of the network stand-in (see NetworkStandIn): the files it makes itself. Plain images with
 * solid regions whose colours derive from a key, 32-bit TGA, zips (texture pack template, map with
 * a level.dat), and sniffing of uploaded bytes.
 */
final class Media {
    static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int TILE = 16;
    private static final String[] BLOCKS = {"stone", "grass:3", "dirt", "cobblestone", "planks", "sapling", "bedrock",
            "sand", "gravel", "log:2", "leaves", "sponge", "glass", "lapis_ore", "lapis_block", "sandstone:3", "wool",
            "gold_block", "iron_block", "brick", "tnt:3", "bookshelf", "mossy_cobblestone", "obsidian", "torch",
            "coal_ore", "iron_ore", "gold_ore", "diamond_ore", "diamond_block", "redstone_ore", "crafting_table:3",
            "furnace:3", "ladder", "rail", "ice", "snow", "cactus:3", "clay", "reeds", "pumpkin:3", "netherrack",
            "glowstone", "cake:3", "melon:2", "stone_brick", "nether_brick", "quartz_block:3", "hay_block:2"};
    private static final String[] ITEMS = {"apple", "arrow", "bed", "bone", "book", "bow", "bowl", "bread", "bucket",
            "cake", "carrot", "clock", "coal", "compass", "cookie", "diamond", "door_wood", "egg", "emerald", "feather",
            "flint", "gold_ingot", "iron_ingot", "leather", "melon", "paper", "potato", "redstone", "seeds", "shears",
            "slimeball", "snowball", "stick", "string", "sugar", "wheat", "sword:5", "pickaxe:5", "axe:5", "shovel:5",
            "hoe:5", "helmet:5", "chestplate:5", "leggings:5", "boots:5"};
    private static final String[] ARMORS = {"chain", "cloth", "diamond", "gold", "iron"};
    private static final Map<Integer, byte[]> TEMPLATES = new HashMap<Integer, byte[]>();

    static {
        // Set when the class loads, ahead of this class's image work, so the drawing here needs no
        // display.
        System.setProperty("java.awt.headless", "true");
    }

    private Media() {
    }

    /** A pleasant colour (RGB) derived from a key. */
    static int color(String key) {
        int h = key.hashCode() * 0x9E3779B1;
        // The hash, spread by the multiply, picks hue from its upper bits (0 to 359 degrees, as
        // >>> keeps it non-negative) and saturation from its low byte (0.45 to 0.80), at fixed
        // brightness 0.85; the mask drops the alpha HSBtoRGB adds.
        return Color.HSBtoRGB(((h >>> 8) % 360) / 360f, 0.45f + ((h & 0xff) / 255f) * 0.35f, 0.85f) & 0xffffff;
    }

    static void fill(BufferedImage img, int x, int y, int w, int h, int argb) {
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    /** A solid square with a darker one-pixel frame. */
    private static void tile(BufferedImage img, int x, int y, int w, int h, int rgb) {
        // The frame halves each channel, so 0xFF8040 gets a 0x7F4020 border, and the inner fill
        // leaves one pixel of it showing on every side.
        fill(img, x, y, w, h, 0xff000000 | (rgb >> 1 & 0x7f7f7f));
        fill(img, x + 1, y + 1, w - 2, h - 2, 0xff000000 | rgb);
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static byte[] encode(BufferedImage img, String format) {
        try {
            BufferedImage out = img;
            if (format.equals("gif")) { // the GIF writer wants an opaque image
                out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                out.getGraphics().drawImage(img, 0, 0, null);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, format, bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain framed picture of the given size (PNG or GIF). */
    static byte[] plain(int w, int h, String key, String format) {
        BufferedImage img = image(w, h);
        tile(img, 0, 0, w, h, color(key));
        fill(img, w / 4, h / 3, w / 2, h / 3, 0xff000000 | color(key + "/mark"));
        return encode(img, format);
    }

    /** The picture d as a PNG scaled to width w, its aspect kept. */
    static byte[] scaled(byte[] d, int w) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(d));
            // The height follows the aspect ratio, at least 1: a 200x100 picture scaled to width
            // 50 becomes 50x25.
            BufferedImage out = image(w, Math.max(1, img.getHeight() * w / img.getWidth()));
            Graphics2D g = out.createGraphics();
            g.drawImage(img, 0, 0, out.getWidth(), out.getHeight(), null);
            g.dispose();
            return encode(out, "png");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 64x32 skin with solid head, body, arm and leg regions; the overlay (hat) region stays clear. */
    static byte[] skin(String name) {
        BufferedImage img = image(64, 32);
        fill(img, 0, 0, 32, 16, 0xff000000 | color(name + "/head"));
        fill(img, 8, 8, 8, 8, 0xff000000 | color(name + "/face"));
        fill(img, 0, 16, 16, 16, 0xff000000 | color(name + "/legs"));
        fill(img, 16, 16, 24, 16, 0xff000000 | color(name + "/body"));
        fill(img, 40, 16, 16, 16, 0xff000000 | color(name + "/arms"));
        return encode(img, "png");
    }

    /** Uncompressed 32-bit TGA with alpha, bottom-left origin. */
    static byte[] tga(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        ByteBuffer b = ByteBuffer.allocate(18 + w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
        // TGA header: image type 2 (uncompressed true colour), width, height, 32 bits per pixel
        // and 8 alpha bits with origin bottom-left, which is why rows are written from the bottom
        // up as B, G, R, A bytes.
        b.put(new byte[]{0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0}).putShort((short) w).putShort((short) h).put((byte) 32).put((byte) 8);
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                b.put((byte) c).put((byte) (c >> 8)).put((byte) (c >> 16)).put((byte) (c >>> 24));
            }
        }
        return b.array();
    }

    static byte[] zip(Map<String, byte[]> entries) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lays named tiles ("name" or "name:count") out row by row on an atlas of the given width in
     * tiles, paints them and returns the meta JSON the creator parses: [{"name", "uvs": [[x1,y1,x2,y2]]}]
     * in pixels at 16 px per tile.
     */
    private static String atlas(BufferedImage img, String[] names, String key) {
        int columns = img.getWidth() / TILE, n = 0;
        List<Object> meta = new ArrayList<Object>();
        for (String entry : names) {
            String[] parts = entry.split(":");
            int count = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
            List<Object> uvs = new ArrayList<Object>();
            for (int k = 0; k < count; k++, n++) {
                // Tiles fill rows left to right; on the 32-column terrain atlas the 34th tile (n =
                // 33) lands at x 16, y 16.
                int x = n % columns * TILE, y = n / columns * TILE;
                tile(img, x, y, TILE, TILE, color(key + parts[0] + k));
                uvs.add(java.util.Arrays.asList(x, y, x + TILE, y + TILE));
            }
            meta.add(Json.obj("name", parts[0], "uvs", uvs));
        }
        return Json.write(meta);
    }

    /** Texture pack template n at 16 px per tile, with every file the texture pack creator reads. */
    static synchronized byte[] template(int n) {
        if (TEMPLATES.containsKey(n)) return TEMPLATES.get(n);
        String key = "template" + n + "/";
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        BufferedImage terrain = image(32 * TILE, 16 * TILE);
        String terrainMeta = atlas(terrain, BLOCKS, key);
        files.put("assets/images/terrain-atlas.tga", tga(terrain));
        files.put("assets/images/terrain.meta", terrainMeta.getBytes(UTF8));
        BufferedImage items = image(32 * TILE, 32 * TILE);
        String itemsMeta = atlas(items, ITEMS, key);
        files.put("assets/images/items-opaque.tga", tga(items));
        files.put("assets/images/items-opaque.png", encode(items, "png"));
        files.put("assets/images/items.meta", itemsMeta.getBytes(UTF8));
        for (String armor : ARMORS) {
            for (int layer = 1; layer <= 2; layer++) {
                BufferedImage img = image(4 * TILE, 2 * TILE);
                tile(img, 0, 0, 4 * TILE, 2 * TILE, color(key + armor + layer));
                files.put("assets/images/armor/" + armor + "_" + layer + ".png", encode(img, "png"));
            }
        }
        BufferedImage art = image(16 * TILE, 16 * TILE);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) tile(art, x * TILE, y * TILE, TILE, TILE, color(key + "art" + x + "," + y));
        files.put("assets/images/art/kz.png", encode(art, "png"));
        TEMPLATES.put(n, zip(files));
        return TEMPLATES.get(n);
    }

    /** A world zip: level.dat (little-endian NBT as the game writes it), chunks.dat, entities.dat, levelname.txt. */
    static byte[] world(String name, long seed, long time) {
        try {
            ByteArrayOutputStream nbt = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(nbt);
            // The game's own level.dat carries more tags, spawn position among them; this one
            // holds only these few.
            tag(d, 10, "");
            tag(d, 8, "LevelName"); str(d, name);
            // DataOutputStream writes big-endian, so each number is byte-reversed first to make
            // little-endian NBT; GameType 0 reads the same either way.
            tag(d, 4, "RandomSeed"); d.writeLong(Long.reverseBytes(seed));
            tag(d, 4, "LastPlayed"); d.writeLong(Long.reverseBytes(time / 1000));
            tag(d, 3, "GameType"); d.writeInt(0);
            tag(d, 3, "Generator"); d.writeInt(Integer.reverseBytes(1));
            tag(d, 3, "StorageVersion"); d.writeInt(Integer.reverseBytes(3));
            d.writeByte(0);
            byte[] payload = nbt.toByteArray();
            ByteBuffer level = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            // The file starts with storage version 3 and the payload's byte length, both
            // little-endian, then the NBT.
            level.putInt(3).putInt(payload.length).put(payload);
            ByteArrayOutputStream ent = new ByteArrayOutputStream();
            d = new DataOutputStream(ent);
            tag(d, 10, "");
            tag(d, 9, "Entities"); d.writeByte(10); d.writeInt(0);
            tag(d, 9, "TileEntities"); d.writeByte(10); d.writeInt(0);
            d.writeByte(0);
            byte[] entPayload = ent.toByteArray();
            ByteBuffer entities = ByteBuffer.allocate(12 + entPayload.length).order(ByteOrder.LITTLE_ENDIAN);
            // Header "ENT", a zero byte, version 1 and payload length, followed by the NBT with
            // its two empty compound lists.
            entities.put("ENT".getBytes(UTF8)).put((byte) 0).putInt(1).putInt(entPayload.length).put(entPayload);
            Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
            files.put("level.dat", level.array());
            files.put("chunks.dat", new byte[4096]); // region header: no chunk stored yet
            files.put("entities.dat", entities.array());
            files.put("levelname.txt", name.getBytes(UTF8));
            return zip(files);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void tag(DataOutputStream d, int type, String name) throws IOException {
        d.writeByte(type);
        str(d, name);
    }

    private static void str(DataOutputStream d, String s) throws IOException {
        byte[] b = s.getBytes(UTF8);
        d.writeShort(Short.reverseBytes((short) b.length));
        d.write(b);
    }

    /** "png", "gif", "jpg" or null. */
    static String kind(byte[] d) {
        if (d == null || d.length < 8) return null;
        // Checks only the leading magic bytes: 0x89 "PNG", "GIF", or 0xFF 0xD8 for JPEG; anything
        // under 8 bytes gives null.
        if ((d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "png";
        if (d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "gif";
        if ((d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "jpg";
        return null;
    }

    static String mime(String kind) {
        return kind == null ? "application/octet-stream" : kind.equals("jpg") ? "image/jpeg" : "image/" + kind;
    }

    /** {width, height} of a PNG from its header, or null. */
    static int[] pngSize(byte[] d) {
        if (!"png".equals(kind(d)) || d.length < 24) return null;
        ByteBuffer b = ByteBuffer.wrap(d);
        // Width and height are the big-endian ints at bytes 16 and 20, inside the IHDR chunk that
        // follows the 8-byte signature.
        return new int[]{b.getInt(16), b.getInt(20)};
    }

    static boolean isZip(byte[] d) {
        // Zip files start with a local header whose first two bytes are "PK".
        return d != null && d.length > 4 && d[0] == 'P' && d[1] == 'K';
    }
}
