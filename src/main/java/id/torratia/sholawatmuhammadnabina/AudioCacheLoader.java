package id.torratia.sholawatmuhammadnabina;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the app file FILENAME into a new map on a worker thread, registers it under that name
 * and answers LOADED; FILE_NOT_FOUND or ERROR when it can't. Each answer carries FILENAME and
 * MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends Service {

    private ExecutorService executor;

    /**
     * Reads a cache file into a new map of the default size.
     */
    static AudioCacheMap readCacheFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME");
                File file = getFileStreamPath(filename);
                String result = "LOADED";
                if (!file.exists()) {
                    result = "FILE_NOT_FOUND";
                } else {
                    try {
                        AudioCacheService.registerCacheMap(filename, readCacheFile(file));
                    } catch (IOException ex) {
                        result = "ERROR";
                    }
                }
                Intent answer = new Intent("id.exampledev.sholawatmuhammadnabina.AudioCacheLoader.broadcast." + result);
                answer.addCategory(Intent.CATEGORY_DEFAULT);
                answer.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME", filename);
                answer.putExtra("id.exampledev.sholawatmuhammadnabina.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("id.exampledev.sholawatmuhammadnabina.extra.MERGE_AND_DELETE", false));
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(answer);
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
