/*
 * Tests the player's rules on a bare board: which tile values its kind may enter, and how
 * tracePath moves a chain shot over pieces, exits, blockers and ramps. The steps it counts come
 * from a private field read by reflection.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PlayerRulesTest {
    private static final int UP = 0, RIGHT = 1, DOWN = 2;

    @BeforeEach
    void emptyBoard() {
        // Reuses BoardRulesTest's reset, so both classes start from the same empty static board.
        new BoardRulesTest().emptyBoard();
    }

    /** Places a kind-0 player and reads it in as a level start does; level 0 fires 2 cells. */
    private static void playerAt(int x, int y) {
        BoardRulesTest.put(x, y, 0, 20);
        PlayerController.loadLevel();
    }

    /**
     * tracePath runs from (x, y) toward the facing, and the steps it took are read from the
     * private pathSteps.
     */
    private static void assertTrace(boolean found, int steps, int x, int y, int facing) throws Exception {
        Field pathSteps = PlayerController.class.getDeclaredField("pathSteps");
        pathSteps.setAccessible(true);
        PlayerController.tracePath(x, y, facing);
        assertEquals(found, PlayerController.pathFound);
        assertEquals(steps, pathSteps.getInt(null));
    }

    @Test
    void canEnterTakesOwnKindAnyKindPiecesAndAnythingWhenTheKindIsAny() {
        playerAt(0, 0);
        assertFalse(PlayerController.canEnter(0), "empty");
        assertFalse(PlayerController.canEnter(19), "exit");
        for (int v = 1; v <= 4; v++) {
            assertTrue(PlayerController.canEnter(v), "own kind " + v);
        }
        assertFalse(PlayerController.canEnter(5));
        assertFalse(PlayerController.canEnter(16));
        assertTrue(PlayerController.canEnter(17), "any-kind piece");
        PlayerController.tileKind = 4;
        assertTrue(PlayerController.canEnter(16));
    }

    @Test
    void tracePathHitsMissesIsBlockedAndClimbsRamps() throws Exception {
        // An exit between the player and the piece does not stop the shot: 2 steps reach the
        // piece. Moved to 3 cells off, the piece is missed, and the shot stops at the 2-step
        // range.
        playerAt(0, 0);
        BoardRulesTest.put(2, 0, 0, 3);
        BoardRulesTest.put(1, 0, 0, 19);
        assertTrace(true, 2, 0, 0, RIGHT);
        BoardRulesTest.put(2, 0, 0, 0);
        BoardRulesTest.put(3, 0, 0, 3);
        assertTrace(false, 2, 0, 0, RIGHT);
        // Facing up from row 0 takes 0 steps. A value-5 piece two cells down is hit after 1 step
        // and refused, and a raised cell right next to the player blocks before any step.
        assertTrace(false, 0, 0, 0, UP);
        BoardRulesTest.put(0, 2, 0, 5);
        assertTrace(false, 1, 0, 0, DOWN);
        BoardRulesTest.put(0, 1, 3, 0);
        assertTrace(false, 0, 0, 0, DOWN);

        // up a ramp to a raised piece; without the ramp the raised cell blocks
        playerAt(3, 6);
        BoardRulesTest.put(3, 5, 7, 0);
        BoardRulesTest.put(3, 4, 3, 1);
        assertTrace(true, 2, 3, 6, UP);
        BoardRulesTest.put(3, 5, 0, 0);
        assertTrace(false, 1, 3, 6, UP);
        // the ramp entered against its slope
        BoardRulesTest.put(3, 5, 9, 0);
        assertTrace(false, 0, 3, 6, UP);
    }
}
