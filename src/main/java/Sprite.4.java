import javax.microedition.lcdui.Graphics;

class Sprite {

    int type;
    int state;
    int subType;
    int posX;
    int posY;
    private int lastX;
    private int lastY;
    int[] attributes;

    SpriteEffect animation;
    public Vec2 path;
    
    int heightOffset;
    
    int[] hitBox = new int[4];
    int[] altPathBuffer = new int[4];
    int[] collisionBox = new int[4];
    
    int[] boundsBuf = new int[4];
    
    int drawX;
    int drawY;
    
    private int mode;
    SpriteEffect effect;
    private SpriteEffect cachedAnim;
    SpriteEffect animation2;
    int flags;
    MenuEntry animator;
    
    Sprite linkedActor;
    Sprite owner;
    Sprite attacker;
    
    private Vec2 pathNode;
    private Sprite enemy;

    int[] angleTable;
    
    /**
     * Static buffers are shared by all sprites, so their contents last only until the next use.
     */
    private static int[] scratch = new int[4];
    private static int counter = 0;
    private static int[] sharedBuf = new int[4];

    /**
     * Packed from index 0, and a null marks the end.
     */
    public static Vec2[] entities = new Vec2[1000];

    private static boolean paused;
    public static int totalCount;
    private static boolean paused3 = false;

    // Marks each entry's target with the id of the entry that points to it
    public static void applyEntryLinks() {
        // Entries are packed from index 0, and the first null ends the scan. Later entries are
        // never visited.
        for (int i = 0; i < Sprite.entities.length && Sprite.entities[i] != null; ++i) {
            if (Sprite.entities[i].targetId < 0) continue;
            Vec2 target = Sprite.findEntry(Sprite.entities[i].targetId);
            if (target == null) continue;
            // If several entries target the same id, the one with the highest index writes
            // sourceId last and wins.
            target.sourceId = Sprite.entities[i].id;
        }
    }

    /**
     * Returns null for a negative id or no match. With duplicate ids, the first match wins.
     */
    public static Vec2 findEntry(int idx) {
        if (idx < 0) {
            return null;
        }
        for (int i = 0; i < Sprite.entities.length && Sprite.entities[i] != null; ++i) {
            if (Sprite.entities[i].id != idx) continue;
            return Sprite.entities[i];
        }
        return null;
    }

    private void paintTarget(Graphics surface) {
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
                    linkedActor.getTypeData().setFrame(0);
                }
                // With paint off, the actor keeps its own stored position, size and flags but is
                // still drawn below.
                if (linkedActor.type == 1 && linkedActor.attributes[3] == 3 && state == 68) {
                    paint = false;
                }
                break;
            }
            case 27: {
                linkedActor.getTypeData().setFrame(0);
                break;
            }
        }

        if (paint) {
            if (linkedActor.type != 1 || linkedActor.attributes[3] == 3) {
                linkedActor.addFlags(isSelected());
            }
            linkedActor.setPathSpeed(getAttributeValue());
            linkedActor.getTypeData().setMode(linkedActor.mode);
            linkedActor.drawX = drawX;
            linkedActor.drawY = drawY;
            linkedActor.heightOffset = heightOffset;
            // Centering must follow copying the draw position, because setPosition below reads the
            // result.
            linkedActor.centerOnTile();
        }
        linkedActor.animation.setPosition(linkedActor.drawX, linkedActor.drawY + linkedActor.heightOffset);
        linkedActor.drawSpecial(surface);
        linkedActor.animation.draw();
        linkedActor.clearPath();
        if (linkedActor.type != 1) {
            return;
        }
        Sprite self = linkedActor;
        Graphics gfx = surface;
        Sprite target = self;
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
        gfx.setColor(0);
        gfx.drawRect(barX, barY, 40, 3);
        // Alternates red and white every frame, so the bar flashes.
        if (MathUtil.frameCounter % 2 == 0) {
            gfx.setColor(16711680);
        } else {
            gfx.setColor(16777215);
        }
        // Multiply before dividing so small ratios are not truncated to zero, e.g. hp 10 of 40
        // fills 10 * 39 / 40 = 9 of the 39 inner pixels. attributes[5] must be nonzero here.
        gfx.fillRect(barX + 1, barY + 1, hp * 39 / hpMax, 2);
    }

    // Stores the marker visibility flag in the attribute slot used by this type
    public final void setMarkerVisible(boolean visible) {
        int value = visible ? 1 : 0;
        switch (type) {
            // drawSpecial reads these same per-type slots, so keep both in step. Other types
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

    private void pushAimCursor() {
        int tx;
        int ty;
        if ((flags & 0x2000) == 0) {
            return;
        }
        tx = Game.screenX(getCenterXAt(0));
        ty = Game.screenY(getCenterYAt(0));
        // Switches from animation 4 to 5 once 4 finishes, playing the sound once at the switch.
        if (animation2.getAnimation() == 4 && animation2.isFinished()) {
            animation2.setAnimation(5);
            Game.playSound(23);
        }
        animation2.setPosition(tx, ty);
        animation2.draw();
    }

    private void drawSpecial(Graphics surface) {
        boolean eligible;
        Controller anim;
        // A tile cost of 18 hides the marker for every type.
        if ((computeTileCost() == 18 ? 1 : 0) != 0) {
            eligible = false;
        } else {
            switch (type) {
                case 0: {
                    if (attributes[16] == 0) {
                        eligible = false;
                        break;
                    }
                    int playerNode = Game.player.getPathNode();
                    // The marker is hidden in all the listed states.
                    eligible = (int)(state != 20 && state != 21 && state != 45 && state != 34 && state != 46 && state != 47 && state != 48 && state != 49 && state != 86 && state != 87 && state != 88 && state != 44 && state != 43 && state != 50 && state != 51 && state != 52 && state != 53 && state != 54 && state != 27 ? 1 : 0) != 0;
                    // It is also hidden while the player's path node is 12..16, 52..54, 66 or 112,
                    // or while this actor carries a linked actor.
                    eligible = eligible && (playerNode < 12 || playerNode > 16);
                    eligible = eligible && (playerNode < 52 || playerNode > 54);
                    eligible = eligible && (int)(playerNode != 112 && playerNode != 66 ? 1 : 0) != 0;
                    eligible = eligible && linkedActor == null;
                    break;
                }
                case 1: 
                case 26: {
                    eligible = true;
                    break;
                }
                case 4: {
                    // attributes[0] indexes itemKinds and must be in range.
                    int kind = Game.itemKinds[attributes[0]];
                    eligible = kind == 35 || kind == 13 || kind == 18;
                    if (eligible) break;
                    if (kind == 36 && isIdle()) {
                        eligible = true;
                        break;
                    }
                    if (kind != 31) break;
                    eligible = getPathNode() == 0 || getPathNode() == 3 || getPathNode() == 4 || getPathNode() == 10 || getPathNode() == 11 || getPathNode() == 12;
                    break;
                }
                case 22: {
                    eligible = attributes[5] != 0;
                    eligible = eligible && (int)(state != 10 && state != 27 ? 1 : 0) != 0;
                    break;
                }
                case 27: {
                    eligible = attributes[5] != 0;
                    break;
                }
                case 30: {
                    eligible = attributes[6] != 0;
                    eligible = eligible && (int)(state != 10 && state != 11 && state != 12 ? 1 : 0) != 0;
                    break;
                }
                case 31: {
                    eligible = attributes[5] != 0;
                    eligible = eligible && (int)(!isDisabled() ? 1 : 0) != 0;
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
        if (cachedAnim == null) {
            cachedAnim = new SpriteEffect(Game.sheets[11], drawX, drawY);
        }
        int ax = drawX;
        int ay = drawY;
        // A non-patrolling type 31 centers the marker horizontally on its mode 1 bounds. Y stays
        // at drawY.
        if (type == 31 && !isPatrolling()) {
            updateBounds(1);
            ax = Game.screenX(getCenterXAt(1));
        }
        int tileKind = -1;
        int respectRange = 0;
        switch (type) {
            case 0: {
                respectRange = attributes[12];
                if (state == 77 || state == 78) {
                    tileKind = 4;
                    break;
                }
                tileKind = 0;
                break;
            }
            case 1: {
                respectRange = attributes[1];
                tileKind = 2;
                break;
            }
            case 4: {
                int kind = Game.itemKinds[attributes[0]];
                respectRange = 100;
                if (kind == 13 || kind == 18 || kind == 31) {
                    tileKind = 0;
                    break;
                }
                if (kind == 35 || kind == 36) {
                    tileKind = 1;
                    break;
                }
                tileKind = -1;
                break;
            }
            case 22: {
                tileKind = 0;
                respectRange = attributes[4];
                break;
            }
            case 26: {
                tileKind = 3;
                respectRange = attributes[3];
                break;
            }
            case 27: {
                tileKind = 0;
                respectRange = attributes[3];
                if (state == 3) {
                    tileKind = 4;
                }
                break;
            }
            case 30: {
                tileKind = 0;
                respectRange = attributes[4];
                if (state == 3) {
                    tileKind = 4;
                }
                if (showsRing() && (anim = Game.sheets[30]) != null && (state == 30 || state == 31)) {
                    anim.drawFrame(surface, 4, 0, ax, ay, 0);
                }
                break;
            }
            case 31: {
                tileKind = 0;
                respectRange = attributes[3];
                if (state == 3) {
                    tileKind = 4;
                }
                if (showsStatusIcon() && (anim = Game.sheets[30]) != null) {
                    if (state == 21) {
                        anim.drawFrame(surface, 2, 0, ax, ay, flags & 7);
                        break;
                    }
                    if (state == 22) {
                        anim.drawFrame(surface, 3, 0, ax, ay, 0);
                        break;
                    }
                    if (state == 23) {
                        anim.drawFrame(surface, 4, 0, ax, ay, 0);
                    }
                }
                break;
            }
            case 33: {
                tileKind = 1;
                respectRange = attributes[0];
                // Types 33 and 35 show a marker only at 100 or more. Lower values return before
                // drawing.
                if (respectRange >= 100) break;
                return;
            }
            case 35: {
                tileKind = 2;
                respectRange = attributes[0];
                if (respectRange >= 100) break;
                return;
            }
        }
        if (tileKind < 0) {
            return;
        }
        // Only values above 0 other than 100 tint. 100 and non-positive values draw untinted,
        // which is why items use a fixed 100.
        if (respectRange > 0 && respectRange != 100) {
            cachedAnim.setTint(respectRange);
        }
        cachedAnim.setAnimation(tileKind);
        cachedAnim.setPosition(ax, ay);
        cachedAnim.draw();
        // Reset the tint so later draws of this marker start untinted.
        cachedAnim.setTint(-1);
        // Bounds of the drawn marker go into the static buffer, which every sprite overwrites.
        computeBounds(cachedAnim, tileKind, 0, 4, sharedBuf, 0);
        paused = true;
    }

    private void drawEffects(Graphics surface) {
        int frame;
        int dist;
        int progress;
        paintTarget(surface);
        // Draws the player's effects only when the player is in state 22, is not in overlay mode
        // without the extra flag, and has counter 2 or 4.
        if (((Game.overlayMode && !hasExtraFlag()) || Game.player.state != 22 ? 1 : 0) == 0 && (Game.player.counter == 2 || Game.player.counter == 4)) {
            Game.player.drawEffects(surface);
        }
        Game.player.spawnShadow();
        if (attributes[12] > 0 && attributes[12] != 100) {
            animation.setTint(attributes[12]);
        }
        animation.getSheet().setMode(mode);
        // When the player's linked actor is type 36, this sprite takes its draw position after its
        // tile is computed.
        if (Game.player.linkedActor != null && Game.player.linkedActor.type == 36) {
            Game.player.linkedActor.computeTile();
            drawX = ((Sprite)Game.player.linkedActor).drawX;
            drawY = ((Sprite)Game.player.linkedActor).drawY;
        }
        animation.setPosition(drawX, drawY + heightOffset);
        drawSpecial(surface);
        // Blinks while the player's hit cooldown runs
        int visible = 1;
        if (Game.player.hitCooldown > 0) {
            // Shown for two frames and hidden for two.
            if (MathUtil.frameCounter % 4 >= 2) {
                visible = 0;
            } else {
                visible = 1;
            }
        }
        if (visible != 0) {
            animation.draw();
        }
        animation.setTint(-1);
        Game.player.removeShadow();
        if (!(Game.player.isStopped() || state != 26 || effect == null || effect.getSheet() != Game.sheets[4])) {
            progress = effect.getFrameCount() - 1;
            // Effect table rows hold 6 values per player state, and column 3 is the distance used
            // below.
            dist = LevelTables.effectParams[6 * Game.player.getState() + 3];
            // Gauge frame scales with what is left of the table distance, e.g. 11 frames gives
            // progress 10, and with dist 40 and attributes[11] 10 the frame is 10 * 30 / 40 = 7.
            // It reaches 0 when attributes[11] equals dist, and dist must be nonzero.
            frame = progress * (dist - attributes[11]) / dist;
            effect.getSheet().drawFrame(surface, 147, 0, drawX, drawY, 0);
            effect.getSheet().drawFrame(surface, 146, frame, drawX, drawY, 0);
        }
        if (Game.player.getPathNode() == 0 || Game.player.getPathNode() == 0) {
            paintTarget(surface);
        }
        if (Game.player.effectSprite != null && (state == 22 || state == 23 || state == 1)) {
            Game.player.effectSprite.setPosition(drawX, drawY);
            Game.player.effectSprite.draw();
        }
        Game.player.drawTrail(surface);
        Game.player.paintTarget(surface);
        if (state == 79) {
            Player.drawBar(surface);
        }
        // Score is drawn only when no dialog is open and the player is active.
        if ((state == 89 || state == 91) && Game.activeDialog == null && Game.player.active) {
            Player.drawScore(surface);
        }
    }

    private static void playAnim(SpriteEffect animation, int x, int y, int layer) {
        // A null animation is ignored. The layer is set before drawing.
        if (animation == null) {
            return;
        }
        animation.layer = layer;
        animation.setPosition(x, y);
        animation.draw();
    }

    private void playEffect(SpriteEffect controller, int state) {
        if (controller == null) {
            return;
        }
        controller.layer = state;
        controller.setPosition(drawX, drawY + heightOffset);
        controller.draw();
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
            // A negative angle means "use the facing angle". Degrees times 256 plus half a sector
            // (22.5 * 256 = 5760), divided by one sector (45 * 256 = 11520), rounds to the nearest
            // sector, e.g. 100 degrees gives 31360 / 11520 = 2.
            index = ((MathUtil.toDegrees(facingAngle()) << 8) + 5760) / 11520;
        } else {
            index = ((MathUtil.toDegrees(angle) << 8) + 5760) / 11520;
        }
        // 350 degrees rounds to 8, which is the same direction as 0, so it wraps.
        if (index >= 8) {
            index = 0;
        }
        return index;
    }

    private int facingAngle() {
        // Masks off the empty-box flag bits from angleTo, leaving only the angle toward the enemy,
        // or toward the player when there is none.
        return angleTo(enemy != null ? enemy : Game.player) & 0x3FFFFFFF;
    }

    // Angle from this entity to target; high bits set when either box is empty
    public final int angleTo(Sprite target) {
        int result = 0;
        updateBounds(2);
        target.updateBounds(0);
        boolean selfEmpty = Game.isEmptyBox(boundsBuf);
        boolean targetEmpty = Game.isEmptyBox(target.collisionBox);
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
            sx = boundsBuf[0];
            sy = boundsBuf[1];
            // Addition binds before the shift, so this is the midpoint of the target box. The own
            // side uses the corner of boundsBuf.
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
    public final int tileKindAt(int entityType, int angle, boolean overworld) {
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
        sprite.effect.startAnimation(0 + Game.randomInt(0, 1), 1);
    }

    /**
     * Returns 1 on a hit, 2 for kind 3, 4 for type 108 and -1 when nothing is hit.
     */
    private int findTarget() {
        // A hazard hit takes priority over any entity contact.
        if (isHitByHazard()) {
            attack(this, getCostFor(4), 15, 4);
            return 1;
        }
        // collisionBox is refreshed once here and used for every overlap test in the loop.
        updateBounds(0);
        for (int i = 0; i < Game.entityCount; ++i) {
            Sprite other = Game.sprites[i];
            if (other == null) continue;
            if (other.type == 2) {
                if (other.state == 2 || other.attributes[0] == 7 || other.attributes[0] == 14 || other.attributes[0] == 15 || other.attributes[0] == 16 || other.attributes[0] == 17 || other.attributes[0] == 11 || other.attributes[0] == 21 || other.attributes[0] == 30 || other.attributes[0] == 22 || other.attributes[0] == 23 || other.attributes[0] == 24) continue;
                if (other.attributes[0] == 8) {
                    other.updateBounds(4);
                    if (!Game.boxesOverlap(other.hitBox, collisionBox)) continue;
                    if (other.attributes[0] != 13) {
                        attack(this, getCostFor(other.attributes[0]), 1, other.attributes[0]);
                        other.state = 2;
                    }
                    return 1;
                }
                if (other.attributes[0] == 2) {
                    if (!canAttackUnit(other)) continue;
                    return 1;
                }
                if (other.attributes[0] == 3) {
                    // Type 26 passes through kind 3.
                    if (!Game.touches(other, collisionBox) || type == 26) continue;
                    attack(this, getCostFor(other.attributes[0]), 2, other.attributes[0]);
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
                if (!Game.touches(other, targetBox)) continue;
                // Kind 34 without a linked actor ends the whole scan with no hit.
                if (other.attributes[0] == 34 && linkedActor == null) {
                    return -1;
                }
                // Records where the hit happened, with the height converted to fixed point.
                other.attributes[15] = posX;
                other.attributes[16] = posY + MathUtil.toFixed(heightOffset);
                if (type == 30) {
                    if (isFacingForward()) {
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
                attack(this, getCostFor(other.attributes[0]), 1, other.attributes[0]);
                other.state = 2;
                return 1;
            }
            if (other.type == 108) {
                if (other.attributes[5] != 32) continue;
                updateBounds(1);
                if (!Game.boxesOverlap(altPathBuffer, other.collisionBox)) continue;
                attack(this, getCostFor(other.attributes[5]), other.attributes[5], other.attributes[5]);
                return 4;
            }
            if (other.type == 20) {
                if (!other.canAttack(this)) continue;
                attack(this, 27, 5, 31);
                return 1;
            }
            if (other.type == 39) {
                if (other.state != 3 || !other.overlapsBox(other.boundsBuf, this)) continue;
                attack(this, 27, 5, 31);
                // Type 39 attacks but keeps scanning, so several can hit in one call.
                continue;
            }
            if (other.type != 8) continue;
            if (!other.canSee(this)) continue;
            attack(this, 27, 5, 31);
            return 1;
        }
        return -1;
    }

    private void drawLinks() {
        Vec2 vec2 = path;
        while (vec2 != null) {
            Vec2 vec3 = vec2;
            vec2 = vec2.next;
            // The last node has no successor and draws nothing. A single node draws no line.
            if (vec2 == null) continue;
            int x1 = Game.screenX(vec3.x);
            int y1 = Game.screenY(vec3.y);
            int x2 = Game.screenX(vec2.x);
            int y2 = Game.screenY(vec2.y);
            MathUtil.setColor(0xFF0000);
            MathUtil.drawLine(x1, y1, x2, y2);
        }
    }
}
