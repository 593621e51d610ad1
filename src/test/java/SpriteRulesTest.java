import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that the sprites' behaviours rest on: the view cut-off, the shot owner tests, the
 * removal of linked sprites and the solid tiles.
 */
public class SpriteRulesTest {

    // update(true) runs a sprite's behaviour only near the view
    @Test
    public void spritesNearTheViewAreVisible() {
        // Bounds are left, top, right, bottom in 8.8 fixed point, spanning 240 by 320 px.
        Game.viewBounds = new int[] {100 << 8, 0, 340 << 8, 320 << 8};
        Sprite s = new Sprite();
        s.posX = 200 << 8;
        s.posY = 160 << 8;
        assertTrue(s.isVisible());
        s.posX = 70 << 8;
        // 30 px left of the view still counts as near; 50 px does not.
        assertTrue(s.isVisible());
        s.posX = 50 << 8;
        assertFalse(s.isVisible());
        s.posX = 200 << 8;
        s.posY = 400 << 8;
        // 80 px below the bottom edge is out.
        assertFalse(s.isVisible());
    }

    // The player's damage loop skips its own shots unless an aggressive type 31 sent them back
    @Test
    public void playerShotsAreTheirOwnUntilReflected() {
        Sprite shot = new Sprite();
        shot.type = 2;
        // The ownership tests read attributes[0], so the array must exist.
        shot.attributes = new int[23];
        shot.attributes[0] = 21;
        assertFalse(shot.isPlayerOwned());
        shot.attributes[0] = 34;
        assertTrue(shot.isPlayerOwned());
        assertFalse(shot.isReflected());
        // -1 marks a reflected shot, which stops counting as the player's.
        shot.attributes[0] = -1;
        assertTrue(shot.isReflected());
        assertFalse(shot.isPlayerOwned());
    }

    // A sprite destroys the one it links first; of two linked to each other, both go
    @Test
    public void destroyingOneOfTwoSpritesLinkedToEachOtherRemovesBoth() {
        Sprite a = new Sprite();
        Sprite b = new Sprite();
        a.companion = b;
        b.companion = a;
        // The two links form a cycle, yet destroy returns with both wrecked.
        a.destroy();
        assertTrue(a.isWrecked());
        assertTrue(b.isWrecked());
    }

    // The level's walls block, its floor is open, and outside the map counts as wall
    @Test
    public void wallsAndTheMapEdgeAreSolid() throws Exception {
        GameStartTest.startGame();
        GloftCOWB.instance.pauseApp();
        assertFalse(Sprite.isOpenTile(Game.getTile(0, 0)));
        assertTrue(Sprite.isOpenTile(Game.getTile(3, 10)));
        assertTrue(Game.isOutOfMap(-1, 10));
        // Outside the map, getTile reads 0.
        assertEquals(0, Game.getTile(-1, 10));
    }
}
