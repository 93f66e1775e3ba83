package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Read-only pack of resources. The header holds the "RC"-style magic 0x5243, a version, and a
 * format byte whose bit 7 chooses little-endian and whose low nibble must be 1. After that come
 * two skipped words, the entry count, entryCount hash keys, then offset, size and extra words for
 * each entry. The stream stays open and is read forward, so entries are cheapest to read in offset
 * order.
 */
public final class ResourcePack
{
        
        private static boolean cacheEnabled = true;
        
        private static boolean resetSupported = true;
        
        private int entryCount;
    private int[] hashKeys;
    private int[] entryOffsets;
    private int[] entrySizes;
    private int[] entryExtras;
    private String path;
    private InputStream stream;
    private int streamPos;

    static {
        new Hashtable();
    }

    /**
     * Private constructor; use {@link #open(String)} to create instances.
     */
    private ResourcePack() {
    }

    /**
     * Opens a resource pack at the specified path.
     *
     * @param path resource path to the pack file
     * @return a new ResourcePack instance, or null if the path is too short,
     *         the resource is missing or validation fails
     * @throws IOException if an I/O error occurs
     */
    public static ResourcePack open(String path) throws IOException {
        // Validate path
        if (path == null || path.length() < 2) {
            return null;
        }

        // Open resource stream
        InputStream in = null;

        if ((in = path.getClass().getResourceAsStream(path)) == null) {
            return null;
        }

        try {
            // Read the two magic bytes
            int header1 = in.read();
            int byte1 = in.read();
            // OR of both reads is negative only if either one returned -1 at end of stream.
            if ((header1 | byte1) < 0) {
                throw new EOFException();
            }

            // Compute 16-bit header value (big-endian)
            int magic = ((header1 & 0xff) << 8) | (byte1 & 0xff);

            // Read version byte
            int version = readU8(in);

            // Read format byte and extract flags
            int format = readU8(in);

            // Extract bit fields
            int littleEndian = (format & 0x80) >> 7;
            int type = (format & 0xf);

            // Skip two unused header fields
            readU32(in, littleEndian);

            readU32(in, littleEndian);

            // Read number of entries
            int entryCount = readU32(in, littleEndian);

            // Validate header
            if (magic != 0x5243) {
                in.close();
                return null;
            }
            if (type != 1) {
                in.close();
                return null;
            }
            if (version != 1) {
                in.close();
                return null;
            }

            // Initialize arrays
            int[] hashKeys = new int[entryCount];
            int[] entryOffsets = new int[entryCount];
            int[] entrySizes = new int[entryCount];
            int[] entryExtras = new int[entryCount];

            // Read hash keys
            for (int i = 0; i < entryCount; i++) {
                hashKeys[i] = readU32(in, littleEndian);
            }

            // Read entry metadata
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = readU32(in, littleEndian);
                entrySizes[i] = readU32(in, littleEndian);
                entryExtras[i] = readU32(in, littleEndian);
            }

            // Create and populate instance
            ResourcePack instance = new ResourcePack();
            instance.entryCount = entryCount;
            instance.hashKeys = hashKeys;
            instance.entryOffsets = entryOffsets;
            instance.entrySizes = entrySizes;
            instance.entryExtras = entryExtras;
            instance.path = path;
            instance.stream = in;
            instance.streamPos = 0;

            return instance;
        } catch (Exception e) {
            in.close();
            throw e;
        }
    }
    /**
     * skip may move fewer bytes than asked; this goes on until n bytes are skipped or the stream
     * ends.
     */
    private static void skipFully(InputStream in, long n) throws IOException {
        long skipped;
        while (n > 0 && (skipped = in.skip(n)) > 0) {
            n -= skipped;
        }
    }

    /**
     * Closes this resource pack and releases associated data.
     */
    public final void close() {
        if (path == null) {
            return;
        }

        // Release data tables
        hashKeys = null;
        entryOffsets = null;
        entrySizes = null;
        entryExtras = null;
        path = null;
        streamPos = 0;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                throw rethrowUnchecked(e);
            }
        }
        stream = null;
    }

    /**
     * Reads the content of a resource entry.
     *
     * <p>Loads the resource identified by {@code resourceId} and returns its
     * contents as a byte array.</p>
     *
     * @param resourceId the resource identifier; case-insensitive
     * @return a byte array containing the resource contents, or {@code null} on failure
     * @throws IOException if an I/O error occurs while reading the resource
     */
    public final byte[] readEntry(String resourceId) throws IOException {
        return this.readEntryData(resourceId, cacheEnabled);
    }



    /**
     * Reads the binary content of a specified resource.
     *
     * <p>Depending on {@code useCache}, the entry is either read from this pack's
     * stream or loaded directly from a fresh resource stream.</p>
     *
     * @param resourcePath the resource path to locate
     * @param useCache if true, the entry is read from the pack; otherwise, a fresh stream is acquired
     * @return a byte array containing the resource contents, or {@code null} on failure
     * @throws IOException if an I/O error occurs while reading the resource
     */
    private byte[] readEntryData(String resourcePath, boolean useCache) throws IOException {
        if (useCache) {
            // Calculate hash value and locate entry
            String upperCaseName = resourcePath.toUpperCase();
            int hashValue = upperCaseName.hashCode();
            int entryIndex = -1;

            // Starting position for hash search
            int searchIndex = (hashValue & 0x7FFFFFFF) % entryCount;
            int startIndex = searchIndex;

            // Search for matching hash value
            while (true) {
                if (hashKeys[searchIndex] == hashValue) {
                    entryIndex = searchIndex;
                    break;
                }

                searchIndex = (searchIndex + 1) % entryCount;
                if (hashKeys[searchIndex] == hashValue) {
                    entryIndex = searchIndex;
                    break;
                }
                if (searchIndex == startIndex) {
                    break;
                }
            }

            if (entryIndex == -1) {
                return null;
            }

            // Calculate entry position and skip bytes to reach it
            int relativeSkip = entryOffsets[entryIndex] - streamPos;
            if (relativeSkip < 0) {
                try {
                    if (path != null && stream != null) {
                        if (resetSupported) {
                            try {
                                stream.reset();
                            } catch (IOException ex) {
                                resetSupported = false;
                                stream.close();
                                stream = path.getClass().getResourceAsStream(path);
                                if (stream == null) {
                                    throw new IOException();
                                }
                            }
                        } else {
                            if (stream != null) {
                                stream.close();
                                stream = null;
                            }
                            stream = path.getClass().getResourceAsStream(path);
                            if (stream == null) {
                                throw new IOException();
                            }
                        }

                        // The header is 16 bytes and each entry is 16 bytes (hash, offset, size,
                        // extra), so the data starts at 16 + 16 × entryCount. With 10 entries that
                        // is 176.
                        skipFully(stream, 16 + entryCount * 16);
                        streamPos = 0;
                    }
                    skipFully(stream, entryOffsets[entryIndex]);
                    streamPos = entryOffsets[entryIndex];
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            } else {
                streamPos += relativeSkip;
                skipFully(stream, relativeSkip);
            }

            // Read entry data
            byte[] buffer = new byte[entrySizes[entryIndex]];
            // Advances before the read, so streamPos tracks the expected position even when the
            // stream ends early and null is returned.
            streamPos += buffer.length;
            int got = 0;
            int n;
            while (got < buffer.length && (n = stream.read(buffer, got, buffer.length - got)) > 0) {
                got += n;
            }
            if (got != entrySizes[entryIndex]) {
                return null;
            }

            return buffer;
        } else {
            // Open a fresh stream for the resource
            InputStream freshStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            if (freshStream == null) {
                return null;
            }

            // Read all available bytes
            byte[] data = new byte[freshStream.available()];
            freshStream.read(data, 0, data.length);

            freshStream.close();
            return data;
        }
    }
    /**
 * Reads an unsigned 8-bit integer from the input stream.
 *
 * @param input the input stream to read from
 * @return the unsigned byte value (0–255)
 * @throws IOException if an I/O error occurs
 * @throws EOFException if the end of the stream is reached
 */
static int readU8(InputStream input) throws IOException {
    int value = input.read();
    if (value < 0) {
        throw new EOFException();
    }
    return value;
}

/**
 * Reads a 32-bit integer from the input stream.
 *
 * @param input the input stream to read from
 * @param littleEndian if non-zero, read the value as little-endian;
 *                     otherwise, read as big-endian
 * @return the 32-bit value as an integer
 * @throws IOException if an I/O error occurs
 * @throws EOFException if the end of the stream is reached
 */
static int readU32(InputStream input, int littleEndian) throws IOException {
    int b1 = input.read();
    int b2 = input.read();
    int b3 = input.read();
    int b4 = input.read();

    // Any byte of -1 makes the OR negative, so a truncated word fails rather than producing a
    // partial value.
    if ((b1 | b2 | b3 | b4) < 0) {
        throw new EOFException();
    }

    if (littleEndian == 0) {
        // Big-endian ordering: most significant byte first
        return ((b1 & 0xff) << 24) |
               ((b2 & 0xff) << 16) |
               ((b3 & 0xff) << 8) |
               (b4 & 0xff);
    } else {
        // Little-endian ordering: least significant byte first
        return (b1 & 0xff) |
               ((b2 & 0xff) << 8) |
               ((b3 & 0xff) << 16) |
               ((b4 & 0xff) << 24);
    }
}

/**
 * Rethrows a checked exception without declaring it.
 */
private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
}
}
