/*
 * Plays through level 0 in one game, tests in name order: loading and starting from the map,
 * walking, jumping and crouching, reaching the exit and the save it writes, then walking the map
 * and loading from the map menu. Positions are in map units of 64 a tile, with tile centres at
 * tile * 64 + 32.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game through level 0 (layout of tools/levelgen/gen.py: start at tile 8, exit at tile 124,
 * floor under row 12): loading, moving, the exit, then the map with level 1 unlocked. Name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.newGame();
    }

    /** FIRE on the map: state 10, then 9 whose steps advance one by one; only a key starts play. */
    @Test
    public void a_fireOnMapLoadsTheLevelAndAKeyStartsIt() throws Exception {
        // FIRE is held by hand so that catchState can poll for state 10, which may last only one
        // frame.
        GameDriver.screen.keyPressed(GameDriver.FIRE);
        GameDriver.catchState(10);
        GameDriver.screen.keyReleased(GameDriver.FIRE);
        int steps = GameDriver.getInt("loadingSteps");
        int last = -1;
        // Loading may take up to three frames a step before the test calls it stalled, and the
        // step count must never go down.
        for (int i = 0; GameDriver.getInt("loadingStep") < steps; i++) {
            assertTrue("loading stalled", i < 3 * steps);
            int step = GameDriver.getInt("loadingStep");
            assertTrue(step >= last);
            last = step;
            GameDriver.frames(1);
        }
        // Three idle frames show the game stays in state 9 until a key.
        GameDriver.frames(3);
        assertEquals("waits for a key", 9, GameDriver.state());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.state());
        assertEquals(8 * 64 + 32, GameDriver.at("posX", 0));
    }

    /** RIGHT walks 16 units a frame; UP jumps: the feet rise and land where they were. */
    @Test
    public void b_rightWalksAndUpJumpsAndLands() throws Exception {
        int x = GameDriver.at("posX", 0);
        int y = GameDriver.at("posY", 0);
        GameDriver.hold(GameDriver.RIGHT, 4);
        // 48 is three frames at 16 units, so one of the four held frames may be lost.
        assertTrue(GameDriver.at("posX", 0) >= x + 48);
        GameDriver.screen.keyPressed(GameDriver.UP);
        GameDriver.frames(2);
        GameDriver.screen.keyReleased(GameDriver.UP);
        int top = y;
        // entityStates[0] is 0 when standing; the loop keeps the smallest posY (the highest point,
        // as y grows downward) until the player is back in state 0, for at most 30 frames.
        for (int i = 0; i < 30 && GameDriver.at("entityStates", 0) != 0; i++) {
            top = Math.min(top, GameDriver.at("posY", 0));
            GameDriver.frames(1);
        }
        assertTrue("rose " + (y - top), y - top >= 128);
        assertEquals("landed", 0, GameDriver.at("entityStates", 0));
        assertEquals(y, GameDriver.at("posY", 0));
    }

    /** DOWN crouches (hitbox 1 tile high instead of 3); on release the player stands up again. */
    @Test
    public void c_downCrouchesAndStandsUpOnRelease() throws Exception {
        GameDriver.screen.keyPressed(GameDriver.DOWN);
        GameDriver.frames(4);
        // hitboxTop is measured up from the feet: -63 is one tile less one unit, -192 three whole
        // tiles.
        assertEquals(-63, GameDriver.at("hitboxTop", 0));
        GameDriver.screen.keyReleased(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.at("entityStates", 0) == 0, 20);
        assertEquals(-192, GameDriver.at("hitboxTop", 0));
    }

    /** Walking into the exit shows level complete (14); a key then returns to the map, saved. */
    @Test
    public void d_exitCompletesTheLevelAndSavesTheUnlock() throws Exception {
        // Tile 121 is three tiles short of the exit at 124: 192 units, 12 frames at 16 units a
        // frame, within the 30 allowed.
        GameDriver.teleport(121);
        GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.state() == 14, 30);
        assertEquals(1, GameDriver.getInt("highestUnlocked"));
        GameDriver.frames(17);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, GameDriver.state());
        // Save record 1 holds a flag in byte 0, the stage in byte 1 and the highest unlocked level
        // in byte 2.
        byte[] record = GameScreen.recordStore.getRecord(1);
        assertEquals("saved flag", 1, record[0]);
        assertEquals("saved stage", 1, record[1]);
        assertEquals("saved highest", 1, record[2]);
        // The map walks the player on to the new level by itself.
        GameDriver.waitFor(() -> GameDriver.getInt("mapMode") == 0, 60);
        assertEquals(1, GameDriver.getInt("currentLevel"));
    }

    /** LEFT walks back to node 0, RIGHT forward to 1 but not past the highest unlocked. */
    @Test
    public void e_directionKeysWalkBetweenUnlockedNodes() throws Exception {
        walk(GameDriver.LEFT, 0);
        walk(GameDriver.RIGHT, 1);
        // A further RIGHT from node 1 must start no walk, as level 1 is the highest unlocked.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameDriver.getInt("mapMode"));
        assertEquals(1, GameDriver.getInt("currentLevel"));
    }

    /** Map menu entry 139 loads the level at the player's node. */
    @Test
    public void f_mapMenuPlayLoadsTheCurrentNode() throws Exception {
        // stageNumber is first set to a wrong value, so the check below shows that loading from
        // the map menu takes it from the node.
        GameDriver.frozen(() -> GameDriver.set("stageNumber", 5));
        GameDriver.press(GameDriver.SOFT1);
        GameDriver.cursorTo(139);
        GameDriver.screen.keyPressed(GameDriver.FIRE);
        GameDriver.catchState(10);
        GameDriver.screen.keyReleased(GameDriver.FIRE);
        assertEquals(1, GameDriver.getInt("stageNumber"));
        GameDriver.waitForState(9, 2);
    }

    private static void walk(int key, int level) throws Exception {
        GameDriver.press(key);
        assertEquals(level, GameDriver.getInt("currentLevel"));
        // A non-zero mapMode right after the key shows that a walk started.
        assertTrue("walking", GameDriver.getInt("mapMode") != 0);
        GameDriver.waitFor(() -> GameDriver.getInt("mapMode") == 0, 60);
        assertEquals(level, GameDriver.getInt("currentLevel"));
    }
}
