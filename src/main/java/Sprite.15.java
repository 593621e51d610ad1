class Sprite {
    int state;
    int kind;
    int drawX;
    int posX;
    private int lastX;
    private int lastY;
    int velX;
    int velY;
    int driftX;
    int screenX;
    int screenY;
    int height;
    int[] attributes;
    int[] hitBox = new int[4];
    int[] attackBox = new int[4];
    int[] pickupBox = new int[4];
    int[] boundsBox = new int[4];
    private static int[] tempBox = new int[4];
    private int counter;
    int delay;
    Animation animation;
    Animation effectAnimation;
    Animation overlayAnimation;
    Options actionSet;
    Sprite parentSprite;
    Sprite linkedActor;
    Sprite owner;
    int[] pathPoints;
    private Vec2 anchor;
    private Sprite enemy;
    static int idCounter = 0;
    private static boolean paused;
    private static boolean paused2;
    private static boolean paused3 = false;
    private static int baseSpeed = 4;
    private Vec2 brain;

    /**
     * This is the per-tick state machine. The early returns run in order and each one ends the
     * tick before enemy is refreshed.
     */
    private void updateState() {
        if (isLocked()) {
            return;
        }
        if (tickEffect()) {
            return;
        }
        if (isAttackingTarget()) {
            return;
        }
        // Until tryDirectPath(4) succeeds once, a sprite past state 0 skips all other logic,
        // including the animation update. attributes[18] records the success.
        if (attributes[18] == 0 && state != 0) {
            if (tryDirectPath(4)) {
                attributes[18] = 1;
            }
            return;
        }
        enemy = Game.player;

        if (canAct()) {
            if (!isChasing()) {
                tryShoot();
                tryStrike();
            }
            int res = findTarget();
            if (res == 1 && attributes[1] <= 0) {
                setState3(16);
            } else if (res == 2) {
                setState3(2);
            }
        }

        // Once attributes[1] is at or below zero, every state except 16, 20 and 5 is forced into
        // 16, so those end states are never restarted.
        if (state != 16 && state != 20 && state != 5 && attributes[1] <= 0) {
            setState3(16);
        }

        switch (state) {
            case 0:
                if (attributes[6] > 0) {
                    actionSet = new Options();
                    actionSet.load(Options.fromIndex(attributes[6]));
                    actionSet.apply();
                }
                // Priming the counter to its limit makes state 1 act on its first tick. States 10,
                // 11 and 14 instead reset it to 0, forcing a full wait of attributes[14] ticks.
                attributes[13] = attributes[14];
                if (isChasing()) {
                    if (linkedActor == null) {
                        linkedActor = spawnChild(drawX, posX, 1, 1, true);
                    }
                    linkedActor.state = 4;
                    velX = drawX > enemy.drawX ? -1280 : 1280;
                    turnToward(enemy.drawX, enemy.posX);
                    setState3(23);
                } else if (isStunned()) {
                    setState3(28);
                } else {
                    setState3(1);
                }
                break;
            case 1:
                attributes[13]++;
                if (attributes[13] >= attributes[14]) {
                    if (attributes[10] == 0) {
                        setState3(7);
                    } else {
                        int dist = Game.distance(this, enemy);
                        if (dist <= 213 && attributes[9] == 0) {
                            setState3(10);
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
                    setState3(3);
                }
                break;
            case 3:
                if (placeOverlay(129, drawX, hitBox[1])) {
                    showOverlay();
                }
                if (tryMagicBoost()) {
                    setState3(5);
                    hideOverlay();
                    break;
                }
                attributes[19]++;
                // attributes[19] caps the time in this state at 150 ticks before state 4.
                if (attributes[19] >= 150) {
                    setState3(4);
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
                    setSelected(velX < 0);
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
                    setState3(1);
                }
                break;
            case 5:
            case 16:
                if (linkTo(attributes[17], true)) {
                    attributes[17] = -1;
                }
                if (animation.isFinished()) {
                    // When the delays are equal, this sprite's delay is moved to one below the
                    // enemy's, so the two never share a delay value.
                    if (delay == enemy.delay) {
                        delay = enemy.delay - 1;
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
                turnToward(enemy.drawX, enemy.posX);
                if (!Game.overlaps(hitBox, Game.boxLimit)) {
                    int tx = enemy.drawX;
                    int ty = enemy.posX;
                    // The aim point shifts up to 60 toward the side of the enemy on which screenX
                    // is 120 or less.
                    if (enemy.screenX > 120) {
                        tx -= MathUtil.randomUpTo(60);
                    } else {
                        tx += MathUtil.randomUpTo(60);
                    }
                    followPath(tx, ty, getMoveSpeed());
                    applyParentOffset();
                } else {
                    clearPath2();
                    setState3(7);
                }
                break;
            case 7:
                turnToward(enemy.drawX, enemy.posX);
                if (!Game.overlaps(hitBox, Game.boxLimit)) {
                    setState3(6);
                } else if (isBusy()) {
                    int[] box = findPathAround(enemy);
                    if (followPath(box[0], box[1], getMoveSpeed())) {
                        setState3(11);
                    } else if (isFleeing2()) {
                        // The roll is made every tick while the other conditions hold, so the dash
                        // to state 12 usually starts within a few ticks.
                        int roll = MathUtil.randomRange(0, 100);
                        int dist = Game.distance(this, enemy);
                        int dd = MathUtil.abs(enemy.screenY - screenY);
                        if (dist >= 120 && dd <= 20 && roll < 50) {
                            setState3(12);
                        }
                    }
                    applyParentOffset();
                } else if (enemy.state != 45) {
                    int dist = Game.distance(this, enemy);
                    int dd = MathUtil.abs(enemy.screenY - screenY);
                    if (dist <= 60) {
                        int[] box = findPathAround(enemy);
                        if (followPath(box[0], box[1], getMoveSpeed())) {
                            setState3(8);
                        }
                    } else if (dist <= 213 && dd <= 160) {
                        setState3(8);
                    } else {
                        followPath(enemy.drawX, enemy.posX, getMoveSpeed());
                    }
                }
                break;
            case 8:
                if (isChasing()) {
                    applyMotion();
                } else {
                    turnToward(enemy.drawX, enemy.posX);
                }
                if (animation.isFinished()) {
                    setState3(9);
                    attributes[11] = 0;
                }
                break;
            case 9:
                if (isChasing()) {
                    applyMotion();
                } else {
                    turnToward(enemy.drawX, enemy.posX);
                }
                attributes[11]++;
                if (attributes[11] >= attributes[12]) {
                    setState3(10);
                }
                break;
            case 10:
                if (isChasing()) {
                    applyMotion();
                }
                if (animation.isFinished()) {
                    attributes[13] = 0;
                    if (isChasing()) {
                        setState3(23);
                    } else {
                        setState3(1);
                    }
                } else {
                    performAction();
                }
                break;
            case 11:
                performAction();
                if (animation.isFinished()) {
                    attributes[13] = 0;
                    setState3(1);
                }
                break;
            case 12:
                turnToward(enemy.drawX, enemy.posX);
                if (animation.isFinished()) {
                    setState3(13);
                    velX = isMirrored() ? -5120 : 5120;
                }
                break;
            case 13:
                performAction();
                tryStep();
                // This decelerates by 512 per tick toward zero. From 5120 it takes 9 ticks to
                // reach 512, and the test below then ends the dash.
                velX += (velX > 0) ? -512 : 512;
                if (MathUtil.abs(velX) <= MathUtil.abs(512)) {
                    setState3(14);
                }
                break;
            case 14:
                if (animation.isFinished()) {
                    attributes[13] = 0;
                    setState3(1);
                }
                break;
            case 15:
                tryStep();
                applyParentOffset();
                if (animation.isFinished()) {
                    setState3(1);
                    velX = 0;
                }
                break;
            case 17:
                if (animation.isFinished()) {
                    setState3(19);
                }
                break;
            case 18:
                if (animation.isFinished()) {
                    if (getPathNode() == 64) {
                        setTarget(65, 1);
                        resetPending();
                        drawX = Game.player.drawX;
                        posX = Game.player.posX;
                    } else {
                        setState3(19);
                    }
                }
                if (getPathNode() == 64) {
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
                    setState3(21);
                    hideOverlay();
                    break;
                }
                int bonus = getBonusDamage();
                if (bonus > 0) {
                    Game.playSound(4);
                    attributes[1] = 0;
                    attributes[4] = 1;
                    updateBeacon(this);
                    setState3(20);
                    Game.bonusPoints += 30;
                    Game.kills[0]++;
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
                    setState3(1);
                }
                break;
            case 22:
                tryStep();
                velX += (velX > 0) ? -512 : 512;
                applyParentOffset();
                if (MathUtil.abs(velX) <= MathUtil.abs(512)) {
                    velX = 0;
                    // This is scored like the kill in state 19 but without the sound or
                    // Game.onKill. The break leaves the switch, but updateAnim and updateShadow
                    // still run.
                    if (attributes[1] <= 0) {
                        Game.bonusPoints += 30;
                        Game.kills[0]++;
                        state = 16;
                        break;
                    }
                    if (animation.isFinished()) {
                        setState3(19);
                    }
                }
                break;
            case 23:
                if (attributes[13] <= 0) {
                    // This keeps the sign of velX at 2560 (10 units per tick); a velX of 0 becomes
                    // +2560.
                    velX = velX < 0 ? -2560 : 2560;
                    applyMotion();
                    if (!tryPathTo(4) && (screenX < -40 || screenX > 280)) {
                        destroy();
                    }
                } else {
                    setState3(24);
                }
                break;
            case 24:
                applyMotion();
                if (tryPathTo(1)) {
                    setState3(8);
                }
                break;
            case 25:
                if (animation.isFinished()) {
                    setState3(23);
                }
                break;
            case 26:
                if (animation.isFinished()) {
                    setState3(27);
                    velX = isMirrored() ? -1280 : 1280;
                    // attributes[9] gates the close-range attack in state 1, which needs 0, so
                    // after this roll it is allowed about half the time.
                    attributes[9] = Game.randomRange(0, 1);
                }
                break;
            case 27:
                tryStep();
                if (animation.isFinished()) {
                    setState3(21);
                    velX = 0;
                }
                break;
            case 28:
                setState3(29);
                break;
            case 29:
                if (getPathNode() == 54) {
                    if (animation.isFinished()) {
                        setTarget(55, 1);
                    }
                } else if (getPathNode() == 55) {
                    if (animation.isFinished()) {
                        // Setting 4 here keeps state 1 from ever taking its close-range attack
                        // branch, because that branch requires attributes[9] == 0.
                        attributes[9] = 4;
                        setState3(1);
                    }
                }
                break;
            default:
                break;
        }
        updateAnim();
        updateShadow();
    }

    private void updateTrigger() {
        // Triggers are ignored while the player is in state 22 or 23. attributes[6] values other
        // than 0 to 2 never fire.
        if (Game.player.state != 22 && Game.player.state != 23) {
            boolean triggered = false;
            if (Game.boxesTouch(attackBox, Game.player.attackBox)) {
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
                        if (Game.isKeyHeld(Game.mapKey(1 << attributes[5]))) {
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
                    Game.activeOptions = new Options();
                    int optionsIndex = Options.fromIndex(attributes[7]);
                    Game.activeOptions.load(optionsIndex);
                    Game.activeOptions.apply();
                    idCounter = 0;
                    Game.onDialogStart();
                }
                // The trigger is one-shot: it is destroyed whether or not options were loaded.
                destroy();
            }
        }
    }

    private void updateFollower() {
        // A change of the player's target restarts animation 0.
        if (Game.player.lastTarget != Game.player.target) {
            setTarget(0, 1);
        }
        if (animation.isFinished()) {
            if (Game.player.getStance() != 6 && Game.player.getStance() != 5) {
                setTarget(1, -1);
            } else {
                setTarget(3, -1);
            }
        }
        if (Game.player.isHurt()) {
            return;
        }
        if (Game.player.target == null) {
            // 400 << 8 is 400 whole units in the 8-fractional-bit scale used by drawX. It is
            // placed ahead of the player on the side the player faces.
            int offset = 400 << 8;
            attributes[1] = Game.player.drawX;
            // 12288 is 48 << 8, so the point sits 48 whole units from the player's posX. The same
            // offset is used as the segment start below.
            attributes[2] = Game.player.posX - 12288;
            attributes[1] += Game.player.isMirrored() ? -offset : offset;
            setTarget(-1, -1);
            velX = 0;
        } else {
            attributes[1] = Game.player.target.getAnchorX(0);
            attributes[2] = Game.player.target.getAnchorY(0);
            // The target's velX is added to drawX below, placing the follower one tick ahead of a
            // moving target.
            velX = Game.player.target.velX;
        }
        drawX = attributes[1] + velX;
        posX = attributes[2];
        // 61440 and 81920 are 240 << 8 and 320 << 8, matching the camera origin, which is also
        // shifted into fixed point.
        int clipResult = Game.clipSegment(Game.player.drawX, Game.player.posX - 12288, drawX, posX,
                Game.cameraX << 8, Game.cameraY << 8, 61440, 81920);
        // result 2: move to the clipped point
        if (clipResult == 2) {
            drawX = MathUtil.intersection[0][0];
            posX = MathUtil.intersection[0][1];
        }
    }

    private void resetTimer() {
        attributes[1] = Game.randomRange(10, 30);
    }

    private void countdownTo(int nextAnimation) {
        // The counter is decremented before the test and fires only once it drops below zero, so a
        // value of n waits n + 1 ticks. A fresh 10 from resetTimer waits 11 ticks; a value already
        // at 0 fires on the very next tick.
        if (--attributes[1] < 0) {
            setTarget(nextAnimation, 1);
            resetTimer();
        }
    }

    private void updateHazard() {
        if (Game.boxesTouch(hitBox, Game.player.attackBox)) {
            dealDamage(Game.player, scaleDamage(20), 1, 20);
        }
        switch (animation.getAnimationId()) {
            case 0:
                countdownTo(1);
                return;
            case 1:
                if (animation.isFinished()) {
                    setTarget(2, -1);
                    return;
                }
                break;
            case 2:
                countdownTo(3);
                return;
            case 3:
                if (animation.isFinished()) {
                    setTarget(4, -1);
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
        if (effectAnimation.getSheet() == Game.animations[3]) {
            if (effectAnimation.isFinished()) {
                int offset = effectAnimation.getSheet().getOffset(effectAnimation.getAnimationId(), effectAnimation.getFrame());
                effectAnimation.setSheet(Game.animations[5]);
                effectAnimation.play(34, 1);
                if (isFlipped()) {
                    offset = -offset;
                }
                // The final frame offset is in whole units and is mirrored when flipped; an offset
                // of 6 moves drawX by 1536.
                drawX += offset << 8;
                syncPosition(0);
            }
            if (!tryPathTo(4)) {
                destroy();
            }
        } else {
            syncPosition(0);
            drawX += attributes[2] << 8;
            if (effectAnimation.isFinished()) {
                destroy();
            }
        }
    }

    public final Sprite spawnAt(int x, int y, int subtype, boolean flag) {
        // x and y are converted back from fixed point and narrowed to short, so values outside
        // -32768..32767 wrap. owner is set only after creation.
        short[] data = new short[12];
        data[0] = 1;
        data[1] = -1;
        data[2] = (short) MathUtil.fromFixed(x);
        data[3] = (short) MathUtil.fromFixed(y);
        data[4] = (short) subtype;
        data[5] = 0;
        data[6] = 20;
        data[7] = 100;
        data[8] = 0;
        data[9] = -1;
        data[10] = 0;
        data[11] = 80;
        Sprite child = createFromData(1, data);
        child.owner = this;
        return child;
    }

    /**
     * Kinds 0 and 3 start in state 5 and all others in state 2; kind 3 skips the carry offset.
     */
    private void initCarry() {
        owner = null;
        if (attributes[3] == 0) {
            state = 5;
        } else if (attributes[3] == 3) {
            state = 5;
        } else {
            state = 2;
        }
        if (attributes[3] != 3) {
            attributes[7] = Game.player.carryOffset;
            velX = attributes[7];
        }
    }

    public final void setState(int newState) {
        state = newState;
    }

    private void updateCarryOverlay() {
        if (Game.player.focusedItem == this) {
            if (placeOverlay(92, drawX + velX, hitBox[1])) {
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
                attributes[7] = Game.player.carryOffset;
                velX = attributes[7];
                return;
            case 1:
                // A pickup is offered only when the player holds nothing; kind 3 is never offered.
                if (attributes[3] != 3 && Game.player.linkedActor == null && Game.boxesTouch(Game.player.pickupBox, hitBox)) {
                    if (placeOverlay(92, drawX, hitBox[1])) {
                        showOverlay();
                    }
                    if (Game.isKeyPressed(1)) {
                        Game.player.pickUp(this);
                        hideOverlay();
                        return;
                    }
                    break;
                }
                if (attributes[3] != 3 && placeOverlay(34, drawX, hitBox[1])) {
                    showOverlay();
                    return;
                }
                break;
            case 2:
                updateCarryOverlay();
                if (attributes[3] == 3) {
                    drawX = Game.player.drawX;
                    posX = Game.player.posX;
                    return;
                }
                attributes[7] = Game.player.carryOffset;
                velX = attributes[7];
                // The dead band is screenX 98 to 139 inclusive, since 98 to 100 also lands in the
                // last branch. Outside it the sprite is pushed 512 per tick (2 units at 8
                // fractional bits) back toward it.
                if (screenX > 100 && screenX < 140) {
                    driftX = 0;
                } else if (screenX < 98) {
                    driftX = 512;
                } else if (screenX > 102) {
                    driftX = -512;
                } else {
                    driftX = 0;
                }
                applyMotion();
                return;
            case 4:
                // When the animation ends, the state becomes 3 and control falls into case 3, so
                // the carry checks also run on this same tick.
                if (animation.isFinished()) {
                    setTarget(1, -1);
                    state = 3;
                }
                // falls through
            case 3:
                updateCarryOverlay();
                if (Game.player.linkedActor != this) {
                    if (owner != null) {
                        drawX = owner.drawX;
                        posX = owner.posX;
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
                    drawX = Game.player.drawX;
                    posX = Game.player.posX;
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
                if (effectAnimation == null) {
                    effectAnimation = new Animation(Game.animations[3], screenX, screenY);
                    effectAnimation.play(66, -1);
                }
                height += 5;
                if (Game.player.linkedActor == this) {
                    Game.player.height = height;
                }
                // The landing test runs after the increment, so the height must start negative for
                // the fall to last. From -40 it lands on the 7th tick at -5; from 0 it lands at
                // once.
                if (Math.abs(height) <= 5) {
                    if (attributes[3] == 3) {
                        if (Game.player.linkedActor == this) {
                            Game.player.takeHit(this, 30, 13);
                            Game.player.linkedActor = null;
                            Game.player.height = 0;
                        }
                    } else if (Game.player.linkedActor == this) {
                        // A non-kind-3 sprite still held on landing needs a non-null owner here.
                        drawX = owner.drawX;
                        posX = owner.posX;
                        Game.player.takeHit(this, 9999, 13);
                        Game.player.linkedActor = null;
                        Game.player.height = 0;
                    }
                    Game.spawnEffect(drawX, posX, -1, false, false, false, 64);
                    Game.spawnParticles(drawX, posX, 24, 10);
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
        // Game.player.linkedActor must be non-null. All three tiles are computed before screenX is
        // read.
        Game.player.computeTile();
        Game.player.linkedActor.computeTile();
        computeTile();
        int link = Game.player.linkedActor.screenX;
        int bdx = MathUtil.abs(link - screenX);
        return bdx <= 10;
    }

    private void setStateSafe(int newState) {
        switch (newState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // States 1 to 7 restart animation 4 before the state changes.
                setTarget(4, -1);
                break;
            default:
                break;
        }
        state = newState;
    }

}
