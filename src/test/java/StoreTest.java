/*
 * Tests that TileCanvas saves a large byte array as several records of a store named after its
 * number, reads them back joined and removes the store on null. It also checks that the sound
 * setting is defaulted and rewritten when its record is too short, is read only once per canvas
 * and carries over to a new one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 2: record stores and the sound and vibration settings. */
public class StoreTest {

    @BeforeClass
    public static void startHost() {
        Host.start(Host.App.class.getName());
    }

    @Test
    public void storeIsSplitIntoRecordsReadBackWholeAndDeleted() throws Exception {
        // 768 KiB plus 3 bytes; the marked first and last bytes show the joined read keeps the
        // start and end in order.
        byte[] data = new byte[(768 << 10) + 3];
        data[0] = 1;
        data[data.length - 1] = 2;
        assertTrue(TileCanvas.saveStore(7, data));
        RecordStore store = RecordStore.openRecordStore("7", false);
        // The data is written as two records.
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();
        assertArrayEquals(data, TileCanvas.loadStore(7));

        assertTrue(TileCanvas.saveStore(7, null));
        assertNull(TileCanvas.loadStore(7));
    }

    @Test
    public void settingsGetDefaultsAreSavedAndReadByANewCanvas() {
        // A one-byte record is too short to hold the settings, so loading falls back to defaults.
        TileCanvas.saveStore(-9, new byte[] { 0 });
        Host.Game game = new Host.Game();
        game.persistSettings(false);
        assertTrue(game.soundOn);
        // Defaults are written back at once as a three-byte record.
        assertEquals(3, TileCanvas.loadStore(-9).length);

        game.soundOn = false;
        game.persistSettings(true);
        game.soundOn = true;
        game.persistSettings(false);
        // This canvas has already loaded its settings, so the second load keeps the field as set.
        assertTrue("loaded once only", game.soundOn);
        Host.Game next = new Host.Game();
        next.persistSettings(false);
        assertFalse(next.soundOn);
    }
}
