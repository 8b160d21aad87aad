/*
 * readTGA loads the whole file into memory, parses the 18-byte header, then decodes raw or
 * run-length packets into ARGB ints laid out from the top-left corner. saveBitmap does the reverse
 * without compression. readSize reads only the header, for Helper.getBitmapSizeFromFile. All
 * multi-byte header fields are little-endian and decoded by u16.
 */
package io.utk.util;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Truevision TGA: reads 24/32-bit true-colour images (uncompressed or RLE, any origin) and writes
 * uncompressed 32-bit images with alpha, bottom-left origin.
 */
public class TGAUtils {

    public static Bitmap readTGA(File file) throws IOException {
        // The int cast assumes the file fits in one array; the whole file is read at once.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        if (data.length < 18) throw new IOException("Not a TGA file: " + file);
        // The type byte is read signed, which still matches 2 and 10; depth and descriptor are
        // masked to 0..255.
        int type = data[2], width = u16(data, 12), height = u16(data, 14), depth = data[16] & 0xff, descriptor = data[17] & 0xff;
        if ((type != 2 && type != 10) || (depth != 24 && depth != 32) || width == 0 || height == 0) {
            throw new IOException("Unsupported TGA (type " + type + ", " + depth + " bit): " + file);
        }
        int bytes = depth / 8;
        // skip the header, the image id and a colour map (unused by true-colour images)
        int pos = 18 + (data[0] & 0xff) + (data[1] != 0 ? u16(data, 5) * (((data[7] & 0xff) + 7) / 8) : 0);
        // Descriptor bit 5 set means rows are stored top row first, and bit 4 set means each row
        // runs right to left.
        boolean topDown = (descriptor & 0x20) != 0, rightToLeft = (descriptor & 0x10) != 0;
        int[] pixels = new int[width * height];
        try {
            for (int i = 0; i < pixels.length; ) {
                int count = 1;
                boolean repeat = false;
                if (type == 10) {
                    // The low 7 bits plus 1 give the pixel count (1 to 128), and the high bit
                    // marks a single repeated pixel. Example: 0x83 means four copies of the next
                    // pixel, while 0x03 means four literal pixels follow.
                    int packet = data[pos++] & 0xff;
                    count = (packet & 0x7f) + 1;
                    repeat = (packet & 0x80) != 0;
                }
                int color = 0;
                // The i bound cuts off a packet that would run past the last pixel.
                for (int n = 0; n < count && i < pixels.length; n++, i++) {
                    if (n == 0 || !repeat) {
                        // Pixels are stored in B, G, R(, A) order; 24-bit pixels get opaque alpha.
                        color = (bytes == 4 ? (data[pos + 3] & 0xff) << 24 : 0xff000000)
                                | (data[pos + 2] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8 | (data[pos] & 0xff);
                        pos += bytes;
                    }
                    int row = i / width, col = i % width;
                    // i counts pixels in file order and is mapped to the bitmap's top-left layout;
                    // e.g. in a bottom-up 2x2 image, i=0 lands at row 1, column 0.
                    pixels[(topDown ? row : height - 1 - row) * width + (rightToLeft ? width - 1 - col : col)] = color;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Data that ends early shows up as an index past the end of data and is reported as an
            // IOException.
            throw new IOException("Truncated TGA file: " + file);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] header = new byte[18];
        header[2] = 2;
        // Width and height are stored little-endian, and only their low 16 bits are kept.
        header[12] = (byte) width;
        header[13] = (byte) (width >> 8);
        header[14] = (byte) height;
        header[15] = (byte) (height >> 8);
        header[16] = 32;
        header[17] = 8; // 8 alpha bits, bottom-left origin
        byte[] data = new byte[width * height * 4];
        // The bottom row is written first to match the bottom-left origin set in the header; each
        // pixel is written as B, G, R, A.
        for (int y = 0, p = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[(height - 1 - y) * width + x];
                data[p++] = (byte) color;
                data[p++] = (byte) (color >> 8);
                data[p++] = (byte) (color >> 16);
                data[p++] = (byte) (color >>> 24);
            }
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            out.write(header);
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** {width, height} from the header alone. */
    static int[] readSize(File file) throws IOException {
        byte[] header = new byte[18];
        InputStream in = new FileInputStream(file);
        try {
            new DataInputStream(in).readFully(header);
        } finally {
            in.close();
        }
        return new int[]{u16(header, 12), u16(header, 14)};
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }
}
