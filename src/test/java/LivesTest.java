/*
 * Tests energy and lives in one level-0 game, test b going on from test a. killPlayer drops health
 * to one hit and walks the player into the first enemies; the tests then check where the player
 * restarts and with what lives and energy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0 of gen.py: checkpoint at tile 24, the first harmful enemies from tile 60 on. Energy is
 * set to one hit (20) and the player walks into them. Name order: the second test goes on from
 * the first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LivesTest {
    /**
     * Tile centres in map units: 24 * 64 + 32 = 1568 and 8 * 64 + 32 = 544.
     */
    private static final int CHECKPOINT_X = 24 * 64 + 32, START_X = 8 * 64 + 32;

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.newGame();
        GameDriver.playFromMap();
    }

    /** Losing the last energy costs a life (saved) and restarts at the checkpoint with full energy. */
    @Test
    public void a_noEnergyCostsALifeAndRestartsAtTheCheckpoint() throws Exception {
        GameDriver.teleport(22);
        // Passes the checkpoint from tile 22 first, so the death restarts there rather than at the
        // level start.
        GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.getInt("checkpointCount") == 1, 20);
        int lives = GameDriver.getInt("lives");
        killPlayer();
        GameDriver.waitFor(() -> GameDriver.at("posX", 0) == CHECKPOINT_X, 60);
        assertEquals(lives - 1, GameDriver.getInt("lives"));
        assertEquals(100, GameDriver.getInt("health"));
        assertEquals(2, GameDriver.state());
        assertEquals("lives saved", lives - 1, GameScreen.recordStore.getRecord(1)[3]);
    }

    /** With the last life lost the game waits for a key, then restarts the level from its start. */
    @Test
    public void b_lastLifeLostRestartsTheLevelOnAKey() throws Exception {
        GameDriver.frozen(() -> GameDriver.set("lives", 1));
        killPlayer();
        GameDriver.waitFor(() -> GameDriver.getInt("lives") == 0, 60);
        // Lets the death settle into state 23, which waits for a key.
        GameDriver.frames(24);
        assertEquals("waits for a key", 23, GameDriver.at("entityStates", 0));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(START_X, GameDriver.at("posX", 0));
        // The checkpoint is forgotten, so the restart is at the level start, not at tile 24.
        assertEquals(0, GameDriver.getInt("checkpointCount"));
        assertEquals(100, GameDriver.getInt("health"));
        assertTrue(GameDriver.getInt("lives") > 0);
    }

    /** With one hit of energy left, walks right from tile 58 until an enemy hurts the player. */
    private static void killPlayer() throws Exception {
        GameDriver.frozen(() -> GameDriver.set("health", 20));
        GameDriver.teleport(58);
        // Tile 58 is two tiles short of the enemies at tile 60; walking gets up to 60 frames to
        // take the hit.
        GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.getInt("health") == 0, 60);
    }
}
