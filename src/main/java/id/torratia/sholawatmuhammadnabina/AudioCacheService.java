/*
 * Runs the audio cache as an Android service. It keeps an in-memory AudioCacheMap of items keyed
 * by source URI, starts FileDownloader for downloads, and starts AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater to store, restore and update maps kept in files. Results come back as
 * local broadcasts that four receivers handle, and the service reports its own state to the app as
 * local broadcasts. currentFile names the file of the map in use, and the static registry lets
 * those helper services find a map by that name. A counter of active downloads keeps the service
 * in the foreground, and the map is saved once the counter drops to zero.
 */
package id.torratia.sholawatmuhammadnabina;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the AudioCacheApi methods through the binder from onBind. Started clients
 * send action intents that onStartCommand dispatches. Both paths work on the same cacheMap.
 */
public class AudioCacheService extends Service
        implements AudioCacheApi {

    /**
     * Maps cache file names to maps and is shared by every instance. It stays null until the first
     * registerCacheMap call, then becomes a ConcurrentHashMap. A name maps to at most one map, so
     * a new registration replaces the old one.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Every API method works on this map. setCurrentFile and the merge-on-load path swap it for
     * another map. onDestroy sets it to null, which is why each API method checks it first.
     */
    AudioCacheMap cacheMap;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification rather than making new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager broadcastManager;

    /**
     * Both times are in milliseconds. The map counts as changed only while lastChangeTime is
     * strictly greater than lastSaveTime. For example, a change at 1200 after a save at 1000
     * counts as changed, but equal times do not.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * This is the file name the current map is saved to and loaded from, and "" means no file. It
     * is also sent with each download so that results can be matched to the map they belong to.
     */
    String currentFile = "";
    /**
     * A non-empty name here is loaded as soon as the save in progress ends, whatever its outcome.
     */
    private String queuedFile = "";
    /**
     * Each of these holds the name a saver or loader service is working on, and "" means idle.
     * While set, a second request for the same name is skipped.
     */
    private String savingFileName;
    private String loadingFileName;

    /**
     * Holds the source URIs whose outcomes should lower activeDownloads. It is null instead of
     * empty: every removal that empties it sets it back to null.
     */
    private Set<String> pendingDownloads;
    /**
     * Rises by one per download started in the foreground and falls by one per matching outcome.
     * Every decrement clamps it at zero, and reaching zero triggers a save and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * Each receiver is non-null only while it is registered with broadcastManager, from onCreate
     * until onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * When set, this gets every status change after statusCallback has stamped and broadcast it.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * The delete listener must exist before the map is built, because the map constructor takes
     * it. The status callback is only kept here, and onCreate attaches it to the map.
     */
    public AudioCacheService() {
        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String key, String path, boolean deleted) {
                // A successful delete is reported as DELETED. A failed one is reported as ERROR,
                // with a localized message that contains the path.
                if (deleted) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        // Built with the default size, like every fresh map in this class.
        cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        // Each status change stamps lastChangeTime, so the next saveCurrentIfChanged writes the
        // map. It then broadcasts STATUS_CHANGE and passes the change on to statusListener.
        statusCallback = new AudioCacheApi.StatusListener() {
            @Override
            public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChanged(status, filename);
                if (statusListener != null)
                    statusListener.onStatusChanged(filename, status);
            }
        };
    }

    /**
     * Every place that creates a fresh map takes its size from here.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The status is sent as its enum name string, together with the item key, under the FILE
     * extra.
     */
    private void broadcastStatusChanged(CacheItem.CacheStatus status, String filename) {
        Intent intent = new Intent();
        intent.setAction("id.exampledev.sholawatmuhammadnabina.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.STATUS", status.name());
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each call raises the counter, but startForeground reuses one notification id, so only one
     * download notification shows however many downloads run. The matching decrements happen in
     * the receivers.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Both listeners are attached to whichever map becomes current, so callbacks always reach this
     * service while it is alive.
     */
    private AudioCacheMap.DeleteListener deleteListener;
    private AudioCacheApi.StatusListener statusCallback;

    /**
     * Null or empty names are ignored. A null map removes the entry for that name, and a non-null
     * map replaces any map already under it.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the name in the private "AudioCacheService" preferences.
     * For example, "a.map" becomes the key "notfound_a.map". apply writes the change to disk
     * asynchronously.
     */
    private static void markNotFound(Context appContext, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = appContext.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A save is skipped for an empty name, for a null map, or when the same name is already being
     * saved. The intent carries only the name, so the map is registered under that name before the
     * saver starts.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 ||
            cacheMap == null || filename.equals(savingFileName))
            return;
        Intent service = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        service.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME", filename);
        savingFileName = filename;
        // On API 26 and later, startForegroundService requires the started service to call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(this, service);
    }

    /**
     * Returns null for an empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * Saves under currentFile. startSaver does nothing while currentFile is empty.
     */
    private void saveCurrentIfChanged() {
        if (!isChangedSinceSave()) return;
        startSaver(currentFile, cacheMap);
    }

    /**
     * Sent in place of DOWNLOADED when download finds the file already on disk, so listeners can
     * tell a cache hit from a finished download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("id.exampledev.sholawatmuhammadnabina.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FROM_URI", fromUri);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The "audio_cache" channel is created in onCreate on API 26 and later. Only-alert-once keeps
     * repeated progress updates silent, and ongoing keeps the user from swiping the notification
     * away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use. Adding a URI that is already in it changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Each bind gets a new binder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel, makes sure a map exists, and registers the four receivers.
     * Downloads and saves rely on these receivers for their results.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, so older versions skip this. The channel
        // has low importance, is hidden on the lock screen, and shows no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map built by the constructor is kept unless it is missing or is AudioCacheMap.EMPTY.
        // Either way the status callback is attached here, because the constructor does not attach
        // it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        cacheMap.statusCallback = statusCallback;

        // Each receiver is registered at most once, guarded by its null field. This one gets all
        // five outcomes of FileDownloader.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.exampledev.sholawatmuhammadnabina.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("id.exampledev.sholawatmuhammadnabina.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("id.exampledev.sholawatmuhammadnabina.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save is in progress when the receiver starts listening, so no name blocks the
                // first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.exampledev.sholawatmuhammadnabina.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("id.exampledev.sholawatmuhammadnabina.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("id.exampledev.sholawatmuhammadnabina.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("id.exampledev.sholawatmuhammadnabina.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise, no load is in progress, so no name blocks the first load.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.exampledev.sholawatmuhammadnabina.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("id.exampledev.sholawatmuhammadnabina.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("id.exampledev.sholawatmuhammadnabina.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are removed first, so no result can arrive after teardown. The map is then saved
     * if it changed. startSaver registers the map by name, so the saver can still reach it after
     * cacheMap is cleared. The callbacks are detached last, so a map left in the static registry
     * no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, because the save takes cacheMap.
        saveCurrentIfChanged();
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns START_NOT_STICKY, so the system does not restart the service on its own after
     * killing it. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no name is given. With
     * ONLY_IF_CHANGED set, a change at 500 and a save at 700 mean no save is started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Starting the service is the whole effect here, because onCreate has already set up the
        // map and the receivers.
        if (action.equals("id.exampledev.sholawatmuhammadnabina.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("id.exampledev.sholawatmuhammadnabina.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("id.exampledev.sholawatmuhammadnabina.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave())
                saveCache(filename);
        } else if (action.equals("id.exampledev.sholawatmuhammadnabina.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadCache(filename);
        } else if (action.equals("id.exampledev.sholawatmuhammadnabina.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("id.exampledev.sholawatmuhammadnabina.AudioCache.action.DOWNLOAD")) {
            // A missing OVERWRITE or AUTOPLAY extra reads as false, and a missing autoplay intent
            // arrives as null.
            download(intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FROM_URI"),
                    intent.getBooleanExtra("id.exampledev.sholawatmuhammadnabina.extra.OVERWRITE", false),
                    intent.getBooleanExtra("id.exampledev.sholawatmuhammadnabina.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("id.exampledev.sholawatmuhammadnabina.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("id.exampledev.sholawatmuhammadnabina.AudioCache.action.DELETE")) {
            // Deletes the cached file of the item keyed by the FROM_URI extra.
            deleteCache(intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to a map file other than the
     * current one. Only a key in pendingDownloads lowers the counter, so outcomes this instance
     * never counted leave it alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.exampledev.sholawatmuhammadnabina.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.PATH");
                    if (intent.getBooleanExtra("id.exampledev.sholawatmuhammadnabina.extra.AUTOPLAY", false)) {
                        // The autoplay intent is sent before the bookkeeping. A cancelled
                        // PendingIntent is ignored.
                        PendingIntent pendingIntent = intent.getParcelableExtra("id.exampledev.sholawatmuhammadnabina.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        // isPending returned true, so pendingDownloads is not null at this point.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        // The DOWNLOADED broadcast goes out whether or not the key was pending.
                        // Only the counter update depends on it.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("id.exampledev.sholawatmuhammadnabina.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("id.exampledev.sholawatmuhammadnabina.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results. An ordinary load refills the current map. A
     * merge-and-delete load folds an old file's map into the current one, and that old file is
     * then deleted. Cancel and error are reported only for the name held in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.exampledev.sholawatmuhammadnabina.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("id.exampledev.sholawatmuhammadnabina.extra.MERGE_AND_DELETE", false)) {
                        // A merge is done only for a file other than currentFile, using the map
                        // the loader registered under that name.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap cacheMap = findCacheMap(filename);
                            if (cacheMap != null) {
                                // The loaded map takes over as current, so it gets this service's
                                // listeners, and the current map's items are merged into it.
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusCallback = statusCallback;
                                boolean isCurrent = (cacheMap == AudioCacheService.this.cacheMap);
                                if (!isCurrent && AudioCacheService.this.cacheMap != null)
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                AudioCacheService.this.cacheMap = cacheMap;
                                // The merged map is registered under currentFile before the old
                                // name is removed, so it stays reachable by name throughout.
                                registerCacheMap(currentFile, AudioCacheService.this.cacheMap);
                                // getFileStreamPath looks the name up in the app's private files
                                // directory. The delete runs in the background.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                            // result is ignored
                                        }
                                    }).execute(path);
                                }
                                // The old name is marked not found and unregistered so it is not
                                // merged again.
                                markNotFound(AudioCacheService.this, filename);
                                registerCacheMap(filename, null);
                                // Stamping the change makes the next save write the merged map
                                // under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // With merge true, the in-memory map's items are merged into the loaded
                        // map before it becomes current.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFile))
                            queuedFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                    // Cleared for a load of any file, so a later load of that file is not skipped.
                    if (filename.equals(loadingFileName))
                        loadingFileName = "";
                }
            } else if ("id.exampledev.sholawatmuhammadnabina.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load this service is tracking is reported as cancelled.
                String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("id.exampledev.sholawatmuhammadnabina.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME");
                // A missing old file in a merge is only marked, so it is not tried again. It is
                // not an error for the app.
                if (intent.getBooleanExtra("id.exampledev.sholawatmuhammadnabina.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("id.exampledev.sholawatmuhammadnabina.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME");
                // Errors in merge loads are not reported. Only the tracked ordinary load is.
                if (!intent.getBooleanExtra("id.exampledev.sholawatmuhammadnabina.extra.MERGE_AND_DELETE", false) &&
                    filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results for the name held in savingFileName and ignores other names.
     * All three outcomes free savingFileName and then start any queued load. Only SAVED moves
     * lastSaveTime, so after a cancel or an error the map still counts as changed and the next
     * save retries it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.exampledev.sholawatmuhammadnabina.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamping the save time makes isChangedSinceSave false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("id.exampledev.sholawatmuhammadnabina.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("id.exampledev.sholawatmuhammadnabina.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles FileDownloader results. The AUDIO_CACHE_FILENAME extra is the map file that was
     * current when the download started. For a download from another file, events are applied only
     * if the current map already tracks that URI, and a finished one is also passed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.AUDIO_CACHE_FILENAME");
            // A null file name never counts as current.
            boolean isCurrent = (filename != null && filename.equals(currentFile));
            if ("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download that starts is marked DOWNLOADING and added to the pending set,
                    // so its outcome lowers the counter.
                    if (isCurrent || cacheMap.hasItemState(fromUri)) {
                        String toPath = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.TO_PATH");
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItemState(fromUri)) {
                        String toPath = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.TO_PATH");
                        // The item is flagged as cached and marked DOWNLOADED.
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("id.exampledev.sholawatmuhammadnabina.extra.AUTOPLAY",false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("id.exampledev.sholawatmuhammadnabina.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Must be worked out before the removal below, because isPending reads the
                        // set that the removal may empty.
                        boolean decrement = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The map file named in the intent also has to record the download.
                    // AudioCacheUpdater gets the original extras, autoplay ones among them, and
                    // its results come back to AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            path != null && path.length() > 0) {
                            Intent updateService = new Intent("id.exampledev.sholawatmuhammadnabina.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                                updateService.putExtras(intent.getExtras());
                            updateService.putExtra("id.exampledev.sholawatmuhammadnabina.extra.AUDIO_CACHE_FILENAME", filename);
                            updateService.putExtra("id.exampledev.sholawatmuhammadnabina.extra.KEY", fromUri);
                            updateService.putExtra("id.exampledev.sholawatmuhammadnabina.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updateService);
                        }
                    }
                }
            } else if ("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItemState(fromUri)) {
                        long downloaded = intent.getLongExtra("id.exampledev.sholawatmuhammadnabina.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("id.exampledev.sholawatmuhammadnabina.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.TO_PATH");
                        String displayName = "";
                        // The display name is the text after the last '/', or after the last '\'
                        // if there is no '/'. For example, "/c/a.mp3" gives "a.mp3" and "x\y.mp3"
                        // gives "y.mp3". A path with neither is used whole, and a null path gives
                        // "".
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0)
                                pos = toPath.lastIndexOf('\\');
                            if (pos >= 0)
                                displayName = toPath.substring(pos + 1);
                            else
                                displayName = toPath;
                        }
                        // Both byte counts are narrowed to int for setProgress. A missing count
                        // reads as 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) downloaded, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItemState(fromUri)) {
                        // The status is set even when the counter is not touched. The counter
                        // falls only for current or pending downloads.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("id.exampledev.sholawatmuhammadnabina.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItemState(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // The downloader's own message is preferred. Without one, a plain ERROR
                        // with an empty FILE extra is sent.
                        String error = intent.getStringExtra("id.exampledev.sholawatmuhammadnabina.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                            broadcastErrorMessage(error);
                        else
                            broadcastError();
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * False for a null key, or while no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Always writes the current map, whatever name it is saved under.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Skips an empty name, or a name already being loaded. loadingFileName is set before the
     * start, so a repeat request arriving meanwhile is dropped, and a queued request for this name
     * is cleared.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName))
            return;
        Intent service = new Intent(this, AudioCacheLoader.class);
        service.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(service);
        if (filename.equals(queuedFile))
            queuedFile = "";
    }

    /**
     * If no map is registered under the name, an empty one is made current and registered, and a
     * load starts to fill it. Otherwise the registered map gets the listeners, takes in the old
     * map's items when merge is true, and becomes current. currentFile changes last, in both
     * cases.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = findCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusCallback = statusCallback;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusCallback = statusCallback;
            if (merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Returns true when the URI is already pending, when its cached file still exists, or when a
     * download has started. It returns false with no map, with an empty URI, or with no network.
     * With overwrite false, a cached item whose file is missing is downloaded again.
     */
    @Override
    public final boolean download(String fromUri,
                            boolean overwrite,
                            boolean autoplay,
                            PendingIntent pendingIntent) {
        if (isPending(fromUri)) return true;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isItemCached(fromUri)) {
                String toPath = cacheMap.getItemFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    // A cache hit sets the status to READY and broadcasts ALREADY_IN_CACHE instead
                    // of downloading.
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // The item is queued and given a fresh path in the cache directory, which mkdirs
                // creates if needed, before the downloader is started with that path.
                cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();
                String path = cacheMap.createItemPath(fromUri);
                cacheMap.setItemPath(fromUri, path);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FROM_URI", fromUri);
                downloader.putExtra("id.exampledev.sholawatmuhammadnabina.extra.TO_PATH", cacheMap.getItemFilePath(fromUri));
                downloader.putExtra("id.exampledev.sholawatmuhammadnabina.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("id.exampledev.sholawatmuhammadnabina.extra.AUTOPLAY", autoplay);
                // The current file name rides along so results can be matched to this map even if
                // currentFile changes before they arrive.
                downloader.putExtra("id.exampledev.sholawatmuhammadnabina.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloader.putExtra("id.exampledev.sholawatmuhammadnabina.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    downloader.putExtra("id.exampledev.sholawatmuhammadnabina.extra.AUTOPLAY_INTENT", pendingIntent);
                downloader.putExtra("id.exampledev.sholawatmuhammadnabina.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                downloader.putStringArrayListExtra("id.exampledev.sholawatmuhammadnabina.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                // The service goes into the foreground and counts an active download only here,
                // where the downloader is started, so every count is lowered by its outcome.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notification);
                startService(downloader);
                // LocalBroadcastManager delivers broadcasts later on the main thread, so the URI
                // is pending before any result for it can be handled.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean enqueueDownload(final String fileName) {
        // Queues a plain download with no overwrite and no autoplay.
        return download(fileName, false, false, null);
    }

    /**
     * Returns false without a map or without a name. It returns true for any
     * item flagged as cached, even when there is no path to delete.
     */
    @Override
    public final boolean deleteCache(final String fileName) {
        if (cacheMap == null ||
            fileName == null || fileName.length() <= 0)
            return false;
        // Only items flagged as cached are touched.
        if (cacheMap.isItemCached(fileName)) {
            final String filePath = cacheMap.getItemFilePath(fileName);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The file is deleted in the background. Only a successful delete clears the
                    // flag, resets the status to READY and broadcasts DELETED.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                cacheMap.setItemFlag(fileName, false);
                                cacheMap.setItemStatus(fileName, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fileName, filePath);
                            } else {
                                broadcastErrorMessage(fileName, getString(
                                        R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                } else {
                    // If the file is already gone, the item is reset at once and nothing is
                    // broadcast.
                    cacheMap.setItemFlag(fileName, false);
                    cacheMap.setItemStatus(fileName, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This setter and the three that follow pass straight through to the current map, and do
     * nothing while there is no map.
     */
    @Override
    final public void setItemFlag(String fileName, boolean isCached) {
        if (cacheMap != null)
            cacheMap.setItemFlag(fileName, isCached);
    }

    @Override
    final public void setItemStatus(String fileName, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setItemStatus(fileName, status);
    }

    @Override
    final public void setItemIndex(String fileName, int index) {
        if (cacheMap != null)
            cacheMap.setItemIndex(fileName, index);
    }

    @Override
    final public void setItemIndexAndStatus(String fileName, int index, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setItemIndexAndStatus(fileName, index, status);
    }

    /**
     * Each getter from here on returns a neutral value while there is no map: CacheItem.empty(),
     * false, or "".
     */
    @Override
    public final CacheItem getItem(String fileName) {
        if (cacheMap != null)
            return cacheMap.getItem(fileName);
        else
            return CacheItem.empty();
    }

    @Override
    public final boolean hasItemState(String fileName) {
        if (cacheMap != null)
            return cacheMap.hasItemState(fileName);
        else
            return false;
    }

    @Override
    public final boolean isItemCached(String fileName) {
        if (cacheMap != null)
            return cacheMap.isItemCached(fileName);
        else
            return false;
    }

    @Override
    public final String getItemFilePath(String fileName) {
        if (cacheMap != null)
            return cacheMap.getItemFilePath(fileName);
        else
            return "";
    }

    @Override
    public final String getItemFileName(String fileName) {
        if (cacheMap != null)
            return cacheMap.getItemFileName(fileName);
        else
            return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        else
            return "";
    }

    /**
     * SAVED, LOADED and CANCELLED carry only the map file name, under FILENAME.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("id.exampledev.sholawatmuhammadnabina.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("id.exampledev.sholawatmuhammadnabina.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("id.exampledev.sholawatmuhammadnabina.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for finished downloads and for updates completed by AudioCacheUpdater, with the
     * source URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("id.exampledev.sholawatmuhammadnabina.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FROM_URI", fromUri);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("id.exampledev.sholawatmuhammadnabina.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FROM_URI", fromUri);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra, used when no message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("id.exampledev.sholawatmuhammadnabina.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This overload puts the message itself under the FILE extra.
     */
    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("id.exampledev.sholawatmuhammadnabina.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This overload sends the message under ERROR_MESSAGE and the item key or name under FILE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("id.exampledev.sholawatmuhammadnabina.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.ERROR_MESSAGE", message);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when FileDownloader reports that a tracked download has begun.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("id.exampledev.sholawatmuhammadnabina.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.FROM_URI", fromUri);
        intent.putExtra("id.exampledev.sholawatmuhammadnabina.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

}
