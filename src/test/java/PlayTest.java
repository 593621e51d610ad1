import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Level 0 played through the running MIDlet: its records become sprites, the player walks,
 * shoots, climbs and holds a ledge, the soldiers fight, the pickups are taken.
 */
public class PlayTest {
    @Before
    public void restartLevel() throws Exception {
        GameStartTest.restartLevel();
        Game.score = 0;
    }

    private static void playAt(int x, int y, int frames) throws Exception {
        // Positions are fixed point at 8 bits: pixels << 8.
        Game.player.posX = x << 8;
        Game.player.posY = y << 8;
        GameStartTest.play(frames);
    }

    // The player walks right from x 700, is struck with hit type 0 and the keys are let go
    private static void strikeWalkingPlayer(int damage) throws Exception {
        playAt(700, 200, 3);
        int right = GloftCOWB.engine.getKeyCode(Canvas.RIGHT);
        GloftCOWB.engine.keyPressed(right);
        GameStartTest.play(4);
        // The hit lands while right is still held, so the player is struck mid-walk.
        Game.player.takeHit(Game.objects[1], damage, 0);
        GloftCOWB.engine.keyReleased(right);
    }

    // Each record of /3 but the path nodes (102) becomes a sprite of its type, in record order,
    // and every kind below 100 but the shot gets its sheet's animation
    @Test
    public void everyRecordOfTheLevelBecomesItsSprite() throws Exception {
        MathUtil.openArchive("/3");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(MathUtil.readEntry(0)));
        MathUtil.closeArchive();
        int[] header = new int[in.readInt()];
        for (int i = 0; i < header.length; i++) {
            header[i] = in.readInt();
        }
        // One byte is skipped for each 20 px cell of the header[2] by header[3] area.
        in.skipBytes(header[2] / 20 * (header[3] / 20));
        for (int n = in.readByte(); n > 0; n--) {
            in.readByte();
            // Each layer has one short per cell, its cell count being the product of the two
            // shorts.
            int cells = in.readShort() * in.readShort();
            in.readShort();
            in.skipBytes(2 * cells);
        }
        // Loaded anew, so the objects hold the level's records in order, with nothing added by the
        // frames already played.
        Game.loadLevel(0);
        int sprite = 0;
        int nodes = 0;
        for (int n = in.readShort(); n > 0; n--) {
            short[] record = new short[in.readShort()];
            for (int i = 0; i < record.length; i++) {
                record[i] = in.readShort();
            }
            if (record[0] == 102) {
                assertEquals(record[1], Sprite.pathNodes[nodes++].nodeId);
                continue;
            }
            Sprite s = Game.objects[sprite++];
            assertEquals(record[0], s.type);
            // record[2] is the x in pixels.
            assertEquals(record[2] << 8, s.posX);
            assertTrue(s.type >= 100 || s.type == 2 || s.animation != null);
        }
        assertEquals(sprite, Game.objectCount);
        assertEquals(nodes, Sprite.pathNodeCount);
        assertTrue(nodes > 10);
    }

    // The player walks up to the ladder and climbs it; on the strip of 19 over the south wall
    // it grabs the ledge with the down key, and climbs back with the up key
    @Test
    public void thePlayerClimbsTheLadderAndGrabsTheLedge() throws Exception {
        int up = GloftCOWB.engine.getKeyCode(Canvas.UP);
        int down = GloftCOWB.engine.getKeyCode(Canvas.DOWN);
        Player p = Game.player;
        p.posX = 1165 << 8;
        p.posY = 260 << 8;
        GloftCOWB.engine.keyPressed(up);
        // Waits at most 8 * 5 = 40 frames for the climb state 20.
        for (int i = 0; i < 8 && p.state != 20; i++) {
            GameStartTest.play(5);
        }
        GloftCOWB.engine.keyReleased(up);
        assertEquals(20, p.state);
        int foot = p.posY;
        for (int i = 0; i < 20 && p.state == 20; i++) {
            GameStartTest.play(5);
        }
        assertEquals(1, p.state);
        // The climb ends at least 60 px above the foot of the ladder.
        assertTrue(p.posY <= foot - (60 << 8));

        p.posX = 1380 << 8;
        p.posY = 250 << 8;
        GloftCOWB.engine.keyPressed(down);
        for (int i = 0; i < 8 && p.state != 55; i++) {
            GameStartTest.play(5);
        }
        GloftCOWB.engine.keyReleased(down);
        // It hangs at y 299, one pixel above the 20 px row boundary at 300.
        assertEquals(299, p.posY >> 8);
        for (int i = 0; i < 8 && p.state != 50; i++) {
            GameStartTest.play(5);
        }
        assertTrue(p.isOnLedge());
        GloftCOWB.engine.keyPressed(up);
        GameStartTest.play(3);
        GloftCOWB.engine.keyReleased(up);
        assertEquals(56, p.state);
    }

    @Test
    public void thePlayerWalksIsDrawnWhereItStandsAndShoots() throws Exception {
        Player p = Game.player;
        int x = p.posX;
        int right = GloftCOWB.engine.getKeyCode(Canvas.RIGHT);
        GloftCOWB.engine.keyPressed(right);
        GameStartTest.play(4);
        GloftCOWB.engine.keyReleased(right);
        GameStartTest.play(6);
        assertTrue(p.posX > x);

        // Once the level has faded in, the player's sheet colour fills the pixel 20 px above its
        // feet
        Image img = Image.createImage(240, 320);
        GloftCOWB.engine.paint(img.getGraphics());
        int[] px = new int[1];
        // toScreenX and toScreenY take fixed-point world positions and give screen pixels.
        img.getRGB(px, 0, 1, Game.toScreenX(p.posX), Game.toScreenY(p.posY) - 20, 1, 1);
        // The alpha byte is masked off; only the RGB is compared.
        assertEquals(0x5050e0, px[0] & 0xffffff);

        int fire = GloftCOWB.engine.getKeyCode(Canvas.FIRE);
        GloftCOWB.engine.keyPressed(fire);
        GameStartTest.play(3);
        GloftCOWB.engine.keyReleased(fire);
        boolean shot = false;
        for (int i = 0; i < Game.projectileCount; i++) {
            // Type 2 is the shot, the kind that has no animation in the record test.
            shot |= Game.projectiles[i].type == 2;
        }
        assertTrue(shot);
    }

    @Test
    public void aSoldierInViewWalksUpStrikesThePlayerAndAShotKillsIt() throws Exception {
        Sprite soldier = Game.objects[2];
        playAt(190, 180, 45);
        assertTrue(soldier.posX < 300 << 8);
        // attributes[2] is health; a value below 100 shows a strike landed.
        assertTrue(Game.player.attributes[2] < 100);

        int fire = GloftCOWB.engine.getKeyCode(Canvas.FIRE);
        // Out of reach of a strike by hand, below the wall west of it: fire shoots at it
        Game.player.posX = soldier.posX - (60 << 8);
        Game.player.posY = soldier.posY + (35 << 8);
        GloftCOWB.engine.keyPressed(fire);
        GameStartTest.play(2);
        GloftCOWB.engine.keyReleased(fire);
        GameStartTest.play(8);
        assertTrue(Sprite.isDead(soldier));
        // The score was zeroed in restartLevel, so 50 is the kill alone.
        assertEquals(50, Game.score);
    }

    // The soldier in view ahead is the player's target; fire within its reach strikes it down,
    // and fire over the soldier on the ground takes it down: the takedown, then the kill event
    @Test
    public void thePlayerTargetsASoldierInViewAndTakesItDownByHand() throws Exception {
        Sprite soldier = Game.objects[2];
        // Cleared so that exactly the bits of this fight are compared below.
        Game.events = 0;
        playAt((soldier.posX >> 8) - 30, soldier.posY >> 8, 1);
        for (int i = 0; i < 20 && Game.player.target == null; i++) {
            GameStartTest.play(1);
        }
        assertSame(soldier, Game.player.target);
        int fire = GloftCOWB.engine.getKeyCode(Canvas.FIRE);
        GloftCOWB.engine.keyPressed(fire);
        GameStartTest.play(1);
        GloftCOWB.engine.keyReleased(fire);
        assertEquals(28, Game.player.state);
        for (int i = 0; i < 20 && soldier.state != 23; i++) {
            GameStartTest.play(3);
        }
        int right = GloftCOWB.engine.getKeyCode(Canvas.RIGHT);
        GloftCOWB.engine.keyPressed(right);
        for (int i = 0; i < 20 && Game.player.target != soldier; i++) {
            GameStartTest.play(2);
        }
        GloftCOWB.engine.keyReleased(right);
        GloftCOWB.engine.keyPressed(fire);
        GameStartTest.play(1);
        GloftCOWB.engine.keyReleased(fire);
        assertEquals(29, Game.player.state);
        // Bit 4 is the takedown; the wait ends only when both bits are set and no other bit is.
        for (int i = 0; i < 20 && Game.events != (1 << 4 | 1 << Game.EVENT_DEFEATED); i++) {
            GameStartTest.play(3);
        }
        assertEquals(1 << 4 | 1 << Game.EVENT_DEFEATED, Game.events);
        assertTrue(Sprite.isDead(soldier));
    }

    @Test
    public void touchingPickupsAddsScoreAndHealth() throws Exception {
        Game.player.attributes[2] = 50;
        playAt(360, 270, 4);
        // The first pickup adds 100 to the score, and the second adds 20 health: 50 becomes 70.
        assertEquals(100, Game.score);
        playAt(480, 120, 4);
        assertEquals(70, Game.player.attributes[2]);
    }

    // A restart gives back the start kit, one weapon: the HUD's second slot box is gone again
    @Test
    public void aRestartLeavesTheHudOneWeaponSlot() throws Exception {
        GameStartTest.play(10);
        Image img = Image.createImage(240, 320);
        int[] bare = new int[1];
        int[] px = new int[1];
        GloftCOWB.engine.paint(img.getGraphics());
        // This pixel is read while only the start weapon is held, for comparison after the
        // restart.
        img.getRGB(bare, 0, 1, 196, 18, 1, 1);
        int fire = GloftCOWB.engine.getKeyCode(Canvas.FIRE);
        playAt(1620, 104, 20);
        GloftCOWB.engine.keyPressed(fire);
        GameStartTest.play(3);
        GloftCOWB.engine.keyReleased(fire);
        // The weapon from the pickup fills slot 1.
        assertEquals(2, Game.player.weaponTypeInSlot(1));
        GameStartTest.restartLevel();
        GameStartTest.play(10);
        GloftCOWB.engine.paint(img.getGraphics());
        img.getRGB(px, 0, 1, 196, 18, 1, 1);
        // The same pixel must match the bare HUD once the level restarts.
        assertEquals(bare[0], px[0]);
    }

    // Takes the charge weapon (pickup 15) with fire; returns the fire key
    private static int takeTheChargeWeapon() throws Exception {
        int fire = GloftCOWB.engine.getKeyCode(Canvas.FIRE);
        playAt(1800, 104, 20);
        GloftCOWB.engine.keyPressed(fire);
        GameStartTest.play(3);
        GloftCOWB.engine.keyReleased(fire);
        return fire;
    }

    // The charge weapon (15): held fire locks the soldier ahead, whose lock marker plays on
    // (sheet 1, animation 4, then 5); letting go fires the volley that kills it
    @Test
    public void heldFireWithTheChargeWeaponLocksASoldierAndTheVolleyKillsIt() throws Exception {
        int fire = takeTheChargeWeapon();
        assertEquals(5, Game.player.currentWeapon());
        Sprite soldier = Game.findSprite(50);
        GloftCOWB.engine.keyPressed(fire);
        int frames = MathUtil.frameCount;
        playAt(2120, 190, 60);
        // play() may stop short after about 5 s, so the frames that actually ran are counted.
        assertTrue(MathUtil.frameCount - frames >= 60);
        GloftCOWB.engine.keyReleased(fire);
        GameStartTest.play(20);
        assertTrue(Sprite.isDead(soldier));
    }

    // On a mount of the first kind (type 33) the charge weapon charges while fire is held, and
    // letting go fires the volley
    @Test
    public void heldFireWithTheChargeWeaponOnAFirstKindMountFiresTheVolley() throws Exception {
        int fire = takeTheChargeWeapon();
        // In the open part of the ride room, clear of the pickups
        playAt(5600, 180, 2);
        // x 5600 and y 180 match the spot set by playAt above.
        short[] record = {33, -1, 5600, 180, 0, 0, 0, 20, 100, 0, 30, 0};
        Game.player.attachTo(Sprite.createSprite(33, record));
        assertEquals(57, Game.player.state);
        GloftCOWB.engine.keyPressed(fire);
        GameStartTest.play(20);
        GloftCOWB.engine.keyReleased(fire);
        GameStartTest.play(1);
        assertEquals(157, Game.player.getAnimationId());
    }

    @Test
    public void aLadderClimbReachesTheRowAboveInTheTicksItsAnimationLasts() throws Exception {
        // A ladder (tile code 12) from the row above the player up to row 3; the climb lifts the
        // player 60 px, then climbs the rest during the climbing animation
        for (int row = 3; row < 9; row++) {
            for (int col = 7; col < 12; col++) {
                Game.markTile(12, col, row);
            }
        }
        Player p = Game.player;
        playAt(190, 180, 3);
        int up = GloftCOWB.engine.getKeyCode(Canvas.UP);
        GloftCOWB.engine.keyPressed(up);
        GameStartTest.play(2);
        GloftCOWB.engine.keyReleased(up);
        assertEquals(20, p.state);
        // The three climbing animations, then the player stands on the top row
        GameStartTest.play(50);
        assertEquals(1, p.state);
        // Row 3 is y 60..79, the top of the marked ladder.
        assertEquals(3, (p.posY >> 8) / 20);
    }

    @Test
    public void theHudIsBackAfterTheBossTimingBarEnds() throws Exception {
        short[] record = new short[13];
        record[0] = 22;
        record[1] = -1;
        record[2] = 150;
        record[3] = 180;
        record[7] = 100;
        Sprite boss = Sprite.createSprite(22, record);
        GameStartTest.play(3);
        // Two phase changes, as its health runs low: the second phase, then the timing bar
        boss.startAction(18);
        GameStartTest.play(2);
        boss.startAction(18);
        GameStartTest.play(2);
        assertEquals(89, Game.player.state);
        // What ends the bar (the sprites the boss links) gives the player back
        Game.player.setActive(true);
        Game.player.setState(1);
        GameStartTest.play(2);
        Image img = Image.createImage(240, 320);
        GloftCOWB.engine.paint(img.getGraphics());
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 5, 5, 1, 1);
        // The HUD's red at 5, 5 shows that it is drawn again.
        assertEquals(0xff0000, px[0] & 0xffffff);
    }

    // Walking down into the door at x 4200 takes the player to the boss room, where it stands, and
    // the view is there at once (it does not glide over the rooms between, waking what it
    // passes); the first door closes the level's start scene and runs its second one
    @Test
    public void aDoorTakesThePlayerAndTheViewToItsDestinationAndSwitchesTheScene() throws Exception {
        Player p = Game.player;
        Options start = Game.currentScene;
        playAt(4220, 120, 1);
        int down = GloftCOWB.engine.getKeyCode(Canvas.DOWN);
        GloftCOWB.engine.keyPressed(down);
        // Waits at most 40 frames for the door to carry the player past x 4300.
        for (int i = 0; i < 40 && p.posX < 4300 << 8; i++) {
            GameStartTest.play(1);
        }
        GloftCOWB.engine.keyReleased(down);
        assertEquals(4360, p.posX >> 8);
        // The view's left edge is within 120 px of the player: it is already there, not gliding
        // towards it.
        assertTrue(Game.viewBounds[0] >= p.posX - (120 << 8));
        assertNotSame(start, Game.currentScene);
        assertFalse(start.isPlaying());
        int y = p.posY;
        GameStartTest.play(10);
        // An unchanged y over 10 frames shows the player stands in the boss room.
        assertEquals(y, p.posY);
        assertTrue(Game.currentScene.isPlaying());
        assertNotNull(Game.activeDialog);
    }

    // The pickup taken on contact (code 16) stops the player that walks into it: it stands
    // where the pickup's animation ends
    @Test
    public void aPlayerWalkingIntoTheContactPickupStandsWhereItsAnimationEnds() throws Exception {
        Player p = Game.player;
        playAt(1790, 100, 3);
        int right = GloftCOWB.engine.getKeyCode(Canvas.RIGHT);
        GloftCOWB.engine.keyPressed(right);
        for (int i = 0; i < 20 && p.state != 85; i++) {
            GameStartTest.play(2);
        }
        GloftCOWB.engine.keyReleased(right);
        for (int i = 0; i < 20 && p.state == 85; i++) {
            GameStartTest.play(2);
        }
        int x = p.posX;
        GameStartTest.play(10);
        // 4 << 8 is a 4 px tolerance.
        assertTrue(Math.abs(p.posX - x) < 4 << 8);
    }

    // A player struck down while walking dies where it was struck, and the level starts again
    @Test
    public void aPlayerStruckDownWhileWalkingDiesWhereItWasStruck() throws Exception {
        Player p = Game.player;
        // With 10 health, a strike of 20 takes the player down.
        p.attributes[2] = 10;
        strikeWalkingPlayer(20);
        assertEquals(27, p.state);
        int x = p.posX;
        // The loop ends when the restart replaces Game.player.
        for (int i = 0; i < 40 && Game.player == p; i++) {
            GameStartTest.play(2);
            // Every frame before the restart, the body stays within 4 px of where it was struck.
            assertTrue(Game.player != p || Math.abs(p.posX - x) < 4 << 8);
        }
        assertNotSame(p, Game.player);
    }

    // Walking into the meter (104 mode 0, x 3760) the player stops there for the meter's time
    @Test
    public void theMeterHoldsAPlayerThatWalksIntoIt() throws Exception {
        Player p = Game.player;
        playAt(3740, 100, 1);
        int right = GloftCOWB.engine.getKeyCode(Canvas.RIGHT);
        GloftCOWB.engine.keyPressed(right);
        for (int i = 0; i < 20 && p.state != 79; i++) {
            GameStartTest.play(1);
        }
        GloftCOWB.engine.keyReleased(right);
        GameStartTest.play(20);
        assertEquals(79, p.state);
        // The meter holds the player before x 3800, although right was held.
        assertTrue(p.posX < 3800 << 8);
    }

    // A knockback (hit type 3) throws the player back, and once it is up again it stands
    @Test
    public void aKnockedBackPlayerGetsUpAndStands() throws Exception {
        Player p = Game.player;
        playAt(700, 200, 3);
        Game.objects[1].setFacingLeft(true);
        p.takeHit(Game.objects[1], 10, 3);
        assertEquals(10, p.state);
        GameStartTest.play(40);
        int x = p.posX;
        GameStartTest.play(10);
        assertEquals(1, p.state);
        // Once the player stands, the x no longer changes.
        assertEquals(x, p.posX);
    }

    // A player struck while walking (hit type 0) flinches (9); the keys let go, it stands still
    @Test
    public void aPlayerStruckWhileWalkingStandsStillAfterTheFlinch() throws Exception {
        Player p = Game.player;
        strikeWalkingPlayer(10);
        assertEquals(9, p.state);
        GameStartTest.play(40);
        int x = p.posX;
        GameStartTest.play(10);
        assertEquals(1, p.state);
        assertEquals(x, p.posX);
    }
}
