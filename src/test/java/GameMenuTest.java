/*
 * Runs one game through the in-game menu in method order, each test starting where the last one
 * stopped: pausing with hideNotify and showNotify, then the continue, sound, restart, back-to-map
 * and main-menu entries. openMenu presses the first soft key only when the game is in play, so a
 * test may begin either in play or in the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (soft key in play, state 8) and pausing; one game in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    /**
     * Level 0's start at tile 8: 8 * 64 + 32 = 544.
     */
    private static final int START_X = 8 * 64 + 32;

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.newGame();
        GameDriver.playFromMap();
    }

    /** hideNotify in play pauses into the menu (state 1 over 8); showNotify resumes the menu. */
    @Test
    public void a_hideNotifyPausesIntoTheMenuAndShowNotifyResumes() throws Exception {
        // Called frozen so the pause falls between frames rather than in the middle of an update.
        GameDriver.frozen(GameDriver.screen::hideNotify);
        assertEquals(1, GameDriver.state());
        assertEquals(8, GameDriver.getInt("pausedState"));
        int x = GameDriver.at("posX", 0);
        GameDriver.hold(GameDriver.RIGHT, 3);
        assertEquals("paused", 1, GameDriver.state());
        assertEquals(x, GameDriver.at("posX", 0));
        GameDriver.frozen(GameDriver.screen::showNotify);
        // One frame for the loop to act on showNotify before the state is read.
        GameDriver.frames(1);
        assertEquals(8, GameDriver.state());
        // Resuming leaves the cursor on continue (94).
        assertEquals(94, GameDriver.at("currentMenu", GameDriver.getInt("cursorIndex")));
    }

    /** 94 goes back to play, where keys act again. */
    @Test
    public void b_continueReturnsToPlay() throws Exception {
        GameDriver.cursorTo(94);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.state());
        int x = GameDriver.at("posX", 0);
        GameDriver.hold(GameDriver.RIGHT, 3);
        assertTrue(GameDriver.at("posX", 0) > x);
    }

    /** 85 flips the sound and stays in the menu. */
    @Test
    public void c_soundEntryFlipsSound() throws Exception {
        openMenu(85);
        boolean sound = GameScreen.soundEnabled;
        GameDriver.press(GameDriver.FIRE);
        assertEquals(!sound, GameScreen.soundEnabled);
        assertEquals(8, GameDriver.state());
    }

    /** 101 restarts the level: the player is back at the start, playing. */
    @Test
    public void d_restartPutsThePlayerBackAtTheStart() throws Exception {
        GameDriver.cursorTo(94);
        GameDriver.press(GameDriver.FIRE);
        // Walks right first so the restart has a move to undo.
        GameDriver.hold(GameDriver.RIGHT, 3);
        assertTrue(GameDriver.at("posX", 0) > START_X);
        openMenu(101);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.state());
        assertEquals(START_X, GameDriver.at("posX", 0));
    }

    /** 115 leaves the level for the map. */
    @Test
    public void e_backToMapShowsTheMap() throws Exception {
        openMenu(115);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, GameDriver.state());
    }

    /** 126 leaves the level for the main menu. */
    @Test
    public void f_mainMenuEntryShowsTheMainMenu() throws Exception {
        // Test e left the game on the map, so a level is loaded again before the in-game menu can
        // open.
        GameDriver.playFromMap();
        openMenu(126);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.state());
    }

    private static void openMenu(int entry) throws Exception {
        if (GameDriver.state() == 2) {
            GameDriver.press(GameDriver.SOFT1);
        }
        assertEquals(8, GameDriver.state());
        GameDriver.cursorTo(entry);
    }
}
