/*
 * Keeps a small JSON object of named string values in a hidden file inside a hidden folder at the
 * root of external storage. Only the two public methods are reachable from outside, and each first
 * checks the external storage read/write permission through PermissionUtils. Reading loads the
 * whole file, parses it and returns one key. Writing loads and parses the same way, sets one key
 * and rewrites the whole file, so other keys are kept. Every failure is logged and turned into
 * null or false rather than thrown.
 */
package com.zenvetix.backoffice.model.db;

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

public class FileDB {

    /**
     * Key names inside the stored JSON object that callers pass as the name argument.
     */
    public static final String PUSH_TOKEN_NAME  = "push_token";
    public static final String VENDOR_ID_NAME   = "vendor_id";
    public static final String RANDOM_ID_NAME   = "random_id";
    public static final String TRACKER_ID_NAME   = "tracker_id";

    /**
     * Both the file and the folder names start with a dot, so ordinary file listings hide them.
     */
    private static final String FILENAME = ".bo_main_data";
    private static final String FOLDER = ".bo_data";

    /**
     * Returns the file's text, or null when the folder is missing or any exception occurs, such as
     * a missing file inside an existing folder. readLine drops line breaks and lines are joined
     * without a separator, which leaves a JSON document intact.
     */
    private static String read(){
        File folder = new File(Environment.getExternalStorageDirectory(), FOLDER);
        if (!folder.exists()) {
            return null;
        }

        try {
            File file = new File(folder.getAbsolutePath() + "/" + FILENAME);

            FileInputStream fileInputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } finally {
                // Closing the BufferedReader also closes the reader and file stream it wraps.
                bufferedReader.close();
            }

            Log.log("[FileDatabase] [read] SUCCESS = " + stringBuilder.toString());
            return stringBuilder.toString();
        } catch (Exception e) {
            Log.log("[FileDatabase] [read] Exception = " + e.getMessage());
            return null;
        }
    }

    /**
     * Creates the folder and file when needed, then truncates and overwrites the file, because
     * FileOutputStream does not append; a null argument leaves the file empty. If mkdirs fails,
     * opening the stream throws and the method returns false.
     */
    private static boolean createOrUpdate(String dataToSave) {
        File folder = new File(Environment.getExternalStorageDirectory(), FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
            Log.log("[FileDatabase] [createOrUpdate] create directory = " + FOLDER);
        }

        try {
            File file = new File(folder, FILENAME);
            if (!file.exists()) {
                file.createNewFile();
                Log.log("[FileDatabase] [createOrUpdate] create file = " + FILENAME);
            }

            FileOutputStream out = new FileOutputStream(file);
            try {
                if (dataToSave != null) {
                    out.write(dataToSave.getBytes());
                }
            } finally {
                out.close();
            }
            Log.log("[FileDatabase] [createOrUpdate] SUCCESS");

            return true;
        } catch (Exception e) {
            Log.log("[FileDatabase] [createOrUpdate] Exception = " + e.getMessage());
        }
        return false;
    }

    private static String getDataByName(String name) {
        String data = null;
        try {
            JSONObject jsonObject = new JSONObject(read());
            // getString throws for an absent key, so data stays null; a non-string value comes
            // back converted to its string form.
            data = jsonObject.getString(name);
            Log.log("[FileDatabase] [getDataByName] = " + name + " : data = " + data);
        } catch (Exception e) {
            Log.log("[FileDatabase] [getDataByName] Exception = " + e.getMessage());
        }
        return data;
    }

    /**
     * Read, modify, write: with {"vendor_id":"a"} on disk, putting tracker_id "b" stores
     * {"vendor_id":"a","tracker_id":"b"}. Text that is not valid JSON makes the constructor throw,
     * so false is returned and the file is left as it was.
     */
    private static boolean addUpdateDataByName(String name, String value) {
        Log.log("[FileDatabase] [addUpdateDataByName] = " + name + " : data = " + value);
        try {
            JSONObject jsonObject;

            String readData = read();
            if(readData != null) {
                jsonObject = new JSONObject(readData);
            } else {
                jsonObject = new JSONObject();
            }
            // org.json removes the key when value is null instead of storing it.
            jsonObject.put(name, value);

            return createOrUpdate(jsonObject.toString());
        } catch (Exception e) {
            Log.log("[FileDatabase] [addUpdateDataByName] Exception = " + e.getMessage());
        }
        return false;
    }

    /**
     * Without permission it returns null, which is the same result as a missing key.
     */
    public static String getDataByNameWithPermissions(Context context, String name) {
        if(PermissionUtils.isReadWriteExternalStoragePermission(context)) {
            return getDataByName(name);
        } else {
            return null;
        }
    }

    /**
     * Without permission it returns false and does not touch storage.
     */
    public static boolean addUpdateDataByNameWithPermissions(Context context, String name, String value) {
        if(PermissionUtils.isReadWriteExternalStoragePermission(context)) {
            return addUpdateDataByName(name, value);
        } else {
            return false;
        }
    }
}
