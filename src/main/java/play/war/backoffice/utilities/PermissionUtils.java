/*
 * Reports whether the app holds both external storage permissions.
 */
package play.war.backoffice.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    public static boolean isReadWriteExternalStoragePermission(Context context) {
        PackageManager pm = context.getPackageManager();
        // Checks the package's grant state through PackageManager without prompting; the result is
        // true only when both write and read are granted.
        return (pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED
                && pm.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }
}
