/*
 * Runs AudioCacheService under Robolectric and records what it broadcasts. The constructor clears
 * the local broadcast singleton, registers a receiver that appends each cache broadcast to
 * broadcasts, and starts the service with the START action. Tests then deliver more actions
 * through send, and await pumps the main looper and any services started along the way until a
 * condition holds. The remaining methods query the recorded broadcasts by action suffix. The main
 * service and every started service draw their start ids from one shared counter.
 */
package id.torratia.sholawatmuhammadnabina;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in the tests: starts AudioCacheService as Android does, records its
 * broadcasts and runs each service that it starts, one instance per class.
 */
final class Host {

    /**
     * Prefix for extra keys; statuses appends FILE and STATUS to it to read a status broadcast.
     */
    static final String EXTRA = "id.exampledev.sholawatmuhammadnabina.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by service class, so a later intent for the same class reaches the instance already
     * created rather than a new one.
     */
    final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
    final ServiceController<AudioCacheService> controller;
    /**
     * The first startCommand uses 1; every later one pre-increments, so the first send uses 2.
     */
    private int startId = 1;

    Host() {
        try {
            // The support library's manager is a process-wide singleton that Robolectric does not
            // reset: without this, the receivers of earlier tests' services would still answer.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        IntentFilter filter = new IntentFilter();
        // Only these nine actions are recorded; a broadcast with any other action never reaches
        // the list.
        for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
            filter.addAction("id.exampledev.sholawatmuhammadnabina.AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create runs before startCommand, as Android does, with flags 0 and start id 1.
        controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, startId);
    }

    static Intent action(String name) {
        return new Intent("id.exampledev.sholawatmuhammadnabina.AudioCache.action." + name);
    }

    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        // onBind gets a bare intent, and the returned binder is cast to ServiceBinder to reach the
        // live instance.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    void send(Intent intent) {
        // Always delivers to the same instance, so service state carries over between sends.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    void runStartedServices() {
        Intent intent;
        // Loops until the queue is empty, so services started by other started services are also
        // run in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = started.get(type);
                if (service == null)
                    started.put(type, Robolectric.buildService(type, intent).create().startCommand(0, ++startId));
                else
                    service.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * Runs the main looper and the started services until done holds, for ten seconds at most.
     */
    void await(BooleanSupplier done) {
        // Gives a ten-second deadline measured with nanoTime, which wall-clock changes do not
        // affect.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            // The condition is checked only after idling, so even a condition that is already true
            // waits for one full pass.
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        fail("timed out");
    }

    /**
     * The last broadcast of the given name, or null.
     */
    Intent broadcast(String name) {
        // Scans from the end so the newest match wins. Matching on the ".broadcast." suffix means
        // "DOWNLOAD" does not match "…broadcast.DOWNLOADED".
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(".broadcast." + name))
                return broadcasts.get(i);
        }
        return null;
    }

    int count(String name) {
        int count = 0;
        for (Intent intent : broadcasts)
            count += intent.getAction().endsWith(".broadcast." + name) ? 1 : 0;
        return count;
    }

    Intent awaitBroadcast(String name) {
        // Any earlier broadcast of this name already satisfies the wait, so this can return a
        // stale one.
        await(() -> broadcast(name) != null);
        return broadcast(name);
    }

    List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps broadcast order, so the list reads as the file's status history, oldest first.
            if (intent.getAction().endsWith(".STATUS_CHANGE") && key.equals(intent.getStringExtra(EXTRA + "FILE")))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        return statuses;
    }
}
