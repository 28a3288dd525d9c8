/*
 * Process-wide settings store backed by a private SharedPreferences file named "configuration".
 * getInstance returns one lazily created instance, and initialize must run before any other
 * method, because every preference read and write and every device query uses the context and
 * preferences it sets. Setters write asynchronously with apply. String getters return null when
 * unset, except the server URL, which falls back to Constants.HostUrl. The random UID is created
 * on first read and reused afterward.
 */
package com.mivetro.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivetro.constants.Constants;
import com.mivetro.profiling.Profiling;

import java.util.UUID;

public class Configuration {

    private static Configuration instance;

    private SharedPreferences sharedPrefs;

    private Context context;

    private static String configPrefs = "configuration";

    /**
     * These key strings are what is stored in the preferences file; renaming one makes values
     * saved under the old key unreadable.
     */
    private static String AppUserId = "appuserId";
    private static String AppIdKey = "appId";
    private static String CloseButtonKey = "closeButton";
    private static String SoundOffButtonKey = "soundOfButton";
    private static String SoundOnButtonKey = "soundOnButton";
    private static String ServerURL = "serverURL";
    private static String Migrated = "migrated";
    private static String RandomUID = "randomUID";

    /**
     * The instance built on first call has no context or preferences until initialize runs.
     */
    public static Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }

        return instance;
    }

    /**
     * Initialize the configuration with the current context.
     *
     * @param context Core context.
     */
    public void initialize(Context context) {
        this.context = context;
        // MODE_PRIVATE makes the file readable only by this app; all later reads and writes go
        // through this handle.
        sharedPrefs = context.getSharedPreferences(configPrefs, Context.MODE_PRIVATE);
    }

    /**
     * If no identifier is stored, one is built by generateNewUID and saved, so later calls and
     * later launches return the same string.
     */
    public String getRandomUID() {
        String randomUID = sharedPrefs.getString(RandomUID, null);
        if (randomUID == null) {
            randomUID = generateNewUID();
            SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
            preferencesEditor.putString(RandomUID, randomUID);
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the value, so an immediate second call reads it back.
            preferencesEditor.apply();
        }
        return randomUID;
    }

    /**
     * Get the current application id string.
     *
     * @return return appId.
     */
    public String getAppID() {
        return sharedPrefs.getString(AppIdKey, null);
    }

    public void setAppId(String appId) {
        SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
        preferencesEditor.putString(AppIdKey, appId);
        preferencesEditor.apply();
    }

    public String getCloseButtonURL() {
        return sharedPrefs.getString(CloseButtonKey, null);
    }

    public void setCloseButtonURL(String buttonURL) {
        SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
        preferencesEditor.putString(CloseButtonKey, buttonURL);
        preferencesEditor.apply();
    }

    public String getSoundOnButtonURL() {
        return sharedPrefs.getString(SoundOnButtonKey, null);
    }

    public void setSoundOnButtonURL(String buttonURL) {
        SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
        preferencesEditor.putString(SoundOnButtonKey, buttonURL);
        preferencesEditor.apply();
    }

    public String getSoundOffButtonURL() {
        return sharedPrefs.getString(SoundOffButtonKey, null);
    }

    public void setSoundOffButtonURL(String buttonURL) {
        SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
        preferencesEditor.putString(SoundOffButtonKey, buttonURL);
        preferencesEditor.apply();
    }

    public String getServerURL() {
        String serverURL = sharedPrefs.getString(ServerURL, null);
        // No saved override means the built-in host constant is used; saving null removes the key
        // and also falls back.
        if (serverURL == null) {
            return Constants.HostUrl;
        }

        return serverURL;
    }

    public void setServerURL(String serverURL) {
        SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
        preferencesEditor.putString(ServerURL, serverURL);
        preferencesEditor.apply();
    }

    /**
     * Sets the current in-app user identifier.
     *
     * @param appUserId User identifier.
     */
    public void setAppUserId(String appUserId) {
        SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
        preferencesEditor.putString(AppUserId, appUserId);
        preferencesEditor.apply();

        // Besides being persisted, the id is passed to profiling so its reports carry the same
        // user id.
        Profiling.setGameUserId(appUserId);
    }

    /**
     * Gets the current in-app user identifier.
     *
     * @return in-app user identifer.
     */
    public String getAppUserId() {
        return sharedPrefs.getString(AppUserId, null);
    }

    /**
     * Sets whether the migration happened.
     *
     * @param migrated true if the migration happened.
     */
    public void setMigrated(boolean migrated) {
        SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
        preferencesEditor.putBoolean(Migrated, migrated);
        preferencesEditor.apply();
    }

    /**
     * Gets whether the migration happened.
     *
     * @return true if the migration happened, false otherwise.
     */
    public boolean isMigrated() {
        return sharedPrefs.getBoolean(Migrated, false);
    }

    /**
     * Current orientation of the screen.
     *
     * @return Either Configuration.ORIENTATION_LANDSCAPE or Configuration.ORIENTATION_PORTRAIT.
     */
    public int getCurrentOrientation() { return context.getResources().getConfiguration().orientation; }

    /**
     * Whether the active network is a connected or connecting mobile network.
     *
     * @return true if on a mobile network, false otherwise or on error.
     */
    public boolean isMobileNetwork() {
        // Any exception, such as a missing network-state permission, is swallowed and reported as
        // not mobile.
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // A null active network means no connection. Only a connected or connecting
            // TYPE_MOBILE network counts, so Wi-Fi returns false.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            if (isConnected && (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
                return true;
            }
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    private String generateNewUID() {
        String uuid = UUID.randomUUID().toString();
        // Whole seconds since the epoch come before the random UUID, so the id records when it was
        // made; for example, 1234 seconds gives "1234-" followed by the UUID.
        String timestamp = "" + (System.currentTimeMillis() / 1000L);
        return timestamp + "-" + uuid;
    }
}
