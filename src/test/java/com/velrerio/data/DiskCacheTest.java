package com.velrerio.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.velrerio.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The rules the session, PersistentGlobals and the image caches rest on. */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class DiskCacheTest {
    @Test
    public void entriesOutliveTheInstanceThatWroteThem() {
        String name = "test" + System.nanoTime();
        new DiskCache(name).put(42L, new byte[] { 1, 2, 3 }, 1000L);
        DiskCache later = new DiskCache(name);
        assertArrayEquals(new byte[] { 1, 2, 3 }, later.get(42L, 0));
        assertEquals(1000L, later.getTimestamp(42L));
        later.put(42L, new byte[] { 9 }, 2000L);
        assertArrayEquals(new byte[] { 9 }, new DiskCache(name).get(42L, 0));
    }

    @Test
    public void anEntryOlderThanTheAskedTimestampIsNotReturned() {
        DiskCache cache = new DiskCache("test" + System.nanoTime());
        cache.put(7L, new byte[] { 5 }, 1000L);
        assertArrayEquals(new byte[] { 5 }, cache.get(7L, 1000L));
        assertNull(cache.get(7L, 1001L));
        assertNull(cache.get(8L, 0));
        assertEquals(-1L, cache.getTimestamp(8L));
        cache.delete(7L);
        assertNull(cache.get(7L, 0));
    }
}
