package com.TeldeTix.berkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";
    private final Start host = new Start();
    private AudioCacheService service;

    @Before
    public void setUp() {
        host.start();
        service = host.bind();
    }

    private static Intent action(String name, String filename) {
        return new Intent("com.example.audioplayer.AudioCache.action." + name)
                .putExtra("com.example.audioplayer.extra.FILENAME", filename);
    }

    @Test
    public void saveThenLoadGivesTheItemsBackAndOnlyIfChangedSkipsAnUnchangedSave() throws Exception {
        service.cacheMap.setItemFileName(A, "a.mp3");
        service.setItemEnabled(A, true);
        service.setItemSize(A, 7);
        // B has a status but no file, and must survive the save as well.
        service.setItemStatus(B, CacheItem.ItemStatus.QUEUED);
        host.send(action("SAVE_CACHE", "saved"));
        host.settle();
        host.send(action("LOAD_CACHE", "saved"));
        host.settle();

        AudioCacheMap loaded = AudioCacheService.getMap("saved");
        // LOAD_CACHE registers a new map under the name and leaves the current one in place.
        assertNotSame(service.cacheMap, loaded);
        // The folder is saved with the map, so loaded paths still point at the same files.
        assertEquals(service.cacheMap.getDirectory(), loaded.getDirectory());
        assertEquals(service.getItemPath(A), loaded.getItemPath(A));
        assertEquals(7, loaded.getItem(A).size);
        assertTrue(loaded.isSaved(A));
        assertEquals(CacheItem.ItemStatus.QUEUED, loaded.getItem(B).status);
        assertEquals(1, host.received("AudioCache.broadcast.SAVED").size());

        // Nothing changed since the last save, so no second SAVED may be broadcast.
        host.send(action("SAVE_CACHE", "saved").putExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals(1, host.received("AudioCache.broadcast.SAVED").size());
    }

    @Test
    public void selectFileOfALoadedNameSwitchesToItsMapWithTheCurrentOneMerged() throws Exception {
        // "kept" is saved into "selected". Then the current map points A at "dropped", so both
        // maps hold a file for A.
        File kept = keepFile("kept.mp3");
        host.send(action("SAVE_CACHE", "selected"));
        host.settle();
        host.send(action("LOAD_CACHE", "selected"));
        host.settle();
        service.setItemStatus(B, CacheItem.ItemStatus.QUEUED);
        File dropped = keepFile("dropped.mp3");

        service.selectFile("selected", true);
        host.settle();
        assertSame(AudioCacheService.getMap("selected"), service.cacheMap);
        assertTrue(service.hasItem(B));
        // Both maps hold a file for A: the selected map's stays, the other is deleted
        assertEquals(kept.getPath(), service.getItemPath(A));
        assertTrue(kept.exists());
        assertFalse(dropped.exists());
        assertEquals(dropped.getPath(), host.received("AudioCache.broadcast.DELETED").get(0)
                .getStringExtra("com.example.audioplayer.extra.TO_PATH"));
    }

    private File keepFile(String name) throws Exception {
        service.cacheMap.setItemFileName(A, name);
        service.setItemEnabled(A, true);
        File file = new File(service.getItemPath(A));
        // The map never creates its folder, so the test does.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void mergeLoadFoldsAnOldFileInDeletesItAndMarksItNotFound() throws Exception {
        service.setItemStatus(A, CacheItem.ItemStatus.QUEUED);
        // A separate map with its own folder, written as an older cache file.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setItemFileName(B, "b.mp3");
        old.setItemEnabled(B, true);
        File oldFile = host.app.getFileStreamPath("old");
        old.write(oldFile);
        Intent merge = new Intent(host.app, AudioCacheLoader.class)
                .putExtra("com.example.audioplayer.extra.FILENAME", "old")
                .putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
        // Sent straight to the loader with MERGE_AND_DELETE.
        host.startWorker(merge);
        host.settle();

        assertTrue(service.hasItem(A));
        assertEquals(old.getItemPath(B), service.getItemPath(B));
        // After the merge, the old file is gone and its name is marked, so it can't be merged a
        // second time.
        assertFalse(oldFile.exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "old"));
        assertEquals("old", host.received("AudioCache.broadcast.LOADED").get(0)
                .getStringExtra("com.example.audioplayer.extra.FILENAME"));

        // A name marked not found is not merged again
        old.write(oldFile);
        host.startWorker(merge);
        host.settle();
        assertEquals(1, host.received("AudioCacheLoader.broadcast.FILE_NOT_FOUND").size());
        assertTrue(oldFile.exists());
    }

    @Test
    public void loadOfAMissingFileEndsInError() throws Exception {
        // The service answers the load of a missing file with ERROR.
        host.send(action("LOAD_CACHE", "missing"));
        host.settle();
        assertEquals(1, host.received("AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void loadOfTheSameNameTwiceIsAnsweredTwice() throws Exception {
        host.send(action("SAVE_CACHE", "twice"));
        host.settle();
        host.send(action("LOAD_CACHE", "twice"));
        host.settle();
        host.send(action("LOAD_CACHE", "twice"));
        host.settle();
        // Each LOAD_CACHE runs the loader again, even for a name already loaded.
        assertEquals(2, host.received("AudioCacheLoader.broadcast.LOADED").size());
    }

    @Test
    public void destroySavesAChangeNotYetSaved() throws Exception {
        service.selectFile("kept", false);
        host.settle();
        // The change comes after the select, so only stopping the service can have written it.
        service.setItemStatus(A, CacheItem.ItemStatus.QUEUED);
        host.stop();
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("kept")).hasItem(A));
    }
}
