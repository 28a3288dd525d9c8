/*
 * Runs batch downloads on a pool of ten threads, so up to ten JSLoadFile batches proceed at once.
 * loadFile reads the urls array and callbackHash from the request, tracks the batch in loadFiles
 * under that hash while it runs, and hands results to the caller's listener. The helper's own
 * onLoadedFile only drops the tracking entry.
 */
package play.war.backoffice.support;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSLoadFilesHelper implements JSLoadFile.OnLoadListener {

    private JSLoadFile.OnLoadListener onResponseListener;
    private ExecutorService service;
    /**
     * Hashtable is synchronized, so pool threads can add and remove entries concurrently; two
     * running batches with the same callbackHash share one entry.
     */
    private Hashtable<String, JSLoadFile> loadFiles = new Hashtable<>();

    private static JSLoadFilesHelper instance;

    public JSLoadFilesHelper() {
        instance = this;
        service = Executors.newFixedThreadPool(10);
    }

    public static JSLoadFilesHelper getInstance() {
        // Created lazily on first use; the public constructor also replaces the shared instance
        // each time it is called.
        if (instance == null) new JSLoadFilesHelper();
        return instance;
    }


    public void loadFile(final JSONObject jsonObject, final JSLoadFile.OnLoadListener onLoadFileListener) {
        try {
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray array = jsonObject.getJSONArray("urls");
                        String callbackHash = jsonObject.getString("callbackHash");
                        JSLoadFile jsLoadFile = new JSLoadFile(array, callbackHash);
                        loadFiles.put(callbackHash, jsLoadFile);
                        jsLoadFile.setOnLoadFileListener(onLoadFileListener);
                        jsLoadFile.startLoading();
                        // startLoading returns once the load has ended, so its entry goes.
                        onLoadedFile(null, callbackHash);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadedFile(JSONObject jsonObject, String callbackHash) {
        try {
            loadFiles.remove(callbackHash);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
