/*
 * Stores settings and strings with the MIDP record store API. openStore must be called before the
 * record 1 byte methods, since it sets store and cache. Record 1 is read from cache, and other
 * record IDs go straight to store. The string methods keep text as UTF-16 bytes through
 * StringUtil. readRecord and writeRecord open and close a named store on each call, while
 * readRecordFrom and writeRecordTo work on a store the caller holds open.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Keeps setting bytes in the "ConByte" record store, cached in memory.
 */
public final class RmsManager {
    public static RecordStore store = null;
    private static byte[] cache;

    /**
     * Four bytes; their size is the length that openStore expects of record 1.
     */
    private static byte[] defaultData = new byte[]{40, 3, 3, 1};

    public static void closeStore(){
        try {
            // Errors, including a store never opened, are ignored.
            store.closeRecordStore();
        } catch (Exception e) { }
    }


    public static void openStore(){
        System.out.println("RMSManager: Start loading.");
        try {
            store = RecordStore.openRecordStore("ConByte",true);
            // In an empty store, addRecord creates record ID 1, which then holds the defaults.
            if (store.getNumRecords() == 0){
                cache = defaultData;
                store.addRecord(cache, 0, cache.length);

            }else{
                //load cache.
                byte[] data = store.getRecord(1);
                if (defaultData.length != data.length){ //delete old data.
                    cache = defaultData;
                    // The stored bytes are copied over the defaults up to the shorter length, so
                    // the size becomes four bytes. Example: a stored {7, 9} gives {7, 9, 3, 1},
                    // and bytes past the fourth are dropped.
                    System.arraycopy(data, 0, cache, 0, Math.min(data.length, cache.length));
                    // Writing with writeNow set saves the whole cache to record 1, so the store
                    // takes the new length.
                    writeByte(1,0,defaultData[0], true);
                    System.out.println("RMSManager: An old rms has been deleted.");
                }else{
                    cache = data;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("RMSManager: Load error.");
            // After any failure, record 1 reads still work from the defaults.
            cache = defaultData;
        }
    }

    /**
     * Read a byte.
     * @param index byte's index.
     * @return the value.
     */
    public static byte readByte(final int recordID,final int index,byte defaultData){
        // Record 1 never touches the store. An index past the cache end throws here, whereas other
        // records return defaultData.
        if (recordID == 1) {
            return cache[index];
        }
        try {
            return store.getRecord(recordID)[index];
        } catch (Exception e) {
            return defaultData;
        }
    }

    /**
     * Record 1 is always served from cache, so the 0 passed as the default is never returned.
     */
    public static byte readByte(int index){
        return readByte(1,index,(byte)0);
    }

    /**
     * Record 1 is updated in the cache at once; the store is written only when writeNow is true.
     */
    public static void writeByte(final int recordID,final int index,final byte value, final boolean writeNow){
        // Other record IDs are changed only in the store, and only when writeNow is true.
        if (recordID == 1){
            cache[index]=value;
        }
        if (writeNow) {
            try {
                // Missing records are added as one-byte records until recordID exists, because
                // setRecord needs an existing ID.
                if (store.getNumRecords()<recordID){
                    byte[] fill = new byte[1];
                    for (int i = store.getNumRecords(); i < recordID; i++) {
                        store.addRecord(fill, 0, fill.length);
                    }
                }
                // For record 1, the whole cache is written, so any earlier unsaved cache changes
                // are saved too.
                byte[] data = recordID != 1 ? store.getRecord(recordID) : cache;
                if (data.length < index + 1) { // bigger...
                    // Example: record 2 of one byte written at index 3 becomes four bytes, bytes 1
                    // and 2 zero.
                    byte[] newData = new byte[index + 1];
                    System.arraycopy(
                            data,
                            0,
                            newData,
                            0,
                            data.length);
                    newData[index] = value;
                    store.setRecord(recordID,
                            newData,
                            0,
                            newData.length);
                    System.out.println("RMS: SaveByte: Bigger " + data.length + " to " + newData.length);
                } else {
                    data[index] = value;
                    store.setRecord(recordID,
                            data,
                            0,
                            data.length);
                }
            } catch (Exception e) {
                // Store errors are printed, not thrown; for record 1 the cache keeps the new value
                // anyway.
                e.printStackTrace();
            }
        }
    }

    public static void writeByte(final int index,final byte value){
        writeByte(1,index,value, true);
    }

    /**
     * With writeNow false, changes stay in cache until a later write with writeNow true saves them
     * all.
     */
    public static void writeRecordByte(int index,byte value,boolean writeNow){
        writeByte(1,index,value, writeNow);
    }

    public static String readRecord(final String storeName,final int recordID,String defaultData){
        try {
            // Opened without create, so a missing store throws and the default is returned.
            RecordStore store = RecordStore.openRecordStore(storeName,false);
            try {
                defaultData = StringUtil.decodeUtf16(store.getRecord(recordID));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return defaultData;
    }


    public static boolean writeRecord(final String storeName, final int recordID,final String value){
        try {
            RecordStore store = RecordStore.openRecordStore(storeName,true);
            try {
                byte[] data = StringUtil.encodeUtf16(value);
                byte[] fill = new byte[1];
                // Ensures the record exists before it is overwritten.
                if (recordID > store.getNumRecords()){
                    for (int i = store.getNumRecords();i < recordID; i++) {
                        store.addRecord(fill, 0, fill.length);
                    }
                }
                store.setRecord(recordID, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure, such as a full or unopenable store, gives false.
            return false;
        }
        return true;
    }

    /**
     * Leaves the store open; closing it is the caller's task.
     */
    public static String readRecordFrom(final RecordStore store,final int recordID,String defaultData){
        try {
            defaultData = StringUtil.decodeUtf16(store.getRecord(recordID));
        } catch (Exception e) {
        }
        return defaultData;
    }

    public static boolean writeRecordTo(final RecordStore store, final int recordID,final String value){
        try {
            byte[] data = StringUtil.encodeUtf16(value);
            byte[] fill = new byte[1];
            if (recordID > store.getNumRecords()){
                for (int i = store.getNumRecords();i < recordID; i++) {
                    store.addRecord(fill, 0, fill.length);
                }
            }
            store.setRecord(recordID, data, 0, data.length);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
