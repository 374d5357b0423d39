package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.PetancaScene;

/**
 * MIDlet entry point.
 *
 * <p>
 * The bitmap fonts {@link #font} and {@link #sFontBig} are shared statically
 * with the other classes of the game.
 */
public final class GameMIDlet extends MIDlet {
    public static boolean sSound = true;
    private GameCanvas canvas;

    public static PetancaScene font;
    public static PetancaScene sFontBig;

    public GameMIDlet() {
        canvas = new GameCanvas(this);
        font = new PetancaScene("/font.f");
        sFontBig = new PetancaScene("/fontb.f");
    }

    /**
     * Drops the canvas and notifies the platform.
     */
    public final void destroyApp(boolean unconditional) {
        canvas = null;
        this.notifyDestroyed();
    }

    /**
     * Pause handler; does nothing.
     */
    public final void pauseApp() {
    }

    /**
     * Activates the display with the game canvas and starts the game loop, once.
     */
    public final void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        if (canvas.loopThread == null) {
            canvas.startLoop();
        }
    }
}
