/*
 * Unit-tests the board rules on a bare 8 by 8 board, with no MIDlet running: whether two cells
 * connect by height and ramp slope, whether evaluateBoard finds the player deadlocked, and how far
 * revealCell spreads a reveal. Each test writes cells through put, and all of them start from the
 * fresh arrays that emptyBoard installs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BoardRulesTest {
    @BeforeEach
    void emptyBoard() {
        // The board is static and shared by every test in the JVM, so each test gets new all-zero
        // arrays and level 0, and cells set by an earlier test cannot leak in.
        GameBoard.tiles = new byte[8][8];
        GameBoard.tileKinds = new byte[8][8];
        GameBoard.revealed = new byte[8][8];
        GameBoard.reachable = new byte[8][8];
        GameBoard.levelNumber = 0;
    }

    /**
     * Both arrays are indexed [x][y], column first, so put(2, 1, ...) sets column 2 of row 1.
     */
    static void put(int x, int y, int kind, int value) {
        GameBoard.tileKinds[x][y] = (byte) kind;
        GameBoard.tiles[x][y] = (byte) value;
    }

    @Test
    void canConnectJoinsCellsOfOneHeightAndRampsOnlyAlongTheirSlope() {
        assertTrue(GameBoard.canConnect(1, 1, 2, 1), "flat to flat");
        assertFalse(GameBoard.canConnect(1, 1, 1, 1), "same cell");
        assertFalse(GameBoard.canConnect(-1, 1, 0, 1), "off the board");
        // Kind 3 next to a flat cell is refused both ways, and turning (1,1) into kind 4 joins
        // them, so kinds 3 and 4 count as the same raised height here.
        put(2, 1, 3, 0);
        assertFalse(GameBoard.canConnect(1, 1, 2, 1), "flat to raised");
        assertFalse(GameBoard.canConnect(2, 1, 1, 1), "raised to flat");
        put(1, 1, 4, 0);
        assertTrue(GameBoard.canConnect(1, 1, 2, 1), "raised to raised");

        // Only the direction matters for these kinds: a link starting on (4,4) always fails, and
        // one from the flat (4,5) into it succeeds.
        for (int kind : new int[] { 5, 6, 11 }) {
            put(4, 4, kind, 0);
            assertFalse(GameBoard.canConnect(4, 4, 4, 5), "kind " + kind + " is never a source");
            assertTrue(GameBoard.canConnect(4, 5, 4, 4), "kind " + kind + " can be a target");
        }

        // ramp 7 rises upwards: it joins the raised cell above it, in both directions
        put(3, 5, 7, 0);
        // Raised cells sit both above the ramp at (3,5) and to its right at (4,5), so one ramp is
        // checked along its slope and across it.
        put(3, 4, 3, 0);
        put(4, 5, 3, 0);
        assertTrue(GameBoard.canConnect(3, 5, 3, 4));
        assertTrue(GameBoard.canConnect(3, 4, 3, 5));
        assertFalse(GameBoard.canConnect(3, 5, 4, 5), "not across its slope");
        assertFalse(GameBoard.canConnect(4, 5, 3, 5));
        assertTrue(GameBoard.canConnect(3, 5, 3, 6), "ramp to flat");
        // ramp 8 rises to the right
        put(5, 2, 8, 0);
        put(6, 2, 4, 0);
        assertTrue(GameBoard.canConnect(5, 2, 6, 2));
        assertTrue(GameBoard.canConnect(6, 2, 5, 2));
    }

    @Test
    void evaluateBoardFloodsTheWalkableCellsThenSearchesForAChainShot() {
        // Value 20 marks where loadLevel places the player, and 19 is the exit that the player
        // reaches on foot over the empty board.
        put(0, 0, 0, 20);
        put(7, 7, 0, 19);
        PlayerController.loadLevel();
        GameBoard.evaluateBoard();
        assertFalse(GameBoard.deadlocked, "exit reachable on foot");

        // Value 5 below the start and a kind-5 cell to its right wall the player in, and the flood
        // marks only the start cell with 2 in reachable.
        put(0, 1, 0, 5);
        put(1, 0, 5, 0);
        GameBoard.evaluateBoard();
        assertTrue(GameBoard.deadlocked, "walled in, nothing in range");
        assertEquals(2, GameBoard.reachable[0][0], "only the start was visited");

        // The piece at (2,0) lies past the kind-5 cell, which can never be the source of a link,
        // yet two cells is within level 0's range, so a chain shot still ends the deadlock.
        put(2, 0, 0, 1);
        GameBoard.evaluateBoard();
        assertFalse(GameBoard.deadlocked, "a piece two cells off over a cell no one can walk from");

        // open ground, no exit: only a piece somewhere on foot counts
        put(0, 1, 0, 0);
        put(1, 0, 0, 0);
        put(2, 0, 0, 0);
        put(7, 7, 0, 0);
        put(5, 5, 0, 5);
        GameBoard.evaluateBoard();
        assertTrue(GameBoard.deadlocked, "the only piece is of another kind");
        put(5, 5, 0, 1);
        GameBoard.evaluateBoard();
        assertFalse(GameBoard.deadlocked, "a takeable piece reached on foot");
    }

    @Test
    void revealCellCarriesThroughColumnsOfRaisedPieces() {
        // Column 2 is raised from row 2 to row 4. Revealing (2,3) marks rows 1 to 4: the reveal
        // runs along the whole column and one row above its top.
        put(2, 2, 3, 1);
        put(2, 3, 3, 1);
        put(2, 4, 4, 1);
        GameBoard.revealCell(2, 3, 0);
        for (int y = 0; y < 8; y++) {
            assertEquals(y >= 1 && y <= 4 ? 1 : 0, GameBoard.revealed[2][y], "row " + y);
        }

        GameBoard.hideAll();
        // A lone flat cell reveals only itself. A raised piece directly below it is marked as
        // well, but the cell above is not.
        GameBoard.revealCell(5, 5, 0);
        assertEquals(1, GameBoard.revealed[5][5]);
        assertEquals(0, GameBoard.revealed[5][6], "empty flat cell below");
        put(5, 6, 4, 2);
        GameBoard.revealCell(5, 5, 0);
        assertEquals(1, GameBoard.revealed[5][6], "raised piece below overlaps the cell");
        assertEquals(0, GameBoard.revealed[5][4]);
    }
}
