/*
 * Runs the player sprite as a state machine. Each tick, update() counts down timers, runs reloads,
 * applies hits from projectiles and hazards, and searches for an aim target, a hook point and a
 * mount. It then dispatches on state to a handler, and postUpdate applies the motion and refreshes
 * the hit boxes. setState starts the animation and velocities a state needs, while some handlers
 * assign state directly to keep the current animation. move and moveAxis only work out legal
 * velocities from tiles, world limits and platform limits, and moveFlags lets a blocked walk slide
 * around corners.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions and velocities are fixed point with 256 units per pixel, as the >> 8 and << 8
 * conversions show. Tiles are 20 pixels, which is 5120 units.
 */
final class Player extends Sprite
{
    /**
     * Left, top, right and bottom world bounds in pixels. atWorldEdge compares them with hitBox
     * edges shifted right by 8, and resetWorldLimits sets them to 0, 0 and level header entries 2
     * and 3.
     */
    public static int[] worldLimits = new int[4];
    /**
     * Same layout as worldLimits, but taken from a type 38 carrier: attachTo copies its hitBox
     * here in pixels, and canMove uses these instead of tiles while isOnPlatform holds. An entry
     * still equal to its reset value counts as no edge on that side.
     */
    public static int[] platformLimits = new int[4];
    /**
     * Two after-image records of four ints each: x, y, animation id and frame. Record 0 is the
     * older one. A dash start fills both with the current pose, and each dash tick moves record 1
     * into record 0 and stores the new pose in record 1.
     */
    private static int[] trail = new int[8];

    /**
     * The object aimed at, set by the search in update through setTarget. fire picks a melee move
     * or a shot from its kind, and null means aiming straight ahead along the facing.
     */
    Sprite target;
    /**
     * How many entries of lockOnTargets are filled. addLockOn and clearLockOns keep it in step
     * with the array, and each lock adds 4 ticks to the charge needed for the next one.
     */
    private int lockOnCount;
    /**
     * Objects marked for a multi-lock volley. There are at most 10; addLockOn ignores any beyond
     * that.
     */
    private Sprite[] lockOnTargets = new Sprite[10];
    /**
     * The target held before the last setTarget call.
     */
    Sprite previousTarget;
    /**
     * Set to 30 whenever a target is held after the search and counted down each tick.
     * idleAnimation therefore keeps the aiming pose for up to 30 ticks after the target is lost.
     */
    private int targetMemory;
    /**
     * Effect drawn with a sideways dash. update drops it in any state other than 22 and 23, and
     * also once its closing animation 6 on sheet 7 has finished.
     */
    SpriteEffect dashEffect;

    /**
     * While false, fire and useGadget do nothing, updateRiding stops right after moving, and the
     * timing key is ignored. updateTiming sets it back to true after its key check.
     */
    boolean active = true;
    /**
     * When true, blocks starting a dash from the idle state.
     */
    boolean dashDisabled = false;
    /**
     * update calls Game.clearKey(16350) at the start of a tick only while this is false.
     * initialize sets it to true.
     */
    private boolean needsSetup = true;

    int spareCounter = 0;
    /**
     * Slide bits set by probeHorizontal and probeVertical when a step is blocked, and read by
     * moveAxis. update zeroes it each tick unless the state is 2 or 11, and a walk on a platform
     * clears it too.
     */
    private int moveFlags = 0;
    /**
     * Selects the active group of three in weapons, 0 or 1. Slot 0 holds weapons 1 and 4 and slot
     * 1 the others, as pickUpWeapon sorts them.
     */
    int weaponSlot;

    /**
     * Per slot: weapon type, clip and reserve. Slot 0 uses entries 0 to 2 and slot 1 entries 3 to
     * 5, always reached as index + weaponSlot * 3. Type 0 is an empty slot.
     */
    public int[] weapons = new int[6];
    /**
     * 0 means none, and gadgetPressed then always reports false. 1 is the line gadget, thrown in
     * state 6 and resolved in states 7 and 8.
     */
    int gadget;
    /**
     * Read by setState(22 or 24) to give the dash its start speed: 1 up, 2 left, 3 down, 4 right.
     * The dash tick sets it back to 0 once the dash axis has stopped.
     */
    public int dashDirection = 0;

    /**
     * Goal of the travel in state 32, in fixed point. It must be set before state 31 records the
     * start point.
     */
    public Vec2 travelEnd;
    private int travelStartX;
    private int travelStartY;
    /**
     * Counts the ticks of the push in state 19. setState(19) zeroes it.
     */
    private int hitPushTicks;

    /**
     * State 32 advances this once per tick and ends only when it equals the animation duration.
     * Nothing in this class resets it, so it must hold a value below that duration when state 31
     * starts.
     */
    public int travelStep;
    public boolean clipBandActive = false;
    public int clipBandTop = 0;
    public int clipBandBottom = 0;
    /**
     * While positive, takeHit ignores all hits and update skips the projectile checks. update
     * counts it down each tick and floors it at 0.
     */
    public int invulnerableTimer = 0;
    /**
     * When positive, the dash tick counts it down and keeps the current velocity instead of
     * decaying it; the dash ends when it reaches 0.
     */
    private int dashTimer = 0;
    /**
     * Ticks the ladder key has been held over ladder tiles while walking. Reaching 6 starts the
     * climb, and setState(1) resets it.
     */
    private int ladderTicks = 0;
    /**
     * Rider speeds in fixed point: cruise with no horizontal input, slow when holding back, fast
     * when holding forward, and vertical for up and down. The defaults, like every profile in
     * setSpeedProfile, keep slow and fast 1024 below and above cruise.
     */
    public int cruiseSpeed = 3072;
    private int verticalSpeed = 1792;
    public int slowSpeed = 2048;
    private int fastSpeed = 4096;

    /**
     * Dash velocity copied from velX and velY when the dash starts. Each dash tick moves one axis
     * 512 closer to zero, the x axis first, and copies both back into velX and velY.
     */
    private int dashVelX;
    private int dashVelY;
    public static boolean pendingReset;

    /**
     * Aim direction in GameConfig angle units. Its sector, (degrees + 23) / 45 from 0 to 8,
     * indexes the nine-entry pose tables below, and shots from a mount fly along it.
     */
    int aimAngle;
    /**
     * Direction a shot leaves in. fire copies aimAngle here, and the shooting states replace it
     * with the angle to the target on each frame that spawns a projectile.
     */
    int shotAngle;
    /**
     * Ticks fire has been held while charging weapon 5. fire resets it, but adding a lock does
     * not.
     */
    private int chargeTicks;
    /**
     * Number of shots in the released volley: the lock count, or 1 with no locks.
     */
    int volleyCount;

    // Animation ids indexed by aim sector (45 degree steps)
    private static int[] shootAnimsDefault = { 20, 21, 22, 21, 20, 19, 18, 19, 20 };
    /**
     * Like the default table, mirrored about sector 2 (90 degrees) and sector 6 (270 degrees).
     * Sectors 1 and 3 therefore share a pose, as do sectors 5 and 7, and sectors 0, 4 and 8.
     */
    private static int[] shootAnimsType2 = { 43, 44, 45, 44, 43, 42, 41, 42, 43 };
    private static int[] shootAnimsType3 = { 124, 125, 126, 125, 124, 123, 122, 123, 124 };
    private static int[] lockOnAnims = { 157, 158, 159, 158, 157, 156, 155, 156, 157 };
    /**
     * Unlike the other tables this one is not mirrored: sectors 0 to 3 and 8 share one pose, and
     * sectors 4 to 7 each have their own.
     */
    private static int[] lockOnAnimsMounted = { 167, 167, 167, 167, 169, 168, 165, 166, 167 };
    private static int[] aimAnimsType1 = { 25, 26, 27, 26, 25, 24, 23, 24, 25 };
    private static int[] aimAnimsDefault = { 48, 49, 50, 49, 48, 47, 46, 47, 48 };
    private static int[] aimAnimsType3 = { 129, 130, 131, 130, 129, 128, 127, 128, 129 };
    private static int[] aimAnimsType5 = { 147, 148, 149, 148, 147, 146, 145, 146, 147 };
    private static int[] chargeAnims = { 152, 153, 154, 153, 152, 151, 150, 151, 152 };
    /**
     * Laid out like lockOnAnimsMounted: one pose for sectors 0 to 3 and 8, and a separate pose for
     * each of sectors 4 to 7.
     */
    private static int[] chargeAnimsMounted = { 162, 162, 162, 162, 164, 163, 160, 161, 162 };

    /**
     * Last crouch animation. moveAnimation and setState(37) both set it to 192.
     */
    private int crouchAnim;
    /**
     * Targeting cursor speed in pixels per tick, grown by 6 each held tick and capped at 16.
     * updateTargeting shifts it left by 8 to move the cursor in fixed point.
     */
    private int cursorVelX;
    private int cursorVelY;
    /**
     * Ticks left on the meter or the prompt. startMeter and startPrompt share it, and drawMeter
     * shows it against meterMax.
     */
    private static int meterValue;
    /**
     * Full length, used as the divisor in drawMeter, so a meter started with duration 0 must not
     * be drawn.
     */
    private static int meterMax;
    /**
     * Bit number of the key to press in the meter event. The overlay shown is 92 plus this value,
     * and the press test uses Game.mapKey(1 << meterKey).
     */
    private static int meterKey;
    /**
     * Path node the meter's pickups fly toward, looked up from the point id given to startMeter.
     */
    private static Vec2 meterPoint;
    /**
     * Event triggered when the prompt ends, whether it succeeds or fails.
     */
    private static int promptEvent;
    /**
     * Animation played when the prompt is answered correctly.
     */
    private static int promptAnim;
    /**
     * Angle to the last object measured by targetDistance, masked to a non-negative value. The
     * target search copies it into aimAngle when that object becomes the best candidate.
     */
    private int lastAngle;
    /**
     * Per-tick change of swingSpeed on the pendulum. resetSwing recomputes it from swingPower.
     */
    private int swingStep = MathUtil.degreesToFixed(8);
    private int swingSpeed;
    private int swingDelay;
    private int swingCooldown;
    /**
     * Index into LevelTables.swingStepBases; it also sets how far past the rope node a release
     * lands. updateSwing lowers it by one every 20 ticks while it is positive.
     */
    private int swingPower;
    /**
     * Pendulum angle in fixed point. 90 degrees is straight below the anchor, because the hanging
     * position adds ropeLength times the sine to anchorY and up is negative y.
     */
    private int swingAngle;
    /**
     * Distance from anchor to player for swings and rope travel. States 43 and 46 keep it shifted
     * left by 8 and shorten it by ropeStep each tick.
     */
    private int ropeLength;
    /**
     * Rope travel left; updateRopeTravel ends once it reaches 0 in whole units. For a thrown line
     * it holds the signed horizontal length instead.
     */
    private int ropeRemaining;
    private int ropeStep;
    /**
     * Tick counter for the Bezier moves of the arc state 34 and of boarding.
     */
    private int arcProgress;
    /**
     * Type 28 grapple point used by the line gadget. update clears it each tick unless the state
     * is 6 or 45, and its attributes 1 to 4 give the mode and the path nodes.
     */
    Sprite grappleAnchor;
    /**
     * Nearest object the line can catch in the facing direction, recomputed every tick by update.
     */
    Sprite hookTarget;
    /**
     * The hookTarget captured when the gadget is used, so that the per-tick search cannot change
     * the object the thrown line acts on.
     */
    private Sprite activeHook;
    /**
     * Nearest free mount within 400 on vehicle levels, recomputed every tick; otherwise null.
     */
    Sprite nearbyMount;
    /**
     * Mount being jumped to or grabbed in states 62 and 70 to 72. It is cleared once attachTo
     * runs.
     */
    private Sprite mountTarget;
    /**
     * Path nodes from the grapple anchor's attributes 3 and 4. A hanging player can move right
     * only up to ropeEnd, and letting go near it arcs to ropeExit.
     */
    private Vec2 ropeEnd;
    private Vec2 ropeExit;
    /**
     * Start of the arc in state 34, in fixed point, set by startArc.
     */
    private int arcStartX;
    private int arcStartY;
    /**
     * End of the arc. State 34 and startArc use fixed point here, while boarding stores screen
     * pixels.
     */
    public int arcEndX;
    public int arcEndY;
    /**
     * Player end of the line that drawRope draws, in fixed point.
     */
    private int lineStartX;
    private int lineStartY;

    /**
     * Pivot of the rope or line in fixed point. The code that sets it also sets lineEnd to the
     * same point.
     */
    public int anchorX;
    public int anchorY;
    private int lineEndX;
    private int lineEndY;

    /**
     * Screen x of the timing cursor. 0 means not yet placed, and updateTiming then starts it at
     * the left end.
     */
    private static int cursorX;
    /**
     * 1 moves the cursor right, 0 moves it left.
     */
    private static int cursorDirection;
    /**
     * Ticks in the current timing round. Reaching 80 resolves the round as if the key had been
     * pressed.
     */
    private static int cursorTicks;
    /**
     * Missed timing rounds. The fifth miss starts boss action 15, and updateTimingMiss picks its
     * animation from this count.
     */
    static int missCount;
    private static int[] missAnimations = { 100, 103, 105, 107, 109 };

    /**
     * Prepares a fresh start at the current spot: world limits come from the level, attributes[7]
     * and [8] record the current position, and the player is made active.
     */
    public final void resetState()
    {
        resetWorldLimits();
        attributes[6] = 100;
        attributes[7] = posX;
        attributes[8] = posY;
        attributes[9] = 0;
        active = true;
    }

    /**
     * Resets the bounds to the whole level, from pixel 0 to the width and height stored in level
     * header entries 2 and 3.
     */
    public static void resetWorldLimits()
    {
        worldLimits[0] = 0;
        worldLimits[1] = 0;
        worldLimits[2] = Game.levelHeader[2];
        worldLimits[3] = Game.levelHeader[3];
    }

    /**
     * Same defaults as the world limits. isPlatformEdge reads a side still at these values as
     * having no platform edge, so the clamps use the tile grid there.
     */
    public static void resetPlatformLimits()
    {
        platformLimits[0] = 0;
        platformLimits[1] = 0;
        platformLimits[2] = Game.levelHeader[2];
        platformLimits[3] = Game.levelHeader[3];
    }

    /**
     * Answers whether the given side (0 left, 1 top, 2 right, 3 bottom) is still at its level
     * default. Any other side gives false.
     */
    private static boolean isPlatformEdge(int side)
    {
        switch(side)
        {
        case 0:
            if(platformLimits[0] == 0)
                return true;
            else
                return false;

        case 1:
            if(platformLimits[1] == 0)
                return true;
            else
                return false;

        case 2:
            if(platformLimits[2] == Game.levelHeader[2])
                return true;
            else
                return false;

        case 3:
            if(platformLimits[3] == Game.levelHeader[3])
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Starts a timer only when none is running, so it never extends or shortens one: with 5 ticks
     * left, a call with 32 keeps 5. Zero or negative ticks do nothing.
     */
    final void startInvulnerability(int ticks)
    {
        if(invulnerableTimer <= 0 && ticks > 0)
            invulnerableTimer = ticks;
    }

    /**
     * True while the second phase of the fall (the sheet 25 effect of Sprite.updateFall) plays:
     * fallState has its 7 entries and fallState[1] is not 1.
     */
    final boolean isFallEffectPlaying()
    {
        if(fallState == null)
            return false;
        if(fallState != null && fallState.length < 7)
            return false;
        if(fallState[1] == 1)
            return false;
        else
            return true;
    }

    /**
     * Sets the rider speeds for a profile from 1 to 4; any other value keeps the current ones. In
     * every profile the vertical speed is 1792 and slow and fast sit 1024 below and above cruise;
     * for example, profile 3 gives 512, 1536 and 2560.
     */
    final void setSpeedProfile(int profile)
    {
        switch(profile)
        {
        case 1:
            cruiseSpeed = 3072;
            verticalSpeed = 1792;
            slowSpeed = 2048;
            fastSpeed = 4096;
            return;

        case 2:
            cruiseSpeed = 1024;
            verticalSpeed = 1792;
            slowSpeed = 0;
            fastSpeed = 2048;
            return;

        case 3:
            cruiseSpeed = 1536;
            verticalSpeed = 1792;
            slowSpeed = 512;
            fastSpeed = 2560;
            return;

        case 4:
            cruiseSpeed = 0;
            verticalSpeed = 1792;
            slowSpeed = -1024;
            fastSpeed = 1024;
            break;

        default:
            break;
        }
    }

    /**
     * Unlinks both sides and restores the level-wide platform limits, but only for a type 38
     * carrier. Any other carrier keeps its links.
     */
    public final void detach(Sprite carrier)
    {
        if(carrier.type == 38)
        {
            carrier.owner = null;
            linkedActor = null;
            applyFacing();
            resetPlatformLimits();
        }
    }

    /**
     * Links both ways first, so the checks below that read linkedActor already see the new
     * carrier. The carrier's kind then picks the setup: type 38 sets platform limits, 36 pushing,
     * 33 riding, and type 1 the tank (attributes[3] is 3) or a vehicle.
     */
    public final void attachTo(Sprite newCarrier)
    {
        this.linkedActor = newCarrier;
        this.linkedActor.owner = this;
        if(newCarrier.type == 38)
        {
            this.linkedActor.updateBounds(1);
            // Shifted to pixels because canMove compares them with hitBox edges shifted the same
            // way.
            platformLimits[0] = this.linkedActor.hitBox[0] >> 8;
            platformLimits[1] = this.linkedActor.hitBox[1] >> 8;
            platformLimits[2] = this.linkedActor.hitBox[2] >> 8;
            platformLimits[3] = this.linkedActor.hitBox[3] >> 8;
        } else
        if(newCarrier.type == 36)
        {
            // A type 36 carrier switches into pushing (state 73) and returns early. It therefore
            // calls the carrier's applyFacing itself, which the other kinds reach at the end.
            setState(73);
            newCarrier.setCartState(2);
            heightOffset = 0;
            newCarrier.applyFacing();
            Game.vibrate(8);
            return;
        } else
        if(newCarrier.type == 33)
        {
            setState(57);
            newCarrier.state = 4;
            heightOffset = 0;
            // Only a type 33 carrier with attributes[1] equal to 1 becomes Game.activeVehicle.
            if(isRidingSecondKind())
            {
                Game.activeVehicle = this.linkedActor;
                Game.playSound(26);
            }
            // The mount is moved onto the player, not the other way round.
            this.linkedActor.posX = posX;
            this.linkedActor.posY = posY;
            Game.vibrate(7);
        } else
        if(newCarrier.type == 1)
        {
            if(newCarrier.attributes[3] == 3)
            {
                setState(68);
                newCarrier.setVehicleState(3);
                // Player and carrier are raised by the same offset so they draw together.
                heightOffset = -60;
                this.linkedActor.heightOffset = -60;
            } else
            {
                setState(59);
                newCarrier.setVehicleState(4);
                newCarrier.startAnimation(6, 1);
                heightOffset = -80;
                this.linkedActor.heightOffset = -80;
                Game.vibrate(7);
            }
        }
        newCarrier.applyFacing();
    }

    /**
     * Advances every attached animation by this tick's frame delta, divided by Game.timeScale when
     * fine steps are on: a delta of 4 at scale 2 advances 2. Flag 0x20000000 freezes them all.
     */
    private void updateEffects()
    {
        if(hasFlags(0x20000000))
            return;
        int step = MathUtil.frameDelta;
        if(Game.fineSteps)
            step /= Game.timeScale;
        if(animation != null)
            animation.advance(step);
        if(effect != null)
            effect.advance(step);
        if(shadow != null)
            shadow.advance(step);
        if(dashEffect != null)
            dashEffect.advance(step);
    }

    private void playAnimation(int animationId, int loops)
    {
        startAnimation(animationId, loops);
    }

    /**
     * Sets up a life. Saved states 1 to 6 restore both weapon slots; otherwise the level's start
     * weapon is used. A saved gadget of 0 or 1 takes priority over the level's. setState(1) comes
     * after the weapon so the idle pose matches it.
     */
    public final void initialize()
    {
        resetState();
        if(Game.savedState >= 1 && Game.savedState <= 6)
        {
            // Copies all six entries, so both slots keep their clips and reserves.
            System.arraycopy(Game.savedWeapons, 0, Game.player.weapons, 0, Game.player.weapons.length);
            weaponSlot = 0;
            // Only the palette is set here, because setWeapon would refill the restored clip and
            // reserve from the table.
            updateWeaponPalette(currentWeapon());
        } else
        {
            setWeapon(Game.startWeapons[Game.levelIndex]);
        }
        if(Game.savedGadget >= 0 && Game.savedGadget <= 1)
            setGadget(Game.savedGadget);
        else
            setGadget(Game.startGadgets[Game.levelIndex]);
        setState(1);
        needsSetup = true;
        active = true;
    }

    private void playIdleAnimation(int unused)
    {
        startAnimation(idleAnimation(), -1);
    }

    /**
     * Picks the standing pose. An unarmed player gets 0. With no target and none left in
     * targetMemory, or during a reload, it picks a stance pose. Otherwise it picks the aiming pose
     * for the sector of aimAngle from a table chosen by weapon.
     */
    private int idleAnimation()
    {
        int weapon = currentWeapon();
        if(weapon == 0)
            return 0;
        // && binds first, so the stance pose shows when no target is held and the memory has run
        // out, or whenever a reload runs.
        if(target == null && targetMemory <= 0 || isReloading())
        {
            if(isSneaking())
                return 185;
            if(isProne())
                return 93;
            if(weapon == 1 || weapon == 4)
                return 28;
            if(weapon == 5)
                return 143;
            if(weapon == 3)
                return 134;
            else
                return 29;
        }
        int degrees = MathUtil.toDegrees(aimAngle);
        // Rounds to the nearest 45 degrees: 100 degrees gives 123 / 45 = 2, and 350 gives 8, which
        // in every table is the same pose as sector 0.
        int sector = (degrees + 23) / 45;
        if(isInVehicle())
        {
            // In a vehicle the facing follows the aim, so sectors 3 to 5 turn the player left.
            faceBySector(sector);
            if(weapon == 1 || weapon == 4)
                return aimAnimsType1[sector];
            else
                return aimAnimsDefault[sector];
        }
        if(weapon == 1 || weapon == 4)
            return aimAnimsType1[sector];
        if(weapon == 5)
            return aimAnimsType5[sector];
        if(weapon == 3)
            return aimAnimsType3[sector];
        else
            return aimAnimsDefault[sector];
    }

    private boolean isIdleAnimation()
    {
        int id = getAnimationId();
        // Matches every pose idleAnimation can return except the sneak (185) and prone (93) ones,
        // so update refreshes the aiming pose only from these.
        if(id == 0 || id == 23 || id == 24 || id == 25 || id == 26 || id == 27 || id == 46 || id == 47 || id == 48 || id == 49 || id == 50 || id == 127 || id == 128 || id == 129 || id == 130 || id == 131 || id == 145 || id == 146 || id == 147 || id == 148 || id == 149 || id == 28 || id == 29 || id == 134 || id == 143)
            return true;
        else
            return false;
    }

    /**
     * Picks the walk animation by priority: sneaking, platform states 15 to 18, crouching, tank,
     * prone, state 12, and then the weapon.
     */
    private int moveAnimation()
    {
        if(isSneaking())
            return 186;
        if(state == 15 || state == 16 || state == 17 || state == 18)
            return 189;
        // Also records the crouch animation as a side effect of returning it.
        if(isCrouching())
            return crouchAnim = 192;
        if(isInTank())
            return 139;
        if(isProne())
            return 94;
        if(state == 12)
            return 70;
        int weapon = currentWeapon();
        if(weapon == 1 || weapon == 4)
            return 2;
        if(weapon == 5)
            return 144;
        if(weapon == 3)
            return 133;
        if(weapon == 0)
            return 1;
        else
            return 3;
    }

    private boolean isLockOnAnimation(int id)
    {
        // The table depends on the mount kind, so a pose from the other table is not recognised.
        int table[] = isRidingSecondKind() ? lockOnAnimsMounted : lockOnAnims;
        for(int i = 0; i < table.length; i++)
            if(id == table[i])
                return true;

        return false;
    }

    private void playMoveAnimation(int unused)
    {
        startAnimation(moveAnimation(), -1);
    }

    /**
     * Starts the looping charge pose for the aim sector, or the sector 0 pose when nothing is
     * targeted.
     */
    private void playChargeAnimation(int unused)
    {
        int id;
        if(target != null)
        {
            int degrees = MathUtil.toDegrees(aimAngle);
            int sector = (degrees + 23) / 45;
            id = isRidingSecondKind() ? chargeAnimsMounted[sector] : chargeAnims[sector];
        } else
        {
            id = isRidingSecondKind() ? 162 : 152;
        }
        startAnimation(id, -1);
    }

    /**
     * Plays the release pose once. State 4 ends the volley when it finishes.
     */
    private void playLockOnAnimation(int unused)
    {
        int id;
        if(target != null)
        {
            int degrees = MathUtil.toDegrees(aimAngle);
            int sector = (degrees + 23) / 45;
            id = isRidingSecondKind() ? lockOnAnimsMounted[sector] : lockOnAnims[sector];
        } else
        {
            id = isRidingSecondKind() ? 167 : 157;
        }
        startAnimation(id, 1);
    }

    /**
     * Walking shared by the ground states; each passes its speeds and the state to fall back to.
     * It only moves when the tile under the player (nearbyTiles[8]) is walkable or the player is
     * on a platform. With no direction held it returns to idleState.
     */
    private void handleMovement(int speedX, int speedY, int idleState)
    {
        if(Game.isKeyDown(16350))
        {
            scanSurroundingTiles(true);
            if(Sprite.isWalkableType(nearbyTiles[8]) || isOnPlatform())
            {
                // 0 = facing left, 2 = facing right, 1 = unchanged
                int facing = 1;
                velX = 0;
                velY = 0;
                // The first held key wins, in this order: up, down, left, right, then the four
                // diagonals. Holding up and left therefore walks up.
                if(Game.isKeyDown(1028))
                    walkVertical(true, true, speedY);
                else
                if(Game.isKeyDown(2304))
                    walkVertical(false, true, speedY);
                else
                if(Game.isKeyDown(4112))
                {
                    facing = 0;
                    walkHorizontal(true, true, speedX);
                } else
                if(Game.isKeyDown(8256))
                {
                    facing = 2;
                    walkHorizontal(false, true, speedX);
                } else
                if(Game.isKeyDown(2))
                {
                    facing = 0;
                    velY = -speedY;
                    walkHorizontal(true, false, speedX);
                } else
                if(Game.isKeyDown(128))
                {
                    facing = 0;
                    velY = speedY;
                    walkHorizontal(true, false, speedX);
                } else
                if(Game.isKeyDown(8))
                {
                    facing = 2;
                    velY = -speedY;
                    walkHorizontal(false, false, speedX);
                } else
                if(Game.isKeyDown(512))
                {
                    facing = 2;
                    velY = speedY;
                    walkHorizontal(false, false, speedX);
                }
                // Slides around tiles do not apply on a platform, whose limits bound the walk.
                if(isOnPlatform())
                    moveFlags = 0;
                // move only settles the velocities; postUpdate applies them at the end of the
                // tick.
                move();
                startAnimation(moveAnimation(), -1);
                if(!isCrouching())
                {
                    if(isOnPlatform())
                    {
                        if(facing == 2)
                        {
                            setFacingLeft(false);
                            return;
                        }
                        if(facing == 0)
                        {
                            setFacingLeft(true);
                            return;
                        }
                    } else
                    {
                        // Off a platform the facing follows the velocity left after move. The
                        // arithmetic shift lets any negative speed count, but a positive one needs
                        // at least 256: -100 >> 8 is -1 and turns left, while 100 >> 8 is 0 and
                        // keeps the facing.
                        if(velX >> 8 < 0)
                        {
                            setFacingLeft(true);
                            return;
                        }
                        if(velX >> 8 > 0)
                        {
                            setFacingLeft(false);
                            return;
                        }
                    }
                }
            }
        } else
        {
            velX = 0;
            velY = 0;
            // Animation 0 is the unarmed idle pose, so an unarmed player already showing it is not
            // reset.
            if(getAnimationId() != 0)
            {
                setState(idleState);
                scanSurroundingTiles(true);
                Game.walkTicks = 0;
            }
        }
    }

    /**
     * Weapons 1 and 4 go to slot 0 and all others to slot 1, with the pickup's attributes 11 and
     * 12 giving its clip and reserve. The HUD is sent -3 when slot 1 holds a weapon afterwards,
     * and -1 otherwise.
     */
    public final void pickUpWeapon(Sprite pickup, int weapon)
    {
        if(weapon != 1 && weapon != 4)
        {
            // An empty slot 1 is simply filled.
            if(weapons[3] == 0)
            {
                weaponSlot = 1;
                setWeapon(weapon);
                setAmmo(pickup.attributes[11]);
                setReserve(pickup.attributes[12]);
            } else
            {
                // From here on the current weapon is the slot 1 weapon, even if slot 0 was
                // selected before.
                if(weaponSlot == 0)
                    weaponSlot = 1;
                int current = currentWeapon();
                int ammo = currentAmmo();
                int reserve = currentReserve();
                // A different weapon with any ammo left is dropped at the player's position as a
                // pickup that keeps that ammo.
                if((ammo != 0 || reserve != 0) && current != weapon)
                {
                    Sprite dropped = Sprite.createPickup(posX, posY, Sprite.toItemCode(currentWeapon()));
                    dropped.attributes[11] = ammo;
                    dropped.attributes[12] = reserve;
                    dropped.attributes[1] = 0;
                }
                // Picking up the same weapon keeps the current clip and pools the pickup's ammo
                // into the reserve. The reserve is capped by entry 5 of the weapon's data. For
                // example, with a cap of 60, reserve 10 plus the pickup's clip 20 and reserve 50
                // stores 60.
                if(current == weapon)
                {
                    // setWeapon refills from the table, and both values are then replaced below.
                    setWeapon(weapon);
                    int total = reserve + pickup.attributes[12] + pickup.attributes[11];
                    if(total > LevelTables.weaponStats[weapon * 6 + 5])
                        total = LevelTables.weaponStats[weapon * 6 + 5];
                    setAmmo(ammo);
                    setReserve(total);
                } else
                {
                    setWeapon(weapon);
                    setAmmo(pickup.attributes[11]);
                    setReserve(pickup.attributes[12]);
                }
            }
        } else
        {
            weaponSlot = 0;
            setWeapon(weapon);
            setAmmo(pickup.attributes[11]);
            setReserve(pickup.attributes[12]);
        }
        // weaponTypeInSlot(1) reads weapons[3].
        if(weaponTypeInSlot(1) != 0)
        {
            Game.updateHud(-3, -2, false);
            return;
        }
        Game.updateHud(-1, -2, false);
    }

    private void updateWeaponPalette(int weapon)
    {
        // Only weapon 1 uses palette 0; the others set -1, and values outside 0 to 6 leave the
        // palette unchanged.
        switch(weapon)
        {
        case 0:
            getSheet().setPalette(-1);
            return;

        case 1:
            getSheet().setPalette(0);
            return;

        case 2:
            getSheet().setPalette(-1);
            return;

        case 3:
            getSheet().setPalette(-1);
            return;

        case 4:
        case 5:
        case 6:
            getSheet().setPalette(-1);
            break;

        default:
            break;
        }
    }

    /**
     * Puts the weapon in the current slot. A nonzero weapon gets a full clip and its starting
     * reserve from its six-entry row of LevelTables.weaponStats (0 clip size, 1 starting reserve,
     * 3 reload ticks, 4 cost per shot, 5 reserve cap). Weapon 0 leaves the old clip and reserve in
     * place.
     */
    public final void setWeapon(int weapon)
    {
        updateWeaponPalette(weapon);
        weapons[0 + weaponSlot * 3] = weapon;
        if(weapon != 0)
        {
            setAmmo(LevelTables.weaponStats[weapon * 6]);
            setReserve(LevelTables.weaponStats[weapon * 6 + 1]);
        }
    }

    private void setAmmo(int ammo)
    {
        weapons[1 + weaponSlot * 3] = ammo;
    }

    private void setReserve(int reserve)
    {
        weapons[2 + weaponSlot * 3] = reserve;
    }

    public final int currentWeapon()
    {
        return weaponTypeInSlot(weaponSlot);
    }

    public final int weaponTypeInSlot(int slot)
    {
        return weapons[0 + slot * 3];
    }

    public final int currentAmmo()
    {
        return weapons[1 + weaponSlot * 3];
    }

    public final int currentReserve()
    {
        return weapons[2 + weaponSlot * 3];
    }

    /**
     * Selects slot 0 and starts the switch cooldown, but only when the other slot was active. The
     * hanging and ledge states call it on entry.
     */
    private void selectPrimarySlot(int unused)
    {
        if(weaponSlot == 0)
            return;
        weaponSlot = 0;
        attributes[15] = 5;
    }

    /**
     * attributes[15] is the switch cooldown, set to 5 on every switch and counted down in update.
     */
    public final boolean canSwitchWeapon()
    {
        if(isProne() || isHanging() || isReloading())
            return false;
        // States 50 to 56 are the ledge states.
        if(state == 50 || state == 51 || state == 52 || state == 55 || state == 56 || state == 53 || state == 54)
            return false;
        return attributes[15] <= 0 && !isRidingFirstKind() && state != 79;
    }

    /**
     * Swaps slots on the switch key, or on its own when fire is held with an empty clip and
     * reserve; it does nothing during a reload, a shot or the cooldown. The first step tries the
     * other slot; if that slot is empty, the second step lands back on the start slot, which is
     * rejected, so the selection ends unchanged.
     */
    private void handleWeaponSwitch()
    {
        // && binds first: the switch key alone, or an empty clip and reserve together with fire.
        if(Game.isKeyPressed(0x10000) || currentAmmo() <= 0 && currentReserve() <= 0 && isFirePressed())
        {
            if(isReloading())
                return;
            if(state == 3)
                return;
            if(attributes[15] > 0)
                return;
            int previousSlot = weaponSlot;
            for(int i = 0; i < 2; i++)
            {
                weaponSlot = (weaponSlot + 1) % 2;
                if(currentWeapon() != 0 && previousSlot != weaponSlot)
                {
                    updateWeaponPalette(currentWeapon());
                    Game.playSound(41);
                    attributes[15] = 5;
                    return;
                }
            }
        }
    }

    /**
     * Tests whether the key is held, not newly pressed, so shots repeat while it stays down.
     */
    private static boolean isFirePressed()
    {
        if(Game.isKeyDown(16416))
            return true;
        else
            return false;
    }

    private boolean isWeaponTwo()
    {
        if(currentWeapon() == 2)
            return true;
        else
            return false;
    }

    /**
     * Maps the current weapon to the projectile kind it spawns. An empty slot or an unknown weapon
     * gives -1.
     */
    public final int projectileType()
    {
        switch(currentWeapon())
        {
        case 1:
            return 0;

        case 2:
            return 2;

        case 3:
            return 3;

        case 4:
            return 1;

        case 5:
            return 4;

        case 6:
            return 5;
        }
        return -1;
    }

    final void setActive(boolean value)
    {
        active = value;
    }

    /**
     * A shot needs a weapon, a positive clip and no reload running.
     */
    private boolean canFire(int weapon)
    {
        if(isReloading() || currentAmmo() <= 0 || weapon == 0)
            return false;
        else
            return true;
    }

    /**
     * Picks a melee move or a shot for this press and charges ammo only for a shot. returnState is
     * stored in resumeState, and finishFiring moves there afterwards; a chained shot (3 or 4) keeps
     * the state stored before it.
     */
    private void fire(int returnState)
    {
        if(!active)
            return;
        int weapon = currentWeapon();
        boolean canShoot = canFire(weapon);
        boolean consumesAmmo = true;
        // attributes[14] is set to 160 on every fire press.
        attributes[14] = 160;
        chargeTicks = 0;
        // Weapon 6 always enters state 5. Weapon 5 enters the charge state 4, and other weapons
        // the shot state 3, only when they can shoot; otherwise the state is left as it was.
        if(weapon == 6)
            state = 5;
        else
        if(weapon == 5)
        {
            if(canShoot)
                state = 4;
        } else
        if(canShoot)
            state = 3;
        // Player height for the projectile test in update, which lets a shot hit only when its
        // height is at most this value.
        height = 12800;
        // A chained shot must not overwrite the state to return to.
        if(returnState != 3 && returnState != 4)
            resumeState = returnState;
        if(target == null)
        {
            // Without a target or ammo, the press ends here, after the timer, height and return
            // state have been set.
            if(!canShoot)
                return;
            aimAngle = GameConfig.deg0;
            if(weapon == 6)
            {
                if(returnState == 74)
                    startAnimation(177, 1);
                else
                    startAnimation(177, 1);
            } else
            if(weapon == 1 || weapon == 4)
                startAnimation(20, 1);
            else
            if(weapon == 5)
                startAnimation(152, -1);
            else
            if(weapon == 3)
                startAnimation(124, 1);
            else
                startAnimation(43, 1);
            // Flag bit 0 turns the straight shot to 180 degrees.
            if((flags & 1) != 0)
                aimAngle = GameConfig.deg180;
        } else
        if(target.isInRange() && (target.type == 1 || target.type == 30 && !target.isInFinalState() && !target.isResting() || target.type == 31 && !target.isInFinalState() && !target.isResting() || target.type == 27 && !target.isInFinalState() && !target.isResting() || target.type == 4 && Game.isHostile(target)) && (resumeState == 1 || resumeState == 2))
        {
            consumesAmmo = false;
            setState(28);
        } else
        if(target.isResting() && target.canReachHero())
        {
            consumesAmmo = false;
            setState(30);
        } else
        if(target.isInFinalState() && target.canAttackHero())
        {
            consumesAmmo = false;
            setState(29);
        } else
        {
            if(!canShoot)
                return;
            int degrees = MathUtil.toDegrees(aimAngle);
            // For example, an aim of 270 degrees gives (270 + 23) / 45 = 6, and shootAnimsType2[6]
            // is 41.
            int sector = (degrees + 23) / 45;
            if(weapon == 2)
                startAnimation(shootAnimsType2[sector], 1);
            else
            if(weapon == 3)
                startAnimation(shootAnimsType3[sector], 1);
            else
            if(weapon == 5)
                playChargeAnimation(-1);
            else
                startAnimation(shootAnimsDefault[sector], 1);
            // Keeps type 28 objects from being chosen as targets for the next two ticks.
            Sprite.aimCooldown = 2;
        }
        shotAngle = aimAngle;
        // Spends entry 4 of the weapon's row; vehicle levels and infinite ammo shoot for free.
        // canFire only needs a positive clip, so a cost larger than what is left takes the clip
        // below zero (1 - 3 = -2), which the reload check reads as empty.
        if(consumesAmmo && !Game.isVehicleLevel() && !Game.isInfiniteAmmo())
            setAmmo(currentAmmo() - LevelTables.weaponStats[weapon * 6 + 4]);
    }

    /**
     * A negative resumeState falls back to idle. State 1 resets the animation and then plays idle,
     * the same as state 35.
     */
    private void finishFiring()
    {
        if(resumeState < 0)
            resumeState = 1;
        switch(resumeState)
        {
        case 1:
            applyFacing();
            // fall through

        case 35:
            playIdleAnimation(-1);
            break;

        default:
            break;
        }
        // The state is set directly, so any resume state other than 1 and 35 keeps the current
        // animation.
        state = resumeState;
        resumeState = -1;
    }

    /**
     * Stores the gadget. Gadget 1 also builds an effect on sheet 1 first.
     */
    public final void setGadget(int newGadget)
    {
        switch(newGadget)
        {
        case 1:
            new SpriteEffect(Game.sheets[1], 0, 0);
            break;

        default:
            break;
        }
        gadget = newGadget;
    }

    public final boolean gadgetPressed()
    {
        if(gadget == 0)
            return false;
        if(Game.isKeyDown(1))
            return true;
        else
            return false;
    }

    /**
     * Throws the line gadget into state 6. It plays animation 62 when a hook target lies ahead
     * (captured in activeHook) or when nothing does, and 59 toward a grapple anchor. A halted
     * player or any other gadget does nothing.
     */
    final void useGadget()
    {
        if(!active)
            return;
        switch(gadget)
        {
        case 1:
            Game.playSound(14);
            state = 6;
            activeHook = null;
            if(hookTarget != null)
            {
                startAnimation(62, 1);
                activeHook = hookTarget;
                return;
            }
            if(grappleAnchor != null)
            {
                startAnimation(59, 1);
                return;
            }
            startAnimation(62, 1);
            break;

        default:
            break;
        }
    }

    /**
     * False in the states where hits are ignored; update also skips the projectile checks then.
     */
    public final boolean isVulnerable()
    {
        if(state == 9 || state == 19 || state == 10 || state == 18 || state == 24 || state == 27 || state == 20 || state == 21 || state == 58 || state == 62 || state == 70 || state == 71 || state == 72 || state == 13 || state == 45 || state == 34 || state == 55 || state == 56 || state == 79 || state == 86 || state == 87 || state == 88 || state == 43 || state == 44)
            return false;
        else
            return true;
    }

    /**
     * False in the dazed states 11 and 12, the dash 22 and the ledge states, where a hit leaves
     * the state unchanged.
     */
    private boolean canFlinch()
    {
        if(state == 11 || state == 12 || state == 22 || state == 50 || state == 51 || state == 53 || state == 54 || state == 55 || state == 56)
            return false;
        else
            return true;
    }

    /**
     * Applies a hit: nothing while invulnerable or in a protected state, then damage unless
     * Game.invincible, and hit type 7 kills outright. The reaction then depends on the state. Only
     * the push and knockback paths read source, so null is allowed for hit types 0, 4, 5, 9, 10,
     * 11 and 14 when not in a tank whose carrier is in state 5.
     */
    final void takeHit(Sprite source, int damage, int hitType)
    {
        if(invulnerableTimer > 0)
            return;
        if(!isVulnerable())
            return;
        Game.flashScreen(5);
        Game.onPlayerHit();
        if(!Game.invincible)
            attributes[2] -= damage;
        if(hitType == 7)
            attributes[2] = 0;
        // Death clamps health at 0 and enters state 27.
        if(attributes[2] <= 0)
        {
            Game.playSound(25);
            attributes[2] = 0;
            setState(27);
            Game.onPlayerDeath();
            return;
        }
        Game.playSound(25);
        // While targeting, the damage still lands but the state does not change.
        if(isTargeting())
            return;
        if(isHanging())
        {
            setState(49);
            return;
        }
        if(isRidingSecondKind())
        {
            setState(58);
            return;
        }
        if(isInTank())
        {
            if(linkedActor.state == 5)
            {
                knockBack(source);
                return;
            }
            setState(67);
            return;
        }
        if(isInVehicle())
        {
            setState(61);
            return;
        }
        // With the line out (states 7 and 8), a hit only grants 16 ticks of invulnerability.
        if(state != 7 && state != 8)
        {
            // In state 26, or on a carrier other than a platform, the player takes the damage
            // without a reaction.
            if(state != 26 && (linkedActor == null || isOnPlatform()))
            {
                switch(hitType)
                {
                case 0:
                case 4:
                case 5:
                case 9:
                case 10:
                    if(canFlinch())
                    {
                        setState(9);
                        return;
                    }
                    return;

                // Hit type 1 adds 16 ticks of invulnerability and then pushes the player the same
                // way as type 12.
                case 1:
                    startInvulnerability(16);
                    break;

                case 3:
                case 13:
                    knockBack(source);
                    return;

                case 11:
                    return;

                case 12:
                    break;

                case 14:
                    if(canFlinch())
                    {
                        Game.spawnEffectAt(2, Game.toScreenX(posX), Game.toScreenY(posY));
                        setState(11);
                    }
                    return;

                default:
                    return;
                }
                if(canFlinch())
                {
                    // The push goes away from the source, judged by the source's facing, or by
                    // position for source types 4, 5 and 7. velX 768 is 3 pixels per tick.
                    boolean fromLeft = source.isFacingLeft();
                    if(source.type == 4 || source.type == 7 || source.type == 5)
                        fromLeft = posX < source.posX;
                    if(fromLeft)
                    {
                        setFacingLeft(false);
                        velX = -768;
                        velY = 0;
                    } else
                    {
                        setFacingLeft(true);
                        velX = 768;
                        velY = 0;
                    }
                    // On a platform the hit flinches in place; elsewhere state 19 pushes the
                    // player for 8 ticks.
                    if(isOnPlatform())
                    {
                        setState(9);
                        velX = 0;
                        return;
                    }
                    setState(19);
                    move();
                    return;
                }
            }
            return;
        }
        startInvulnerability(16);
    }

    /**
     * Pushes the player 3 pixels per tick away from the source, with the side chosen as in
     * takeHit, into state 10, which ends in the get-up state 18.
     */
    private void knockBack(Sprite source)
    {
        boolean fromLeft = source.isFacingLeft();
        if(source.type == 4 || source.type == 7 || source.type == 5)
            fromLeft = posX < source.posX;
        if(fromLeft)
        {
            setFacingLeft(false);
            velX = -768;
            velY = 0;
        } else
        {
            setFacingLeft(true);
            velX = 768;
            velY = 0;
        }
        move();
        setState(10);
    }

    /**
     * Draws the reload gauge while attributes[11] counts down and plays the closing animation
     * afterwards. Both effects are cleared together once that animation ends.
     */
    final void drawReloadIndicator(Graphics graphics)
    {
        // No gauge is drawn in the timing states, on death, or while the line gadget is out.
        if(state == 89 || state == 90 || state == 91)
            return;
        if(state == 27)
            return;
        if(state == 6)
            return;
        if(state == 8)
            return;
        if(state == 7)
            return;
        int remaining = attributes[11];
        // Reload length of the current weapon, entry 3 of its row. A zero here would divide by
        // zero below while a reload runs.
        int total = LevelTables.weaponStats[6 * Game.player.currentWeapon() + 3];
        if(remaining > 0)
        {
            updateBounds(4);
            if(effect == null)
            {
                effect = new SpriteEffect(Game.sheets[4], drawX, drawY);
                effect.play(147, -1);
            }
            if(shadow == null)
            {
                shadow = new SpriteEffect(Game.sheets[4], drawX, drawY);
                shadow.play(150, -1);
            }
            if(effect != null && effect.getSheet() == Game.sheets[4])
            {
                int top = Game.toScreenY(collisionBox[1]);
                // Filled width of the 42-pixel gauge: with 40 reload ticks and 10 left, 42 * 30 /
                // 40 = 31 pixels.
                int fill = 42 * (total - remaining) / total;
                // The clip limits frame 146 to the filled part starting at drawX - 21, and the
                // full-screen clip is restored right after.
                graphics.setClip(drawX - 21, 0, fill, Game.SCREEN_HEIGHT);
                effect.getSheet().drawFrame(graphics, 146, 0, drawX, top, 0);
                graphics.setClip(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
                effect.setPosition(drawX, top);
                effect.draw();
            }
            if(shadow != null && shadow.getSheet() == Game.sheets[4])
            {
                int top = Game.toScreenY(collisionBox[1]);
                shadow.setPosition(drawX, top);
                shadow.draw();
                return;
            }
        } else
        {
            if(shadow != null && shadow.getSheet() == Game.sheets[4])
            {
                updateBounds(4);
                int top = Game.toScreenY(collisionBox[1]);
                shadow.setPosition(drawX, top);
                shadow.draw();
            }
            if(effect != null && effect.getSheet() == Game.sheets[4])
            {
                updateBounds(4);
                // Switches once to the closing animation 148, which plays a single time.
                if(effect.getAnimationId() != 148)
                    effect.play(148, 1);
                int top = Game.toScreenY(collisionBox[1]);
                effect.setPosition(drawX, top);
                effect.draw();
                if(effect.isFinished())
                {
                    effect = null;
                    shadow = null;
                }
            }
        }
    }

    private boolean isWalkingOrIdle()
    {
        if(state == 1 || state == 2)
            return true;
        else
            return false;
    }

    /**
     * attributes[11] is the reload countdown. update keeps it at -1 when idle, so only a positive
     * value means a reload is running.
     */
    private boolean isReloading()
    {
        if(attributes[11] > 0)
            return true;
        else
            return false;
    }

    private void finishOnAnimationEnd()
    {
        if(animation.isFinished())
            setState(1);
    }

    boolean isCrouching()
    {
        if(state == 37 || state == 38)
            return true;
        else
            return false;
    }

    /**
     * Relaunches the pendulum from straight below the anchor toward the facing side. With step s,
     * the speed is 5s when facing left and -5s when facing right, and the angle moves by that
     * speed at once.
     */
    private void resetSwing()
    {
        // The per-tick step scales with swingPower through swingStepBases, divided by 144. swingPower
        // drops by one every 20 ticks.
        swingStep = (8 * LevelTables.swingStepBases[swingPower]) / 144;
        swingAngle = MathUtil.toFixed(GameConfig.deg90);
        swingSpeed = 6 * swingStep;
        if(isFacingLeft())
        {
            swingSpeed -= swingStep;
            swingAngle += swingSpeed;
        } else
        {
            swingSpeed = -swingSpeed;
            swingSpeed += swingStep;
            swingAngle += swingSpeed;
        }
        velX = 0;
        velY = 0;
    }

    /**
     * Runs the swing state 45. Animation 58 flies the player to the grapple, and then the pendulum
     * swings. Each tick the speed changes by swingStep toward 90 degrees; crossing 90 relaunches
     * through resetSwing, and the sign of the speed sets the facing and pose. Key 1 lets go into
     * an arc.
     */
    private void updateSwing()
    {
        if(getAnimationId() == 58)
        {
            // During the fly-in, the rope start leads the player by one tick of velocity.
            lineStartX = posX + velX;
            lineStartY = posY + velY;
            if(animation.isFinished())
            {
                startAnimation(53, -1);
                swingPower = 0;
                placeOverlay(10, lineStartX, lineStartY);
                showOverlay();
                resetSwing();
            }
        } else
        if(getAnimationId() == 53 || getAnimationId() == 52 || getAnimationId() == 54)
        {
            showOverlay();
            if(swingCooldown > 0)
                swingCooldown--;
            // swingPower drops by one every 20 ticks while it is above 0.
            if(swingDelay > 0)
                swingDelay--;
            else
            if(swingPower > 0)
            {
                swingPower--;
                swingDelay = 20;
            }
            if(swingAngle > MathUtil.toFixed(GameConfig.deg90))
            {
                swingSpeed -= swingStep;
                swingAngle += swingSpeed;
                if(swingAngle < MathUtil.toFixed(GameConfig.deg90))
                    resetSwing();
            } else
            if(swingAngle < MathUtil.toFixed(GameConfig.deg90))
            {
                swingSpeed += swingStep;
                swingAngle += swingSpeed;
                if(swingAngle > MathUtil.toFixed(GameConfig.deg90))
                    resetSwing();
            } else
            {
                // Exactly at 90 degrees, the last step is undone before the relaunch.
                swingAngle -= swingSpeed;
                resetSwing();
            }
            if(swingSpeed < 0)
            {
                setFacingLeft(false);
                if(swingAngle >= MathUtil.toFixed(Thresholds.swingHighAngle))
                    startAnimation(52, -1);
                else
                if(swingAngle <= MathUtil.toFixed(Thresholds.swingLowAngle))
                    startAnimation(54, -1);
                else
                    startAnimation(53, -1);
                placeOverlay(123, anchorX, anchorY);
            } else
            {
                setFacingLeft(true);
                if(swingAngle >= MathUtil.toFixed(Thresholds.swingHighAngle))
                    startAnimation(54, -1);
                else
                if(swingAngle <= MathUtil.toFixed(Thresholds.swingLowAngle))
                    startAnimation(52, -1);
                else
                    startAnimation(53, -1);
                placeOverlay(122, anchorX, anchorY);
            }
            // Rope offset from the anchor: ropeLength times the cosine and sine, scaled back with
            // fromFixed.
            int offsetX = ropeLength * MathUtil.cos(MathUtil.fromFixed(swingAngle));
            int offsetY = ropeLength * MathUtil.sin(MathUtil.fromFixed(swingAngle));
            int dx = MathUtil.fromFixed(offsetX);
            int dy = MathUtil.fromFixed(offsetY);
            lineStartX = anchorX + dx;
            lineStartY = anchorY + dy;
            posX = lineStartX;
            posY = lineStartY;
            if(Game.isKeyPressed(1))
            {
                // Undoes the drawOrder increase from setState(45).
                drawOrder--;
                // The landing point moves 20 * 1024 / 19 units per point of swingPower, short of
                // ropeEnd when facing left and past ropeExit when facing right. With swingPower 0
                // it is the node itself.
                if(isFacingLeft())
                    startArc(lineStartX, lineStartY, ropeEnd.fixedX - ((20 * 1024 * swingPower) / 19), ropeEnd.fixedY);
                else
                    startArc(lineStartX, lineStartY, ropeExit.fixedX + ((20 * 1024 * swingPower) / 19), ropeExit.fixedY);
            }
        }
        handleWeaponSwitch();
    }

    /**
     * Rope travel for states 43 and 46. Each tick the angle turns by swingSpeed while the radius
     * and ropeRemaining shrink by ropeStep, so the player spirals in on the anchor. The state
     * becomes endState once ropeRemaining reaches 0 in whole units.
     */
    private void updateRopeTravel(int endState)
    {
        swingAngle += swingSpeed;
        ropeLength -= ropeStep;
        ropeRemaining -= ropeStep;
        posX = anchorX + ((ropeLength * MathUtil.cos(MathUtil.fromFixed(swingAngle))) >> 8);
        posY = anchorY + ((ropeLength * MathUtil.sin(MathUtil.fromFixed(swingAngle))) >> 8);
        lineStartX = posX;
        lineStartY = posY;
        if(MathUtil.fromFixed(ropeRemaining) == 0)
            setState(endState);
    }

    private boolean isHanging()
    {
        if(state == 47 || state == 48 || state == 49)
            return true;
        else
            return false;
    }

    /**
     * Hanging in state 47. Left and right move 5 pixels per tick between anchorX and ropeEnd, and
     * a blocking type 31 object overlapping the body stops the move right. Fire shoots through
     * state 48, and key 1 within 20 pixels of ropeEnd leaves in an arc to ropeExit.
     */
    private void updateHanging()
    {
        if(!Game.isKeyDown(4112) && !Game.isKeyDown(8256))
        {
            startAnimation(112, -1);
            velX = 0;
        } else
        if(Game.isKeyDown(4112))
        {
            if(posX - 1280 > anchorX)
            {
                velX = -1280;
                startAnimation(116, -1);
            } else
            {
                velX = 0;
                startAnimation(112, -1);
            }
            setFacingLeft(true);
        } else
        if(Game.isKeyDown(8256))
        {
            if(posX + 1280 < ropeEnd.fixedX)
            {
                boolean blocked = false;
                for(int i = 0; i < Game.objectCount; i++)
                {
                    Sprite obj;
                    if((obj = Game.objects[i]) != null && obj.type == 31 && obj.blocksPath() && Game.overlaps(collisionBox, obj.collisionBox))
                    {
                        blocked = true;
                        break;
                    }
                }

                if(!blocked)
                    velX = 1280;
                else
                    velX = 0;
                startAnimation(116, -1);
            } else
            {
                velX = 0;
                startAnimation(112, -1);
            }
            setFacingLeft(false);
        }
        if(isFirePressed())
        {
            int weapon = currentWeapon();
            if(canFire(weapon))
            {
                // The ammo is spent here, before the shot state plays.
                setAmmo(currentAmmo() - LevelTables.weaponStats[weapon * 6 + 4]);
                setState(48);
            }
        }
        if(Game.isKeyDown(1) && ropeEnd.fixedX - posX <= 5120)
            startArc(posX, posY, ropeExit.fixedX, ropeExit.fixedY);
    }

    /**
     * Ledge climb in state 53. Animation 269 halves the gap to the carrier's left hitBox edge each
     * tick (40 units, then 20, then 10) and snaps onto the edge at the end. Animation 34 then
     * waits for key group 12368 to climb up.
     */
    private void updateLedgeClimb()
    {
        int id;
        if((id = getAnimationId()) == 269)
        {
            posX += (linkedActor.hitBox[0] - posX) >> 1;
            if(animation.isFinished())
            {
                posX = linkedActor.hitBox[0];
                startAnimation(34, -1);
                return;
            }
        } else
        if(id == 34)
        {
            if(Game.isKeyPressed(12368))
                setState(54);
            followPlatform();
        }
    }

    private void updateLedgeClimbEnd()
    {
        if(animation.isFinished())
        {
            setState(1);
            // The climb ends 15 pixels further right.
            posX += 3840;
        }
        followPlatform();
    }

    /**
     * Carries the player along with a type 38 carrier, whose attributes 10 and 11 give its motion
     * this tick. Walking and dash states add that motion to their own speed, idle replaces its
     * speed with it, and the listed action states copy it. Off a platform it does nothing.
     */
    private void followPlatform()
    {
        if(isOnPlatform())
        {
            if(state == 2 || state == 22 || state == 23)
            {
                velX += linkedActor.attributes[10];
                velY += linkedActor.attributes[11];
                return;
            }
            if(state == 1)
            {
                velX = 0;
                velY = 0;
                velX += linkedActor.attributes[10];
                velY += linkedActor.attributes[11];
                return;
            }
            if(state == 3 || state == 56 || state == 55 || state == 52 || state == 50 || state == 51 || state == 6 || state == 8 || state == 28 || state == 53 || state == 54 || state == 9 || state == 10 || state == 19 || state == 18)
            {
                velX = linkedActor.attributes[10];
                velY = linkedActor.attributes[11];
            }
        }
    }

    private void updateLedgeDrop()
    {
        if(animation.isFinished())
            setState(1);
        followPlatform();
    }

    private void updateLedgeGrab()
    {
        if(animation.isFinished())
            setState(50);
        followPlatform();
    }

    /**
     * Ledge shot in state 51. On frames with an attack box it spawns projectile kind 1, aimed at
     * the target or straight along the facing. At the end, held fire with ammo chains another shot
     * and pays for it now; otherwise the player returns to the ledge idle state 50.
     */
    private void updateLedgeShot()
    {
        if(animation.isFinished())
        {
            int weapon = currentWeapon();
            boolean canShoot = canFire(weapon);
            if(isFirePressed() && canShoot)
            {
                setAmmo(currentAmmo() - LevelTables.weaponStats[weapon * 6 + 4]);
                setState(51);
            } else
            {
                setState(50);
            }
        } else
        {
            updateBounds(2);
            if(!Game.isEmptyRect(attackBox))
            {
                if(target != null)
                    shotAngle = angleTo(target) & 0x3fffffff;
                else
                if(isFacingLeft())
                    shotAngle = GameConfig.deg180;
                else
                    shotAngle = GameConfig.deg0;
                Game.spawnProjectile(1, shotAngle, attackBox[0], attackBox[1], drawOrder, posX, posY, isWeaponTwo(), 0);
            }
        }
        followPlatform();
    }

    private void updateLedgeRecoil()
    {
        if(animation.isFinished())
            setState(50);
        followPlatform();
    }

    /**
     * Ledge idle in state 50. Key group 1028 drops to state 56, and fire with ammo pays for a shot
     * and enters state 51.
     */
    private void updateLedgeIdle()
    {
        if(Game.isKeyDown(1028))
            setState(56);
        int weapon = currentWeapon();
        boolean canShoot = canFire(weapon);
        if(isFirePressed() && canShoot && canShoot)
        {
            setAmmo(currentAmmo() - LevelTables.weaponStats[weapon * 6 + 4]);
            setState(51);
        }
        followPlatform();
    }

    /**
     * Riding a type 33 mount whose attributes[1] is 0. This kind cannot change its horizontal
     * speed, and it blocks weapon switching.
     */
    private boolean isRidingFirstKind()
    {
        if(linkedActor != null && linkedActor.type == 33 && linkedActor.attributes[1] == 0)
            return true;
        else
            return false;
    }

    public final boolean isOnPlatform()
    {
        if(linkedActor != null && linkedActor.type == 38)
            return true;
        else
            return false;
    }

    public final boolean isOnLedge()
    {
        if(state == 50 || state == 51 || state == 53 || state == 54)
            return true;
        else
            return false;
    }

    /**
     * True when attributes[12] of the carrier minus the player's hitBox bottom is from 0 to 255,
     * that is, within one pixel: a difference of 200 gives 0, while 256 gives 1.
     */
    private boolean isAtPlatformTop()
    {
        if((linkedActor.attributes[12] - hitBox[3]) >> 8 == 0)
            return true;
        else
            return false;
    }

    public final boolean isRidingSecondKind()
    {
        if(linkedActor != null && linkedActor.type == 33 && linkedActor.attributes[1] == 1)
            return true;
        else
            return false;
    }

    /**
     * Hit while riding, state 58: the player keeps moving at cruise speed if stopped, and returns
     * to riding when the animation ends.
     */
    private void updateRideHit()
    {
        if(velX == 0)
            velX = cruiseSpeed;
        if(animation.isFinished())
        {
            setState(57);
            return;
        }
        move();
    }

    /**
     * Grab in state 70. Animation 86 winds up into 87. On the frame with an attack box, the line
     * is anchored there and the player flies toward the target mount's center in state 71, keeping
     * that mount's horizontal speed. A second-kind mount being left is released at half cruise
     * speed.
     */
    private void updateGrab()
    {
        if(getAnimationId() == 86 && animation.isFinished())
        {
            startAnimation(87, -1);
            return;
        }
        if(getAnimationId() == 87)
        {
            updateBounds(2);
            if(!Game.isEmptyRect(attackBox) && mountTarget != null)
            {
                lineEndX = anchorX = attackBox[0];
                lineEndY = anchorY = attackBox[1];
                mountTarget.updateBounds(0);
                lineStartX = mountTarget.getCenterXAt(0);
                lineStartY = mountTarget.getCenterYAt(0);
                setState(71);
                int angle = MathUtil.angleOf(lineStartX - anchorX, lineStartY - anchorY);
                int speed = MathUtil.fromFixed(MathUtil.abs(2560));
                velX = speed * MathUtil.cos(angle) + mountTarget.velX;
                velY = speed * MathUtil.sin(angle);
                if(isRidingSecondKind())
                {
                    linkedActor.owner = null;
                    linkedActor.velX = cruiseSpeed / 2;
                    linkedActor.state = 2;
                    linkedActor = null;
                }
            }
        }
    }

    /**
     * Pull in state 71: the line runs from the hand to the mount's center, and the player is drawn
     * just above the mount. When the bodies touch, the player snaps onto the mount for the
     * mounting animation in state 72.
     */
    private void updateGrabPull()
    {
        updateBounds(0);
        mountTarget.updateBounds(0);
        drawOrder = mountTarget.drawOrder + 1;
        mountTarget.updateBounds(0);
        lineStartX = mountTarget.getCenterXAt(0);
        lineStartY = mountTarget.getCenterYAt(0);
        updateBounds(2);
        lineEndX = attackBox[0];
        lineEndY = attackBox[1];
        if(Game.overlaps(bodyBox, mountTarget.bodyBox))
        {
            setState(72);
            posX = mountTarget.posX;
            posY = mountTarget.posY;
            heightOffset = -80;
            applyFacing();
        }
    }

    /**
     * Mounting in state 72 holds the player on the mount and attaches when the animation ends.
     */
    private void updateGrabMount()
    {
        posX = mountTarget.posX;
        posY = mountTarget.posY;
        if(animation.isFinished())
        {
            attachTo(mountTarget);
            mountTarget.stopMotion();
            mountTarget = null;
            drawOrder = 20;
        }
    }

    /**
     * A wrecked carrier blocks leaving it and also firing from it.
     */
    private boolean canLeaveMount()
    {
        if(linkedActor != null && linkedActor.isWrecked())
            return false;
        else
            return true;
    }

    /**
     * Recognises a shooting animation. On a type 33 mount this is the passed id 77 to 84, or the
     * current animation 18 to 22, which the type 33 case reaches by falling through. On a type 1
     * carrier only 18 to 22 count.
     */
    private boolean isMountedShooting(int id)
    {
        if(linkedActor == null)
            return false;
        switch(linkedActor.type)
        {
        case 33:
            if(id >= 77 && id <= 84)
                return true;
            // fall through

        case 1:
            if(getAnimationId() >= 18 && getAnimationId() <= 22)
                return true;
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Riding in state 57 keeps the player on screen as the view scrolls. With no direction held,
     * the speed holds the player between screen columns 75 and 90: column 70 goes fast and column
     * 95 slow. Held keys pick the slow, fast or vertical speeds, but at column 60 or below, or 180
     * or above, cruise speed is forced. Charging, shooting or jumping to a nearby vehicle follow.
     */
    private void updateRiding()
    {
        drawOrder = 20;
        if(velX == 0)
            velX = cruiseSpeed;
        if(Game.isKeyDown(16350))
        {
            if(!isRidingFirstKind())
            {
                if(Game.isKeyDown(4242))
                    velX = slowSpeed;
                if(Game.isKeyDown(8776))
                    velX = fastSpeed;
            }
            if(Game.isKeyDown(1038))
                velY = -verticalSpeed;
            if(Game.isKeyDown(2944))
                velY = verticalSpeed;
            int column = Game.toScreenX(posX + velX);
            if(column <= 60 || column >= 180)
                velX = cruiseSpeed;
        } else
        {
            velY = 0;
            int column = Game.toScreenX(posX + velX);
            if(column >= 75 && column <= 90)
                velX = cruiseSpeed;
            else
            if(column < 75)
                velX = fastSpeed;
            else
            if(column > 90)
                velX = slowSpeed;
        }
        probeHorizontal(isFacingLeft());
        move();
        // A halted rider still moves, but does nothing else.
        if(!active)
            return;
        if(currentWeapon() == 5)
        {
            if(!isLockOnAnimation(getAnimationId()))
            {
                int id = getAnimationId();
                int table[] = isRidingSecondKind() ? chargeAnimsMounted : chargeAnims;
                boolean charging = false;
                for(int i = 0; i < table.length; i++)
                {
                    if(id == table[i])
                    {
                        charging = true;
                        break;
                    }
                }

                if(charging)
                {
                    if(isFirePressed())
                    {
                        chargeTicks++;
                        // The lock threshold grows by 4 ticks per lock and chargeTicks is not
                        // reset, so locks come at 16, 20 and 24 ticks of holding. Clearing the
                        // target lets the next tick's search pick a new one.
                        if(chargeTicks >= 16 + (lockOnCount << 2) && target != null)
                        {
                            playChargeAnimation(-1);
                            addLockOn(target);
                            target = null;
                            return;
                        }
                        return;
                    }
                    // On release, each locked object moves from flag 8192 (set by addLockOn) to
                    // 16384. With no locks, the current target is marked instead.
                    volleyCount = lockOnCount > 0 ? lockOnCount : 1;
                    for(int i = 0; i < lockOnCount; i++)
                    {
                        lockOnTargets[i].removeFlags(8192);
                        lockOnTargets[i].addFlags(16384);
                    }

                    if(lockOnCount == 0 && target != null)
                    {
                        target.removeFlags(8192);
                        target.addFlags(16384);
                    }
                    playLockOnAnimation(1);
                    clearLockOns();
                    Game.playSound(22);
                    return;
                }
                if(isFirePressed())
                {
                    playChargeAnimation(-1);
                    return;
                }
                startAnimation(74, -1);
                return;
            }
            if(animation.isFinished())
            {
                startAnimation(74, -1);
                return;
            }
        } else
        if(isMountedShooting(getAnimationId()))
        {
            updateBounds(2);
            if(!Game.isEmptyRect(attackBox))
            {
                if(target != null)
                    aimAngle = angleTo(target) & 0x3fffffff;
                // The projectile starts one tick ahead by velX and inherits velX, so shots keep
                // pace with the moving mount.
                Game.spawnProjectile(projectileType(), aimAngle, attackBox[0] + velX, attackBox[1], drawOrder, posX + velX, posY, false, velX);
            }
            if(animation.isFinished())
            {
                startAnimation(74, -1);
                return;
            }
        } else
        if(canLeaveMount() && Game.isKeyPressed(1))
        {
            // Key 1 jumps to a nearby type 1 vehicle through the grab states.
            if(nearbyMount != null && nearbyMount.type == 1)
            {
                setState(70);
                mountTarget = nearbyMount;
                return;
            }
        } else
        if(canLeaveMount() && Game.isKeyDown(16416) && (isMountedShooting(getAnimationId()) && animation.isFinished() || !isMountedShooting(getAnimationId())))
        {
            startAnimation(aimAnimForAngle(77, aimAngle, false), 1);
        }
    }

    /**
     * Entering a vehicle in state 59 keeps moving at cruise speed, then drives in state 60.
     */
    private void updateVehicleEnter()
    {
        if(velX == 0)
            velX = cruiseSpeed;
        if(animation.isFinished())
            setState(60);
    }

    private void updateVehicleHit()
    {
        if(animation.isFinished())
        {
            setState(60);
            return;
        } else
        {
            move();
            return;
        }
    }

    /**
     * Linked to a type 1 carrier that is not the tank kind (attributes[3] equal to 3).
     */
    public final boolean isInVehicle()
    {
        if(linkedActor != null && linkedActor.type == 1 && linkedActor.attributes[3] != 3)
            return true;
        else
            return false;
    }

    /**
     * Sectors 3 to 5 cover about 112 to 246 degrees and face left; any other sector faces right.
     */
    private void faceBySector(int sector)
    {
        if(sector >= 3 && sector <= 5)
        {
            setFacingLeft(true);
            return;
        } else
        {
            setFacingLeft(false);
            return;
        }
    }

    /**
     * Boarding in state 62 jumps from the current seat to mountTarget. At the end of animation 30,
     * the old vehicle is released in state 5 at cruise speed. Animation 31 then flies the player
     * along a curve in screen pixels whose control point lies midway and 20 pixels above the
     * higher end. A type 33 mount is attached on landing; other mounts first play landing
     * animation 17.
     */
    private void updateBoarding()
    {
        if(getAnimationId() == 30 && animation.isFinished())
        {
            startAnimation(31, 1);
            if(isInVehicle())
            {
                linkedActor.owner = null;
                linkedActor.setVehicleState(5);
                linkedActor.velX = cruiseSpeed;
                linkedActor = null;
            }
            updateBounds(0);
            mountTarget.updateBounds(0);
            lineStartX = Game.toScreenX(getCenterXAt(0));
            lineStartY = Game.toScreenY(bodyBox[3]);
            arcEndX = Game.toScreenX(mountTarget.getCenterXAt(0));
            arcEndY = Game.toScreenY(mountTarget.getCenterYAt(0));
            arcProgress = 0;
            drawOrder = mountTarget.drawOrder + 1;
            heightOffset = 0;
        }
        if(getAnimationId() == 31)
        {
            int duration = getAnimationDuration();
            if(++arcProgress <= duration)
            {
                // The curve is evaluated at arcProgress / duration in MathUtil.unit steps, and the
                // draw position is converted back into the world position.
                MathUtil.bezier(lineStartX, lineStartY, (lineStartX + arcEndX) / 2, (lineStartY < arcEndY ? lineStartY : arcEndY) - 20, arcEndX, arcEndY, (arcProgress * MathUtil.unit) / duration);
                drawX = MathUtil.resultX;
                drawY = MathUtil.resultY;
                moveToDrawPosition();
            } else
            {
                posX = mountTarget.posX;
                posY = mountTarget.posY;
                if(mountTarget.type == 33)
                {
                    attachTo(mountTarget);
                } else
                {
                    heightOffset = -80;
                    startAnimation(17, 1);
                }
                applyFacing();
            }
        }
        if(getAnimationId() == 17)
        {
            posX = mountTarget.posX;
            posY = mountTarget.posY;
            if(animation.isFinished())
            {
                attachTo(mountTarget);
                mountTarget = null;
                drawOrder = 20;
            }
        }
    }

    /**
     * Vehicle driving in state 60 uses the same screen-column speed rule as riding, but every
     * direction key can change the speed. The player faces right whenever nothing is targeted, and
     * fire aims by sector. Key 1 jumps to a vehicle, or to a type 33 mount in state 3.
     */
    private void updateVehicle()
    {
        if(target == null)
            setFacingLeft(false);
        drawOrder = 20;
        if(velX == 0)
            velX = cruiseSpeed;
        if(Game.isKeyDown(16350))
        {
            if(Game.isKeyDown(4242))
                velX = slowSpeed;
            if(Game.isKeyDown(8776))
                velX = fastSpeed;
            if(Game.isKeyDown(1038))
                velY = -verticalSpeed;
            if(Game.isKeyDown(2944))
                velY = verticalSpeed;
            int column = Game.toScreenX(posX + velX);
            if(column <= 60 || column >= 180)
                velX = cruiseSpeed;
        } else
        {
            velY = 0;
            int column = Game.toScreenX(posX + velX);
            if(column >= 75 && column <= 90)
                velX = cruiseSpeed;
            else
            if(column < 75)
                velX = fastSpeed;
            else
            if(column > 90)
                velX = slowSpeed;
        }
        probeHorizontal(isFacingLeft());
        move();
        if(isMountedShooting(getAnimationId()))
        {
            updateBounds(2);
            if(!Game.isEmptyRect(attackBox))
                Game.spawnProjectile(projectileType(), aimAngle, attackBox[0] + velX, attackBox[1], drawOrder, posX + velX, posY, false, velX);
            if(animation.isFinished())
            {
                playIdleAnimation(-1);
                return;
            }
        } else
        if(Game.isKeyPressed(1))
        {
            if(nearbyMount != null && (nearbyMount.type == 1 || nearbyMount.type == 33 && nearbyMount.state == 3))
            {
                setState(62);
                mountTarget = nearbyMount;
                return;
            }
        } else
        if(Game.isKeyDown(16416) && canLeaveMount() && (isMountedShooting(getAnimationId()) && animation.isFinished() || !isMountedShooting(getAnimationId())))
        {
            int degrees = MathUtil.toDegrees(aimAngle);
            int sector = (degrees + 23) / 45;
            faceBySector(sector);
            startAnimation(shootAnimsDefault[sector], 1);
        }
    }

    public final boolean isInTank()
    {
        if(linkedActor != null && linkedActor.type == 1 && linkedActor.attributes[3] == 3)
            return true;
        else
            return false;
    }

    /**
     * Tank driving in state 64 moves at 10 pixels per tick horizontally and 7 vertically. Fire
     * stops it and enters state 66.
     */
    private void updateTankMove()
    {
        drawOrder = 20;
        handleMovement(2560, 1792, 63);
        move();
        if(isFirePressed())
        {
            velX = 0;
            velY = 0;
            setState(66);
        }
    }

    private void updateTankHit()
    {
        if(animation.isFinished())
        {
            setState(63);
            return;
        } else
        {
            move();
            return;
        }
    }

    private void updateTankEnter()
    {
        if(animation.isFinished())
            setState(63);
    }

    /**
     * Exit in state 69 unlinks the tank when the animation ends, and the player stands.
     */
    private void updateTankExit()
    {
        if(animation.isFinished())
        {
            heightOffset = 0;
            linkedActor.owner = null;
            linkedActor = null;
            setState(1);
        }
    }

    /**
     * Tank shot in state 65: on frames with an attack box it spawns projectile kind 34 straight
     * along flag bit 0. At the end, held fire repeats state 65; otherwise the tank stands in state
     * 63.
     */
    private void updateTankFire()
    {
        if(animation.isFinished())
        {
            if(isFirePressed())
            {
                setState(65);
                return;
            }
            setState(63);
        } else
        {
            updateBounds(2);
            if(!Game.isEmptyRect(attackBox))
            {
                if((flags & 1) != 0)
                    shotAngle = GameConfig.deg180;
                else
                    shotAngle = GameConfig.deg0;
                Game.spawnProjectile(34, shotAngle, attackBox[0], attackBox[1], drawOrder, posX, posY, false, 0);
            }
        }
    }

    /**
     * State 66: when the animation ends, key 1 repeats it; otherwise the tank stands in state 63.
     */
    private void updateTankFireEnd()
    {
        if(animation.isFinished())
            if(Game.isKeyPressed(1))
                setState(66);
            else
                setState(63);
    }

    /**
     * Tank idle in state 63: a direction with ground underneath starts driving. A type 104 carrier
     * with attributes[2] equal to 2 counts as ground.
     */
    private void updateTankIdle()
    {
        if(Game.isKeyDown(16350))
        {
            scanSurroundingTiles(true);
            int moveAnim = moveAnimation();
            if(Sprite.isWalkableType(nearbyTiles[8]) || linkedActor != null && linkedActor.type == 104 && linkedActor.attributes[2] == 2)
            {
                if(Game.isKeyDown(4112))
                {
                    Game.vibrate(1);
                    setFacingLeft(true);
                }
                if(Game.isKeyDown(8256))
                {
                    Game.vibrate(1);
                    setFacingLeft(false);
                }
                if(Game.isKeyDown(130))
                    setFacingLeft(true);
                if(Game.isKeyDown(520))
                    setFacingLeft(false);
                startAnimation(moveAnim, -1);
                setState(64);
            }
        }
        if(isFirePressed())
        {
            if(!active)
                return;
            velX = 0;
            velY = 0;
            setState(66);
        }
    }

    /**
     * Pushing keeps the combined speed (velX + accelX) in (256, 2560]. For example, with accelX 0
     * the speed stays between 256 and 2560. At the minimum, push mode 2 is shown. The HUD level is
     * 1 plus the speed in whole pixels.
     */
    private void updatePushing()
    {
        // Animation 261 is the waiting pose. The first left or right press starts the slow push
        // animation on the player, the partner and the carrier together.
        if(getAnimationId() == 261)
        {
            if(Game.isKeyPressed(8256) || Game.isKeyPressed(4112))
            {
                startAnimation(174, 1);
                Game.partner.animation.playSequence(7, 1, true);
                linkedActor.animation.playSequence(47, 1, true);
                linkedActor.restartPushTimer();
            }
        } else
        if(Game.isKeyPressed(8256) && Game.isKeyReleased(4112) || Game.isKeyPressed(4112) && Game.isKeyReleased(8256))
            linkedActor.restartPushTimer();
        // accelX comes from the carrier each tick, so the clamps below are relative to the
        // carrier's current offset.
        accelX = linkedActor.computeMoveStep();
        if(velX + accelX > 2560)
            velX = 2560 - accelX;
        if(velX + accelX <= 256)
        {
            velX = 256 - accelX;
            Game.setPushMode(2);
        } else
        {
            Game.setPushMode(1);
        }
        // For example, velX 1280 shows level 1 + 5 = 6.
        Game.setPushLevel(1 + (velX >> 8));
        if(animation.isFinished())
        {
            // The speed picks the next push pose for all three: 832 or less is slow, 1984 or more
            // is fast, and anything between is medium.
            if(velX <= 832)
            {
                startAnimation(174, 1);
                Game.partner.animation.playSequence(7, 1, true);
                linkedActor.animation.playSequence(47, 1, true);
            } else
            if(velX >= 1984)
            {
                startAnimation(173, 1);
                Game.partner.animation.playSequence(6, 1, true);
                linkedActor.animation.playSequence(46, 1, true);
            } else
            {
                startAnimation(172, 1);
                Game.partner.animation.playSequence(5, 1, true);
                linkedActor.animation.playSequence(45, 1, true);
            }
        }
        // The partner moves at the player's speed.
        Game.partner.velX = velX;
    }

    public final boolean isTargeting()
    {
        if(state == 74 || state == 5)
            return true;
        else
            return false;
    }

    /**
     * Targeting in state 74. Held directions steer the cursor, with speed growing by 6 pixels per
     * tick up to 16; releasing a direction stops that axis. The cursor stays inside the view, and
     * every targetable object under it is locked on. Fire with at least one lock releases the
     * volley through fire(74).
     */
    private void updateTargeting()
    {
        if(lockOnCount > 0 && isFirePressed())
            fire(74);
        if(Game.isKeyDown(16350))
        {
            int dirX = 0;
            int dirY = 0;
            if(Game.isKeyDown(4242))
                dirX = -1;
            if(Game.isKeyDown(8776))
                dirX = 1;
            if(Game.isKeyDown(1038))
                dirY = -1;
            if(Game.isKeyDown(2944))
                dirY = 1;
            if(dirX != 0)
            {
                cursorVelX += dirX * 6;
                // For example, holding right gives 6, then 12, then 18 capped to 16.
                if(MathUtil.abs(cursorVelX) > 16)
                    cursorVelX = dirX << 4;
            } else
            {
                cursorVelX = 0;
            }
            if(dirY != 0)
            {
                cursorVelY += dirY * 6;
                if(MathUtil.abs(cursorVelY) > 16)
                    cursorVelY = dirY << 4;
            } else
            {
                cursorVelY = 0;
            }
        } else
        {
            cursorVelX = 0;
            cursorVelY = 0;
        }
        Game.cursor.posX += cursorVelX << 8;
        Game.cursor.posY += cursorVelY << 8;
        if(Game.cursor.posX < Game.viewBounds[0])
            Game.cursor.posX = Game.viewBounds[0];
        if(Game.cursor.posX > Game.viewBounds[2])
            Game.cursor.posX = Game.viewBounds[2];
        if(Game.cursor.posY < Game.viewBounds[1])
            Game.cursor.posY = Game.viewBounds[1];
        if(Game.cursor.posY > Game.viewBounds[3])
            Game.cursor.posY = Game.viewBounds[3];
        // Objects already locked are skipped, and addLockOn stops at 10.
        for(int i = 0; i < Game.objectCount; i++)
        {
            Sprite obj;
            if((obj = Game.objects[i]) != null && !isLockedOn(obj) && isTargetable(obj) && Game.overlaps(Game.cursor.collisionBox, obj.collisionBox))
                addLockOn(obj);
        }

    }

    private void updateProneStart()
    {
        if(animation.isFinished())
            setState(77);
    }

    private void updateProneEnd()
    {
        if(animation.isFinished())
            setState(1);
    }

    /**
     * Prone idle in state 77: a direction over walkable ground starts crawling in state 78, set
     * directly to keep the crawl animation.
     */
    private void updateProneIdle()
    {
        if(Game.isKeyDown(16350))
        {
            scanSurroundingTiles(true);
            int moveAnim = moveAnimation();
            if(Sprite.isWalkableType(nearbyTiles[8]))
            {
                if(Game.isKeyDown(4112))
                {
                    Game.vibrate(1);
                    setFacingLeft(true);
                }
                if(Game.isKeyDown(8256))
                {
                    Game.vibrate(1);
                    setFacingLeft(false);
                }
                if(Game.isKeyDown(130))
                    setFacingLeft(true);
                if(Game.isKeyDown(520))
                    setFacingLeft(false);
                startAnimation(moveAnim, -1);
                state = 78;
            }
        }
    }

    private void updateProneMove()
    {
        handleMovement(2048, 1280, 77);
    }

    boolean isProne()
    {
        if(state == 77 || state == 78)
            return true;
        else
            return false;
    }

    /**
     * Draws the meter above the player: a 50-pixel white bar with a black border and a red fill of
     * meterValue * 50 / meterMax pixels. For example, 30 of 60 ticks fills 25 pixels.
     */
    public static void drawMeter(Graphics graphics)
    {
        int left = Game.player.drawX - 25;
        int top = Game.toScreenY(Game.player.collisionBox[1]) - 5;
        graphics.setColor(0);
        graphics.fillRect(left - 1, top - 1, 52, 7);
        graphics.setColor(0xffffff);
        graphics.fillRect(left, top, 50, 5);
        graphics.setColor(0xff0000);
        graphics.fillRect(left, top, (meterValue * 50) / meterMax, 5);
    }

    /**
     * Arms the meter event with both the full and the remaining time set to duration.
     */
    public static void startMeter(int duration, int key, int pointId)
    {
        meterValue = duration;
        meterMax = duration;
        meterKey = key;
        meterPoint = Sprite.findPathNode(pointId);
    }

    /**
     * Meter event in state 79. The key overlay shows above the player. Each press spawns a random
     * pickup that flies on a curve from the player's center to the meter point, offset up to 20
     * pixels each way, with the control point 70 pixels above the higher end. The event ends after
     * meterValue ticks.
     */
    private void updateMeterEvent()
    {
        applyFacing();
        if(placeOverlay(92 + meterKey, posX, collisionBox[1] - MathUtil.toFixed(5)))
            showOverlay();
        if(Game.isKeyPressed(Game.mapKey(1 << meterKey)))
        {
            Game.playSound(44);
            int pickupType = Game.random(0, 2);
            Sprite pickup = Sprite.createPickup(posX, posY, pickupType);
            pickup.state = 2;
            pickup.drawOrder = 100;
            int fromX = Game.player.getCenterXAt(0);
            int fromY = Game.player.getCenterYAt(0);
            int offsetX = Game.random(-20, 20);
            int toX = meterPoint.fixedX + MathUtil.toFixed(offsetX);
            int offsetY = Game.random(-20, 20);
            int toY = meterPoint.fixedY + MathUtil.toFixed(offsetY);
            // Attributes 4 to 9 of the pickup hold the curve in pixels: start, end, then control
            // point.
            pickup.attributes[4] = MathUtil.fromFixed(fromX);
            pickup.attributes[5] = MathUtil.fromFixed(fromY);
            pickup.attributes[8] = MathUtil.fromFixed((fromX + toX) / 2);
            pickup.attributes[9] = MathUtil.fromFixed(fromY < toY ? fromY : toY) - 70;
            pickup.attributes[6] = MathUtil.fromFixed(toX);
            pickup.attributes[7] = MathUtil.fromFixed(toY);
        }
        if(--meterValue <= 0)
        {
            stopMotion();
            if(Options.meterRewards)
                Game.onMeterComplete();
            setState(1);
        }
    }

    /**
     * Arms a prompt. meterValue doubles as its time limit, counted down in frame deltas.
     */
    public static void startPrompt(int duration, int event, int animationId)
    {
        meterValue = duration;
        meterMax = duration;
        promptEvent = event;
        promptAnim = animationId;
    }

    /**
     * Prompt in state 80. A correct answer plays promptAnim; a wrong answer or running out of time
     * costs 27 health. Both outcomes close the prompt and trigger promptEvent. Once the prompt is
     * idle, the player returns to idle when the animation ends.
     */
    private void updatePrompt()
    {
        if(Game.isPromptIdle())
        {
            if(animation.isFinished())
                setState(1);
        } else
        {
            meterValue -= MathUtil.frameDelta;
            if(Game.promptResult() == 1)
            {
                startAnimation(promptAnim, 1);
                Game.closePrompt();
                Sprite.triggerEvent(promptEvent);
            } else
            if(Game.promptResult() == 2 || meterValue < 0)
            {
                Game.closePrompt();
                // A null source works here: hit type 0 only flinches and never reads it.
                takeHit(null, 27, 0);
                Sprite.triggerEvent(promptEvent);
            }
        }
    }

    /**
     * One tick for the player. With skipHidden set, an invisible player skips the logic but still
     * advances its animations.
     */
    public final void update(boolean skipHidden)
    {
        beginUpdate();
        if(!needsSetup)
            Game.clearKey(16350);
        // Counted down before the floor, so the timer rests at 0.
        invulnerableTimer--;
        if(targetMemory > 0)
            targetMemory--;
        if(invulnerableTimer <= 0)
            invulnerableTimer = 0;
        tickAimCooldown();
        // The overlay is dropped as soon as it stops being visible.
        if(overlay != null)
        {
            overlay.update();
            if(!overlay.isVisible())
                overlay = null;
        }
        if(state != 22 && state != 23)
            dashEffect = null;
        if(skipHidden && !isVisible())
        {
            updateEffects();
            return;
        }
        // Reloading
        if(!Game.isVehicleLevel() && !Game.isInfiniteAmmo())
        {
            int clipSize = LevelTables.weaponStats[currentWeapon() * 6];
            int ammo;
            // A reload starts when the clip is empty, or on the reload key when the clip is partly
            // used. It needs reserve ammo and no reload already running (attributes[11] < 0).
            if(((ammo = currentAmmo()) <= 0 || ammo < clipSize && Game.isKeyPressed(0x40000)) && currentReserve() > 0 && state != 0 && state != 26 && state != 3 && state != 27 && attributes[11] < 0)
            {
                int weapon;
                // weapon holds the current weapon from here on and gives the reload length below.
                if((weapon = currentWeapon()) != 1 && weapon != 2)
                    Game.playSound(24);
                else
                    Game.playSound(41);
                applyFacing();
                // A standing or walking player returns to the idle pose, with state 1 stored as
                // the state to resume after the reload.
                if(isWalkingOrIdle())
                {
                    playIdleAnimation(-1);
                    resumeState = 1;
                    applyFacing();
                    setState(1);
                }
                attributes[11] = LevelTables.weaponStats[weapon * 6 + 3];
            }
            // The countdown runs while 0 or more and rests at -1. A 20-tick reload is set to 20,
            // lowered to 19 on the same tick, reloads when it reaches 0, and falls to -1 on the
            // next tick.
            if(attributes[11] >= 0)
            {
                attributes[11]--;
                if(attributes[11] == 0)
                {
                    if(currentReserve() > 0)
                    {
                        int reserve = currentReserve();
                        int clip = LevelTables.weaponStats[currentWeapon() * 6];
                        int loaded = currentAmmo();
                        // A reserve of 50000 refills the clip without being spent. Otherwise the
                        // clip takes what the reserve can give: a clip of 30 with 5 loaded and a
                        // reserve of 10 ends at 15 loaded and 0 reserve, while a reserve of 40
                        // ends at 30 and 15.
                        if(reserve > 0 && reserve != 50000)
                        {
                            if(reserve < clip - loaded)
                            {
                                setReserve(0);
                                setAmmo(reserve + loaded);
                            } else
                            {
                                setReserve(reserve - clip + loaded);
                                setAmmo(clip);
                            }
                        } else
                        {
                            setAmmo(clip);
                        }
                    }
                    // A standing or walking player resumes the state stored when the reload began.
                    if(isWalkingOrIdle())
                        finishFiring();
                }
            }
        }
        if(attributes[15] > 0)
            attributes[15]--;
        // Incoming projectiles and hazards
        if(invulnerableTimer <= 0 && isVulnerable())
        {
            Sprite shot;
            // Stops at the first empty projectile slot, so later slots are not checked.
            for(int i = 0; i < Game.projectileCount && (shot = Game.projectiles[i]) != null; i++)
            {
                if(shot.type == 2)
                {
                    int kind;
                    // Only the listed enemy projectile kinds can hit, and only when their height
                    // is at most the player's.
                    if(((kind = shot.attributes[0]) == 7 || kind == 21 || kind == 30 || kind == 22 || kind == 23 || kind == 24 || kind == 14 || kind == 15 || kind == 11 || kind == 16 || kind == 17) && shot.height <= height)
                    {
                        int hitType = 0;
                        // The player's own shots hurt only once reflected.
                        if(!shot.isPlayerOwned() || shot.isReflected())
                        {
                            // Kind 21 hits when its point lies in the body box. The other kinds
                            // test their box, and kind 24 dazes with hit type 14.
                            if(kind == 21)
                            {
                                if(Game.containsPoint(shot.posX, shot.posY, bodyBox))
                                {
                                    takeHit(shot, Sprite.damageFor(kind), 0);
                                    shot.state = 2;
                                }
                            } else
                            {
                                if(kind == 24)
                                    hitType = 14;
                                if(Game.touchesBox(shot, bodyBox))
                                {
                                    takeHit(shot, Sprite.damageFor(kind), hitType);
                                    shot.state = 2;
                                }
                            }
                        }
                    }
                } else
                if(shot.type == 108)
                {
                    // Type 108 with attributes[5] equal to 33 hurts on touching the hit box, with
                    // hit type 12.
                    if(shot.attributes[5] == 33 && Game.overlaps(shot.bodyBox, hitBox))
                        takeHit(shot, Sprite.damageFor(33), 12);
                } else
                if(shot.type == 20)
                {
                    // Type 20 deals 27 damage and then adds 32 ticks of invulnerability. takeHit
                    // starts none for hit type 0, so this call is what protects the player
                    // afterwards.
                    if(shot.overlapsBody(this))
                    {
                        if(shot.attributes[5] == 4)
                            shot.attributes[5] = 0;
                        takeHit(shot, 27, 0);
                        startInvulnerability(32);
                    }
                } else
                if(shot.type == 39)
                {
                    if(shot.state == 3 && shot.overlapsBox(shot.attackBox, this))
                        takeHit(shot, 27, 31);
                } else
                if(shot.type == 8 && shot.overlapsBody(this))
                {
                    attack(this, 27, 1, 31);
                    startInvulnerability(16);
                }
            }

        }
        // Target selection
        findTarget:
        {
            // Target search over all objects in view that are targetable and not already locked.
            // An object in range within 10 pixels of the player's height (2560 units) wins at
            // once. Otherwise the best object within distance 400 is kept, and once a same-height
            // candidate is held, only same-height ones can replace it. An object to kick or punch
            // overrides the result.
            if(canTarget())
            {
                Sprite best = null;
                Sprite interactive = null;
                int bestDistance = 400;
                boolean bestSameLevel = false;
                for(int i = 0; i < Game.objectCount; i++)
                {
                    if(Game.objects[i] != null && !isLockedOn(Game.objects[i]))
                    {
                        boolean sameLevel = MathUtil.abs(Game.objects[i].posY - posY) < 2560;
                        if(isTargetable(Game.objects[i]) && Game.isInside(Game.objects[i].bodyBox, Game.viewBounds))
                        {
                            if(Game.objects[i].isInFinalState() && Game.objects[i].canAttackHero())
                            {
                                interactive = Game.objects[i];
                            } else
                            if(Game.objects[i].isResting() && Game.objects[i].canReachHero())
                            {
                                interactive = Game.objects[i];
                            } else
                            if(Game.objects[i].isInRange() && sameLevel && Game.objects[i].type != 28)
                            {
                                Sprite close = Game.objects[i];
                                aimAngle = angleTo(close) & 0x3fffffff;
                                setTarget(close);
                                // Leaving the labelled block also skips clearing grappleAnchor and
                                // refreshing targetMemory for this tick.
                                break findTarget;
                            }
                            int distance = targetDistance(Game.objects[i], bestDistance);
                            // Type 28 objects are passed over while the aim cooldown from a shot
                            // runs.
                            if(Game.objects[i].type == 28 && Sprite.aimCooldown != 0)
                                distance = -1;
                            if((distance != -1 || sameLevel && !bestSameLevel) && Game.objects[i].type != 28 && (!bestSameLevel || sameLevel))
                            {
                                bestSameLevel = sameLevel;
                                best = Game.objects[i];
                                bestDistance = distance;
                                // targetDistance has just stored the angle to this object in
                                // lastAngle.
                                aimAngle = lastAngle;
                            }
                        }
                    }
                }

                setTarget(best);
                if(interactive != null)
                {
                    // Set directly, so previousTarget keeps the value from setTarget(best).
                    target = interactive;
                    aimAngle = 0;
                }
            } else
            {
                setTarget(null);
            }
            // The grapple point survives only while the gadget is being thrown (state 6) or swung
            // on (state 45).
            if(state != 6 && state != 45)
                grappleAnchor = null;
            if(target != null)
                targetMemory = 30;
        }
        // Hook point search in facing direction
        hookTarget = null;
        if(canTarget())
        {
            int bestDistance = Integer.MAX_VALUE;
            for(int i = 0; i < Game.objectCount; i++)
            {
                Sprite obj;
                int dx;
                int distance;
                if((obj = Game.objects[i]) != null && ((distance = MathUtil.abs(dx = obj.posX - posX >> 8)) >= 60 || obj.type == 30 && obj.isShieldReady()) && distance < bestDistance && (obj.type == 30 && obj.hasShield() || obj.type == 31 && obj.canBePulled() || obj.type == 27 && obj.canBeHooked()) && (dx > 0 && !isFacingLeft() || dx < 0 && isFacingLeft()))
                {
                    bestDistance = distance;
                    hookTarget = obj;
                }
            }

        }
        // Mountable search
        if(Game.isVehicleLevel())
        {
            if(!(Game.sequence != null && !Game.sequence.active) && state != 0 && state != 20 && state != 21 && state != 11 && state != 12 && state != 13 && state != 62 && state != 70 && state != 71 && state != 72 && state != 45)
            {
                int bestDistance = 400;
                nearbyMount = null;
                for(int i = 0; i < Game.objectCount; i++)
                {
                    Sprite candidate = Game.objects[i];
                    int distance;
                    // targetDistance also overwrites lastAngle for each candidate.
                    if(Game.objects[i] != null && (candidate.type == 1 && candidate.state != 5 && candidate.attributes[3] != 3 || candidate.type == 33 && !candidate.isWrecked() && candidate.state == 3) && candidate.owner == null && (distance = targetDistance(candidate, bestDistance)) != -1)
                    {
                        nearbyMount = candidate;
                        bestDistance = distance;
                    }
                }

            } else
            {
                nearbyMount = null;
            }
        }
        scanSurroundingTiles(true);
        if(state != 2 && state != 11)
            moveFlags = 0;
        // A type 23 carrier moves the player directly by its own velocity.
        if(linkedActor != null && linkedActor.type == 23)
        {
            posX += linkedActor.velX;
            posY += linkedActor.velY;
        }
        if(dashEffect != null && dashEffect.getSheet() == Game.sheets[7] && dashEffect.getAnimationId() == 6 && dashEffect.isFinished())
            dashEffect = null;
        if(state != 89 && state != 90 && state != 91)
        {
            // Refreshes the aiming pose when the target or sector has changed, but only while an
            // idle pose is showing, so action animations are not cut short.
            if(isIdleAnimation() && idleAnimation() != getAnimationId())
                playIdleAnimation(-1);
        } else
        {
            target = null;
        }
        if(Game.isBossFight())
        {
            if(Game.boss != null && Game.boss.isJumping() && state != 44 && state != 43 && state != 34)
            {
                // While the boss jumps, overlay 92 shows and key 1 starts the rope climb in state
                // 43; the overlay stays up through state 44.
                spawnOverlay(92);
                if(Game.isKeyPressed(1))
                    setState(43);
            }
            if(state == 44)
                spawnOverlay(92);
        }
        stateSwitch:
        switch(state)
        {
        case 0:
            // State 0 sets up a new life and leaves in state 1.
            initialize();
            break;

        case 1:
            // Idle in state 1. A new up press over three tiles of kind 12 (nearbyTiles 9 to 11)
            // climbs up. A down press over three tiles of kind 13 (14 to 16) climbs down; at a
            // platform top whose carrier is done, or at a ladder top, it grabs the ledge (state
            // 55) instead.
            if(Game.isKeyPressed(1028))
            {
                scanSurroundingTiles(true);
                if(nearbyTiles[9] == 12 && nearbyTiles[10] == 12 && nearbyTiles[11] == 12)
                {
                    setState(20);
                    break;
                }
            } else
            if(Game.isKeyPressed(2304))
            {
                scanSurroundingTiles(true);
                if(nearbyTiles[14] == 13 && nearbyTiles[15] == 13 && nearbyTiles[16] == 13)
                {
                    setState(21);
                    break;
                }
                if(isOnPlatform() && isAtPlatformTop() && linkedActor.isDone() || isAtLadderTop())
                {
                    setState(55);
                    break;
                }
            }
            // 12800 is 50 pixels, the standing height used in the projectile tests.
            height = 12800;
            followPlatform();
            if(Game.isKeyDown(16350))
            {
                scanSurroundingTiles(true);
                int moveAnim = moveAnimation();
                if(Sprite.isWalkableType(nearbyTiles[8]) || linkedActor != null && linkedActor.type == 104 && linkedActor.attributes[2] == 2 || isOnPlatform())
                {
                    if(Game.isKeyDown(4112))
                    {
                        Game.vibrate(1);
                        setFacingLeft(true);
                    }
                    if(Game.isKeyDown(8256))
                    {
                        Game.vibrate(1);
                        setFacingLeft(false);
                    }
                    if(Game.isKeyDown(130))
                        setFacingLeft(true);
                    if(Game.isKeyDown(520))
                        setFacingLeft(false);
                    startAnimation(moveAnim, -1);
                    // Set directly so the walk animation chosen above stays; setState(2) would
                    // start animation 1.
                    state = 2;
                }
            }
            if(isFirePressed())
            {
                velX = 0;
                velY = 0;
                followPlatform();
                fire(1);
            }
            handleWeaponSwitch();
            if(gadgetPressed())
                useGadget();
            // A double tap of any direction in group 15700 dashes, unless dashes are disabled or
            // the player is on a platform. Left and right use state 22; up and down use state 24.
            if(Game.isDoubleTapped(15700) && !dashDisabled && !isOnPlatform())
            {
                if(Game.isDoubleTapped(4112))
                {
                    startAnimation(4, -1);
                    dashDirection = 2;
                    setFacingLeft(true);
                    setState(22);
                } else
                if(Game.isDoubleTapped(8256))
                {
                    startAnimation(4, -1);
                    dashDirection = 4;
                    setFacingLeft(false);
                    setState(22);
                } else
                if(Game.isDoubleTapped(1028))
                {
                    startAnimation(170, -1);
                    dashDirection = 1;
                    setState(24);
                } else
                if(Game.isDoubleTapped(2304))
                {
                    startAnimation(170, -1);
                    dashDirection = 3;
                    setState(24);
                }
                // Both trail records start at the current pose, so the after-images begin on the
                // player.
                for(int i = 0; i < 2; i++)
                {
                    trail[i * 4] = posX;
                    trail[i * 4 + 1] = posY;
                    trail[i * 4 + 2] = getAnimationId();
                    trail[i * 4 + 3] = getAnimationFrame();
                }

            }
            break;

        case 2:
            // Game.walkTicks counts the first three walking ticks and is reset when walking stops.
            if(Game.walkTicks < 3)
                Game.walkTicks++;
            scanSurroundingTiles(true);
            if(Game.isKeyDown(1028))
            {
                // While walking, the ladder key must be held for 6 ticks over the ladder tiles;
                // from idle, a single press is enough.
                if(nearbyTiles[9] == 12 && nearbyTiles[10] == 12 && nearbyTiles[11] == 12)
                {
                    ladderTicks++;
                    if(ladderTicks >= 6)
                    {
                        velX = 0;
                        velY = 0;
                        setState(20);
                        break;
                    }
                }
            } else
            if(Game.isKeyDown(2304))
            {
                if(nearbyTiles[14] == 13 && nearbyTiles[15] == 13 && nearbyTiles[16] == 13)
                {
                    ladderTicks++;
                    if(ladderTicks >= 6)
                    {
                        velX = 0;
                        velY = 0;
                        setState(21);
                        break;
                    }
                } else
                if(isOnPlatform() && isAtPlatformTop() && linkedActor.isDone() || isAtLadderTop())
                {
                    velX = 0;
                    velY = 0;
                    setState(55);
                    break;
                }
            }
            height = 12800;
            handleMovement(2048, 1280, 1);
            // Walking fires only when no direction is held.
            if(isFirePressed() && !Game.isKeyDown(16350))
            {
                velX = 0;
                velY = 0;
                Game.walkTicks = 0;
                fire(1);
            }
            followPlatform();
            break;

        case 3:
            // If other code has changed the pose, state 3 gives way: an idle pose returns to state
            // 1, and a walk animation to state 2.
            if(isIdleAnimation())
            {
                state = 1;
                applyFacing();
                break;
            }
            int id;
            if((id = getAnimationId()) == 186 || id == 189 || id == 192 || id == 193 || id == 139 || id == 94 || id == 70 || id == 2 || id == 144 || id == 133 || id == 1 || id == 3)
            {
                state = 2;
                break;
            }
            // At the end of the shot, held fire with ammo chains another shot through fire(3),
            // which keeps the stored return state.
            if(animation.isFinished())
            {
                if(isFirePressed() && currentAmmo() > 0)
                    fire(3);
                else
                    finishFiring();
            } else
            {
                updateBounds(2);
                if(!Game.isEmptyRect(attackBox))
                {
                    // Weapon 2 also spawns a shell of type 24, with animation 23 when facing left
                    // and 12 when facing right.
                    if(currentWeapon() == 2)
                    {
                        int shellAnim;
                        if(isFacingLeft())
                            shellAnim = 23;
                        else
                            shellAnim = 12;
                        Sprite shell = Game.spawn(Game.player.posX, Game.player.posY, 24, shellAnim);
                        shell.setFacingLeft(Game.player.isFacingLeft());
                    }
                    if(target != null)
                        shotAngle = angleTo(target) & 0x3fffffff;
                    // Shots spawn at the attack box, only on frames that define one.
                    Game.spawnProjectile(projectileType(), shotAngle, attackBox[0], attackBox[1], drawOrder, posX, posY, isWeaponTwo(), 0);
                }
            }
            followPlatform();
            break;

        case 4:
            // Charge state 4 for weapon 5: once the release pose shows, it only waits for that
            // pose to end.
            if(isLockOnAnimation(animation.getAnimationId()))
            {
                if(animation.isFinished())
                    finishFiring();
                break;
            }
            // Holding fire charges; each threshold locks the current target and clears it, as in
            // riding.
            if(isFirePressed())
            {
                chargeTicks++;
                if(chargeTicks >= 16 + (lockOnCount << 2) && target != null)
                {
                    playChargeAnimation(-1);
                    addLockOn(target);
                    target = null;
                }
                break;
            }
            // Letting go of fire releases the volley.
            volleyCount = lockOnCount > 0 ? lockOnCount : 1;
            for(int i = 0; i < lockOnCount; i++)
            {
                lockOnTargets[i].removeFlags(8192);
                lockOnTargets[i].addFlags(16384);
            }

            if(lockOnCount == 0 && target != null)
            {
                target.removeFlags(8192);
                target.addFlags(16384);
            }
            playLockOnAnimation(1);
            clearLockOns();
            Game.playSound(22);
            break;

        case 5:
            // Volley state 5 for weapon 6: on a frame with an attack box the locks are released,
            // and targeting in state 74 resumes when the animation ends.
            if(animation.isFinished())
            {
                setState(74);
                break;
            }
            updateBounds(2);
            if(!Game.isEmptyRect(attackBox))
            {
                volleyCount = lockOnCount > 0 ? lockOnCount : 1;
                for(int i = 0; i < lockOnCount; i++)
                {
                    lockOnTargets[i].removeFlags(8192);
                    lockOnTargets[i].addFlags(16384);
                }

                clearLockOns();
                Game.playSound(22);
            }
            break;

        case 6:
            // A looping animation (animLoops -1) sends the player back to idle without resolving the throw.
            if(animLoops == -1)
            {
                setState(1);
                break;
            }
            if(!animation.isFinished())
            {
                followPlatform();
                break;
            }
            // The line comes out when the throw animation ends; its start point is the hand
            // position one tick ahead.
            switch(gadget)
            {
            case 1:
                updateBounds(2);
                lineEndX = lineStartX = attackBox[0] + velX;
                lineEndY = lineStartY = attackBox[1] + velY;
                // Standing on a type 104 carrier with attributes[2] equal to 35 turns the throw
                // into the rope climb.
                if(linkedActor != null && linkedActor.type == 104 && linkedActor.attributes[2] == 35)
                {
                    setState(43);
                    break;
                }
                if(activeHook != null)
                {
                    // + binds before >>, so the anchor is the center of the hooked object's body
                    // box.
                    lineEndX = anchorX = activeHook.bodyBox[0] + activeHook.bodyBox[2] >> 1;
                    lineEndY = anchorY = activeHook.bodyBox[1] + activeHook.bodyBox[3] >> 1;
                    // Signed horizontal length of the line.
                    ropeRemaining = anchorX - lineStartX;
                    startAnimation(63, 1);
                    state = 7;
                    break;
                }
                if(grappleAnchor != null)
                {
                    if(grappleAnchor.type == 28)
                    {
                        linkedActor = null;
                        // Mode 0 swings: the player rises to the landing node over the animation.
                        // Mode 1 hangs: the player spirals in on the anchor.
                        if(grappleAnchor.attributes[1] == 0)
                        {
                            setState(45);
                            Vec2 landing = Sprite.findPathNode(grappleAnchor.attributes[2]);
                            ropeEnd = Sprite.findPathNode(grappleAnchor.attributes[3]);
                            ropeExit = Sprite.findPathNode(grappleAnchor.attributes[4]);
                            ropeRemaining = ropeLength = landing.fixedY - grappleAnchor.posY;
                            lineEndX = anchorX = grappleAnchor.posX;
                            lineEndY = anchorY = grappleAnchor.posY;
                            // Per-tick speed that reaches the landing node in one animation. The
                            // 15360 (60 pixels) makes up for the lift applied next.
                            velX = (landing.fixedX - posX) / getAnimationDuration();
                            velY = (landing.fixedY - posY + 15360) / getAnimationDuration();
                            posY -= 15360;
                            lineStartX = posX + velX;
                            lineStartY = posY + velY;
                        } else
                        if(grappleAnchor.attributes[1] == 1)
                        {
                            setState(46);
                            posY -= 15360;
                            ropeEnd = Sprite.findPathNode(grappleAnchor.attributes[3]);
                            ropeExit = Sprite.findPathNode(grappleAnchor.attributes[4]);
                            lineEndX = anchorX = grappleAnchor.posX;
                            lineEndY = anchorY = grappleAnchor.posY;
                            swingAngle = MathUtil.angleOf(posX - grappleAnchor.posX, posY - grappleAnchor.posY);
                            swingAngle = MathUtil.toFixed(swingAngle);
                            // Turns the rope to 90 degrees, straight below the anchor, over the
                            // animation.
                            swingSpeed = (MathUtil.toFixed(GameConfig.deg90) - swingAngle) / getAnimationDuration();
                            ropeLength = Game.distance(posX, posY, grappleAnchor.posX, grappleAnchor.posY);
                            // The shift applies to ropeLength as well, so both hold the length
                            // shifted left by 8.
                            ropeRemaining = ropeLength <<= 8;
                            ropeStep = ropeLength / getAnimationDuration();
                            lineStartX = posX;
                            lineStartY = posY;
                        }
                    }
                    break;
                }
                // With no hook or anchor, the line flies 140 pixels ahead along the facing.
                ropeRemaining = (isFacingLeft() ? -140 : 140) << 8;
                lineEndX = anchorX = lineStartX + ropeRemaining;
                lineEndY = anchorY = lineStartY;
                startAnimation(63, 1);
                state = 7;
                break;

            default:
                break;
            }
            break;

        case 7:
            switch(gadget)
            {
            case 1:
                if(animLoops == -1)
                {
                    setState(1);
                    break stateSwitch;
                }
                // When the line animation ends, its effect lands on the hooked object: a type 30
                // with its shield ready loses the shield, and types 31 and 27 are pulled to the
                // player. The line then retracts in state 8.
                if(animation.isFinished())
                {
                    if(activeHook != null)
                    {
                        if(activeHook.type == 30 && activeHook.isShieldReady())
                        {
                            if(activeHook != null)
                                activeHook.loseShield();
                        } else
                        if(activeHook.type == 31)
                        {
                            if(isFacingLeft())
                                activeHook.pullToward(posX, posY);
                            else
                                activeHook.pullToward(posX, posY);
                        } else
                        if(activeHook.type == 27)
                        {
                            if(isFacingLeft())
                                activeHook.pullTo(posX, posY);
                            else
                                activeHook.pullTo(posX, posY);
                        }
                    }
                    setState(8);
                }
                break;

            default:
                break;
            }
            followPlatform();
            // Both line ends move with the player.
            lineStartX += velX;
            lineStartY += velY;
            lineEndX += velX;
            lineEndY += velY;
            break;

        case 8:
            // With a pullable object, animation 204 repeats while the object is being pulled, then
            // 205 plays, and then the player stands.
            if(activeHook != null && activeHook.isHookPullable())
            {
                if(animation.isFinished())
                {
                    int currentAnim = getAnimationId();
                    if(activeHook.isBeingPulled())
                        startAnimation(204, 1);
                    else
                    if(currentAnim == 204)
                    {
                        playAnimation(205, 1);
                    } else
                    {
                        velX = 0;
                        velY = 0;
                        setState(1);
                    }
                }
            } else
            if(animation.isFinished())
            {
                velX = 0;
                velY = 0;
                setState(1);
            }
            followPlatform();
            break;

        case 9:
            // Flinch in state 9 moves with the velocity set by takeHit until the animation ends.
            if(animation.isFinished())
            {
                velX = 0;
                velY = 0;
                applyFacing();
                scanSurroundingTiles(true);
                setState(1);
            } else
            {
                move();
            }
            followPlatform();
            break;

        case 10:
            if(animation.isFinished())
            {
                // The knockback's speed stops with it, as the push's (19) does; the player
                // getting up (18) drifted on through walls
                velX = 0;
                velY = 0;
                applyFacing();
                scanSurroundingTiles(true);
                setState(18);
            } else
            {
                move();
            }
            followPlatform();
            break;

        case 11:
            // Dazed in state 11: any direction stumbles into state 12, and a successful prompt
            // recovers through state 13.
            if(Game.isKeyDown(16350))
            {
                setState(12);
                break;
            }
            if(Game.promptResult() == 1)
            {
                Game.closePrompt();
                setState(13);
            }
            break;

        case 12:
            // Keeps polling the prompt each tick while stumbling at 2 pixels per tick.
            Game.promptResult();
            handleMovement(512, 320, 11);
            break;

        case 13:
            if(animation.isFinished())
                setState(1);
            break;

        case 14:
            if(animation.isFinished())
                setState(15);
            break;

        case 15:
            if(Game.isKeyDown(16350))
                setState(16);
            break;

        case 16:
            // The platform is moved along with the player before the walk.
            platform.moveWithRider(posX, posY, true);
            handleMovement(512, 320, 15);
            break;

        case 17:
            if(animation.isFinished())
                setState(1);
            break;

        case 18:
            // Getting up grants 32 ticks of invulnerability.
            if(animation.isFinished())
            {
                setState(1);
                startInvulnerability(32);
            }
            followPlatform();
            break;

        case 19:
            // hitPushTicks was reset by setState(19). The push lasts 8 ticks of movement.
            if(hitPushTicks++ < 8)
            {
                move();
            } else
            {
                velX = 0;
                velY = 0;
                setState(1);
            }
            followPlatform();
            break;

        case 20:
            // On frame 0 of the climb, the speed is set to cover the ladder rows above (20 pixels,
            // 5120 units each) in one animation: 3 rows over 30 ticks give 15360 / 30 = 512 per
            // tick.
            if(getAnimationId() == 13 && animation.getFrame() == 0)
                velY = (Game.ladderRowsAt((posX >> 8) / 20, (posY >> 8) / 20, -1) * 5120) / getAnimationDuration();
            if(animation.isFinished())
            {
                // Animation 12 grips, 13 climbs after a 60-pixel lift, and 14 steps off. The scans
                // before and after the state change refresh the tiles around the new spot.
                if(getAnimationId() == 12)
                {
                    Game.vibrate(1);
                    playAnimation(13, 1);
                    posY -= 15360;
                    break;
                }
                if(getAnimationId() == 13)
                {
                    playAnimation(14, 1);
                    velY = 0;
                    break;
                }
                if(getAnimationId() == 14)
                {
                    scanSurroundingTiles(true);
                    setState(1);
                    scanSurroundingTiles(true);
                    velY = 0;
                }
            }
            break;

        case 21:
            // Climbing down: animation 15 grips, then 16 climbs the rows below in one animation
            // plus one tick, and its end lands in state 33 with animation 17.
            if(getAnimationId() == 15)
            {
                if(animation.isFinished())
                {
                    playAnimation(16, 1);
                    Game.vibrate(1);
                    velY = (Game.ladderRowsAt((posX >> 8) / 20, (posY >> 8) / 20, 1) * 5120) / (getAnimationDuration() + 1);
                }
                break;
            }
            if(animation.isFinished())
            {
                scanSurroundingTiles(true);
                playAnimation(17, 1);
                state = 33;
                scanSurroundingTiles(true);
                velY = 0;
            }
            break;

        case 22:
        case 24:
            // The single pass shifts record 1 into record 0, and record 1 then takes this tick's
            // pose.
            for(int i = 0; i < 1; i++)
            {
                trail[0] = trail[4];
                trail[1] = trail[5];
                trail[2] = trail[6];
                trail[3] = trail[7];
            }

            trail[4] = posX;
            trail[5] = posY;
            trail[6] = getAnimationId();
            trail[7] = getAnimationFrame();
            if(dashTimer > 0)
            {
                dashTimer--;
                if(dashTimer <= 0)
                {
                    velX = 0;
                    dashVelX = 0;
                    velY = 0;
                    dashVelX = 0;
                    setState(23);
                    dashTimer = 0;
                }
                move();
                break;
            }
            // Without a timer the dash slows by 512 per tick on one axis, x first: a sideways
            // start of -5120 stops after 10 ticks, and an upward -3072 after 6.
            if(dashVelX > 0)
            {
                dashVelX -= 512;
                if(dashVelX <= 0)
                    dashVelX = 0;
            } else
            if(dashVelX < 0)
            {
                dashVelX += 512;
                if(dashVelX >= 0)
                    dashVelX = 0;
            } else
            if(dashVelY > 0)
            {
                dashVelY -= 512;
                if(dashVelY <= 0)
                    dashVelY = 0;
            } else
            if(dashVelY < 0)
            {
                dashVelY += 512;
                if(dashVelY >= 0)
                    dashVelY = 0;
            }
            velX = dashVelX;
            velY = dashVelY;
            // The dash ends when its own axis reaches zero: state 22 ends through 23, and state 24
            // through 25.
            if(velY == 0 && (dashDirection == 3 || dashDirection == 1) || velX == 0 && (dashDirection == 2 || dashDirection == 4) || velX == 0 && velY == 0 && dashDirection == 0)
            {
                dashDirection = 0;
                if(state == 22)
                {
                    setState(23);
                    break;
                }
                setState(25);
                break;
            }
            move();
            followPlatform();
            break;

        case 23:
        case 25:
            // Dash recovery keeps moving with the leftover speed until the animation ends.
            if(animation.isFinished())
            {
                applyFacing();
                setState(1);
            } else
            {
                move();
            }
            followPlatform();
            break;

        case 26:
            // State 26 counts the reload down here. Once the counter falls below zero, it fills
            // the clip by the same rule as update, finishes the firing state and drops the reload
            // gauge.
            attributes[11]--;
            if(attributes[11] < 0)
            {
                int reserve = currentReserve();
                int clip = LevelTables.weaponStats[currentWeapon() * 6];
                int loaded = currentAmmo();
                if(reserve > 0 && reserve != 50000)
                {
                    if(reserve < clip - loaded)
                    {
                        setReserve(0);
                        setAmmo(reserve + loaded);
                    } else
                    {
                        setReserve(reserve - clip + loaded);
                        setAmmo(clip);
                    }
                } else
                {
                    setAmmo(clip);
                }
                finishFiring();
                effect = null;
            }
            break;

        case 27:
            // Dying on an unwrecked type 33 mount releases it: half the time it runs on with the
            // player's speed, otherwise it plays animation 3.
            if(linkedActor != null && linkedActor.type == 33 && !linkedActor.isWrecked())
            {
                linkedActor.owner = null;
                if(Game.random(0, 100) < 50)
                    linkedActor.velX = velX;
                else
                    linkedActor.startAnimation(3, 1);
                linkedActor.state = 2;
                linkedActor = null;
            }
            // The player dies where it was struck: the speed it had (handed above to a mount it
            // rode) stops here
            velX = 0;
            velY = 0;
            // Game over comes when the death animation ends.
            if(animation.isFinished())
                Game.onGameOver();
            applyFacing();
            break;

        case 28:
            // The strike keeps its attack box current until the animation ends.
            updateBounds(2);
            if(animation.isFinished())
                setState(1);
            followPlatform();
            break;

        case 29:
            finishOnAnimationEnd();
            break;

        case 30:
            finishOnAnimationEnd();
            break;

        case 31:
            // State 31 records the start point for one tick, and state 32 then does the travel.
            travelStartX = posX;
            travelStartY = posY;
            setState(32);
            break;

        case 32:
            int duration = getAnimationDuration();
            int midX = (travelStartX + travelEnd.fixedX) / 2;
            int midY = (travelStartY + travelEnd.fixedY) / 2;
            travelStep++;
            // Moves along a Bezier to travelEnd. With a midpoint on the straight line, the path is
            // straight. The state ends exactly when travelStep equals the animation length.
            MathUtil.bezier(travelStartX >> 8, travelStartY >> 8, midX >> 8, midY >> 8, travelEnd.fixedX >> 8, travelEnd.fixedY >> 8, (travelStep * MathUtil.unit) / duration);
            // The curve works in pixels, and the result is turned back into fixed point.
            posX = MathUtil.toFixed(MathUtil.resultX);
            posY = MathUtil.toFixed(MathUtil.resultY);
            if(travelStep == duration)
            {
                velX = 0;
                velY = 0;
                setState(33);
            }
            break;

        case 33:
            scanSurroundingTiles(true);
            if(animation.isFinished())
                setState(1);
            break;

        case 34:
            // The arc's control point is the midpoint of its ends, so the player moves on a
            // straight line from arcStart to arcEnd at even speed and then lands in state 33.
            arcProgress++;
            // + binds before >>, so ((start + end) >> 1) >> 8 is the midpoint in pixels.
            MathUtil.bezier(arcStartX >> 8, arcStartY >> 8, arcStartX + arcEndX >> 1 >> 8, arcStartY + arcEndY >> 1 >> 8, arcEndX >> 8, arcEndY >> 8, (arcProgress * MathUtil.unit) / getAnimationDuration());
            posX = MathUtil.resultX << 8;
            posY = MathUtil.resultY << 8;
            if(arcProgress >= getAnimationDuration())
            {
                scanSurroundingTiles(true);
                playAnimation(17, 1);
                state = 33;
                scanSurroundingTiles(true);
                velY = 0;
                Game.vibrate(1);
            }
            break;

        case 35:
            // State 35 stands on a type 23 carrier: key group 12368 starts walking in state 36,
            // and fire shoots with 35 as the return state.
            if(Game.isKeyDown(12368))
            {
                state = 36;
                playMoveAnimation(-1);
            }
            if(isFirePressed())
            {
                velX = 0;
                velY = 0;
                fire(35);
            }
            break;

        case 36:
            if(Game.isKeyDown(12368))
            {
                velX = 0;
                velY = 0;
                if(Game.isKeyDown(4112))
                {
                    velX = -2048;
                    setFacingLeft(true);
                } else
                if(Game.isKeyDown(8256))
                {
                    velX = 2048;
                    setFacingLeft(false);
                }
                playMoveAnimation(-1);
                int nextX = posX + velX;
                // A carrier edge with attributes[4] (left) or attributes[5] (right) equal to 1
                // stops the walk there.
                if(linkedActor != null && linkedActor.type == 23 && (nextX <= linkedActor.bodyBox[0] && linkedActor.attributes[4] == 1 || nextX >= linkedActor.bodyBox[2] && linkedActor.attributes[5] == 1))
                    velX = 0;
                // Off a type 23 carrier, the normal walk takes over.
                if(linkedActor == null || linkedActor.type != 23)
                {
                    state = 2;
                    Game.vibrate(1);
                }
            } else
            {
                velX = 0;
                velY = 0;
                setState(35);
            }
            if(isFirePressed())
            {
                velX = 0;
                velY = 0;
                fire(35);
            }
            break;

        case 37:
            // Crouch walk at 3 pixels per tick horizontally and 2 vertically, falling back to the
            // crouch idle state 38.
            handleMovement(768, 512, 38);
            break;

        case 38:
            if(Game.isKeyDown(16350))
                setState(37);
            handleWeaponSwitch();
            break;

        case 39:
            if(animation.isFinished())
                setState(38);
            break;

        case 40:
            if(animation.isFinished())
                setState(1);
            break;

        case 41:
        case 42:
            if(animation.isFinished())
            {
                setState(1);
                break;
            }
            // Throw animation: 32 for state 41 and 17 for state 42, or 36 at a large target.
            int throwAnim = 17;
            if(state == 41)
                throwAnim = 32;
            updateBounds(2);
            // An all-zero attack box means this frame does not throw.
            if(attackBox[1] == 0 && attackBox[3] == 0 && attackBox[0] == 0 && attackBox[2] == 0)
                break;
            if(target != null)
            {
                if(target.isLarge())
                    throwAnim = 36;
                throwObject(throwAnim, target.posX, target.posY);
                break;
            }
            // With no target, the throw lands 120 pixels ahead.
            int offset = 120;
            if(isFacingLeft())
                offset = -120;
            throwObject(throwAnim, posX + (offset << 8), posY);
            break;

        case 43:
            updateRopeTravel(44);
            break;

        case 44:
            // At the rope top, key 1 lets go into the arc set up by state 43.
            if(Game.isKeyDown(1))
            {
                linkedActor = null;
                startArc(posX, posY, arcEndX, arcEndY);
            }
            break;

        case 45:
            updateSwing();
            break;

        case 46:
            updateRopeTravel(47);
            break;

        case 47:
            updateHanging();
            break;

        case 48:
            // The hanging shot chains while fire is held and ammo lasts, paying before each shot.
            if(animation.isFinished())
            {
                int weapon = currentWeapon();
                if(isFirePressed() && canFire(weapon))
                {
                    setAmmo(currentAmmo() - LevelTables.weaponStats[weapon * 6 + 4]);
                    setState(48);
                    break;
                }
                setState(47);
                break;
            }
            updateBounds(2);
            if(!Game.isEmptyRect(attackBox))
            {
                // A hanging shot always spawns kind 1, aimed at the target or straight along the
                // facing.
                if(target != null)
                    shotAngle = angleTo(target) & 0x3fffffff;
                else
                if(isFacingLeft())
                    shotAngle = GameConfig.deg180;
                else
                    shotAngle = GameConfig.deg0;
                Game.spawnProjectile(1, shotAngle, attackBox[0], attackBox[1], drawOrder, posX, posY, isWeaponTwo(), 0);
            }
            break;

        case 49:
            if(animation.isFinished())
                setState(47);
            break;

        case 50:
            updateLedgeIdle();
            break;

        case 51:
            updateLedgeShot();
            break;

        case 52:
            updateLedgeRecoil();
            break;

        case 53:
            updateLedgeClimb();
            break;

        case 54:
            updateLedgeClimbEnd();
            break;

        case 55:
            updateLedgeGrab();
            break;

        case 56:
            updateLedgeDrop();
            break;

        case 57:
            updateRiding();
            break;

        case 58:
            updateRideHit();
            break;

        case 59:
            updateVehicleEnter();
            break;

        case 60:
            updateVehicle();
            break;

        case 61:
            updateVehicleHit();
            break;

        case 62:
            updateBoarding();
            break;

        case 63:
            updateTankIdle();
            break;

        case 64:
            updateTankMove();
            break;

        case 65:
            updateTankFire();
            break;

        case 66:
            updateTankFireEnd();
            break;

        case 67:
            updateTankHit();
            break;

        case 68:
            updateTankEnter();
            break;

        case 69:
            updateTankExit();
            break;

        case 70:
            updateGrab();
            break;

        case 71:
            updateGrabPull();
            break;

        case 72:
            updateGrabMount();
            break;

        case 73:
            updatePushing();
            break;

        case 74:
            updateTargeting();
            break;

        case 75:
            updateProneStart();
            break;

        case 76:
            updateProneEnd();
            break;

        case 77:
            updateProneIdle();
            break;

        case 78:
            updateProneMove();
            break;

        case 79:
            updateMeterEvent();
            break;

        case 80:
            updatePrompt();
            break;

        case 82:
            updatePathWalk();
            break;

        case 83:
            updateSneakIdle();
            break;

        case 84:
            updateSneakMove();
            break;

        case 85:
            updatePickUp();
            break;

        case 86:
            updateCarried();
            break;

        case 87:
            updateReleasedShort();
            break;

        case 88:
            updateReleasedLong();
            break;

        case 89:
            updateTiming();
            break;

        case 90:
            updateTimingHit();
            break;

        case 91:
            updateTimingMiss();
            break;

        default:
            break;
        }
        postUpdate();
        updateEffects();
    }

    /**
     * Starts a state: picks its animation and any start velocities or setup, then stores the state
     * last. Calls made inside, such as isHanging for death or followPlatform for the ledge grab,
     * therefore still see the old state. A state with no case only changes the value.
     */
    public final void setState(int newState)
    {
        switch(newState)
        {
        case 1:
            ladderTicks = 0;
            playIdleAnimation(-1);
            break;

        case 2:
            startAnimation(1, -1);
            break;

        case 8:
            startAnimation(64, 1);
            break;

        case 9:
            startAnimation(MathUtil.random(6, 8), 1);
            break;

        case 10:
            startAnimation(9, 1);
            break;

        case 11:
            applyFacing();
            startAnimation(71, -1);
            break;

        case 13:
            applyFacing();
            startAnimation(72, 1);
            break;

        case 14:
            applyFacing();
            startAnimation(187, 1);
            break;

        case 15:
            // State 15 places the player at the platform's position.
            posX = platform.posX;
            posY = platform.posY;
            platform.moveWithRider(posX, posY, false);
            startAnimation(189, -1);
            break;

        case 16:
            startAnimation(189, -1);
            break;

        case 17:
            applyFacing();
            startAnimation(188, 1);
            break;

        case 18:
            startAnimation(11, 1);
            break;

        case 19:
            hitPushTicks = 0;
            startAnimation(MathUtil.random(6, 8), 1);
            break;

        case 20:
            startAnimation(12, 1);
            Game.playSound(27);
            break;

        case 21:
            startAnimation(15, 1);
            Game.playSound(27);
            break;

        case 22:
        case 24:
            Game.playSound(16);
            if(newState == 22)
            {
                // The dash effect is created on sheet 7, or moved onto it, and transform bit 1
                // mirrors it when facing left.
                if(dashEffect == null || dashEffect != null && dashEffect.getSheet() != Game.sheets[7])
                    if(dashEffect != null)
                        dashEffect.setSheet(Game.sheets[7]);
                    else
                    if(dashEffect == null)
                        dashEffect = new SpriteEffect(Game.sheets[7], drawX, drawY);
                if(isFacingLeft())
                    dashEffect.transform |= 1;
                else
                    dashEffect.transform &= ~1;
                dashEffect.play(5, -1);
                startAnimation(4, 1);
            } else
            {
                startAnimation(170, 1);
            }
            // Start speed by direction: 20 pixels per tick sideways and 12 vertically. The probe
            // sets slide bits before move settles the velocities.
            switch(dashDirection)
            {
            case 1:
                velY = -3072;
                probeVertical(true);
                break;

            case 2:
                velX = -5120;
                probeHorizontal(true);
                break;

            case 3:
                velY = 3072;
                probeVertical(false);
                break;

            case 4:
                velX = 5120;
                probeHorizontal(false);
                break;

            default:
                break;
            }
            move();
            // The settled velocities become the starting dash speed, which then decays.
            dashVelX = velX;
            dashVelY = velY;
            break;

        case 23:
        case 25:
            if(dashEffect != null)
                dashEffect.play(6, 1);
            if(newState == 23)
                startAnimation(5, 1);
            else
                startAnimation(171, 1);
            move();
            break;

        case 26:
            applyFacing();
            scanSurroundingTiles(true);
            startAnimation(0, 1);
            break;

        case 27:
            // The state here is still the old one, so a hanging player gets the hanging death
            // animation 114.
            if(isHanging())
            {
                startAnimation(114, 1);
                break;
            }
            startAnimation(10, 1);
            break;

        case 28:
            startAnimation(65, 1);
            Game.playSound(17);
            break;

        case 29:
            if(currentWeapon() == 1)
                Game.playSound(18);
            else
                Game.playSound(19);
            startAnimation(67, 1);
            break;

        case 30:
            startAnimation(101, 1);
            break;

        case 31:
            applyFacing();
            startAnimation(30, 1);
            break;

        case 32:
            applyFacing();
            startAnimation(33, 1);
            Game.playSound(27);
            break;

        case 34:
            startAnimation(55, 1);
            Game.playSound(27);
            break;

        case 35:
            playIdleAnimation(-1);
            break;

        case 37:
            crouchAnim = 192;
            startAnimation(crouchAnim, -1);
            break;

        case 38:
            startAnimation(194, -1);
            break;

        case 39:
            // The zones' states (the crouch 39, the meter 79, the prompt 80, the sneak 83) start
            // from a stand: the walking speed stops here
            velX = 0;
            velY = 0;
            applyFacing();
            startAnimation(195, 1);
            break;

        case 40:
            applyFacing();
            startAnimation(196, 1);
            break;

        case 41:
        case 42:
            applyFacing();
            if(newState == 41)
            {
                // Each state 41 throw uses up one from attributes[10], which stays at 0 or more.
                attributes[10]--;
                if(attributes[10] <= 0)
                    attributes[10] = 0;
            }
            startAnimation(0, 1);
            break;

        case 43:
            startAnimation(266, 1);
            // The rope hangs from the top center of the view. Its length is measured from 65
            // pixels (16640) above posY, and the climb covers 100 pixels (25600) in one animation.
            lineEndX = anchorX = (Game.viewBounds[0] + Game.viewBounds[2]) / 2;
            lineEndY = anchorY = Game.viewBounds[1];
            swingAngle = MathUtil.angleOf(posX - anchorX, posY - anchorY);
            swingAngle = MathUtil.toFixed(swingAngle);
            swingSpeed = (MathUtil.toFixed(GameConfig.deg90) - swingAngle) / getAnimationDuration();
            ropeLength = Game.distance(posX, posY - 16640, anchorX, anchorY);
            ropeLength <<= 8;
            ropeRemaining = 25600;
            ropeStep = ropeRemaining / getAnimationDuration();
            lineStartX = posX;
            lineStartY = posY;
            // The arc off the top later ends under the anchor, at the player's starting height.
            arcEndX = lineEndX;
            arcEndY = posY;
            // Faces the anchor; when the player is directly below it, the facing is kept.
            if((lineEndX - posX) >> 8 > 0)
            {
                setFacingLeft(false);
                break;
            }
            if((lineEndX - posX) >> 8 < 0)
                setFacingLeft(true);
            break;

        case 44:
            applyFacing();
            startAnimation(267, -1);
            break;

        case 45:
            drawOrder++;
            startAnimation(58, 1);
            break;

        case 46:
            startAnimation(58, 1);
            break;

        case 47:
            applyFacing();
            selectPrimarySlot(0);
            startAnimation(112, -1);
            break;

        case 48:
            velX = 0;
            startAnimation(115, 1);
            break;

        case 49:
            applyFacing();
            startAnimation(113, 1);
            break;

        case 50:
            selectPrimarySlot(0);
            startAnimation(112, -1);
            break;

        case 51:
            startAnimation(115, 1);
            break;

        case 52:
            startAnimation(113, 1);
            break;

        case 53:
            startAnimation(269, 1);
            break;

        case 54:
            startAnimation(36, 1);
            break;

        case 55:
            applyFacing();
            followPlatform();
            startAnimation(191, 1);
            break;

        case 56:
            startAnimation(14, 1);
            break;

        case 57:
            applyFacing();
            // A wrecked mount shows animation 39 instead of 74.
            if(linkedActor.isWrecked())
                startAnimation(39, -1);
            else
                startAnimation(74, -1);
            linkedActor.activate();
            break;

        case 58:
            startAnimation(75, 1);
            break;

        case 59:
            startAnimation(132, 1);
            break;

        case 60:
            applyFacing();
            startAnimation(0, -1);
            break;

        case 61:
            startAnimation(MathUtil.random(6, 8), 1);
            break;

        case 62:
            startAnimation(30, 1);
            Game.playSound(27);
            break;

        case 63:
            // The tank stands: the speed left from the seat move (68) stops here
            velX = 0;
            velY = 0;
            applyFacing();
            startAnimation(138, -1);
            linkedActor.startAnimation(7, -1);
            break;

        case 64:
            startAnimation(139, -1);
            linkedActor.startAnimation(8, -1);
            break;

        case 65:
            startAnimation(140, 1);
            linkedActor.startAnimation(9, 1);
            break;

        case 66:
            Game.spawnEffectSprite(posX, posY, 32, isMirrored());
            startAnimation(141, 1);
            linkedActor.startAnimation(9, 1);
            break;

        case 67:
            startAnimation(142, 1);
            break;

        case 68:
            startAnimation(136, 1);
            linkedActor.updateBounds(0);
            // Spreads the move to a point 60 pixels below the tank's center over the animation
            // plus two ticks.
            int targetX = linkedActor.getCenterXAt(0);
            int targetY = linkedActor.getCenterYAt(0) + 15360;
            velX = (targetX - posX) / (getAnimationDuration() + 2);
            velY = (targetY - posY) / (getAnimationDuration() + 2);
            Game.playSound(27);
            break;

        case 69:
            // The player gets off where the carrier set it down: the ride's speed stops here
            velX = 0;
            velY = 0;
            applyFacing();
            startAnimation(137, 1);
            Game.playSound(27);
            break;

        case 70:
            startAnimation(86, 1);
            break;

        case 71:
            if(lineEndY >= lineStartY)
            {
                startAnimation(88, 1);
                break;
            }
            startAnimation(89, 1);
            break;

        case 72:
            startAnimation(14, 1);
            Game.playSound(27);
            break;

        case 73:
            applyFacing();
            // Pushing starts at the minimum speed of 256.
            velX = 256;
            startAnimation(261, -1);
            Game.partner.animation.playSequence(17, -1, true);
            break;

        case 74:
            Game.vibrate(4);
            // Targeting writes weapon 6 into the current slot, replacing its weapon, clip and
            // reserve.
            setWeapon(6);
            startAnimation(175, -1);
            break;

        case 75:
            startAnimation(99, 1);
            break;

        case 76:
            startAnimation(100, 1);
            break;

        case 77:
            startAnimation(93, -1);
            break;

        case 78:
            startAnimation(94, -1);
            break;

        case 79:
            velX = 0;
            velY = 0;
            playIdleAnimation(-1);
            break;

        case 80:
            velX = 0;
            velY = 0;
            applyFacing();
            playIdleAnimation(-1);
            break;

        case 81:
            applyFacing();
            playIdleAnimation(-1);
            break;

        case 82:
            velX = 0;
            velY = 0;
            playMoveAnimation(-1);
            break;

        case 83:
            velX = 0;
            velY = 0;
            applyFacing();
            playIdleAnimation(-1);
            break;

        case 84:
            playMoveAnimation(-1);
            break;

        case 85:
            velX = 0;
            velY = 0;
            applyFacing();
            startAnimation(187, 1);
            break;

        case 86:
            // While carried by the boss, the player faces the boss's way.
            setFacingLeft(Game.boss.isMirrored());
            startAnimation(207, 1);
            break;

        case 87:
            applyFacing();
            startAnimation(209, 1);
            break;

        case 88:
            applyFacing();
            startAnimation(210, 1);
            break;

        case 89:
            startAnimation(0, -1);
            // Each timing round starts its tick count at 0.
            cursorTicks = 0;
            break;

        case 90:
            startAnimation(211, 1);
            break;

        case 91:
            startAnimation(213, 1);
            break;

        default:
            break;
        }
        state = newState;
    }

    /**
     * Settles velX and velY against tiles and limits, x first, both from the same start point.
     * moveAxis puts the position back, so nothing moves here; postUpdate applies the motion.
     */
    private void move()
    {
        int originX = posX;
        int originY = posY;
        if(velX != 0 || accelX != 0)
            moveAxis(originX, originY, velX, 0, accelX, 0, true);
        if(velY != 0 || accelY != 0)
            moveAxis(originX, originY, 0, velY, 0, accelY, false);
    }

    /**
     * Slide speed: 2 pixels per tick in states 16 and 12, and 8 otherwise. slideSpeedY gives 320
     * and 1280 for the same cases.
     */
    private int slideSpeedX()
    {
        if(state == 16)
            return 512;
        if(state == 12)
            return 512;
        else
            return 2048;
    }

    private int slideSpeedY()
    {
        if(state == 16)
            return 320;
        if(state == 12)
            return 320;
        else
            return 1280;
    }

    /**
     * Checks one axis: tries the move with moveBy, rescans the tiles, and clamps a blocked
     * direction onto its edge. Each slide bit whose neighbour of the start cell is free and not at
     * a world edge then replaces the step. Only the checked axis is written back unless a slide
     * needs both, and the position is restored.
     */
    private void moveAxis(int originX, int originY, int stepX, int stepY, int extraX, int extraY, boolean horizontal)
    {
        scanSurroundingTiles(true);
        int top = hitBox[1];
        int bottom = hitBox[3];
        int left = hitBox[0];
        int right = hitBox[2];
        moveBy(extraX, extraY, stepX, stepY);
        scanSurroundingTiles(true);
        if(velX > 0 && !canMove(2) || velX < 0 && !canMove(0))
        {
            stepX = clampHorizontal(left, right, velX);
            extraX = 0;
        }
        if(velY > 0 && !canMove(3) || velY < 0 && !canMove(1))
        {
            stepY = clampVertical(top, bottom, velY);
            extraY = 0;
        }
        // The cell of the start point, with tiles 20 pixels wide.
        int column = (originX >> 8) / 20;
        int row = (originY >> 8) / 20;
        boolean slid = false;
        // moveFlags: 1 = slide up, 4 = slide down, 8 = slide left, 0x10 = slide right
        if((moveFlags & 1) != 0 && !isBlocked(Game.getTile(column, row - 1)) && !atWorldEdge(1))
        {
            stepY = -slideSpeedY();
            // A rider slides at its vertical speed.
            if(linkedActor != null && (linkedActor.type == 1 || linkedActor.type == 33))
                stepY = -verticalSpeed;
            slid = true;
        }
        if((moveFlags & 4) != 0 && !isBlocked(Game.getTile(column, row + 1)) && !atWorldEdge(3))
        {
            stepY = slideSpeedY();
            if(linkedActor != null && (linkedActor.type == 1 || linkedActor.type == 33))
                stepY = verticalSpeed;
            slid = true;
        }
        if((moveFlags & 8) != 0 && !isBlocked(Game.getTile(column - 1, row)) && !atWorldEdge(0))
        {
            stepX = -slideSpeedX();
            if(linkedActor != null && (linkedActor.type == 1 || linkedActor.type == 33))
                stepX = -verticalSpeed;
            slid = true;
        }
        if((moveFlags & 0x10) != 0 && !isBlocked(Game.getTile(column + 1, row)) && !atWorldEdge(2))
        {
            stepX = slideSpeedX();
            if(linkedActor != null && (linkedActor.type == 1 || linkedActor.type == 33))
                stepX = verticalSpeed;
            slid = true;
        }
        if(horizontal)
        {
            velX = stepX;
            accelX = extraX;
        } else
        {
            velY = stepY;
            accelY = extraY;
        }
        // A vertical slide writes both axes: always on the vertical pass, and on the horizontal
        // pass once velY is zero.
        if((moveFlags & 5) != 0 && (!horizontal || slid && velY == 0))
        {
            velX = stepX;
            accelX = extraX;
            velY = stepY;
            accelY = extraY;
        }
        if((moveFlags & 0x18) != 0 && slid && velX == 0)
        {
            velX = stepX;
            accelX = extraX;
            velY = stepY;
            accelY = extraY;
        }
        // Undoes the trial move made by moveBy.
        posX = originX;
        posY = originY;
    }

    /**
     * At a ladder top: kind 19 in the four tiles below (nearbyTiles 3, 6, 7 and 8), with the
     * hitBox bottom on the last pixel of a 20-pixel row. For example, a bottom pixel of 39
     * qualifies, since (39 + 1) % 20 == 0.
     */
    private boolean isAtLadderTop()
    {
        if(nearbyTiles[3] == 19 && nearbyTiles[6] == 19 && nearbyTiles[7] == 19 && nearbyTiles[8] == 19 && ((hitBox[3] >> 8) + 1) % 20 == 0)
            return true;
        else
            return false;
    }

    /**
     * Returns the step that brings the edge onto the limit. On a platform with an edge on that
     * side, the limit comes from platformLimits, minus the carrier's own motion that
     * followPlatform adds. Otherwise the edge snaps to a multiple of 2560 units: a right edge at
     * 2300 moving right gives 2560 - 2300 - 256 = 4, and a left edge at 2700 moving left gives
     * -140.
     */
    private int clampHorizontal(int left, int right, int step)
    {
        if(isOnPlatform() && (step > 0 ? !isPlatformEdge(2) : !isPlatformEdge(0)))
        {
            if(step > 0)
                return (platformLimits[2] << 8) - right - linkedActor.attributes[10];
            else
                return (platformLimits[0] << 8) - left - linkedActor.attributes[10];
        }
        if(step > 0 && (right + 256) % 2560 != 0)
            return 2560 - (right % 2560) - 256;
        if(step < 0 && left % 2560 != 0)
            return -(left % 2560);
        else
            return 0;
    }

    /**
     * Same as clampHorizontal, for the top and bottom edges.
     */
    private int clampVertical(int top, int bottom, int step)
    {
        if(isOnPlatform() && (step > 0 ? !isPlatformEdge(3) : !isPlatformEdge(1)))
        {
            if(step > 0)
                return (platformLimits[3] << 8) - bottom - linkedActor.attributes[11];
            else
                return (platformLimits[1] << 8) - top - linkedActor.attributes[11];
        }
        if(step > 0 && (bottom + 256) % 2560 != 0)
            return 2560 - (bottom % 2560) - 256;
        if(step < 0 && top % 2560 != 0)
            return -(top % 2560);
        else
            return 0;
    }

    /**
     * Sets the walk speed and probes the way ahead. With keepFlags false, the slide bits are
     * dropped afterwards. Returns the walk animation.
     */
    private int walkHorizontal(boolean left, boolean keepFlags, int speed)
    {
        if(left)
            velX = -speed;
        else
            velX = speed;
        probeHorizontal(left);
        if(!keepFlags)
            moveFlags = 0;
        return moveAnimation();
    }

    private int walkVertical(boolean up, boolean keepFlags, int speed)
    {
        if(up)
            velY = -speed;
        else
            velY = speed;
        probeVertical(up);
        return moveAnimation();
    }

    /**
     * Decides whether a horizontal step is blocked by trying it, clamping it and restoring the
     * position. An open side clears the slide bits. A blocked step with no slide running looks up
     * to 3 rows up and down in the next column for a cell open in the middle and on that side,
     * then slides toward the nearer one; a tie, including when neither is found, is settled at
     * random.
     */
    private void probeHorizontal(boolean left)
    {
        updateBounds(1);
        int column = (posX >> 8) / 20;
        int row = (posY >> 8) / 20;
        int direction = left ? -1 : 1;
        int side = left ? 0 : 2;
        boolean canStep = true;
        int savedPushX = accelX;
        int savedVelX = velX;
        int savedX = posX;
        int savedY = posY;
        int boxLeft = hitBox[0];
        int boxRight = hitBox[2];
        moveBy(savedPushX, 0, savedVelX, 0);
        scanSurroundingTiles(true);
        if(velX > 0 && !canMove(2) || velX < 0 && !canMove(0))
            savedVelX = clampHorizontal(boxLeft, boxRight, velX);
        posX = savedX;
        posY = savedY;
        if(savedVelX == 0)
            canStep = false;
        updateBounds(1);
        if(moveFlags != 0 || canStep)
        {
            if(canMove(side))
                moveFlags = 0;
        } else
        {
            // Blocked: look for the nearest free row above and below
            int upDistance = 4;
            int downDistance = 4;
            for(int i = 1; i < 4; i++)
            {
                // Reads the tiles around the cell i rows away in the next column.
                readSurroundingTiles(column + direction, row - i, direction, -i);
                if(!canMove(8) || !canMove(side))
                    continue;
                upDistance = i;
                break;
            }

            for(int i = 1; i < 4; i++)
            {
                readSurroundingTiles(column + direction, row + i, direction, i);
                if(!canMove(8) || !canMove(side))
                    continue;
                downDistance = i;
                break;
            }

            if(upDistance == downDistance)
            {
                if(MathUtil.random(0, 2) == 0)
                    moveFlags |= 4;
                else
                    moveFlags |= 1;
            } else
            if(upDistance > downDistance)
                moveFlags |= 4;
            else
            if(upDistance < downDistance)
                moveFlags |= 1;
        }
    }

    /**
     * Vertical twin of probeHorizontal, searching up to 3 columns left and right in the next row.
     * On a tie it sets no slide.
     */
    private void probeVertical(boolean up)
    {
        updateBounds(1);
        int column = (posX >> 8) / 20;
        int row = (posY >> 8) / 20;
        int direction = up ? -1 : 1;
        int side = up ? 1 : 3;
        boolean canStep = true;
        int savedPushY = accelY;
        int savedVelY = velY;
        int savedX = posX;
        int savedY = posY;
        int boxTop = hitBox[1];
        int boxBottom = hitBox[3];
        moveBy(0, savedPushY, 0, savedVelY);
        scanSurroundingTiles(true);
        if(velY > 0 && !canMove(3) || velY < 0 && !canMove(1))
            savedVelY = clampVertical(boxTop, boxBottom, velY);
        posX = savedX;
        posY = savedY;
        if(savedVelY == 0)
            canStep = false;
        updateBounds(1);
        if(moveFlags != 0 || canStep)
        {
            if(canMove(side))
                moveFlags = 0;
        } else
        {
            // Blocked: look for the nearest free column left and right
            int leftDistance = 4;
            int rightDistance = 4;
            for(int i = 1; i < 4; i++)
            {
                readSurroundingTiles(column - i, row + direction, -i, direction);
                if(!canMove(8) || !canMove(side))
                    continue;
                leftDistance = i;
                break;
            }

            for(int i = 1; i < 4; i++)
            {
                readSurroundingTiles(column + i, row + direction, i, direction);
                if(!canMove(8) || !canMove(side))
                    continue;
                rightDistance = i;
                break;
            }

            if(leftDistance > rightDistance)
                moveFlags |= 0x10;
            else
            if(leftDistance < rightDistance)
                moveFlags |= 8;
        }
    }

    /**
     * Compares the hitBox edge in pixels with worldLimits for side 0 left, 1 top, 2 right and 3
     * bottom. Any other side is never at an edge.
     */
    private boolean atWorldEdge(int side)
    {
        switch(side)
        {
        case 0:
            if(hitBox[0] >> 8 <= worldLimits[0])
                return true;
            break;

        case 1:
            if(hitBox[1] >> 8 <= worldLimits[1])
                return true;
            break;

        case 2:
            if(hitBox[2] >> 8 >= worldLimits[2])
                return true;
            break;

        case 3:
            if(hitBox[3] >> 8 >= worldLimits[3])
                return true;
            break;
        }
        return false;
    }

    /**
     * Whether the given side is open. On a platform only platformLimits count. Elsewhere the world
     * edge is checked first, and then the three nearbyTiles along that side must all be open.
     * Other sides, such as 8 used by the probes, test that single tile.
     */
    final boolean canMove(int side)
    {
        if(isOnPlatform())
        {
            switch(side)
            {
            default:
                break;

            case 0:
                if(hitBox[0] >> 8 <= platformLimits[0])
                    return false;
                break;

            case 1:
                if(hitBox[1] >> 8 <= platformLimits[1])
                    return false;
                break;

            case 2:
                if(hitBox[2] >> 8 >= platformLimits[2])
                    return false;
                break;

            case 3:
                if(hitBox[3] >> 8 >= platformLimits[3])
                    return false;
                break;
            }
            return true;
        }
        if(atWorldEdge(side))
            return false;
        if(side == 1)
        {
            if(Sprite.isOpenTile(nearbyTiles[1]) && Sprite.isOpenTile(nearbyTiles[4]) && Sprite.isOpenTile(nearbyTiles[5]))
                return true;
            else
                return false;
        }
        if(side == 3)
        {
            if(Sprite.isOpenTile(nearbyTiles[3]) && Sprite.isOpenTile(nearbyTiles[6]) && Sprite.isOpenTile(nearbyTiles[7]))
                return true;
            else
                return false;
        }
        if(side == 0)
        {
            if(Sprite.isOpenTile(nearbyTiles[0]) && Sprite.isOpenTile(nearbyTiles[4]) && Sprite.isOpenTile(nearbyTiles[6]))
                return true;
            else
                return false;
        }
        if(side == 2)
        {
            if(Sprite.isOpenTile(nearbyTiles[2]) && Sprite.isOpenTile(nearbyTiles[5]) && Sprite.isOpenTile(nearbyTiles[7]))
                return true;
            else
                return false;
        } else
        {
            return Sprite.isOpenTile(nearbyTiles[side]);
        }
    }

    /**
     * Object types that can be shot qualify if they are not shielded and are on the side the
     * player faces (or within 10 pixels), or whenever the player rides an outside mount. Kickable
     * and punchable objects always qualify.
     */
    private boolean isTargetable(Sprite obj)
    {
        int distance = Game.distance(obj, this);
        if((obj.type == 30 && obj.isIdle() || obj.type == 31 && obj.isFree() || obj.type == 26 && obj.isType26Targetable() && currentWeapon() != 3 || obj.type == 27 && obj.canAct() || obj.type == 22 && obj.isBossTargetable() || obj.type == 28 || obj.type == 4 && Game.isHostile(obj) || obj.type == 100 && obj.isSpecialKind() || obj.type == 20 && obj.isShootableTrap() || obj.type == 19 && obj.isSliding()) && !Sprite.isDead(obj))
        {
            if((linkedActor != null && !isInTank() && !isOnPlatform() ? true : isFacing(obj)) || !(obj.type == 1 && obj.isOccupied() || distance > 10))
                return true;
        }
        if(obj.isInFinalState() && obj.canAttackHero())
            return true;
        if(obj.isResting() && obj.canReachHero())
            return true;
        else
            return false;
    }

    /**
     * Approximate distance in pixels with the vertical gap halved, so height counts half: dx 30
     * and dy 40 are measured as dx 30 and dy 20. Returns -1 beyond limit. The angle to the object
     * is stored in lastAngle either way.
     */
    private int targetDistance(Sprite obj, int limit)
    {
        int distance = Game.approxDistance(posX - obj.posX >> 8, (posY - obj.posY >> 8) >> 1);
        lastAngle = angleTo(obj) & 0x3fffffff;
        if(distance > limit)
            return -1;
        else
            return distance;
    }

    /**
     * Targeting is off during an inactive sequence, when unarmed, in the listed states and while a
     * reload runs; a counter at 0 or -1 allows it.
     */
    final boolean canTarget()
    {
        if(Game.sequence != null && !Game.sequence.active)
            return false;
        if(currentWeapon() == 0)
            return false;
        if(state == 0 || state == 20 || state == 21 || state == 11 || state == 12 || state == 13 || state == 77 || state == 78 || state == 46 || state == 47 || state == 45 || state == 63 || state == 64 || state == 65 || state == 66 || state == 67 || state == 68 || state == 69 || state == 74 || state == 14 || state == 15 || state == 16 || state == 17 || state == 5 || state == 83 || state == 84 || state == 86 || state == 87 || state == 88 || state == 43 || state == 44 || state == 6 || state == 7)
            return false;
        return attributes[11] <= 0;
    }

    /**
     * Empties all 10 entries and drops each object's lock mark; the flags set by addLockOn stay on
     * the objects.
     */
    private void clearLockOns()
    {
        lockOnCount = 0;
        for(int i = 0; i < 10; i++)
        {
            if(lockOnTargets[i] != null)
                lockOnTargets[i].lockOnMark = null;
            lockOnTargets[i] = null;
        }

    }

    /**
     * Marks an object with flag 8192 and a lock effect. The effect is created once per object, and
     * its animation 4 replays on each lock. Beyond 10 locks, nothing happens.
     */
    private void addLockOn(Sprite obj)
    {
        if(lockOnCount >= 10)
            return;
        obj.addFlags(8192);
        if(obj.lockOnMark == null)
            obj.lockOnMark = new SpriteEffect(Game.sheets[1], drawX, drawY);
        obj.lockOnMark.play(4, 1);
        lockOnTargets[lockOnCount++] = obj;
    }

    /**
     * Locks count only for weapons 5 and 6; with any other weapon no object counts as locked.
     */
    private boolean isLockedOn(Sprite obj)
    {
        int weapon;
        if((weapon = currentWeapon()) != 5 && weapon != 6)
        {
            return false;
        } else
        {
            for(int i = 0; i < lockOnCount; i++)
                if(obj == lockOnTargets[i])
                    return true;

            return false;
        }
    }

    /**
     * Replaces the target and keeps the old one. With no target, the aim falls back to 0 or 180
     * degrees by facing.
     */
    private void setTarget(Sprite newTarget)
    {
        previousTarget = target;
        target = newTarget;
        if(target == null)
        {
            aimAngle = GameConfig.deg0;
            if(isFacingLeft())
                aimAngle = GameConfig.deg180;
        }
    }

    final void drawTrail(Graphics graphics)
    {
        for(int i = 0; i < 2; i++)
        {
            // i = 0 gives 0 + 1 = 1 and i = 1 gives 128 / 2 + 1 = 65, so the older record draws
            // fainter; full alpha 255 is restored after the loop.
            int alpha = (i * 128) / 2 + 1;
            animation.getSheet().setAlpha(0, alpha);
            int x = Game.toScreenX(trail[i * 4]);
            int y = Game.toScreenY(trail[i * 4 + 1]);
            animation.getSheet().drawFrame(graphics, trail[i * 4 + 2], trail[i * 4 + 3], x, y, animation.transform);
        }

        animation.getSheet().setAlpha(0, 255);
    }

    /**
     * Draws the rope or line in the rope and line states, and the aim line during a sequence when
     * that option is on: a white line with a second line one pixel below it.
     */
    final void drawRope(Graphics graphics)
    {
        if(state == 45 || state == 46 || state == 71 || state == 7 || state == 43 || state == 44 || Game.sequence != null && Options.showAimLine)
        {
            if(Game.sequence != null && Options.showAimLine)
            {
                updateBounds(2);
                // The aim line starts at the attack box only when all four of its values are
                // non-zero.
                if(attackBox[1] != 0 && attackBox[3] != 0 && attackBox[0] != 0 && attackBox[2] != 0)
                {
                    lineStartX = attackBox[0];
                    lineStartY = attackBox[1];
                }
            }
            int fromX = Game.toScreenX(lineStartX);
            int fromY = Game.toScreenY(lineStartY);
            int toX = Game.toScreenX(lineEndX);
            int toY = Game.toScreenY(lineEndY);
            graphics.setColor(0xffffff);
            graphics.drawLine(fromX, fromY, toX, toY);
            graphics.setColor(4915190);
            graphics.drawLine(fromX, fromY + 1, toX, toY + 1);
        }
    }

    /**
     * Moves the player 60 pixels down (15 * 1024 = 15360 in fixed point) and restarts the arc
     * progress for state 34.
     */
    final void startArc(int fromX, int fromY, int toX, int toY)
    {
        posY += 15 * 1024;
        arcProgress = 0;
        arcStartX = fromX;
        arcStartY = fromY;
        arcEndX = toX;
        arcEndY = toY;
        setState(34);
    }

    private void updatePathWalk()
    {
        // advancePath returns 2 once the path is used up. companion is cleared and the player
        // returns to idle.
        if(advancePath(2048, MathUtil.frameDelta) == 2)
        {
            companion = null;
            setState(1);
        }
    }

    private boolean isSneaking()
    {
        if(state == 83 || state == 84)
            return true;
        else
            return false;
    }

    /**
     * Sneak idle in state 83: any direction starts the sneak walk in state 84, which moves at 5
     * pixels per tick horizontally and 3 vertically.
     */
    private void updateSneakIdle()
    {
        if(Game.isKeyDown(16350))
            setState(84);
    }

    private void updateSneakMove()
    {
        handleMovement(1280, 768, 83);
    }

    private void updatePickUp()
    {
        if(animLoops == -1)
            startAnimation(-1, 1);
        if(animation.isFinished())
            setState(1);
        followPlatform();
    }

    /**
     * Carried by the boss in state 86, the player sits at the boss's position. After the grab
     * animation 207, the loop 208 draws one step behind the boss. A correct prompt answer breaks
     * free into state 87; running out of time costs 30 health directly, without takeHit, and ends
     * in the long throw of state 88.
     */
    private void updateCarried()
    {
        posX = Game.boss.posX;
        posY = Game.boss.posY;
        if(getAnimationId() == 207 && animation.isFinished())
        {
            startAnimation(208, -1);
            drawOrder--;
        }
        if(getAnimationId() == 208)
        {
            if(Game.isPromptIdle())
                Game.spawnEffectAt(2, Game.toScreenX(getCenterXAt(4)), Game.toScreenY(getCenterYAt(4)));
            if(Game.promptResult() == 1)
            {
                drawOrder++;
                Game.closePrompt();
                setState(87);
            } else
            if(Game.promptFramesLeft() <= 0)
            {
                drawOrder++;
                Game.closePrompt();
                setState(88);
                attributes[2] -= 30;
            }
        }
    }

    /**
     * Released early: the player moves 150 pixels, to the left when mirrored and to the right
     * otherwise, then faces left unless mirrored, stays at least one unit inside the view, and
     * stands.
     */
    private void updateReleasedShort()
    {
        if(animation.isFinished())
        {
            posX += MathUtil.toFixed(isMirrored() ? -150 : 150);
            setFacingLeft(!isMirrored());
            posX = Game.clamp(posX, Game.viewBounds[0] + MathUtil.unit, Game.viewBounds[2] - MathUtil.unit);
            setState(1);
            Game.onThrown();
        }
    }

    /**
     * Thrown: like the early release, but 180 pixels, and then the get-up state 18.
     */
    private void updateReleasedLong()
    {
        if(animation.isFinished())
        {
            posX += MathUtil.toFixed(isMirrored() ? -180 : 180);
            setFacingLeft(!isMirrored());
            posX = Game.clamp(posX, Game.viewBounds[0] + MathUtil.unit, Game.viewBounds[2] - MathUtil.unit);
            setState(18);
            Game.onThrown();
        }
    }

    /**
     * Draws the timing bar 65 pixels above the player, using cursor image 31 when the cursor is
     * centered and 30 otherwise.
     */
    public static void drawTimingBar(Graphics graphics)
    {
        int centerX = Game.player.drawX;
        int y = Game.player.drawY - 65;
        Game.sheets[10].drawImage(graphics, 29, centerX, y, 0);
        if(isCursorCentered())
            Game.sheets[10].drawImage(graphics, 31, cursorX, y, 0);
        else
            Game.sheets[10].drawImage(graphics, 30, cursorX, y, 0);
    }

    /**
     * Centered means within 5 pixels of the player's draw x: with drawX at 120, from 115 to 125.
     */
    private static boolean isCursorCentered()
    {
        int centerX = Game.player.drawX;
        if(cursorX >= centerX - 5 && cursorX <= centerX + 5)
            return true;
        else
            return false;
    }

    /**
     * Timing round in state 89, paused while the boss is in state 35, 15, 16 or 17. The cursor
     * bounces 5 pixels per tick across 44 pixels centered on the player. Fire, or 80 ticks,
     * resolves the round: a centered cursor hits (state 90); otherwise the round is a miss, where
     * the fifth miss starts boss action 15 and earlier ones action 35.
     */
    private void updateTiming()
    {
        if(Game.boss.state == 35 || Game.boss.state == 15 || Game.boss.state == 16 || Game.boss.state == 17)
            return;
        int minX = Game.player.drawX - 22;
        int maxX = minX + 44;
        if(cursorX == 0)
        {
            cursorX = minX;
            cursorDirection = 1;
        }
        if(cursorDirection == 1)
        {
            // Each pass lands in the centered window twice: going right at 2 pixels left and 3
            // pixels right of center, and going left at 2 right and 3 left.
            cursorX += 5;
            if(cursorX >= maxX)
            {
                cursorX = maxX;
                cursorDirection = 0;
            }
        } else
        {
            cursorX -= 5;
            if(cursorX <= minX)
            {
                cursorX = minX;
                cursorDirection = 1;
            }
        }
        cursorTicks++;
        if(active && Game.isKeyPressed(16416) || cursorTicks >= 80)
        {
            cursorTicks = 0;
            if(isCursorCentered())
            {
                setState(90);
            } else
            if(++missCount >= 5)
            {
                Game.boss.startAction(15);
            } else
            {
                Game.boss.startAction(35);
            }
        }
        // Restored after the key check, so a tick on which the player was halted ignores the key.
        if(!active)
            active = true;
    }

    private void updateTimingHit()
    {
        // Every tick spent on frame 2 starts boss action 36 and plays the sound.
        if(getAnimationFrame() == 2)
        {
            Game.boss.startAction(36);
            Game.playSound(18);
        }
        if(animation.isFinished())
            setState(89);
    }

    private void updateTimingMiss()
    {
        // The miss animation, chosen by the miss count, replaces the loop started by setState(89).
        if(animation.isFinished())
        {
            setState(89);
            showAnimation(missAnimations[missCount], false);
        }
    }

    // Set when the player touches a level secret (trigger kind 5)
    boolean foundSecret;

    /**
     * The three close-combat moves of fire(): 28 strike, 29 kick, 30 throw.
     */
    final boolean isAttacking()
    {
        if(state == 28 || state == 29 || state == 30)
            return true;
        else
            return false;
    }

    /**
     * Halted by setActive(false), as a script or a grab does.
     */
    final boolean isStopped()
    {
        return !active;
    }

    /**
     * Dashing sideways (22) or up and down (24).
     */
    final boolean isDashing()
    {
        if(state == 22 || state == 24)
            return true;
        else
            return false;
    }

    /**
     * The states takeHit and knockBack put the player in, with their follow-ups 10 -> 18 and
     * 11 -> 12.
     */
    final boolean isHurt()
    {
        if(state == 9 || state == 10 || state == 11 || state == 12 || state == 18 || state == 19 || state == 27 || state == 49 || state == 58 || state == 61 || state == 67)
            return true;
        else
            return false;
    }

    /**
     * The line of gadget 1 is out (states 7 and 8), so dropped items are taken with the whole
     * frame.
     */
    final boolean isHookLineOut()
    {
        if(state == 7 || state == 8)
            return true;
        else
            return false;
    }

    /**
     * Frames of the current animation played past frame from, 0 before it.
     */
    final int framesPast(int from)
    {
        int frames = getAnimationFrame() - from;
        if(frames > 0)
            return frames;
        else
            return 0;
    }

    /**
     * Runs down the shared aim cooldown once per tick, so type 28 objects can be picked as
     * targets again two ticks after a shot.
     */
    private void tickAimCooldown()
    {
        if(Sprite.aimCooldown > 0)
            Sprite.aimCooldown--;
    }

    /**
     * Makes this tick's move (the velocities the state left) and the boxes follow it, so the
     * sprites updated after the player test its new place.
     */
    private void postUpdate()
    {
        applyMotion();
        updateBounds(0);
        updateBounds(1);
        updateBounds(4);
    }

    /**
     * Plays animation id forever when loop is set, otherwise once.
     */
    private void showAnimation(int id, boolean loop)
    {
        startAnimation(id, loop ? -1 : 1);
    }
}
