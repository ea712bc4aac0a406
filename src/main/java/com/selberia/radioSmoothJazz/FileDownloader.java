/*
 * Runs one download per request on the IntentService worker thread and announces each stage as a
 * local broadcast whose action ends in the stage name. A request whose target already exists and
 * lacks OVERWRITE ends at DOWNLOADED with no network use. Otherwise the HTTP status and content
 * type are checked before any byte is written. The body is then streamed to the file, with
 * PROGRESS sent every PROGRESS_STEP bytes.
 */
package com.selberia.radioSmoothJazz;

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
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into the file TO_PATH. Every broadcast carries the extras of its
 * request: DOWNLOADING first, PROGRESS while the body is copied, then DOWNLOADED, or ERROR with
 * ERROR_MESSAGE, in which case no partial file is left at TO_PATH.
 */
public class FileDownloader extends IntentService {

    /**
     * 64 KiB; with full 8192-byte reads, PROGRESS goes out after every eighth read.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.selberia.radioSmoothJazz.extra.TO_PATH"));
        // An existing file is kept unless OVERWRITE asks for a new copy.
        if (!intent.getBooleanExtra("com.selberia.radioSmoothJazz.extra.OVERWRITE", false) && file.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 ends in ERROR, with the status line as its message.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.selberia.radioSmoothJazz.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "audio/mpeg; charset=x" becomes "audio/mpeg" and is
            // lowercased, so the list's entries must be lowercase to match.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long copied = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    copied += count;
                    if (copied - reported >= PROGRESS_STEP) {
                        reported = copied;
                        broadcastProgress(intent, copied, total);
                    }
                }
                // One last PROGRESS carries the final count, even when the loop has just reported
                // it, so listeners always see the full total.
                broadcastProgress(intent, copied, total);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Deletes whatever is at TO_PATH, including a copy already there when OVERWRITE was
            // set.
            file.delete();
            Intent error = new Intent();
            // Some exceptions have no message; their toString then names the exception type
            // instead.
            error.putExtra("com.selberia.radioSmoothJazz.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            send(intent, "ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent intent = new Intent();
        intent.putExtra("com.selberia.radioSmoothJazz.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.TOTAL_BYTES", total);
        send(request, "PROGRESS", intent);
    }

    private void broadcast(Intent request, String name) {
        send(request, name, new Intent());
    }

    private void send(Intent request, String name, Intent intent) {
        intent.setAction("com.selberia.radioSmoothJazz.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are added last, so a request extra with the same name as a stage
        // extra would replace it.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
