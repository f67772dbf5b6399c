/*
 * Stores string settings in a DiskCache named prefGlobalsV2, keyed by CrcUtils.Crc64Long of the
 * setting name, with version 0. Each setting name can have one ObjectObserver that hears about
 * writes. All access goes through static synchronized methods that share the class lock.
 */
package com.velrerio.data;

import com.velrerio.security.CrcUtils;

import java.util.HashMap;
import java.util.Observable;

public class PersistentGlobals extends Observable {
    private static final DiskCache sPrefs;
    private static PersistentGlobals ref;
    /**
     * Maps a setting name to its single observer; adding another for the same name replaces the
     * first.
     */
    private static final HashMap<Object, Object> sObserverList = new HashMap<Object, Object>();
    static {
        sPrefs = new DiskCache("prefGlobalsV2");
    }

    private PersistentGlobals() {
    }

    public synchronized void flush() {
        sPrefs.flush();
    }

    public synchronized static PersistentGlobals getGlobals() {
        if (ref == null) {
            ref = new PersistentGlobals();
        }
        return ref;
    }

    public synchronized static String getPersistentGlobal(String key, String defaultValue) {
        final byte[] stringData = sPrefs.get(CrcUtils.Crc64Long(key), 0);
        // Bytes are turned back into text with the platform default charset, matching getBytes in
        // the setter.
        return stringData == null ? defaultValue : new String(stringData);
    }

    public synchronized static void setPersistentGlobal(String key, String value) {
        // A null value deletes the entry and notifies no observer.
        if (value == null) {
            // Remove the key from the cache.
            sPrefs.delete(CrcUtils.Crc64Long(key));
        } else {
            byte[] stringData = value.getBytes();
            if (stringData != null) {
                sPrefs.put(CrcUtils.Crc64Long(key), value.getBytes(), 0);
            }
            // The observer is called with the key, not the value, after the write, and runs while
            // the class lock is held.
            Object o = sObserverList.get(key);
            if (o != null) {
                if (o instanceof ObjectObserver) {
                    ObjectObserver po = (ObjectObserver)o;
                    po.update(key);
                } else {
                    sObserverList.remove(key);
                }
            }
        }
    }

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException(); // Can't clone this.
    }

    public synchronized static void addObserver(ObjectObserver o, String key) {
        sObserverList.put(key, o);
    }
    
    public synchronized static void removeObserver(ObjectObserver o, String key) {
        // Removes whatever observer is registered for key, whichever object o is.
        sObserverList.remove(key);
    }
}
