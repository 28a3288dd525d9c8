/*
 * Drives BackOffice and its BackOfficeUnity bridge as a game would. It checks what reaches a local
 * EventsServer and PurchaseValidator, and the messages queued in UnityPlayer.messages. Each test
 * nulls the BackOffice and SessionManager singletons and points the host constants at fresh
 * servers, so initialization, sessions and the event queue start over. Events arrive
 * asynchronously, so one and await poll until a matching request is recorded, idling the main
 * looper so that posted callbacks run. The session tests move Robolectric's system clock and drive
 * the activity lifecycle to end one session and start another.
 */
package play.war.backoffice;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.sybefen.backoffice.unity.BackOfficeUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import play.war.backoffice.db.FileDatabase;
import play.war.backoffice.utilities.Configuration;
import play.war.backoffice.utilities.FileSaver;
import server.EventsServer;
import server.PurchaseValidator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What BackOffice does, driven as the game drives it (directly and through BackOfficeUnity)
 * against the local events server and purchase validator.
 */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeTest {
    private EventsServer events;
    private PurchaseValidator validator;
    private ActivityController<Activity> controller;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        events = new EventsServer();
        validator = new PurchaseValidator();
        // These hosts are statics, so each test points them at its own servers.
        Constants.HOST_NAME_POST = events.url("EventWID.php");
        Constants.NEW_HOST_NAME_POST = events.url("Entry.php");
        Constants.HOST_NAME_VALIDATE_PURCHASE = validator.url();
        // Each test is a fresh start of the app: no SDK instance, no session yet.
        reset(BackOffice.class, "instance");
        reset(SessionManager.class, "instance");
        controller = Robolectric.buildActivity(Activity.class).setup();
        game = controller.get();
        // The bridge calls here take no activity argument, so the game activity is set on
        // UnityPlayer for them.
        UnityPlayer.currentActivity = game;
        // The list is locked while cleared here and read under the same lock in unity(), because
        // messages may come from other threads.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
    }

    @After
    public void tearDown() {
        events.stop();
        validator.stop();
    }

    @Test
    public void initSdkTellsTheListenerAndGivesTheInstallId() throws Exception {
        // Before initSDK, the bridge returns a fixed placeholder instead of an id.
        assertEquals("sdk_is_not_initialized", BackOfficeUnity.getInstallUID());
        BackOfficeUnity.initSDK();
        // The listener is told on the main looper, after isInitialized turned true.
        await(() -> !unity("receiveInitialize").isEmpty());

        assertEquals("[true]", unity("receiveInitialize").toString());
        assertTrue(BackOfficeUnity.isInitialized());
        String installId = BackOffice.getInstallUID();
        // The id is digits and a dash followed by 36 hex-and-dash characters, the text shape of a
        // UUID. A second call returns the same id.
        assertTrue(installId, installId.matches("\\d+-[0-9a-f-]{36}"));
        assertEquals(installId, BackOffice.getInstallUID());
    }

    @Test
    public void appOpenSendsTheDeviceAndSessionWithTheTokens() throws Exception {
        BackOffice.initSDK(game, "app");
        // The id and current token set before appOpen travel in the AppOpen event, next to the
        // previous token passed to appOpen.
        BackOffice.setZenvetixId(42, "token-now");
        BackOffice.appOpen(game, "app", "user-1", "token-before", true);

        JSONObject open = one("EventWID.php", "AppOpen");
        JSONObject params = open.getJSONObject("params");
        assertEquals("app", open.getString("AppId"));
        assertEquals("token-now", open.getString("currentToken"));
        assertEquals("token-before", open.getString("previousToken"));
        assertEquals(SessionManager.getInstance().getSessionId(), params.getString("bo_SessionId"));
        assertEquals("user-1", params.getString("bo_GameUserId"));
        assertEquals(42, params.getLong("bo_ZenvetixID"));
        assertTrue(params.getInt("bo_Order") > 0);
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, params.getString("bo_OSVersion"));
        assertEquals(game.getPackageName(), params.getString("bo_BundleId"));
        assertTrue(params.has("bo_DeviceName") && params.has("bo_DimensionX") && params.has("bo_AdvertisingId"));
        // AppOpen is also sent to Entry.php, with the same previousToken and the same bo_Order, so
        // both paths see one numbered event.
        JSONObject mirror = one("Entry.php", "AppOpen");
        assertEquals("token-before", mirror.getString("previousToken"));
        assertEquals(params.getInt("bo_Order"), mirror.getJSONObject("params").getInt("bo_Order"));

        // Not an upgrading user: the previous token is left out.
        BackOffice.appOpen(game, "app", "user-1", "token-before", false);
        await(() -> events.events("EventWID.php", "AppOpen").size() == 2);
        assertFalse(events.events("EventWID.php", "AppOpen").get(1).has("previousToken"));
    }

    @Test
    public void aLongPauseFinishesTheSessionAndStartsANewOne() throws Exception {
        open();
        String first = SessionManager.getInstance().getSessionId();
        // Five seconds into the session, a short pause and resume does not end it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        controller.pause().resume();
        controller.pause();
        // A 31 s pause is long enough that resuming finishes the session. Its Duration counts only
        // to the pause, so it is 5, not 36.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        controller.resume();

        JSONObject finished = one("EventWID.php", "SessionFinished").getJSONObject("params");
        assertEquals(first, finished.getString("bo_SessionId"));
        assertEquals(5, finished.getLong("Duration"));
        assertTrue(finished.getLong("Start") > 0);
        BackOffice.sendEvent("AfterPause");
        // Events sent after the return carry a new session id.
        assertFalse(first.equals(one("EventWID.php", "AfterPause").getJSONObject("params").getString("bo_SessionId")));
    }

    @Test
    public void eventsArriveWithTypedParametersAndSurviveRefusals() throws Exception {
        BackOffice.initSDK(game, "app");
        // Sent after init but before appOpen, and it must never reach the server.
        BackOffice.sendEvent("TooEarly");
        BackOffice.appOpen(game, "app");
        one("EventWID.php", "AppOpen");

        CustomParams params = new CustomParams();
        params.putInteger("Level", 3);
        params.putString("Mode", "hard & fast");
        BackOffice.sendEvent("Plain");
        BackOffice.sendEvent("LevelUp", params);
        // Each parameter is "Name=value" and is typed by its value: 1.5 becomes a double, and
        // 9000000000, beyond int range, becomes a long. Only the first "=" splits a pair, so Item
        // keeps "sword=1", and "bo_sep" plus a newline splits a second pair, Color=red, out of the
        // same string.
        BackOfficeUnity.sendEvent("Shop", "Price=1.5", "Coins=9000000000", "Item=sword=1bo_sep\nColor=red");

        JSONObject levelUp = one("EventWID.php", "LevelUp").getJSONObject("params");
        assertEquals(3, levelUp.getInt("Level"));
        assertEquals("hard & fast", levelUp.getString("Mode"));
        JSONObject shop = one("EventWID.php", "Shop").getJSONObject("params");
        assertEquals(1.5, shop.getDouble("Price"), 0);
        assertEquals(9000000000L, shop.getLong("Coins"));
        assertEquals("sword=1", shop.getString("Item"));
        assertEquals("red", shop.getString("Color"));
        one("EventWID.php", "Plain");
        assertTrue(events.events("EventWID.php", "TooEarly").isEmpty());

        // A refused event stays first in the queue and is sent again after the back-off.
        events.refuse = 1;
        long start = System.currentTimeMillis();
        BackOffice.sendEvent("Refused");
        one("EventWID.php", "Refused");
        assertTrue(System.currentTimeMillis() - start >= Constants.DELAY_RESEND_EVENT);
        // The saved queue empties once the resend succeeds.
        await(() -> !new FileSaver(game).hasSavedEvents());
    }

    @Test
    public void eventsLeftQueuedByAnEarlierRunAreSentAtStart() throws Exception {
        CustomParams left = new CustomParams();
        left.putString("bo_AppId", "app");
        left.putString("bo_Name", "LeftOver");
        // Saves a raw queued event before init. Its bo_AppId arrives as AppId, and its bo_Name
        // becomes the event name.
        new FileSaver(game).save(left.toString());

        BackOffice.initSDK(game, "app");
        assertEquals("app", one("EventWID.php", "LeftOver").getString("AppId"));
    }

    @Test
    public void purchaseSendsItsAmountAndIds() throws Exception {
        open();
        BackOffice.purchase(4.99, "USD", "gems_100", "GPA.1", "shop", "banner");
        JSONObject purchase = one("EventWID.php", "Purchase").getJSONObject("params");
        assertEquals(4.99, purchase.getDouble("Amount"), 0);
        assertEquals("USD", purchase.getString("Currency"));
        assertEquals("gems_100", purchase.getString("ProductId"));
        assertEquals("GPA.1", purchase.getString("TransactionId"));
        assertEquals("shop", purchase.getString("TriggerId"));
        assertEquals("banner", purchase.getString("TriggerSourceId"));
        // The Purchase event is also sent to Entry.php with the same amount.
        assertEquals(4.99, one("Entry.php", "Purchase").getJSONObject("params").getDouble("Amount"), 0);

        // The three-argument bridge call sends a Purchase without a TransactionId.
        BackOfficeUnity.purchase(1, "EUR", "coins");
        await(() -> events.events("EventWID.php", "Purchase").size() == 2);
        assertFalse(events.events("EventWID.php", "Purchase").get(1).getJSONObject("params").has("TransactionId"));
    }

    @Test
    public void validatePurchaseReportsTheValidatorsAnswer() throws Exception {
        open();
        String purchase = "{\"orderId\":\"GPA.7\",\"productId\":\"gems\"}";
        BackOfficeUnity.validatePurchase(purchase, "sig");
        await(() -> unity("receivePurchaseValidationStatus").size() == 1);
        // The validator says not valid by default, which is reported as the orderId, a newline and
        // 0. After setValid(true), the status is 1.
        assertEquals("GPA.7\n0", unity("receivePurchaseValidationStatus").get(0));
        assertEquals("sig", validator.requests.get(0).getString("Signature"));

        validator.setValid(true);
        BackOfficeUnity.validatePurchase(purchase, "sig");
        await(() -> unity("receivePurchaseValidationStatus").size() == 2);
        assertEquals("GPA.7\n1", unity("receivePurchaseValidationStatus").get(1));

        // Not valid at once, without asking the validator: no orderId, or no signature.
        final List<String> answers = new ArrayList<>();
        // Answers may come on other threads, so appends are made under a lock on the list.
        ValidatePurchaseListener listener = (orderId, status) -> {
            synchronized (answers) {
                answers.add(orderId + ":" + status);
            }
        };
        // A purchase without an orderId is answered with a null id. A missing signature, or a
        // validator on unreachable port 1, gives NotValid.
        BackOffice.validatePurchase("{\"productId\":\"gems\"}", "sig", listener);
        BackOffice.validatePurchase(purchase, null, listener);
        Constants.HOST_NAME_VALIDATE_PURCHASE = "http://127.0.0.1:1/validateandroid.php";
        BackOffice.validatePurchase(purchase, "sig", listener);
        await(() -> answers.size() == 3);
        assertEquals("[null:NotValid, GPA.7:NotValid, GPA.7:NotValid]", answers.toString());
        // Only the two bridge calls reached the validator; the three direct calls never did.
        assertEquals(2, validator.requests.size());
    }

    @Test
    public void settingsAreSentOnceWhenChangedAndStored() throws Exception {
        Application app = game.getApplication();
        // Storage permissions are granted so the settings can be stored and read back through
        // getDataByNameWithPermissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        BackOfficeUnity.setTrackerId("tracker-1");
        BackOfficeUnity.setPushToken("push-1");
        BackOfficeUnity.setReferrer("utm_source=ad");
        // The three settings set through the bridge arrive together in the first UpdateSetting
        // event.
        JSONObject update = one("EventWID.php", "UpdateSetting").getJSONObject("params");
        assertEquals("tracker-1", update.getString("bo_TrackerId"));
        assertEquals("push-1", update.getString("bo_PushToken"));
        assertEquals("utm_source=ad", update.getString("bo_Referrer"));

        // Setting the tracker id and referrer again to the same values must send no second
        // UpdateSetting. The game user id and the AB values then appear in the params of later
        // events.
        BackOffice.setTrackerId("tracker-1");
        BackOffice.setReferrer("utm_source=ad");
        BackOffice.setGameUserId("user-2");
        BackOffice.setAbInfo(3, 2);
        BackOfficeUnity.setLanguageInGame("de");
        BackOfficeUnity.setFacebookId("fb-1");
        BackOfficeUnity.setFacebookToken("fb-token");
        // 2.5 s gives any delayed UpdateSetting time to arrive before the events are counted.
        Thread.sleep(2500);
        BackOffice.sendEvent("Next");
        JSONObject next = one("EventWID.php", "Next").getJSONObject("params");
        assertEquals(1, events.events("EventWID.php", "UpdateSetting").size());
        assertEquals("user-2", next.getString("bo_GameUserId"));
        assertEquals(3, next.getInt("bo_AB"));
        assertEquals(2, next.getInt("bo_ABGrp"));
        assertEquals("de", Configuration.getInstance().getLanguageInGame());
        assertEquals("fb-1", Configuration.getInstance().getFacebookId());
        assertEquals("fb-token", Configuration.getInstance().getFacebookToken());
        assertEquals("tracker-1", FileDatabase.getDataByNameWithPermissions(app, FileDatabase.TRACKER_ID_NAME));
        assertEquals("push-1", FileDatabase.getDataByNameWithPermissions(app, FileDatabase.PUSH_TOKEN_NAME));
        // The install id is stored under RANDOM_ID_NAME.
        assertEquals(BackOffice.getInstallUID(), FileDatabase.getDataByNameWithPermissions(app, FileDatabase.RANDOM_ID_NAME));
    }

    @Test
    public void deviceInfoAndInstalledApps() throws Exception {
        // Setting ANDROID_ID gives getDeviceId and the DeviceId in getDeviceInfo a known value.
        android.provider.Settings.Secure.putString(game.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-1");
        open();
        JSONObject info = new JSONObject(BackOfficeUnity.getDeviceInfo());
        assertEquals("device-1", BackOfficeUnity.getDeviceId());
        assertEquals("device-1", info.getString("DeviceId"));
        assertNotNull(BackOfficeUnity.getAdvertiseId());
        assertEquals(BackOfficeUnity.getAdvertiseId(), info.getString("Adid"));
        assertTrue(info.getString("Locale").startsWith(java.util.Locale.getDefault().getLanguage() + "_"));

        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        // Registering the activity with a launcher filter makes the package count as installed and
        // launchable.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(other, launcher);
        assertTrue(BackOfficeUnity.isAppInstalled("com.example.other"));
        assertFalse(BackOfficeUnity.isAppInstalled("com.example.missing"));
        // A missing package starts nothing, while the installed one starts its launcher activity.
        BackOfficeUnity.openInstalledApp("com.example.missing");
        assertNull(shadowOf(game).getNextStartedActivity());
        BackOfficeUnity.openInstalledApp("com.example.other");
        assertEquals(other, shadowOf(game).getNextStartedActivity().getComponent());
    }

    /** initSDK and appOpen as the Unity game calls them, waiting for the AppOpen event. */
    private void open() throws Exception {
        BackOfficeUnity.initSDK();
        BackOfficeUnity.appOpen("app", null, "gpu", 1, "", false);
        // Returns only once AppOpen has arrived, so the test continues with an open session.
        one("EventWID.php", "AppOpen");
    }

    /** The messages sent to Unity's BackOffice object through that method. */
    private static List<String> unity(String method) {
        List<String> found = new ArrayList<>();
        synchronized (UnityPlayer.messages) {
            // Each message holds the object, the method and the argument. Only those sent to the
            // BackOffice object through the given method are kept.
            for (String[] message : UnityPlayer.messages)
                if (message[0].equals("BackOffice") && message[1].equals(method)) found.add(message[2]);
        }
        return found;
    }

    /** Waits for the first event of that name at that path. */
    private JSONObject one(String path, String name) throws Exception {
        await(() -> !events.events(path, name).isEmpty());
        return events.events(path, name).get(0);
    }

    /**
     * Polls every 20 ms for up to 10 s, checking the condition before each idle of the main
     * looper.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Nulls a static field by name; setUp uses it on the instance singletons.
     */
    static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void stopFinishesTheSessionWhenGivenTheApplicationContext() throws Exception {
        Application app = game.getApplication();
        // Initialized with the Application rather than an Activity. SessionManager.stop must still
        // finish the session with a Duration of 5.
        BackOffice.initSDK(app, "app");
        BackOffice.appOpen(app, "app");
        one("EventWID.php", "AppOpen");
        String session = SessionManager.getInstance().getSessionId();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));

        SessionManager.getInstance().stop();
        JSONObject finished = one("EventWID.php", "SessionFinished").getJSONObject("params");
        assertEquals(session, finished.getString("bo_SessionId"));
        assertEquals(5, finished.getLong("Duration"));
    }
}
