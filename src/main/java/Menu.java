/*
 * Runs the game as a MIDlet: startApp shows a single GameScreen, and shutdown goes through end(),
 * which destroyApp or the game thread's quit() may reach in either order; only the first caller
 * runs GameScreen.shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game. It builds one GameScreen (all its state is static, so never a
 * second one) and shows it. The game thread calls quit() when running turns false.
 */
public class Menu extends MIDlet {
    private GameScreen screen;
    private boolean destroyed;

    protected void startApp() {
        // A resumed MIDlet gets startApp again, and reusing the field keeps it to one GameScreen.
        if (screen == null) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    /** hideNotify already pauses the game. */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing running ends the game loop before end() shuts the game down.
        GameScreen.running = false;
        end();
    }

    /** Called on the game thread once its loop has ended; after destroyApp there is nothing left. */
    public void quit() {
        if (end()) {
            notifyDestroyed();
        }
    }

    /** Shuts the game down once; false when that was already done. */
    private synchronized boolean end() {
        if (destroyed) {
            return false;
        }
        destroyed = true;
        GameScreen.shutdown();
        return true;
    }
}
