import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed-point math (8 fraction bits), the frame clock and the screen Graphics.
 */
final class MathUtil {
    // Time of the last frame, in ms
    static int frameDelta;

    // Frames run so far
    static int frameCount;

    // The screen Graphics of the frame being painted
    static Graphics graphics;

    /**
     * Angles are degrees in 8.8 fixed point: 0 points to +x, 90 degrees to +y (down).
     */
    static int degreesToFixed(int degrees) {
        return degrees << 8;
    }

    /**
     * Drops the fraction bits of a fixed-point value.
     */
    static int scaleValue(int value) {
        return value >> 8;
    }

    static void pause() {
        GloftCOWB.engine.pause();
    }

    static void shutdown() {
        GloftCOWB.engine.shutdown();
    }

    // The open pack: its offset table and its entries
    private static int[] packOffsets;
    private static byte[] packData;

    /**
     * Opens a resource of the game's jar.
     */
    static InputStream openStream(String name) {
        return MathUtil.class.getResourceAsStream(name);
    }

    /**
     * Opens a pack: an int count, count + 1 int offsets into the data that follows (the last one is
     * its length), then the entries.
     */
    static void openArchive(String name) {
        DataInputStream in = new DataInputStream(openStream(name));
        try {
            int count = in.readInt();
            packOffsets = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                packOffsets[i] = in.readInt();
            }
            packData = new byte[packOffsets[count]];
            in.readFully(packData);
            in.close();
        } catch (IOException e) {
            packOffsets = new int[1];
            packData = new byte[0];
        }
    }

    /**
     * The bytes of entry i of the open pack.
     */
    static byte[] readEntry(int i) {
        byte[] entry = new byte[packOffsets[i + 1] - packOffsets[i]];
        System.arraycopy(packData, packOffsets[i], entry, 0, entry.length);
        return entry;
    }

    static void closeArchive() {
        packOffsets = null;
        packData = null;
    }
}
