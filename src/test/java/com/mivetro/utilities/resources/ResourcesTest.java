/*
 * Drives the resource cache singletons through real downloads of a local AdServer's /media/ files.
 * The tests cover eviction by size and reservation, whether a file counts as whole after a
 * restart, error reporting, and URLs without an extension. Each test first nulls the singletons'
 * instance fields and initializes ResourceManager and FileSavedValidator against a fresh
 * Robolectric activity. Listener callbacks append to a shared events list, which waitFor polls
 * from the test thread.
 */
package com.mivetro.utilities.resources;

import android.app.Activity;

import com.mivetro.constants.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.AdServer;
import server.AdVideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cache of com.mivetro.utilities.resources, loading from the ad server's media files.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private AdServer server;
    private String base;
    private Activity activity;
    /**
     * Only finish and error lines are added, so its size counts requests that have ended either
     * way.
     */
    private final List<String> events = new ArrayList<>();

    private final IDownloadListener listener = new IDownloadListener() {
        public void startLoading(String fileName) { }
        public void finishLoading(String fileName) { events.add("finish " + fileName); }
        public void errorLoadingResource(String fileName, LoadError error) { events.add("error " + fileName + " " + error); }
        public void receiveData(int progress) { }
    };

    @Before
    public void setUp() throws Exception {
        reset(ResourceManager.class, FileSavedValidator.class, CacheManager.class, ReserveManager.class);
        server = new AdServer();
        // Swapping the handler path for /media/ turns the request URL into a base, so base + name
        // addresses one served file.
        base = server.url().replace("/HandleRequestV3.php", "/media/");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers ample free space at the root. downloadErrorsReachTheRequester drops these
        // stats to force the no-space error.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        ResourceManager.getInstance().initialize(activity);
        FileSavedValidator.getInstance().initialize(activity);
    }

    @After
    public void tearDown() {
        server.stop();
        // MaxCacheSize is a static that one test lowers. Restoring it here, to 31,457,280 bytes,
        // keeps the change from leaking into later tests.
        Constants.MaxCacheSize = 30 * 1024 * 1024;
    }

    /** Above MaxCacheSize the oldest files go first, but none that is reserved. */
    @Test
    public void cacheLimitRemovesOldestUnreservedFiles() throws Exception {
        String[] names = {"close.png", "sound_on.png", "sound_off.png", "coin.png"};
        String close = ResourceManager.convertURLToFileName(base + "close.png");
        // Two reserves followed by one unReserve leave close.png still reserved. Its file is
        // evicted only after a second unReserve, which shows that reservations are counted rather
        // than held as a single flag.
        ReserveManager.getInstance().reserve(close);
        ReserveManager.getInstance().reserve(close);
        ReserveManager.getInstance().unReserve(close);
        // The limit is the size of three of the four files, so loading all four must evict one.
        // close.png is loaded first but is reserved, so sound_on.png, the next oldest, is the one
        // removed.
        Constants.MaxCacheSize = AdVideos.file("close.png").length + AdVideos.file("sound_off.png").length
                + AdVideos.file("coin.png").length;
        for (String name : names) {
            ResourceManager.getInstance().loadUrl(base + name, listener);
        }

        // One event per loadUrl call, whether it finished or failed.
        waitFor(() -> events.size() == 4);
        assertTrue(loaded(base + "close.png"));
        assertFalse(loaded(base + "sound_on.png"));
        // Eviction deletes the file on disk as well as clearing its loaded state.
        assertFalse(new File(ResourceManager.getInstance().pathToFileFromURL(base + "sound_on.png")).exists());
        assertTrue(loaded(base + "sound_off.png"));
        assertTrue(loaded(base + "coin.png"));

        // With its last reservation gone, the oldest file is the next to go.
        ReserveManager.getInstance().unReserve(close);
        events.clear();
        ResourceManager.getInstance().loadUrl(base + "sound_on.png", listener);
        waitFor(() -> events.size() == 1);
        assertFalse(loaded(base + "close.png"));
        assertTrue(loaded(base + "sound_on.png"));
    }

    /** A file counts as loaded only when its download ended and it is whole, also after a restart. */
    @Test
    public void partlyDownloadedFileIsNotLoaded() throws Exception {
        String url = base + "video.mp4";
        File file = new File(ResourceManager.getInstance().pathToFileFromURL(url));
        // An empty file at the cache path exists, as a cut-off download would leave it, but it
        // must not count as loaded.
        assertTrue(file.createNewFile());
        assertFalse(loaded(url));

        ResourceManager.getInstance().loadUrl(url, listener);
        waitFor(() -> events.size() == 1);
        assertEquals(AdVideos.file("video.mp4").length, file.length());
        // Nulling and re-initializing FileSavedValidator acts as a process restart, so the check
        // must pass on a fresh validator instance.
        reset(FileSavedValidator.class);
        FileSavedValidator.getInstance().initialize(activity);
        assertTrue(loaded(url));

        // Truncating the validated file to 1000 bytes makes it incomplete again, and isLoaded must
        // notice.
        new RandomAccessFile(file, "rw").setLength(1000);
        assertFalse(loaded(url));
    }

    /** A download error reaches the requester, the queue goes on; no free space is its own error. */
    @Test
    public void downloadErrorsReachTheRequester() throws Exception {
        // missing.png is queued before coin.png. Its failure must reach the listener first, and
        // the queue must still go on to coin.png.
        ResourceManager.getInstance().loadUrl(base + "missing.png", listener);
        ResourceManager.getInstance().loadUrl(base + "coin.png", listener);

        waitFor(() -> events.size() == 2);
        assertEquals("error " + ResourceManager.convertURLToFileName(base + "missing.png") + " ErrorDownload", events.get(0));
        assertTrue(loaded(base + "coin.png"));

        // Dropping the stats registered in setUp leaves no free space, so the next load fails with
        // ErrorNoFreeSpace.
        ShadowStatFs.reset();
        events.clear();
        ResourceManager.getInstance().loadUrl(base + "close.png", listener);
        waitFor(() -> events.size() == 1);
        assertEquals("error " + ResourceManager.convertURLToFileName(base + "close.png") + " ErrorNoFreeSpace", events.get(0));
    }

    /**
     * Converts the URL first because isLoaded takes the cache file name, not the URL.
     */
    private static boolean loaded(String url) {
        return ResourceManager.getInstance().isLoaded(ResourceManager.convertURLToFileName(url));
    }

    /** The singletons keep their state in statics; each test starts from a fresh process state. */
    static void reset(Class<?>... classes) throws Exception {
        for (Class<?> type : classes) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Polls every 20 ms for up to 10 s. Unlike VideoTest's waitFor, it never idles the main
     * looper.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** A URL whose only dots are in the host, with no extension (the stand-in serves any view- name), is cached. */
    @Test
    public void urlWithoutExtensionIsCached() throws Exception {
        // There is no dot after the host, so the cache file name cannot take an extension from the
        // URL.
        String url = base + "view-pixel";
        ResourceManager.getInstance().loadUrl(url, listener);

        waitFor(() -> events.size() == 1);
        assertEquals("finish " + ResourceManager.convertURLToFileName(url), events.get(0));
        assertTrue(loaded(url));
    }
}
