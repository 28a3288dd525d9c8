/*
 * Seeds the local cache folder with HTML pages bundled under the bo-cache assets, and records in
 * shared preferences which version of each page was copied. start() first compares the bundled
 * main.json modified stamp with the stored one and copies main.html when the bundle is newer or
 * the file is missing. It then loads config-init.json and refreshes the article, category, chat,
 * sendMail and tickets pages the same way. Page paths come from PathConverter, so its context must
 * be set before start(). Any exception in start() stops the remaining steps and is only printed.
 */
package play.war.backoffice.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Logic for manage cache folder on local storage
 */
public class SupportCache {

    /**
     * embededInit is the bundled config-init.json; initFilesDict maps each page to the stamp last
     * copied; initDict is the stored init configuration being updated.
     */
    private JSONObject embededInit;
    private JSONObject initFilesDict;
    private JSONObject initDict;
    private JSONObject mainConfigs;
    private Context context;
    SharedPreferences cachePref;

    public SupportCache(Context context) {
        this.context = context;
    }

    public void start() {
        try {
            // checking main config
            mainConfigs = parseJSON("main");
            if (mainConfigs == null) {
                // Without main.json nothing else runs, including the per-page checks.
                return;
            }

            SharedPreferences preferences = context.getSharedPreferences("mainLogicConfigs", Context.MODE_PRIVATE);
            // The default of -1 means no copy has been recorded, so a fresh install copies main
            // whenever the asset's stamp is 0 or higher.
            int mainModified = preferences.getInt("mainLogicModified", -1);
            int modified = mainConfigs.getInt("modified");
            if (mainModified < modified || !fileExist("main")) {
                copyFile("main");

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("mainLogicModified", modified);
                editor.putString("mainLogicURL", mainConfigs.getString("url"));
                editor.apply();
            }

            // checking other caches
            embededInit = parseJSON("config-init");

            cachePref = context.getSharedPreferences("bo-configuration", Context.MODE_PRIVATE);

            String filesDict = cachePref.getString("initFiles", null);
            if (filesDict == null) {
                initFilesDict = new JSONObject();
            } else {
                initFilesDict = new JSONObject(filesDict);
            }

            String initDictRaw = cachePref.getString("init", null);
            if (initDictRaw == null) {
                initDict = new JSONObject();
            } else {
                initDict = new JSONObject(initDictRaw);
            }

            // A stored configuration that lacks types takes them from the bundle.
            if (!initDict.has("types") && embededInit.has("types")) {
                initDict.put("types", embededInit.get("types"));
            }

            checkForUpdateFile("article", "article");
            checkForUpdateFile("category", "category");
            checkForUpdateFile("chat", "chat");
            checkForUpdateFile("sendMail", "sendMail");
            checkForUpdateFile("tickets", "tickets");

            SharedPreferences.Editor configEditor = cachePref.edit();

            configEditor.putString("initFiles", initFilesDict.toString());

            // On the very first run the raw config-init.json text is stored as is; afterwards the
            // merged initDict is written back.
            if (cachePref.contains("init")) {
                configEditor.putString("init", initDict.toString());
            } else {
                String config = readContentOfFile("config-init");
                if (config != null) {
                    configEditor.putString("init", config);
                } else {
                    configEditor.putString("init", initDict.toString());
                }
            }

            configEditor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void checkForUpdateFile(String key, String cacheName) {
        try {
            int modified = 0;
            if(embededInit.has(cacheName)) {
                JSONObject object = embededInit.getJSONObject(cacheName);
                if (object.has("modified")) {
                    modified = object.getInt("modified");
                }
            }

            int localModified = 0;
            if (initFilesDict.has(cacheName)) {
                localModified = initFilesDict.getInt(cacheName);
            }

            // A page is copied when the bundle's stamp is newer or the file is gone. For example,
            // bundled 5 over stored 3 copies it and stores 5, while 5 over 5 with the file present
            // does nothing. A page absent from the bundle has stamp 0, so it is copied only when
            // missing.
            if (localModified < modified || !fileExist(key)) {
                initFilesDict.put(cacheName, modified);

                if (embededInit.has(cacheName)) {
                    initDict.put(cacheName, embededInit.get(cacheName));
                }

                copyFile(key);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean fileExist(String cacheKey) {
        try {
            PathConverter converter = PathConverter.getInstance();

            String path = converter.getCacheFolder() + "/" + cacheKey + ".html";

            File file = new File(path);

            return file.exists();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    private void copyFile(String filename) {

        try {

            File file = new File(PathConverter.getInstance().getCacheFolder() + "/" + filename + ".html");

            if (file.exists()) {
                // The old file is removed first, and the new copy is written in 8 KB chunks.
                file.delete();
            }

            try (InputStream inputStream = context.getAssets().open("bo-cache/" + filename + ".html");
                 OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {

                byte[] buffer = new byte[8192];
                int length;

                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                    outputStream.flush();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the asset text with line breaks dropped, or null when it can't be read.
     */
    private String readContentOfFile(String filename) {

        String result = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("bo-cache/" + filename + ".json")))) {

            StringBuilder sb = new StringBuilder();
            String str;

            while ((str = reader.readLine()) != null) {
                sb.append(str);
            }

            result = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the asset the same way as readContentOfFile but returns the parsed object, or null for
     * a missing asset or invalid JSON.
     */
    private JSONObject parseJSON(String file) {
        JSONObject result = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("bo-cache/" + file + ".json")))) {

            StringBuilder sb = new StringBuilder();
            String str;

            while ((str = reader.readLine()) != null) {
                sb.append(str);
            }

            result = new JSONObject(sb.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
