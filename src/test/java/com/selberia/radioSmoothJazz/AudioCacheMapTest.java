/*
 * Checks that an AudioCacheMap written to a byte stream reads back with the same entries, and that
 * merge unions two maps. When both maps hold a key, the value from the merged-in map wins.
 */
package com.selberia.radioSmoothJazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void aWrittenMapReadsBackWithTheSameEntries() throws IOException {
        // The first constructor argument acts as the size limit, as the eviction test in
        // AudioCacheServiceTest shows with 2; 10 is enough for these few keys.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", map.createPath("a"));
        map.setCached("a", true);
        map.setDuration("a", 300, CacheItem.CacheStatus.DOWNLOADED);
        // Key b is given only a position, so it shows that an entry created by any setter survives
        // the round trip without being marked downloaded.
        map.setPosition("b", 42);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(map.getPath("a"), read.getPath("a"));
        assertTrue(read.isDownloaded("a"));
        assertEquals(300, read.getItem("a").duration);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, read.getItem("a").status);
        assertEquals(42, read.getItem("b").position);
        assertFalse(read.isDownloaded("b"));
        // createPath must give each key its own path, or two downloads would share one file.
        assertNotEquals(map.createPath("a"), map.createPath("b"));
    }

    @Test
    public void mergeTakesInTheOtherEntriesAndTheirValuesWin() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPosition("mine", 1);
        map.setPosition("both", 2);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPosition("both", 3);
        other.setCached("theirs", true);
        // Expected: "mine" keeps 1, the shared key "both" takes the other map's 3, and "theirs" is
        // added as downloaded.
        map.merge(other);

        assertEquals(1, map.getItem("mine").position);
        assertEquals(3, map.getItem("both").position);
        assertTrue(map.isDownloaded("theirs"));
    }
}
