package play.war.backoffice.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

public class OpenGLUtils {

    /**
     * The OpenGL ES version the device supports, as "major.minor", or "0.0" when unknown.
     */
    public static String getOpenGLVersion(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am == null ? null : am.getDeviceConfigurationInfo();
        // getGlEsVersion formats the packed version, so 0x00030001 gives "3.1".
        return info == null ? "0.0" : info.getGlEsVersion();
    }
}
