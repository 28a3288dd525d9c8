/*
 * Downloads a list of articles one at a time and caches each as an HTML file, skipping those whose
 * stored hash still matches. receiveAction resets state through clear, reads the request template,
 * url and id list, then starts the chain. Each step runs on the single-thread service and
 * schedules the next step on the scheduled worker through taskRepeat. Progress lives in
 * currentArticle and the per-article hash records live in the configuration store, so an unchanged
 * article is fetched again only when its file is missing.
 */
package play.war.backoffice.support;

import android.content.Context;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import com.mivetro.utilities.Log;

public class JSCacheArticles {

    private static JSCacheArticles instance;

    /**
     * The constructor stores itself in instance, so the first call builds the object and later
     * calls return that same object.
     */
    public static JSCacheArticles getInstance() {
        return instance==null?new JSCacheArticles():instance;
    }

    private int currentArticle;
    private JSConfiguration configuration;
    private ScheduledExecutorService worker;
    private Runnable taskRepeat;
    private String url;
    private ExecutorService service;
    private JSONObject body;
    private JSONArray ids;
    private String method;
    /**
     * Milliseconds between successful downloads; reset to one second on each new list.
     */
    private int delay = 1*1000;
    private Context context;

    /**
     * Retry wait in milliseconds after a failed request, doubled per failure up to 30 seconds and
     * reset to one second on success; clear does not reset it.
     */
    private int delayRequest = 1*1000;

    private JSCacheArticles() {
        instance = this;
        this.taskRepeat = new Runnable() {
            @Override
            public void run() {
                startLoading();
            }
        };
        this.configuration = new JSConfiguration();
    }

    /**
     * The configuration store reads its preferences through this context, so it is set before the
     * first list arrives.
     */
    public void setContext(Context context) {
        this.context = context;

        this.configuration.setContext(this.context);
    }

    public void receiveAction(JSONObject json) {
        try {
            // clear runs first because it resets delay; reading the delay afterwards keeps the
            // value sent with this list.
            clear();

            if (json.has(BridgeArguments.Delay))
                this.delay = json.getInt(BridgeArguments.Delay);

            // Each missing field stops here after clear, leaving fresh executors with no task, so
            // the previous list no longer loads.
            if (!json.has(BridgeArguments.Url)) {
                Log.log("Warning! Json doesn't contain: " + BridgeArguments.Url);
                return;
            }

            this.url = json.getString(BridgeArguments.Url);
            if (!json.has(BridgeArguments.Data)) {
                Log.log("Warning! Json doesn't contain: " + BridgeArguments.Data);
                return;
            }

            JSONObject dataJson = json.getJSONObject(BridgeArguments.Data);
            // A data object without body or method throws, which is caught below and also leaves
            // nothing loading.
            this.body = dataJson.getJSONObject(BridgeArguments.Body);
            this.method = dataJson.getString(BridgeArguments.Method);

            if (!json.has(BridgeArguments.Ids)) {
                Log.log("Warning! Json doesn't contain: " + BridgeArguments.Ids);
                return;
            }

            this.ids = json.getJSONArray(BridgeArguments.Ids);

            startLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets progress and replaces both executors. shutdownNow interrupts a running download; a
     * request already in progress may still finish, but its task then stops without writing.
     */
    private void clear() {
        try {
            this.currentArticle = 0;
            this.delay = 1*1000;

            this.url = null;
            this.method = null;
            this.body = null;
            this.ids = null;

            if (this.worker != null)
                this.worker.shutdownNow();

            if (this.service != null)
                this.service.shutdownNow();

            this.service = Executors.newSingleThreadExecutor();
            this.worker = Executors.newSingleThreadScheduledExecutor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startLoading() {
        // The task schedules on the worker of its own list, which clear shuts down when a new
        // list arrives, so a task of an earlier list starts no second chain.
        final ScheduledExecutorService worker = this.worker;
        JSCacheArticles.this.service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (instance.ids.length()<=currentArticle) {
                        Log.log("All articles loaded");
                        return;
                    }

                    JSONObject articleObj = instance.ids.getJSONObject(currentArticle);
                    String id = articleObj.optString(BridgeArguments.Id, null);
                    long hash = articleObj.optLong(BridgeArguments.Hash);
                    String fileName = id + ".html";

                    // Rejects entries lacking an id or hash, and ids containing path separators,
                    // so the file name stays a plain name and cannot reach another directory. The
                    // bad entry is skipped rather than retried.
                    if (id == null || !articleObj.has(BridgeArguments.Hash) || !new File(fileName).getName().equals(fileName)) {
                        Log.log("Warning! Invalid article id: " + id);
                        currentArticle++;
                        worker.schedule(taskRepeat, 20, TimeUnit.MILLISECONDS);
                        return;
                    }

                    boolean isUpdated = true;
                    String currentConfig = configuration.getItem(id);
                    if (currentConfig != null) {
                        JSONObject jsonObject = new JSONObject(currentConfig);
                        if (jsonObject.has(BridgeArguments.FileHash)) {
                            long cachedHash = jsonObject.getLong(BridgeArguments.FileHash);
                            // Example: stored fileHash 42 and incoming hash 42 leave isUpdated
                            // false; incoming 43 forces a new download. A record without fileHash
                            // counts as changed.
                            isUpdated = cachedHash != hash;
                        }
                    }

                    // An unchanged hash is still downloaded again when the file is gone; the 20 ms
                    // step keeps skipped entries moving quickly.
                    if (!isUpdated)
                        if (JSFileManager.getInstance().existFile(fileName)) {
                            currentArticle++;
                            worker.schedule(taskRepeat, 20, TimeUnit.MILLISECONDS);
                            return;
                        }

                    // Copies the template through its text so adding faq_id for one article does
                    // not leak into the next.
                    JSONObject modifiedBody = new JSONObject(body.toString());
                    if (!modifiedBody.has(BridgeArguments.FaqId))
                        modifiedBody.put(BridgeArguments.FaqId, id);

                    JSRequest request = new JSRequest(url, modifiedBody.toString(), method);
                    request.request();

                    // A new list arrived during the request: its run has the progress now.
                    if (worker.isShutdown())
                        return;

                    if (request.getResponseCode() != HttpURLConnection.HTTP_OK || request.getResponse() == null) {
                        Log.log("Error request cache");
                        // Retries the same index, since currentArticle is not advanced. Waits run
                        // 1, 2, 4, 8, 16 seconds and then stay at 30.
                        worker.schedule(taskRepeat, delayRequest, TimeUnit.MILLISECONDS);
                        delayRequest = Math.min(delayRequest * 2, 30 * 1000);
                        return;
                    }

                    delayRequest = 1*1000;

                    JSFileManager.getInstance().saveToFileData(fileName, request.getResponse());

                    // Reads the record again and replaces only fileHash, keeping any other fields
                    // stored under the same id.
                    String storedRecord = configuration.getItem(id);
                    JSONObject updatedRecord = storedRecord == null ? new JSONObject() : new JSONObject(storedRecord);
                    updatedRecord.put(BridgeArguments.FileHash, hash);
                    configuration.setItemData(id, updatedRecord.toString());

                    currentArticle++;
                    worker.schedule(taskRepeat, delay, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    // Any other failure, such as a malformed entry, schedules the same index again
                    // after the normal delay.
                    try {
                        worker.schedule(taskRepeat, delay, TimeUnit.MILLISECONDS);
                    } catch (Exception e2) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
