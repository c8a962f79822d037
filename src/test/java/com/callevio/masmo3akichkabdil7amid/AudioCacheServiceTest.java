/*
 * Checks AudioCacheService end to end against a local HTTP server, with AndroidHost starting the
 * helper services and waiting for their broadcasts after each run. Each test gets a new server on
 * a free port and a new host. Tests read results from the last broadcast of an action, from files
 * on disk and from the service's getters.
 */
package com.callevio.masmo3akichkabdil7amid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The downloaded file is compared byte for byte with these bytes, which are served as
     * audio/mpeg.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

    private HttpServer server;
    private AndroidHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // paths other than these two are answered 404
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg", AUDIO);
        // Served with a charset parameter, so the type check has to strip it before comparing.
        serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        host = new AndroidHost();
        service = host.service;
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String download() throws Exception {
        String uri = url("/a.mp3");
        // AUTOPLAY true lets the first test check that the flag comes back in DOWNLOADED.
        host.run("DOWNLOAD", "FROM_URI", uri, "AUTOPLAY", true);
        return uri;
    }

    @Test
    public void downloadStoresTheFileAndASecondDownloadIsAnsweredFromTheCache() throws Exception {
        String uri = download();

        Intent downloaded = host.last("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra("com.callevio.masmo3akichkabdil7amid.extra.AUTOPLAY", false));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        assertTrue(service.isCached(uri));

        // The second request has no AUTOPLAY and is answered ALREADY_IN_CACHE with the same path,
        // leaving the status READY.
        host.run("DOWNLOAD", "FROM_URI", uri);
        assertEquals(service.getPath(uri),
                host.last("ALREADY_IN_CACHE").getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = download();
        String path = service.getPath(uri);

        host.run("DELETE", "FROM_URI", uri);
        // DELETED reports the path the file had; afterwards the file is gone and the item is no
        // longer cached.
        assertEquals(path, host.last("DELETED").getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveThenLoadBringsTheSameItemsBack() throws Exception {
        String uri = download();
        String path = service.getPath(uri);
        host.run("SET_ITEM", "FROM_URI", uri, "PRIORITY", 3, "STATUS", "READY");
        host.run("SAVE_CACHE", "FILENAME", "mine.dat");
        assertEquals("mine.dat", host.last("SAVED").getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME"));

        // Changing priority and status after the save shows that the load replaces the in-memory
        // item with the saved values, 3 and READY, not 9 and ERROR.
        host.run("SET_ITEM", "FROM_URI", uri, "PRIORITY", 9, "STATUS", "ERROR");
        host.run("LOAD_CACHE", "FILENAME", "mine.dat");
        assertEquals("mine.dat", host.last("LOADED").getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FILENAME"));
        CacheItem item = service.getItem(uri);
        assertEquals(path, item.path);
        assertEquals(3, item.priority);
        assertEquals(CacheItem.Status.READY, item.status);
        assertTrue(item.cached);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientHearsTheItemThatSetItemSets() throws Exception {
        // The listener goes on the instance a bound client obtains through onBind.
        List<String> heard = new ArrayList<String>();
        ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService()
                .setListener((fromUri, status) -> heard.add(fromUri + " " + status));

        host.run("SET_ITEM", "FROM_URI", "http://127.0.0.1/b.mp3", "PRIORITY", 5, "STATUS", "QUEUED");
        // The URI was never downloaded, so SET_ITEM alone creates the item, and the listener hears
        // exactly one change.
        assertEquals(List.of("http://127.0.0.1/b.mp3 QUEUED"), heard);
        assertEquals(5, service.getItem("http://127.0.0.1/b.mp3").priority);
        // The STATUS_CHANGE broadcast carries the status as its name string.
        assertEquals("QUEUED", host.last("STATUS_CHANGE").getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.STATUS"));
    }

    @Test
    public void destroyAfterALoadSavesUnderTheLoadedName() throws Exception {
        String uri = "http://127.0.0.1/b.mp3";
        host.run("SET_ITEM", "FROM_URI", uri, "PRIORITY", 1, "STATUS", "READY");
        host.run("SAVE_CACHE", "FILENAME", "mine.dat");
        host.run("LOAD_CACHE", "FILENAME", "mine.dat");
        host.run("SET_ITEM", "FROM_URI", uri, "PRIORITY", 2, "STATUS", "QUEUED");

        // Destroying after a load must save under the loaded name. A fresh host loading mine.dat
        // then sees priority 2 and QUEUED, set after the load, not 1 and READY.
        service.onDestroy();
        host.settle();
        AndroidHost next = new AndroidHost();
        next.run("LOAD_CACHE", "FILENAME", "mine.dat");
        assertEquals(2, next.service.getItem(uri).priority);
        assertEquals(CacheItem.Status.QUEUED, next.service.getStatus(uri));
    }

    @Test
    public void htmlAnswersAndMissingFilesEndInErrorWithNoFile() throws Exception {
        // /page.html answers 200 but as text/html, and /missing.mp3 gets the server's 404. Both
        // must end in ERROR with no file left and the item not cached.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            String uri = url(path);
            host.run("DOWNLOAD", "FROM_URI", uri);
            // The FILE extra of the service's ERROR ends with the failing URI.
            assertTrue(host.last("ERROR").getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FILE").endsWith(uri));
            assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getPath(uri)).exists());
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void loadingAMissingFileEndsInError() throws Exception {
        host.run("LOAD_CACHE", "FILENAME", "none.dat");
        // For a missing cache file the ERROR broadcast's FILE extra is empty and no LOADED is
        // sent.
        assertEquals("", host.last("ERROR").getStringExtra("com.callevio.masmo3akichkabdil7amid.extra.FILE"));
        assertNull(host.last("LOADED"));
    }

    @Test
    public void aLoadAskedDuringASaveStartsOnlyAfterSaved() throws Exception {
        // send, unlike run, does not settle, so both requests arrive before the save has run.
        host.send("SAVE_CACHE", "FILENAME", "mine.dat");
        host.send("LOAD_CACHE", "FILENAME", "mine.dat");
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // Only the saver has been started; the load has not started yet.
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());

        host.settle();
        // After settling, SAVED must come before LOADED in broadcast order.
        assertTrue(host.broadcasts().indexOf(host.last("SAVED")) < host.broadcasts().indexOf(host.last("LOADED")));
    }

    @Test
    public void downloadFailsWhileStorageIsUnmounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the download call returns false and starts no service.
        assertFalse(service.download(url("/a.mp3"), false, false));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
