package com.TeldeTix.berkah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name, then broadcasts SAVED, or ERROR, or CANCELLED when stopped before it finished.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Shared with AudioCacheUpdater, so both writers use one notification id.
     */
    static final int FOREGROUND_ID = 0x0ac5;

    /**
     * Set on the main thread by onDestroy and read on the worker thread. It is checked only before
     * writing.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification that a cache file writer shows while it runs in the foreground. */
    static Notification foregroundNotification(Context context) {
        // Posts to the "audio_cache" channel, which must exist on Android 8 and later.
        // AudioCacheServiceTest checks that START creates it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: Android asks for startForeground at once
        startForeground(FOREGROUND_ID, foregroundNotification(this));
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        // When getMap gives null, nothing is written and the reply stays ERROR.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                // Writes whatever the map holds now; the service may still be changing it.
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // Reported as ERROR
            }
        }
        Intent reply = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
