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
}
