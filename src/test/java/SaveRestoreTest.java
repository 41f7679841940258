/*
 * Writes a hand-built 49-byte score record, reads it back through loadSave, then turns the sound
 * setting off with key taps so the game rewrites the record. A level count above its total reads
 * as zero, and one equal to its total is kept. The rewrite must leave one record with the same
 * length and header, changing only the reset count and the sound byte.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class SaveRestoreTest {
    private static final byte[] HEADER = "Syy Ver=02".getBytes();

    @Test
    void aReadResetsScoresAboveTheirTotalAndTheNextSaveKeepsTheRecordLayout() throws Exception {
        Phone.start();
        // Every byte not set below stays zero, so the final comparison also checks that the
        // rewrite leaves those zeros alone.
        byte[] record = new byte[49];
        System.arraycopy(HEADER, 0, record, 0, 10);
        record[10] = 5;     // level 0: 5 of 14
        record[11] = 20;    // level 1: above its total of 10
        record[12] = 22;    // level 2: exactly its total
        record[46] = 1;     // sound on
        record[48] = 3;     // sound level
        RecordStore store = RecordStore.openRecordStore("SYYScore", true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();

        GameScreen.loadSave();
        assertEquals(5, GameBoard.collected[0]);
        assertEquals(0, GameBoard.collected[1]);
        assertEquals(22, GameBoard.collected[2]);

        // any saved change writes the record back: here the sound setting, turned off
        Phone.tap(Phone.FIRE);
        // FIRE on the title opens the menu at item 0; two UP taps wrap the highlight to 6 and then
        // to 5, the sound item, which FIRE opens.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertEquals(110, GameScreen.gameState);
        // LEFT turns sound off, so leaving with the right soft key has a change to save.
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.SOFT_RIGHT);

        store = RecordStore.openRecordStore("SYYScore", false);
        assertEquals(1, store.getNumRecords());
        byte[] saved = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        assertEquals(49, saved.length);
        assertArrayEquals(HEADER, Arrays.copyOf(saved, 10));
        // The read reset level 1 to zero and sound is now off; apart from those two bytes the
        // saved record must match byte for byte.
        record[11] = 0;
        record[46] = 0;
        assertArrayEquals(record, saved);
    }
}
