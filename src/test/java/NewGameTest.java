/*
 * Checks the main menu with and without a save, in one game in name order. The save is written by
 * setting the live fields and calling storeSave, and toMainMenu goes back through the map menu so
 * the main menu is shown again with the save in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main-menu entries 22 (new game) and 72 (continue), without and then with a save; in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
    }

    /** The empty store offers no continue; new game goes straight to the map at level 0. */
    @Test
    public void a_newGameWithoutSaveOpensTheMap() throws Exception {
        // With the in-memory store empty, new game (22) is the first entry.
        assertEquals(22, GameDriver.at("currentMenu", 0));
        GameDriver.newGame();
        assertEquals(0, GameDriver.getInt("currentLevel"));
        assertEquals(0, GameDriver.getInt("highestUnlocked"));
    }

    /** With a saved record (stage 3, highest 4), continue opens the map at the saved level. */
    @Test
    public void b_continueOpensTheMapAtTheSavedLevel() throws Exception {
        GameDriver.frozen(() -> {
            GameDriver.set("stageNumber", 3);
            GameDriver.set("highestUnlocked", 4);
            try {
                // storeSave runs frozen, so the loop cannot change the two fields between the sets
                // and the save.
                GameDriver.call("storeSave");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        toMainMenu();
        // Zeroing the live fields after the save shows that continue reads 3 and 4 back from the
        // store.
        GameDriver.frozen(() -> {
            GameDriver.set("stageNumber", 0);
            GameDriver.set("highestUnlocked", 0);
        });
        assertEquals("continue offered first", 72, GameDriver.at("currentMenu", 0));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(11, 3);
        assertEquals(3, GameDriver.getInt("currentLevel"));
        assertEquals(4, GameDriver.getInt("maxLevel"));
    }

    /** New game over a save asks first (no preselected); yes opens the map with fresh progress. */
    @Test
    public void c_newGameOverSaveAsksAndYesStartsAfresh() throws Exception {
        toMainMenu();
        GameDriver.cursorTo(22);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(17, GameDriver.state());
        // The prompt starts on no; LEFT moves to yes.
        assertFalse((Boolean) GameDriver.get("yesSelected"));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(11, 3);
        assertEquals(0, GameDriver.getInt("currentLevel"));
        assertEquals(0, GameDriver.getInt("highestUnlocked"));
        // A fresh game starts with 3 lives.
        assertEquals(3, GameDriver.getInt("lives"));
    }

    /** Map menu (soft key) entry 126 back to the main menu. */
    private static void toMainMenu() throws Exception {
        GameDriver.press(GameDriver.SOFT1);
        GameDriver.cursorTo(126);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 3);
    }
}
