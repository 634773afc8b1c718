/*
 * Runs a bound and started Android service that owns the current AudioCacheMap of audio downloads.
 * It drives separate loader, saver, downloader and updater services with intents and hears their
 * results through four inner receivers on the local broadcast manager. Item status changes stamp
 * lastChangeTime and are broadcast again, and saveIfChanged compares that stamp with lastSaveTime,
 * which only a SAVED reply advances. Each download handed to the downloader raises activeDownloads
 * and keeps the service in the foreground; each finish, cancel or error of a counted download
 * lowers it, and at zero the cache is saved if changed and the notification removed. savingFile
 * and loadingFile hold the one file whose save or load is in flight, and a static registry keeps
 * maps by filename across service instances.
 */
package com.TeldeTix.berkah;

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
 * Implements AudioCacheApi by passing each item call to cacheMap, so clients bound through onBind
 * and intents sent to onStartCommand act on the same map; each of those calls returns a neutral
 * value or does nothing once onDestroy has cleared the map.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Filename-to-map registry kept in a static field, so it outlives any one service instance. It
     * stays null until the first registerMap with a non-empty name and is then a
     * ConcurrentHashMap, which allows concurrent reads and writes. selectFile looks here first, so
     * a map registered earlier is reused instead of loaded again.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Assigned in onCreate and used for every broadcast and receiver of this service, so messages
     * stay inside the app process; it must not be used before onCreate runs.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Filename of the cache chosen by selectFile, empty before that. Each download request carries
     * it to the downloader, and the receivers compare the echoed name with it to tell downloads
     * for this cache from those for another one; save and load requests without a filename fall
     * back to it.
     */
    String currentFile = "";
    /**
     * Both stamps are in milliseconds and the cache counts as changed while lastChangeTime is
     * later. For example, a status change at 5000 with the last save at 4000 makes hasChanges true
     * until a SAVED reply sets lastSaveTime to the later reply time.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Name of the file whose save is in flight, or empty when idle; startSaving skips a second
     * request for the same name and the saver receiver ignores replies for any other name.
     */
    private String savingFile;
    /**
     * Same rule for loads: load skips a name already loading, and the loader receiver clears it
     * when that file's reply arrives, except for the merge-and-delete not-found and error replies.
     */
    private String loadingFile;
    /**
     * File waiting for the save in flight to end; when non-empty the saver receiver loads it after
     * a SAVED, CANCELLED or ERROR reply, and load clears it once it starts that file.
     */
    private String queuedFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Urls whose downloads this instance follows. The set is created on first use and set back to
     * null whenever its last url is removed, so isPending and every removal check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads holding the foreground notification; raised only by download, lowered by each
     * finish, cancel or error of a counted url, and clamped after every decrement so it never
     * stays below zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so download progress and the busy icon update one notification on the
     * audio_cache channel made in onCreate.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional outside listener set through setStatusListener; cacheStatusListener forwards to it
     * only when it is not null.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Receives the map's reports about deleting an item's file: success becomes a DELETED
     * broadcast, failure an ERROR broadcast with the url and a message naming the path.
     */
    private AudioCacheMap.MapListener mapListener = (url, path, success) -> {
        if (success) {
            broadcastDeleted(url, path);
        } else {
            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built at construction without a status listener; onCreate attaches cacheStatusListener, and
     * selectFile or a merged load may later replace it with a map from the registry.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Attached as the status listener of whichever map is current. Stamping lastChangeTime first
     * is what makes the next saveIfChanged write the cache; the STATUS_CHANGE broadcast carries
     * the status as its enum constant name, the same form SET_ITEM accepts in onStartCommand.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = (url, status) -> {
        // Remember the change so that the cache gets saved
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
        intent.putExtra("com.example.audioplayer.extra.FILE", url);
        localBroadcast.sendBroadcast(intent);
        // Forward the change to the registered listener
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    };

    /**
     * Adds, replaces or, for a null map, removes the entry for a non-empty filename; null or empty
     * names are ignored. Removal needs its own branch because ConcurrentHashMap rejects null
     * values. The registry itself is created here on first use.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when none is stored
     * under that name.
     */
    static public AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Sets a flag named notfound_ plus the filename in the private AudioCacheService preferences,
     * e.g. notfound_songs.cache for songs.cache, which isNotFound reads back. apply writes to disk
     * in the background, so the call does not block; null or empty names store nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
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
     * False while both stamps are zero, as at start; true once an item changed after the last
     * confirmed save.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current cache only if it changed; startSaving does nothing while currentFile is
     * empty or a save of it is already in flight.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Reads the flag set by markNotFound; false for an empty name or when the flag was never set.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Starts the separate saver service unless a save of this same name is running. The intent
     * carries only the filename, and the map is registered under that name before the saver is
     * started. startForegroundService expects the started service, from API level O on, to call
     * startForeground soon after it starts.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Created lazily with a download title and icon; ongoing keeps it from being swiped away while
     * downloads run, and alert-once keeps each progress update from sounding again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set when null; ArraySet keeps one copy of a repeated url.
     */
    private void trackDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    // Asks the updater to record a download that finished for a cache other than the current one
    private void startUpdater(String filename, String key, String path, Intent source) {
        // filename, key and path must all be non-empty, else nothing is started.
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty()
                || path == null || path.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        // Copies every extra of the downloader's broadcast, such as AUTOPLAY and AUTOPLAY_INTENT;
        // the three puts below come after, so their values replace any extra of the same name.
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.example.audioplayer.extra.KEY", key);
        intent.putExtra("com.example.audioplayer.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * False while the set is null or for a null url.
     */
    final boolean isPending(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", url);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message, used when there is no text to show.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error tied to a file or url, with a message meant for display.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.audioplayer.extra.FILE", file);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike, keyed by the cache filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent once a loaded cache became current, by either LOADED path of the loader receiver.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Shared by the map listener and the asynchronous deletion in delete.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", url);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Makes a filename's map current and records the name. With no map registered, a fresh empty
     * map is registered under the name and a load is started; the old map's items are not carried
     * over here. With a map registered, this service's listeners move onto it, and with merge true
     * the current map's items are merged into it before it replaces cacheMap; the loader receiver
     * calls this with merge true after LOADED for the current file.
     */
    final void selectFile(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            // If map was not found create a new empty one and start loading it
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheStatusListener;
            AudioCacheService.registerMap(filename, cacheMap);
            load(filename);
        } else {
            // We found a map cached for this filename. Set listeners and merge if required
            map.mapListener = mapListener;
            map.statusListener = cacheStatusListener;
            // The identity check keeps a map from being merged into itself when the same file is
            // selected again.
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Saves regardless of hasChanges; callers wanting the check use saveIfChanged or the
     * ONLY_IF_CHANGED extra.
     */
    final void save(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Starts the loader for a non-empty name unless that name is already loading, using plain
     * startService; the loader receiver handles its replies. Starting a load also takes the file
     * off the queue.
     */
    final void load(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API level O and must exist before the download
        // notification is posted on one: low importance, hidden on the lock screen, no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Start from an empty map if none is set yet
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Attached here so status changes on the starting map are stamped and broadcast.
        cacheMap.statusListener = cacheStatusListener;

        // Register for downloader updates
        if (downloaderReceiver == null) {
            // Hears all five downloader replies for any cache file; FileDownloaderReceiver decides
            // which ones belong to this cache.
            IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
        }
        // Register for saver updates
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcast.registerReceiver(saverReceiver, intentFilter);
            // No save or load is in flight at start, so these names are reset to empty.
            savingFile = "";
        }
        // Register for loader updates
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcast.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }
        // Register for updater updates
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcast.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; START only makes sure the service is running.
        String action = intent.getAction();
        if (action.equals("com.example.audioplayer.AudioCache.action.START")) {
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFile. With ONLY_IF_CHANGED true the
            // save runs only when hasChanges holds, so a request with no extras saves the current
            // file unconditionally.
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0 ) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                save(filename);
            }
        } else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0 ) {
                filename = currentFile;
            }
            load(filename);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
            // Only non-empty urls are applied. STATUS must be an ItemStatus constant name, as
            // valueOf throws IllegalArgumentException for any other text.
            String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            // Only the extras present are applied
            if (url != null && url.length() > 0) {
                if (intent.hasExtra("com.example.audioplayer.extra.SIZE")) {
                    setItemSize(url, intent.getIntExtra("com.example.audioplayer.extra.SIZE", 0));
                }
                if (intent.hasExtra("com.example.audioplayer.extra.ENABLED")) {
                    setItemEnabled(url, intent.getBooleanExtra("com.example.audioplayer.extra.ENABLED", false));
                }
                String status = intent.getStringExtra("com.example.audioplayer.extra.STATUS");
                if (status != null) {
                    setItemStatus(url, CacheItem.ItemStatus.valueOf(status));
                }
            }
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
            // Overwrite, autoplay and the optional PendingIntent pass straight to download, whose
            // boolean result is dropped.
            String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
            // delete checks for a null or empty url itself.
            String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            delete(url);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // repeat these commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Disconnect downloader updates receiver if registered
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Disconnect saver updates receiver if registered
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        // Disconnect loader updates receiver if registered
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        // Disconnect updater updates receiver if registered
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Let's make sure that if we are leaving we saved everything
        saveIfChanged();

        if (cacheMap != null) {
            // Do not listen to map events until someone else connects us again
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Follows every downloader broadcast. A reply counts for this service when its
     * AUDIO_CACHE_FILENAME equals currentFile or its url is an item of the current map; a finished
     * download for another cache is also passed to the updater. The action checks are separate
     * ifs, but an intent has one action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Is this download from current cache?
            boolean isCurrentCache = false;
            String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFile)) {
                isCurrentCache = true;
            }

            // Marks the item DOWNLOADING, follows the url even when this instance did not start
            // it, and sends the url and target path on.
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentCache || cacheMap.hasItem(url))) {
                    String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    cacheMap.setItemStatus(url, CacheItem.ItemStatus.DOWNLOADING);
                    trackDownload(url);
                    broadcastDownloading(url, path);
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                // Just making sure url is defined and valid
                if (url != null && url.length() > 0) {
                    // Make sure this download is relevant to this cache instance
                    if (isCurrentCache || cacheMap.hasItem(url)) {
                        // Get local filesystem path when data is stored on disk
                        String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        cacheMap.setItemEnabled(url, true);
                        cacheMap.setItemStatus(url, CacheItem.ItemStatus.DOWNLOADED);
                        // Autoplay audio immediately if requested
                        boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            // send fires the caller's autoplay action; a cancelled PendingIntent
                            // is skipped without effect.
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Let everyone know that file was downloaded
                        boolean pending = (isCurrentCache || isPending(url));
                        // pending was read just above, before the url leaves the set here; reading
                        // it afterwards would give false for a url from another cache file and
                        // leave activeDownloads raised.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (pending) {
                            // Current-cache replies count down even for a url this instance never
                            // followed, and the clamp keeps the counter at zero. Example: two
                            // downloads give 2; the first reply leaves 1 and the notification
                            // stays; the second reaches 0, saves the changed cache, and
                            // stopForeground(true) removes the notification.
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // If downloaded file was not part of current cache let the updater record it
                    if (!isCurrentCache) {
                        // A download for another cache file is recorded by the updater, even when
                        // the url is also an item of the current map. If the url was followed here
                        // it has already left the set, so the updater's SAVED reply only
                        // broadcasts DOWNLOADED again; otherwise that reply does the counting
                        // down.
                        String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        startUpdater(filename, url, path, intent);
                    }
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentCache || cacheMap.hasItem(url))) {
                    long progress = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
                    String to = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    // Shows the text after the last '/', or after the last backslash when there is
                    // no slash; e.g. /cache/a/song.mp3 gives song.mp3, a path with neither
                    // separator is shown whole, and a missing path shows empty text.
                    String filenameOnly = "";
                    if (to != null) {
                        filenameOnly = to;
                        int position = to.lastIndexOf('/');
                        if (position < 0) {
                            position = to.lastIndexOf('\\');
                        }
                        if (position >= 0) {
                            filenameOnly = to.substring(position + 1);
                        }
                    }
                    // Uses the same id as startForeground, so the foreground notification itself
                    // updates; the byte counts are cast to int for setProgress.
                    Notification notification = getNotificationBuilder().setContentText(filenameOnly)
                            .setProgress((int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Let's check who cancelled this transfer
                String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentCache || cacheMap.hasItem(url))) {
                    // A cancel only changes the item's status, the follow set and the counter; no
                    // broadcast is sent from this branch.
                    cacheMap.setItemStatus(url, CacheItem.ItemStatus.CANCELLED);
                    boolean pending = (isCurrentCache || isPending(url));
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                // Let's check who had an error downloading
                String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentCache || cacheMap.hasItem(url))) {
                    cacheMap.setItemStatus(url, CacheItem.ItemStatus.ERROR);
                    // A message from the downloader is sent on; without one, the generic error
                    // with empty FILE goes out.
                    String error = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        broadcastDownloadError(error);
                    } else {
                        broadcastError();
                    }
                    boolean pending = (isCurrentCache || isPending(url));
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        void broadcastDownloading(String url, String path) {
            Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.FROM_URI", url);
            intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
            localBroadcast.sendBroadcast(intent);
        }

        /**
         * Unlike broadcastErrorMessage, carries no FILE extra.
         */
        void broadcastDownloadError(String error) {
            Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", error);
            localBroadcast.sendBroadcast(intent);
        }
    }

    /**
     * Follows replies from the updater, which records downloads for cache files other than the
     * current one. Replies are matched by url key alone, with no cache filename; only keys still
     * followed here lower activeDownloads, while SAVED broadcasts DOWNLOADED in both cases.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                // Just making sure url is defined and valid
                if (key != null && key.length() > 0) {
                    // Get local filesystem path when data is stored on disk
                    String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
                    // Autoplay audio immediately if requested
                    boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                    // Autoplay runs when the reply carries AUTOPLAY true and a PendingIntent; a
                    // cancelled one is skipped.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Let everyone know that file was downloaded
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Let's check who cancelled this transfer
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                // Just making sure url is defined and valid
                if (key != null && key.length() > 0) {
                    // Unlike the downloader receiver, nothing is broadcast here; only the follow
                    // set and the counter change.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Let's check who had an error downloading
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                // Just making sure url is defined and valid
                if (key != null && key.length() > 0) {
                    // Same counting down as for a cancel, again without any broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles the saver's replies for the file in savingFile only. Only SAVED advances
     * lastSaveTime, so after CANCELLED or ERROR hasChanges stays true and the next saveIfChanged
     * tries again. Each outcome frees savingFile and then starts a queued load, so that load waits
     * for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // If data was successfully saved to disk, update last save timestamp
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    // Load the file that was queued while saving
                    if (queuedFile != null && queuedFile.length() > 0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

        /**
         * Tells listeners a save was confirmed for this filename.
         */
        void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
            localBroadcast.sendBroadcast(intent);
        }
    }
    /**
     * Handles the loader's replies. MERGE_AND_DELETE marks a load whose file is folded into the
     * current cache and then removed; without it, a LOADED reply changes the cache only for the
     * current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                    // loadingFile is freed before either branch, so a later load of the same name
                    // can start even when this reply is otherwise ignored.
                    if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                    if (merge) {
                        AudioCacheMap map = null;
                        // A merge reply for the current file leaves map null, so nothing else
                        // happens.
                        if (!filename.equals(currentFile)) {
                            map = AudioCacheService.getMap(filename);
                        }
                        if (map != null) {
                            map.mapListener = mapListener;
                            map.statusListener = cacheStatusListener;
                            // Merge the current map into the loaded one and use it from now on
                            if (map != cacheMap && cacheMap != null) {
                                // The current map's items go into the loaded map, which then
                                // becomes current and is registered under currentFile.
                                map.merge(cacheMap);
                            }
                            cacheMap = map;
                            AudioCacheService.registerMap(currentFile, cacheMap);

                            // Delete the loaded cache file
                            File file = getFileStreamPath(filename);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete runs asynchronously and its outcome is not
                            // used.
                            final String path = file.getAbsolutePath();
                            // Make sure file exists before we try to delete it
                            if (file.exists()) {
                                new FileDeleteTask(success -> {
                                    // The result of the deletion is ignored
                                }).execute(path);
                            }
                            // Indicate that this file was not found and should not be considered
                            markNotFound(AudioCacheService.this, filename);
                            // Dropping the registry entry means a later selectFile of that name
                            // starts from a fresh empty map and a new load.
                            AudioCacheService.registerMap(filename, null);
                            // The merged map has not been saved under currentFile yet, so the
                            // stamp makes the next saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // selectFile with merge lets a map registered under this name take over,
                        // merging the current items in when it is a different object; the stamp
                        // then marks the loaded state for saving.
                        selectFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            }

            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Only a cancel for the file being loaded is reported and frees loadingFile.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // With merge, a missing file is only flagged as not found and nothing is
                // broadcast; otherwise an error goes out when it was the file being loaded.
                boolean merge = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Errors on a merge load are dropped; others broadcast an error and free
                // loadingFile when they match it.
                boolean merge = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    @Override
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public final void setItemSize(String url, int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(url, size);
        }
    }

    @Override
    public final void setItemEnabled(String url, boolean enabled) {
        if (cacheMap != null) {
            cacheMap.setItemEnabled(url, enabled);
        }
    }

    @Override
    public final void setItemStatus(String url, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(url, status);
        }
    }

    @Override
    public final boolean hasItem(String url) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(url);
        }
        return result;
    }

    @Override
    public final boolean isSaved(String url) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isSaved(url);
        }
        return result;
    }

    @Override
    public final String getItemPath(String url) {
        // Empty string when there is no map.
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getItemPath(url);
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        // CacheItem.empty() is returned when there is no map to ask.
        return CacheItem.empty();
    }

    public final boolean downloadFile(String url) {
        // Plain download with no overwrite, no autoplay and no PendingIntent.
        return download(url, false, false, null);
    }
    /**
     * Returns true when the request is already pending, already satisfied from disk or handed to
     * the downloader; false when there is no map, the url is null or empty, or no connection is
     * available. Only a request handed to the downloader raises the foreground counter and the
     * busy notification.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        // If this file was already requested no need to do anything else
        if (isPending(url)) {
            // A url already followed counts as success without touching its status, the counter or
            // the notification.
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0) {
            // Reuse the file already on disk unless overwriting was requested
            if (!overwrite && cacheMap.isSaved(url)) {
                String path = cacheMap.getItemPath(url);
                File file = new File(path);
                // An item recorded as saved whose file is gone falls through and is downloaded
                // again; when the file exists the item becomes READY and ALREADY_IN_CACHE is sent
                // in place of any download.
                if (file.exists()) {
                    cacheMap.setItemStatus(url, CacheItem.ItemStatus.READY);
                    // Broadcast that this file was already available locally
                    Intent intent = new Intent();
                    intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.audioplayer.extra.FROM_URI", url);
                    intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(intent);
                    return true;
                }
            }
            // Without a connection nothing changes and false is returned.
            if (ConnectivityUtils.isAvailable()) {
                // Save file that was just requested as queued for download
                cacheMap.setItemStatus(url, CacheItem.ItemStatus.QUEUED);
                // If directory does not exist create it
                new File(cacheMap.getDirectory()).mkdirs();
                // Make sure to put downloaded data into folder dedicated to this file map
                String filename = cacheMap.createFileName(url);
                // The name from createFileName is stored on the item before getItemPath is read
                // for TO_PATH, so the target path uses this new name.
                cacheMap.setItemFileName(url, filename);
                // Hand the download over to the file downloader
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.audioplayer.extra.FROM_URI", url);
                downloadIntent.putExtra("com.example.audioplayer.extra.TO_PATH", cacheMap.getItemPath(url));
                downloadIntent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                // currentFile travels with the request and comes back in the downloader's replies,
                // so they can still be matched after another cache file was selected.
                downloadIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.example.audioplayer.extra.OVERWRITE", overwrite);
                // Reject responses served as html
                ArrayList<String> forbiddenTypes = new ArrayList<>();
                forbiddenTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", forbiddenTypes);
                // Put "busy" icon on notification bar
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Count running downloads so the icon stays until the last one finishes
                activeDownloads += 1;
                // Every request calls startForeground with the same id, so one notification stands
                // for all running downloads. The url is followed only after the downloader starts,
                // and later requests for it return true at once through isPending.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                trackDownload(url);
                result = true;
            }
        }
        return result;
    }

    public final boolean delete(String url) {
        boolean result = false;
        // True for any url the map records as saved, even when its path is empty and nothing is
        // done; false for a null or empty url, no map, or an unsaved item.
        if (cacheMap != null && url != null && url.length() > 0 && cacheMap.isSaved(url)) {
            String path = cacheMap.getItemPath(url);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The deletion runs asynchronously; the item is updated and DELETED sent only
                    // once it succeeds, while this method has already returned true. The map is
                    // held here because onDestroy clears the field before a deletion may end.
                    AudioCacheMap map = cacheMap;
                    new FileDeleteTask(success -> {
                        if (success) {
                            map.setItemEnabled(url, false);
                            map.setItemStatus(url, CacheItem.ItemStatus.READY);
                            broadcastDeleted(url, path);
                        } else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // A file already missing from disk resets the item at once, disabled and
                    // READY, without a DELETED broadcast.
                    cacheMap.setItemEnabled(url, false);
                    cacheMap.setItemStatus(url, CacheItem.ItemStatus.READY);
                }
            }
            result = true;
        }
        return result;
    }
}
