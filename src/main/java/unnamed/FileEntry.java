/*
 * Reads a binary list of positioned entries: a one-byte count, then for each entry three one-byte
 * fields and a string whose value, prefixed with Config.basePath, becomes path. load opens a
 * classpath resource, passes it to readEntries, closes it and turns a null result into an empty
 * array.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class FileEntry implements ApiHandler {
    int posX;
    int posY;
    public String path;

    private FileEntry(int type, int posX, int posY, String path) {
        this.posX = posX;
        this.posY = posY;
        this.path = path;
    }

    public static FileEntry[] readEntries(InputStream stream) {
        if (stream == null) {
            return null;
        }
        try {
            int count;
            // The single count byte sizes the array, so a list holds 0 to 255 entries; each entry
            // then takes three unsigned bytes and one string from the stream, in that order.
            FileEntry[] entries = new FileEntry[count = GameUtil.readUnsigned(stream, 1)];
            for (int i = 0; i < count; i++) {
                int type = GameUtil.readUnsigned(stream, 1);
                int posX = GameUtil.readUnsigned(stream, 1);
                int posY = GameUtil.readUnsigned(stream, 1);
                String name = GameUtil.readString(stream, 0);
                String fullPath = new StringBuffer().append(Config.basePath).append(name).toString();
                entries[i] = new FileEntry(type, posX, posY, fullPath);
            }
            return entries;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the event file at path (a classpath resource); a missing or unreadable file gives an
     * empty array, never null.
     */
    public static FileEntry[] load(String path) {
        InputStream in = FileEntry.class.getResourceAsStream(path);
        FileEntry[] entries = readEntries(in);
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return entries == null ? new FileEntry[0] : entries;
    }

    public final void onResult(ApiCall listener, String command) {
    }
}
