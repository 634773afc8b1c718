package com.TeldeTix.berkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Items are only set for this url here; no test in this class downloads it.
     */
    private static final String URL = "http://127.0.0.1/a.mp3";
    private final Start host = new Start();

    @Before
    public void setUp() {
        host.start();
    }

    private static Intent action(String name) {
        return new Intent("com.example.audioplayer.AudioCache.action." + name)
                .putExtra("com.example.audioplayer.extra.FROM_URI", URL);
    }

    @Test
    public void startCreatesChannelAndBinderStatusReachesBroadcastAndListener() throws Exception {
        host.send(action("START"));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // START creates the "audio_cache" channel that the foreground notifications use.
        assertNotNull(manager.getNotificationChannel("audio_cache"));

        AudioCacheService service = host.bind();
        List<String> heard = new ArrayList<>();
        service.setStatusListener((url, status) -> heard.add(url + " " + status));
        // A status set through the bound service must reach both the local broadcast and the
        // listener set on it.
        service.setItemStatus(URL, CacheItem.ItemStatus.DOWNLOADING);
        host.settle();

        Intent change = host.received("AudioCache.broadcast.STATUS_CHANGE").get(0);
        assertEquals("DOWNLOADING", change.getStringExtra("com.example.audioplayer.extra.STATUS"));
        // The changed item's url comes back under the FILE extra.
        assertEquals(URL, change.getStringExtra("com.example.audioplayer.extra.FILE"));
        assertEquals(List.of(URL + " DOWNLOADING"), heard);
    }

    @Test
    public void setItemAppliesTheExtrasPresent() throws Exception {
        host.send(action("SET_ITEM").putExtra("com.example.audioplayer.extra.SIZE", 12)
                .putExtra("com.example.audioplayer.extra.ENABLED", true)
                .putExtra("com.example.audioplayer.extra.STATUS", "QUEUED"));
        // Only STATUS is given, so the size and enabled of the first request must stay.
        host.send(action("SET_ITEM").putExtra("com.example.audioplayer.extra.STATUS", "ERROR"));
        host.settle();

        CacheItem item = host.bind().getItem(URL);
        assertEquals(12, item.size);
        assertTrue(item.enabled);
        assertEquals(CacheItem.ItemStatus.ERROR, item.status);
        // Each of the two status changes is broadcast once.
        assertEquals(2, host.received("AudioCache.broadcast.STATUS_CHANGE").size());
    }

    @Test
    public void deleteRemovesTheFileOrNamesThePathItCannotDelete() throws Exception {
        AudioCacheService service = host.bind();
        // The item is placed through cacheMap, in the map's own folder.
        service.cacheMap.setItemFileName(URL, "a.mp3");
        service.setItemEnabled(URL, true);
        File file = new File(service.getItemPath(URL));
        // The map never creates its folder, so the test does.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        host.send(action("DELETE"));
        host.settle();
        assertFalse(file.exists());
        // Deleting also leaves the item not saved.
        assertFalse(service.isSaved(URL));
        Intent deleted = host.received("AudioCache.broadcast.DELETED").get(0);
        assertEquals(file.getPath(), deleted.getStringExtra("com.example.audioplayer.extra.TO_PATH"));

        // A folder that holds a file can't be deleted as one file
        assertTrue(new File(file, "inside").mkdirs());
        // Enabled again so that DELETE acts on the path once more.
        service.setItemEnabled(URL, true);
        host.send(action("DELETE"));
        host.settle();
        assertTrue(file.exists());
        Intent error = host.received("AudioCache.broadcast.ERROR").get(0);
        assertEquals("Unable to delete " + file.getPath(),
                error.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE"));
    }
}
