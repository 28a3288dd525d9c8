/*
 * Drives an in-app support screen backed by a downloaded JavaScript file. On construction it asks
 * the support server, on a background thread, for the script's URL and version. It downloads the
 * script when the server's version is newer than the one stored in preferences, then hosts the
 * cached copy through SupportJSLogic. Once that web view reports it has loaded, the object sends
 * an initialize call with app, device and user values, and from then on showFAQ and
 * showCreateTicket invoke JS functions directly. A show request that arrives before loading sets a
 * pending flag that onWebViewLoaded acts on.
 */
package play.war.backoffice.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import play.war.backoffice.Constants;
import play.war.backoffice.DeviceInfoHelper;
import play.war.backoffice.net.requests.TLSSocketFactory;
import play.war.backoffice.utilities.Configuration;
import com.mivetro.utilities.Log;
import play.war.backoffice.utilities.Utilities;

public class JSFAQMainLogic implements WebViewLoadingInterface {

    /**
     * Created by start once the cached script exists; null until then, which isReady relies on.
     */
    private SupportJSLogic supportJSLogic;
    private Context context;
    private DeviceInfoHelper deviceInfoHelper;
    private SharedPreferences preferences;
    /**
     * Last response from requestJS, kept so loadFile can read its modified value after the
     * download.
     */
    private JSONObject receivedJson;
    private boolean isRetry;
    private int delay = 1;
    /**
     * One worker thread runs checkUpdates, keeping the network request and download off the
     * constructor's thread.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    private String appId;
    /**
     * Set in onWebViewLoaded after the initialize call; until then, show requests are deferred.
     */
    private boolean jsLoaded;
    /**
     * The user values below start null, are filled in onWebViewLoaded and are compared in
     * updateArguments so only changed ones are sent again.
     */
    private String gameUserId;
    private String languageInGame;
    private String facebookToken;
    private String facebookId;
    private long zenvetixId;
    /**
     * Set once start has found the script file and built supportJSLogic; it keeps later calls from
     * building a second one.
     */
    private boolean started;
    /**
     * Pending show requests recorded while the script is not loaded; onWebViewLoaded acts on them,
     * FAQ first.
     */
    private boolean needShowFAQ;
    private boolean needShowCreateTicket;
    /**
     * Time of the last window shown, in milliseconds; it starts at 0, so the first request is
     * never ignored.
     */
    private long lastShowWindow;

    public JSFAQMainLogic(Context context, DeviceInfoHelper deviceInfoHelper, String appId) {
        this.context = context;
        this.deviceInfoHelper = deviceInfoHelper;
        this.appId = appId;
        // Preferences hold the script URL and modified value between runs, and must exist before
        // checkUpdates or start reads them.
        preferences = context.getSharedPreferences("mainLogicConfigs", Context.MODE_PRIVATE);
        JSCacheArticles.getInstance().setContext(context);
        initCache();
        // initialize only queues the update check, so the constructor returns without waiting for
        // the network.
        initialize();
    }

    public boolean isReady(){
        // False until start has created supportJSLogic; after that it defers to that object's own
        // readiness.
        return (supportJSLogic!=null && supportJSLogic.isReady());
    }


    public void showFAQ(){
        try {
            // Requests within one second of the last shown window are dropped. For example, if a
            // window was shown at t=5000 ms, a call at 5600 is ignored and one at 6000 goes
            // through. Math.abs also drops calls when the clock has moved back by under a second.
            if (Math.abs(System.currentTimeMillis() - lastShowWindow) < 1000){
                Log.log("Ignore show FAQ");
                return;
            }
            if (jsLoaded){
                // Changed user values are pushed first, so the JS side opens the window with
                // current arguments.
                updateArguments();
                lastShowWindow = System.currentTimeMillis();
                supportJSLogic.invokeJS("showFAQ");
            } else {
                // Deferred: start builds the web view if the script file is cached, and
                // onWebViewLoaded then shows the FAQ.
                needShowFAQ = true;
                start();
            }
        } catch (Exception e) {
            Log.log("[JSFAQMainLogic][showFAQ] Error: " + e.getMessage());
        }
    }

    public void showCreateTicket() {
        try {
            // Same one-second guard and deferral as showFAQ, and it shares lastShowWindow, so an
            // FAQ and a ticket window cannot open within a second of each other.
            if (Math.abs(System.currentTimeMillis() - lastShowWindow) < 1000){
                Log.log("Ignore showCreateTicket");
                return;
            }
            if (jsLoaded){
                updateArguments();
                lastShowWindow = System.currentTimeMillis();
                supportJSLogic.invokeJS("showCreateTicket");
            } else {
                needShowCreateTicket = true;
                start();
            }
        } catch (Exception e) {
            Log.log("[JSFAQMainLogic][showCreateTicket] Error: " + e.getMessage());
        }
    }

    /*
    * Helper methods
    * */

    private void initCache() {
        try {
            // Any failure starting the cache is printed and does not stop construction.
            new SupportCache(context).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initialize(){
        try {
            service.submit(new Runnable() {
                @Override
                public void run() {
                    checkUpdates();
                }
            });
        } catch (Exception e) {
            Log.log("[JSFAQMainLogic][initialize] Error: " + e.getMessage());
        }
    }


    private void updateArguments(){
        try {
            // Collects only values that are non-null and differ from the cached copy. For example,
            // if just the token changed since loading, the call is setArguments with only an
            // fbToken key; with no changes, no JS call is made.
            JSONObject jsonObject = new JSONObject();
            String languageInGame = Configuration.getInstance().getLanguageInGame();
            if (languageInGame != null && !languageInGame.equals(this.languageInGame)){
                this.languageInGame = Configuration.getInstance().getLanguageInGame();
                jsonObject.put("languageInGame", this.languageInGame);
            }
            String facebookId = Configuration.getInstance().getFacebookId();
            if (facebookId != null && !facebookId.equals(this.facebookId)){
                this.facebookId = facebookId;
                jsonObject.put("fbid", this.facebookId);
            }
            String facebookToken = Configuration.getInstance().getFacebookToken();
            if (facebookToken != null && !facebookToken.equals(this.facebookToken)){
                this.facebookToken = facebookToken;
                jsonObject.put("fbToken", this.facebookToken);
            }
            String gameUserId = Configuration.getInstance().getGameUserId();
            if (gameUserId != null && !gameUserId.equals(this.gameUserId)){
                this.gameUserId = gameUserId;
                jsonObject.put("userId", this.gameUserId);
            }
            if (Utilities.keysCount(jsonObject) > 0){
                supportJSLogic.invokeJS("setArguments", jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends just the language through setLanguageInGame when it is non-null and differs from the
     * cached value, updating the cache as it does.
     */
    private void updateLanguageInGame(){
        try {
            String languageInGame = Configuration.getInstance().getLanguageInGame();
            if (languageInGame != null && !languageInGame.equals(this.languageInGame)){
                this.languageInGame = Configuration.getInstance().getLanguageInGame();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("languageInGame", this.languageInGame);
                supportJSLogic.invokeJS("setLanguageInGame", jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkUpdates() {
        try {
            // A null result means the request failed or was not HTTP 200; in that case the script
            // already on disk, if any, is started.
            JSONObject json = requestJS();
            if (json == null) {
                start();
                return;
            }

            receivedJson = json;

            // The reply must carry url and modified; without them, the stored script is started
            // unchanged.
            if (json.has("url") && json.has("modified")) {
                String url = json.getString("url");
                if (url == null || url.length() == 0) {
                    Log.log("Warning! Url field invalid");
                    start();
                    return;
                }
                // The stored value is -1 when nothing was saved, so on a first run any modified
                // value of 0 or more triggers a download.
                int savedModified = preferences.getInt("mainLogicModified", -1);

                if (!json.has("modified")){
                    Log.log("Warning! js info does't contain modified field");
                    start();
                    return;
                }
                int modified = json.getInt("modified");
                // With a stored version of 5 and a server version of 7, loadFile downloads and
                // starts the script itself. With 7 and 7, control falls through to start with the
                // cached file.
                if (modified > savedModified) {
                    loadFile(url);
                    return;
                }
            } else {
                Log.log("Warning! js info does't contain required fields");
            }
            start();
        } catch (Exception e) {
            // An exception here skips start, leaving the script unstarted until a show request
            // calls start.
            Log.log("[JSFAQMainLogic][initialize] Error: " + e.getMessage());
        }
    }

    private void loadFile(String url) {
        try {
            // Downloads straight to the final path rather than a temp file. On failure, the stored
            // URL and version are left as they were, and start tries the earlier file.
            if (!JSLoadFile.loadFile(url, false)) {
                Log.log("Can't load file from server");
                start();
                return;
            }
            int modified = 0;
            if (receivedJson.has("modified")) {
                modified = receivedJson.getInt("modified");
            }

            // These are stored only after a successful download, so a failed one is retried on the
            // next check because the saved version stays lower. apply updates the in-memory
            // preferences at once, so start below already sees the new URL.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("mainLogicURL", url);
            editor.putInt("mainLogicModified", modified);
            editor.apply();
            start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a null URL, which is what start gets when no URL has been saved yet.
     */
    private boolean fileExist(String url) {
        if (url == null) return false;
        String path = PathConverter.getInstance().urlToPath(url);
        File file = new File(path);
        return file.exists();
    }


    private JSONObject requestJS(){
        HttpURLConnection connection = null;
        try {
            // On API 16 to 20, a TLSSocketFactory is installed as the process-wide HTTPS default
            // before connecting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN  &&  Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            }
            URL url = new URL(Constants.SUPPORT_URL + "/support.js/");
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");

            // Any status other than 200 falls through to return null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Lines are joined without separators, which a JSON body tolerates.
                StringBuffer response = new StringBuffer();

                String line;
                while((line = reader.readLine()) != null) response.append(line);

                reader.close();
                return new JSONObject(response.toString());
            }


        } catch (Exception e) {
            Log.log("[JSFAQMainLogic][requestJS] Error: " + e.getMessage());
        } finally {
            // Runs on every path, including the error one.
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    /**
     * Synchronized because it is reached both from the update thread and from the threads calling
     * showFAQ and showCreateTicket; together with the started check, it builds at most one
     * SupportJSLogic.
     */
    private synchronized void start() {
        try {
            if (started) return;
            String url = preferences.getString("mainLogicURL", null);
            // A missing file leaves started false, so a later call, such as the one after a
            // download, can try again.
            if (!fileExist(url)){
                Log.log("[Support] Warning! Can't initialize support, file doesn't exist");
                return;
            }
            started = true;
            String path = PathConverter.getInstance().urlToPath(url);
            supportJSLogic = new SupportJSLogic(context, "file://" + path, deviceInfoHelper);
            // Registering this object before init lets onWebViewLoaded drive the initialize call.
            supportJSLogic.setOnWebViewLoadingListener(this);
            supportJSLogic.init();
        } catch (Exception e) {
            Log.log("[JSFAQMainLogic][start] Error: " + e.getMessage());
        }
    }




    /*
    * Interface methods
    * */

    @Override
    public void onWebViewLoaded(String url, int id) {
        // Caches the user values, so later updateArguments calls send only what has changed since
        // this point.
        try {

            facebookId = Configuration.getInstance().getFacebookId();
            facebookToken = Configuration.getInstance().getFacebookToken();
            languageInGame = Configuration.getInstance().getLanguageInGame();
            gameUserId = Configuration.getInstance().getGameUserId();
            zenvetixId = Configuration.getInstance().getPreviousZenvetixId();
            Log.log("[JSFAQMainLogic][onWebViewLoaded][zenvetixId] = " + zenvetixId);

            JSONObject arguments = new JSONObject();
            arguments.put("appId", appId);
            arguments.put("userId", gameUserId);
            arguments.put("idfa", deviceInfoHelper.advertisingId());
            arguments.put("udid", deviceInfoHelper.deviceId());
            arguments.put("iuid", deviceInfoHelper.installUID());
            arguments.put("platform", deviceInfoHelper.platformId());
            arguments.put("timestamp", deviceInfoHelper.clientTimestamp());
            arguments.put("language", deviceInfoHelper.languageWithCountry());
            arguments.put("fbid", facebookId);
            arguments.put("fbToken", facebookToken);
            arguments.put("languageInGame", languageInGame);
            // ZenvetixId is sent as a string, not a number.
            arguments.put("ZenvetixId", String.valueOf(zenvetixId));
            arguments.put("api", Constants.SUPPORT_URL);

            // jsLoaded is set only after initialize has been invoked, so direct show calls never
            // reach the script before it is initialised.
            supportJSLogic.invokeJS("initialize", arguments.toString());
            jsLoaded = true;
            Log.log("onWebViewLoaded");

            // If both requests are pending, only the FAQ is shown.
            if (needShowFAQ){
                lastShowWindow = System.currentTimeMillis();
                supportJSLogic.invokeJS("showFAQ");
            } else if (needShowCreateTicket) {
                lastShowWindow = System.currentTimeMillis();
                supportJSLogic.invokeJS("showCreateTicket");
            }

        } catch (Exception e) {
            // After an exception, jsLoaded may stay false, so show requests keep being deferred.
            Log.log("[JSFAQMainLogic][onWebViewLoaded] Error initialize");
        }
    }

    /**
     * Only logs; all setup happens in onWebViewLoaded.
     */
    @Override
    public void onWebViewReady(String url, int id) {
        Log.log("onWebViewReady");
    }


}
