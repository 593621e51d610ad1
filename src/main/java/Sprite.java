class Sprite {
    int state;
    int facing;
    int type;
    int posX;
    int posY;
    int heightOffset;
    private int drawX;
    private int drawY;
    int velX;
    int velY;
    int accel;
    int pendingDy;
    int speed;
    int delay;
    int mode;
    int flags;
    int[] attributes;
    int[] hitBox = new int[4];
    int[] altPathBuffer = new int[4];
    int[] collisionBox = new int[4];
    public static Vec2[] entities = new Vec2[1000];
    public static int entityCount = 0;
    int[] boundsBuf = new int[4];
    private static int[] scratch = new int[4];
    private int timer;
    int animFrame;
    SpriteEffect animation;
    SpriteEffect animation2;
    SpriteEffect effect;
    private SpriteEffect bubble;
    private SpriteEffect shadow;
    SpriteEffect cachedAnim;
    MenuEntry animator;
    int groupId;
    Options actionSet;
    Sprite owner;
    Sprite attacker;
    Sprite target;
    Sprite linkedActor;
    int[] waypoints;
    int pendingAction = -1;
    private Vec2 brain;
    private Sprite enemy;
    static int idCounter = 0;
    public Vec2 path;
    private static int counter = 0;
    private static short[] indexQueue = new short[500];
    private static int[] sharedBuf = new int[4];
    private static boolean paused;
    private static int[] dragRect = new int[4];
    private static boolean paused2;
    private int[][] cellRefs = null;
    public static int globalTick;
    private static boolean paused3 = false;
    int[] angleTable;
    private static int baseSpeed = 4;
    private Vec2 pathNode;
    private static int[][] frameData;
    private static int[] flagBuffer = new int[20];
    private static boolean pendingRefresh;
    private static int[] lookupTable;

    /**
     * Bit 0 is mirrored onto the animation, which must be non-null here; -2 is ~1, so only bit 0
     * is cleared.
     */
    final void setSelected(boolean selected) {
        if (selected) {
            this.flags |= 1;
            animation.flags |= 1;
        } else {
            this.flags &= -2;
            animation.flags &= -2;
        }
    }

    /**
     * Re-applies bit 0 to the animation after it has been set or replaced. Unlike setSelected,
     * this tolerates a null animation.
     */
    final void refreshSelected() {
        if (animation == null) {
            return;
        }
        if ((this.flags & 1) != 0) {
            animation.flags |= 1;
        } else {
            if ((this.flags & 1) == 0) {
                animation.flags &= -2;
            }
        }
    }

    final boolean isSelected() {
        if ((this.flags & 1) != 0) {
            return true;
        }
        return false;
    }

    final void addFlags(int i) {
        this.flags |= i;
    }

    final void removeFlags(int i) {
        this.flags &= ~i;
    }

    final boolean hasFlags(int i) {
        if ((this.flags & i) != 0) {
            return true;
        }
        return false;
    }

    final void setTarget(int i, int i2) {
        // With no pending action, a request for the animation id already playing first plays -1
        // and then the same id again.
        if (this.pendingAction == -1 &&
                i2 != -1 && i == getPathNode()) {
            animation.play(-1, 1);
        }
        animation.play(i, i2);
        this.pendingAction = i2;
    }

    /**
     * Returns -1 when there is no animation or controller, so callers comparing against real ids
     * never match.
     */
    final int getPathNode() {
        if (this.animation == null || this.animation.getController() == null) {
            return -1;
        }
        return this.animation.getAnimationId();
    }

    /**
     * Returns -1 without an animation or controller, matching getPathNode.
     */
    final int getPathX() {
        if (this.animation == null || this.animation.getController() == null) {
            return -1;
        }
        return this.animation.getFrame();
    }

    /**
     * Returns 0 without an animation or controller, so loops over the length do not run.
     */
    final int getPathLength() {
        if (this.animation == null || this.animation.getController() == null) {
            return 0;
        }
        return this.animation.getFrameCount();
    }

    /**
     * Clamps the frame to the last index. For example, frame 5 with length 5 gives 4. With no
     * controller it gives -1, because -1 is not >= 0.
     */
    final int getPathStep() {
        int tx;
        if ((tx = getPathX()) >= getPathLength()) {
            return getPathLength() - 1;
        }
        return tx;
    }

    /**
     * A positive length means the animation and its controller exist. getTypeData then returns
     * that controller, so ctrl is only null when the loop does not run.
     */
    private int sumPathCosts() {
        int total = 0;
        int node = getPathNode();
        int len = getPathLength();
        Controller ctrl = getTypeData();
        for (int step = 0; step < len; step++) {
            total += ctrl.frameDuration(node, step);
        }
        return total;
    }

    private void clearPath() {
        if (this.animation == null) {
            return;
        }
        this.animation.setSpeed(-1);
    }

    /**
     * Zero, negative values and exactly 100 leave the current speed untouched.
     */
    private void setPathSpeed(int spd) {
        if (this.animation == null) {
            return;
        }
        if (spd > 0 && spd != 100) {
            this.animation.setSpeed(spd);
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
    final Controller getTypeData() {
        Controller data = null;
        if (this.animation != null) {
            data = this.animation.getController();
        } else if (World.typeControllerIndex[this.type] >= 0) {
            data = World.controllers[World.typeControllerIndex[this.type]];
        }
        return data;
    }

    /**
     * Returns true on every tick an action set exists, including the tick it finishes and is
     * dropped.
     */
    private boolean tickEffect() {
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
        int targetType;
        // Type 1 keeps its target id in attributes[8]. Types 22, 27, 30 and 31 keep it in
        // attributes[0], and every other type never matches.
        switch (this.type) {
            case 1: {
                targetType = this.attributes[8];
                break;
            }
            case 22: {
                targetType = this.attributes[0];
                break;
            }
            case 27: {
                targetType = this.attributes[0];
                break;
            }
            case 30: {
                targetType = this.attributes[0];
                break;
            }
            case 31: {
                targetType = this.attributes[0];
                break;
            }
            default: {
                targetType = -1;
                break;
            }
        }
        if (World.activeTarget != null && World.activeTarget.isActive() &&
                targetType == World.activeTarget.targetId) {
            return true;
        }
        return false;
    }

    private boolean tryPathTo(int mask) {
        boolean result = false;
        // Masks 0 and 1 report not blocked when their box is empty, while mask 4 always tests. Any
        // other mask returns false.
        switch (mask) {
            case 0: {
                this.updateBounds(0);
                if (!World.isEmptyRect(this.collisionBox)) {
                    result = World.isAreaBlocked(this.collisionBox, World.collisionMap);
                }
                break;
            }
            case 1: {
                this.updateBounds(1);
                if (!World.isEmptyRect(this.altPathBuffer)) {
                    result = World.isAreaBlocked(this.altPathBuffer, World.collisionMap);
                }
                break;
            }
            case 4: {
                this.updateBounds(4);
                result = World.isAreaBlocked(this.hitBox, World.collisionMap);
                break;
            }
        }
        return result;
    }

    private boolean tryDirectPath(int maxDist) {
        updateBounds(4);
        boolean found;
        found = World.isAreaTouching(this.hitBox, World.collisionMap);
        return found;
    }

    private Sprite findTargetUnit(int unitType) {
        Sprite found = null;
        int[] buf;
        // While the player is in state 22, types 30 and 31 search with the alternate box instead
        // of the collision box.
        if (unitType == 0 && ((Sprite) World.player).state == 22 &&
                (this.type == 31 || this.type == 30)) {
            updateBounds(1);
            if (World.isEmptyRect(this.altPathBuffer)) {
                return null;
            }
            buf = this.altPathBuffer;
        } else {
            updateBounds(0);
            if (World.isEmptyRect(this.collisionBox)) {
                return null;
            }
            buf = this.collisionBox;
        }
        // Returns the first overlapping unit of the other group in array order, not the nearest.
        for (int i = 0; i < World.unitCount; i++) {
            Sprite unit = World.units[i];
            if (this.groupId != unit.groupId &&
                    unitType == unit.type) {
                unit.updateBounds(2);
                if (!World.isEmptyRect(unit.boundsBuf) &&
                        World.rectsOverlap(buf, unit.boundsBuf)) {
                    found = unit;
                    break;
                }
            }
        }
        return found;
    }

    private boolean hasNearbyEnemy() {
        Sprite self = this;
        Sprite enemy = null;
        self.updateBounds(0);
        if (!World.isEmptyRect(self.collisionBox)) {
            for (int i = 0; i < World.unitCount; i++) {
                Sprite other = World.units[i];
                if (self.groupId != other.groupId) {
                    other.updateBounds(2);
                    if (!World.isEmptyRect(other.boundsBuf) &&
                            World.rectsOverlap(self.collisionBox, other.boundsBuf)) {
                        enemy = other;
                        break;
                    }
                }
            }
        }
        if (enemy != null) {
            return true;
        }
        return false;
    }

    private boolean hasAttackerNear() {
        this.updateBounds(0);
        if (World.isEmptyRect(this.collisionBox)) {
            return false;
        }
        // collisionBox is refreshed first because canAttackUnit and the overlap tests read it
        // directly.
        for (int i = 0; i < World.objectCount; i++) {
            Sprite attacker;
            if ((attacker = World.objects[i]) == null) {
                continue;
            }
            if (attacker.type == 2 && attacker.state == 1) {
                // The first active type-2 object with attributes[0] == 2 decides the result, and
                // later objects are never examined.
                if (attacker.attributes[0] == 2) {
                    if (this.canAttackUnit(attacker)) {
                        return true;
                    }
                    return false;
                }
                if (World.spriteOverlaps(attacker, this.collisionBox)) {
                    // This is a side effect of the check: an overlapping active type-2 object
                    // moves to state 2.
                    attacker.state = 2;
                    return true;
                }
            } else if (attacker.type == 108 &&
                    World.rectsOverlap(attacker.collisionBox, this.collisionBox)) {
                return true;
            }
        }
        return false;
    }

    final boolean isBuilder() {
        if (this.type != 31 && this.type != 27) {
            return false;
        }
        return true;
    }

    final boolean isHarvester() {
        if (this.type == 31) {
            if (this.state == 17 &&
                    this.getPathNode() == 25 &&
                    this.getPathLength() > this.getPathX()) {
                return true;
            }
        } else if (this.type == 27 &&
                this.state == 18 &&
                this.getPathNode() == 64) {
            return true;
        }
        return false;
    }

    private boolean consumeFlag() {
        // 0x4000 and 16384 are the same bit, so the flag is reported once and then cleared.
        if ((this.flags & 0x4000) != 0) {
            this.removeFlags(16384);
            return true;
        }
        return false;
    }

    private boolean canAttackUnit(Sprite target) {
        int tx = target.posX;
        int ty = target.posY;
        // A target at exactly (0, 0) is treated as having no position.
        if (tx == 0 && ty == 0) {
            return false;
        }
        // Corners of this sprite's collision box
        int[] cornerX = World.scratchX;
        int[] cornerY = World.scratchY;
        cornerX[0] = this.collisionBox[0];
        cornerX[1] = this.collisionBox[0];
        cornerX[2] = this.collisionBox[2];
        cornerX[3] = this.collisionBox[2];
        cornerY[0] = this.collisionBox[1];
        cornerY[1] = this.collisionBox[3];
        cornerY[2] = this.collisionBox[1];
        cornerY[3] = this.collisionBox[3];
        // The shift divides by 256, so each offset is 7680 times the cosine or sine over 256.
        int offX = FixedMath.cos(World.player.angle) * 7680 >> 8;
        int offY = FixedMath.sin(World.player.angle) * 7680 >> 8;
        for (int i = 0; i < 4; i++) {
            int ang = World.player.angle;
            int dx = cornerX[i] - (tx - offX);
            int dy = cornerY[i] - (ty - offY);
            int dir = FixedMath.angleTo(dx, dy);
            // The window is centered on the corner's direction and is baseOffset wide.
            int rangeLo = dir - Config.baseOffset / 2;
            int rangeHi = dir + Config.baseOffset / 2;
            // When the window runs past a full turn, the player angle is lifted by 360 degrees so
            // that it can still fall inside.
            if (rangeHi > Angles.deg360) {
                ang += Angles.deg360;
            }
            int dist;
            // The distance beyond 7680 must lie between 0 and 102400 inclusive.
            if (ang < rangeLo || ang > rangeHi || (dist = World.distance(dx, dy) - 7680) < 0 || dist > 102400) continue;
            attack(this, getCostFor(target.attributes[0]), 1, target.attributes[0]);
            return true;
        }
        // If no corner falls within the cone, the two cone edges from the target are tested as
        // segments against the box.
        int w2 = this.collisionBox[2] - this.collisionBox[0];
        int aw = this.collisionBox[3] - this.collisionBox[1];
        int leftAng = World.player.angle - Config.baseOffset / 2;
        int rightAng = World.player.angle + Config.baseOffset / 2;
        cornerX[0] = tx + 7680 * FixedMath.cos(leftAng);
        cornerY[0] = ty + 7680 * FixedMath.sin(leftAng);
        cornerX[1] = tx + 7680 * FixedMath.cos(rightAng);
        cornerY[1] = ty + 7680 * FixedMath.sin(rightAng);
        if (World.segmentIntersectsRect(tx, ty, cornerX[0], cornerY[0],
                this.collisionBox[0], this.collisionBox[1], w2, aw) ||
                World.segmentIntersectsRect(tx, ty, cornerX[1], cornerY[1],
                        this.collisionBox[0], this.collisionBox[1], w2, aw)) {
            attack(this, getCostFor(target.attributes[0]), 1, target.attributes[0]);
            return true;
        }
        return false;
    }

    final boolean linkTo(int linkId, boolean copyPos) {
        boolean found = false;
        Sprite linked;
        // Only positive ids are looked up. With copyPos, the linked sprite takes this sprite's
        // position.
        if (linkId > 0 && (linked = World.findSprite(linkId)) != null) {
            found = true;
            linked.updateFlags();
            if (copyPos) {
                linked.posX = this.posX;
                linked.posY = this.posY;
            }
        }
        return found;
    }

    public final void resetPending() {
        this.velX = 0;
        this.velY = 0;
        this.accel = 0;
        this.pendingDy = 0;
    }

    final void applyMotion() {
        // Integer division truncates toward zero. For example, accel 5 with divisor 4 adds 1 to
        // velX. Each applied step also shrinks the position change.
        if (World.fineSteps) {
            this.velX += this.accel / World.stepDivisor;
            this.velY += this.pendingDy / World.stepDivisor;
            this.posX += this.velX / World.stepDivisor;
            this.posY += this.velY / World.stepDivisor;
        } else {
            this.velX += this.accel;
            this.velY += this.pendingDy;
            this.posX += this.velX;
            this.posY += this.velY;
        }
        // Accelerations are consumed each call, while velocities persist.
        this.accel = 0;
        this.pendingDy = 0;
    }

    private boolean tryStep() {
        int ox = this.posX;
        int oy = this.posY;
        this.applyMotion();
        this.refresh(true);
        boolean blockL = false;
        boolean blockR = false;
        // Only the side matching the sign of velX is checked, and vertical motion is never tested
        // here.
        if (this.velX < 0 && this.isBlocked(this.waypoints[12])) {
            blockL = true;
        }
        if (this.velX > 0 && this.isBlocked(this.waypoints[13])) {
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
        if (World.fineSteps) {
            // The delta is divided twice and px once. For example, dx 16, px 8 and divisor 4 give
            // nx 12, and posX grows by 3.
            int nx = px + dx / World.stepDivisor;
            int ny = py + dy / World.stepDivisor;
            this.posX += nx / World.stepDivisor;
            this.posY += ny / World.stepDivisor;
        } else {
            int nx = px + dx;
            int ny = py + dy;
            this.posX += nx;
            this.posY += ny;
        }
    }

}
