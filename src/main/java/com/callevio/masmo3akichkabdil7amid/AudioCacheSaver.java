/*
 * Runs on the service's worker thread, writing a parcelled cache map to a private app file and
 * broadcasting SAVED or ERROR with the file name. openFileOutput in MODE_PRIVATE replaces any
 * earlier content of that file.
 */
package com.callevio.masmo3akichkabdil7amid;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME: the item count, then for each item
 * its URI, path, priority, status name and cached flag. AudioCacheLoader reads the same format.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        AudioCacheMap map;
        Intent responseIntent;

        filename = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME");
        // A missing AUDIO_CACHE extra leaves map null; the NullPointerException is then thrown
        // inside the try and ends as ERROR.
        map = intent.getParcelableExtra("com.callevio.masmo3akichkabdil7amid.extra.AUDIO_CACHE");
        responseIntent = new Intent("com.callevio.masmo3akichkabdil7amid.AudioCacheSaver.broadcast.SAVED");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            // The count comes first so the loader knows how many records follow.
            out.writeInt(map.items.size());
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.priority);
                // The enum's name is stored, so renaming a Status constant makes older files fail
                // to load.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
            }
        } catch (IOException | RuntimeException e) {
            responseIntent.setAction("com.callevio.masmo3akichkabdil7amid.AudioCacheSaver.broadcast.ERROR");
        }
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME", filename);
        sendBroadcast(responseIntent);
    }
}
