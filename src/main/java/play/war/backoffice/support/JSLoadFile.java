/*
 * Downloads a list of URLs as one batch. startLoading fetches each file to a temporary path,
 * retrying failures, and only when every file has arrived renames the temporary files to their
 * final URL-mapped paths. It then reports the list and the overall result to the OnLoadListener
 * with the batch's callbackHash. startLoading blocks its thread, including during the sleeps
 * between retries. The static loadFile does a single HTTP GET into either the temporary or the
 * final path, and JSFAQMainLogic calls it directly for the final path.
 */
package play.war.backoffice.support;

import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import play.war.backoffice.net.requests.TLSSocketFactory;

public class JSLoadFile {

    private JSONArray list;
    private String callbackHash;
    /**
     * Milliseconds slept between tries of one URL; with attempts at 3, a URL that never loads
     * costs two waits.
     */
    private int delay = 1000;
    private int attempts = 3;
    private OnLoadListener onLoadFileListener;


    public interface OnLoadListener {
        void onLoadedFile(JSONObject jsonObject, String callbackHash);
    }

    public JSLoadFile(JSONArray list, String callbackHash) {
        this.list = list;
        this.callbackHash = callbackHash;
    }

    public void startLoading() {

        try {
            // Same process-wide TLS factory setup for API 16 to 20 as the support request, done
            // before any download.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN  &&  Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Each file is tried up to attempts times; one that never downloads fails the whole list
            boolean isSuccess = true;
            // The isSuccess condition stops the loop at the first URL that failed all its tries.
            // For example, with three URLs where the second fails three times, the third is never
            // requested and the reply has isSuccess false.
            for (int index = 0; index < list.length() && isSuccess; index++) {
                String url = list.getString(index);
                int tries = 0;
                do {
                    if (loadFile(url, true)) {
                        break;
                    }
                    if (++tries >= attempts) {
                        isSuccess = false;
                        break;
                    }
                    Thread.sleep(delay);
                } while (true);
            }

            // Renames happen only after every download has succeeded, so the final files are never
            // replaced by part of a batch; on failure, the temporary files stay where they are.
            for (int index = 0; index < list.length() && isSuccess; index++) {
                String url = list.getString(index);
                renameFileForUrl(url);
            }

            JSONObject jsonObject = new JSONObject();
            // files echoes the requested list whether or not the batch succeeded.
            jsonObject.put("files", list);
            jsonObject.put("isSuccess", isSuccess);
            if (onLoadFileListener != null){
                onLoadFileListener.onLoadedFile(jsonObject, callbackHash);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for an HTTP 200 response whose body was copied completely; any other
     * status or an exception returns false. A stream that fails mid-copy can leave a partial file
     * at the target path.
     */
    public static boolean loadFile(String url, boolean isTemp) {
        HttpURLConnection connection = null;
        RandomAccessFile outputStream = null;
        InputStream inputStream = null;
        try {
            URL fileURL = new URL(url);
            connection = (HttpURLConnection) fileURL.openConnection();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                connection.getHeaderField("Content-Length");
                File file = null;
                if (isTemp){
                    file = new File(PathConverter.getInstance().urlToTempPath(url));
                } else {
                    file = new File(PathConverter.getInstance().urlToPath(url));
                }
                // The target is recreated empty, since RandomAccessFile does not truncate and a
                // shorter download would otherwise keep the tail bytes of an older file.
                if (file.exists()) file.delete();
                file.createNewFile();
                outputStream = new RandomAccessFile(file, "rw");
                inputStream = connection.getInputStream();
                byte [] data = new byte[8192];
                int count = -1;
                while ((count = inputStream.read(data)) != -1){
                    outputStream.write(data, 0, count);
                }
                inputStream.close();
                outputStream.close();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The streams are closed again here to cover the error paths; under the Closeable
                // contract, closing an already closed stream has no effect.
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null) connection.disconnect();
        }
        return false;
    }

    /**
     * Moves one downloaded temp file onto its final path, replacing any existing file; nothing
     * happens if no temp file exists.
     */
    private void renameFileForUrl(String url){
        String tempPath = PathConverter.getInstance().urlToTempPath(url);
        String realPath = PathConverter.getInstance().urlToPath(url);

        File tempFile = new File(tempPath);
        if (!tempFile.exists()) return;
        File realFile = new File(realPath);
        if (realFile.exists()) realFile.delete();
        tempFile.renameTo(realFile);
        // Removes the temp file if renameTo left it in place.
        tempFile.delete();
    }

    public void setOnLoadFileListener(OnLoadListener onLoadFileListener) {
        this.onLoadFileListener = onLoadFileListener;
    }
}
