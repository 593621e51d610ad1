// A sprite in the game: its position, movement, path and the actions you can perform on it
class Sprite {

    // Type of the sprite
    int type;

    int walking;

    // Position of the sprite, fixed point with 8 fractional bits
    int posX;
    int posY;

    // Movement step of the sprite, fixed point with 8 fractional bits
    int speedX;
    int speedY;

    int elevation;

    // Flags for the sprite, 0x8000 marks it for removal
    int flags;

    int[] attributes;

    int[] boundsBuffer = new int[4];

    Order order;

    Order nextOrder;

    Animator animator;

    Options actionSet;

    // Linked sprite, destroyed together with this one
    Sprite attacker;

    // Path being followed, the head node is the next waypoint
    public Vec2 path;

    private static short[] queue = new short[250 * 2];

    private static int baseValue = 4;

    /**
     * Builds a path to the target on the first call and then advances one waypoint step per call.
     * Returns true and clears the path once within range or when the last waypoint is reached.
     * range is both the arrival distance and the step speed.
     */
    private boolean followPath(int toX, int toY, int range) {
        // If between target and here is short distance, we're fine
        if (Game.distance(this.posX, this.posY, toX, toY) <= range >> 8) {
            clearPath();
            return true;
        }

        // Check if we need to create a new path
        if (this.path == null) {

            // Copy for parameters due to inlining
            int currentX = this.posX;
            int currentY = this.posY;
            int targetX = toX;
            int targetY = toY;
            int positionX = currentX;
            int positionY = currentY;

            // Copy for parameters due to inlining
            Sprite sprite = this;
            int cx = positionX;
            int cy = positionY;
            int tempX = targetX;
            int tempY = targetY;
            clearPath();
            // The first node is the start position. The first stepToward call reaches it at once
            // and drops it.
            sprite.path = new Vec2(cx, cy);
            Vec2 vec = sprite.path;
            int va = 0, vb = 0;
            int pb = 1, qb = 1, pa = 1, oa = 1;

            // The flags start at 1 so the first pass runs. They all reach 0 only after both
            // sideways and up/down probes fail, and then building stops with the nodes found so
            // far.
            while (pa != 0 || oa != 0 || pb != 0 || qb != 0) {
                // A-axis steps are 5120 (20 whole units) and B-axis steps are 256 (one unit). An
                // axis counts as reached once it is within one step of the target.
                int ua = tempX - cx, ta = tempY - cy;

                // Calculate direction in A-axis
                if (MathUtil.abs(ua) < 1280 * 4) {
                    va = 0;
                } else if (ua < 0) {
                    va = -1280 * 4;
                } else if (ua > 0) {
                    va = 1280 * 4;
                }

                // Calculate direction on B-axis
                if (MathUtil.abs(ta) < 256) {
                    vb = 0;
                }
                else if (ta < 0) {
                    vb = -256;
                }
                else if (ta > 0) {
                    vb = 256;
                }

                // No direction, get done
                if (va == 0 && vb == 0) {
                    if (sprite.path.next != null) {  }
                    break;
                }

                // Direction exists, move as long as there are no walls
                boolean moved = false;

                // Move as long as there are no walls in direction
                while(isWalkable(cx + va, cy + vb)) {
                    cx += va;
                    cy += vb;
                    moved = true;
                    ua = tempX - cx;
                    ta = tempY - cy;
                    // Stop the run as soon as a moving axis comes within one step, so the
                    // direction is recomputed before overshooting.
                    if ((va != 0 && MathUtil.abs(ua) < 1280 * 4)
                            || (vb != 0 && MathUtil.abs(ta) < 256)) {
                        break;
                    }
                }

                // We moved somewhere, write to path, continue here unless close to the target point
                if (moved) {
                    appendPathNode(vec, cx, cy);
                    // A full path ends building. The nodes written so far are still followed.
                    if ( sprite.isPathFull() ) {
                        break;
                    }
                    // Close on one axis: re-aim from here. Otherwise the run stopped at a wall and
                    // falls through to probing.
                    if ((va != 0 && MathUtil.abs(ua) < 1280 * 4)
                            || (vb != 0 && MathUtil.abs(ta) < 256)) {
                        continue;
                    }
                }

                // We didn't move, determine if we should turn, surround, try another direction or give up
                boolean blockedA = false;
                // The sideways probe runs only when the B step from here is blocked.
                oa = pa = !isWalkable(cx, cy + vb) ? 1 : 0;
                // The left side is preferred when heading left or not moving on the A axis.
                boolean driveA = pa != 0 && va <= 0;
                int penaltyA = 0;
                int jaA = 0;
                int jbA = 0;

                // Probe sideways on both sides for an opening in the B direction
                while (pa != 0 || oa != 0) {
                    ++penaltyA;

                    if (pa != 0 && jaA == 0) {
                        if (!isWalkable(cx - penaltyA * 1280 * 4, cy)) {
                            pa = 0;
                        }
                        if (pa != 0 && isWalkable(cx - penaltyA * 1280 * 4,
                                cy + vb)) {
                            if (driveA) {
                                oa = 0;
                                blockedA = true;
                                break;
                            }
                            jaA = penaltyA;
                        }
                    }
                    else if (penaltyA >= 8 && jaA != 0) {
                        oa = 0;
                        blockedA = true;
                        break;
                    }
                    if (oa != 0 && jbA == 0) {
                        if (!isWalkable(cx + penaltyA * 1280 * 4, cy)) {
                            oa = 0;
                        }
                        if (oa != 0 && isWalkable(cx + penaltyA * 1280 * 4,
                                cy + vb)) {
                            if (!driveA) {
                                pa = 0;
                                blockedA = true;
                                break;
                            }
                            jbA = penaltyA;
                        }
                    }
                    else if (penaltyA >= 8 && jbA != 0) {
                        pa = 0;
                        blockedA = true;
                        break;
                    }
                    if (pa == 0 && oa == 0) {
                        break;
                    }
                }

                // Whichever flag is still set names the chosen side. Shift sideways to one step
                // short of the opening, then step diagonally into it. For an opening at 3: cx
                // moves 2 × 5120 (one node), then one more 5120 with cy += vb (another node).
                if (blockedA) {
                    boolean ma = false;

                    if (pa != 0) {
                        if (jaA != 0) {
                            penaltyA = jaA;
                        }
                        while (penaltyA > 1) {
                            --penaltyA;
                            cx -= 1280 * 4;
                            ma = true;
                        }

                        if (ma) {
                            appendPathNode(vec, cx, cy);
                        }
                        cx -= 1280 * 4;
                        cy += vb;
                        appendPathNode(vec, cx, cy);
                        if ( sprite.isPathFull() ) {
                            break;
                        }
                    }
                    else if (oa != 0) {
                        if (jbA != 0) {
                            penaltyA = jbA;
                        }
                        while (penaltyA > 1) {
                            --penaltyA;
                            cx += 1280 * 4;
                            ma = true;
                        }

                        if (ma) {
                            appendPathNode(vec, cx, cy);
                        }
                        cx += 1280 * 4;
                        cy += vb;
                        appendPathNode(vec, cx, cy);
                        if ( sprite.isPathFull() ) {
                            break;
                        }
                    }
                }
                else {
                    // No sideways opening, so look up and down for a row where the A step is free.
                    // Upward (negative B) is preferred when vb <= 0.
                    boolean blockedB = false;
                    pb = 1;
                    qb = 1;
                    boolean driveB = vb <= 0;
                    penaltyA = 0;
                    int jaB = 0;
                    int jbB = 0;

                    // Probe up and down for an opening in the A direction
                    while (pb != 0 || qb != 0) {
                        ++penaltyA;
                        if (pb != 0 && jaB == 0) {
                            if (!isWalkable(cx, cy - penaltyA * 256)) {
                                pb = 0;
                            }
                            if (pb != 0 && isWalkable(cx + va,
                                            cy - penaltyA * 256)) {
                                if (driveB) {
                                    qb = 0;
                                    blockedB = true;
                                    break;
                                }
                                jaB = penaltyA;
                            }
                        }
                        else if (penaltyA >= 8 && jaB != 0) {
                            qb = 0;
                            blockedB = true;
                            break;
                        }
                        if (qb != 0 && jbB == 0) {
                            if (!isWalkable(cx, cy + penaltyA * 256)) {
                                qb = 0;
                            }
                            if (qb != 0 && isWalkable(cx + va,
                                            cy + penaltyA * 256)) {
                                if (!driveB) {
                                    pb = 0;
                                    blockedB = true;
                                    break;
                                }
                                jbB = penaltyA;
                            }
                        }
                        else if (penaltyA >= 8 && jbB != 0) {
                            pb = 0;
                            blockedB = true;
                            break;
                        }
                        if (pb == 0 && qb == 0) {
                            break;
                        }
                    }

                    // Same commit as the sideways case, in 256 steps: shift to one short of the
                    // opening, then step diagonally.
                    if (blockedB) {
                        boolean mb = false;
                        if (pb != 0) {
                            if (jaB != 0) {
                                penaltyA = jaB;
                            }
                            while (penaltyA > 1) {
                                --penaltyA;
                                cy -= 256;
                                mb = true;
                            }
                            if (mb) {
                                appendPathNode(vec, cx, cy);
                            }
                            cx += va;
                            cy -= 256;
                            appendPathNode(vec, cx, cy);
                            if ( sprite.isPathFull() ) {
                                break;
                            }
                        }
                        else if (qb != 0) {
                            if (jbB != 0) {
                                penaltyA = jbB;
                            }
                            while (penaltyA > 1) {
                                --penaltyA;
                                cy += 256;
                                mb = true;
                            }
                            if (mb) {
                                appendPathNode(vec, cx, cy);
                            }
                            cx += va;
                            cy += 256;
                            appendPathNode(vec, cx, cy);
                            if ( sprite.isPathFull() ) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        boolean va;
        Sprite sprite = this;
        if (this.path == null) {
            va = true;
        }
        else {
            // Step toward the next waypoint, drop it once reached
            if (sprite.stepToward(sprite.path.fixedX, sprite.path.fixedY, range)) {
                sprite.path = sprite.path.next;
            }

            va = sprite.path == null;
        }
        if (va) {
            clearPath();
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

        int angle = MathUtil.angle(toX - this.posX, toY - this.posY);

        // The >> 8 rescales the product back to position units.
        this.speedX = speed * MathUtil.cos(angle) >> 8;
        this.speedY = speed * MathUtil.sin(angle) >> 8;

        this.posX += this.speedX;
        this.posY += this.speedY;

        // The step is applied here, so the speed is left at zero afterwards.
        this.speedX = this.speedY = 0;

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
        if (this.attacker != null) {
            // The linked sprite goes first, and the link is cleared so it is not destroyed again
            // through this sprite.
            this.attacker.destroy();
            this.attacker = null;
        }

        // Mark should-remove flag
        this.flags |= 0x8000;

        // Notify the game to remove us
        Game.removalPending = true;

        // Cleared so the focus does not stay on a sprite about to be removed.
        if (Game.focusedSprite == this) {
            Game.focusedSprite = null;
        }
    }

    // Prepare for removal
    final void release() {

        // If currently selected sprite, clear
        if (Game.selected != null && Game.selected == this) {
            Game.selected = null;
            // Dropping the selection also resets the player limits.
            Player.resetLimits();
        }

        // If currently examined sprite, clear
        if (Game.examined != null && Game.examined == this) {
            Game.examined = null;
            // Reopens the current tab so it no longer shows this sprite.
            Game.openTab(Game.tab);
        }

        // Nullify reference pointers
        this.order = null;
        this.nextOrder = null;
        this.actionSet = null;

        // Force reset of animator memory
        if (this.animator != null) {
            // The animator is reset before the reference is dropped.
            this.animator.reset();
            this.animator = null;
        }
    }
}
