/*
 * Keeps one RMS record as a fixed byte buffer. load() copies record 1 into data and closes the
 * store at once. Saving takes two calls: open() opens the store and switches to save mode, the
 * caller fills data, then save() writes the whole buffer as record 1 and closes.
 */
import javax.microedition.rms.RecordStore;

// wrapper for a record store--loads and saves data from a buffer in a RMS record store
public final class SaveStore {
    private static final byte   NONE          = 0;
    private static final byte   LOAD          = 1;
    private static final byte   SAVE          = 2;
    byte[]      data;
    private byte       mode;
    int                cursor;
    int                bufferSize;
    private int        numRecords;
    private String         storeName;
    private RecordStore recordStore;

    public SaveStore(String name)
    {
        this.mode       = NONE;
        this.cursor     = 0;
        // Every save writes all 900 bytes, so the stored record is always this size.
        this.bufferSize = 900;
        this.recordStore = null;
        this.storeName  = name;
        this.data       = new byte[this.bufferSize];
    }

    public final int load()
    {
        this.mode   = LOAD;
        this.cursor = 0;
        try {
            this.recordStore = RecordStore.openRecordStore(this.storeName, true);
            this.numRecords = this.recordStore.getNumRecords();
            // An empty store leaves data as it was and load() returns 0.
            if (this.numRecords > 0) {
                this.recordStore.getRecord(1, this.data, 0);
            }
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            // A record too large for the buffer also ends up here, returning -1.
            return -1;
        }
        return this.numRecords;
    }

    public final int open()
    {
        this.mode   = SAVE;
        this.cursor = 0;
        try {
            this.recordStore = RecordStore.openRecordStore(this.storeName, true);
            this.numRecords = this.recordStore.getNumRecords();
        } catch (Exception e) {
            return -1;
        }
        return this.numRecords;
    }

    public final boolean save()
    {
        // Without a prior successful open(), nothing is written, yet true is still returned.
        if (this.mode == SAVE) {
            try {
                // No records yet means addRecord creates the first one; otherwise record 1 is
                // overwritten.
                if (this.numRecords == 0)
                    this.recordStore.addRecord(this.data, 0, this.data.length);
                else
                    this.recordStore.setRecord(1, this.data, 0, this.data.length);
                this.recordStore.closeRecordStore();
            } catch (Exception e) {
                // A failed write still closes the store that open() opened.
                try {
                    this.recordStore.closeRecordStore();
                } catch (Exception closeFailed) {
                }
                return false;
            }
        }
        this.mode = NONE;
        return true;
    }
}
