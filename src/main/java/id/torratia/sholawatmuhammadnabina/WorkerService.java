/*
 * Base for the cache file and download services. onStartCommand queues work on one executor
 * thread, so starts run strictly in order, and each finished start calls stopSelf with its id.
 * Subclasses implement work and answer through broadcast.
 */
package id.torratia.sholawatmuhammadnabina;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A started service that does the work of each start on one worker thread, one after another,
 * answers through LocalBroadcastManager and stops itself when nothing is left to do.
 */
abstract class WorkerService extends Service {

    private ExecutorService executor;

    /**
     * The work of one start, on the worker thread.
     */
    abstract void work(Intent intent);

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
                work(intent);
                // stopSelf(startId) stops the service only when this is the latest start, so it
                // lives until the last queued work has run.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued work finish and does not interrupt the running one.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Broadcasts the action, category DEFAULT, with the extras of the given intent.
     */
    final void broadcast(String action, Intent extras) {
        Intent intent = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filter, as DownloadTest's progress
        // receiver does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
