/*
 * Downloads one URL per intent over HttpURLConnection on the service's worker thread and reports
 * by broadcast, each answer carrying FROM_URI. Checks run in order before any byte is written: an
 * existing target without OVERWRITE, a status outside 2xx, then a content type on the caller's
 * rejection list. Each of these ends in ERROR with a message. onDestroy runs on another thread and
 * sets the volatile flag that the copy loop polls.
 */
package com.callevio.masmo3akichkabdil7amid;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH off the main thread and broadcasts DOWNLOADING, then DOWNLOADED,
 * ERROR or, when the service is destroyed during the transfer, CANCELLED. A failed or cancelled
 * transfer leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    /**
     * onDestroy writes this and the worker thread reads it; volatile makes the write visible
     * between reads.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri;
        String toPath;
        File file;
        Intent responseIntent;
        HttpURLConnection connection = null;

        fromUri = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI");
        toPath = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.TO_PATH");
        file = new File(toPath);
        responseIntent = new Intent("com.callevio.masmo3akichkabdil7amid.FileDownloader.broadcast.DOWNLOADED");
        try {
            // This check comes before connecting, so an existing file is left alone when OVERWRITE
            // is false or absent.
            if (file.exists() && !intent.getBooleanExtra("com.callevio.masmo3akichkabdil7amid.extra.OVERWRITE", false)) {
                throw new IOException(toPath + " already exists");
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any code from 200 to 299 is accepted; a 404 ends as ERROR with the message HTTP 404
            // for the URI.
            if ((code < 200) || (code > 299)) throw new IOException("HTTP " + code + " for " + fromUri);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.callevio.masmo3akichkabdil7amid.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and without parameters: text/html;
            // charset=utf-8 becomes text/html, so list entries must be written that way.
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }

            Intent downloading = new Intent("com.callevio.masmo3akichkabdil7amid.FileDownloader.broadcast.DOWNLOADING");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            downloading.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI", fromUri);
            downloading.putExtra("com.callevio.masmo3akichkabdil7amid.extra.TO_PATH", toPath);
            // DOWNLOADING goes out only after the checks pass, just before the body is read.
            sendBroadcast(downloading);

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The flag is tested before each read of up to 8192 bytes, so a destroy stops the
                // copy once the read already under way has been written.
                for (int n; !destroyed && ((n = in.read(buffer)) >= 0); ) out.write(buffer, 0, n);
            } catch (IOException e) {
                // The partial file is removed before the error passes to the outer catch, which
                // turns it into ERROR.
                file.delete();
                throw e;
            }
            // A loop ended by the flag has written only part of the body, so that file is deleted
            // and CANCELLED is sent without TO_PATH.
            if (destroyed) {
                file.delete();
                responseIntent.setAction("com.callevio.masmo3akichkabdil7amid.FileDownloader.broadcast.CANCELLED");
            } else {
                responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.TO_PATH", toPath);
                responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.callevio.masmo3akichkabdil7amid.extra.AUTOPLAY", false));
            }
        } catch (IOException | RuntimeException e) {
            responseIntent.setAction("com.callevio.masmo3akichkabdil7amid.FileDownloader.broadcast.ERROR");
            responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.ERROR_MESSAGE", e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI", fromUri);
        sendBroadcast(responseIntent);
    }
}
