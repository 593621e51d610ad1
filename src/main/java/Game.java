import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: the game's full-screen 240x320 canvas with the frame loop on its own thread.
 */
public final class Game extends Canvas implements Runnable {
    static final int SCREEN_WIDTH = 240;
    static final int SCREEN_HEIGHT = 320;

    // Time one frame should take, in ms
    static final int FRAME_TIME = 66;

    private final MIDlet midlet;
    private final Display display;

    // The frame loop runs while this is the current thread
    private Thread loop;

    // Key bits held now, and bits pressed since the last frame (bit layout: see keyBit)
    static int keysHeld;
    static int keysPressed;
    private static int keysLatched;

    // The sprite sheets by slot; a slot without a data file stays null
    static Controller[] sheets = new Controller[39];

    public Game(MIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
    }

    /**
     * Runs once, on the first start.
     */
    public final void init() {
        setFullScreenMode(true);
        // Sheet i is the pack "/s" + i
        for (int i = 0; i < sheets.length; i++) {
            // The stream is probed first so a missing pack leaves its slot null without an
            // exception. It is closed again because Controller reads the pack by name itself.
            InputStream in = MathUtil.openStream("/s" + i);
            if (in != null) {
                try {
                    in.close();
                    // A pack that fails to read leaves its slot null, and the other sheets still
                    // load.
                    sheets[i] = new Controller("/s" + i);
                } catch (IOException e) {
                }
            }
        }
        SoundPlayer.initSounds();
        SoundPlayer.loadSounds();
        loadLevel(levelIndex);
        startLevel();
    }

    /**
     * Makes the canvas current and starts the frame loop, on every start.
     */
    public final void resume() {
        display.setCurrent(this);
        // A loop that is already running is not started a second time.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * Stops the frame loop; resume starts it again.
     */
    final void pause() {
        Thread t = loop;
        // loop is cleared first so run() sees it is no longer the current loop and exits. The join
        // waits for that frame to end, but is skipped on the loop's own thread, which would
        // otherwise wait for itself.
        loop = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Ends the frame loop and leaves the MIDlet.
     */
    final void shutdown() {
        pause();
        midlet.notifyDestroyed();
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            // Elapsed time is capped at 4 frames (264 ms), so a stall does not throw animations
            // far ahead.
            MathUtil.frameDelta = (int) Math.min(now - last, 4 * FRAME_TIME);
            last = now;
            MathUtil.frameCount++;
            // Keys are latched before tick, so the whole frame sees one set of presses.
            latchKeys();
            tick();
            repaint();
            // serviceRepaints blocks until paint has returned, so the next tick never changes
            // sprites while they are being drawn.
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            // Only the rest of the 66 ms is slept. A frame that overran starts the next one at
            // once.
            if (spent < FRAME_TIME) {
                try {
                    Thread.sleep(FRAME_TIME - spent);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * One frame of play: the scripts, every sprite, the removals, the screen effects, the camera.
     */
    private static void tick() {
        updateScripts();
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                // Flag 4 (a camera zone wider than the screen, the timer, an arrow or a cutscene
                // once woken) runs the behaviour off screen too
                objects[i].update(!objects[i].hasFlags(4));
            }
        }
        // restartLevel replaces objects through loadLevel, so it must wait until the sprite loop
        // above has finished.
        if (restartPending) {
            restartLevel();
        }
        // Removals happen after every update and after a restart, so no sprite list changes while
        // it is being walked.
        purgeSprites();
        updateEffects();
        updateCamera();
    }

    protected final void paint(Graphics g) {
        MathUtil.graphics = g;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The world is shifted by the shake. The HUD is drawn after the shift is undone, so it
        // stays still.
        g.translate(shakeX, shakeY);
        // The background frame a trigger set (tile sheet), then the sprites in drawing order
        if (background != null) {
            SpriteEffect.render(0, sheets[1], background.drawFrame, background.fixedX >> 8, background.fixedY >> 8, 0);
        }
        // The queue is rebuilt from the live slots on every paint, skipping null holes.
        Sprite.clearQueue();
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                Sprite.enqueue(i);
            }
        }
        Sprite.sortQueue();
        for (int i = 0; i < Sprite.drawQueueCount; i++) {
            objects[Sprite.drawQueue[i]].render(g);
        }
        if (player != null) {
            player.drawReloadIndicator(g);
        }
        g.translate(-shakeX, -shakeY);
        if (player != null && canShowHud() && activeDialog == null) {
            paintHud(g);
            if (boss != null) {
                boss.drawGauge(g);
            }
        }
        paintEffects(g);
    }

    /**
     * The HUD: the player's health bar, the score, the ammo and reserve of the current weapon
     * (a reserve of 50000 is unlimited), the weapon slots of updateHud and, while the player
     * pushes (state 73), the push gauge.
     */
    private static void paintHud(Graphics g) {
        g.setColor(0xffffff);
        g.drawRect(4, 4, 101, 6);
        g.setColor(0xff0000);
        // The bar is 100 px at full health. For example, 30 of 60 gives 50 px.
        g.fillRect(5, 5, 100 * player.attributes[2] / player.attributes[1], 5);
        sheets[6].drawText(g, String.valueOf(score), 4, 12, Graphics.TOP | Graphics.LEFT);
        int reserve = player.currentReserve();
        sheets[6].drawText(g, player.currentAmmo() + (reserve != 50000 ? "/" + reserve : ""), 236, 2, Graphics.TOP | Graphics.RIGHT);
        int slots = hudSlots == -3 ? 2 : 1;
        int shown = hudSlot == -2 ? player.weaponSlot : hudSlot;
        for (int i = 0; i < slots; i++) {
            // The rightmost slot sits at x = 218. With two slots, slot 0 is at 196 and slot 1 at
            // 218.
            int x = 218 - 22 * (slots - 1 - i);
            // Bit 2 of frameCount switches every 4 frames, so a blinking slot is grey 4 frames,
            // then white 4 frames.
            g.setColor(i == shown && !(hudBlink && (MathUtil.frameCount & 4) != 0) ? 0xffffff : 0x808080);
            g.drawRect(x, 18, 18, 14);
            sheets[6].drawText(g, String.valueOf(player.weaponTypeInSlot(i)), x + 9, 19, Graphics.TOP | Graphics.HCENTER);
        }
        if (player.state == 73) {
            g.setColor(0xffffff);
            g.drawRect(4, 306, 45, 8);
            // Green while pushing, red when stuck; 4 px per speed level
            g.setColor(pushMode == 2 ? 0xff0000 : 0x00ff00);
            // 4 px per level: level 11 fills 44 px, the inside of the 45-px frame.
            g.fillRect(5, 307, 4 * pushLevel, 7);
        }
    }

    /**
     * Bit of a key in the key state: bit0 to bit9 are the keys 0 to 9, bit10 UP, bit11 DOWN,
     * bit12 LEFT, bit13 RIGHT, bit14 FIRE, bit16 '*', bit17 left soft key, bit18 '#', bit19 right
     * soft key.
     */
    private int keyBit(int keyCode) {
        // KEY_NUM0 to KEY_NUM9 are consecutive codes, so key n gets bit n.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 1 << 16;
            case -6:
                return 1 << 17;
            case KEY_POUND:
                return 1 << 18;
            case -7:
                return 1 << 19;
        }
        // Game actions are checked last, so a digit key that is also an action counts only as its
        // digit. mapKey adds the arrow and FIRE bits back for keys 2, 4, 5, 6 and 8.
        switch (getGameAction(keyCode)) {
            case UP:
                return 1 << 10;
            case DOWN:
                return 1 << 11;
            case LEFT:
                return 1 << 12;
            case RIGHT:
                return 1 << 13;
            case FIRE:
                return 1 << 14;
        }
        return 0;
    }

    // ---- Player & single actor references ----

    // The player actor
    static Player player;

    // The aim cursor: the type-34 record, moved by the player while targeting
    static Sprite cursor;

    // The current boss
    static Sprite boss;

    // The partner that moves with the player as it pushes the cart: the type-37 record (Sprite.init)
    static Sprite partner;

    // The type-33 follower that leads the others: in bomb mode, the one with a target (Sprite.init)
    static Sprite leader;

    // The target all sprites share, looked up once by id
    static Sprite cachedTarget;

    // The entry portal the player touched first
    static Sprite activePortal;

    // The camera zone that holds the player, and the scroll-limit trigger on screen
    static Sprite cameraZone;
    static Sprite scrollZone;

    // The type-19 object on sheet 33
    static Sprite trackedItem;

    // The player's carrier when riding the second vehicle kind
    static Sprite activeVehicle;

    // The target the sprites with its id attack (Sprite.isAttackingTarget); its level id is its groupId
    static Sprite activeTarget;

    // The sprite the camera follows instead of the player (null: the player), and the one it goes
    // back to when that sprite goes away
    static Sprite focusSprite;
    static Sprite defaultFocus;

    // The sprite that holds the player's limits, and the selected sprite
    static Sprite heldSprite;
    static Sprite selectedSprite;

    // The background graphic set by a trigger
    static Vec2 background;

    // ---- Sprite lists ----

    // Every sprite of the level, by the index the draw queue holds. A removed sprite leaves a null
    // hole, which addSprite fills again.
    static Sprite[] objects = new Sprite[64];
    static int objectCount;

    // The damage sources (shots, hazards, type 108), packed from index 0 with no holes
    static Sprite[] projectiles = new Sprite[64];
    static int projectileCount;

    // The actors (the player and types 1, 22, 26, 27, 30, 31, 33 and 38, see listSprite), packed from index 0 with no holes
    static Sprite[] actors = new Sprite[64];
    static int actorCount;

    // Live shots (type 2); createSprite refuses a shot once there are 50
    static int shotCount;

    // Set when a sprite is flagged 0x8000 for removal; purgeSprites removes it
    static boolean removalPending;

    // Live effect sprites
    static int effectCount;

    // State of the sheet-33 object, restarted by each such record
    static int objectState;

    /**
     * Registers a sprite built by Sprite.createSprite: in the first free slot of objects and, by its
     * type, in actors or projectiles. The type-0 sprite becomes the player.
     */
    static void addSprite(Sprite s) {
        int i = 0;
        // The first null hole below objectCount is reused. When there is none, i equals
        // objectCount and the sprite is appended.
        while (i < objectCount && objects[i] != null) {
            i++;
        }
        if (i == objects.length) {
            // The list doubles only when appending past the end of the array, for example from 64
            // to 128 slots.
            objects = grow(objects);
        }
        objects[i] = s;
        if (i == objectCount) {
            objectCount++;
        }
        if (s instanceof Player) {
            player = (Player) s;
        }
        if (s.type == 22) {
            // A later type-22 sprite replaces the boss reference.
            boss = s;
        }
        listSprite(s);
    }

    // Adds a sprite to the packed list of its kind
    private static void listSprite(Sprite s) {
        switch (s.type) {
            case 0:
            case 1:
            case 22:
            case 26:
            case 27:
            case 30:
            case 31:
            case 33:
            case 38:
                if (actorCount == actors.length) {
                    actors = grow(actors);
                }
                actors[actorCount++] = s;
                break;
            case 2:
            case 8:
            case 20:
            case 39:
            case 108:
                if (projectileCount == projectiles.length) {
                    projectiles = grow(projectiles);
                }
                projectiles[projectileCount++] = s;
                if (s.type == 2) {
                    shotCount++;
                }
                break;
        }
    }

    private static Sprite[] grow(Sprite[] list) {
        Sprite[] bigger = new Sprite[list.length * 2];
        System.arraycopy(list, 0, bigger, 0, list.length);
        return bigger;
    }

    /**
     * Removes the sprites flagged 0x8000 (Sprite.destroy) after calling their release(), and
     * packs actors and projectiles again. The frame loop calls it after the sprites' update.
     */
    static void purgeSprites() {
        // A flagged sprite only sets removalPending, so frames without removals skip the whole
        // pass.
        if (!removalPending) {
            return;
        }
        removalPending = false;
        for (int i = 0; i < objectCount; i++) {
            Sprite s = objects[i];
            if (s != null && (s.flags & 0x8000) != 0) {
                // release() runs while the sprite is still in objects.
                s.release();
                objects[i] = null;
            }
        }
        // Trailing holes are dropped so objectCount ends at the last live sprite. Inner holes stay
        // for addSprite to fill.
        while (objectCount > 0 && objects[objectCount - 1] == null) {
            objectCount--;
        }
        // The packed lists are rebuilt from objects, so they keep objects' order. shotCount then
        // counts only the shots still alive.
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        for (int i = 0; i < projectileCount; i++) {
            projectiles[i] = null;
        }
        actorCount = 0;
        projectileCount = 0;
        shotCount = 0;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                listSprite(objects[i]);
            }
        }
    }

    /**
     * The first sprite with the level id (the record's group id), or null.
     */
    static Sprite findSprite(int id) {
        for (int i = 0; i < objectCount; i++) {
            Sprite s = objects[i];
            if (s != null && s.groupId == id) {
                return s;
            }
        }
        return null;
    }

    // ---- Sprite sheets & lookup tables ----

    // Sheet slot (index into sheets) of each sprite type below 100 that does not choose its own
    // sheet in Sprite.init; -1 for none
    static int[] typeSheets = {
        2, 20, 38, 27, -1, 26, -1, -1, 24, 24,
        -1, 24, -1, -1, -1, 23, -1, -1, -1, -1,
        27, -1, 16, 24, 24, 24, 17, 15, 24, 24,
        12, 14, 24, -1, 32, 24, 34, 24, 28, 24,
    };

    // Sheet slot of each item subtype (attributes[0] of types 4 and 13)
    static int[] itemSheets = {3, 13, 18, 21, 29, 31, 33, 35, 36, 37};

    // Sheet slot of type 33 without (attributes[1] 0) and with a target (1)
    static int[] bombSheets = {22, 22};

    // Sheet slot of the small object codes of type 19; larger codes are sheet slots themselves
    static int[] objectSheets = {29, 33};

    // ---- Camera & view ----

    // The view in world fixed point {left, top, right, bottom}: the camera rectangle
    static int[] viewBounds = new int[4];

    // Camera left and top edge in pixels
    static int cameraX;
    static int cameraY;

    // Where the camera is heading, in pixels
    static int cameraTargetX;
    private static int cameraTargetY;

    // Limits of the camera position in pixels {minX, minY, maxX, maxY}
    static int[] cameraBounds = new int[4];

    // A point set by focusAt that the camera centres on (pixels), until setFocus
    private static boolean focusFixed;
    private static int focusX;
    private static int focusY;

    /**
     * Resets a camera limit box to the whole level: the camera may go anywhere the screen stays
     * inside the map.
     */
    static void resetCameraBounds(int[] box) {
        box[0] = 0;
        box[1] = 0;
        // A level 480 px wide gives a largest left edge of 240. A level narrower than the screen
        // gives 0.
        box[2] = MathUtil.max(0, levelHeader[2] - SCREEN_WIDTH);
        box[3] = MathUtil.max(0, levelHeader[3] - SCREEN_HEIGHT);
    }

    /**
     * Undoes a camera lock made in the box: it holds the whole level again.
     */
    static void releaseCameraLock(int[] box) {
        resetCameraBounds(box);
    }

    /**
     * One camera step of the frame loop: the camera eases toward the focus point, the focus sprite
     * or else the player, centred on the screen and kept inside cameraBounds and the map.
     */
    static void updateCamera() {
        updateCamera(0);
    }

    /**
     * Mode 1 puts the camera on its target at once; any other mode makes one easing step.
     */
    static void updateCamera(int mode) {
        int x = cameraTargetX;
        int y = cameraTargetY;
        Sprite s = focusSprite != null ? focusSprite : player;
        if (focusFixed) {
            x = focusX - SCREEN_WIDTH / 2;
            y = focusY - SCREEN_HEIGHT / 2;
        } else if (s != null) {
            // Positions are fixed point with 8 fraction bits, and >> 8 gives pixels. Half the
            // screen is subtracted to centre the sprite.
            x = (s.posX >> 8) - SCREEN_WIDTH / 2;
            y = (s.posY >> 8) - SCREEN_HEIGHT / 2;
        }
        // The zone limits are applied first and the map limits last, so the map wins where they
        // conflict.
        x = clamp(x, cameraBounds[0], cameraBounds[2]);
        y = clamp(y, cameraBounds[1], cameraBounds[3]);
        cameraTargetX = clamp(x, 0, MathUtil.max(0, levelHeader[2] - SCREEN_WIDTH));
        cameraTargetY = clamp(y, 0, MathUtil.max(0, levelHeader[3] - SCREEN_HEIGHT));
        if (mode == 1) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
        } else {
            cameraX += cameraStep(cameraTargetX - cameraX);
            cameraY += cameraStep(cameraTargetY - cameraY);
        }
        // viewBounds is kept in fixed point (<< 8) so it compares directly with sprite boxes.
        viewBounds[0] = cameraX << 8;
        viewBounds[1] = cameraY << 8;
        viewBounds[2] = (cameraX + SCREEN_WIDTH) << 8;
        viewBounds[3] = (cameraY + SCREEN_HEIGHT) << 8;
        // A focus point holds the camera until it gets there; then it follows again
        if (focusFixed && isCameraSettled()) {
            focusFixed = false;
        }
    }

    // A quarter of the way, and the last 3 pixels at once
    private static int cameraStep(int distance) {
        // Worked values: 100 px away moves 25, then 18 of the 75 left. 3 px gives 3 / 4 = 0, so
        // the 3 px are taken at once, and -3 likewise.
        int step = distance / 4;
        return step != 0 ? step : distance;
    }

    /**
     * Centres the camera on a world fixed-point point until setFocus is called.
     */
    static void focusAt(int worldX, int worldY) {
        focusFixed = true;
        focusX = worldX >> 8;
        focusY = worldY >> 8;
    }

    /**
     * The camera follows the sprite (null: the player).
     */
    static void setFocus(Sprite s) {
        focusSprite = s;
        focusFixed = false;
    }

    static boolean isCameraSettled() {
        return cameraX == cameraTargetX && cameraY == cameraTargetY;
    }

    /**
     * The camera cannot scroll sideways: its horizontal limits meet.
     */
    static boolean isCameraLocked() {
        return cameraBounds[0] == cameraBounds[2];
    }

    /**
     * An auto-scrolling (riding) section is running: the player has boarded the vehicle of the
     * second kind (Player.attachTo).
     */
    static boolean isScrollMode() {
        return activeVehicle != null;
    }

    static int toScreenX(int worldX) {
        return (worldX >> 8) - cameraX;
    }

    static int toScreenY(int worldY) {
        return (worldY >> 8) - cameraY;
    }

    static int screenToWorldX(int screenX) {
        // Example: screenX 10 with cameraX 100 gives (110 << 8) = 28160.
        return (screenX + cameraX) << 8;
    }

    static int screenToWorldY(int screenY) {
        return (screenY + cameraY) << 8;
    }

    // ---- Map & tiles ----

    // Level header: [0] and [1] the script ids of the level's scenes, [2] width and [3] height in
    // pixels, [4] the level modes, [6] lower edge for downward moves, [7] and [8] the range of the
    // left scroll limit
    static int[] levelHeader = new int[9];

    // Collision code of each 20-pixel tile, row by row
    private static byte[] tileGrid = new byte[0];
    private static int mapCols;
    private static int mapRows;

    /**
     * Collision code of a tile; outside the map it is 0 (blocked).
     */
    static int getTile(int col, int row) {
        if (isOutOfMap(col, row)) {
            return 0;
        }
        // The & 0xff reads codes 128 to 255 as positive.
        return tileGrid[row * mapCols + col] & 0xff;
    }

    static boolean isOutOfMap(int col, int row) {
        return col < 0 || row < 0 || col >= mapCols || row >= mapRows;
    }

    /**
     * Rows of ladder (codes 12 and 13) that follow the tile in direction dir (-1 up, 1 down), and
     * the row past them where the climb lands, signed by dir: the climb still to go, in tiles.
     */
    static int ladderRowsAt(int col, int row, int dir) {
        // The count starts at 1 for the tile itself. For example, from row 5 with dir -1, ladder
        // on rows 4 and 3 but not on row 2 gives 3 * -1 = -3.
        int count = 1;
        for (int r = row + dir; getTile(col, r) == 12 || getTile(col, r) == 13; r += dir) {
            count++;
        }
        return count * dir;
    }

    /**
     * Writes a collision code into the map (0 blocks the tile, 1 frees it).
     */
    static void markTile(int value, int col, int row) {
        if (!isOutOfMap(col, row)) {
            // Writes outside the map are ignored.
            tileGrid[row * mapCols + col] = (byte) value;
        }
    }

    /**
     * Loads entry index of the level pack "/3" (DataInputStream, big-endian):
     * int n, then n ints of levelHeader; the collision codes, one byte per tile, (levelHeader[2] / 20)
     * columns by (levelHeader[3] / 20) rows, row by row; byte layer count, then per layer: byte layer
     * (1 to 4), short columns, short rows, short scroll speed in percent, the tile ids (255 =
     * empty) and then the flip bits, one byte per cell each, row by row; short record count, then
     * per spawn record: short length and that many shorts ([0] type, [1] group/id, [2] and [3] x
     * and y in pixels, the rest per type as Sprite.init reads it).
     * Every record goes through Sprite.createSprite, then Sprite.linkPathNodes links the path
     * nodes; the camera starts on the player.
     */
    static void loadLevel(int index) {
        MathUtil.openArchive("/3");
        byte[] data = MathUtil.readEntry(index);
        // The archive is closed straight after reading, because the whole entry is now held in
        // data.
        MathUtil.closeArchive();
        // Every reference from the level being left is cleared before the records are created,
        // because addSprite and Sprite.init set them again for the new level.
        player = null;
        cursor = null;
        boss = null;
        partner = null;
        leader = null;
        cachedTarget = null;
        activePortal = null;
        cameraZone = null;
        scrollZone = null;
        trackedItem = null;
        activeVehicle = null;
        activeTarget = null;
        focusSprite = null;
        defaultFocus = null;
        heldSprite = null;
        selectedSprite = null;
        background = null;
        // The lists are replaced outright and shrink back to 64 slots.
        objects = new Sprite[64];
        objectCount = 0;
        actors = new Sprite[64];
        actorCount = 0;
        projectiles = new Sprite[64];
        projectileCount = 0;
        shotCount = 0;
        removalPending = false;
        // Old path nodes are dropped so linkPathNodes links only this level's.
        for (int i = 0; i < Sprite.pathNodeCount; i++) {
            Sprite.pathNodes[i] = null;
        }
        Sprite.pathNodeCount = 0;
        focusFixed = false;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // The header's length comes from the pack. Entries [0] to [4] are read below, so the
            // pack must give at least 5.
            levelHeader = new int[in.readInt()];
            for (int i = 0; i < levelHeader.length; i++) {
                levelHeader[i] = in.readInt();
            }
            // The level's modes, which its records are made under (type 33 in bomb mode)
            levelModes = levelHeader[4];
            // Its scenes: the one that runs from the start, and the one that the first door
            // switches to (Sprite.updateDoor)
            currentScene = new Options();
            currentScene.load(Options.scriptIndex(levelHeader[0]));
            nextScene = new Options();
            nextScene.load(Options.scriptIndex(levelHeader[1]));
            // The map is sized in whole 20-px tiles. A level 250 px wide has 12 columns.
            mapCols = levelHeader[2] / 20;
            mapRows = levelHeader[3] / 20;
            tileGrid = new byte[mapCols * mapRows];
            in.readFully(tileGrid);
            // All four layers are emptied first, so a layer the pack does not list stays empty.
            for (int layer = 1; layer <= 4; layer++) {
                SpriteEffect.setLayer(layer, 0, 0, null, null, 100);
            }
            for (int n = in.readByte(); n > 0; n--) {
                int layer = in.readByte();
                int cols = in.readShort();
                int rows = in.readShort();
                int speed = in.readShort();
                byte[] tiles = new byte[cols * rows];
                byte[] flags = new byte[cols * rows];
                in.readFully(tiles);
                in.readFully(flags);
                SpriteEffect.setLayer(layer, cols, rows, tiles, flags, speed);
            }
            for (int n = in.readShort(); n > 0; n--) {
                short[] record = new short[in.readShort()];
                for (int i = 0; i < record.length; i++) {
                    record[i] = in.readShort();
                }
                Sprite.createSprite(record[0], record);
            }
            in.close();
        } catch (IOException e) {
        }
        // This runs even when reading stopped early, so the links, limits and camera are set for
        // whatever was loaded.
        Sprite.linkPathNodes();
        resetCameraBounds(cameraBounds);
        Player.resetWorldLimits();
        Player.resetPlatformLimits();
        // Mode 1 puts the camera on the player at once, without easing.
        updateCamera(1);
    }

    // ---- Geometry helpers ----

    // Corner scratch arrays
    static int[] scratchX = new int[4];
    static int[] scratchY = new int[4];

    /**
     * The boxes share some area (touching edges do not count).
     */
    static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * The first box lies wholly inside the second.
     */
    static boolean isInside(int[] inner, int[] outer) {
        return inner[0] >= outer[0] && inner[1] >= outer[1] && inner[2] <= outer[2] && inner[3] <= outer[3];
    }

    /**
     * The boxes overlap or touch at an edge.
     */
    static boolean touches(int[] a, int[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    static boolean containsPoint(int x, int y, int[] box) {
        // Unlike overlaps, every edge of the box counts as inside.
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    /**
     * Does a damage source hit the box: a shot by the path it moved this tick (subtype 8 by its
     * 20-pixel box), any other sprite by its attack box.
     */
    static boolean touchesBox(Sprite s, int[] box) {
        if (isEmptyRect(box)) {
            return false;
        }
        // A moving shot is traced from where it was (position minus its per-tick motion in
        // attributes 3 and 4) to where it is. A shot moving 16 px per tick therefore cannot skip
        // over a thin box. The box is turned into x, y, w, h for the clip.
        if (s.type == 2 && s.attributes[0] != 8) {
            return segmentIntersectsRect(s.posX - s.attributes[3], s.posY - s.attributes[4], s.posX, s.posY,
                    box[0], box[1], box[2] - box[0], box[3] - box[1]);
        }
        int[] own;
        if (s.type == 2) {
            s.updateBounds(4);
            own = s.hitBox;
        } else {
            s.updateBounds(0);
            own = s.collisionBox;
        }
        return !isEmptyRect(own) && overlaps(own, box);
    }

    static boolean isEmptyRect(int[] box) {
        // A box of zero or negative width or height is empty, and so is a reset box of all zeros.
        return box[0] >= box[2] || box[1] >= box[3];
    }

    /**
     * The box lies wholly past one edge of the view.
     */
    static boolean isBeyond(int[] box, int[] view) {
        // A box that touches an edge of the view is not beyond it.
        return box[2] < view[0] || box[0] > view[2] || box[3] < view[1] || box[1] > view[3];
    }

    static void resetBox(int[] box) {
        box[0] = 0;
        box[1] = 0;
        box[2] = 0;
        box[3] = 0;
    }

    /**
     * Grows acc to take in box, and returns it.
     */
    static int[] unionRect(int[] acc, int[] box) {
        acc[0] = MathUtil.min(acc[0], box[0]);
        acc[1] = MathUtil.min(acc[1], box[1]);
        acc[2] = MathUtil.max(acc[2], box[2]);
        acc[3] = MathUtil.max(acc[3], box[3]);
        return acc;
    }

    static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Distance between two sprites in pixels.
     */
    static int distance(Sprite a, Sprite b) {
        return distance(a.posX, a.posY, b.posX, b.posY);
    }

    /**
     * Distance between two fixed-point points, in pixels.
     */
    static int distance(int x1, int y1, int x2, int y2) {
        return approxDistance(x2 - x1, y2 - y1) >> 8;
    }

    /**
     * Length of the vector (dx, dy), in the unit of its parts.
     */
    static int approxDistance(int dx, int dy) {
        // The squares are taken in double because int would overflow. 200 px is 51200 in fixed
        // point, and its square of about 2.6e9 is more than an int holds.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /**
     * Direction from one sprite to another in whole degrees, 0 to the right, 90 down.
     */
    static int angle(Sprite from, Sprite to) {
        return MathUtil.toDegrees(MathUtil.angleOf(to.posX - from.posX, to.posY - from.posY));
    }

    // The part of the segment inside the rectangle, as fractions of it (Liang-Barsky)
    private static double clipEnter;
    private static double clipLeave;

    private static boolean clipRange(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
        double dx = (double) x2 - x1;
        double dy = (double) y2 - y1;
        clipEnter = 0;
        clipLeave = 1;
        // Liang-Barsky: each edge either raises clipEnter or lowers clipLeave. The segment is
        // inside while clipEnter <= clipLeave, and the && stops at the first edge it misses.
        return clipSide(-dx, (double) x1 - rx) && clipSide(dx, (double) rx + rw - x1)
                && clipSide(-dy, (double) y1 - ry) && clipSide(dy, (double) ry + rh - y1);
    }

    private static boolean clipSide(double p, double q) {
        // p = 0 means the segment runs parallel to this edge. It is kept only if it lies on the
        // inner side (q >= 0).
        if (p == 0) {
            return q >= 0;
        }
        double t = q / p;
        if (p < 0) {
            if (t > clipLeave) {
                return false;
            }
            if (t > clipEnter) {
                clipEnter = t;
            }
        } else {
            if (t < clipEnter) {
                return false;
            }
            if (t < clipLeave) {
                clipLeave = t;
            }
        }
        return true;
    }

    /**
     * Clips the segment from (x1, y1) to (x2, y2) to the rectangle (rx, ry, rw, rh): 1 when the end
     * lies inside, 2 when the segment leaves the rectangle (the last point inside goes to
     * MathUtil.crossingPoints[0]), 0 when it misses.
     */
    static int clipSegment(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
        // The end point counts as inside on the edges too, and then no clipping is needed.
        if (x2 >= rx && x2 <= rx + rw && y2 >= ry && y2 <= ry + rh) {
            return 1;
        }
        if (!clipRange(x1, y1, x2, y2, rx, ry, rw, rh)) {
            return 0;
        }
        // The point at clipLeave, truncated toward zero. From (0, 0) to (100, 0) through a
        // rectangle 50 px wide at x = 0, clipLeave is 0.5, giving (50, 0).
        MathUtil.crossingPoints[0][0] = x1 + (int) ((x2 - x1) * clipLeave);
        MathUtil.crossingPoints[0][1] = y1 + (int) ((y2 - y1) * clipLeave);
        return 2;
    }

    static boolean segmentIntersectsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
        return clipRange(x1, y1, x2, y2, rx, ry, rw, rh);
    }

    /**
     * A beam: one line per colour, side by side across it.
     */
    static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int[] colors) {
        // A mostly horizontal beam stacks its lines vertically, and a mostly vertical one stacks
        // them sideways.
        boolean across = MathUtil.abs(x2 - x1) >= MathUtil.abs(y2 - y1);
        for (int i = 0; i < colors.length; i++) {
            // The offsets are centred on the line: 3 colours give -1, 0, 1, and 2 colours give -1,
            // 0.
            int offset = i - colors.length / 2;
            int ox = across ? 0 : offset;
            int oy = across ? offset : 0;
            g.setColor(colors[i] & 0xffffff);
            g.drawLine(x1 + ox, y1 + oy, x2 + ox, y2 + oy);
        }
    }

    // ---- Random ----

    /**
     * A random value from min to max, both included.
     */
    static int random(int min, int max) {
        return MathUtil.random(min, max + 1);
    }

    static boolean randomBool() {
        return MathUtil.random(0, 2) == 0;
    }

    // ---- Input ----

    // Key bits released since the last frame, and bits pressed twice in quick succession
    static int keysReleased;
    private static int keysDoubleTapped;
    private static int releasesLatched;
    private static int doubleTapsLatched;

    // The last key that went down and its frame, for double taps
    private static int lastTapBit;
    private static int lastTapFrame;

    // A second press within this many frames is a double tap
    private static final int DOUBLE_TAP_FRAMES = 8;

    // While set, keys are ignored
    private static boolean inputLocked;

    static boolean isKeyDown(int mask) {
        return (keysHeld & mask) != 0;
    }

    static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    static boolean isKeyReleased(int mask) {
        return (keysReleased & mask) != 0;
    }

    static boolean isDoubleTapped(int mask) {
        return (keysDoubleTapped & mask) != 0;
    }

    /**
     * Consumes the keys: they stay off until pressed again.
     */
    static void clearKey(int mask) {
        // keysHeld is cleared as well, so a key still held stays off until keyPressed sets it
        // again.
        keysHeld &= ~mask;
        keysPressed &= ~mask;
        keysReleased &= ~mask;
        keysDoubleTapped &= ~mask;
    }

    /**
     * The key mask of key number n given as 1 << n: keys 2, 4, 6 and 8 also answer to the arrows
     * and key 5 to FIRE.
     */
    static int mapKey(int bit) {
        switch (bit) {
            case 1 << 2:
                return bit | 1 << 10;
            case 1 << 4:
                return bit | 1 << 12;
            case 1 << 5:
                return bit | 1 << 14;
            case 1 << 6:
                return bit | 1 << 13;
            case 1 << 8:
                return bit | 1 << 11;
        }
        return bit;
    }

    /**
     * A debug view: while debug is on and a key of the mask is held, layer 1 is redrawn only where
     * sprites below it moved.
     */
    static boolean isDebugKeyHeld(int mask) {
        return debug && (keysHeld & mask) != 0;
    }

    static void setInputLocked(boolean locked) {
        inputLocked = locked;
        // Locking drops all key state. Presses are then ignored, and releases still clear keysHeld
        // so no key sticks after unlocking.
        if (locked) {
            keysHeld = 0;
            keysPressed = 0;
            keysReleased = 0;
            keysDoubleTapped = 0;
            keysLatched = 0;
            releasesLatched = 0;
            doubleTapsLatched = 0;
        }
    }

    /**
     * Takes the keys that went down, went up and were double-tapped since the last frame.
     */
    private static void latchKeys() {
        // Everything that happened since the last frame is ORed together, so a press and a release
        // within one frame both show.
        keysPressed = keysLatched;
        keysReleased = releasesLatched;
        keysDoubleTapped = doubleTapsLatched;
        keysLatched = 0;
        releasesLatched = 0;
        doubleTapsLatched = 0;
    }

    // Notes the key, and a double tap; keys are ignored while input is locked
    protected final void keyPressed(int keyCode) {
        if (inputLocked) {
            return;
        }
        int bit = keyBit(keyCode);
        keysHeld |= bit;
        keysLatched |= bit;
        // Only a mapped key can double-tap: the same bit again within 8 frames, about 528 ms.
        // lastTapBit is then reset, so a third press starts a new pair.
        if (bit != 0 && bit == lastTapBit && MathUtil.frameCount - lastTapFrame <= DOUBLE_TAP_FRAMES) {
            doubleTapsLatched |= bit;
            lastTapBit = 0;
        } else {
            lastTapBit = bit;
            lastTapFrame = MathUtil.frameCount;
        }
    }

    // Notes the release
    protected final void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        // keysHeld is cleared even while input is locked, so a key released during the lock does
        // not stay down.
        keysHeld &= ~bit;
        if (!inputLocked) {
            releasesLatched |= bit;
        }
    }

    // ---- Prompt / QTE ----

    // A prompt runs from openPrompt to closePrompt. Its answer: 0 pending, 1 the confirm key (5 or
    // FIRE), 2 the right soft key.
    private static boolean promptRunning;
    private static int promptAnswer;
    private static int promptEndFrame;

    // Frames a prompt waits for its answer
    private static final int PROMPT_FRAMES = 30;

    /**
     * Starts a prompt; spawnEffectAt calls it when it puts up the prompt marker (effects 2 and 3).
     */
    private static void openPrompt() {
        promptRunning = true;
        promptAnswer = 0;
        promptEndFrame = MathUtil.frameCount + PROMPT_FRAMES;
    }

    /**
     * True while no prompt runs, so a new prompt marker may be put up.
     */
    static boolean isPromptIdle() {
        return !promptRunning;
    }

    /**
     * The answer of the running prompt, read from the keys of this frame until one is given.
     */
    static int promptResult() {
        if (promptRunning && promptAnswer == 0) {
            // 16416 is 1 << 5 | 1 << 14: key 5 or FIRE.
            if (isKeyPressed(16416)) {
                promptAnswer = 1;
            } else if (isKeyPressed(1 << 19)) {
                promptAnswer = 2;
            }
        }
        return promptAnswer;
    }

    static void closePrompt() {
        promptRunning = false;
        promptAnswer = 0;
    }

    /**
     * Frames left for the running prompt's answer (0 when none runs).
     */
    static int promptFramesLeft() {
        if (!promptRunning) {
            return 0;
        }
        // Negative once the time has passed. The prompt stays running until closePrompt.
        return promptEndFrame - MathUtil.frameCount;
    }

    // ---- Spawning & effects ----

    // Sheet of the world effects of spawnEffect (-1 as the sheet) and of the screen effects
    private static final int EFFECT_SHEET = 3;
    private static final int SCREEN_EFFECT_SHEET = 11;

    // Speed of a fired projectile, in px per tick
    private static final int PROJECTILE_SPEED = 16;

    // Effects in play: the animation, its position (world fixed point, or screen px when
    // fxOnScreen) and the flash circles of flashAt (world fixed point, radius px, ticks left, ticks)
    private static final int MAX_EFFECTS = 16;
    private static SpriteEffect[] fxAnims = new SpriteEffect[MAX_EFFECTS];
    private static int[] fxX = new int[MAX_EFFECTS];
    private static int[] fxY = new int[MAX_EFFECTS];
    private static boolean[] fxOnScreen = new boolean[MAX_EFFECTS];
    private static final int MAX_FLASHES = 4;
    private static int[] flashX = new int[MAX_FLASHES];
    private static int[] flashY = new int[MAX_FLASHES];
    private static int[] flashRadius = new int[MAX_FLASHES];
    private static int[] flashLeft = new int[MAX_FLASHES];
    private static int[] flashTicks = new int[MAX_FLASHES];

    // Set by an enemy right before it fires a shot
    static boolean spawnFlag;

    /**
     * Plays effect animation effectId at world point (x, y) on sheet (-1: the effect sheet),
     * mirrored and flipped as asked, once or looping. A full effect list drops the request.
     */
    static void spawnEffect(int x, int y, int sheet, boolean mirrored, boolean flipped, boolean loop, int effectId) {
        // The transform uses the same bits as Controller flags: 1 mirrors, 2 flips.
        addEffect(x, y, false, sheet < 0 ? EFFECT_SHEET : sheet, effectId, (mirrored ? 1 : 0) | (flipped ? 2 : 0), loop);
    }

    /**
     * Plays screen effect id (2 prompt marker, 3 reward) at screen px (screenX, screenY).
     */
    static void spawnEffectAt(int id, int screenX, int screenY) {
        // Effects 2 and 3 are the markers of a prompt, which waits for its answer from now on
        if (id == 2 || id == 3) {
            openPrompt();
        }
        addEffect(screenX, screenY, true, SCREEN_EFFECT_SHEET, id, 0, false);
    }

    private static void addEffect(int x, int y, boolean onScreen, int sheet, int anim, int transform, boolean loop) {
        // A missing sheet drops the effect without error.
        if (sheets == null || sheets[sheet] == null) {
            return;
        }
        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (fxAnims[i] == null) {
                SpriteEffect fx = new SpriteEffect(sheets[sheet], 0, 0);
                fx.transform = transform;
                // A count of -1 loops the animation, and 1 plays it once.
                fx.play(anim, loop ? -1 : 1);
                fxAnims[i] = fx;
                fxX[i] = x;
                fxY[i] = y;
                fxOnScreen[i] = onScreen;
                return;
            }
        }
    }

    /**
     * A white flash of radius px at world point (x, y) that shrinks away in ticks.
     */
    static void flashAt(int x, int y, int radius, int ticks) {
        for (int i = 0; i < MAX_FLASHES; i++) {
            // A slot is free once its ticks have run out. With all 4 slots busy the flash is
            // dropped.
            if (flashLeft[i] <= 0) {
                flashX[i] = x;
                flashY[i] = y;
                flashRadius[i] = radius;
                flashLeft[i] = flashTicks[i] = ticks;
                return;
            }
        }
    }

    /**
     * Fires a projectile of subtype type from (x, y) at angle, with the owner's speed extraVelX
     * added. The tile trace of its first step runs from the owner (ownerX, ownerY) to (x, y), so a
     * shot cannot start inside a wall. All positions are world fixed point. weaponTwo is not used.
     */
    static void spawnProjectile(int type, int angle, int x, int y, int layer, int ownerX, int ownerY, boolean weaponTwo, int extraVelX) {
        short[] record = new short[11];
        record[0] = (short) type;
        // The record holds whole pixels only, so the exact fixed-point position is set on the
        // sprite below.
        record[1] = -1;
        record[2] = (short) (x >> 8);
        record[3] = (short) (y >> 8);
        record[7] = (short) layer;
        Sprite shot = Sprite.createSprite(2, record);
        // createSprite refuses a shot once 50 are alive, and the request is then dropped.
        if (shot == null) {
            return;
        }
        shot.posX = x;
        shot.posY = y;
        shot.attributes[3] = MathUtil.cos(angle) * PROJECTILE_SPEED + extraVelX;
        shot.attributes[4] = MathUtil.sin(angle) * PROJECTILE_SPEED;
        // Attributes 8 and 9 hold the owner and 10 and 11 the start point, so the first tile trace
        // runs from the owner to the muzzle.
        shot.attributes[8] = ownerX;
        shot.attributes[9] = ownerY;
        shot.attributes[10] = x;
        shot.attributes[11] = y;
        shot.attributes[14] = angle;
        // Every shot is drawn by its effect, on the sheet of type 2
        shot.effect = new SpriteEffect(sheets[typeSheets[2]], 0, 0);
        shot.effect.play(0, 1);
        if (shot.isLobbed()) {
            // Lobbed shots fly to where the player stands
            shot.attributes[19] = player.posX >> 8;
            shot.attributes[20] = player.posY >> 8;
        }
    }

    /**
     * Creates a sprite of type (5, 24, ...) with animation subtype at world point (x, y); null
     * when the type cannot be created.
     */
    static Sprite spawn(int x, int y, int type, int subtype) {
        if (type == 3) {
            // A thrown or falling object: a record laid out as type 20's, with its flags in [4]
            // and its animation in [5]
            short[] record = spawnRecord(x, y, 3, 0);
            // [4], the flags, stays 0.
            record[5] = (short) subtype;
            return Sprite.createSprite(3, record);
        }
        Sprite s = Sprite.createSprite(type, spawnRecord(x, y, type, subtype));
        // An effect (type 5) plays its animation once: its update fades it out and removes it at
        // the end
        if (s != null && type == 5) {
            s.startAnimation(subtype, 1);
        }
        return s;
    }

    /**
     * Plays effect animation anim (32 the tank's muzzle blast, 33 a boss's burst) as an effect
     * sprite (type 5, removed at its end) at world point (x, y), facing left when mirrored.
     */
    static Sprite spawnEffectSprite(int x, int y, int anim, boolean mirrored) {
        Sprite s = spawn(x, y, 5, anim);
        s.setFacingLeft(mirrored);
        return s;
    }

    // A spawn record: type, no group, position in px, animation
    private static short[] spawnRecord(int x, int y, int type, int anim) {
        short[] record = new short[20];
        record[0] = (short) type;
        record[1] = -1;
        record[2] = (short) (x >> 8);
        record[3] = (short) (y >> 8);
        record[4] = (short) anim;
        return record;
    }

    static void setSpawnFlag(boolean on) {
        spawnFlag = on;
    }

    /**
     * The projectile subtype a trigger drops: asset 41, the falling rock, is subtype 10 (it falls
     * to its target point and breaks into debris); other ids are subtypes already.
     */
    static int dropSubtype(int n) {
        return n == 41 ? 10 : n;
    }

    /**
     * Subtypes 10 and 19 are steered to their target point (attributes 15/16).
     */
    static boolean isGuided(int projectileSubtype) {
        return projectileSubtype == 10 || projectileSubtype == 19;
    }

    /**
     * A type-4 object on item sheet 3 (the creatures: they attack what is near, and portals carry
     * them along with the player) can be shot.
     */
    static boolean isHostile(Sprite item) {
        return itemSheets[item.attributes[0]] == 3;
    }

    // Screen shake: amplitude in px and ticks left; shakeX/shakeY offset the picture this frame
    private static int shakeAmpX;
    private static int shakeAmpY;
    private static int shakeTicks;
    static int shakeX;
    static int shakeY;

    /**
     * Shakes the picture by ampX, ampY px, to alternate sides, for ticks.
     */
    static void shakeScreen(int ampX, int ampY, int ticks) {
        shakeAmpX = ampX;
        shakeAmpY = ampY;
        // A new shake may lengthen the running one but never shorten it. The amplitude is always
        // replaced.
        if (ticks > shakeTicks) {
            shakeTicks = ticks;
        }
    }

    static void shakeCamera(int ticks) {
        shakeScreen(2, 2, ticks);
    }

    // 0..255, driven by a falling object: adds up to 3 px of shake while a shake runs
    static int screenShake;

    // Black over the picture, 0..255; fadeStep is added each tick, and a fade-out fades back in
    // when fadeBack is set
    static int fadeLevel;
    private static int fadeStep;
    private static boolean fadeBack;

    /**
     * Fades to black in ms and back in the same time.
     */
    static void fadeOut(int ms) {
        // For example, 500 ms gives 255 * 66 / 500 = 33 per tick: about 8 ticks to black and 8
        // back. A step of at least 1 keeps a very long fade moving.
        fadeStep = MathUtil.max(1, 255 * FRAME_TIME / ms);
        fadeBack = true;
    }

    /**
     * Sets the alpha of a palette of a sheet.
     */
    static void fade(Controller sheet, int palette, int alpha) {
        if (sheet != null) {
            sheet.setAlpha(palette, alpha);
        }
    }

    // Flash over a rectangle: ARGB colour and ticks left
    private static int flashColor;
    private static int flashRectTicks;
    private static int flashRectX;
    private static int flashRectY;
    private static int flashRectW;
    private static int flashRectH;

    /**
     * Flashes the rectangle (x, y, w, h) in grey shade with alpha for ticks.
     */
    static void showFlash(int ticks, int alpha, int shade, int x, int y, int w, int h) {
        // The shade repeats in red, green and blue: 128 gives 0x808080.
        flashColor = alpha << 24 | shade * 0x010101;
        flashRectTicks = ticks;
        flashRectX = x;
        flashRectY = y;
        flashRectW = w;
        flashRectH = h;
    }

    /**
     * Flashes the whole screen white for ticks.
     */
    static void flashScreen(int ticks) {
        showFlash(ticks, 0x80, 255, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    // Beacon effects are shown
    static boolean effectsEnabled = true;

    /**
     * The picture is faded out entirely.
     */
    static boolean isFadedOut() {
        return fadeLevel >= 255;
    }

    // Weather of the level: 0 clear, 1 night
    static int weather;

    /**
     * Changes the weather; the two other values (3 and 10 at the only call) are not used.
     */
    static void setWeather(int kind, int a, int b) {
        weather = kind;
    }

    static boolean isNight() {
        return weather == 1;
    }

    /**
     * Advances the effects, the flashes, the shake and the fade; once per tick.
     */
    static void updateEffects() {
        int dt = MathUtil.frameDelta;
        if (fineSteps) {
            // Slow motion divides effect time too. timeScale must stay at least 1.
            dt /= timeScale;
        }
        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (fxAnims[i] != null) {
                fxAnims[i].advance(dt);
                if (fxAnims[i].isFinished()) {
                    fxAnims[i] = null;
                }
            }
        }
        for (int i = 0; i < MAX_FLASHES; i++) {
            if (flashLeft[i] > 0) {
                flashLeft[i]--;
            }
        }
        if (flashRectTicks > 0) {
            flashRectTicks--;
        }
        if (shakeTicks > 0) {
            shakeTicks--;
            // screenShake 0 to 255 adds 0 to 3 px (>> 6).
            int extra = screenShake >> 6;
            // Alternate sides each tick
            int side = (MathUtil.frameCount & 1) == 0 ? 1 : -1;
            shakeX = side * shakeAmpX;
            // y moves opposite to x, and both swap sides each tick.
            shakeY = -side * (shakeAmpY + extra);
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        if (fadeStep != 0) {
            fadeLevel += fadeStep;
            if (fadeLevel >= 255) {
                fadeLevel = 255;
                // At full black the fade turns back if fadeBack is set. fadeBack is then cleared,
                // so the return to 0 stops there.
                fadeStep = fadeBack ? -fadeStep : 0;
                fadeBack = false;
            } else if (fadeLevel <= 0) {
                fadeLevel = 0;
                fadeStep = 0;
            }
        }
    }

    /**
     * Draws the effects, the dialog, the flashes and the fade over the picture; at the end of
     * paint.
     */
    static void paintEffects(Graphics g) {
        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (fxAnims[i] != null) {
                if (fxOnScreen[i]) {
                    // Screen effects keep their pixel position. World effects are converted on
                    // every paint, so they follow the camera.
                    fxAnims[i].setPosition(fxX[i], fxY[i]);
                } else {
                    fxAnims[i].setPosition(toScreenX(fxX[i]), toScreenY(fxY[i]));
                }
                fxAnims[i].draw();
            }
        }
        g.setColor(0xffffff);
        for (int i = 0; i < MAX_FLASHES; i++) {
            if (flashLeft[i] > 0) {
                // The radius shrinks linearly: radius 20 over 10 ticks is 10 when 5 ticks are
                // left.
                int r = flashRadius[i] * flashLeft[i] / flashTicks[i];
                g.fillArc(toScreenX(flashX[i]) - r, toScreenY(flashY[i]) - r, 2 * r, 2 * r, 0, 360);
            }
        }
        if (activeDialog != null) {
            activeDialog.paint();
        }
        if (flashRectTicks > 0) {
            MathUtil.setAlphaMask(flashColor);
            MathUtil.fillGraphicsRect(g, flashRectX, flashRectY, flashRectW, flashRectH);
        }
        if (fadeLevel > 0) {
            // Full black is a plain fill. Partial black goes through the alpha mask.
            if (fadeLevel >= 255) {
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            } else {
                MathUtil.setAlphaMask(fadeLevel << 24);
                MathUtil.fillGraphicsRect(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            }
        }
    }

    // ---- Score, stats, events ----

    static int score;

    static void addScore(int pts) {
        score += pts;
    }

    // Level statistics: [0] kills, [1] enemies whose death animation ended, [2] items collected
    static int[] killCounts = new int[3];

    // Posted events, one bit per id, taken by scripts waiting for them (Options WAIT_EVENT)
    static int events;

    // Event ids of the engine's own events
    static final int EVENT_ALARM = 5;
    static final int EVENT_DEFEATED = 6;

    /**
     * A killed enemy's death animation ended.
     */
    static void onKill() {
        killCounts[1]++;
        addEvent(EVENT_DEFEATED);
    }

    static void addEvent(int id) {
        // id must be 0 to 31 to fit a bit of events.
        events |= 1 << id;
    }

    /**
     * An enemy has seen the player long enough.
     */
    static void triggerAlarm() {
        addEvent(EVENT_ALARM);
    }

    /**
     * Posts event id; arg (0 at the only call) is not used.
     */
    static void triggerEvent(int id, int arg) {
        addEvent(id);
    }

    // Secrets collected, bit = the secret's number: in the whole game and in this level
    static int collectedMask;
    static int levelCollectedMask;

    // ---- Sound & vibration ----

    // Volume of sounds and of music, 0..100
    private static int soundVolume = 100;
    private static int musicVolume = 100;

    static void playSound(int id) {
        SoundPlayer.playSound(id, soundVolume);
    }

    /**
     * Plays sound id at volume (0: the sound volume).
     */
    static void playSoundEffect(int id, int volume) {
        SoundPlayer.playSound(id, volume > 0 ? volume : soundVolume);
    }

    // Sound of the jumping type-33 sprites: 37, the one id the priority table of SoundPlayer
    // leaves out
    static int jumpSoundId = 37;

    /**
     * A device event; kind 0 vibrates for ticks. The three middle values (1, 1, 1 at the only
     * call) are not used.
     */
    static void playEvent(int kind, int a, int b, int c, int ticks) {
        if (kind == 0) {
            vibrate(ticks);
        }
    }

    /**
     * Plays music track (a sound 0-8 on channel 0) in place of the one playing.
     */
    static void playMusic(int track) {
        stopMusic();
        SoundPlayer.playSound(track, musicVolume);
    }

    /**
     * Sets the music volume, also of the track playing.
     */
    static void setMusicVolume(int v) {
        musicVolume = v;
        SpriteEffect.setVolume(0, v);
    }

    static void stopMusic() {
        SoundPlayer.stopChannel(0);
    }

    // Music of key-wait dialog panels (set by scripts)
    static MusicTrack musicTrack;

    /**
     * Vibrates the device for ticks frames.
     */
    static void vibrate(int ticks) {
        if (GloftCOWB.engine != null) {
            // Ticks become ms: 2 ticks vibrate for 132 ms.
            GloftCOWB.engine.display.vibrate(ticks * FRAME_TIME);
        }
    }

    // ---- Time scaling ----

    // Slow motion: steps and animation time are divided by timeScale
    static boolean fineSteps;
    static int timeScale = 1;

    // ---- Game state, scripts, dialogs ----

    // Screen panel of a script; while it is shown, sprites with flag bit 4 stand still
    static MenuEntry overlay;

    static boolean overlayMode;

    // Dialog on screen (panel or bubble); the HUD is hidden while there is one
    static MenuEntry activeDialog;

    // Root panel of the dialog on screen
    static MenuEntry rootEntry;

    // Dialog labels, read with the script pack
    static String[] menuLabels = new String[0];

    static String getLabel(int index) {
        return menuLabels[index];
    }

    // Level script (cutscene or scroll section)
    static Options sequence;

    // A retry is under way, and the level script was seen once: the next started script resumes
    static boolean resumePending;
    static boolean resumeAllowed;

    /**
     * A trigger started a dialog script: the key that started it must not also advance it.
     */
    static void onDialogStart() {
        // -1 has every bit set, so all keys are consumed.
        clearKey(-1);
    }

    // Scene script of the current and of the next part of the level
    static Options currentScene;
    static Options nextScene;

    static void setScene(Options scene) {
        currentScene = scene;
        nextScene = null;
    }

    /**
     * Clears what belongs to the level being left.
     */
    static void resetLevel() {
        levelCollectedMask = 0;
        killCounts = new int[3];
        events = 0;
        for (int i = 0; i < MAX_EFFECTS; i++) {
            fxAnims[i] = null;
        }
        for (int i = 0; i < MAX_FLASHES; i++) {
            flashLeft[i] = 0;
        }
        flashRectTicks = 0;
        shakeTicks = 0;
        screenShake = 0;
        fadeStep = 0;
        fadeLevel = 0;
        if (sequence != null) {
            // The level script is closed before the reference is dropped.
            sequence.close();
            sequence = null;
        }
        if (activeDialog != null) {
            activeDialog.reset();
        }
        activeDialog = null;
        closePrompt();
        overlay = null;
        rootEntry = null;
        pushSpeed = 0;
        fineSteps = false;
        timeScale = 1;
        walkTicks = 0;
        stageDone = false;
        // A restart neither keeps the keys locked (104 mode 22) nor the last event raised
        inputLocked = false;
        Sprite.eventSignal = 0;
        // nor the second weapon slot on the HUD: the player starts again with one weapon
        updateHud(-1, -2, false);
    }

    /**
     * Puts the view on the player (a door has just moved it), fades the level in and starts the
     * scene script.
     */
    static void startLevel() {
        updateCamera(1);
        // The level starts black and fades in at 32 per tick, reaching 0 in 8 ticks. fadeBack is
        // off so it does not bounce back.
        fadeLevel = 255;
        fadeStep = -32;
        fadeBack = false;
        if (currentScene != null) {
            currentScene.start();
        }
    }

    static boolean isTransitioning() {
        return fadeStep != 0;
    }

    /**
     * Doors stay shut during a cutscene or a dialog.
     */
    static boolean canEnter() {
        return !isCutscene() && activeDialog == null;
    }

    /**
     * Shows the prompt marker over the player at a shut door.
     */
    static void showBlockedMessage() {
        addEffect(toScreenX(player.posX), toScreenY(player.posY), true, SCREEN_EFFECT_SHEET, 2, 0, false);
    }

    /**
     * Ticks the level and scene scripts and the dialog; once per tick.
     */
    static void updateScripts() {
        if (sequence != null) {
            sequence.update();
            if (sequence.isDone()) {
                sequence = null;
                // Once the level script has ended, a retry may resume it.
                resumeAllowed = true;
            }
        }
        if (currentScene != null) {
            currentScene.update();
        }
        if (activeDialog != null) {
            activeDialog.update();
            if (!activeDialog.isVisible()) {
                activeDialog = null;
            }
        }
        // A panel that is no longer the dialog on screen freezes nothing
        if (overlay != activeDialog) {
            // overlay is cleared as soon as another dialog, or none, takes its place.
            overlay = null;
        }
    }

    static boolean isPaused() {
        return overlay != null && overlay.isVisible();
    }

    /**
     * A level script runs without giving the player control.
     */
    static boolean isCutscene() {
        return sequence != null && sequence.isPlaying() && !sequence.active;
    }

    // Number of the stage being played, and a sprite with a dialog was drawn in stage 15
    static int stage;
    static boolean stageDone;

    // Debug drawing of boxes and of path links
    static boolean debug;
    static boolean needsRefresh;

    // Phase of the boss fight; phases change only in phase 0 and outside cutscenes
    static int phase;

    static void setPhase(int p) {
        phase = p;
    }

    static boolean phaseChangeEnabled() {
        return phase == 0 && !isCutscene();
    }

    static void onPlayerHit() {
        vibrate(2);
    }

    static void onPlayerDeath() {
        stopMusic();
    }

    // The player's death animation ended this frame
    private static boolean restartPending;

    /**
     * The player's death animation ended: once this frame's sprites have run, the level starts
     * again, and its script resumes.
     */
    static void onGameOver() {
        restartPending = true;
    }

    private static void restartLevel() {
        // The flag is cleared first so a restart runs once. Clearing comes before loading, and
        // resumePending makes the next started script resume.
        restartPending = false;
        resumePending = true;
        resetLevel();
        loadLevel(levelIndex);
        startLevel();
    }

    /**
     * A meter event was completed.
     */
    static void onMeterComplete() {
        addScore(100);
    }

    /**
     * A boss threw the player.
     */
    static void onThrown() {
        shakeScreen(3, 3, 8);
    }

    /**
     * The countdown of a trigger ran out: the player dies.
     */
    static void timeUp() {
        // Health is zeroed before state 27 is set.
        player.attributes[2] = 0;
        player.setState(27);
        onPlayerDeath();
    }

    // HUD: -1 one weapon slot, -3 two; the slot shown (-2 the current one); blink
    static int hudSlots = -1;
    static int hudSlot = -2;
    static boolean hudBlink;

    static void updateHud(int slots, int slot, boolean blink) {
        hudSlots = slots;
        hudSlot = slot;
        hudBlink = blink;
    }

    /**
     * Refreshes the HUD (the boss's timing bar started); paintHud draws it afresh every frame,
     * so nothing is left to do.
     */
    static void updateHud() {
    }

    static boolean canShowHud() {
        return !isCutscene();
    }

    // Level modes (header [4], changed by setPlayerMode) and cheats
    static final int LEVEL_VEHICLE = 1;
    static final int LEVEL_BOMB = 2;
    static int levelModes;
    static boolean infiniteAmmo;
    static boolean invincible;
    // 0 easy (values doubled), 1 normal, 2 hard (values halved)
    static int difficulty = 1;

    static boolean isVehicleLevel() {
        return (levelModes & LEVEL_VEHICLE) != 0;
    }

    static boolean isInfiniteAmmo() {
        return infiniteAmmo;
    }

    static boolean isBossFight() {
        return boss != null;
    }

    static boolean isBombMode() {
        return (levelModes & LEVEL_BOMB) != 0;
    }

    // The level played, the saved player (state 1-6: weapons saved) and the level start kit (the
    // weapon: 1, the sidearm with the unlimited reserve; the gadget: 1, the hook, which level 0
    // gives)
    static int levelIndex;
    static int savedState;
    static int savedGadget = -1;
    static int[] savedWeapons = new int[6];
    static int[] startWeapons = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static int[] startGadgets = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Flow speed in px, added to shots in place of the script drift
    static int pushSpeed;

    // Pushing a carrier: 1 pushing, 2 stuck; speed level 1 + px per tick
    static int pushMode;
    static int pushLevel;

    static void setPushMode(int m) {
        pushMode = m;
    }

    static void setPushLevel(int l) {
        pushLevel = l;
    }

    /**
     * The player's mode of play, which is the level's modes (boarding the raft gives 3: vehicle
     * and bomb mode).
     */
    static void setPlayerMode(int m) {
        levelModes = m;
    }

    // Switches, one bit per id
    static int switches;

    static void setSwitch(boolean on, int id) {
        if (on) {
            // id must be 0 to 31 to fit a bit of switches.
            switches |= 1 << id;
        } else {
            switches &= ~(1 << id);
        }
    }

    /**
     * Shows the frame set on the background node.
     */
    static void reloadBackground() {
        if (background != null) {
            background.syncFrame();
        }
    }

    // Walk acceleration, 0..3
    static int walkTicks;
}
