class Sprite {
    int state;
    int subState;
    int type;
    int x;
    int y;
    int velX;
    int drawX;
    int drawY;
    int heightOffset;
    int velY;
    int[] attributes;
    int[] hitBox = new int[4];
    int[] altPathBuffer = new int[4];
    int[] collisionBox = new int[4];
    int[] attackBox = new int[4];
    private int mode;
    int delay;
    SpriteEffect effect;
    SpriteEffect bubble;
    private SpriteEffect shadow;
    Animator animator;
    int groupId;
    SpriteData data;
    Sprite owner;
    Sprite linked;
    Sprite platform;
    Sprite target;
    int pendingAction = -1;
    private Vec2 waypoint;
    private Sprite enemy;
    static int idCounter = 0;
    public Vec2 path;
    public static int totalCount;
    private static boolean paused = false;
    int[] buffer;
    private static int animSpeed = 4;
    private static int[][] lookupTable;

    private void followPlatform() {
        if (platform == null) {
            // Adopts the first sprite of type 38 from another group whose altPathBuffer matches
            // this sprite's. Until one matches, platform stays null and nothing moves.
            readDirectionTable(1);
            for (int i = 0; i < Game.spriteCount; i++) {
                Sprite other = Game.sprites[i];
                if (groupId != other.groupId && other.type == 38) {
                    other.readDirectionTable(1);
                    if (Game.arraysEqual(altPathBuffer, other.altPathBuffer)) {
                        platform = other;
                        return;
                    }
                }
            }
        } else {
            // Carry the path and the sprite along with the platform's movement
            if (platform != null && platform.type == 38) {
                for (Vec2 node = path; node != null; node = node.next) {
                    node.x += platform.attributes[10];
                    node.y += platform.attributes[11];
                }
            }
            // The sprite itself is moved by the platform's per-frame offset in attributes 10 and
            // 11 whatever the platform's type; the path nodes move only for type 38.
            x += platform.attributes[10];
            y += platform.attributes[11];
        }
    }

    private void updateOverlay() {
        // Runs only while the hero is unlinked and in input mode 1. Resting and final states of
        // types 27, 30 and 31 return without hiding the overlay, and a failed placement leaves it
        // as it was.
        if (Game.hero.linked == null && Game.hero.inputMode == 1) {
            if (type == 31 && (state == 3 || state == 16) || type == 30 && (state == 3 || state == 23) || type == 27 && (state == 3 || state == 19)) {
                return;
            }
            if (Game.hero.focusTarget == this) {
                if (placeOverlay(92, x + velX, hitBox[1])) {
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
            if ((roll = Game.randomBetween(0, 100)) > 10 && roll <= 20) {
                int kind = Game.randomBetween(0, 2);
                spawnItem(x, y, kind);
                return;
            }
            if (roll > 5 && roll <= 10) {
                int kind = Game.randomBetween(3, 5);
                spawnItem(x, y, kind);
                return;
            }
            if (roll <= 5) {
                spawnItem(x, y, toItemCode(2));
            }
        }
    }

    private void awardKill(int posX, int posY) {
        if (type == 31) {
            // Type 31 is worth 40 points and every other type 50.
            Game.score += 40;
        } else {
            Game.score += 50;
        }
        Game.counts[0]++;
        Game.playSound(35);
        createSprite(posX, posY, Game.randomInt(3), 67);
    }

    private void emitEffect(int id) {
        switch (id) {
            case 0:
                {
                    // The scale is random in 13 to 16, and the spawn is offset from y by
                    // heightOffset.
                    int scale = MathUtil.rangeRandomInt(13, 16);
                    Game.spawnSprite(x, y + MathUtil.idxToCoord(heightOffset), 24, scale);
                    applyBonus(this);
                    return;
                }
            case 1:
                {
                    Sprite spawned;
                    (spawned = Game.spawnSprite(x, y, 5, 32)).setFacing(isFacingLeft());
                    return;
                }
            case 2:
                {
                    Game.spawnSprite(getCenterXAt(4), getCenterYAt(4), 5, 36);
                    break;
                }
            default:
                break;
        }
    }

    private void checkHeavyHit() {
        if (linked != null) {
            return;
        }
        Sprite attacker;
        if ((attacker = findAttacker(33)) != null) {
            int damage = getCostFor(25) * 3;
            switch (type) {
                case 27:
                    {
                        // The force doubles from 4608 to 9216 while the hero is in state 57.
                        // Damage is three times cost 25 for every type.
                        int force = 4608;
                        if (((Sprite) Game.hero).state == 57) {
                            force = 9216;
                        }
                        receiveHit(attacker, damage, force);
                        break;
                    }
                case 30:
                    {
                        int force = 4608;
                        if (((Sprite) Game.hero).state == 57) {
                            force = 9216;
                        }
                        takeHit(attacker, damage, force);
                        return;
                    }
                case 31:
                    {
                        int force = 4608;
                        if (((Sprite) Game.hero).state == 57) {
                            force = 9216;
                        }
                        sufferHit(attacker, damage, force);
                        return;
                    }
                default:
                    break;
            }
        }
    }

    private void checkHeroAttack() {
        if (linked != null) {
            return;
        }
        // Only hero states 28 and 22 can hit. State 22 uses cost 27 instead of 28, and each type
        // then checks its own guard before taking the hit.
        if (((Sprite) Game.hero).state != 28 && ((Sprite) Game.hero).state != 22) {
            return;
        }
        Sprite attacker;
        if ((attacker = findAttacker(0)) != null) {
            int damage = getCostFor(28);
            if (((Sprite) Game.hero).state == 22) {
                damage = getCostFor(27);
            }
            switch (type) {
                case 27:
                    if (canReceiveHit()) {
                        receiveHit(attacker, damage, 4608);
                    }
                    break;
                case 30:
                    if (canTakeHit()) {
                        takeHit(attacker, damage, 4608);
                        return;
                    }
                    break;
                case 31:
                    if (canSufferHit()) {
                        sufferHit(attacker, damage, 4608);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private int grabScore() {
        // Worth 1000 only while the hero is in state 29 grabbing this sprite with nonzero
        // progress.
        if (((Sprite) Game.hero).state == 29 && Game.hero.grabTarget == this && Game.hero.grabProgress(0) != 0) {
            Game.markChanged(4, 4, 5);
            return 1000;
        }
        return 0;
    }

    private boolean hitByThrow() {
        if (((Sprite) Game.hero).state == 30 && Game.hero.grabTarget == this) {
            readDirectionTable(0);
            // An empty hero attack box never counts as a throw hit.
            if (!Game.isEmpty(Game.hero.attackBox) && Game.arraysEqual(collisionBox, Game.hero.attackBox)) {
                emitEffect(1);
                return true;
            }
        }
        return false;
    }

    private void showBubble(int anim) {
        // Created lazily at the draw position current at that moment and reused afterwards, until
        // state 30 drops it so the next call builds a new one.
        if (bubble == null) {
            bubble = new SpriteEffect(Game.animations[24], drawX, drawY);
        }
        bubble.play(anim, -1);
    }

    public final boolean isInRange() {
        Sprite hero;
        // Both bounds are strict and the vertical window is half the horizontal one.
        if (MathUtil.abs((hero = Game.hero).x - x) < 10240 && MathUtil.abs(hero.y - y) < 5120) {
            return true;
        }
        return false;
    }

    public final boolean canAttackHero() {
        Sprite hero = Game.hero;
        return Game.arraysEqual(hitBox, hero.altPathBuffer);
    }

    public final boolean isInFinalState() {
        if (type == 31 && state == 16 || type == 30 && state == 23 || type == 27 && state == 19) {
            return true;
        }
        return false;
    }

    public final boolean canReachHero() {
        Sprite hero = Game.hero;
        readDirectionTable(0);
        return Game.arraysEqual(collisionBox, hero.altPathBuffer);
    }

    public final boolean isResting() {
        if (type == 31 && state == 3 || type == 30 && state == 3 || type == 27 && state == 3
                || type == 26 && (state == 1 || state == 3 || state == 2)) {
            return true;
        }
        return false;
    }

    private boolean isInMenuMode() {
        if (mode == 3) {
            return true;
        }
        return false;
    }

    private boolean isBuildingTrap() {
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

    private boolean isMinerMode() {
        if (attributes[24] == 6) {
            return true;
        }
        return false;
    }

    private boolean isSniping() {
        if (((Sprite) Game.hero).state == 15) {
            return false;
        }
        int angle = Game.angle(this, enemy);
        int dir = facingAngle();
        // A facing within the first group of ranges allows up to 90 degrees to the enemy; the
        // second group allows only 45. Hero state 15 always prevents sniping.
        if (angle <= 90 && (dir >= GameConfig.orientLeft && dir <= GameConfig.orientCW || dir >= GameConfig.orientBottom && dir <= GameConfig.orientTop || dir >= GameConfig.orientNone && dir <= GameConfig.orientRight)) {
            return true;
        }
        if (angle <= 45 && (dir >= GameConfig.orientRight && dir <= GameConfig.orientLeft || dir >= GameConfig.orientCW && dir <= GameConfig.orientBottom)) {
            return true;
        }
        return false;
    }

    private void sendToController(int value) {
        Controller con;
        if ((con = getTypeData()) == null) {
            return;
        }
        con.setValue(value);
    }

    public final boolean isIdleReady() {
        if (attributes[10] == 1 && attributes[3] > 0) {
            return true;
        }
        return false;
    }

    public final boolean isShieldReady() {
        if (isIdleReady() && linked == null && isIdle()) {
            return true;
        }
        return false;
    }

    public final boolean isIdle() {
        if (isStopped()) {
            return false;
        }
        if (isAttacking()) {
            return false;
        }
        if (isBuildingTrap()) {
            return false;
        }
        // Any state outside this list counts as idle, provided the sprite is not stopped,
        // attacking or building a trap.
        if (state != 20 && state != 0 && state != 21 && state != 10 && state != 22 && state != 23 && state != 24 && state != 25 && state != 2 && state != 3
                && state != 4 && state != 5 && state != 26 && state != 11 && state != 12 && state != 13) {
            return true;
        }
        return false;
    }

    private boolean canTakeHit() {
        if (!isTurretMode() && !isMinerMode()) {
            // Turret and miner modes never take this hit, and neither do states 8, 9, 14 and 16 to
            // 19.
            if (state != 8 && state != 9 && state != 14 && state != 16 && state != 17 && state != 18 && state != 19) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Damage goes to attributes[3] while isIdleReady holds, otherwise to attributes[1]. Once
     * attributes[3] reaches zero or below, later hits fall through to attributes[1].
     */
    private void takeHit(Sprite attacker, int damage, int force) {
        if (isIdleReady()) {
            attributes[3] -= damage;
        } else {
            attributes[1] -= damage;
        }
        // A linked sprite switches to state 19 with no knockback.
        if (linked != null) {
            changeState(19);
            return;
        }
        boolean facingLeft = attacker.isFacingLeft();
        if (attacker.type == 7) {
            // For attacker type 7 the push follows relative position instead of the attacker's
            // facing.
            facingLeft = x < attacker.x;
        }
        // Knock back away from the attacker
        if (facingLeft) {
            setFacing(false);
            this.velX = -force;
        } else {
            setFacing(true);
            this.velX = force;
        }
        changeState(26);
    }

    private void melee() {
        // An empty attackBox after reading table 2 means this frame has no active strike.
        readDirectionTable(2);
        if (Game.isEmpty(attackBox)) {
            return;
        }
        if (state == 27) {
            int facing = facingAngle();
            // State 27 pauses the game and hands the strike to a spawned effect instead of hitting
            // directly.
            Game.setPaused(true);
            Game.spawnEffect(21, facing, attackBox[0], attackBox[1], delay, x, y, false, 0);
            return;
        }
        if (attributes[10] == 2) {
            formation(59, enemy.x, enemy.y + MathUtil.idxToCoord(enemy.heightOffset));
            return;
        }
        if (Game.arraysEqual(attackBox, enemy.collisionBox)) {
            // Needs the attack box to match the enemy's collision box. States 10 and 17 use
            // reaction 13, and all others use 12.
            if (state == 10 || state == 17) {
                attack(enemy, getCostFor(20), 13, 20);
                return;
            }
            attack(enemy, getCostFor(20), 12, 20);
        }
    }

    public final void attachToPoint() {
        if (isIdleReady()) {
            Game.setMusic(4);
            changeState(21);
        }
    }

    // Stores the start, apex and end points of an arc towards the enemy
    private void planJump(int action) {
        attributes[13] = 0;
        if (action == 11) {
            attributes[14] = Game.toScreenX(x);
            attributes[15] = Game.toScreenY(y);
            attributes[16] = Game.toScreenX((enemy.x + x) / 2);
            attributes[17] = Game.toScreenY(y <= enemy.y ? y : enemy.y) - 90;
            int offset = x <= enemy.x ? -20 : 20;
            attributes[18] = Game.toScreenX(enemy.x) + offset;
            attributes[19] = Game.toScreenY(enemy.y) + enemy.heightOffset;
            return;
        }
        attributes[14] = MathUtil.coordToIdx(x);
        attributes[15] = MathUtil.coordToIdx(y);
        attributes[16] = MathUtil.coordToIdx((enemy.x + x) / 2);
        attributes[17] = MathUtil.coordToIdx(y <= enemy.y ? y : enemy.y) - 90;
        int offset = x <= enemy.x ? -20 : 20;
        attributes[18] = MathUtil.coordToIdx(enemy.x) + offset;
        attributes[19] = MathUtil.coordToIdx(enemy.y);
    }

    /**
     * Later checks override earlier ones, so states 17 and 3 set the speed to 512 and 256 even
     * when isIdleReady holds.
     */
    private int moveSpeed() {
        int speed = 1024;
        if (isIdleReady()) {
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
        int px = MathUtil.coordToIdx(other.x);
        int py = MathUtil.coordToIdx(other.y);
        int tileX = px / 20;
        int tileY = py / 20;
        int offX = px % 20;
        int offY = py % 20;
        int dx;
        // The direction is +1 when this sprite is right of the other or level with it, so the
        // search starts on this sprite's side.
        int dir = (dx = x - other.x) < 0 ? -1 : 1;
        int column;
        if (Game.isOutside(column = tileX + distance * dir, tileY)) {
            pos[0] = x;
            pos[1] = y;
            return pos;
        }
        // Steps back towards the other sprite while isWalkable accepts the tile and stops at the
        // first column it rejects; reaching the map edge first leaves the sprite where it is.
        for (; isWalkable(Game.tileAt(column, tileY)); column += dir * -1) {
            if (Game.isOutside(column, tileY)) {
                pos[0] = x;
                pos[1] = y;
                return pos;
            }
        }
        pos[0] = MathUtil.idxToCoord(column * 20 + offX);
        pos[1] = MathUtil.idxToCoord(tileY * 20 + offY);
        clampToMap(pos);
        snapToGrid(pos);
        return pos;
    }

    /**
     * Cases 1, 6, 7 and 28 in turret or miner mode, and case 27, call linked.setAnimation, so
     * linked must be set before entering them.
     */
    private void changeState(int newState) {
        switch (newState) {
            case 1:
                if (isTurretMode()) {
                    setAnimation(27, -1);
                    linked.setAnimation(7, -1);
                    break;
                }
                setAnimation(0, -1);
                break;
            case 2:
                stopEffects();
                setAnimation(0, -1);
                break;
            case 3:
                attributes[4] = 100;
                attributes[28] = 0;
                attributes[29] = 16;
                setAnimation(25, -1);
                break;
            case 4:
                stopEffects();
                attributes[4] = 40;
                setAnimation(0, -1);
                break;
            case 5:
                attributes[1] = 0;
                setAnimation(26, 1);
                Game.playSound(34);
                break;
            case 6:
            case 7:
            case 28:
                if (!isTurretMode() && !isMinerMode()) {
                    if (isIdleReady()) {
                        setAnimation(2, -1);
                        break;
                    }
                    setAnimation(1, -1);
                    break;
                }
                setAnimation(28, -1);
                linked.setAnimation(8, -1);
                break;
            case 8:
                setAnimation(20, 1);
                break;
            case 9:
                setAnimation(21, 1);
                planJump(newState);
                break;
            case 10:
                setAnimation(22, 1);
                Game.playSound(42);
                break;
            case 11:
                setAnimation(44, 1);
                planJump(newState);
                Game.playSound(42);
                break;
            case 12:
                setAnimation(29, -1);
                break;
            case 13:
                setAnimation(58, 1);
                attributes[1] = 0;
                Game.playSound(35);
                hideOverlay();
                break;
            case 14:
                setAnimation(3, 1);
                Game.playSound(42);
                break;
            case 15:
                setAnimation(4, 1);
                break;
            case 16:
                setAnimation(5, 1);
                prepareAction();
                break;
            case 17:
                setAnimation(6, -1);
                break;
            case 18:
                setAnimation(7, 1);
                break;
            case 19:
                emitEffect(0);
                setAnimation(MathUtil.rangeRandomInt(9, 12), 1);
                Game.playSound(36);
                break;
            case 20:
                // Entering state 20 scores 50, counts the kill and zeroes attributes[1], so the
                // same score is not also passed through awardKill.
                Game.score += 50;
                Game.counts[0]++;
                shadow = null;
                if (linked == null) {
                    if (state == 17) {
                        setAnimation(17, 1);
                    } else {
                        setAnimation(16, 1);
                    }
                } else {
                    setAnimation(18, 1);
                }
                attributes[1] = 0;
                Game.playSound(35);
                hideOverlay();
                break;
            case 21:
                setAnimation(12, 1);
                faceTowards(enemy.x, enemy.y);
                break;
            case 22:
                setAnimation(13, 1);
                break;
            case 23:
                setAnimation(14, 1);
                prepareAction();
                break;
            case 24:
                setAnimation(24, 1);
                break;
            case 25:
                setAnimation(15, 1);
                break;
            case 26:
                setAnimation(13, 1);
                Game.playSound(36);
                break;
            case 27:
                setAnimation(29, 1);
                linked.setAnimation(9, 1);
                break;
            case 29:
                setAnimation(31, -1);
                // States 29 and 30 reload attributes 20 and 11 from their stored values in 21 and
                // 12.
                attributes[20] = attributes[21];
                showBubble(20);
                break;
            case 30:
                {
                    setAnimation(32, -1);
                    attributes[11] = attributes[12];
                    bubble = null;
                    Game.spawnSprite(x, hitBox[1], 24, 21);
                    break;
                }
            case 31:
                setAnimation(32, -1);
                showBubble(22);
                break;
            default:
                break;
        }
        // The state is assigned only after the switch, so each case still sees the previous state;
        // case 20 relies on this to choose the animation for a sprite that was in state 17.
        state = newState;
    }
}
