/*
 * Checks cache file round trips: saving the current map and loading it back, merging an older file
 * into the current one and deleting it, and saving when the service is destroyed. readFile parses
 * a file straight from disk, so the assertions don't depend on the registered maps.
 */
package id.torratia.sholawatmuhammadnabina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    private final Host host = new Host();

    private AudioCacheMap readFile(String name) throws Exception {
        return AudioCacheLoader.readCacheFile(host.app.getFileStreamPath(name));
    }

    @Test
    public void saveThenLoadTheCurrentFile() throws Exception {
        AudioCacheService service = host.bind();
        service.setCurrentFile("songs", false);
        // No songs file exists yet, so setCurrentFile is answered with ERROR and starts from an
        // empty map.
        host.awaitBroadcast("ERROR");
        assertFalse(service.hasItemState("kept"));

        service.setItemIndexAndStatus("kept", 4, CacheItem.CacheStatus.CANCELLED);
        service.setItemFlag("kept", true);
        // An empty FILENAME saves the current file, as the SAVED answer naming songs shows.
        host.send(Host.action("SAVE_CACHE").putExtra(Host.EXTRA + "FILENAME", ""));
        assertEquals("songs", host.awaitBroadcast("SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
        assertTrue(readFile("songs").isItemCached("kept"));

        // Forgetting the registered map forces the next setCurrentFile to read from disk; until
        // LOADED arrives the item is absent.
        AudioCacheService.registerCacheMap("songs", null);
        service.setCurrentFile("songs", false);
        assertFalse(service.hasItemState("kept"));
        host.awaitBroadcast("LOADED");
        assertTrue(service.isItemCached("kept"));
        assertEquals(4, service.getItem("kept").index);
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem("kept").status);

        service.setItemFlag("added", true);
        // Reloading must keep added, which was never saved, and must keep the same map object
        // registered, so a load merges into the current map rather than replacing it.
        host.send(Host.action("LOAD_CACHE"));
        host.await(() -> host.count("LOADED") == 2);
        assertTrue(service.isItemCached("kept"));
        assertTrue(service.isItemCached("added"));
        assertSame(AudioCacheService.findCacheMap("songs"), service.cacheMap);
    }

    @Test
    public void anOldFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        AudioCacheService service = host.bind();
        // old is written straight to disk with its own size of 8, bypassing the service.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setItemFlag("fromOld", true);
        old.setItemIndex("both", 1);
        AudioCacheSaver.writeCacheFile(host.app, "old", old);
        service.setCurrentFile("current", false);
        host.awaitBroadcast("ERROR");
        service.setItemIndex("both", 2);

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(Host.EXTRA + "FILENAME", "old").putExtra(Host.EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("old", host.awaitBroadcast("LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
        assertTrue(service.isItemCached("fromOld"));
        // The current map's index 2 wins over the file's 1.
        assertEquals(2, service.getItem("both").index);
        assertSame(service.cacheMap, AudioCacheService.findCacheMap("current"));
        // The merged file is unregistered and then deleted from disk, and the notfound_old
        // preference is set.
        assertNull(AudioCacheService.findCacheMap("old"));
        host.await(() -> !host.app.getFileStreamPath("old").exists());
        SharedPreferences preferences = host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        assertTrue(preferences.getBoolean("notfound_old", false));

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(Host.EXTRA + "FILENAME", "gone").putExtra(Host.EXTRA + "MERGE_AND_DELETE", true));
        // A missing file also sets its notfound_ preference but adds no ERROR or LOADED; the one
        // ERROR counted comes from setCurrentFile("current").
        host.await(() -> preferences.getBoolean("notfound_gone", false));
        assertEquals(1, host.count("ERROR"));
        assertEquals(1, host.count("LOADED"));
    }

    @Test
    public void stoppingTheServiceSavesAChangedCurrentFile() throws Exception {
        AudioCacheService service = host.bind();
        service.setCurrentFile("last", false);
        host.awaitBroadcast("ERROR");
        // Even a READY status on a new key adds an entry, which is enough of a change to make
        // destroy save the file.
        service.setItemStatus("changed", CacheItem.CacheStatus.READY);
        host.controller.destroy();
        // The saver runs on its own worker thread, so the test waits until it has stopped itself
        // before reading the file.
        host.await(() -> host.started.containsKey(AudioCacheSaver.class)
                && shadowOf(host.started.get(AudioCacheSaver.class).get()).isStoppedBySelf());
        assertTrue(readFile("last").hasItemState("changed"));
    }
}
