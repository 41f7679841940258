/*
 * Fires each state's left and right soft commands through the canvas's commandAction and checks
 * where they lead. They walk the title, menu, map, how-to-play, play and options states, and the
 * last one is expected to bring the first match.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SoftCommandsTest {
    /**
     * Looks up the canvas command for the id and fires it with the canvas as source, then runs two
     * frames so the state change lands before the caller checks it.
     */
    private static void command(int id) {
        HostGame.gameCanvas.commandAction(HostGame.gameCanvas.commandFor(id), HostGame.gameCanvas);
        Phone.frames(2);
    }

    /**
     * The id is read at each call, so the command used is the one current for the present state.
     */
    private static void left() {
        command(GameScreen.leftCommandId);
    }

    private static void right() {
        command(GameScreen.rightCommandId);
    }

    @Test
    void eachStatesLeftAndRightCommandsPressKeySlotsFiveAndSix() {
        Phone.start();
        left();
        assertEquals(20, GameScreen.gameState, "title: any key");
        left();
        assertEquals(50, GameScreen.gameState, "menu: select");
        right();
        assertEquals(20, GameScreen.gameState, "map: back");
        // Two DOWN taps move the highlight from item 0 to item 2, which opens state 70.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        left();
        assertEquals(70, GameScreen.gameState, "menu: select");
        right();
        assertEquals(20, GameScreen.gameState, "how to play: back");

        // With the highlight back on item 0, FIRE opens state 50 and a second FIRE starts play;
        // play is only reached later, so the test waits up to five seconds for state 1.
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.gameState == 1, 5000);
        right();
        assertEquals(40, GameScreen.gameState, "play: options");
        left();
        assertEquals(1, GameScreen.gameState, "options: continue");
        Phone.frames(1);
        left();
        Phone.waitFor(() -> GameBoard.matchCount == 1, 5000);
    }
}
