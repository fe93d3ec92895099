/*
 * Checks the whole exit path in one test: the main menu's exit entry must end the game thread, set
 * Menu's private destroyed flag through quit(), close the save store and make the emulator drop
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
    }

    /** Entry 38 stops the loop; the game thread then calls Menu.quit, which shuts down and ends the MIDlet. */
    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        GameDriver.cursorTo(38);
        Thread game = (Thread) GameDriver.get("gameThread");
        // The key is pressed directly, not through press(), whose frame waits would fail once the
        // loop ends; join gives the thread up to 5 s to stop.
        GameDriver.screen.keyPressed(GameDriver.FIRE);
        game.join(5000);
        GameDriver.screen.keyReleased(GameDriver.FIRE);
        assertFalse(GameScreen.running);
        assertFalse("game thread still running", game.isAlive());
        Field destroyed = Menu.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertEquals("Menu.quit not reached", true, destroyed.get(GameDriver.midlet));
        assertNull("shutdown did not close the save store", GameScreen.saveData);
        assertFalse("emulator still runs the MIDlet", MIDletBridge.getCurrentMIDlet() instanceof Menu);
    }
}
