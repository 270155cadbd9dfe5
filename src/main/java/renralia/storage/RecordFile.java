package renralia.storage;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * A named RecordStore holding string, byte and boolean records.
 */
public final class RecordFile
{
    private RecordStore store;
    private RecordEnumeration enumerator;
    /**
     * True means nothing is left to read. It starts true, so reading loops skip an unopened or
     * empty store.
     */
    public boolean atEnd = true;
    private String name;

    /**
     * Creates a handle for the record store with the given name.
     */
    public RecordFile(String name)
    {
        this.name = name;
    }

    /**
     * Returns the number of records available for reading.
     */
    public final int count()
    {
        // Returns 0 unless the store was opened for reading.
        if (enumerator != null)
        {
            return enumerator.numRecords();
        }

        return 0;
    }

    /**
     * Opens the store: mode 5 recreates it for writing, modes 4 and 6 open it for reading.
     */
    public final int open(int mode, boolean append)
    {
        // Mode 5 deletes the store first, so record ids restart at 1 and readers can fetch records
        // by write position. Deletion fails quietly while the store is open, so any earlier open
        // must be closed first. Modes 4 and 6 act alike, and append is ignored. Returns 0 on
        // success and 1 otherwise, including for a missing store.
        try
        {
            if (mode == 5)
            {
                this.delete();
                enumerator = null;
                atEnd = true;
                store = RecordStore.openRecordStore(name, true);
                return 0;
            }
            else if (mode == 4)
            {
                store = RecordStore.openRecordStore(name, false);
                enumerator = store.enumerateRecords(null, null, false);

                if (enumerator.hasNextElement())
                {
                    atEnd = false;
                }

                return 0;
            }
            else if (mode == 6)
            {
                store = RecordStore.openRecordStore(name, false);
                enumerator = store.enumerateRecords(null, null, false);

                if (enumerator.hasNextElement())
                {
                    atEnd = false;
                }

                return 0;
            }
            else
            {
                return 1;
            }
        }
        catch (Exception e)
        {
        }

        return 1;
    }

    /**
     * Appends a string record, two bytes per character.
     */
    public final int writeString(String data)
    {
        try
        {
            if (data == null)
            {
                data = "";
            }

            char c[] = data.toCharArray();
            // Two bytes per char, e.g. "3.2" takes 6 bytes. null is written as an empty record.
            byte[] b = new byte[c.length << 1];

            Messenger.charsToBytes(b, 0, c, 0, c.length);

            // Returns the new record id. 0 means failure, since ids start at 1.
            return store.addRecord(b, 0, b.length);
        }
        catch (Exception e)
        {
        }

        return 0;
    }

    /**
     * Appends a raw byte record.
     */
    public final int writeBytes(byte[] data)
    {
        try
        {
            // null gives a zero-length record, which getRecord() returns as null.
            return store.addRecord(data, 0, (data != null) ? data.length : 0);
        }
        catch (Exception e)
        {
        }

        return 0;
    }

    /**
     * Appends a single byte record.
     */
    public final int writeByte(byte data)
    {
        byte array[] = new byte[1];
        array[0] = data;

        try
        {
            return store.addRecord(array, 0, 1);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Appends a boolean record as a single byte.
     */
    public final int writeBoolean(boolean data)
    {
        try
        {
            // Stored as a raw byte, not the text that readBoolean() expects.
            byte[] array = new byte[1];

            if (data == true)
            {
                array[0] = 1;
            }
            else
            {
                array[0] = 0;
            }

            return store.addRecord(array, 0, array.length);
        }
        catch (Exception e)
        {
        }

        return 0;
    }

    /**
     * Reads the next string record; sets atEnd once no records are left.
     */
    public final String readNext()
    {
        try
        {
            if (enumerator.hasNextElement())
            {
                // Record order follows the enumeration, which RMS leaves undefined without a
                // comparator.
                int nextID = enumerator.nextRecordId();

                String data;
                byte[] all;

                if ((all = store.getRecord(nextID)) != null)
                {
                    // An odd trailing byte is dropped, e.g. 7 bytes give 3 chars. An empty record
                    // reads as "".
                    char chars[] = new char[all.length / 2];
                    Messenger.bytesToChars(chars, all, 0, chars.length);
                    data = new String(chars);
                }
                else
                {
                    data = new String("");
                }

                // atEnd is set after the last record, so while (!atEnd) loops end.
                if ( !enumerator.hasNextElement())
                {
                    atEnd = true;
                }

                return data;
            }
        }
        catch (Exception e)
        {
            return null;
        }

        atEnd = true;

        return null;
    }

    /**
     * Reads the string record with the given id.
     */
    public final String readString(int position)
    {
        try
        {
            String data;
            byte[] all;

            // position is the record id. Returns null when the record is missing or the store is
            // not open.
            if ((all = store.getRecord(position)) != null)
            {
                char chars[] = new char[all.length / 2];
                Messenger.bytesToChars(chars, all, 0, chars.length);
                data = new String(chars);
            }
            else
            {
                data = new String("");
            }

            return new String(data);
        }
        catch (Exception e)
        {
        }

        return null;
    }

    /**
     * Reads a boolean stored as a string record.
     */
    public final boolean readBoolean(int position)
    {
        String value;

        if ((value = readString(position)) != null)
        {
            // Only text starting with 't', e.g. "true", counts as true. A missing or empty record
            // (or a one-byte one, which reads as "") gives false.
            if (value.startsWith("t"))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the raw record with the given id.
     */
    public final byte[] readBytes(int position)
    {
        try
        {
            byte[] data;

            // An empty record yields null.
            if ((data = store.getRecord(position)) != null)
            {
                return data;
            }
        }
        catch (InvalidRecordIDException irie)
        {
            return null;
        }
        catch (Exception e)
        {
        }

        return null;
    }

    /**
     * Reads the first byte of the record with the given id, or -1.
     */
    public final byte readByte(int position)
    {
        try
        {
            byte[] data;

            // Returns -1 for a missing or empty record.
            if ((data = store.getRecord(position)) != null)
            {
                return data[0];
            }
        }
        catch (InvalidRecordIDException irie)
        {
            return -1;
        }
        catch (Exception e)
        {
        }

        return -1;
    }

    /**
     * Closes the record store.
     */
    public final void close()
    {
        try
        {
            // Needs a prior successful open; without a store, the NullPointerException is not
            // caught here.
            store.closeRecordStore();
        }
        catch (RecordStoreNotOpenException rsno)
        {
        }
        catch (RecordStoreException rse)
        {
        }
    }

    /**
     * Deletes the record store.
     */
    public final void delete()
    {
        try
        {
            if (enumerator != null)
            {
                enumerator.destroy();
                enumerator = null;
            }

            // A missing store is ignored.
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreNotFoundException rsnfe)
        {
        }
        catch (RecordStoreException rse)
        {
        }
    }
}
