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
    private int delay = 1000;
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
            if (Build.VERSION.SDK_INT >= 16  &&  Build.VERSION.SDK_INT < 21){
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Each file is retried until it downloads
            for (int index = 0; index < list.length(); index++) {
                String url = list.getString(index);
                do {
                    if (loadFile(url, true)) {
                        break;
                    }
                    Thread.sleep(delay);
                } while (true);
            }

            for (int index = 0; index < list.length(); index++) {
                String url = list.getString(index);
                renameFileForUrl(url);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("files", list);
            jsonObject.put("isSuccess", true);
            if (onLoadFileListener != null){
                onLoadFileListener.onLoadedFile(jsonObject, callbackHash);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean loadFile(String url, boolean isTemp) {
        try {
            URL mURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) mURL.openConnection();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                connection.getHeaderField("Content-Length");
                File file = null;
                if (isTemp){
                    file = new File(PathConverter.getInstance().urlToTempPath(url));
                } else {
                    file = new File(PathConverter.getInstance().urlToPath(url));
                }
                if (file.exists()) file.delete();
                file.createNewFile();
                RandomAccessFile outputStream = new RandomAccessFile(file, "rw");
                InputStream inputStream = connection.getInputStream();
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
        }
        return false;
    }

    private void renameFileForUrl(String url){
        String tempPath = PathConverter.getInstance().urlToTempPath(url);
        String realPath = PathConverter.getInstance().urlToPath(url);

        File tempFile = new File(tempPath);
        if (!tempFile.exists()) return;
        File realFile = new File(realPath);
        if (realFile.exists()) realFile.delete();
        tempFile.renameTo(realFile);
        tempFile.delete();
    }

    public void setOnLoadFileListener(OnLoadListener onLoadFileListener) {
        this.onLoadFileListener = onLoadFileListener;
    }
}
