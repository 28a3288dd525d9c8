/*
 * Runs the rewarded-video flow end to end through MiveTro's static API under Robolectric. It
 * covers caching against a local AdServer, showing through ExoVideoActivity and then
 * PostVideoActivity, and the callbacks, server requests and tracked pixels each step produces.
 * Each test resets the SDK and resource singletons, points the host constants at a fresh AdServer
 * and EventsServer, and builds a host activity. Robolectric only records started activities, so
 * open builds each screen from the recorded intent, and close drives both screens to destroy.
 * waitFor idles the main looper while polling, so callbacks posted there run.
 */
package com.mivetro.video;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.internal.SimpleExoPlayer;
import com.google.android.exoplayer2.internal.ui.PlayerView;
import com.mivetro.AdError;
import com.mivetro.MiveTro;
import com.mivetro.RecordingListener;
import com.mivetro.R;
import com.mivetro.constants.Constants;
import com.mivetro.utilities.resources.ReserveManager;
import com.mivetro.utilities.resources.ResourceManager;
import com.mivetro.video.playvideo.ExoVideoActivity;
import com.mivetro.video.postvideo.PostVideoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.AdServer;
import server.AdVideos;
import server.EventsServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rewarded video as an app calls it through MiveTro, against the local ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private AdServer server;
    private EventsServer events;
    private Activity game;
    private final RecordingListener listener = new RecordingListener();
    /**
     * Aliases the listener's list, so assertions see callbacks in arrival order.
     */
    private final List<String> calls = listener.calls;
    /**
     * Kept so that close can take both screens built by open through pause, stop and destroy.
     */
    private ActivityController<ExoVideoActivity> video;
    private ActivityController<PostVideoActivity> post;

    @Before
    public void setUp() throws Exception {
        // Besides the core SDK statics, the four resource singletons are cleared so that no file
        // cached in another test counts as loaded.
        RecordingListener.resetSdk("com.mivetro.utilities.resources.ResourceManager", "com.mivetro.utilities.resources.FileSavedValidator",
                "com.mivetro.utilities.resources.CacheManager", "com.mivetro.utilities.resources.ReserveManager");
        // AdVideos keeps its error code and tracked pixels in statics, so both must be cleared for
        // each test.
        AdVideos.videoError = null;
        AdVideos.tracked.clear();
        server = new AdServer();
        events = new EventsServer();
        Constants.HostUrl = server.url();
        Constants.DelayRepeatRequest = 300;
        // The backoffice event host is also a static. Pointing it at EventsServer keeps event
        // posts inside the test.
        play.war.backoffice.Constants.HOST_NAME_POST = events.url("EventWID.php");
        // Gives ample free space at the root. noFreeSpaceFailsTheLoadAndReleasesTheFiles overrides
        // the stats for the cache directory alone.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * initRemoveFilesRemovesTheFile sets server.removeFiles before calling this, so that the init
     * answer carries the list.
     */
    private void start() {
        MiveTro.initialize(game, "app-1");
        MiveTro.setListener(listener);
    }

    @After
    public void tearDown() {
        server.stop();
        events.stop();
    }

    /** getVideo carries placement and orientation, the files land in the cache, videoDidCache. */
    @Test
    public void cacheVideoLoadsTheAdIntoTheCache() throws Exception {
        start();
        MiveTro.cacheVideo("level-end");

        waitFor(() -> calls.contains("videoDidCache level-end"));
        JSONObject getVideo = server.received("getVideo").get(0);
        // The orientation sent must equal that of the host activity's configuration.
        assertEquals(game.getResources().getConfiguration().orientation, getVideo.getInt("orientation"));
        assertTrue(MiveTro.isReadyVideo("level-end"));
        // Rebuilds the ad answer from the recorded request, so the test learns which imageURL was
        // served.
        JSONObject ad = new JSONObject(AdVideos.answer(getVideo, ""));
        for (String file : new String[]{ad.getString("imageURL"), "/media/coin.png", "/media/close.png", "/media/sound_on.png", "/media/sound_off.png", "/media/video.mp4"}) {
            String url = server.url().replace("/HandleRequestV3.php", file);
            assertTrue(url, ResourceManager.getInstance().isLoaded(ResourceManager.convertURLToFileName(url)));
        }
        File video = new File(ResourceManager.getInstance().pathToFileFromURL(server.url().replace("/HandleRequestV3.php", "/media/video.mp4")));
        assertArrayEquals(AdVideos.file("video.mp4"), Files.readAllBytes(video.toPath()));
        // Exactly the image and the five media files checked above, with no extra files left in
        // the directory.
        assertEquals(6, new File(ResourceManager.getInstance().pathToCacheDirectory()).list().length);
    }

    /** Two placements cached back to back both finish, and the second one shows. */
    @Test
    public void twoPlacementsCachedAtOnceBothFinish() throws Exception {
        start();
        MiveTro.cacheVideo("coin-rush");
        MiveTro.cacheVideo("gem-rush");

        // Both placements must finish, even though the second was requested before the first had
        // cached.
        waitFor(() -> calls.contains("videoDidCache coin-rush") && calls.contains("videoDidCache gem-rush"));
        assertTrue(MiveTro.isReadyVideo("coin-rush") && MiveTro.isReadyVideo("gem-rush"));
        MiveTro.showVideo("gem-rush");
        open(ExoVideoActivity.class);
        assertTrue(calls.contains("videoWindowDidDisplay gem-rush"));
    }

    /** A getVideo error gives videoDidFailToLoad with the AdError of that code. */
    @Test
    public void getVideoErrorFailsTheLoad() throws Exception {
        // The server answers getVideo with this code. The callback line then names the matching
        // AdError constant.
        AdVideos.videoError = AdError.ErrorNoAds.ordinal();
        start();
        MiveTro.cacheVideo("level-end");

        waitFor(() -> calls.contains("videoDidFailToLoad level-end ErrorNoAds"));
        assertFalse(MiveTro.isReadyVideo("level-end"));
    }

    /** The cached file plays; skip after skipVideo seconds, mute, watchedAd and the post screen at the end. */
    @Test
    public void showVideoPlaysThenShowsThePostScreen() throws Exception {
        ExoVideoActivity screen = show("level-end");

        // Exactly three callbacks so far, with will-display before did-display.
        assertEquals("[videoDidCache level-end, videoWindowWillDisplay level-end, videoWindowDidDisplay level-end]", calls.toString());
        // Playback start sends startWatchingAd and fetches a view pixel named after the placement.
        waitFor(() -> server.received("startWatchingAd").size() == 1 && AdVideos.tracked.contains("view-ad-level-end.png"));
        View skip = screen.findViewById(R.id.skipButton);
        assertEquals(View.GONE, skip.getVisibility());
        // The skip button is GONE at first and visible after 3.1 s of looper time, so the skip
        // delay is at most 3.1 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(View.VISIBLE, skip.getVisibility());
        SimpleExoPlayer player = ((PlayerView) screen.findViewById(R.id.player_view)).getPlayer();
        assertEquals(1f, player.getVolume(), 0);
        // The sound button mutes by setting the player volume from 1 to 0.
        screen.findViewById(R.id.soundButton).performClick();
        assertEquals(0f, player.getVolume(), 0);

        // Advancing by the player's full duration plays it to the end, which starts the post
        // screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(SimpleExoPlayer.DURATION_MS));
        PostVideoActivity postScreen = open(PostVideoActivity.class);
        waitFor(() -> server.received("watchedAd").size() == 1);
        assertEquals("Example Ad", ((TextView) postScreen.findViewById(R.id.title)).getText().toString());
        assertEquals("Install", ((TextView) postScreen.findViewById(R.id.buttonInstall)).getText().toString());
        // The dismiss callback comes fourth, straight after the three display-phase lines.
        assertEquals("videoDidDismiss level-end", calls.get(3));
    }

    /** Install sends clickAd, then the click callback and the target; close closes both and rewards. */
    @Test
    public void postScreenClickAndCloseReward() throws Exception {
        show("level-end");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(SimpleExoPlayer.DURATION_MS));
        PostVideoActivity postScreen = open(PostVideoActivity.class);

        // Install posts clickAd with the ad's click id. It then fires videoPostViewDidClick,
        // starts a VIEW intent from the host activity, and fetches a click pixel.
        postScreen.findViewById(R.id.buttonInstall).performClick();
        waitFor(() -> calls.contains("videoPostViewDidClick level-end"));
        assertEquals("click-level-end", server.received("clickAd").get(0).getString("clickId"));
        Intent target = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertTrue(target.getDataString().endsWith("/store/ad-level-end"));
        waitFor(() -> AdVideos.tracked.contains("click-ad-level-end.png"));

        // Closing yields will-close, then did-close, then the reward, as the last three lines.
        close(postScreen);
        waitFor(() -> calls.contains("videoReceiveReward level-end"));
        assertEquals(Arrays.asList("videoWindowWillClose level-end", "videoWindowDidClose level-end", "videoReceiveReward level-end"),
                calls.subList(calls.size() - 3, calls.size()));
        String videoFile = ResourceManager.convertURLToFileName(server.url().replace("/HandleRequestV3.php", "/media/video.mp4"));
        // Once closed, the video file is released, so the cache may evict it later.
        assertFalse(ReserveManager.getInstance().isReserved(videoFile));
    }

    /** A video skipped before its end gives no watchedAd and no reward. */
    @Test
    public void skippedVideoGivesNoReward() throws Exception {
        ExoVideoActivity screen = show("menu");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        // Skips during playback, after the 3.1 s that made the button visible.
        screen.findViewById(R.id.skipButton).performClick();

        // A skipped video still leads to the post screen, and closing it must not reward.
        close(open(PostVideoActivity.class));
        waitFor(() -> calls.contains("videoWindowDidClose menu"));
        // Sleeping and then idling gives a late reward callback or watchedAd request the chance to
        // arrive before their absence is asserted.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertFalse(calls.contains("videoReceiveReward menu"));
        assertEquals(0, server.received("watchedAd").size());
    }

    /** A file that the init answer's removeFiles names leaves the cache, reserved or not. */
    @Test
    public void initRemoveFilesRemovesTheFile() throws Exception {
        String url = server.url().replace("/HandleRequestV3.php", "/media/coin.png");
        // Initialized by hand to learn the cache path before start() runs.
        ResourceManager.getInstance().initialize(game);
        File file = new File(ResourceManager.getInstance().pathToFileFromURL(url));
        Files.write(file.toPath(), AdVideos.file("coin.png"));
        // Reserving the file shows that removeFiles deletes even reserved files and clears their
        // reservation.
        ReserveManager.getInstance().reserve(file.getName());
        // Must be set before start() so that the init answer names this URL.
        server.removeFiles = new JSONArray().put(url);
        start();

        waitFor(() -> !file.exists());
        assertFalse(ReserveManager.getInstance().isReserved(file.getName()));
    }

    /** Caches the placement, shows it and opens the playback screen as the system would. */
    private ExoVideoActivity show(String placement) throws Exception {
        start();
        MiveTro.cacheVideo(placement);
        waitFor(() -> calls.contains("videoDidCache " + placement));
        MiveTro.showVideo(placement);
        return open(ExoVideoActivity.class);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Class<T> type) throws Exception {
        // getNextStartedActivity hands each intent out only once, so the lambda stores it in this
        // one-slot array.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        // Fails at once if the SDK started a screen other than the expected one.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, started[0]).setup();
        // Remembered by type for close. Any type other than ExoVideoActivity is stored as the post
        // screen.
        if (type == ExoVideoActivity.class) video = (ActivityController<ExoVideoActivity>) controller;
        else post = (ActivityController<PostVideoActivity>) controller;
        // Runs whatever the new screen posted during setup, such as the display callbacks.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /** Taps close on the post screen and ends the screens that finish, as the system would. */
    private void close(PostVideoActivity postScreen) {
        postScreen.findViewById(R.id.closeButton).performClick();
        shadowOf(getMainLooper()).idle();
        // Both screens must have finished themselves. Finishing does not run onDestroy under
        // Robolectric, so the controllers drive pause, stop and destroy.
        assertTrue(video.get().isFinishing() && postScreen.isFinishing());
        video.pause().stop().destroy();
        post.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check runs the callbacks the SDK posted to the main looper.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** No free disk space fails the load and releases the files reserved for the ad. */
    @Test
    public void noFreeSpaceFailsTheLoadAndReleasesTheFiles() throws Exception {
        ResourceManager.getInstance().initialize(game);
        // The cache directory reports 100 blocks in total, none of them free or available.
        ShadowStatFs.registerStats(ResourceManager.getInstance().pathToCacheDirectory(), 100, 0, 0);
        start();
        MiveTro.cacheVideo("level-end");

        waitFor(() -> calls.contains("videoDidFailToLoad level-end ErrorNoFreeDiskSpace"));
        String videoFile = ResourceManager.convertURLToFileName(server.url().replace("/HandleRequestV3.php", "/media/video.mp4"));
        // Waited for separately, since the release need not happen before the failure callback.
        waitFor(() -> !ReserveManager.getInstance().isReserved(videoFile));
    }
}
