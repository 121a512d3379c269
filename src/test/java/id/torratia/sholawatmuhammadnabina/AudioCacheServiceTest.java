/*
 * Checks AudioCacheService through the Host helper: item state set over the binder, status
 * broadcasts, file naming, deletion of a cached file, and eviction when the cache map is full. The
 * tests drive the service both by bound calls and by started intents, then wait for local
 * broadcasts.
 */
package id.torratia.sholawatmuhammadnabina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Host host = new Host();

    /**
     * Makes a real empty file at the path the map would choose for the key and records it as
     * cached, so the delete tests have something on disk.
     */
    private File cachedFile(String key) throws Exception {
        File file = new File(host.bind().cacheMap.createItemPath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        host.bind().cacheMap.setItemPath(key, file.getPath());
        host.bind().setItemFlag(key, true);
        return file;
    }

    @Test
    public void startCreatesTheNotificationChannel() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id audio_cache matches the channel of AudioCacheSaver.foregroundNotification.
        assertEquals(host.app.getString(R.string.audio_manager_notification_channel),
                manager.getNotificationChannel("audio_cache").getName().toString());
    }

    @Test
    public void itemStateOverTheBinderAndStatusBroadcasts() {
        AudioCacheApi api = host.bind();
        api.setItemFlag("one", true);
        api.setItemIndex("one", 3);
        api.setItemStatus("one", CacheItem.CacheStatus.DOWNLOADING);
        api.setItemIndexAndStatus("two", 5, CacheItem.CacheStatus.ERROR);

        CacheItem one = api.getItem("one");
        assertTrue(one.isCached);
        assertEquals(3, one.index);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, one.status);
        assertEquals(5, api.getItem("two").index);
        assertTrue(api.isItemCached("one"));
        // two was set only through setItemIndexAndStatus, which leaves isCached false.
        assertFalse(api.isItemCached("two"));
        assertTrue(api.hasItemState("two"));
        assertFalse(api.hasItemState("three"));
        // getItem on an unknown key gives a blank READY item without storing it.
        assertEquals(CacheItem.CacheStatus.READY, api.getItem("three").status);
        assertEquals("", api.getItemFilePath("three"));
        assertTrue(api.getCacheDirectory().length() > 0);

        // Status broadcasts may arrive later, so the test waits for two's single one, which was
        // sent last, before checking both lists.
        host.await(() -> host.statuses("two").size() == 1);
        assertEquals(Arrays.asList("DOWNLOADING"), host.statuses("one"));
        assertEquals(Arrays.asList("ERROR"), host.statuses("two"));
    }

    @Test
    public void itemPathsAreNamedAfterTheUriAndDistinct() {
        AudioCacheMap map = host.bind().cacheMap;
        // Encoding turns the slashes into %2F, so the two URIs give different names in the same
        // folder.
        String slash = map.createItemPath("http://host/a/b.mp3");
        String underscore = map.createItemPath("http://host/a_b.mp3");
        assertFalse(slash.equals(underscore));
        assertEquals(map.getDirectory(), new File(slash).getParent());
        assertTrue(new File(underscore).getName().endsWith("a_b.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        File file = cachedFile("song");
        host.send(Host.action("DELETE").putExtra(Host.EXTRA + "FROM_URI", "song"));
        Intent deleted = host.awaitBroadcast("DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(Host.EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(host.bind().isItemCached("song"));
        assertEquals(CacheItem.CacheStatus.READY, host.bind().getItem("song").status);
    }

    @Test
    public void deleteOfAFileThatStaysGivesAnErrorMessage() throws Exception {
        File file = cachedFile("folder");
        // Replacing the file with a non-empty folder makes deletion fail, so the service must
        // report the path in ERROR_MESSAGE and keep the item cached.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        // true here means the delete was accepted, not that it succeeded.
        assertTrue(host.bind().deleteCache("folder"));
        Intent error = host.awaitBroadcast("ERROR");
        assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()),
                error.getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));
        assertTrue(host.bind().isItemCached("folder"));
        assertNull(host.broadcast("DELETED"));
    }

    @Test
    public void aFullCacheDropsTheEldestItemAndItsFile() throws Exception {
        File eldest = cachedFile("eldest");
        AudioCacheApi api = host.bind();
        // eldest plus size minus one more keys makes exactly size entries, so nothing is evicted
        // yet.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++)
            api.setItemIndex("item" + i, i);
        assertTrue(eldest.exists());
        // The next new key makes size plus one entries, so eldest, the first-added key, is dropped
        // and its file deleted, while item1 survives.
        api.setItemIndex("last", 0);
        assertFalse(eldest.exists());
        assertFalse(api.hasItemState("eldest"));
        assertTrue(api.hasItemState("item1"));
        assertEquals("eldest", host.awaitBroadcast("DELETED").getStringExtra(Host.EXTRA + "FROM_URI"));
    }
}
