/*
 * Loads one saved cache file in a worker-thread service. work finds the name among the app's
 * private files, parses it with readCacheFile, registers the new map with AudioCacheService and
 * answers by local broadcast. The action suffix gives the outcome, and MERGE_AND_DELETE is only
 * echoed, for the receiver to act on.
 */
package id.torratia.sholawatmuhammadnabina;

import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new map on a worker thread, registers it under that name
 * and answers LOADED; FILE_NOT_FOUND or ERROR when it can't. Each answer carries FILENAME and
 * MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends WorkerService {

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
    void work(Intent intent) {
        String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // A map is registered only once the whole file has parsed; a truncated file throws
                // EOFException and registers nothing.
                AudioCacheService.registerCacheMap(filename, readCacheFile(file));
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        Intent extras = new Intent();
        extras.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME", filename);
        extras.putExtra("id.exampledev.sholawatmuhammadnabina.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("id.exampledev.sholawatmuhammadnabina.extra.MERGE_AND_DELETE", false));
        broadcast("id.exampledev.sholawatmuhammadnabina.AudioCacheLoader.broadcast." + result, extras);
    }
}
