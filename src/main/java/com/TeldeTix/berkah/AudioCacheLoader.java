package com.TeldeTix.berkah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file named by FILENAME into a new map, registers it under that name
 * with AudioCacheService and broadcasts LOADED; FILE_NOT_FOUND when the file is missing or, for
 * MERGE_AND_DELETE, marked not found; ERROR when it can't be read; CANCELLED when stopped before
 * it finished.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set on the main thread by onDestroy and read on the worker thread. It is checked once,
     * before the file is read.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
        File file = getFileStreamPath(filename);
        // Stays ERROR only when reading throws; every other outcome replaces it.
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (!file.exists() || (merge && AudioCacheService.isNotFound(this, filename))) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // Reported as ERROR
            }
        }
        // The outcome is the last part of the action. Both extras come back so a reply can be
        // matched to its request.
        Intent reply = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        reply.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
