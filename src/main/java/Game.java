import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: the game's full-screen 240x320 canvas with the frame loop on its own thread.
 */
public final class Game extends Canvas implements Runnable {
    static final int SCREEN_WIDTH = 240;
    static final int SCREEN_HEIGHT = 320;

    // Time one frame should take, in ms
    static final int FRAME_TIME = 66;

    private final MIDlet midlet;
    private final Display display;

    // The frame loop runs while this is the current thread
    private Thread loop;

    // Key bits held now, and bits pressed since the last frame (bit layout: see keyBit)
    static int keysHeld;
    static int keysPressed;
    private static int keysLatched;

    // The sprite sheets by slot; a slot without a data file stays null
    static Controller[] sheets = new Controller[38];

    public Game(MIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
    }

    /**
     * Runs once, on the first start.
     */
    public final void init() {
        setFullScreenMode(true);
        // Sheet i is the pack "/s" + i
        for (int i = 0; i < sheets.length; i++) {
            InputStream in = MathUtil.openStream("/s" + i);
            if (in != null) {
                try {
                    in.close();
                    sheets[i] = new Controller("/s" + i);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Makes the canvas current and starts the frame loop, on every start.
     */
    public final void resume() {
        display.setCurrent(this);
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * Stops the frame loop; resume starts it again.
     */
    final void pause() {
        Thread t = loop;
        loop = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Ends the frame loop and leaves the MIDlet.
     */
    final void shutdown() {
        pause();
        midlet.notifyDestroyed();
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            MathUtil.frameDelta = (int) Math.min(now - last, 4 * FRAME_TIME);
            last = now;
            MathUtil.frameCount++;
            keysPressed = keysLatched;
            keysLatched = 0;
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            if (spent < FRAME_TIME) {
                try {
                    Thread.sleep(FRAME_TIME - spent);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected final void paint(Graphics g) {
        MathUtil.graphics = g;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Bit of a key in the key state: bit0 to bit9 are the keys 0 to 9, bit10 UP, bit11 DOWN,
     * bit12 LEFT, bit13 RIGHT, bit14 FIRE, bit16 '*', bit17 left soft key, bit18 '#', bit19 right
     * soft key.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 1 << 16;
            case -6:
                return 1 << 17;
            case KEY_POUND:
                return 1 << 18;
            case -7:
                return 1 << 19;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1 << 10;
            case DOWN:
                return 1 << 11;
            case LEFT:
                return 1 << 12;
            case RIGHT:
                return 1 << 13;
            case FIRE:
                return 1 << 14;
        }
        return 0;
    }

    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysHeld |= bit;
        keysLatched |= bit;
    }

    protected final void keyReleased(int keyCode) {
        keysHeld &= ~keyBit(keyCode);
    }
}
