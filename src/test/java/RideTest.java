import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The room east of level 0, played by keys: the cart pushed with the partner, the mounts the
 * level lets the player ride after the raft, the hook thrown at a grapple anchor, the input lock
 * on the mount ride and the loop of the east hall.
 */
public class RideTest {

    @Before
    public void restartLevel() throws Exception {
        GameStartTest.restartLevel();
    }

    // Puts the player west of the sprite with the level id, lets it stand up and holds a key
    private static void startAt(int id, int dx, int y) throws Exception {
        // dx is in pixels west of the sprite; a negative dx puts the player east of it.
        Game.player.posX = Game.findSprite(id).posX - (dx << 8);
        Game.player.posY = y << 8;
        Game.updateCamera(1);
        // Waits at most 40 frames for the player to stand (state 1).
        for (int i = 0; i < 20 && Game.player.state != 1; i++) {
            GameStartTest.play(2);
        }
    }

    /**
     * The key stays held for the given frames; the release comes while the loop is paused.
     */
    private static void press(int key, int frames) throws Exception {
        GloftCOWB.engine.keyPressed(key);
        GameStartTest.play(frames);
        GloftCOWB.engine.keyReleased(key);
    }

    @Test
    public void theCartIsPushedWithThePartnerInStepAndLetGoAtTheEnd() throws Exception {
        int right = GloftCOWB.engine.getKeyCode(Canvas.RIGHT);
        int left = GloftCOWB.engine.getKeyCode(Canvas.LEFT);
        Sprite cart = Game.findSprite(1036);
        startAt(1019, 30, 130);
        GloftCOWB.engine.keyPressed(right);
        for (int i = 0; i < 40 && Game.player.state != 73; i++) {
            GameStartTest.play(1);
        }
        assertSame(cart, Game.player.linkedActor);
        // 73 is the player's push state, and 48 is the partner's state while pushing with it.
        assertEquals(48, Game.partner.state);
        int x = cart.posX;
        for (int i = 0; i < 8; i++) {
            // Right has been held since the approach; it is let go first so that each press(right)
            // is a fresh press.
            GloftCOWB.engine.keyReleased(right);
            press(left, 1);
            press(right, 1);
        }
        assertTrue(cart.posX > x);
        // The cart moves with the player, at the same x.
        assertEquals(Game.player.posX, cart.posX);
        assertEquals(7, Game.partner.getAnimationId());
        for (int i = 0; i < 40 && Game.player.state == 73; i++) {
            GameStartTest.play(4);
        }
        GameStartTest.play(20);
        assertNull(Game.player.linkedActor);
        // After the push the cart is let go and back in state 1.
        assertEquals(1, cart.state);
    }

    @Test
    public void afterTheRaftATypeOneMountIsRiddenAndTheNextOneOffered() throws Exception {
        int right = GloftCOWB.engine.getKeyCode(Canvas.RIGHT);
        Sprite raft = Game.findSprite(1030);
        startAt(1030, 60, 290);
        // The level only becomes a vehicle level once the raft is boarded.
        assertFalse(Game.isVehicleLevel());
        GloftCOWB.engine.keyPressed(right);
        for (int i = 0; i < 30 && Game.player.linkedActor != raft; i++) {
            GameStartTest.play(1);
        }
        assertTrue(Game.isVehicleLevel());
        // Waits at most 240 frames, with right held, for state 60.
        for (int i = 0; i < 120 && Game.player.state != 60; i++) {
            GameStartTest.play(2);
        }
        GloftCOWB.engine.keyReleased(right);
        // The raft crossed the current (104 mode 3, x 5160), which set its speed to 4 px a tick
        assertEquals(4, Game.pushSpeed);
        assertSame(Game.findSprite(1011), Game.player.linkedActor);
        Sprite next = Game.findSprite(1012);
        for (int i = 0; i < 20 && Game.player.nearbyMount != next; i++) {
            GameStartTest.play(2);
        }
        assertSame(next, Game.player.nearbyMount);
        // KEY_NUM0 is a key code itself, not a game action, so it needs no getKeyCode.
        press(Canvas.KEY_NUM0, 2);
        assertEquals(62, Game.player.state);
    }

    // Walks the player onto the raft, which makes the level a vehicle level, and lets go
    private static void boardTheRaft() throws Exception {
        int right = GloftCOWB.engine.getKeyCode(Canvas.RIGHT);
        Sprite raft = Game.findSprite(1030);
        startAt(1030, 60, 290);
        GloftCOWB.engine.keyPressed(right);
        for (int i = 0; i < 30 && Game.player.linkedActor != raft; i++) {
            GameStartTest.play(1);
        }
        GloftCOWB.engine.keyReleased(right);
        GameStartTest.play(4);
    }

    // Fire held on the raft chains shots; let go, the player stands on the raft again
    @Test
    public void chainedShotsOnTheRaftEndWithThePlayerStandingOnIt() throws Exception {
        boardTheRaft();
        assertEquals(35, Game.player.state);
        press(GloftCOWB.engine.getKeyCode(Canvas.FIRE), 30);
        GameStartTest.play(10);
        assertEquals(35, Game.player.state);
    }

    // The mount offered while the player rides beside it is offered no more once it is far away
    @Test
    public void aMountOutOfReachIsOfferedNoMore() throws Exception {
        boardTheRaft();
        // The player is moved while the raft still makes this a vehicle level.
        startAt(1011, 60, 290);
        assertSame(Game.findSprite(1012), Game.player.nearbyMount);
        // dx -40 puts the player 40 px east of sprite 1022, far from the offered mount.
        startAt(1022, -40, 180);
        assertNull(Game.player.nearbyMount);
    }

    @Test
    public void theHookThrownAtTheGrapplePromptReachesItsAnchor() throws Exception {
        Sprite anchor = Game.findSprite(1028);
        startAt(1022, 20, 130);
        // Only gadget 1 throws the hook here.
        assertEquals(1, Game.player.gadget);
        press(GloftCOWB.engine.getKeyCode(Canvas.RIGHT), 4);
        assertSame(anchor, Game.player.grappleAnchor);
        press(Canvas.KEY_NUM0, 2);
        for (int i = 0; i < 30 && Game.player.state != 45; i++) {
            GameStartTest.play(2);
        }
        // Both are in fixed point, like the anchor's position.
        assertEquals(anchor.posX, Game.player.anchorX);
        assertEquals(anchor.posY, Game.player.anchorY);
        GameStartTest.play(30);
        assertEquals(anchor.posX, Game.player.posX);
    }

    // The hook thrown in a zipline zone (104 mode 35) pulls the player up a rope from the top of
    // the view (state 43 to 44); key 0 again drops it in an arc to the ground under the view
    @Test
    public void theZiplineLiftsThePlayerAndKeyZeroDropsItBack() throws Exception {
        startAt(1038, 10, 250);
        press(GloftCOWB.engine.getKeyCode(Canvas.RIGHT), 3);
        assertSame(Game.findSprite(1038), Game.player.linkedActor);
        int y = Game.player.posY;
        press(Canvas.KEY_NUM0, 2);
        for (int i = 0; i < 40 && Game.player.state != 44; i++) {
            GameStartTest.play(2);
        }
        assertEquals(44, Game.player.state);
        assertTrue(Game.player.posY < y - (60 << 8));
        // The centre of the view is taken before the drop; the arc lands there.
        int x = (Game.viewBounds[0] + Game.viewBounds[2]) / 2;
        press(Canvas.KEY_NUM0, 2);
        assertEquals(34, Game.player.state);
        for (int i = 0; i < 40 && Game.player.state == 34; i++) {
            GameStartTest.play(2);
        }
        // The player lands at the view's centre x and back at the y it had before the lift.
        assertEquals(x >> 8, Game.player.posX >> 8);
        assertEquals(y >> 8, Game.player.posY >> 8);
    }

    // Right let go while the player climbs in (state 68, moved towards the seat from below) leaves
    // the tank standing (63): the pair stays put instead of riding on north through the lane's wall
    @Test
    public void theTankStandsWhenRightIsLetGoWhileBoarding() throws Exception {
        startAt(1024, 30, 210);
        press(GloftCOWB.engine.getKeyCode(Canvas.RIGHT), 6);
        for (int i = 0; i < 30 && Game.player.state != 63; i++) {
            GameStartTest.play(2);
        }
        assertEquals(63, Game.player.state);
        // Within a pixel: the frame that the pause cuts short may still move the seat a little
        int y = Game.player.posY;
        GameStartTest.play(10);
        // 256 is one pixel in fixed point.
        assertTrue(Math.abs(Game.player.posY - y) < 256);
        assertTrue(Math.abs(Game.findSprite(1001).posY - y) < 256);
    }

    // The tank drives east and sets the player down at the lane's end (104 mode 29, state 69):
    // the player stays where it got off
    @Test
    public void theTankSetsThePlayerDownWhereItStops() throws Exception {
        startAt(1024, 30, 210);
        GloftCOWB.engine.keyPressed(GloftCOWB.engine.getKeyCode(Canvas.RIGHT));
        for (int i = 0; i < 60 && Game.player.state != 69; i++) {
            GameStartTest.play(2);
        }
        GloftCOWB.engine.keyReleased(GloftCOWB.engine.getKeyCode(Canvas.RIGHT));
        assertEquals(69, Game.player.state);
        int x = Game.player.posX;
        for (int i = 0; i < 20 && Game.player.state == 69; i++) {
            GameStartTest.play(2);
        }
        GameStartTest.play(10);
        assertNull(Game.player.linkedActor);
        // 4 << 8 is a 4 px tolerance.
        assertTrue(Math.abs(Game.player.posX - x) < 4 << 8);
    }

    // From x 6300 to 6400 of the mount ride (104 mode 22, locking, then unlocking) no key is
    // taken; past x 6400 keys are taken again
    @Test
    public void theMountRideTakesNoKeysFromX6300To6400() throws Exception {
        int down = GloftCOWB.engine.getKeyCode(Canvas.DOWN);
        startAt(1033, 30, 120);
        GloftCOWB.engine.keyPressed(GloftCOWB.engine.getKeyCode(Canvas.RIGHT));
        // Waits at most 60 frames for the player to pass x 6320, inside the locked stretch.
        for (int i = 0; i < 60 && Game.player.posX < 6320 << 8; i++) {
            GameStartTest.play(1);
        }
        GloftCOWB.engine.keyPressed(down);
        // The key is not taken while the ride is locked, so keysHeld stays 0.
        assertEquals(0, Game.keysHeld);
        GloftCOWB.engine.keyReleased(down);
        // Waits at most 30 frames for the player to pass x 6410, beyond the unlocking zone.
        for (int i = 0; i < 30 && Game.player.posX < 6410 << 8; i++) {
            GameStartTest.play(1);
        }
        GloftCOWB.engine.keyPressed(down);
        assertTrue(Game.keysHeld != 0);
        GloftCOWB.engine.keyReleased(down);
    }

    // Walking east in the middle rows of the east hall, past the loop's entry (104 mode 16): once
    // the view reaches the exit (mode 17) the player and the view go back by the 240 px between
    // them
    @Test
    public void theLoopOfTheEastHallSendsThePlayerBack() throws Exception {
        Sprite exit = Game.findSprite(1402);
        // back is the distance in fixed point from the entry to the exit, 240 px.
        int back = exit.posX - Game.findSprite(1401).posX;
        startAt(1402, 140, 180);
        GloftCOWB.engine.keyPressed(GloftCOWB.engine.getKeyCode(Canvas.RIGHT));
        int x = Game.player.posX;
        // Stops on the first frame in which x falls, that is, when the loop sends the player back.
        for (int i = 0; i < 60 && Game.player.posX >= x; i++) {
            x = Game.player.posX;
            GameStartTest.play(1);
        }
        // 2048 is 8 px in fixed point, the walk of the frame around the jump.
        assertTrue(Math.abs(x - back - Game.player.posX) <= 2048);
        // cameraX is in pixels, so the exit's x is shifted down to compare.
        assertTrue(Game.cameraX < exit.posX >> 8);
    }
}
