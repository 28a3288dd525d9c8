/*
 * Drives the BackOffice support screen end to end under Robolectric against a local SupportServer.
 * Pages are copied and downloaded into a cache folder and loaded into WebViews. The tests play the
 * page side by calling onPageFinished and posting JSON messages to the NativeBridge interface.
 * RecordingWebView keeps every loaded WebView and every evaluated script, and that record is how
 * the tests read what native code sent back. setUp resets the singletons and the recordings.
 * loadMain brings the main page to its initialize(...) call, and ask, post, call and waitFor carry
 * the round trips, polling while the main looper is idled.
 */
package play.war.backoffice.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import play.war.backoffice.BackOffice;
import play.war.backoffice.Constants;
import server.SupportServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The support screen through BackOffice against the support server stand-in. Robolectric runs no
 * JavaScript, so the tests do the pages' part: onPageFinished, then the messages a page posts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SupportTest.RecordingWebView.class)
public class SupportTest {

    /** Keeps every loaded WebView and every script evaluated, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so they outlive each test; setUp clears them. They are copy-on-write because
         * background threads add to them while the test thread iterates.
         */
        static final List<WebView> loaded = new CopyOnWriteArrayList<>();
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        /**
         * super runs first so the shadow still reports getLastLoadedUrl. Index 0 is the main page
         * and later entries are windows.
         */
        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            loaded.add((WebView) realView);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded after super so callback handling is unchanged. Order is evaluation order,
            // which last() and call() rely on.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
        }
    }

    private SupportServer server;
    private Activity activity;
    /**
     * Path of the support cache folder, taken from PathConverter once it has a context.
     */
    private String cache;

    @Before
    public void setUp() throws Exception {
        // Clears each singleton's private static "instance" by reflection, so a cache folder,
        // window or sender from an earlier test cannot leak into this one. A class without a field
        // of that exact name fails setup with NoSuchFieldException.
        for (Class<?> single : new Class<?>[]{PathConverter.class, WindowManager.class, JSEventSender.class,
                JSCacheArticles.class, JSFileManager.class, JSLoadFilesHelper.class}) {
            Field field = single.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        RecordingWebView.loaded.clear();
        RecordingWebView.scripts.clear();
        server = new SupportServer();
        // Points the support URL at the local server before any test calls initSDK.
        Constants.SUPPORT_URL = server.base();
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initSupportCopiesPagesLoadsNewerMainPageAndGetsReady() throws Exception {
        // The prefix makes the server's main.html differ from the bundled copy, so the byte check
        // below shows the download replaced the cached file.
        byte[] newer = ("<!-- v2 -->" + new String(server.pages.get("main.html"), "UTF-8")).getBytes("UTF-8");
        server.pages.put("main.html", newer);
        WebView main = loadMain();

        // The main page is loaded from the cache folder as a file URL, not from the server.
        assertEquals("file://" + cache + "/main.html", shadowOf(main).getLastLoadedUrl());
        assertArrayEquals(newer, Files.readAllBytes(new File(cache, "main.html").toPath()));
        for (String page : new String[]{"article", "category", "chat", "sendMail", "tickets"}) {
            assertTrue(page, new File(cache, page + ".html").exists());
        }
        assertEquals(2, activity.getSharedPreferences("mainLogicConfigs", Context.MODE_PRIVATE).getInt("mainLogicModified", 0));
        JSONObject init = new JSONObject(activity.getSharedPreferences(JSConfiguration.Name, Context.MODE_PRIVATE).getString("init", null));
        assertEquals(3, init.getJSONArray("types").length());
        assertFalse(init.has("api"));

        JSONObject args = call("initialize");
        assertEquals(server.base(), args.getString("api"));
        assertEquals("app1", args.getString("appId"));
        assertEquals("player1", args.getString("userId"));
        assertFalse(args.getString("iuid").isEmpty());
        assertFalse(args.getString("language").isEmpty());

        assertFalse(BackOffice.isReadyFAQ());
        // The page's ready message is what makes isReadyFAQ true.
        post(main, new JSONObject().put("action", "ready").put("ready", true));
        assertTrue(BackOffice.isReadyFAQ());

        // A later start keeps the newer downloaded page instead of copying the bundled one again.
        new SupportCache(activity).start();
        assertArrayEquals(newer, Files.readAllBytes(new File(cache, "main.html").toPath()));
    }

    @Test
    public void showFAQOpensTheWindowPageInSupportActivity() throws Exception {
        WebView main = loadMain();
        // setArguments carries the game user id current when showFAQ runs, so player2 replaces
        // player1.
        BackOffice.setGameUserId("player2");
        BackOffice.showFAQ();
        waitFor(() -> RecordingWebView.scripts.contains("showFAQ()"));
        assertEquals("player2", call("setArguments").getString("userId"));

        // What main.html's openPage posts with the API base that initialize handed it.
        JSONObject args = call("initialize");
        // Mirrors the payload that main.html's openPage posts: the api plus the initialize
        // arguments.
        JSONObject data = new JSONObject().put("api", args.getString("api")).put("args", args);
        post(main, new JSONObject().put("action", "openWindow").put("path", "bo-cache/category.html")
                .put("fromFile", true).put("data", data));
        // Two WebViews: the main page plus the new window.
        waitFor(() -> RecordingWebView.loaded.size() == 2);
        WebView window = RecordingWebView.loaded.get(1);
        assertEquals("file://" + cache + "/category.html", shadowOf(window).getLastLoadedUrl());
        // Finishing the window's page makes native code evaluate setProps with the api and then
        // initialize().
        shadowOf(window).getWebViewClient().onPageFinished(window, shadowOf(window).getLastLoadedUrl());
        idle();
        assertEquals(server.base(), call("setProps").getString("api"));
        assertTrue(RecordingWebView.scripts.contains("initialize()"));

        // windowIsReady only records a started intent. The test builds SupportActivity from that
        // intent itself, since Robolectric launches nothing.
        post(window, new JSONObject().put("action", "windowIsReady"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SupportActivity> controller = Robolectric.buildActivity(SupportActivity.class, intent).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The window's WebView sits inside a container that is the content view's first child.
        assertSame(window, ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        // Pause and resume reach the window as screenPause() and screenResume(), posted to the
        // main looper, so the looper is idled before last() is read.
        controller.pause();
        idle();
        assertEquals("screenPause()", last());
        controller.resume();
        idle();
        assertEquals("screenResume()", last());
        // closeWindow finishes the activity.
        post(window, new JSONObject().put("action", "windowAction").put("operation", "closeWindow"));
        assertTrue(controller.get().isFinishing());

        Thread.sleep(1000);
        // After the window has closed, a later show call still reaches the main page.
        BackOffice.showCreateTicket();
        waitFor(() -> RecordingWebView.scripts.contains("showCreateTicket()"));
    }

    @Test
    public void bridgeActionsAnswerThroughTheirCallbacks() throws Exception {
        WebView main = loadMain();
        post(main, new JSONObject().put("action", "receiveMetadata"));
        // receiveMetadata answers onReceiveMetadata with the package name as app_id.
        assertEquals(activity.getPackageName(), call("onReceiveMetadata").getString("app_id"));

        JSONObject ticket = new JSONObject().put("iuid", "i1").put("subject", "Lost coins").put("message", "Help");
        // serverRequest's data is itself a JSON string holding method, body and headers, not a
        // nested object.
        JSONObject asked = new JSONObject().put("method", "POST").put("body", ticket.toString())
                .put("headers", new JSONObject().put("Accept-Language", "de"));
        JSONObject answer = ask(main, "serverRequest", new JSONObject().put("url", server.base() + "/tickets").put("data", asked.toString()));
        assertEquals(200, answer.getInt("responseCode"));
        assertEquals(1, answer.getJSONObject("response").getInt("id"));
        assertEquals("Lost coins", server.tickets.get(0).getString("subject"));
        // The server recorded the header name as Accept-language, so the lookup uses that case.
        assertEquals("de", server.requests.get(server.requests.size() - 1).getJSONObject("headers").getString("Accept-language"));
        // With no method given, the listing for iuid i1 returns the ticket posted above.
        answer = ask(main, "serverRequest", new JSONObject().put("url", server.base() + "/tickets?iuid=i1").put("data", "{}"));
        assertEquals("Help", answer.getJSONObject("response").getJSONArray("tickets").getJSONObject(0).getString("message"));
        // An unknown ticket answers 404, and the server's error body is passed through as
        // response.
        answer = ask(main, "serverRequest", new JSONObject().put("url", server.base() + "/tickets/9").put("data", "{}"));
        assertEquals(404, answer.getInt("responseCode"));
        assertEquals("no such ticket", answer.getJSONObject("response").getString("error"));

        server.pages.put("help.html", "<p>Help</p>".getBytes("UTF-8"));
        // downloadFile saves the file under its URL file name in the cache folder.
        answer = ask(main, "downloadFile", new JSONObject().put("urls", new JSONArray().put(server.base() + "/files/help.html")));
        assertTrue(answer.getBoolean("isSuccess"));
        assertEquals("<p>Help</p>", new String(Files.readAllBytes(new File(cache, "help.html").toPath()), "UTF-8"));

        assertTrue(ask(main, "configuration", new JSONObject().put("method", "setItem").put("key", "email").put("value", "a@b.c")).getBoolean("isSuccess"));
        assertEquals("a@b.c", ask(main, "configuration", new JSONObject().put("method", "getItem").put("key", "email")).getString("value"));
        ask(main, "configuration", new JSONObject().put("method", "removeItem").put("key", "email"));
        // A missing key answers success without a value.
        answer = ask(main, "configuration", new JSONObject().put("method", "getItem").put("key", "email"));
        assertTrue(answer.getBoolean("isSuccess"));
        assertFalse(answer.has("value"));

        assertTrue(ask(main, "fileManager", file("saveToFile", "notes.txt").put("data", "hello")).getBoolean("isSuccess"));
        assertTrue(ask(main, "fileManager", file("existFileName", "notes.txt")).getBoolean("exist"));
        assertEquals("hello", ask(main, "fileManager", file("loadFromFile", "notes.txt")).getString("data"));
        // existForURL finds notes.txt from the URL's file name, whatever the host.
        assertTrue(ask(main, "fileManager", new JSONObject().put("method", "existForURL").put("fileURL", "http://x/notes.txt")).getBoolean("exist"));
        assertTrue(ask(main, "fileManager", file("removeFileName", "notes.txt")).getBoolean("isSuccess"));
        assertFalse(new File(cache, "notes.txt").exists());
    }

    @Test
    public void bridgeErrorPaths() throws Exception {
        WebView main = loadMain();
        int evaluated = RecordingWebView.scripts.size();
        post(main, new JSONObject().put("action", "noSuchAction"));
        // An unknown action evaluates no script, so the count is unchanged.
        assertEquals(evaluated, RecordingWebView.scripts.size());

        // Nothing listens on a fresh free port; the failed connection answers 503 and no response.
        JSONObject answer = ask(main, "serverRequest", new JSONObject().put("url", "http://127.0.0.1:" + freePort() + "/faq").put("data", "{}"));
        assertEquals(503, answer.getInt("responseCode"));
        assertFalse(answer.has("response"));

        // A name with ../ is refused, and nothing is written beside the cache folder.
        assertFalse(ask(main, "fileManager", file("saveToFile", "../escape.txt").put("data", "x")).getBoolean("isSuccess"));
        assertFalse(ask(main, "fileManager", file("existFileName", "escape.txt")).getBoolean("exist"));
        assertFalse(new File(new File(cache).getParentFile(), "escape.txt").exists());
    }

    @Test
    public void sendEventIsQueuedSentAndRetried() throws Exception {
        WebView main = loadMain();
        int port = freePort();
        JSONObject body = new JSONObject().put("name", "faqOpened");
        // The event targets a port where nothing listens yet, so the first send fails and the
        // event stays queued in the jsEvents preferences.
        post(main, new JSONObject().put("action", "sendEvent").put("event", new JSONObject()
                .put("url", "http://127.0.0.1:" + port + "/api/v4/events")
                .put("data", new JSONObject().put("method", "POST").put("body", body.toString()))));
        waitFor(() -> queued().contains("faqOpened"));
        // Gives the first attempt time to fail before the server starts, so the delivery checked
        // below is a retry.
        Thread.sleep(300);
        SupportServer events = new SupportServer(port);
        try {
            waitFor(() -> events.events.size() == 1);
            assertEquals("faqOpened", events.events.get(0).getString("name"));
            // A delivered event leaves the queue as an empty JSON array.
            waitFor(() -> queued().equals("[]"));
        } finally {
            events.stop();
        }
    }

    @Test
    public void cacheArticlesSavesArticlesAndSkipsUnchangedHash() throws Exception {
        WebView main = loadMain();
        // Two articles, each with an id and a hash; delay 10 keeps the gap between downloads
        // short.
        JSONArray ids = new JSONArray().put(new JSONObject().put("id", "1").put("hash", 11)).put(new JSONObject().put("id", "2").put("hash", 22));
        JSONObject cacheArticles = new JSONObject().put("action", "cacheArticles").put("url", server.base() + "/article").put("delay", 10)
                .put("data", new JSONObject().put("method", "POST").put("body", new JSONObject())).put("ids", ids);
        post(main, cacheArticles);
        File second = new File(cache, "2.html");
        waitFor(() -> second.exists() && articleRequests() == 2);
        // Articles are fetched in list order as one POST per id with faq_id, so the second-to-last
        // request is for id 1.
        assertEquals(new JSONObject("{\"faq_id\":\"1\"}").toString(), server.requests.get(server.requests.size() - 2).getString("body"));
        assertEquals(server.articles.get("How do I contact support?"), new String(Files.readAllBytes(second.toPath()), "UTF-8"));
        // Each article's hash is stored under its id in the JSConfiguration preferences.
        waitFor(() -> activity.getSharedPreferences(JSConfiguration.Name, Context.MODE_PRIVATE).contains("2"));
        Thread.sleep(200); // lets the first run end before the page asks again

        // Only id 2's hash changes, so the second run fetches article 2 alone: the count goes from
        // 2 to 3 and stays there.
        ids.getJSONObject(1).put("hash", 23);
        post(main, cacheArticles);
        waitFor(() -> articleRequests() == 3);
        // Waits so that any extra request for id 1 would show in the count checked next.
        Thread.sleep(300);
        assertEquals(3, articleRequests());
        assertEquals("2", new JSONObject(server.requests.get(server.requests.size() - 1).getString("body")).getString("faq_id"));
    }

    private int articleRequests() {
        int count = 0;
        // Server threads append to requests, so the count is taken under its lock.
        synchronized (server.requests) {
            for (JSONObject request : server.requests) if (request.optString("path").equals("/article")) count++;
        }
        return count;
    }

    /** A port where nothing listens yet. */
    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes on return, so nothing listens
        // there until a test starts a server on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private String queued() {
        // The queue is a JSON array string under "events", or "" if it was never written.
        return activity.getSharedPreferences("jsEvents", Context.MODE_PRIVATE).getString("events", "");
    }

    /** initSDK, a game user id and initSupport, then the main page's load finished. */
    private WebView loadMain() throws Exception {
        BackOffice.initSDK(activity, "app1");
        BackOffice.setGameUserId("player1");
        BackOffice.initSupport();
        // initSupport loads the page in the background, so the test waits for the first WebView.
        waitFor(() -> !RecordingWebView.loaded.isEmpty());
        cache = PathConverter.getInstance().getCacheFolder();
        WebView main = RecordingWebView.loaded.get(0);
        // Robolectric runs no page, so the test calls onPageFinished itself; that makes native
        // code evaluate initialize(...).
        shadowOf(main).getWebViewClient().onPageFinished(main, shadowOf(main).getLastLoadedUrl());
        waitFor(() -> last() != null && last().startsWith("initialize("));
        return main;
    }

    private JSONObject file(String method, String name) throws Exception {
        return new JSONObject().put("method", method).put("fileName", name);
    }

    /**
     * A static counter keeps hashes unique across tests, so an answer to an earlier ask never
     * matches.
     */
    private static int hashes;

    /** Posts a page's action with a new callbackHash and returns the data of its answer. */
    private JSONObject ask(WebView web, String action, JSONObject message) throws Exception {
        String hash = "h" + (++hashes);
        post(web, message.put("action", action).put("callbackHash", hash));
        String needle = "\"callbackHash\":\"" + hash + "\"";
        // Waits for a script whose JSON carries this callbackHash, then returns the data object
        // from the first match.
        waitFor(() -> RecordingWebView.scripts.stream().anyMatch(s -> s.contains(needle)));
        for (String script : RecordingWebView.scripts) {
            if (script.contains(needle)) return argument(script).getJSONObject("data");
        }
        return null;
    }

    private void post(WebView web, JSONObject message) {
        ((WebBridgeInterface) shadowOf(web).getJavascriptInterface("NativeBridge")).postMessage(message.toString());
        idle();
    }

    /** The argument of the last evaluated call of the page function name. */
    private JSONObject call(String name) throws Exception {
        JSONObject found = null;
        for (String script : RecordingWebView.scripts) {
            // Overwritten on each match, so the last call of that name wins.
            if (script.startsWith(name + "(")) found = argument(script);
        }
        assertNotNull(name, found);
        return found;
    }

    private static JSONObject argument(String script) throws Exception {
        // Cuts between the first '(' and the last ')', so parentheses inside the JSON do not end
        // the argument early.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    private static String last() {
        List<String> scripts = RecordingWebView.scripts;
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // 750 passes of 20 ms make about a 15 s limit. Each pass idles the main looper so work
        // posted there keeps moving.
        for (int i = 0; i < 750; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void pagesLoadFromFileWithoutCrossFileAccess() throws Exception {
        WebView main = loadMain();
        // Pages may load from files, but file URLs get neither cross-file nor universal access.
        assertTrue(main.getSettings().getAllowFileAccess());
        assertFalse(main.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(main.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void showFAQBeforeTheMainPageIsDownloadedOpensItOnceItArrives() throws Exception {
        // An earlier session's main page is gone from the cache; the server has a newer one.
        PathConverter.getInstance().setContext(activity);
        // setContext comes before initSDK so the cache folder can be found and seeded first.
        cache = PathConverter.getInstance().getCacheFolder();
        Files.write(new File(cache, "main.html").toPath(), server.pages.get("main.html"));
        // The stored modified value and URL point at an older page, so initSupport asks the server
        // for info and downloads again.
        activity.getSharedPreferences("mainLogicConfigs", Context.MODE_PRIVATE).edit().putInt("mainLogicModified", 1)
                .putString("mainLogicURL", server.base() + "/files/old.html").commit();
        // The server's handler lock holds the info request until the FAQ has been asked for.
        synchronized (server) {
            BackOffice.initSDK(activity, "app1");
            BackOffice.initSupport();
            BackOffice.showFAQ();
            idle();
            // Nothing has loaded while the server is held, so showFAQ was called before the main
            // page existed.
            assertTrue(RecordingWebView.loaded.isEmpty());
        }
        waitFor(() -> !RecordingWebView.loaded.isEmpty());
        WebView main = RecordingWebView.loaded.get(0);
        assertEquals("file://" + cache + "/main.html", shadowOf(main).getLastLoadedUrl());
        shadowOf(main).getWebViewClient().onPageFinished(main, shadowOf(main).getLastLoadedUrl());
        // The held showFAQ is evaluated once the main page finishes.
        waitFor(() -> RecordingWebView.scripts.contains("showFAQ()"));
    }

    @Test
    public void downloadFileOfAMissingPageAnswersFailure() throws Exception {
        WebView main = loadMain();
        // A missing file answers failure and leaves no file behind.
        JSONObject answer = ask(main, "downloadFile", new JSONObject().put("urls", new JSONArray().put(server.base() + "/files/gone.html")));
        assertFalse(answer.getBoolean("isSuccess"));
        assertFalse(new File(cache, "gone.html").exists());
    }

    @Test
    public void fileManagerAnswersFailedSavesAndLoads() throws Exception {
        WebView main = loadMain();
        // A name with a subfolder and an empty name are both refused.
        assertFalse(ask(main, "fileManager", file("saveToFile", "drafts/notes.txt").put("data", "hello")).getBoolean("isSuccess"));
        assertFalse(ask(main, "fileManager", file("saveToFile", "").put("data", "hello")).getBoolean("isSuccess"));
        JSONObject answer = ask(main, "fileManager", file("loadFromFile", "never-saved.txt"));
        assertFalse(answer.getBoolean("isSuccess"));
        // Loading a file never saved answers failure with no data key.
        assertFalse(answer.has("data"));
    }

    @Test
    public void cacheArticlesForANewListStopsTheRunStillDownloading() throws Exception {
        WebView main = loadMain();
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            asked.countDown();
            try {
                // The wait is bounded so the handler thread cannot hang the run if release never
                // comes.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] old = "<p>old</p>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, old.length);
            exchange.getResponseBody().write(old);
            exchange.close();
        });
        slow.start();
        try {
            JSONObject data = new JSONObject().put("method", "POST").put("body", new JSONObject());
            post(main, new JSONObject().put("action", "cacheArticles").put("url", "http://127.0.0.1:" + slow.getAddress().getPort() + "/article")
                    .put("delay", 10).put("data", data).put("ids", new JSONArray().put(new JSONObject().put("id", "1").put("hash", 11))
                            .put(new JSONObject().put("id", "2").put("hash", 22))));
            // The first run is now blocked inside its first download.
            assertTrue(asked.await(15, TimeUnit.SECONDS));
            // The page asks again with a new list while the first list's download is still waiting.
            post(main, new JSONObject().put("action", "cacheArticles").put("url", server.base() + "/article")
                    .put("delay", 500).put("data", data).put("ids", new JSONArray().put(new JSONObject().put("id", "1").put("hash", 12))
                            .put(new JSONObject().put("id", "2").put("hash", 23))));
            // Hash 12 stored for id 1 shows that the second run has started.
            waitFor(() -> activity.getSharedPreferences(JSConfiguration.Name, Context.MODE_PRIVATE).getString("1", "").contains("12"));
            release.countDown();
            // Only the main server's /article requests are counted, so 2 means the second run
            // fetched both ids.
            waitFor(() -> articleRequests() == 2);
            assertEquals("2", new JSONObject(server.requests.get(server.requests.size() - 1).getString("body")).getString("faq_id"));
            Thread.sleep(300);
            // No third request comes once the slow download is released.
            assertEquals(2, articleRequests());
            // 1.html holds the main server's article, not the slow server's "<p>old</p>", so the
            // stopped run saved nothing.
            assertEquals(server.articles.get("How do I restore my purchases?"), new String(Files.readAllBytes(new File(cache, "1.html").toPath()), "UTF-8"));
        } finally {
            release.countDown();
            // stop(0) closes at once instead of waiting for exchanges.
            slow.stop(0);
        }
    }

    @Test
    public void serverRequestWithEmptyHeadersIsSent() throws Exception {
        WebView main = loadMain();
        JSONObject asked = new JSONObject().put("headers", new JSONObject());
        JSONObject answer = ask(main, "serverRequest", new JSONObject().put("url", server.base() + "/faq").put("data", asked.toString()));
        assertEquals(200, answer.getInt("responseCode"));
        // The /faq request still succeeds and returns both articles.
        assertEquals(2, answer.getJSONObject("response").getJSONArray("articles").length());
    }

    @Test
    public void sendEventDropsAnEventLackingUrlOrDataAndSendsTheNext() throws Exception {
        WebView main = loadMain();
        String url = server.base() + "/events";
        JSONObject data = new JSONObject().put("method", "POST").put("body", new JSONObject().put("name", "faqOpened").toString());
        // This event has no url and the next has no data. Both are dropped, so only the third
        // reaches the server.
        post(main, new JSONObject().put("action", "sendEvent").put("event", new JSONObject().put("data", data)));
        post(main, new JSONObject().put("action", "sendEvent").put("event", new JSONObject().put("url", url)));
        post(main, new JSONObject().put("action", "sendEvent").put("event", new JSONObject().put("url", url).put("data", data)));
        waitFor(() -> server.events.size() == 1);
        // An empty headers object is sent like no headers.
        data.put("headers", new JSONObject());
        post(main, new JSONObject().put("action", "sendEvent").put("event", new JSONObject().put("url", url).put("data", data)));
        // Both sends arrived and the queue is empty again.
        waitFor(() -> server.events.size() == 2 && queued().equals("[]"));
        assertEquals("faqOpened", server.events.get(1).getString("name"));
    }
}
