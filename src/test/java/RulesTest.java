/*
 * Checks GameScreen rules against a running game: key mapping, key polling in active and inactive
 * modes, text measuring and wrapping, and the save record round trip. The setup starts the game
 * once, brings it to the main menu and freezes its loop. After that, every test drives GameScreen
 * only through GameDriver calls and static fields. All tests share that one GameScreen and its
 * statics, so each sets the flags it relies on (active, saveData) before acting, and the inactive
 * test releases its keys at the end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules that need the running game (a GameScreen for keyToAction, the loaded font and texts, the
 * RMS store). The game is brought to the main menu, then its loop is frozen so that only the test
 * calls into GameScreen.
 */
public class RulesTest {
    @BeforeClass
    public static void startAndFreeze() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.freeze();
    }

    @Test
    public void keyToActionMapsSoftKeysGameActionsAndDigits() throws Exception {
        // The default device's codes that GameDriver uses.
        assertEquals(Canvas.UP, GameDriver.screen.getGameAction(GameDriver.UP));
        assertEquals(Canvas.DOWN, GameDriver.screen.getGameAction(GameDriver.DOWN));
        assertEquals(Canvas.LEFT, GameDriver.screen.getGameAction(GameDriver.LEFT));
        assertEquals(Canvas.RIGHT, GameDriver.screen.getGameAction(GameDriver.RIGHT));
        assertEquals(Canvas.FIRE, GameDriver.screen.getGameAction(GameDriver.FIRE));
        // Digits have no game action on this device, so they reach keyToAction's digit switch.
        int[][] codeToAction = {{-6, 17}, {-7, 18}, {-1, 0}, {-2, 1}, {-3, 2}, {-4, 3}, {-5, 4},
            {Canvas.KEY_NUM2, 0}, {Canvas.KEY_NUM8, 1}, {Canvas.KEY_NUM4, 2}, {Canvas.KEY_NUM6, 3},
            {Canvas.KEY_NUM5, 4}, {Canvas.KEY_NUM1, 5}, {Canvas.KEY_NUM3, 7}, {Canvas.KEY_NUM7, 11},
            {Canvas.KEY_NUM9, 13}, {Canvas.KEY_NUM0, 14}, {Canvas.KEY_STAR, 15}, {Canvas.KEY_POUND, 16},
            {'A', 20}};
        // Each pair is a key code and its expected action. 'A' has no mapping and yields 20, the
        // same value pollKeyPress reports when nothing is held.
        for (int[] pair : codeToAction) {
            // The message carries the code so a failing pair can be identified.
            assertEquals("key code " + pair[0], pair[1], GameDriver.call("keyToAction", pair[0]));
        }
    }

    /** While active, a held key is reported on every poll and its hold time counts the polls. */
    @Test
    public void activeHeldKeyRepeatsAndCountsHoldTime() throws Exception {
        // Set explicitly because the flag is a shared static and the tests may run in any order.
        GameScreen.active = true;
        GameDriver.screen.keyPressed(GameDriver.DOWN);
        // Each poll while DOWN stays held reports action 1 again and raises its hold time: polls
        // 1, 2, 3 give hold times 1, 2, 3.
        for (int poll = 1; poll <= 3; poll++) {
            GameDriver.call("pollKeyPress");
            assertEquals(1, GameScreen.pressedKey);
            assertEquals(poll, GameScreen.getHoldTime(1));
        }
        GameDriver.screen.keyReleased(GameDriver.DOWN);
        // Release clears the hold time at once, before any poll.
        assertEquals(0, GameScreen.getHoldTime(1));
        GameDriver.call("pollKeyPress");
        // With nothing held, the next poll reports 20.
        assertEquals(20, GameScreen.pressedKey);
    }

    /** While inactive (menus), each press is reported once, lowest action first, held or not. */
    @Test
    public void inactivePressesAreReportedOnceLowestFirst() throws Exception {
        GameScreen.active = false;
        GameDriver.screen.keyPressed(GameDriver.SOFT1);
        GameDriver.screen.keyPressed(GameDriver.RIGHT);
        GameDriver.screen.keyPressed(GameDriver.UP);
        // A press alone already sets hold time 1, before any poll.
        assertEquals(1, GameScreen.getHoldTime(17));
        byte[] reported = new byte[4];
        // Four polls for three keys give actions 0 (UP), 3 (RIGHT) and 17 (SOFT1) in ascending
        // order regardless of press order. The fourth gives 20 once all three have been reported,
        // though they are still held.
        for (int i = 0; i < reported.length; i++) {
            GameDriver.call("pollKeyPress");
            reported[i] = GameScreen.pressedKey;
        }
        assertArrayEquals(new byte[] {0, 3, 17, 20}, reported);
        // Reported keys have their hold time reset to 0 even though they are still held.
        assertEquals(0, GameScreen.getHoldTime(17));
        assertEquals(0, GameScreen.getHoldTime(0));
        // Release them so later tests start with no keys down on the shared GameScreen.
        for (int code : new int[] {GameDriver.SOFT1, GameDriver.RIGHT, GameDriver.UP}) {
            GameDriver.screen.keyReleased(code);
        }
    }

    /** Text 7 (the sound question) is as wide as its glyphs' advances (width - 1) plus 5 per space. */
    @Test
    public void measureLineAddsGlyphAdvancesAndSpaces() throws Exception {
        // The expected width is rebuilt from the font's part widths. Each byte of text 7 up to the
        // -2 terminator adds 5 if it is -1; a glyph adds the source width of its first part minus
        // 1.
        GameScreen.SpriteSet font = GameScreen.spriteSets[10];
        int expected = 0;
        boolean space = false;
        for (int i = 7; GameScreen.textData[i] != -2; i++) {
            byte glyph = GameScreen.textData[i];
            space |= glyph == -1;
            expected += glyph == -1 ? 5 : font.srcWidth[font.partStart[glyph]] - 1;
        }
        // Ensures the sample text exercises the space branch as well as the glyph branch.
        assertTrue(space);
        assertEquals(expected, GameScreen.measureLine(7));
    }

    /**
     * The help text (1075..1523) of the repo's textosa.tx wraps into 51 lines of 10 px at 136 px;
     * the help box (136x166 at 20,27) holds 16, so pages (lines skipped) 0..34 overflow it and 35 fits.
     */
    @Test
    public void helpTextWrapsAndFitsTheBoxFromItsLastPage() throws Exception {
        // With a box far taller than the text, layoutText returns 500 for the help text at width
        // 136.
        assertEquals(500, GameScreen.layoutText(0, 0, 136, 10000, 1075, 1523, 0, false));
        // The last argument is the number of lines skipped: skipping 34 of 51 leaves 17 lines, one
        // more than the box holds, while skipping 35 leaves 16, exactly filling it.
        assertFalse(GameScreen.fitsText(20, 27, 136, 166, 1075, 1523, 34));
        assertTrue(GameScreen.fitsText(20, 27, 136, 166, 1075, 1523, 35));
    }

    /**
     * storeSave writes the 22-byte record 1 (flag 1, stage, highest, lives, secret counter stored
     * one higher when not 0, best wave as a byte); loadSave reads it back (the counter as stored).
     */
    @Test
    public void saveRecordRoundTrip() throws Exception {
        // Distinct non-zero values make each field recognisable in the record. 200 lies outside
        // the signed byte range, so the read-back checks that bestWave comes back as 200 rather
        // than a negative byte.
        Object[] values = {3, 4, 5, 1, 200};
        String[] names = {"stageNumber", "highestUnlocked", "lives", "endingState", "bestWave"};
        for (int i = 0; i < names.length; i++) {
            GameDriver.set(names[i], values[i]);
        }
        GameDriver.call("storeSave");
        byte[] record = GameScreen.recordStore.getRecord(1);
        assertEquals(22, record.length);
        // Bytes 0..5 hold flag 1, stage 3, highest 4, lives 5, endingState 1 stored as 2, and
        // bestWave 200 cast to a byte.
        assertArrayEquals(new byte[] {1, 3, 4, 5, 2, (byte) 200}, Arrays.copyOf(record, 6));
        for (String name : names) {
            GameDriver.set(name, 0);
        }
        // Zeroing the fields and the buffer means the values checked next can only come back
        // through loadSave.
        GameScreen.saveData = new byte[22];
        GameDriver.call("loadSave");
        for (int i = 0; i < names.length; i++) {
            // endingState reads back as 2, the stored value, not the 1 that was set.
            assertEquals(names[i], i == 3 ? 2 : values[i], GameDriver.get(names[i]));
        }
    }

    /** A record whose flag byte is -1 (the new store) loads as zeros with 3 lives and best wave 1. */
    @Test
    public void emptyRecordLoadsDefaults() throws Exception {
        GameScreen.saveData = new byte[22];
        // Filling with 9 makes any byte that loadSave leaves unchanged stand out against the
        // expected zeros.
        Arrays.fill(GameScreen.saveData, (byte) 9);
        GameScreen.saveData[0] = -1;
        GameDriver.call("loadSave");
        byte[] expected = new byte[22];
        expected[3] = 3;
        expected[5] = 1;
        // Only byte 3 (lives 3) and byte 5 (best wave 1) are non-zero after defaults; the -1 flag
        // byte is zeroed too.
        assertArrayEquals(expected, GameScreen.saveData);
        assertEquals(0, GameDriver.get("stageNumber"));
        assertEquals(3, GameDriver.get("lives"));
        assertEquals(1, GameDriver.get("bestWave"));
    }
}
