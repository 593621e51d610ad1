import javax.microedition.lcdui.Graphics;

class Sprite {
    int state;
    int speed;
    int type;
    int posX;
    int posY;
    private int timer;
    int velX;
    int drawX;
    int drawY;
    int flags;
    int[] attributes;
    int[] hitBox = new int[4];
    int[] altPathBuffer = new int[4];
    int[] collisionBox = new int[4];
    int[] boundsBuf = new int[4];
    private static int[] scratch = new int[4];
    private int mode;
    int delay;
    SpriteEffect animation;
    MenuEntry animator;
    int groupId;
    Sprite attacker;
    Sprite linkedActor;
    Sprite owner;
    int pendingAction = -1;
    static int idCounter = 0;
    public Vec2 path;
    private static int counter = 0;
    private static short[] queue = new short[500];
    private static int[] sharedBuf = new int[4];
    private static boolean paused;
    private static int[] dragRect = new int[4];
    private static boolean paused2;
    public static int totalCount;
    private static int baseSpeed = 4;
    private static int[][] frameData;
    private static int[] flagBuffer = new int[20];
    private static boolean fastPathEnabled;

    /**
     * Hits on the player go straight to applyHit; every other target is handled by its type, and
     * types not listed here take no effect.
     */
    final void attack(Sprite target, int weaponPower, int poisonEffect, int attackType) {
        if (target == Game.player) {
            Game.player.applyHit(this, weaponPower, poisonEffect);
            return;
        }

        if (target.type == 30) {
            target.alignTo(Game.player);

            if (attackType == 2) {
                target.applyHit(Game.player, weaponPower, 3584);
                return;
            } else if (attackType == 12) {
                target.applyHit(this, 9999, 3584);
                return;
            }

            if (poisonEffect == 2) {
                return;
            }

            int adjustedPower = weaponPower;
            Sprite spiker = target;

            // The first hit while status 6 is set triggers a counterattack instead of damage.
            // attributes[5] becomes 1, so this happens only once.
            if (spiker.hasStatus6() && spiker.attributes[5] == 0) {
                spiker.launchAttack(true);
                spiker.attributes[5] = 1;
                return;
            }

            // While armored, damage is taken from attributes[3] instead of attributes[1], and no
            // flinch or combo follows.
            if (spiker.hasArmor()) {
                // Armor takes the damage
                spiker.attributes[3] -= adjustedPower;
                spiker.attributes[35] = 1;
            } else {
                if (spiker.state == 16) {
                    // Integer division, so a power of 23 becomes 4 and anything below 5 becomes 0.
                    adjustedPower /= 5;
                }

                spiker.attributes[1] -= adjustedPower;
                spiker.attributes[5] = 1;
            }

            if (spiker.isAvailable() && spiker.attributes[1] > 0 && !spiker.hasArmor()) {
                // Count hits landing within 8 frames of the previous one
                if (MathUtil.frameCount - spiker.attributes[23] <= 8) {
                    spiker.attributes[22]++;
                } else {
                    spiker.attributes[22] = 0;
                }

                spiker.attributes[23] = MathUtil.frameCount;
                if (spiker.linkedActor == null) {
                    // Effect 13 forces the stagger state at once, but only when nothing is linked.
                    if (poisonEffect == 13) {
                        spiker.setStateIndex(22);
                        spiker.attributes[22] = 0;
                        return;
                    }

                    if (spiker.attributes[22] == 4) {
                        spiker.setStateIndex(22);
                        spiker.attributes[22] = 0;
                        return;
                    }
                }

                if (poisonEffect == 15) {
                    spiker.performAction(2);
                }
                spiker.setStateIndex(19);
                if (spiker.linkedActor == null) {
                    // Knockback of 768 is pushed against the facing direction.
                    spiker.velX = spiker.isMirrored() ? 768 : -768;
                }
            }
        } else if (target.type == 31) {
            if (!target.isDisabled()) {
                target.alignTo(Game.player);
            }

            if (attackType == 2) {
                target.bumpInto(Game.player, weaponPower, 3584);
                return;
            } else if (attackType == 12) {
                target.bumpInto(this, 9999, 3584);
                return;
            }

            if (poisonEffect == 2) {
                return;
            }

            Sprite flame = target;
            // An aggressive target hit with effect 5 is only marked as hit and takes no damage.
            if (flame.isAggressive() && poisonEffect == 5) {
                flame.attributes[4] = 1;
                return;
            }

            int adjustedPower = weaponPower;
            flame.attributes[1] -= adjustedPower;
            flame.attributes[4] = 1;
            if (flame.isNotDisabled() && flame.attributes[1] > 0) {
                // Count hits landing within 8 frames of the previous one
                if (MathUtil.frameCount - flame.attributes[16] <= 8) {
                    flame.attributes[15]++;
                } else {
                    flame.attributes[15] = 0;
                }

                flame.attributes[16] = MathUtil.frameCount;
                if (flame.linkedActor == null) {
                    if (poisonEffect == 13) {
                        flame.transitionTo(15);
                        flame.attributes[15] = 0;
                        return;
                    }

                    if (flame.attributes[15] == 4) {
                        flame.transitionTo(15);
                        flame.attributes[15] = 0;
                        return;
                    }
                }

                if (poisonEffect == 15) {
                    flame.performAction(2);
                }

                // Aggressive targets take damage but are not knocked into state 13 or pushed back.
                if (!flame.isAggressive()) {
                    flame.transitionTo(13);
                    if (flame.linkedActor == null) {
                        flame.velX = flame.isMirrored() ? 768 : -768;
                    }
                }
            }
        } else if (target.type == 26) {
            target.alignTo(Game.player);
            int adjustedPower = weaponPower;
            target.attributes[1] -= adjustedPower;
            if (target.attributes[1] > 0) {
                target.enterState(10);
                target.velX = target.isMirrored() ? 768 : -768;
            }

        } else if (target.type == 27) {
            target.alignTo(Game.player);
            if (attackType == 2) {
                target.bounceOff(Game.player, weaponPower, 3584);
                return;
            } else if (attackType == 12) {
                target.bounceOff(this, 9999, 3584);
                return;
            }

            int adjustedPower = weaponPower;
            Sprite cloak = target;
            // State 12 takes no damage, but the hit flag is still set and the combo still counts.
            if (target.state == 12) {
                adjustedPower = 0;
            }

            cloak.attributes[1] -= adjustedPower;
            cloak.attributes[4] = 1;
            if (!cloak.isChasing()) {
                if (cloak.isNotCasting() && cloak.attributes[1] > 0) {
                    // Count hits landing within 8 frames of the previous one
                    if (MathUtil.frameCount - cloak.attributes[16] <= 8) {
                        cloak.attributes[15]++;
                    } else {
                        cloak.attributes[15] = 0;
                    }

                    cloak.attributes[16] = MathUtil.frameCount;
                    if (poisonEffect == 13) {
                        cloak.switchState(17);
                        cloak.attributes[15] = 0;
                    } else if (cloak.attributes[15] == 4) {
                        cloak.switchState(17);
                        cloak.attributes[15] = 0;
                    } else {
                        cloak.switchState(15);
                        cloak.velX = cloak.isMirrored() ? 768 : -768;
                    }
                }

            } else {
                // Release the held actor
                cloak.linkedActor.owner = null;
                cloak.linkedActor.velX = cloak.velX < 0 ? -2560 : 2560;
                ((Sprite) cloak.linkedActor).state = 2;
                cloak.linkedActor = null;
                cloak.switchState(26);
            }
        } else if (target.type == 22) {
            Sprite ding = target;
            // fastPathEnabled is static and never cleared here. Once set, later hits on any type
            // 22 sprite do nothing.
            if (!fastPathEnabled) {
                ding.attributes[2] -= weaponPower;
                Game.playSound(9);
                if (ding.attributes[2] > 0) {
                    fastPathEnabled = true;
                    // Back up all frames, then make every frame a copy of frame 2
                    Controller typeData = ding.getTypeData();
                    int frameCount = typeData.frameCount;
                    frameData = new int[typeData.frameCount][];

                    for (int i = 0; i < frameCount; ++i) {
                        int length = typeData.frames[i].length;
                        frameData[i] = new int[length];
                        System.arraycopy(typeData.frames[i], 0, frameData[i], 0, length);
                    }

                    typeData = ding.getTypeData();
                    frameCount = typeData.frameCount;
                    int[] source = typeData.frames[2];
                    int length = source.length;

                    for (int i = 0; i < frameCount; ++i) {
                        typeData.frames[i] = new int[length];
                        System.arraycopy(source, 0, typeData.frames[i], 0, length);
                    }
                }

                if (Game.phaseChangeEnabled()) {
                    // With attributes[3] = 200, the first phase triggers at 140 or below (70%) and
                    // the second at 40 or below (20%).
                    if (ding.isIdleMode() && ding.attributes[2] <= ding.attributes[3] * 70 / 100) {
                        ding.startAction(18);
                        return;
                    }

                    if (ding.isAltMode() && ding.attributes[2] <= ding.attributes[3] * 20 / 100) {
                        ding.startAction(18);
                        return;
                    }
                }
            }
        }
    }

    private void engageNearby(int poisonEffect, int actionId, boolean onlyPlayer) {
        // Path node 64 never engages.
        if (getPathNode() == 64) return;
        updateBounds(0);
        // A box with equal left and right edges has no active area, so nothing is tested.
        if (this.collisionBox[0] != this.collisionBox[2]) {
            for (int i = 0; i < Game.actorCount; ++i) {
                // Actors of the same group and type 22 are skipped, as are type 0 actors unless
                // onlyPlayer is set. Path nodes 60 and 49 only reach type 0. Dead actors are
                // skipped as well.
                if (this.groupId != Game.actors[i].groupId && (onlyPlayer || Game.actors[i].type != 0) && Game.actors[i].type != 22 && (this.getPathNode() != 60 && this.getPathNode() != 49 || Game.actors[i].type == 0) && (!isDead(Game.actors[i]))) {
                    if (actionId == 1) {
                        Game.actors[i].updateBounds(1);
                        if (Game.intersects(this.collisionBox, Game.actors[i].altPathBuffer)) {
                            // The fourth argument is always 12, so types 30, 31 and 27 take the
                            // 9999 damage branch of attack.
                            this.attack(Game.actors[i], poisonEffect, actionId, 12);
                        }
                    } else {
                        Game.actors[i].updateBounds(0);
                        if (Game.intersects(this.collisionBox, Game.actors[i].collisionBox)) {
                            this.attack(Game.actors[i], poisonEffect, actionId, 12);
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
    public final int advancePath(int step, int travelTime) {
        if (this.path == null) {
            return 2;
        } else {
            int deltaX = this.path.fixedX;
            int deltaY = this.path.fixedY;
            if (this.stepToward(deltaX, deltaY, step)) {
                Vec2 start = this.path;
                // drawFrame counts down by travelTime on each call that gets a true result from
                // stepToward. The next node is taken only once it reaches 0 or below.
                start.drawFrame -= travelTime;
                if (start.drawFrame > 0) {
                    return 1;
                }

                this.path.syncFrame();
                this.path = findEntry(this.path.prevIndex);
            }

            return this.path == null ? 2 : 0;
        }
    }

    private boolean isPathFull() {
        Sprite self = this;
        int total;
        Vec2 node;
        int length;
        if (self.path == null) {
            length = 0;
        } else {
            total = 0;

            // Only nodes after the head are counted, so "full" means at least 21 nodes. No path is
            // never full.
            for (node = self.path; node.next != null; ++total) {
                node = node.next;
            }

            length = total;
        }

        return length >= 20;
    }

    private void clearPath2() {
        if (this.path != null && this.path.next != null) {
            this.path.next.clearChain();
        }

        this.path = null;
    }

    private static void appendPathNode(Vec2 p2, int nx, int ny) {
        Vec2 n = new Vec2(nx, ny);

        Vec2 cur;
        // p2 must be non-null; the new node is linked after the last one.
        for (cur = p2; cur.next != null; cur = cur.next) {
        }

        cur.next = n;
    }

    private static boolean isWalkableAt(int x, int y) {
        // Coordinates drop their low 8 bits before the tile lookup; for example, 4660 >> 8 = 18.
        return isWalkableType(Game.getTile(x >> 8, y >> 8));
    }

    public final void setUp(int proj, int targetX, int targetY) {
        Game.playSound(42);
        // boundsBuf must already hold the launch point, because its first two entries are read
        // below.
        Sprite p = Game.spawnSprite(this.posX, this.posY, 3, proj);
        if (proj == 36) {
            p.delay = 10;
        } else {
            p.delay = this.delay;
        }

        int x1 = this.boundsBuf[0];
        int y1 = this.boundsBuf[1];
        // The shift binds after the sum, so this is the midpoint. With x1 = 1000 and targetX =
        // 3000, arcX = 2000. The arc peak is 12800 above the higher endpoint: with 5000 and 7000,
        // arcY = 5000 - 12800 = -7800.
        int arcX = x1 + targetX >> 1;
        int arcY = y1 <= targetY ? y1 : targetY;
        arcY -= 12800;
        // Projectiles 43, 59 and 61 store screen coordinates, and their delay depends on whether
        // the shooter is below the player.
        if (proj != 43 && proj != 59 && proj != 61) {
            p.attributes[2] = 0;
            p.attributes[4] = x1;
            p.attributes[5] = y1;
            p.attributes[6] = arcX;
            p.attributes[7] = arcY;
            p.attributes[8] = targetX;
            p.attributes[9] = targetY;
        } else {
            if (this.posY > Game.player.posY) {
                p.delay = 19;
            } else {
                p.delay = 21;
            }

            p.attributes[2] = 0;
            p.attributes[4] = Game.toScreenX(x1);
            p.attributes[5] = Game.toScreenY(y1);
            p.attributes[6] = Game.toScreenX(arcX);
            p.attributes[7] = Game.toScreenY(arcY);
            p.attributes[8] = Game.toScreenX(targetX);
            p.attributes[9] = Game.toScreenY(targetY);
        }
    }

    /**
     * Returns true when a sorts after b: first by larger delay, then by larger posY, then by
     * larger posX.
     */
    private static boolean comesBefore(Sprite a, Sprite b) {
        return a.delay > b.delay || a.delay == b.delay && a.posY > b.posY || a.delay == b.delay && a.posY == b.posY && a.posX > b.posX;
    }

    static void resetSaved() {
        // The drag rectangle is cleared only if drawWithClip has started one.
        if (paused2) {
            dragRect[0] = 0;
            dragRect[1] = 0;
            dragRect[2] = 0;
            dragRect[3] = 0;
            paused2 = false;
        }
    }

    static void clearQueue() {
        for (int i = 0; i < queue.length; ++i) {
            queue[i] = 0;
        }

        counter = 0;
    }

    static void resetQueueCount() {
        counter = 0;
    }

    public static void enqueue(int index) {
        // The queue holds at most 500 entries. A 501st entry throws ArrayIndexOutOfBoundsException
        // until the count is reset.
        queue[counter++] = (short) index;
    }

    // Bubble sort of the queue into drawing order
    static void sortQueue() {
        short[] entries = queue;
        int count = counter;

        // The result is in ascending draw order. Equal sprites are never swapped, and the sort
        // stops after a pass with no swaps.
        for (int pass = 0; pass < count - 1; ++pass) {
            boolean sorted = true;

            for (int i = 0; i < count - 1 - pass; ++i) {
                short current = entries[i];
                short next = entries[i + 1];
                if (comesBefore(Game.sprites[current], Game.sprites[next])) {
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

    public static void drawUnits(int minDelay, int maxDelay, int unused) {
        for (int i = 0; i < counter; ++i) {
            Sprite sprite = Game.sprites[queue[i]];
            // Only sprites with delay in [minDelay, maxDelay) and an animation are drawn. The last
            // parameter is ignored.
            if (sprite.delay >= minDelay && sprite.delay < maxDelay && sprite.animation != null) {
                Controller data = sprite.animation.getData();
                int frame = sprite.animation.getFrameIndex();
                int offsetX = data.getOffsetX(frame, 0);
                int offsetY = data.getOffsetY(frame, 0);
                if (sprite.isMirrored()) {
                    offsetX = -offsetX;
                }

                // Flag bit 2 flips the Y offset, just as mirroring flips the X offset.
                if ((sprite.flags & 2) != 0) {
                    offsetY = -offsetY;
                }

                data.setMode(sprite.mode);
                SpriteEffect.render(0, sprite.animation.getData(), sprite.animation.getImageIndex(), MathUtil.toPixels(sprite.posX) + offsetX, MathUtil.toPixels(sprite.posY) + offsetY, sprite.flags);
            }
        }

    }

    private void drawWithClip() {
        this.updateBounds(4);
        int[] bounds = this.hitBox;
        if (paused) {
            // While paused, bounds grow into the union of all hit boxes seen so far, kept in
            // sharedBuf.
            bounds = sharedBuf = Game.unionRect(sharedBuf, this.hitBox);
        }

        // Delays from -100 to -61 add to dragRect. The first one seeds it, and later ones take the
        // union.
        if (this.delay >= -100 && this.delay < -60) {
            if (!paused2) {
                dragRect[0] = bounds[0];
                dragRect[1] = bounds[1];
                dragRect[2] = bounds[2];
                dragRect[3] = bounds[3];
                paused2 = true;
            } else {
                dragRect = Game.unionRect(dragRect, bounds);
            }
        }

        for (int i = 0; i < counter; ++i) {
            Sprite other = Game.sprites[queue[i]];
            // Flag-64 sprites that do not sort before this one are repainted, but only inside the
            // overlap, so they stay on top.
            if ((other.flags & 64) != 0 && !comesBefore(this, other)) {
                other.updateBounds(4);
                Graphics graphics = MathUtil.graphics;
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
                    graphics.setClip(left, top, width, height);
                    clipped = true;
                } else {
                    clipped = false;
                }

                if (clipped) {
                    other.computeTile();
                    other.animation.getData().setMode(other.mode);
                    other.animation.setPosition(other.drawX, other.drawY);
                    other.animation.paint();
                    // The clip is reset to the full 240x320 screen after each repaint.
                    MathUtil.setClip(MathUtil.graphics, 0, 0, 240, 320);
                }
            }
        }

    }

    private static Sprite createBuilding(int x, int y, int width, int height) {
        short[] data = new short[9];
        data[0] = 4;
        data[1] = -1;
        // Positions are converted to pixels and narrowed to short.
        data[2] = (short) MathUtil.toPixels(x);
        data[3] = (short) MathUtil.toPixels(y);
        data[4] = (short) width;
        data[5] = (short) height;
        data[6] = 0;
        data[7] = 20;
        data[8] = -1;
        return createUnit(4, data);
    }

    private void clearIfExpired(boolean force) {
        int handle = this.attributes[2];
        // Handle -1 marks the link as cleared once linkTo reports success.
        if (this.linkTo(handle, force)) {
            this.attributes[2] = -1;
        }
    }

    public final void setCellAndAct(int newX, int newY, boolean act) {
        this.posX = newX;
        this.posY = newY;
        if (act) {
            // Only the first key mask that matches is used, in this order.
            if (Game.isKeyPressed(1028)) {
                this.setTarget(32, -1);
            } else if (Game.isKeyPressed(2304)) {
                this.setTarget(31, -1);
            } else if (Game.isKeyPressed(4242)) {
                this.setTarget(30, -1);
                this.setSelected(true);
            } else if (Game.isKeyPressed(8776)) {
                this.setTarget(29, -1);
                this.setSelected(false);
            }
        } else {
            int pathNode = this.getPathNode();
            // Without input, targets 31 and 32 become 34, targets 29 and 30 become 33, and other
            // nodes are kept.
            if (pathNode != 32 && pathNode != 31) {
                if (pathNode == 29 || pathNode == 30) {
                    pathNode = 33;
                }
            } else {
                pathNode = 34;
            }

            this.setTarget(pathNode, -1);
        }

    }

}
