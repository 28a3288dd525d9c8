/*
 * Keeps string values under string keys in one JSON object stored as a hidden file inside a hidden
 * folder on external storage. Each write reads the whole file, merges one key and rewrites the
 * file. The public methods check read/write external storage permission first and return null or
 * false when it is missing or any step fails.
 */
package play.war.backoffice.db;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

import com.mivetro.utilities.Log;
import play.war.backoffice.utilities.PermissionUtils;

public class FileDatabase {

    private static final String FOLDER = ".bo_data";
    private static final String FILENAME = ".bo_main_data";

    /**
     * Key names callers can pass to the public getter and setter.
     */
    public static final String VENDOR_ID_NAME = "vendor_id";
    public static final String PUSH_TOKEN_NAME = "push_token";
    public static final String RANDOM_ID_NAME = "random_id";
    public static final String TRACKER_ID_NAME = "tracker_id";

    /**
     * Returns the file's text, or null if the folder is missing or reading fails, such as when the
     * file does not exist; lines are joined without separators.
     */
    private static String read() {

        File folder = new File(Environment.getExternalStorageDirectory(), FOLDER);

        if(!folder.exists()) {
            return null;
        }

        try {

            File file = new File(folder.getAbsolutePath() + "/" + FILENAME);

            //read it
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                bufferedReader.close();
            }

            Log.log("[FileDatabase] [read] SUCCESS = " + sb.toString());
            return sb.toString();
        } catch (Exception e) {
            Log.log("[FileDatabase] [read] Exception = " + e.getMessage());
        }
        return null;
    }

    /**
     * Creates the folder and file as needed, then writes the content; FileOutputStream truncates,
     * so the new content replaces the old, and null content leaves an empty file.
     */
    private static boolean createOrUpdate(String content) {

        File folder = new File(Environment.getExternalStorageDirectory(), FOLDER);
        if(!folder.exists()) {
            folder.mkdirs();
            Log.log("[FileDatabase] [createOrUpdate] create directory = " + FOLDER);
        }

        try {

            File file = new File(folder, FILENAME);

            if(!file.exists()) {
                file.createNewFile();
                Log.log("[FileDatabase] [createOrUpdate] create file = " + FILENAME);
            }

            FileOutputStream fos = new FileOutputStream(file);

            try {
                if(content != null) {
                    fos.write(content.getBytes());
                }
            } finally {
                fos.close();
            }

            Log.log("[FileDatabase] [createOrUpdate] SUCCESS");
            return true;
        } catch (Exception e) {
            Log.log("[FileDatabase] [createOrUpdate] Exception = " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns null when the file is absent, because new JSONObject(null) throws, and also when the
     * key is missing, because getString throws.
     */
    private static String getDataByName(String key) {

        try {
            JSONObject jsonObject = new JSONObject(read());
            String data = jsonObject.getString(key);
            Log.log("[FileDatabase] [getDataByName] = " + key + " : data = " + data);
            return data;
        } catch (Exception e) {
            Log.log("[FileDatabase] [getDataByName] Exception = " + e.getMessage());
        }
        return null;
    }

    /**
     * Merges one key into the existing object, or into a new one when there is no file;
     * unparseable file content throws and returns false, leaving the file unchanged.
     */
    private static boolean addUpdateDataByName(String key, String data) {

        Log.log("[FileDatabase] [addUpdateDataByName] = " + key + " : data = " + data);

        try {
            JSONObject jsonObject;
            String json = read();
            if(json != null) {
                jsonObject = new JSONObject(json);
            } else {
                jsonObject = new JSONObject();
            }
            jsonObject.put(key, data);
            return createOrUpdate(jsonObject.toString());
        } catch (Exception e) {
            Log.log("[FileDatabase] [addUpdateDataByName] Exception = " + e.getMessage());
        }
        return false;
    }

    /**
     * Reads are attempted only with storage permission; otherwise null, the same result as a
     * missing key.
     */
    public static String getDataByNameWithPermissions(Context context, String key) {
        Log.log("[FileDatabase] [getDataByNameWithPermissions] = " + key);
        try {
            if(PermissionUtils.isReadWriteExternalStoragePermission(context)) {
                return getDataByName(key);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Writes happen only with storage permission; false means either no permission or a failed
     * write.
     */
    public static boolean addUpdateDataByNameWithPermissions(Context context, String key, String data) {
        Log.log("[FileDatabase] [addUpdateDataByNameWithPermissions] = " + key);
        try {
            if(PermissionUtils.isReadWriteExternalStoragePermission(context)) {
                return addUpdateDataByName(key, data);
            }
        } catch (Exception e) {

        }
        return false;
    }
}
