package id.torratia.sholawatmuhammadnabina;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Action SET_DOWNLOADED records the item KEY as downloaded at PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME, saves that file on a worker thread and answers SAVED, or ERROR, with the
 * extras it got.
 */
public class AudioCacheUpdater extends Service {

    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        startForeground(3, AudioCacheSaver.foregroundNotification(this));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = "ERROR";
                if ("id.exampledev.sholawatmuhammadnabina.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
                    String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.AUDIO_CACHE_FILENAME");
                    String key = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.KEY");
                    try {
                        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
                        File file = getFileStreamPath(filename);
                        if (map == null && file.exists())
                            map = AudioCacheLoader.readCacheFile(file);
                        else if (map == null)
                            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                        map.setItemPath(key, intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.PATH"));
                        map.setItemFlag(key, true);
                        map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        AudioCacheService.registerCacheMap(filename, map);
                        AudioCacheSaver.writeCacheFile(AudioCacheUpdater.this, filename, map);
                        result = "SAVED";
                    } catch (IOException ex) {
                    }
                }
                Intent answer = new Intent("id.exampledev.sholawatmuhammadnabina.AudioCacheUpdater.broadcast." + result);
                answer.addCategory(Intent.CATEGORY_DEFAULT);
                answer.putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(answer);
                stopForeground(true);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
