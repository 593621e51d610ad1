import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

public class GameStartTest {
    /** Starts the MIDlet in MicroEmulator, as the README's command does. */
    static void startGame() {
        // The MIDlet runs once per JVM; every test class shares this engine and its static state.
        if (GloftCOWB.engine == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GloftCOWB"});
        }
    }

    static void waitFrames(int n) throws InterruptedException {
        int start = MathUtil.frameCount;
        // Gives up after at most 100 sleeps of 50 ms, about 5 s, without failing, so callers
        // assert on the frame count themselves.
        for (int i = 0; i < 100 && MathUtil.frameCount - start < n; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Level 0 loaded anew and started, and played until its start scene (a bubble over the player,
     * which keeps the doors shut and the HUD hidden) is over; then the frame loop stays paused
     * until play.
     */
    static void restartLevel() throws Exception {
        startGame();
        waitFrames(1);
        // Paused before the reload so no frame runs on a half-loaded level.
        GloftCOWB.engine.pause();
        Game.resetLevel();
        Game.loadLevel(0);
        Game.startLevel();
        // Cleared so the loop stays paused until play() resumes it.
        Game.resumePending = false;
        // At most 40 rounds of 2 frames while the start scene plays.
        for (int i = 0; i < 40 && Game.currentScene.isPlaying(); i++) {
            play(2);
        }
    }

    static void play(int frames) throws Exception {
        GloftCOWB.engine.resume();
        waitFrames(frames);
        GloftCOWB.engine.pause();
    }

    @Test
    public void startRunsFramesOnTheCurrentCanvasAndPauseStopsThem() throws Exception {
        startGame();
        waitFrames(3);
        assertSame(GloftCOWB.engine, Display.getDisplay(GloftCOWB.instance).getCurrent());
        assertTrue(MathUtil.frameCount >= 3);
        assertNotNull(MathUtil.graphics);
        // The level's start scene shows its bubble over the player
        assertTrue(Game.currentScene.isPlaying());
        assertNotNull(Game.activeDialog);

        // After pauseApp, 300 ms must pass without a single frame.
        GloftCOWB.instance.pauseApp();
        int paused = MathUtil.frameCount;
        Thread.sleep(300);
        assertEquals(paused, MathUtil.frameCount);

        GloftCOWB.instance.startApp();
        waitFrames(2);
        assertTrue(MathUtil.frameCount > paused);
    }
}
