/*
 * Opens the help and about screens from the main menu and checks scrolling and leaving. The helper
 * open moves the cursor to an entry, clears frameCounter and presses FIRE. It then checks the
 * state entered, page 0 and frameCounter 1. Each test ends back in state 0, so the next one can
 * open its entry from the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextPagesTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
    }

    /** Help (28): opens at page 0 with more text below, DOWN scrolls a line, UP back, FIRE leaves. */
    @Test
    public void helpScrollsAndLeaves() throws Exception {
        open(28, 12);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, page());
        GameDriver.press(GameDriver.UP);
        assertEquals(0, page());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.state());
    }

    /** About (33): DOWN stops at the page that shows the end of the text; SOFT2 leaves. */
    @Test
    public void aboutStopsAtItsLastPageAndLeaves() throws Exception {
        open(33, 18);
        // DOWN is pressed until frameCounter leaves 1, meaning the end of the text is on screen;
        // 60 presses cap the loop.
        for (int i = 0; (Integer) GameDriver.get("frameCounter") == 1; i++) {
            assertTrue("about text never ends", i < 60);
            GameDriver.press(GameDriver.DOWN);
        }
        int last = page();
        assertTrue(last > 0);
        // One more DOWN at the last page must not scroll further.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(last, page());
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(0, GameDriver.state());
        // cursorIndex also serves as the menu cursor, which is 0 on returning to state 0.
        assertEquals(0, page());
    }

    private static void open(int entry, int state) throws Exception {
        GameDriver.cursorTo(entry);
        // Cleared so that the 1 checked after FIRE must come from the text screen itself.
        GameDriver.set("frameCounter", 0);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(state, GameDriver.state());
        assertEquals(0, page());
        // frameCounter is 1 while text lies below the page drawn.
        assertEquals(1, GameDriver.get("frameCounter"));
    }

    /** The text page shown (lines scrolled): cursorIndex in states 12 and 18. */
    private static int page() {
        return (Integer) GameDriver.get("cursorIndex");
    }
}
