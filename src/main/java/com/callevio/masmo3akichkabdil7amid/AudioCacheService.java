/*
 * Runs as an Android service that owns an in-memory audio cache, serves it through the AudioCache
 * interface, and drives three helper services by intents and broadcasts. download hands a URI to
 * FileDownloader, and FileDownloaderReceiver turns that service's progress broadcasts into item
 * status and re-sends them under AudioCache actions; delete removes a cached file on a
 * FileDeleteTask. Saving and loading the whole cache go through AudioCacheSaver and
 * AudioCacheLoader, tracked by the saving and loading flags and pending names so that only the
 * reply for the current request is acted on, and a load asked for during a save waits in
 * queuedLoadName until the save ends. A completed load swaps in the cache object carried by the
 * reply, and onDestroy saves it back to the file it came from before dropping it. onStartCommand
 * turns action intents into these calls, and the receivers registered in onCreate are what let
 * replies reach the service.
 */
package com.callevio.masmo3akichkabdil7amid;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Receivers for the downloader, saver and loader broadcasts; each is created and registered
     * once in onCreate, then unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set when a save service is started and cleared by any saver reply for pendingSaveName; while
     * it is true, startLoad only records the requested name in queuedLoadName.
     */
    private boolean saving;
    /**
     * Name of the save in flight; saver replies for any other name are ignored. It starts null,
     * and equals on null is false, so the first save is never taken for a duplicate.
     */
    private String pendingSaveName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Mirror of the save pair for the loader service; pendingLoadName filters loader replies and
     * blocks a second start of the same file while it is pending.
     */
    private boolean loading;
    private String pendingLoadName;

    /**
     * File the current cache was loaded from; it stays empty until a LOADED reply, so onDestroy
     * only saves a cache that came from a file, and saves it back to that same file.
     */
    String cacheFileName = "";
    String queuedLoadName = ""; // start load after save has completed

    /**
     * Generic failure notice with an empty FILE extra, used when no message or name is at hand, so
     * listeners cannot tell from it which request failed.
     */
    final void broadcastError() {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.callevio.masmo3akichkabdil7amid.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Turns a cache status change into a broadcast; the STATUS extra is the enum constant's name,
     * so a receiver can restore it with CacheItem.Status.valueOf.
     */
    final void broadcastStatus(String fromUri, CacheItem.Status status) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.callevio.masmo3akichkabdil7amid.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.STATUS", status.name());
        intent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void startSave(String filename) {
        Intent intent;

        // An empty name, no cache (as after onDestroy) or the same name already pending makes this
        // a no-op. A different name while a save runs is still started and replaces
        // pendingSaveName, so only the newer save's reply is acted on.
        if ((filename == null) || (filename.length() <= 0)) return;
        if (cache == null) return;
        if (filename.equals(pendingSaveName)) return;

        intent = new Intent(this, AudioCacheSaver.class);
        // The whole map travels as a parcelable extra, so cache must be an AudioCacheMap here or
        // the cast throws ClassCastException.
        intent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME", filename);
        // From here until a saver reply for this name arrives, startLoad defers loads instead of
        // starting them.
        saving = true;
        pendingSaveName = filename;
        startService(intent);
    }

    final void startLoad(String filename) {
        Intent intent;

        if ((filename == null) || (filename.length() <= 0)) return;
        if (cache == null) return;
        if (filename.equals(pendingLoadName)) return;
        // A load during a save is deferred and only the latest name is kept; the saver receiver
        // starts it once the save is saved, cancelled or failed. For example startLoad("a") then
        // startLoad("b") mid-save leaves queuedLoadName as "b".
        if (saving) {
            queuedLoadName = filename;
            return;
        }

        // Only the file name is passed; the loaded cache comes back inside the LOADED reply.
        intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME", filename);
        loading = true;
        pendingLoadName = filename;
        startService(intent);

        // if this is the loadName we may have queued up, then clear it
        if (filename.equals(queuedLoadName)) queuedLoadName = "";
    }

    // implementation of AudioCache interface
    AudioCache cache = new AudioCacheMap();
    /**
     * Client listener kept outside the cache, so it survives the cache object being replaced; the
     * wrapper listeners installed in onCreate and on LOADED forward each status callback to it
     * after broadcasting.
     */
    private AudioCache.Listener listener;

    /**
     * This and the following delegates forward to cache and fall back to a neutral result (false,
     * NONE, an empty string, CacheItem.empty()) or do nothing when cache is null, as it is after
     * onDestroy.
     */
    @Override
    public final boolean contains(String fromUri) {
        return (cache != null) ? cache.contains(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null) ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        return (cache != null) ? cache.getStatus(fromUri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getPath(String fromUri) {
        return (cache != null) ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        return (cache != null) ? cache.getTempPath(fromUri) : "";
    }

    @Override
    public final String createPath(String fromUri) {
        return (cache != null) ? cache.createPath(fromUri) : "";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    @Override
    public final void setListener(AudioCache.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemPriority(String fromUri, int priority) {
        if (cache != null) cache.setItemPriority(fromUri, priority);
    }

    /**
     * Also the target of the SET_ITEM action in onStartCommand, which sets priority and status in
     * one call.
     */
    @Override
    public final void setItemState(String fromUri, int priority, CacheItem.Status status) {
        if (cache != null) cache.setItemState(fromUri, priority, status);
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }

    @Override
    public final void setItemPath(String fromUri, String path) {
        if (cache != null) cache.setItemPath(fromUri, path);
    }

    @Override
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cache != null) cache.setItemFlag(fromUri, flag);
    }

    /**
     * Maps FileDownloader broadcasts onto item state and re-sends them under AudioCache actions;
     * each branch ignores an empty FROM_URI or a URI not in the cache, so downloads of other URIs
     * leave the cache untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String toPath;
            Intent responseIntent;
            boolean autoplay;

            String action = intent.getAction();
            // This test stands apart from the else-if chain below; since an intent carries one
            // action, at most one branch still runs.
            if ("com.callevio.masmo3akichkabdil7amid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                if (cache.contains(fromUri)) {
                    toPath = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // broadcast that we are downloading
                    responseIntent = new Intent();
                    responseIntent.setAction("com.callevio.masmo3akichkabdil7amid.AudioCache.broadcast.DOWNLOADING");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI", fromUri);
                    responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.TO_PATH", toPath);
                    sendBroadcast(responseIntent);
                }
            }
            if ("com.callevio.masmo3akichkabdil7amid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                if (cache.contains(fromUri)) {
                    toPath = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.TO_PATH");
                    // Marks the item as holding a downloaded file; delete clears the same flag
                    // again.
                    cache.setItemFlag(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // AUTOPLAY from the downloader's broadcast, false when absent, is copied
                    // unchanged into the DOWNLOADED reply.
                    autoplay = intent.getBooleanExtra("com.callevio.masmo3akichkabdil7amid.extra.AUTOPLAY", false);

                    // broadcast that we have downloaded
                    responseIntent = new Intent();
                    responseIntent.setAction("com.callevio.masmo3akichkabdil7amid.AudioCache.broadcast.DOWNLOADED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI", fromUri);
                    responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.TO_PATH", toPath);
                    responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.AUTOPLAY", autoplay);
                    sendBroadcast(responseIntent);
                }
            } else if ("com.callevio.masmo3akichkabdil7amid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                if (cache.contains(fromUri)) {
                    // A cancel only updates the status; unlike the other branches it sends no
                    // AudioCache broadcast of its own.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.callevio.masmo3akichkabdil7amid.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                if (cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader travels in the FILE extra of the
                    // ERROR broadcast; otherwise broadcastError sends the same action with FILE
                    // empty.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        responseIntent = new Intent();
                        responseIntent.setAction("com.callevio.masmo3akichkabdil7amid.AudioCache.broadcast.ERROR");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FILE", errorMessage);
                        sendBroadcast(responseIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Returns true when the file is already cached or a download was handed to FileDownloader, and
     * false for an empty URI, a null cache or unavailable storage. overwrite only decides whether
     * the cached-file shortcut is tried; the downloader is always told OVERWRITE false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        boolean ret;

        ret = false;
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (overwrite == false) {
                // are we in the cache already?
                if (cache.isCached(fromUri)) {
                    String toPath = cache.getPath(fromUri);
                    // isCached alone is not relied on: if the file has gone from storage, the code
                    // falls through and downloads again.
                    File file = new File(toPath);

                    // verify that the file exists
                    if (file.exists()) {
                        // Example: a cached URI whose file exists gets READY and one
                        // ALREADY_IN_CACHE broadcast with the stored path and autoplay, and no
                        // download starts.
                        cache.setStatus(fromUri, CacheItem.Status.READY);

                        // broadcast that we are already in the cache
                        final Intent in;
                        in = new Intent();
                        in.setAction("com.callevio.masmo3akichkabdil7amid.AudioCache.broadcast.ALREADY_IN_CACHE");
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI", fromUri);
                        in.putExtra("com.callevio.masmo3akichkabdil7amid.extra.TO_PATH", toPath);
                        in.putExtra("com.callevio.masmo3akichkabdil7amid.extra.AUTOPLAY", autoplay);
                        sendBroadcast(in);
                        return true;
                    }
                }
            }

            if (StorageUtils.isAvailable()) {
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // initialize the file ready to download
                new File(cache.getDirectory()).mkdirs();
                String tempPath = cache.createPath(fromUri);
                // The new path is stored on the item before the service starts, and TO_PATH below
                // is read back from the cache.
                cache.setItemPath(fromUri, tempPath);

                // hand the download over to the FileDownloader service
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI", fromUri);
                intent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.TO_PATH", cache.getPath(fromUri));
                // Asks the server for any audio type, while the list below names text/html as a
                // rejected MIME type.
                intent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.OVERWRITE", false);
                // reject responses that come back as HTML
                ArrayList<String> unaccpetableMimeTypes = new ArrayList<String>();
                unaccpetableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.callevio.masmo3akichkabdil7amid.extra.UNACCEPTABLE_MIME_TYPES", unaccpetableMimeTypes);
                startService(intent);

                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns false only when the URI is empty, cache is null, storage is unavailable or the item
     * is not cached; otherwise true, even when the stored path is empty and nothing changes. When
     * the file exists, the real outcome arrives later as a DELETED or ERROR broadcast from the
     * task callback.
     */
    public final boolean delete(final String fromUri) {
        boolean ret;

        ret = true;
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0) && StorageUtils.isAvailable()
                && cache.isCached(fromUri)) {
            final String path = cache.getPath(fromUri);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback captures fromUri and path, hence both are final; on success the
                    // item is reset as in the missing-file branch and DELETED is broadcast with
                    // the path.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                cache.setItemFlag(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);

                                // broadcast that the file was deleted
                                Intent in;
                                in = new Intent();
                                in.setAction("com.callevio.masmo3akichkabdil7amid.AudioCache.broadcast.DELETED");
                                in.addCategory(Intent.CATEGORY_DEFAULT);
                                in.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI", fromUri);
                                in.putExtra("com.callevio.masmo3akichkabdil7amid.extra.TO_PATH", path);
                                sendBroadcast(in);
                            } else {
                                // This ERROR broadcast differs from the others: the text goes in
                                // ERROR_MESSAGE and FILE carries the URI, while elsewhere FILE
                                // holds the message or is empty.
                                String msg = getString(R.string.unable_to_delete_file, path);
                                Intent in = new Intent();
                                in.setAction("com.callevio.masmo3akichkabdil7amid.AudioCache.broadcast.ERROR");
                                in.addCategory(Intent.CATEGORY_DEFAULT);
                                in.putExtra("com.callevio.masmo3akichkabdil7amid.extra.ERROR_MESSAGE", msg);
                                in.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FILE", fromUri);
                                sendBroadcast(in);
                            }
                        }
                    }).execute(path);
                } else {
                    // A missing file counts as already deleted: the item is reset to unflagged
                    // READY, with no DELETED broadcast.
                    cache.setItemFlag(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Shared by the saver and loader receivers; FILENAME is the cache file whose save or load was
     * cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.callevio.masmo3akichkabdil7amid.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheSaver replies. Each outcome, saved, cancelled or error, clears the save
     * state only when FILENAME matches pendingSaveName, then starts any load queued during the
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String filename;
            Intent responseIntent;

            action = intent.getAction();
            if ("com.callevio.masmo3akichkabdil7amid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveName)) {
                    // broadcast that we have saved
                    responseIntent = new Intent();
                    responseIntent.setAction("com.callevio.masmo3akichkabdil7amid.AudioCache.broadcast.SAVED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME", filename);
                    sendBroadcast(responseIntent);

                    // saving must be false before startLoad runs below; otherwise startLoad would
                    // just queue the name again and the load would never start.
                    saving = false;
                    pendingSaveName = "";
                    // start the load of the queued up load
                    if ((queuedLoadName != null) && (queuedLoadName.length() > 0)) {
                        startLoad(queuedLoadName);
                        // Cleared here too because startLoad can return early, for example when
                        // the name equals pendingLoadName, without clearing it; the queued request
                        // is then dropped.
                        queuedLoadName = "";
                    }
                }
            } else if ("com.callevio.masmo3akichkabdil7amid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    pendingSaveName = "";
                    // start the load of the queued up load
                    if ((queuedLoadName != null) && (queuedLoadName.length() > 0)) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.callevio.masmo3akichkabdil7amid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveName)) {
                    broadcastError();
                    saving = false;
                    pendingSaveName = "";
                    // start the load of the queued up load
                    if ((queuedLoadName != null) && (queuedLoadName.length() > 0)) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies, acting only on the name held in pendingLoadName, as the
     * saver receiver does for saves.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String filename;
            Intent responseIntent;

            action = intent.getAction();
            if ("com.callevio.masmo3akichkabdil7amid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingLoadName)) {
                    cacheFileName = filename;
                    // The loaded cache replaces the current object outright rather than merging
                    // into it, so the forwarding listener has to be attached again below.
                    cache = intent.getParcelableExtra("com.callevio.masmo3akichkabdil7amid.extra.AUDIO_CACHE");
                    // Drops a queued request for the file just loaded so it is not loaded a second
                    // time.
                    if (filename.equals(queuedLoadName)) queuedLoadName = "";
                    cache.setListener(new AudioCache.Listener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.Status status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) listener.onStatusChanged(fromUri, status);
                        }
                    });
                    // broadcast that we have loaded
                    responseIntent = new Intent();
                    responseIntent.setAction("com.callevio.masmo3akichkabdil7amid.AudioCache.broadcast.LOADED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME", filename);
                    sendBroadcast(responseIntent);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.callevio.masmo3akichkabdil7amid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.callevio.masmo3akichkabdil7amid.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingLoadName)) {
                    broadcastError();
                    loading = false;
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Bound clients reach this service through a LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * The field initializer already gives a fresh map; this also replaces a null cache or the
     * shared AudioCacheMap.DEFAULT, so the listener below is never attached to the shared
     * instance.
     */
    @Override
    public void onCreate() {
        IntentFilter filter;

        // create a cache to use before the actual one is loaded up
        if ((cache == null) || (cache == AudioCacheMap.DEFAULT)) {
            cache = new AudioCacheMap();
        }
        // Each status callback from the cache is broadcast as STATUS_CHANGE and then passed to the
        // client listener, if one is set.
        cache.setListener(new AudioCache.Listener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.Status status) {
                broadcastStatus(fromUri, status);
                if (listener != null) listener.onStatusChanged(fromUri, status);
            }
        });

        // downloader
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.callevio.masmo3akichkabdil7amid.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.callevio.masmo3akichkabdil7amid.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.callevio.masmo3akichkabdil7amid.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.callevio.masmo3akichkabdil7amid.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // saver
        if (saverReceiver == null) {
            filter = new IntentFilter("com.callevio.masmo3akichkabdil7amid.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.callevio.masmo3akichkabdil7amid.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.callevio.masmo3akichkabdil7amid.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                pendingSaveName = "";
            }
        }

        // loader
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.callevio.masmo3akichkabdil7amid.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.callevio.masmo3akichkabdil7amid.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.callevio.masmo3akichkabdil7amid.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                pendingLoadName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered as not exported, so only broadcasts from
     * this app or the system reach it; older versions use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers go first, so no reply changes state during shutdown; the save then starts while
     * cache is still set, since startSave returns early on a null cache, and only after that is
     * the listener detached and cache dropped.
     */
    @Override
    public void onDestroy() {
        // unregister receivers
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }

        // save the cache
        startSave(cacheFileName);

        // clean up
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Each action maps onto one public operation, and START does nothing beyond having the service
     * running. SAVE_CACHE and LOAD_CACHE fall back to the same default file name when FILENAME is
     * missing or empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        action = intent.getAction();
        if (action.equals("com.callevio.masmo3akichkabdil7amid.AudioCache.action.START")) {
        } else if (action.equals("com.callevio.masmo3akichkabdil7amid.AudioCache.action.SAVE_CACHE")) {
            String saveFileName = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME");
            if ((saveFileName == null) || (saveFileName.length() == 0)) {
                saveFileName = "com.callevio.masmo3akichkabdil7amid_cache.dat";
            }
            startSave(saveFileName);
        } else if (action.equals("com.callevio.masmo3akichkabdil7amid.AudioCache.action.LOAD_CACHE")) {
            String loadFileName = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME");
            if ((loadFileName == null) || (loadFileName.length() == 0)) {
                loadFileName = "com.callevio.masmo3akichkabdil7amid_cache.dat";
            }
            startLoad(loadFileName);
        } else if (action.equals("com.callevio.masmo3akichkabdil7amid.AudioCache.action.SET_ITEM")) {
            String fromUri = intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // STATUS must hold the name of a CacheItem.Status constant, the form
                // broadcastStatus sends; valueOf throws for any other text, and PRIORITY defaults
                // to 0.
                setItemState(fromUri, intent.getIntExtra("com.callevio.masmo3akichkabdil7amid.extra.PRIORITY", 0),
                        CacheItem.Status.valueOf(intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.STATUS")));
            }
        } else if (action.equals("com.callevio.masmo3akichkabdil7amid.AudioCache.action.DOWNLOAD")) {
            download(
                    intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI"),
                    intent.getBooleanExtra("com.callevio.masmo3akichkabdil7amid.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.callevio.masmo3akichkabdil7amid.extra.AUTOPLAY", false)
            );
        } else if (action.equals("com.callevio.masmo3akichkabdil7amid.AudioCache.action.DELETE")) {
            delete(
                    intent.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI")
            );
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver commands.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    private final Handler handler = new Handler();
}
