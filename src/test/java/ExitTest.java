/*
 * Chooses exit from the title menu and checks that the host unloads the MIDlet and that every
 * music player created during the run ends closed, with no player left in GameScreen.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class ExitTest {
    @Test
    void exitTellsTheHostTheMidletIsDoneAndLeavesNoMusicPlaying() {
        Phone.start();
        assertSame(GameScreen.host, MIDletBridge.getCurrentMIDlet());
        assertEquals(Player.STARTED, Manager.players.get(0).state);
        // FIRE opens the menu, and UP from item 0 moves the highlight to the item that this last
        // FIRE selects. That press comes without Phone.frames, because the MIDlet is about to
        // leave.
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.UP);
        HostGame.gameCanvas.keyPressed(Phone.FIRE);
        // the host takes the MIDlet down and starts its launcher in its place
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameScreen.host, 5000);
        for (Manager.Track track : Manager.players) {
            assertEquals(Player.CLOSED, track.state);
        }
        assertNull(GameScreen.midiPlayer);
    }
}
