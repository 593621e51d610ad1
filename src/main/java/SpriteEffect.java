import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * An animation playing on a sprite sheet at a screen position.
 */
final class SpriteEffect {
    private Controller sheet;
    private int x;
    private int y;

    // Animation id (-1: none), frame index, ms shown of that frame, plays left (-1: forever)
    private int anim = -1;
    private int frame;
    private int time;
    private int loops;
    private boolean finished;

    // Bit0 mirrors X, bit1 flips Y
    public int transform;

    // Draw scale in percent (-1: off) and palette (-1: the sheet's)
    private int scale = -1;
    private int palette = -1;

    SpriteEffect(Controller sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    Controller getSheet() {
        return sheet;
    }

    /**
     * Uses another sheet; the next play starts afresh.
     */
    void setSheet(Controller sheet) {
        this.sheet = sheet;
        // With anim at -1, the next play of any id, even the old one, starts afresh.
        anim = -1;
    }

    /**
     * Plays an animation loops times (-1: forever); -1 as the id hides it. Playing the animation
     * that is already set changes nothing.
     */
    void play(int anim, int loops) {
        playSequence(anim, loops, false);
    }

    /**
     * Plays an animation forever.
     */
    void setAnimation(int anim) {
        play(anim, -1);
    }

    /**
     * Plays an animation; with restart, from its start even when it is already set.
     */
    void playSequence(int anim, int loops, boolean restart) {
        // Calling this every frame with the same id does not restart the animation.
        if (anim == this.anim && !restart) {
            return;
        }
        this.anim = anim;
        this.loops = loops;
        frame = 0;
        time = 0;
        finished = false;
    }

    int getAnimationId() {
        return anim;
    }

    int getFrame() {
        return frame;
    }

    /**
     * Sheet frame of the current frame, -1 without an animation.
     */
    int getImageIndex() {
        if (sheet == null || anim < 0) {
            return -1;
        }
        return sheet.getFrameId(anim, frame);
    }

    void setFrame(int frame) {
        this.frame = frame;
        time = 0;
        finished = false;
    }

    int getFrameCount() {
        if (sheet == null || anim < 0) {
            return 0;
        }
        return sheet.getFrameCount(anim);
    }

    /**
     * Length of one play of the animation, in frames of the frame loop.
     */
    int getDuration() {
        int total = 0;
        for (int i = getFrameCount() - 1; i >= 0; i--) {
            // Adds frameDuration, the frame-loop count, not the millisecond frameTime that advance
            // uses.
            total += sheet.frameDuration(anim, i);
        }
        return total;
    }

    /**
     * True once a finite play has shown its last frame; that frame stays.
     */
    boolean isFinished() {
        return finished;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setScale(int percent) {
        scale = percent;
    }

    void setPalette(int pal) {
        palette = pal;
    }

    /**
     * Draws the current frame on MathUtil.graphics.
     */
    void draw() {
        if (sheet == null || anim < 0) {
            return;
        }
        // Scale 0 or -1 draws at 100 percent.
        sheet.drawFrame(MathUtil.graphics, anim, frame, x, y, transform, scale > 0 ? scale : 100,
                palette >= 0 ? palette : sheet.palette);
    }

    /**
     * Draws, then advances by the frame time.
     */
    void update() {
        draw();
        advance();
    }

    void advance() {
        advance(MathUtil.frameDelta);
    }

    /**
     * Moves on by dt ms.
     */
    void advance(int dt) {
        if (sheet == null || anim < 0 || finished) {
            return;
        }
        time += dt;
        int d;
        // Catches up several frames when dt spans them, and carries the remainder so timing does
        // not drift. With 100 ms frames, dt 250 moves two frames and leaves time at 50.
        while (time >= (d = sheet.frameTime(anim, frame))) {
            if (frame + 1 < sheet.getFrameCount(anim)) {
                frame++;
            } else if (loops < 0 || loops > 1) {
                if (loops > 0) {
                    loops--;
                }
                frame = 0;
            } else {
                // time is left as it is, and the last frame stays shown.
                finished = true;
                return;
            }
            time -= d;
        }
    }

    // ---- Tile layers ----

    // Tile size in pixels
    private static final int TILE = 20;

    // Layers 1 to 4 of the level (slot 0 is the sprites' plane): size in tiles, tile ids (255 =
    // empty) and flip bits (bit 0 X, bit 1 Y) per cell, row by row, and scroll speed in percent
    // of the camera's
    private static int[] layerCols = new int[5];
    private static int[] layerRows = new int[5];
    private static byte[][] layerTiles = new byte[5][];
    private static byte[][] layerFlags = new byte[5][];
    private static int[] layerSpeed = {100, 100, 100, 100, 100};

    /**
     * Sets a layer of the level (Game.loadLevel).
     */
    static void setLayer(int layer, int cols, int rows, byte[] tiles, byte[] flags, int speed) {
        layerCols[layer] = cols;
        layerRows[layer] = rows;
        layerTiles[layer] = tiles;
        layerFlags[layer] = flags;
        layerSpeed[layer] = speed;
    }

    static int tileCols(int layer) {
        return layerCols[layer];
    }

    static int tileRows(int layer) {
        return layerRows[layer];
    }

    /**
     * Tile id of a cell; 255 (empty) outside the layer.
     */
    static int tileAt(int layer, int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= layerCols[layer] || ty >= layerRows[layer]) {
            return 255;
        }
        // Bytes are signed, so the mask reads a stored 255 as 255 rather than -1.
        return layerTiles[layer][ty * layerCols[layer] + tx] & 0xff;
    }

    static int tileFlags(int layer, int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= layerCols[layer] || ty >= layerRows[layer]) {
            return 0;
        }
        return layerFlags[layer][ty * layerCols[layer] + tx] & 0xff;
    }

    /**
     * Scroll of a layer in pixels; layer 1 (and the sprites' plane 0) scroll with the camera.
     */
    static int getScrollX(int layer) {
        // Integer division truncates toward zero: camera 101 at speed 50 scrolls 50.
        return Game.cameraX * layerSpeed[layer] / 100;
    }

    static int getScrollY(int layer) {
        return Game.cameraY * layerSpeed[layer] / 100;
    }

    /**
     * Width of a layer in pixels: the period of a layer that repeats sideways.
     */
    static int layerWidth(int layer) {
        return layerCols[layer] * TILE;
    }

    /**
     * Draws the part of a layer on screen with the tile frames of sheet 1. A layer repeats
     * sideways. A flipped tile is anchored one tile further on each flipped axis.
     */
    static void drawLayer(Graphics g, int layer) {
        Controller tiles = Game.sheets[1];
        int cols = layerCols[layer];
        if (tiles == null || cols == 0) {
            return;
        }
        int scrollX = getScrollX(layer);
        int scrollY = getScrollY(layer);
        // Floor division, so negative scroll picks the tile to the left: -5 gives (-5 - 19) / 20 =
        // -1, where -5 / 20 would give 0.
        int firstX = scrollX >= 0 ? scrollX / TILE : (scrollX - TILE + 1) / TILE;
        int firstY = scrollY >= 0 ? scrollY / TILE : (scrollY - TILE + 1) / TILE;
        int lastX = (scrollX + Game.SCREEN_WIDTH - 1) / TILE;
        int lastY = (scrollY + Game.SCREEN_HEIGHT - 1) / TILE;
        // Rows do not repeat: drawing starts at row 0 and stops at the last row.
        for (int ty = MathUtil.max(firstY, 0); ty <= lastY && ty < layerRows[layer]; ty++) {
            for (int tx = firstX; tx <= lastX; tx++) {
                // Wraps tx into 0..cols-1 even when it is negative: with cols 10, tx -1 gives 9.
                int cell = ty * cols + (tx % cols + cols) % cols;
                int id = layerTiles[layer][cell] & 0xff;
                if (id == 255) {
                    continue;
                }
                int flags = layerFlags[layer][cell] & 0xff;
                int x = tx * TILE - scrollX;
                int y = ty * TILE - scrollY;
                if ((flags & 1) != 0) {
                    x += TILE;
                }
                if ((flags & 2) != 0) {
                    y += TILE;
                }
                tiles.drawImage(g, id, x, y, flags);
            }
        }
    }

    /**
     * Draws a sheet frame at a world position in pixels, scrolled like the layer (0: the sprites'
     * plane).
     */
    static void render(int layer, Controller sheet, int frameId, int worldX, int worldY, int flags) {
        sheet.drawImage(MathUtil.graphics, frameId, worldX - getScrollX(layer), worldY - getScrollY(layer), flags);
    }

    // ---- Sound mixer (SoundPlayer's channels) ----
    // MMAPI's Player is written out in full: the game has a class Player

    // Sound data, length in ms and looping of each sound id
    private static byte[][] soundData = new byte[0][];
    private static int[] soundLength = new int[0];
    private static boolean[] soundLoops = new boolean[0];

    // Channel 0 plays sounds 0-8, channels 1 and 2 the others: the player, the sound id (-1 none)
    // and the time it started
    private static final int CHANNELS = 3;
    private static javax.microedition.media.Player[] channelPlayers =
        new javax.microedition.media.Player[CHANNELS];
    private static int[] channelSound = {-1, -1, -1};
    private static long[] channelStart = new long[CHANNELS];

    /**
     * Sizes the tables for n sound ids.
     */
    static void allocSounds(int n) {
        soundData = new byte[n][];
        soundLength = new int[n];
        soundLoops = new boolean[n];
    }

    static boolean hasSound(int id) {
        return soundData[id] != null;
    }

    /**
     * Loads entry id of pack as sound id.
     */
    static void loadSample(String pack, int id) {
        MathUtil.openArchive(pack);
        // The entry index is the sound id. This replaces whatever pack MathUtil had open, and
        // closes it.
        soundData[id] = MathUtil.readEntry(id);
        MathUtil.closeArchive();
    }

    /**
     * Sets the length of sound id, in ms.
     */
    static void setSoundLength(int id, int ms) {
        soundLength[id] = ms;
    }

    /**
     * Takes data from offset on as sound id, which plays in a loop when asked (the music).
     */
    static void startSample(byte[] data, int offset, int id, boolean loop) {
        soundLoops[id] = loop;
        if (offset == 0) {
            // With offset 0 the array itself is kept, not a copy.
            soundData[id] = data;
        } else {
            byte[] copy = new byte[data.length - offset];
            System.arraycopy(data, offset, copy, 0, copy.length);
            soundData[id] = copy;
        }
    }

    /**
     * Plays sound id on channel, once or in a loop, at volume percent of master percent; a sound
     * that cannot be played leaves the channel free. The priority is SoundPlayer's to weigh, not
     * used here.
     */
    static void play(int channel, int id, int volume, int master, int priority) {
        // The old sound stops even when the new id has no data.
        releaseChannel(channel);
        byte[] data = soundData[id];
        if (data == null) {
            return;
        }
        try {
            javax.microedition.media.Player p =
                Manager.createPlayer(new ByteArrayInputStream(data), contentType(data));
            p.realize();
            p.prefetch();
            // In MMAPI a loop count of -1 repeats without end.
            p.setLoopCount(soundLoops[id] ? -1 : 1);
            // Stored first, because setVolume finds the player through channelPlayers.
            channelPlayers[channel] = p;
            // The two percentages multiply: volume 80 at master 50 gives 40.
            setVolume(channel, volume * master / 100);
            channelSound[channel] = id;
            // isChannelActive measures the known length from this time.
            channelStart[channel] = System.currentTimeMillis();
            p.start();
        } catch (Exception e) {
            releaseChannel(channel);
        }
    }

    // The media type, from the first bytes
    private static String contentType(byte[] data) {
        // Chosen by magic bytes; anything not recognised is taken as WAV.
        if (data.length >= 4 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd') {
            return "audio/midi";
        }
        if (data.length >= 5 && data[0] == '#' && data[1] == '!' && data[2] == 'A' && data[3] == 'M' && data[4] == 'R') {
            return "audio/amr";
        }
        // Matches an ID3 tag or an MPEG frame sync: 0xFF followed by the top three bits set.
        if (data.length >= 3 && (data[0] == 'I' && data[1] == 'D' && data[2] == '3' || (data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0)) {
            return "audio/mpeg";
        }
        return "audio/x-wav";
    }

    /**
     * A sound plays on channel: its player runs and, where the length is known, it has not run
     * longer than that (some players never report the end).
     */
    static boolean isChannelActive(int channel) {
        javax.microedition.media.Player p = channelPlayers[channel];
        if (p == null || p.getState() != javax.microedition.media.Player.STARTED) {
            return false;
        }
        int length = soundLength[channelSound[channel]];
        // A length of 0 leaves the answer to the player's state alone.
        return length <= 0 || System.currentTimeMillis() - channelStart[channel] < length;
    }

    /**
     * Sets the volume of the sound on channel, in percent.
     */
    static void setVolume(int channel, int volume) {
        javax.microedition.media.Player p = channelPlayers[channel];
        VolumeControl vc = p == null ? null : (VolumeControl) p.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(volume);
        }
    }

    /**
     * The sound id on channel, -1 when none.
     */
    static int currentSound(int channel) {
        return channelSound[channel];
    }

    /**
     * Stops channel and frees its player.
     */
    static void releaseChannel(int channel) {
        javax.microedition.media.Player p = channelPlayers[channel];
        // The slots are cleared first, so the channel reads free whatever stop does.
        channelPlayers[channel] = null;
        channelSound[channel] = -1;
        if (p != null) {
            try {
                // Failures of stop are ignored, so that deallocate and close still run.
                p.stop();
            } catch (Exception e) {
            }
            p.deallocate();
            p.close();
        }
    }

    static void clearSample(int id) {
        soundData[id] = null;
    }
}
