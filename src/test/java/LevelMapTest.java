/*
 * Walks the level map selection with direction keys. It checks that right moves one level, down
 * and up move three, and that the edge into the next world stays shut until every world-0 level
 * has its full count. Starting the selected level loads it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LevelMapTest {
    @Test
    void mapWalksTheLevelsAndSlidesToTheNextWorldOnlyOnceItsTargetIsMet() {
        Phone.start();
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(50, GameScreen.gameState);
        assertEquals(0, GameScreen.selectedLevel);

        // RIGHT steps 0, 1, 2 and DOWN adds 3, so the map lays levels out in rows of three.
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        assertEquals(2, GameScreen.selectedLevel);
        Phone.tap(Phone.DOWN);
        assertEquals(5, GameScreen.selectedLevel);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        assertEquals(2, GameScreen.selectedLevel);

        // world 0's target is not met: its far edge stays shut
        Phone.tap(Phone.RIGHT);
        Phone.frames(6);
        assertEquals(2, GameScreen.selectedLevel);

        // Setting levels 0 to 8 to their tileCosts meets world 0's target, and RIGHT from level 2
        // then lands on level 9 after the six-update slide.
        for (int i = 0; i < 9; i++) {
            GameBoard.collected[i] = (byte) GameBoard.tileCosts[i];
        }
        Phone.tap(Phone.RIGHT);
        Phone.frames(6);
        assertEquals(9, GameScreen.selectedLevel);

        // back over the edge to world 0
        Phone.tap(Phone.LEFT);
        Phone.frames(6);
        assertEquals(2, GameScreen.selectedLevel);

        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.gameState == 1, 5000);
        assertEquals(2, GameBoard.levelNumber);
    }
}
