/*
 * End-to-end Robolectric tests that drive the MiveTro facade as an app would. They run against a
 * local AdServer and EventsServer whose URLs setUp writes into the SDK's constants. Tests read the
 * requests each server received by name and the calls the recording listener collected. They poll
 * with waitFor, which idles the main looper so callbacks posted there run. Server fields such as
 * failRequests, initError and newURL script failures and answers. The last tests drive the HTTP
 * layer and both event queues directly.
 */
package com.mivetro;

import android.app.Activity;

import com.mivetro.constants.Constants;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.analytics.EventModelSaver;
import com.mivetro.utilities.analytics.FileSaver;
import com.mivetro.utilities.net.HTTPRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import play.war.backoffice.net.ResponceEntity;
import server.AdServer;
import server.EventsServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MiveTro as an app calls it, against the local ad server (and the events server for profiling).
 */
@RunWith(RobolectricTestRunner.class)
public class MiveTroTest {
    private AdServer server;
    private EventsServer events;
    private Activity activity;
    private final RecordingListener listener = new RecordingListener();
    /**
     * This is the listener's own list, not a copy, so waits on calls.size() see every callback as
     * it is recorded.
     */
    private final List<String> calls = listener.calls;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the servers and constants of this test are set, because the SDK is
        // reached through static calls and would otherwise carry state from the previous test.
        RecordingListener.resetSdk();
        server = new AdServer();
        events = new EventsServer();
        Constants.HostUrl = server.url();
        // The short retry delay keeps the retry tests fast; some tests later sleep a few multiples
        // of it to show that no further request follows.
        Constants.DelayRepeatRequest = 300;
        // BackOffice's event posts go to the local events server, which the profiling test reads
        // back by endpoint and event name.
        play.war.backoffice.Constants.HOST_NAME_POST = events.url("EventWID.php");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Both servers are stopped after every test, so each test starts with new ones.
        server.stop();
        events.stop();
    }

    private void start() {
        MiveTro.initialize(activity, "app-1");
        // The listener is set right after initialize, so every callback that follows, queued ones
        // included, is recorded.
        MiveTro.setListener(listener);
    }

    /** The init request carries appId and device info, buttons are stored, queued calls replayed. */
    @Test
    public void initializeSendsDeviceInfoStoresButtonsAndReplaysQueuedCalls() throws Exception {
        start();
        MiveTro.cacheVideo("level-end");

        // The test waits for the video request rather than the init request, because the queued
        // cacheVideo is replayed only once init has answered. By then the init request is recorded
        // too.
        waitFor(() -> server.received("getVideo").size() == 1);
        JSONObject init = server.received("getInitialization").get(0);
        assertEquals("app-1", init.getString("appId"));
        assertEquals(1, init.getJSONObject("deviceInfo").getInt("platformId"));
        assertEquals(activity.getPackageName(), init.getJSONObject("deviceInfo").getString("bundleId"));
        assertEquals(Constants.SDKVersion, init.getJSONObject("deviceInfo").getString("sdkVersion"));
        assertEquals("level-end", server.received("getVideo").get(0).getString("placementId"));
        assertTrue(Configuration.getInstance().getCloseButtonURL().endsWith("/media/close.png"));
        assertTrue(Configuration.getInstance().getSoundOnButtonURL().endsWith("/media/sound_on.png"));
        assertTrue(Configuration.getInstance().getSoundOffButtonURL().endsWith("/media/sound_off.png"));
    }

    /** One retry, then every queued and every later placement fails at once. */
    @Test
    public void secondFailedInitFailsQueuedAndLaterPlacements() throws Exception {
        // With two failures, the first init and its one retry both fail. The cacheVideo and
        // showVideo queued before them then fail with NoConnectionToServer, in call order.
        server.failRequests = 2;
        start();
        MiveTro.cacheVideo("a");
        MiveTro.showVideo("b");

        waitFor(() -> calls.size() == 2);
        assertEquals("[videoDidFailToLoad a NoConnectionToServer, videoDidFailToLoad b NoConnectionToServer]", calls.toString());
        // The counter reaching 0 shows that exactly two requests were tried.
        assertEquals(0, server.failRequests);
        MiveTro.cacheVideo("c");
        waitFor(() -> calls.size() == 3);
        assertEquals("videoDidFailToLoad c NoConnectionToServer", calls.get(2));
        // failRequests is now 0, so any further init attempt during this wait would succeed and be
        // recorded; the assert shows none was made.
        Thread.sleep(3 * Constants.DelayRepeatRequest);
        assertEquals(0, server.received("getInitialization").size());
    }

    /** A server error string stops the SDK; its calls only log it. */
    @Test
    public void initErrorStopsTheSdk() throws Exception {
        server.initError = "App is disabled";
        start();
        waitFor(() -> server.received("getInitialization").size() == 1);
        // Runs on the SDK's worker after the init request's task, so it sees the error.
        MiveTro.eventPurchase(1.0, "USD", "{}", "sig");

        // The purchase is stopped locally and only logs the stored error.
        waitFor(() -> logged("[MiveTro][purchase] Error! Description: App is disabled"));
        MiveTro.cacheVideo("a");
        assertFalse(MiveTro.isReadyVideo("a"));
        assertTrue(logged("[MiveTro] Error! Description: App is disabled"));
        Thread.sleep(300);
        // Only the init request reached the server; the purchase and cacheVideo never went out.
        assertEquals(1, server.requests.size());
    }

    /** A newURL answer moves the SDK to that URL. */
    @Test
    public void newUrlMovesTheSdk() throws Exception {
        // The moved URL points to the same server with another path, so requests before and after
        // the move can be told apart by their path.
        String moved = server.url().replace("HandleRequestV3.php", "moved.php");
        server.newURL = moved;
        start();
        MiveTro.requestMotivatedRewards();

        waitFor(() -> server.received("getMotivatedRewards").size() == 1);
        // Two init requests are expected: the first answers with newURL, and the second is sent to
        // the moved URL. The rewards request after it goes there too.
        assertEquals(2, server.received("getInitialization").size());
        assertEquals("/moved.php", server.requests.get(1).getString("path"));
        assertEquals("/moved.php", server.requests.get(2).getString("path"));
        // The new URL stays in Configuration, so requests made later also use it.
        assertEquals(moved, Configuration.getInstance().getServerURL());
    }

    /** A purchase waits for a successful init (here after its retry) and survives a failed send. */
    @Test
    public void purchaseWaitsForInitAndSurvivesFailedSend() throws Exception {
        // The first init fails and its retry succeeds, and the purchase is held until then. This
        // is why the first recorded request is the init request.
        server.failRequests = 1;
        start();
        MiveTro.eventPurchase(0.99, "USD", "{\"orderId\":\"o-1\"}", "sig-1");

        waitFor(() -> server.received("eventPurchase").size() == 1);
        assertEquals("getInitialization", server.requests.get(0).getString("name"));
        JSONObject purchase = server.received("eventPurchase").get(0);
        assertEquals(0.99, purchase.getDouble("amount"), 0);
        assertEquals("USD", purchase.getString("currency"));
        assertEquals("app-1", purchase.getString("appId"));
        // The receipt arrives URL-encoded. After decoding, its quotes are escaped as
        // backslash-quote, which is what the doubled escapes in the Java literal spell out.
        assertEquals("{\\\"orderId\\\":\\\"o-1\\\"}", java.net.URLDecoder.decode(purchase.getString("receipt"), "UTF-8"));

        // The second purchase's first send fails. The counter back at 0, followed by a second
        // recorded purchase, shows the event was kept and sent again.
        server.failRequests = 1;
        MiveTro.eventPurchase(1.99, "EUR", "{}", "sig-2");
        waitFor(() -> server.received("eventPurchase").size() == 2);
        assertEquals(0, server.failRequests);
        assertEquals("EUR", server.received("eventPurchase").get(1).getString("currency"));
    }

    /** Requests made after setAppUserId carry the id. */
    @Test
    public void appUserIdReachesLaterRequests() throws Exception {
        start();
        // The id is set before init has answered, yet it reaches both the init request's
        // deviceInfo and the rewards request.
        MiveTro.setAppUserId("player-7");
        MiveTro.requestMotivatedRewards();

        waitFor(() -> server.received("getMotivatedRewards").size() == 1);
        assertEquals("player-7", server.received("getInitialization").get(0).getJSONObject("deviceInfo").getString("appUserId"));
        assertEquals("player-7", server.received("getMotivatedRewards").get(0).getString("appUserId"));
    }

    /** A request made before init is sent once after it, kept rewards are removed, failures reported. */
    @Test
    public void motivatedRewardsAreDeliveredRemovedAndFailuresReported() throws Exception {
        server.addReward("r1", 50, "Coins");
        server.addReward("r2", 5, "Gems");
        start();
        MiveTro.requestMotivatedRewards();
        // Both calls are made before init, but only one rewards request is sent after it.
        MiveTro.requestMotivatedRewards();

        waitFor(() -> server.received("removeMotivatedRewards").size() == 1);
        assertEquals("[reward r1 50, reward r2 5]", calls.toString());
        assertEquals(1, server.received("getMotivatedRewards").size());
        // The delivered rewards are removed in one request, by id, in the order they were
        // delivered.
        assertEquals("[\"r1\",\"r2\"]", server.received("removeMotivatedRewards").get(0).getJSONArray("rewardIds").toString());
        assertTrue(server.rewards.isEmpty());

        // The next rewards request fails and surfaces through failedRequestMotivatedRewards rather
        // than as a reward.
        server.failRequests = 1;
        MiveTro.requestMotivatedRewards();
        waitFor(() -> calls.size() == 3);
        assertEquals("failedRequestMotivatedRewards NoConnectionToServer", calls.get(2));
    }

    /** setLogEnable switches the log; before initialize every call only warns. */
    @Test
    public void logSwitchAndCallsBeforeInitializeOnlyWarn() throws Exception {
        MiveTro.setLogEnable(false);
        Log.log("hidden line");
        MiveTro.setLogEnable(true);
        Log.log("shown line");
        // logged scans only the "mivetro" tag, so a disabled log leaves no line there.
        assertFalse(logged("hidden line"));
        assertTrue(logged("shown line"));

        MiveTro.cacheVideo("a");
        MiveTro.showVideo("a");
        assertFalse(MiveTro.isReadyVideo("a"));
        MiveTro.eventPurchase(1.0, "USD", "{}", "sig");
        MiveTro.setAppUserId("u");
        MiveTro.requestMotivatedRewards();
        MiveTro.removeMotivatedRewards(new String[]{"r1"});
        int warnings = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mivetro")) {
            if (item.msg.contains("didn't initialized")) warnings++;
        }
        // Seven calls were made before initialize: cacheVideo, showVideo, isReadyVideo,
        // eventPurchase, setAppUserId, requestMotivatedRewards and removeMotivatedRewards. Each
        // one logs a warning, giving a count of 7.
        assertEquals(7, warnings);
        Thread.sleep(300);
        // The sleep gives any stray background request time to arrive before the server is checked
        // for none.
        assertEquals(0, server.requests.size());
    }

    /** The md5 is taken over the URL-decoded params while the params go out as they are. */
    @Test
    public void requestCarriesParamsAndMd5OfDecodedParams() throws Exception {
        // Configuration is initialized directly, without MiveTro.initialize, so the request goes
        // out without an init round.
        Configuration.getInstance().initialize(activity);
        // "a%2Bb+c" decodes to "a+b c" for the md5, yet the server must receive the value as it
        // was written.
        ResponceEntity answer = HTTPRequest.sendRequest("{\"clickAd\":{\"appId\":\"a%2Bb+c\"}}");

        assertEquals(200, answer.code);
        assertEquals("ok", answer.data.getString("status"));
        assertEquals("a%2Bb+c", server.received("clickAd").get(0).getString("appId"));
    }

    /** Profiling: AppOpen and SDK events reach the events endpoint in BackOffice's form. */
    @Test
    public void profilingEventsReachTheEventsServer() throws Exception {
        start();
        // AppOpen is sent as part of start, so both the AppOpen event and this Error event are
        // expected on the events endpoint.
        com.mivetro.profiling.Profiling.sendEvent("Error", "MiveTroTest", "profiling", "boom");

        waitFor(() -> events.events("EventWID.php", "Error").size() == 1);
        assertEquals(activity.getPackageName(), events.events("EventWID.php", "AppOpen").get(0).getString("AppId"));
        JSONObject error = events.events("EventWID.php", "Error").get(0).getJSONObject("params");
        assertEquals("MiveTroTest", error.getString("ClassName"));
        assertEquals("boom", error.getString("Message"));
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mivetro")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the wall clock, while the SDK's threads keep running between checks.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling comes before each check, so callbacks the SDK posted to the main looper have
            // run when the condition is read.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The sleep gives worker threads and the servers time between polls.
            Thread.sleep(20);
        }
    }

    /** An empty error string in the init answer is no error: the SDK goes on and loads the video. */
    @Test
    public void emptyInitErrorLetsCallsThrough() throws Exception {
        server.initError = "";
        start();
        MiveTro.cacheVideo("a");

        waitFor(() -> server.received("getVideo").size() == 1);
        assertEquals("a", server.received("getVideo").get(0).getString("placementId"));
        // No log line carries an error description, so the empty string was not treated as an
        // error.
        assertFalse(logged("Error! Description"));
    }

    /** After both init attempts failed, a new initialize call sends its request and queued calls go on. */
    @Test
    public void initializeAgainAfterFailedInitRequestsAgain() throws Exception {
        server.failRequests = 2;
        start();
        MiveTro.cacheVideo("a");
        waitFor(() -> calls.size() == 1);

        // A second initialize after both failed attempts starts a new init. Failed requests are
        // not in received, so exactly one recorded init means the new one succeeded.
        MiveTro.initialize(activity, "app-1");
        MiveTro.cacheVideo("b");
        waitFor(() -> server.received("getVideo").size() == 1);
        assertEquals(1, server.received("getInitialization").size());
        assertEquals("b", server.received("getVideo").get(0).getString("placementId"));
    }

    /** After both init attempts failed, showVideo fails at once as cacheVideo does. */
    @Test
    public void showVideoAfterFailedInitFails() throws Exception {
        server.failRequests = 2;
        start();
        MiveTro.cacheVideo("a");
        waitFor(() -> calls.size() == 1);

        // Even with no retry left, showVideo fails with NoConnectionToServer instead of waiting.
        MiveTro.showVideo("b");
        waitFor(() -> calls.size() == 2);
        assertEquals("videoDidFailToLoad b NoConnectionToServer", calls.get(1));
    }

    /** Events left in the older SDK's line file move to the queue and go out whole, past an empty first line too. */
    @Test
    public void legacyFileEventsAreSentWhole() throws Exception {
        FileSaver legacy = new FileSaver(activity);
        // An empty first line in the legacy file must be passed over without stopping the
        // migration of the lines after it.
        legacy.save("");
        // The non-ASCII placement checks that the event's text survives the move and the send
        // unchanged.
        legacy.save("{\"startWatchingAd\":{\"appId\":\"app-1\",\"randomUID\":\"r-1\",\"appUserId\":\"\","
                + "\"placementId\":\"niveau-\u00e9t\u00e9\",\"adId\":\"ad-1\",\"adType\":1}}");
        start();

        waitFor(() -> server.received("startWatchingAd").size() == 1);
        assertEquals("niveau-\u00e9t\u00e9", server.received("startWatchingAd").get(0).getString("placementId"));
        // The legacy file is gone once its events have moved to the queue.
        assertFalse(legacy.getCacheFile().exists());
    }

    /** The event queue as EventController uses it: saves on the sender's thread while sent events are removed. */
    @Test
    public void eventsSavedWhileSentOnesAreRemovedAreAllKept() throws Exception {
        Configuration.getInstance().initialize(activity);
        EventModelSaver saver = new EventModelSaver(activity);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 1000; i++) expected.add("{\"n\":" + i + "}");
        // The sender saves 1000 events on its own thread while the main thread keeps taking and
        // removing the first one.
        Thread sender = new Thread(() -> {
            for (String event : expected) saver.save(event);
        });
        sender.start();
        List<String> sent = new ArrayList<>();
        // The busy loop ends when the sender finishes; events still queued then are read
        // afterwards.
        while (sender.isAlive()) {
            String first = saver.getFirstEvent();
            if (first == null) continue;
            sent.add(first);
            saver.removeFirstLine();
        }

        List<String> kept = new ArrayList<>();
        // A second saver rereads the queue from storage. Its matching the in-memory remainder
        // shows storage and memory agree.
        EventModelSaver reread = new EventModelSaver(activity);
        for (String first; (first = reread.getFirstEvent()) != null; reread.removeFirstLine()) kept.add(first);
        List<String> inMemory = new ArrayList<>();
        for (String first; (first = saver.getFirstEvent()) != null; saver.removeFirstLine()) inMemory.add(first);
        assertEquals(inMemory, kept);
        sent.addAll(inMemory);
        // The sent events plus the remainder must equal the saved list exactly: nothing lost,
        // duplicated or reordered.
        assertEquals(expected, sent);
    }

    /** The same for the line-file queue (BackOffice's event queue is one): each event is saved while the one before is removed. */
    @Test
    public void lineFileEventsSavedWhileSentOnesAreRemovedAreAllKept() throws Exception {
        FileSaver saver = new FileSaver(activity, "queue.dat");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 500; i++) expected.add("{\"n\":" + i + "}");
        // taken counts events removed so far. The sender waits until each saved event has been
        // taken, or for 5 seconds, so saves and removals interleave one by one.
        AtomicInteger taken = new AtomicInteger();
        Thread sender = new Thread(() -> {
            for (int i = 0; i < expected.size(); i++) {
                saver.save(expected.get(i));
                long end = System.currentTimeMillis() + 5000;
                while (taken.get() <= i) {
                    // On timeout the sender stops early, and the final comparison then fails on
                    // the events never saved.
                    if (System.currentTimeMillis() > end) return;
                }
            }
        });
        sender.start();
        List<String> sent = new ArrayList<>();
        while (sender.isAlive()) {
            String first = saver.getFirstEvent();
            if (first == null) continue;
            sent.add(first);
            taken.incrementAndGet();
            saver.removeFirstLine();
        }

        // Whatever the loop left in the queue is drained in order and appended before the
        // comparison.
        for (String first; (first = saver.getFirstEvent()) != null; saver.removeFirstLine()) sent.add(first);
        assertEquals(expected, sent);
    }
}
