/*
 * Persists per-mode game data and the sound and hard-mode options in MIDP record stores: one store
 * for easy, one for hard, and one for options. Every public method opens its store through
 * openStore or openOptionsStore, which create and seed the store on first use, and closes it in a
 * finally block through closeStore, so no handle outlives a call. A RecordStoreException never
 * reaches callers: writers drop it and readers return a default. The two option savers flip their
 * in-memory value first and then store it.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Settings and saves in RMS. Each game store keeps one byte in record 1 and saved states from
 * record 2 on. The options store keeps sound (1/0) in record 1 and hard mode (1/2) in record 2.
 */
public final class InputHandler {

    /**
     * Overwrites record 1 of the hard store when mode is true and of the easy store otherwise.
     * openStore has already added that record on first use, so setRecord always has a target.
     */
    public static final void writeByte(byte value, boolean mode) {
        RecordStore recordStore = null;
        try {
            (recordStore = openStore(mode)).
                    setRecord(1, new byte[]{value}, 0, 1);
        } catch (RecordStoreException e) {
            // do nothing
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * Returns the first byte of record 1, or 1 when the store cannot be read. A freshly created
     * store holds 0 there.
     */
    public static final byte readByte(boolean hardMode) {
        RecordStore recordStore = null;
        try {
            return (recordStore = openStore(hardMode)).
                    getRecord(1)[0];
        } catch (RecordStoreException e) {
            return 1;
        } finally {
            closeStore(recordStore);
        }
    }

    public static final void saveSoundOption() {

        // The option is flipped in memory first, and the stored byte then mirrors the new value: 1
        // for on and 0 for off.
        SoundPlayer.toggleEnabled();
        RecordStore recordStore = null;
        try {
            (recordStore = openOptionsStore()).setRecord(1, new byte[]{
                (byte)(SoundPlayer.isEnabled() ? 1 : 0)
            }, 0, 1);
        } catch (RecordStoreException e) {
            // do nothing
        } finally {
            closeStore(recordStore);
        }
    }

    public static final boolean loadSoundOption() {
        RecordStore recordStore = null;
        try {
            // Any stored byte other than 1 reads as off. A store error reads as on.
            return (recordStore = openOptionsStore()).getRecord(1)[0] == 1;
        } catch (RecordStoreException e) {
            return true;
        } finally {
            closeStore(recordStore);
        }
    }

    public static final void saveHardModeOption() {
        // Flips the flag before storing it. Hard mode is written as 1 and easy as 2, the same
        // encoding openOptionsStore uses when it seeds record 2.
        FatMan.instance.hardMode = !(FatMan.instance.hardMode);
        RecordStore recordStore = null;
        try {
            (recordStore = openOptionsStore()).setRecord(2, new byte[]{ (byte)
                            (FatMan.instance.hardMode ? 1 : 2)
            }, 0, 1);
        } catch (RecordStoreException e) {
            // do nothing
        } finally {
            closeStore(recordStore);
        }
    }

    public static final boolean loadHardModeOption() {
        RecordStore recordStore = null;
        try {
            // Only a stored 1 means hard mode, so 2 or any other byte means easy. A store error
            // falls back to true.
            return (recordStore = openOptionsStore()).getRecord(2)[0] == 1;
        } catch (RecordStoreException e) {
            return true;
        } finally {
            closeStore(recordStore);
        }
    }

    public static final void saveScores(TaggedString[] scores, boolean hardMode) {
        RecordStore recordStore = null;
        try {
            // Score i goes to record i + 2, because record 1 holds the seed byte. Missing records
            // are appended. With 2 records and 3 scores, score 0 overwrites record 2 and scores 1
            // and 2 are added; in a store with no deleted records they get IDs 3 and 4. Stored
            // scores beyond scores.length are left as they are.
            int numRecords = (recordStore = openStore(hardMode)).getNumRecords();
            for(int i = 0; i < scores.length; i++) {

                byte[] data = scores[i].toBytes();

                if(i + 2 > numRecords) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(i + 2, data, 0, data.length);
                }
            }
        } catch (RecordStoreException e) {
            // do nothing
        } finally {
            closeStore(recordStore);
        }
    }

    public static final TaggedString[] loadScores(boolean hardMode) {

        RecordStore recordStore = null;
        TaggedString[] scores = null;
        try {
            int numRecords = (recordStore = openStore(hardMode)).getNumRecords();
            // One slot per record after the seed. A fresh store holding only the seed yields an
            // empty array.
            scores = new TaggedString[numRecords - 1];
            for(int i = 0; i <= numRecords - 2; i++) {

                scores[i] = new TaggedString();
                scores[i].fromBytes(recordStore.getRecord(i + 2));
            }
            return scores;
        } catch(RecordStoreException e) {
            // On a store error the caller gets an empty array rather than null.
            scores = new TaggedString[0];
            return scores;
        } finally {
            closeStore(recordStore);
        }
    }

    private static RecordStore openStore(boolean hardMode)
            throws RecordStoreException{
        RecordStore recordStore;
        String identifier = (hardMode) ? "FatMan.RecordStore.Hard" :
                "FatMan.RecordStore.Easy";
        try {
            recordStore = RecordStore.openRecordStore(identifier, false);
            return recordStore;
        } catch (RecordStoreNotFoundException e) {
            (recordStore = RecordStore.openRecordStore(identifier, true)).
                    addRecord(new byte[] {0}, 0, 1);
            return recordStore;
        }
    }

    private static RecordStore openOptionsStore()
            throws RecordStoreException{
        RecordStore recordStore;

        try {
            recordStore = RecordStore.openRecordStore("FatMan.RecordStore.Options", false);
            return recordStore;
        } catch (RecordStoreNotFoundException e) {
            (recordStore = RecordStore.openRecordStore("FatMan.RecordStore.Options", true)).
                    addRecord(new byte[]{(byte)(SoundPlayer.isEnabled() ? 1 : 0)}, 0, 1);
            recordStore.addRecord(new byte[]{(byte) (FatMan.instance.hardMode ? 1 : 2)}
                    , 0, 1);
            return recordStore;
        }
    }

    /**
     * Accepts null, which happens when opening failed before the assignment, and ignores close
     * errors.
     */
    private static void closeStore(RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // do nothing
        }
    }
}
