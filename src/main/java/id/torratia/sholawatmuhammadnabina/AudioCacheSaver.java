package id.torratia.sholawatmuhammadnabina;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the map registered under FILENAME to the app file of that name, in the foreground and on
 * a worker thread, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends Service {

    private ExecutorService executor;

    /**
     * The plain notification that a cache file service shows while it works in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    /**
     * Writes the map to the app file of the given name.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        startForeground(2, foregroundNotification(this));
        final String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = "ERROR";
                AudioCacheMap map = AudioCacheService.findCacheMap(filename);
                if (map != null) {
                    try {
                        writeCacheFile(AudioCacheSaver.this, filename, map);
                        result = "SAVED";
                    } catch (IOException ex) {
                    }
                }
                Intent intent = new Intent("id.exampledev.sholawatmuhammadnabina.AudioCacheSaver.broadcast." + result);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME", filename);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(intent);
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
