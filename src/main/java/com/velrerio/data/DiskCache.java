/*
 * Lets callers read an entry only if it is at least as new as a given timestamp. get checks the
 * 8-byte timestamp header before reading the data, and getTimestamp reads just the header. put
 * writes the header and data together. Failures are logged or turned into null and -1, never
 * thrown.
 */
package com.velrerio.data;

import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A store of byte arrays on disk, keyed by long, each entry with a timestamp (a version). Each
 * entry is one file, named by the key in hex, holding the timestamp followed by the data, in the
 * directory "liveshare/cache/<cacheDirectoryName>" on external storage. Instances are created in
 * static initializers where no Context exists, so the directory comes from Environment. It is
 * looked up on every access, so the store follows the storage root if that changes.
 * Every access holds the instance lock; a put writes a temporary file and renames it over the
 * entry, so a reader never sees half an entry, even from another instance on the same directory.
 */
public class DiskCache {
    private static final String TAG = "DiskCache";
    /**
     * Only the last part of the path; the root is looked up on each access.
     */
    private final String mCacheDirectoryName;

    public DiskCache(String cacheDirectoryName) {
        mCacheDirectoryName = cacheDirectoryName;
    }

    private File getDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(), "liveshare" + File.separator + "cache"
                + File.separator + mCacheDirectoryName);
        // A failed mkdirs is only logged; later reads then miss and writes fail into the log.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.d(TAG, "Cannot create " + dir);
        }
        return dir;
    }

    private File getFile(long key) {
        // Key 255 maps to file "ff"; negative keys give 16 hex digits, so -1 maps to
        // "ffffffffffffffff".
        return new File(getDirectory(), Long.toHexString(key));
    }

    /**
     * Returns null when there is no entry or its timestamp is older than timestamp; a timestamp of
     * 0 accepts any entry.
     */
    public synchronized byte[] get(long key, long timestamp) {
        final File file = getFile(key);
        // A missing file is a plain miss, without logging.
        if (!file.exists()) {
            return null;
        }
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(file));
            // An entry stored with 200 is returned for a request with 100 or 0, but not for one
            // with 300.
            if (dis.readLong() < timestamp) {
                return null;
            }
            // The data is the file length minus the 8-byte header, so a 108-byte file yields 100
            // bytes. A file shorter than 8 bytes fails in readLong and returns null.
            final byte[] data = new byte[(int) file.length() - 8];
            dis.readFully(data);
            return data;
        } catch (IOException e) {
            Log.d(TAG, "Cannot read " + file + ": " + e.getMessage());
            return null;
        } finally {
            close(dis);
        }
    }

    /**
     * The timestamp stored with the entry, or -1 when there is none.
     */
    public synchronized long getTimestamp(long key) {
        final File file = getFile(key);
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(file));
            // Reads only the header. A missing file or one under 8 bytes throws an IOException and
            // gives -1.
            return dis.readLong();
        } catch (IOException e) {
            return -1;
        } finally {
            close(dis);
        }
    }

    /**
     * Stores or replaces the entry.
     */
    public synchronized void put(long key, byte[] data, long timestamp) {
        final File file = getFile(key);
        File temp = null;
        DataOutputStream dos = null;
        try {
            // The temporary file sits in the entry's directory, so the rename stays within one
            // file system.
            temp = File.createTempFile("put", null, file.getParentFile());
            dos = new DataOutputStream(new FileOutputStream(temp));
            dos.writeLong(timestamp);
            dos.write(data);
            // Closed before the rename so that every byte is in the file; set to null so the catch
            // does not close it twice.
            dos.close();
            dos = null;
            // A failed rename becomes an IOException, so it shares the cleanup below.
            if (!temp.renameTo(file)) {
                throw new IOException("rename failed");
            }
        } catch (IOException e) {
            Log.d(TAG, "Cannot write " + file + ": " + e.getMessage());
            close(dos);
            // On any failure the temporary file is removed and the old entry stays as it was.
            if (temp != null) {
                temp.delete();
            }
        }
    }

    public synchronized void delete(long key) {
        // Deleting a missing entry does nothing.
        getFile(key).delete();
    }

    public synchronized void deleteAll() {
        // Removes every file in the directory, including temporary files left by failed puts.
        final File[] files = getDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Entries are written through when put, so nothing is left to write here.
     */
    public synchronized void flush() {
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                // Close errors are ignored; by then the read has finished, or the write has
                // already failed.
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
