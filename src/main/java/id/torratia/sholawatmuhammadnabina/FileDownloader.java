/*
 * Downloads one file per start on WorkerService's single worker thread, so queued requests run in
 * order. Each request announces its stage and copies the body to TO_PATH while watching cancelled.
 * Every failure, cancellation included, goes through one catch that deletes the partial file.
 * Every answer copies the request's extras.
 */
package id.torratia.sholawatmuhammadnabina;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download after another on a worker thread, and
 * answers with DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the extras
 * it was started with. Stopping the service cancels what has not ended: a running download stops
 * at its next read.
 */
public class FileDownloader extends WorkerService {

    /**
     * Set by onDestroy on the main thread and read by the worker, hence volatile; nothing clears
     * it.
     */
    private volatile boolean cancelled;

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    void work(Intent intent) {
        File file = new File(intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.TO_PATH"));
        try {
            // onDestroy only shuts the executor down, so starts still queued run later, and each
            // ends here without connecting.
            if (cancelled) {
                broadcast("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            broadcast("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.DOWNLOADING", intent);
            // A non-HTTP URI makes this cast throw ClassCastException, which the RuntimeException
            // catch answers as ERROR.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FROM_URI")).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code);
            String contentType = connection.getContentType();
            ArrayList<String> unacceptables = intent.getStringArrayListExtra("id.exampledev.sholawatmuhammadnabina.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptables != null) {
                // Example: text/html; charset=utf-8 gives text/html, which is matched against the
                // list as given.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptables.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType);
            }
            // This is -1 when the server sends no length, as with a chunked body, so TOTAL_BYTES
            // may be -1.
            long total = connection.getContentLengthLong();
            long downloaded = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                // cancelled is tested only between reads, so a stalled read can delay cancellation
                // up to the 30-second read timeout.
                for (int count; !cancelled && (count = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    // lastProgress starts at 0, so the first chunk normally reports at once; later
                    // reports come at most every 500 ms.
                    if (SystemClock.uptimeMillis() - lastProgress >= 500) {
                        lastProgress = SystemClock.uptimeMillis();
                        broadcastProgress(intent, downloaded, total);
                    }
                }
            }
            // Throwing routes cancellation through the catch, which deletes the partial file and
            // answers CANCELLED.
            if (cancelled)
                throw new IOException("Cancelled");
            // Gives the final byte count, which throttling may have skipped.
            broadcastProgress(intent, downloaded, total);
            broadcast("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException | RuntimeException ex) {
            file.delete();
            if (cancelled) {
                broadcast("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.CANCELLED", intent);
            } else {
                Intent error = new Intent(intent);
                // String.valueOf turns a null message into the text null.
                error.putExtra("id.exampledev.sholawatmuhammadnabina.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage()));
                broadcast("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.ERROR", error);
            }
        }
    }

    private void broadcastProgress(Intent intent, long downloaded, long total) {
        Intent progress = new Intent(intent);
        progress.putExtra("id.exampledev.sholawatmuhammadnabina.extra.PROGRESS_BYTES", downloaded);
        progress.putExtra("id.exampledev.sholawatmuhammadnabina.extra.TOTAL_BYTES", total);
        broadcast("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.PROGRESS", progress);
    }
}
