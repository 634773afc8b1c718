package com.TeldeTix.berkah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Any bytes do; the server sends them as audio/mpeg.
     */
    private static final byte[] AUDIO = "not really audio, but bytes all the same".getBytes();
    private final Start host = new Start();
    /**
     * Counts requests that reach the server, to show that a repeat is not fetched.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private String audioUrl;
    private String pageUrl;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port; the real one is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes() : AUDIO;
            fetches.incrementAndGet();
            // The page's type carries a charset parameter, which the downloader strips before its
            // check.
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        audioUrl = base + "/a.mp3";
        pageUrl = base + "/page.html";
        host.start();
        service = host.bind();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent download(String url) {
        return new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD")
                .putExtra("com.example.audioplayer.extra.FROM_URI", url);
    }

    private boolean inForeground() {
        // In the foreground only while a notification was set and not yet removed.
        return shadowOf(service).getLastForegroundNotification() != null
                && !shadowOf(service).isForegroundStopped();
    }

    @Test
    public void downloadStoresTheBytesAndSendsTheAutoplayIntent() throws Exception {
        // FLAG_IMMUTABLE: newer Android rejects a PendingIntent without a mutability flag.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.send(download(audioUrl).putExtra("com.example.audioplayer.extra.AUTOPLAY", true)
                .putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", play));
        host.settle();

        assertEquals(1, host.received("AudioCache.broadcast.DOWNLOADED").size());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(audioUrl)).toPath()));
        assertTrue(service.isSaved(audioUrl));
        // The autoplay PendingIntent is sent once the download ends.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertFalse(inForeground());
    }

    @Test
    public void aRepeatIsAlreadyInCacheAndOverwriteFetchesAgain() throws Exception {
        host.send(download(audioUrl));
        host.settle();
        host.send(download(audioUrl));
        host.settle();
        // The second request is answered from the cache without a fetch.
        assertEquals(1, host.received("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertFalse(inForeground());
        assertEquals(1, fetches.get());

        // OVERWRITE forces a second fetch of the same url.
        host.send(download(audioUrl).putExtra("com.example.audioplayer.extra.OVERWRITE", true));
        host.settle();
        assertEquals(2, fetches.get());
        assertEquals(2, host.received("AudioCache.broadcast.DOWNLOADED").size());
    }

    @Test
    public void anHtmlAnswerEndsInError() throws Exception {
        host.send(download(pageUrl));
        host.settle();
        assertEquals(1, host.received("AudioCache.broadcast.ERROR").size());
        assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(pageUrl).status);
        // The refused answer leaves no file at the item's path.
        assertFalse(new File(service.getItemPath(pageUrl)).exists());
        assertFalse(inForeground());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        service.selectFile("first", false);
        host.settle();
        // Queued while "first" is current. "second" is selected before it ends, so the result must
        // go to the file of "first".
        host.send(download(audioUrl));
        service.selectFile("second", false);
        host.settle();

        // That write is done by the updater, not the saver.
        assertEquals(1, host.received("AudioCacheUpdater.broadcast.SAVED").size());
        AudioCacheMap first = AudioCacheMap.read(host.app.getFileStreamPath("first"));
        assertTrue(first.isSaved(audioUrl));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, first.getItem(audioUrl).status);
        assertEquals(1, host.received("AudioCache.broadcast.DOWNLOADED").size());
        assertFalse(inForeground());
    }
}
