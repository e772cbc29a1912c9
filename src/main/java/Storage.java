import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The key bindings in the MIDlet's record store, one record that each save replaces.
 */
public final class Storage {
    private static final String KEYS = "keys";

    /**
     * Returns the stored bindings, or null if none are stored.
     */
    static byte[] loadKeys() {
        try {
            // Opening with create set means a first run gets an empty store and null, not an
            // error.
            RecordStore store = RecordStore.openRecordStore(KEYS, true);
            try {
                // Record IDs start at 1, and saveKeys only adds when the store is empty, so the
                // bindings are record 1.
                return (store.getNumRecords() > 0) ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // A store error reads the same as nothing stored.
            return null;
        }
    }

    static void saveKeys(byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(KEYS, true);
            try {
                if (store.getNumRecords() > 0) {
                    // Overwriting record 1 keeps the store at one record.
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // A failed save is only printed; the caller is not told.
            e.printStackTrace();
        }
    }
}
