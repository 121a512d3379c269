/*
 * Saves a registered map to the app's private file of the same name. The service goes foreground
 * before its work is queued; work finds the map with AudioCacheService.findCacheMap, writes it
 * with writeCacheFile, answers, then leaves the foreground. A missing map or a failed write
 * answers ERROR. foregroundNotification and writeCacheFile are shared with AudioCacheUpdater.
 */
package id.torratia.sholawatmuhammadnabina;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app file of that name, in the foreground and on
 * a worker thread, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends WorkerService {

    /**
     * The plain notification that a cache file service shows while it works in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // The channel id audio_cache is the one AudioCacheServiceTest expects the service to
        // create.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    /**
     * Writes the map to the app file of the given name.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content; try-with-resources closes the stream because
        // writeTo only flushes it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground starts before super queues the work, so it covers the whole write.
        startForeground(2, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void work(Intent intent) {
        String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        if (map != null) {
            try {
                writeCacheFile(this, filename, map);
                result = "SAVED";
            } catch (IOException ex) {
            }
        }
        Intent extras = new Intent();
        extras.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME", filename);
        broadcast("id.exampledev.sholawatmuhammadnabina.AudioCacheSaver.broadcast." + result, extras);
        stopForeground(true);
    }
}
