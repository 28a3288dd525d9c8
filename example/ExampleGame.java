/*
 * Drives the game side of several SDKs inside a Robolectric test. It builds a host Activity, makes
 * it UnityPlayer.currentActivity and points each SDK's static endpoint constants at local servers
 * from the server package. It then calls the SDKs in a fixed order and prints what the servers,
 * pages, screens and UnityPlayer.messages received. Asynchronous work is awaited with waitFor,
 * which drains the main looper and polls a condition. Because the support pages run no JavaScript,
 * page() reaches their WebViews by reflection and bridge() posts to NativeBridge in the pages'
 * place. The analytics section comes first because later sections reuse its events endpoint and
 * its install id.
 */
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cymeza.suncity.mainnative.IShowNativeWindowCallback;
import com.cymeza.suncity.mainnative.MainNative;
import com.sybefen.backoffice.unity.BackOfficeUnity;
import com.sybefen.backoffice.unity.R;
import com.unity3d.player.UnityPlayer;
import com.zenvetix.backoffice.presentation.container.ContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the Unity game's part under Robolectric (the host here). It creates the game's
 * Activity, sets it as UnityPlayer.currentActivity, starts the local stand-in servers, calls the
 * SDKs as the game's scripts would and prints what came back.
 * Run it with: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame
{
    /**
     * This is one long scenario. Each section relies on state left by the ones above it: the host
     * Activity, the constants pointed at local servers and the install id. Reordering the sections
     * changes what each of them sees.
     */
    @Test
    public void run() throws Exception
    {
        // setup() drives the Activity through create, start and resume. The Intents the SDKs start
        // from it are read back later with shadowOf(game).
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // SDK code reaches the game's Activity through this static field, as it would under Unity,
        // so it is assigned before any SDK call.
        UnityPlayer.currentActivity = game;

        // --- BackOffice analytics ---
        final server.EventsServer events = new server.EventsServer();
        // Answers the purchase validation request; its URL goes into HOST_NAME_VALIDATE_PURCHASE
        // two lines below.
        server.PurchaseValidator validator = new server.PurchaseValidator();
        // These are assigned before initSDK, so the first requests already go to the local events
        // server. EventWID.php and Entry.php land on the same server object, which events(path,
        // name) keeps apart by path.
        play.war.backoffice.Constants.HOST_NAME_POST = events.url("EventWID.php");
        play.war.backoffice.Constants.NEW_HOST_NAME_POST = events.url("Entry.php");
        play.war.backoffice.Constants.HOST_NAME_VALIDATE_PURCHASE = validator.url();
        BackOfficeUnity.initSDK();
        // initSDK finishes in the background, so the install id printed next is read only after
        // isInitialized turns true.
        waitFor("BackOffice initialized", BackOfficeUnity::isInitialized);
        print("BackOffice initialized, install id: " + BackOfficeUnity.getInstallUID());
        BackOfficeUnity.appOpen("example-game", null, "Example GPU", 1, "", false);
        // Extra parameters are passed as Name=value strings. The events server's copy of this
        // event is printed further down.
        BackOfficeUnity.sendEvent("LevelUp", "Score=12.5", "Level=3", "Mode=hard");
        BackOfficeUnity.purchase(4.99, "USD", "gems_100");
        // The validation result is not returned. It comes back to the game as a UnityPlayer
        // message named receivePurchaseValidationStatus, which the wait below looks for.
        BackOfficeUnity.validatePurchase("{\"orderId\":\"GPA.1\",\"productId\":\"gems_100\"}", "signature");
        waitFor("the BackOffice events and the validation", () -> {
            // UnityPlayer.messages is read under its own lock here and in the final dump.
            synchronized (UnityPlayer.messages) {
                // The purchase must arrive once on each path: exactly one Purchase on Entry.php
                // and one on EventWID.php.
                return events.events("Entry.php", "Purchase").size() == 1 && events.events("EventWID.php", "Purchase").size() == 1
                        && UnityPlayer.messages.stream().anyMatch(m -> m[1].equals("receivePurchaseValidationStatus"));
            }
        });
        // The wait above covered only Purchase. AppOpen and LevelUp were sent earlier, and get(0)
        // throws if one of them is missing.
        for (String name : new String[] {"AppOpen", "LevelUp", "Purchase"})
            print("events server got " + name + ": " + events.events("EventWID.php", name).get(0).getJSONObject("params"));
        print("mirrored to Entry.php: AppOpen " + events.events("Entry.php", "AppOpen").size() + ", Purchase "
                + events.events("Entry.php", "Purchase").size());
        print("device info: " + BackOfficeUnity.getDeviceInfo());

        // --- BackOffice support ---
        // Robolectric runs no JavaScript: the example does the pages' part (onPageFinished, then what a page posts).
        server.SupportServer supportServer = new server.SupportServer();
        // Support pages and API calls are loaded from this base, so it is set before initSupport.
        play.war.backoffice.Constants.SUPPORT_URL = supportServer.base();
        BackOfficeUnity.initSupport();
        // Field path for page(): the static BackOffice.instance, then supportManager, then
        // mainLogic, and finally the SupportJSLogic whose WebView is wanted.
        String[] mainPage = {"instance", "supportManager", "mainLogic", "supportJSLogic"};
        // page() returns null while a field on the path is still unset, so this waits until
        // initSupport has built the main page's logic.
        waitFor("the support main page", () -> page(play.war.backoffice.BackOffice.class, mainPage) != null);
        final android.webkit.WebView main = page(play.war.backoffice.BackOffice.class, mainPage);
        for (org.json.JSONObject request : supportServer.requests)
            print("support server got: " + request.getString("method") + " " + request.getString("path"));
        print("main page loaded: " + shadowOf(main).getLastLoadedUrl());
        // Robolectric fires no page callbacks, so onPageFinished is called by hand with the loaded
        // URL. The SDK answers by evaluating JavaScript on the page.
        shadowOf(main).getWebViewClient().onPageFinished(main, shadowOf(main).getLastLoadedUrl());
        idle();
        // told holds a call such as initialize({...}). argument() later pulls the API base and the
        // arguments out of it.
        String told = shadowOf(main).getLastEvaluatedJavascript();
        print("main page told: " + told);
        // The SDK answers by evaluating receiveConfigurationResponse(...) on the page, which is
        // what the wait below looks for.
        bridge(main, "{\"action\":\"configuration\",\"method\":\"getItem\",\"key\":\"init\",\"callbackHash\":\"main1\"}");
        waitFor("the bundled configuration", () -> shadowOf(main).getLastEvaluatedJavascript().startsWith("receiveConfigurationResponse"));
        // got is kept because its data.value.types is copied into the window arguments in props.
        String got = shadowOf(main).getLastEvaluatedJavascript();
        print("main page got: " + got);
        bridge(main, "{\"action\":\"ready\",\"ready\":true}");
        print("isReadyFAQ: " + play.war.backoffice.BackOffice.isReadyFAQ());
        // showFAQ does not open a window itself. It evaluates showFAQ() on the main page, and the
        // page's reply is the openWindow post sent below.
        BackOfficeUnity.showFAQ();
        waitFor("showFAQ on the main page", () -> "showFAQ()".equals(shadowOf(main).getLastEvaluatedJavascript()));
        // What main.html's openPage posts: the API base and arguments that initialize handed it, and the configuration's types.
        org.json.JSONObject args = argument(told);
        // props is a JSON fragment of the form "data":{"api":...,"types":...,"args":{...}}. It is
        // spliced into the openWindow messages for both the FAQ window and the ticket window.
        String props = "\"data\":" + new org.json.JSONObject().put("api", args.getString("api"))
                .put("types", argument(got).getJSONObject("data").getJSONObject("value").get("types")).put("args", args);
        bridge(main, "{\"action\":\"openWindow\",\"path\":\"bo-cache/category.html\",\"fromFile\":true," + props + "}");
        // WindowManager keeps its windows in a map, and page() looks "1" up as Integer 1, the
        // first window opened; the ticket window below is 2.
        waitFor("the FAQ window page", () -> page(play.war.backoffice.support.WindowManager.getInstance(), "activityEntity", "1", "jsLogic") != null);
        final android.webkit.WebView faqPage = page(play.war.backoffice.support.WindowManager.getInstance(), "activityEntity", "1", "jsLogic");
        // As with the main page, onPageFinished is fired by hand so the window page gets its
        // start-up script.
        shadowOf(faqPage).getWebViewClient().onPageFinished(faqPage, shadowOf(faqPage).getLastLoadedUrl());
        idle();
        print("FAQ window " + shadowOf(faqPage).getLastLoadedUrl() + " told: " + shadowOf(faqPage).getLastEvaluatedJavascript());
        // windowIsReady makes the SDK start SupportActivity from the game; that Intent is read on
        // the next line.
        bridge(faqPage, "{\"action\":\"windowIsReady\"}");
        // Robolectric only records the started Intent. getNextStartedActivity takes it off the
        // queue and the Activity is built from it here.
        Activity supportWindow = Robolectric.buildActivity(play.war.backoffice.support.SupportActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // Checks that SupportActivity hosts the WebView already created for the window: content's
        // first child is a container whose first child is faqPage itself.
        print("SupportActivity shows the FAQ page: " + (((ViewGroup) ((ViewGroup) supportWindow.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0) == faqPage));
        // The FAQ request goes to the API base from initialize plus /faq, with an empty JSON
        // object as its data.
        bridge(faqPage, "{\"action\":\"serverRequest\",\"url\":\"" + args.getString("api") + "/faq\",\"data\":\"{}\",\"callbackHash\":\"w1\"}");
        waitFor("the FAQ list", () -> shadowOf(faqPage).getLastEvaluatedJavascript().startsWith("receiveResponse"));
        print("FAQ window got: " + shadowOf(faqPage).getLastEvaluatedJavascript());
        // closeWindow should finish SupportActivity, which the next line reports.
        bridge(faqPage, "{\"action\":\"windowAction\",\"operation\":\"closeWindow\"}");
        print("SupportActivity finished: " + supportWindow.isFinishing());
        Thread.sleep(1000);
        BackOfficeUnity.showCreateTicket();
        waitFor("showCreateTicket on the main page", () -> "showCreateTicket()".equals(shadowOf(main).getLastEvaluatedJavascript()));
        // The ticket window opens the same way as the FAQ window, with sendMail.html and the same
        // props.
        bridge(main, "{\"action\":\"openWindow\",\"path\":\"bo-cache/sendMail.html\",\"fromFile\":true," + props + "}");
        waitFor("the ticket window page", () -> page(play.war.backoffice.support.WindowManager.getInstance(), "activityEntity", "2", "jsLogic") != null);
        final android.webkit.WebView ticketPage = page(play.war.backoffice.support.WindowManager.getInstance(), "activityEntity", "2", "jsLogic");
        shadowOf(ticketPage).getWebViewClient().onPageFinished(ticketPage, shadowOf(ticketPage).getLastLoadedUrl());
        // The ticket carries the install id obtained in the analytics section.
        org.json.JSONObject fields = new org.json.JSONObject().put("iuid", BackOfficeUnity.getInstallUID())
                .put("subject", "Lost gems").put("message", "My gems are gone");
        // data is itself a JSON string, {"method":"POST","body":<fields as a string>}, unlike the
        // FAQ call's plain "{}". Building it with JSONObject escapes the nested strings.
        bridge(ticketPage, new org.json.JSONObject().put("action", "serverRequest").put("url", args.getString("api") + "/tickets").put("callbackHash", "w1")
                .put("data", new org.json.JSONObject().put("method", "POST").put("body", fields.toString()).toString()).toString());
        waitFor("the new ticket", () -> shadowOf(ticketPage).getLastEvaluatedJavascript().startsWith("receiveResponse"));
        print("ticket window " + shadowOf(ticketPage).getLastLoadedUrl() + " got: " + shadowOf(ticketPage).getLastEvaluatedJavascript());
        print("support server tickets: " + supportServer.tickets);
        // Only the support server is stopped. The events server stays up because the ad SDK's
        // profiling still posts to it.
        supportServer.stop();

        // --- MiveTro ad SDK ---
        // Its profiling posts to BackOffice's events endpoint, which the analytics section points here.
        final server.AdServer adServer = new server.AdServer();
        com.mivetro.constants.Constants.HostUrl = adServer.url();
        // The reward is added before the SDK asks for rewards, so requestMotivatedRewards returns
        // it. Because the listener keeps it, "rewards left" below shows the count after removal.
        adServer.addReward("daily-bonus", 100, "Daily bonus");
        com.mivetro.MiveTro.initialize(game, "example-app");
        // Concurrent set: videoDidCache adds to it and the video section's waitFor polls it.
        final java.util.Set<String> cached = java.util.concurrent.ConcurrentHashMap.newKeySet();
        com.mivetro.MiveTro.setListener(new com.mivetro.IMiveTroListener()
        {
            public void videoDidCache(String p) { cached.add(p); print("MiveTro listener: videoDidCache(" + p + ")"); }
            public void videoDidFailToLoad(String p, com.mivetro.AdError e) { print("MiveTro listener: videoDidFailToLoad(" + p + ", " + e + ")"); }
            public void videoWindowWillDisplay(String p) { print("MiveTro listener: videoWindowWillDisplay(" + p + ")"); }
            public void videoWindowDidDisplay(String p) { print("MiveTro listener: videoWindowDidDisplay(" + p + ")"); }
            public void videoDidDismiss(String p) { print("MiveTro listener: videoDidDismiss(" + p + ")"); }
            public void videoWindowWillClose(String p) { print("MiveTro listener: videoWindowWillClose(" + p + ")"); }
            public void videoWindowDidClose(String p) { print("MiveTro listener: videoWindowDidClose(" + p + ")"); }
            public void videoPostViewDidClick(String p) { print("MiveTro listener: videoPostViewDidClick(" + p + ")"); }
            public void videoReceiveReward(String p) { print("MiveTro listener: videoReceiveReward(" + p + ")"); }
            // Returning true tells the SDK the rewards were processed, so they are removed on the
            // server. The removeMotivatedRewards request awaited below results from this.
            public boolean receiveMotivatedRewards(com.mivetro.MotivatedRewardInfo[] rewards)
            {
                for (com.mivetro.MotivatedRewardInfo r : rewards)
                    print("MiveTro listener: receiveMotivatedRewards " + r.getRewardId() + " = " + r.getReward() + " (" + r.getTitle() + "), kept");
                return true;
            }
            public void failedRequestMotivatedRewards(com.mivetro.AdError e) { print("MiveTro listener: failedRequestMotivatedRewards(" + e + ")"); }
        });
        // Set before requestMotivatedRewards because that request carries Configuration's app user
        // id.
        com.mivetro.MiveTro.setAppUserId("player-42");
        com.mivetro.MiveTro.requestMotivatedRewards();
        com.mivetro.MiveTro.eventPurchase(0.99, "USD", "{\"orderId\":\"GPA.1\"}", "signature");
        // Both requests are sent in the background; the wait below ends once the ad server has
        // recorded each of them once.
        waitFor("MiveTro rewards removed and purchase sent", () -> adServer.received("removeMotivatedRewards").size() == 1
                && adServer.received("eventPurchase").size() == 1);
        // getInitialization was sent by initialize, so it is already recorded by now.
        print("ad server got getInitialization: " + adServer.received("getInitialization").get(0));
        print("close button URL stored: " + com.mivetro.utilities.Configuration.getInstance().getCloseButtonURL());
        print("ad server got getMotivatedRewards: " + adServer.received("getMotivatedRewards").get(0));
        print("ad server got removeMotivatedRewards: " + adServer.received("removeMotivatedRewards").get(0) + ", rewards left: " + adServer.rewards.size());
        print("ad server got eventPurchase: " + adServer.received("eventPurchase").get(0));

        // --- MiveTro video ---
        // Robolectric's device reports no free space until told; the example opens the screens the system would.
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // Caching is reported through videoDidCache, which adds the placement name to cached.
        com.mivetro.MiveTro.cacheVideo("level-end");
        waitFor("the video cached", () -> cached.contains("level-end"));
        print("ad server got getVideo: " + adServer.received("getVideo").get(0) + ", isReadyVideo: " + com.mivetro.MiveTro.isReadyVideo("level-end"));
        print("cache folder: " + java.util.Arrays.toString(new java.io.File(com.mivetro.utilities.resources.ResourceManager.getInstance().pathToCacheDirectory()).list()));
        com.mivetro.MiveTro.showVideo("level-end");
        // peekNextStartedActivity leaves the Intent queued; getNextStartedActivity on the next
        // statement consumes it.
        waitFor("the video screen started", () -> shadowOf(game).peekNextStartedActivity() != null);
        org.robolectric.android.controller.ActivityController<com.mivetro.video.playvideo.ExoVideoActivity> videoScreen =
                Robolectric.buildActivity(com.mivetro.video.playvideo.ExoVideoActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        idle();
        View skip = videoScreen.get().findViewById(com.mivetro.R.id.skipButton);
        // The skip button's visibility is printed once now and again after 3.1 s of looper time.
        print("playing, skip button shown: " + (skip.getVisibility() == View.VISIBLE));
        // idleFor advances Robolectric's clock and runs the tasks that fall due, without waiting
        // in real time.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        print("after 3 s, skip button shown: " + (skip.getVisibility() == View.VISIBLE));
        videoScreen.get().findViewById(com.mivetro.R.id.soundButton).performClick();
        print("sound tapped, player volume: " + ((com.google.android.exoplayer2.internal.ui.PlayerView) videoScreen.get().findViewById(com.mivetro.R.id.player_view)).getPlayer().getVolume());
        // Advances the looper by the player's full DURATION_MS so playback reaches its end, after
        // which the post-video screen is started.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(com.google.android.exoplayer2.internal.SimpleExoPlayer.DURATION_MS));
        waitFor("the post-video screen started", () -> shadowOf(game).peekNextStartedActivity() != null);
        org.robolectric.android.controller.ActivityController<com.mivetro.video.postvideo.PostVideoActivity> postScreen =
                Robolectric.buildActivity(com.mivetro.video.postvideo.PostVideoActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        print("post-video screen: " + ((android.widget.TextView) postScreen.get().findViewById(com.mivetro.R.id.title)).getText() + " / "
                + ((android.widget.TextView) postScreen.get().findViewById(com.mivetro.R.id.description)).getText() + " / ["
                + ((android.widget.TextView) postScreen.get().findViewById(com.mivetro.R.id.buttonInstall)).getText() + "]");
        // The install tap starts an Intent whose action and data are printed below.
        postScreen.get().findViewById(com.mivetro.R.id.buttonInstall).performClick();
        waitFor("the click", () -> shadowOf(game).peekNextStartedActivity() != null);
        // Consumes the Intent, so the queue is empty for later peeks.
        Intent opened = shadowOf(game).getNextStartedActivity();
        print("install tapped, opened: " + opened.getAction() + " " + opened.getDataString());
        postScreen.get().findViewById(com.mivetro.R.id.closeButton).performClick();
        idle();
        print("close tapped, video screen finishing: " + videoScreen.get().isFinishing() + ", post-video screen finishing: " + postScreen.get().isFinishing());
        // Driving both controllers through pause, stop and destroy runs their teardown. The wait
        // below then expects watchedAd, clickAd and two tracking pixel fetches.
        videoScreen.pause().stop().destroy();
        postScreen.pause().stop().destroy();
        waitFor("watchedAd, clickAd and the tracking pixels", () -> adServer.received("watchedAd").size() == 1
                && adServer.received("clickAd").size() == 1 && server.AdVideos.tracked.size() == 2);
        // startWatchingAd was not part of the wait above; get(0) throws if it was never received.
        for (String name : new String[] {"startWatchingAd", "watchedAd", "clickAd"})
            print("ad server got " + name + ": " + adServer.received(name).get(0));
        print("tracking pixels fetched: " + server.AdVideos.tracked);

        // --- Unity dialog and native support screens ---
        IShowNativeWindowCallback callback = new IShowNativeWindowCallback()
        {
            @Override
            public void onFirstButtonClick() { print("dialog callback: onFirstButtonClick"); }

            @Override
            public void onSecondButtonClick() { print("dialog callback: onSecondButtonClick"); }
        };
        // The message contains HTML and a link. With two button labels the dialog shows two
        // buttons, and this code treats the negative button as the second one.
        new MainNative().showDialog("Rate us", "Do you like the game? <a href=\"http://127.0.0.1/rate\">Rate it</a>", "Later", "Rate", callback);
        // Robolectric keeps the last dialog shown, which is the one showDialog just created.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        print("dialog shown: " + dialog.isShowing() + ", second button shown: " + (dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE));
        // Tapping the negative button should reach onSecondButtonClick; idle lets the posted click
        // handling run.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // A null second label gives a one-button dialog, so the negative button is expected to be
        // hidden.
        new MainNative().showDialog("News", "<b>New levels</b> are out", "OK", null, callback);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        print("one-button dialog, second button shown: " + (dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE));
        // The positive button maps to onFirstButtonClick.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        BackOfficeUnity.showSupport(game);
        // showSupport starts ContainerActivity; its Intent is taken from the host and the Activity
        // is built from it.
        Intent started = shadowOf(game).getNextStartedActivity();
        final Activity support = Robolectric.buildActivity(ContainerActivity.class, started).setup().get();
        // The first fragment is later replaced by FAQFragment, so the wait below polls screen()
        // until the name changes.
        print("screen: " + screen(support));
        waitFor("FAQ after the splash", () -> screen(support).equals("FAQFragment"));
        print("screen after one second: " + screen(support));
        ListView faq = support.findViewById(R.id.lvFAQ);
        // getItem(0) needs at least one FAQ row.
        print("FAQ rows: " + faq.getCount() + ", first: " + faq.getAdapter().getItem(0));
        // The row view comes from the adapter because performItemClick needs a view for the tapped
        // position.
        faq.performItemClick(faq.getAdapter().getView(0, null, faq), 0, 0);
        idle();
        print("row tapped, screen: " + screen(support));
        // Back: what Activity.onBackPressed does first (Robolectric's shadow of it only finishes).
        support.getFragmentManager().popBackStackImmediate();
        print("Back, screen: " + screen(support));
        // Contact us pushes another fragment, which is popped again two lines below.
        support.findViewById(R.id.llConnectUs).performClick();
        idle();
        print("contact us tapped, screen: " + screen(support));
        support.getFragmentManager().popBackStackImmediate();
        // After the pop, tapping rlCloseSearch should leave the FAQ screen with the close-search
        // control hidden, as the print reports.
        support.findViewById(R.id.rlCloseSearch).performClick();
        print("Back and close search, screen: " + screen(support) + ", close search shown: "
                + (support.findViewById(R.id.rlCloseSearch).getVisibility() == View.VISIBLE));
        // The close control has no id in R: it is the container's sibling in activity_container.
        ((ViewGroup) support.findViewById(R.id.fl_container).getParent()).getChildAt(1).performClick();
        print("close tapped, support finishing: " + support.isFinishing());

        print("UnityPlayer.messages:");
        // Messages are written from SDK threads, so the list is iterated under its lock.
        synchronized (UnityPlayer.messages)
        {
            // Each entry is object, method and argument. Newlines in the argument are escaped so
            // each message prints on one line.
            for (String[] message : UnityPlayer.messages)
                print("  " + message[0] + "." + message[1] + "(" + message[2].replace("\n", "\\n") + ")");
        }
    }

    /** The topmost fragment shown in the support screens' container. */
    static String screen(Activity activity)
    {
        // Idles first so fragment transactions committed by earlier clicks have run before the
        // lookup.
        idle();
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.fl_container);
        // "none" when the container holds no fragment; otherwise the class's simple name, such as
        // FAQFragment.
        return fragment == null ? "none" : fragment.getClass().getSimpleName();
    }

    static void idle()
    {
        // Runs every main-looper task already due, without advancing the clock.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // The deadline is real time: ten seconds from now.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            // Each pass first runs main-looper work, including work posted by background threads,
            // so the condition sees its effects.
            idle();
            if (condition.getAsBoolean())
                return;
            // The condition is tested before the deadline, so it gets at least one check. On
            // timeout an AssertionError fails the test with the label.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            // The 50 ms real sleep gives background threads time to progress between polls.
            Thread.sleep(50);
        }
    }

    /** A support page's WebView, read through the given fields (a number is a map key), or null. */
    static android.webkit.WebView page(Object owner, String... fields)
    {
        try
        {
            for (String name : fields)
            {
                if (owner instanceof java.util.Map)
                {
                    // Map steps use the name as an Integer key, so "1" finds the entry stored
                    // under 1.
                    owner = ((java.util.Map<?, ?>) owner).get(Integer.valueOf(name));
                    continue;
                }
                // For a Class owner the field is looked up on that class and read as static with
                // get(null). Otherwise getDeclaredField searches only the object's own runtime
                // class, not its superclasses.
                java.lang.reflect.Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
                // Needed to read private fields.
                field.setAccessible(true);
                owner = field.get(owner instanceof Class ? null : owner);
                // A field that is not set yet ends the walk with null, which waitFor treats as not
                // ready.
                if (owner == null)
                    return null;
            }
            // The last value on the path must be a SupportJSLogic; its WebView is the result.
            return owner == null ? null : ((play.war.backoffice.support.SupportJSLogic) owner).getWebView();
        }
        catch (ReflectiveOperationException e)
        {
            // Reflection failures, such as a misnamed field, become unchecked so that the waitFor
            // lambdas need not declare them.
            throw new IllegalStateException(e);
        }
    }

    /** The JSON argument of a page call such as initialize({...}). */
    static org.json.JSONObject argument(String script) throws org.json.JSONException
    {
        // Takes the text between the first '(' and the last ')'. For example,
        // initialize({"a":(1)}) yields {"a":(1)}, because the inner parentheses stay inside.
        return new org.json.JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** Posts what a support page would post to NativeBridge. */
    static void bridge(android.webkit.WebView page, String message)
    {
        ((play.war.backoffice.support.WebBridgeInterface) shadowOf(page).getJavascriptInterface("NativeBridge")).postMessage(message);
        // Lets the main-thread work caused by the message run before the caller inspects the page.
        idle();
    }

    static void print(String line)
    {
        // The prefix sets the example's lines apart from SDK logging.
        System.out.println("[example] " + line);
    }
}
