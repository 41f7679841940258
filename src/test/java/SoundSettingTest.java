/*
 * Reads the private soundOn flag by reflection and drives the sound screen with taps: LEFT and
 * RIGHT each toggle it, and the right soft key goes back. Leaving with a changed setting must
 * store 0 at byte 46 of the score record. Leaving unchanged must leave the store version as it
 * was. A later loadSave must restore the saved value over a flag forced on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class SoundSettingTest {
    @Test
    void leftRightToggleSoundAndBackSavesOnlyAChangeThatALaterReadRestores() throws Exception {
        // The flag is private and static, so it is read and set through this field with a null
        // instance.
        Field soundOn = GameScreen.class.getDeclaredField("soundOn");
        soundOn.setAccessible(true);
        Phone.start();
        Phone.tap(Phone.FIRE);
        Phone.choose(5);
        assertEquals(110, GameScreen.gameState);
        assertTrue(soundOn.getBoolean(null));
        Phone.tap(Phone.LEFT);
        assertFalse(soundOn.getBoolean(null));
        Phone.tap(Phone.RIGHT);
        assertTrue(soundOn.getBoolean(null));
        // A third toggle ends with sound off, unlike its starting value, so going back must save.
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(20, GameScreen.gameState);

        RecordStore store = RecordStore.openRecordStore("SYYScore", false);
        // A record store's version moves on every write, so comparing it later shows whether
        // anything was written.
        int version = store.getVersion();
        assertEquals(0, store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())[46]);

        // unchanged: back writes nothing
        Phone.choose(5);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(version, store.getVersion());

        // Forcing the flag on first shows that loadSave sets it from the stored 0 rather than
        // keeping the current value.
        soundOn.setBoolean(null, true);
        GameScreen.loadSave();
        assertFalse(soundOn.getBoolean(null));
    }
}
