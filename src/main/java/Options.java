import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Script runner: the level sequence (Game.sequence), the scene scripts and the action sets of
 * sprites. A script is a list of steps from the script pack "/4", run from start() on and ticked by
 * its owner with update() until isDone().
 *
 * Pack "/4" (MathUtil pack layout; numbers are big-endian shorts): entry 0 holds the id of each
 * script, entry 1 pairs of group id and target id, entry 2 the dialog labels (a count, then each
 * label as UTF), entry 3 + i the steps of script i. A step is an opcode followed by its arguments.
 */
final class Options {
    // Steps and their arguments
    private static final int END = 0;
    // ticks
    private static final int WAIT = 1;
    // first label, last label, hold frames (0 waits for the key): a screen panel
    private static final int DIALOG = 2;
    // sprite id (-1 the player), first label, last label, hold frames: a speech bubble
    private static final int BUBBLE = 3;
    // 0 or 1
    private static final int ACTIVE = 4;
    // px per tick
    private static final int DRIFT = 5;
    // event id: waits until Game.addEvent / triggerEvent posts it, and consumes it
    private static final int WAIT_EVENT = 6;
    // count: a resumed script skips the next count shorts
    private static final int SKIP_IF_RESUMED = 7;
    // bit 0 showAimLine, bit 1 meterRewards
    private static final int SET_FLAGS = 8;
    // sound id of the dialog music, -1 none
    private static final int MUSIC = 9;

    // Sheet of the dialog font
    private static final int FONT_SHEET = 6;

    // The player's rope line (from its hand to where the rope last ended) is drawn while a script
    // runs; with no rope out that end is unset
    static boolean showAimLine;

    // A finished meter event gives its reward
    static boolean meterRewards;

    // The pack, read on first use
    private static short[] scriptIds;
    private static short[] groupTargets;
    private static short[][] scripts;

    // Player control is on while the script runs (a cutscene is a script that is not active)
    boolean active;

    // Scroll drift in px per tick, added to the speed of shots while active
    int drift;

    // Started again after a retry: SKIP_IF_RESUMED steps skip what was already seen
    boolean resumed;

    private short[] steps;
    private int pc;
    private boolean running;
    private int waitTicks;

    // The dialog this script waits for
    private MenuEntry dialog;

    /**
     * Index of the script with this id, or -1.
     */
    static int scriptIndex(int id) {
        loadPack();
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The target id a level group is given, or -1.
     */
    static int resolveGroup(int groupId) {
        loadPack();
        // A trailing odd short has no partner and is ignored.
        for (int i = 0; i + 1 < groupTargets.length; i += 2) {
            if (groupTargets[i] == groupId) {
                return groupTargets[i + 1];
            }
        }
        return -1;
    }

    private static void loadPack() {
        if (scriptIds != null) {
            return;
        }
        // This shares MathUtil's single open pack, so nothing else may open a pack until
        // closeArchive below.
        MathUtil.openArchive("/4");
        try {
            scriptIds = toShorts(MathUtil.readEntry(0));
            groupTargets = toShorts(MathUtil.readEntry(1));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(MathUtil.readEntry(2)));
            String[] labels = new String[in.readShort()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = in.readUTF();
            }
            // DIALOG and BUBBLE steps name labels of this table by index.
            Game.menuLabels = labels;
            // Scripts pair with ids by position: script i is entry 3 + i.
            scripts = new short[scriptIds.length][];
            for (int i = 0; i < scripts.length; i++) {
                scripts[i] = toShorts(MathUtil.readEntry(3 + i));
            }
        } catch (Exception e) {
            // A missing or short pack leaves no scripts
            scriptIds = new short[0];
            groupTargets = new short[0];
            scripts = new short[0][];
        }
        MathUtil.closeArchive();
    }

    private static short[] toShorts(byte[] b) {
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++) {
            // Big-endian. The low byte is masked so that its sign does not spread; 0x01, 0xFF
            // gives 511. An odd last byte is dropped.
            s[i] = (short) (b[2 * i] << 8 | b[2 * i + 1] & 0xff);
        }
        return s;
    }

    /**
     * Takes script index (from scriptIndex); an index out of range loads nothing.
     */
    void load(int index) {
        loadPack();
        // With no steps, start() leaves the script not running.
        steps = index >= 0 && index < scripts.length ? scripts[index] : null;
        pc = 0;
        running = false;
    }

    /**
     * Starts the loaded script from its first step.
     */
    void start() {
        pc = 0;
        waitTicks = 0;
        running = steps != null;
    }

    boolean isPlaying() {
        return running;
    }

    boolean isDone() {
        return !running;
    }

    /**
     * Stops the script and takes its dialog off the screen.
     */
    void close() {
        running = false;
        if (dialog != null) {
            dialog.reset();
            // The Game slots are cleared only if they still hold this dialog, so a later dialog
            // stays.
            if (Game.activeDialog == dialog) {
                Game.activeDialog = null;
            }
            if (Game.overlay == dialog) {
                Game.overlay = null;
            }
            dialog = null;
        }
    }

    /**
     * Runs steps until one has to wait, once per tick.
     */
    void update() {
        if (!running) {
            return;
        }
        // A dialog holds the script until it is closed, or until another dialog replaced it
        if (dialog != null) {
            // The dialog holds the script while it is visible and still the active dialog.
            if (dialog.isVisible() && Game.activeDialog == dialog) {
                return;
            }
            dialog = null;
        }
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        // Steps that do not wait (ACTIVE, DRIFT, SKIP_IF_RESUMED, SET_FLAGS, MUSIC) run within the
        // same tick until one returns.
        while (running) {
            // Running past the last step ends the script just as END does.
            if (pc >= steps.length) {
                running = false;
                return;
            }
            switch (steps[pc]) {
                case WAIT:
                    // The next n updates only count down, so the following step runs on tick n +
                    // 1. With WAIT 2, ticks 1 and 2 wait and tick 3 runs it.
                    waitTicks = steps[pc + 1];
                    pc += 2;
                    return;
                case DIALOG:
                    dialog = new MenuEntry();
                    dialog.open(null, Game.sheets[FONT_SHEET], false, steps[pc + 1], steps[pc + 2], steps[pc + 3]);
                    // A panel takes the root entry, the active dialog and the overlay, while a
                    // bubble takes only the active dialog.
                    Game.rootEntry = dialog;
                    Game.activeDialog = dialog;
                    Game.overlay = dialog;
                    pc += 4;
                    return;
                case BUBBLE: {
                    Sprite owner = steps[pc + 1] < 0 ? Game.player : Game.findSprite(steps[pc + 1]);
                    // A missing sprite shows no bubble, but the step still ends this tick.
                    if (owner != null) {
                        dialog = new MenuEntry();
                        dialog.open(owner, Game.sheets[FONT_SHEET], false, steps[pc + 2], steps[pc + 3], steps[pc + 4]);
                        Game.activeDialog = dialog;
                    }
                    pc += 5;
                    return;
                }
                case ACTIVE:
                    active = steps[pc + 1] != 0;
                    pc += 2;
                    break;
                case DRIFT:
                    drift = steps[pc + 1];
                    pc += 2;
                    break;
                case WAIT_EVENT: {
                    // Java uses only the low 5 bits of the shift, so event ids 0 to 31 are
                    // distinct. pc stays put, so the step is retried every tick.
                    int bit = 1 << steps[pc + 1];
                    if ((Game.events & bit) == 0) {
                        return;
                    }
                    // Consuming the bit means a second WAIT_EVENT for the same id needs another
                    // post.
                    Game.events &= ~bit;
                    pc += 2;
                    break;
                }
                case SKIP_IF_RESUMED:
                    // The count is in shorts, not steps, so it must land on a step boundary.
                    pc += 2 + (resumed ? steps[pc + 1] : 0);
                    break;
                case SET_FLAGS:
                    showAimLine = (steps[pc + 1] & 1) != 0;
                    meterRewards = (steps[pc + 1] & 2) != 0;
                    pc += 2;
                    break;
                case MUSIC:
                    // This only sets the track; key-wait dialog panels play it.
                    Game.musicTrack = steps[pc + 1] < 0 ? null : new MusicTrack(steps[pc + 1]);
                    pc += 2;
                    break;
                case END:
                default:
                    // END, or a step this runner does not know
                    running = false;
                    return;
            }
        }
    }
}
