package com.TeldeTix.berkah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP or HTTPS into TO_PATH, one request after another, off the main
 * thread. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each carrying the
 * request's extras back.
 */
public class FileDownloader extends IntentService {
    /**
     * PROGRESS goes out at most once per 64 KiB (65536 bytes), plus once when the count reaches
     * the stated total.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File to = new File(request.getStringExtra("com.example.audioplayer.extra.TO_PATH"));
        // Without OVERWRITE, an existing file is answered DOWNLOADED and no request is made.
        if (!request.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false) && to.exists()) {
            reply(request, "DOWNLOADED");
            return;
        }
        reply(request, "DOWNLOADING");
        // Data goes to a side file first, so nothing is left at TO_PATH unless the fetch succeeds
        File part = new File(to.getPath() + ".part");
        String error;
        try {
            error = fetch(request, part);
        } catch (IOException e) {
            error = e.toString();
        }
        // A stop mid-read still returns null, so stopped is checked again before the rename. A
        // failed rename ends as ERROR.
        if (error == null && !stopped && part.renameTo(to)) {
            reply(request, "DOWNLOADED");
            return;
        }
        part.delete();
        // to is deleted too, so a failed OVERWRITE leaves no old file behind.
        to.delete();
        // CANCELLED only when the fetch itself gave no error.
        if (error == null && stopped) {
            reply(request, "CANCELLED");
        } else {
            Intent intent = new Intent(request);
            intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE",
                    error != null ? error : "Unable to write " + to);
            reply(intent, "ERROR");
        }
    }

    /** Writes the answer's body to the file; gives the reason when the answer is refused. */
    private String fetch(Intent request, File file) throws IOException {
        String from = request.getStringExtra("com.example.audioplayer.extra.FROM_URI");
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            String accept = request.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any answer outside 2xx, an unfollowed redirect included, ends here with no file
            // written.
            if (code < 200 || code > 299) {
                return "HTTP " + code + " " + connection.getResponseMessage() + ": " + from;
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(
                    "com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                return "Unacceptable content type " + type + ": " + from;
            }
            // -1 when the length is unknown, and then done == total never holds.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                // A stop leaves the loop early with a partial file, which the caller deletes.
                for (int n = in.read(buffer); n >= 0 && !stopped; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP || done == total) {
                        reported = done;
                        // A copy of the request, so each PROGRESS carries its extras back.
                        Intent progress = new Intent(request);
                        progress.putExtra("com.example.audioplayer.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.example.audioplayer.extra.TOTAL_BYTES", total);
                        reply(progress, "PROGRESS");
                    }
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private void reply(Intent request, String result) {
        Intent intent = new Intent("com.example.audioplayer.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
