class Sprite {
    int state;
    int subState;
    int kind;
    /**
     * x and y are in 1/256-pixel units; >> 8 gives pixels.
     */
    int x;
    int y;
    int height;
    int vx;
    int vy;
    int fallSpeed;
    int flags;
    int[] params;
    /**
     * bounds, hitBox and outerBox hold left, top, right, bottom in the same units as x and y.
     */
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    int[] outerBox = new int[4];
    public static Graphic[] graphics = new Graphic[1000];
    int[] spareBox = new int[4];
    private int controlMode;
    int layer;
    Animation mainAnim;
    Animation bodyAnim;
    Animation auxAnim;
    private Animation extraAnim;
    Animation overlayAnim;
    Effect effect;
    int id;
    Sprite attached;
    Sprite carried;
    int[] extraParams;
    private Graphic auxGraphic;
    static int eventSignal = 0;
    public Graphic graphic;
    private static int globalCounter = 0;
    private static boolean globalFlag;
    private static boolean globalToggle;
    public static int countdown;
    private static int stepCount = 4;
    private Graphic extraGraphic;
    private static int[][] lookupTable;

    /**
     * Runs one update. Animations advance first, then the overlay freeze and the effect, then the
     * visibility cut-off, and finally the behaviour selected by kind. Kinds 24 and 29 have no
     * behaviour.
     */
    void update(boolean onScreenOnly) {
        beginUpdate();
        int delta = MathUtil.frameDelta;
        // With scaled time, animations advance by frameDelta / timeScale, truncated.
        if (Game.timeScaled) {
            delta /= Game.timeScale;
        }
        // Flag bit 29 (536870912) freezes all three animations; the behaviour below still runs.
        if (!hasFlag(536870912)) {
            if (mainAnim != null) {
                mainAnim.update(delta);
            }
            if (bodyAnim != null) {
                bodyAnim.update(delta);
            }
            if (overlayAnim != null) {
                overlayAnim.update(delta);
            }
        }
        // While the overlay is open, sprites with flag bit 4 stop here. Their animations have
        // already advanced, but their effect and behaviour do not run. Kinds 103 and 13 are
        // exempt.
        if (Game.overlay != null && Game.overlay.isOpen() && kind != 103 && kind != 13 && (flags & 4) != 0) {
            return;
        }
        // The effect is ticked before the visibility test, so it keeps running while the sprite is
        // off screen. It is dropped on the first update on which it reports not alive.
        if (effect != null) {
            effect.update();
            if (!effect.isAlive()) {
                effect = null;
            }
        }
        // With onScreenOnly set, a sprite outside the view skips only its behaviour; its animation
        // and effect were already updated above.
        if (onScreenOnly && !isVisible()) {
            return;
        }
        dispatch: switch (kind) {
            case -1:
                remove();
                return;
            case 1:
                updateKind1();
                return;
            case 2:
                {
                    Sprite self = this;
                    projectileKinds: switch (this.params[0]) {
                        case -1:
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 19:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 30:
                        case 34:
                            {
                                Sprite shot = self;
                                switch (self.state) {
                                    case 0:
                                        {
                                            // The launch frame stores the launch point in
                                            // params[5..6] and moves only the trace end
                                            // (params[10..11]) one step ahead. x and y first move
                                            // in state 1, so the traced segment ends one step
                                            // further ahead than it began.
                                            shot.params[5] = shot.x;
                                            shot.params[6] = shot.y;
                                            shot.state = 1;
                                            // Speeds are in 1/256-pixel units, so the whole-pixel
                                            // drift and push values are shifted left by 8. A
                                            // nonzero Game.pushSpeed replaces the sequence drift
                                            // rather than adding to it; either one is added to
                                            // params[3]. For example, params[3] = 512 with
                                            // pushSpeed 2 gives 1024, or 4 pixels per update.
                                            int speedX = shot.params[3];
                                            if (Game.sequence != null && Game.sequence.active) {
                                                speedX = shot.params[3] + (Game.sequence.drift << 8);
                                            }
                                            if (Game.pushSpeed != 0) {
                                                speedX = shot.params[3] + (Game.pushSpeed << 8);
                                            }
                                            // Every per-update step is divided by Game.timeScale
                                            // with integer division, so small speeds truncate: 300
                                            // at scale 2 becomes 150, and 1 at scale 2 becomes 0.
                                            shot.params[10] += speedX / Game.timeScale;
                                            shot.params[11] += shot.params[4] / Game.timeScale;
                                            break dispatch;
                                        }
                                    case 1:
                                        {
                                            Sprite projectile = shot;
                                            // Subtype 19 is carried at the player's walk speed on
                                            // top of its own step. It then rises until y reaches
                                            // params[16].
                                            if (shot.params[0] == 19) {
                                                projectile.vx = Game.player.walkSpeed;
                                                projectile.applyVelocity();
                                            }
                                            // Subtype 2 neither moves nor traces tiles; it waits
                                            // for its body animation to finish.
                                            if (projectile.params[0] == 2) {
                                                if (projectile.bodyAnim.isFinished()) {
                                                    projectile.state = 2;
                                                }
                                                break;
                                            }
                                            // A straight shot that leaves the screen ends with
                                            // params[17] = 0, which means no edge debris. Subtype
                                            // 17 instead pins x to the screen edge on the side
                                            // away from its launch point and sets params[17] = 1,
                                            // so debris spawns there.
                                            if (!projectile.isLobbed() && !Game.contains(projectile.x, projectile.y, Game.screenBounds)) {
                                                projectile.params[17] = 0;
                                                if (projectile.params[0] == 17) {
                                                    if (projectile.params[1] < projectile.x >> 8) {
                                                        projectile.x = Game.screenBounds[2];
                                                    } else {
                                                        projectile.x = Game.screenBounds[0];
                                                    }
                                                    projectile.params[17] = 1;
                                                }
                                                projectile.state = 2;
                                                break;
                                            }
                                            if (projectile.isLobbed()) {
                                                // Lobbed shots fly a 16-step curve from (params[1],
                                                // params[2]) to (params[19], params[20]), both in
                                                // pixels. They never take the off-screen exit above
                                                // and never reach the tile trace, because they end
                                                // in state 2 on the update after step 16.
                                                if (++projectile.params[21] <= 16) {
                                                    // The control point sits at the horizontal midpoint,
                                                    // 50 pixels above the higher end point (the smaller
                                                    // y of the two).
                                                    int midX = (projectile.params[1] + projectile.params[19]) / 2;
                                                    int topY = projectile.params[2] < projectile.params[20] ? projectile.params[2] : projectile.params[20];
                                                    // The curve parameter is step * unit / 16, so step 8
                                                    // gives unit / 2, the halfway point, and step 16
                                                    // lands exactly on the end point.
                                                    MathUtil.bezier(projectile.params[1], projectile.params[2], midX, topY - 50, projectile.params[19], projectile.params[20],
                                                            projectile.params[21] * MathUtil.unit / 16);
                                                    projectile.x = MathUtil.toFixed(MathUtil.bezierX);
                                                    projectile.y = MathUtil.toFixed(MathUtil.bezierY);
                                                    // Steps 5 to 11 play animation 9 and steps 12 to 16
                                                    // play animation 10. Steps 1 to 4 leave the current
                                                    // animation playing.
                                                    if (projectile.params[21] > 4 && projectile.params[21] < 12) {
                                                        projectile.bodyAnim.play(9, -1);
                                                    } else if (projectile.params[21] >= 12) {
                                                        projectile.bodyAnim.play(10, -1);
                                                    }
                                                } else {
                                                    // The 17th update is the landing: animation 11
                                                    // starts, subtype 23 reports the landing, and the
                                                    // shot moves to state 2.
                                                    projectile.bodyAnim.play(11, -1);
                                                    if (projectile.params[0] == 23) {
                                                        int startX = projectile.x;
                                                        int startY = projectile.y;
                                                        int originX = startX;
                                                        // The event record is seven shorts: type 5 in slot
                                                        // 0, the landing position in pixels in slots 2 and 3
                                                        // (cast to short), and 20 in slot 6.
                                                        short[] event;
                                                        (event = new short[7])[0] = 5;
                                                        event[1] = -1;
                                                        event[2] = (short) MathUtil.fromFixed(originX);
                                                        event[3] = (short) MathUtil.fromFixed(startY);
                                                        event[4] = 0;
                                                        event[5] = 0;
                                                        event[6] = 20;
                                                        emitEvent(5, event);
                                                    }
                                                    // After landing, the shot lingers. State 2 counts
                                                    // params[22] down once per update and removes the
                                                    // shot once it drops below 0, which is 161 updates
                                                    // from 160, or as soon as animation 11 is replaced.
                                                    projectile.params[22] = 160;
                                                    projectile.state = 2;
                                                }
                                            } else {
                                                int speedX = projectile.params[3];
                                                if (Game.sequence != null && Game.sequence.active) {
                                                    speedX = projectile.params[3] + (Game.sequence.drift << 8);
                                                }
                                                if (Game.pushSpeed != 0) {
                                                    speedX = projectile.params[3] + (Game.pushSpeed << 8);
                                                }
                                                projectile.x += speedX / Game.timeScale;
                                                projectile.y += projectile.params[4] / Game.timeScale;
                                                projectile.params[10] += speedX / Game.timeScale;
                                                projectile.params[11] += projectile.params[4] / Game.timeScale;
                                                projectile.params[8] += speedX / Game.timeScale;
                                                projectile.params[9] += projectile.params[4] / Game.timeScale;
                                                // Height drops by 256, one pixel, per update at time
                                                // scale 1.
                                                projectile.height -= 256 / Game.timeScale;
                                                projectile.layer = 21;
                                                int dist;
                                                // params[5..6] trails the shot. Once the shot is
                                                // more than 70 from that point, the point advances
                                                // by the same step, so it stays about 70 behind.
                                                if ((dist = Game.distance(projectile.x, projectile.y, projectile.params[5], projectile.params[6])) > 70) {
                                                    projectile.params[5] += speedX / Game.timeScale;
                                                    projectile.params[6] += projectile.params[4] / Game.timeScale;
                                                }
                                                if (Game.isGuided(projectile.params[0])) {}
                                            }
                                            // Subtype 10 falls until it reaches params[16], then
                                            // snaps to (params[15], params[16]) and skips the tile
                                            // trace.
                                            if (projectile.params[0] == 10) {
                                                if (projectile.y >= projectile.params[16]) {
                                                    projectile.state = 2;
                                                    projectile.x = projectile.params[15];
                                                    projectile.y = projectile.params[16];
                                                }
                                                break;
                                            }
                                            // Subtype 16 has a range limit: beyond distance 106
                                            // from its launch pixel it ends with params[17] = 0.
                                            // Inside that range it falls through to the tile trace
                                            // like the other subtypes.
                                            if (projectile.params[0] == 16) {
                                                int dist;
                                                if ((dist = Game.distance(projectile.params[1] << 8, projectile.params[2] << 8, projectile.x, projectile.y))
                                                        > 106) {
                                                    projectile.params[17] = 0;
                                                    projectile.state = 2;
                                                    break;
                                                }
                                            } else if (projectile.params[0] == 19) {
                                                if (projectile.y <= projectile.params[16]) {
                                                    projectile.state = 2;
                                                    projectile.y = projectile.params[16];
                                                }
                                                break;
                                            }
                                            // params[8..9] is the start of the traced segment and
                                            // params[10..11] its end. After the launch frame both
                                            // ends move by the same step each update, so the
                                            // segment keeps its length and slides along with the
                                            // shot.
                                            int fromX = projectile.params[8];
                                            int fromY = projectile.params[9];
                                            int toX = projectile.params[10];
                                            int toY = projectile.params[11];
                                            int tileLayer = 1;
                                            int endY = toY;
                                            int endX = toX;
                                            int startY = fromY;
                                            int startX = fromX;
                                            Sprite tracer = projectile;
                                            int pixelX0 = startX >> 8;
                                            int pixelY0 = startY >> 8;
                                            int pixelX1 = endX >> 8;
                                            int pixelY1 = endY >> 8;
                                            // Pixels become 20-pixel cells by integer division,
                                            // which truncates toward zero, so pixels -19 through
                                            // 19 all fall in cell 0.
                                            int col = pixelX0 / 20;
                                            int endCol = pixelX1 / 20;
                                            int row = pixelY0 / 20;
                                            int endRow = pixelY1 / 20;
                                            int spanCols = endCol - col;
                                            int spanRows = endRow - row;
                                            int stepCol;
                                            if (spanCols < 0) {
                                                spanCols = -spanCols;
                                                stepCol = -1;
                                            } else {
                                                stepCol = 1;
                                            }
                                            int stepRow;
                                            if (spanRows < 0) {
                                                spanRows = -spanRows;
                                                stepRow = -1;
                                            } else {
                                                stepRow = 1;
                                            }
                                            // Walk the 20-pixel tile cells between the last and the current position, stopping at the first solid one.
                                            int blocked;
                                            // Worked example: cells (0,0) to (4,2) give spanCols
                                            // 4, spanRows 2 and an error term starting at 2. The
                                            // walk tests (0,0), (1,0), (2,1) and (3,1). The end
                                            // cell (4,2) is never tested, because each loop stops
                                            // as soon as it reaches the end column or end row.
                                            // When both spans are equal the row-major branch runs.
                                            // When start and end fall in the same cell nothing is
                                            // tested and the shot is not blocked.
                                            trace: {
                                                if (spanCols > spanRows) {
                                                    int error = spanCols >> 1;
                                                    while (col != endCol) {
                                                        if (tracer.isTileSolid(1, col, row)) {
                                                            blocked = 1;
                                                            break trace;
                                                        }
                                                        col += stepCol;
                                                        if ((error += spanRows) > spanCols) {
                                                            row += stepRow;
                                                            error -= spanCols;
                                                        }
                                                    }
                                                } else {
                                                    int error = spanRows >> 1;
                                                    while (row != endRow) {
                                                        if (tracer.isTileSolid(1, col, row)) {
                                                            blocked = 1;
                                                            break trace;
                                                        }
                                                        row += stepRow;
                                                        if ((error += spanCols) > spanRows) {
                                                            col += stepCol;
                                                            error -= spanRows;
                                                        }
                                                    }
                                                }
                                                blocked = 0;
                                            }
                                            // A solid tile anywhere on the walk ends the shot with
                                            // params[17] = 0.
                                            if (blocked != 0) {
                                                projectile.state = 2;
                                                projectile.params[17] = 0;
                                            }
                                            break dispatch;
                                        }
                                    case 2:
                                        {
                                            Sprite projectile = shot;
                                            // Flag bit 0x8000 holds the shot in state 2 with no
                                            // removal and no impact spawn.
                                            if ((shot.flags & 0x8000) == 0) {
                                                if (projectile.isLobbed()) {
                                                    projectile.layer = 20;
                                                    projectile.mainAnim = null;
                                                    if (--projectile.params[22] < 0 || projectile.bodyAnim.current() != 11) {
                                                        projectile.remove();
                                                    }
                                                } else {
                                                    projectile.remove();
                                                }
                                                // The impact spawn happens at (params[15],
                                                // params[16]) and depends on params[17]. With 0,
                                                // params[13] decides: 2 spawns subtype 21, 3 spawns
                                                // 19 or 20 at random, and any other value spawns
                                                // nothing. With 1, subtype 0 debris spawns. With 2,
                                                // a random subtype from MathUtil.random(1, 7)
                                                // spawns. Debris gets flag bit 1 when the shot ended
                                                // to the right of its launch pixel.
                                                Sprite spawned = null;
                                                switch (projectile.params[0]) {
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                    case 7:
                                                    case 8:
                                                    case 9:
                                                    case 11:
                                                    case 14:
                                                    case 21:
                                                    case 22:
                                                    case 23:
                                                    case 24:
                                                    case 30:
                                                    case 34:
                                                        {
                                                            if (projectile.params[17] == 0) {
                                                                if (projectile.params[13] == 2) {
                                                                    spawned = Game.spawn(projectile.params[15], projectile.params[16], 5, 21);
                                                                } else if (projectile.params[13] == 3) {
                                                                    spawned = Game.spawn(projectile.params[15], projectile.params[16], 5,
                                                                            19 + MathUtil.random(0, 1));
                                                                }
                                                                if (spawned != null) {
                                                                    // Only the player's two low flag bits are copied
                                                                    // onto the spawned sprite.
                                                                    spawned.flags = Game.player.flags & 3;
                                                                    break;
                                                                }
                                                                break projectileKinds;
                                                            }
                                                            if (projectile.params[17] == 1) {
                                                                Sprite debris;
                                                                if ((debris = Game.spawn(projectile.params[15], projectile.params[16], 5, 0))
                                                                        != null && projectile.params[1] << 8 < projectile.x) {
                                                                    debris.flags |= 1;
                                                                    break;
                                                                }
                                                                break projectileKinds;
                                                            }
                                                            Sprite debris;
                                                            if (projectile.params[17] == 2 && (debris = Game.spawn(projectile.params[15],
                                                                    projectile.params[16], 5, MathUtil.random(1, 7))) != null
                                                                    && projectile.params[1] << 8 < projectile.x) {
                                                                debris.flags |= 1;
                                                            }
                                                            break projectileKinds;
                                                        }
                                                    case 10:
                                                        {
                                                            Sprite debris;
                                                            if ((debris = Game.spawn(projectile.x, projectile.y, 3, 12)) != null) {
                                                                debris.flags = Game.player.flags & 3;
                                                                Game.shake(2, 4, 8);
                                                            }
                                                            break;
                                                        }
                                                    case 15:
                                                        Game.explode(projectile.x, projectile.y, -1, false, false, false, 15);
                                                        break projectileKinds;
                                                    case 16:
                                                        {
                                                            Game.spawn(projectile.x, projectile.y, 5, 26);
                                                            break projectileKinds;
                                                        }
                                                    case 17:
                                                        {
                                                            Sprite debris = Game.spawn(projectile.x, projectile.y, 3, 35);
                                                            if (debris == null) {
                                                                break projectileKinds;
                                                            }
                                                            if (projectile.params[1] << 8 < projectile.x) {
                                                                debris.setFacingLeft(true);
                                                                break;
                                                            }
                                                            debris.setFacingLeft(false);
                                                            break projectileKinds;
                                                        }
                                                    default:
                                                        break;
                                                }
                                            }
                                            break dispatch;
                                        }
                                    case 3:
                                        break dispatch;
                                    // Fade-out lowers params[7] by 20 per update. Starting from
                                    // 255, there are 13 faded updates (255 down to 15); then -5
                                    // sends the shot to state 2.
                                    case 4:
                                        shot.mainAnim.getSprite().setFrame(0, 1);
                                        if (shot.params[7] <= 0) {
                                            shot.state = 2;
                                            break dispatch;
                                        }
                                        Game.fade(shot.mainAnim.getSprite(), 0, shot.params[7]);
                                        shot.params[7] -= 20;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 4:
                updateKind4();
                return;
            case 5:
                updateKind5();
                return;
            case 7:
                {
                    Sprite self = this;
                    switch (this.params[0]) {
                        case 3:
                            self.followPath();
                            break;
                        case 5:
                            if (!Game.overlaps(self.bounds, Game.screenBounds)) {
                                self.remove();
                            }
                            break;
                        default:
                            break;
                    }
                    if (self.mainAnim == null || self.mainAnim.isFinished()) {
                        self.remove();
                    }
                    return;
                }
            case 8:
                updateKind8();
                return;
            case 9:
                updateKind9();
                return;
            case 10:
                updateKind10();
                return;
            case 11:
                updateKind11();
                return;
            case 13:
                updateKind13();
                return;
            case 15:
                updateKind15();
                return;
            case 16:
                updateKind16();
                return;
            case 19:
                updateKind19();
                return;
            case 20:
                updateKind20();
                return;
            case 22:
                updateKind22();
                return;
            case 23:
                updateKind23();
                return;
            case 24:
                return;
            case 25:
                updateKind25();
                return;
            case 26:
                updateKind26();
                return;
            case 27:
                updateKind27();
                return;
            case 28:
                updateKind28();
                return;
            case 29:
                return;
            case 30:
                updateKind30();
                return;
            case 31:
                updateKind31();
                return;
            case 32:
                updateKind32();
                return;
            case 33:
                updateKind33();
                return;
            case 34:
                updateKind34();
                return;
            case 36:
                updateKind36();
                return;
            case 37:
                updateKind37();
                return;
            case 38:
                updateKind38();
                return;
            case 39:
                updateKind39();
                return;
            case 100:
                {
                    Sprite self = this;
                    // Trigger links pair source ids in params[3..5] with target ids in
                    // params[6..8] by slot. A negative id leaves the slot empty, and so does an id
                    // that findById cannot resolve. Links are looked up again on every update.
                    Sprite[] sources = new Sprite[3];
                    Sprite[] targets = new Sprite[3];
                    int linked = 0;
                    for (int slot = 0; slot < 3; slot++) {
                        if (self.params[slot + 3] >= 0) {
                            sources[slot] = Game.findById(self.params[slot + 3]);
                        }
                        if (self.params[slot + 6] >= 0) {
                            targets[slot] = Game.findById(self.params[slot + 6]);
                        }
                        if (sources[slot] != null || targets[slot] != null) {
                            linked = 1;
                        }
                    }
                    // Nothing happens unless some slot resolved. Mode 6 is exempt because it needs
                    // no sources.
                    if (linked != 0 || self.params[0] == 6) {
                        triggers: switch (self.params[0]) {
                            case 0:
                                for (int slot = 0; slot < 3; slot++) {
                                    if (sources[slot] != null && sources[slot].isTriggered() && targets[slot] != null) {
                                        targets[slot].activate();
                                    }
                                }
                                break;
                            case 1:
                                for (int slot = 0; slot < 3; slot++) {
                                    if (sources[slot] != null && sources[slot].isTriggered() && targets[slot] != null) {
                                        targets[slot].deactivate();
                                    }
                                }
                                break;
                            case 2:
                                for (int slot = 0; slot < 3; slot++) {
                                    // Modes 2 and 3 treat an empty source as satisfied, so a
                                    // target without a source is (de)activated on every update.
                                    // Modes 0 to 3 and 7 to 9 are never removed and act on every
                                    // update their condition holds.
                                    if (sources[slot] == null) {
                                        if (targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    } else if (isDefeated(sources[slot]) && targets[slot] != null) {
                                        targets[slot].activate();
                                    }
                                }
                                break;
                            case 3:
                                for (int slot = 0; slot < 3; slot++) {
                                    if (sources[slot] == null) {
                                        if (targets[slot] != null) {
                                            targets[slot].deactivate();
                                        }
                                    } else if (isDefeated(sources[slot]) && targets[slot] != null) {
                                        targets[slot].deactivate();
                                    }
                                }
                                break;
                            case 4:
                                if (Game.overlaps(self.bounds, Game.player.hitBox)) {
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    }
                                    self.remove();
                                    break dispatch;
                                }
                                break;
                            case 5:
                                if (Game.overlaps(self.bounds, Game.player.hitBox)) {
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (targets[slot] != null) {
                                            targets[slot].deactivate();
                                        }
                                    }
                                    self.remove();
                                    break dispatch;
                                }
                                break;
                            case 6:
                                // countdown is static and shared by all mode-6 triggers, and each
                                // one subtracts the unscaled frameDelta. Two active mode-6
                                // triggers therefore drain it twice as fast. Once it is clamped at
                                // 0, every mode-6 trigger fires on its next update.
                                if ((countdown -= MathUtil.frameDelta) < 0) {
                                    countdown = 0;
                                }
                                if (countdown <= 0) {
                                    self.remove();
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    }
                                }
                                break;
                            case 7:
                                {
                                    // Every present source must be triggered; empty slots do not
                                    // block.
                                    int allTriggered = 1;
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (sources[slot] != null && !sources[slot].isTriggered()) {
                                            allTriggered = 0;
                                        }
                                    }
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (allTriggered != 0 && targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    }
                                    break;
                                }
                            case 8:
                                // Fires only when every present source is defeated.
                                for (int slot = 0; slot < 3; slot++) {
                                    if (sources[slot] != null && !isDefeated(sources[slot])) {
                                        break triggers;
                                    }
                                }
                                for (int slot = 0; slot < 3; slot++) {
                                    if (targets[slot] != null) {
                                        targets[slot].activate();
                                    }
                                }
                                break;
                            case 9:
                                for (int slot = 0; slot < 3; slot++) {
                                    if (sources[slot] != null && !isDefeated(sources[slot])) {
                                        break triggers;
                                    }
                                }
                                for (int slot = 0; slot < 3; slot++) {
                                    if (targets[slot] != null) {
                                        targets[slot].deactivate();
                                    }
                                }
                                break;
                            case 10:
                                if (self.checkCondition(4) && (self.touchedFromLeft() || self.touchedFromRight())) {
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    }
                                    self.remove();
                                    break dispatch;
                                }
                                break;
                            case 11:
                                if (self.checkCondition(4) && (self.touchedFromLeft() || self.touchedFromRight())) {
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (targets[slot] != null) {
                                            targets[slot].deactivate();
                                        }
                                    }
                                    self.remove();
                                    break dispatch;
                                }
                                break;
                            case 12:
                            case 13:
                                break dispatch;
                            case 15:
                                // eventSignal is static; kind 101 clears it when a sequence
                                // starts.
                                if (eventSignal != 0) {
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    }
                                    self.remove();
                                    break dispatch;
                                }
                                break;
                            case 18:
                                // Outside player states 1, 2 and 6, or off the trigger, the prompt
                                // closes.
                                if (((Sprite) Game.player).state != 1 && ((Sprite) Game.player).state != 2 && ((Sprite) Game.player).state != 6
                                        || !Game.overlaps(self.bounds, Game.player.hitBox)) {
                                    self.close();
                                    break;
                                }
                                for (int slot = 0; slot < 3; slot++) {
                                    if (targets[slot] != null && targets[slot].kind == 28 && targets[slot].isTriggered()) {
                                        // The player must face the target: trigger left of the
                                        // target and facing right, or right of it and facing left.
                                        // grabTarget is set whenever that holds. The prompt opens
                                        // only in control mode 1 within 10 of the trigger.
                                        if (self.x < targets[slot].x && !Game.player.isFacingLeft()
                                                || self.x > targets[slot].x && Game.player.isFacingLeft()) {
                                            if (Game.player.controlMode == 1 && self.isWithin(10, Game.player.x, ((Sprite) Game.player).y)) {
                                                self.open();
                                            } else {
                                                self.close();
                                            }
                                            Game.player.grabTarget = targets[slot];
                                            if (Game.isKeyPressed(1)) {
                                                Game.player.interact();
                                            }
                                        } else {
                                            self.close();
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 101:
                {
                    Sprite self = this;
                    switch (this.params[0]) {
                        case 0:
                            Game.sequence = null;
                            if (self.params[1] > 0) {
                                if (Game.sequence == null) {
                                    Game.sequence = new Sequence();
                                }
                                int index;
                                // The trigger stays and retries on every update until the sequence
                                // for params[1] is found and not playing; only then is it removed.
                                // A pending resume is used only when both resumePending and
                                // resumeAllowed are set, and both are cleared together.
                                if (!Game.sequence.isPlaying() && (index = Sequence.indexOf(self.params[1])) >= 0) {
                                    Game.sequence.load(index);
                                    Game.sequence.start();
                                    if (Game.resumePending && Game.resumeAllowed) {
                                        Game.resumeAllowed = false;
                                        Game.resumePending = false;
                                        Game.sequence.resumed = true;
                                    }
                                    // Triggers waiting on eventSignal (kind 100 mode 15, kind 104
                                    // mode 4) need a fresh signal after this.
                                    eventSignal = 0;
                                    self.remove();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 103:
                {
                    Sprite self = this;
                    boolean inside;
                    // The first zone that contains the player claims Game.cameraZone. Other zones
                    // are ignored until the player leaves that zone and the claim is released.
                    if ((inside = Game.contains(Game.player.x, ((Sprite) Game.player).y, self.bounds)) && (Game.cameraZone == null || Game.cameraZone == self)) {
                        Game.cameraZone = self;
                        // The bits of params[1] choose which edges clamp the camera, in pixels: 1
                        // left, 2 top, 4 right, 8 bottom. Right and bottom are stored 240 and 320
                        // pixels inside the zone edge, so a right edge at 1000 gives
                        // cameraBounds[2] = 760.
                        if ((self.params[1] & 1) != 0) {
                            Game.cameraBounds[0] = self.bounds[0] >> 8;
                        }
                        if ((self.params[1] & 2) != 0) {
                            Game.cameraBounds[1] = self.bounds[1] >> 8;
                        }
                        if ((self.params[1] & 4) != 0) {
                            Game.cameraBounds[2] = (self.bounds[2] >> 8) - 240;
                        }
                        if ((self.params[1] & 8) != 0) {
                            Game.cameraBounds[3] = (self.bounds[3] >> 8) - 320;
                            break;
                        }
                    } else if (Game.cameraZone == self) {
                        Game.cameraZone = null;
                        Game.setCameraBounds(Game.cameraBounds);
                    }
                    return;
                }
            case 104:
                {
                    Sprite self = this;
                    switch (this.params[2]) {
                        case 0:
                            if (Game.overlaps(Game.player.hitBox, self.bounds)) {
                                Game.player.setState(79);
                                Stage.showMessage(self.params[8], self.params[9], self.params[14]);
                                self.remove();
                                break dispatch;
                            }
                            break;
                        case 1:
                        case 11:
                        case 12:
                        case 13:
                        case 15:
                        case 20:
                            break dispatch;
                        case 2:
                            if (Game.player.attached == null && (Game.contains(Game.player.x, ((Sprite) Game.player).y, self.outerBox)
                                    || Game.contains(Game.player.x, ((Sprite) Game.player).y, self.hitBox))) {
                                Game.player.attached = self;
                                // The slope runs along the zone's diagonal. params[3] = 1 flips
                                // it, so it is measured up from the bottom edge.
                                int dx = self.bounds[2] - self.bounds[0];
                                int dy = self.bounds[3] - self.bounds[1];
                                if (self.params[3] == 0) {
                                    self.params[4] = MathUtil.angle(dx, dy);
                                } else {
                                    dy = self.bounds[1] - self.bounds[3];
                                    self.params[4] = MathUtil.angle(dx, dy);
                                }
                                int run = MathUtil.abs(dx >> 8);
                                int rise = MathUtil.abs(dy >> 8);
                                // The player's y is set onto the slope only at the moment of
                                // attaching. rise / run is in whole pixels and multiplies the
                                // player's fixed-point offset. Example: run 100, rise 50, player
                                // 40 pixels in: (40 << 8) * 50 / 100 = 20 pixels below the top.
                                // The zone must be at least one pixel wide, or run is 0 and the
                                // division throws ArithmeticException.
                                if (self.params[3] == 1) {
                                    ((Sprite) Game.player).y = self.bounds[3] - (Game.player.x - self.bounds[0]) * rise / run;
                                } else {
                                    ((Sprite) Game.player).y = self.bounds[1] + (Game.player.x - self.bounds[0]) * rise / run;
                                }
                                // 20 is the player's layer on leaving; params[13] = 20 leaves the
                                // layer unchanged.
                                if (self.params[13] != 20) {
                                    ((Sprite) Game.player).layer = self.params[13];
                                    break dispatch;
                                }
                                break;
                            }
                            if (Game.player.attached == self && !Game.contains(Game.player.x, ((Sprite) Game.player).y, self.bounds)) {
                                Game.player.attached = null;
                                ((Sprite) Game.player).layer = 20;
                                break dispatch;
                            }
                            break;
                        case 3:
                            if (Game.overlaps(Game.player.bounds, self.bounds) && Game.player.attached != null) {
                                // Game.pushSpeed is in pixels. Kind 2 shots use it in place of the
                                // sequence drift, and nothing here resets it.
                                Game.pushSpeed = self.params[5];
                                Game.player.attached.vx = self.params[5] << 8;
                                Game.player.attached.vy = self.params[6] << 8;
                                break dispatch;
                            }
                            break;
                        case 4:
                            // Counting runs only while params[8] differs from params[7], one step
                            // per update. When they are equal the count holds until eventSignal
                            // raises params[7]. Reaching 0 calls Game.timeUp and removes the
                            // trigger.
                            if (self.params[8] != self.params[7]) {
                                self.params[8]--;
                                if (self.params[8] <= 0) {
                                    Game.timeUp();
                                    self.remove();
                                    break dispatch;
                                }
                                break;
                            }
                            if (eventSignal != 0) {
                                self.params[7]++;
                                break dispatch;
                            }
                            break;
                        case 5:
                            if (Game.overlaps(Game.player.bounds, self.bounds)) {
                                Game.player.hasKey = true;
                                // Java masks int shift distances to 5 bits, so params[9] must be 0
                                // to 31; 32 would set bit 0 again.
                                Game.collectedMask |= 1 << self.params[9];
                                Game.levelCollectedMask |= 1 << self.params[9];
                                self.remove();
                                break dispatch;
                            }
                            break;
                        case 6:
                            if (Game.overlaps(Game.player.hitBox, self.bounds) && Game.player.attached != null && Game.player.attached.kind == 23) {
                                Game.player.attached.vx = self.params[5] << 8;
                                Game.player.attached.vy = self.params[6] << 8;
                                if (Game.player.attached.vx == 0 && Game.player.attached.vy == 0) {
                                    if (self.params[10] == 1) {
                                        Game.player.attached.params[4] = 0;
                                        break dispatch;
                                    }
                                    if (self.params[10] == 3) {
                                        Game.player.attached.params[5] = 0;
                                        break dispatch;
                                    }
                                }
                            }
                            break;
                        case 7:
                            if (Game.overlaps(Game.player.hitBox, self.bounds) && Game.player.attached == null) {
                                Game.player.attached = self;
                            }
                            if (Game.overlaps(Game.player.bounds, self.bounds) && Game.player.attached == self) {
                                // + binds tighter than >>, so this is the midpoint (left + right)
                                // / 2.
                                Game.player.x = self.bounds[2] + self.bounds[0] >> 1;
                                Game.player.setState(34);
                                Game.playSound(5);
                                Game.player.climbing = true;
                                Game.player.climbTop = Game.toScreenY(self.bounds[1]);
                                Game.player.climbBottom = Game.toScreenY(self.bounds[3]);
                                Game.player.vx = 0;
                                Game.player.fallSpeed = 0;
                                break dispatch;
                            }
                            if (Game.player.attached != null && Game.player.attached == self && !Game.overlaps(Game.player.bounds, self.bounds)) {
                                Game.player.climbing = false;
                                Game.player.climbTop = 0;
                                Game.player.climbBottom = 0;
                                Game.player.attached = null;
                                break dispatch;
                            }
                            break;
                        case 8:
                            if (Game.player.vx != 0) {
                                int minX = self.bounds[0] >> 8;
                                int maxX = (self.bounds[2] >> 8) - 240;
                                // vx is turned into pixels and then halved: 1024 becomes 4 pixels,
                                // so 2 is added.
                                self.params[11] += self.vx >> 8 >> 1;
                                self.params[11] = Game.clamp(self.params[11], minX, maxX);
                                break dispatch;
                            }
                            break;
                        case 9:
                            if (Game.overlaps(Game.player.hitBox, self.bounds) && Game.player.attached == null) {
                                Game.player.attached = self;
                                break dispatch;
                            }
                            if (Game.player.attached == self && !Game.overlaps(Game.player.hitBox, self.bounds)) {
                                Game.player.attached = null;
                                break dispatch;
                            }
                            break;
                        case 10:
                            if (Game.overlaps(Game.player.hitBox, self.bounds) && Game.player.attached == null) {
                                Game.player.attached = self;
                                Game.player.setState(39);
                                break dispatch;
                            }
                            if (Game.player.attached == self && !Game.overlaps(Game.player.hitBox, self.bounds)) {
                                Game.player.attached = null;
                                Game.player.setState(40);
                                break dispatch;
                            }
                            break;
                        case 14:
                            if (Game.overlaps(self.bounds, Game.player.hitBox)) {
                                self.damage(Game.player, 40, 0, -1);
                                // The invulnerability timer is set only after it has run out, so
                                // continued contact does not extend it.
                                if (Game.player.invulnerableTimer <= 0) {
                                    Game.player.invulnerableTimer = 16;
                                }
                                Game.showFlash(8, 85, 90, 0, 0, 240, 320);
                                break dispatch;
                            }
                            break;
                        case 16:
                            // Only the first qualifying entry portal becomes Game.activePortal; it
                            // is not cleared here.
                            if (Game.activePortal == null && (self.flags & 0x8000) == 0 && (self.flags & 0x20) == 0
                                    && Game.overlaps(self.bounds, Game.player.bounds)) {
                                Game.activePortal = self;
                                break dispatch;
                            }
                            break;
                        case 17:
                            if (Game.activePortal != null && Game.activePortal.params[14] == self.id) {
                                int destX = Game.activePortal.bounds[0];
                                int srcX = self.bounds[0];
                                // The warp waits until the camera reaches the exit's left edge
                                // plus the player's velocity, in pixels. The player and camera
                                // then shift by destX - srcX, and the camera keeps its offset.
                                // Exit at 1000 and entry at 200 move a player at 1010 to 210.
                                if (Game.overlaps(self.bounds, Game.player.bounds) && Game.cameraX >= MathUtil.fromFixed(srcX + Game.player.vx)) {
                                    int offset = Game.cameraX - MathUtil.fromFixed(srcX + Game.player.vx);
                                    Game.cameraTargetX = Game.cameraX = MathUtil.fromFixed(destX) + offset;
                                    int relX = Game.player.x - srcX;
                                    Game.player.x = destX + relX;
                                    for (int index = 0; index < Game.entityCount; index++) {
                                        Sprite other;
                                        // Listed kinds move with the player; kind 4 moves only
                                        // when kindTable maps its params[0] to 3.
                                        if ((other = Game.entities[index]) != null && (other.kind == 4 && Game.kindTable[other.params[0]] == 3
                                                || other.kind == 7 || other.kind == 27 || other.kind == 30 || other.kind == 31
                                                || other.kind == 33 || other.kind == 1 || other.kind == 11 || other.kind == 19
                                                || other.kind == 2)) {
                                            other.x = destX + (other.x - srcX);
                                        }
                                    }
                                    Game.updateCamera();
                                    break dispatch;
                                }
                            }
                            break;
                        case 18:
                            {
                                Sprite target;
                                // params[3] is the condition: 0 always, 1 nothing attached, 2
                                // climbing, 3 swimming, 4 crouching, 5 dashing. The trigger fires
                                // once.
                                if (Game.overlaps(Game.player.hitBox, self.bounds) && (self.params[3] == 0 || self.params[3] == 1 && Game.player.attached == null
                                        || self.params[3] == 2 && Game.player.isClimbing() || self.params[3] == 3 && Game.player.isSwimming()
                                        || self.params[3] == 4 && Game.player.isCrouching() || self.params[3] == 5 && Game.player.isDashing())
                                        && (target = Game.findById(self.params[14])) != null) {
                                    target.activate();
                                    self.remove();
                                    break dispatch;
                                }
                                break;
                            }
                        case 19:
                            if (((Sprite) Game.player).state != 27 && Game.overlaps(Game.player.hitBox, self.bounds)) {
                                // Mode 5 is inverted: it fires when the player is not dashing and
                                // is not in states 33, 34, 45, 46, 53 or 54. Mode 5 always fails
                                // the test below, so this is its only path.
                                if (self.params[3] == 5 && !Game.player.isDashing() && ((Sprite) Game.player).state != 46 && ((Sprite) Game.player).state != 45
                                        && ((Sprite) Game.player).state != 34 && ((Sprite) Game.player).state != 33 && ((Sprite) Game.player).state != 53
                                        && ((Sprite) Game.player).state != 54) {
                                    Game.player.setState(27);
                                    self.remove();
                                    break dispatch;
                                }
                                if (self.params[3] != 0 && (self.params[3] != 1 || Game.player.attached != null)
                                        && (self.params[3] != 2 || !Game.player.isClimbing()) && (self.params[3] != 3 || !Game.player.isSwimming())
                                        && (self.params[3] != 4 || !Game.player.isCrouching())) {
                                    break;
                                }
                                Game.player.setState(27);
                                self.remove();
                                break dispatch;
                            }
                            break;
                        case 21:
                            if (Game.overlaps(Game.player.hitBox, self.bounds)) {
                                Game.setSwitch(self.params[3] == 1, self.params[5]);
                                self.remove();
                                break dispatch;
                            }
                            break;
                        case 22:
                            if (Game.overlaps(Game.player.hitBox, self.bounds)) {
                                Game.setInputLocked(self.params[3] == 1);
                                self.remove();
                                break dispatch;
                            }
                            break;
                        case 23:
                            // params[8] counts down on each overlapping update and reloads from
                            // params[7].
                            if (Game.overlaps(Game.player.hitBox, self.bounds) && --self.params[8] <= 0) {
                                self.params[8] = self.params[7];
                                // The offset is up to 5 steps of 20 pixels on the facing side; a
                                // spread of 3 is 60 pixels.
                                int spread = Game.player.isFacingLeft() ? Game.randomBetween(-5, 0) : Game.randomBetween(0, 5);
                                spawnProjectile(Game.player.x + MathUtil.toFixed(spread * 20), ((Sprite) Game.player).y + MathUtil.toFixed(0), Game.assetId(41), 0);
                                break dispatch;
                            }
                            break;
                        case 24:
                            if (Game.overlaps(Game.player.hitBox, self.bounds)) {
                                if (Game.companion != null) {
                                    ((Sprite) Game.companion).state = 0;
                                    Game.companion.changeState(48);
                                    Game.companion.x = Game.offScreenX(-40);
                                    ((Sprite) Game.companion).y = ((Sprite) Game.player).y;
                                }
                                self.remove();
                                break dispatch;
                            }
                            break;
                        case 25:
                            {
                                if (((Sprite) Game.player).state != 72 && ((Sprite) Game.player).state != 62 || !Game.overlaps(Game.player.hitBox, self.bounds)) {
                                    break;
                                }
                                Sprite target;
                                if ((target = Game.findById(self.params[14])) != null) {
                                    target.activate();
                                }
                                self.remove();
                                break dispatch;
                            }
                        case 26:
                            if (Game.overlaps(Game.player.hitBox, self.bounds)) {
                                if (self.params[3] == 1) {
                                    Game.playMusic(self.params[5]);
                                    Game.setMusicVolume(self.params[7]);
                                } else {
                                    Game.stopMusic();
                                }
                                self.remove();
                                break dispatch;
                            }
                            break;
                        case 27:
                            if (Game.overlaps(Game.player.hitBox, self.bounds)) {
                                self.remove();
                                break dispatch;
                            }
                            break;
                        case 28:
                        case 30:
                            if (Game.overlaps(Game.player.hitBox, self.bounds)) {
                                Sprite target = Game.findById(self.params[14]);
                                Game.player.mount(target);
                                self.remove();
                                break dispatch;
                            }
                            break;
                        case 29:
                            if (Game.overlaps(Game.player.hitBox, self.bounds)) {
                                Game.player.setState(69);
                                self.remove();
                                break dispatch;
                            }
                            break;
                        case 31:
                            if (Game.overlaps(Game.player.hitBox, self.bounds)) {
                                Sprite target = Game.findById(self.params[14]);
                                // params[10] values 1 to 4 set bits 1, 2, 4 and 8 of the target's
                                // params[4]. Any other value does nothing, and the trigger is not
                                // removed.
                                if (self.params[10] == 1) {
                                    target.params[4] |= 1;
                                    break dispatch;
                                }
                                if (self.params[10] == 2) {
                                    target.params[4] |= 2;
                                    break dispatch;
                                }
                                if (self.params[10] == 3) {
                                    target.params[4] |= 4;
                                    break dispatch;
                                }
                                if (self.params[10] == 4) {
                                    target.params[4] |= 8;
                                    break dispatch;
                                }
                            }
                            break;
                        case 32:
                            if (Game.overlaps(Game.player.hitBox, self.bounds)) {
                                Game.player.setState(80);
                                Game.spawnParticles(3, Game.toScreenX(Game.player.x), Game.toScreenY(((Sprite) Game.player).y));
                                Stage.showReward(self.params[8], self.params[14], self.params[5]);
                                self.remove();
                                break dispatch;
                            }
                            break;
                        case 33:
                            if (Game.touches(Game.player.hitBox, self.bounds) && Game.player.attached == null) {
                                Sprite target;
                                if ((target = Game.findById(self.params[14])) != null) {
                                    // 2048 is 8 pixels in 1/256-pixel units.
                                    int shift = Game.player.isFacingLeft() ? -2048 : 2048;
                                    target.x += shift;
                                    Game.player.carried = target;
                                    Game.player.attached = self;
                                    Game.player.setState(14);
                                    break dispatch;
                                }
                                break;
                            }
                            // Release tests the player's bounds, not hitBox, and drops the carried
                            // sprite at the player's position.
                            if (Game.player.attached == self && !Game.touches(Game.player.bounds, self.bounds)) {
                                Game.player.carried.placeAt(Game.player.x, ((Sprite) Game.player).y, false);
                                Game.player.attached = null;
                                Game.player.carried = null;
                                Game.player.setState(17);
                                break dispatch;
                            }
                            break;
                        case 34:
                            if (Game.overlaps(Game.player.hitBox, self.bounds) && Game.player.attached == null) {
                                Game.player.attached = self;
                                Game.player.setState(83);
                                break dispatch;
                            }
                            if (Game.player.attached == self && !Game.overlaps(Game.player.bounds, self.bounds)) {
                                Game.player.attached = null;
                                Game.player.setState(1);
                                break dispatch;
                            }
                            break;
                        case 35:
                            if (Game.overlaps(Game.player.hitBox, self.bounds) && Game.player.attached == null) {
                                Game.player.attached = self;
                                break dispatch;
                            }
                            break;
                        case 36:
                            {
                                Sprite target;
                                if (Game.overlaps(Game.player.hitBox, self.bounds) && Game.player.isAttacking() && (target = Game.findLinked(self.params[14])) != null) {
                                    target.remove();
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 105:
                {
                    Sprite self = this;
                    // One-shot: a negative params[2] clears the background.
                    if (Game.overlaps(bounds, Game.player.bounds)) {
                        if (self.params[2] >= 0) {
                            Game.background = graphicAt(self.params[2]);
                        } else {
                            Game.background = null;
                        }
                        self.remove();
                        Game.reloadBackground();
                    }
                    return;
                }
            case 106:
                {
                    Sprite self = this;
                    if (Game.overlaps(bounds, Game.screenBounds)) {
                        Game.scrollZone = self;
                        // Mode 0 sets the left scroll limit once the player is at or past x; mode
                        // 1 sets the right limit once the player is at or before x. Both are
                        // clamped to the level ranges.
                        if (self.params[0] == 0 && Game.player.x >= self.x) {
                            Stage.scrollLimits[0] = self.x >> 8;
                            Stage.scrollLimits[0] = Game.clamp(Stage.scrollLimits[0], Game.levelBounds[7], Game.levelBounds[8]);
                            break;
                        }
                        if (self.params[0] == 1 && Game.player.x <= self.x) {
                            Stage.scrollLimits[2] = self.x >> 8;
                            Stage.scrollLimits[2] = Game.clamp(Stage.scrollLimits[2], Game.levelBounds[7], Game.levelBounds[2]);
                            break;
                        }
                    } else if (Game.scrollZone == self) {
                        // Leaving restores the full-level scroll limits.
                        Game.scrollZone = null;
                        Stage.scrollLimits[0] = 0;
                        Stage.scrollLimits[1] = 0;
                        Stage.scrollLimits[2] = Game.levelBounds[2];
                        Stage.scrollLimits[3] = Game.levelBounds[3];
                    }
                    return;
                }
            case 107:
                updateKind107();
                return;
            case 108:
                updateKind108();
                return;
            case 109:
                updateKind109();
                break;
            default:
                break;
        }
    }
}
