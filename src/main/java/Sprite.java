import javax.microedition.lcdui.Graphics;

// A sprite in the game: its position, movement, path and the actions you can perform on it
class Sprite {
    // current AI/animation state
    int state;
    int resumeState;
    // Type of the sprite
    int type;
    /**
     * posX and posY are in 1/256-pixel units; >> 8 gives pixels.
     */
    // world X position (fixed point, >> 8 gives pixels)
    int posX;
    // world Y position (fixed point, >> 8 gives pixels)
    int posY;
    int height;
    private int frameOffsetX;
    private int frameOffsetY;
    // Movement step of the sprite, fixed point with 8 fractional bits
    int velX;
    int velY;
    int accelX;
    int accelY;
    // screen X position
    int drawX;
    // screen Y position
    int drawY;
    int heightOffset;
    // Flags for the sprite, 0x8000 marks it for removal
    int flags;
    // Per-sprite values; what each slot means depends on the type
    int[] attributes;
    /**
     * hitBox, bodyBox and collisionBox hold left, top, right, bottom in the same units as
     * posX and posY.
     */
    int[] hitBox = new int[4];
    int[] bodyBox = new int[4];
    int[] collisionBox = new int[4];
    /**
     * Packed from index 0, and a null marks the end.
     */
    public static Vec2[] pathNodes = new Vec2[1000];
    public static int pathNodeCount = 0;
    int[] attackBox = new int[4];
    /**
     * Static buffers are shared by all sprites, so their contents last only until the next use.
     */
    private static int[] secondAttackBox = new int[4];
    private int palette;
    int drawOrder;
    // Overlay effects
    // The animation currently playing
    SpriteEffect animation;
    SpriteEffect effect;
    SpriteEffect shadow;
    private SpriteEffect bubble;
    private SpriteEffect markerAnim;
    SpriteEffect lockOnMark;
    MenuEntry overlay;
    int groupId;
    Options actionSet;
    // Companion sprite, destroyed together with this one: the prompt overlay of placeOverlay, or the sprite a type 10 trigger takes from attributes[4]
    Sprite companion;
    Sprite linkedActor;
    Sprite platform;
    Sprite owner;
    int[] nearbyTiles;
    int animLoops = -1;
    private Vec2 pathStart;
    private Sprite enemy;
    static int eventSignal = 0;
    // Path being followed, the head node is the next waypoint
    public Vec2 path;
    static int drawQueueCount = 0;
    static short[] drawQueue = new short[500];
    private static int[] markerBounds = new int[4];
    private static boolean markerBoundsSet;
    private static int[] redrawRect = new int[4];
    private static boolean redrawRectSet;
    private int[][] pathCells = null;
    public static int countdownMs;
    private static boolean followersStranded = false;
    int[] fallState;
    private static int flashPalette = 4;
    // The route point currently walked toward
    private Vec2 routePoint;
    private static int[][] savedFrames;
    /**
     * Five trail slots of four ints each: x, y, animation id and frame. The array is static, so all
     * sprites share one trail.
     */
    private static int[] trailSlots = new int[20];
    private static boolean hitFlashPending;
    private static int[] frameSegments;

    /**
     * Bit 0 is mirrored onto the animation, which must be non-null here; -2 is ~1, so only bit 0
     * is cleared.
     */
    final void setFacingLeft(boolean facingLeft) {
        if (facingLeft) {
            this.flags |= 1;
            animation.transform |= 1;
        } else {
            this.flags &= -2;
            animation.transform &= -2;
        }
    }

    /**
     * Re-applies bit 0 to the animation after it has been set or replaced. Unlike setFacingLeft,
     * this tolerates a null animation.
     */
    final void applyFacing() {
        if (animation == null) {
            return;
        }
        if ((this.flags & 1) != 0) {
            animation.transform |= 1;
        } else {
            if ((this.flags & 1) == 0) {
                animation.transform &= -2;
            }
        }
    }

    final boolean isFacingLeft() {
        if ((this.flags & 1) != 0) {
            return true;
        }
        return false;
    }

    final void addFlags(int mask) {
        this.flags |= mask;
    }

    final void removeFlags(int mask) {
        this.flags &= ~mask;
    }

    final boolean hasFlags(int mask) {
        if ((this.flags & mask) != 0) {
            return true;
        }
        return false;
    }

    final void startAnimation(int animId, int loops) {
        // While the current animation loops forever, a request for the animation id already playing
        // first plays -1 and then the same id again.
        if (this.animLoops == -1 &&
                loops != -1 && animId == getAnimationId()) {
            animation.play(-1, 1);
        }
        animation.play(animId, loops);
        this.animLoops = loops;
    }

    /**
     * Returns -1 when there is no animation or controller, so callers comparing against real ids
     * never match.
     */
    final int getAnimationId() {
        if (this.animation == null || this.animation.getSheet() == null) {
            return -1;
        }
        return this.animation.getAnimationId();
    }

    /**
     * Returns -1 without an animation or controller, matching getAnimationId.
     */
    final int getAnimationFrame() {
        if (this.animation == null || this.animation.getSheet() == null) {
            return -1;
        }
        return this.animation.getFrame();
    }

    /**
     * Returns 0 without an animation or controller, so loops over the length do not run.
     */
    final int getAnimationFrameCount() {
        if (this.animation == null || this.animation.getSheet() == null) {
            return 0;
        }
        return this.animation.getFrameCount();
    }

    /**
     * Clamps the frame to the last index. For example, frame 5 with length 5 gives 4. With no
     * controller it gives -1, because -1 is not >= 0.
     */
    final int getClampedAnimationFrame() {
        int frame;
        if ((frame = getAnimationFrame()) >= getAnimationFrameCount()) {
            return getAnimationFrameCount() - 1;
        }
        return frame;
    }

    /**
     * A positive length means the animation and its controller exist. getSheet then returns
     * that controller, so ctrl is only null when the loop does not run.
     */
    int getAnimationDuration() {
        int total = 0;
        int animId = getAnimationId();
        int len = getAnimationFrameCount();
        Controller ctrl = getSheet();
        for (int frame = 0; frame < len; frame++) {
            total += ctrl.frameDuration(animId, frame);
        }
        return total;
    }

    private void resetAnimScale() {
        if (this.animation == null) {
            return;
        }
        this.animation.setScale(-1);
    }

    /**
     * Zero, negative values and exactly 100 leave the current scale untouched.
     */
    private void setAnimScale(int percent) {
        if (this.animation == null) {
            return;
        }
        if (percent > 0 && percent != 100) {
            this.animation.setScale(percent);
        }
    }

    /**
     * Pick the {@link Controller} associated with this sprite's current
     * state — its animation's controller when an animation is set,
     * otherwise the default controller of the sprite's type.
     *
     * @return the active controller, or {@code null} if neither is
     *         available.
     */
    final Controller getSheet() {
        Controller sheet = null;
        if (this.animation != null) {
            sheet = this.animation.getSheet();
        } else if (Game.typeSheets[this.type] >= 0) {
            sheet = Game.sheets[Game.typeSheets[this.type]];
        }
        return sheet;
    }

    /**
     * Returns true on every tick an action set exists, including the tick it finishes and is
     * dropped.
     */
    private boolean tickActionSet() {
        if (this.actionSet != null) {
            this.actionSet.update();
            if (this.actionSet.isDone()) {
                this.actionSet = null;
            }
            return true;
        }
        return false;
    }

    private boolean isAttackingTarget() {
        int targetId;
        // Type 1 keeps its target id in attributes[8]. Types 22, 27, 30 and 31 keep it in
        // attributes[0], and every other type never matches.
        switch (this.type) {
            case 1: {
                targetId = this.attributes[8];
                break;
            }
            case 22: {
                targetId = this.attributes[0];
                break;
            }
            case 27: {
                targetId = this.attributes[0];
                break;
            }
            case 30: {
                targetId = this.attributes[0];
                break;
            }
            case 31: {
                targetId = this.attributes[0];
                break;
            }
            default: {
                targetId = -1;
                break;
            }
        }
        if (Game.activeTarget != null && Game.activeTarget.isActive() &&
                targetId == Game.activeTarget.groupId) {
            return true;
        }
        return false;
    }

    private boolean isBoxInView(int mask) {
        boolean result = false;
        // Masks 0 and 1 report false when their box is empty, while mask 4 always tests. Any
        // other mask returns false.
        switch (mask) {
            case 0: {
                this.updateBounds(0);
                if (!Game.isEmptyRect(this.collisionBox)) {
                    result = Game.overlaps(this.collisionBox, Game.viewBounds);
                }
                break;
            }
            case 1: {
                this.updateBounds(1);
                if (!Game.isEmptyRect(this.bodyBox)) {
                    result = Game.overlaps(this.bodyBox, Game.viewBounds);
                }
                break;
            }
            case 4: {
                this.updateBounds(4);
                result = Game.overlaps(this.hitBox, Game.viewBounds);
                break;
            }
        }
        return result;
    }

    private boolean isFullyInView(int unused) {
        updateBounds(4);
        return Game.isInside(this.hitBox, Game.viewBounds);
    }

    private Sprite findStrikingActor(int actorType) {
        Sprite found = null;
        int[] buf;
        // While the player is in state 22, types 30 and 31 search with the alternate box instead
        // of the collision box.
        if (actorType == 0 && Game.player.state == 22 &&
                (this.type == 31 || this.type == 30)) {
            updateBounds(1);
            if (Game.isEmptyRect(this.bodyBox)) {
                return null;
            }
            buf = this.bodyBox;
        } else {
            updateBounds(0);
            if (Game.isEmptyRect(this.collisionBox)) {
                return null;
            }
            buf = this.collisionBox;
        }
        // Returns the first overlapping actor of the other group in array order, not the nearest.
        for (int i = 0; i < Game.actorCount; i++) {
            Sprite actor = Game.actors[i];
            if (this.groupId != actor.groupId &&
                    actorType == actor.type) {
                actor.updateBounds(2);
                if (!Game.isEmptyRect(actor.attackBox) &&
                        Game.overlaps(buf, actor.attackBox)) {
                    found = actor;
                    break;
                }
            }
        }
        return found;
    }

    private boolean isHitByStrike() {
        Sprite found = null;
        this.updateBounds(0);
        if (!Game.isEmptyRect(this.collisionBox)) {
            for (int i = 0; i < Game.actorCount; i++) {
                Sprite other = Game.actors[i];
                if (this.groupId != other.groupId) {
                    other.updateBounds(2);
                    if (!Game.isEmptyRect(other.attackBox) &&
                            Game.overlaps(this.collisionBox, other.attackBox)) {
                        found = other;
                        break;
                    }
                }
            }
        }
        if (found != null) {
            return true;
        }
        return false;
    }

    boolean isHitByShot() {
        this.updateBounds(0);
        if (Game.isEmptyRect(this.collisionBox)) {
            return false;
        }
        // collisionBox is refreshed first because checkConeHit and the overlap tests read it
        // directly.
        for (int i = 0; i < Game.objectCount; i++) {
            Sprite obj;
            if ((obj = Game.objects[i]) == null) {
                continue;
            }
            if (obj.type == 2 && obj.state == 1) {
                // The first active type-2 object with attributes[0] == 2 decides the result, and
                // later objects are never examined.
                if (obj.attributes[0] == 2) {
                    if (this.checkConeHit(obj)) {
                        return true;
                    }
                    return false;
                }
                if (Game.touchesBox(obj, this.collisionBox)) {
                    // This is a side effect of the check: an overlapping active type-2 object
                    // moves to state 2.
                    obj.state = 2;
                    return true;
                }
            } else if (obj.type == 108 &&
                    Game.overlaps(obj.collisionBox, this.collisionBox)) {
                return true;
            }
        }
        return false;
    }

    final boolean isHookPullable() {
        if (this.type != 31 && this.type != 27) {
            return false;
        }
        return true;
    }

    final boolean isBeingPulled() {
        if (this.type == 31) {
            if (this.state == 17 &&
                    this.getAnimationId() == 25 &&
                    this.getAnimationFrameCount() > this.getAnimationFrame()) {
                return true;
            }
        } else if (this.type == 27 &&
                this.state == 18 &&
                this.getAnimationId() == 64) {
            return true;
        }
        return false;
    }

    private boolean consumeLockOnHit() {
        // 0x4000 and 16384 are the same bit, so the flag is reported once and then cleared.
        if ((this.flags & 0x4000) != 0) {
            this.removeFlags(16384);
            return true;
        }
        return false;
    }

    private boolean checkConeHit(Sprite shot) {
        int tx = shot.posX;
        int ty = shot.posY;
        // A target at exactly (0, 0) is treated as having no position.
        if (tx == 0 && ty == 0) {
            return false;
        }
        // Corners of this sprite's collision box
        int[] cornerX = Game.scratchX;
        int[] cornerY = Game.scratchY;
        cornerX[0] = this.collisionBox[0];
        cornerX[1] = this.collisionBox[0];
        cornerX[2] = this.collisionBox[2];
        cornerX[3] = this.collisionBox[2];
        cornerY[0] = this.collisionBox[1];
        cornerY[1] = this.collisionBox[3];
        cornerY[2] = this.collisionBox[1];
        cornerY[3] = this.collisionBox[3];
        // The shift divides by 256, so each offset is 7680 times the cosine or sine over 256.
        int offX = MathUtil.cos(Game.player.shotAngle) * 7680 >> 8;
        int offY = MathUtil.sin(Game.player.shotAngle) * 7680 >> 8;
        for (int i = 0; i < 4; i++) {
            int ang = Game.player.shotAngle;
            int dx = cornerX[i] - (tx - offX);
            int dy = cornerY[i] - (ty - offY);
            int dir = MathUtil.angleOf(dx, dy);
            // The window is centered on the corner's direction and is shotConeWidth wide.
            int rangeLo = dir - OffsetConstants.shotConeWidth / 2;
            int rangeHi = dir + OffsetConstants.shotConeWidth / 2;
            // When the window runs past a full turn, the player angle is lifted by 360 degrees so
            // that it can still fall inside.
            if (rangeHi > GameConfig.deg360) {
                ang += GameConfig.deg360;
            }
            int dist;
            // The distance beyond 7680 must lie between 0 and 102400 inclusive.
            if (ang < rangeLo || ang > rangeHi || (dist = Game.approxDistance(dx, dy) - 7680) < 0 || dist > 102400) continue;
            attack(this, damageFor(shot.attributes[0]), 1, shot.attributes[0]);
            return true;
        }
        // If no corner falls within the cone, the two cone edges from the target are tested as
        // segments against the box.
        int boxW = this.collisionBox[2] - this.collisionBox[0];
        int boxH = this.collisionBox[3] - this.collisionBox[1];
        int leftAng = Game.player.shotAngle - OffsetConstants.shotConeWidth / 2;
        int rightAng = Game.player.shotAngle + OffsetConstants.shotConeWidth / 2;
        cornerX[0] = tx + (7680 * MathUtil.cos(leftAng) >> 8);
        cornerY[0] = ty + (7680 * MathUtil.sin(leftAng) >> 8);
        cornerX[1] = tx + (7680 * MathUtil.cos(rightAng) >> 8);
        cornerY[1] = ty + (7680 * MathUtil.sin(rightAng) >> 8);
        if (Game.segmentIntersectsRect(tx, ty, cornerX[0], cornerY[0],
                this.collisionBox[0], this.collisionBox[1], boxW, boxH) ||
                Game.segmentIntersectsRect(tx, ty, cornerX[1], cornerY[1],
                        this.collisionBox[0], this.collisionBox[1], boxW, boxH)) {
            attack(this, damageFor(shot.attributes[0]), 1, shot.attributes[0]);
            return true;
        }
        return false;
    }

    final boolean activateById(int spriteId, boolean copyPos) {
        boolean found = false;
        Sprite linked;
        // Only positive ids are looked up. With copyPos, the linked sprite takes this sprite's
        // position.
        if (spriteId > 0 && (linked = Game.findSprite(spriteId)) != null) {
            found = true;
            linked.activate();
            if (copyPos) {
                linked.posX = this.posX;
                linked.posY = this.posY;
            }
        }
        return found;
    }

    public final void stopMotion() {
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
    }

    final void applyMotion() {
        // Integer division truncates toward zero. For example, accelX 5 with divisor 4 adds 1 to
        // velX. Each applied step also shrinks the position change.
        if (Game.fineSteps) {
            this.velX += this.accelX / Game.timeScale;
            this.velY += this.accelY / Game.timeScale;
            this.posX += this.velX / Game.timeScale;
            this.posY += this.velY / Game.timeScale;
        } else {
            this.velX += this.accelX;
            this.velY += this.accelY;
            this.posX += this.velX;
            this.posY += this.velY;
        }
        // Accelerations are consumed each call, while velocities persist.
        this.accelX = 0;
        this.accelY = 0;
    }

    private boolean tryStep() {
        int ox = this.posX;
        int oy = this.posY;
        this.applyMotion();
        this.scanSurroundingTiles(true);
        boolean blockL = false;
        boolean blockR = false;
        // Only the side matching the sign of velX is checked, and vertical motion is never tested
        // here.
        if (this.velX < 0 && this.isBlocked(this.nearbyTiles[12])) {
            blockL = true;
        }
        if (this.velX > 0 && this.isBlocked(this.nearbyTiles[13])) {
            blockR = true;
        }
        if (!blockL && !blockR) {
            return true;
        }
        // Only the position is restored on a block, so the velocity keeps its value.
        this.posX = ox;
        this.posY = oy;
        return false;
    }

    final void moveBy(int dx, int dy, int px, int py) {
        if (Game.fineSteps) {
            // The delta is divided twice and px once. For example, dx 16, px 8 and divisor 4 give
            // nx 12, and posX grows by 3.
            int nx = px + dx / Game.timeScale;
            int ny = py + dy / Game.timeScale;
            this.posX += nx / Game.timeScale;
            this.posY += ny / Game.timeScale;
        } else {
            int nx = px + dx;
            int ny = py + dy;
            this.posX += nx;
            this.posY += ny;
        }
    }

    /**
     * Runs one update. Animations advance first, then the overlay freeze and the effect, then the
     * visibility cut-off, and finally the behaviour selected by kind. Kinds 24 and 29 have no
     * behaviour.
     */
    void update(boolean onScreenOnly) {
        beginUpdate();
        int delta = MathUtil.frameDelta;
        // With scaled time, animations advance by frameDelta / timeScale, truncated.
        if (Game.fineSteps) {
            delta /= Game.timeScale;
        }
        // Flag bit 29 (536870912) freezes all three animations; the behaviour below still runs.
        if (!hasFlags(536870912)) {
            if (animation != null) {
                animation.advance(delta);
            }
            if (effect != null) {
                effect.advance(delta);
            }
            if (lockOnMark != null) {
                lockOnMark.advance(delta);
            }
        }
        // While the overlay is open, sprites with flag bit 4 stop here. Their animations have
        // already advanced, but their effect and behaviour do not run. Kinds 103 and 13 are
        // exempt.
        if (Game.overlay != null && Game.overlay.isVisible() && type != 103 && type != 13 && (flags & 4) != 0) {
            return;
        }
        // The effect is ticked before the visibility test, so it keeps running while the sprite is
        // off screen. It is dropped on the first update on which it reports not alive.
        if (overlay != null) {
            overlay.update();
            if (!overlay.isVisible()) {
                overlay = null;
            }
        }
        // With onScreenOnly set, a sprite outside the view skips only its behaviour; its animation
        // and effect were already updated above.
        if (onScreenOnly && !isVisible()) {
            return;
        }
        dispatch: switch (type) {
            case -1:
                destroy();
                return;
            case 1:
                updateCarryable();
                return;
            case 2:
                {
                    projectileKinds: switch (this.attributes[0]) {
                        case -1:
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 19:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 30:
                        case 34:
                            {
                                switch (this.state) {
                                    case 0:
                                        {
                                            // The launch frame stores the launch point in
                                            // attributes[5..6] and moves only the trace end
                                            // (attributes[10..11]) one step ahead. x and y first move
                                            // in state 1, so the traced segment ends one step
                                            // further ahead than it began.
                                            this.attributes[5] = this.posX;
                                            this.attributes[6] = this.posY;
                                            this.state = 1;
                                            // Speeds are in 1/256-pixel units, so the whole-pixel
                                            // drift and push values are shifted left by 8. A
                                            // nonzero Game.pushSpeed replaces the sequence drift
                                            // rather than adding to it; either one is added to
                                            // attributes[3]. For example, attributes[3] = 512 with
                                            // pushSpeed 2 gives 1024, or 4 pixels per update.
                                            int speedX = this.attributes[3];
                                            if (Game.sequence != null && Game.sequence.active) {
                                                speedX = this.attributes[3] + (Game.sequence.drift << 8);
                                            }
                                            if (Game.pushSpeed != 0) {
                                                speedX = this.attributes[3] + (Game.pushSpeed << 8);
                                            }
                                            // Every per-update step is divided by Game.timeScale
                                            // with integer division, so small speeds truncate: 300
                                            // at scale 2 becomes 150, and 1 at scale 2 becomes 0.
                                            this.attributes[10] += speedX / Game.timeScale;
                                            this.attributes[11] += this.attributes[4] / Game.timeScale;
                                            break dispatch;
                                        }
                                    case 1:
                                        {
                                            // Subtype 19 is carried at the player's walk speed on
                                            // top of its own step. It then rises until y reaches
                                            // attributes[16].
                                            if (this.attributes[0] == 19) {
                                                this.velX = Game.player.cruiseSpeed;
                                                this.applyMotion();
                                            }
                                            // Subtype 2 neither moves nor traces tiles; it waits
                                            // for its body animation to finish.
                                            if (this.attributes[0] == 2) {
                                                if (this.effect.isFinished()) {
                                                    this.state = 2;
                                                }
                                                break;
                                            }
                                            // A straight shot that leaves the screen ends with
                                            // attributes[17] = 0, which means no edge debris. Subtype
                                            // 17 instead pins x to the screen edge on the side
                                            // away from its launch point and sets attributes[17] = 1,
                                            // so debris spawns there.
                                            if (!this.isLobbed() && !Game.containsPoint(this.posX, this.posY, Game.viewBounds)) {
                                                this.attributes[17] = 0;
                                                if (this.attributes[0] == 17) {
                                                    if (this.attributes[1] < this.posX >> 8) {
                                                        this.posX = Game.viewBounds[2];
                                                    } else {
                                                        this.posX = Game.viewBounds[0];
                                                    }
                                                    this.attributes[17] = 1;
                                                }
                                                this.state = 2;
                                                break;
                                            }
                                            if (this.isLobbed()) {
                                                // Lobbed shots fly a 16-step curve from (attributes[1],
                                                // attributes[2]) to (attributes[19], attributes[20]), both in
                                                // pixels. They never take the off-screen exit above
                                                // and never reach the tile trace, because they end
                                                // in state 2 on the update after step 16.
                                                if (++this.attributes[21] <= 16) {
                                                    // The control point sits at the horizontal midpoint,
                                                    // 50 pixels above the higher end point (the smaller
                                                    // y of the two).
                                                    int midX = (this.attributes[1] + this.attributes[19]) / 2;
                                                    int topY = this.attributes[2] < this.attributes[20] ? this.attributes[2] : this.attributes[20];
                                                    // The curve parameter is step * unit / 16, so step 8
                                                    // gives unit / 2, the halfway point, and step 16
                                                    // lands exactly on the end point.
                                                    MathUtil.bezier(this.attributes[1], this.attributes[2], midX, topY - 50, this.attributes[19], this.attributes[20],
                                                            this.attributes[21] * MathUtil.unit / 16);
                                                    this.posX = MathUtil.toFixed(MathUtil.resultX);
                                                    this.posY = MathUtil.toFixed(MathUtil.resultY);
                                                    // Steps 5 to 11 play animation 9 and steps 12 to 16
                                                    // play animation 10. Steps 1 to 4 leave the current
                                                    // animation playing.
                                                    if (this.attributes[21] > 4 && this.attributes[21] < 12) {
                                                        this.effect.play(9, -1);
                                                    } else if (this.attributes[21] >= 12) {
                                                        this.effect.play(10, -1);
                                                    }
                                                } else {
                                                    // The 17th update is the landing: animation 11
                                                    // starts, subtype 23 reports the landing, and the
                                                    // shot moves to state 2.
                                                    this.effect.play(11, -1);
                                                    if (this.attributes[0] == 23) {
                                                        int startX = this.posX;
                                                        int startY = this.posY;
                                                        // The event record is seven shorts: type 5 in slot
                                                        // 0, the landing position in pixels in slots 2 and 3
                                                        // (cast to short), and 20 in slot 6.
                                                        short[] event;
                                                        (event = new short[7])[0] = 5;
                                                        event[1] = -1;
                                                        event[2] = (short) MathUtil.fromFixed(startX);
                                                        event[3] = (short) MathUtil.fromFixed(startY);
                                                        event[4] = 0;
                                                        event[5] = 0;
                                                        event[6] = 20;
                                                        createSprite(5, event);
                                                    }
                                                    // After landing, the shot lingers. State 2 counts
                                                    // attributes[22] down once per update and removes the
                                                    // shot once it drops below 0, which is 161 updates
                                                    // from 160, or as soon as animation 11 is replaced.
                                                    this.attributes[22] = 160;
                                                    this.state = 2;
                                                }
                                            } else {
                                                int speedX = this.attributes[3];
                                                if (Game.sequence != null && Game.sequence.active) {
                                                    speedX = this.attributes[3] + (Game.sequence.drift << 8);
                                                }
                                                if (Game.pushSpeed != 0) {
                                                    speedX = this.attributes[3] + (Game.pushSpeed << 8);
                                                }
                                                this.posX += speedX / Game.timeScale;
                                                this.posY += this.attributes[4] / Game.timeScale;
                                                this.attributes[10] += speedX / Game.timeScale;
                                                this.attributes[11] += this.attributes[4] / Game.timeScale;
                                                this.attributes[8] += speedX / Game.timeScale;
                                                this.attributes[9] += this.attributes[4] / Game.timeScale;
                                                // Height drops by 256, one pixel, per update at time
                                                // scale 1.
                                                this.height -= 256 / Game.timeScale;
                                                this.drawOrder = 21;
                                                // attributes[5..6] trails the shot. Once the shot is
                                                // more than 70 from that point, the point advances
                                                // by the same step, so it stays about 70 behind.
                                                if (Game.distance(this.posX, this.posY, this.attributes[5], this.attributes[6]) > 70) {
                                                    this.attributes[5] += speedX / Game.timeScale;
                                                    this.attributes[6] += this.attributes[4] / Game.timeScale;
                                                }
                                                if (Game.isGuided(this.attributes[0])) {}
                                            }
                                            // Subtype 10 falls until it reaches attributes[16], then
                                            // snaps to (attributes[15], attributes[16]) and skips the tile
                                            // trace.
                                            if (this.attributes[0] == 10) {
                                                if (this.posY >= this.attributes[16]) {
                                                    this.state = 2;
                                                    this.posX = this.attributes[15];
                                                    this.posY = this.attributes[16];
                                                }
                                                break;
                                            }
                                            // Subtype 16 has a range limit: beyond distance 106
                                            // from its launch pixel it ends with attributes[17] = 0.
                                            // Inside that range it falls through to the tile trace
                                            // like the other subtypes.
                                            if (this.attributes[0] == 16) {
                                                if (Game.distance(this.attributes[1] << 8, this.attributes[2] << 8, this.posX, this.posY)
                                                        > 106) {
                                                    this.attributes[17] = 0;
                                                    this.state = 2;
                                                    break;
                                                }
                                            } else if (this.attributes[0] == 19) {
                                                if (this.posY <= this.attributes[16]) {
                                                    this.state = 2;
                                                    this.posY = this.attributes[16];
                                                }
                                                break;
                                            }
                                            // attributes[8..9] is the start of the traced segment and
                                            // attributes[10..11] its end. After the launch frame both
                                            // ends move by the same step each update, so the
                                            // segment keeps its length and slides along with the
                                            // shot.
                                            int fromX = this.attributes[8];
                                            int fromY = this.attributes[9];
                                            int toX = this.attributes[10];
                                            int toY = this.attributes[11];
                                            int pixelX0 = fromX >> 8;
                                            int pixelY0 = fromY >> 8;
                                            int pixelX1 = toX >> 8;
                                            int pixelY1 = toY >> 8;
                                            // Pixels become 20-pixel cells by integer division,
                                            // which truncates toward zero, so pixels -19 through
                                            // 19 all fall in cell 0.
                                            int col = pixelX0 / 20;
                                            int endCol = pixelX1 / 20;
                                            int row = pixelY0 / 20;
                                            int endRow = pixelY1 / 20;
                                            int spanCols = endCol - col;
                                            int spanRows = endRow - row;
                                            int stepCol;
                                            if (spanCols < 0) {
                                                spanCols = -spanCols;
                                                stepCol = -1;
                                            } else {
                                                stepCol = 1;
                                            }
                                            int stepRow;
                                            if (spanRows < 0) {
                                                spanRows = -spanRows;
                                                stepRow = -1;
                                            } else {
                                                stepRow = 1;
                                            }
                                            // Walk the 20-pixel tile cells between the last and the current position, stopping at the first solid one.
                                            int blocked;
                                            // Worked example: cells (0,0) to (4,2) give spanCols
                                            // 4, spanRows 2 and an error term starting at 2. The
                                            // walk tests (0,0), (1,0), (2,1) and (3,1). The end
                                            // cell (4,2) is never tested, because each loop stops
                                            // as soon as it reaches the end column or end row.
                                            // When both spans are equal the row-major branch runs.
                                            // When start and end fall in the same cell nothing is
                                            // tested and the shot is not blocked.
                                            trace: {
                                                if (spanCols > spanRows) {
                                                    int error = spanCols >> 1;
                                                    while (col != endCol) {
                                                        if (this.isTileSolid(1, col, row)) {
                                                            blocked = 1;
                                                            break trace;
                                                        }
                                                        col += stepCol;
                                                        if ((error += spanRows) > spanCols) {
                                                            row += stepRow;
                                                            error -= spanCols;
                                                        }
                                                    }
                                                } else {
                                                    int error = spanRows >> 1;
                                                    while (row != endRow) {
                                                        if (this.isTileSolid(1, col, row)) {
                                                            blocked = 1;
                                                            break trace;
                                                        }
                                                        row += stepRow;
                                                        if ((error += spanCols) > spanRows) {
                                                            col += stepCol;
                                                            error -= spanRows;
                                                        }
                                                    }
                                                }
                                                blocked = 0;
                                            }
                                            // A solid tile anywhere on the walk ends the shot with
                                            // attributes[17] = 0.
                                            if (blocked != 0) {
                                                this.state = 2;
                                                this.attributes[17] = 0;
                                            }
                                            break dispatch;
                                        }
                                    case 2:
                                        {
                                            // Flag bit 0x8000 holds the shot in state 2 with no
                                            // removal and no impact spawn.
                                            if ((this.flags & 0x8000) == 0) {
                                                if (this.isLobbed()) {
                                                    this.drawOrder = 20;
                                                    this.animation = null;
                                                    if (--this.attributes[22] < 0 || this.effect.getAnimationId() != 11) {
                                                        this.destroy();
                                                    }
                                                } else {
                                                    this.destroy();
                                                }
                                                // The impact spawn happens at (attributes[15],
                                                // attributes[16]) and depends on attributes[17]. With 0,
                                                // attributes[13] decides: 2 spawns subtype 21, 3 spawns
                                                // 19 or 20 at random, and any other value spawns
                                                // nothing. With 1, subtype 0 debris spawns. With 2,
                                                // a random subtype from MathUtil.random(1, 7)
                                                // spawns. Debris gets flag bit 1 when the shot ended
                                                // to the right of its launch pixel.
                                                Sprite spawned = null;
                                                switch (this.attributes[0]) {
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                    case 7:
                                                    case 8:
                                                    case 9:
                                                    case 11:
                                                    case 14:
                                                    case 21:
                                                    case 22:
                                                    case 23:
                                                    case 24:
                                                    case 30:
                                                    case 34:
                                                        {
                                                            if (this.attributes[17] == 0) {
                                                                if (this.attributes[13] == 2) {
                                                                    spawned = Game.spawn(this.attributes[15], this.attributes[16], 5, 21);
                                                                } else if (this.attributes[13] == 3) {
                                                                    spawned = Game.spawn(this.attributes[15], this.attributes[16], 5,
                                                                            19 + MathUtil.random(0, 1));
                                                                }
                                                                if (spawned != null) {
                                                                    // Only the player's two low flag bits are copied
                                                                    // onto the spawned sprite.
                                                                    spawned.flags = Game.player.flags & 3;
                                                                    break;
                                                                }
                                                                break projectileKinds;
                                                            }
                                                            if (this.attributes[17] == 1) {
                                                                Sprite debris;
                                                                if ((debris = Game.spawn(this.attributes[15], this.attributes[16], 5, 0))
                                                                        != null && this.attributes[1] << 8 < this.posX) {
                                                                    debris.flags |= 1;
                                                                    break;
                                                                }
                                                                break projectileKinds;
                                                            }
                                                            Sprite debris;
                                                            if (this.attributes[17] == 2 && (debris = Game.spawn(this.attributes[15],
                                                                    this.attributes[16], 5, MathUtil.random(1, 7))) != null
                                                                    && this.attributes[1] << 8 < this.posX) {
                                                                debris.flags |= 1;
                                                            }
                                                            break projectileKinds;
                                                        }
                                                    case 10:
                                                        {
                                                            Sprite debris;
                                                            if ((debris = Game.spawn(this.posX, this.posY, 3, 12)) != null) {
                                                                debris.flags = Game.player.flags & 3;
                                                                Game.shakeScreen(2, 4, 8);
                                                            }
                                                            break;
                                                        }
                                                    case 15:
                                                        Game.spawnEffect(this.posX, this.posY, -1, false, false, false, 15);
                                                        break projectileKinds;
                                                    case 16:
                                                        {
                                                            Game.spawn(this.posX, this.posY, 5, 26);
                                                            break projectileKinds;
                                                        }
                                                    case 17:
                                                        {
                                                            Sprite debris = Game.spawn(this.posX, this.posY, 3, 35);
                                                            if (debris == null) {
                                                                break projectileKinds;
                                                            }
                                                            if (this.attributes[1] << 8 < this.posX) {
                                                                debris.setFacingLeft(true);
                                                                break;
                                                            }
                                                            debris.setFacingLeft(false);
                                                            break projectileKinds;
                                                        }
                                                    default:
                                                        break;
                                                }
                                            }
                                            break dispatch;
                                        }
                                    case 3:
                                        break dispatch;
                                    // Fade-out lowers attributes[7] by 20 per update. Starting from
                                    // 255, there are 13 faded updates (255 down to 15); then -5
                                    // sends the shot to state 2.
                                    case 4:
                                        this.animation.getSheet().resetAlpha(0, 1);
                                        if (this.attributes[7] <= 0) {
                                            this.state = 2;
                                            break dispatch;
                                        }
                                        Game.fade(this.animation.getSheet(), 0, this.attributes[7]);
                                        this.attributes[7] -= 20;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 4:
                updateItem();
                return;
            case 5:
                fadeOut();
                return;
            case 7:
                {
                    switch (this.attributes[0]) {
                        case 3:
                            this.followCart();
                            break;
                        case 5:
                            if (!Game.overlaps(this.hitBox, Game.viewBounds)) {
                                this.destroy();
                            }
                            break;
                        default:
                            break;
                    }
                    if (this.animation == null || this.animation.isFinished()) {
                        this.destroy();
                    }
                    return;
                }
            case 8:
                updateFlier();
                return;
            case 9:
                updateSignZone();
                return;
            case 10:
                updatePhase();
                return;
            case 11:
                updateGunnerAi();
                return;
            case 13:
                updateItem();
                return;
            case 15:
                updatePickup();
                return;
            case 16:
                updateHazard();
                return;
            case 19:
                updateByKind();
                return;
            case 3:
                updateThrownObject();
                return;
            case 20:
                updateTrap();
                return;
            case 22:
                updateBoss();
                return;
            case 23:
                updateRaft();
                return;
            case 24:
                return;
            case 25:
                updateTargetArrow();
                return;
            case 26:
                updateType26();
                return;
            case 27:
                updateType27();
                return;
            case 28:
                updateHitTrigger();
                return;
            case 29:
                return;
            case 30:
                updateSoldier();
                return;
            case 31:
                updateSentry();
                return;
            case 32:
                updateTrigger();
                return;
            case 33:
                updateAi();
                return;
            case 34:
                updateCursor();
                return;
            case 36:
                updateCart();
                return;
            case 37:
                updatePartner();
                return;
            case 38:
                updatePlatform();
                return;
            case 39:
                updateBlock();
                return;
            case 100:
                {
                    // Trigger links pair source ids in attributes[3..5] with target ids in
                    // attributes[6..8] by slot. A negative id leaves the slot empty, and so does an id
                    // that Game.findSprite cannot resolve. Links are looked up again on every update.
                    Sprite[] sources = new Sprite[3];
                    Sprite[] targets = new Sprite[3];
                    int linked = 0;
                    for (int slot = 0; slot < 3; slot++) {
                        if (this.attributes[slot + 3] >= 0) {
                            sources[slot] = Game.findSprite(this.attributes[slot + 3]);
                        }
                        if (this.attributes[slot + 6] >= 0) {
                            targets[slot] = Game.findSprite(this.attributes[slot + 6]);
                        }
                        if (sources[slot] != null || targets[slot] != null) {
                            linked = 1;
                        }
                    }
                    // Nothing happens unless some slot resolved. Mode 6 is exempt because it needs
                    // no sources.
                    if (linked != 0 || this.attributes[0] == 6) {
                        triggers: switch (this.attributes[0]) {
                            case 0:
                                for (int slot = 0; slot < 3; slot++) {
                                    if (sources[slot] != null && sources[slot].isActive() && targets[slot] != null) {
                                        targets[slot].activate();
                                    }
                                }
                                break;
                            case 1:
                                for (int slot = 0; slot < 3; slot++) {
                                    if (sources[slot] != null && sources[slot].isActive() && targets[slot] != null) {
                                        targets[slot].deactivate();
                                    }
                                }
                                break;
                            case 2:
                                for (int slot = 0; slot < 3; slot++) {
                                    // Modes 2 and 3 treat an empty source as satisfied, so a
                                    // target without a source is (de)activated on every update.
                                    // Modes 0 to 3 and 7 to 9 are never removed and act on every
                                    // update their condition holds.
                                    if (sources[slot] == null) {
                                        if (targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    } else if (isDead(sources[slot]) && targets[slot] != null) {
                                        targets[slot].activate();
                                    }
                                }
                                break;
                            case 3:
                                for (int slot = 0; slot < 3; slot++) {
                                    if (sources[slot] == null) {
                                        if (targets[slot] != null) {
                                            targets[slot].deactivate();
                                        }
                                    } else if (isDead(sources[slot]) && targets[slot] != null) {
                                        targets[slot].deactivate();
                                    }
                                }
                                break;
                            case 4:
                                if (Game.overlaps(this.hitBox, Game.player.bodyBox)) {
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    }
                                    this.destroy();
                                    break dispatch;
                                }
                                break;
                            case 5:
                                if (Game.overlaps(this.hitBox, Game.player.bodyBox)) {
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (targets[slot] != null) {
                                            targets[slot].deactivate();
                                        }
                                    }
                                    this.destroy();
                                    break dispatch;
                                }
                                break;
                            case 6:
                                // countdown is static and shared by all mode-6 triggers, and each
                                // one subtracts the unscaled frameDelta. Two active mode-6
                                // triggers therefore drain it twice as fast. Once it is clamped at
                                // 0, every mode-6 trigger fires on its next update.
                                if ((countdownMs -= MathUtil.frameDelta) < 0) {
                                    countdownMs = 0;
                                }
                                if (countdownMs <= 0) {
                                    this.destroy();
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    }
                                }
                                break;
                            case 7:
                                {
                                    // Every present source must be triggered; empty slots do not
                                    // block.
                                    int allTriggered = 1;
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (sources[slot] != null && !sources[slot].isActive()) {
                                            allTriggered = 0;
                                        }
                                    }
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (allTriggered != 0 && targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    }
                                    break;
                                }
                            case 8:
                                // Fires only when every present source is defeated.
                                for (int slot = 0; slot < 3; slot++) {
                                    if (sources[slot] != null && !isDead(sources[slot])) {
                                        break triggers;
                                    }
                                }
                                for (int slot = 0; slot < 3; slot++) {
                                    if (targets[slot] != null) {
                                        targets[slot].activate();
                                    }
                                }
                                break;
                            case 9:
                                for (int slot = 0; slot < 3; slot++) {
                                    if (sources[slot] != null && !isDead(sources[slot])) {
                                        break triggers;
                                    }
                                }
                                for (int slot = 0; slot < 3; slot++) {
                                    if (targets[slot] != null) {
                                        targets[slot].deactivate();
                                    }
                                }
                                break;
                            case 10:
                                if (this.checkCondition(4) && (this.touchedFromLeft() || this.touchedFromRight())) {
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    }
                                    this.destroy();
                                    break dispatch;
                                }
                                break;
                            case 11:
                                if (this.checkCondition(4) && (this.touchedFromLeft() || this.touchedFromRight())) {
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (targets[slot] != null) {
                                            targets[slot].deactivate();
                                        }
                                    }
                                    this.destroy();
                                    break dispatch;
                                }
                                break;
                            case 12:
                            case 13:
                                break dispatch;
                            case 15:
                                // eventSignal is static; kind 101 clears it when a sequence
                                // starts.
                                if (eventSignal != 0) {
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    }
                                    this.destroy();
                                    break dispatch;
                                }
                                break;
                            case 18:
                                // Outside player states 1, 2 and 6, or off the trigger, the prompt
                                // closes.
                                if (Game.player.state != 1 && Game.player.state != 2 && Game.player.state != 6
                                        || !Game.overlaps(this.hitBox, Game.player.bodyBox)) {
                                    this.hideOverlay();
                                    break;
                                }
                                for (int slot = 0; slot < 3; slot++) {
                                    if (targets[slot] != null && targets[slot].type == 28 && targets[slot].isActive()) {
                                        // The player must face the target: trigger left of the
                                        // target and facing right, or right of it and facing left.
                                        // grappleAnchor is set whenever that holds. The prompt opens
                                        // only in control mode 1 within 10 of the trigger.
                                        if (this.posX < targets[slot].posX && !Game.player.isFacingLeft()
                                                || this.posX > targets[slot].posX && Game.player.isFacingLeft()) {
                                            if (((Sprite) Game.player).palette == 1 && this.isWithin(10, Game.player.posX, Game.player.posY)) {
                                                this.open();
                                            } else {
                                                this.hideOverlay();
                                            }
                                            Game.player.grappleAnchor = targets[slot];
                                            if (Game.isKeyPressed(1)) {
                                                Game.player.useGadget();
                                            }
                                        } else {
                                            this.hideOverlay();
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 101:
                {
                    switch (this.attributes[0]) {
                        case 0:
                            Game.sequence = null;
                            if (this.attributes[1] > 0) {
                                if (Game.sequence == null) {
                                    Game.sequence = new Options();
                                }
                                int index;
                                // The trigger stays and retries on every update until the sequence
                                // for attributes[1] is found and not playing; only then is it removed.
                                // A pending resume is used only when both resumePending and
                                // resumeAllowed are set, and both are cleared together.
                                if (!Game.sequence.isPlaying() && (index = Options.scriptIndex(this.attributes[1])) >= 0) {
                                    Game.sequence.load(index);
                                    Game.sequence.start();
                                    if (Game.resumePending && Game.resumeAllowed) {
                                        Game.resumeAllowed = false;
                                        Game.resumePending = false;
                                        Game.sequence.resumed = true;
                                    }
                                    // Triggers waiting on eventSignal (kind 100 mode 15, kind 104
                                    // mode 4) need a fresh signal after this.
                                    eventSignal = 0;
                                    this.destroy();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 103:
                {
                    // The first zone that contains the player claims Game.cameraZone. Other zones
                    // are ignored until the player leaves that zone and the claim is released.
                    if (Game.containsPoint(Game.player.posX, Game.player.posY, this.hitBox) && (Game.cameraZone == null || Game.cameraZone == this)) {
                        Game.cameraZone = this;
                        // The bits of attributes[1] choose which edges clamp the camera, in pixels: 1
                        // left, 2 top, 4 right, 8 bottom. Right and bottom are stored 240 and 320
                        // pixels inside the zone edge, so a right edge at 1000 gives
                        // cameraBounds[2] = 760.
                        if ((this.attributes[1] & 1) != 0) {
                            Game.cameraBounds[0] = this.hitBox[0] >> 8;
                        }
                        if ((this.attributes[1] & 2) != 0) {
                            Game.cameraBounds[1] = this.hitBox[1] >> 8;
                        }
                        if ((this.attributes[1] & 4) != 0) {
                            Game.cameraBounds[2] = (this.hitBox[2] >> 8) - Game.SCREEN_WIDTH;
                        }
                        if ((this.attributes[1] & 8) != 0) {
                            Game.cameraBounds[3] = (this.hitBox[3] >> 8) - Game.SCREEN_HEIGHT;
                            break;
                        }
                    } else if (Game.cameraZone == this) {
                        Game.cameraZone = null;
                        Game.resetCameraBounds(Game.cameraBounds);
                    }
                    return;
                }
            case 104:
                {
                    switch (this.attributes[2]) {
                        case 0:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox)) {
                                Game.player.setState(79);
                                Player.startMeter(this.attributes[8], this.attributes[9], this.attributes[14]);
                                this.destroy();
                                break dispatch;
                            }
                            break;
                        case 1:
                        case 11:
                        case 12:
                        case 13:
                        case 15:
                        case 20:
                            break dispatch;
                        case 2:
                            if (Game.player.linkedActor == null && (Game.containsPoint(Game.player.posX, Game.player.posY, this.collisionBox)
                                    || Game.containsPoint(Game.player.posX, Game.player.posY, this.bodyBox))) {
                                Game.player.linkedActor = this;
                                // The slope runs along the zone's diagonal. attributes[3] = 1 flips
                                // it, so it is measured up from the bottom edge.
                                int dx = this.hitBox[2] - this.hitBox[0];
                                int dy = this.hitBox[3] - this.hitBox[1];
                                if (this.attributes[3] == 0) {
                                    this.attributes[4] = MathUtil.angleOf(dx, dy);
                                } else {
                                    dy = this.hitBox[1] - this.hitBox[3];
                                    this.attributes[4] = MathUtil.angleOf(dx, dy);
                                }
                                int run = MathUtil.abs(dx >> 8);
                                int rise = MathUtil.abs(dy >> 8);
                                // The player's y is set onto the slope only at the moment of
                                // attaching. rise / run is in whole pixels and multiplies the
                                // player's fixed-point offset. Example: run 100, rise 50, player
                                // 40 pixels in: (40 << 8) * 50 / 100 = 20 pixels below the top.
                                // The zone must be at least one pixel wide, or run is 0 and the
                                // division throws ArithmeticException.
                                if (this.attributes[3] == 1) {
                                    Game.player.posY = this.hitBox[3] - (Game.player.posX - this.hitBox[0]) * rise / run;
                                } else {
                                    Game.player.posY = this.hitBox[1] + (Game.player.posX - this.hitBox[0]) * rise / run;
                                }
                                // 20 is the player's layer on leaving; attributes[13] = 20 leaves the
                                // layer unchanged.
                                if (this.attributes[13] != 20) {
                                    Game.player.drawOrder = this.attributes[13];
                                    break dispatch;
                                }
                                break;
                            }
                            if (Game.player.linkedActor == this && !Game.containsPoint(Game.player.posX, Game.player.posY, this.hitBox)) {
                                Game.player.linkedActor = null;
                                Game.player.drawOrder = 20;
                                break dispatch;
                            }
                            break;
                        case 3:
                            if (Game.overlaps(Game.player.hitBox, this.hitBox) && Game.player.linkedActor != null) {
                                // Game.pushSpeed is in pixels. Kind 2 shots use it in place of the
                                // sequence drift, and nothing here resets it.
                                Game.pushSpeed = this.attributes[5];
                                Game.player.linkedActor.velX = this.attributes[5] << 8;
                                Game.player.linkedActor.velY = this.attributes[6] << 8;
                                break dispatch;
                            }
                            break;
                        case 4:
                            // Counting runs only while attributes[8] differs from attributes[7], one step
                            // per update. When they are equal the count holds until eventSignal
                            // raises attributes[7]. Reaching 0 calls Game.timeUp and removes the
                            // trigger.
                            if (this.attributes[8] != this.attributes[7]) {
                                this.attributes[8]--;
                                if (this.attributes[8] <= 0) {
                                    Game.timeUp();
                                    this.destroy();
                                    break dispatch;
                                }
                                break;
                            }
                            if (eventSignal != 0) {
                                this.attributes[7]++;
                                break dispatch;
                            }
                            break;
                        case 5:
                            if (Game.overlaps(Game.player.hitBox, this.hitBox)) {
                                Game.player.foundSecret = true;
                                // Java masks int shift distances to 5 bits, so attributes[9] must be 0
                                // to 31; 32 would set bit 0 again.
                                Game.collectedMask |= 1 << this.attributes[9];
                                Game.levelCollectedMask |= 1 << this.attributes[9];
                                this.destroy();
                                break dispatch;
                            }
                            break;
                        case 6:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox) && Game.player.linkedActor != null && Game.player.linkedActor.type == 23) {
                                Game.player.linkedActor.velX = this.attributes[5] << 8;
                                Game.player.linkedActor.velY = this.attributes[6] << 8;
                                if (Game.player.linkedActor.velX == 0 && Game.player.linkedActor.velY == 0) {
                                    if (this.attributes[10] == 1) {
                                        Game.player.linkedActor.attributes[4] = 0;
                                        break dispatch;
                                    }
                                    if (this.attributes[10] == 3) {
                                        Game.player.linkedActor.attributes[5] = 0;
                                        break dispatch;
                                    }
                                }
                            }
                            break;
                        case 7:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox) && Game.player.linkedActor == null) {
                                Game.player.linkedActor = this;
                            }
                            if (Game.overlaps(Game.player.hitBox, this.hitBox) && Game.player.linkedActor == this) {
                                // + binds tighter than >>, so this is the midpoint (left + right)
                                // / 2.
                                Game.player.posX = this.hitBox[2] + this.hitBox[0] >> 1;
                                Game.player.setState(34);
                                Game.playSound(5);
                                Game.player.clipBandActive = true;
                                Game.player.clipBandTop = Game.toScreenY(this.hitBox[1]);
                                Game.player.clipBandBottom = Game.toScreenY(this.hitBox[3]);
                                Game.player.velX = 0;
                                Game.player.accelY = 0;
                                break dispatch;
                            }
                            if (Game.player.linkedActor != null && Game.player.linkedActor == this && !Game.overlaps(Game.player.hitBox, this.hitBox)) {
                                Game.player.clipBandActive = false;
                                Game.player.clipBandTop = 0;
                                Game.player.clipBandBottom = 0;
                                Game.player.linkedActor = null;
                                break dispatch;
                            }
                            break;
                        case 8:
                            if (Game.player.velX != 0) {
                                int minX = this.hitBox[0] >> 8;
                                int maxX = (this.hitBox[2] >> 8) - Game.SCREEN_WIDTH;
                                // vx is turned into pixels and then halved: 1024 becomes 4 pixels,
                                // so 2 is added.
                                this.attributes[11] += this.velX >> 8 >> 1;
                                this.attributes[11] = Game.clamp(this.attributes[11], minX, maxX);
                                break dispatch;
                            }
                            break;
                        case 9:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox) && Game.player.linkedActor == null) {
                                Game.player.linkedActor = this;
                                break dispatch;
                            }
                            if (Game.player.linkedActor == this && !Game.overlaps(Game.player.bodyBox, this.hitBox)) {
                                Game.player.linkedActor = null;
                                break dispatch;
                            }
                            break;
                        case 10:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox) && Game.player.linkedActor == null) {
                                Game.player.linkedActor = this;
                                Game.player.setState(39);
                                break dispatch;
                            }
                            if (Game.player.linkedActor == this && !Game.overlaps(Game.player.bodyBox, this.hitBox)) {
                                Game.player.linkedActor = null;
                                Game.player.setState(40);
                                break dispatch;
                            }
                            break;
                        case 14:
                            if (Game.overlaps(this.hitBox, Game.player.bodyBox)) {
                                this.attack(Game.player, 40, 0, -1);
                                // The invulnerability timer is set only after it has run out, so
                                // continued contact does not extend it.
                                if (Game.player.invulnerableTimer <= 0) {
                                    Game.player.invulnerableTimer = 16;
                                }
                                Game.showFlash(8, 85, 90, 0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
                                break dispatch;
                            }
                            break;
                        case 16:
                            // Only the first qualifying entry portal becomes Game.activePortal; it
                            // is not cleared here.
                            if (Game.activePortal == null && (this.flags & 0x8000) == 0 && (this.flags & 0x20) == 0
                                    && Game.overlaps(this.hitBox, Game.player.hitBox)) {
                                Game.activePortal = this;
                                break dispatch;
                            }
                            break;
                        case 17:
                            if (Game.activePortal != null && Game.activePortal.attributes[14] == this.groupId) {
                                int destX = Game.activePortal.hitBox[0];
                                int srcX = this.hitBox[0];
                                // The warp waits until the camera reaches the exit's left edge
                                // plus the player's velocity, in pixels. The player and camera
                                // then shift by destX - srcX, and the camera keeps its offset.
                                // Exit at 1000 and entry at 200 move a player at 1010 to 210.
                                if (Game.overlaps(this.hitBox, Game.player.hitBox) && Game.cameraX >= MathUtil.fromFixed(srcX + Game.player.velX)) {
                                    int offset = Game.cameraX - MathUtil.fromFixed(srcX + Game.player.velX);
                                    Game.cameraTargetX = Game.cameraX = MathUtil.fromFixed(destX) + offset;
                                    int relX = Game.player.posX - srcX;
                                    Game.player.posX = destX + relX;
                                    for (int index = 0; index < Game.objectCount; index++) {
                                        Sprite other;
                                        // Listed kinds move with the player; kind 4 moves only
                                        // when Game.itemSheets maps its attributes[0] to sheet 3.
                                        if ((other = Game.objects[index]) != null && (other.type == 4 && Game.itemSheets[other.attributes[0]] == 3
                                                || other.type == 7 || other.type == 27 || other.type == 30 || other.type == 31
                                                || other.type == 33 || other.type == 1 || other.type == 11 || other.type == 19
                                                || other.type == 2)) {
                                            other.posX = destX + (other.posX - srcX);
                                        }
                                    }
                                    Game.updateCamera();
                                    break dispatch;
                                }
                            }
                            break;
                        case 18:
                            {
                                Sprite target;
                                // attributes[3] is the condition: 0 always, 1 nothing attached, 2
                                // climbing, 3 swimming, 4 crouching, 5 dashing. The trigger fires
                                // once.
                                if (Game.overlaps(Game.player.bodyBox, this.hitBox) && (this.attributes[3] == 0 || this.attributes[3] == 1 && Game.player.linkedActor == null
                                        || this.attributes[3] == 2 && Game.player.isOnLedge() || this.attributes[3] == 3 && Game.player.isProne()
                                        || this.attributes[3] == 4 && Game.player.isCrouching() || this.attributes[3] == 5 && Game.player.isDashing())
                                        && (target = Game.findSprite(this.attributes[14])) != null) {
                                    target.activate();
                                    this.destroy();
                                    break dispatch;
                                }
                                break;
                            }
                        case 19:
                            if (Game.player.state != 27 && Game.overlaps(Game.player.bodyBox, this.hitBox)) {
                                // Mode 5 is inverted: it fires when the player is not dashing and
                                // is not in states 33, 34, 45, 46, 53 or 54. Mode 5 always fails
                                // the test below, so this is its only path.
                                if (this.attributes[3] == 5 && !Game.player.isDashing() && Game.player.state != 46 && Game.player.state != 45
                                        && Game.player.state != 34 && Game.player.state != 33 && Game.player.state != 53
                                        && Game.player.state != 54) {
                                    Game.player.setState(27);
                                    this.destroy();
                                    break dispatch;
                                }
                                if (this.attributes[3] != 0 && (this.attributes[3] != 1 || Game.player.linkedActor != null)
                                        && (this.attributes[3] != 2 || !Game.player.isOnLedge()) && (this.attributes[3] != 3 || !Game.player.isProne())
                                        && (this.attributes[3] != 4 || !Game.player.isCrouching())) {
                                    break;
                                }
                                Game.player.setState(27);
                                this.destroy();
                                break dispatch;
                            }
                            break;
                        case 21:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox)) {
                                Game.setSwitch(this.attributes[3] == 1, this.attributes[5]);
                                this.destroy();
                                break dispatch;
                            }
                            break;
                        case 22:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox)) {
                                Game.setInputLocked(this.attributes[3] == 1);
                                this.destroy();
                                break dispatch;
                            }
                            break;
                        case 23:
                            // attributes[8] counts down on each overlapping update and reloads from
                            // attributes[7].
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox) && --this.attributes[8] <= 0) {
                                this.attributes[8] = this.attributes[7];
                                // The offset is up to 5 steps of 20 pixels on the facing side; a
                                // spread of 3 is 60 pixels.
                                int spread = Game.player.isFacingLeft() ? Game.random(-5, 0) : Game.random(0, 5);
                                spawnProjectile(Game.player.posX + MathUtil.toFixed(spread * 20), Game.player.posY + MathUtil.toFixed(0), Game.dropSubtype(41), 0);
                                break dispatch;
                            }
                            break;
                        case 24:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox)) {
                                if (Game.partner != null) {
                                    Game.partner.state = 0;
                                    Game.partner.setSoldierState(48);
                                    Game.partner.posX = Game.screenToWorldX(-40);
                                    Game.partner.posY = Game.player.posY;
                                }
                                this.destroy();
                                break dispatch;
                            }
                            break;
                        case 25:
                            {
                                if (Game.player.state != 72 && Game.player.state != 62 || !Game.overlaps(Game.player.bodyBox, this.hitBox)) {
                                    break;
                                }
                                Sprite target;
                                if ((target = Game.findSprite(this.attributes[14])) != null) {
                                    target.activate();
                                }
                                this.destroy();
                                break dispatch;
                            }
                        case 26:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox)) {
                                if (this.attributes[3] == 1) {
                                    Game.playMusic(this.attributes[5]);
                                    Game.setMusicVolume(this.attributes[7]);
                                } else {
                                    Game.stopMusic();
                                }
                                this.destroy();
                                break dispatch;
                            }
                            break;
                        case 27:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox)) {
                                this.destroy();
                                break dispatch;
                            }
                            break;
                        case 28:
                        case 30:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox)) {
                                Sprite target = Game.findSprite(this.attributes[14]);
                                Game.player.attachTo(target);
                                this.destroy();
                                break dispatch;
                            }
                            break;
                        case 29:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox)) {
                                Game.player.setState(69);
                                this.destroy();
                                break dispatch;
                            }
                            break;
                        case 31:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox)) {
                                Sprite target = Game.findSprite(this.attributes[14]);
                                // attributes[10] values 1 to 4 set bits 1, 2, 4 and 8 of the target's
                                // attributes[4]. Any other value does nothing, and the trigger is not
                                // removed.
                                if (this.attributes[10] == 1) {
                                    target.attributes[4] |= 1;
                                    break dispatch;
                                }
                                if (this.attributes[10] == 2) {
                                    target.attributes[4] |= 2;
                                    break dispatch;
                                }
                                if (this.attributes[10] == 3) {
                                    target.attributes[4] |= 4;
                                    break dispatch;
                                }
                                if (this.attributes[10] == 4) {
                                    target.attributes[4] |= 8;
                                    break dispatch;
                                }
                            }
                            break;
                        case 32:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox)) {
                                Game.player.setState(80);
                                Game.spawnEffectAt(3, Game.toScreenX(Game.player.posX), Game.toScreenY(Game.player.posY));
                                Player.startPrompt(this.attributes[8], this.attributes[14], this.attributes[5]);
                                this.destroy();
                                break dispatch;
                            }
                            break;
                        case 33:
                            if (Game.touches(Game.player.bodyBox, this.hitBox) && Game.player.linkedActor == null) {
                                Sprite target;
                                if ((target = Game.findSprite(this.attributes[14])) != null) {
                                    // 2048 is 8 pixels in 1/256-pixel units.
                                    int shift = Game.player.isFacingLeft() ? -2048 : 2048;
                                    target.posX += shift;
                                    Game.player.platform = target;
                                    Game.player.linkedActor = this;
                                    Game.player.setState(14);
                                    break dispatch;
                                }
                                break;
                            }
                            // Release tests the player's bounds, not hitBox, and drops the carried
                            // sprite at the player's position.
                            if (Game.player.linkedActor == this && !Game.touches(Game.player.hitBox, this.hitBox)) {
                                Game.player.platform.moveWithRider(Game.player.posX, Game.player.posY, false);
                                Game.player.linkedActor = null;
                                Game.player.platform = null;
                                Game.player.setState(17);
                                break dispatch;
                            }
                            break;
                        case 34:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox) && Game.player.linkedActor == null) {
                                Game.player.linkedActor = this;
                                Game.player.setState(83);
                                break dispatch;
                            }
                            if (Game.player.linkedActor == this && !Game.overlaps(Game.player.hitBox, this.hitBox)) {
                                Game.player.linkedActor = null;
                                Game.player.setState(1);
                                break dispatch;
                            }
                            break;
                        case 35:
                            if (Game.overlaps(Game.player.bodyBox, this.hitBox) && Game.player.linkedActor == null) {
                                Game.player.linkedActor = this;
                                break dispatch;
                            }
                            break;
                        case 36:
                            {
                                Sprite target;
                                if (Game.overlaps(Game.player.bodyBox, this.hitBox) && Game.player.isAttacking() && (target = Game.findSprite(this.attributes[14])) != null) {
                                    target.destroy();
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 105:
                {
                    // One-shot: a negative attributes[2] clears the background.
                    if (Game.overlaps(hitBox, Game.player.hitBox)) {
                        if (this.attributes[2] >= 0) {
                            Game.background = findPathNode(this.attributes[2]);
                        } else {
                            Game.background = null;
                        }
                        this.destroy();
                        Game.reloadBackground();
                    }
                    return;
                }
            case 106:
                {
                    if (Game.overlaps(hitBox, Game.viewBounds)) {
                        Game.scrollZone = this;
                        // Mode 0 sets the left scroll limit once the player is at or past x; mode
                        // 1 sets the right limit once the player is at or before x. Both are
                        // clamped to the level ranges.
                        if (this.attributes[0] == 0 && Game.player.posX >= this.posX) {
                            Player.worldLimits[0] = this.posX >> 8;
                            Player.worldLimits[0] = Game.clamp(Player.worldLimits[0], Game.levelHeader[7], Game.levelHeader[8]);
                            break;
                        }
                        if (this.attributes[0] == 1 && Game.player.posX <= this.posX) {
                            Player.worldLimits[2] = this.posX >> 8;
                            Player.worldLimits[2] = Game.clamp(Player.worldLimits[2], Game.levelHeader[7], Game.levelHeader[2]);
                            break;
                        }
                    } else if (Game.scrollZone == this) {
                        // Leaving restores the full-level scroll limits.
                        Game.scrollZone = null;
                        Player.worldLimits[0] = 0;
                        Player.worldLimits[1] = 0;
                        Player.worldLimits[2] = Game.levelHeader[2];
                        Player.worldLimits[3] = Game.levelHeader[3];
                    }
                    return;
                }
            case 107:
                checkVault();
                return;
            case 108:
                updateEffect();
                return;
            case 109:
                updateDoor();
                break;
            default:
                break;
        }
    }

	/**
	 * Draws this sprite for the current frame, choosing how by type. Several cases return instead
	 * of breaking, and so skip the clip pass, stage check and link drawing at the end.
	 */
	public final void render( Graphics g )
	{
		// Every type except 25 refreshes its screen position here. Type 25 draws at whatever drawX
		// and drawY already hold.
		if ( type != 25 ) updateDrawPosition();

		// Clears the marker bounds once and resets the flag, so the first sprite rendered after a
		// marker was drawn consumes them.
		if ( markerBoundsSet ) 
		{
			markerBounds[0] = 0;
			markerBounds[1] = 0;
			markerBounds[2] = 0;
			markerBounds[3] = 0;
			markerBoundsSet = false;
		}

		switch ( type )
		{
		case 0:
			if ( Game.player.clipBandActive )
			{
				// The sprite is drawn twice, once clipped to each half of the split view. The clip
				// is then restored to the full 240x320 screen so later draws are not cut off.
				g.setClip( 0, 0, Game.SCREEN_WIDTH, Game.player.clipBandTop );
				drawPlayer( g );
				g.setClip( 0, Game.player.clipBandBottom, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT - Game.player.clipBandBottom );
				drawPlayer( g );
				g.setClip( 0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT );
			}
			else
				drawPlayer( g );
			break;
		case 1:
			// The && binds before the ||, so this skips drawing when the focus carries this sprite
			// or when any owner is set.
			if ( Game.player.linkedActor != null && Game.player.linkedActor == this 
				|| owner != null ) break;

			drawMarker( g );
			animation.setPosition( drawX, drawY + heightOffset );
			// The scale set here is undone by resetAnimScale after the draw, so both calls must
			// stay paired around draw.
			setAnimScale( attributes[1] );
			animation.setPalette( palette );
			animation.draw();
			resetAnimScale();
			drawAtSprite( effect, animation.transform );
			break;
		case 2:
			// Returns rather than breaks, which also skips the trailing steps after the switch.
			if ( attributes[0] == 16 || attributes[0] == 17 ) return;

			if ( effect != null && ( state == 1 || state == 2 && isLobbed() ) )
			{
				if ( attributes[0] != 15 &&
				attributes[0] != 21 &&
				attributes[0] != 30 &&
				!isLobbed() &&
				attributes[0] != 24 ) 
				{
					int weaponId = attributes[0];
					// A trail is drawn only while in view and after the position has moved away
					// from attributes[5] and [6].
					if ( Game.containsPoint( posX, posY, Game.viewBounds ) && ( attributes[5] != posX || attributes[6] != posY ) )
					{
						drawBossTrail( g, posX, posY, weaponId );
						if ( Game.debug )
						{
							int x0 = Game.toScreenX( attributes[8] );
							int y0 = Game.toScreenY( attributes[9] );
							int x1 = Game.toScreenX( attributes[10] );
							int y1 = Game.toScreenY( attributes[11] );
							g.setColor( 0xFF0000 );
							g.drawLine( x0, y0, x1, y1 );
						}
					}
				}
				else
				{
					// mirror the effect when facing left
					if ( attributes[14] > GameConfig.deg90 && attributes[14] < GameConfig.deg270 )
						effect.transform |= 1;
					else effect.transform &= ~1;

					effect.setPosition( drawX, drawY );
					effect.draw();
				}
			}

			if ( animation != null )
			{
				animation.setPosition( drawX, drawY );
				animation.draw();
			}
			break;
		case 4:
		case 13:
			animation.getSheet().setPalette( palette );

			int itemKind = Game.itemSheets[ attributes[0] ];
	
			animation.setPosition( drawX, drawY );

			if ( itemKind == 13 || itemKind == 36 || itemKind == 18 || itemKind == 31 )
			{
				drawMarker( g );
			}

			animation.draw();
			drawLockOnMark();
			break;
		case 5:
			animation.setPosition( drawX, drawY );
			animation.draw();
			break;
		case 7:
			switch ( attributes[0] )
			{
			case 3:
				if ( attributes[1] >= 23 && attributes[1] <= 30 )
				{
					for ( int i = 0; i < 5; ++i )
					{
						// Five entries of three ints each start at attributes[10], so e is 10, 13,
						// 16, 19 or 22. The first int of an entry is the part, where 0 means
						// empty, and the next two are world X and Y.
						int e = 10 + ( i * 3 );
						if ( attributes[ e ] == 0 ) continue;
						animation.getSheet().drawFrame( g, attributes[ e ], 0,
						Game.toScreenX( attributes[ e + 1 ] ), Game.toScreenY( attributes[ e + 2 ] ), 0 );
					}
					// This break leaves only the inner switch, so the palette and draw steps below
					// still run.
					break;
				}
				if ( attributes[1] == 39 )
				{
					applyMotion();
					// Leaving the inner switch here skips destroy, so the sprite survives while it
					// overlaps the camera. After destroy, this frame's draw below still happens.
					if ( Game.overlaps( hitBox, Game.viewBounds ) ) break;
				}
				else
				{
					if ( attributes[1] != 40 ) break;
					applyMotion();
					if ( owner != null && ( ( owner.flags & 0x8000 ) == 0 && ( owner.type != 2 || owner.state != 2 ) ) ) break;
				}
				destroy();
				break;
			default:
				break;
			}

			if ( attributes[3] > 0 && attributes[3] != 100 )
				animation.setScale( attributes[3] );
			animation.getSheet().setPalette( palette );
			animation.setPosition( drawX, drawY );
			// beginEffect and endEffect must bracket the draw with the same argument.
			if ( attributes[0] == 2 ) MathUtil.beginEffect( 6 );
			animation.draw();
			if ( attributes[0] == 2 ) MathUtil.endEffect( 6 );
			// Resets the palette after every draw so the one set above does not carry over.
			animation.setScale( -1 );
			break;
		case 8:
			{
				Game.sheets[11].drawFrame( g, 4, 0, drawX, drawY, 0 );
				Game.drawLine( g, drawX, drawY + heightOffset, drawX, drawY, LevelTables.warmGradient );
				drawAt( animation, drawX, drawY + heightOffset, animation.transform );

				if ( effect == null )
				{
					// Created lazily on first draw and then reused on later frames.
					effect = new SpriteEffect( Game.sheets[29], drawX, drawY );
					effect.play(51, -1);
				}

				drawAt( effect, drawX, drawY, 0 );
				break;
			}
		case 9:
			if ( attributes[7] == 2 )
			{
				drawX = Game.toScreenX( Game.player.posX );
				drawY = Game.toScreenY( Game.player.posY );
			}
			else if ( attributes[7] == 5 )
			{
				drawX = Game.toScreenX( Game.player.posX );
				drawY = Game.toScreenY( Game.player.hitBox[1] );
			}
			else if ( attributes[7] == 4 )
			{
				drawX = Game.toScreenX( posX );
				// Keeps an off-screen marker pinned 30 pixels inside either edge of the 240-wide
				// screen.
				if ( drawX < 0 ) drawX = 30;
				else if ( drawX > Game.SCREEN_WIDTH ) drawX = 210; 
				drawY = Game.toScreenY( posY );
			}
			else
				updateDrawPosition();
			animation.getSheet().setPalette( palette );
			animation.setPosition( drawX, drawY );
			animation.draw();
			if ( effect != null ) effect.draw();
			if ( getAnimationId() == 51 ) { }
			break;
		case 10:
			if ( attributes[6] > 0 && attributes[5] == 1 && attributes[9] == 1 )
			{
				// A value of 0 places it at the right edge and 1 at the left. Any other value
				// keeps the current drawX.
				if ( attributes[7] == 0 ) drawX = 220;
				else if ( attributes[7] == 1 ) drawX = 20;
				drawY = 160;
				animation.getSheet().setPalette( palette );
				animation.setPosition( drawX, drawY );
				animation.draw();
			}
			break;
		case 11:
			drawAtSprite( animation, animation.transform );
			drawAtSprite( effect, animation.transform );

			if ( shadow != null )
			{
				// The top 20 rows are excluded while the shadow draws, and the full clip is
				// restored right after.
				MathUtil.setClip( 0, 20, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT );
				drawAt( shadow, drawX, Game.player.linkedActor.drawY - 80, animation.transform );
				MathUtil.setClip( 0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT ); 
				shadow.advance();
			}

			// small health meter above the carried actor
			if ( Game.canShowHud() && Game.activeDialog == null && canShowHealth() )
			{
				Game.player.linkedActor.updateDrawPosition();
				int ox = Game.player.linkedActor.drawX;
				int oy = Game.player.linkedActor.drawY;
				int sx = ox - 10;
				int sy = oy - 55;
				g.setColor( 0xFFFFFF );
				g.fillRect( sx, sy, 20, 4 );
				g.setColor( 0x000000 );
				g.drawRect( sx, sy, 20, 4 );
				g.setColor( 0x00FF00 );
				// attributes[8] is a percentage scaled to the 19-pixel interior. For example, 50
				// gives 9 pixels and 100 gives 19.
				g.fillRect( sx + 1, sy + 1, attributes[8] * 19 / 100, 3 );
			}
			break;
		case 15:
		case 23:
		case 28:
		case 29:
			{
				animation.getSheet().setPalette( palette );
				animation.setPosition( drawX, drawY );
				boolean visible = true;
				// blink while the effect is about to expire
				if ( type == 15 && attributes[1] == 1 && attributes[2] <= 32 )
					visible = ( MathUtil.frameCount % 4 >= 2 );
				if ( visible ) animation.draw();
			}
			break;
		case 16:
			{
				animation.getSheet().setPalette( palette );
				animation.setPosition( drawX, drawY );
				animation.draw();
			}
			break;
		case 19:
			if ( attributes[0] == 29 && getAnimationId() == 5 )
				Game.drawLine( g, drawX, drawY, drawX, drawY - 60, LevelTables.warmGradient );
			animation.getSheet().setPalette( palette );
			animation.setPosition( drawX, drawY );
			animation.draw();
			if ( attributes[0] == 33 ) spawnShadow();
			break;
		case 3:
		case 20:
			animation.setPosition( drawX, drawY );
			animation.draw();

			if ( state == 3 && attributes[5] != 4 )
				Game.drawLine( g, drawX + attributes[11], drawY + attributes[12], drawX + attributes[13], drawY + attributes[14], LevelTables.redGradient );
			break;
		case 22:
			drawMarker( g );
			drawBossTrail( g );

			drawAtSprite( animation, animation.transform );
			drawAtSprite( effect, animation.transform );
			
			if ( hitFlashPending )
			{
				// hitFlashPending is static, so only the first type-22 sprite drawn after it is set
				// acts on it.
				copyFrameData( getSheet() );
				hitFlashPending = false;
			} 

			spawnShadow();
			syncEffect();
			break;
		case 25:
			if ( state == 0 )
			{
				animation.getSheet().setPalette( palette );
				animation.setPosition( drawX, drawY );
				animation.draw();
			}
			break;
		case 26:
		case 27:
		case 30:
		case 31:
			animation.setPosition( drawX, drawY + heightOffset );
		
			if ( type == 30 )
			{
				if ( hasShield() )
					sendToController( 1 );
				else if ( attributes[ 10 ] == 2 )
					sendToController( 2 );
				else
					sendToController( 0 );
				setAnimScale( attributes[4] );
			}
			else if ( type == 31 )
			{
				int variant = attributes[9];

				Controller controller = getSheet();
				if ( controller != null )
					controller.setVariant( variant );
				setAnimScale( attributes[3] );
			} 
			else if ( type == 27 )
			{
				if ( isDashVariant() ) setLookVariant( 0 );
				else setLookVariant( -1 );
				setAnimScale( attributes[3] );
			}

			if ( linkedActor != null ) drawLinkedActor( g );
			else drawMarker( g );

			boolean visible = true;
			
			getSheet().setPalette( palette );

			if ( type == 30 )
			{
				if ( attributes[5] == 1 ) 
				{
					// Overrides the frame to 4 for exactly one render, then clears the request.
					getSheet().setPalette( 4 );
					attributes[5] = 0;
				}

				if ( state == 5 || state == 20 )
				{
					if ( animation.isFinished() )
					{
						// While the animation has finished, the sprite is hidden on two frames out
						// of every four, which makes it blink.
						if ( MathUtil.frameCount % 4 >= 2 ) visible = false;
						else visible = true;
					}
				}
			}
			else if ( type == 31 )
			{
				if ( attributes[4] == 1 && !isAggressive() ) 
				{ 
					getSheet().setPalette( 4 ); 
					attributes[4] = 0; 
				}

				if ( state == 5 || state == 14 )
				{
					if ( animation.isFinished() )
					{
						if ( MathUtil.frameCount % 4 >= 2 ) visible = false;
						else visible = true;
					}
				}
			}
			else if ( type == 27 )
			{
				if ( attributes[4] == 1 ) { getSheet().setPalette( 2 ); attributes[4] = 0; }

				if ( state == 16 )
				{
					if ( animation.isFinished() )
					{
						if ( MathUtil.frameCount % 4 >= 2 ) visible = false;
						else visible = true;
					}
				} 
			}

			if ( visible ) animation.draw();

			if ( type == 30 && hasShield() )
			{
				if ( attributes[ 35 ] == 1 )
				{
					getSheet().setPalette( flashPalette );
					if ( getAnimationId() == 2 ) getSheet().drawImage( g, 230, drawX, drawY, flags );
					else if ( getAnimationId() == 0 ) getSheet().drawImage( g, 231, drawX, drawY, flags );
					attributes[35] = 0;
				}
			}
			if ( type == 31 && isAggressive() && attributes[4] == 1 )
			{
				if ( shadow == null )
				{
					shadow = new SpriteEffect( Game.sheets[ 8 ], drawX, drawY );
					shadow.play(0, 1);
				}
				drawAt( shadow, drawX, drawY, animation.transform );
				shadow.advance();
				// Once finished, the shadow is dropped and attributes[4] is cleared so it is not
				// recreated.
				if ( shadow.isFinished() )
				{
					attributes[4] = 0;
					shadow = null;
				}
			}

			resetAnimScale();
			spawnShadow();
			syncEffect();

			if ( bubble != null )
			{
				bubble.advance( MathUtil.frameDelta );
				if ( bubble.isFinished() ) bubble = null;
				else
				{
					bubble.setPosition( drawX, drawY );
					bubble.draw();
				}
			}

			// Fills collisionBox, which the effect test below reads.
			updateBounds( 0 );
			
			if ( effect != null && !effect.isFinished() && !Game.isEmptyRect( collisionBox ) )
			{
				int cx = collisionBox[ 2 ];
				int cy = getCenterYAt( 0 );

				effect.transform = animation.transform;
				int dx = Game.toScreenX( cx );
				int dy = Game.toScreenY( cy );
				effect.setPosition( dx, dy );
				effect.draw();
			}

			drawLockOnMark();

			// health bar of the enemy the player is targeting
			if ( Game.player.target == this && ( type != 31 || state != 16 ) && ( type != 30 || state != 23 )
					&& ( type != 27 || state != 19 ) )
			{
				int barX = drawX - 20;
				int barY = drawY;
				int hp = 0;
				int maxHp = 0;
				int barW = 40;
				int barColor = 0x00FF00;
				boolean showBar = true;
				switch ( type )
				{
				case 26:
					barY += -20 + heightOffset;
					hp = attributes[1];
					maxHp = attributes[2];
					barW = 25;
					barX = drawX - 12;
					break;
				case 27:
					if ( state != 2 && state != 3 && state != 4 && state != 5 )
					{
						barY += -70 + heightOffset;
						hp = attributes[1];
						maxHp = attributes[2];
					}
					else showBar = false;
					break;
				case 30:
					if ( state != 2 && state != 3 && state != 4 && state != 5 && !isPalette3() )
					{
						barY += -70 + heightOffset;
						hp = attributes[1];
						maxHp = attributes[2];
					}
					else showBar = false;
					break;
				case 31:
					if ( !isPatrolling() )
					{
						if ( isDisabled() ) barY += -15 + heightOffset;
						else barY += -80 + heightOffset;
						hp = attributes[1];
						maxHp = attributes[2];
					}
					else showBar = false;
					break;
				default:
					break;
				}
				if ( showBar )
				{
					g.setColor( 0x000000 );
					g.drawRect( barX, barY, barW, 3 );
					// The bar turns red at one third of full health or less. For example, with
					// maxHp 90 it is red at 30 or below.
					if ( hp <= maxHp / 3 ) barColor = 0xFF0000;
					g.setColor( barColor );
					int fill;
					// The fill is kept at a minimum of 1 pixel, so even zero health stays visible.
					// For example, hp 10, maxHp 100 and barW 40 give 3. attributes[2] must be
					// nonzero whenever the bar is shown.
					if ( ( fill = hp * ( barW - 1 ) / maxHp ) == 0 ) fill = 1;
					g.fillRect( barX + 1, barY + 1, fill, 2 );
				}
			}

			if ( shadow != null )
			{
				if ( type == 31 && state == 23 || type == 30 && ( state == 31 || state == 29 ) )
				{
					int vx = drawX;
					int vy = Game.toScreenY( hitBox[1] );
					drawAt( shadow, vx, vy, 0 );
					shadow.advance();
				}
			}
			break;
		case 32:
			// Returns rather than breaks, which also skips the trailing steps.
			if ( Game.player.state == 22 || Game.player.state == 23 ) return;

			if ( Game.overlaps( bodyBox, Game.player.bodyBox ))
			{
				animation.getSheet().setPalette( palette );
				animation.setPosition( drawX, drawY );
				animation.draw();
			}
			break;
		case 33:
			if ( Game.player.linkedActor != null && Game.player.linkedActor == this ) break;
			if ( owner != null ) break;

			setAnimScale( attributes[0] );
			animation.setPalette( palette );
			animation.setPosition( drawX, drawY );
			drawMarker( g );
			animation.draw();
			resetAnimScale();
			break;
		case 34:
			if ( !Game.player.isMounted() && Game.player.state != 74 ) break;
			animation.setPosition( drawX, drawY );
			animation.draw();
			break;
		case 35:
			drawMarker( g );
			animation.setPosition( drawX, drawY );
			setAnimScale( attributes[0] );
			animation.setPalette( palette );
			animation.draw();
			resetAnimScale();
			break;
		case 36:
			animation.setPosition( drawX, drawY );
			setAnimScale( attributes[0] );
			animation.setPalette( palette );
			animation.draw();

			if ( Game.player.linkedActor == this )
			{
				if ( effect == null ) { effect = new SpriteEffect( Game.sheets[ 0 ], drawX, drawY ); effect.play(183, -1); }
				drawAtSprite( effect, animation.transform );
			}
			resetAnimScale();
			break;
		case 37:
			// follow the carried actor
			if ( Game.player.linkedActor != null && Game.player.linkedActor.type == 36 )
			{
				Game.player.linkedActor.updateDrawPosition();
				drawX = Game.player.linkedActor.drawX;
				drawY = Game.player.linkedActor.drawY;
			}
			animation.setPosition( drawX, drawY );
			animation.draw();
			break;
		case 38:
		case 39:
			animation.setPosition( drawX, drawY );
			animation.draw();
			break;
		case 100:
			// The draw order is set to 100 on every render of this type, whether or not the timer is
			// shown.
			drawOrder = 100;
			if ( attributes[0] == 6 && isActive() )
			{
				// Negative counts are reset to 0, and the timer is hidden.
				if ( countdownMs <= 0 )
				{
					countdownMs = 0;
					break;
				}

				// remaining time as mm:ss:cc
				int seconds = countdownMs / 1000;

				String strTime = "";
				Game.sheets[7].setPalette( 0 );
				
				int min = seconds / 60; 
				if (min <= 0 ) strTime = strTime + "00" + ':';
				else if (min < 10 )	strTime = strTime + '0' + Integer.toString(min) + ':';
				else strTime = strTime + Integer.toString(min) + ':';
				
				int sec = seconds % 60;
				if (sec <= 0) strTime = strTime + "00" + ':';
				else if ( sec < 10 ) strTime = strTime + '0' + Integer.toString( sec ) + ':';
				else strTime = strTime + Integer.toString(sec) + ':';
				
				int hundredths = countdownMs/10 % 100;
				if ( hundredths <= 0 ) strTime = strTime + "00";
				else if ( hundredths < 10 ) strTime = strTime + '0' + Integer.toString(hundredths);
				else strTime = strTime + Integer.toString(hundredths);

				// Alpha 0x7f makes the backdrop roughly half transparent.
				MathUtil.setAlphaMask(0x7f<<24);
				MathUtil.fillGraphicsRect( g, 88, 300, 55, 15 );
				Game.sheets[6].setPalette( 2 );
				Game.sheets[6].drawText( g, strTime, 90, 300, 20 );
			}
			break;
		case 108:
			effect.setPosition( drawX, drawY );
			effect.draw();
			break;
		case 200:
			if ( !Game.isDebugKeyHeld( 4096 ) )
			{
				SpriteEffect.drawLayer( MathUtil.graphics, 1 );
				break;
			}

			// This type always draws to MathUtil.screen and ignores the passed Graphics.
			g = MathUtil.graphics;

			if ( redrawRectSet )
			{
				if ( Game.debug ) 	g.drawRect( MathUtil.fromFixed(redrawRect[0] - Game.viewBounds[0]), MathUtil.fromFixed(redrawRect[1] - Game.viewBounds[1]),
									MathUtil.fromFixed(redrawRect[2] - redrawRect[0]), MathUtil.fromFixed(redrawRect[3] - redrawRect[1]));
				// redraw the tiles of layer 1 covered by the rectangle
				int tx0 = (redrawRect[0] >> 8) / 20;
				int ty0 = (redrawRect[1] >> 8) / 20;
				int tx1 = (redrawRect[2] >> 8) / 20;
				int ty1 = (redrawRect[3] >> 8) / 20;
				int gridW = SpriteEffect.tileCols(1);
				int gridH = SpriteEffect.tileRows(1);
				tx0 = Game.clamp(tx0, 0, gridW - 1);
				tx1 = Game.clamp(tx1, 0, gridW - 1);
				ty0 = Game.clamp(ty0, 0, gridH - 1);
				ty1 = Game.clamp(ty1, 0, gridH - 1);
				for (int ty = ty0; ty <= ty1; ty++) {
					for (int tx = tx0; tx <= tx1; tx++) {
						int fx = 0;
						int fy = 0;
						int tileId = SpriteEffect.tileAt(1, tx, ty);
						// A tile value of 255 means there is nothing to draw.
						if (tileId == 255) continue;
						int screenX = tx * 20 - MathUtil.fromFixed(Game.viewBounds[0]);
						int screenY = ty * 20 - MathUtil.fromFixed(Game.viewBounds[1]);
					
						int tileFlags = SpriteEffect.tileFlags( 1, tx, ty );
						
						// Flag bits 1 and 2 shift the anchor by one 20-pixel tile in X and Y
						// respectively.
						if ( ( tileFlags & 1 ) != 0 ) 
							fx += 20;
						if ( ( tileFlags & 2 ) != 0 ) 
							fy += 20;
						Game.sheets[ 1 ].drawImage( g, tileId, screenX + fx, screenY + fy, tileFlags );
					}
				}
			}
			break;
		case 201:
			SpriteEffect.drawLayer( MathUtil.graphics, 2 );
			break;
		case 202:
			SpriteEffect.drawLayer( MathUtil.graphics, 4 );
			break;
		case 203:
			SpriteEffect.drawLayer( MathUtil.graphics, 3 );
			break;
		default:
			break;
		}
		
		// Only these types get the extra clipped pass, and cases that returned early never reach
		// it.
		if ( type == 0 || type == 30 || type == 31 || type == 26 || type == 1 || type == 33 )
		{
			drawWithClip();
		}

		if ( overlay != null && Game.stage == 15 )
		{
			// The stage is marked done once any sprite with an animator renders during stage 15.
			Game.stageDone = true;
		}

		if ( Game.needsRefresh )
		{
			drawPath();
		}
	}

    // Marks each entry's target with the id of the entry that points to it
    public static void linkPathNodes() {
        // Entries are packed from index 0, and the first null ends the scan. Later entries are
        // never visited.
        for (int i = 0; i < Sprite.pathNodes.length && Sprite.pathNodes[i] != null; ++i) {
            if (Sprite.pathNodes[i].nextNodeId < 0) continue;
            Vec2 target = Sprite.findPathNode(Sprite.pathNodes[i].nextNodeId);
            if (target == null) continue;
            // If several entries target the same id, the one with the highest index writes
            // prevNodeId last and wins.
            target.prevNodeId = Sprite.pathNodes[i].nodeId;
        }
    }

    /**
     * Returns null for a negative id or no match. With duplicate ids, the first match wins.
     */
    public static Vec2 findPathNode(int nodeId) {
        if (nodeId < 0) {
            return null;
        }
        for (int i = 0; i < Sprite.pathNodes.length && Sprite.pathNodes[i] != null; ++i) {
            if (Sprite.pathNodes[i].nodeId != nodeId) continue;
            return Sprite.pathNodes[i];
        }
        return null;
    }

    void drawLinkedActor(Graphics surface) {
        boolean paint;
        if (linkedActor == null) {
            return;
        }
        if (linkedActor.type != 33 && linkedActor.type != 1) {
            return;
        }
        paint = true;

        switch (type) {
            case 0: {
                if (linkedActor.type == 33 && !linkedActor.isInWalkState()) {
                    linkedActor.getSheet().setVariant(0);
                }
                // With paint off, the actor keeps its own stored position, size and flags but is
                // still drawn below.
                if (linkedActor.type == 1 && linkedActor.attributes[3] == 3 && state == 68) {
                    paint = false;
                }
                break;
            }
            case 27: {
                linkedActor.getSheet().setVariant(0);
                break;
            }
        }

        if (paint) {
            if (linkedActor.type != 1 || linkedActor.attributes[3] == 3) {
                linkedActor.setFacingLeft(isFacingLeft());
            }
            linkedActor.setAnimScale(getScalePercent());
            linkedActor.getSheet().setPalette(linkedActor.palette);
            linkedActor.drawX = drawX;
            linkedActor.drawY = drawY;
            linkedActor.heightOffset = heightOffset;
            // Centering must follow copying the draw position, because setPosition below reads the
            // result.
            linkedActor.moveToDrawPosition();
        }
        linkedActor.animation.setPosition(linkedActor.drawX, linkedActor.drawY + linkedActor.heightOffset);
        linkedActor.drawMarker(surface);
        linkedActor.animation.draw();
        linkedActor.resetAnimScale();
        if (linkedActor.type != 1) {
            return;
        }
        Sprite target = linkedActor;
        // The health bar is drawn only for a type 1 actor with attributes[3] == 2 that is the
        // player's linked actor.
        if (target.attributes[3] != 2 || Game.player.linkedActor != target) {
            return;
        }
        if (target.attributes[4] <= 0) {
            return;
        }
        int barX = target.drawX - 20;
        int barY = target.drawY + target.heightOffset + 15;
        int hp = target.attributes[4];
        int hpMax = target.attributes[5];
        surface.setColor(0);
        surface.drawRect(barX, barY, 40, 3);
        // Alternates red and white every frame, so the bar flashes.
        if (MathUtil.frameCount % 2 == 0) {
            surface.setColor(16711680);
        } else {
            surface.setColor(16777215);
        }
        // Multiply before dividing so small ratios are not truncated to zero, e.g. hp 10 of 40
        // fills 10 * 39 / 40 = 9 of the 39 inner pixels. attributes[5] must be nonzero here.
        surface.fillRect(barX + 1, barY + 1, hp * 39 / hpMax, 2);
    }

    // Stores the marker visibility flag in the attribute slot used by this type
    public final void setMarkerVisible(boolean visible) {
        int value = visible ? 1 : 0;
        switch (type) {
            // drawMarker reads these same per-type slots, so keep both in step. Other types
            // ignore the call.
            case 0: {
                attributes[16] = value;
                break;
            }
            case 22: {
                attributes[5] = value;
                return;
            }
            case 27: {
                attributes[5] = value;
                return;
            }
            case 30: {
                attributes[6] = value;
                return;
            }
            case 31: {
                attributes[5] = value;
                return;
            }
            default: {
                break;
            }
        }
    }

    private void drawLockOnMark() {
        int tx;
        int ty;
        if ((flags & 0x2000) == 0) {
            return;
        }
        tx = Game.toScreenX(getCenterXAt(0));
        ty = Game.toScreenY(getCenterYAt(0));
        // Switches from animation 4 to 5 once 4 finishes, playing the sound once at the switch.
        if (lockOnMark.getAnimationId() == 4 && lockOnMark.isFinished()) {
            lockOnMark.setAnimation(5);
            Game.playSound(23);
        }
        lockOnMark.setPosition(tx, ty);
        lockOnMark.draw();
    }

    private void drawMarker(Graphics surface) {
        boolean eligible;
        Controller sheet;
        // Standing on tile code 18 hides the marker for every type.
        if (readTileUnder() == 18) {
            eligible = false;
        } else {
            switch (type) {
                case 0: {
                    if (attributes[16] == 0) {
                        eligible = false;
                        break;
                    }
                    int playerAnim = Game.player.getAnimationId();
                    // The marker is hidden in all the listed states.
                    eligible = state != 20 && state != 21 && state != 45 && state != 34 && state != 46 && state != 47 && state != 48 && state != 49 && state != 86 && state != 87 && state != 88 && state != 44 && state != 43 && state != 50 && state != 51 && state != 52 && state != 53 && state != 54 && state != 27;
                    // It is also hidden while the player's path node is 12..16, 52..54, 66 or 112,
                    // or while this actor carries a linked actor.
                    eligible = eligible && (playerAnim < 12 || playerAnim > 16);
                    eligible = eligible && (playerAnim < 52 || playerAnim > 54);
                    eligible = eligible && playerAnim != 112 && playerAnim != 66;
                    eligible = eligible && linkedActor == null;
                    break;
                }
                case 1: 
                case 26: {
                    eligible = true;
                    break;
                }
                case 4: {
                    // attributes[0] indexes Game.itemSheets and must be in range.
                    int kind = Game.itemSheets[attributes[0]];
                    eligible = kind == 35 || kind == 13 || kind == 18;
                    if (eligible) break;
                    if (kind == 36 && isIdle()) {
                        eligible = true;
                        break;
                    }
                    if (kind != 31) break;
                    eligible = getAnimationId() == 0 || getAnimationId() == 3 || getAnimationId() == 4 || getAnimationId() == 10 || getAnimationId() == 11 || getAnimationId() == 12;
                    break;
                }
                case 22: {
                    eligible = attributes[5] != 0;
                    eligible = eligible && state != 10 && state != 27;
                    break;
                }
                case 27: {
                    eligible = attributes[5] != 0;
                    break;
                }
                case 30: {
                    eligible = attributes[6] != 0;
                    eligible = eligible && state != 10 && state != 11 && state != 12;
                    break;
                }
                case 31: {
                    eligible = attributes[5] != 0;
                    eligible = eligible && !isDisabled();
                    break;
                }
                case 33: {
                    eligible = isInWalkState() || isIdle();
                    break;
                }
                default: {
                    eligible = true;
                }
            }
        }
        if (!eligible) {
            return;
        }
        if (Game.sheets[11] == null) {
            return;
        }
        // Created once, only after sheet 11 exists, and repositioned on every call.
        if (markerAnim == null) {
            markerAnim = new SpriteEffect(Game.sheets[11], drawX, drawY);
        }
        int ax = drawX;
        int ay = drawY;
        // A non-patrolling type 31 centers the marker horizontally on its mode 1 bounds. Y stays
        // at drawY.
        if (type == 31 && !isPatrolling()) {
            updateBounds(1);
            ax = Game.toScreenX(getCenterXAt(1));
        }
        int markerAnimId = -1;
        int markerScale = 0;
        switch (type) {
            case 0: {
                markerScale = attributes[12];
                if (state == 77 || state == 78) {
                    markerAnimId = 4;
                    break;
                }
                markerAnimId = 0;
                break;
            }
            case 1: {
                markerScale = attributes[1];
                markerAnimId = 2;
                break;
            }
            case 4: {
                int kind = Game.itemSheets[attributes[0]];
                markerScale = 100;
                if (kind == 13 || kind == 18 || kind == 31) {
                    markerAnimId = 0;
                    break;
                }
                if (kind == 35 || kind == 36) {
                    markerAnimId = 1;
                    break;
                }
                markerAnimId = -1;
                break;
            }
            case 22: {
                markerAnimId = 0;
                markerScale = attributes[4];
                break;
            }
            case 26: {
                markerAnimId = 3;
                markerScale = attributes[3];
                break;
            }
            case 27: {
                markerAnimId = 0;
                markerScale = attributes[3];
                if (state == 3) {
                    markerAnimId = 4;
                }
                break;
            }
            case 30: {
                markerAnimId = 0;
                markerScale = attributes[4];
                if (state == 3) {
                    markerAnimId = 4;
                }
                if (isSniping() && (sheet = Game.sheets[30]) != null && (state == 30 || state == 31)) {
                    sheet.drawFrame(surface, 4, 0, ax, ay, 0);
                }
                break;
            }
            case 31: {
                markerAnimId = 0;
                markerScale = attributes[3];
                if (state == 3) {
                    markerAnimId = 4;
                }
                if (isInAttackRange() && (sheet = Game.sheets[30]) != null) {
                    if (state == 21) {
                        sheet.drawFrame(surface, 2, 0, ax, ay, flags & 7);
                        break;
                    }
                    if (state == 22) {
                        sheet.drawFrame(surface, 3, 0, ax, ay, 0);
                        break;
                    }
                    if (state == 23) {
                        sheet.drawFrame(surface, 4, 0, ax, ay, 0);
                    }
                }
                break;
            }
            case 33: {
                markerAnimId = 1;
                markerScale = attributes[0];
                // Types 33 and 35 show a marker only at 100 or more. Lower values return before
                // drawing.
                if (markerScale >= 100) break;
                return;
            }
            case 35: {
                markerAnimId = 2;
                markerScale = attributes[0];
                if (markerScale >= 100) break;
                return;
            }
        }
        if (markerAnimId < 0) {
            return;
        }
        // Only values above 0 other than 100 tint. 100 and non-positive values draw untinted,
        // which is why items use a fixed 100.
        if (markerScale > 0 && markerScale != 100) {
            markerAnim.setScale(markerScale);
        }
        markerAnim.setAnimation(markerAnimId);
        markerAnim.setPosition(ax, ay);
        markerAnim.draw();
        // Reset the tint so later draws of this marker start untinted.
        markerAnim.setScale(-1);
        // Bounds of the drawn marker go into the static buffer, which every sprite overwrites.
        computeBounds(markerAnim, markerAnimId, 0, 4, markerBounds, 0);
        markerBoundsSet = true;
    }

    private void drawPlayer(Graphics surface) {
        int frame;
        int dist;
        int progress;
        drawLinkedActor(surface);
        // Draws the player's afterimages only when the player is in state 22, is not in overlay
        // mode without the extra flag, and dashes sideways (direction 2 or 4).
        if (!(Game.overlayMode && !hasExtraFlag() || Game.player.state != 22) && (Game.player.dashDirection == 2 || Game.player.dashDirection == 4)) {
            Game.player.drawTrail(surface);
        }
        Game.player.spawnShadow();
        if (attributes[12] > 0 && attributes[12] != 100) {
            animation.setScale(attributes[12]);
        }
        animation.getSheet().setPalette(palette);
        // When the player's linked actor is type 36, this sprite takes its draw position after its
        // tile is computed.
        if (Game.player.linkedActor != null && Game.player.linkedActor.type == 36) {
            Game.player.linkedActor.updateDrawPosition();
            drawX = Game.player.linkedActor.drawX;
            drawY = Game.player.linkedActor.drawY;
        }
        animation.setPosition(drawX, drawY + heightOffset);
        drawMarker(surface);
        // Blinks while the player's hit cooldown runs
        int visible = 1;
        if (Game.player.invulnerableTimer > 0) {
            // Shown for two frames and hidden for two.
            if (MathUtil.frameCount % 4 >= 2) {
                visible = 0;
            } else {
                visible = 1;
            }
        }
        if (visible != 0) {
            animation.draw();
        }
        animation.setScale(-1);
        Game.player.hideOverlay();
        if (!(Game.player.isStopped() || state != 26 || effect == null || effect.getSheet() != Game.sheets[4])) {
            progress = effect.getFrameCount() - 1;
            // Effect table rows hold 6 values per player state, and column 3 is the distance used
            // below.
            dist = LevelTables.weaponStats[6 * Game.player.currentWeapon() + 3];
            // Gauge frame scales with what is left of the table distance, e.g. 11 frames gives
            // progress 10, and with dist 40 and attributes[11] 10 the frame is 10 * 30 / 40 = 7.
            // It reaches 0 when attributes[11] equals dist, and dist must be nonzero.
            frame = progress * (dist - attributes[11]) / dist;
            effect.getSheet().drawFrame(surface, 147, 0, drawX, drawY, 0);
            effect.getSheet().drawFrame(surface, 146, frame, drawX, drawY, 0);
        }
        if (Game.player.getAnimationId() == 0 || Game.player.getAnimationId() == 0) {
            drawLinkedActor(surface);
        }
        if (Game.player.dashEffect != null && (state == 22 || state == 23 || state == 1)) {
            Game.player.dashEffect.setPosition(drawX, drawY);
            Game.player.dashEffect.draw();
        }
        Game.player.drawRope(surface);
        Game.player.drawLinkedActor(surface);
        if (state == 79) {
            Player.drawMeter(surface);
        }
        // Score is drawn only when no dialog is open and the player is active.
        if ((state == 89 || state == 91) && Game.activeDialog == null && Game.player.active) {
            Player.drawTimingBar(surface);
        }
    }

    private static void drawAt(SpriteEffect fx, int x, int y, int transform) {
        // A null animation is ignored. The layer is set before drawing.
        if (fx == null) {
            return;
        }
        fx.transform = transform;
        fx.setPosition(x, y);
        fx.draw();
    }

    private void drawAtSprite(SpriteEffect fx, int transform) {
        if (fx == null) {
            return;
        }
        fx.transform = transform;
        fx.setPosition(drawX, drawY + heightOffset);
        fx.draw();
    }

    final boolean isSolid() {
        if ((attributes[2] & 0x1000) != 0) {
            return true;
        }
        return false;
    }

    final boolean isGhost() {
        if ((attributes[2] & 0x4000) != 0) {
            return true;
        }
        return false;
    }

    // Rounds an angle to one of eight 45-degree sectors, in 8.8 fixed point
    private int directionIndex(int angle) {
        int index;
        if (angle < 0) {
            // A negative angle means "use the angle toward the enemy". Degrees times 256 plus half a sector
            // (22.5 * 256 = 5760), divided by one sector (45 * 256 = 11520), rounds to the nearest
            // sector, e.g. 100 degrees gives 31360 / 11520 = 2.
            index = ((MathUtil.toDegrees(angleToEnemy()) << 8) + 5760) / 11520;
        } else {
            index = ((MathUtil.toDegrees(angle) << 8) + 5760) / 11520;
        }
        // 350 degrees rounds to 8, which is the same direction as 0, so it wraps.
        if (index >= 8) {
            index = 0;
        }
        return index;
    }

    private int angleToEnemy() {
        // Masks off the empty-box flag bits from angleTo, leaving only the angle toward the enemy,
        // or toward the player when there is none.
        return angleTo(enemy != null ? enemy : Game.player) & 0x3FFFFFFF;
    }

    // Angle from this entity to target; high bits set when either box is empty
    public final int angleTo(Sprite target) {
        int result = 0;
        updateBounds(2);
        target.updateBounds(0);
        boolean selfEmpty = Game.isEmptyRect(attackBox);
        boolean targetEmpty = Game.isEmptyRect(target.collisionBox);
        if (selfEmpty) {
            result |= Integer.MIN_VALUE;
        }
        if (targetEmpty) {
            result |= 0x40000000;
        }
        int sx;
        int sy;
        int ex;
        int ey;
        if (!selfEmpty && !targetEmpty) {
            sx = attackBox[0];
            sy = attackBox[1];
            // Addition binds before the shift, so this is the midpoint of the target box. The own
            // side uses the corner of attackBox.
            ex = target.collisionBox[0] + target.collisionBox[2] >> 1;
            ey = target.collisionBox[1] + target.collisionBox[3] >> 1;
        } else {
            // If either box is empty, raw positions are used instead.
            sx = posX;
            sy = posY;
            ex = target.posX;
            ey = target.posY;
        }
        // Bit 31 (own box empty) and bit 30 (target box empty) are OR'd onto the angle, so the
        // result may be negative. Callers must mask with 0x3FFFFFFF before using it as an angle.
        return MathUtil.angleOf(ex - sx, ey - sy) | result;
    }

    // Maps an angle to one of the eight direction states 77..84
    public final int aimAnimForAngle(int entityType, int angle, boolean overworld) {
        int result = 77;
        // Tests run in order and later ones overwrite, so an angle exactly on a boundary takes the
        // later sector, e.g. deg285 gives 78. Angles outside every range keep 77.
        if (angle >= GameConfig.deg255 && angle <= GameConfig.deg285) {
            result = 77;
        }
        if (angle >= GameConfig.deg285 && angle <= GameConfig.deg345) {
            result = 78;
        }
        if (angle >= GameConfig.deg345 && angle <= GameConfig.deg360 || angle >= GameConfig.deg0 && angle <= GameConfig.deg15) {
            result = 79;
        }
        if (angle >= GameConfig.deg15 && angle <= GameConfig.deg75) {
            result = 80;
        }
        if (angle >= GameConfig.deg75 && angle <= GameConfig.deg105) {
            result = 81;
        }
        if (angle >= GameConfig.deg105 && angle <= GameConfig.deg165) {
            result = 82;
        }
        if (angle >= GameConfig.deg165 && angle <= GameConfig.deg195) {
            result = 83;
        }
        if (angle >= GameConfig.deg195 && angle <= GameConfig.deg255) {
            result = 84;
        }
        return result;
    }

    private static void updateBeacon(Sprite sprite) {
        if (!Game.effectsEnabled) {
            return;
        }
        // Recreated when missing or when it uses another sheet. Nothing happens while effects are
        // off.
        if (sprite.effect == null || sprite.effect.getSheet() != Game.sheets[7]) {
            sprite.effect = new SpriteEffect(Game.sheets[7], sprite.drawX, sprite.drawY);
        }
        if (sprite.type != 27) {
            return;
        }
        sprite.effect.play(0 + Game.random(0, 1), 1);
    }

    /**
     * Returns 1 on a hit, 2 for kind 3, 4 for type 108 and -1 when nothing is hit.
     */
    private int checkHits() {
        // A lock-on volley hit takes priority over any entity contact.
        if (consumeLockOnHit()) {
            attack(this, damageFor(4), 15, 4);
            return 1;
        }
        // collisionBox is refreshed once here and used for every overlap test in the loop.
        updateBounds(0);
        for (int i = 0; i < Game.objectCount; ++i) {
            Sprite other = Game.objects[i];
            if (other == null) continue;
            if (other.type == 2) {
                if (other.state == 2 || other.attributes[0] == 7 || other.attributes[0] == 14 || other.attributes[0] == 15 || other.attributes[0] == 16 || other.attributes[0] == 17 || other.attributes[0] == 11 || other.attributes[0] == 21 || other.attributes[0] == 30 || other.attributes[0] == 22 || other.attributes[0] == 23 || other.attributes[0] == 24) continue;
                if (other.attributes[0] == 8) {
                    other.updateBounds(4);
                    if (!Game.overlaps(other.hitBox, collisionBox)) continue;
                    if (other.attributes[0] != 13) {
                        attack(this, damageFor(other.attributes[0]), 1, other.attributes[0]);
                        other.state = 2;
                    }
                    return 1;
                }
                if (other.attributes[0] == 2) {
                    if (!checkConeHit(other)) continue;
                    return 1;
                }
                if (other.attributes[0] == 3) {
                    // Type 26 passes through kind 3.
                    if (!Game.touchesBox(other, collisionBox) || type == 26) continue;
                    attack(this, damageFor(other.attributes[0]), 2, other.attributes[0]);
                    return 2;
                }
                int[] targetBox = collisionBox;
                // Kind 34 while riding a type 1 actor with attributes[3] == 3 is tested against
                // the rider's box. Type 31 uses its collisionBox, others use hitBox.
                if (other.attributes[0] == 34 && linkedActor != null && linkedActor.type == 1 && linkedActor.attributes[3] == 3) {
                    if (type == 31) {
                        linkedActor.updateBounds(0);
                        targetBox = linkedActor.collisionBox;
                    } else {
                        linkedActor.updateBounds(4);
                        targetBox = linkedActor.hitBox;
                    }
                }
                if (!Game.touchesBox(other, targetBox)) continue;
                // Kind 34 without a linked actor ends the whole scan with no hit.
                if (other.attributes[0] == 34 && linkedActor == null) {
                    return -1;
                }
                // Records where the hit happened, with the height converted to fixed point.
                other.attributes[15] = posX;
                other.attributes[16] = posY + MathUtil.toFixed(heightOffset);
                if (type == 30) {
                    if (hasShield()) {
                        other.attributes[17] = 1;
                    } else {
                        other.attributes[17] = 2;
                    }
                } else if (type == 31) {
                    other.attributes[17] = 2;
                    if (isAggressive()) {
                        // Reflects attributes[3] at half strength, e.g. 600 becomes -300. The hit
                        // then ends without an attack.
                        other.attributes[3] = -other.attributes[3] / 2;
                        other.attributes[4] = -7168;
                        other.attributes[0] = -1;
                        attributes[4] = 1;
                        return 1;
                    }
                }
                attack(this, damageFor(other.attributes[0]), 1, other.attributes[0]);
                other.state = 2;
                return 1;
            }
            if (other.type == 108) {
                if (other.attributes[5] != 32) continue;
                updateBounds(1);
                if (!Game.overlaps(bodyBox, other.collisionBox)) continue;
                attack(this, damageFor(other.attributes[5]), other.attributes[5], other.attributes[5]);
                return 4;
            }
            if (other.type == 20) {
                if (!other.canAttack(this)) continue;
                attack(this, 27, 5, 31);
                return 1;
            }
            if (other.type == 39) {
                if (other.state != 3 || !other.overlapsBox(other.attackBox, this)) continue;
                attack(this, 27, 5, 31);
                // Type 39 attacks but keeps scanning, so several can hit in one call.
                continue;
            }
            if (other.type != 8) continue;
            if (!other.overlapsBody(this)) continue;
            attack(this, 27, 5, 31);
            return 1;
        }
        return -1;
    }

    private void drawPath() {
        Vec2 node = path;
        while (node != null) {
            Vec2 from = node;
            node = node.next;
            // The last node has no successor and draws nothing. A single node draws no line.
            if (node == null) continue;
            int x1 = Game.toScreenX(from.fixedX);
            int y1 = Game.toScreenY(from.fixedY);
            int x2 = Game.toScreenX(node.fixedX);
            int y2 = Game.toScreenY(node.fixedY);
            MathUtil.setColor(0xFF0000);
            MathUtil.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * Builds a path to the target on the first call and then advances one waypoint step per call.
     * Returns true and clears the path once within range or when the last waypoint is reached.
     * range is both the arrival distance and the step speed.
     */
    private boolean followPath(int toX, int toY, int range) {
        // If between target and here is short distance, we're fine
        if (Game.distance(this.posX, this.posY, toX, toY) <= range >> 8) {
            resetAnimScale();
            return true;
        }

        // Check if we need to create a new path
        if (this.path == null) {

            int cx = this.posX;
            int cy = this.posY;
            resetAnimScale();
            // The first node is the start position. The first stepToward call reaches it at once
            // and drops it.
            this.path = new Vec2(cx, cy);
            Vec2 head = this.path;
            int stepX = 0, stepY = 0;
            int probeUp = 1, probeDown = 1, probeLeft = 1, probeRight = 1;

            // The flags start at 1 so the first pass runs. They all reach 0 only after both
            // sideways and up/down probes fail, and then building stops with the nodes found so
            // far.
            while (probeLeft != 0 || probeRight != 0 || probeUp != 0 || probeDown != 0) {
                // A-axis steps are 5120 (20 whole units) and B-axis steps are 256 (one unit). An
                // axis counts as reached once it is within one step of the target.
                int offsetX = toX - cx, offsetY = toY - cy;

                // Calculate direction in A-axis
                if (MathUtil.abs(offsetX) < 1280 * 4) {
                    stepX = 0;
                } else if (offsetX < 0) {
                    stepX = -1280 * 4;
                } else if (offsetX > 0) {
                    stepX = 1280 * 4;
                }

                // Calculate direction on B-axis
                if (MathUtil.abs(offsetY) < 256) {
                    stepY = 0;
                }
                else if (offsetY < 0) {
                    stepY = -256;
                }
                else if (offsetY > 0) {
                    stepY = 256;
                }

                // No direction, get done
                if (stepX == 0 && stepY == 0) {
                    if (this.path.next != null) {  }
                    break;
                }

                // Direction exists, move as long as there are no walls
                boolean moved = false;

                // Move as long as there are no walls in direction
                while(isWalkableAt(cx + stepX, cy + stepY)) {
                    cx += stepX;
                    cy += stepY;
                    moved = true;
                    offsetX = toX - cx;
                    offsetY = toY - cy;
                    // Stop the run as soon as a moving axis comes within one step, so the
                    // direction is recomputed before overshooting.
                    if ((stepX != 0 && MathUtil.abs(offsetX) < 1280 * 4)
                            || (stepY != 0 && MathUtil.abs(offsetY) < 256)) {
                        break;
                    }
                }

                // We moved somewhere, write to path, continue here unless close to the target point
                if (moved) {
                    appendPathNode(head, cx, cy);
                    // A full path ends building. The nodes written so far are still followed.
                    if ( this.isPathFull() ) {
                        break;
                    }
                    // Close on one axis: re-aim from here. Otherwise the run stopped at a wall and
                    // falls through to probing.
                    if ((stepX != 0 && MathUtil.abs(offsetX) < 1280 * 4)
                            || (stepY != 0 && MathUtil.abs(offsetY) < 256)) {
                        continue;
                    }
                }

                // We didn't move, determine if we should turn, surround, try another direction or give up
                boolean foundSideOpening = false;
                // The sideways probe runs only when the B step from here is blocked.
                probeRight = probeLeft = !isWalkableAt(cx, cy + stepY) ? 1 : 0;
                // The left side is preferred when heading left or not moving on the A axis.
                boolean preferLeft = probeLeft != 0 && stepX <= 0;
                int probeDistance = 0;
                int leftOpening = 0;
                int rightOpening = 0;

                // Probe sideways on both sides for an opening in the B direction
                while (probeLeft != 0 || probeRight != 0) {
                    ++probeDistance;

                    if (probeLeft != 0 && leftOpening == 0) {
                        if (!isWalkableAt(cx - probeDistance * 1280 * 4, cy)) {
                            probeLeft = 0;
                        }
                        if (probeLeft != 0 && isWalkableAt(cx - probeDistance * 1280 * 4,
                                cy + stepY)) {
                            if (preferLeft) {
                                probeRight = 0;
                                foundSideOpening = true;
                                break;
                            }
                            leftOpening = probeDistance;
                        }
                    }
                    else if (probeDistance >= 8 && leftOpening != 0) {
                        probeRight = 0;
                        foundSideOpening = true;
                        break;
                    }
                    if (probeRight != 0 && rightOpening == 0) {
                        if (!isWalkableAt(cx + probeDistance * 1280 * 4, cy)) {
                            probeRight = 0;
                        }
                        if (probeRight != 0 && isWalkableAt(cx + probeDistance * 1280 * 4,
                                cy + stepY)) {
                            if (!preferLeft) {
                                probeLeft = 0;
                                foundSideOpening = true;
                                break;
                            }
                            rightOpening = probeDistance;
                        }
                    }
                    else if (probeDistance >= 8 && rightOpening != 0) {
                        probeLeft = 0;
                        foundSideOpening = true;
                        break;
                    }
                    if (probeLeft == 0 && probeRight == 0) {
                        break;
                    }
                }

                // Whichever flag is still set names the chosen side. Shift sideways to one step
                // short of the opening, then step diagonally into it. For an opening at 3: cx
                // moves 2 × 5120 (one node), then one more 5120 with cy += vb (another node).
                if (foundSideOpening) {
                    boolean shiftedX = false;

                    if (probeLeft != 0) {
                        if (leftOpening != 0) {
                            probeDistance = leftOpening;
                        }
                        while (probeDistance > 1) {
                            --probeDistance;
                            cx -= 1280 * 4;
                            shiftedX = true;
                        }

                        if (shiftedX) {
                            appendPathNode(head, cx, cy);
                        }
                        cx -= 1280 * 4;
                        cy += stepY;
                        appendPathNode(head, cx, cy);
                        if ( this.isPathFull() ) {
                            break;
                        }
                    }
                    else if (probeRight != 0) {
                        if (rightOpening != 0) {
                            probeDistance = rightOpening;
                        }
                        while (probeDistance > 1) {
                            --probeDistance;
                            cx += 1280 * 4;
                            shiftedX = true;
                        }

                        if (shiftedX) {
                            appendPathNode(head, cx, cy);
                        }
                        cx += 1280 * 4;
                        cy += stepY;
                        appendPathNode(head, cx, cy);
                        if ( this.isPathFull() ) {
                            break;
                        }
                    }
                }
                else {
                    // No sideways opening, so look up and down for a row where the A step is free.
                    // Upward (negative B) is preferred when vb <= 0.
                    boolean foundRowOpening = false;
                    probeUp = 1;
                    probeDown = 1;
                    boolean preferUp = stepY <= 0;
                    probeDistance = 0;
                    int upOpening = 0;
                    int downOpening = 0;

                    // Probe up and down for an opening in the A direction
                    while (probeUp != 0 || probeDown != 0) {
                        ++probeDistance;
                        if (probeUp != 0 && upOpening == 0) {
                            if (!isWalkableAt(cx, cy - probeDistance * 256)) {
                                probeUp = 0;
                            }
                            if (probeUp != 0 && isWalkableAt(cx + stepX,
                                            cy - probeDistance * 256)) {
                                if (preferUp) {
                                    probeDown = 0;
                                    foundRowOpening = true;
                                    break;
                                }
                                upOpening = probeDistance;
                            }
                        }
                        else if (probeDistance >= 8 && upOpening != 0) {
                            probeDown = 0;
                            foundRowOpening = true;
                            break;
                        }
                        if (probeDown != 0 && downOpening == 0) {
                            if (!isWalkableAt(cx, cy + probeDistance * 256)) {
                                probeDown = 0;
                            }
                            if (probeDown != 0 && isWalkableAt(cx + stepX,
                                            cy + probeDistance * 256)) {
                                if (!preferUp) {
                                    probeUp = 0;
                                    foundRowOpening = true;
                                    break;
                                }
                                downOpening = probeDistance;
                            }
                        }
                        else if (probeDistance >= 8 && downOpening != 0) {
                            probeUp = 0;
                            foundRowOpening = true;
                            break;
                        }
                        if (probeUp == 0 && probeDown == 0) {
                            break;
                        }
                    }

                    // Same commit as the sideways case, in 256 steps: shift to one short of the
                    // opening, then step diagonally.
                    if (foundRowOpening) {
                        boolean shiftedY = false;
                        if (probeUp != 0) {
                            if (upOpening != 0) {
                                probeDistance = upOpening;
                            }
                            while (probeDistance > 1) {
                                --probeDistance;
                                cy -= 256;
                                shiftedY = true;
                            }
                            if (shiftedY) {
                                appendPathNode(head, cx, cy);
                            }
                            cx += stepX;
                            cy -= 256;
                            appendPathNode(head, cx, cy);
                            if ( this.isPathFull() ) {
                                break;
                            }
                        }
                        else if (probeDown != 0) {
                            if (downOpening != 0) {
                                probeDistance = downOpening;
                            }
                            while (probeDistance > 1) {
                                --probeDistance;
                                cy += 256;
                                shiftedY = true;
                            }
                            if (shiftedY) {
                                appendPathNode(head, cx, cy);
                            }
                            cx += stepX;
                            cy += 256;
                            appendPathNode(head, cx, cy);
                            if ( this.isPathFull() ) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        boolean arrived;
        if (this.path == null) {
            arrived = true;
        }
        else {
            // Step toward the next waypoint, drop it once reached
            if (this.stepToward(this.path.fixedX, this.path.fixedY, range)) {
                this.path = this.path.next;
            }

            arrived = this.path == null;
        }
        if (arrived) {
            resetAnimScale();
            return true;
        }

        return false;
    }

    /**
     * Same position leaves the facing unchanged. A target to the right faces right, and anything
     * else, including the same x, faces left.
     */
    private void turnToward(final int toX, final int toY) {
        if ((this.posX == toX && this.posY == toY)) {
            return;
        }
        if (this.posX - toX < 0) {
            setFacingLeft(false);
            return;
        }
        setFacingLeft(true);
    }

    /**
     * Odd values give 0 and even values give 4.
     */
    public static int cornerStep(int value) {
        if ( (value & 0x1) != 0 ) {
            return 0;
        }
        return 4;
    }

    private boolean stepToward(final int toX, final int toY, int speed) {
        if (this.posX == toX && this.posY == toY) {

            return true;
        }

        int angle = MathUtil.angleOf(toX - this.posX, toY - this.posY);

        // The >> 8 rescales the product back to position units.
        this.velX = speed * MathUtil.cos(angle) >> 8;
        this.velY = speed * MathUtil.sin(angle) >> 8;

        this.posX += this.velX;
        this.posY += this.velY;

        // The step is applied here, so the speed is left at zero afterwards.
        this.velX = this.velY = 0;

        // Whole units from here on. A speed of 512 snaps to the target once within 2 units on both
        // axes.
        speed >>= 8;

        int dx = MathUtil.abs((this.posX - toX) >> 8);
        int dy = MathUtil.abs((this.posY - toY) >> 8);

        // Snapping guarantees the exact equality the next call and followPath rely on.
        if (dx <= speed && dy <= speed) {
            this.posX = toX;
            this.posY = toY;
            return true;
        }

        return false;
    }

    // Remove
    final void destroy() {

        hideOverlay();

        // Forward destroy to the linked sprite
        if (this.companion != null) {
            // The link is cleared before the linked sprite goes, so a link back to this sprite
            // does not destroy it again.
            Sprite linked = this.companion;
            this.companion = null;
            linked.destroy();
        }

        // Mark should-remove flag
        this.flags |= 0x8000;

        // Notify the game to remove us
        Game.removalPending = true;

        // Cleared so the focus does not stay on a sprite about to be removed.
        if (Game.selectedSprite == this) {
            Game.selectedSprite = null;
        }
    }

    // Prepare for removal
    final void release() {

        // If currently selected sprite, clear
        if (Game.heldSprite != null && Game.heldSprite == this) {
            Game.heldSprite = null;
            // Dropping the selection also resets the player limits.
            Player.resetPlatformLimits();
        }

        // If currently examined sprite, clear
        if (Game.focusSprite != null && Game.focusSprite == this) {
            Game.focusSprite = null;
            // Reopens the current tab so it no longer shows this sprite.
            Game.setFocus(Game.defaultFocus);
        }

        // Nullify reference pointers
        this.animation = null;
        this.effect = null;
        this.actionSet = null;

        // Force reset of animator memory
        if (this.overlay != null) {
            // The animator is reset before the reference is dropped.
            this.overlay.reset();
            this.overlay = null;
        }
    }

    
    // Reads a spawn record: [1] group, [2]/[3] tile position, the rest depends on the type
    private void init(final int type, final short[] data) {
        this.type = type;
        this.groupId = data[1];
        // For example, tile 5 becomes 1280, and updateDrawPosition shifts it back to 5.
        this.posX = data[2] << 8;
        this.posY = data[3] << 8;
        // This must run before the switch, because case 108 and the effect creation after the
        // switch both read drawX and drawY.
        this.updateDrawPosition();
        int anim = 0;
        int animFlag = -1;
        int sheetIndex = -1;
        switch (this.type) {
            case 0: {
                this.attributes = new int[17];
                anim = (this.attributes[0] = data[4]);
                this.flags = data[5];
                this.drawOrder = data[6];
                int scaled;
                // Difficulty 0 doubles the value and 2 halves it with an arithmetic shift, so 7
                // becomes 14 or 3, and -7 becomes -4 at difficulty 2. Any other difficulty keeps
                // it. Both attributes[1] and [2] receive the result.
                if (Game.difficulty == 0) {
                    scaled = data[7] << 1;
                }
                else if (Game.difficulty == 2) {
                    scaled = data[7] >> 1;
                }
                else {
                    scaled = data[7];
                }
                this.attributes[1] = scaled;
                this.attributes[2] = scaled;
                this.attributes[5] = 100;
                this.attributes[6] = this.attributes[5];
                this.attributes[12] = data[8];
                this.attributes[16] = 1;
                this.height = 12800;
                this.state = 0;
                break;
            }
            case 1: {
                this.attributes = new int[9];
                anim = (this.attributes[0] = data[4]);
                this.flags = data[5];
                this.drawOrder = data[6];
                this.attributes[1] = data[7];
                this.palette = data[8];
                this.attributes[2] = data[9];
                this.attributes[3] = data[10];
                this.attributes[4] = data[11];
                this.attributes[5] = this.attributes[4];
                this.attributes[6] = 100;
                this.attributes[8] = Options.resolveGroup(this.groupId);
                this.state = 0;
                // attributes[5] was already copied from data[11] above, so it keeps the record
                // value while attributes[4] is forced to 30. Swapping these steps would change
                // attributes[5].
                if (data[10] == 3) {
                    this.heightOffset = -60;
                    this.attributes[4] = 30;
                }
                break;
            }
            case 9: {
                this.attributes = new int[10];
                anim = (this.attributes[0] = data[4]);
                this.attributes[1] = data[7];
                this.attributes[2] = data[8];
                this.attributes[3] = 0;
                this.attributes[4] = data[9];
                this.attributes[5] = data[10];
                this.attributes[6] = data[11];
                this.attributes[7] = data[12];
                this.attributes[8] = data[13];
                this.attributes[9] = data[14];
                this.flags = data[5];
                this.drawOrder = data[6];
                break;
            }
            case 10: {
                this.attributes = new int[14];
                this.attributes[0] = data[5];
                this.attributes[1] = data[6];
                this.attributes[2] = data[7];
                this.attributes[4] = data[8];
                this.attributes[5] = data[9];
                this.attributes[7] = data[10];
                this.attributes[10] = data[11];
                // The short is scaled by 1000. The largest short gives 32767000, which still fits
                // in an int.
                this.attributes[11] = data[12] * 1000;
                this.attributes[12] = 0;
                this.attributes[13] = data[13];
                this.flags = data[4];
                // State is set only for attributes[5] equal to 0 or 1. Any other value leaves
                // state as it was.
                if (this.attributes[5] == 0) {
                    this.state = 0;
                }
                else if (this.attributes[5] == 1) {
                    this.state = 3;
                }
                sheetIndex = 4;
                this.drawOrder = 100;
                break;
            }
            case 7: {
                this.attributes = new int[26];
                anim = (this.attributes[1] = data[5]);
                sheetIndex = (this.attributes[0] = data[4]);
                this.attributes[3] = -1;
                for (int i = 0; i < 15; ++i) {
                    this.attributes[10 + i] = 0;
                }
                this.drawOrder = 100;
                this.flags = 12;
                animFlag = 1;
                break;
            }
            case 4: {
                this.attributes = new int[3];
                this.attributes[0] = data[4];
                anim = (this.attributes[1] = data[5]);
                this.flags = data[6];
                this.drawOrder = data[7];
                this.attributes[2] = data[8];
                // attributes[0] indexes Game.itemSheets outside the try, so a value outside the
                // table throws out of init.
                sheetIndex = Game.itemSheets[this.attributes[0]];
                switch (sheetIndex) {
                    // On sheet 3, animations 0 to 4 are started with animFlag 1. Other sheets and
                    // animations keep -1.
                    case 3: {
                        switch (anim) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4: {
                                animFlag = 1;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 39: {
                this.attributes = new int[5];
                anim = data[4];
                this.flags = data[6];
                this.drawOrder = data[7];
                this.attributes[0] = data[5];
                this.attributes[1] = data[8];
                this.attributes[2] = data[9];
                this.attributes[3] = data[10];
                this.attributes[4] = data[11];
                break;
            }
            case 101: {
                this.attributes = new int[2];
                this.attributes[0] = data[4];
                this.attributes[1] = data[6];
                this.flags = data[5];
                break;
            }
            case 30: {
                this.attributes = new int[36];
                this.attributes[0] = Options.resolveGroup(this.groupId);
                anim = data[4];
                this.flags = data[5];
                this.drawOrder = data[6];
                this.attributes[1] = data[7];
                this.attributes[2] = this.attributes[1];
                this.attributes[3] = data[8];
                this.attributes[4] = data[9];
                this.attributes[6] = 1;
                this.attributes[7] = data[10];
                this.attributes[8] = data[11];
                this.attributes[9] = data[12];
                this.attributes[10] = data[13];
                this.attributes[21] = data[14];
                this.palette = data[15];
                this.attributes[24] = data[16];
                this.attributes[25] = data[17];
                this.attributes[26] = data[18];
                this.attributes[12] = data[19];
                this.attributes[30] = data[20];
                this.sendToController(this.attributes[10]);
                // The AI aims at the player from its first frame on; render asks before that
                this.enemy = Game.player;
                this.setSoldierState(0);
                break;
            }
            case 31: {
                this.attributes = new int[28];
                this.attributes[0] = Options.resolveGroup(this.groupId);
                anim = data[4];
                this.flags = data[5];
                this.drawOrder = data[6];
                this.attributes[1] = data[7];
                this.attributes[2] = this.attributes[1];
                this.attributes[3] = data[8];
                this.attributes[5] = 1;
                this.attributes[6] = data[9];
                this.attributes[7] = data[10];
                this.attributes[8] = data[11];
                this.attributes[9] = data[12];
                this.attributes[10] = data[13];
                this.attributes[12] = data[14];
                this.palette = data[15];
                this.attributes[17] = data[16];
                this.attributes[14] = data[17];
                this.attributes[21] = data[18];
                this.attributes[23] = data[19];
                this.sendToController(this.attributes[9]);
                // The AI aims at the player from its first frame on; render asks before that
                this.enemy = Game.player;
                this.setSentryState(0);
                break;
            }
            case 26: {
                this.attributes = new int[19];
                this.attributes[0] = Options.resolveGroup(this.groupId);
                anim = data[4];
                this.flags = data[5];
                this.drawOrder = data[6];
                this.attributes[1] = data[7];
                this.attributes[2] = this.attributes[1];
                this.attributes[3] = data[8];
                this.attributes[4] = data[9];
                this.attributes[5] = data[10];
                this.attributes[6] = data[11];
                this.attributes[9] = data[12];
                this.attributes[8] = data[13];
                this.attributes[18] = data[14];
                this.setType26State(0);
                break;
            }
            case 27: {
                this.attributes = new int[22];
                this.attributes[0] = Options.resolveGroup(this.groupId);
                anim = data[4];
                this.palette = data[5];
                this.flags = data[6];
                this.drawOrder = data[7];
                this.attributes[1] = data[8];
                this.attributes[2] = this.attributes[1];
                this.attributes[3] = data[9];
                this.attributes[5] = 1;
                this.attributes[6] = data[10];
                this.attributes[7] = data[11];
                this.attributes[8] = data[12];
                this.attributes[9] = data[13];
                this.attributes[10] = data[14];
                this.attributes[12] = data[15];
                this.attributes[17] = data[16];
                if (this.ridesMount()) {
                    this.attributes[14] = 5;
                }
                else {
                    this.attributes[14] = data[17];
                }
                this.setType27State(0);
                break;
            }
            case 8: {
                this.attributes = new int[2];
                anim = data[4];
                this.flags = data[5];
                this.drawOrder = data[6];
                this.attributes[0] = data[7];
                // Stored in the same 8-bit fixed point as the position, so 3 becomes 768.
                this.attributes[1] = data[8] << 8;
                break;
            }
            case 5: {
                this.attributes = new int[3];
                anim = (this.attributes[0] = data[4]);
                this.flags = data[5];
                this.drawOrder = data[6];
                this.initCoin();
                break;
            }
            case 2: {
                this.attributes = new int[23];
                this.attributes[0] = data[0];
                this.attributes[1] = data[2];
                this.attributes[2] = data[3];
                // attributes[1] and [2] keep the raw tile position, while [3] and [4] are
                // converted to fixed point. For example, 6 becomes 1536.
                this.attributes[3] = data[4] << 8;
                this.attributes[4] = data[5] << 8;
                this.attributes[7] = 178;
                this.attributes[14] = data[8];
                this.attributes[19] = data[9];
                this.attributes[20] = data[10];
                this.height = data[6];
                this.drawOrder = data[7];
                // This ORs in 0x8 and 0x10000 and keeps any bits already set. Type 2 is skipped
                // below, so it never gets an effect.
                this.flags |= 0x10008;
                this.state = 0;
                break;
            }
            case 13: {
                this.attributes = new int[4];
                this.attributes[0] = data[4];
                anim = (this.attributes[1] = data[5]);
                this.flags = data[6];
                this.flags |= 0x10000;
                this.drawOrder = data[7];
                this.attributes[2] = data[8];
                this.attributes[3] = data[2];
                sheetIndex = Game.itemSheets[this.attributes[0]];
                break;
            }
            case 32: {
                this.attributes = new int[8];
                anim = (this.attributes[0] = data[4]);
                this.flags = data[5];
                this.drawOrder = data[6];
                this.attributes[5] = data[11];
                this.attributes[6] = data[12];
                this.attributes[7] = data[13];
                this.attributes[1] = data[7];
                this.attributes[2] = data[8];
                this.attributes[3] = data[9];
                this.attributes[4] = data[10];
                break;
            }
            case 33: {
                anim = data[4];
                this.palette = data[5];
                this.flags = data[6];
                this.drawOrder = data[7];
                this.attributes = new int[7];
                this.attributes[0] = data[8];
                this.attributes[1] = data[9];
                sheetIndex = Game.bombSheets[this.attributes[1]];
                this.attributes[2] = data[10];
                this.attributes[3] = 0;
                this.attributes[4] = data[11];
                this.state = 0;
                // Game.leader is replaced only in bomb mode and only when a target exists.
                // Otherwise any earlier value is kept.
                if (Game.isBombMode() && !this.hasNoTarget()) {
                    Game.leader = this;
                    break;
                }
                break;
            }
            case 34: {
                this.attributes = new int[3];
                anim = (this.attributes[0] = data[4]);
                this.flags = data[5];
                this.drawOrder = data[6];
                // Each type 34 record overwrites Game.cursor, so the last one read wins.
                Game.cursor = this;
                break;
            }
            case 35: {
                this.attributes = new int[9];
                anim = data[4];
                this.flags = data[5];
                this.drawOrder = data[6];
                this.attributes[0] = data[7];
                this.palette = data[8];
                break;
            }
            case 36: {
                this.attributes = new int[11];
                anim = data[4];
                this.flags = data[5];
                this.drawOrder = data[6];
                this.attributes[0] = data[7];
                this.attributes[1] = data[8];
                this.attributes[2] = data[9];
                this.attributes[3] = data[10];
                this.attributes[4] = data[11];
                this.attributes[5] = data[12];
                this.attributes[6] = data[13];
                this.attributes[7] = data[14];
                this.attributes[8] = 0;
                this.attributes[10] = 100;
                break;
            }
            case 37: {
                this.attributes = new int[1];
                anim = data[4];
                this.flags = data[5];
                this.drawOrder = data[6];
                this.attributes[0] = data[7];
                // The partner, drawn on the type-36 cart the player pushes; the last record wins.
                Game.partner = this;
                break;
            }
            case 38: {
                this.attributes = new int[13];
                anim = data[4];
                this.flags = data[5];
                this.drawOrder = data[6];
                this.attributes[3] = data[9];
                this.attributes[9] = data[8];
                this.attributes[1] = data[7];
                this.attributes[0] = data[10];
                this.attributes[4] = data[11];
                this.attributes[5] = data[12];
                this.attributes[6] = data[13];
                this.attributes[7] = data[14];
                this.attributes[8] = data[15];
                break;
            }
            case 102: {
                Vec2 node;
                (node = new Vec2(this.posX, this.posY)).nodeId = this.groupId;
                node.nextNodeId = data[5];
                node.frame = data[7];
                node.syncFrame();
                // The pathNodes array is static and holds 1000 entries, and pathNodeCount is never
                // checked against it, so a 1001st record of this type throws outside the try
                // below. This Sprite itself gets no attributes and no effect.
                Sprite.pathNodes[Sprite.pathNodeCount++] = node;
                break;
            }
            case 200:
            case 201:
            case 202:
            case 203: {
                this.drawOrder = data[4];
                // 0x20 marks the sprite inactive (see isActive), so types 200 to 203 start
                // inactive and stay that way until activate clears the bit. Their attributes
                // array is never allocated.
                this.flags |= 0x28;
                break;
            }
            case 100: {
                this.flags = data[6];
                this.attributes = new int[9];
                this.attributes[0] = data[7];
                this.attributes[1] = data[4];
                this.attributes[2] = data[5];
                this.attributes[3] = data[8];
                this.attributes[4] = data[9];
                this.attributes[5] = data[10];
                this.attributes[6] = data[11];
                this.attributes[7] = data[12];
                this.attributes[8] = data[13];
                break;
            }
            case 109: {
                this.attributes = new int[10];
                this.flags = data[4];
                this.attributes[0] = data[5];
                this.attributes[1] = data[6];
                this.attributes[2] = data[7];
                this.attributes[3] = data[8];
                this.attributes[4] = data[9];
                this.attributes[5] = data[10];
                this.attributes[6] = data[11];
                this.attributes[7] = data[12];
                this.attributes[8] = data[13];
                this.attributes[9] = data[14];
                break;
            }
            case 108: {
                this.attributes = new int[6];
                this.drawOrder = data[4];
                this.flags = data[5];
                this.attributes[0] = data[6];
                this.attributes[1] = data[7];
                // Both values are halved with a shift, so 9 becomes 4.
                this.attributes[3] = data[8] >> 1;
                this.attributes[4] = data[9] >> 1;
                this.attributes[2] = data[11];
                this.attributes[5] = data[10];
                // The overlay uses sheet 3 and starts at the current draw position. The mirror bit
                // 1 is set below when facing left.
                this.effect = new SpriteEffect(Game.sheets[3], this.drawX, this.drawY);
                this.effect.play(62, 1);
                if (this.isFacingLeft()) {
                    this.effect.transform |= 1;
                }
                break;
            }
            case 106: {
                this.attributes = new int[1];
                this.attributes[0] = data[4];
                this.flags = data[5];
                break;
            }
            case 103: {
                this.attributes = new int[4];
                this.attributes[0] = data[5];
                this.attributes[1] = data[6];
                this.attributes[3] = data[8];
                this.attributes[2] = data[7];
                this.flags = data[4];
                // Bit 0x4 is added when data[7] is at least 288 or data[8] is at least 384. For
                // example, 300 and 100 set it, while 200 and 300 do not.
                if (this.attributes[2] < 288 && this.attributes[3] < 384) {
                    break;
                }
                this.flags |= 4;
                break;
            }
            case 105: {
                this.attributes = new int[3];
                this.attributes[0] = data[4];
                this.attributes[1] = data[5];
                this.flags = data[6];
                this.attributes[2] = data[7];
                break;
            }
            case 23: {
                this.attributes = new int[6];
                anim = (this.attributes[0] = data[4]);
                this.attributes[1] = data[5];
                this.attributes[2] = data[6];
                this.attributes[3] = data[7];
                this.attributes[4] = 1;
                this.attributes[5] = 1;
                break;
            }
            case 29: {
                break;
            }
            case 107: {
                this.attributes = new int[5];
                this.attributes[0] = data[4];
                this.attributes[1] = data[6];
                this.attributes[2] = data[7];
                this.attributes[3] = data[8];
                this.attributes[4] = data[9];
                this.flags = data[5];
                break;
            }
            case 11: {
                this.attributes = new int[10];
                anim = data[4];
                this.flags = data[5];
                this.drawOrder = data[6];
                this.attributes[1] = data[7];
                this.attributes[3] = data[8];
                this.attributes[5] = data[9];
                this.attributes[7] = data[10];
                this.attributes[9] = data[11];
                break;
            }
            case 16: {
                this.attributes = new int[3];
                anim = (this.attributes[0] = data[4]);
                this.attributes[1] = data[5];
                this.attributes[2] = data[6];
                animFlag = 1;
                sheetIndex = 9;
                this.flags |= 0xc;
                break;
            }
            case 3:
            case 20: {
                this.attributes = new int[15];
                anim = (this.attributes[1] = data[5]);
                this.attributes[0] = data[14];
                this.attributes[2] = data[6];
                this.attributes[3] = data[15];
                this.drawOrder = data[7];
                this.flags = data[4];
                this.attributes[4] = data[8];
                this.attributes[5] = data[9];
                this.attributes[6] = data[10];
                this.attributes[7] = data[11];
                this.attributes[8] = data[12];
                this.attributes[9] = data[13];
                this.attributes[10] = data[16];
                break;
            }
            case 19: {
                this.attributes = new int[6];
                anim = (this.attributes[1] = data[5]);
                this.attributes[4] = data[8];
                // A value inside the objectSheets table is mapped through it. A larger value is
                // used directly as the sheet index.
                if (data[4] < Game.objectSheets.length) {
                    sheetIndex = (this.attributes[0] = Game.objectSheets[data[4]]);
                }
                else {
                    sheetIndex = (this.attributes[0] = data[4]);
                }
                this.flags = data[6];
                this.drawOrder = data[7];
                // Sheet 33 also resets the global Game.objectState, so each such record restarts
                // it.
                if (sheetIndex == 33) {
                    this.state = 0;
                    Game.objectState = 0;
                }
                break;
            }
            case 15: {
                this.attributes = new int[14];
                anim = (this.attributes[0] = data[4]);
                this.attributes[1] = data[7];
                this.attributes[13] = data[8];
                this.attributes[2] = 240;
                int shotIndex;
                // weaponStats holds six values per weapon, and the first two are copied. For index 2
                // that is elements 12 and 13. If no index is found, both attributes are -1.
                if ((shotIndex = fromItemCode(anim)) >= 0) {
                    this.attributes[11] = LevelTables.weaponStats[shotIndex * 6];
                    this.attributes[12] = LevelTables.weaponStats[shotIndex * 6 + 1];
                }
                else {
                    this.attributes[11] = -1;
                    this.attributes[12] = -1;
                }
                this.flags = data[5];
                this.drawOrder = data[6];
                this.state = 0;
                break;
            }
            case 25: {
                this.attributes = new int[3];
                // The same record value serves as both the flags and attributes[0].
                this.flags = (this.attributes[0] = data[5]);
                this.attributes[1] = data[7];
                this.drawOrder = 100;
                break;
            }
            case 24: {
                this.attributes = new int[12];
                anim = (this.attributes[0] = data[4]);
                this.attributes[1] = data[7];
                this.attributes[2] = data[8];
                this.attributes[3] = data[9];
                this.attributes[4] = data[10];
                // The starting fixed-point position is stored twice, in [8]/[9] and again in
                // [10]/[11].
                this.attributes[8] = this.posX;
                this.attributes[9] = this.posY;
                this.attributes[10] = this.posX;
                this.attributes[11] = this.posY;
                this.flags = data[5];
                this.drawOrder = data[6];
                this.state = 0;
                break;
            }
            case 22: {
                this.attributes = new int[22];
                this.attributes[0] = Options.resolveGroup(this.groupId);
                anim = data[4];
                this.flags = data[5];
                this.drawOrder = data[6];
                // Both attributes start from the same record value.
                this.attributes[2] = this.attributes[3] = data[7];
                this.attributes[4] = data[8];
                this.attributes[6] = data[9];
                this.attributes[9] = data[10];
                this.attributes[10] = data[11];
                this.attributes[11] = data[12];
                this.attributes[5] = 1;
                break;
            }
            case 28: {
                this.attributes = new int[6];
                anim = (this.attributes[0] = data[4]);
                this.flags = data[5];
                this.drawOrder = data[6];
                // An inactive record (0x20) is also made locked (0x10), matching activate,
                // which clears both bits together.
                if ((this.flags & 0x20) != 0) {
                    this.flags |= 0x10;
                }
                this.attributes[1] = data[7];
                this.attributes[2] = data[8];
                this.attributes[3] = data[9];
                this.attributes[4] = data[10];
                this.attributes[5] = data[11];
                // Subtypes 2 and 3 start in state 2. Every other value starts in state 0.
                if (this.attributes[1] != 2 && this.attributes[1] != 3) {
                    this.state = 0;
                    break;
                }
                this.state = 2;
                break;
            }
            case 104: {
                this.attributes = new int[15];
                this.attributes[0] = data[4];
                this.attributes[1] = data[5];
                this.attributes[2] = data[7];
                this.attributes[3] = data[8];
                this.attributes[5] = data[9];
                this.attributes[6] = data[10];
                this.attributes[7] = this.attributes[8] = data[11];
                this.attributes[9] = data[12];
                this.attributes[10] = data[13];
                this.attributes[13] = data[14];
                this.attributes[14] = data[15];
                this.flags = data[6];
                break;
            }
            // A type of -1 fails the range test after the switch, so unknown records get no effect
            // and no attributes.
            default: {
                this.type = -1;
                break;
            }
        }
        // Only types 0 to 99 other than 2 get an effect here, so types 100 and up, type 2 and
        // unknown types keep a null effect. Any exception from creating the effect or setting its
        // animation is swallowed, which can leave effect null or half set up.
        try {
            if (this.type >= 0 && this.type < 100 && !isSkippedType(this.type)) {
                // A case that does not pick a sheet leaves -1, and then the per-type default from
                // Game.typeSheets is used.
                if (sheetIndex < 0) {
                    sheetIndex = Game.typeSheets[this.type];
                }
                this.animation = new SpriteEffect(Game.sheets[sheetIndex], this.drawX, this.drawY);
                this.startAnimation(anim, animFlag);
                // The sprite is selected exactly when isMirrored() is true.
                if (!this.isMirrored()) {
                    this.setFacingLeft(false);
                }
                else {
                    this.setFacingLeft(true);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Only type 2 is excluded from effect creation in init.
     */
    static boolean isSkippedType(final int n) {
        return n == 2;
    }
    
    /**
     * Active means bit 0x20 is clear. Bit 0x10 is tested separately by isLocked.
     */
    final boolean isActive() {
        return (this.flags & 0x20) == 0x0;
    }
    
    private boolean isLocked() {
        return (this.flags & 0x10) != 0x0;
    }
    
    /**
     * The type 4 frame check runs on every call, before the inactive test, and needs a non-null
     * effect. Frame 18 plays the sound and moves to animation 19. Frame 50 destroys the sprite.
     */
    void activate() {
        if (this.type == 4 && Game.itemSheets[this.attributes[0]] == 29) {
            switch (this.animation.getAnimationId()) {
                case 18: {
                    Game.playSound(29);
                    this.startAnimation(19, 1);
                    this.activateLink(false);
                    break;
                }
                case 50: {
                    this.destroy();
                    break;
                }
            }
        }
        // Everything below runs only for an inactive sprite and makes it active and unlocked in
        // one call.
        if (this.isActive()) {
            return;
        }
        // This mask clears 0x20 (inactive), and the next one clears 0x10 (locked).
        this.flags &= 0xFFFFFFDF;
        this.flags &= 0xFFFFFFEF;
        if (this.type == 101 || this.type == 25 || (this.type == 104 && this.attributes[2] == 11)) {
            this.flags |= 0x4;
        }
        if (this.type == 25) {
            this.flags |= 0x8;
        }
        // The 90000 start value is applied only when countdownMs is zero or negative, so a count
        // already running is not restarted.
        if (this.type == 100 && this.attributes[0] == 6) {
            this.flags |= 0x4;
            if (Sprite.countdownMs <= 0) {
                Sprite.countdownMs = 90000;
            }
        }
    }
    
    /**
     * This reverses activate: it sets 0x20, drops the 0x4 that type 100 subtype 6 received
     * there, and clears every global reference that points at this sprite.
     */
    final void deactivate() {
        this.flags |= 0x20;
        if (this.type == 100 && this.attributes[0] == 6) {
            this.flags &= 0xFFFFFFFB;
        }
        if (Game.focusSprite != null && Game.focusSprite == this) {
            Game.focusSprite = null;
            // Focus goes back to Game.defaultFocus rather than being left empty.
            Game.setFocus(Game.defaultFocus);
        }
        if (Game.heldSprite != null && Game.heldSprite == this) {
            Game.heldSprite = null;
            Player.resetPlatformLimits();
        }
        if (Game.selectedSprite == this) {
            Game.selectedSprite = null;
        }
    }
    
    /**
     * Converts the fixed-point position to whole units and subtracts the layer 1 scroll. For
     * example, posX 1280 with scroll 3 gives drawX 2.
     */
    final void updateDrawPosition() {
        this.drawX = (this.posX >> 8) - SpriteEffect.getScrollX(1);
        this.drawY = (this.posY >> 8) - SpriteEffect.getScrollY(1);
    }

	final void moveToDrawPosition() {
		posX = (drawX + SpriteEffect.getScrollX(1)) << 8;
		posY = (drawY + SpriteEffect.getScrollY(1)) << 8;
	}

	final int getDrawOrder() {
		return drawOrder;
	}

	public static Sprite createSprite(int type, short[] data) {
		Sprite sprite;
		if (type == 0) {
			sprite = new Player();
			sprite.init(type, data);
			Game.addSprite(sprite);
		} else {
			if (type == 2 && Game.shotCount >= 50) {
				return null;
			}
			sprite = new Sprite();
			sprite.init(type, data);
			if (sprite.type == 19 && sprite.attributes[0] == 33) {
				Game.trackedItem = sprite;
			}
			if (type != 102) {
				Game.addSprite(sprite);
			}
		}
		return sprite;
	}

	/**
	 * Lazily allocates the 17-entry tile table and fills only entry 8, the tile under the sprite's
	 * position. Positions carry 8 fraction bits and tiles are 20 pixels, so posX 0x2800 (pixel 40)
	 * is column 2.
	 */
	final int readTileUnder() {
		if (nearbyTiles == null) {
			nearbyTiles = new int[17];
		}
		int x = (posX >> 8) / 20, y = (posY >> 8) / 20;
		nearbyTiles[8] = Game.getTile(x, y);
		return nearbyTiles[8];
	}

	/**
	 * The bodyBox box (mask 1) must be rebuilt first, because readSurroundingTiles reads its
	 * edges.
	 */
	public final void scanSurroundingTiles(boolean unused) {
		updateBounds(1);
		readSurroundingTiles((posX >> 8) / 20, (posY >> 8) / 20, 0, 0);
	}

	/**
	 * Expects bodyBox as left, top, right, bottom in 8-bit fixed point. offX shifts the
	 * columns and offY the rows. Table layout: 0-3 are left, up, right and down (the dir used by
	 * canMoveDirection); 4-7 are the corners; 8 is the centre; 9-11 are the row above; 12-13 flank
	 * the centre; 14-16 are the row below.
	 */
	public final void readSurroundingTiles(int x, int y, int offX, int offY) {
		if (nearbyTiles == null) {
			nearbyTiles = new int[17];
		}
		int top = bodyBox[0 + 1] >> 8, bottom = bodyBox[0 + 3] >> 8, left = bodyBox[0 + 0] >> 8, right = bodyBox[0 + 2] >> 8, topRow = top / 20 + offY, bottomRow = bottom / 20 + offY, leftCol = left / 20 + offX, rightCol = right / 20 + offX;
		nearbyTiles[4] = Game.getTile(leftCol, topRow);
		resolveHalfTile(4, left, top);
		nearbyTiles[5] = Game.getTile(rightCol, topRow);
		resolveHalfTile(5, right, top);
		nearbyTiles[6] = Game.getTile(leftCol, bottomRow);
		resolveHalfTile(6, left, bottom);
		nearbyTiles[7] = Game.getTile(rightCol, bottomRow);
		resolveHalfTile(7, right, bottom);
		nearbyTiles[1] = Game.getTile(x, topRow);
		nearbyTiles[3] = Game.getTile(x, bottomRow);
		nearbyTiles[0] = Game.getTile(leftCol, y);
		nearbyTiles[2] = Game.getTile(rightCol, y);
		nearbyTiles[8] = Game.getTile(x, y);
		nearbyTiles[12] = Game.getTile(x - 1, y);
		nearbyTiles[13] = Game.getTile(x + 1, y);
		nearbyTiles[8 + 1] = Game.getTile(x, y - 1);
		nearbyTiles[8 + 1 + 1] = Game.getTile(leftCol, y - 1);
		nearbyTiles[8 + 1 + 1 + 1] = Game.getTile(rightCol, y - 1);
		nearbyTiles[14] = Game.getTile(x, y + 1);
		nearbyTiles[14 + 1] = Game.getTile(leftCol, y + 1);
		nearbyTiles[14 + 1 + 1] = Game.getTile(rightCol, y + 1);
	}

	// Half-tiles (16: lower half, 17: upper half) count as open depending on which quarter of the tile the point lies in.
	private void resolveHalfTile(int slot, int px, int py) {
		// Each 20-pixel tile splits into 10-pixel halves: pixel 35 gives 35/10 = 3, odd, so it is
		// in the second half. fraccode = xfrac + 2*yfrac, so 2 and 3 mean the lower half.
		int yfrac = ((py / 10) % 2), xfrac = ((px / 10) % 2);
		int fraccode = xfrac + (yfrac << 1);
		if (nearbyTiles[slot] == 16) {
			if (fraccode == 0x02 || fraccode == 0x03) {
				{
					nearbyTiles[slot] = 2;
					return;
				}
			}
		} else if (nearbyTiles[slot] == 17) {
			if (fraccode == 0 || fraccode == 1) {
				nearbyTiles[slot] = 2;
			}
		}
	}

	/**
	 * mask picks the box: 0 collisionBox, 1 bodyBox, 2 attackBox, 3 the static secondAttackBox
	 * shared by all sprites, 4 hitBox. Sprites without a sheet, and types 9, 10, 32 and 38, take
	 * their boxes from attributes (pixels, shifted into fixed point) and return early.
	 */
	final void updateBounds(int mask) {
		if (animation == null || (animation.getSheet() == null) || type == 9 || type == 10 || type == 32 || type == 38) {
			if (type == 100) {
				Game.resetBox(hitBox);
				hitBox[0] = posX;
				hitBox[1] = posY;
				hitBox[2] = posX + (attributes[1] << 8);
				hitBox[3] = posY + (attributes[2] << 8);
				if (isSpecialKind()) {
					// From here collisionBox aliases hitBox, so later writes to either change
					// both.
					collisionBox = hitBox;
					return;
				}
			} else if (type == 104 || type == 105) {
				Game.resetBox(hitBox);
				hitBox[0] = posX;
				hitBox[1] = posY;
				hitBox[2] = posX + (attributes[0] << 8);
				hitBox[3] = posY + (attributes[1] << 8);
				if (type == 104 && attributes[2] == 2) {
					Game.resetBox(collisionBox);
					Game.resetBox(bodyBox);
					if (attributes[3] == 1) {
						collisionBox[0] = hitBox[0];
						// Two 20-pixel squares at opposite corners of the hitBox. attributes[3]
						// chooses which diagonal.
						collisionBox[1] = hitBox[3] - 20 * 256;
						collisionBox[2] = hitBox[0] + 20 * 256;
						collisionBox[3] = hitBox[3];
						bodyBox[0] = hitBox[2] - 20 * 256;
						bodyBox[1] = hitBox[1];
						bodyBox[2] = hitBox[2];
						bodyBox[3] = hitBox[1] + 20 * 256;
					} else {
						collisionBox[0] = hitBox[0];
						collisionBox[1] = hitBox[1];
						collisionBox[2] = hitBox[0] + 20 * 256;
						collisionBox[3] = hitBox[1] + 20 * 256;
						bodyBox[0] = hitBox[2] - 20 * 256;
						bodyBox[1] = hitBox[3] - 20 * 256;
						bodyBox[2] = hitBox[2];
						bodyBox[3] = hitBox[3];
					}
				}
			} else if (type == 103) {
				Game.resetBox(hitBox);
				hitBox[0] = posX;
				hitBox[1] = posY;
				hitBox[2] = posX + (attributes[2] << 8);
				hitBox[3] = posY + (attributes[3] << 8);
			} else if (type == 9) {
				Game.resetBox(hitBox);
				hitBox[0] = posX + (attributes[8] << 8);
				hitBox[1] = posY + (attributes[9] << 8);
				hitBox[2] = hitBox[0] + (attributes[1] << 8);
				hitBox[3] = hitBox[1] + (attributes[2] << 8);
			} else if (type == 10) {
				Game.resetBox(hitBox);
				hitBox[0] = posX;
				hitBox[1] = posY;
				hitBox[2] = posX + (attributes[1] << 8);
				hitBox[3] = posY + (attributes[2] << 8);
			} else if (type == 2) {
				if (attributes[0] == 8) {
					Game.resetBox(hitBox);
					// 2560 is 10 pixels in fixed point, giving a 20x20 box around the position.
					hitBox[0] = posX - 2560;
					hitBox[1] = posY - 2560;
					hitBox[2] = posX + 2560;
					hitBox[3] = posY + 2560;
					return;
				}
			} else if (type == 106) {
				Game.resetBox(hitBox);
				// 20 pixels either side horizontally and 160 pixels either side vertically.
				hitBox[0] = posX - 5 * 1024;
				hitBox[1] = posY - 80 * 512;
				hitBox[2] = posX + 5 * 1024;
				hitBox[3] = posY + 80 * 512;
			} else if (type == 107) {
				Game.resetBox(hitBox);
				hitBox[0] = posX;
				hitBox[1] = posY;
				hitBox[2] = posX + (attributes[1] << 8);
				hitBox[3] = posY + (attributes[2] << 8);
			} else if (type == 32) {
				bodyBox[0] = posX + (attributes[1] << 8);
				bodyBox[1] = posY + (attributes[2] << 8);
				bodyBox[2] = bodyBox[0] + (attributes[3] << 8);
				bodyBox[3] = bodyBox[1] + (attributes[4] << 8);
				animation.getSheet().getBounds(hitBox, getAnimationId(), getAnimationFrame(), 0, 0, flags & 1);
				hitBox[0] += posX >> 8;
				hitBox[1] += posY >> 8;
				hitBox[2] += posX >> 8;
				hitBox[3] += posY >> 8;
				hitBox[0] = hitBox[0] << 8;
				hitBox[1] = hitBox[1] << 8;
				hitBox[2] = hitBox[2] << 8;
				hitBox[3] = hitBox[3] << 8;
				// Clips the frame bounds to the attribute rectangle held in bodyBox.
				hitBox[0] = MathUtil.max(bodyBox[0], hitBox[0]);
				hitBox[1] = MathUtil.max(bodyBox[1], hitBox[1]);
				hitBox[2] = MathUtil.min(bodyBox[2], hitBox[2]);
				hitBox[3] = MathUtil.min(bodyBox[3], hitBox[3]);
			} else if (type == 108) {
				if (effect.getSheet() != Game.sheets[3]) {
					collisionBox[0] = posX - (attributes[3] << 8);
					collisionBox[1] = posY - (attributes[4] << 8);
					collisionBox[2] = posX + (attributes[3] << 8);
					collisionBox[3] = posY + (attributes[4] << 8);
				}
				effect.getSheet().getBounds(hitBox, effect.getAnimationId(), effect.getFrame(), 0, 0, flags & 1);
				hitBox[0] += posX >> 8;
				hitBox[1] += posY >> 8;
				hitBox[2] += posX >> 8;
				hitBox[3] += posY >> 8;
				hitBox[0] = hitBox[0] << 8;
				hitBox[1] = hitBox[1] << 8;
				hitBox[2] = hitBox[2] << 8;
				hitBox[3] = hitBox[3] << 8;
			} else if (type == 38) {
				if (mask == 1) {
					bodyBox[0] = posX + (attributes[5] << 8);
					bodyBox[1] = posY + (attributes[6] << 8);
					bodyBox[2] = posX + ((attributes[5] + attributes[7]) << 8);
					bodyBox[3] = posY + ((attributes[6] + attributes[8]) << 8);
				} else if (mask == 4) {
					animation.getSheet().getBounds(hitBox, animation.getAnimationId(), animation.getFrame(), 0, 0, flags & 1);
					hitBox[0] += posX >> 8;
					hitBox[1] += posY >> 8;
					hitBox[2] += posX >> 8;
					hitBox[3] += posY >> 8;
					hitBox[0] = hitBox[0] << 8;
					hitBox[1] = hitBox[1] << 8;
					hitBox[2] = hitBox[2] << 8;
					hitBox[3] = hitBox[3] << 8;
				}
			} else if (type == 109) {
				hitBox[0] = posX;
				hitBox[1] = posY;
				hitBox[2] = posX + (attributes[0] << 8);
				hitBox[3] = posY + (attributes[1] << 8);
				bodyBox[0] = posX + (attributes[2] << 8);
				bodyBox[1] = posY + (attributes[3] << 8);
				bodyBox[2] = posX + ((attributes[2] + attributes[4]) << 8);
				bodyBox[3] = posY + ((attributes[3] + attributes[5]) << 8);
			}
			return;
		}
		// Frame offset of the current animation frame, mirrored/flipped with the sprite.
		if (getAnimationId() >= 0 && getClampedAnimationFrame() >= 0) {
			{
				// pf is the absolute frame in the sheet. Flag bit 1 mirrors the X offset and bit 2
				// flips the Y offset.
				int pf = animation.getSheet().animStart[getAnimationId()] + getClampedAnimationFrame();
				frameOffsetX = animation.getSheet().getOffsetX(pf) << 8;
				if ((flags & 1) != 0) {
					frameOffsetX = -frameOffsetX;
				}
				frameOffsetY = animation.getSheet().getOffsetY(pf) << 8;
				if ((flags & 2) != 0) {
					frameOffsetY = -frameOffsetY;
				}
			}
		}
		int animID = getAnimationId(), frameID = getAnimationFrame(), nRects = getAnimationFrameCount();
		// The chosen box is cleared before filling. If the frame is out of range or the sheet has
		// too few rects, it stays cleared. Other mask values change nothing.
		switch (mask) {
			case 0:
				Game.resetBox(collisionBox);
				break;
			case 1:
				Game.resetBox(bodyBox);
				break;
			case 2:
				Game.resetBox(attackBox);
				break;
			case 3:
				Game.resetBox(secondAttackBox);
				break;
			case 4:
				Game.resetBox(hitBox);
				break;
			default:
				return;
		}
		if (animID >= 0 && frameID >= 0 && frameID <= nRects - 1) {
			int rd = animation.getSheet().getFrameId(animID, frameID);
			switch (mask) {
				case 0:
					if (animation.getSheet().getRectCount(rd) > 0) {
						updateBoundsFor(animID, frameID, 0, collisionBox, flags & 7);
					}
					break;
				case 1:
					if (animation.getSheet().getRectCount(rd) > 1) {
						updateBoundsFor(animID, frameID, 1, bodyBox, flags & 7);
					}
					break;
				case 2:
					if (animation.getSheet().getRectCount(rd) > 2) {
						updateBoundsFor(animID, frameID, 2, attackBox, flags & 7);
					}
					break;
				case 3:
					if (animation.getSheet().getRectCount(rd) > 3) {
						updateBoundsFor(animID, frameID, 3, secondAttackBox, flags & 7);
					}
					break;
				case 4:
					animation.getSheet().getBounds(hitBox, animID, frameID, 0, 0, flags & 1);
					int scale;
					if ((scale = getScalePercent()) > 0 && scale != 100) {
						// Turns corners into width and height, because scaleBounds adds the scaled
						// size to the scaled origin. Example: at 150%, origin -10 and width 20
						// become -15 plus posX and width 30.
						hitBox[2] -= hitBox[0];
						hitBox[3] -= hitBox[1];
						scaleBounds(scale, 4, hitBox);
					} else {
						hitBox[0] += posX >> 8;
						hitBox[1] += posY >> 8;
						hitBox[2] += posX >> 8;
						hitBox[3] += posY >> 8;
					}
					hitBox[0] = hitBox[0] << 8;
					hitBox[1] = hitBox[1] << 8;
					hitBox[2] = hitBox[2] << 8;
					hitBox[3] = hitBox[3] << 8;
					if (heightOffset != 0) {
						hitBox[1] += heightOffset << 8;
						hitBox[3] += heightOffset << 8;
					}
			}
		}
	}

	// Scale in percent for the bounding boxes; 100 means unscaled.
	private int getScalePercent() {
		int scale;
		switch (type) {
			case 0:
				scale = attributes[12];
				break;
			case 1:
				scale = attributes[1];
				break;
			case 27:
				scale = attributes[3];
				break;
			case 30:
				scale = attributes[4];
				break;
			case 31:
				scale = attributes[3];
				break;
			case 33:
				scale = attributes[0];
				break;
			case 35:
				scale = attributes[0];
				break;
			case 36:
				scale = attributes[0];
				break;
			default:
				scale = 100;
				break;
		}
		return scale;
	}

	private void scaleBounds(int scale, int mask, int[] buffer) {
		buffer[0] = (((buffer[0] * scale) / 100) + (posX >> 8));
		buffer[1] = (((buffer[1] * scale) / 100) + (posY >> 8));
		// With mask 2 only the origin is scaled and moved; entries 2 and 3 keep the values passed
		// in.
		if (mask != 2) {
			buffer[2] = buffer[0] + (((buffer[2] * scale) / 100));
			buffer[3] = buffer[1] + (((buffer[3] * scale) / 100));
		}
	}

	private void updateBoundsFor(int animID, int frameID, int mask, int[] buffer, int flag) {
		computeBounds(animation, animID, frameID, mask, buffer, flag);
	}

	private void computeBounds(SpriteEffect effect, int animID, int frameID, int mask, int[] buffer, int flag) {
		if (mask == 4) {
			effect.getSheet().getBounds(buffer, animID, frameID, 0, 0, flag & 7);
			buffer[2] -= buffer[0];
			buffer[3] -= buffer[1];
		} else {
			effect.getSheet().getRect(animID, frameID, mask, buffer, flag & 7);
		}
		// The frame offset computed in updateBounds is applied in pixels before scaling.
		buffer[0] += frameOffsetX >> 8;
		buffer[1] += frameOffsetY >> 8;
		int scale;
		if ((scale = getScalePercent()) > 0 && scale != 100) {
			scaleBounds(scale, mask, buffer);
		} else {
			buffer[0] += posX >> 8;
			buffer[1] += posY >> 8;
			buffer[2] += buffer[0];
			buffer[3] += buffer[1];
		}
		buffer[0] <<= 8;
		buffer[1] <<= 8;
		buffer[2] <<= 8;
		buffer[3] <<= 8;
		// heightOffset moves every box except bodyBox.
		if (heightOffset != 0 && mask != 1) {
			buffer[1] += heightOffset << 8;
			buffer[3] += heightOffset << 8;
		}
	}

	private static int centerX(int[] b) {
		return (b[0] + b[2]) >> 1;
	}

	private static int centerY(int[] b) {
		return (b[1] + b[3]) >> 1;
	}

	final int getCenterXAt(int box) {
		// Index 3 and unknown values fall back to the hitBox centre; secondAttackBox is never used.
		switch (box) {
			case 0:
				return centerX(collisionBox);
			case 1:
				return centerX(bodyBox);
			case 2:
				return centerX(attackBox);
			case 3:
				break;
			case 4:
				return centerX(hitBox);
		}
		return centerX(hitBox);
	}

	final int getCenterYAt(int box) {
		switch (box) {
			case 0:
				return centerY(collisionBox);
			case 1:
				return centerY(bodyBox);
			case 2:
				return centerY(attackBox);
			case 3:
				break;
			case 4:
				return centerY(hitBox);
		}
		return centerY(hitBox);
	}

	/**
	 * dir 0-3 is left, up, right, down. Map-edge checks come first. After that, the result depends
	 * on nearbyTiles, which must already hold that entry.
	 */
	boolean canMoveDirection(int dir) {
		switch (dir) {
			case 0:
				if (bodyBox[0] >> 8 <= 0) {
					return false;
				}
				break;
			case 1:
				if (bodyBox[1] >> 8 <= 0) {
					return false;
				}
				break;
			case 2:
				if (bodyBox[2] >> 8 >= Game.levelHeader[2]) {
					return false;
				}
				break;
			case 3:
				if (bodyBox[3] >> 8 >= Game.levelHeader[6]) {
					return false;
				}
				break;
		}
		return isOpenTile(nearbyTiles[dir]);
	}

	static boolean isWalkableType(int tileIndex) {
		return (!(tileIndex != 1 && tileIndex != 18 && tileIndex != 4 && tileIndex != 5 && tileIndex != 6 && tileIndex != 7 && tileIndex != 11 && tileIndex != 9 && tileIndex != 10 && tileIndex != 8 && tileIndex != 16 && tileIndex != 17 && tileIndex != 19));
	}

	final boolean isBlocked(int tile) {
		return !isOpenTile(tile);
	}

	/**
	 * Codes 16 and 17 count as open here unless resolveHalfTile has rewritten them to 2.
	 */
	static boolean isOpenTile(int tileIndex) {
		return (tileIndex != 3 && tileIndex != 2 && tileIndex != 0 && tileIndex != 12 && tileIndex != 13 && tileIndex != 14 && tileIndex != 15);
	}

	final boolean hasExtraFlag() {
		return (flags & 0x10000) != 0 || type == 2;
	}

	private boolean applyTileEffect(int tileCode, int col, int row) {
		switch (tileCode) {
			case 0:
				if (Game.getTile(col, row) == 2) {
					if (type == 2) {
						attributes[13] = 2;
					}
					return true;
				}
				break;
			case 1:
				// attributes[13] records which tile was hit. The new position is a random pixel
				// inside the destination tile.
				if (Game.getTile(col, row) == 2 || (Game.getTile(col, row) == 3 && height < 2 * 30 * 128)) {
					attributes[13] = Game.getTile(col, row);
					state = 2;
					if (attributes[3] == 0) {
						posY = ((row * 20) + (MathUtil.random(0, 20))) << 8;
						posY += (attributes[12]);
					} else if (attributes[4] == 0) {
						posX = ((col * 20) + (MathUtil.random(0, 20))) << 8;
					} else if (attributes[3] != 0 && attributes[4] != 0) {
						// Land on the line through the start point with slope attributes[4] / attributes[3].
						int px = col * 20 + MathUtil.random(0, 20);
						// Example: start pixel 100, px 130, attributes[4]/attributes[3] = 1/2, so
						// dr = 15 and posY = attributes[6] + 15 << 8. Division truncates toward
						// zero.
						int dr = px - (attributes[5] >> 8);
						dr = (dr * attributes[4]) / attributes[3];
						posX = px << 8;
						posY = (attributes[6] + (dr << 8));
					}
					return true;
				}
				break;
		}
		return false;
	}

	final boolean isFacing(Sprite other) {
		if (other == null) {
			return false;
		}
		// True when mirrored and strictly right of other, or unmirrored and at or left of other's x.
		boolean mirrored = ((flags & 1) != 0), rightOfOther = ((posX - other.posX) > 0);
		if (mirrored && rightOfOther) {
			return true;
		} else if (!mirrored && !rightOfOther) {
			return true;
		}
		return false;
	}

	private void alignTo(Sprite other) {
		turnToward(other.posX, other.posY);
	}

	final boolean isMirrored() {
		if ((flags & 1) != 0) {
			return true;
		}
		return false;
	}

	static int damageFor(int attackType) {
		// The roll is drawn for every type but only doubles the type 8 value.
		int roll = MathUtil.random(0, 100);
		int factor = 1;
		if (roll > 50) {
			factor = 2;
		}
		switch (attackType) {
			case 0:
			case 1:
			case 2:
				// weaponStats holds six values per weapon; value 2 of the current weapon is used.
				return LevelTables.weaponStats[Game.player.currentWeapon() * 6 + 2];
			case 3:
				return 0;
			case 4:
			case 5:
				return LevelTables.weaponStats[Game.player.currentWeapon() * 6 + 2] * Game.player.volleyCount;
			case 7:
				return 10;
			case 8:
				return factor * 40;
			case 9:
				return 15;
			case 11:
				return 20;
			case 12:
				return 50;
			case 14:
				return 5;
			case 15:
				return 0;
			case 16:
				return 30;
			case 17:
				return 50;
			case 18:
				return 50;
			case 20:
				return 15;
			case 21:
				return 10;
			case 22:
			case 23:
				return 25;
			case 25:
				return 35;
			case 26:
				return 30;
			case 27:
				return 10;
			case 28:
				return 20;
			case 29:
				return 25;
			case 30:
				return 10;
			case 32:
				return 50;
			case 33:
				return 5;
			case 34:
				return 20;
			default:
				return 0;
		}
	}

    /**
     * Hits on the player go straight to Player.takeHit; every other target is handled by its type, and
     * types not listed here take no effect.
     */
    final void attack(Sprite target, int damage, int hitType, int attackType) {
        if (target == Game.player) {
            Game.player.takeHit(this, damage, hitType);
            return;
        }

        if (target.type == 30) {
            target.alignTo(Game.player);

            if (attackType == 2) {
                target.takeSoldierHit(Game.player, damage, 3584);
                return;
            } else if (attackType == 12) {
                target.takeSoldierHit(this, 9999, 3584);
                return;
            }

            if (hitType == 2) {
                return;
            }

            int adjustedPower = damage;

            // The first hit while status 6 is set tosses a pickup to the player instead of damage.
            // attributes[5] becomes 1, so this happens only once.
            if (target.isDrivingPast() && target.attributes[5] == 0) {
                target.tossPickupAtPlayer(true);
                target.attributes[5] = 1;
                return;
            }

            // While armored, damage is taken from attributes[3] instead of attributes[1], and no
            // flinch or combo follows.
            if (target.hasShield()) {
                // Armor takes the damage
                target.attributes[3] -= adjustedPower;
                target.attributes[35] = 1;
            } else {
                if (target.state == 16) {
                    // Integer division, so a power of 23 becomes 4 and anything below 5 becomes 0.
                    adjustedPower /= 5;
                }

                target.attributes[1] -= adjustedPower;
                target.attributes[5] = 1;
            }

            if (target.canTakeHit() && target.attributes[1] > 0 && !target.hasShield()) {
                // Count hits landing within 8 frames of the previous one
                if (MathUtil.frameCount - target.attributes[23] <= 8) {
                    target.attributes[22]++;
                } else {
                    target.attributes[22] = 0;
                }

                target.attributes[23] = MathUtil.frameCount;
                if (target.linkedActor == null) {
                    // Effect 13 forces the stagger state at once, but only when nothing is linked.
                    if (hitType == 13) {
                        target.setSoldierState(22);
                        target.attributes[22] = 0;
                        return;
                    }

                    if (target.attributes[22] == 4) {
                        target.setSoldierState(22);
                        target.attributes[22] = 0;
                        return;
                    }
                }

                if (hitType == 15) {
                    target.sendToController(2);
                }
                target.setSoldierState(19);
                if (target.linkedActor == null) {
                    // Knockback of 768 is pushed against the facing direction.
                    target.velX = target.isMirrored() ? 768 : -768;
                }
            }
        } else if (target.type == 31) {
            if (!target.isDisabled()) {
                target.alignTo(Game.player);
            }

            if (attackType == 2) {
                target.takeSentryHit(Game.player, damage, 3584);
                return;
            } else if (attackType == 12) {
                target.takeSentryHit(this, 9999, 3584);
                return;
            }

            if (hitType == 2) {
                return;
            }

            // An aggressive target hit with effect 5 is only marked as hit and takes no damage.
            if (target.isAggressive() && hitType == 5) {
                target.attributes[4] = 1;
                return;
            }

            target.attributes[1] -= damage;
            target.attributes[4] = 1;
            if (target.isNotDisabled() && target.attributes[1] > 0) {
                // Count hits landing within 8 frames of the previous one
                if (MathUtil.frameCount - target.attributes[16] <= 8) {
                    target.attributes[15]++;
                } else {
                    target.attributes[15] = 0;
                }

                target.attributes[16] = MathUtil.frameCount;
                if (target.linkedActor == null) {
                    if (hitType == 13) {
                        target.setSentryState(15);
                        target.attributes[15] = 0;
                        return;
                    }

                    if (target.attributes[15] == 4) {
                        target.setSentryState(15);
                        target.attributes[15] = 0;
                        return;
                    }
                }

                if (hitType == 15) {
                    target.sendToController(2);
                }

                // Aggressive targets take damage but are not knocked into state 13 or pushed back.
                if (!target.isAggressive()) {
                    target.setSentryState(13);
                    if (target.linkedActor == null) {
                        target.velX = target.isMirrored() ? 768 : -768;
                    }
                }
            }
        } else if (target.type == 26) {
            target.alignTo(Game.player);
            target.attributes[1] -= damage;
            if (target.attributes[1] > 0) {
                target.setType26State(10);
                target.velX = target.isMirrored() ? 768 : -768;
            }

        } else if (target.type == 27) {
            target.alignTo(Game.player);
            if (attackType == 2) {
                target.bounceOff(Game.player, damage, 3584);
                return;
            } else if (attackType == 12) {
                target.bounceOff(this, 9999, 3584);
                return;
            }

            int adjustedPower = damage;
            // State 12 takes no damage, but the hit flag is still set and the combo still counts.
            if (target.state == 12) {
                adjustedPower = 0;
            }

            target.attributes[1] -= adjustedPower;
            target.attributes[4] = 1;
            if (!target.ridesMount()) {
                if (target.canBeStaggered() && target.attributes[1] > 0) {
                    // Count hits landing within 8 frames of the previous one
                    if (MathUtil.frameCount - target.attributes[16] <= 8) {
                        target.attributes[15]++;
                    } else {
                        target.attributes[15] = 0;
                    }

                    target.attributes[16] = MathUtil.frameCount;
                    if (hitType == 13) {
                        target.setType27State(17);
                        target.attributes[15] = 0;
                    } else if (target.attributes[15] == 4) {
                        target.setType27State(17);
                        target.attributes[15] = 0;
                    } else {
                        target.setType27State(15);
                        target.velX = target.isMirrored() ? 768 : -768;
                    }
                }

            } else {
                // Release the held actor
                target.linkedActor.owner = null;
                target.linkedActor.velX = target.velX < 0 ? -2560 : 2560;
                target.linkedActor.state = 2;
                target.linkedActor = null;
                target.setType27State(26);
            }
        } else if (target.type == 22) {
            // hitFlashPending is static; render clears it and restores the frames on the next draw
            // of a type 22 sprite. Until then, later hits on any type 22 sprite do nothing.
            if (!hitFlashPending) {
                target.attributes[2] -= damage;
                Game.playSound(9);
                if (target.attributes[2] > 0) {
                    hitFlashPending = true;
                    // Back up all frames, then make every frame a copy of frame 2
                    Controller sheet = target.getSheet();
                    int frameCount = sheet.frameCount;
                    savedFrames = new int[sheet.frameCount][];

                    for (int i = 0; i < frameCount; ++i) {
                        int length = sheet.frames[i].length;
                        savedFrames[i] = new int[length];
                        System.arraycopy(sheet.frames[i], 0, savedFrames[i], 0, length);
                    }

                    sheet = target.getSheet();
                    frameCount = sheet.frameCount;
                    int[] source = sheet.frames[2];
                    int length = source.length;

                    for (int i = 0; i < frameCount; ++i) {
                        sheet.frames[i] = new int[length];
                        System.arraycopy(source, 0, sheet.frames[i], 0, length);
                    }
                }

                if (Game.phaseChangeEnabled()) {
                    // With attributes[3] = 200, the first phase triggers at 140 or below (70%) and
                    // the second at 40 or below (20%).
                    if (target.isFirstStage() && target.attributes[2] <= target.attributes[3] * 70 / 100) {
                        target.startAction(18);
                        return;
                    }

                    if (target.isSecondStage() && target.attributes[2] <= target.attributes[3] * 20 / 100) {
                        target.startAction(18);
                        return;
                    }
                }
            }
        }
    }

    private void engageNearby(int damage, int hitType, boolean includePlayer) {
        // Path node 64 never engages.
        if (getAnimationId() == 64) return;
        updateBounds(0);
        // A box with equal left and right edges has no active area, so nothing is tested.
        if (this.collisionBox[0] != this.collisionBox[2]) {
            for (int i = 0; i < Game.actorCount; ++i) {
                // Actors of the same group and type 22 are skipped, as are type 0 actors unless
                // includePlayer is set. Path nodes 60 and 49 only reach type 0. Dead actors are
                // skipped as well.
                if (this.groupId != Game.actors[i].groupId && (includePlayer || Game.actors[i].type != 0) && Game.actors[i].type != 22 && (this.getAnimationId() != 60 && this.getAnimationId() != 49 || Game.actors[i].type == 0) && (!isDead(Game.actors[i]))) {
                    if (hitType == 1) {
                        Game.actors[i].updateBounds(1);
                        if (Game.overlaps(this.collisionBox, Game.actors[i].bodyBox)) {
                            // The fourth argument is always 12, so types 30, 31 and 27 take the
                            // 9999 damage branch of attack.
                            this.attack(Game.actors[i], damage, hitType, 12);
                        }
                    } else {
                        Game.actors[i].updateBounds(0);
                        if (Game.overlaps(this.collisionBox, Game.actors[i].collisionBox)) {
                            this.attack(Game.actors[i], damage, hitType, 12);
                        }
                    }
                }
            }

        }
    }

    /**
     * A null sprite counts as dead. Types 30, 31, 26 and 27 use health in attributes[1], type 22
     * uses attributes[2], and any other type is never dead.
     */
    static boolean isDead(Sprite sprite) {
        if (sprite == null) {
            return true;
        } else if (sprite.type == 31) {
            if (sprite.attributes[1] <= 0) {
                return true;
            }
        } else if (sprite.type == 30) {
            if (sprite.attributes[1] <= 0) {
                return true;
            }
        } else if (sprite.type == 26) {
            if (sprite.attributes[1] <= 0) {
                return true;
            }
        } else if (sprite.type == 27) {
            if (sprite.attributes[1] <= 0) {
                return true;
            }
        } else if (sprite.type == 22 && sprite.attributes[2] <= 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns 2 when there is no path left, 1 while waiting at the current node, and 0 otherwise.
     */
    public final int advancePath(int speed, int travelTime) {
        if (this.path == null) {
            return 2;
        } else {
            if (this.stepToward(this.path.fixedX, this.path.fixedY, speed)) {
                // drawFrame counts down by travelTime on each call that gets a true result from
                // stepToward. The next node is taken only once it reaches 0 or below.
                this.path.drawFrame -= travelTime;
                if (this.path.drawFrame > 0) {
                    return 1;
                }

                this.path.syncFrame();
                this.path = findPathNode(this.path.nextNodeId);
            }

            return this.path == null ? 2 : 0;
        }
    }

    private boolean isPathFull() {
        int total;
        Vec2 node;
        int length;
        if (this.path == null) {
            length = 0;
        } else {
            total = 0;

            // Only nodes after the head are counted, so "full" means at least 21 nodes. No path is
            // never full.
            for (node = this.path; node.next != null; ++total) {
                node = node.next;
            }

            length = total;
        }

        return length >= 20;
    }

    private void discardPath() {
        if (this.path != null && this.path.next != null) {
            this.path.next.clearChain();
        }

        this.path = null;
    }

    private static void appendPathNode(Vec2 head, int nx, int ny) {
        Vec2 node = new Vec2(nx, ny);

        Vec2 cur;
        // head must be non-null; the new node is linked after the last one.
        for (cur = head; cur.next != null; cur = cur.next) {
        }

        cur.next = node;
    }

    private static boolean isWalkableAt(int x, int y) {
        // Coordinates drop their low 8 bits and go to 20-pixel tiles; for example, 4660 >> 8 = 18 is
        // tile 0.
        return isWalkableType(Game.getTile((x >> 8) / 20, (y >> 8) / 20));
    }

    public final void throwObject(int anim, int targetX, int targetY) {
        Game.playSound(42);
        // attackBox must already hold the launch point, because its first two entries are read
        // below.
        Sprite thrown = Game.spawn(this.posX, this.posY, 3, anim);
        if (anim == 36) {
            thrown.drawOrder = 10;
        } else {
            thrown.drawOrder = this.drawOrder;
        }

        int x1 = this.attackBox[0];
        int y1 = this.attackBox[1];
        // The shift binds after the sum, so this is the midpoint. With x1 = 1000 and targetX =
        // 3000, arcX = 2000. The arc peak is 12800 above the higher endpoint: with 5000 and 7000,
        // arcY = 5000 - 12800 = -7800.
        int arcX = x1 + targetX >> 1;
        int arcY = y1 <= targetY ? y1 : targetY;
        arcY -= 12800;
        // Projectiles 43, 59 and 61 store screen coordinates, and their draw order depends on whether
        // the shooter is below the player.
        if (anim != 43 && anim != 59 && anim != 61) {
            thrown.attributes[2] = 0;
            thrown.attributes[4] = x1;
            thrown.attributes[5] = y1;
            thrown.attributes[6] = arcX;
            thrown.attributes[7] = arcY;
            thrown.attributes[8] = targetX;
            thrown.attributes[9] = targetY;
        } else {
            if (this.posY > Game.player.posY) {
                thrown.drawOrder = 19;
            } else {
                thrown.drawOrder = 21;
            }

            thrown.attributes[2] = 0;
            thrown.attributes[4] = Game.toScreenX(x1);
            thrown.attributes[5] = Game.toScreenY(y1);
            thrown.attributes[6] = Game.toScreenX(arcX);
            thrown.attributes[7] = Game.toScreenY(arcY);
            thrown.attributes[8] = Game.toScreenX(targetX);
            thrown.attributes[9] = Game.toScreenY(targetY);
        }
    }

    /**
     * Returns true when a sorts after b: first by larger drawOrder, then by larger posY, then by
     * larger posX.
     */
    private static boolean sortsAfter(Sprite a, Sprite b) {
        return a.drawOrder > b.drawOrder || a.drawOrder == b.drawOrder && a.posY > b.posY || a.drawOrder == b.drawOrder && a.posY == b.posY && a.posX > b.posX;
    }

    static void resetDragRect() {
        // The drag rectangle is cleared only if drawWithClip has started one.
        if (redrawRectSet) {
            redrawRect[0] = 0;
            redrawRect[1] = 0;
            redrawRect[2] = 0;
            redrawRect[3] = 0;
            redrawRectSet = false;
        }
    }

    static void clearQueue() {
        for (int i = 0; i < drawQueue.length; ++i) {
            drawQueue[i] = 0;
        }

        drawQueueCount = 0;
    }

    static void resetQueueCount() {
        drawQueueCount = 0;
    }

    public static void enqueue(int index) {
        // The queue holds at most 500 entries. A 501st entry throws ArrayIndexOutOfBoundsException
        // until the count is reset.
        drawQueue[drawQueueCount++] = (short) index;
    }

    // Bubble sort of the queue into drawing order
    static void sortQueue() {
        short[] entries = drawQueue;
        int count = drawQueueCount;

        // The result is in ascending draw order. Equal sprites are never swapped, and the sort
        // stops after a pass with no swaps.
        for (int pass = 0; pass < count - 1; ++pass) {
            boolean sorted = true;

            for (int i = 0; i < count - 1 - pass; ++i) {
                short current = entries[i];
                short next = entries[i + 1];
                if (sortsAfter(Game.objects[current], Game.objects[next])) {
                    entries[i] = next;
                    entries[i + 1] = current;
                    sorted = false;
                }
            }

            if (sorted) {
                return;
            }
        }
    }

    public static void drawQueuedInRange(int minOrder, int maxOrder, int unused) {
        for (int i = 0; i < drawQueueCount; ++i) {
            Sprite sprite = Game.objects[drawQueue[i]];
            // Only sprites with drawOrder in [minDelay, maxDelay) and an animation are drawn. The last
            // parameter is ignored.
            if (sprite.drawOrder >= minOrder && sprite.drawOrder < maxOrder && sprite.animation != null) {
                Controller sheet = sprite.animation.getSheet();
                int frame = sprite.animation.getFrame();
                int offsetX = sheet.getOffsetX(sheet.animStart[sprite.animation.getAnimationId()] + frame);
                int offsetY = sheet.getOffsetY(sheet.animStart[sprite.animation.getAnimationId()] + frame);
                if (sprite.isMirrored()) {
                    offsetX = -offsetX;
                }

                // Flag bit 2 flips the Y offset, just as mirroring flips the X offset.
                if ((sprite.flags & 2) != 0) {
                    offsetY = -offsetY;
                }

                sheet.setPalette(sprite.palette);
                SpriteEffect.render(0, sprite.animation.getSheet(), sprite.animation.getImageIndex(), MathUtil.fromFixed(sprite.posX) + offsetX, MathUtil.fromFixed(sprite.posY) + offsetY, sprite.flags);
            }
        }

    }

    private void drawWithClip() {
        this.updateBounds(4);
        int[] bounds = this.hitBox;
        if (markerBoundsSet) {
            // While markerBoundsSet, bounds grow into the union of all hit boxes seen so far, kept in
            // markerBounds.
            bounds = markerBounds = Game.unionRect(markerBounds, this.hitBox);
        }

        // Draw orders from -100 to -61 add to redrawRect. The first one seeds it, and later ones take the
        // union.
        if (this.drawOrder >= -100 && this.drawOrder < -60) {
            if (!redrawRectSet) {
                redrawRect[0] = bounds[0];
                redrawRect[1] = bounds[1];
                redrawRect[2] = bounds[2];
                redrawRect[3] = bounds[3];
                redrawRectSet = true;
            } else {
                redrawRect = Game.unionRect(redrawRect, bounds);
            }
        }

        for (int i = 0; i < drawQueueCount; ++i) {
            Sprite other = Game.objects[drawQueue[i]];
            // Flag-64 sprites that do not sort before this one are repainted, but only inside the
            // overlap, so they stay on top.
            if ((other.flags & 64) != 0 && !sortsAfter(this, other)) {
                other.updateBounds(4);
                int[] otherBounds = other.hitBox;
                // Clip to the overlap of both boxes
                int left = Game.toScreenX(MathUtil.max(bounds[0], otherBounds[0]));
                int top = Game.toScreenY(MathUtil.max(bounds[1], otherBounds[1]));
                int right = Game.toScreenX(MathUtil.min(bounds[2], otherBounds[2]));
                int bottom = Game.toScreenY(MathUtil.min(bounds[3], otherBounds[3]));
                int width = right - left;
                int height = bottom - top;
                boolean clipped;
                if (width > 0 && height > 0) {
                    MathUtil.graphics.setClip(left, top, width, height);
                    clipped = true;
                } else {
                    clipped = false;
                }

                if (clipped) {
                    other.updateDrawPosition();
                    other.animation.getSheet().setPalette(other.palette);
                    other.animation.setPosition(other.drawX, other.drawY);
                    other.animation.draw();
                    // The clip is reset to the full 240x320 screen after each repaint.
                    MathUtil.setClip(MathUtil.graphics, 0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
                }
            }
        }

    }

    private static Sprite spawnItem(int x, int y, int subtype, int anim) {
        short[] data = new short[9];
        data[0] = 4;
        data[1] = -1;
        // Positions are converted to pixels and narrowed to short.
        data[2] = (short) MathUtil.fromFixed(x);
        data[3] = (short) MathUtil.fromFixed(y);
        data[4] = (short) subtype;
        data[5] = (short) anim;
        data[6] = 0;
        data[7] = 20;
        data[8] = -1;
        return createSprite(4, data);
    }

    private void activateLink(boolean copyPos) {
        // Handle -1 marks the link as cleared once activateById reports success.
        if (this.activateById(this.attributes[2], copyPos)) {
            this.attributes[2] = -1;
        }
    }

    public final void moveWithRider(int newX, int newY, boolean steering) {
        this.posX = newX;
        this.posY = newY;
        if (steering) {
            // Only the first key mask that matches is used, in this order.
            if (Game.isKeyPressed(1028)) {
                this.startAnimation(32, -1);
            } else if (Game.isKeyPressed(2304)) {
                this.startAnimation(31, -1);
            } else if (Game.isKeyPressed(4242)) {
                this.startAnimation(30, -1);
                this.setFacingLeft(true);
            } else if (Game.isKeyPressed(8776)) {
                this.startAnimation(29, -1);
                this.setFacingLeft(false);
            }
        } else {
            int pathNode = this.getAnimationId();
            // Without input, targets 31 and 32 become 34, targets 29 and 30 become 33, and other
            // nodes are kept.
            if (pathNode != 32 && pathNode != 31) {
                if (pathNode == 29 || pathNode == 30) {
                    pathNode = 33;
                }
            } else {
                pathNode = 34;
            }

            this.startAnimation(pathNode, -1);
        }

    }

    /**
     * This dispatches on the action kind looked up from attributes[0], then on the current
     * animation frame. Kinds 29 and 33 break out to the shared switch below; every other kind
     * returns.
     */
    private void updateItem() {
    	switch(Game.itemSheets[this.attributes[0]]) {
        case 3:
			switch(this.animation.getAnimationId()) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				this.engageNearby(50, 3, true);
                if (this.animation.isFinished())
                    this.destroy();
				break;
			case 42:
	  			break;
			case 44: 
				this.startAnimation(42, 1);
				break;
			case 68: 
				if (this.animation.isFinished())
		            this.destroy();
				break;
			case 67:
				// While the animation loops forever, it is restarted to play once.
				if (this.animLoops == -1)
                    this.startAnimation(this.getAnimationId(), 1);
				if (this.animation.isFinished())
					this.startAnimation(68, 1);
			    break;
			case 5:
			case 6:
		           this.engageNearby(20, 1, true);
				break;
			case 11:
				this.engageNearby(50, 6, true);
				if (this.animation.isFinished())
                    this.destroy();
				break;
			case 74:
				if (this.animation.isFinished())
                    this.destroy();
				break;
			case 8:
				this.updateBounds(0);
                  // Equal x edges mean an empty box, so no hit is tested.
                  if (this.collisionBox[0] != this.collisionBox[2])
                  {
                      if (Game.overlaps(this.collisionBox, Game.player.bodyBox))
                      {
                          Game.spawnEffect(this.posX, this.posY, -1, false, false, false, 2);
                          this.destroy();
                      }
                  }
				break;
			case 53:
			case 54:
				if (this.animLoops == -1)
                    this.startAnimation(this.getAnimationId(), 1);
				if (this.animation.isFinished()) {
                    this.activateLink(false);
					this.startAnimation(55, 1);
				}
				break;
			case 55:
				// Zero velocity holds the sprite in place for its last frame.
				this.velX = 0;
				this.velY = 0;
				this.engageNearby(50, 3, false);
				if (this.animation.isFinished()) { 
	                this.destroy();
				}
				break;
			default:
				break;
    		}
    		return;
        case 21:
			switch (this.animation.getAnimationId())
	        {
	            case 0:
		            if(this.isFullyInView(4) && (this.isHitByShot() || this.consumeLockOnHit())) {
		            	this.activateLink(false);
		            }
		            break;
	            default:
	                break;
	        }
    		return;
        case 29: 
            break;
        case 33:
			if(getAnimationId() == 36) {
				updateBounds(0);
				Game.player.updateBounds(0);
				if(!Game.isEmptyRect(this.collisionBox)) {
					if(Game.overlaps(this.collisionBox, Game.player.collisionBox)) {
						this.attack(Game.player, this.damageFor(29), 1, 29);
					}
				}
			}
            break;
        case 37:
			switch (this.animation.getAnimationId())
	        {
				case 10:
				case 1:
				case 8:
					if(animation.isFinished())
						destroy();
					break;
	            case 0:
		            if(this.isFullyInView(4) && (this.isHitByStrike() || this.isHitByShot() || this.consumeLockOnHit())) {
						Game.playSound(29);
	            		this.startAnimation(1, 1);
	            		this.activateLink(false);
	            	}
					break;
	            case 2:
			        if(this.isFullyInView(4) && (this.isHitByStrike() || this.isHitByShot() || this.consumeLockOnHit())) {
	            		this.startAnimation(3, 1);
	            	}
	            	break;
	            case 3:
	            	if(this.animation.isFinished()) 
		            	this.startAnimation(4, -1);
	            	break;
	            case 4:
			        if(this.isFullyInView(4) && (this.isHitByStrike() || this.isHitByShot() || this.consumeLockOnHit())) {
						Game.spawnEffect(this.posX, this.posY, -1, true, true, false, 14);
						this.createEffect(1, 20, 0, this.posX, this.posY, 0, 0);
						Game.flashAt(this.posX, this.posY, 24, 10);
						this.destroy();
	            	}
	            	break;
	            case 5:
			        if(this.isFullyInView(4) && (this.isHitByStrike() || this.isHitByShot() || this.consumeLockOnHit())) {
	            		this.activateLink(false);
						Game.spawnEffect(this.posX, this.posY, -1, true, true, false, 14);
						this.createEffect(1, 20, 0, this.posX, this.posY, 0, 0);
						Game.flashAt(this.posX, this.posY, 24, 10);
						this.destroy();
	            	}
	            	break;
	            case 9:
	            case 6:
	            case 11:
	            	if(!Game.isNight()) {
						// -1280 is 5 << 8: five whole units leftward, applied only outside night.
						this.velX = -1280;
						applyMotion();
					}
	            	updateDrawPosition();
					if(this.drawX < -40) {
						if(!isBoxInView(4))
							destroy();
					}
					// Contact damage applies on frame 6 always, and on 9 and 11 only when the
					// hero's state is not 57.
					if(getAnimationId() == 6 || Game.player.state != 57) {
						updateBounds(0);
						if(!Game.isEmptyRect(this.collisionBox)) {
							if(Game.overlaps(this.collisionBox, Game.player.bodyBox)) {
								this.attack(Game.player, this.damageFor(26), 13, 26);
							}
						}
					}
					if(this.isFullyInView(4) && (this.isHitByStrike() || this.isHitByShot() || this.consumeLockOnHit()))	{
	            		// Frame 6 explodes. Frames 9 and 11 switch to 10, with the cue played only
	            		// from frame 9.
	            		if(getAnimationId() != 9 && getAnimationId() != 11) {
							Game.spawnEffect(this.posX, this.posY, -1, true, true, false, 14);
							this.createEffect(1, 20, 0, this.posX, this.posY, 0, 0);                              
							Game.flashAt(this.posX, this.posY, 24, 10);
							this.destroy();		            		
	            		} else {
							if(getAnimationId() != 11) {
								Game.playSound(29);
							}
			            	this.startAnimation(10, 1);
	            		}
	            		this.activateLink(true);
	            	}

					break;
	            case 7:
		            if(this.isFullyInView(4) && (this.isHitByStrike() || this.isHitByShot() || this.consumeLockOnHit())) {
						Game.playSound(29);
	            		this.startAnimation(8, 1);
	            		this.activateLink(false);
	            	}
					break;
	            default:
	                break;
	        }
    		return;
        case 38:
			switch (this.animation.getAnimationId())
	        {
		        case 44: 
		        case 46: 
		        case 48: 
		            if(this.isFullyInView(4) && (this.isHitByStrike() || this.isHitByShot() || this.consumeLockOnHit())) {
						Game.playSound(29);
			            this.startAnimation(this.getAnimationId()+1, 1);
	            		this.activateLink(false);
		            }
		            break;
		        case 45: 
		        case 47: 
		        case 49:
		            if(this.animation.isFinished()) {
		            	this.startAnimation(this.getAnimationId() + 1, 1);
		            }
		        	break;
	            case 12:
		           // A velX of 0 marks a sprite not yet launched, so the random diagonal is picked
		           // once. setFacingLeft(true) records a leftward launch.
		           if (this.velX == 0)
		            {
		                int i = MathUtil.random(0, 100);
		                i = i < 50 ? GameConfig.deg315 : GameConfig.deg225;
		                this.velX = MathUtil.cos(i) * 10;
		                this.velY = MathUtil.sin(i) * 10;
		                if (this.velX < 0) {
		                    this.setFacingLeft(true);
		                }
		                 }
		                this.applyMotion();
		                if(!this.isBoxInView(4)) {
		                    this.destroy();
		                }
	        			break;
	            case 5:
	            	// The sprite switches to the launch frame once the hero is within 60.
	            	if(Game.distance(this, Game.player) <= 60) {
	            		this.startAnimation(12, -1);
	            	}
		        	break;
	            case 37:
	            	updateBounds(0);
		           if (!Game.isEmptyRect(this.collisionBox))
		                {
		                    for (int i = 0; i < Game.actorCount; i++)
		                    {
		                    	 Sprite other = Game.actors[i];
		                        // Only linked type 30 and 31 sprites from other groups are hit.
		                        // Each is turned away from this sprite, selected when this sprite
		                        // is at or left of it.
		                        if (this.groupId != other.groupId)
		                        {
		                            if (other.type == 30 || other.type == 31)
		                            {
		                                if (other.linkedActor == null) {
		                                } else {
		                                    other.updateBounds(0);
		                                    if (!Game.isEmptyRect(other.collisionBox) && Game.overlaps(this.collisionBox, other.collisionBox)) {
		                                        if (this.posX > other.posX) {
		                                            other.setFacingLeft(false);
		                                        } else {
		                                            other.setFacingLeft(true);
		                                        }
		                                        if (other.type == 30)
		                                        {
		                                            other.attributes[1] = 0;
		                                            other.setSoldierState(20);
		                                        }
		                                        else {
		                                            other.attributes[1] = 0;
		                                            other.setSentryState(14);
		                                        }
		                                    }
		                                }
		                            }
		                        }
		                    }
		                    // A hero in state 60 inside the box takes 9999, the same value as the
		                    // frame 26 hit.
		                    if (Game.player.state == 60) {
		                    	Game.player.updateBounds(0);
			                    if (Game.overlaps(this.collisionBox, Game.player.collisionBox)) {
									Game.player.takeHit(this, 9999, 13);
			                    }
		                    }
		                }
	        			break;
	            case 43:
				   if (this.animation.isFinished()) 
			            this.destroy();
	        	break;
	            case 26:
					updateBounds(0);
		                if (Game.isEmptyRect(this.collisionBox)) {
		                } else if (Game.player.state == 57) {
		                    Game.player.updateBounds(1);
		                    if (Game.overlaps(this.collisionBox, Game.player.bodyBox)) {
								Game.player.takeHit(this, 9999, 0);
		                        this.startAnimation(43, 1);
		                    }
		                } 
		        	break;
	            default:
	            	break;
 	        }
    		return;
        case 41:
			switch (this.animation.getAnimationId())
	        {
	            case 0:
	            	if(this.animLoops == -1)
	            		this.startAnimation(this.getAnimationId(), 1);
	            	if(this.getAnimationFrame() == 13) {
	            		Game.setWeather(0, 3, 10);
	            		Game.addScore(300);
	            		Game.playSound(28);
	            	}
	            	if(this.animation.isFinished())
	            		this.startAnimation(1, 1);
	            	else {
	            		updateBounds(0);
	            		if(!Game.isEmptyRect(this.collisionBox)) {
	            			if(Game.overlaps(this.collisionBox, Game.player.bodyBox)) {
	            				this.attack(Game.player, damageFor(25), 13, 25);
	            			}
	            		}
	            	}
	        		break;
	            case 1:
	            	if (this.animation.isFinished())
	            		this.destroy();
	            	break;
        		// Frames 47 and 48 wait for hero contact. 49 and 50 return to them with -1 when
        		// finished, so each pair repeats.
        		case 47:
		        	if(Game.overlaps(this.hitBox, Game.player.bodyBox))
		        		this.startAnimation(49, 1);
		        	break;
				case 48:
		        	if(Game.overlaps(this.hitBox, Game.player.bodyBox))
		        		this.startAnimation(50, 1);
		        	break;
				case 49:
					if (this.animation.isFinished())
			            this.startAnimation(47, -1);
					break;
				case 50:
					if (this.animation.isFinished())
						this.startAnimation(48, -1);
					break;
				case 55:
				case 57:
				case 59:
				case 53:
					if(this.isFullyInView(4) ) {
						// A strike picks 63 at night and 62 otherwise. Without one, a
						// shot or a consumed lock-on hit advances to the next frame and tosses a pickup
						// to the player.
						if(this.isHitByStrike())
						{
							if (Game.isNight()) {
								this.startAnimation(63, 1);
							} else {
								this.startAnimation(62, 1);
							}
							this.activateLink(false);
						} else if (this.isHitByShot() || this.consumeLockOnHit())
						{
							this.startAnimation(this.getAnimationId()+1, 1);
							this.tossPickupAtPlayer(false);
						}
					}
					break;
				case 54:
				case 56:
				case 58:
				case 60:
					if (this.animation.isFinished())
			            this.startAnimation(this.getAnimationId()+1, -1);
					break;
	        	default:
		        	break;
	        	}
    		return;
        default:
        	return;
    	}
    	
    	// frame handling shared by action kinds 29 and 33
    	switch(this.animation.getAnimationId()) {
    	case 10:
    		if(this.animation.isFinished())
    			this.startAnimation(12, -1);
    		break;
    	case 55:
			if(this.isFullyInView(4) && (this.isHitByStrike() || this.isHitByShot() || this.consumeLockOnHit())) {
				this.startAnimation(56, 1);
				this.activateLink(false);
			}
			break;
    	case 56:
    	case 58:
			if (this.animation.isFinished())
                this.destroy();
			break;
    	case 57:
			if(this.isFullyInView(4) && (this.isHitByStrike() || this.isHitByShot() || this.consumeLockOnHit())) {
				this.startAnimation(58, 1);
				this.activateLink(false);
			}
			break;
    	default:
    		break;
    	}
    }

    
    private void resetPosition() {
        int i = SpriteEffect.layerWidth(4);
        int shift = SpriteEffect.getScrollX(4);
        // i must be nonzero or the modulo throws. With non-negative attributes[3] and shift, the
        // offset stays in 0..i-1 before the shift into 8-bit fixed point. Example: i=5,
        // shift=7%5=2 and attributes[3]=1 give (1-2+5)%5=4.
        shift %= i;
        this.posX = Game.cameraX;
        this.posX += (this.attributes[3] - shift + i) % i;
        this.posX <<= 8;
    }

    private void collectPathCells() {
        if (this.pathStart == null) {
            return;
        }
        if (this.pathCells == null) {
            this.pathCells = new int[10][2];
        }
        // -1 in column 0 marks an empty slot. State 4 treats only non-negative x values as free
        // cells, so a node with a negative fixedX is never handed out.
        for(int i = 0; i < 10; ++i) {
            this.pathCells[i][0] = -1;
        }

        this.path = this.pathStart;
        int startId = this.path.nodeId;
        int index = 0;
        // follow the chain until it ends, loops back to its start or fills the buffer
        do {
            this.pathCells[index][0] = this.path.fixedX;
            this.pathCells[index][1] = this.path.fixedY;
            this.path = findPathNode(this.path.nextNodeId);
        } while(this.path != null && startId != this.path.nodeId && ++index < 10);

        // After this, path is always null. A node reached by looping back or by filling all ten
        // slots is cleared first.
        if (this.path != null) {
            this.path.clearChain();
            this.path = null;
        }
    }

    private static void activateAtViewEdge(Sprite sprite) {
        // Only actors held with bit 16 move. Selected ones go to Game.viewBounds[2], others to
        // Game.viewBounds[0]. The bit stays set for the caller to clear.
        if((sprite.flags&16) != 0) {
         sprite.activate();
        
        if (sprite.isFacingLeft()) {
                sprite.posX = Game.viewBounds[2];
            } else {
            sprite.posX = Game.viewBounds[0];
        }
        }
    }

    private void updatePhase() {
        switch(this.state) {
            case 0: {
                this.companion = null;
                this.attributes[3] = 0;
                // Only mode 3 survives initialisation; any other mode starts at 0.
                if(this.attributes[5] != 3) {
                    this.attributes[5] = 0;
                }

                if(this.attributes[5] == 3) {
                    Player.pendingReset = false;
                }

                this.state = 1;
                if(this.attributes[4] >= 0) {
                    this.companion = Game.findSprite(this.attributes[4]);
                }

                // Mode 2 applies when the attacker is type 100 with attributes[0] of 6. It records
                // the current countdownMs in attributes[6] as the baseline for the stage thresholds
                // in state 1.
                if(this.companion != null && this.companion.type == 100 && this.companion.attributes[0] == 6) {
                    if(this.attributes[5] != 3) {
                        this.attributes[5] = 2;
                    }

                    this.attributes[6] = countdownMs;
                }

                if(this.attributes[10] == 1) {
                    // Game.viewBounds is in 8-bit fixed point; shifting by 8 stores whole units.
                    Game.cameraBounds[0] = Game.viewBounds[0] >> 8;
                    Game.cameraBounds[2] = Game.viewBounds[0] >> 8;
                    Player.worldLimits[0] = Game.viewBounds[0] >> 8;
                    Player.worldLimits[2] = Game.viewBounds[2] >> 8;
                }
                if(this.attributes[0x0D] > 0) { //find starting path node
                	pathStart = Sprite.findPathNode(this.attributes[0x0D]);
                	collectPathCells();
                }
                break;
            }

            case 1: {
                // Stage logic runs only while the hero's collision box overlaps this trigger's hit
                // box.
                if(!Game.overlaps(Game.player.collisionBox, this.hitBox)) {
                } else {
                    int matched = 0;
                    int i;
	                Sprite actor;
                     for(i = 0; i < Game.actorCount; ++i) {
                        actor = Game.actors[i];
                        if(actor.type == 30 || actor.type == 31) {
	                        if(Sprite.isDead(actor)) continue;
                        } else {
                             continue;
                        }

                        // Type 30 keeps group and stage in attributes[8] and [9]; type 31 keeps
                        // them in [7] and [8].
                        if(actor.type == 30) {
                             if(actor.attributes[8] != this.groupId) continue;
	                             if(actor.attributes[9] != this.attributes[3]) continue;
		                            Sprite.activateAtViewEdge(actor);
                         } else if(actor.type == 31) {
                                if(actor.attributes[7] != this.groupId) {
                                    continue;
                                } else if(actor.attributes[8] != this.attributes[3]) {
                                    continue;
                                } else {
                                    Sprite.activateAtViewEdge(actor);
                                }
                            }

	                        if(this.attributes[5] == 3) {
	                            if(this.companion == null || countdownMs <= 0) {
	                                if(this.companion == null) {
	                                } else {
	                                    this.companion.destroy();
	                                    this.companion = null;
	                                }
	                            }
	                        }
	                        // -17 is ~16, so this clears the hold bit after activateAtViewEdge has used
	                        // it.
	                        if((actor.flags&16) != 0) actor.flags &= -17;
                        matched = 1;
                    }

                    // Mode 0 advances a stage only when no matching live actor remains. If
                    // attributes[11] is positive, attributes[12] accumulates MathUtil.frameDelta as a delay
                    // first.
                    if(this.attributes[5] == 0) {
                        if(matched == 0) {
                            if(this.attributes[0x0B] > 0) {
                                this.attributes[12] += MathUtil.frameDelta;
                                if(this.attributes[12] >= this.attributes[0x0B]) {
                                    this.attributes[3] = this.attributes[3] + 1;
                                    this.attributes[12] = 0;
                                    this.collectPathCells();
                                }
                            } else {
                                ++this.attributes[3];
                                this.collectPathCells();
                            }
                        }
                    } else {
                        if(this.attributes[5] == 2) {
                            if(this.companion == null) {
                            } else {
                                // Each stage's threshold is a share of the starting total. With
                                // attributes[6]=60 and attributes[0]=3 it is 40 at stage 0, 20 at
                                // stage 1 and 0 at stage 2. A stage advances once countdownMs falls
                                // to that value. attributes[0] must not be zero here.
                                i = this.attributes[6] * (this.attributes[0] - this.attributes[3]-1) / this.attributes[0];
                                if(countdownMs <= i) {
                                    ++this.attributes[3];
                                    this.collectPathCells();
                                }
                            }
                        } else {
                            // Mode 3 ends as soon as no matching actor remains.
                            if(this.attributes[5] == 3 && matched == 0) {
                                this.state = 2;
                            }
                        }
                    }

                    // The trigger also ends once the stage counter reaches the stage count in
                    // attributes[0].
                    if(this.attributes[3] >= this.attributes[0]) {
                        this.state = 2;
                    }
                }

                break;
            }

            case 2: {
                // This undoes the field and player bounds set in state 0 when attributes[10] is 1.
                if(this.attributes[10] == 1) {
                    Game.releaseCameraLock(Game.cameraBounds);
                    Player.resetWorldLimits();
                }
                this.pathCells = null;
                this.destroy();
                break;
            }

            case 3: {
                this.state = 4;
                // attributes[8] marks whether the group has engaged yet. The first engagement in
                // state 4 starts the countdown at 120.
                this.attributes[8] = 0;
                this.attributes[9] = 1;
                break;
            }

            case 4: {
                if(Game.overlaps(Game.player.collisionBox, this.hitBox)) {
                	int released = 0;
                	this.attributes[9] = 1;
                	int noneFound = 1;
	                Sprite actor;
                     for(int i = 0; i < Game.actorCount; ++i) {
                         actor = Game.actors[i];
                        if(actor.type == 1) {
                        	if(actor.attributes[14] != this.groupId || actor.attributes[9] <= 0) {
                        		continue;
                        	}
                        	// move the actor onto a random path cell that is still free
                        	if(this.pathStart != null && this.pathCells != null && !actor.isLocked()
                        			&& (actor.posX == actor.attributes[3] || actor.posY == actor.attributes[4])) {
                        		boolean anyFree = false;
                        		for(int cell = 0; cell < this.pathCells.length; ++cell) {
                        			if(this.pathCells[cell][0] >= 0) {
                        				anyFree = true;
                        				break;
                        			}
                        		}
                        		if(anyFree) {
                        			int cell;
                        			// This loop ends because anyFree guarantees at least one
                        			// non-negative slot. Each chosen slot is set to -1, so no two
                        			// actors get the same cell. MathUtil.random must return an index
                        			// below pathCells.length.
                        			do {
                        				cell = MathUtil.random(0, this.pathCells.length);
                        			} while(this.pathCells[cell][0] < 0);
                        			actor.posX = this.pathCells[cell][0];
                        			actor.posY = this.pathCells[cell][1];
                        			this.pathCells[cell][0] = -1;
                        			actor.turnToward(Game.player.posX, Game.player.posY);
                        		}
                        	}
                            noneFound = 0;
                        	// attributes[7] picks the release side: 0 handles only actors at or
                        	// right of the hero, 1 only those at or left. Skipped actors still
                        	// count as found.
                        	if(this.attributes[7] == 0) {
	                            if(actor.posX < Game.player.posX) {
	                            	continue;
	                            }
		                        actor.flags |= 4;
	                            if((actor.flags&16) != 0) {
	                                // 10 << 10 equals 40 << 8, so a held actor waits 40 whole
	                                // units past the right edge, in the 8-bit fixed-point scale
	                                // used by posX.
	                                actor.posX = Game.viewBounds[2]+(10 << 10);
	                            }
	                        } else if(this.attributes[7] == 1) {
                        		if(actor.posX > Game.player.posX) {
                        			continue;
	                            }
		                        actor.flags |= 4;
	                            if((actor.flags&16) != 0) {
	                                // The same 40-unit offset applies past the left edge.
	                                actor.posX = Game.viewBounds[0]-(10 << 10);
	                            }
	                        }
                        	if(this.attributes[8] == 0) {
                                this.attributes[6] = 120;
                            }

	                        this.attributes[8] = 1;
	                        if((actor.flags&32) != 0) {
	                            actor.flags &= -33;
	                        }
	                        // An actor already inside the view without bit 16, or one released
	                        // earlier, sets attributes[9] to 0, which blocks the reload below.
	                        // Otherwise, once the countdown is at zero, at most six held actors
	                        // are released per tick and the rest stay held with bit 16.
	                        if(Game.overlaps(actor.hitBox, Game.viewBounds) && (actor.flags&16) == 0 || actor.attributes[34] == 1) {
	                            this.attributes[9] = 0;
	                        } else if(this.attributes[6] <= 0 && released < 6) {
	                            ++released;
	                            if((actor.flags&16) != 0) {
	                            	actor.flags &= -17;
	                            }
	                            actor.attributes[34] = 1;
	                            actor.flags |= 4;
	                        } else {
	                        	actor.flags |= 16;
	                        }
                        }
                    }
                    // With no matching actor the trigger ends, and the frame update below is
                    // skipped.
                    if(noneFound != 0) {
                        this.state = 2;
                        return;
                    }

                    // The countdown is reloaded only for an engaged group with no matching actor
                    // visible or released.
                    if(this.attributes[9] == 1 && this.attributes[8] == 1 && this.attributes[6] <= 0) { 
                        this.attributes[6] = 120;
                    }

                    if(this.attributes[6] > 0) {
                        this.attributes[6] -= 2;
                    }
                    
                    // Hero movement adjusts the countdown after the fixed decrement of 2. Moving
                    // away from the release side adds 2, cancelling it. Moving toward that side
                    // takes one more, a net drop of 3 per tick.
                    if(this.attributes[8] == 1) {
                    	if(this.attributes[7] == 0) {
	                    if(Game.player.velX < 0) {
		                    this.attributes[6] += 2;
	                        } else if (Game.player.velX > 0){
	                            --this.attributes[6];
	                        }
	                    } else if (this.attributes[7] == 1) {
	                    	if(Game.player.velX > 0) {
		                    this.attributes[6] += 2;
		                } else if(Game.player.velX < 0) {
		                    --this.attributes[6];
		                }
		            }
                    }
                    // This keeps the countdown in 0..120; the decrement can take 1 down to -1.
                    if(this.attributes[6] < 0) { 
                        this.attributes[6] = 0;
                    } else if(this.attributes[6] > 120) {
                        this.attributes[6] = 120;
                    }
                    // This maps the 0..120 countdown to three frames: 0-39 gives 79, 40-79 gives
                    // 80 and 80-119 gives 81. Exactly 120 would give stage 3, hence the clamp.
                    int stage = this.attributes[6]/40;
                    if(stage > 2) {
                        stage = 2;
                    }
                    this.startAnimation(stage+79, -1);
                }
                break;
            }
        	default:
        		break;
        }
    }

    
    /**
     * This is true only for attributes[0] equal to 10 or 11.
     */
    public final boolean isSpecialKind() {
        if(this.attributes[0] != 10 && this.attributes[0] != 11) {
            return false;
        }

        return true;
    }

	/**
	 * companion is reused as this sprite's prompt overlay. It is created once, then only retargeted
	 * and moved. Returns false for a negative animation id or when creation fails.
	 */
	final boolean placeOverlay(int animId, int x, int y) {
		if (animId < 0)
			return false;

		if (this.companion == null) {
			short[] spawnData;
			(spawnData = new short[15])[0] = 9;
			spawnData[1] = -1;
			spawnData[2] = (short) x;
			spawnData[3] = (short) y;
			spawnData[4] = (short) animId;
			spawnData[7] = 50;
			spawnData[8] = 50;
			spawnData[9] = 0;
			spawnData[10] = 0;
			spawnData[11] = 0;
			spawnData[5] = 0;
			spawnData[6] = 100;
			spawnData[13] = 0;
			spawnData[14] = 0;
			Sprite prompt;
			int made;
			if ((prompt = createSprite(9, spawnData)) != null) {
				this.companion = prompt;
				// Behaviour 3 is a no-op in updateSignZone, so the overlay never hides or destroys
				// itself.
				this.companion.attributes[7] = 3;
				made = 1;
			} else {
				made = 0;
			}
			if (made != 0)
				return true;
		} else if (this.companion != null) {
			this.companion.startAnimation(animId, -1);
			this.companion.posX = x;
			this.companion.posY = y;
			return true;
		}
		return false;
	}

	/**
	 * showOverlay and hideOverlay are exact inverses over flags 0x10, 8 and 4.
	 */
	final void showOverlay() {
		if (this.companion != null) {
			this.companion.flags &= ~0x10;
			this.companion.flags |= 8;
			this.companion.flags |= 4;
		}
	}

	final void hideOverlay() {
		if (this.companion != null) {
			this.companion.flags |= 0x10;
			this.companion.flags &= ~8;
			this.companion.flags &= ~4;
		}
	}

	final void spawnOverlay(int animId) {
		if (placeOverlay(animId, this.posX + this.velX, hitBox[1]))
			showOverlay();
	}

	private void updateSignZone() {
		switch (this.attributes[7]) {
			case 0:
				// attributes[3] records that the player has touched the sprite. After the player
				// leaves, attributes[4] == 1 destroys it; otherwise it is only hidden.
				if (Game.overlaps(Game.player.bodyBox, this.hitBox)) {
					this.flags &= ~0x10;
					this.attributes[3] = 1;
				} else if (this.attributes[3] == 1) {
					if (this.attributes[4] == 1) {
						destroy();
						this.effect = null;
					} else {
						this.flags |= 0x10;
						this.effect = null;
					}
				}
				break;
			case 1:
				if (Game.overlaps(Game.player.bodyBox, this.hitBox)) {
					// Flag 0x20 freezes visibility. Otherwise the sprite shows only while the
					// player's own overlay is absent or hidden.
					if ((this.flags & 0x20) == 0)
						if (Game.player.companion == null || (Game.player.companion.flags & 0x10) != 0) {
							this.flags &= ~0x10;
						} else {
							this.flags |= 0x10;
						}
					this.attributes[3] = 1;
				} else if (this.attributes[3] == 1 && this.attributes[4] == 1) {
					destroy();
					this.effect = null;
				}
				break;
			case 2:
			case 5:
				if (Game.overlaps(Game.player.bodyBox, this.hitBox)) {
					this.flags &= ~0x10;
					this.attributes[3] = 1;
				} else if (this.attributes[3] == 1) {
					if (this.attributes[4] == 1) {
						destroy();
						this.effect = null;
					} else {
						this.flags |= 0x10;
						this.effect = null;
					}
				}
				break;
			case 4:
				if (Game.isBeyond(this.hitBox, Game.viewBounds))
					destroy();
				break;
			case 3:
				break;
		}
	}

	public static Sprite createPickup(int x, int y, int itemCode) {
		short[] spawnData;
		(spawnData = new short[9])[0] = 15;
		spawnData[1] = -1;
		spawnData[2] = (short) MathUtil.fromFixed(x);
		spawnData[3] = (short) MathUtil.fromFixed(y);
		spawnData[4] = (short) itemCode;
		spawnData[7] = 1;
		spawnData[8] = -1;
		spawnData[5] = 0;
		spawnData[6] = 20;
		return createSprite(15, spawnData);
	}

	private void tossPickupAtPlayer(boolean screenSpace) {
		int itemCode = Game.random(0, 2);
		Sprite pickup;
		(pickup = createPickup(this.posX, this.posY, itemCode)).state = 2;
		pickup.drawOrder = 100;
		// attributes[3] selects screen coordinates (1) or whole-pixel world coordinates (0) for
		// the whole arc. updatePickup state 2 reads it back the same way.
		pickup.attributes[3] = screenSpace ? 1 : 0;
		if (screenSpace) {
			pickup.attributes[4] = Game.toScreenX(getCenterXAt(0));
			pickup.attributes[5] = Game.toScreenY(getCenterYAt(0));
			pickup.attributes[8] = Game.toScreenX((this.posX + Game.player.posX) / 2);
			// The arc control point sits midway between shooter and player horizontally and 70
			// units above whichever of the two is higher.
			pickup.attributes[9] = Game.toScreenY(((this.posY < Game.player.posY) ? this.posY : Game.player.posY)) - 70;
			pickup.attributes[6] = Game.toScreenX(Game.player.posX);
			pickup.attributes[7] = Game.toScreenY(Game.player.posY);
		} else {
			pickup.attributes[4] = MathUtil.fromFixed(getCenterXAt(0));
			pickup.attributes[5] = MathUtil.fromFixed(getCenterYAt(0));
			pickup.attributes[8] = MathUtil.fromFixed((this.posX + Game.player.posX) / 2);
			pickup.attributes[9] = MathUtil.fromFixed(((this.posY < Game.player.posY) ? this.posY : Game.player.posY)) - 70;
			pickup.attributes[6] = MathUtil.fromFixed(Game.player.posX);
			pickup.attributes[7] = MathUtil.fromFixed(Game.player.posY);
		}
	}

	private void setFlyOffTarget(int itemCode) {
		switch (itemCode) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 10:
				setFlyOffArc(40, 48);
				break;
			case 7:
			case 9:
			case 13:
			case 15:
			case 16:
				setFlyOffArc(185, 60);
				break;
		}
	}

	public static void applyItemEffect(int itemCode) {
		switch (itemCode) {
			case 0:
				Game.score += 10;
				Game.killCounts[2]++;
				Game.playSound(40);
				break;
			case 1:
				Game.score += 50;
				Game.killCounts[2]++;
				Game.playSound(40);
				break;
			case 2:
				Game.score += 100;
				Game.killCounts[2]++;
				Game.playSound(40);
				break;
			case 3:
				// Heals a share of max health attributes[1]; integer division truncates. With a
				// max of 150, item 3 adds 30. The result is clamped to the max after the switch.
				Game.player.attributes[2] += Game.player.attributes[1] * 20 / 100;
				Game.playSound(39);
				break;
			case 4:
				Game.player.attributes[2] += Game.player.attributes[1] * 30 / 100;
				Game.playSound(39);
				break;
			case 5:
				Game.player.attributes[2] += Game.player.attributes[1] * 40 / 100;
				Game.playSound(39);
				break;
			case 6:
				Game.player.attributes[2] += Game.player.attributes[1] * 80 / 100;
				Game.playSound(39);
				break;
			case 10:
				Game.player.attributes[2] += Game.player.attributes[1] * 100 / 100;
				Game.playSound(39);
				break;
			case 7:
				Game.player.setWeapon(2);
				break;
			case 9:
				Game.player.setWeapon(1);
				Game.playSound(41);
				break;
			case 15:
				Game.player.setWeapon(5);
				break;
			case 16:
				Game.player.setWeapon(4);
				break;
			case 13:
				Game.player.setWeapon(3);
				break;
			case 14:
				Game.playSound(41);
				break;
		}
		if (Game.player.attributes[2] > Game.player.attributes[1])
			Game.player.attributes[2] = Game.player.attributes[1];
	}

	/**
	 * toItemCode and fromItemCode are inverse mappings between slot kinds 2..5 and item codes. Any
	 * other value gives -1.
	 */
	public static int toItemCode(int kind) {
		if (kind == 2)
			return 7;
		if (kind == 3)
			return 13;
		if (kind == 4)
			return 16;
		if (kind == 5)
			return 15;
		return -1;
	}

	public static int fromItemCode(int itemCode) {
		if (itemCode == 7)
			return 2;
		if (itemCode == 13)
			return 3;
		if (itemCode == 16)
			return 4;
		if (itemCode == 15)
			return 5;
		return -1;
	}

	private void updatePickup() {
		switch (this.state) {
			case 0:
				updateBounds(0);
				int[] targetBuf = Game.player.bodyBox;
				if (Game.player.isHookLineOut() && this.groupId == -1)
					targetBuf = Game.player.hitBox;

				if (Game.overlaps(this.collisionBox, targetBuf) && Game.player.state != 20 && Game.player.state != 21) {
					// fromItemCode returns -1 for every plain item, so this branch takes instant
					// pickups. Slot items (7, 13, 15, 16) need a key press, except 16, which is
					// taken on contact.
					if (fromItemCode(this.attributes[0]) <= 0) {
						applyItemEffect(this.attributes[0]);
						setFlyOffTarget(this.attributes[0]);
						this.state = 1;
						this.drawOrder = 100;
					} else {
						// A slot item cannot be taken while the player's attributes[11] is
						// positive.
						if (Game.player.attributes[11] > 0)
							break;
						if ((Game.isKeyDown(16416) || this.attributes[0] == 16) && Game.player.state != 85) {
							int itemCode = this.attributes[0];

							if (fromItemCode(itemCode) >= 0)
								switch (itemCode) {
									case 7:
										Game.player.pickUpWeapon(this, 2);
										Game.playSound(41);
										break;
									case 15:
										Game.player.pickUpWeapon(this, 5);
										Game.playSound(41);
										break;

									case 16:
										Game.player.pickUpWeapon(this, 4);
										Game.playSound(41);
										break;
									case 13:
										Game.player.pickUpWeapon(this, 3);
										Game.playSound(41);
										break;
								}
							setFlyOffTarget(this.attributes[0]);
							this.state = 1;
							this.drawOrder = 100;
							// The key is consumed so the same press cannot also collect a second
							// item this frame.
							Game.clearKey(16416);
							Game.player.setState(85);
							hideOverlay();
						} else if (placeOverlay(15, Game.player.posX, Game.player.posY)) {
							showOverlay();
						}
					}
				} else {
					hideOverlay();
				}
				// With attributes[1] == 1 the item expires: attributes[2] counts down each tick,
				// and at 0 the item moves to state 3 and is destroyed on the next update.
				if (this.attributes[1] == 1 && --this.attributes[2] <= 0) {
					this.state = 3;
					break;
				}
				break;

			case 3:
				destroy();
				break;

			case 2:
				this.attributes[10]++;
				MathUtil.bezier(this.attributes[4], this.attributes[5], this.attributes[8], this.attributes[9],
						this.attributes[6], this.attributes[7], this.attributes[10] * MathUtil.unit / 8);
				if (this.attributes[3] == 1) {
					this.drawX = MathUtil.resultX;
					this.drawY = MathUtil.resultY;
					moveToDrawPosition();
				} else {
					this.posX = MathUtil.toFixed(MathUtil.resultX);
					this.posY = MathUtil.toFixed(MathUtil.resultY);
				}

				// An 8-step throw arc. When it ends the sprite becomes collectable (state 0) with
				// a draw order of 20.
				if (this.attributes[10] >= 8) {
					this.state = 0;
					this.drawOrder = 20;
					this.attributes[10] = 0;
				}
				break;

			case 1:
				// The link is made only on the first frame of the fly-off. After 8 steps the
				// sprite goes to state 3.
				if (this.attributes[10] == 0)
					activateById(this.attributes[13], false);
				this.attributes[10]++;
				MathUtil.bezier(this.drawX, this.drawY, this.attributes[8], this.attributes[9], this.attributes[6],
						this.attributes[7], this.attributes[10] * MathUtil.unit / 8);
				this.drawX = MathUtil.resultX;
				this.drawY = MathUtil.resultY;
				moveToDrawPosition();
				if (this.attributes[10] >= 8) {
					this.state = 3;
					break;
				}
				break;
		}
	}

	private void setFlyOffArc(int endX, int endY) {
		this.attributes[6] = endX;
		this.attributes[7] = endY;
		// Control point at one quarter of the x span and three quarters of the y span. With endX
		// 40 and drawX 120 it is (40+120)/4 = 40; with endY 48 and drawY 100 it is 148*3/4 =
		// 111.
		this.attributes[8] = (this.attributes[6] + this.drawX) / 4;
		this.attributes[9] = (this.attributes[7] + this.drawY) * 3 / 4;
	}

	public final boolean isLobbed() {
		if (this.attributes[0] == 22 || this.attributes[0] == 23)
			return true;
		return false;
	}

	public final boolean isSpecialReady() {
		if (isLobbed() && this.effect.getFrame() == 10)
			return true;
		return false;
	}

	private void drawBossTrail(Graphics graphics, int x, int y, int kind) {
		if (this.effect != null) {
			Controller ctrl = this.effect.getSheet();
			if (kind == 0 || kind == 1 || kind == 34 || kind == 2 || kind == 3 || kind == 8 || kind == 9
					|| kind == -1) {
				// For these kinds a heading strictly between 90° and 270° points left, so the
				// effect is flipped horizontally.
				if (this.attributes[14] > GameConfig.deg90 && this.attributes[14] < GameConfig.deg270) {
					this.effect.transform |= 0x1;
				} else {
					this.effect.transform &= ~0x1;
				}
				this.effect.setPosition(this.drawX, this.drawY);
				this.effect.update();
			} else {
				int stepX = -2 * MathUtil.cos(this.attributes[14]);
				int stepY = -2 * MathUtil.sin(this.attributes[14]);
				int curX = x;
				int curY = y;

				// Within this angle band the ghost count shrinks by 2 per call, with a floor of 2.
				if (this.attributes[14] > GameConfig.deg60 && this.attributes[14] < GameConfig.deg120)
					this.attributes[18] -= 2;
				if (this.attributes[18] < 2)
					this.attributes[18] = 2;
				// Fading copies behind the head, then the head at full opacity
				for (int step = 0; step < this.attributes[18]; step++) {
					// Ghost alpha falls off linearly from 128. With attributes[18] = 4 the copies
					// get 128, 96, 64 and 32, each 2 units further back along the heading.
					ctrl.setAlpha(0, 128 * (this.attributes[18] - step) / this.attributes[18]);
					curX += stepX;
					curY += stepY;
					ctrl.drawFrame(graphics, 2, 0, Game.toScreenX(curX), Game.toScreenY(curY), 0);
				}
				ctrl.setAlpha(0, 255);
				ctrl.drawFrame(graphics, 3, 0, Game.toScreenX(x), Game.toScreenY(y), 0);
			}
		}
	}

	private void updateThrownObject() {
		switch (this.attributes[1]) {
			case 17:
			case 32:
			case 36:
			case 16:
				// Clearing and then re-setting the same node makes the current path restart.
				if (this.animLoops == 1) {
					int node = getAnimationId();
					startAnimation(-1, -1);
					startAnimation(node, -1);
				}
				// The check comes before the increment, so the arc is drawn for t = 0..8 (nine
				// ticks). After that the sprite switches to its paired follow-up kind.
				if (this.attributes[2] > 8) {
					if (this.attributes[1] == 17) {
						this.attributes[1] = 19;
						startAnimation(19, 1);
						break;
					}
					if (this.attributes[1] == 16) {
						this.attributes[1] = 18;
						startAnimation(18, 1);
						break;
					}
					if (this.attributes[1] == 32) {
						this.attributes[1] = 33;
						startAnimation(33, 1);
						break;
					}

					if (this.attributes[1] == 36) {
						this.attributes[1] = 37;
						startAnimation(37, 1);
					}
					break;
				}
				MathUtil.bezier(Game.toScreenX(this.attributes[4]), Game.toScreenY(this.attributes[5]),
						Game.toScreenX(this.attributes[6]), Game.toScreenY(this.attributes[7]),
						Game.toScreenX(this.attributes[8]), Game.toScreenY(this.attributes[9]),
						this.attributes[2] * MathUtil.unit / 8);
				this.drawX = MathUtil.resultX;
				this.drawY = MathUtil.resultY;
				moveToDrawPosition();
				this.attributes[2]++;
				break;

			case 18:
			case 19:
				if (this.animation.isFinished()) {
					Game.spawnEffect(this.posX, this.posY, -1, false, false, false, 15);
					destroy();
					hideOverlay();
					break;
				}
				if (Game.overlaps(Game.player.bodyBox, this.hitBox) && Game.player.target == null
						&& Game.player.linkedActor == null) {
					if (placeOverlay(84, Game.player.posX, Game.player.posY))
						showOverlay();
					if (Game.isKeyPressed(524288)) {
						Game.player.setState(42);
						destroy();
						hideOverlay();
						break;
					}
				}
				break;

			case 37:
				if (this.animation.isFinished()) {
					Game.spawnEffect(this.posX, this.posY, -1, false, true, false, 38);
					destroy();
				}
				break;

			case 5:
			case 9:
			case 10:
				startAnimation(this.attributes[1], -1);
				engageNearby(20, 1, true);
				if (!Game.overlaps(this.hitBox, Game.viewBounds))
					destroy();
				break;

			case 11:
				engageNearby(50, 6, true);
				break;

			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				// Shift the recorded trail positions back by one slot
				for (int i = 4; i != 0; i--) {
					int base = i * 3;
					this.attributes[base + 10] = this.attributes[base + 10 - 3];
					this.attributes[base + 10]++;
					if (this.attributes[base + 10] >= 22)
						this.attributes[base + 10] = 22;
					this.attributes[base + 10 + 1] = this.attributes[base + 10 - 3 + 1];
					this.attributes[base + 10 + 2] = this.attributes[base + 10 - 3 + 2];
				}
				if (this.attributes[2] > 20 || Game.overlaps(Game.player.collisionBox, this.hitBox)) {
					Game.spawnEffect(this.posX, this.posY, -1, false, false, false, 14);
					destroy();
					break;
				}
				// While the counter is negative it rises by 2 per tick. Velocity is cleared only
				// when the first increment lands exactly on 0, which happens only when the counter
				// was odd.
				if (this.attributes[2] < 0) {
					applyMotion();
					this.attributes[2]++;
					if (this.attributes[2] == 0)
						this.velX = this.velY = 0;
					this.attributes[2]++;
					break;
				}
				MathUtil.bezier(Game.toScreenX(this.attributes[4]), Game.toScreenY(this.attributes[5]),
						Game.toScreenX(this.attributes[6]), Game.toScreenY(this.attributes[7]),
						Game.toScreenX(this.attributes[8]), Game.toScreenY(this.attributes[9]),
						this.attributes[2] * MathUtil.unit / 20);
				this.drawX = MathUtil.resultX;
				this.drawY = MathUtil.resultY;
				moveToDrawPosition();
				this.attributes[10] = 20;
				this.attributes[11] = this.posX;
				this.attributes[12] = this.posY;

				this.velX++;
				if (this.velX > 3) {
					this.velY++;
					if (this.velY >= 4)
						this.velY = 4;
				}
				if (this.velY <= 0)
					this.velY = 1;
				// Progress speed starts at 1 and reaches 4 once velX passes 3, so the arc runs
				// slowly at first. The sprite is destroyed once attributes[2] passes 20.
				this.attributes[2] += this.velY;
				// Up to t = 10/20 the sprite faces along start→control; after that it faces the
				// endpoint.
				if (this.attributes[2] <= 10) {
					this.animation.play(23 + directionIndex(MathUtil.angleOf(this.attributes[6] - this.attributes[4],
							this.attributes[7] - this.attributes[5])), -1);
					break;
				}
				this.animation.play(23 + directionIndex(MathUtil.angleOf(this.attributes[8] - this.posX,
						this.attributes[9] - this.posY)), -1);
				break;

			case 46:
				this.drawX = this.attributes[4];
				moveToDrawPosition();
				applyMotion();
				if (this.attributes[2] >= 0) {
					// Post-increment: the switch to kind 48 happens on the ninth tick from a
					// counter of 0.
					if (this.attributes[2]++ >= 8) {
						this.attributes[1] = 48;
						startAnimation(48, 1);
					}
				} else {
					// A negative counter means drifting left by 8 per tick with no countdown. Kind
					// 48 re-enters here with -1 and halves velY.
					this.attributes[4] -= 8;
				}

				if (Game.overlaps(this.hitBox, Game.player.bodyBox)) {
					Game.spawnEffect(this.posX, this.posY, -1, false, true, false, 49);
					destroy();
					break;
				}
				if (this.posX < Game.viewBounds[0] || this.posY > Game.viewBounds[3])
					destroy();
				break;

			case 48:
				this.drawX = this.attributes[4];
				this.attributes[4] -= 4;
				moveToDrawPosition();
				if (this.animation.isFinished()) {
					this.attributes[2] = -1;
					this.attributes[1] = 46;
					startAnimation(46, 1);
					this.drawOrder = Game.player.drawOrder;
					this.velY >>= 1;
				}
				break;

			case 49:
				this.velX = 0;
				this.velY = 0;
				updateBounds(0);
				// A zero-width collision box means no active hit frame.
				if (this.collisionBox[0] != this.collisionBox[2] && Game.overlaps(this.collisionBox, Game.player.collisionBox)) {
					attack(Game.player, 50, 3, 3);
					Game.player.startInvulnerability(5);
				}
				break;

			case 41:
			case 52:
				updateBounds(0);
				if (this.collisionBox[0] != this.collisionBox[2]) {
					int idx = 0;
					for (idx = 0; idx < Game.actorCount; idx++) {
						// Enemy bounds are refreshed first so the overlap test uses this frame's
						// positions.
						Game.actors[idx].updateBounds(1);
						if (Game.overlaps(this.collisionBox, Game.actors[idx].bodyBox))
							attack(Game.actors[idx], 50, 3, 3);
					}
				}
				break;

			case 61:
			case 59:
			case 43:
				if (this.animLoops == 1) {
					int node = getAnimationId();
					startAnimation(-1, -1);
					startAnimation(node, -1);
				}
				MathUtil.bezier(this.attributes[4], this.attributes[5], this.attributes[6], this.attributes[7],
						this.attributes[8], this.attributes[9], this.attributes[2] * MathUtil.unit / 8);
				this.drawX = MathUtil.resultX;
				this.drawY = MathUtil.resultY;
				moveToDrawPosition();
				this.attributes[2]++;
				if (this.attributes[2] > 8) {
					if (this.attributes[1] == 59) {
						this.attributes[1] = 60;
						startAnimation(60, 1);
						break;
					}
					if (this.attributes[1] == 61) {
						Game.spawnEffect(this.posX, this.posY, -1, false, false, false, 49);
						destroy();
						break;
					}
					if (this.attributes[1] == 43) {
						Game.spawnEffect(this.posX, this.posY, -1, false, false, false, 49);
						destroy();
					}
				}
				break;

			case 56:
				// Fade step is 255 / (2 × duration), capped at 255. A duration of 10 adds 12 per
				// tick.
				if ((Game.fadeLevel += 255 / (this.animation.getDuration() << 1)) >= 255)
					Game.fadeLevel = 255;
				if (this.animation.isFinished())
					destroy();
				break;

			case 33:
			case 35:
			case 39:
			case 40:
			case 50:
			case 47:
			case 45:
				break;
			default:
				engageNearby(50, 3, true);
				break;
		}
	}

	private void fadeOut() {
		switch (this.state) {
			case 0:
			case 1:
				Controller ctrl = getSheet();
				int total = getAnimationFrameCount();
				ctrl.setAlpha(0, (total - getClampedAnimationFrame()) * 255 / total);
				if (this.animation != null && this.animation.isFinished()) {
					destroy();
					// effectCount is decremented only for effects destroyed in state 0.
					if (this.state == 0)
						Game.effectCount--;
				}
				break;
		}
	}

	private void checkVault() {
		switch (this.attributes[0]) {
			case 0:
			case 3:
				if (Game.player.state == 2 || Game.player.state == 1) {
					boolean facesVault = false;
					if (Game.containsPoint(Game.player.posX, Game.player.posY, this.hitBox)) {
						// Directions 1 and 3 require a mirrored player and 0 and 2 an unmirrored
						// one, so the vault only starts when the player faces the right way.
						if ((this.attributes[3] == 1 || this.attributes[3] == 3)
								&& Game.player.isMirrored() ||
								(this.attributes[3] == 0 || this.attributes[3] == 2)
										&& !Game.player.isMirrored())
							facesVault = true;
						if (facesVault) {
							Game.playSound(27);
							if (this.attributes[0] == 0) {
								Game.player.travelEnd = findPathNode(this.attributes[4]);
								Game.player.setState(31);
								if (this.attributes[3] == 1 || this.attributes[3] == 0) {
								} else if (this.attributes[3] == 2 || this.attributes[3] == 3) {
									// The sum is taken before the shift because + binds tighter
									// than >>. This snaps the player to the box's horizontal
									// centre.
									Game.player.posX = this.hitBox[0] + this.hitBox[2] >> 1;
								}
								Game.player.travelStep = 0;
							}
						}
					}
				}
				break;
		}
	}

	private static Sprite createEffect(int anim, int objectKind, int state, int targetX, int targetY, int arg, int lifetime) {
		short[] spawnData;
		(spawnData = new short[9])[0] = 19;
		spawnData[1] = -1;
		// The low 8 bits of the target position are dropped before it is stored as a short.
		spawnData[2] = (short) (targetX >> 8);
		spawnData[3] = (short) (targetY >> 8);
		spawnData[5] = (short) anim;
		spawnData[4] = (short) objectKind;
		spawnData[6] = 0;
		spawnData[7] = (short) lifetime;
		Sprite fx;
		if ((fx = createSprite(19, spawnData)) != null) {
			// Only object kind 20 gets its state and animation set here.
			if (objectKind == 20) {
				fx.state = state;
				fx.startAnimation(anim, 1);
			}
			return fx;
		}
		return null;
	}

	final boolean isSliding() {
		int node;
		if (attributes[0] == 29 && ((node = getAnimationId()) == 62 || node == 60)) {
			return true;
		}

		return false;
	}

	/**
	 * Per-kind behaviour keyed on attributes[0]. Kind 29 runs a node-driven sequence, and kinds 33 and
	 * 20 step through their own small state machines.
	 */
	private void updateByKind() {
		switch (attributes[0]) {
		case 29:
			Game.player.updateBounds(1);
			updateBounds(1);
			int node = getAnimationId();
			// Node 60 slides right 5 units per update from 0 and is removed once past 280. Node 62
			// mirrors it, running leftward from 240 and being removed at -40.
			if (node == 60) {
				drawX += 5;
				moveToDrawPosition();
				if (isFullyInView(4) && (isHitByShot() || consumeLockOnHit())) {
					tossPickupAtPlayer(true);
				}

				if (drawX >= 280) {
					destroy();
				}
			} else if (node == 62) {
				drawX -= 5;
				moveToDrawPosition();
				if (isFullyInView(4) && (isHitByShot() || consumeLockOnHit())) {
					tossPickupAtPlayer(true);
				}

				if (drawX <= -40) {
					destroy();
				}
			} else {
				// Nodes 61 and 59 only place the sprite at its start edge and hand over to the
				// matching moving node. They return at once, so no movement happens on that
				// update.
				if (node == 61) {
					drawX = Game.SCREEN_WIDTH;
					startAnimation(62, -1);
					moveToDrawPosition();
					return;
				}

				if (node == 59) {
					drawX = 0;
					startAnimation(60, -1);
					moveToDrawPosition();
					return;
				}

				if (node == 53) {
					if (animation.isFinished()) {
						startAnimation(4, -1);
					}
				} else if (node == 54) {
					if (animation.isFinished()) {
						startAnimation(5, -1);
					}
				} else if (node == 4) {
					// Touching the player or any sprite of type 30, 31 or 27 on another layer
					// switches to node 54. Node 54 later becomes node 5.
					if (Game.overlaps(Game.player.bodyBox, bodyBox)) {
						startAnimation(54, 1);
					} else {
						for (int i = 0; i < Game.actorCount; ++i) {
							Sprite other = Game.actors[i];
							if (groupId != other.groupId
									&& (other.type == 30 || other.type == 31 || other.type == 27)) {
								other.updateBounds(1);
								if (Game.overlaps(bodyBox, other.bodyBox)) {
									startAnimation(54, 1);
								}
							}
						}
					}
				} else if (node == 5) {
					if (Game.overlaps(bodyBox, Game.player.bodyBox)) {
						attack(Game.player, 27, 1, 31);
						Game.player.startInvulnerability(16);
					} else {
						for (int i = 0; i < Game.actorCount; ++i) {
							Sprite other = Game.actors[i];
							if (groupId != other.groupId
									&& (other.type == 30 || other.type == 31 || other.type == 27)) {
								other.updateBounds(1);
								if (Game.overlaps(bodyBox, other.bodyBox)) {
									other.attack(other, 27, 5, 31);
								}
							}
						}
					}
				} else if (node == 109 || node == 110 || node == 111) {
					// The chain 109 to 110 to 111 advances one node per finished overlay. Node 111
					// emits an effect and removes the sprite.
					if (animation.isFinished()) {
						if (node == 111) {
							Game.spawnEffect(posX, posY, -1, true, true, false, 15);
							destroy();
						} else {
							startAnimation(node + 1, 1);
						}
					}
				}
			}
		default:
			break;
		case 33:
			switch (state) {
			case 0:
				addFlags(48);
				startAnimation(0, 1);
				return;
			case 1:
				if (animation.isFinished()) {
					state = 2;
					startFalling(true);
					startAnimation(1, 1);
					attributes[5] = 51;
					return;
				}

				return;
			case 2:
				if (MathUtil.frameCount % 16 == 0) {
					Game.playSound(11);
				}

				updateFall();
				Game.shakeScreen(2, 4, 2);
				// Screen shake climbs by attributes[5], which state 1 sets to 51: 0, 51, 102 and so on
				// up to 255. After that the step is negated so the shake falls back.
				Game.screenShake += attributes[5];
				if (Game.screenShake >= 255) {
					attributes[5] = -attributes[5];
				} else if (Game.screenShake <= 0) {
					Game.screenShake = 0;
				}

				if (animation.isFinished()) {
					state = 3;
				}

				updateBounds(0);
				Game.player.updateBounds(0);
				if (!Game.isEmptyRect(collisionBox) && Game.overlaps(collisionBox, Game.player.collisionBox)) {
					attack(Game.player, damageFor(29), 0, 29);
				}

				return;
			case 3:
				// State 3 resets to 0 and falls through to return, so the cycle restarts on the
				// next update.
				state = 0;
			default:
				return;
			}
		case 20:
			switch (state) {
			case 0:
				if (animation.isFinished()) {
					state = 1;
					startAnimation(1, 1);
				}

				return;
			case 1:
				if (!Game.overlaps(hitBox, Game.viewBounds) || animation.isFinished()) {
					destroy();
				}

				return;
			default:
				return;
			}
		}
	}

	public static void activateLinkedTraps(int id) {
		// Follows the chain of type-20 sprites linked through attributes[9]. It stops at the first
		// missing id or at a sprite of another type.
		for (Sprite sprite = Game.findSprite(id); sprite != null
				&& sprite.type == 20; sprite = Game.findSprite(sprite.attributes[9])) {
			sprite.setTrapState(3);
		}

	}

	public final boolean isWaitingForShot() {
		if (attributes[5] == 2 && state == 1) {
			return true;
		}

		return false;
	}

	public final boolean canAttack(Sprite other) {
		// Only state 3 can hit. For the player, attributes[4] picks the rule: 0 hits only outside
		// combat, 1 only in combat, 2 only outside combat but against bodyBox.
		if (state != 3) {
			return false;
		}

		if (other == Game.player) {
			boolean combat = Game.player.isTargeting();
			if (attributes[4] == 0) {
				if (!combat) {
					return Game.touchesBox(this, Game.player.collisionBox);
				}
			} else if (attributes[4] == 1) {
				if (combat) {
					return Game.touchesBox(this, Game.player.collisionBox);
				}
			} else if (attributes[4] == 2 && !combat) {
				return Game.touchesBox(this, Game.player.bodyBox);
			}
		} else if (other.type == 30 || other.type == 31 || other.type == 26 || other.type == 27) {
			return Game.touchesBox(this, other.collisionBox);
		}

		return false;
	}

	public final void updateScreenBounds() {
		updateBounds(0);
		updateBounds(1);
		updateBounds(2);
		// Subtraction binds tighter than the shift, so each value is a whole-unit offset from the
		// 8-bit fixed-point position. For example, (2560 - 512) >> 8 = 8.
		attributes[11] = attackBox[0] - posX >> 8;
		attributes[12] = attackBox[1] - posY >> 8;
		attributes[13] = attackBox[2] - posX >> 8;
		attributes[14] = attackBox[3] - posY >> 8;
	}

	private void setTrapState(int newState) {
		switch (newState) {
		case 1:
			startAnimation(attributes[2], -1);
			break;
		case 2:
			startAnimation(attributes[0], 1);
			updateScreenBounds();
			break;
		case 3:
			startAnimation(attributes[1], -1);
			updateScreenBounds();
			if (attributes[5] == 2) {
				Game.findSprite(attributes[9]).activate();
			}
			break;
		case 4:
			startAnimation(attributes[3], 1);
		}

		// The state is stored after startAnimation and the bounds refresh, so those calls still see the
		// previous state.
		state = newState;
	}

	/**
	 * attributes[5] selects the cycle. Mode 0 stays in state 3. Mode 1 alternates on a timer, with
	 * attributes[8] counting down and reloading from attributes[7] or attributes[6]. Mode 2 waits for a trigger.
	 * Mode 3 fires once after a countdown. Mode 5 moves toward attributes[10].
	 */
	private void updateTrap() {
		switch (state) {
		case 0:
			if (attributes[5] == 0) {
				setTrapState(3);
				return;
			}

			if (attributes[5] == 1) {
				if (attributes[8] <= 0) {
					attributes[8] += attributes[5];
					setTrapState(3);
					return;
				}

				setTrapState(1);
				return;
			}

			if (attributes[5] == 2) {
				setTrapState(1);
				return;
			}

			if (attributes[5] == 3) {
				setTrapState(1);
				return;
			}

			if (attributes[5] == 4) {
				setTrapState(3);
				return;
			}

			if (attributes[5] == 5) {
				path = findPathNode(attributes[9]);
				setTrapState(3);
				return;
			}
			break;
		case 1:
			if (attributes[5] == 1) {
				attributes[8] -= MathUtil.frameDelta;
				if (attributes[8] <= 0) {
					// The reload is added rather than assigned, so overshoot carries over. A
					// remaining -2 with attributes[7] = 20 gives 18.
					attributes[8] += attributes[7];
					setTrapState(2);
					return;
				}
			} else if (attributes[5] == 2) {
				if (isHitByShot() || consumeLockOnHit()) {
					setTrapState(2);
					return;
				}
			}
			break;
		case 2:
			if (animation.isFinished()) {
				setTrapState(3);
				return;
			}
			break;
		case 3:
			if (attributes[5] == 1) {
				attributes[8] -= MathUtil.frameDelta;
				if (attributes[8] <= 0) {
					attributes[8] += attributes[6];
					setTrapState(1);
					return;
				}
			} else if (attributes[5] == 3) {
				attributes[8] -= MathUtil.frameDelta;
				if (attributes[8] <= 0) {
					attributes[8] = 0;
					setTrapState(1);
					return;
				}
			} else if (attributes[5] == 5) {
				// attributes[10] is in whole units, and the shift brings it into the same fixed-point
				// scale as posX.
				advancePath(attributes[10] << 8, MathUtil.frameDelta);
				updateBounds(2);
			}
			break;
		default:
			break;
		case 4:
			if (animation.isFinished()) {
				setTrapState(1);
			}
		}

	}

	private void updateRaft() {
		updateBounds(0);
		if (Game.containsPoint(Game.player.posX, Game.player.posY, collisionBox)
				&& Game.player.linkedActor == null) {
			Game.player.linkedActor = this;
			Game.player.setState(35);
			Game.setPlayerMode(3);
			Game.player.velX = 0;
			Game.player.velY = 0;
		} else if (!Game.containsPoint(Game.player.posX, Game.player.posY, collisionBox)
				&& Game.player.linkedActor == this) {
			Game.player.linkedActor = null;
		}

		if (Game.player.linkedActor != null && Game.player.linkedActor == this) {
			// Addition binds before the shift, so the rider sits at the vertical middle of the
			// box. For example, (1000 + 2000) >> 1 = 1500.
			Game.player.posY = collisionBox[1] + collisionBox[3] >> 1;
		}

		if (velX != 0 && velY != 0) {
			attributes[4] = 1;
			attributes[5] = 1;
		}

		applyMotion();
	}

	private void updateTargetArrow() {
		switch (state) {
		case 0:
			if (attributes[1] > 0) {
				// Game.cachedTarget is shared by all sprites. It is only looked up when empty, so
				// a stale target stays until something clears it.
				if (Game.cachedTarget == null) {
					Game.cachedTarget = Game.findSprite(attributes[1]);
				}

				if (Game.cachedTarget == null) {
					state = 1;
					return;
				}

				posX = Game.cachedTarget.posX;
				posY = Game.cachedTarget.posY;
				if (Game.containsPoint(posX, posY, Game.viewBounds)) {
					state = 2;
					return;
				}
			} else if (Game.containsPoint(posX, posY, Game.viewBounds)) {
				state = 1;
				return;
			}

			// Parsed as (camera + half the screen) << 8: the view centre in fixed point.
			int originX = Game.cameraX + Game.SCREEN_WIDTH / 2 << 8;
			int originY = Game.cameraY + Game.SCREEN_HEIGHT / 2 << 8;
			int angle = MathUtil.angleOf(posX - originX, posY - originY);
			// Adding half a sector (deg23) before dividing by deg45 rounds to the nearest
			// 45-degree sector. The later % 9 keeps it in 0..8.
			int sector = (angle + GameConfig.deg23) / GameConfig.deg45;
			int distance = Game.distance(originX, originY, posX, posY);
			int band = distance / 240;
			int range;
			// Distance bands 240 units wide: band 0 gives range 2, bands 1 and 2 give range 1, and
			// anything farther gives range 0.
			if (band > 2) {
				range = 0;
			} else if (band >= 1 && band <= 2) {
				range = 1;
			} else {
				range = 2;
			}

			sector %= 9;
			// Nine entries per range row. For example, sector 3 at range 1 gives 52 + 3 + 9 = 64.
			attributes[2] = 52 + sector + range * 9;
			// 7680 is 30 << 8, so the clip rectangle is the view inset by 30 units on every side.
			// 15360 covers both sides.
			int clipX = Game.viewBounds[0] + 7680;
			int clipY = Game.viewBounds[1] + 7680;
			int clipWidth = Game.viewBounds[2] - Game.viewBounds[0] - 15360;
			int clipHeight = Game.viewBounds[3] - Game.viewBounds[1] - 15360;
			int hitX = 0;
			int hitY = 0;
			// Find where the line from the view origin to the target crosses the clip rectangle
			if (MathUtil.lineRectCrossings(originX, originY, posX, posY, clipX, clipY, clipWidth, clipHeight) != 0) {
				// Of the two crossings, keep the one lying on the target's side of the origin on
				// each axis. If nothing crosses, both stay 0.
				if (originX > posX) {
					if (MathUtil.crossingPoints[0][0] < originX) {
						hitX = MathUtil.crossingPoints[0][0];
					} else if (MathUtil.crossingPoints[1][0] < originX) {
						hitX = MathUtil.crossingPoints[1][0];
					}
				} else if (originX < posX) {
					if (MathUtil.crossingPoints[0][0] > originX) {
						hitX = MathUtil.crossingPoints[0][0];
					} else if (MathUtil.crossingPoints[1][0] > originX) {
						hitX = MathUtil.crossingPoints[1][0];
					}
				} else {
					hitX = originX;
				}

				if (originY > posY) {
					if (MathUtil.crossingPoints[0][1] < originY) {
						hitY = MathUtil.crossingPoints[0][1];
					} else if (MathUtil.crossingPoints[1][1] < originY) {
						hitY = MathUtil.crossingPoints[1][1];
					}
				} else if (originY < posY) {
					if (MathUtil.crossingPoints[0][1] > originY) {
						hitY = MathUtil.crossingPoints[0][1];
					} else if (MathUtil.crossingPoints[1][1] > originY) {
						hitY = MathUtil.crossingPoints[1][1];
					}
				} else {
					hitY = originY;
				}
			}

			drawX = Game.toScreenX(hitX);
			drawY = Game.toScreenY(hitY);
			startAnimation(attributes[2], -1);
			return;
		case 1:
			destroy();
			return;
		// Without a target id, state 2 falls through and simply stays as it is.
		case 2:
			if (attributes[1] > 0) {
				if (Game.cachedTarget == null) {
					Game.cachedTarget = Game.findSprite(attributes[1]);
				}

				if (Game.cachedTarget == null) {
					state = 1;
					return;
				}

				posX = Game.cachedTarget.posX;
				posY = Game.cachedTarget.posY;
				if (!Game.containsPoint(posX, posY, Game.viewBounds)) {
					state = 0;
					return;
				}
			}
		default:
		}
	}

	public final void updateWhenIdle() {
		switch (type) {
		case 33:
			if (hasNoTarget()) {
				startAnimation(0, -1);
				return;
			}

			if (getAnimationId() != 15) {
				startAnimation(1, -1);
			}
		default:
			return;
		}
	}

	/**
	 * Spawns a type-33 mount with this sprite as owner. State 4 of updateAi tracks that owner's
	 * position.
	 */
	public final Sprite spawnMount(int x, int y, int spanX, int spanY, boolean flag) {
		short[] params = new short[12];
		params[0] = 33;
		params[1] = -1;
		params[2] = (short) MathUtil.fromFixed(x);
		params[3] = (short) MathUtil.fromFixed(y);
		params[4] = 1;
		params[5] = 0;
		params[6] = 0;
		params[7] = 20;
		params[8] = 100;
		params[9] = 1;
		params[10] = -1;
		params[11] = 0;
		Sprite mount = createSprite(33, params);
		mount.owner = this;
		return mount;
	}

	private boolean isInWalkState() {
		if (getAnimationId() == 14) {
			return true;
		}

		if (getAnimationId() < 0 || getAnimationId() > 7) {
			return false;
		}

		return true;
	}

	public final boolean hasNoTarget() {
		if (attributes[1] == 0) {
			return true;
		}

		return false;
	}

	private boolean isFollowing() {
		if (attributes[4] == 1) {
			return true;
		}

		return false;
	}

	private void pickRandomSpeed() {
		attributes[6] = Game.player.cruiseSpeed;
		// Speed is drawn between two thirds of the player's top speed and the full value. A top
		// speed of 1536 gives 1024 to 1536. The sign follows mirroring.
		int speed = MathUtil.random((attributes[6] << 1) / 3, attributes[6]);
		velX = this.isMirrored() ? -speed : speed;
	}

	private static void vibrate() {
		Game.playEvent(0, 1, 1, 1, 16);
	}

	private void updateMountPrompt() {
		if (hasNoTarget()) {
			return;
		}

		if (Game.player.isInVehicle() && Game.player.nearbyMount == this && state == 3) {
			if (placeOverlay(92, posX + velX, hitBox[1])) {
				this.showOverlay();
			}
		} else {
			this.hideOverlay();
		}

	}

	private void updateAi() {
		switch (state) {
		case 0:
			if (hasNoTarget()) {
				// followersStranded is static and shared by every type-33 sprite. Clearing it here
				// restarts the all-stranded check for the whole group.
				followersStranded = false;
				state = 2;
				if (isFollowing()) {
					Game.playSoundEffect(Game.jumpSoundId, 0);
					this.pickRandomSpeed();
					attributes[5] = 2;
					return;
				}
			} else {
				if (Game.leader == this) {
					state = 3;
					attributes[6] = Game.player.cruiseSpeed + 1536;
					velX = attributes[6];
					return;
				}

				state = 1;
			}

			return;
		case 1:
			if (Game.player.isInVehicle()) {
				updateMountPrompt();
				return;
			}

			if (placeOverlay(34, posX, posY)) {
				this.showOverlay();
			}

			if (Game.player.linkedActor == null && Game.overlaps(Game.player.collisionBox, hitBox)) {
				if (placeOverlay(15, Game.player.posX, Game.player.posY)) {
					this.showOverlay();
				}

				if (Game.isKeyDown(16416)) {
					Game.player.attachTo(this);
					this.hideOverlay();
				}
			}

			return;
		case 2:
			updateMountPrompt();
			if (Game.leader == this) {
				this.updateDrawPosition();
				if (drawX < -40 && !isBoxInView(4)) {
					state = 0;
					addFlags(32);
					addFlags(16);
				}
			}

			applyMotion();
			if (!this.isFollowing() && drawX < -40) {
				isBoxInView(4);
			}

			if (this.isFollowing()) {
				if (isBoxInView(1)) {
					vibrate();
				}

				if (!followersStranded) {
					// The flag ends true only if every following type-33 sprite is off the left
					// edge with no path. The first one that is not stranded breaks out with false.
					boolean allStranded = false;

					for (int i = 0; i < Game.actorCount; ++i) {
						Sprite other;
						if ((other = Game.actors[i]).type == 33 && other.isFollowing()) {
							if (other.drawX < -40 && !other.isBoxInView(4)) {
								allStranded = true;
							} else {
								allStranded = false;
								break;
							}
						}
					}

					followersStranded = allStranded;
				}

				if (!followersStranded) {
					if (palette == 1 && MathUtil.frameCount % 32 == 0) {
						Game.playSound(38);
					}
				} else if (drawX < -40 && !isBoxInView(4)) {
					// attributes[3] counts updates up to attributes[2], and attributes[5] is the number of respawns
					// left. The sprite is removed when attributes[5] runs out.
					if (++attributes[3] >= attributes[2]) {
						Game.shakeCamera(16);
						vibrate();
						if (--attributes[5] <= 0) {
							destroy();
						} else {
							attributes[3] = 0;
							pickRandomSpeed();
							Game.playSoundEffect(Game.jumpSoundId, 0);
							// Respawn lands 480 to 720 units right. posX is the fixed-point world form
							// of that x (drawX plus the layer 1 scroll).
							drawX = MathUtil.random(240, 480) + 240;
							posX = drawX + SpriteEffect.getScrollX(1) << 8;
							animation.setFrame(MathUtil.random(0, animation.getFrameCount()));
							if (palette == 1) {
								Game.playSound(38);
							}
						}
					}
				} else if (palette == 1 && MathUtil.frameCount % 32 == 0) {
					Game.playSound(38);
				}
			}

			if (Game.player.state != 57 && hasNoTarget()) {
				updateBounds(2);
				if (!Game.isEmptyRect(attackBox)) {
					if (Game.overlaps(attackBox, Game.player.collisionBox)) {
						attack(Game.player, damageFor(25), 13, 25);
					}
				}
			}

			return;
		case 3:
			updateMountPrompt();
			this.updateDrawPosition();
			if (drawX >= 144) {
				attributes[6] = Game.player.cruiseSpeed;
				velX = attributes[6];
			}

			this.applyMotion();
			return;
		case 4:
			if (Game.player.linkedActor == this) {
				posX = Game.player.posX;
				posY = Game.player.posY;
				return;
			}

			if (this.owner != null) {
				posX = this.owner.posX;
				posY = this.owner.posY;
				return;
			}

			// With neither the player nor an owner to follow, state 4 drops back to state 1.
			state = 1;
		default:
		}
	}

	final void startFalling(boolean force) {
		// A new fall only starts once both phases of the previous one have finished
		if (fallState != null && (fallState[0] != 1 || fallState[1] != 1)) {
			return;
		}

		// Arrays shorter than 7 entries are replaced before being written.
		if (fallState == null || fallState != null && fallState.length < 7) {
			fallState = null;
			fallState = new int[7];
		}

		// fallState[0] and [1] mark phase one and phase two as done. [2] is a speed growing by
		// [4] until it passes [5]. [3] is a tint shrinking by [6]. From 100 in steps of 10, phase
		// one ends after 7 updates at 170, leaving the tint at 30.
		fallState[0] = 0;
		fallState[1] = 1;
		fallState[2] = 100;
		fallState[3] = 100;
		fallState[4] = 10;
		fallState[5] = 160;
		fallState[6] = 10;
		if (!Game.isFadedOut()) {
			this.createEffect(1, 20, 0, posX, posY, 0, 0);
		}

		Game.shakeScreen(5, 5, 10);
		Game.fadeOut(300);
	}

	final void updateFall() {
		if (fallState != null && (fallState == null || fallState.length >= 7)) {
			if (fallState[0] == 0) {
				fallState[2] += fallState[4];
				fallState[3] -= fallState[6];
				if (fallState[2] > fallState[5]) {
					fallState[0] = 1;
					fallState[1] = 0;
					if (Game.sheets[25] != null) {
						if (effect == null) {
							effect = new SpriteEffect(Game.sheets[25], drawX, drawY);
						} else {
							effect.setSheet(Game.sheets[25]);
						}

						effect.play(0, 1);
					} else {
						// With no frames for effect 25, phase two is marked done at once, so the
						// next startFalling is not blocked.
						fallState[1] = 1;
					}
				}
			}

			// Phase two ends when the hit effect finishes. Its reference is dropped so a later
			// fall builds a fresh one.
			if (fallState[1] == 0 && effect != null && effect.isFinished()) {
				fallState[1] = 1;
				effect = null;
			}

		}
	}

	private void syncEffect() {
		if (fallState != null && (fallState == null || fallState.length >= 7)) {
			// The hit effect only follows the sprite while phase two is still running.
			if (fallState[1] != 1) {
				if (Game.sheets[25] != null) {
					if (effect != null) {
						effect.setPosition(drawX, drawY);
						effect.update();
					}
				}

			}
		}
	}

	void spawnShadow() {
		if (fallState != null && (fallState == null || fallState.length >= 7)) {
			// The shadow is drawn only during phase one, using the current speed and tint from
			// fallState.
			if (fallState[0] != 1) {
				if (Game.sheets[25] != null) {
					if (shadow == null) {
						shadow = new SpriteEffect(Game.sheets[25], drawX, drawY);
					} else {
						shadow.setSheet(Game.sheets[25]);
					}

					Game.fade(shadow.getSheet(), 0, fallState[3]);
					shadow.setScale(fallState[2]);
					shadow.setPosition(drawX, drawY);
					shadow.play(2, -1);
					shadow.update();
					shadow.setScale(-1);
					shadow.getSheet().resetAlpha(0, 1);
				}
			}
		}
	}

	private void updatePartner() {
		switch (state) {
		case 0:
			startAnimation(5, -1);
			if (Game.player.target != null && Game.player.target == this) {
				state = 1;
			}
			break;
		case 1:
			startAnimation(attributes[0], -1);
			if (Game.player.target != null && Game.player.target == this) {
				return;
			}

			state = 0;
		}

	}

	private void clampToPlatform() {
		// Only a parent of type 38 confines the position, clamped into that parent's
		// bodyBox.
		if (platform != null && platform.type == 38) {
			posX = Game.clamp(posX, platform.bodyBox[0], platform.bodyBox[2]);
			posY = Game.clamp(posY, platform.bodyBox[1], platform.bodyBox[3]);
		}

	}

	private void clampPointToPlatform(int[] point) {
		if (platform != null && platform.type == 38) {
			point[0] = Game.clamp(point[0], platform.bodyBox[0], platform.bodyBox[2]);
			point[1] = Game.clamp(point[1], platform.bodyBox[1], platform.bodyBox[3]);
		}

	}

	private static void clampPointToView(int[] point) {
		// Clamps the point into the current view box on both axes.
		point[0] = Game.clamp(point[0], Game.viewBounds[0], Game.viewBounds[2]);
		point[1] = Game.clamp(point[1], Game.viewBounds[1], Game.viewBounds[3]);
	}

    private void followPlatform() {
        if (platform == null) {
            // Adopts the first sprite of type 38 from another group whose bodyBox matches
            // this sprite's. Until one matches, platform stays null and nothing moves.
            updateBounds(1);
            for (int i = 0; i < Game.actorCount; i++) {
                Sprite other = Game.actors[i];
                if (groupId != other.groupId && other.type == 38) {
                    other.updateBounds(1);
                    if (Game.overlaps(bodyBox, other.bodyBox)) {
                        platform = other;
                        return;
                    }
                }
            }
        } else {
            // Carry the path and the sprite along with the platform's movement
            if (platform != null && platform.type == 38) {
                for (Vec2 node = path; node != null; node = node.next) {
                    node.fixedX += platform.attributes[10];
                    node.fixedY += platform.attributes[11];
                }
            }
            // The sprite itself is moved by the platform's per-frame offset in attributes 10 and
            // 11 whatever the platform's type; the path nodes move only for type 38.
            posX += platform.attributes[10];
            posY += platform.attributes[11];
        }
    }

    private void updateOverlay() {
        // Runs only while the hero is unlinked and in input mode 1. Resting and final states of
        // types 27, 30 and 31 return without hiding the overlay, and a failed placement leaves it
        // as it was.
        if (Game.player.linkedActor == null && Game.player.gadget == 1) {
            if (type == 31 && (state == 3 || state == 16) || type == 30 && (state == 3 || state == 23) || type == 27 && (state == 3 || state == 19)) {
                return;
            }
            if (Game.player.hookTarget == this) {
                if (placeOverlay(92, posX + velX, hitBox[1])) {
                    showOverlay();
                    return;
                }
            } else {
                hideOverlay();
            }
            return;
        }
    }

    private void dropItem() {
        if (groupId == -1) {
            int roll;
            // The roll is drawn only for sprites with groupId -1. Rolls above 10 up to 20 drop
            // kinds 0 to 2, above 5 up to 10 drop kinds 3 to 5, 5 or less drop toItemCode(2), and
            // anything above 20 drops nothing.
            if ((roll = Game.random(0, 100)) > 10 && roll <= 20) {
                createPickup(posX, posY, Game.random(0, 2));
                return;
            }
            if (roll > 5 && roll <= 10) {
                createPickup(posX, posY, Game.random(3, 5));
                return;
            }
            if (roll <= 5) {
                createPickup(posX, posY, toItemCode(2));
            }
        }
    }

    private void awardKill(int x, int y) {
        if (type == 31) {
            // Type 31 is worth 40 points and every other type 50.
            Game.score += 40;
        } else {
            Game.score += 50;
        }
        Game.killCounts[0]++;
        Game.playSound(35);
        spawnItem(x, y, MathUtil.randomUpTo(3), 67);
    }

    private void emitEffect(int id) {
        switch (id) {
            case 0:
                {
                    // The animation is random in 13 to 16, and the spawn is offset from y by
                    // heightOffset.
                    int anim = MathUtil.random(13, 16);
                    Game.spawn(posX, posY + MathUtil.toFixed(heightOffset), 24, anim);
                    updateBeacon(this);
                    return;
                }
            case 1:
                {
                    Game.spawn(posX, posY, 5, 32).setFacingLeft(isFacingLeft());
                    return;
                }
            case 2:
                {
                    Game.spawn(getCenterXAt(4), getCenterYAt(4), 5, 36);
                    break;
                }
            default:
                break;
        }
    }

    private void checkHeavyHit() {
        if (linkedActor != null) {
            return;
        }
        Sprite attacker;
        if ((attacker = findStrikingActor(33)) != null) {
            int damage = damageFor(25) * 3;
            switch (type) {
                case 27:
                    {
                        // The force doubles from 4608 to 9216 while the hero is in state 57.
                        // Damage is three times damageFor(25) for every type.
                        int force = 4608;
                        if (Game.player.state == 57) {
                            force = 9216;
                        }
                        bounceOff(attacker, damage, force);
                        break;
                    }
                case 30:
                    {
                        int force = 4608;
                        if (Game.player.state == 57) {
                            force = 9216;
                        }
                        takeSoldierHit(attacker, damage, force);
                        return;
                    }
                case 31:
                    {
                        int force = 4608;
                        if (Game.player.state == 57) {
                            force = 9216;
                        }
                        takeSentryHit(attacker, damage, force);
                        return;
                    }
                default:
                    break;
            }
        }
    }

    private void checkHeroAttack() {
        if (linkedActor != null) {
            return;
        }
        // Only hero states 28 and 22 can hit. State 22 uses damageFor(27) instead of damageFor(28), and each type
        // then checks its own condition (canAct, canTakeHit, isFree) before taking the hit.
        if (Game.player.state != 28 && Game.player.state != 22) {
            return;
        }
        Sprite attacker;
        if ((attacker = findStrikingActor(0)) != null) {
            int damage = damageFor(28);
            if (Game.player.state == 22) {
                damage = damageFor(27);
            }
            switch (type) {
                case 27:
                    if (canAct()) {
                        bounceOff(attacker, damage, 4608);
                    }
                    break;
                case 30:
                    if (canTakeHit()) {
                        takeSoldierHit(attacker, damage, 4608);
                        return;
                    }
                    break;
                case 31:
                    if (isFree()) {
                        takeSentryHit(attacker, damage, 4608);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private int grabScore() {
        // Worth 1000 only while the hero is in state 29 with this sprite as its target and its
        // animation past frame 0.
        if (Game.player.state == 29 && Game.player.target == this && Game.player.framesPast(0) != 0) {
            Game.shakeScreen(4, 4, 5);
            return 1000;
        }
        return 0;
    }

    private boolean hitByThrow() {
        if (Game.player.state == 30 && Game.player.target == this) {
            updateBounds(0);
            // An empty hero attack box never counts as a throw hit.
            if (!Game.isEmptyRect(Game.player.attackBox) && Game.overlaps(collisionBox, Game.player.attackBox)) {
                emitEffect(1);
                return true;
            }
        }
        return false;
    }

    private void showBubble(int anim) {
        // Created lazily at the draw position current at that moment and reused afterwards, until
        // state 30 drops it so the next call builds a new one.
        if (shadow == null) {
            shadow = new SpriteEffect(Game.sheets[24], drawX, drawY);
        }
        shadow.play(anim, -1);
    }

    public final boolean isInRange() {
        // Both bounds are strict and the vertical window is half the horizontal one.
        if (MathUtil.abs(Game.player.posX - posX) < 10240 && MathUtil.abs(Game.player.posY - posY) < 5120) {
            return true;
        }
        return false;
    }

    public final boolean canAttackHero() {
        return Game.overlaps(hitBox, Game.player.bodyBox);
    }

    public final boolean isInFinalState() {
        if (type == 31 && state == 16 || type == 30 && state == 23 || type == 27 && state == 19) {
            return true;
        }
        return false;
    }

    public final boolean canReachHero() {
        updateBounds(0);
        return Game.overlaps(collisionBox, Game.player.bodyBox);
    }

    public final boolean isResting() {
        if (type == 31 && state == 3 || type == 30 && state == 3 || type == 27 && state == 3
                || type == 26 && (state == 1 || state == 3 || state == 2)) {
            return true;
        }
        return false;
    }

    private boolean isPalette3() {
        if (palette == 3) {
            return true;
        }
        return false;
    }

    private boolean isLookout() {
        if (attributes[24] == 5) {
            return true;
        }
        return false;
    }

    private boolean isDropping() {
        if (attributes[24] == 2) {
            return true;
        }
        return false;
    }

    private boolean isTurretMode() {
        if (attributes[24] == 3) {
            return true;
        }
        return false;
    }

    private boolean isDrivingPast() {
        if (attributes[24] == 6) {
            return true;
        }
        return false;
    }

    private boolean isSniping() {
        if (Game.player.state == 15) {
            return false;
        }
        int angle = Game.angle(this, enemy);
        int dir = angleToEnemy();
        // A facing within the first group of ranges allows up to 90 degrees to the enemy; the
        // second group allows only 45. Hero state 15 always prevents sniping.
        if (angle <= 90 && (dir >= GameConfig.deg135 && dir <= GameConfig.deg225 || dir >= GameConfig.deg315 && dir <= GameConfig.deg360 || dir >= GameConfig.deg0 && dir <= GameConfig.deg45)) {
            return true;
        }
        if (angle <= 45 && (dir >= GameConfig.deg45 && dir <= GameConfig.deg135 || dir >= GameConfig.deg225 && dir <= GameConfig.deg315)) {
            return true;
        }
        return false;
    }

    private void sendToController(int value) {
        Controller con;
        if ((con = getSheet()) == null) {
            return;
        }
        con.setVariant(value);
    }

    public final boolean hasShield() {
        if (attributes[10] == 1 && attributes[3] > 0) {
            return true;
        }
        return false;
    }

    public final boolean isShieldReady() {
        if (hasShield() && linkedActor == null && isIdle()) {
            return true;
        }
        return false;
    }

    public final boolean isIdle() {
        if (tickActionSet()) {
            return false;
        }
        if (isAttackingTarget()) {
            return false;
        }
        if (isLookout()) {
            return false;
        }
        // Any state outside this list counts as idle, provided no action set is running and the sprite
        // is neither attacking its target nor a lookout.
        if (state != 20 && state != 0 && state != 21 && state != 10 && state != 22 && state != 23 && state != 24 && state != 25 && state != 2 && state != 3
                && state != 4 && state != 5 && state != 26 && state != 11 && state != 12 && state != 13) {
            return true;
        }
        return false;
    }

    private boolean canTakeHit() {
        if (!isTurretMode() && !isDrivingPast()) {
            // The turret and drive-past set-ups never take this hit, and neither do states 8, 9, 14 and 16 to
            // 19.
            if (state != 8 && state != 9 && state != 14 && state != 16 && state != 17 && state != 18 && state != 19) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Damage goes to attributes[3] while hasShield holds, otherwise to attributes[1]. Once
     * attributes[3] reaches zero or below, later hits fall through to attributes[1].
     */
    private void takeSoldierHit(Sprite attacker, int damage, int force) {
        if (hasShield()) {
            attributes[3] -= damage;
        } else {
            attributes[1] -= damage;
        }
        // A linked sprite switches to state 19 with no knockback.
        if (linkedActor != null) {
            setSoldierState(19);
            return;
        }
        boolean facingLeft = attacker.isFacingLeft();
        if (attacker.type == 7) {
            // For attacker type 7 the push follows relative position instead of the attacker's
            // facing.
            facingLeft = posX < attacker.posX;
        }
        // Knock back away from the attacker
        if (facingLeft) {
            setFacingLeft(false);
            this.velX = -force;
        } else {
            setFacingLeft(true);
            this.velX = force;
        }
        setSoldierState(26);
    }

    private void melee() {
        // An empty attackBox after updateBounds(2) means this frame has no active strike.
        updateBounds(2);
        if (Game.isEmptyRect(attackBox)) {
            return;
        }
        if (state == 27) {
            int facing = angleToEnemy();
            // State 27 pauses the game and hands the strike to a spawned effect instead of hitting
            // directly.
            Game.setSpawnFlag(true);
            Game.spawnProjectile(21, facing, attackBox[0], attackBox[1], drawOrder, posX, posY, false, 0);
            return;
        }
        if (attributes[10] == 2) {
            throwObject(59, enemy.posX, enemy.posY + MathUtil.toFixed(enemy.heightOffset));
            return;
        }
        if (Game.overlaps(attackBox, enemy.collisionBox)) {
            // Needs the attack box to match the enemy's collision box. States 10 and 17 use
            // reaction 13, and all others use 12.
            if (state == 10 || state == 17) {
                attack(enemy, damageFor(20), 13, 20);
                return;
            }
            attack(enemy, damageFor(20), 12, 20);
        }
    }

    public final void loseShield() {
        if (hasShield()) {
            Game.playMusic(4);
            setSoldierState(21);
        }
    }

    // Stores the start, apex and end points of an arc towards the enemy
    private void planJump(int action) {
        attributes[13] = 0;
        if (action == 11) {
            attributes[14] = Game.toScreenX(posX);
            attributes[15] = Game.toScreenY(posY);
            attributes[16] = Game.toScreenX((enemy.posX + posX) / 2);
            attributes[17] = Game.toScreenY(posY <= enemy.posY ? posY : enemy.posY) - 90;
            int offset = posX <= enemy.posX ? -20 : 20;
            attributes[18] = Game.toScreenX(enemy.posX) + offset;
            attributes[19] = Game.toScreenY(enemy.posY) + enemy.heightOffset;
            return;
        }
        attributes[14] = MathUtil.fromFixed(posX);
        attributes[15] = MathUtil.fromFixed(posY);
        attributes[16] = MathUtil.fromFixed((enemy.posX + posX) / 2);
        attributes[17] = MathUtil.fromFixed(posY <= enemy.posY ? posY : enemy.posY) - 90;
        int offset = posX <= enemy.posX ? -20 : 20;
        attributes[18] = MathUtil.fromFixed(enemy.posX) + offset;
        attributes[19] = MathUtil.fromFixed(enemy.posY);
    }

    /**
     * Later checks override earlier ones, so states 17 and 3 set the speed to 512 and 256 even
     * when hasShield holds.
     */
    private int moveSpeed() {
        int speed = 1024;
        if (hasShield()) {
            speed = 768;
        }
        if (state == 17) {
            speed = 512;
        } else if (state == 3) {
            speed = 256;
        }
        return speed;
    }

    // Searches a free tile the given number of tiles behind the other sprite, stepping back towards it
    private int[] findLandingSpot(Sprite other, int distance) {
        int[] pos = new int[2];
        int px = MathUtil.fromFixed(other.posX);
        int py = MathUtil.fromFixed(other.posY);
        int tileX = px / 20;
        int tileY = py / 20;
        int offX = px % 20;
        int offY = py % 20;
        // The direction is +1 when this sprite is right of the other or level with it, so the
        // search starts on this sprite's side.
        int dir = posX - other.posX < 0 ? -1 : 1;
        int column;
        if (Game.isOutOfMap(column = tileX + distance * dir, tileY)) {
            pos[0] = posX;
            pos[1] = posY;
            return pos;
        }
        // Steps back towards the other sprite while the tile is blocked and stops at the first
        // open column; reaching the map edge first leaves the sprite where it is.
        for (; isBlocked(Game.getTile(column, tileY)); column += dir * -1) {
            if (Game.isOutOfMap(column, tileY)) {
                pos[0] = posX;
                pos[1] = posY;
                return pos;
            }
        }
        pos[0] = MathUtil.toFixed(column * 20 + offX);
        pos[1] = MathUtil.toFixed(tileY * 20 + offY);
        clampPointToPlatform(pos);
        clampPointToView(pos);
        return pos;
    }

    /**
     * Cases 1, 6, 7 and 28 in the turret or drive-past set-up, and case 27, call linkedActor.startAnimation, so
     * linkedActor must be set before entering them.
     */
    private void setSoldierState(int newState) {
        switch (newState) {
            case 1:
                if (isTurretMode()) {
                    startAnimation(27, -1);
                    linkedActor.startAnimation(7, -1);
                    break;
                }
                startAnimation(0, -1);
                break;
            case 2:
                stopMotion();
                startAnimation(0, -1);
                break;
            case 3:
                attributes[4] = 100;
                attributes[28] = 0;
                attributes[29] = 16;
                startAnimation(25, -1);
                break;
            case 4:
                stopMotion();
                attributes[4] = 40;
                startAnimation(0, -1);
                break;
            case 5:
                attributes[1] = 0;
                startAnimation(26, 1);
                Game.playSound(34);
                break;
            case 6:
            case 7:
            case 28:
                if (!isTurretMode() && !isDrivingPast()) {
                    if (hasShield()) {
                        startAnimation(2, -1);
                        break;
                    }
                    startAnimation(1, -1);
                    break;
                }
                startAnimation(28, -1);
                linkedActor.startAnimation(8, -1);
                break;
            case 8:
                startAnimation(20, 1);
                break;
            case 9:
                startAnimation(21, 1);
                planJump(newState);
                break;
            case 10:
                startAnimation(22, 1);
                Game.playSound(42);
                break;
            case 11:
                startAnimation(44, 1);
                planJump(newState);
                Game.playSound(42);
                break;
            case 12:
                startAnimation(29, -1);
                break;
            case 13:
                startAnimation(58, 1);
                attributes[1] = 0;
                Game.playSound(35);
                hideOverlay();
                break;
            case 14:
                startAnimation(3, 1);
                Game.playSound(42);
                break;
            case 15:
                startAnimation(4, 1);
                break;
            case 16:
                startAnimation(5, 1);
                discardPath();
                break;
            case 17:
                startAnimation(6, -1);
                break;
            case 18:
                startAnimation(7, 1);
                break;
            case 19:
                emitEffect(0);
                startAnimation(MathUtil.random(9, 12), 1);
                Game.playSound(36);
                break;
            case 20:
                // Entering state 20 scores 50, counts the kill and zeroes attributes[1], so the
                // same score is not also passed through awardKill.
                Game.score += 50;
                Game.killCounts[0]++;
                bubble = null;
                if (linkedActor == null) {
                    if (state == 17) {
                        startAnimation(17, 1);
                    } else {
                        startAnimation(16, 1);
                    }
                } else {
                    startAnimation(18, 1);
                }
                attributes[1] = 0;
                Game.playSound(35);
                hideOverlay();
                break;
            case 21:
                startAnimation(12, 1);
                turnToward(enemy.posX, enemy.posY);
                break;
            case 22:
                startAnimation(13, 1);
                break;
            case 23:
                startAnimation(14, 1);
                discardPath();
                break;
            case 24:
                startAnimation(24, 1);
                break;
            case 25:
                startAnimation(15, 1);
                break;
            case 26:
                startAnimation(13, 1);
                Game.playSound(36);
                break;
            case 27:
                startAnimation(29, 1);
                linkedActor.startAnimation(9, 1);
                break;
            case 29:
                startAnimation(31, -1);
                // States 29 and 30 reload attributes 20 and 11 from their stored values in 21 and
                // 12.
                attributes[20] = attributes[21];
                showBubble(20);
                break;
            case 30:
                {
                    startAnimation(32, -1);
                    attributes[11] = attributes[12];
                    shadow = null;
                    Game.spawn(posX, hitBox[1], 24, 21);
                    break;
                }
            case 31:
                startAnimation(32, -1);
                showBubble(22);
                break;
            default:
                break;
        }
        // The state is assigned only after the switch, so each case still sees the previous state;
        // case 20 relies on this to choose the animation for a sprite that was in state 17.
        state = newState;
    }

	
   private void updateSoldier() {      
      if(isLocked())
         return;
      if(tickActionSet())
         return;
      if(isAttackingTarget())
         return;
      // Until attributes[27] is set, any state other than 0 spends each frame only on
      // isFullyInView(4). Once that succeeds the flag stays 1 and this branch is skipped from then
      // on.
      if(attributes[27] == 0 && state != 0) {
         if(isFullyInView(4))
            attributes[27] = 1;
         return;
      }      
      updateFall();
      // enemy is reset to the hero every frame, so the switch below always reads the hero's
      // current position.
      enemy = Game.player;
      if(this.isIdle()) {    
         checkHeavyHit();
         checkHeroAttack();    
         int hitResult;
         // A result of 4 with no linked actor removes the sprite at once instead of letting it
         // play state 20.
         if((hitResult = checkHits()) == 1 || hitResult == 4) {
            if(attributes[1] <= 0) { 
               if(hitResult == 4 && linkedActor == null) {
                  awardKill(posX, posY);
                  destroy();
                  return;
               }
               this.setSoldierState(20);
            }
         } else if(hitResult == 2) {
            this.setSoldierState(2);
         }
      }      
      // Only states 20, 24, 5 and 13 may keep running with attributes[1] at or below zero. Every
      // other state is forced into 20 here, after the targeting checks above have had their
      // chance.
      if(state != 20 && state != 24 
         && state != 5 && state != 13 && attributes[1] <= 0) {
         this.setSoldierState(20);
      }
      switch(state) {
         case 0: {
            if(attributes[7] > 0) {
               actionSet = new Options();
               actionSet.load(Options.scriptIndex(attributes[7])); 
               actionSet.start();
            }
            if(isLookout()) {
               this.setSoldierState(29);
               break;
            }
            // Starting the counter at its threshold lets case 1 act on the very first increment.
            attributes[11] = attributes[12];
            if(attributes[24] == 0) {
               this.setSoldierState(6);
               break;
            }
            if(isDropping() || isTurretMode() || isDrivingPast()) {
               if(this.linkedActor == null) {
                  // A non-negative attributes[30] selects an existing sprite to link. Only that
                  // sprite gets its owner set here; otherwise a new one is spawned.
                  if(this.attributes[30] >= 0) { 
                     this.linkedActor = Game.findSprite(this.attributes[30]);
                     this.linkedActor.owner = this;
                  } else
                     this.linkedActor = this.spawnVehicle(this.posX, this.posY, 1, true); 
                  if(this.attributes[24] == 3) {
                     this.linkedActor.attributes[3] = 3; 
                  }                  
               }
               int rideOffset;
               // Mode 2 rides 80 above and the others 60. The linked actor shares the same offset.
               if(this.attributes[24] == 2)
                  rideOffset = -80;
               else
                  rideOffset = -60;            
               this.heightOffset = rideOffset;
               this.linkedActor.heightOffset = rideOffset;
               this.linkedActor.state = 3;    
               if(isTurretMode() || isDropping()) {
                  // Starting from -32 makes case 1 wait attributes[12] + 32 frames instead of
                  // attributes[12]. With attributes[12] = 20 that is 52 frames rather than 20.
                  if(Game.player.state == 74)
                     attributes[11] = -32;
                  else
                     attributes[11] = 0;      
               } else if(isDrivingPast()) {
                  this.setSoldierState(28);
                  drawX = 0;
                  moveToDrawPosition();
                  break;
               }
               this.setSoldierState(1);
            } else
               this.setSoldierState(1);             
         	break;
         }
         case 1:
            if(++attributes[11] >= attributes[12]) {
               if(attributes[24] == 0) {
                  // The 90% test uses integer division: attributes[2] = 55 gives 49, so
                  // attributes[1] must be at most 49. The check then adds a 30% roll.
                  if((this.palette == 2 || this.isResting()) 
                     && this.attributes[10] != 2 
                     && this.attributes[26] > 0 
                     && this.attributes[1] <= this.attributes[2] * 9 / 10 
                     && MathUtil.random(0, 100) < 30) {
                     this.setSoldierState(16);                         
                     break;    
                  }
                  this.setSoldierState(7); 
                  break;
               } else if(isDropping()) {  
                  if(isBoxInView(0))
                     this.setSoldierState(15);
               } else if(isTurretMode()) { 
                  this.setSoldierState(7);
                  break;
               } else if(!isDrivingPast()) {
                  if(this.attributes[24] == 4) {
                     int distance = Game.distance(this, enemy);
                     if(Game.player.isVulnerable() && distance <= 213) {
                        if(isBoxInView(0))
                           this.setSoldierState(11);
                     }
                  }
               } 
            }
            break;
         case 2:
            // Lowers attributes[4] by 5 per frame down to a floor of 40, which takes 12 frames
            // from 100. Case 4 climbs back to 100 the same way.
            if(attributes[4] > 40) {
               attributes[4] -= 5;
               if(attributes[4] <= 40)
                  attributes[4] = 40;
               break;
            }
            this.setSoldierState(3);
            break;
         case 3:
            if(placeOverlay(129, posX, hitBox[1]))
               showOverlay();
            if(this.hitByThrow()) {
               this.setSoldierState(5);
               hideOverlay();
               break;
            }
            // Roams for at most 150 frames before backing off to state 4.
            if(++attributes[28] >= 150) {
               this.setSoldierState(4);
               hideOverlay();
               break;
            }
            if(++attributes[29] >= 16) {
               attributes[29] = 0;
               velX = (Game.randomBool() ? 1 : -1) * this.moveSpeed();            
               velY = (Game.randomBool() ? 1 : -1) * this.moveSpeed();
               setFacingLeft(velX < 0);   
               break;
            }
            if(!tryStep())
               attributes[29] = 16;    
            break;
         case 4:
            if(attributes[4] < 100) {
               attributes[4] += 5;
               if(attributes[4] >= 100)
                  attributes[4] = 100;
               break;
            }
            attributes[11] = attributes[12];
            attributes[4] = 100; 
            this.setSoldierState(1);
            break;
         case 5:
         case 13:
         case 20: {
            if(this.groupId == -1) {
               if(attributes[25] == 1) {
                  attributes[25] = 0;
                  discardPath();
               }
            } else {
               if(activateById(attributes[25], true))
                  attributes[25] = -1;
            }
            if(animation.isFinished()) {
               drawOrder = enemy.drawOrder - 1;   
               if(linkedActor == null) {
                  // With no linked actor, the sprite lingers 16 more frames after its animation
                  // ends and is then destroyed.
                  if(++attributes[31] >= 16)
                     destroy();
               }
            }
            if(this.isDropping() || this.isTurretMode()) {
               // Raises heightOffset by 5 per frame and snaps it to 0 once within 5. From -60 this
               // reaches 0 on the 11th frame.
               this.heightOffset += 5;
               if(Math.abs(this.heightOffset) <= 5)
                  this.heightOffset = 0;
               if(this.linkedActor != null) {
                  this.linkedActor.releaseFromRider();
                  this.linkedActor = null;
                  this.stopMotion();                  
               } else if(!this.isBoxInView(4)) 
                  this.destroy();
            } 
            break;
         }
         case 6:
            turnToward(enemy.posX, enemy.posY);
            if(!isBoxInView(0)) 
               followPath(enemy.posX, enemy.posY, this.moveSpeed());
            else {
               discardPath();
               this.setSoldierState(7);
            }
            break;
         case 7: { 
            turnToward(enemy.posX, enemy.posY);
            if(!isBoxInView(0)) {
               discardPath();
               this.setSoldierState(6);
               break;
            }
            if(attributes[10] == 2) {
               followPath(enemy.posX, enemy.posY, this.moveSpeed()); 
               if(Game.distance(this, enemy) <= 120) {
                  this.setSoldierState(15); 
               }
               break;
            }             
            if(isTurretMode()) {
               int[] p = findLandingSpot(enemy, 6); 
               if(followPath(p[0], p[1], 1024)) 
                  this.setSoldierState(27); 
               break;
            }            
            int[] p = findLandingSpot(enemy, 3);
            boolean arrived = followPath(p[0], p[1], this.moveSpeed());
            boolean leap = false;
            if(((this.palette == 1) || this.isResting()) && this.attributes[10] != 2) {
               int roll = MathUtil.random(0, 100); 
               int distance = Game.distance(this, this.enemy);
               int heightGap = MathUtil.abs(this.enemy.drawY - this.drawY);
               // A leap needs a distance from 80 to 120, at most 40 of vertical gap, and an 8%
               // roll each frame.
               if(distance <= 120 && distance >= 80 && heightGap <= 40 && roll < 8)
                  leap = true;
            }
            if(leap) { 
               this.setSoldierState(8);      
            } else {
               if(arrived) {
                  this.setSoldierState(14); 
               }
            }   
            break;
         }
         case 8: 
            if(animation.isFinished()) {
               attributes[20] = 0;
               this.setSoldierState(9);
            }
            break;
         case 9: 
            if(++attributes[20] >= attributes[21]) 
               this.setSoldierState(10);
            break;
         case 10: 
            // Ten-step interpolation: step k uses k * unit / 10, so step 5 is the halfway point.
            // Once the counter passes 10, the sprite falls and melee is tried.
            if(++attributes[13] <= 10) { 
               MathUtil.bezier(attributes[14],
                       attributes[15], 
                       attributes[16], 
                       attributes[17], 
                       attributes[18], 
                       attributes[19],
                       (attributes[13] * MathUtil.unit / 10));
               posX = MathUtil.toFixed(MathUtil.resultX);
               posY = MathUtil.toFixed(MathUtil.resultY);
               break;
            } 
            startFalling(true);
            melee();
            if(animation.isFinished()) {
               attributes[11] = 0;
               this.setSoldierState(1);
            }
            break;
         case 11: 
            turnToward(enemy.posX, enemy.posY);
            if(++attributes[13] <= 10) { 
               MathUtil.bezier(attributes[14],
                       attributes[15], 
                       attributes[16], 
                       attributes[17], 
                       attributes[18], 
                       attributes[19],
                       (attributes[13] * MathUtil.unit / 10));
               // Unlike case 10, the result goes into drawX/drawY without a fixed-point
               // conversion, followed by moveToDrawPosition.
               drawX = MathUtil.resultX;
               drawY = MathUtil.resultY;
               moveToDrawPosition();
               // Both bounds are refreshed before the overlap test so it uses this frame's
               // positions. An early overlap ends the lunge before step 10.
               enemy.updateBounds(0);
               this.updateBounds(0);
               if(Game.overlaps(collisionBox, enemy.collisionBox)) 
                  this.setSoldierState(12);
               break;     
            } 
            this.setSoldierState(12);
            break;
         case 12: 
            this.setFacingLeft(Game.player.isFacingLeft());
            Game.player.setActive(false);
            if(Game.isPromptIdle())
               Game.spawnEffectAt(2, Game.toScreenX(posX), Game.toScreenY(posY));  
            if(Game.promptResult() == 1) { 
               Game.closePrompt();
               Game.player.setActive(true);
               this.setSoldierState(13); 			
               break;
            }
            drawOrder = enemy.drawOrder + 1;
            // The enemy's bounds are refreshed so collisionBox[3] is current before it is copied
            // into posY.
            enemy.updateBounds(0);
            posX = enemy.posX + enemy.velX;
            posY = enemy.collisionBox[3];
            // The attack fires once every 16 frames while the hold lasts.
            if(MathUtil.frameCount % 16 == 0)
               this.attack(enemy, 15, 0, 20); 
            break;
         case 14:
         case 27:
            melee();
            if(animation.isFinished()) {
               attributes[11] = 0;
               this.setSoldierState(1);
            }
            break;
         case 15: 
            melee();
            if(animation.isFinished()) {
               attributes[11] = 0;
               this.setSoldierState(1);
            }
            break;
         case 16: 
            turnToward(enemy.posX, enemy.posY);
            if(animation.isFinished()) {
               this.setSoldierState(17);
               if(this.bubble == null) {
                  this.bubble = new SpriteEffect(Game.sheets[25], drawX, drawY);
                  bubble.play(1, -1);
               }
            }
            break;
         case 17: {
            if(MathUtil.frameCount % 5 == 0)
               Game.playSound(42);
            followPath(enemy.posX, enemy.posY, this.moveSpeed());  
            melee();
            // attributes[26] counts the remaining frames. When it runs out, the bubble reference
            // is dropped.
            if(--attributes[26] <= 0) {
               this.setSoldierState(18);
               this.bubble = null;
            }           
            break;
         }
         case 18: 
            if(animation.isFinished()) {
               attributes[11] = 0;
               this.setSoldierState(1);
            }
            break;
         case 19: 
            if(this.linkedActor == null) 
                tryStep();    
            clampToPlatform();
            if(animation.isFinished()) {
               this.setSoldierState(1);
               velX = 0;
            }
            break;
         case 21:
            if(getAnimationFrame() > 0)
               Game.onKill();
            if(animation.isFinished()) {
               attributes[3] = 0;         
               this.setSoldierState(1); 
            }
            break;
         case 22:
            if(animation.isFinished()) 
               this.setSoldierState(23); 
            break;
         case 23: { 
            if(Game.player.target == this)
               spawnOverlay(97);
            else
               hideOverlay();
            if(animation.isFinished()) {
               this.setSoldierState(25); 
               hideOverlay();
               break;
            }
            if(grabScore() > 0) {
               Game.addEvent(4);
               attributes[1] = 0; 
               attributes[5] = 1;        
               this.setSoldierState(24);  
               hideOverlay();
               Game.score += 50;
               Game.killCounts[0]++;
               hideOverlay();
            } 
            break; 
         }
         case 24: 
            if(animation.isFinished()) {
               Game.onKill();
               // This assigns state directly, so resumeState keeps its older value and no animation or
               // sound is set.
               state = 20;
            }
            break;
         case 25: 
            if(animation.isFinished()) 
               this.setSoldierState(1); 
            break;
         case 26: { 
            tryStep();
            
            // Friction of 512 per frame toward zero: velX = 2048 becomes 1536, then 1024, then
            // 512, and is then zeroed. A zero velX gets +512 and is zeroed in the same frame.
            velX += velX > 0 ? -512 : 512;
            clampToPlatform();
            if(MathUtil.abs(velX) <= MathUtil.abs(512)) {
               velX = 0;
               if(attributes[1] <= 0) {
                  Game.score += 50;
                  Game.killCounts[0]++;
                  state = 20;
                  break;
               }
               if(animation.isFinished()) 
                  this.setSoldierState(23); 
            }
            break;
         }
         case 28: 
            setFacingLeft(false);
            // Slides right 4 units per frame and is destroyed once drawX reaches 280.
            drawX += 4;
            moveToDrawPosition();
            if(drawX >= 280)
               destroy();
            break;
         case 29: 
            if(--attributes[20] <= 0)
               this.setSoldierState(30);
            break;
         case 30: 
            if(this.isInRange()) {
               this.setSoldierState(31);
               break;
            }
            if(--attributes[11] <= 0) {
               this.setSoldierState(29);
            }
            break;
         case 31: 
            // attributes[33] limits each watch window to 32 frames. attributes[34] counts frames
            // with isInRange true, and from the 16th such frame Game.triggerAlarm runs on every one
            // of them. Both counters reset on the return to 29.
            if(++attributes[33] >= 32) {
               this.setSoldierState(29);
               attributes[33] = 0;
               
               attributes[34] = 0;
            }
            if(this.isInRange()) { 
               if(++attributes[34] >= 16) {
                  Game.triggerAlarm();
               }
            }
            break;
      }
      followPlatform(); 
      if(this.isDropping()) { 
         this.turnToward(this.enemy.posX, this.enemy.posY);   
         if(Game.isCameraLocked()) { 
         
            this.updateDrawPosition();
                  
            int dx = 0;
            if(this.state != 15) {
               // 120 / 2 is 60, so the target alternates between 60 and 120 every 100 frames and
               // is approached 2 units per frame. In state 15, accelX keeps its previous value.
               dx = MathUtil.frameCount % 200 < 100 ? 120 / 2 : 120;
               if(this.drawX < dx)
                  this.accelX = 2; 
               else if(this.drawX > dx)
                  this.accelX = -2;    
               else
                  this.accelX = 0;   
            }
            this.drawX += this.accelX; 
            this.moveToDrawPosition();   
         } else {
            // Without the camera lock, velX follows the hero's scroll speed and the target
            // alternates between 60 and 180.
            this.attributes[32] = Game.player.cruiseSpeed;
            this.velX = this.attributes[32];
            int dx = 0;
            if(this.state != 15) {
               dx = MathUtil.frameCount % 200 < 100 ? 60 : 180;
               if(this.drawX < dx)
                  this.accelX = 512; 
               else if(this.drawX > dx)
                  this.accelX = -512;  
               else        
                  this.accelX = 0;
            }            
            this.applyMotion();
         }
      }
      updateOverlay(); 
   }
	
   private boolean isAggressive() {
      if(palette == 1) 
         return true;
      return false;
   }
	
   public final boolean isDisabled() {
      if(this.attributes[10] == 5)
         return true;
      return false;
   }
	
   private boolean isFleeing() {
      if(this.attributes[10] == 6) 
         return true;
      return false;
   }
	
   /**
    * Range applies only in states 21 to 23, at a distance of 80 or less. State 22 also needs a
    * facing angle between deg60 and deg120, and state 21 the same direction as the enemy.
    */
   private boolean isInAttackRange() {
      if(Game.player.state == 15)
         return false;
      int dist = Game.distance(this, enemy);
      if(state == 22) {
         int angle = angleToEnemy();
         if(dist <= 80 
            && (angle >= GameConfig.deg60 && angle <= GameConfig.deg120))
            return true;
      } else if(state == 21) {
         if(dist <= 80 && isFacing(enemy)) 
            return true;
      } else if(state == 23) {
         if(dist <= 80) 
            return true;
      }
      return false;
   }
	
   public final boolean isFree() {
      if(tickActionSet())
         return false;
      if(isAttackingTarget())
         return false;
      if(isFleeing())
         return false;
      if(this.state != 14 
         && this.state != 0 
         && this.state != 15 
         && this.state != 16 
         && this.state != 19
         && this.state != 2 
         && this.state != 3 
         && this.state != 4 
         && this.state != 5 
         && this.state != 20
         && this.state != 18 
         && this.state != 17)
         return true;
      return false;
   }
	
   private boolean isNotDisabled() {
      if(isDisabled()) 
         return false;
      return true;
   }
	
   private boolean isPatrolling() {
      if(this.state != 2 
         && this.state != 3 
         && this.state != 4 
         && this.state != 5)
         return false;
      return true;
   }
	
   private void takeSentryHit(Sprite attacker, int damage, int knockback) {
      setSentryState(20);
      boolean facingLeft = attacker.isFacingLeft();
      // A kind 7 attacker pushes by relative position rather than by its own facing.
      if(attacker.type == 7)
         facingLeft = posX < attacker.posX;
      if(facingLeft) {
         setFacingLeft(false);
         this.velX = -knockback;
      } else {
         setFacingLeft(true);
         this.velX = knockback;
      }
      // attributes[1] may drop below zero; updateSoldier treats any value <= 0 as defeated.
      attributes[1] -= damage;
   }
	
   /**
    * attributes[3] must be exactly 100, the value set on entering state 3.
    */
   public final boolean canBePulled() {
      if(!isDisabled() && !isFleeing() 
         && isFree() 
         && linkedActor == null
         && attributes[3] == 100)
         return true;
      return false;
   }
	
   public final void pullToward(int tx, int ty) {
      if(!canBePulled())
         return;  
      turnToward(tx, ty);
      setSentryState(17);
      // getAnimationDuration must be nonzero, because int division by zero throws ArithmeticException. The
      // quotient truncates toward zero.
      velX = (tx - posX) / getAnimationDuration();
      velY = (ty - posY) / getAnimationDuration();
   }
	
   private int[] findFlankSpot(Sprite target, int range) {
      int[] spot = new int[2];
      int tx = MathUtil.fromFixed(target.posX);
      int ty = MathUtil.fromFixed(target.posY);
      // Positions are fixed-point and tiles are 20 wide. The in-tile offset is kept so the result
      // lands at the same spot within its tile; for example, tx = 135 gives tile 6 with offset 15.
      int tileX = tx / 20;
      int tileY = ty / 20;
      int offX = tx % 20;
      int offY = ty % 20;
      // The direction points from the target toward this sprite, and an equal position counts as
      // +1.
      int dir = posX - target.posX < 0 ? -1 : 1;
      int col;
      // If the tile six tiles out is off the map, the sprite's own position is returned.
      if(Game.isOutOfMap(col = tileX + dir * 6, tileY)) {
         spot[0] = posX;
         spot[1] = posY;
         return spot;
      }
      // step back toward the target while the tile stays blocked
      for(; isBlocked(Game.getTile(col, tileY)); col += dir * -1) {
         if(Game.isOutOfMap(col, tileY)) {
            spot[0] = posX;
            spot[1] = posY;
            return spot;
         }
      }
      spot[0] = MathUtil.toFixed(col * 20 + offX);
      spot[1] = MathUtil.toFixed(tileY * 20 + offY);
      clampPointToPlatform(spot);
      clampPointToView(spot);
      return spot;
   }
	
   /**
    * Sets the entry animation and sound for newState, then stores the state being left in resumeState
    * before overwriting state. States with no case here change state without setting an animation.
    */
   private void setSentryState(int newState) { 
      switch(newState) {
         case 1:
            if(isDisabled())
               startAnimation(21, -1);
            else
               startAnimation(0, -1);
            break;
         case 2: 
            stopMotion();
            startAnimation(0, -1);
            break;
         case 3: 
            attributes[3] = 100;
            attributes[19] = 0; 
            startAnimation(17, -1);
            break;
         case 4: 
            stopMotion();
            attributes[3] = 40; 
            startAnimation(0, -1);
            break;
         case 5:
            attributes[1] = 0;
            startAnimation(18, 1);
            Game.playSound(34);
            break;  
         case 11:
            startAnimation(5, 1);
            break;
         case 8:  
            startAnimation(2, 1); 
            break;
         case 9: 
            startAnimation(3, -1);
            break;
         case 10: 
            if(attributes[10] == 0) { 
               startAnimation(4, 1);
               break;   
            } 
            if(isDisabled()) {
               startAnimation(22, 1); 
               break;
            }
            startAnimation(14, 1); 
            break;
         case 6: 
         // A linked sprite keeps its current animation on entering 6, 21 or 7.
         case 21 : 
            if(linkedActor != null)
               break;
            startAnimation(1, -1);
            break;
         case 7:
            if(linkedActor != null) 
               break; 
            startAnimation(1, -1);
            break; 
         case 12: 
            startAnimation(0, -1); 
            break;
         case 13: 
            emitEffect(0);
            startAnimation(MathUtil.random(6, 8), 1);  
            Game.playSound(36);
            break;
         case 15: 
            startAnimation(9, 1); 
            break;
         case 20:
            startAnimation(9, 1);
            Game.playSound(36);
            break;
         case 14:
            // Every entry into 14 adds 40 points and counts a kill.
            Game.score += 40; 
            Game.killCounts[0]++;
            if(isDisabled()) {
               startAnimation(23, 1);
            } else {
               startAnimation(13, 1);
               Game.playSound(35);
            }
            hideOverlay();
            break;
         case 16:
            startAnimation(10, 1);
            discardPath();
            break;
         case 17: 
            startAnimation(25, 1);
            break;
         case 18:
            startAnimation(16, 1);    
            break;
         case 19:
            startAnimation(11, 1);
            break;
         case 22:
            startAnimation(19, -1);
            break;  
         case 23: 
            startAnimation(20, -1); 
            showBubble(22);
            break;
      }
      // remember the state being left before switching
      this.resumeState = state; 
      this.state = newState;
   }

    /**
     * Per-frame AI. It returns early when inactive, when an effect ticks, or while attacking. A
     * sprite that has not yet detected the player only looks for it. The method ends with
     * updateOverlay.
     */
    private void updateSentry() {
        if (isLocked()) {
            return;
        }
        if (tickActionSet()) {
            return;
        }
        if (isAttackingTarget()) {
            return;
        }
        // Until it has noticed the player, it only looks for it
        if (attributes[18] == 0 && state != 0) {
            if (isFullyInView(4)) {
                attributes[18] = 1;
            }
            return;
        }
        enemy = Game.player;
        if (isFree()) {
            checkHeavyHit();
            checkHeroAttack();
            int status;
            // The else branch is reached only when status is 1 or 4 and health is zero or less.
            // Status 4 with no linked actor removes the sprite at once; any other case there ends
            // in state 14. With health left, only status 2 changes the state.
            if ((status = checkHits()) != 1 && status != 4 || attributes[1] > 0) {
                if (status == 2) {
                    setSentryState(2);
                }
            } else {
                if (status == 4 && linkedActor == null) {
                    awardKill(posX, posY);
                    destroy();
                    return;
                }
                setSentryState(14);
            }
        }
        // With health at or below zero, every state except 14, 18 and 5 is forced to 14, so the
        // switch below never runs a living state for a dead sprite.
        if (state != 14 && state != 18 && state != 5 && attributes[1] <= 0) {
            setSentryState(14);
        }
        // break stateUpdate skips the approach to the enemy below the switch; a plain break runs it
        stateUpdate: {
            switch (state) {
                case 0:
                    if (attributes[6] > 0) {
                        // A new action set is built each time state 0 runs, but only when
                        // attributes[6] is positive.
                        actionSet = new Options();
                        actionSet.load(Options.scriptIndex(attributes[6]));
                        actionSet.start();
                    }
                    // A route sends the sprite to waypoint walking in state 21 and skips the
                    // linked-actor setup.
                    if (hasRoute()) {
                        setSentryState(21);
                        break stateUpdate;
                    }
                    // Starting the counter at attributes[14] makes case 1 act on its first frame.
                    // For type 3 it starts at -32 or 0 instead, which adds a wait of
                    // attributes[14] plus 32 frames, or just attributes[14].
                    attributes[13] = attributes[14];
                    if (attributes[10] == 3 || attributes[10] == 4) {
                        if (attributes[10] == 3) {
                            if (Game.player.state == 74) {
                                attributes[13] = -32;
                            } else {
                                attributes[13] = 0;
                            }
                        }
                        int height;
                        int childType;
                        if (attributes[10] == 3) {
                            height = -80;
                            childType = 1;
                        } else {
                            height = -60;
                            childType = 13;
                        }
                        if (linkedActor == null) {
                            if (attributes[21] >= 0) {
                                // A non-negative attributes[21] names an existing sprite to link;
                                // its result is used directly, so that id must resolve to a
                                // sprite.
                                linkedActor = Game.findSprite(attributes[21]);
                                linkedActor.owner = this;
                            } else {
                                // Type 3 spawns child type 1 and type 4 spawns child type 13; both
                                // sprites share the same negative height offset.
                                linkedActor = spawnVehicle(posX, posY, childType, true);
                            }
                            if (attributes[10] == 4) {
                                linkedActor.attributes[3] = 3;
                            }
                        }
                        heightOffset = height;
                        linkedActor.heightOffset = height;
                        linkedActor.state = 3;
                    }
                    setSentryState(1);
                    break stateUpdate;
                case 1:
                    if (++attributes[13] >= attributes[14]) {
                        if (attributes[10] == 0) {
                            setSentryState(7);
                        } else if (attributes[10] == 2) {
                            // Type 2 attacks only within distance 213; otherwise the counter stays
                            // past the limit and the check repeats every frame.
                            if (Game.distance(this, enemy) <= 213) {
                                if (attributes[9] == 0) {
                                    setSentryState(10);
                                } else {
                                    setSentryState(11);
                                }
                            }
                        } else if (attributes[10] == 3) {
                            if (isBoxInView(0)) {
                                setSentryState(11);
                            }
                        } else if (attributes[10] == 4) {
                            setSentryState(7);
                        } else if (isAmbushType() && (enemy.state == 47 || enemy.state == 48 || enemy.state == 49) && isBoxInView(0)) {
                            setSentryState(10);
                        }
                    }
                    break stateUpdate;
                case 2:
                    if (attributes[3] > 40) {
                        // Lowers attributes[3] by 5 per frame to a floor of 40, so 100 reaches 40
                        // after 12 frames. Case 4 raises it back to 100 the same way.
                        attributes[3] -= 5;
                        if (attributes[3] < 40) {
                            attributes[3] = 40;
                        }
                        break stateUpdate;
                    }
                    setSentryState(3);
                    break stateUpdate;
                case 3:
                    if (placeOverlay(129, posX, hitBox[1])) {
                        showOverlay();
                    }
                    if (hitByThrow()) {
                        setSentryState(5);
                        hideOverlay();
                        break stateUpdate;
                    }
                    // Wandering ends after 150 frames; setSentryState case 3 clears this counter.
                    if (++attributes[19] >= 150) {
                        setSentryState(4);
                        hideOverlay();
                        break stateUpdate;
                    }
                    // Every 16 frames a new random direction
                    if (++attributes[20] >= 16) {
                        attributes[20] = 0;
                        // Each axis gets plus or minus 256 (1 shifted left by 8), so the wander is
                        // always diagonal.
                        velX = (Game.randomBool() ? 1 : -1) << 8;
                        velY = (Game.randomBool() ? 1 : -1) << 8;
                        setFacingLeft(velX < 0);
                        break stateUpdate;
                    }
                    if (!tryStep()) {
                        // A blocked step sets the counter to 16, so the next frame's increment
                        // reaches the limit and picks a new direction at once.
                        attributes[20] = 16;
                    }
                    break stateUpdate;
                case 4:
                    if (attributes[3] < 100) {
                        attributes[3] += 5;
                        if (attributes[3] > 100) {
                            attributes[3] = 100;
                        }
                        break stateUpdate;
                    }
                    attributes[13] = attributes[14];
                    attributes[3] = 100;
                    setSentryState(1);
                    break stateUpdate;
                case 5:
                case 14:
                    {
                        if (groupId == -1) {
                            if (attributes[17] == 1) {
                                attributes[17] = 0;
                                discardPath();
                            }
                        } else if (activateById(attributes[17], true)) {
                            attributes[17] = -1;
                        }
                        if (animation.isFinished()) {
                            // Keeps this sprite's draw order different from the player's by stepping it
                            // one below when they match.
                            if (drawOrder == enemy.drawOrder) {
                                drawOrder = enemy.drawOrder - 1;
                            }
                            // Without a linked actor the sprite is removed after 16 frames with a
                            // finished animation. Ambush types are moved to ground level and
                            // removed on the first such frame.
                            if (linkedActor == null && ++attributes[22] >= 16) {
                                destroy();
                            }
                            if (isAmbushType()) {
                                awardKill(posX, getCenterYAt(0));
                                destroy();
                            }
                        }
                        if (attributes[10] != 3 && attributes[10] != 4) {
                            break stateUpdate;
                        }
                        heightOffset += 5;
                        // The snap keeps the offset at zero: from 0 the next +5 gives 5, which
                        // snaps back. Example: -80 rises to -5 after 15 frames, then becomes 0.
                        if (Math.abs(heightOffset) <= 5) {
                            heightOffset = 0;
                        }
                        // The first frame here detaches and drops the linked actor. Only on later
                        // frames is a type 3 sprite removed, once the player is outside range 4.
                        if (linkedActor != null) {
                            linkedActor.releaseFromRider();
                            linkedActor = null;
                            stopMotion();
                            break stateUpdate;
                        }
                        if (attributes[10] == 3 && !isBoxInView(4)) {
                            destroy();
                        }
                        break stateUpdate;
                    }
                case 6:
                    turnToward(enemy.posX, enemy.posY);
                    if (!Game.isInside(hitBox, Game.viewBounds)) {
                        stepToward(enemy.posX, enemy.posY, 768);
                        break;
                    }
                    discardPath();
                    setSentryState(7);
                    break;
                case 7:
                    break;
                case 8:
                    turnToward(enemy.posX, enemy.posY);
                    if (animation.isFinished()) {
                        setSentryState(9);
                        attributes[11] = 0;
                    }
                    break stateUpdate;
                case 9:
                    turnToward(enemy.posX, enemy.posY);
                    if (++attributes[11] >= attributes[12]) {
                        setSentryState(10);
                    }
                    break stateUpdate;
                case 10:
                case 11:
                    {
                        updateBounds(2);
                        if (!Game.isEmptyRect(attackBox) && isBoxInView(1)) {
                            if (attributes[9] == 0) {
                                // The default angle follows the facing. Type 2 uses angleToEnemy
                                // instead, and ambush types aim straight left or right at the
                                // player.
                                int angle = isMirrored() ? GameConfig.deg180 : GameConfig.deg0;
                                if (attributes[10] == 2) {
                                    angle = angleToEnemy();
                                } else if (isAmbushType()) {
                                    angle = posX > enemy.posX ? GameConfig.deg180 : GameConfig.deg0;
                                }
                                Game.setSpawnFlag(true);
                                Game.spawnProjectile(21, angle, attackBox[0], attackBox[1], drawOrder, posX, posY, false, 0);
                            } else {
                                // heightOffset goes through toFixed before being added to posY, to
                                // match the units of positions.
                                placeOverlay(61, enemy.posX, enemy.posY + MathUtil.toFixed(enemy.heightOffset));
                            }
                        }
                        if (animation.isFinished()) {
                            // Reset to zero so state 1 waits a full attributes[14] frames before
                            // the next attack.
                            attributes[13] = 0;
                            setSentryState(1);
                        }
                        break stateUpdate;
                    }
                case 12:
                    {
                        turnToward(enemy.posX, enemy.posY);
                        if (platform == null) {
                            platform = Game.spawnEffectSprite(posX, posY, 33, isFacingLeft());
                            break stateUpdate;
                        }
                        // The spawned type 33 sprite is watched until it sets flag 0x8000. The
                        // cooldown then restarts from zero in state 1.
                        if ((platform.flags & 0x8000) != 0) {
                            platform = null;
                            attributes[13] = 0;
                            setSentryState(1);
                        }
                        break stateUpdate;
                    }
                case 13:
                    if (linkedActor == null) {
                        tryStep();
                    }
                    applyMotion();
                    if (animation.isFinished()) {
                        setSentryState(1);
                        velX = 0;
                    }
                    break stateUpdate;
                case 15:
                    if (animation.isFinished()) {
                        setSentryState(16);
                    }
                    break stateUpdate;
                case 16:
                    {
                        if (Game.player.target == this) {
                            spawnOverlay(97);
                        } else {
                            hideOverlay();
                        }
                        if (animation.isFinished()) {
                            setSentryState(19);
                            hideOverlay();
                            break stateUpdate;
                        }
                        if (grabScore() > 0) {
                            // A hit during this window scores 40 and leads to state 18, whose
                            // finished animation calls Game.onKill.
                            attributes[4] = 1;
                            Game.addEvent(4);
                            setSentryState(18);
                            Game.score += 40;
                            Game.killCounts[0]++;
                            hideOverlay();
                        }
                        break stateUpdate;
                    }
                case 17:
                    if (animation.isFinished()) {
                        // When animation 25 finishes, the sprite switches to 26 and snaps to the
                        // player's position. While 25 plays, it follows the player through
                        // applyMotion.
                        if (getAnimationId() == 25) {
                            startAnimation(26, 1);
                            stopMotion();
                            posX = Game.player.posX;
                            posY = Game.player.posY;
                        } else {
                            setSentryState(16);
                        }
                    }
                    if (getAnimationId() == 25) {
                        applyMotion();
                    }
                    break stateUpdate;
                case 18:
                    if (animation.isFinished()) {
                        // State 14 is assigned directly rather than through setSentryState, so the
                        // animation does not change.
                        state = 14;
                        Game.onKill();
                    }
                    break stateUpdate;
                case 19:
                    if (animation.isFinished()) {
                        setSentryState(1);
                    }
                    break stateUpdate;
                case 20:
                    {
                        tryStep();
                        // Friction of 512 per frame pulls velX toward zero, and the sprite stops
                        // at 512 or less. Example: 2560 falls to 2048, 1536, 1024 and 512,
                        // stopping on the fourth frame.
                        velX += velX > 0 ? -512 : 512;
                        applyMotion();
                        if (MathUtil.abs(velX) <= MathUtil.abs(512)) {
                            velX = 0;
                            // With no health left it scores 40 and sets state 14 directly,
                            // bypassing setSentryState, so no new animation is chosen.
                            if (attributes[1] <= 0) {
                                Game.score += 40;
                                Game.killCounts[0]++;
                                state = 14;
                            } else if (animation.isFinished()) {
                                setSentryState(16);
                            }
                        }
                        break stateUpdate;
                    }
                case 21:
                    {
                        if (isInAttackRange()) {
                            setSentryState(23);
                            break stateUpdate;
                        }
                        // A negative attributes[23] means no route point, so routePoint stays null and
                        // the sprite stands still until it spots the player.
                        if (attributes[23] >= 0 && routePoint == null) {
                            routePoint = findPathNode(attributes[23]);
                            attributes[13] = routePoint.frame;
                        }
                        if (routePoint != null) {
                            turnToward(routePoint.fixedX, routePoint.fixedY);
                            if (stepToward(routePoint.fixedX, routePoint.fixedY, 768)) {
                                // At a path node the next one is taken in the walking direction; at the end of the route it turns back
                                if (attributes[24] == 0) {
                                    if (routePoint.nextNodeId >= 0) {
                                        attributes[23] = routePoint.nextNodeId;
                                    } else if (routePoint.prevNodeId >= 0) {
                                        attributes[24] = 1;
                                        attributes[23] = routePoint.prevNodeId;
                                    }
                                } else if (routePoint.prevNodeId >= 0) {
                                    attributes[23] = routePoint.prevNodeId;
                                } else if (routePoint.nextNodeId >= 0) {
                                    attributes[24] = 0;
                                    attributes[23] = routePoint.nextNodeId;
                                }
                                // When a point has neither next nor previous, attributes[23] is
                                // unchanged and the sprite returns to the same point after its
                                // wait.
                                routePoint = null;
                                setSentryState(22);
                            }
                        }
                        break stateUpdate;
                    }
                case 22:
                    if (isInAttackRange()) {
                        setSentryState(23);
                        break stateUpdate;
                    }
                    // Waits attributes[13] frames, loaded from the waypoint's frame in case 21,
                    // before walking on.
                    if (--attributes[13] <= 0) {
                        setSentryState(21);
                    }
                    break stateUpdate;
                case 23:
                    // After 32 frames the sprite leaves the alert state for the state held in
                    // resumeState, and both counters restart.
                    if (++attributes[26] >= 32) {
                        setSentryState(this.resumeState);
                        attributes[26] = 0;
                        attributes[27] = 0;
                        shadow = null;
                    }
                    // attributes[27] counts only frames where the player is seen and is not
                    // cleared when sight is lost. So 16 such frames within one 32-frame window
                    // raise the alarm, and it is raised again on each further seen frame.
                    if (isInAttackRange() && ++attributes[27] >= 16) {
                        Game.triggerAlarm();
                    }
                    break stateUpdate;
                default:
                    break stateUpdate;
            }
            // Only cases 6 and 7 reach this point, because every other case leaves with break
            // stateUpdate. Out of view the sprite goes back to 6. Otherwise it closes on the
            // approach point, at 1280 for type 4 and 768 for the rest, and on arrival picks its
            // attack state.
            turnToward(enemy.posX, enemy.posY);
            if (!Game.isInside(hitBox, Game.viewBounds)) {
                setSentryState(6);
            } else if (attributes[10] == 4) {
                int[] point = findFlankSpot(enemy, 6);
                if (stepToward(point[0], point[1], 1280)) {
                    setSentryState(12);
                }
            } else {
                int[] point = findFlankSpot(enemy, 6);
                if (stepToward(point[0], point[1], 768)) {
                    if (attributes[9] == 0) {
                        setSentryState(8);
                    } else {
                        setSentryState(11);
                    }
                }
            }
        }
        if (linkedActor != null && attributes[10] == 3) {
            turnToward(enemy.posX, enemy.posY);
            if (!Game.isPaused() && !Game.isCutscene()) {
                // Copies the player's current horizontal speed each frame.
                attributes[25] = Game.player.cruiseSpeed;
                velX = attributes[25];
                if (state != 11) {
                    int targetX;
                    // The target x alternates every 100 frames between 60 and 180, or between 60
                    // and 120 in the branch below. Example: MathUtil.frameCount 250 gives 250 % 200 = 50,
                    // so 60.
                    if (MathUtil.frameCount % 200 < 100) {
                        targetX = 60;
                    } else {
                        targetX = 180;
                    }
                    updateDrawPosition();
                    if (drawX < targetX) {
                        accelX = 512;
                    } else if (drawX > targetX) {
                        accelX = -512;
                    } else {
                        accelX = 0;
                    }
                }
                applyMotion();
            } else {
                // While paused or in a cutscene, drawX moves directly by 2 per frame instead of
                // through a 512 acceleration.
                updateDrawPosition();
                if (state != 11) {
                    int targetX;
                    if (MathUtil.frameCount % 200 < 100) {
                        targetX = 60;
                    } else {
                        targetX = 120;
                    }
                    if (drawX < targetX) {
                        accelX = 2;
                    } else if (drawX > targetX) {
                        accelX = -2;
                    } else {
                        accelX = 0;
                    }
                }
                drawX += accelX;
                moveToDrawPosition();
            }
        }
        updateOverlay();
    }

    /**
     * True only when attributes[9] is 2.
     */
    private boolean ridesMount() {
        if (attributes[9] == 2) return true;
        return false;
    }

    /**
     * True when attributes[9] is 3 or 4; 4 also makes isDashVariant true.
     */
    private boolean isBusy() {
        if (attributes[9] == 3 || attributes[9] == 4) return true;
        return false;
    }

    private boolean isStunned() {
        if (attributes[9] == 5) return true;
        return false;
    }

    private boolean isDashVariant() {
        if (attributes[9] == 4) return true;
        return false;
    }

    /**
     * Does nothing when getSheet returns null.
     */
    private void setLookVariant(int i) {
        Controller cx;
        if ((cx = getSheet()) == null) return;
        cx.setVariant(i);
    }

    /**
     * False while an effect or attack is running, and in any of the listed states.
     */
    public final boolean canAct() {
        if (tickActionSet()) return false;
        if (isAttackingTarget()) return false;
        if (state == 16 || state == 0 || state == 17 || state == 19 ||
                state == 21 || state == 22 || state == 26 || state == 27 ||
                state == 2 || state == 3 || state == 4 || state == 5 || state == 28 || state == 29 || state == 18) {
            return false;
        }
        return true;
    }

    private boolean canBeStaggered() {
        if (state == 12 || state == 13 || state == 14 || state == 15) return false;
        return true;
    }

    /**
     * Health drops first. A sprite that rides a mount (ridesMount) must have it as linked actor: it is released, thrown at
     * 2560 in the direction of velX, and this sprite enters 26 with no knockback. Otherwise it
     * enters 22 and is pushed by knockback away from the attacker's facing. A type 7 attacker is judged
     * by position instead.
     */
    private void bounceOff(Sprite other, int damage, int knockback) {
        attributes[1] -= damage;
        if (ridesMount()) {
            linkedActor.owner = null;
            linkedActor.velX = velX < 0 ? -2560 : 2560;
            linkedActor.state = 2;
            linkedActor = null;
            setType27State(26);
            return;
        }
        setType27State(22);
        boolean mirrored = other.isMirrored();
        if (other.type == 7) mirrored = posX < other.posX;
        if (mirrored) {
            setFacingLeft(false);
            velX = -knockback;
        } else {
            setFacingLeft(true);
            velX = knockback;
        }
    }

    /**
     * Acts only when updateBounds(2) leaves a non-empty box. States 11 and 13 hit by overlap with
     * the player. State 10 fires projectile 22, 23 or 24 by attributes[9], and 24 is always aimed
     * with angleToEnemy.
     */
    private void performType27Attack() {
        updateBounds(2);

        if (!Game.isEmptyRect(attackBox)) {
            if (state == 11) {
                if (Game.overlaps(attackBox, enemy.collisionBox)) {
                    attack(enemy, damageFor(20), 12, 20);
                }
            } else if (state == 13) {
                if (Game.overlaps(attackBox, enemy.collisionBox)) {
                    attack(enemy, damageFor(20), 13, 20);
                }
            } else if (state == 10) {
                int facing;
                if (isMirrored()) {
                    facing = GameConfig.deg180;
                } else {
                    facing = GameConfig.deg0;
                }
                if (attributes[10] == 1) {
                    facing = angleToEnemy();
                }
                Game.setSpawnFlag(true);
                if (attributes[9] == 0) {
                    Game.spawnProjectile(22, facing, attackBox[0], attackBox[1], drawOrder, posX, posY, false, 0);
                } else if (attributes[9] == 1) {
                    Game.spawnProjectile(23, facing, attackBox[0], attackBox[1], drawOrder, posX, posY, false, 0);
                } else {
                    facing = angleToEnemy();
                    Game.spawnProjectile(24, facing, attackBox[0], attackBox[1], drawOrder, posX, posY, false, 0);
                }
            }
        }
    }

    /**
     * The speed is 1024 in every state, or 1280 when riding a mount or busy.
     */
    private int getMoveSpeed() {
        int moveSpeed = 1024;
        if (state == 6) {
            moveSpeed = 1024;
        } else if (state == 7) {
            moveSpeed = 1024;
        }
        if (ridesMount() || isBusy()) moveSpeed = 1280;
        return moveSpeed;
    }

    public final boolean canBeHooked() {
        if (ridesMount() || isBusy() || isStunned() || !canAct()) return false;
        return true;
    }

    /**
     * Velocity is the distance divided by getAnimationDuration, which must be nonzero. Integer division
     * truncates toward zero: 1000 over 3 gives 333.
     */
    public final void pullTo(int x, int y) {
        if (!canBeHooked()) return;
        turnToward(x, y);
        setType27State(18);
        velX = (x - posX) / getAnimationDuration();
        velY = (y - posY) / getAnimationDuration();
    }

    /**
     * Tiles are 20 pixels wide, and the offset within the tile is kept. Example: a target at pixel
     * 105 is tile 5, offset 5. With this sprite to its right, the search starts at tile 8, and a
     * free tile gives 8*20+5 = 165.
     */
    private int[] findAttackSpot(Sprite other) {
        int[] spot = new int[2];
        int cx = MathUtil.fromFixed(other.posX);
        int cy = MathUtil.fromFixed(other.posY);
        int tileX = cx / 20;
        int tileY = cy / 20;
        int offX = cx % 20;
        int offY = cy % 20;

        int dx, dir;
        dx = posX - other.posX;
        dir = dx < 0 ? -1 : 1;
        int tx = tileX + dir * 3; // starts three tiles from the target on this sprite's side and searches back toward it
        if (Game.isOutOfMap(tx, tileY)) {
            spot[0] = posX;
            spot[1] = posY;
            return spot;
        }
        // Steps one tile at a time back toward the target until a tile is not blocked. Leaving the
        // map returns this sprite's own position.
        while (isBlocked(Game.getTile(tx, tileY))) {
            if (Game.isOutOfMap(tx, tileY)) {
                spot[0] = posX;
                spot[1] = posY;
                return spot;
            }
            tx += dir * -1;
        }
        spot[0] = MathUtil.toFixed(tx * 20 + offX);
        spot[1] = MathUtil.toFixed(tileY * 20 + offY);

        clampPointToPlatform(spot);
        clampPointToView(spot);

        return spot;
    }

    /**
     * Chooses the animation, sound and counter resets for the new state, with separate animation
     * ids when busy. State is assigned last, so code here still sees the previous state. Unlisted
     * states only change state.
     */
    private void setType27State(int newState) {
        switch (newState) {
            case 1: {
                if (isBusy()) {
                    startAnimation(42, -1);
                } else {
                    startAnimation(0, -1);
                }
                break;
            }
            case 2: {
                stopMotion();
                startAnimation(0, -1);
                break;
            }
            case 3: {
                attributes[3] = 100;
                attributes[19] = 0;
                attributes[20] = 16;
                startAnimation(60, -1);
                break;
            }
            case 4: {
                stopMotion();
                attributes[3] = 40;
                startAnimation(0, -1);
                break;
            }
            case 5: {
                // Entering 5 always zeroes health.
                attributes[1] = 0;
                startAnimation(61, 1);
                Game.playSound(34);
                break;
            }
            case 6:
            case 7: {
                if (isBusy()) {
                    startAnimation(43, -1);
                } else {
                    startAnimation(1, -1);
                }
                break;
            }
            case 8: {
                if (ridesMount()) {
                    startAnimation(16, 1);
                } else {
                    startAnimation(2, 1);
                }
                break;
            }
            case 9: {
                if (ridesMount()) {
                    startAnimation(16, -1);
                } else {
                    startAnimation(3, -1);
                }
                break;
            }
            case 10: {
                if (attributes[10] == 0) {
                    if (ridesMount()) {
                        startAnimation(17, 1);
                    } else {
                        startAnimation(4, 1);
                    }
                } else {
                    startAnimation(13, 1);
                }
                break;
            }
            case 11: {
                startAnimation(44, 1);
                break;
            }
            case 12: {
                startAnimation(45, 1);
                break;
            }
            case 13: {
                startAnimation(46, 1);
                break;
            }
            case 14: {

                startAnimation(47, 1);
                break;
            }

            case 15: {
                emitEffect(0);
                int anim;
                if (isBusy()) {
                    anim = 48;
                } else {
                    anim = MathUtil.random(5, 7);
                }
                startAnimation(anim, 1);
                Game.playSound(31); break;
            }
            case 16: {

                // Entering 16 adds 30 points and one kill each time.
                Game.score = Game.score + 30;
                Game.killCounts[0] = Game.killCounts[0] + 1;
                int anim;
                if (isBusy()) {
                    anim = 51;
                } else {
                    anim = MathUtil.random(11, 13);
                }
                startAnimation(anim, 1);
                Game.playSound(32);
                hideOverlay(); break;
            }

            case 17: {
                if (isBusy()) {
                    startAnimation(49, 1);
                } else {
                    startAnimation(7, 1);
                }
                break;
            }

            case 18: {
                startAnimation(64, 1);
                break;
            }

            case 19: {
                if (isBusy()) {
                    startAnimation(50, 1);
                } else {
                    startAnimation(8, 1);
                }
                discardPath(); break;
            }

            case 20: {
                startAnimation(9, 1);
                break;
            }

            case 21: {
                if (isBusy()) {
                    startAnimation(52, 1);
                } else {
                    startAnimation(10, 1);
                }
                break;
            }

            case 22: {
                if (isBusy()) {
                    startAnimation(49, 1);
                } else {
                    startAnimation(7, 1);
                }
                Game.playSound(31); break;
            }

            case 23: {
                startAnimation(15, -1);
                break;
            }

            case 24: {
                startAnimation(15, -1);
                Game.playSound(26); break;
            }

            case 25: {
                startAnimation(18, 1);
                Game.playSound(31); break;
            }

            case 26: {
                startAnimation(20, 1);
                Game.playSound(31);
                break;
            }

            case 27: {
                startAnimation(21, 1);
                break;
            }

            case 28: {
                startAnimation(53, -1);
                break;
            }

            case 29: {
                startAnimation(54, 1);
                break;
            }

            default:
        }
        state = newState;
    }

    /**
     * This is the per-tick state machine. The early returns run in order and each one ends the
     * tick before enemy is refreshed.
     */
    private void updateType27() {
        if (isLocked()) {
            return;
        }
        if (tickActionSet()) {
            return;
        }
        if (isAttackingTarget()) {
            return;
        }
        // Until isFullyInView(4) succeeds once, a sprite past state 0 skips all other logic,
        // including the animation update. attributes[18] records the success.
        if (attributes[18] == 0 && state != 0) {
            if (isFullyInView(4)) {
                attributes[18] = 1;
            }
            return;
        }
        enemy = Game.player;

        if (canAct()) {
            if (!ridesMount()) {
                checkHeavyHit();
                checkHeroAttack();
            }
            int hitResult = checkHits();
            if (hitResult == 1 && attributes[1] <= 0) {
                setType27State(16);
            } else if (hitResult == 2) {
                setType27State(2);
            }
        }

        // Once attributes[1] is at or below zero, every state except 16, 20 and 5 is forced into
        // 16, so those end states are never restarted.
        if (state != 16 && state != 20 && state != 5 && attributes[1] <= 0) {
            setType27State(16);
        }

        switch (state) {
            case 0:
                if (attributes[6] > 0) {
                    actionSet = new Options();
                    actionSet.load(Options.scriptIndex(attributes[6]));
                    actionSet.start();
                }
                // Priming the counter to its limit makes state 1 act on its first tick. States 10,
                // 11 and 14 instead reset it to 0, forcing a full wait of attributes[14] ticks.
                attributes[13] = attributes[14];
                if (ridesMount()) {
                    if (linkedActor == null) {
                        linkedActor = spawnMount(posX, posY, 1, 1, true);
                    }
                    linkedActor.state = 4;
                    velX = posX > enemy.posX ? -1280 : 1280;
                    turnToward(enemy.posX, enemy.posY);
                    setType27State(23);
                } else if (isStunned()) {
                    setType27State(28);
                } else {
                    setType27State(1);
                }
                break;
            case 1:
                attributes[13]++;
                if (attributes[13] >= attributes[14]) {
                    if (attributes[10] == 0) {
                        setType27State(7);
                    } else {
                        if (Game.distance(this, enemy) <= 213 && attributes[9] == 0) {
                            setType27State(10);
                        }
                    }
                }
                break;
            case 2:
                // attributes[3] falls by 5 per tick and is clamped at 40; from 100 that takes 12
                // ticks. State 4 raises it back the same way.
                if (attributes[3] > 40) {
                    attributes[3] -= 5;
                    if (attributes[3] < 40) {
                        attributes[3] = 40;
                    }
                } else {
                    setType27State(3);
                }
                break;
            case 3:
                if (placeOverlay(129, posX, hitBox[1])) {
                    showOverlay();
                }
                if (hitByThrow()) {
                    setType27State(5);
                    hideOverlay();
                    break;
                }
                attributes[19]++;
                // attributes[19] caps the time in this state at 150 ticks before state 4.
                if (attributes[19] >= 150) {
                    setType27State(4);
                    hideOverlay();
                    break;
                }
                attributes[20]++;
                // Every 16 ticks a random diagonal of ±256 on each axis is picked. A blocked step
                // forces a new pick on the next tick.
                if (attributes[20] >= 16) {
                    attributes[20] = 0;
                    velX = (Game.randomBool() ? 1 : -1) << 8;
                    velY = (Game.randomBool() ? 1 : -1) << 8;
                    setFacingLeft(velX < 0);
                } else if (!tryStep()) {
                    attributes[20] = 16;
                }
                break;
            case 4:
                if (attributes[3] < 100) {
                    attributes[3] += 5;
                    if (attributes[3] > 100) {
                        attributes[3] = 100;
                    }
                } else {
                    attributes[13] = attributes[14];
                    attributes[3] = 100;
                    setType27State(1);
                }
                break;
            case 5:
            case 16:
                if (activateById(attributes[17], true)) {
                    attributes[17] = -1;
                }
                if (animation.isFinished()) {
                    // When the draw orders are equal, this sprite's is moved to one below the
                    // enemy's, so the two never share a draw order.
                    if (drawOrder == enemy.drawOrder) {
                        drawOrder = enemy.drawOrder - 1;
                    }
                    // With no linked actor, the sprite is destroyed 16 ticks after its animation
                    // ends; attributes[21] counts those ticks.
                    if (linkedActor == null) {
                        attributes[21]++;
                        if (attributes[21] >= 16) {
                            destroy();
                        }
                    }
                }
                break;
            case 6:
                turnToward(enemy.posX, enemy.posY);
                if (!Game.isInside(hitBox, Game.viewBounds)) {
                    int tx = enemy.posX;
                    int ty = enemy.posY;
                    // The aim point shifts up to 60 toward the side of the enemy on which drawX
                    // is 120 or less.
                    if (enemy.drawX > 120) {
                        tx -= MathUtil.randomUpTo(60);
                    } else {
                        tx += MathUtil.randomUpTo(60);
                    }
                    followPath(tx, ty, getMoveSpeed());
                    clampToPlatform();
                } else {
                    discardPath();
                    setType27State(7);
                }
                break;
            case 7:
                turnToward(enemy.posX, enemy.posY);
                if (!Game.isInside(hitBox, Game.viewBounds)) {
                    setType27State(6);
                } else if (isBusy()) {
                    int[] box = findAttackSpot(enemy);
                    if (followPath(box[0], box[1], getMoveSpeed())) {
                        setType27State(11);
                    } else if (isDashVariant()) {
                        // The roll is made every tick while the other conditions hold, so the dash
                        // to state 12 usually starts within a few ticks.
                        int roll = MathUtil.random(0, 100);
                        int dist = Game.distance(this, enemy);
                        int dd = MathUtil.abs(enemy.drawY - drawY);
                        if (dist >= 120 && dd <= 20 && roll < 50) {
                            setType27State(12);
                        }
                    }
                    clampToPlatform();
                } else if (enemy.state != 45) {
                    int dist = Game.distance(this, enemy);
                    int dd = MathUtil.abs(enemy.drawY - drawY);
                    if (dist <= 60) {
                        int[] box = findAttackSpot(enemy);
                        if (followPath(box[0], box[1], getMoveSpeed())) {
                            setType27State(8);
                        }
                    } else if (dist <= 213 && dd <= 160) {
                        setType27State(8);
                    } else {
                        followPath(enemy.posX, enemy.posY, getMoveSpeed());
                    }
                }
                break;
            case 8:
                if (ridesMount()) {
                    applyMotion();
                } else {
                    turnToward(enemy.posX, enemy.posY);
                }
                if (animation.isFinished()) {
                    setType27State(9);
                    attributes[11] = 0;
                }
                break;
            case 9:
                if (ridesMount()) {
                    applyMotion();
                } else {
                    turnToward(enemy.posX, enemy.posY);
                }
                attributes[11]++;
                if (attributes[11] >= attributes[12]) {
                    setType27State(10);
                }
                break;
            case 10:
                if (ridesMount()) {
                    applyMotion();
                }
                if (animation.isFinished()) {
                    attributes[13] = 0;
                    if (ridesMount()) {
                        setType27State(23);
                    } else {
                        setType27State(1);
                    }
                } else {
                    performType27Attack();
                }
                break;
            case 11:
                performType27Attack();
                if (animation.isFinished()) {
                    attributes[13] = 0;
                    setType27State(1);
                }
                break;
            case 12:
                turnToward(enemy.posX, enemy.posY);
                if (animation.isFinished()) {
                    setType27State(13);
                    velX = isMirrored() ? -5120 : 5120;
                }
                break;
            case 13:
                performType27Attack();
                tryStep();
                // This decelerates by 512 per tick toward zero. From 5120 it takes 9 ticks to
                // reach 512, and the test below then ends the dash.
                velX += (velX > 0) ? -512 : 512;
                if (MathUtil.abs(velX) <= MathUtil.abs(512)) {
                    setType27State(14);
                }
                break;
            case 14:
                if (animation.isFinished()) {
                    attributes[13] = 0;
                    setType27State(1);
                }
                break;
            case 15:
                tryStep();
                clampToPlatform();
                if (animation.isFinished()) {
                    setType27State(1);
                    velX = 0;
                }
                break;
            case 17:
                if (animation.isFinished()) {
                    setType27State(19);
                }
                break;
            case 18:
                if (animation.isFinished()) {
                    if (getAnimationId() == 64) {
                        startAnimation(65, 1);
                        stopMotion();
                        posX = Game.player.posX;
                        posY = Game.player.posY;
                    } else {
                        setType27State(19);
                    }
                }
                if (getAnimationId() == 64) {
                    applyMotion();
                }
                break;
            case 19:
                if (Game.player.target == this) {
                    spawnOverlay(97);
                } else {
                    hideOverlay();
                }
                if (animation.isFinished()) {
                    setType27State(21);
                    hideOverlay();
                    break;
                }
                int bonus = grabScore();
                if (bonus > 0) {
                    Game.playSound(4);
                    attributes[1] = 0;
                    attributes[4] = 1;
                    updateBeacon(this);
                    setType27State(20);
                    Game.score += 30;
                    Game.killCounts[0]++;
                    hideOverlay();
                }
                break;
            case 20:
                if (animation.isFinished()) {
                    Game.onKill();
                    // Leaving state 20 right away means Game.onKill runs only once per kill.
                    state = 16;
                }
                break;
            case 21:
                if (animation.isFinished()) {
                    setType27State(1);
                }
                break;
            case 22:
                tryStep();
                velX += (velX > 0) ? -512 : 512;
                clampToPlatform();
                if (MathUtil.abs(velX) <= MathUtil.abs(512)) {
                    velX = 0;
                    // This is scored like the kill in state 19 but without the sound or
                    // Game.onKill. The break leaves the switch, but followPlatform and updateOverlay
                    // still run.
                    if (attributes[1] <= 0) {
                        Game.score += 30;
                        Game.killCounts[0]++;
                        state = 16;
                        break;
                    }
                    if (animation.isFinished()) {
                        setType27State(19);
                    }
                }
                break;
            case 23:
                if (attributes[13] <= 0) {
                    // This keeps the sign of velX at 2560 (10 units per tick); a velX of 0 becomes
                    // +2560.
                    velX = velX < 0 ? -2560 : 2560;
                    applyMotion();
                    if (!isBoxInView(4) && (drawX < -40 || drawX > 280)) {
                        destroy();
                    }
                } else {
                    setType27State(24);
                }
                break;
            case 24:
                applyMotion();
                if (isBoxInView(1)) {
                    setType27State(8);
                }
                break;
            case 25:
                if (animation.isFinished()) {
                    setType27State(23);
                }
                break;
            case 26:
                if (animation.isFinished()) {
                    setType27State(27);
                    velX = isMirrored() ? -1280 : 1280;
                    // attributes[9] gates the close-range attack in state 1, which needs 0, so
                    // after this roll it is allowed about half the time.
                    attributes[9] = Game.random(0, 1);
                }
                break;
            case 27:
                tryStep();
                if (animation.isFinished()) {
                    setType27State(21);
                    velX = 0;
                }
                break;
            case 28:
                setType27State(29);
                break;
            case 29:
                if (getAnimationId() == 54) {
                    if (animation.isFinished()) {
                        startAnimation(55, 1);
                    }
                } else if (getAnimationId() == 55) {
                    if (animation.isFinished()) {
                        // Setting 4 here keeps state 1 from ever taking its close-range attack
                        // branch, because that branch requires attributes[9] == 0.
                        attributes[9] = 4;
                        setType27State(1);
                    }
                }
                break;
            default:
                break;
        }
        followPlatform();
        updateOverlay();
    }

    private void updateTrigger() {
        // Triggers are ignored while the player is in state 22 or 23. attributes[6] values other
        // than 0 to 2 never fire.
        if (Game.player.state != 22 && Game.player.state != 23) {
            boolean triggered = false;
            if (Game.overlaps(bodyBox, Game.player.bodyBox)) {
                // attributes[6] selects the kind of key check, attributes[5] the key bit
                switch (attributes[6]) {
                    case 0:
                        // Java uses only the low five bits of a shift count, so attributes[5] = 32
                        // builds the same mask as 0.
                        if (Game.isKeyPressed(Game.mapKey(1 << attributes[5]))) {
                            triggered = true;
                        }
                        break;
                    case 1:
                        if (Game.isKeyDown(Game.mapKey(1 << attributes[5]))) {
                            triggered = true;
                        }
                        break;
                    case 2:
                        if (Game.isKeyReleased(Game.mapKey(1 << attributes[5]))) {
                            triggered = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (triggered) {
                if (attributes[7] > 0) {
                    Game.sequence = new Options();
                    int optionsIndex = Options.scriptIndex(attributes[7]);
                    Game.sequence.load(optionsIndex);
                    Game.sequence.start();
                    eventSignal = 0;
                    Game.onDialogStart();
                }
                // The trigger is one-shot: it is destroyed whether or not options were loaded.
                destroy();
            }
        }
    }

    private void updateCursor() {
        // A change of the player's target restarts animation 0.
        if (Game.player.previousTarget != Game.player.target) {
            startAnimation(0, 1);
        }
        if (animation.isFinished()) {
            if (Game.player.currentWeapon() != 6 && Game.player.currentWeapon() != 5) {
                startAnimation(1, -1);
            } else {
                startAnimation(3, -1);
            }
        }
        if (Game.player.isHurt()) {
            return;
        }
        if (Game.player.target == null) {
            // 400 << 8 is 400 whole units in the 8-fractional-bit scale used by drawX. It is
            // placed ahead of the player on the side the player faces.
            int offset = 400 << 8;
            attributes[1] = Game.player.posX;
            // 12288 is 48 << 8, so the point sits 48 whole units from the player's posX. The same
            // offset is used as the segment start below.
            attributes[2] = Game.player.posY - 12288;
            attributes[1] += Game.player.isMirrored() ? -offset : offset;
            startAnimation(-1, -1);
            velX = 0;
        } else {
            attributes[1] = Game.player.target.getCenterXAt(0);
            attributes[2] = Game.player.target.getCenterYAt(0);
            // The target's velX is added to drawX below, placing the follower one tick ahead of a
            // moving target.
            velX = Game.player.target.velX;
        }
        posX = attributes[1] + velX;
        posY = attributes[2];
        // The clip rectangle is the view: the camera origin and the screen size, both shifted into
        // fixed point.
        int clipResult = Game.clipSegment(Game.player.posX, Game.player.posY - 12288, posX, posY,
                Game.cameraX << 8, Game.cameraY << 8, Game.SCREEN_WIDTH << 8, Game.SCREEN_HEIGHT << 8);
        // result 2: move to the clipped point
        if (clipResult == 2) {
            posX = MathUtil.crossingPoints[0][0];
            posY = MathUtil.crossingPoints[0][1];
        }
    }

    private void resetTimer() {
        attributes[1] = Game.random(10, 30);
    }

    private void countdownTo(int nextAnimation) {
        // The counter is decremented before the test and fires only once it drops below zero, so a
        // value of n waits n + 1 ticks. A fresh 10 from resetTimer waits 11 ticks; a value already
        // at 0 fires on the very next tick.
        if (--attributes[1] < 0) {
            startAnimation(nextAnimation, 1);
            resetTimer();
        }
    }

    private void updateHazard() {
        if (Game.overlaps(hitBox, Game.player.bodyBox)) {
            attack(Game.player, damageFor(20), 1, 20);
        }
        switch (animation.getAnimationId()) {
            case 0:
                countdownTo(1);
                return;
            case 1:
                if (animation.isFinished()) {
                    startAnimation(2, -1);
                    return;
                }
                break;
            case 2:
                countdownTo(3);
                return;
            case 3:
                if (animation.isFinished()) {
                    startAnimation(4, -1);
                    return;
                }
                break;
            case 4:
                // With attributes[2] nonzero, the hazard stays in animation 4 and is never
                // destroyed.
                if (attributes[2] == 0) {
                    countdownTo(5);
                    return;
                }
                break;
            case 5:
                if (animation.isFinished()) {
                    destroy();
                }
                break;
            default:
                break;
        }
    }

    private void updateEffect() {
        if (effect.getSheet() == Game.sheets[3]) {
            if (effect.isFinished()) {
                int offset = effect.getSheet().getOffsetX(effect.getSheet().animStart[effect.getAnimationId()] + effect.getFrame());
                effect.setSheet(Game.sheets[5]);
                effect.play(34, 1);
                if (isFacingLeft()) {
                    offset = -offset;
                }
                // The final frame offset is in whole units and is mirrored when flipped; an offset
                // of 6 moves drawX by 1536.
                posX += offset << 8;
                updateBounds(0);
            }
            if (!isBoxInView(4)) {
                destroy();
            }
        } else {
            updateBounds(0);
            posX += attributes[2] << 8;
            if (effect.isFinished()) {
                destroy();
            }
        }
    }

    public final Sprite spawnVehicle(int x, int y, int anim, boolean flag) {
        // x and y are converted back from fixed point and narrowed to short, so values outside
        // -32768..32767 wrap. owner is set only after creation.
        short[] data = new short[12];
        data[0] = 1;
        data[1] = -1;
        data[2] = (short) MathUtil.fromFixed(x);
        data[3] = (short) MathUtil.fromFixed(y);
        data[4] = (short) anim;
        data[5] = 0;
        data[6] = 20;
        data[7] = 100;
        data[8] = 0;
        data[9] = -1;
        data[10] = 0;
        data[11] = 80;
        Sprite child = createSprite(1, data);
        child.owner = this;
        return child;
    }

    /**
     * Kinds 0 and 3 start in state 5 and all others in state 2; kind 3 skips the carry offset.
     */
    private void releaseFromRider() {
        owner = null;
        if (attributes[3] == 0) {
            state = 5;
        } else if (attributes[3] == 3) {
            state = 5;
        } else {
            state = 2;
        }
        if (attributes[3] != 3) {
            attributes[7] = Game.player.cruiseSpeed;
            velX = attributes[7];
        }
    }

    public final void setVehicleState(int newState) {
        state = newState;
    }

    private void updateCarryOverlay() {
        if (Game.player.nearbyMount == this) {
            if (placeOverlay(92, posX + velX, hitBox[1])) {
                showOverlay();
            }
        } else {
            hideOverlay();
        }
    }

    private void updateCarryable() {
        if (isAttackingTarget()) {
            return;
        }
        switch (state) {
            case 0:
                if (attributes[3] == 3) {
                    state = 1;
                    return;
                }
                state = 2;
                attributes[7] = Game.player.cruiseSpeed;
                velX = attributes[7];
                return;
            case 1:
                // A pickup is offered only when the player holds nothing; kind 3 is never offered.
                if (attributes[3] != 3 && Game.player.linkedActor == null && Game.overlaps(Game.player.collisionBox, hitBox)) {
                    if (placeOverlay(92, posX, hitBox[1])) {
                        showOverlay();
                    }
                    if (Game.isKeyPressed(1)) {
                        Game.player.attachTo(this);
                        hideOverlay();
                        return;
                    }
                    break;
                }
                if (attributes[3] != 3 && placeOverlay(34, posX, hitBox[1])) {
                    showOverlay();
                    return;
                }
                break;
            case 2:
                updateCarryOverlay();
                if (attributes[3] == 3) {
                    posX = Game.player.posX;
                    posY = Game.player.posY;
                    return;
                }
                attributes[7] = Game.player.cruiseSpeed;
                velX = attributes[7];
                // The dead band is drawX 98 to 139 inclusive, since 98 to 100 also lands in the
                // last branch. Outside it the sprite is pushed 512 per tick (2 units at 8
                // fractional bits) back toward it.
                if (drawX > 100 && drawX < 140) {
                    accelX = 0;
                } else if (drawX < 98) {
                    accelX = 512;
                } else if (drawX > 102) {
                    accelX = -512;
                } else {
                    accelX = 0;
                }
                applyMotion();
                return;
            case 4:
                // When the animation ends, the state becomes 3 and control falls into case 3, so
                // the carry checks also run on this same tick.
                if (animation.isFinished()) {
                    startAnimation(1, -1);
                    state = 3;
                }
                // falls through
            case 3:
                updateCarryOverlay();
                if (Game.player.linkedActor != this) {
                    if (owner != null) {
                        posX = owner.posX;
                        posY = owner.posY;
                        return;
                    }
                    if (attributes[3] == 3) {
                        state = 5;
                        return;
                    }
                    state = 1;
                    return;
                }
                // In player state 68 the carried sprite keeps its last position.
                if (Game.player.state != 68) {
                    posX = Game.player.posX;
                    posY = Game.player.posY;
                }
                if (attributes[3] == 2) {
                    // Kind 2 drops after attributes[4] carried ticks. Kind 3 counts down only
                    // while the player's attributes[2] is at or below zero.
                    if (--attributes[4] <= 0) {
                        state = 5;
                        return;
                    }
                } else if (attributes[3] == 3 && Game.player.attributes[2] <= 0 && --attributes[4] <= 0) {
                    state = 5;
                    return;
                }
                break;
            case 5:
                if (effect == null) {
                    effect = new SpriteEffect(Game.sheets[3], drawX, drawY);
                    effect.play(66, -1);
                }
                heightOffset += 5;
                if (Game.player.linkedActor == this) {
                    Game.player.heightOffset = heightOffset;
                }
                // The landing test runs after the increment, so the height must start negative for
                // the fall to last. From -40 it lands on the 7th tick at -5; from 0 it lands at
                // once.
                if (Math.abs(heightOffset) <= 5) {
                    if (attributes[3] == 3) {
                        if (Game.player.linkedActor == this) {
                            Game.player.takeHit(this, 30, 13);
                            Game.player.linkedActor = null;
                            Game.player.heightOffset = 0;
                        }
                    } else if (Game.player.linkedActor == this) {
                        // A non-kind-3 sprite still held on landing needs a non-null owner here.
                        posX = owner.posX;
                        posY = owner.posY;
                        Game.player.takeHit(this, 9999, 13);
                        Game.player.linkedActor = null;
                        Game.player.heightOffset = 0;
                    }
                    Game.spawnEffect(posX, posY, -1, false, false, false, 64);
                    Game.flashAt(posX, posY, 24, 10);
                    destroy();
                }
                // destroy() does not end the tick; applyMotion still runs after it.
                applyMotion();
                break;
            default:
                break;
        }
    }

    private boolean isLinkedClose() {
        // Game.player.linkedActor must be non-null. All three draw positions are updated before drawX is
        // read.
        Game.player.updateDrawPosition();
        Game.player.linkedActor.updateDrawPosition();
        updateDrawPosition();
        return MathUtil.abs(Game.player.linkedActor.drawX - drawX) <= 10;
    }

    private void setGunnerState(int newState) {
        switch (newState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // States 1 to 7 restart animation 4 before the state changes.
                startAnimation(4, -1);
                break;
            default:
                break;
        }
        state = newState;
    }

    // Gunner (type 11): in scroll mode it cruises alongside and charges; otherwise it drops in from the top of the screen and fires
    private void updateGunnerAi() {
        if (Game.isScrollMode()) {
            switch (state) {
                case 0:
                    drawY = 0;
                    // The shift binds after the addition, so this is (drawY + offset) << 8, the
                    // same <<8 fixed-point scale that posY uses.
                    posY = drawY + SpriteEffect.getScrollY(1) << 8;
                    velX = 1408;
                    addFlags(4);
                    setGunnerState(6);
                    break;
                case 3:
                    // This steers velX back toward 1408. There is no acceleration at 1408, braking
                    // above it and speeding up below it; the clamp after the switch then keeps velX within
                    // 256..2560.
                    accelX = velX == 1408 ? 0 : (velX > 1408 ? -1024 : 1280);
                    if (isInRange()) {
                        setGunnerState(7);
                    }
                    break;
                case 5:
                    accelX = 1280;
                    attributes[2] += MathUtil.frameDelta;
                    if (attributes[2] >= attributes[3]) {
                        attributes[2] = 0;
                        setGunnerState(3);
                    }
                    break;
                case 6:
                    accelX = -1024;
                    attributes[4] += MathUtil.frameDelta;
                    if (attributes[4] >= attributes[5]) {
                        attributes[4] = 0;
                        setGunnerState(3);
                    }
                    break;
                case 7:
                    if (isInRange()) {
                        if (effect == null) {
                            effect = new SpriteEffect(Game.sheets[33], drawX, drawY);
                            effect.play(3, -1);
                            Game.playSound(11);
                        }
                        if (shadow == null) {
                            shadow = new SpriteEffect(Game.sheets[33], drawX, drawY);
                            shadow.play(17, -1);
                        }
                        // Every 16th frame adds 20, so attributes[8] hits 100 after five steps,
                        // which is up to 80 frames counted from zero.
                        if (MathUtil.frameCount % 16 == 0) {
                            attributes[8] += 20;
                            Game.playSound(11);
                        }
                        // The early return skips the clamp, movement and exit checks for this
                        // frame. The value is capped at 100, both effects are dropped, and the
                        // sprite goes back to phase 0.
                        if (attributes[8] >= 100) {
                            attributes[8] = 100;
                            effect = null;
                            shadow = null;
                            setGunnerState(0);
                            activateById(attributes[9], false);
                            return;
                        }
                        if (Game.player.linkedActor != null && Game.player.linkedActor.effect != null) {
                            Game.player.linkedActor.effect.play(184, -1);
                        }
                    } else {
                        effect = null;
                        shadow = null;
                        if (Game.player.linkedActor != null && Game.player.linkedActor.effect != null) {
                            Game.player.linkedActor.effect.play(183, -1);
                        }
                    }
                    attributes[6] += MathUtil.frameDelta;
                    if (attributes[6] >= attributes[7]) {
                        attributes[6] = 0;
                        if (Game.randomBool()) {
                            setGunnerState(5);
                        } else {
                            setGunnerState(6);
                        }
                        effect = null;
                        shadow = null;
                    }
                    // This runs after the phase switch, so phase 7 always leaves with velX at 1408
                    // even when the timer has just moved it to phase 5 or 6.
                    velX = 1408;
                    break;
                default:
                    break;
            }
            velX = Game.clamp(velX, 256, 2560);
            applyMotion();
            updateDrawPosition();
            if (drawX <= -240) {
                drawX = -240;
            } else if (drawX >= 480) {
                drawX = 480;
            }
            moveToDrawPosition();
            // When off view, the exit point is 10240 (40 << 8) inside the view edge on the side
            // the sprite is on. Action 25 is used for the left side and 26 for the right.
            if (!Game.overlaps(hitBox, Game.viewBounds)) {
                int exitX;
                int exitAction;
                if (drawX <= 0) {
                    exitX = Game.viewBounds[0] + 10240;
                    exitAction = 25;
                } else {
                    exitX = Game.viewBounds[2] - 10240;
                    exitAction = 26;
                }
                if (placeOverlay(exitAction, exitX, centerY(Game.viewBounds))) {
                    showOverlay();
                    return;
                }
            } else {
                hideOverlay();
            }
            return;
        }
        // Draw position is synced first so the fixed drawX/drawY set by each state below win.
        // moveToDrawPosition() then maps them back.
        updateDrawPosition();
        switch (state) {
            case 0:
                drawX = 120;
                drawY = -50;
                // Seeding attributes[0] with attributes[1] makes the first ++ check in state 3
                // pass, so the first settled frame goes straight to firing in state 4.
                attributes[0] = attributes[1];
                setGunnerState(1);
                break;
            case 1:
                drawX = 120;
                // The sprite falls 2 per frame from -50 to 0, which takes 25 frames.
                drawY += 2;
                if (drawY >= 0) {
                    setGunnerState(3);
                }
                break;
            case 2:
                drawX = 120;
                drawY -= 2;
                if (drawY <= -50) {
                    setGunnerState(0);
                    addFlags(32);
                }
                break;
            case 3:
                drawX = 120;
                drawY = 0;
                if (Game.isCameraSettled()) {
                    effect = null;
                    // A player in state 60 makes the sprite rise out (state 2) instead of firing.
                    if (Game.player.state == 60) {
                        setGunnerState(2);
                    } else if (++attributes[0] >= attributes[1]) {
                        setGunnerState(4);
                        attributes[0] = 0;
                    }
                } else {
                    Game.focusAt(Game.screenToWorldX(120), Game.player.posY);
                }
                break;
            case 4:
                drawX = 120;
                drawY = 0;
                if (effect == null) {
                    effect = new SpriteEffect(Game.sheets[33], drawX, drawY);
                    // The effect plays once (1) for the wind-up and is then switched to looping
                    // (-1) in state 3.
                    effect.play(2, 1);
                    Game.playSound(11);
                }
                if (effect != null && effect.isFinished()) {
                    if (Game.player.state == 60) {
                        setGunnerState(2);
                        break;
                    }
                    effect.play(3, -1);
                    Game.focusAt(Game.screenToWorldX(120), Game.screenToWorldY(260));
                    Game.updateCamera();
                    setGunnerState(3);
                }
                break;
            default:
                break;
        }
        moveToDrawPosition();
    }

    private boolean isFixedView() {
        return attributes[18] == 1;
    }

    public final boolean isType26Targetable() {
        return state != 11 && state != 0 && state != 7 && state != 8;
    }

    private void strikeEnemy() {
        attack(enemy, 5, 0, 20);
    }

    /**
     * This builds a quadratic curve in attributes[12..17]: the start is this sprite and the end is
     * the enemy pushed 20 further along the travel direction. The control point sits at the x
     * midpoint, 80 above the higher of the two. attributes[11] is the step counter, reset to 0.
     */
    private void computeJumpArc() {
        attributes[11] = 0;
        if (isFixedView()) {
            attributes[12] = Game.toScreenX(posX);
            attributes[13] = Game.toScreenY(posY);
            attributes[14] = Game.toScreenX((enemy.posX + posX) / 2);
            attributes[15] = Game.toScreenY(posY <= enemy.posY ? posY : enemy.posY) - 80;
            int offset = posX <= enemy.posX ? 20 : -20;
            attributes[16] = Game.toScreenX(enemy.posX) + offset;
            attributes[17] = Game.toScreenY(enemy.posY);
            return;
        }
        attributes[12] = MathUtil.fromFixed(posX);
        attributes[13] = MathUtil.fromFixed(posY);
        attributes[14] = MathUtil.fromFixed((enemy.posX + posX) / 2);
        attributes[15] = MathUtil.fromFixed(posY <= enemy.posY ? posY : enemy.posY) - 80;
        int offset = posX <= enemy.posX ? 20 : -20;
        attributes[16] = MathUtil.fromFixed(enemy.posX) + offset;
        attributes[17] = MathUtil.fromFixed(enemy.posY);
    }

    private void setType26State(int phase) {
        switch (phase) {
            case 1:
                startAnimation(1, -1);
                break;
            case 2:
            case 3:
                startAnimation(1, -1);
                break;
            case 4:
                startAnimation(8, 1);
                break;
            case 5:
                startAnimation(9, -1);
                break;
            case 6:
                startAnimation(10, 1);
                break;
            case 7:
                computeJumpArc();
                startAnimation(11, -1);
                Game.playSound(42);
                break;
            case 8:
                startAnimation(12, -1);
                break;
            case 9:
                computeJumpArc();
                startAnimation(11, -1);
                Game.playSound(42);
                break;
            case 10:
                sendToController(0);
                startAnimation(2, 1);
                break;
            case 11:
            case 12:
                if (phase == 11) {
                    startAnimation(3, 1);
                } else {
                    startAnimation(Game.random(4, 6), 1);
                }
                Game.playSound(33);
                attributes[1] = 0;
                // Each defeat via phase 11 or 12 adds 20 score and one to killCounts[0].
                Game.score += 20;
                Game.killCounts[0]++;
                break;
            default:
                break;
        }
        // state is written last, after startAnimation and the side effects for the new phase.
        state = phase;
    }

    private void updateType26() {
        if (isLocked() || tickActionSet() || isAttackingTarget()) {
            return;
        }
        if (attributes[10] != 0 || state == 0) {
            enemy = Game.player;
            // && binds tighter than ||, so defeat needs isType26Targetable() and then either checkHits() ==
            // 1 with attributes[1] at or below zero, or hitByThrow(). checkHits() runs only
            // when isType26Targetable() holds, and hitByThrow() runs only when the first pair fails.
            if (isType26Targetable() && (checkHits() == 1 && attributes[1] <= 0 || hitByThrow())) {
                // State becomes 11 here, so the switch below runs the dying branch in this same
                // frame.
                setType26State(11);
            }
            switch (state) {
                case 0:
                    if (attributes[4] > 0) {
                        actionSet = new Options();
                        actionSet.load(Options.scriptIndex(attributes[4]));
                        actionSet.start();
                    }
                    // Same seeding as phase 1's wait counter: the first check in state 1 passes at
                    // once.
                    attributes[7] = attributes[8];
                    setType26State(1);
                    return;
                case 1:
                    if (++attributes[7] >= attributes[8]) {
                        if (isFixedView()) {
                            // In fixed view the sprite stays in phase 1 and retries each frame
                            // until isBoxInView(0) succeeds.
                            if (isBoxInView(0)) {
                                setType26State(7);
                            }
                        } else {
                            setType26State(3);
                        }
                    }
                    return;
                case 2:
                    turnToward(enemy.posX, enemy.posY);
                    if (!Game.isInside(hitBox, Game.viewBounds)) {
                        followPath(enemy.posX, enemy.posY, 1536);
                    } else {
                        discardPath();
                        setType26State(3);
                    }
                    // falls through to state 3
                case 3:
                    turnToward(enemy.posX, enemy.posY);
                    if (Game.isInside(hitBox, Game.viewBounds)) {
                        int distance = Game.distance(this, enemy);
                        int diff = MathUtil.abs(enemy.drawY - drawY);
                        followPath(enemy.posX, enemy.posY, 1536);
                        // An attack needs distance at most 80, vertical gap at most 20, and a
                        // true Game.randomBool().
                        if (distance <= 80 && diff <= 20 && Game.randomBool()) {
                            setType26State(6);
                        }
                    } else {
                        setType26State(2);
                    }
                    return;
                case 4:
                    if (animation.isFinished()) {
                        setType26State(5);
                    }
                    return;
                case 5:
                    drawOrder = enemy.drawOrder + 1;
                    enemy.updateBounds(1);
                    posX = enemy.getCenterXAt(1);
                    posY = enemy.getCenterYAt(1);
                    strikeEnemy();
                    return;
                case 6:
                    if (animation.isFinished()) {
                        setType26State(7);
                    }
                    return;
                case 7:
                    drawOrder++;
                    if (++attributes[11] <= 12) {
                        // t = step * MathUtil.unit / 12, so the arc takes 12 frames; step 6 gives
                        // half of MathUtil.unit.
                        MathUtil.bezier(attributes[12], attributes[13], attributes[14], attributes[15], attributes[16], attributes[17], attributes[11] * MathUtil.unit / 12);
                        if (isFixedView()) {
                            drawX = MathUtil.resultX;
                            drawY = MathUtil.resultY;
                            moveToDrawPosition();
                        } else {
                            posX = MathUtil.toFixed(MathUtil.resultX);
                            posY = MathUtil.toFixed(MathUtil.resultY);
                        }
                        // Hits are tested only from step 8 onward, so the early part of the arc
                        // cannot connect.
                        if (attributes[11] >= 8) {
                            enemy.updateBounds(0);
                            updateBounds(0);
                            if (Game.overlaps(collisionBox, enemy.collisionBox)) {
                                setType26State(8);
                                drawOrder--;
                                return;
                            }
                        }
                    } else {
                        setType26State(1);
                        attributes[7] = 0;
                        drawOrder--;
                    }
                    return;
                case 8:
                    // This snaps onto the enemy's bounds-0 centre, offset by the enemy's velX, and
                    // keeps its draw order one above the enemy's. It then moves straight to phase 9, which
                    // rebuilds the curve from this new position.
                    drawOrder = enemy.drawOrder + 1;
                    enemy.updateBounds(0);
                    posX = enemy.getCenterXAt(0) + enemy.velX;
                    posY = enemy.getCenterYAt(0);
                    strikeEnemy();
                    setType26State(9);
                    return;
                case 9:
                    drawOrder++;
                    if (++attributes[11] <= 12) {
                        MathUtil.bezier(attributes[12], attributes[13], attributes[14], attributes[15], attributes[16], attributes[17], attributes[11] * MathUtil.unit / 12);
                        if (isFixedView()) {
                            drawX = MathUtil.resultX;
                            drawY = MathUtil.resultY;
                            moveToDrawPosition();
                        } else {
                            posX = MathUtil.toFixed(MathUtil.resultX);
                            posY = MathUtil.toFixed(MathUtil.resultY);
                        }
                    } else {
                        setType26State(1);
                        attributes[7] = 0;
                        drawOrder--;
                    }
                    return;
                case 10:
                    tryStep();
                    if (animation.isFinished()) {
                        setType26State(1);
                        stopMotion();
                    }
                    return;
                case 11:
                case 12:
                    // attributes[9] is set to -1 after a successful link so the link is made only
                    // once.
                    if (activateById(attributes[9], true)) {
                        attributes[9] = -1;
                    }
                    if (animation.isFinished()) {
                        drawOrder = enemy.drawOrder - 1;
                    }
                    return;
                default:
                    return;
            }
        } else if (isFullyInView(4)) {
            attributes[10] = 1;
        }
    }

    final void drawGauge(Graphics canvas) {
        if (isActive() && !isFinalStage() && attributes[2] != 0) {
            int distance = Game.distance(this, Game.player);
            // The gauge is hidden when the player is 480 or more away.
            if (distance >= 480) {
                return;
            }
            int current = attributes[2];
            int max = attributes[3];
            int barColor = 2549248;
            canvas.setColor(5250847);
            canvas.drawRect(40, 310, 161, 6);
            canvas.setColor(16777215);
            canvas.fillRect(41, 311, 160, 5);
            // The first colour is used above two thirds, the second from just over one third up to
            // two thirds, and the third at or below one third. For example, max 90 and current 30
            // gives the third colour and a bar 30*160/90 = 53 wide.
            if (current > max / 3 && current <= (max << 1) / 3) {
                barColor = 16412160;
            } else if (current <= max / 3) {
                barColor = 16713222;
            }
            canvas.setColor(barColor);
            // attributes[3] must be non-zero here because it is the divisor.
            canvas.fillRect(41, 311, current * 160 / max, 5);
        }
    }

    /**
     * Each of the first count rows is copied, so the controller can change its rows without
     * altering the shared static savedFrames.
     */
    private static void copyFrameData(Controller controller) {
        int count = controller.frameCount;
        for (int i = 0; i < count; ++i) {
            int length = savedFrames[i].length;
            int[] rowArray = new int[length];
            System.arraycopy(savedFrames[i], 0, rowArray, 0, length);
            controller.frames[i] = rowArray;
        }
    }

    private void drawBossTrail(Graphics canvas) {
        if (state != 4 && state != 20) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            // Alpha runs from 1 for the oldest slot up to 103 for slot 4 (1 + 4*128/5).
            int alpha = 1 + i * 128 / 5;
            animation.getSheet().setAlpha(0, alpha);
            int screenX = Game.toScreenX(trailSlots[i * 4]);
            int screenY = Game.toScreenY(trailSlots[i * 4 + 1]);
            animation.getSheet().drawFrame(canvas, trailSlots[i * 4 + 2], trailSlots[i * 4 + 3],
                    screenX, screenY, animation.transform);
        }
        // Alpha is restored to 0xFF so later draws with this renderer are opaque.
        animation.getSheet().setAlpha(0, 0xFF);
    }

    /**
     * This drops slot 0, moves the rest down, and writes the current position into slot 4 (indices
     * 16..19).
     */
    private void shiftTrail() {
        for (int i = 0; i < 4; ++i) {
            trailSlots[i * 4] = trailSlots[4 * (i + 1)];
            trailSlots[i * 4 + 1] = trailSlots[4 * (i + 1) + 1];
            trailSlots[i * 4 + 2] = trailSlots[4 * (i + 1) + 2];
            trailSlots[i * 4 + 3] = trailSlots[4 * (i + 1) + 3];
        }
        trailSlots[16] = posX;
        trailSlots[17] = posY;
        trailSlots[18] = getAnimationId();
        trailSlots[19] = getAnimationFrame();
    }

    /**
     * Every slot is seeded with the current position so the first trail draw shows no stale
     * ghosts.
     */
    private void fillTrail() {
        for (int i = 0; i < 5; ++i) {
            trailSlots[i * 4] = posX;
            trailSlots[i * 4 + 1] = posY;
            trailSlots[i * 4 + 2] = getAnimationId();
            trailSlots[i * 4 + 3] = getAnimationFrame();
        }
    }

    /**
     * attributes[20] holds the boss's stage: 0 first, 1 second, 2 final (the timing-bar finish).
     * setBossStage ignores values outside 0..2.
     */
    private boolean isFirstStage() {
        return attributes[20] == 0;
    }

    private boolean isSecondStage() {
        return attributes[20] == 1;
    }

    private boolean isFinalStage() {
        return attributes[20] == 2;
    }

    private void setBossStage(int mode) {
        if (mode >= 0 && mode < 3) {
            attributes[20] = mode;
        }
    }

    public final boolean isJumping() {
        return state == 26 || state == 27;
    }

    public final boolean isBossTargetable() {
        return state != 9 && state != 10 && state != 11
                && state != 27 && state != 18;
    }

    private int getSegmentAngle(int index) {
        if (getSheet().hasSegment(this.animation.getFrame(), -1)) {
            frameSegments = this.getSheet().getSegments(this.animation.getFrame());
        }
        // cache is cleared after each read, so a frame with no segment always returns -1.
        if (frameSegments == null) {
            return -1;
        }
        // Each segment is four ints (x0, y0, x1, y1); index 1 starts at offset 4.
        int base = index << 2;
        int x0 = frameSegments[base];
        int y0 = frameSegments[base + 1];
        int x1 = frameSegments[base + 2];
        int y1 = frameSegments[base + 3];
        int dx = x1 - x0;
        int dy = y1 - y0;
        frameSegments = null;
        return MathUtil.angleOf(dx, dy);
    }

    private void performBossAttack() {
        if (state == 4) {
            updateBounds(2);
            if (!Game.isEmptyRect(attackBox) && Game.overlaps(attackBox, enemy.collisionBox)) {
                attack(enemy, 25, 13, 20);
            }
        } else if (state == 13) {
            updateBounds(2);
            updateBounds(3);
            if (!Game.isEmptyRect(attackBox)) {
                int angle = getSegmentAngle(0);
                if (isMirrored()) {
                    // Mirroring reflects the angle across the vertical, deg180 - a.
                    angle = GameConfig.deg180 - angle;
                }
                Game.spawnProjectile(30, angle, attackBox[0], attackBox[1],
                        drawOrder, this.posX, posY, false, 0);
            }
            if (!Game.isEmptyRect(secondAttackBox)) {
                int angle = getSegmentAngle(1);
                if (isMirrored()) {
                    angle = GameConfig.deg180 - angle;
                }
                Game.spawnProjectile(30, angle, secondAttackBox[0], secondAttackBox[1],
                        drawOrder, this.posX, posY, false, 0);
            }
        } else if (state == 27) {
            if (Game.player.isHitByShot()) {
                attack(enemy, 50, 13, 20);
            }
        } else if (state == 32) {
            if (getClampedAnimationFrame() == 7) {
                // Three shots are spread 40 apart vertically, centred on posY.
                int offset = MathUtil.toFixed(40);
                Game.spawnEffectSprite(this.posX, posY - offset, 33, isFacingLeft());
                Game.spawnEffectSprite(this.posX, posY, 33, isFacingLeft());
                Game.spawnEffectSprite(this.posX, posY + offset, 33, isFacingLeft());
            }
        } else if (state == 33) {
            if (Game.player.state == 44 && getClampedAnimationFrame() == 4) {
                Game.player.startArc(Game.player.posX, Game.player.posY,
                        Game.player.anchorX, Game.player.anchorY);
            }
        } else if (state == 25 && getClampedAnimationFrame() == 4) {
            Game.playSound(29);
            startFalling(true);
            for (int i = 0; i < 4; ++i) {
                Sprite other;
                (other = createEffect(109, 29, -1, this.posX, this.posY, 0, 20))
                        .startAnimation(109, 1);
                other.addFlags(65536);
                // Each effect's position is re-rolled within 20..220 by 20..300 while
                // isBlocked accepts the tile code under that effect; the first test uses 2.
                for (int j = 2; this.isBlocked(j); j = other.readTileUnder()) {
                    other.drawX = Game.random(20, 220);
                    other.drawY = Game.random(20, 300);
                    other.moveToDrawPosition();
                }
            }
        }
    }

    private int getSpeed() {
        // The second stage moves at 768 instead of 1280.
        int result = 1280;
        if (isSecondStage()) {
            result = 768;
        }
        return result;
    }

    public final void startAction(int action) {
        switch (action) {
            case 1:
                if (isSecondStage()) {
                    startAnimation(36, -1);
                } else {
                    startAnimation(0, -1);
                }
                break;
            case 2:
            case 3:
                if (isSecondStage()) {
                    startAnimation(37, -1);
                } else {
                    startAnimation(2, -1);
                }
                break;
            case 4:
                if (effect == null) {
                    effect = new SpriteEffect(Game.sheets[19], drawX, drawY);
                    effect.play(5, -1);
                }
                attributes[12] = 0;
                startAnimation(4, -1);
                Game.playSound(10);
                break;
            case 5:
                startAnimation(9, 1);
                break;
            case 6:
                startAnimation(10, 1);
                break;
            case 7:
                startAnimation(11, 1);
                break;
            case 8:
                startAnimation(12, 1);
                break;
            case 9:
                startAnimation(6, 1);
                Game.playSound(11);
                break;
            case 10:
                startAnimation(7, 1);
                break;
            case 11:
                startAnimation(8, 1);
                Game.playSound(11);
                break;
            case 12:
                startAnimation(15, 1);
                break;
            case 13:
                startAnimation(16, 1);
                break;
            case 14:
                startAnimation(17, 1);
                break;
            case 15:
                startAnimation(18, 1);
                break;
            case 16:
                startAnimation(19, 1);
                break;
            case 17:
                startAnimation(20, 1);
                break;
            case 18:
                turnToward(enemy.posX, enemy.posY);
                effect = null;
                // The trail is filled before the dash states so that drawBossTrail has valid slots.
                fillTrail();
                fallState = null;
                stopMotion();
                break;
            case 19:
                startAnimation(38, 1);
                attributes[12] = 0;
                break;
            case 20:
                startAnimation(39, -1);
                Game.playSound(10);
                break;
            case 21:
                startAnimation(40, 1);
                break;
            case 22:
                startAnimation(41, -1);
                break;
            case 23: {
                startAnimation(42, 1);
                int dir = MathUtil.randomUpTo(3);
                Sprite spawned;
                (spawned = spawnItem(posX, posY, dir, 74))
                        .startAnimation(spawned.getAnimationId(), 1);
                spawned.setFacingLeft(isFacingLeft());
                Game.playSound(28);
                break;
            }
            case 24:
                startAnimation(43, 1);
                break;
            case 25:
                startAnimation(44, 1);
                turnToward(enemy.posX, enemy.posY);
                break;
            case 26: {
                startAnimation(45, 1);
                int centerX = centerX(Game.viewBounds);
                int enemyY = this.enemy.posY;
                // This arc uses attributes[13..19], with 13 as its step counter. That is one slot
                // later than computeJumpArc, and it ends at the view's centre x at the
                // enemy's height.
                this.attributes[13] = 0;
                this.attributes[14] = MathUtil.fromFixed(this.posX);
                this.attributes[15] = MathUtil.fromFixed(this.posY);
                this.attributes[16] = MathUtil.fromFixed((centerX + this.posX) / 2);
                this.attributes[17] = MathUtil.fromFixed(this.posY <= enemyY ? this.posY : enemyY) - 90;
                this.attributes[18] = MathUtil.fromFixed(centerX);
                this.attributes[19] = MathUtil.fromFixed(enemyY);
                this.turnToward(this.enemy.posX, this.enemy.posY);
                break;
            }
            case 27:
                startAnimation(46, 1);
                break;
            case 28:
                startAnimation(47, 1);
                break;
            case 29:
                startAnimation(48, 1);
                break;
            case 30:
                startAnimation(49, 1);
                // velX takes the opposite sign to the mirrored facing.
                velX = isMirrored() ? 768 : -768;
                break;
            case 31:
                startAnimation(51, 1);
                break;
            case 32:
                startAnimation(52, 1);
                turnToward(enemy.posX, enemy.posY);
                break;
            case 33:
                startAnimation(53, 1);
                turnToward(enemy.posX, enemy.posY);
                Game.playSound(19);
                break;
            case 34:
                startAnimation(0, -1);
                break;
            case 35:
                startAnimation(56, 1);
                break;
            case 36:
                startAnimation(57, 1);
                break;
            default:
                break;
        }
        // The previous state is kept in resumeState before state takes the new action.
        resumeState = state;
        state = action;
    }

    /**
     * This is the per-tick update. The order of the early exits matters: lock, effect, attack and
     * entry path each end the tick before targeting and the state switch run.
     */
    private void updateBoss() {
        if (isLocked()) {
            return;
        }
        if (tickActionSet()) {
            return;
        }
        if (isAttackingTarget()) {
            return;
        }
        // While attributes[1] is still 0 after state 0, every tick ends here whether isFullyInView
        // succeeds or not. Nothing below runs until it returns true once.
        if (attributes[1] == 0 && state != 0) {
            if (isFullyInView(4)) {
                attributes[1] = 1;
            }
            return;
        }
        updateFall();
        // enemy is refreshed from Game.player every tick, so all turnToward and stepToward calls
        // below aim at the current player.
        enemy = Game.player;
        if (isBossTargetable() && (checkHits() == 1) && (attributes[2] <= 0)) {
            startAction(18);
        }
        switch (state) {
            case 0:
                if (attributes[6] > 0) {
                    actionSet = new Options();
                    actionSet.load(Options.scriptIndex(attributes[6]));
                    actionSet.start();
                }
                 if (attributes[2] > 0) {
                    Game.setPhase(0);
                    Game.triggerEvent(7, 0);
                }
                attributes[21] = 32;
                addFlags(4);
                startAction(2);
                break;
            case 1:
                updateBounds(0);
                if (Game.isInside(collisionBox, Game.viewBounds)) {
                        // The roll is drawn once per tick. It is split in quarters in the second stage and
                        // in thirds otherwise.
                        int roll = Game.random(0, 100);
                    if (isSecondStage()) {
                        // attributes[21] counts ticks spent on screen in the second stage, and an action
                        // is picked once it reaches 32. State 0 sets it to 32, so the first pick
                        // is immediate. State 18 sets it to 16, and the ending states set it to 0.
                        ++attributes[21];
                        if (attributes[21] >= 32) {
                            // A player in state 44 overrides the random roll.
                            if (Game.player.state == 44) {
                                startAction(33);
                                break;
                            }
                            if (roll <= 25) {
                                if ((resumeState == 23) || (resumeState == 24) || (resumeState == 30)) {
                                    startAction(31);
                                } else {
                                    startAction(19);
                                }
                            } else if (roll > 25 && roll <= 50) {
                                if (resumeState == 28) {
                                    startAction(25);
                                } else {
                                    startAction(31);
                                }
                            } else if (roll > 50 && roll <= 75) {
                                if (resumeState == 32) {
                                    startAction(19);
                                } else {
                                    startAction(32);
                                }
                            } else {
                                if (resumeState == 25) {
                                    startAction(32);
                                } else {
                                    startAction(25);
                                }
                            }
                        }
                        break;
                    }
                    if (roll <= 33) {
                        if (resumeState == 14) {
                            startAction(4);
                        } else {
                            startAction(2);
                        }
                    } else if (roll > 33 && roll <= 66) {
                        if (resumeState == 7) {
                            startAction(8);
                        } else if (resumeState == 11) {
                            startAction(2);
                        } else {
                            startAction(4);
                        }
                    } else {
                        if (resumeState == 11) {
                            startAction(2);
                        } else {
                            startAction(8);
                        }
                    }
                } else {
                    startAction(3);
                }
                break;
            case 2:
                turnToward(enemy.posX, enemy.posY);
                updateBounds(0);
                if (Game.isInside(collisionBox, Game.viewBounds)) {
                    stepToward(enemy.posX, enemy.posY, getSpeed());
                    if (Game.distance(this, enemy) <= 100) {
                        if (isSecondStage()) {
                            startAction(1);
                        } else {
                            startAction(12);
                        }
                    }
                } else {
                    startAction(3);
                }
                break;
            case 3:
                turnToward(enemy.posX, enemy.posY);
                updateBounds(0);
                if (!Game.isInside(collisionBox, Game.viewBounds)) {
                    int aimX, aimY;
                    aimX = enemy.posX;
                    aimY = enemy.posY;
                    // The aim point is 40 units to the side of the player, taken toward the screen
                    // center. 120 is treated as the center, as in state 21.
                    if (enemy.drawX > 120) {
                        aimX -= MathUtil.toFixed(40);
                    } else {
                        aimX += MathUtil.toFixed(40);
                    }
                    stepToward(aimX, aimY, getSpeed());
                } else {
                    // resumeState holds an action number. The checks of it in state 1 compare against
                    // it, and here it is resumed directly.
                    startAction(resumeState);
                }
                break;
            case 4:
                shiftTrail();
                performBossAttack();
                if (velX == 0) {
                    // velX == 0 marks the first tick of the dash. 2560 is 10 << 8, signed toward
                    // the player.
                    velX = (posX < enemy.posX) ? 2560 : -2560;
                    setFacingLeft(velX < 0);
                }
                applyMotion();
                updateBounds(1);
                // The dash ends after 16 ticks or once bodyBox leaves the view, whichever
                // comes first.
                if (++attributes[12] >= 16 || !Game.isInside(bodyBox, Game.viewBounds)) {
                    effect = null;
                    fillTrail();
                    stopMotion();
                    startAction(5);
                }
                break;
            case 5:
                if (animation.isFinished()) {
                    startAction(6);
                }
                break;
            case 6:
                if (animation.isFinished()) {
                    startAction(7);
                }
                break;
            case 7:
                if (animation.isFinished()) {
                    startAction(1);
                }
                break;
            case 8:
                turnToward(enemy.posX, enemy.posY);
                if (animation.isFinished()) {
                    int spawnX, playerScreenY, spawnY;
                    // The spawn point is just past the left or right screen edge, depending on
                    // facing.
                    spawnX = -20;
                    if (isMirrored()) {
                        spawnX = 260;
                    }
                    // updateDrawPosition is called before the player's drawY is read.
                    Game.player.updateDrawPosition();
                    playerScreenY = Game.player.drawY;
                    // calculate the world position
                    spawnX = Game.screenToWorldX(spawnX);
                    spawnY = Game.screenToWorldY(playerScreenY);
                    Sprite first = createSprite(31, new short[]{
                        31,
                        -1,
                    (short) MathUtil.fromFixed(spawnX),
                        (short) MathUtil.fromFixed(spawnY),
                    0,
                    0,
                    20,
                    150,
                    100,
                    -1,
                    -1,
                    0,
                    0,
                    0,
                    5,
                    (short) Game.random(0, 2),
                    1,
                    16,
                    -1,
                    0,
                    0
                    });
                    // This is set after createSprite, so it overrides whatever the array gave index
                    // 18.
                    first.attributes[18] = 1;
                    Sprite second = createSprite(30, new short[]{
                        30,
                        -1,
                    (short) MathUtil.fromFixed(spawnX),
                        (short) MathUtil.fromFixed(spawnY),
                    0,
                    0,
                    20,
                    150,
                    300,
                    100,
                    -1,
                    -1,
                    0,
                    (short) Game.random(0, 1),
                    5,
                    (short) Game.random(0, 3),
                    0,
                    1,
                    48,
                    32,
                    -1
                    });
                    second.attributes[27] = 1;
                    startAction(9);
                }
                break;
            case 9:
                if (animation.isFinished()) {
                    startAction(10);
                }
                break;
            case 10:
                int it;
                boolean anyAlive = false;
                Sprite s;
                // The sprite waits here until no live sprite of type 31 or 30 is left. Those are
                // the numbers passed to createSprite in state 8.
                for (it = 0; it < Game.actorCount; ++it) {
                    s = Game.actors[it];
                    if ((s.type == 31) || (s.type == 30)) {
                        if (Sprite.isDead(s) == false) {
                            anyAlive = true;
                            break;
                        }
                    }
                }
                if (anyAlive == false) {
                    // relocate to random spots while the check fails
                    for (int check = 2; this.isBlocked(check); check = this.readTileUnder()) {
                        this.drawX = Game.random(20, 220);
                        this.drawY = Game.random(20, 300);
                        this.moveToDrawPosition();
                    }
                    startAction(11);
                }
                break;
            case 11:
                if (animation.isFinished()) {
                    startAction(1);
                }
                break;
            case 12:
                turnToward(enemy.posX, enemy.posY);
                if (animation.isFinished()) {
                    startAction(13);
                }
                break;
            case 13:
                turnToward(enemy.posX, enemy.posY);
                performBossAttack();
                if (animation.isFinished()) {
                    startAction(14);
                }
                break;
            case 14:
                updateBounds(0);
                if (Game.isInside(collisionBox, Game.viewBounds)) {
                    turnToward(enemy.posX, enemy.posY);
                    if (animation.isFinished()) {
                        ++attributes[7];
                        // attributes[7] counts attack rounds. Two passes through 12→13→14 happen
                        // before returning to 1, and the counter is cleared for next time.
                        if (attributes[7] >= 2) {
                            attributes[7] = 0;
                            startAction(1);
                        } else {
                            startAction(12);
                        }
                    }
                } else {
                    startAction(3);
                }
                break;
            case 15:
                if (animation.isFinished()) {
                    startAction(16);
                }
                break;
            case 16:
                if (animation.isFinished()) {
                    startAction(17);
                }
                break;
            case 17:
                if (getClampedAnimationFrame() == 3) {
                    Game.playSound(19);
                    Game.player.setState(27);
                }
                if (animation.isFinished()) {
                    startAction(34);
                }
                break;
            case 18:
            case 36:
                if (isFirstStage()) {
                    // activateById is given an attribute slot. On success the slot is set to -1, so each
                    // of slots 9, 10 and 11 links at most once.
                    if (activateById(attributes[9], true)) {
                        attributes[9] = -1;
                    }
                    setBossStage(1);
                    attributes[21] = 16;
                    startAction(1);
                } else if (isSecondStage()) {
                    if (activateById(attributes[10], true)) {
                        attributes[10] = -1;
                    }
                    setBossStage(2);
                    startAction(34);
                    Game.player.setState(89);
                    Game.player.setActive(false);
                    Player.missCount = 0;
                    Game.updateHud();
                } else {
                    if (isFinalStage()) {
                        if (activateById(attributes[11], true)) {
                            attributes[11] = -1;
                        }
                    }
                }
                break;
            case 19:
                if (animation.isFinished()) {
                    startAction(20);
                }
                break;
            case 20:
                shiftTrail();
                // velX and velY are reused to hold the player's position, captured once when the
                // lunge starts. The sprite heads for that fixed point at 4608 (18 << 8), not the
                // moving player.
                if (velX == 0) {
                    velX = enemy.posX;
                    velY = enemy.posY;
                    setFacingLeft(posX > enemy.posX);
                }
                // stepToward returning true ends the lunge and clears the effect and trail before
                // the next state.
                if (stepToward(velX, velY, 4608)) {
                    startAction(21);
                    effect = null;
                    fillTrail();
                    stopMotion();
                }
                break;
            case 21:
                updateBounds(2);
                // The grab needs a shot on the player (isHitByShot), an attack box in this frame, and that
                // box over the player's collisionBox. The result is read at animation end through the
                // player's state 86.
                if (Game.player.isHitByShot() && !Game.isEmptyRect(attackBox) && Game.overlaps(attackBox, enemy.collisionBox)) {
                    updateDrawPosition();
                    // set direction based on screen center.
                    setFacingLeft(drawX > 120);
                    Game.player.setState(86);
                }
                if (animation.isFinished()) {
                    if (Game.player.state == 86) {
                        startAction(22);
                    } else {
                        startAction(24);
                    }
                }
                break;
            case 22:
                // This state has no timeout. It only leaves when the player reaches state 87 or
                // 88.
                if (Game.player.state == 87) {
                    startAction(24);
                } else if (Game.player.state == 88) {
                    startAction(23);
                }
                break;
            case 23:
                if (animation.isFinished()) {
                    startAction(1);
                    attributes[21] = 0;
                }
                break;
            case 24:
                if (animation.isFinished()) {
                    if (resumeState == 22) {
                        startAction(30);
                    } else {
                        startAction(1);
                        attributes[21] = 0;
                    }
                }
                break;
            case 25:
            case 32:
            case 33:
                performBossAttack();
                if (animation.isFinished()) {
                    startAction(1);
                    attributes[21] = 0;
                }
                break;
            case 26:
                if (animation.isFinished()) {
                    startAction(27);
                }
                break;
            case 27:
                // The counter is pre-incremented every tick and never reset in this state. Ticks
                // 1..14 follow the curve. From 15 on, the landing branch runs every tick,
                // repeating the shake, fall and fallState writes until the animation finishes.
                if (!(++attributes[13] <= 14)) {
                    Game.shakeScreen(5, 5, 16);
                    startFalling(true);
                    fallState[4] = 25;
                    fallState[5] = 250;
                    fallState[6] = 10;
                    performBossAttack();
                    if (animation.isFinished()) {
                        startAction(28);
                    }
                } else {
                    // attributes[13] runs 1..14 in this branch, so the curve parameter goes from
                    // unit/14 up to exactly unit. For example, at 7 it is unit*7/14, half way
                    // along. The result is converted back to fixed point for posX and posY.
                    MathUtil.bezier(attributes[14], attributes[15], attributes[16], attributes[17], attributes[18], attributes[19], MathUtil.unit * attributes[13] / 14);
                    this.posX = MathUtil.toFixed(MathUtil.resultX);
                    posY = MathUtil.toFixed(MathUtil.resultY);
                    if (attributes[13] == 14) {
                        Game.playSound(29);
                    }
                }
                break;
            case 28:
                if (animation.isFinished()) {
                    startAction(1);
                    attributes[21] = 0;
                }
                break;
            case 29:
                if (animation.isFinished()) {
                    startAction(1);
                }
                break;
            case 30:
                tryStep();
                if (animation.isFinished()) {
                    stopMotion();
                    startAction(1);
                    attributes[21] = 0;
                }
                break;
            case 31:
                if (animation.isFinished()) {
                    startAction(26);
                }
                break;
            case 34:
                turnToward(enemy.posX, enemy.posY);
                break;
            case 35:
                turnToward(enemy.posX, enemy.posY);
                if (getClampedAnimationFrame() == 8) {
                    Game.playSound(18);
                    Game.player.setState(91);
                }
                if (animLoops == -1) {
                    startAnimation(-1, 1);
                }
                if (animation.isFinished()) {
                    startAction(34);
                }
                break;
        }
        // Off screen: show an overlay at the nearer screen edge
        if ((state != 10) && (!Game.overlaps(hitBox, Game.viewBounds))) {
            int exitX, exitAction;
            if (drawX <= 0) {
                exitX = Game.viewBounds[0] + 10240;
                exitAction = 25;
            } else {
                exitX = Game.viewBounds[2] - 10240;
                exitAction = 26;
            }
            if (placeOverlay(exitAction, exitX, centerY(Game.viewBounds))) {
                showOverlay();
            }
        } else {
            hideOverlay();
        }
    }

    /**
     * This has three phases set by attributes[8] against attributes[5] and attributes[4]. For
     * example, with [5]=10, [4]=40 and [8]=5, [8] becomes 10+40/4=20 and the step is -[2]*4. While
     * [8] is in 11..50 the step is 0, and above 50 it is [1]*4. Only the first branch writes
     * attributes[8].
     */
    public final int computeMoveStep() {
        int step;

        if (attributes[8] <= attributes[5]) {
            attributes[8] = attributes[5] + attributes[4] / 4;
            step = -attributes[2] << 2;
        } else if (attributes[8] <= attributes[5] + attributes[4]) {
            step = 0;
        } else {
            step = attributes[1] << 2;
        }

        return step;
    }

    public final void restartPushTimer() {
        // With attributes[3] > 0 this puts attributes[8] above [5]+[4], so the next
        // computeMoveStep takes its last branch.
        attributes[8] = attributes[5] + attributes[4] + attributes[3];
    }

    /**
     * Entering state 1 or 2 sets target 0x30 before the state changes.
     */
    public final void setCartState(int next) {
        switch (next) {
            case 1:
                this.startAnimation(0x30, -1);
                break;
            case 2:
                this.startAnimation(0x30, -1);
                break;
            default:
                break;
        }
        this.state = next;
    }

    private void updateCart() {
        switch (this.state) {
            case 0:
                setCartState(1);
                break;
            case 1:
                break;
            case 2:
                // While the player holds this sprite as its linked actor, it follows owner and
                // attributes[8] counts down by MathUtil.frameDelta, clamped at 0.
                if (Game.player.linkedActor == this) {
                    posX = owner.posX;
                    posY = owner.posY;
                    this.attributes[8] -= MathUtil.frameDelta;
                    if (this.attributes[8] < 0) {
                        this.attributes[8] = 0;
                    }
                } else if (owner != null) {
                    posX = owner.posX;
                    posY = owner.posY;
                } else {
                    // With no owner and no link, the sprite drops back to state 1.
                    setCartState(1);
                }
                break;
            default:
                break;
        }
    }

    // Follows the player's linked actor of type 36
    private void followCart() {
        if (Game.player.linkedActor != null && Game.player.linkedActor.type == 36) {
            posX = Game.player.linkedActor.posX;
            posY = Game.player.linkedActor.posY;
            setFacingLeft(false);
        }
    }

    /**
     * The entry effects run before state is written, so the case 3 test sees the old state. The
     * path is only reset when coming from 0 or 1.
     */
    private void setPlatformState(int next) {
        switch (next) {
            case 1:
                this.stopMotion();
                break;
            case 3:
                if (this.state != 1 && this.state != 0) {
                    break;
                }
                this.path = findPathNode(this.attributes[3]);
                break;
            case 4:
            case 5:
                this.attributes[4] = 0;
                break;
            default:
                break;
        }
        this.state = next;
    }

    // Copies the edges selected by the bits of attributes[4] into Player.worldLimits
    private void applyWorldLimits() {
        if ((attributes[4] & 1) != 0) {
            // For example, attributes[4] = 5 copies entries 0 and 2 only. The other entries keep
            // their earlier values.
            Player.worldLimits[0] = bodyBox[0] >> 8;
        }
        if ((attributes[4] & 2) != 0) {
            Player.worldLimits[1] = bodyBox[1] >> 8;
        }
        if ((attributes[4] & 4) != 0) {
            Player.worldLimits[2] = bodyBox[2] >> 8;
        }
        if ((attributes[4] & 8) != 0) {
            Player.worldLimits[3] = bodyBox[3] >> 8;
        }
    }

    private void movePlatform() {
        // Previous location, turned into the offset below
        attributes[10] = posX;
        attributes[11] = posY;
        int pathStatus;
        // The speed in attributes[9] is shifted into fixed point.
        pathStatus = advancePath(attributes[9] << 8, MathUtil.frameDelta);
        // A state only changes when it differs, so the entry effects in setPlatformState are not
        // repeated every tick.
        if (pathStatus == 2 && this.state != 2) {
            setPlatformState(2);
        } else if (pathStatus == 1 && (this.state != 4 && this.state != 5)) {
            setPlatformState(4);
        } else if (pathStatus == 0 && this.state != 3) {
            setPlatformState(3);
        }
        attributes[10] = posX - attributes[10];
        attributes[11] = posY - attributes[11];
    }

    public final boolean isDone() {
        if (attributes[0] == 100) {
            return true;
        }
        return false;
    }

    private void updatePlatform() {
        switch (state) {
            case 0:
                updateBounds(1);
                attributes[12] = bodyBox[3];
                if (attributes[1] == 0) {
                    setPlatformState(1);
                } else {
                    setPlatformState(3);
                }
                break;
            case 1:
                // State 1 waits for the player to overlap, then aligns the player and starts
                // moving.
                if (Game.isInside(Game.player.bodyBox, bodyBox)) {
                    Game.player.attachTo(this);
                    setPlatformState(3);
                }
                break;
            case 2:
                attributes[10] = 0;
                attributes[11] = 0;
                if (Game.player.linkedActor == this) {
                    Game.player.detach(this);
                    Player.resetPlatformLimits();
                    Game.updateCamera(1);
                    applyWorldLimits();
                }
                break;
            case 3:
                attributes[12] = bodyBox[3];
                movePlatform();
                updateBounds(1);
                if (Game.isInside(Game.player.bodyBox, bodyBox) && Game.player.state == 33) {
                    Game.player.attachTo(this);
                } else if (Game.overlaps(Game.player.bodyBox, bodyBox) && (Game.player.bodyBox[0] < bodyBox[0])
                        && Game.player.state == 33) {
                    Game.player.attachTo(this);
                    Game.player.setState(53);
                }
                // While linked, the player's bounds follow this sprite every tick.
                if (Game.player.linkedActor == this) {
                    Player.platformLimits[0] = bodyBox[0] >> 8;
                    Player.platformLimits[1] = bodyBox[1] >> 8;
                    Player.platformLimits[2] = bodyBox[2] >> 8;
                    Player.platformLimits[3] = bodyBox[3] >> 8;
                }
                break;
            case 4:
                movePlatform();
                setPlatformState(5);
                break;
            case 5:
                movePlatform();
                if (Game.player.linkedActor == this) {
                    Player.resetPlatformLimits();
                    Game.updateCamera(1);
                    applyWorldLimits();
                }
                if (Game.isInside(Game.player.bodyBox, bodyBox)
                        && (Game.player.state == 33
                            || Game.player.state == 2
                            || Game.player.state == 3
                            || Game.player.state == 1)) {
                    Game.player.attachTo(this);
                } else {
                    // The link is dropped unless the player is in one of these states.
                    if (Game.player.linkedActor == this
                            && Game.player.state != 50
                            && Game.player.state != 51
                            && Game.player.state != 52
                            && Game.player.state != 55
                            && Game.player.state != 56) {
                        Game.player.linkedActor = null;
                        Game.player.stopMotion();
                        Player.resetPlatformLimits();
                        Game.updateCamera(1);
                    }
                }
                break;
            default:
                break;
        }
        // This runs after every state, including the default case.
        applyMotion();
    }

    private void setBlockState(int action) {
        switch (action) {
            case 2:
                updateBounds(2);
                startAnimation(attributes[0], -1);
                break;
            case 3:
                if (!Game.isEmptyRect(bodyBox)) {
                    // The tile index is the pixel position divided by 20. For example, posX 12800
                    // gives 50 px and tile 2.
                    Game.markTile(1, (posX >> 8) / 20, (posY >> 8) / 20);
                }
                startAnimation(70, 1);
                break;
            default:
                break;
        }
        this.state = action;
    }

    final boolean overlapsBox(int[] box, Sprite other) {
        // attributes[3] picks the box compared on other: 0 uses bodyBox and 1 uses
        // collisionBox. Any other value returns false.
        if (((attributes[3] == 0) && (Game.overlaps(box, other.bodyBox))) || attributes[3] == 1 && (Game.overlaps(box, other.collisionBox))) {
            return true;
        }
        return false;
    }

    private void updateBlock() {
        switch (state) {
            case 0:
                path = findPathNode(attributes[1]);
                updateBounds(0);
                updateBounds(1);
                if (!Game.isEmptyRect(bodyBox)) {
                    Game.markTile(0, (posX >> 8) / 20, (posY >> 8) / 20);
                }
                setBlockState(1);
                break;
            case 1:
                if (advancePath(attributes[2] << 8, MathUtil.frameDelta) == 0) {
                    updateBounds(0);
                }
                if (overlapsBox(collisionBox, Game.player)) {
                    setBlockState(2);
                }
                break;
            case 2:
                // Only a negative value moves on, so reaching exactly 0 waits one more tick.
                attributes[4] -= MathUtil.frameDelta;
                if (attributes[4] < 0) {
                    setBlockState(3);
                }
                break;
            case 3:
                if (animation.isFinished()) {
                    destroy();
                }
                break;
            default:
                break;
        }
    }

    public final boolean overlapsBody(Sprite other) {
        // Both sprites' bounds are recomputed as a side effect before they are compared.
        other.updateBounds(1);
        this.updateBounds(1);
        return Game.overlaps(other.bodyBox, this.bodyBox);
    }

    private void updateFlier() {
        switch (this.state) {
            case 0:
                startAnimation(3, -1);
                // State 0 goes straight to 2, skipping 1.
                state = 2;
                this.path = findPathNode(this.attributes[0]);
                heightOffset = -100;
                break;
            case 1:
            case 2:
                // The speed is passed as is, without the << 8 used in updateBlock.
                advancePath(this.attributes[1], MathUtil.frameDelta);
                break;
            default:
                break;
        }
    }

    /**
     * The linked sprite's animation runs 17→16→11 while the player stands in hitBox and 11→17→12
     * when they leave. Steps marked with isFinished wait for the current animation.
     */
    private void updateDoor() {
        if (Game.overlaps(Game.player.bodyBox, this.hitBox)) {
            Sprite linked;
            int doorAnim;
            linked = Game.findSprite(this.attributes[6]);
            doorAnim = linked.getAnimationId();
            if (doorAnim == 17) {
                if (linked.animation.isFinished()) {
                    linked.startAnimation(16, 1);
                }
            } else if (doorAnim == 12) {
                linked.startAnimation(16, 1);
            } else if (doorAnim == 16) {
                if (linked.animation.isFinished()) {
                    linked.startAnimation(11, -1);
                }
            }
            // Entry needs the player in bodyBox too, the link opened (16 or 11), and no
            // transition already running.
            if (Game.overlaps(Game.player.bodyBox, this.bodyBox) && ((doorAnim == 16) || (doorAnim == 11))
                    && !Game.isTransitioning()) {
                if (Game.canEnter()) {
                    Vec2 newPath = findPathNode(this.attributes[7]);
                    // teleport to destination
                    Game.player.path = newPath;
                    Game.player.posX = newPath.fixedX;
                    Game.player.posY = newPath.fixedY;
                    if (Game.currentScene != null) {
                        Game.currentScene.close();
                        Game.setScene(Game.nextScene);
                    }
                    Game.resetLevel();
                    Game.player.setState(82);
                    Game.startLevel();
                    Sprite next;
                    // This sprite is looked up after startLevel, and a missing one is skipped.
                    next = Game.findSprite(this.attributes[9]);
                    if (next != null) {
                        next.startAnimation(10, 1);
                    }
                } else {
                    if ((doorAnim == 11) || (doorAnim == 16)) {
                        Game.showBlockedMessage();
                        Game.player.setState(81);
                    }
                }
            }
        } else {
            Sprite linked;
            int doorAnim;
            linked = Game.findSprite(this.attributes[6]);
            doorAnim = linked.getAnimationId();
            if (doorAnim == 11) {
                linked.startAnimation(17, 1);
            } else if (doorAnim == 16) {
                if (linked.animation.isFinished()) {
                    linked.startAnimation(17, 1);
                }
            } else if (doorAnim == 17) {
                if (linked.animation.isFinished()) {
                    linked.startAnimation(12, -1);
                }
            }
        }
    }

    /**
     * Trigger condition on the player, the same codes as attributes[3] of the kind 18 and 19
     * triggers: 0 always, 1 nothing attached, 2 on a ledge, 3 prone, 4 crouching, 5 dashing. Any
     * other code never holds.
     */
    final boolean checkCondition(int code) {
        switch (code) {
            case 0:
                return true;
            case 1:
                return Game.player.linkedActor == null;
            case 2:
                return Game.player.isOnLedge();
            case 3:
                return Game.player.isProne();
            case 4:
                return Game.player.isCrouching();
            case 5:
                return Game.player.isDashing();
        }
        return false;
    }

    /**
     * The player's box overlaps this trigger's box and sticks out past its left edge, so the
     * player came in from the left.
     */
    final boolean touchedFromLeft() {
        return Game.overlaps(hitBox, Game.player.bodyBox) && Game.player.bodyBox[0] < hitBox[0];
    }

    /**
     * As touchedFromLeft, for the right edge.
     */
    final boolean touchedFromRight() {
        return Game.overlaps(hitBox, Game.player.bodyBox) && Game.player.bodyBox[2] > hitBox[2];
    }

    /**
     * True when the fixed-point point (x, y) is at most d pixels from this sprite's position.
     */
    final boolean isWithin(int d, int x, int y) {
        return Game.distance(posX, posY, x, y) <= d;
    }

    /**
     * Type 31 set-up 1 in attributes[10], the one value updateSentry has no case of its own for: it
     * waits until the player hangs (states 47 to 49), shoots straight at the player's side and is
     * dropped to the ground when it dies.
     */
    private boolean isAmbushType() {
        return attributes[10] == 1;
    }

    /**
     * Type 11 shows its fill meter (attributes[8]) over the player's mount while it fills: phase
     * 7 with the player in range, the only time its shadow effect exists.
     */
    private boolean canShowHealth() {
        return state == 7 && shadow != null && Game.player.linkedActor != null;
    }

    /**
     * Riding a vehicle (type 1) or a mount (type 33).
     */
    final boolean isMounted() {
        return linkedActor != null && (linkedActor.type == 1 || linkedActor.type == 33);
    }

    /**
     * A type 1 vehicle is wrecked in state 5, where it falls and is destroyed on landing; any
     * other carrier once it is marked for removal.
     */
    final boolean isWrecked() {
        if (type == 1) {
            return state == 5;
        }
        return (flags & 0x8000) != 0;
    }

    /**
     * A rider holds this vehicle: riders set themselves as the owner of their linked actor.
     */
    final boolean isOccupied() {
        return owner != null;
    }

    /**
     * Projectile kinds the player fires: projectileType gives 0 to 5, and 34 is the tank shell.
     */
    final boolean isPlayerOwned() {
        int kind = attributes[0];
        return kind >= 0 && kind <= 5 || kind == 34;
    }

    /**
     * checkHits turns a shot sent back by an aggressive type 31 into kind -1.
     */
    final boolean isReflected() {
        return attributes[0] == -1;
    }

    /**
     * The boss (type 22) takes the large throw.
     */
    final boolean isLarge() {
        return type == 22;
    }

    /**
     * A living type 31 blocks the player's way along a rope; a dead one does not.
     */
    final boolean blocksPath() {
        return attributes[1] > 0;
    }

    /**
     * A type 20 object can be aimed at in state 3, the only state in which it hurts (canAttack).
     */
    final boolean isShootableTrap() {
        return state == 3;
    }

    // Set after a shot, counted down each tick; while nonzero no type 28 object is picked as target
    static int aimCooldown;

    /**
     * First step of every update (Sprite.update and Player.update): the collision, body and hit
     * boxes are rebuilt from the position and frame, because the inline behaviours (kinds 2, 7,
     * 100 to 106), the player's hit checks and other sprites read them without rebuilding.
     */
    final void beginUpdate() {
        updateBounds(0);
        updateBounds(1);
        updateBounds(4);
    }

    /**
     * Kind 5 record set-up: every effect sprite is counted in Game.effectCount while it lives;
     * fadeOut takes it off again when the sprite dies in state 0.
     */
    private void initCoin() {
        Game.effectCount++;
    }

    /**
     * Kind 28 (grapple point and shootable switch): while it waits in state 0, a projectile hit
     * or the player's lock-on mark (flag 0x4000) sets it off, and it stays in state 2 from then
     * on, the state subtypes 2 and 3 start in.
     */
    private void updateHitTrigger() {
        if (state == 0 && (isHitByShot() || consumeLockOnHit())) {
            state = 2;
        }
    }

    /**
     * Opens the trigger's key prompt (overlay 92) above it; close() is hideOverlay.
     */
    final void open() {
        spawnOverlay(92);
    }

    /**
     * Drops a projectile of the subtype onto the point (x, y): it starts at the top of the view
     * above x and falls until it reaches y; the shot's attributes[15..16] hold the landing point.
     */
    final void spawnProjectile(int x, int y, int subtype, int height) {
        short[] record = new short[11];
        record[0] = (short) subtype;
        record[1] = -1;
        record[2] = (short) (x >> 8);
        record[3] = (short) (Game.viewBounds[1] >> 8);
        // Falls 8 pixels per update.
        record[5] = 8;
        record[6] = (short) height;
        record[7] = (short) drawOrder;
        Sprite shot = createSprite(2, record);
        if (shot != null) {
            shot.attributes[15] = x;
            shot.attributes[16] = y;
            shot.effect = new SpriteEffect(Game.sheets[Game.typeSheets[2]], 0, 0);
            shot.effect.play(0, 1);
        }
    }

    /**
     * Fires the scripted event: triggers waiting on eventSignal (kind 100 mode 15, kind 104 mode
     * 4) act on any nonzero value until kind 101 clears it.
     */
    static void triggerEvent(int event) {
        eventSignal = event;
    }

    /**
     * True while the sprite's position lies within the view or less than 40 pixels outside it;
     * update skips the behaviour of a sprite outside.
     */
    final boolean isVisible() {
        return posX > Game.viewBounds[0] - 10240 && posX < Game.viewBounds[2] + 10240
            && posY > Game.viewBounds[1] - 10240 && posY < Game.viewBounds[3] + 10240;
    }

    /**
     * True when the record names a route point (attributes[23]) to walk to.
     */
    private boolean hasRoute() {
        return attributes[23] >= 0;
    }

    /**
     * A shot's tile test along its trace: on a solid tile the shot lands there, and the landing
     * point becomes the impact point (attributes[15], attributes[16]) where state 2 spawns the debris.
     */
    private boolean isTileSolid(int mode, int col, int row) {
        if (!applyTileEffect(mode, col, row)) {
            return false;
        }
        attributes[15] = posX;
        attributes[16] = posY;
        return true;
    }
}
