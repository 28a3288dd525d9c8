/*
 * Runs a one-time preference migration when the stored Configuration version is below
 * Constants.CurrentVersion. The Facebook id and token are copied from an older preference file
 * into Configuration, then the version is raised so later calls do nothing. Configuration must be
 * initialized first.
 */
package play.war.backoffice.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import play.war.backoffice.Constants;

public class Migration
{
    public static String GameUserIdKey = "bo_gameUserId";
    private static String FacebookIdKey = "facebookId";
    private static String FacebookTokenKey = "facebookToken";

    public void migrate(Context context)
    {
        if(Configuration.getInstance().getVersion() < Constants.CurrentVersion) {
            // The old file is named by the GameUserIdKey value; it is not a key inside a file.
            SharedPreferences configPrefs = context.getSharedPreferences(GameUserIdKey, Context.MODE_PRIVATE);

            String facebookId = configPrefs.getString(FacebookIdKey, null);
            String facebookToken = configPrefs.getString(FacebookTokenKey, null);

            // Only non-empty values are copied, so blanks never overwrite what Configuration
            // already holds.
            if (facebookId != null && facebookId.length() > 0)
                Configuration.getInstance().setFacebookId(facebookId);

            if (facebookToken != null && facebookToken.length() > 0)
                Configuration.getInstance().setFacebookToken(facebookToken);

            Configuration.getInstance().setVersion(Constants.CurrentVersion);
        }
    }
}
