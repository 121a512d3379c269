/*
 * Runs real downloads against a local com.sun.net.httpserver server that serves two audio files,
 * an HTML page and a response that never ends. The tests cover queued downloads with their
 * notification and autoplay, refusal of a page and of an empty URI, cancellation by stopping
 * FileDownloader, and a download that finishes after the current cache file changed.
 */
package id.torratia.sholawatmuhammadnabina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Host host = new Host();
    /**
     * first is larger than the 16384-byte read buffer, so its copy takes several reads and gives
     * several chances for PROGRESS; fixed seeds make the bytes repeatable.
     */
    private final byte[] first = new byte[50000];
    private final byte[] second = new byte[3000];
    /**
     * Released in stop so that stalled handlers leave their loop and the server can shut down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        new Random(7).nextBytes(first);
        new Random(8).nextBytes(second);
        // Port 0 lets the system pick a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/first.mp3", "audio/mpeg", first, false);
        serve("/second.mp3", "audio/mpeg", second, false);
        serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"), false);
        serve("/slow.mp3", "audio/mpeg", second, true);
        server.start();
    }

    private void serve(String path, String type, byte[] body, boolean stall) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of 0 makes HttpServer send a chunked body with no Content-Length, so the
            // client sees an open-ended answer.
            exchange.sendResponseHeaders(200, stall ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
                // A slow answer goes on trickling until the test ends.
                while (stall && !release.await(20, TimeUnit.MILLISECONDS)) {
                    // Ten bytes every 20 ms keep the client's reads returning, so FileDownloader
                    // notices cancellation quickly.
                    out.write(body, 0, 10);
                    out.flush();
                }
            } catch (InterruptedException ex) {
            }
        });
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String uri) {
        return Host.action("DOWNLOAD").putExtra(Host.EXTRA + "FROM_URI", uri);
    }

    private byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void downloadsAudioIntoTheCacheThenFindsItThere() throws Exception {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<String> progressTexts = new ArrayList<>();
        // The filter needs CATEGORY_DEFAULT because WorkerService.broadcast adds it to every
        // answer.
        IntentFilter progress = new IntentFilter("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the download notification's text at each PROGRESS; one of these texts
                // must be the stored file's name.
                Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progressTexts.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }, progress);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = host.bind();

        // Only this request asks for autoplay, so exactly one test.AUTOPLAY broadcast is expected.
        host.send(download(uri("/first.mp3")).putExtra(Host.EXTRA + "AUTOPLAY", true)
                .putExtra(Host.EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.send(download(uri("/second.mp3")));
        // second is sent while first is still pending, so it must be QUEUED at once, with the
        // service still in the foreground.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(uri("/second.mp3")).status);
        assertFalse(shadowOf(service).isForegroundStopped());
        host.await(() -> host.count("DOWNLOADED") == 2);

        // The first download passes QUEUED, DOWNLOADING and DOWNLOADED in that order, with no
        // other status.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), host.statuses(uri("/first.mp3")));
        assertArrayEquals(first, read(service.getItemFilePath(uri("/first.mp3"))));
        assertArrayEquals(second, read(service.getItemFilePath(uri("/second.mp3"))));
        assertTrue(service.isItemCached(uri("/second.mp3")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri("/second.mp3")).status);
        // The stored file's name is the encoded URI, which still ends in first.mp3.
        assertTrue(progressTexts.contains(service.getItemFileName(uri("/first.mp3"))));
        assertTrue(service.getItemFileName(uri("/first.mp3")).contains("first.mp3"));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());
        // With the queue empty, the service leaves the foreground and removes its notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // A cached URI is not fetched again: the service answers ALREADY_IN_CACHE, resets the
        // status to READY and starts nothing.
        host.send(download(uri("/first.mp3")));
        assertEquals(uri("/first.mp3"), host.broadcast("ALREADY_IN_CACHE").getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri("/first.mp3")).status);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPageInPlaceOfAudioOrAnEmptyUriIsRefused() throws Exception {
        AudioCacheService service = host.bind();
        host.send(download(uri("/page")));
        // The path is taken before the answer so the test can check afterwards that the partial
        // file is gone.
        String path = service.getItemFilePath(uri("/page"));
        host.awaitBroadcast("ERROR");
        // The text/html answer is refused as content, so the item ends in ERROR.
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri("/page")).status);
        assertFalse(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty URI is rejected before any service or notification is started.
        assertFalse(service.download("", false, false, null));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void stoppingTheDownloaderCancelsTheDownload() throws Exception {
        AudioCacheService service = host.bind();
        assertTrue(service.enqueueDownload(uri("/slow.mp3")));
        String path = service.getItemFilePath(uri("/slow.mp3"));
        // Waiting until bytes arrive makes sure the download is inside its copy loop when the
        // downloader is destroyed.
        host.await(() -> new File(path).length() > 0);
        // Destroying FileDownloader sets its cancelled flag; the next trickle ends the read, and
        // the download deletes the file and answers CANCELLED.
        host.started.get(FileDownloader.class).destroy();
        host.await(() -> service.getItem(uri("/slow.mp3")).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService service = host.bind();
        service.setCurrentFile("before", false);
        assertTrue(service.enqueueDownload(uri("/second.mp3")));
        String path = service.getItemFilePath(uri("/second.mp3"));
        // Switching the current file before the download ends means the result must be written
        // into before, not into after, which is now current.
        service.setCurrentFile("after", false);
        host.await(() -> host.count("DOWNLOADED") == 1);

        assertEquals(path, host.broadcast("DOWNLOADED").getStringExtra(Host.EXTRA + "TO_PATH"));
        // The current map, after, never gets the item; only the before file on disk records it,
        // with the same path.
        assertFalse(service.hasItemState(uri("/second.mp3")));
        AudioCacheMap before = AudioCacheLoader.readCacheFile(host.app.getFileStreamPath("before"));
        assertTrue(before.isItemCached(uri("/second.mp3")));
        assertEquals(path, before.getItemFilePath(uri("/second.mp3")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, before.getItem(uri("/second.mp3")).status);
        assertArrayEquals(second, read(path));
    }
}
