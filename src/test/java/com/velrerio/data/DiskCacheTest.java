/*
 * Pins down storage behaviour that other parts of the app depend on, without driving any screen.
 * DiskCache entries are keyed by a long id with a timestamp and must outlive the instance over the
 * same name. XMLRequest must fall back to cached objects when nothing new arrives.
 * ReflectiveDiskCache must round-trip an object through its string form, and ReflectiveDataParser
 * must nest children of the parent's own class. ImageCache must keep full-size network images in a
 * companion DiskCache. Cache names carry System.nanoTime, so no test reads another's data.
 */
package com.velrerio.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.velrerio.AppHost;
import com.velrerio.HostRunner;
import com.velrerio.network.Schema;
import com.velrerio.network.XMLRequest;
import com.velrerio.security.CrcUtils;
import com.velrerio.stream.StreamHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the session, PersistentGlobals, the object and image caches, the web service's object cache and the XML parser rest on. */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class DiskCacheTest {
    @Test
    public void entriesOutliveTheInstanceThatWroteThem() {
        String name = "test" + System.nanoTime();
        // Written through a throwaway instance, so the reads below can only succeed if the data
        // went to storage shared by name.
        new DiskCache(name).put(42L, new byte[] { 1, 2, 3 }, 1000L);
        DiskCache later = new DiskCache(name);
        // A minimum timestamp of 0 accepts any stored entry.
        assertArrayEquals(new byte[] { 1, 2, 3 }, later.get(42L, 0));
        assertEquals(1000L, later.getTimestamp(42L));
        later.put(42L, new byte[] { 9 }, 2000L);
        assertArrayEquals(new byte[] { 9 }, new DiskCache(name).get(42L, 0));
    }

    @Test
    public void anEntryOlderThanTheAskedTimestampIsNotReturned() {
        DiskCache cache = new DiskCache("test" + System.nanoTime());
        cache.put(7L, new byte[] { 5 }, 1000L);
        // The timestamp argument is a lower bound: an entry stored at 1000 is returned for 1000
        // and refused for 1001.
        assertArrayEquals(new byte[] { 5 }, cache.get(7L, 1000L));
        assertNull(cache.get(7L, 1001L));
        assertNull(cache.get(8L, 0));
        // An id that was never stored reports -1 as its timestamp.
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
        // With limit=0 no new objects are asked for, so the single event has to come from what the
        // first request cached.
        assertEquals(1, request.get(uri + ",&limit=0", null, null, null).size());
        // A fresh XMLRequest gets the same result, so the cache outlasts the instance that filled
        // it.
        assertEquals(1, new XMLRequest(RuntimeEnvironment.getApplication(), Schema.Event.class, "event")
                .get(uri + "&limit=0", null, null, null).size());
    }

    /** A class the caches keep: a constant, a boxed number and bytes beside a plain int. */
    public static class Kept {
        /**
         * A static constant sits beside the instance fields; only the instance fields are set and
         * checked.
         */
        public static final int KIND = 1;
        public int count;
        public Integer boxed;
        public byte[] bytes;
    }

    @Test
    public void objectsComeBackWholeFromTheirString() {
        Kept kept = new Kept();
        kept.count = 200;
        kept.boxed = 7;
        // The negative byte makes the encoding keep signed values.
        kept.bytes = new byte[] { 1, -2, 3 };
        Kept back = (Kept) ReflectiveDiskCache.getObject(Kept.class, ReflectiveDiskCache.encodeToString(Kept.class, kept));
        assertEquals(200, back.count);
        assertEquals(Integer.valueOf(7), back.boxed);
        assertArrayEquals(new byte[] { 1, -2, 3 }, back.bytes);
    }

    /** An XML item with items of its own class inside. */
    public static class Node {
        public String name;
        public Node[] children;
    }

    @Test
    public void childrenOfTheParentsOwnClassGoToTheParent() {
        // Elements of the same class under children gather into the parent's array in document
        // order; the nested ones have no children, so their arrays stay null.
        Node top = (Node) new ReflectiveDataParser(Node.class, "node").parse("<list><node><name>top</name>"
                + "<children><name>a</name></children><children><name>b</name></children></node></list>").get(0);
        assertEquals("top", top.name);
        assertEquals(2, top.children.length);
        assertEquals("a", top.children[0].name);
        assertEquals("b", top.children[1].name);
        assertNull(top.children[0].children);
    }

    @Test
    public void networkImagesAskedAtFullSizeAreKept() {
        long bob = AppHost.remoteUser("Bob", "Ray", AppHost.newEmail(), "secret2");
        long stream = StreamHost.newStream(bob, "Cache " + System.nanoTime(), false);
        String name = "test" + System.nanoTime();
        ImageCache cache = new ImageCache(name, true);
        for (int i = 0; i < 2; i++) {
            // Each round uploads a new photo, so both fetches go to the network instead of hitting
            // memory.
            String url = "http://images.example/media/" + StreamHost.upload(bob, stream) + "_960.jpg";
            assertNotNull(cache.createFromUri(url, false));
            // The kept copy lives in a DiskCache named after the image cache plus a _0x0 suffix,
            // keyed by the CRC-64 of the URL; the URL doubles as the failure message.
            assertNotNull(url, new DiskCache(name + "_0x0").get(CrcUtils.Crc64Long(url), 0));
        }
    }
}
