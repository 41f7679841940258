import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

class MusicTest {
    /**
     * Reads the whole bundled resource /pakN.dat, to compare against the data that a player was
     * created from.
     */
    static byte[] pak(int number) throws Exception {
        try (InputStream in = MusicTest.class.getResourceAsStream("/pak" + number + ".dat")) {
            return in.readAllBytes();
        }
    }

    /**
     * Opens the demo from the menu, waits for its first piece, then leaves it with the soft key.
     */
    private static void runDemoToTheFirstPiece() {
        Phone.choose(1);
        Phone.waitFor(() -> GameBoard.matchCount >= 1, 10000);
        Phone.tap(Phone.SOFT_RIGHT);
    }

    @Test
    void eachTrackIsAskedForByItsPakAndWithSoundOffNothingPlays() throws Exception {
        Phone.start();
        // The first player is the title track, which loops forever (loop count -1) until FIRE
        // closes it.
        Manager.Track title = Manager.players.get(0);
        assertArrayEquals(pak(55), title.data);
        assertEquals(Player.STARTED, title.state);
        assertEquals(-1, title.loopCount);
        Phone.tap(Phone.FIRE);
        assertEquals(Player.CLOSED, title.state);

        runDemoToTheFirstPiece();
        // Taking a piece creates a new player from pak59 that plays once.
        Manager.Track piece = Manager.players.get(Manager.players.size() - 1);
        assertArrayEquals(pak(59), piece.data);
        assertEquals(1, piece.loopCount);

        // sound off: the same piece asks for nothing
        Phone.choose(5);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.SOFT_RIGHT);
        int asked = Manager.players.size();
        runDemoToTheFirstPiece();
        assertEquals(asked, Manager.players.size());
    }
}
