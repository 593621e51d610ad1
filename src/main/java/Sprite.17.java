class Sprite {

    int state;                 // current AI/animation state
    int speed;
    int type;
    int posX;                 // world X position (fixed point, >> 8 gives pixels)
    int posY;                 // world Y position (fixed point, >> 8 gives pixels)
    int velX;
    int velY;
    int drawX;                     // screen X position
    int drawY;                     // screen Y position
    int heightOffset;
    int[] attributes;
    int[] hitBox = new int[4];
    int[] altPathBuffer = new int[4];
    int[] collisionBox = new int[4];
    int[] boundsBuf = new int[4];
    private static int[] scratch = new int[4];
    private int mode;
    SpriteEffect animation;
    SpriteEffect effect;
    SpriteEffect shadow;
    MenuEntry animator;
    Options actionSet;
    Sprite linkedActor;
    Sprite target;
    Sprite owner;
    int[] waypoints;
    int pendingAction = -1;
    private Sprite enemy;
    public Vec2 path;
    private static int[] sharedBuf = new int[4];
    private static boolean paused;
    private static boolean paused2;
    private static boolean paused3 = false;

    int[] angleTable;
    private static int baseSpeed = 4;

    private static int[][] frameData;
    private static int[] flagBuffer = new int[20];
    private static boolean halted;

    /**
     * This is the per-tick update. The order of the early exits matters: lock, effect, attack and
     * entry path each end the tick before targeting and the state switch run.
     */
    private void updateState3() {
        if (isLocked()) {
            return;
        }
        if (tickEffect()) {
            return;
        }
        if (isAttackingTarget()) {
            return;
        }
        // While attributes[1] is still 0 after state 0, every tick ends here whether tryDirectPath
        // succeeds or not. Nothing below runs until it returns true once.
        if (attributes[1] == 0 && state != 0) {
            if (tryDirectPath(4)) {
                attributes[1] = 1;
            }
            return;
        }
        updateFall();
        // enemy is refreshed from Game.player every tick, so all turnToward and stepToward calls
        // below aim at the current player.
        enemy = Game.player;
        int scoreDiff;
        // scoreDiff is only compared here. It is reused for the distance in state 2.
        if (isIdle() && ((scoreDiff = findTarget()) == 1) && (attributes[2] <= 0)) {
            startAction(18);
        }
        switch (state) {
            case 0:
                if (attributes[6] > 0) {
                    actionSet = new Options();
                    actionSet.load(Options.forId(attributes[6]));
                    actionSet.apply();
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
                if (Game.overlaps(collisionBox, Game.viewBounds)) {
                        // The roll is drawn once per tick. It is split in quarters in alt mode and
                        // in thirds otherwise.
                        int roll = Game.random(0, 100);
                    if (isAltMode()) {
                        // attributes[21] counts ticks spent on screen in alt mode, and an action
                        // is picked once it reaches 32. State 0 sets it to 32, so the first pick
                        // is immediate. State 18 sets it to 16, and the ending states set it to 0.
                        ++attributes[21];
                        if (attributes[21] >= 32) {
                            // A player in state 44 overrides the random roll.
                            if (((Sprite) Game.player).state == 44) {
                                startAction(33);
                                break;
                            }
                            if (roll <= 25) {
                                if ((speed == 23) || (speed == 24) || (speed == 30)) {
                                    startAction(31);
                                } else {
                                    startAction(19);
                                }
                            } else if (roll > 25 && roll <= 50) {
                                if (speed == 28) {
                                    startAction(25);
                                } else {
                                    startAction(31);
                                }
                            } else if (roll > 50 && roll <= 75) {
                                if (speed == 32) {
                                    startAction(19);
                                } else {
                                    startAction(32);
                                }
                            } else {
                                if (speed == 25) {
                                    startAction(32);
                                } else {
                                    startAction(25);
                                }
                            }
                        }
                        break;
                    }
                    if (roll <= 33) {
                        if (speed == 14) {
                            startAction(4);
                        } else {
                            startAction(2);
                        }
                    } else if (roll > 33 && roll <= 66) {
                        if (speed == 7) {
                            startAction(8);
                        } else if (speed == 11) {
                            startAction(2);
                        } else {
                            startAction(4);
                        }
                    } else {
                        if (speed == 11) {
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
                turnToward(enemy.posX, ((Sprite) enemy).posY);
                updateBounds(0);
                if (Game.overlaps(collisionBox, Game.viewBounds)) {
                    stepToward(enemy.posX, ((Sprite) enemy).posY, getSpeed());
                    if ((scoreDiff = Game.distance(this, enemy)) <= 100) {
                        if (isAltMode()) {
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
                turnToward(enemy.posX, ((Sprite) enemy).posY);
                updateBounds(0);
                if (!Game.overlaps(collisionBox, Game.viewBounds)) {
                    int centerX, scanX;
                    centerX = enemy.posX;
                    scanX = ((Sprite) enemy).posY;
                    // The aim point is 40 units to the side of the player, taken toward the screen
                    // center. 120 is treated as the center, as in state 21.
                    if (((Sprite) enemy).drawX > 120) {
                        centerX -= MathUtil.toFixed(40);
                    } else {
                        centerX += MathUtil.toFixed(40);
                    }
                    stepToward(centerX, scanX, getSpeed());
                } else {
                    // speed holds an action number. The speed checks in state 1 compare against
                    // it, and here it is resumed directly.
                    startAction(speed);
                }
                break;
            case 4:
                shiftTrail();
                performAction2();
                if (velX == 0) {
                    // velX == 0 marks the first tick of the dash. 2560 is 10 << 8, signed toward
                    // the player.
                    velX = (posX < enemy.posX) ? 2560 : -2560;
                    setSelected(velX < 0);
                }
                applyMotion();
                updateBounds(1);
                // The dash ends after 16 ticks or once altPathBuffer leaves the view, whichever
                // comes first.
                if (++attributes[12] >= 16 || !Game.overlaps(altPathBuffer, Game.viewBounds)) {
                    effect = null;
                    fillTrail();
                    resetPending();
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
                turnToward(enemy.posX, ((Sprite) enemy).posY);
                if (animation.isFinished()) {
                    int screenX, maxX, scanXA;
                    // The spawn point is just past the left or right screen edge, depending on
                    // facing.
                    screenX = -20;
                    if (isMirrored()) {
                        screenX = 260;
                    }
                    // computeTile is called before the player's drawY is read.
                    Game.player.computeTile();
                    maxX = ((Sprite) Game.player).drawY;
                    // calculate the world position
                    screenX = Game.screenToWorldX(screenX);
                    scanXA = Game.screenToWorldY(maxX);
                    Sprite first = createUnit(31, new short[]{
                        31,
                        -1,
                    (short) MathUtil.fromFixed(screenX),
                        (short) MathUtil.fromFixed(scanXA),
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
                    // This is set after createUnit, so it overrides whatever the array gave index
                    // 18.
                    first.attributes[18] = 1;
                    Sprite second = createUnit(30, new short[]{
                        30,
                        -1,
                    (short) MathUtil.fromFixed(screenX),
                        (short) MathUtil.fromFixed(scanXA),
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
                boolean flag = false;
                Sprite s;
                // The sprite waits here until no live sprite of type 31 or 30 is left. Those are
                // the numbers passed to createUnit in state 8.
                for (it = 0; it < Game.spriteCount; ++it) {
                    s = Game.sprites[it];
                    if ((s.type == 31) || (s.type == 30)) {
                        if (Sprite.isDead(s) == false) {
                            flag = true;
                            break;
                        }
                    }
                }
                if (flag == false) {
                    // relocate to random spots while the check fails
                    for (int check = 2; this.isBlocked(check); check = this.getBlockFlags()) {
                        this.drawX = Game.random(20, 220);
                        this.drawY = Game.random(20, 300);
                        this.centerOnTile();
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
                turnToward(enemy.posX, ((Sprite) enemy).posY);
                if (animation.isFinished()) {
                    startAction(13);
                }
                break;
            case 13:
                turnToward(enemy.posX, ((Sprite) enemy).posY);
                performAction2();
                if (animation.isFinished()) {
                    startAction(14);
                }
                break;
            case 14:
                updateBounds(0);
                if (Game.overlaps(collisionBox, Game.viewBounds)) {
                    turnToward(enemy.posX, ((Sprite) enemy).posY);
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
                if (getPathStep() == 3) {
                    Game.playSound(19);
                    Game.player.switchState(27);
                }
                if (animation.isFinished()) {
                    startAction(34);
                }
                break;
            case 18:
            case 36:
                if (isIdleMode()) {
                    // linkTo is given an attribute slot. On success the slot is set to -1, so each
                    // of slots 9, 10 and 11 links at most once.
                    if (linkTo(attributes[9], true)) {
                        attributes[9] = -1;
                    }
                    setMode(1);
                    attributes[21] = 16;
                    startAction(1);
                } else if (isAltMode()) {
                    if (linkTo(attributes[10], true)) {
                        attributes[10] = -1;
                    }
                    setMode(2);
                    startAction(34);
                    Game.player.switchState(89);
                    Game.player.setEnabled(false);
                    Player.spawnCount = 0;
                    Game.updateHud();
                } else {
                    if (isFrozen()) {
                        if (linkTo(attributes[11], true)) {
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
                    velY = ((Sprite) enemy).posY;
                    setSelected(posX > enemy.posX);
                }
                // stepToward returning true ends the lunge and clears the effect and trail before
                // the next state.
                if (stepToward(velX, velY, 4608)) {
                    startAction(21);
                    effect = null;
                    fillTrail();
                    resetPending();
                }
                break;
            case 21:
                updateBounds(2);
                // The grab needs the player to allow it, this box to be inside the view, and a hit
                // on the player's collisionBox. The result is read at animation end through the
                // player's state 86.
                if (Game.player.isHasAttackerNear() && !Game.isOutside(boundsBuf) && Game.intersects(boundsBuf, enemy.collisionBox)) {
                    computeTile();
                    // set direction based on screen center.
                    setSelected(drawX > 120);
                    Game.player.switchState(86);
                }
                if (animation.isFinished()) {
                    if (((Sprite) Game.player).state == 86) {
                        startAction(22);
                    } else {
                        startAction(24);
                    }
                }
                break;
            case 22:
                // This state has no timeout. It only leaves when the player reaches state 87 or
                // 88.
                if (((Sprite) Game.player).state == 87) {
                    startAction(24);
                } else if (((Sprite) Game.player).state == 88) {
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
                    if (speed == 22) {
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
                performAction2();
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
                // repeating the shake, fall and angleTable writes until the animation finishes.
                if (!(++attributes[13] <= 14)) {
                    Game.shakeScreen(5, 5, 16);
                    startFalling(true);
                    angleTable[4] = 25;
                    angleTable[5] = 250;
                    angleTable[6] = 10;
                    performAction2();
                    if (animation.isFinished()) {
                        startAction(28);
                    }
                } else {
                    // attributes[13] runs 1..14 in this branch, so the curve parameter goes from
                    // unit/14 up to exactly unit. For example, at 7 it is unit*7/14, half way
                    // along. The result is converted back to fixed point for posX and posY.
                    MathUtil.curvePoint(attributes[14], attributes[15], attributes[16], attributes[17], attributes[18], attributes[19], MathUtil.unit * attributes[13] / 14);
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
                    resetPending();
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
                turnToward(enemy.posX, ((Sprite) enemy).posY);
                break;
            case 35:
                turnToward(enemy.posX, ((Sprite) enemy).posY);
                if (getPathStep() == 8) {
                    Game.playSound(18);
                    Game.player.switchState(91);
                }
                if (pendingAction == -1) {
                    setTarget(-1, 1);
                }
                if (animation.isFinished()) {
                    startAction(34);
                }
                break;
        }
        // Off screen: show an overlay at the nearer screen edge
        if ((state != 10) && (!Game.intersects(hitBox, Game.viewBounds))) {
            int centerX, scanX;
            if (drawX <= 0) {
                centerX = Game.viewBounds[0] + 10240;
                scanX = 25;
            } else {
                centerX = Game.viewBounds[2] - 10240;
                scanX = 26;
            }
            if (placeOverlay(scanX, centerX, centerY(Game.viewBounds))) {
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

    public final void resetTimer() {
        // With attributes[3] > 0 this puts attributes[8] above [5]+[4], so the next
        // computeMoveStep takes its last branch.
        attributes[8] = attributes[5] + attributes[4] + attributes[3];
    }

    /**
     * Entering state 1 or 2 sets target 0x30 before the state changes.
     */
    public final void setState(int next) {
        switch (next) {
            case 1:
                this.setTarget(0x30, -1);
                break;
            case 2:
                this.setTarget(0x30, -1);
                break;
            default:
                break;
        }
        this.state = next;
    }

    private void updateChase2() {
        switch (this.state) {
            case 0:
                setState(1);
                break;
            case 1:
                break;
            case 2:
                // While the player holds this sprite as its linked actor, it follows owner and
                // attributes[8] counts down by deltaTime, clamped at 0.
                if (Game.player.linkedActor == this) {
                    posX = owner.posX;
                    posY = ((Sprite) owner).posY;
                    this.attributes[8] -= MathUtil.deltaTime;
                    if (this.attributes[8] < 0) {
                        this.attributes[8] = 0;
                    }
                } else if (owner != null) {
                    posX = owner.posX;
                    posY = ((Sprite) owner).posY;
                } else {
                    // With no owner and no link, the sprite drops back to state 1.
                    setState(1);
                }
                break;
            default:
                break;
        }
    }

    // Follows the player's linked actor of type 36
    private void followLeader() {
        if (Game.player.linkedActor != null && Game.player.linkedActor.type == 36) {
            posX = Game.player.linkedActor.posX;
            posY = ((Sprite) Game.player.linkedActor).posY;
            setSelected(false);
        }
    }

    /**
     * The entry effects run before state is written, so the case 3 test sees the old state. The
     * path is only reset when coming from 0 or 1.
     */
    private void changeState(int next) {
        switch (next) {
            case 1:
                this.resetPending();
                break;
            case 3:
                if (this.state != 1 && this.state != 0) {
                    break;
                }
                this.path = findEntry(this.attributes[3]);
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

    // Copies the edges selected by the bits of attributes[4] into Player.lastBoundsA
    private void writeBackFlags() {
        if ((attributes[4] & 1) != 0) {
            // For example, attributes[4] = 5 copies entries 0 and 2 only. The other entries keep
            // their earlier values.
            Player.lastBoundsA[0] = altPathBuffer[0] >> 8;
        }
        if ((attributes[4] & 2) != 0) {
            Player.lastBoundsA[1] = altPathBuffer[1] >> 8;
        }
        if ((attributes[4] & 4) != 0) {
            Player.lastBoundsA[2] = altPathBuffer[2] >> 8;
        }
        if ((attributes[4] & 8) != 0) {
            Player.lastBoundsA[3] = altPathBuffer[3] >> 8;
        }
    }

    private void updateMoveState() {
        // Previous location, turned into the offset below
        attributes[10] = posX;
        attributes[11] = posY;
        int scannedX;
        // The speed in attributes[9] is shifted into fixed point.
        scannedX = advancePath(attributes[9] << 8, MathUtil.deltaTime);
        // A state only changes when it differs, so the entry effects in changeState are not
        // repeated every tick.
        if (scannedX == 2 && this.state != 2) {
            changeState(2);
        } else if (scannedX == 1 && (this.state != 4 && this.state != 5)) {
            changeState(4);
        } else if (scannedX == 0 && this.state != 3) {
            changeState(3);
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

    private void updateCarry() {
        switch (state) {
            case 0:
                updateBounds(1);
                attributes[12] = altPathBuffer[3];
                if (attributes[1] == 0) {
                    changeState(1);
                } else {
                    changeState(3);
                }
                break;
            case 1:
                // State 1 waits for the player to overlap, then aligns the player and starts
                // moving.
                if (Game.overlaps(Game.player.altPathBuffer, altPathBuffer)) {
                    Game.player.alignTo(this);
                    changeState(3);
                }
                break;
            case 2:
                attributes[10] = 0;
                attributes[11] = 0;
                if (Game.player.linkedActor == this) {
                    Game.player.detach(this);
                    Player.resetLimitsB();
                    Game.updateCamera(1);
                    writeBackFlags();
                }
                break;
            case 3:
                attributes[12] = altPathBuffer[3];
                updateMoveState();
                updateBounds(1);
                if (Game.overlaps(Game.player.altPathBuffer, altPathBuffer) && ((Sprite) Game.player).state == 33) {
                    Game.player.alignTo(this);
                } else if (Game.intersects(Game.player.altPathBuffer, altPathBuffer) && (Game.player.altPathBuffer[0] < altPathBuffer[0])
                        && ((Sprite) Game.player).state == 33) {
                    Game.player.alignTo(this);
                    Game.player.switchState(53);
                }
                // While linked, the player's bounds follow this sprite every tick.
                if (Game.player.linkedActor == this) {
                    Player.lastBoundsB[0] = altPathBuffer[0] >> 8;
                    Player.lastBoundsB[1] = altPathBuffer[1] >> 8;
                    Player.lastBoundsB[2] = altPathBuffer[2] >> 8;
                    Player.lastBoundsB[3] = altPathBuffer[3] >> 8;
                }
                break;
            case 4:
                updateMoveState();
                changeState(5);
                break;
            case 5:
                updateMoveState();
                if (Game.player.linkedActor == this) {
                    Player.resetLimitsB();
                    Game.updateCamera(1);
                    writeBackFlags();
                }
                if (Game.overlaps(Game.player.altPathBuffer, altPathBuffer)
                        && (((Sprite) Game.player).state == 33
                            || ((Sprite) Game.player).state == 2
                            || ((Sprite) Game.player).state == 3
                            || ((Sprite) Game.player).state == 1)) {
                    Game.player.alignTo(this);
                } else {
                    // The link is dropped unless the player is in one of these states.
                    if (Game.player.linkedActor == this
                            && ((Sprite) Game.player).state != 50
                            && ((Sprite) Game.player).state != 51
                            && ((Sprite) Game.player).state != 52
                            && ((Sprite) Game.player).state != 55
                            && ((Sprite) Game.player).state != 56) {
                        Game.player.linkedActor = null;
                        Game.player.resetPending();
                        Player.resetLimitsB();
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

    private void setAction(int action) {
        switch (action) {
            case 2:
                updateBounds(2);
                setTarget(attributes[0], -1);
                break;
            case 3:
                if (!Game.isOutside(altPathBuffer)) {
                    // The tile index is the pixel position divided by 20. For example, posX 12800
                    // gives 50 px and tile 2.
                    Game.markTile(1, (posX >> 8) / 20, (posY >> 8) / 20);
                }
                setTarget(70, 1);
                break;
            default:
                break;
        }
        this.state = action;
    }

    final boolean overlapsBox(int[] box, Sprite other) {
        // attributes[3] picks the box compared on other: 0 uses altPathBuffer and 1 uses
        // collisionBox. Any other value returns false.
        if (((attributes[3] == 0) && (Game.intersects(box, other.altPathBuffer))) || attributes[3] == 1 && (Game.intersects(box, other.collisionBox))) {
            return true;
        }
        return false;
    }

    private void updateApproach() {
        switch (state) {
            case 0:
                path = findEntry(attributes[1]);
                updateBounds(0);
                updateBounds(1);
                if (!Game.isOutside(altPathBuffer)) {
                    Game.markTile(0, (posX >> 8) / 20, (posY >> 8) / 20);
                }
                setAction(1);
                break;
            case 1:
                int scannedX;
                scannedX = advancePath(attributes[2] << 8, MathUtil.deltaTime);
                if (scannedX == 0) {
                    updateBounds(0);
                }
                if (overlapsBox(collisionBox, Game.player)) {
                    setAction(2);
                }
                break;
            case 2:
                // Only a negative value moves on, so reaching exactly 0 waits one more tick.
                attributes[4] -= MathUtil.deltaTime;
                if (attributes[4] < 0) {
                    setAction(3);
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

    public final boolean canSee(Sprite other) {
        // Both sprites' bounds are recomputed as a side effect before they are compared.
        other.updateBounds(1);
        this.updateBounds(1);
        return Game.intersects(other.altPathBuffer, this.altPathBuffer);
    }

    private void initPatrol() {
        switch (this.state) {
            case 0:
                setTarget(3, -1);
                // State 0 goes straight to 2, skipping 1.
                state = 2;
                this.path = findEntry(this.attributes[0]);
                heightOffset = -100;
                break;
            case 1:
            case 2:
                // The speed is passed as is, without the << 8 used in updateApproach.
                advancePath(this.attributes[1], MathUtil.deltaTime);
                break;
            default:
                break;
        }
    }

    /**
     * The linked sprite's animation runs 17→16→11 while the player stands in hitBox and 11→17→12
     * when they leave. Steps marked with isFinished wait for the current animation.
     */
    private void updateLink() {
        if (Game.intersects(Game.player.altPathBuffer, this.hitBox)) {
            Sprite linked;
            int kind;
            linked = Game.findSprite(this.attributes[6]);
            kind = linked.currentAnimation();
            if (kind == 17) {
                if (linked.animation.isFinished()) {
                    linked.setTarget(16, 1);
                }
            } else if (kind == 12) {
                linked.setTarget(16, 1);
            } else if (kind == 16) {
                if (linked.animation.isFinished()) {
                    linked.setTarget(11, -1);
                }
            }
            // Entry needs the player in altPathBuffer too, the link opened (16 or 11), and no
            // transition already running.
            if (Game.intersects(Game.player.altPathBuffer, this.altPathBuffer) && ((kind == 16) || (kind == 11))
                    && !Game.isTransitioning()) {
                if (Game.canEnter()) {
                    Vec2 newPath = findEntry(this.attributes[7]);
                    // teleport to destination
                    Game.player.path = newPath;
                    Game.player.posX = newPath.x;
                    ((Sprite) Game.player).posY = newPath.y;
                    if (Game.currentScene != null) {
                        Game.currentScene.close();
                        Game.setScene(Game.nextScene);
                    }
                    Game.resetLevel();
                    Game.player.switchState(82);
                    Game.startLevel();
                    Sprite next;
                    // This sprite is looked up after startLevel, and a missing one is skipped.
                    next = Game.findSprite(this.attributes[9]);
                    if (next != null) {
                        next.setTarget(10, 1);
                    }
                } else {
                    if ((kind == 11) || (kind == 16)) {
                        Game.showBlockedMessage();
                        Game.player.switchState(81);
                    }
                }
            }
        } else {
            Sprite linked;
            int kind;
            linked = Game.findSprite(this.attributes[6]);
            kind = linked.currentAnimation();
            if (kind == 11) {
                linked.setTarget(17, 1);
            } else if (kind == 16) {
                if (linked.animation.isFinished()) {
                    linked.setTarget(17, 1);
                }
            } else if (kind == 17) {
                if (linked.animation.isFinished()) {
                    linked.setTarget(12, -1);
                }
            }
        }
    }
}
