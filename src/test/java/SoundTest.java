/*
 * Drives one started game through the sound prompt, the main-menu sound toggle and the start of a
 * level. It checks soundEnabled, the playing sound index and the sound player slots. Each test
 * continues from where the previous one left the game. The first ends at state 6, the second goes
 * on to the main menu, and the third starts a new game from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game for both tests, so they run in name order: the prompt first, then the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
    }

    /** The prompt offers yes; RIGHT moves to no and FIRE applies it (sound was on before). */
    @Test
    public void a_promptAnswerNoTurnsSoundOff() throws Exception {
        GameDriver.toSoundPrompt();
        // Forcing sound on first makes the off result come from the answer, not from the prior
        // setting.
        GameScreen.soundEnabled = true;
        assertTrue((Boolean) GameDriver.get("yesSelected"));
        GameDriver.press(GameDriver.RIGHT);
        assertFalse((Boolean) GameDriver.get("yesSelected"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameDriver.state());
        assertFalse(GameScreen.soundEnabled);
    }

    /** Main-menu entry 85 flips sound on (music s0 starts) and off (it stops); stays in the menu. */
    @Test
    public void b_menuEntry85FlipsSound() throws Exception {
        // FIRE leaves the title, and the wait lets the game reach the main menu, state 0.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 12);
        GameDriver.cursorTo(85);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(0, GameDriver.get("currentSound"));
        // Slot 0 of soundPlayers holds the player for music s0 once sound is on.
        assertNotNull(((Object[]) GameDriver.get("soundPlayers"))[0]);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameScreen.soundEnabled);
        // currentSound -1 means nothing is playing.
        assertEquals(-1, GameDriver.get("currentSound"));
        assertEquals(0, GameDriver.state());
    }

    /** The AMR effects find no player in the emulator: the level loads them, they stay null. */
    @Test
    public void c_effectsLoadQuietlyAsSilence() throws Exception {
        GameDriver.newGame();
        GameDriver.playFromMap();
        assertEquals(2, GameDriver.state());
        // State 2 shows the level loaded even though the effect slot stays empty.
        assertNull(((Object[]) GameDriver.get("soundPlayers"))[3]);
    }
}
