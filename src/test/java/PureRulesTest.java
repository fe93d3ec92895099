/*
 * Tests GameScreen's pure helpers without starting the emulator. GameDriver.call runs with
 * GameDriver.screen still null, so only static methods can be reached that way, and the static
 * readers are called directly on hand-built byte streams.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

/** Rules that need no emulator: GameScreen's static code only (no MIDlet is started here). */
public class PureRulesTest {
    /** Indices into directGraphicsTransforms {0, 90, 24576, 24666, 8192, 16474, 16384, 8282}. */
    @Test
    public void findTransformIndexFoldsAnglesAbove90IntoBothFlips() throws Exception {
        assertEquals(1, GameDriver.call("findTransformIndex", 90));
        assertEquals(2, GameDriver.call("findTransformIndex", 180));
        assertEquals(3, GameDriver.call("findTransformIndex", 270));
        // 8192 + 90 is element 7 of the table above; 45 below matches no entry and falls back to
        // index 0.
        assertEquals(7, GameDriver.call("findTransformIndex", 8192 + 90));
        assertEquals(0, GameDriver.call("findTransformIndex", 45));
    }

    @Test
    public void combineTransformsAddsAnglesAndFlips() throws Exception {
        // Indices combine like the transforms they name, and index 0 leaves the other one
        // unchanged.
        assertEquals("rot90 + rot90 = rot180", 2, GameDriver.call("combineTransforms", 1, 1));
        assertEquals("rot270 + rot90 = none", 0, GameDriver.call("combineTransforms", 3, 1));
        assertEquals("flipH + flipH = none", 0, GameDriver.call("combineTransforms", 4, 4));
        assertEquals("rot90 + flipH", 7, GameDriver.call("combineTransforms", 1, 4));
        assertEquals("index 0 keeps the first", 5, GameDriver.call("combineTransforms", 5, 0));
    }

    /** Truncated data keeps what was read and leaves zeros; a negative count (byte >= 128) gives null. */
    @Test
    public void readShortsOnTruncatedInput() {
        // Count 3 over bytes 1, 2, 3: the first short reads 0x0102, the second finds only one byte
        // and fails, and the rest stay 0.
        assertArrayEquals(new short[] {0x0102, 0, 0}, GameScreen.readShorts(3, data(1, 2, 3)));
        // (byte) 0x80 is -128, a negative count.
        assertNull(GameScreen.readShorts((byte) 0x80, data(1, 2)));
    }

    /** Big-endian over 4 bytes from startPos; 0 unless all 4 bytes lie inside the array. */
    @Test
    public void readIntIsBigEndianAndZeroOnShortInput() {
        byte[] bytes = {9, (byte) 0x80, 0, 1, (byte) 0xFF};
        // From index 1 the bytes 0x80, 0x00, 0x01, 0xFF give 0x800001FF; from index 2 only three
        // bytes remain and -1 lies before the start, so both give 0.
        assertEquals(0x800001FF, GameScreen.readInt(bytes, 1));
        assertEquals(0, GameScreen.readInt(bytes, 2));
        assertEquals(0, GameScreen.readInt(bytes, -1));
    }

    /** A level with no polygons (count byte 0) leaves the per-frame visibility checks nothing to do. */
    @Test
    public void levelWithNoPolygonsPassesTheVisibilityChecks() throws Exception {
        // Count byte 0 loads no polygons; each check then runs over the empty set, and findPolygon
        // finds none and returns -1.
        GameDriver.call("loadPolygons", data(0));
        GameDriver.call("releasePolygonVisibility", 0, 0);
        GameDriver.call("resetPolygonVisibility");
        assertEquals(-1, GameDriver.call("findPolygon", 0, 0));
    }

    private static DataInputStream data(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return new DataInputStream(new ByteArrayInputStream(b));
    }
}
