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

    public static Bitmap readTGA(File f) throws IOException {
        byte[] d = new byte[(int) f.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            in.readFully(d);
        } finally {
            in.close();
        }
        if (d.length < 18) throw new IOException("Not a TGA file: " + f);
        int type = d[2], width = u16(d, 12), height = u16(d, 14), depth = d[16] & 0xff, descriptor = d[17] & 0xff;
        if ((type != 2 && type != 10) || (depth != 24 && depth != 32) || width == 0 || height == 0) {
            throw new IOException("Unsupported TGA (type " + type + ", " + depth + " bit): " + f);
        }
        int bytes = depth / 8;
        // skip the header, the image id and a colour map (unused by true-colour images)
        int pos = 18 + (d[0] & 0xff) + (d[1] != 0 ? u16(d, 5) * (((d[7] & 0xff) + 7) / 8) : 0);
        boolean topDown = (descriptor & 0x20) != 0, rightToLeft = (descriptor & 0x10) != 0;
        int[] pixels = new int[width * height];
        try {
            for (int i = 0; i < pixels.length; ) {
                int count = 1;
                boolean repeat = false;
                if (type == 10) {
                    int packet = d[pos++] & 0xff;
                    count = (packet & 0x7f) + 1;
                    repeat = (packet & 0x80) != 0;
                }
                int color = 0;
                for (int n = 0; n < count && i < pixels.length; n++, i++) {
                    if (n == 0 || !repeat) {
                        color = (bytes == 4 ? (d[pos + 3] & 0xff) << 24 : 0xff000000)
                                | (d[pos + 2] & 0xff) << 16 | (d[pos + 1] & 0xff) << 8 | (d[pos] & 0xff);
                        pos += bytes;
                    }
                    int row = i / width, col = i % width;
                    pixels[(topDown ? row : height - 1 - row) * width + (rightToLeft ? width - 1 - col : col)] = color;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Truncated TGA file: " + f);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public static void saveBitmap(Bitmap b, File f) throws IOException {
        int width = b.getWidth(), height = b.getHeight();
        int[] pixels = new int[width * height];
        b.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] header = new byte[18];
        header[2] = 2;
        header[12] = (byte) width;
        header[13] = (byte) (width >> 8);
        header[14] = (byte) height;
        header[15] = (byte) (height >> 8);
        header[16] = 32;
        header[17] = 8; // 8 alpha bits, bottom-left origin
        byte[] data = new byte[width * height * 4];
        for (int y = 0, p = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[(height - 1 - y) * width + x];
                data[p++] = (byte) color;
                data[p++] = (byte) (color >> 8);
                data[p++] = (byte) (color >> 16);
                data[p++] = (byte) (color >>> 24);
            }
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
        try {
            out.write(header);
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** {width, height} from the header alone. */
    static int[] readSize(File f) throws IOException {
        byte[] header = new byte[18];
        InputStream in = new FileInputStream(f);
        try {
            new DataInputStream(in).readFully(header);
        } finally {
            in.close();
        }
        return new int[]{u16(header, 12), u16(header, 14)};
    }

    private static int u16(byte[] d, int offset) {
        return (d[offset] & 0xff) | (d[offset + 1] & 0xff) << 8;
    }
}
