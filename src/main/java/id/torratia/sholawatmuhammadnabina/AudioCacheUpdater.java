/*
 * Records a finished download into any cache file, current or not. work takes the registered map,
 * or else the file from disk, or else a new empty map; it marks the item, registers that map and
 * rewrites the file. The answer echoes all extras of the request, so the receiver gets KEY, PATH
 * and the file name back.
 */
package id.torratia.sholawatmuhammadnabina;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED records the item KEY as downloaded at PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME, saves that file on a worker thread and answers SAVED, or ERROR, with the
 * extras it got.
 */
public class AudioCacheUpdater extends WorkerService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(3, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void work(Intent intent) {
        String result = "ERROR";
        // Any other action answers ERROR without touching a map.
        if ("id.exampledev.sholawatmuhammadnabina.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.KEY");
            try {
                AudioCacheMap map = AudioCacheService.findCacheMap(filename);
                if (map == null) {
                    File file = getFileStreamPath(filename);
                    map = file.exists() ? AudioCacheLoader.readCacheFile(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Path and flag are set before the status, so a statusCallback fired by
                // setItemStatus already sees both.
                map.setItemPath(key, intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.PATH"));
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // Registering makes a map read from disk the one that later lookups share.
                AudioCacheService.registerCacheMap(filename, map);
                AudioCacheSaver.writeCacheFile(this, filename, map);
                result = "SAVED";
            } catch (IOException ex) {
            }
        }
        broadcast("id.exampledev.sholawatmuhammadnabina.AudioCacheUpdater.broadcast." + result, intent);
        stopForeground(true);
    }
}
