/*
 * Rebuilds an AudioCacheMap from a private app file on the service's worker thread and broadcasts
 * the outcome. The response starts as ERROR and becomes LOADED, carrying the map as a parcelable
 * extra, only after every item has been read. Either way it carries FILENAME, so the receiver can
 * tell which load answered.
 */
package com.callevio.masmo3akichkabdil7amid;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, as AudioCacheSaver wrote it, back into an AudioCacheMap.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        Intent responseIntent;

        filename = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME");
        responseIntent = new Intent("com.callevio.masmo3akichkabdil7amid.AudioCacheLoader.broadcast.ERROR");
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            AudioCacheMap map = new AudioCacheMap();
            // Fields are read in the order AudioCacheSaver writes them: key, path, priority,
            // status name, cached flag. Reordering either side corrupts every later item.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                map.items.put(in.readUTF(), item);
                item.path = in.readUTF();
                item.priority = in.readInt();
                // valueOf throws IllegalArgumentException for a name that is not a current
                // constant, and the RuntimeException catch turns that into ERROR.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.cached = in.readBoolean();
            }
            responseIntent.setAction("com.callevio.masmo3akichkabdil7amid.AudioCacheLoader.broadcast.LOADED");
            responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.AUDIO_CACHE", map);
        } catch (IOException | RuntimeException e) {
            // a missing or unreadable file is answered with ERROR
        }
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME", filename);
        sendBroadcast(responseIntent);
    }
}
