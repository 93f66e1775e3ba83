/*
 * One record of a MIDP record store, read or written as a stream of typed values. open(name, 1)
 * reads record 1 of the store; open(name, 6) starts an empty buffer that close() writes as record
 * 1, creating the store if needed. Reads and writes must follow the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecordStore {

    private String name;

    private DataInputStream in;

    private ByteArrayOutputStream buffer;

    private DataOutputStream out;

    /**
     * Mode 1 reads and mode 6 writes. In mode 1 the result is false when the store or its record
     * is missing.
     */
    public boolean open(String name, int mode) {
        this.name = name;
        if (mode == 6) {
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
            return true;
        }
        javax.microedition.rms.RecordStore store = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * In write mode this stores the buffer; a failure is only printed.
     */
    public void close() {
        if (out != null) {
            javax.microedition.rms.RecordStore store = null;
            try {
                byte[] data = buffer.toByteArray();
                store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        in = null;
        out = null;
        buffer = null;
    }

    /**
     * A store that does not exist is not an error.
     */
    public static void delete(String name) {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public void writeByte(int value) throws IOException {
        out.writeByte(value);
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public void writeShort(int value) throws IOException {
        out.writeShort(value);
    }

    public short readShort() throws IOException {
        return in.readShort();
    }

    public void writeInt(int value) throws IOException {
        out.writeInt(value);
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public long readLong() throws IOException {
        return in.readLong();
    }

    public void writeBoolean(boolean value) throws IOException {
        out.writeBoolean(value);
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    /**
     * Unlike writeUTF this takes null: a flag byte comes first.
     */
    public void writeString(String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    public String readString() throws IOException {
        if (in.readBoolean()) {
            return in.readUTF();
        }
        return null;
    }

    public void writeUTF(String value) throws IOException {
        out.writeUTF(value);
    }

    public String readUTF() throws IOException {
        return in.readUTF();
    }
}
