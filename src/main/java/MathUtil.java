import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed-point math (8 fraction bits), the frame clock, the screen Graphics and its drawing helpers,
 * and the pack reader.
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
        // Shifting by 8 bits turns whole degrees into 8.8 fixed point, so 90 becomes 23040.
        return degrees << 8;
    }

    /**
     * Drops the fraction bits of a fixed-point value.
     */
    static int scaleValue(int value) {
        return value >> 8;
    }

    static int toFixed(int value) {
        return value << 8;
    }

    static int fromFixed(int value) {
        return value >> 8;
    }

    /**
     * Whole degrees of an angle.
     */
    static int toDegrees(int angle) {
        return angle >> 8;
    }

    /**
     * Cosine of an angle, times 256.
     */
    static int cos(int angle) {
        // Dividing by 256.0 turns the 8.8 angle into degrees, and the +0.5 rounds half up. For
        // example, 60 degrees (15360) gives 0.5 * 256 = 128.
        return (int) Math.floor(Math.cos(Math.toRadians(angle / 256.0)) * 256 + 0.5);
    }

    /**
     * Sine of an angle, times 256.
     */
    static int sin(int angle) {
        return (int) Math.floor(Math.sin(Math.toRadians(angle / 256.0)) * 256 + 0.5);
    }

    /**
     * Direction of the vector (dx, dy), from 0 up to but not including 360 degrees.
     */
    static int angleOf(int dx, int dy) {
        int ax = abs(dx);
        int ay = abs(dy);
        // CLDC has no atan: halve [0, 90 degrees] down to the largest angle whose tangent is at
        // most ay / ax
        int low = 0;
        int high = 90 << 8;
        while (low < high) {
            // The midpoint rounds up, so that low always moves when the test passes. Rounding down
            // would loop forever once high == low + 1.
            int mid = (low + high + 1) >> 1;
            // With ax == 0 the product is 0, so the search climbs to 90 degrees. The zero vector
            // (0, 0) therefore gives 90 degrees.
            if (Math.tan(Math.toRadians(mid / 256.0)) * ax <= ay) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        int angle = low;
        if (dx < 0) {
            // Mirrors the first-quadrant angle into the second quadrant when x points left.
            angle = (180 << 8) - angle;
        }
        if (dy < 0) {
            // Mirrors below the x axis. The modulo maps 360 degrees back to 0. For (-1, -1): 45,
            // then 180 - 45 = 135, then 360 - 135 = 225 degrees (57600).
            angle = ((360 << 8) - angle) % (360 << 8);
        }
        return angle;
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    private static final Random generator = new Random();

    /**
     * A random value from min up to but not including max.
     */
    static int random(int min, int max) {
        // max must exceed min, because Random.nextInt throws for a bound of 0 or less.
        return min + generator.nextInt(max - min);
    }

    static int randomUpTo(int n) {
        return random(0, n);
    }

    // t of a Bezier curve runs from 0 to unit; unit is also one pixel in fixed point
    static final int unit = 256;

    // The point bezier found
    static int resultX;
    static int resultY;

    /**
     * The point at t (0 to unit) of the quadratic Bezier curve from (x0, y0) to (x1, y1) with the
     * control point (cx, cy).
     */
    static void bezier(int x0, int y0, int cx, int cy, int x1, int y1, int t) {
        // Longs keep the weights from overflowing: unit squared is 65536, and that multiplies the
        // coordinates.
        long s = unit - t;
        long square = (long) unit * unit;
        // At t = 128 the weights are 16384, 32768 and 16384 out of 65536, so the point is x0/4 +
        // cx/2 + x1/4. The division truncates toward zero.
        resultX = (int) ((s * s * x0 + 2 * s * t * cx + (long) t * t * x1) / square);
        resultY = (int) ((s * s * y0 + 2 * s * t * cy + (long) t * t * y1) / square);
    }

    // The points lineRectCrossings found: [i][0] = x, [i][1] = y
    static int[][] crossingPoints = new int[2][2];

    /**
     * Where the line through (x0, y0) and (x1, y1) enters and leaves the rectangle (rx, ry, rw, rh),
     * in the direction from (x0, y0) to (x1, y1). Returns the number of points found: 2, or 0 if the
     * line misses the rectangle.
     */
    static int lineRectCrossings(int x0, int y0, int x1, int y1, int rx, int ry, int rw, int rh) {
        // Doubles keep the fractional line parameter. Parameter 0 is (x0, y0) and 1 is (x1, y1);
        // values outside 0..1 still count, since this is a line, not a segment.
        double dx = x1 - x0;
        double dy = y1 - y0;
        if (dx == 0 && dy == 0) {
            return 0;
        }
        double enter = Double.NEGATIVE_INFINITY;
        double leave = Double.POSITIVE_INFINITY;
        if (dx != 0) {
            // Parameters where the line meets the left and right edges; their order depends on the
            // sign of dx.
            double a = (rx - x0) / dx;
            double b = (rx + rw - x0) / dx;
            enter = Math.max(enter, Math.min(a, b));
            leave = Math.min(leave, Math.max(a, b));
        } else if (x0 < rx || x0 > rx + rw) {
            return 0;
        }
        if (dy != 0) {
            double a = (ry - y0) / dy;
            double b = (ry + rh - y0) / dy;
            enter = Math.max(enter, Math.min(a, b));
            leave = Math.min(leave, Math.max(a, b));
        } else if (y0 < ry || y0 > ry + rh) {
            return 0;
        }
        // The entry into one axis's span comes after the exit from the other, so the line misses
        // the rectangle.
        if (enter > leave) {
            return 0;
        }
        // Rounded half up. Example: from (0, 5) to (10, 5) through (2, 0, 4, 10) gives enter 0.2
        // and leave 0.6, so the points are (2, 5) and (6, 5).
        crossingPoints[0][0] = x0 + (int) Math.floor(dx * enter + 0.5);
        crossingPoints[0][1] = y0 + (int) Math.floor(dy * enter + 0.5);
        crossingPoints[1][0] = x0 + (int) Math.floor(dx * leave + 0.5);
        crossingPoints[1][1] = y0 + (int) Math.floor(dy * leave + 0.5);
        return 2;
    }

    // True while the sound is off
    static boolean muted;

    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    // The ARGB colour of the next translucent fill, and one row of it
    private static int alphaMask;
    static void setAlphaMask(int argb) {
        alphaMask = argb;
    }

    /**
     * Fills a rectangle with the colour of setAlphaMask, blending its alpha.
     */
    static void fillGraphicsRect(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // A new pixel array of w * h ints is made on every call.
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = alphaMask;
        }
        // An ARGB image keeps the alpha when drawn
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    // The draw effect begun and not yet ended, 0 for none
    static int effect;

    static void beginEffect(int id) {
        effect = id;
    }

    static void endEffect(int id) {
        // Only the matching id ends the effect; ending any other id leaves it set.
        if (effect == id) {
            effect = 0;
        }
    }

    static void pause() {
        // Sounds are stopped before the engine pauses.
        SoundPlayer.stopAll();
        GloftCOWB.engine.pause();
    }

    static void shutdown() {
        SoundPlayer.stopAll();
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
            // Offsets count from the start of the data, so the last offset is the data length.
            packData = new byte[packOffsets[count]];
            in.readFully(packData);
            in.close();
        } catch (IOException e) {
            // After a failed read the pack is empty, and every readEntry then throws out of range.
            packOffsets = new int[1];
            packData = new byte[0];
        }
    }

    /**
     * The bytes of entry i of the open pack.
     */
    static byte[] readEntry(int i) {
        // Entry i lies between offsets i and i + 1. A pack must be open, because closeArchive
        // nulls both arrays.
        byte[] entry = new byte[packOffsets[i + 1] - packOffsets[i]];
        System.arraycopy(packData, packOffsets[i], entry, 0, entry.length);
        return entry;
    }

    static void closeArchive() {
        packOffsets = null;
        packData = null;
    }
}
