/*
 * Maps resource URLs to file paths inside one cache directory chosen from the app's storage, and
 * offers a file-existence check. getInstance() yields a shared instance. setContext() must be
 * called on it before any path method, since its first call picks cacheFolder; until then
 * cacheFolder is null. The static name converters need no instance and keep the last URL segment,
 * or fall back to an MD5 hash of the whole string.
 */
package play.war.backoffice.support;

import android.content.Context;
import android.os.Build;

import java.io.File;

import play.war.backoffice.Constants;
import play.war.backoffice.utilities.Hash;
import com.mivetro.utilities.Log;

public class PathConverter {

    private String cacheFolder;
    private static PathConverter instance;
    private Context context;
    private boolean inited;

    public static PathConverter getInstance() {
        // The private constructor stores itself in instance, so the first call creates the shared
        // object and later calls return it.
        return instance != null ? instance : new PathConverter();
    }

    private PathConverter() {
        instance = this;
    }

    public void setContext(Context context) {
        this.context = context;

        // The folder is picked once; later calls only replace the stored context.
        if (!inited) {
            inited = true;
            initialize();
        }
    }

    public String getCacheFolder() {
        return cacheFolder;
    }

    public String urlToPath(String url) {
        return cacheFolder + "/" + convertURLToFileName(url);
    }

    public static String convertURLToFileName(String fileURLStr) {

        if (fileURLStr == null) {
            return "emptyName";
        }

        int dotPosition = fileURLStr.lastIndexOf(".");
        int slashPosition = fileURLStr.lastIndexOf("/");

        if (dotPosition != -1 && slashPosition != -1) {

            // Query strings are kept, and two URLs with the same last segment map to the same
            // file.
            return fileURLStr.substring(slashPosition + 1);
        }

        Log.log("[ResourceManager][convertURLToFileName] Can't parse file url.");

        return Hash.hashMD5(fileURLStr);
    }

    public String urlToTempPath(String url) {
        return cacheFolder + "/" + convertURLToTempFileName(url);
    }

    public static String convertURLToTempFileName(String fileURLStr) {

        if (fileURLStr == null) {
            return "emptyName";
        }

        int dotPosition = fileURLStr.lastIndexOf(".");
        int slashPosition = fileURLStr.lastIndexOf("/");

        if (dotPosition != -1 && slashPosition != -1) {

            return "temp_" + fileURLStr.substring(slashPosition + 1);
        }

        Log.log("[ResourceManager][convertURLToFileName] Can't parse file url.");

        // The prefix keeps the temp name apart from the final name, also for the hash fallback.
        return "temp_" + Hash.hashMD5(fileURLStr);
    }

    public String fullPathForFile(String fileFullName) {
        return cacheFolder + "/" + fileFullName;
    }

    public boolean exist(String path) {
        File file = new File(path);
        return file.exists();
    }

    private void initialize() {
        initializeCache(context);

        android.util.Log.d("backOffice", "path = " + cacheFolder);
    }

    private void initializeCache(Context context) {
        try {
            // Candidates are tried in order: the external cache directory (API 19 and up), the
            // internal cache directory, then the files directory. Each one sets cacheFolder before
            // its existence check, so when no directory can be created, the last candidate tried
            // remains the path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File file = context.getExternalCacheDir();

                if (file != null) {
                    File cache = new File(file.getAbsolutePath() + File.separator + Constants.CacheDirectory);

                    cacheFolder = cache.getAbsolutePath();

                    // An existing or newly created directory ends the search; a failed mkdir falls
                    // through to the next candidate.
                    if (cache.exists()) {
                        return;
                    }

                    if (cache.mkdir()) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            File file = context.getCacheDir();

            if (file != null) {
                File cache = new File(file.getAbsolutePath() + File.separator + Constants.CacheDirectory);

                cacheFolder = cache.getAbsolutePath();

                if (cache.exists()) {
                    return;
                }

                if (cache.mkdir()) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            File file = context.getFilesDir();

            if (file != null) {

                File cache = new File(file.getAbsolutePath() + File.separator + Constants.CacheDirectory);

                cacheFolder = cache.getAbsolutePath();

                if (cache.exists()) {
                    return;
                }

                if (cache.mkdir()) {
                    return;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
