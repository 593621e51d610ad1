import javax.microedition.lcdui.Graphics;

// 游戏角色精灵，管理动画和AI
class Sprite {
    int state;
    int speed;
    int posX;
    int posY;
    private int counter;
    int velX;
    int accelX;
    int drawX;
    int drawY;
    int[] attributes;
    int[] hitBox = new int[4];
    int[] collisionBox = new int[4];
    int[] boundsBuf = new int[4];
    private static int[] scratch = new int[4];
    private int auxTimer;
    int delay;
    SpriteEffect animation;
    SpriteEffect effect;
    SpriteEffect effect2;
    private SpriteEffect animation2;
    SpriteEffect shadow;
    MenuEntry animator;
    Options actionSet;
    Sprite linkedActor;
    Sprite owner;
    int[] waypoints;
    private Record cachedRecord;
    private Sprite enemy;
    public Record record;
    private static int sharedCounter = 0;
    private static int[] tempRect = new int[4];
    private static boolean sharedFlag = false;
    int[] angleTable;
    private static int stepCount = 4;
    private static int[][] frameData;
    /**
     * Five trail slots of four ints each: x, y, path node and path x. The array is static, so all
     * sprites share one trail.
     */
    private static int[] flagBuffer = new int[20];
    private static int[] cache;

    // 炮手AI：卷轴模式下左右移动并蓄力，否则从屏幕上方降下后开火
    private void updateGunnerAi() {
        if (Game.isScrollMode()) {
            switch (state) {
                case 0:
                    drawY = 0;
                    // The shift binds after the addition, so this is (drawY + offset) << 8, the
                    // same <<8 fixed-point scale that posY uses.
                    posY = drawY + SpriteEffect.baseOffset(1) << 8;
                    velX = 1408;
                    addFlags(4);
                    setGunnerPhase(6);
                    break;
                case 3:
                    // This steers velX back toward 1408. There is no acceleration at 1408, braking
                    // above it and speeding up below it; line 126 then keeps velX within
                    // 256..2560.
                    accelX = velX == 1408 ? 0 : (velX > 1408 ? -1024 : 1280);
                    if (isPlayerNear()) {
                        setGunnerPhase(7);
                    }
                    break;
                case 5:
                    accelX = 1280;
                    attributes[2] += MathUtil.frameDelta;
                    if (attributes[2] >= attributes[3]) {
                        attributes[2] = 0;
                        setGunnerPhase(3);
                    }
                    break;
                case 6:
                    accelX = -1024;
                    attributes[4] += MathUtil.frameDelta;
                    if (attributes[4] >= attributes[5]) {
                        attributes[4] = 0;
                        setGunnerPhase(3);
                    }
                    break;
                case 7:
                    if (isPlayerNear()) {
                        if (effect == null) {
                            effect = new SpriteEffect(Game.animData[33], drawX, drawY);
                            effect.setAnimation(3, -1);
                            Game.playSound(11);
                        }
                        if (effect2 == null) {
                            effect2 = new SpriteEffect(Game.animData[33], drawX, drawY);
                            effect2.setAnimation(17, -1);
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
                            effect2 = null;
                            setGunnerPhase(0);
                            linkTo(attributes[9], false);
                            return;
                        }
                        if (Game.player.linkedActor != null && Game.player.linkedActor.effect != null) {
                            Game.player.linkedActor.effect.setAnimation(184, -1);
                        }
                    } else {
                        effect = null;
                        effect2 = null;
                        if (Game.player.linkedActor != null && Game.player.linkedActor.effect != null) {
                            Game.player.linkedActor.effect.setAnimation(183, -1);
                        }
                    }
                    attributes[6] += MathUtil.frameDelta;
                    if (attributes[6] >= attributes[7]) {
                        attributes[6] = 0;
                        if (Game.checkSide()) {
                            setGunnerPhase(5);
                        } else {
                            setGunnerPhase(6);
                        }
                        effect = null;
                        effect2 = null;
                    }
                    // This runs after the phase switch, so phase 7 always leaves with velX at 1408
                    // even when the timer has just moved it to phase 5 or 6.
                    velX = 1408;
                    break;
                default:
                    break;
            }
            velX = Game.clamp(velX, 256, 2560);
            applyVelocity();
            syncDrawPosition();
            if (drawX <= -240) {
                drawX = -240;
            } else if (drawX >= 480) {
                drawX = 480;
            }
            centerOnTile();
            // When off view, the exit point is 10240 (40 << 8) inside the view edge on the side
            // the sprite is on. Action 25 is used for the left side and 26 for the right.
            if (!Game.intersects(hitBox, Game.viewRect)) {
                int exitX;
                int exitAction;
                if (drawX <= 0) {
                    exitX = Game.viewRect[0] + 10240;
                    exitAction = 25;
                } else {
                    exitX = Game.viewRect[2] - 10240;
                    exitAction = 26;
                }
                if (tryExitAt(exitAction, exitX, centerY(Game.viewRect))) {
                    leaveScreen();
                    return;
                }
            } else {
                stayOnScreen();
            }
            return;
        }
        // Draw position is synced first so the fixed drawX/drawY set by each state below win.
        // centerOnTile() then maps them back.
        syncDrawPosition();
        switch (state) {
            case 0:
                drawX = 120;
                drawY = -50;
                // Seeding attributes[0] with attributes[1] makes the first ++ check in state 3
                // pass, so the first settled frame goes straight to firing in state 4.
                attributes[0] = attributes[1];
                setGunnerPhase(1);
                break;
            case 1:
                drawX = 120;
                // The sprite falls 2 per frame from -50 to 0, which takes 25 frames.
                drawY += 2;
                if (drawY >= 0) {
                    setGunnerPhase(3);
                }
                break;
            case 2:
                drawX = 120;
                drawY -= 2;
                if (drawY <= -50) {
                    setGunnerPhase(0);
                    addFlags(32);
                }
                break;
            case 3:
                drawX = 120;
                drawY = 0;
                if (Game.isCameraSettled()) {
                    effect = null;
                    // A player in state 60 makes the sprite rise out (state 2) instead of firing.
                    if (((Sprite) Game.player).state == 60) {
                        setGunnerPhase(2);
                    } else if (++attributes[0] >= attributes[1]) {
                        setGunnerPhase(4);
                        attributes[0] = 0;
                    }
                } else {
                    Game.focusAt(Game.screenToWorldX(120), ((Sprite) Game.focusActor).posY);
                }
                break;
            case 4:
                drawX = 120;
                drawY = 0;
                if (effect == null) {
                    effect = new SpriteEffect(Game.animData[33], drawX, drawY);
                    // The effect plays once (1) for the wind-up and is then switched to looping
                    // (-1) in state 3.
                    effect.setAnimation(2, 1);
                    Game.playSound(11);
                }
                if (effect != null && effect.isFinished()) {
                    if (((Sprite) Game.player).state == 60) {
                        setGunnerPhase(2);
                        break;
                    }
                    effect.setAnimation(3, -1);
                    Game.focusAt(Game.screenToWorldX(120), Game.screenToWorldY(260));
                    Game.refreshCamera();
                    setGunnerPhase(3);
                }
                break;
            default:
                break;
        }
        centerOnTile();
    }

    private boolean isFixedView() {
        return attributes[18] == 1;
    }

    public final boolean isMoving() {
        return state != 11 && state != 0 && state != 7 && state != 8;
    }

    private void aimAtTarget() {
        attack(enemy, 5, 0, 20);
    }

    /**
     * This builds a quadratic curve in attributes[12..17]: the start is this sprite and the end is
     * the enemy pushed 20 further along the travel direction. The control point sits at the x
     * midpoint, 80 above the higher of the two. attributes[11] is the step counter, reset to 0.
     */
    private void computeScreenPoints() {
        attributes[11] = 0;
        if (isFixedView()) {
            attributes[12] = Game.worldToScreenX(posX);
            attributes[13] = Game.worldToScreenY(posY);
            attributes[14] = Game.worldToScreenX((enemy.posX + posX) / 2);
            attributes[15] = Game.worldToScreenY(posY <= ((Sprite) enemy).posY ? posY : ((Sprite) enemy).posY) - 80;
            int offset = posX <= enemy.posX ? 20 : -20;
            attributes[16] = Game.worldToScreenX(enemy.posX) + offset;
            attributes[17] = Game.worldToScreenY(((Sprite) enemy).posY);
            return;
        }
        attributes[12] = MathUtil.toPixels(posX);
        attributes[13] = MathUtil.toPixels(posY);
        attributes[14] = MathUtil.toPixels((enemy.posX + posX) / 2);
        attributes[15] = MathUtil.toPixels(posY <= ((Sprite) enemy).posY ? posY : ((Sprite) enemy).posY) - 80;
        int offset = posX <= enemy.posX ? 20 : -20;
        attributes[16] = MathUtil.toPixels(enemy.posX) + offset;
        attributes[17] = MathUtil.toPixels(((Sprite) enemy).posY);
    }

    private void setPhase14(int phase) {
        switch (phase) {
            case 1:
                setTarget(1, -1);
                break;
            case 2:
            case 3:
                setTarget(1, -1);
                break;
            case 4:
                setTarget(8, 1);
                break;
            case 5:
                setTarget(9, -1);
                break;
            case 6:
                setTarget(10, 1);
                break;
            case 7:
                computeScreenPoints();
                setTarget(11, -1);
                Game.playSound(42);
                break;
            case 8:
                setTarget(12, -1);
                break;
            case 9:
                computeScreenPoints();
                setTarget(11, -1);
                Game.playSound(42);
                break;
            case 10:
                performAction(0);
                setTarget(2, 1);
                break;
            case 11:
            case 12:
                if (phase == 11) {
                    setTarget(3, 1);
                } else {
                    setTarget(Game.randomRange(4, 6), 1);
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
        // state is written last, after setTarget and the side effects for the new phase.
        state = phase;
    }

    private void updateAi2() {
        if (isLocked() || tickEffect() || isAttackingTarget()) {
            return;
        }
        if (attributes[10] != 0 || state == 0) {
            enemy = Game.player;
            int targetResult;
            // && binds tighter than ||, so defeat needs isMoving() and then either findTarget() ==
            // 1 with attributes[1] at or below zero, or tryMagicBoost(). findTarget() runs only
            // when isMoving() holds, and tryMagicBoost() runs only when the first pair fails.
            if (isMoving() && ((targetResult = findTarget()) == 1 && attributes[1] <= 0 || tryMagicBoost())) {
                // State becomes 11 here, so the switch below runs the dying branch in this same
                // frame.
                setPhase14(11);
            }
            switch (state) {
                case 0:
                    if (attributes[4] > 0) {
                        actionSet = new Options();
                        actionSet.select(Options.fromIndex(attributes[4]));
                        actionSet.apply();
                    }
                    // Same seeding as phase 1's wait counter: the first check in state 1 passes at
                    // once.
                    attributes[7] = attributes[8];
                    setPhase14(1);
                    return;
                case 1:
                    if (++attributes[7] >= attributes[8]) {
                        if (isFixedView()) {
                            // In fixed view the sprite stays in phase 1 and retries each frame
                            // until tryPathTo(0) succeeds.
                            if (tryPathTo(0)) {
                                setPhase14(7);
                            }
                        } else {
                            setPhase14(3);
                        }
                    }
                    return;
                case 2:
                    turnToward(enemy.posX, ((Sprite) enemy).posY);
                    if (!Game.isInside(hitBox, Game.viewRect)) {
                        followPath(enemy.posX, ((Sprite) enemy).posY, 1536);
                    } else {
                        clearPath2();
                        setPhase14(3);
                    }
                    // 继续执行状态3的追踪逻辑
                case 3:
                    turnToward(enemy.posX, ((Sprite) enemy).posY);
                    if (Game.isInside(hitBox, Game.viewRect)) {
                        int distance = Game.distance(this, enemy);
                        int diff = MathUtil.abs(((Sprite) enemy).drawY - drawY);
                        followPath(enemy.posX, ((Sprite) enemy).posY, 1536);
                        // An attack needs distance at most 80, vertical gap at most 20, and a
                        // successful rollAttack().
                        if (distance <= 80 && diff <= 20 && Game.rollAttack()) {
                            setPhase14(6);
                        }
                    } else {
                        setPhase14(2);
                    }
                    return;
                case 4:
                    if (animation.isFinished()) {
                        setPhase14(5);
                    }
                    return;
                case 5:
                    delay = ((Sprite) enemy).delay + 1;
                    enemy.updateBounds(1);
                    posX = enemy.getCenterXAt(1);
                    posY = enemy.getCenterYAt(1);
                    aimAtTarget();
                    return;
                case 6:
                    if (animation.isFinished()) {
                        setPhase14(7);
                    }
                    return;
                case 7:
                    delay++;
                    if (++attributes[11] <= 12) {
                        // t = step * curveScale / 12, so the arc takes 12 frames; step 6 gives
                        // half of curveScale.
                        MathUtil.bezier(attributes[12], attributes[13], attributes[14], attributes[15], attributes[16], attributes[17], attributes[11] * MathUtil.curveScale / 12);
                        if (isFixedView()) {
                            drawX = MathUtil.curveX;
                            drawY = MathUtil.curveY;
                            centerOnTile();
                        } else {
                            posX = MathUtil.toFixed(MathUtil.curveX);
                            posY = MathUtil.toFixed(MathUtil.curveY);
                        }
                        // Hits are tested only from step 8 onward, so the early part of the arc
                        // cannot connect.
                        if (attributes[11] >= 8) {
                            enemy.updateBounds(0);
                            updateBounds(0);
                            if (Game.intersects(collisionBox, enemy.collisionBox)) {
                                setPhase14(8);
                                delay--;
                                return;
                            }
                        }
                    } else {
                        setPhase14(1);
                        attributes[7] = 0;
                        delay--;
                    }
                    return;
                case 8:
                    // This snaps onto the enemy's bounds-0 centre, offset by the enemy's velX, and
                    // keeps delay one above the enemy's. It then moves straight to phase 9, which
                    // rebuilds the curve from this new position.
                    delay = ((Sprite) enemy).delay + 1;
                    enemy.updateBounds(0);
                    posX = enemy.getCenterXAt(0) + enemy.velX;
                    posY = enemy.getCenterYAt(0);
                    aimAtTarget();
                    setPhase14(9);
                    return;
                case 9:
                    delay++;
                    if (++attributes[11] <= 12) {
                        MathUtil.bezier(attributes[12], attributes[13], attributes[14], attributes[15], attributes[16], attributes[17], attributes[11] * MathUtil.curveScale / 12);
                        if (isFixedView()) {
                            drawX = MathUtil.curveX;
                            drawY = MathUtil.curveY;
                            centerOnTile();
                        } else {
                            posX = MathUtil.toFixed(MathUtil.curveX);
                            posY = MathUtil.toFixed(MathUtil.curveY);
                        }
                    } else {
                        setPhase14(1);
                        attributes[7] = 0;
                        delay--;
                    }
                    return;
                case 10:
                    tryStep();
                    if (animation.isFinished()) {
                        setPhase14(1);
                        resetPending();
                    }
                    return;
                case 11:
                case 12:
                    // attributes[9] is set to -1 after a successful link so the link is made only
                    // once.
                    if (linkTo(attributes[9], true)) {
                        attributes[9] = -1;
                    }
                    if (animation.isFinished()) {
                        delay = ((Sprite) enemy).delay - 1;
                    }
                    return;
                default:
                    return;
            }
        } else if (tryDirectPath(4)) {
            attributes[10] = 1;
        }
    }

    final void drawGauge(Graphics canvas) {
        if (isActive() && !isFrozen() && attributes[2] != 0) {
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
     * altering the shared static frameData.
     */
    private static void copyFrameData(Controller controller) {
        int count = controller.count;
        for (int i = 0; i < count; ++i) {
            int length = frameData[i].length;
            int[] rowArray = new int[length];
            System.arraycopy(frameData[i], 0, rowArray, 0, length);
            controller.rows[i] = rowArray;
        }
    }

    private void drawTrail(Graphics canvas) {
        if (state != 4 && state != 20) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            // Alpha runs from 1 for the oldest slot up to 103 for slot 4 (1 + 4*128/5).
            int alpha = 1 + i * 128 / 5;
            animation.getRenderer().setAlpha(0, alpha);
            int screenX = Game.worldToScreenX(flagBuffer[i * 4]);
            int screenY = Game.worldToScreenY(flagBuffer[i * 4 + 1]);
            animation.getRenderer().draw(canvas, flagBuffer[i * 4 + 2], flagBuffer[i * 4 + 3],
                    screenX, screenY, animation.transform);
        }
        // Alpha is restored to 0xFF so later draws with this renderer are opaque.
        animation.getRenderer().setAlpha(0, 0xFF);
    }

    /**
     * This drops slot 0, moves the rest down, and writes the current position into slot 4 (indices
     * 16..19).
     */
    private void shiftTrail() {
        for (int i = 0; i < 4; ++i) {
            flagBuffer[i * 4] = flagBuffer[4 * (i + 1)];
            flagBuffer[i * 4 + 1] = flagBuffer[4 * (i + 1) + 1];
            flagBuffer[i * 4 + 2] = flagBuffer[4 * (i + 1) + 2];
            flagBuffer[i * 4 + 3] = flagBuffer[4 * (i + 1) + 3];
        }
        flagBuffer[16] = posX;
        flagBuffer[17] = posY;
        flagBuffer[18] = getPathNode();
        flagBuffer[19] = getPathX();
    }

    /**
     * Every slot is seeded with the current position so the first trail draw shows no stale
     * ghosts.
     */
    private void fillTrail() {
        for (int i = 0; i < 5; ++i) {
            flagBuffer[i * 4] = posX;
            flagBuffer[i * 4 + 1] = posY;
            flagBuffer[i * 4 + 2] = getPathNode();
            flagBuffer[i * 4 + 3] = getPathX();
        }
    }

    /**
     * attributes[20] holds the mode: 0 is idle, 1 is alt, 2 is frozen. setMode ignores values
     * outside 0..2.
     */
    private boolean isIdleMode() {
        return attributes[20] == 0;
    }

    private boolean isAltMode() {
        return attributes[20] == 1;
    }

    private boolean isFrozen() {
        return attributes[20] == 2;
    }

    private void setMode(int mode) {
        if (mode >= 0 && mode < 3) {
            attributes[20] = mode;
        }
    }

    public final boolean isJumping() {
        return state == 26 || state == 27;
    }

    public final boolean isIdle() {
        return state != 9 && state != 10 && state != 11
                && state != 27 && state != 18;
    }

    private int getSegmentLength(int index) {
        Sprite self = this;
        if (getTypeData().hasSegment(self.animation.getFrame(), -1)) {
            cache = self.getTypeData().getSegment(self.animation.getFrame());
        }
        // cache is cleared after each read, so a frame with no segment always returns -1.
        if (cache == null) {
            return -1;
        }
        // Each segment is four ints (x0, y0, x1, y1); index 1 starts at offset 4.
        int base = index << 2;
        int x0 = cache[base];
        int y0 = cache[base + 1];
        int x1 = cache[base + 2];
        int y1 = cache[base + 3];
        int dx = x1 - x0;
        int dy = y1 - y0;
        cache = null;
        return MathUtil.angle(dx, dy);
    }

    private void performAction2() {
        if (state == 4) {
            updateBounds(2);
            if (!Game.isEmptyRect(boundsBuf) && Game.intersects(boundsBuf, enemy.collisionBox)) {
                attack(enemy, 25, 13, 20);
            }
        } else if (state == 13) {
            updateBounds(2);
            updateBounds(3);
            if (!Game.isEmptyRect(boundsBuf)) {
                int segLen = getSegmentLength(0);
                if (isMirrored()) {
                    // Mirroring reflects the angle across the vertical, deg180 - a.
                    segLen = GameConfig.deg180 - segLen;
                }
                Game.spawnProjectile(30, segLen, boundsBuf[0], boundsBuf[1],
                        delay, this.posX, posY, false, 0);
            }
            if (!Game.isEmptyRect(scratch)) {
                int segLen = getSegmentLength(1);
                if (isMirrored()) {
                    segLen = GameConfig.deg180 - segLen;
                }
                Game.spawnProjectile(30, segLen, scratch[0], scratch[1],
                        delay, this.posX, posY, false, 0);
            }
        } else if (state == 27) {
            if (Game.player.hasAttackerNear()) {
                attack(enemy, 50, 13, 20);
            }
        } else if (state == 32) {
            if (getPathStep() == 7) {
                // Three shots are spread 40 apart vertically, centred on posY.
                int offset = MathUtil.toFixed(40);
                int spawnX;
                Game.spawnShot(spawnX = this.posX, posY - offset, 33, isSelected());
                Game.spawnShot(spawnX, posY, 33, isSelected());
                Game.spawnShot(spawnX, posY + offset, 33, isSelected());
            }
        } else if (state == 33) {
            if (((Sprite) Game.player).state == 44 && getPathStep() == 4) {
                Game.player.placeAt(Game.player.posX, ((Sprite) Game.player).posY,
                        Game.player.anchorX, Game.player.anchorY);
            }
        } else if (state == 25 && getPathStep() == 4) {
            Game.playSound(29);
            startFalling(true);
            Sprite self = this;
            for (int i = 0; i < 4; ++i) {
                Sprite other;
                (other = createEffect(109, 29, -1, self.posX, self.posY, 0, 20))
                        .setTarget(109, 1);
                other.addFlags(65536);
                // Each effect's position is re-rolled within 20..220 by 20..300 while
                // self.isBlocked accepts the cost computed from that effect; the first test uses
                // 2.
                for (int j = 2; self.isBlocked(j); j = other.computeTileCost()) {
                    other.drawX = Game.randomRange(20, 220);
                    other.drawY = Game.randomRange(20, 300);
                    other.centerOnTile();
                }
            }
        }
    }

    private int getSpeed() {
        // The alt mode moves at 768 instead of 1280.
        int result = 1280;
        if (isAltMode()) {
            result = 768;
        }
        return result;
    }

    public final void startAction(int action) {
        switch (action) {
            case 1:
                if (isAltMode()) {
                    setTarget(36, -1);
                } else {
                    setTarget(0, -1);
                }
                break;
            case 2:
            case 3:
                if (isAltMode()) {
                    setTarget(37, -1);
                } else {
                    setTarget(2, -1);
                }
                break;
            case 4:
                if (effect == null) {
                    effect = new SpriteEffect(Game.animData[19], drawX, drawY);
                    effect.setAnimation(5, -1);
                }
                attributes[12] = 0;
                setTarget(4, -1);
                Game.playSound(10);
                break;
            case 5:
                setTarget(9, 1);
                break;
            case 6:
                setTarget(10, 1);
                break;
            case 7:
                setTarget(11, 1);
                break;
            case 8:
                setTarget(12, 1);
                break;
            case 9:
                setTarget(6, 1);
                Game.playSound(11);
                break;
            case 10:
                setTarget(7, 1);
                break;
            case 11:
                setTarget(8, 1);
                Game.playSound(11);
                break;
            case 12:
                setTarget(15, 1);
                break;
            case 13:
                setTarget(16, 1);
                break;
            case 14:
                setTarget(17, 1);
                break;
            case 15:
                setTarget(18, 1);
                break;
            case 16:
                setTarget(19, 1);
                break;
            case 17:
                setTarget(20, 1);
                break;
            case 18:
                turnToward(enemy.posX, ((Sprite) enemy).posY);
                effect = null;
                // The trail is filled before the dash states so that drawTrail has valid slots.
                fillTrail();
                angleTable = null;
                resetPending();
                break;
            case 19:
                setTarget(38, 1);
                attributes[12] = 0;
                break;
            case 20:
                setTarget(39, -1);
                Game.playSound(10);
                break;
            case 21:
                setTarget(40, 1);
                break;
            case 22:
                setTarget(41, -1);
                break;
            case 23: {
                setTarget(42, 1);
                int dir = Game.pickDirection(3);
                Sprite spawned;
                (spawned = createBuilding(posX, posY, dir, 74))
                        .setTarget(spawned.getPathNode(), 1);
                spawned.setSelected(isSelected());
                Game.playSound(28);
                break;
            }
            case 24:
                setTarget(43, 1);
                break;
            case 25:
                setTarget(44, 1);
                turnToward(enemy.posX, ((Sprite) enemy).posY);
                break;
            case 26: {
                setTarget(45, 1);
                Sprite self = this;
                int centerX = centerX(Game.viewRect);
                int enemyY = ((Sprite) self.enemy).posY;
                // This arc uses attributes[13..19], with 13 as its step counter. That is one slot
                // later than computeScreenPoints, and it ends at the view's centre x at the
                // enemy's height.
                self.attributes[13] = 0;
                self.attributes[14] = MathUtil.toPixels(self.posX);
                self.attributes[15] = MathUtil.toPixels(self.posY);
                self.attributes[16] = MathUtil.toPixels((centerX + self.posX) / 2);
                self.attributes[17] = MathUtil.toPixels(self.posY <= enemyY ? self.posY : enemyY) - 90;
                self.attributes[18] = MathUtil.toPixels(centerX);
                self.attributes[19] = MathUtil.toPixels(enemyY);
                self.turnToward(self.enemy.posX, ((Sprite) self.enemy).posY);
                break;
            }
            case 27:
                setTarget(46, 1);
                break;
            case 28:
                setTarget(47, 1);
                break;
            case 29:
                setTarget(48, 1);
                break;
            case 30:
                setTarget(49, 1);
                // velX takes the opposite sign to the mirrored facing.
                velX = isMirrored() ? 768 : -768;
                break;
            case 31:
                setTarget(51, 1);
                break;
            case 32:
                setTarget(52, 1);
                turnToward(enemy.posX, ((Sprite) enemy).posY);
                break;
            case 33:
                setTarget(53, 1);
                turnToward(enemy.posX, ((Sprite) enemy).posY);
                Game.playSound(19);
                break;
            case 34:
                setTarget(0, -1);
                break;
            case 35:
                setTarget(56, 1);
                break;
            case 36:
                setTarget(57, 1);
                break;
            default:
                break;
        }
        // The previous state is kept in speed before state takes the new action.
        speed = state;
        state = action;
    }
}
