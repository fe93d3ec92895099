/*
 * Plays one game along the cheat path in fixed method order, each test starting from where the
 * last one stopped: the key code in the main menu, the cheat menu's entries, finishing the last
 * stage, the ending pages and level 8's opening message. The MIDlet and GameScreen statics live on
 * between tests, so running one test alone or reordering them breaks the chain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The cheat code and its menu, then what finishing the last stage opens: the ending pages and
 * level 8. One game in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    /**
     * Key code the canvas receives for '*', which opens the cheat menu in play once the code is
     * entered.
     */
    private static final int STAR = 42;

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
    }

    /** LEFT 7 3 RIGHT 3 in the main menu enables the cheat; '*' in play then opens its menu (13). */
    @Test
    public void a_codeEnablesTheCheatMenuInPlay() throws Exception {
        // The cheat flag is off at the start, so the assertTrue below shows the key sequence set
        // it.
        assertFalse(GameScreen.options[2]);
        // Each key goes through press, so it is held for two frames and released before the next
        // one: the menu sees five separate presses.
        for (int key : new int[] {GameDriver.LEFT, '7', '3', GameDriver.RIGHT, '3'}) {
            GameDriver.press(key);
        }
        assertTrue(GameScreen.options[2]);
        GameDriver.newGame();
        GameDriver.playFromMap();
        GameDriver.press(STAR);
        assertEquals(13, GameDriver.state());
    }

    /** 899 flips options[0] (no damage); 908 unlocks all 8 levels, 917 the first 7, both saved. */
    @Test
    public void b_menuEntriesToggleAndUnlock() throws Exception {
        GameDriver.cursorTo(899);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameScreen.options[0]);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameScreen.options[0]);
        GameDriver.cursorTo(908);
        GameDriver.press(GameDriver.FIRE);
        // Both the live field and byte 2 of save record 1 must change, so the unlock reaches the
        // store at once.
        assertEquals(8, GameDriver.getInt("highestUnlocked"));
        assertEquals(8, GameScreen.recordStore.getRecord(1)[2]);
        GameDriver.cursorTo(917);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(7, GameDriver.getInt("highestUnlocked"));
        assertEquals(7, GameScreen.recordStore.getRecord(1)[2]);
        // Toggles and unlocks keep the game in the cheat menu, which test c relies on.
        assertEquals(13, GameDriver.state());
    }

    /** 926 finishes the stage: back in play ('*') the level-complete state 14 follows. */
    @Test
    public void c_finishEntryCompletesTheStage() throws Exception {
        GameDriver.cursorTo(926);
        GameDriver.press(GameDriver.FIRE);
        // The entry only records levelAction 3; the stage completes once play resumes after '*'.
        assertEquals(3, GameDriver.getInt("levelAction"));
        GameDriver.press(STAR);
        assertEquals(14, GameDriver.state());
        // It finished the last stage (7) with every level's count collected, so level 8 opens.
        assertEquals(8, GameDriver.getInt("highestUnlocked"));
    }

    /** The first finish of the last stage (secret counter 1) shows the ending pages, then the map. */
    @Test
    public void d_firstFinishShowsTheEndingPagesThenTheMap() throws Exception {
        assertEquals(1, GameDriver.getInt("endingState"));
        // Waits the same 17 frames that LevelTest waits on the level-complete screen before its
        // key.
        GameDriver.frames(17);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(15, GameDriver.state());
        int pages = ((int[]) GameDriver.get("endingTextStarts")).length;
        for (int page = 0; page < pages; page++) {
            // Each FIRE moves on one page, and after it the page index equals the loop counter, so
            // pages 0 to pages-1 are each shown in turn.
            GameDriver.press(GameDriver.FIRE);
            assertEquals(15, GameDriver.state());
            assertEquals(page, GameDriver.getInt("endingPage"));
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, GameDriver.state());
    }

    /**
     * Level 8 is played from map node 9 (reached from node 6 by DOWN once level 8 is open; put
     * there directly to save the walk): it opens with its message, the world frozen under it.
     */
    @Test
    public void e_level8ShowsItsIntroMessage() throws Exception {
        // Waits until the map has stopped moving the player (mapMode 0) before the node is set.
        GameDriver.waitFor(() -> GameDriver.getInt("mapMode") == 0, 60);
        GameDriver.frozen(() -> GameDriver.set("currentLevel", 9));
        GameDriver.playFromMap();
        assertEquals(8, GameDriver.getInt("stageNumber"));
        assertTrue((Boolean) GameDriver.get("messageVisible"));
        int x = GameDriver.at("posX", 0);
        GameDriver.hold(GameDriver.RIGHT, 3);
        assertEquals("frozen under the message", x, GameDriver.at("posX", 0));
        GameDriver.press(GameDriver.FIRE);
        assertFalse((Boolean) GameDriver.get("messageVisible"));
    }
}
