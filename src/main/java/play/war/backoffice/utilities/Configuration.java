/*
 * Stores the SDK's persistent settings in the private SharedPreferences file "configuration"
 * through a lazily created singleton. initialize must be called first to attach the preferences.
 * getVersion, setVersion and getRandomUID do not catch errors; the other accessors wrap their work
 * in try/catch and fall back to null, 0 or an empty string when it fails. Writes use apply, so
 * later reads see a new value at once while the disk write happens in the background. The random
 * UID is also mirrored to a FileDatabase entry so it can be recovered when the preferences are
 * empty.
 */
package play.war.backoffice.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import play.war.backoffice.db.FileDatabase;

public class Configuration
{
    /**
     * Name of the preference file; the keys below are entries inside it.
     */
    private static String configPrefs = "configuration";
    private static String ZENVETIX_ID_KEY = "zenvetixIdKey";
    private static String PREVIOUS_ZENVETIX_ID_KEY = "previousZenvetixIdKey";
    private static String GAME_USER_ID_KEY = "gameUserIdKey";
    private static String CURRENT_TOKEN = "currentToken";
    private static String PREVIOUS_TOKEN = "previousToken";
    private static String LanguageInGame = "languageInGame";
    private static String AB_KEY = "abKey";
    private static String AB_GROUP_KEY = "abGroupKey";
    private static String RandomUID = "randomUID";
    private static String FacebookId = "bo_fb_id";
    private static String FacebookToken = "bo_fb_token";
    private static String PREVIOUS_CURRENT_TOKEN = "previousCurrentToken";
    private static String Version = "version";


    private static Configuration instance;
    /**
     * Kept from initialize for the FileDatabase calls in getRandomUID.
     */
    private Context context;
    private SharedPreferences sharedPrefs;

    public static Configuration getInstance()
    {
        if(instance == null)
            instance = new Configuration();

        return instance;
    }

    public void initialize(Context context)
    {
        this.context = context;
        this.sharedPrefs = context.getSharedPreferences(configPrefs, Context.MODE_PRIVATE);
    }
    public int getVersion()
    {
       // A fresh install reads 0; Migration compares this value with Constants.CurrentVersion.
       return sharedPrefs.getInt(Version, 0);
    }

    public void setVersion(int version)
    {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(Version, version);
        editor.apply();
    }

    public String getRandomUID()
    {
        // Resolution order: the preferences first, then the FileDatabase copy, then a newly
        // generated id.
        String result = sharedPrefs.getString(RandomUID, null);

        // When the preferences hold nothing, the file copy is returned as it is without being
        // written into the preferences. When the preferences hold a value, it is written back to
        // the file on every call, which keeps the two in step.
        if(result == null)
            result = FileDatabase.getDataByNameWithPermissions(context, "random_id");
        else
            FileDatabase.addUpdateDataByNameWithPermissions(context, "random_id", result);

        // A new id is made and saved to both stores only when both are empty.
        if(result == null) {
            result  = generateNewUID();

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(RandomUID, result);
            editor.apply();

            FileDatabase.addUpdateDataByNameWithPermissions(context, "random_id", result);
        }

        return result;
    }

    private String generateNewUID()
    {
        String result = "";
        //random UUID
        UUID uuid = UUID.randomUUID();
        // Whole seconds since the epoch; for example, 5,999 ms gives 5, so the id reads "5-"
        // followed by the UUID.
        long seconds = System.currentTimeMillis()/1000;

        result += seconds + "-" + uuid.toString();
        return result;
    }

    public String getLanguageInGame()
    {
        try {
            return sharedPrefs.getString(LanguageInGame, null);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public void setLanguageInGame(String language)
    {
        try {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(LanguageInGame, language);
            editor.apply();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public String getFacebookId()
    {
        try {
            return sharedPrefs.getString(FacebookId, null);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public void setFacebookId(String facebookId)
    {
        // A null id removes the key, because SharedPreferences treats a null string as removal, so
        // the getter then returns null.
        try {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(FacebookId, facebookId);
            editor.apply();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public String getFacebookToken()
    {
        try {
            return sharedPrefs.getString(FacebookToken, null);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public void setFacebookToken(String facebookToken)
    {
        try {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(FacebookToken, facebookToken);
            editor.apply();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void setAbInfo(int ab, int abGroup)
    {
        try {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // Both values go through one editor, so they are applied together.
            editor.putInt(AB_KEY, ab);
            editor.putInt(AB_GROUP_KEY, abGroup);
            editor.apply();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when unset or on error, the same value getAbGroup uses.
     */
    public int getAb()
    {
        try {
            return sharedPrefs.getInt(AB_KEY, 0);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return 0;
    }

    public int getAbGroup()
    {
        try {
            return sharedPrefs.getInt(AB_GROUP_KEY, 0);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Stored as a long with 0 as the default, so a stored 0 and a missing id read the same.
     */
    public void setZenvetixId(long zenvetixId)
    {
        try {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong(ZENVETIX_ID_KEY, zenvetixId);
            editor.apply();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public long getZenvetixId()
    {
        try {
            return sharedPrefs.getLong(ZENVETIX_ID_KEY, 0);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return 0;
    }

    public void setPreviousZenvetixId(long zenvetixId)
    {
        try {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong(PREVIOUS_ZENVETIX_ID_KEY, zenvetixId);
            editor.apply();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public long getPreviousZenvetixId()
    {
        try {
            return sharedPrefs.getLong(PREVIOUS_ZENVETIX_ID_KEY, 0);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return 0;
    }

    public void setCurrentToken(String token)
    {
        try {
            // Null is stored as an empty string, so a cleared token and a missing one both read
            // "".
            if(token == null){
                token = "";
            }

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(CURRENT_TOKEN, token);
            editor.apply();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public String getCurrentToken()
    {
        try {
            // A missing key gives the empty-string default, and the null check ensures the result
            // is never null.
            String token =  sharedPrefs.getString(CURRENT_TOKEN, "");

            if(token == null)
                token = "";

            return token;
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return "";
    }

    /**
     * ConvertSavedEventForSend reads this value as the currentToken of every outgoing event.
     */
    public void setPreviousCurrentToken(String token)
    {
        try {
            if(token == null){
                token = "";
            }

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(PREVIOUS_CURRENT_TOKEN, token);
            editor.apply();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public String getPreviousCurrentToken()
    {
        try {
            String token =  sharedPrefs.getString(PREVIOUS_CURRENT_TOKEN, "");

            if(token == null)
                token = "";

            return token;
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return "";
    }

    /**
     * ConvertSavedEventForSend appends this token only to AppOpen events, and only when it is not
     * empty.
     */
    public void setPreviousToken(String token)
    {
        try {
            if (token == null) {
                token = "";
            }

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(PREVIOUS_TOKEN, token);
            editor.apply();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public String getPreviousToken()
    {
        try {
            // Normalized to "" like the other tokens, but the exception path below returns null
            // instead.
            String token = sharedPrefs.getString(PREVIOUS_TOKEN, null);

            if(token == null)
                token = "";

            return token;
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public void setGameUserId(String gameUserId)
    {
        try {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // As with the Facebook setters, a null value removes the key.
            editor.putString(GAME_USER_ID_KEY, gameUserId);
            editor.apply();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public String getGameUserId()
    {
        try {
            return sharedPrefs.getString(GAME_USER_ID_KEY, null);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }
}
