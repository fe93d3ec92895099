/*
 * Checks that a freshly started game reaches the main menu through its start-up screens and that
 * the menu cursor moves and wraps at both ends.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartMenuTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
    }

    /**
     * Splash 3/4, splash 5, sound prompt 7 and title 6 each leave on FIRE within a few frames (on
     * their own they wait 48), reaching the main menu; DOWN/UP move its cursor and wrap.
     */
    @Test
    public void keysLeadThroughStartUpToMainMenuAndMoveItsCursor() throws Exception {
        GameDriver.toMainMenu();
        // With last as the final entry index, two UPs from entry 1 pass 0 and wrap to last, and
        // one DOWN from last wraps back to 0.
        int last = ((int[]) GameDriver.get("currentMenu")).length - 1;
        assertEquals(0, cursor());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, cursor());
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals(last, cursor());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, cursor());
    }

    private static int cursor() {
        return (Integer) GameDriver.get("cursorIndex");
    }
}
