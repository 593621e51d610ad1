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
        return sheet.getFrameData(anim, frame);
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
     * Length of one play of the animation, in ms.
     */
    int getDuration() {
        int total = 0;
        for (int i = getFrameCount() - 1; i >= 0; i--) {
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

    void setMode(int pal) {
        palette = pal;
    }

    /**
     * Draws the current frame on MathUtil.graphics.
     */
    void draw() {
        if (sheet == null || anim < 0) {
            return;
        }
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
        while (time >= (d = sheet.frameDuration(anim, frame))) {
            if (frame + 1 < sheet.getFrameCount(anim)) {
                frame++;
            } else if (loops < 0 || loops > 1) {
                if (loops > 0) {
                    loops--;
                }
                frame = 0;
            } else {
                finished = true;
                return;
            }
            time -= d;
        }
    }
}
