class Sprite {

    // ── 固有成員欄位 ────────────────────────────────────────────────────
    int state;          // 角色目前行為狀態
    int speed;
    int type;

    int posX;
    int posY;
    private int timer;
    int velX;
    int velY;
    int accel;
    int drawX;
    int drawY;
    int heightOffset;
    int flags;
    int[] attributes;       // 單位獨立屬性

    // ── 碰撞與視覺資源 ──────────────────────────────────────────────────
    int[] hitBox = new int[4];
    int[] collisionBox = new int[4];

    int[] boundsBuf = new int[4];

    private static int[] scratch = new int[4];
    int delay;

    SpriteEffect animation;   // 目前播放中的動畫
    SpriteEffect effect;
    SpriteEffect shadow;

    MenuEntry animator;
    int groupId;
    Options actionSet;

    Sprite linkedActor;
    Sprite target;

    Sprite owner;
    int[] waypoints;
    private Sprite enemy;
    static int idCounter = 0;

    public Vec2 path;
    private static int[] sharedBuf = new int[4];
    public static int totalCount;

    private static boolean paused3 = false;
    private static int baseSpeed = 4;
    private Vec2 brain;       // 目前前往的路徑點

    /**
     * Per-frame AI. It returns early when inactive, when an effect ticks, or while attacking. A
     * sprite that has not yet detected the player only looks for it. The method ends with
     * updateSprite.
     */
    private void tickAi() {
        if (isInactive()) {
            return;
        }
        if (tickEffect()) {
            return;
        }
        if (isAttackingTarget()) {
            return;
        }
        // 尚未察覺玩家時只做偵測
        if (attributes[18] == 0 && state != 0) {
            if (isEnemyVisible(4)) {
                attributes[18] = 1;
            }
            return;
        }
        enemy = Game.player;
        if (isTargetLost()) {
            resetMovement();
            clearTarget();
            int status;
            // The else branch is reached only when status is 1 or 4 and health is zero or less.
            // Status 4 with no linked actor removes the sprite at once; any other case there ends
            // in state 14. With health left, only status 2 changes the state.
            if ((status = getEnemyStatus()) != 1 && status != 4 || attributes[1] > 0) {
                if (status == 2) {
                    setState(2);
                }
            } else {
                if (status == 4 && linkedActor == null) {
                    moveToPoint(posX, posY);
                    despawn();
                    return;
                }
                setState(14);
            }
        }
        // With health at or below zero, every state except 14, 18 and 5 is forced to 14, so the
        // switch below never runs a living state for a dead sprite.
        if (state != 14 && state != 18 && state != 5 && attributes[1] <= 0) {
            setState(14);
        }
        // break stateUpdate 略過下方的接近敵人處理；一般 break 則會執行它
        stateUpdate: {
            switch (state) {
                case 0:
                    if (attributes[6] > 0) {
                        // A new action set is built each time state 0 runs, but only when
                        // attributes[6] is positive.
                        actionSet = new Options();
                        actionSet.apply(Options.load(attributes[6]));
                        actionSet.start();
                    }
                    // A route sends the sprite to waypoint walking in state 21 and skips the
                    // linked-actor setup.
                    if (hasRoute()) {
                        setState(21);
                        break stateUpdate;
                    }
                    // Starting the counter at attributes[14] makes case 1 act on its first frame.
                    // For type 3 it starts at -32 or 0 instead, which adds a wait of
                    // attributes[14] plus 32 frames, or just attributes[14].
                    attributes[13] = attributes[14];
                    if (attributes[10] == 3 || attributes[10] == 4) {
                        if (attributes[10] == 3) {
                            if (((Sprite) Game.player).state == 74) {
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
                                linkedActor = spawnChild(posX, posY, childType, true);
                            }
                            if (attributes[10] == 4) {
                                linkedActor.attributes[3] = 3;
                            }
                        }
                        heightOffset = height;
                        linkedActor.heightOffset = height;
                        linkedActor.state = 3;
                    }
                    setState(1);
                    break stateUpdate;
                case 1:
                    if (++attributes[13] >= attributes[14]) {
                        if (attributes[10] == 0) {
                            setState(7);
                        } else if (attributes[10] == 2) {
                            // Type 2 attacks only within distance 213; otherwise the counter stays
                            // past the limit and the check repeats every frame.
                            if (Game.distance(this, enemy) <= 213) {
                                if (attributes[9] == 0) {
                                    setState(10);
                                } else {
                                    setState(11);
                                }
                            }
                        } else if (attributes[10] == 3) {
                            if (isEnemyInRange(0)) {
                                setState(11);
                            }
                        } else if (attributes[10] == 4) {
                            setState(7);
                        } else if (isAmbushType() && (enemy.state == 47 || enemy.state == 48 || enemy.state == 49) && isEnemyInRange(0)) {
                            setState(10);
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
                    setState(3);
                    break stateUpdate;
                case 3:
                    if (hitsTile(129, posX, hitBox[1])) {
                        breakTile();
                    }
                    if (isTrapped()) {
                        setState(5);
                        hideOverlay();
                        break stateUpdate;
                    }
                    // Wandering ends after 150 frames. setState3 case 3 clears this counter and
                    // sets the direction counter to 16, so the first frame picks a direction.
                    if (++attributes[19] >= 150) {
                        setState(4);
                        hideOverlay();
                        break stateUpdate;
                    }
                    // 每 16 幀隨機換一個方向
                    if (++attributes[20] >= 16) {
                        attributes[20] = 0;
                        // Each axis gets plus or minus 256 (1 shifted left by 8), so the wander is
                        // always diagonal.
                        velX = (Game.randomBool() ? 1 : -1) << 8;
                        velY = (Game.randomBool() ? 1 : -1) << 8;
                        setSelected(velX < 0);
                        break stateUpdate;
                    }
                    if (!moveStep()) {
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
                    setState(1);
                    break stateUpdate;
                case 5:
                case 14:
                    {
                        if (groupId == -1) {
                            if (attributes[17] == 1) {
                                attributes[17] = 0;
                                recalcPath();
                            }
                        } else if (followPath(attributes[17], true)) {
                            attributes[17] = -1;
                        }
                        if (animation.isFinished()) {
                            // Keeps this sprite's delay different from the player's by stepping it
                            // one below when they match.
                            if (delay == enemy.delay) {
                                delay = enemy.delay - 1;
                            }
                            // Without a linked actor the sprite is removed after 16 frames with a
                            // finished animation. Ambush types are moved to ground level and
                            // removed on the first such frame.
                            if (linkedActor == null && ++attributes[22] >= 16) {
                                despawn();
                            }
                            if (isAmbushType()) {
                                moveToPoint(posX, getGroundY(0));
                                despawn();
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
                            linkedActor.detach();
                            linkedActor = null;
                            resetPending();
                            break stateUpdate;
                        }
                        if (attributes[10] == 3 && !isEnemyInRange(4)) {
                            despawn();
                        }
                        break stateUpdate;
                    }
                case 6:
                    turnToward(enemy.posX, enemy.posY);
                    if (!Game.contains(hitBox, Game.viewBounds)) {
                        moveTowards(enemy.posX, enemy.posY, 768);
                        break;
                    }
                    clearPath2();
                    setState(7);
                    break;
                case 7:
                    break;
                case 8:
                    turnToward(enemy.posX, enemy.posY);
                    if (animation.isFinished()) {
                        setState(9);
                        attributes[11] = 0;
                    }
                    break stateUpdate;
                case 9:
                    turnToward(enemy.posX, enemy.posY);
                    if (++attributes[11] >= attributes[12]) {
                        setState(10);
                    }
                    break stateUpdate;
                case 10:
                case 11:
                    {
                        updateBounds(2);
                        if (!Game.isBoundsEmpty(boundsBuf) && isEnemyInRange(1)) {
                            if (attributes[9] == 0) {
                                // The default angle follows the facing. Type 2 uses facingAngle
                                // instead, and ambush types aim straight left or right at the
                                // player.
                                int angle = isMirrored() ? GameConfig.deg180 : GameConfig.deg0;
                                if (attributes[10] == 2) {
                                    angle = facingAngle();
                                } else if (isAmbushType()) {
                                    angle = posX > enemy.posX ? GameConfig.deg180 : GameConfig.deg0;
                                }
                                Game.setSpawnFlag(true);
                                Game.spawnProjectile(21, angle, boundsBuf[0], boundsBuf[1], delay, posX, posY, false, 0);
                            } else {
                                // heightOffset goes through toFixed before being added to posY, to
                                // match the units of positions.
                                spawnEffect(61, enemy.posX, enemy.posY + MathUtil.toFixed(enemy.heightOffset));
                            }
                        }
                        if (animation.isFinished()) {
                            // Reset to zero so state 1 waits a full attributes[14] frames before
                            // the next attack.
                            attributes[13] = 0;
                            setState(1);
                        }
                        break stateUpdate;
                    }
                case 12:
                    {
                        turnToward(enemy.posX, enemy.posY);
                        if (target == null) {
                            target = Game.spawnSprite(posX, posY, 33, isSelected());
                            break stateUpdate;
                        }
                        // The spawned type 33 sprite is watched until it sets flag 0x8000. The
                        // cooldown then restarts from zero in state 1.
                        if ((target.flags & 0x8000) != 0) {
                            target = null;
                            attributes[13] = 0;
                            setState(1);
                        }
                        break stateUpdate;
                    }
                case 13:
                    if (linkedActor == null) {
                        moveStep();
                    }
                    applyVelocity();
                    if (animation.isFinished()) {
                        setState(1);
                        velX = 0;
                    }
                    break stateUpdate;
                case 15:
                    if (animation.isFinished()) {
                        setState(16);
                    }
                    break stateUpdate;
                case 16:
                    {
                        if (Game.player.attachedSprite == this) {
                            showOverlay(97);
                        } else {
                            hideOverlay();
                        }
                        if (animation.isFinished()) {
                            setState(19);
                            hideOverlay();
                            break stateUpdate;
                        }
                        if (getHitCount() > 0) {
                            // A hit during this window scores 40 and leads to state 18, whose
                            // finished animation calls onEnemyDefeated.
                            attributes[4] = 1;
                            Game.addEvent(4);
                            setState(18);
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
                        // updateAttached.
                        if (getAnimationId() == 25) {
                            setTarget(26, 1);
                            resetPending();
                            posX = Game.player.posX;
                            posY = ((Sprite) Game.player).posY;
                        } else {
                            setState(16);
                        }
                    }
                    if (getAnimationId() == 25) {
                        updateAttached();
                    }
                    break stateUpdate;
                case 18:
                    if (animation.isFinished()) {
                        // State 14 is assigned directly rather than through setState, so the
                        // animation does not change.
                        state = 14;
                        Game.onEnemyDefeated();
                    }
                    break stateUpdate;
                case 19:
                    if (animation.isFinished()) {
                        setState(1);
                    }
                    break stateUpdate;
                case 20:
                    {
                        moveStep();
                        // Friction of 512 per frame pulls velX toward zero, and the sprite stops
                        // at 512 or less. Example: 2560 falls to 2048, 1536, 1024 and 512,
                        // stopping on the fourth frame.
                        velX += velX > 0 ? -512 : 512;
                        applyVelocity();
                        if (MathUtil.magnitude(velX) <= MathUtil.magnitude(512)) {
                            velX = 0;
                            // With no health left it scores 40 and sets state 14 directly,
                            // bypassing setState, so no new animation is chosen.
                            if (attributes[1] <= 0) {
                                Game.score += 40;
                                Game.killCounts[0]++;
                                state = 14;
                            } else if (animation.isFinished()) {
                                setState(16);
                            }
                        }
                        break stateUpdate;
                    }
                case 21:
                    {
                        if (isPlayerSpotted()) {
                            setState(23);
                            break stateUpdate;
                        }
                        // A negative attributes[23] means no route point, so brain stays null and
                        // the sprite stands still until it spots the player.
                        if (attributes[23] >= 0 && brain == null) {
                            brain = getWaypoint(attributes[23]);
                            attributes[13] = brain.waitTime;
                        }
                        if (brain != null) {
                            turnToward(brain.x, brain.y);
                            if (moveTowards(brain.x, brain.y, 768)) {
                                // 到達路徑點後依方向選下一點，走到盡頭就反向
                                if (attributes[24] == 0) {
                                    if (brain.next >= 0) {
                                        attributes[23] = brain.next;
                                    } else if (brain.previous >= 0) {
                                        attributes[24] = 1;
                                        attributes[23] = brain.previous;
                                    }
                                } else if (brain.previous >= 0) {
                                    attributes[23] = brain.previous;
                                } else if (brain.next >= 0) {
                                    attributes[24] = 0;
                                    attributes[23] = brain.next;
                                }
                                // When a point has neither next nor previous, attributes[23] is
                                // unchanged and the sprite returns to the same point after its
                                // wait.
                                brain = null;
                                setState(22);
                            }
                        }
                        break stateUpdate;
                    }
                case 22:
                    if (isPlayerSpotted()) {
                        setState(23);
                        break stateUpdate;
                    }
                    // Waits attributes[13] frames, loaded from the waypoint's waitTime in case 21,
                    // before walking on.
                    if (--attributes[13] <= 0) {
                        setState(21);
                    }
                    break stateUpdate;
                case 23:
                    // After 32 frames the sprite leaves the alert state for the state held in
                    // speed, and both counters restart.
                    if (++attributes[26] >= 32) {
                        setState(this.speed);
                        attributes[26] = 0;
                        attributes[27] = 0;
                        shadow = null;
                    }
                    // attributes[27] counts only frames where the player is seen and is not
                    // cleared when sight is lost. So 16 such frames within one 32-frame window
                    // raise the alarm, and it is raised again on each further seen frame.
                    if (isPlayerSpotted() && ++attributes[27] >= 16) {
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
            if (!Game.contains(hitBox, Game.viewBounds)) {
                setState(6);
            } else if (attributes[10] == 4) {
                int[] point = getApproachPoint(enemy, 6);
                if (moveTowards(point[0], point[1], 1280)) {
                    setState(12);
                }
            } else {
                int[] point = getApproachPoint(enemy, 6);
                if (moveTowards(point[0], point[1], 768)) {
                    if (attributes[9] == 0) {
                        setState(8);
                    } else {
                        setState(11);
                    }
                }
            }
        }
        updateMotion();
        if (linkedActor != null && attributes[10] == 3) {
            turnToward(enemy.posX, enemy.posY);
            if (!Game.isPaused() && !Game.isCutscene()) {
                // Copies the player's current horizontal speed each frame.
                attributes[25] = Game.player.currentSpeedX;
                velX = attributes[25];
                if (state != 11) {
                    int targetX;
                    // The target x alternates every 100 frames between 60 and 180, or between 60
                    // and 120 in the branch below. Example: frameCounter 250 gives 250 % 200 = 50,
                    // so 60.
                    if (MathUtil.frameCounter % 200 < 100) {
                        targetX = 60;
                    } else {
                        targetX = 180;
                    }
                    prepareOffset();
                    if (drawX < targetX) {
                        accel = 512;
                    } else if (drawX > targetX) {
                        accel = -512;
                    } else {
                        accel = 0;
                    }
                }
                updateAttached();
            } else {
                // While paused or in a cutscene, drawX moves directly by 2 per frame instead of
                // through a 512 acceleration.
                prepareOffset();
                if (state != 11) {
                    int targetX;
                    if (MathUtil.frameCounter % 200 < 100) {
                        targetX = 60;
                    } else {
                        targetX = 120;
                    }
                    if (drawX < targetX) {
                        accel = 2;
                    } else if (drawX > targetX) {
                        accel = -2;
                    } else {
                        accel = 0;
                    }
                }
                drawX += accel;
                applyOffset();
            }
        }
        updateSprite();
    }

    /**
     * True only when attributes[9] is 2.
     */
    private boolean isChasing() {
        if (attributes[9] == 2) return true;
        return false;
    }

    /**
     * True when attributes[9] is 3 or 4; 4 also makes isFleeing2 true.
     */
    private boolean isBusy() {
        if (attributes[9] == 3 || attributes[9] == 4) return true;
        return false;
    }

    private boolean isStunned() {
        if (attributes[9] == 5) return true;
        return false;
    }

    private boolean isFleeing2() {
        if (attributes[9] == 4) return true;
        return false;
    }

    /**
     * Does nothing when getTypeData returns null.
     */
    private void applyMove(int i) {
        Controller cx;
        if ((cx = getTypeData()) == null) return;
        cx.apply(i);
    }

    /**
     * False while an effect or attack is running, and in any of the listed states.
     */
    public final boolean canAct() {
        if (tickEffect()) return false;
        if (isAttackingTarget()) return false;
        if (state == 16 || state == 0 || state == 17 || state == 19 ||
                state == 21 || state == 22 || state == 26 || state == 27 ||
                state == 2 || state == 3 || state == 4 || state == 5 || state == 28 || state == 29 || state == 18) {
            return false;
        }
        return true;
    }

    private boolean isNotCasting() {
        if (state == 12 || state == 13 || state == 14 || state == 15) return false;
        return true;
    }

    /**
     * Health drops first. A chasing sprite must have a linked actor: it is released, thrown at
     * 2560 in the direction of velX, and this sprite enters 26 with no knockback. Otherwise it
     * enters 22 and is pushed by dir away from the attacker's facing. A type 7 attacker is judged
     * by position instead.
     */
    private void bounceOff(Sprite other, int damage, int dir) {
        attributes[1] -= damage;
        if (isChasing()) {
            linkedActor.owner = null;
            int dirx = velX < 0 ? -2560 : 2560;
            linkedActor.velX = dirx;
            linkedActor.state = 2;
            linkedActor = null;
            setState3(26);
            return;
        }
        setState3(22);
        boolean mirrored = other.isMirrored();
        if (other.type == 7) mirrored = posX < other.posX;
        if (mirrored) {
            setSelected(false);
            velX = -dir;
        } else {
            setSelected(true);
            velX = dir;
        }
    }

    /**
     * Acts only when updateBounds(2) leaves a non-empty box. States 11 and 13 hit by overlap with
     * the player. State 10 fires projectile 22, 23 or 24 by attributes[9], and 24 is always aimed
     * with facingAngle.
     */
    private void performAction() {
        updateBounds(2);

        if (!Game.isBoundsEmpty(boundsBuf)) {
            if (state == 11) {
                if (Game.intersects(boundsBuf, enemy.collisionBox)) {
                    attack(enemy, getCostFor(20), 12, 20);
                }
            } else if (state == 13) {
                if (Game.intersects(boundsBuf, enemy.collisionBox)) {
                    attack(enemy, getCostFor(20), 13, 20);
                }
            } else if (state == 10) {
                int facing;
                if (isMirrored()) {
                    facing = GameConfig.deg180;
                } else {
                    facing = GameConfig.deg0;
                }
                if (attributes[10] == 1) {
                    facing = facingAngle();
                }
                Game.setSpawnFlag(true);
                if (attributes[9] == 0) {
                    Game.spawnProjectile(22, facing, boundsBuf[0], boundsBuf[1], delay, posX, posY, false, 0);
                } else if (attributes[9] == 1) {
                    Game.spawnProjectile(23, facing, boundsBuf[0], boundsBuf[1], delay, posX, posY, false, 0);
                } else {
                    facing = facingAngle();
                    Game.spawnProjectile(24, facing, boundsBuf[0], boundsBuf[1], delay, posX, posY, false, 0);
                }
            }
        }
    }

    /**
     * The speed is 1024 in every state, or 1280 when chasing or busy.
     */
    private int getMoveSpeed() {
        int moveSpeed = 1024;
        if (state == 6) {
            moveSpeed = 1024;
        } else if (state == 7) {
            moveSpeed = 1024;
        }
        if (isChasing() || isBusy()) moveSpeed = 1280;
        return moveSpeed;
    }

    public final boolean canMove() {
        if (isChasing() || isBusy() || isStunned() || !canAct()) return false;
        return true;
    }

    /**
     * Velocity is the distance divided by sumPathCosts, which must be nonzero. Integer division
     * truncates toward zero: 1000 over 3 gives 333.
     */
    public final void moveTo2(int x, int y) {
        if (!canMove()) return;
        turnToward(x, y);
        setState3(18);
        velX = (x - posX) / sumPathCosts();
        velY = (y - posY) / sumPathCosts();
    }

    /**
     * Tiles are 20 pixels wide, and the offset within the tile is kept. Example: a target at pixel
     * 105 is tile 5, offset 5. With this sprite to its right, the search starts at tile 8, and a
     * free tile gives 8*20+5 = 165.
     */
    private int[] findPathAround(Sprite other) {
        int[] res = new int[2];
        int cx = MathUtil.toInt(other.posX);
        int cy = MathUtil.toInt(other.posY);
        int tileX = cx / 20;
        int tileY = cy / 20;
        int offX = cx % 20;
        int offY = cy % 20;

        int dx, dir;
        dx = posX - other.posX;
        dir = dx < 0 ? -1 : 1;
        int tx = tileX + dir * 3; // 從目標另一側三格處開始往回找
        if (Game.isOutOfMap(tx, tileY)) {
            res[0] = posX;
            res[1] = posY;
            return res;
        }
        // Steps one tile at a time back toward the target until a tile is not blocked. Leaving the
        // map returns this sprite's own position.
        while (isBlocked(Game.getTile(tx, tileY))) {
            if (Game.isOutOfMap(tx, tileY)) {
                res[0] = posX;
                res[1] = posY;
                return res;
            }
            tx += dir * -1;
        }
        res[0] = MathUtil.toFixed(tx * 20 + offX);
        res[1] = MathUtil.toFixed(tileY * 20 + offY);

        applyParentOffsetTo(res);
        clampToHero(res);

        return res;
    }

    /**
     * Chooses the animation, sound and counter resets for the new state, with separate animation
     * ids when busy. State is assigned last, so code here still sees the previous state. Unlisted
     * states only change state.
     */
    private void setState3(int newState) {
        switch (newState) {
            case 1: {
                if (isBusy()) {
                    setTarget(42, -1);
                } else {
                    setTarget(0, -1);
                }
                break;
            }
            case 2: {
                resetPending();
                setTarget(0, -1);
                break;
            }
            case 3: {
                attributes[3] = 100;
                attributes[19] = 0;
                attributes[20] = 16;
                setTarget(60, -1);
                break;
            }
            case 4: {
                resetPending();
                attributes[3] = 40;
                setTarget(0, -1);
                break;
            }
            case 5: {
                // Entering 5 always zeroes health.
                attributes[1] = 0;
                setTarget(61, 1);
                Game.playSound(34);
                break;
            }
            case 6:
            case 7: {
                if (isBusy()) {
                    setTarget(43, -1);
                } else {
                    setTarget(1, -1);
                }
                break;
            }
            case 8: {
                if (isChasing()) {
                    setTarget(16, 1);
                } else {
                    setTarget(2, 1);
                }
                break;
            }
            case 9: {
                if (isChasing()) {
                    setTarget(16, -1);
                } else {
                    setTarget(3, -1);
                }
                break;
            }
            case 10: {
                if (attributes[10] == 0) {
                    if (isChasing()) {
                        setTarget(17, 1);
                    } else {
                        setTarget(4, 1);
                    }
                } else {
                    setTarget(13, 1);
                }
                break;
            }
            case 11: {
                setTarget(44, 1);
                break;
            }
            case 12: {
                setTarget(45, 1);
                break;
            }
            case 13: {
                setTarget(46, 1);
                break;
            }
            case 14: {

                setTarget(47, 1);
                break;
            }

            case 15: {
                startWeapon(0);
                int anim;
                if (isBusy()) {
                    anim = 48;
                } else {
                    anim = MathUtil.randomRange(5, 7);
                }
                setTarget(anim, 1);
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
                    anim = MathUtil.randomRange(11, 13);
                }
                setTarget(anim, 1);
                Game.playSound(32);
                hideOverlay(); break;
            }

            case 17: {
                if (isBusy()) {
                    setTarget(49, 1);
                } else {
                    setTarget(7, 1);
                }
                break;
            }

            case 18: {
                setTarget(64, 1);
                break;
            }

            case 19: {
                if (isBusy()) {
                    setTarget(50, 1);
                } else {
                    setTarget(8, 1);
                }
                clearPath2(); break;
            }

            case 20: {
                setTarget(9, 1);
                break;
            }

            case 21: {
                if (isBusy()) {
                    setTarget(52, 1);
                } else {
                    setTarget(10, 1);
                }
                break;
            }

            case 22: {
                if (isBusy()) {
                    setTarget(49, 1);
                } else {
                    setTarget(7, 1);
                }
                Game.playSound(31); break;
            }

            case 23: {
                setTarget(15, -1);
                break;
            }

            case 24: {
                setTarget(15, -1);
                Game.playSound(26); break;
            }

            case 25: {
                setTarget(18, 1);
                Game.playSound(31); break;
            }

            case 26: {
                setTarget(20, 1);
                Game.playSound(31);
                break;
            }

            case 27: {
                setTarget(21, 1);
                break;
            }

            case 28: {
                setTarget(53, -1);
                break;
            }

            case 29: {
                setTarget(54, 1);
                break;
            }

            default:
        }
        state = newState;
    }


}
