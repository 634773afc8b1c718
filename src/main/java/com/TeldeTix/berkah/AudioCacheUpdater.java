package com.TeldeTix.berkah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended for a cache file other than the current one: KEY becomes
 * downloaded and enabled at PATH in the map of AUDIO_CACHE_FILENAME, which is written back to its
 * file. Broadcasts SAVED with all of its intent's extras, ERROR, or CANCELLED when stopped before
 * it finished.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set on the main thread by onDestroy and read on the worker thread before any work.
     */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same id and notification as the saver, so only one notification shows while either runs.
        startForeground(AudioCacheSaver.FOREGROUND_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(filename);
                // A registered map takes the change first, so it and the written file agree;
                // otherwise the file is read fresh.
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null && file.exists()) {
                    map = AudioCacheMap.read(file);
                }
                // With no registered map and no file, nothing is written and the reply stays
                // ERROR.
                if (map != null) {
                    // Path and enabled come before status, so a listener hears DOWNLOADED only
                    // once the item is usable.
                    map.setItemPath(key, path);
                    map.setItemEnabled(key, true);
                    map.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                    map.write(file);
                    result = "SAVED";
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // Reported as ERROR
            }
        }
        Intent reply = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra comes back, so the receiver can tell which download and file this
        // was.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        stopForeground(true);
        super.onDestroy();
    }
}
