/*
 * Tests AudioCacheService against a local HTTP server. The server answers four paths: a small
 * audio file, a 500 error, an HTML page, and a slow body that pauses halfway until the test
 * releases it. Each test starts from a created service that has selected CACHE, then drives the
 * work forward with await. await hands every started-service intent to one lazily created instance
 * of its class and idles the main looper until a condition holds. The two latches let the cancel
 * test act while the slow download is known to be in flight.
 */
package com.mivorio.dev546104.app965903;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The download cache through AudioCacheService; a local HTTP server plays the remote host, and the
 * test starts the services that the code starts, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Registered in setUp and selected by startCache; the restart test registers it again so the
     * new service finds the saved map.
     */
    static final String CACHE = "audio_cache.dat";
    /**
     * The body of /track.mp3; downloads are compared with it byte for byte, and it is 21 bytes
     * long.
     */
    static final byte[] AUDIO = "ID3 plain audio bytes".getBytes();

    HttpServer server;
    String base;
    /**
     * Counted down by the slow handler once its first part has been flushed.
     */
    final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Released by the cancel test or by tearDown; the handler gives up waiting after 10 s either
     * way.
     */
    final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * One instance per service class name, created on its first intent and reused for every later
     * one.
     */
    final Map<String, Service> services = new HashMap<>();
    /**
     * Raised for each delivered intent, so every start gets a new id as under the system.
     */
    int startId;
    ServiceController<AudioCacheService> controller;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The name must be registered before startCache creates the service and selects it.
        AudioCacheService.registerCache(CACHE, null);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // With the length known, the response has a fixed length of 21 bytes.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 sends a chunked body; the HTML content type is what the error test
            // expects to be rejected.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>not audio</html>".getBytes());
            exchange.close();
        });
        // Sends 3 MiB, more than one progress interval, then waits for the test before sending more.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 3 << 20 is 3,145,728 bytes.
                out.write(new byte[3 << 20]);
                out.flush();
                slowStarted.countDown();
                // After the release, or after 10 s, the second part is written; if the client has
                // gone, the write throws and is swallowed below.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 << 20]);
            } catch (Exception e) {
                // The client went away after the cancel.
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        startCache();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so the services leave its receivers here.
        controller.destroy();
        // The helper services were created through Robolectric but are destroyed here by calling
        // onDestroy directly.
        services.values().forEach(Service::onDestroy);
        // Unblocks the slow handler in case the test did not, so its thread can finish while the
        // server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    void startCache() {
        // Only onCreate runs here; any start or foreground state comes from what the service
        // itself does.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.selectCache(CACHE);
    }

    /** Runs the services the code started and the main looper until done holds. */
    void await(BooleanSupplier done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Each wait has a 20 s deadline, after which the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains every intent started since the last pass, including those started by services
            // started in this same pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                services.computeIfAbsent(intent.getComponent().getClassName(), AudioCacheServiceTest::create)
                        .onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the download threads time between passes, since idling the looper does not run
            // them.
            Thread.sleep(5);
        }
    }

    static Service create(String className) {
        try {
            // create runs onCreate only; each intent reaches the instance through onStartCommand
            // in await.
            return Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into a failure so that the call can be used inside
            // computeIfAbsent.
            throw new AssertionError(e);
        }
    }

    CacheItem.CacheState state(String uri) {
        // Reads the state afresh on every call, so await conditions see each change.
        return cache.getCacheItem(uri).state;
    }

    File download(String uri) throws InterruptedException {
        // The request must be accepted before there is anything to wait for.
        assertTrue(cache.download(uri));
        await(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);
        return new File(cache.getItemPath(uri));
    }

    @Test
    public void downloadSavesTheFileAndLeavesTheForeground() throws Exception {
        String uri = base + "track.mp3";
        assertArrayEquals(AUDIO, Files.readAllBytes(download(uri).toPath()));
        assertTrue(cache.isDownloaded(uri));
        // Once the download is done, the service must have left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request finds the file in the cache and must not take the foreground again.
        assertTrue(cache.download(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void overwriteFetchesTheFileAgain() throws Exception {
        String uri = base + "track.mp3";
        File file = download(uri);
        // Writing "stale" (5 bytes) lets the wait below detect the refetch from the length going
        // back to 21.
        Files.write(file.toPath(), "stale".getBytes());
        // The item is already DOWNLOADED, yet this request must still be accepted.
        assertTrue(cache.downloadItem(uri, true, false, null));
        await(() -> file.length() == AUDIO.length && state(uri) == CacheItem.CacheState.DOWNLOADED);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndTheQueuedOneGoesOn() throws Exception {
        String slow = base + "slow.mp3";
        String track = base + "track.mp3";
        // The slow file is queued first, so the track waits behind it.
        assertTrue(cache.download(slow));
        assertTrue(cache.download(track));
        // Waits until the server has flushed its first 3 MiB and the cache reports the slow file
        // as downloading.
        await(() -> slowStarted.getCount() == 0 && state(slow) == CacheItem.CacheState.DOWNLOADING);
        // Called while the server is still holding the rest of the body back.
        cache.cancelDownload(slow);
        // Waits until a FileDownloader has been created and no started intent is pending, so the
        // cancel has been delivered before the server is released.
        await(() -> services.containsKey(FileDownloader.class.getName()) && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
        // Lets the slow handler finish writing; its output then fails or is ignored.
        slowRelease.countDown();
        await(() -> state(track) == CacheItem.CacheState.DOWNLOADED);
        assertEquals(CacheItem.CacheState.CANCELLED, state(slow));
        assertFalse(cache.isDownloaded(slow));
        File slowFile = new File(cache.getItemPath(slow));
        assertFalse(slowFile.exists());
        // Neither the final file nor a ".part" file may remain after a cancel.
        assertFalse(new File(slowFile.getPath() + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "track.mp3";
        File file = download(uri);
        assertTrue(cache.deleteItem(uri));
        // After a delete, the item goes back to READY rather than vanishing.
        await(() -> !file.exists() && state(uri) == CacheItem.CacheState.READY);
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void aServerErrorOrAnHtmlPageEndsInTheErrorState() throws Exception {
        // Runs both failing paths in one service; each must end in ERROR with no file left.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            String uri = base + name;
            assertTrue(cache.download(uri));
            await(() -> state(uri) == CacheItem.CacheState.ERROR);
            assertFalse(cache.isDownloaded(uri));
            assertFalse(new File(cache.getItemPath(uri)).exists());
        }
        // The foreground is left even when every download failed.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aScreensOwnCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        String uri = base + "track.mp3";
        File track = new File(cache.getFilesDir(), "track.mp3");
        Files.write(track.toPath(), AUDIO);
        // Builds a separate map with the service's default capacity and saves it under the file
        // name used by a screen's own cache.
        AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        legacy.setItemPath(uri, track.getPath());
        legacy.setItemComplete(uri, true);
        legacy.save(cache, "Audio525160_cache.dat");
        // Resolves the saved name in the files directory so the test can check that the file is
        // deleted.
        File legacyFile = cache.getFileStreamPath("Audio525160_cache.dat");

        cache.mergeAndDelete("Audio525160_cache.dat");
        await(() -> cache.isDownloaded(uri) && !legacyFile.exists());
        // The merged entry keeps its original path; the file is not copied into a new place.
        assertEquals(track.getPath(), cache.getItemPath(uri));
    }

    @Test
    public void theCacheSurvivesARestartOfTheService() throws Exception {
        String uri = base + "track.mp3";
        // A one-element array, so the anonymous receiver can set it.
        boolean[] saved = {false};
        IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_SAVED);
        // With the default category in the filter, a saved broadcast that carries that category
        // still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(cache).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved[0] = true;
            }
        }, filter);
        // The save runs once the last download ends; the map then leaves memory with the process.
        download(uri);
        // The service must be destroyed only after the save has been broadcast, or the restart
        // could find nothing on disk.
        await(() -> saved[0]);
        controller.destroy();
        // Registers the name again, as setUp did, before a new service is created.
        AudioCacheService.registerCache(CACHE, null);

        startCache();
        // Loops until the new service reports the item from the saved map.
        await(() -> cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
    }
}
