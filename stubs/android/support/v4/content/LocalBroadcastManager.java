/*
 * Stand-in for the Android support library's LocalBroadcastManager, which no registry here
 * serves: broadcasts stay inside the process and reach each registered receiver whose
 * IntentFilter matches, delivered on the main looper.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context here yields a fresh manager that has lost every
        // registered receiver, unlike the support library, which creates its single instance once
        // and keeps it.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        registrations.removeIf(registration -> registration.receiver == receiver);
    }

    public synchronized boolean sendBroadcast(Intent intent) {
        boolean sent = false;
        for (Registration registration : registrations) {
            if (registration.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(
                    appContext.getContentResolver()), intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0) {
                mainHandler.post(() -> deliver(registration, intent));
                sent = true;
            }
        }
        return sent;
    }

    private void deliver(Registration registration, Intent intent) {
        synchronized (this) {
            // A receiver unregistered after the send gets nothing
            if (!registrations.contains(registration)) {
                return;
            }
        }
        registration.receiver.onReceive(appContext, intent);
    }
}
