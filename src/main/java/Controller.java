import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames, the animations made of them, collision rectangles and line segments per
 * frame, palettes. It is also a font: text is measured and drawn with MIDP's Font in the colour of
 * the current palette.
 *
 * A frame is drawn as a box of its size: frames[i] = {x, y, w, h} relative to the anchor.
 * Flags: bit0 mirrors X, bit1 flips Y.
 */
final class Controller {
    // Per-frame data {x, y, w, h}, read at draw time
    public int[][] frames;
    public int frameCount;

    // First anim-frame of each animation
    public int[] animStart;
    // Frames in each animation
    private int[] animLength;

    // Per anim-frame: frame id, duration (ms), x and y offset (px)
    private int[] frameIds;
    private int[] durations;
    private int[] offsetX;
    private int[] offsetY;

    // Per frame: collision rectangles and line segments, 4 ints each
    private int[][] rects;
    private int[][] segments;

    // RGB and alpha of each palette
    private int[] colours;
    private int[] alphas;
    int palette;

    private static Font font;

    /**
     * Reads the sheet pack: entry 0 the palettes (int RGB each), 1 the frames (short x, y, w, h
     * each), 2 the collision rectangles and 3 the line segments (per frame: short n, then n times
     * 4 shorts), 4 the animations (short first anim-frame, frame count each), 5 the anim-frames
     * (short frame id, duration, x offset, y offset each).
     */
    Controller(String name) throws IOException {
        MathUtil.openArchive(name);
        DataInputStream in = entry(0);
        // The entry holds only 4-byte RGB ints, so its byte size gives the palette count. Every
        // palette starts opaque (255), so draw fills plainly until setAlpha lowers one.
        colours = new int[in.available() / 4];
        alphas = new int[colours.length];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = in.readInt();
            alphas[i] = 255;
        }
        in = entry(1);
        // Each frame is 4 shorts, 8 bytes. frameCount also sizes rects and segments, so entries 2
        // and 3 must hold exactly one record per frame, in frame order.
        frameCount = in.available() / 8;
        frames = new int[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            frames[i] = readShorts(in, 4);
        }
        in = entry(2);
        rects = new int[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // The leading short is the rectangle count n, and 4 * n shorts follow it. For example,
            // n = 2 reads 8 shorts. With n = 0 the array is empty and getRectCount gives 0.
            rects[i] = readShorts(in, 4 * in.readShort());
        }
        in = entry(3);
        segments = new int[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            segments[i] = readShorts(in, 4 * in.readShort());
        }
        in = entry(4);
        int n = in.available() / 4;
        animStart = new int[n];
        animLength = new int[n];
        for (int i = 0; i < n; i++) {
            animStart[i] = in.readShort();
            animLength[i] = in.readShort();
        }
        in = entry(5);
        n = in.available() / 8;
        frameIds = new int[n];
        durations = new int[n];
        offsetX = new int[n];
        offsetY = new int[n];
        for (int i = 0; i < n; i++) {
            frameIds[i] = in.readShort();
            durations[i] = in.readShort();
            offsetX[i] = in.readShort();
            offsetY[i] = in.readShort();
        }
        // Every entry is read before this point, because entry() reads from the archive that is
        // open.
        MathUtil.closeArchive();
    }

    private static DataInputStream entry(int i) {
        return new DataInputStream(new ByteArrayInputStream(MathUtil.readEntry(i)));
    }

    private static int[] readShorts(DataInputStream in, int n) throws IOException {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * Frames in an animation.
     */
    int getFrameCount(int anim) {
        return animLength[anim];
    }

    /**
     * X offset in px of anim-frame pf (animStart[anim] + frame).
     */
    int getOffsetX(int pf) {
        return offsetX[pf];
    }

    int getOffsetY(int pf) {
        return offsetY[pf];
    }

    /**
     * How long a frame of an animation shows, in ms (the unit of MathUtil.frameDelta).
     */
    int frameTime(int anim, int frame) {
        return durations[animStart[anim] + frame];
    }

    /**
     * The same in ticks of the frame loop, the unit of the callers that count ticks; at least one.
     */
    int frameDuration(int anim, int frame) {
        // Rounds to the nearest tick. With FRAME_TIME 66, 100 ms gives (100 + 33) / 66 = 2 ticks.
        // 20 ms gives 0, which is raised to 1 so a frame always shows.
        return MathUtil.max(1, (frameTime(anim, frame) + Game.FRAME_TIME / 2) / Game.FRAME_TIME);
    }

    /**
     * The sheet frame shown by a frame of an animation.
     */
    int getFrameId(int anim, int frame) {
        return frameIds[animStart[anim] + frame];
    }

    int getRectCount(int frameId) {
        return rects[frameId].length / 4;
    }

    /**
     * Collision rectangle idx of a frame of an animation: out = {x, y, w, h} relative to the
     * frame's anchor, mirrored by flags bit0 and flipped by bit1.
     */
    void getRect(int anim, int frame, int idx, int[] out, int flags) {
        int[] r = rects[getFrameId(anim, frame)];
        idx *= 4;
        // Mirroring maps x to -(x + w), so the box covers the mirror image about the anchor. For
        // example, x = 2, w = 10 becomes x = -12, spanning -12 to -2.
        out[0] = (flags & 1) != 0 ? -r[idx] - r[idx + 2] : r[idx];
        out[1] = (flags & 2) != 0 ? -r[idx + 1] - r[idx + 3] : r[idx + 1];
        out[2] = r[idx + 2];
        out[3] = r[idx + 3];
    }

    /**
     * Box of a frame of an animation, its offset included: out = {x0, y0, x1, y1} relative to
     * (x, y), mirrored by flags bit0 and flipped by bit1.
     */
    void getBounds(int[] out, int anim, int frame, int x, int y, int flags) {
        int pf = animStart[anim] + frame;
        int[] f = frames[frameIds[pf]];
        // The offset is added before mirroring, so it flips with the box. This matches drawFrame,
        // which negates the offset, and draw, which mirrors the box.
        int x0 = offsetX[pf] + f[0];
        int y0 = offsetY[pf] + f[1];
        if ((flags & 1) != 0) {
            x0 = -x0 - f[2];
        }
        if ((flags & 2) != 0) {
            y0 = -y0 - f[3];
        }
        out[0] = x + x0;
        out[1] = y + y0;
        out[2] = x + x0 + f[2];
        out[3] = y + y0 + f[3];
    }

    /**
     * Whether a frame has line segment idx (-1: any).
     */
    boolean hasSegment(int frameId, int idx) {
        // With idx < 0 any segment counts. Otherwise segment idx needs more than idx * 4 ints: idx
        // = 1 needs at least 8.
        return segments[frameId].length > (idx < 0 ? 0 : idx * 4);
    }

    /**
     * The line segments of a frame, 4 ints each (x0, y0, x1, y1).
     */
    int[] getSegments(int frameId) {
        return segments[frameId];
    }

    void setPalette(int pal) {
        palette = pal;
    }

    /**
     * Alpha (0..255) a palette draws with.
     */
    void setAlpha(int pal, int alpha) {
        alphas[pal] = alpha;
    }

    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        drawFrame(g, anim, frame, x, y, flags, 100, palette);
    }

    /**
     * Draws a frame of an animation at its offset, scaled in percent about the anchor (x, y).
     */
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int scale, int pal) {
        int pf = animStart[anim] + frame;
        int dx = (flags & 1) != 0 ? -offsetX[pf] : offsetX[pf];
        int dy = (flags & 2) != 0 ? -offsetY[pf] : offsetY[pf];
        // The offset is scaled with the frame so the frame keeps its place relative to the anchor.
        // At scale 50 an offset of 7 becomes 3, because integer division truncates.
        draw(g, frameIds[pf], x + dx * scale / 100, y + dy * scale / 100, flags, scale, pal);
    }

    /**
     * Draws a sheet frame with its anchor at (x, y).
     */
    void drawImage(Graphics g, int frameId, int x, int y, int flags) {
        draw(g, frameId, x, y, flags, 100, palette);
    }

    private void draw(Graphics g, int frameId, int x, int y, int flags, int scale, int pal) {
        int[] f = frames[frameId];
        int w = f[2] * scale / 100;
        int h = f[3] * scale / 100;
        x += (flags & 1) != 0 ? -f[0] * scale / 100 - w : f[0] * scale / 100;
        y += (flags & 2) != 0 ? -f[1] * scale / 100 - h : f[1] * scale / 100;
        // A palette out of range falls back to palette 0 rather than failing the draw.
        if (pal < 0 || pal >= colours.length) {
            pal = 0;
        }
        // An opaque palette is a plain fill. A translucent one builds a w * h ARGB image on every
        // draw, and is skipped for an empty box because createRGBImage rejects a width or height
        // below 1.
        if (alphas[pal] >= 255) {
            g.setColor(colours[pal]);
            g.fillRect(x, y, w, h);
        } else if (w > 0 && h > 0) {
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++) {
                // Alpha goes in the top byte, and only the low 24 bits of the colour are kept.
                argb[i] = alphas[pal] << 24 | colours[pal] & 0xffffff;
            }
            g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static Font font() {
        // The font is created once and shared by every sheet.
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return font;
    }

    /**
     * Whether text[i] starts an escape: a backslash and a digit, which take no width.
     */
    private static boolean isEscape(String text, int i, int end) {
        // The digit must lie before end, so a backslash at end - 1 is drawn as an ordinary
        // character.
        return text.charAt(i) == '\\' && i + 1 < end && Character.isDigit(text.charAt(i + 1));
    }

    /**
     * Wraps text to maxWidth px at spaces (a word wider than that is cut) and at '\n'. Returns
     * [0] = the line count n, [1 + i] = the index where line i starts, [1 + n] = text length.
     */
    short[] measureText(String text, int maxWidth, int unused) {
        int len = text.length();
        // Each line takes at least one character, so len + 2 slots always suffice: the count, up
        // to len starts, and the end mark.
        short[] starts = new short[len + 2];
        int n = 0;
        int start = 0;
        while (start < len) {
            starts[1 + n++] = (short) start;
            int end = start;
            int w = 0;
            int cut = -1;
            while (end < len && text.charAt(end) != '\n') {
                int step = isEscape(text, end, len) ? 2 : 1;
                int cw = step == 2 ? 0 : font().charWidth(text.charAt(end));
                if (text.charAt(end) == ' ') {
                    cut = end;
                }
                // The first character of a line is always taken, even when it is wider than
                // maxWidth. Without this a too-narrow width would loop forever.
                if (end > start && w + cw > maxWidth) {
                    break;
                }
                w += cw;
                end += step;
            }
            if (end < len && text.charAt(end) == '\n') {
                start = end + 1;
            } else if (end < len && cut > start) {
                start = cut + 1;
            } else {
                start = end;
            }
        }
        starts[0] = (short) n;
        // Line i ends where line i + 1 starts, so this end mark closes the last line. Empty text
        // gives {0, 0}.
        starts[1 + n] = (short) len;
        short[] lines = new short[n + 2];
        System.arraycopy(starts, 0, lines, 0, n + 2);
        return lines;
    }

    /**
     * Draws nLines of the lines measured by measureText, from firstLine on, as one block anchored
     * at (x, y) (Graphics anchors; VCENTER centres the block).
     */
    void drawText(Graphics g, String text, short[] lines, int x, int y, int firstLine, int nLines, int anchor) {
        if (firstLine + nLines > lines[0]) {
            nLines = lines[0] - firstLine;
        }
        int h = font().getHeight();
        // y is moved to the top of the whole block, and every line is then drawn TOP-anchored
        // below it.
        y = blockTop(y, nLines * h, anchor);
        for (int i = 0; i < nLines; i++) {
            drawLine(g, text, lines[1 + firstLine + i], lines[2 + firstLine + i], x, y + i * h, anchor);
        }
    }

    /**
     * Draws text on one line anchored at (x, y).
     */
    void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawLine(g, text, 0, text.length(), x, blockTop(y, font().getHeight(), anchor), anchor);
    }

    private static int blockTop(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        // BASELINE is treated like BOTTOM: the block is placed entirely above y.
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - h;
        }
        return y;
    }

    /**
     * Draws text[start..end) without its escapes and trailing spaces and line breaks.
     */
    private void drawLine(Graphics g, String text, int start, int end, int x, int y, int anchor) {
        StringBuffer line = new StringBuffer();
        // The digit of an escape picks the palette of the text after it, on this line and the next
        int pal = palette;
        // Scanning starts at 0, not at start, so an escape on an earlier line still sets the
        // colour here. Only characters from start on are drawn.
        for (int i = 0; i < end; i++) {
            if (isEscape(text, i, end)) {
                // A digit outside the palette range falls back to palette 0 at setColor below.
                pal = text.charAt(++i) - '0';
            } else if (i >= start) {
                line.append(text.charAt(i));
            }
        }
        int n = line.length();
        while (n > 0 && (line.charAt(n - 1) == ' ' || line.charAt(n - 1) == '\n')) {
            n--;
        }
        line.setLength(n);
        g.setColor(colours[pal < 0 || pal >= colours.length ? 0 : pal]);
        g.setFont(font());
        // The vertical anchor bits are replaced by TOP, because blockTop has already placed y.
        // Only the horizontal bits pass through.
        g.drawString(line.toString(), x, y, Graphics.TOP | anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
    }

    // Look variant of the sheet (-1: none), set for a sprite type before it is drawn
    int variant = -1;

    /**
     * Sets the look variant (-1: none). The placeholder frames have a single look, so drawing
     * does not read it.
     */
    void setVariant(int v) {
        variant = v;
    }

    /**
     * Ends a faded draw: palette pal (lowered by Game.fade) draws opaque again.
     */
    void resetAlpha(int pal, int unused) {
        alphas[pal] = 255;
    }
}
