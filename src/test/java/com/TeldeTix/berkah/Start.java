package com.TeldeTix.berkah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The start: plays Android's part for AudioCacheService under Robolectric, and no more. It
 * creates the service, sends it the intents given in the property "intents", creates each service
 * that the code starts with the intent that it was started with, lets the main looper run until
 * nothing more comes, prints every local broadcast with its extras and destroys the service at
 * the end. The tests use the same host.
 *
 *   mvn -q test -Dtest=Start -Dintents="START SET_ITEM FROM_URI=http://a/b.mp3 STATUS=QUEUED"
 *
 * A word without "=" begins an intent: an action of AudioCacheService (its last part); the name of
 * another service of the package, which is then started itself; or SELECT, a bound client's
 * selectFile(FILENAME, MERGE), made at once after the intent before it, before what that intent
 * started has run. The words with "=" that follow are its extras, named by their last
 * part: true and false are booleans, whole numbers ints, and anything else a string.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Every action and extra name starts with this; received() takes names without it, and
     * describe() strips it for printing.
     */
    private static final String PREFIX = "com.example.audioplayer.";
    private static final String[] SENDERS = {
            "AudioCache", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater", "FileDownloader"};
    private static final String[] RESULTS = {
            "STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
            "CANCELLED", "SAVED", "LOADED", "DELETED", "FILE_NOT_FOUND"};
    /**
     * settle() returns only after this much real time with nothing happening, so each call costs
     * at least 300 ms.
     */
    private static final long QUIET_MILLIS = 300;

    Application app;
    ServiceController<AudioCacheService> cache;
    final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<? extends Service>> workers = new ArrayList<>();
    private int startId;
    private boolean print;

    @Test
    public void run() throws Exception {
        // Only run() prints; tests leave this false and read the broadcasts list instead.
        print = true;
        start();
        for (Intent intent : parse(System.getProperty("intents", "START"))) {
            // SELECT is handled before settle(), so the selection lands before the looper runs
            // what the previous intent set off.
            if (PREFIX.concat("AudioCache.action.SELECT").equals(intent.getAction())) {
                // At once, before what the intent before it started has run
                bind().selectFile(intent.getStringExtra(PREFIX + "extra.FILENAME"),
                        intent.getBooleanExtra(PREFIX + "extra.MERGE", false));
                continue;
            }
            // Lets everything the previous intent set off finish first, so the printed broadcasts
            // keep the order of the intents.
            settle();
            if (intent.getComponent() != null) {
                startWorker(intent);
            } else {
                send(intent);
            }
        }
        settle();
        // The service counts as in the foreground if it gave a foreground notification and did not
        // stop the foreground afterwards.
        ShadowService shadow = shadowOf(cache.get());
        System.out.println("in the foreground: "
                + (shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped()));
        stop();
    }

    private List<Intent> parse(String words) throws Exception {
        List<Intent> intents = new ArrayList<>();
        for (String word : words.trim().split("\\s+")) {
            int equals = word.indexOf('=');
            if (equals < 0) {
                Intent intent = new Intent();
                try {
                    // A word naming a class of this package becomes an explicit intent, which
                    // run() starts as a worker rather than sending to the cache.
                    intent.setClass(app, Class.forName(getClass().getPackage().getName() + "." + word));
                } catch (ClassNotFoundException e) {
                    intent.setAction(PREFIX + "AudioCache.action." + word);
                }
                intents.add(intent);
                continue;
            }
            // An extra before any intent word throws IndexOutOfBoundsException.
            Intent intent = intents.get(intents.size() - 1);
            String name = PREFIX + "extra." + word.substring(0, equals);
            String value = word.substring(equals + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(name, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(name, Integer.parseInt(value));
            } else {
                intent.putExtra(name, value);
            }
        }
        return intents;
    }

    /** Listens to every local broadcast, then creates AudioCacheService. */
    void start() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An IntentFilter with no categories would reject broadcasts that carry this one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String sender : SENDERS) {
            for (String result : RESULTS) {
                // 5 senders × 11 results give 55 actions; a broadcast with any other action is not
                // recorded.
                filter.addAction(PREFIX + sender + ".broadcast." + result);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println(describe(intent));
                }
            }
        }, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        // Assumes onBind returns a ServiceBinder; any other binder fails the cast.
        return ((ServiceBinder<AudioCacheService>) cache.get().onBind(new Intent())).getService();
    }

    void send(Intent intent) {
        // startId is shared with the workers, so every start gets a distinct id, counting from 1.
        cache.withIntent(intent).startCommand(0, ++startId);
    }

    @SuppressWarnings("unchecked")
    void startWorker(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        workers.add(Robolectric.buildService(type, intent).create().startCommand(0, ++startId));
    }

    /**
     * Runs the main looper, creates the services that were started and destroys those that
     * stopped themselves, until nothing has happened for a while.
     */
    void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < QUIET_MILLIS) {
            // Read before idle() runs. A worker still in the list counts as activity, so settle()
            // returns only once every worker has stopped itself.
            boolean busy = !workers.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Each service the code started is created at once with the intent it was started
            // with.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; busy = true) {
                startWorker(next);
            }
            for (Iterator<ServiceController<? extends Service>> it = workers.iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> worker = it.next();
                // Only workers that called stopSelf are destroyed; the others stay and keep
                // settle() busy.
                if (shadowOf(worker.get()).isStoppedBySelf()) {
                    worker.destroy();
                    it.remove();
                }
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            // Lets real time pass so work on other threads can post to the main looper before
            // quiet is judged.
            Thread.sleep(10);
        }
    }

    void stop() throws Exception {
        cache.destroy();
        // Runs the broadcasts and services that onDestroy set off.
        settle();
    }

    /** The broadcasts so far with the given action, such as "AudioCache.broadcast.SAVED". */
    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private static String describe(Intent intent) {
        // Assumes the action starts with PREFIX, as every action in the filter does.
        StringBuilder text = new StringBuilder(intent.getAction().substring(PREFIX.length()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Sorted keys keep the printed line the same whatever order the Bundle holds them in.
            for (String key : new TreeSet<>(extras.keySet())) {
                text.append(' ').append(key.replace(PREFIX + "extra.", "")).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }
}
