/*
 * MIDlet entry point: startApp creates and initializes the Game only on first start and resumes it
 * every time. pauseApp pauses MathUtil, and destroyApp shuts it down once an engine exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCOWB extends MIDlet {
    public static GloftCOWB instance;
    public static Game engine;

    public GloftCOWB() {
        instance = this;
    }

    public final void startApp() {
        if (engine == null) {
            engine = new Game(this, Display.getDisplay(this));
            engine.init();
        }
        engine.resume();
    }

    public final void pauseApp() {
        MathUtil.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            MathUtil.shutdown();
        }
    }
}
