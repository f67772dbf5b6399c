package com.velrerio.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.velrerio.AppHost;
import com.velrerio.HostRunner;
import com.velrerio.network.Schema;
import com.velrerio.network.XMLRequest;
import com.velrerio.stream.StreamHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the session, PersistentGlobals, the image caches and the web service's object cache rest on. */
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

    @Test
    public void aRequestWithNothingNewGivesTheCachedObjectsOfItsIds() {
        long id = StreamHost.newStream(AppHost.remoteUser("Ann", "Lee", AppHost.newEmail(), "secret1"), "Cached", false);
        String uri = "http://api.example/api/v1/GetEvents?eventids=" + id;
        XMLRequest request = new XMLRequest(RuntimeEnvironment.getApplication(), Schema.Event.class, "event");
        assertEquals(1, request.get(uri + ",", null, null, null).size());
        assertEquals(1, request.get(uri + ",&limit=0", null, null, null).size());
        assertEquals(1, new XMLRequest(RuntimeEnvironment.getApplication(), Schema.Event.class, "event")
                .get(uri + "&limit=0", null, null, null).size());
    }
}
