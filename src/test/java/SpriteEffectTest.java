/*
 * Tests SpriteEffect timing on sheet /s25. Each test starts an animation with play or
 * playSequence, advances it by milliseconds taken from the sheet's frame times, then checks the
 * frame, the finished flag or the image index.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class SpriteEffectTest {
    private SpriteEffect effect;

    @Before
    public void loadSheet() throws Exception {
        // Sheet 25: the hit effect, played once by the sprites that fall
        effect = new SpriteEffect(new Controller("/s25"), 0, 0);
    }

    // Length in ms of one play of the current animation
    private int length() {
        int ms = 0;
        for (int i = 0; i < effect.getFrameCount(); i++) {
            ms += effect.getSheet().frameTime(effect.getAnimationId(), i);
        }
        return ms;
    }

    @Test
    public void playOnceFinishesAfterTheLastFrameAndKeepsIt() {
        effect.play(0, 1);
        int last = effect.getFrameCount() - 1;
        assertTrue(last > 0);
        // One millisecond short of a full play: the last frame shows but the play is not finished
        // yet.
        effect.advance(length() - 1);
        assertEquals(last, effect.getFrame());
        assertFalse(effect.isFinished());
        effect.advance(1);
        assertTrue(effect.isFinished());
        assertEquals(last, effect.getFrame());
        assertEquals(effect.getSheet().getFrameId(0, last), effect.getImageIndex());
    }

    @Test
    public void loopsForeverOrTheCountGiven() {
        // A count of -1 loops, so ten full plays still leave it unfinished.
        effect.play(2, -1);
        effect.advance(10 * length());
        assertFalse(effect.isFinished());
        // Switching from id 2 to 0 with a count of 2 finishes after exactly two lengths.
        effect.play(0, 2);
        effect.advance(2 * length() - 1);
        assertFalse(effect.isFinished());
        effect.advance(1);
        assertTrue(effect.isFinished());
    }

    @Test
    public void playingTheCurrentIdAgainDoesNotRestartIt() {
        effect.play(0, 1);
        effect.advance(effect.getSheet().frameTime(0, 0));
        assertEquals(1, effect.getFrame());
        effect.play(0, 1);
        assertEquals(1, effect.getFrame());
        // With true, playSequence restarts the same id at frame 0.
        effect.playSequence(0, 1, true);
        assertEquals(0, effect.getFrame());
        effect.advance(effect.getSheet().frameTime(0, 0));
        // Id -1 hides the effect and leaves it no frames.
        effect.play(-1, 1);
        assertEquals(-1, effect.getAnimationId());
        assertEquals(0, effect.getFrameCount());
        // Hidden: draws nothing, so it needs no Graphics
        effect.draw();
        // Leaving the hidden state, id 0 starts again at frame 0.
        effect.play(0, 1);
        assertEquals(0, effect.getFrame());
    }
}
