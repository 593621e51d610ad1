import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The scripts of /4 as the level starts them: the cutscene of trigger 101 with its panel, the key
 * trigger 32, and ids that no script has.
 */
public class ScriptTest {
    @Before
    public void restartLevel() throws Exception {
        GameStartTest.restartLevel();
    }

    /**
     * One update with the key held lets the game see the press; the remaining frames run after
     * release.
     */
    private static void press(int key, int frames) throws Exception {
        GloftCOWB.engine.keyPressed(key);
        GameStartTest.play(1);
        GloftCOWB.engine.keyReleased(key);
        GameStartTest.play(frames);
    }

    /**
     * Returns the lowest-index sprite of that type, or null when none is left. Empty slots are
     * skipped.
     */
    private static Sprite first(int type) {
        for (int i = 0; i < Game.objectCount; i++) {
            if (Game.objects[i] != null && Game.objects[i].type == type) {
                return Game.objects[i];
            }
        }
        return null;
    }

    /**
     * dx is in whole pixels and positions are 8.8 fixed point, so -40 becomes -10240. The camera
     * is updated at once so the next frame starts from the new view.
     */
    private static void placePlayer(Sprite at, int dx) {
        Game.player.posX = at.posX + (dx << 8);
        Game.player.posY = at.posY;
        Game.updateCamera(1);
    }

    @Test
    public void aPanelStepsThroughItsLabelsWithTheKeyAndClosesAfterTheLast() throws Exception {
        // 40 px to the left of the cutscene trigger.
        placePlayer(first(101), -40);
        GameStartTest.play(10);
        assertTrue(Game.isPaused());
        assertFalse(Game.player.canTarget());
        int fire = GloftCOWB.engine.getKeyCode(Canvas.FIRE);
        // Four labels: the first three keys step, the fourth closes the panel
        Image img = Image.createImage(240, 320);
        int[] open = new int[1];
        int[] px = new int[1];
        for (int i = 0; i < 3; i++) {
            // The first two presses wait 14 frames. The third waits only 2, so the paint reads the
            // panel just after it hands the label back.
            press(fire, i < 2 ? 14 : 2);
            assertTrue(Game.isPaused());
            GloftCOWB.engine.paint(img.getGraphics());
            // Samples one pixel at (230, 50). The first read keeps the open panel; later reads
            // overwrite px, so it ends with the third.
            img.getRGB(i == 0 ? open : px, 0, 1, 230, 50, 1, 1);
        }
        // The lower panel hands the last label back to the top one, whose marker digit it shares:
        // the top panel switches its label in place and stays open
        assertEquals(open[0], px[0]);
        // 2 + 12 gives the same 14 frames before the last key as the other steps.
        GameStartTest.play(12);
        press(fire, 14);
        assertFalse(Game.isPaused());
        assertNull(Game.activeDialog);
    }

    @Test
    public void aTrigger101ScriptStartsAndEnds() throws Exception {
        // After a death, a level script seen once resumes: the cutscene skips its panel
        Game.resumeAllowed = true;
        // With resumeAllowed set, the restart after game over resumes scripts already seen.
        Game.onGameOver();
        GameStartTest.play(1);
        Sprite trigger = first(101);
        placePlayer(trigger, -40);
        GameStartTest.play(3);
        assertTrue(Game.isCutscene());
        assertTrue(Game.sequence.resumed);
        assertFalse(Game.isPaused());
        assertNull(first(101));
        GameStartTest.play(20);
        assertNull(Game.sequence);
    }

    @Test
    public void theKeyTriggerStartsAScriptThePlayerActsIn() throws Exception {
        // Removes the cutscene trigger, so only the key trigger's script can start.
        first(101).destroy();
        placePlayer(first(32), 0);
        // A raw key code, unlike fire, which goes through getKeyCode.
        press(Canvas.KEY_NUM5, 3);
        assertTrue(Game.sequence.isPlaying() && Game.sequence.active);
        assertFalse(Game.isCutscene());
        // A bubble over the player freezes nothing
        assertNotNull(Game.activeDialog);
        assertFalse(Game.isPaused());
        assertNull(first(32));
    }

    @Test
    public void anUnknownScriptIdIsRefused() throws Exception {
        assertEquals(-1, Options.scriptIndex(999));
        Sprite trigger = first(101);
        // The trigger's script id is in attributes[1].
        trigger.attributes[1] = 999;
        placePlayer(trigger, -40);
        GameStartTest.play(5);
        // The trigger stays and waits for a script; none runs
        assertSame(trigger, first(101));
        // A sequence object exists but plays nothing.
        assertFalse(Game.sequence.isPlaying());
        assertNull(Game.activeDialog);
    }
}
