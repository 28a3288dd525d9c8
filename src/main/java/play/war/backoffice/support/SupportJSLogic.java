/*
 * Hosts one web page in a WebView and passes JSON messages both ways between its JavaScript and
 * native helpers. The page calls the inherited postMessage, and receiveJS picks a helper by the
 * message's "action". Helper callbacks wrap their result with the request's callbackHash and call
 * a named page function through invokeJS, which runs on the main thread. The constructor hands the
 * context to shared singletons and registers this object as listener. The WebView itself exists
 * only after init's posted task has run, so JS calls made before that are dropped.
 */
package play.war.backoffice.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import play.war.backoffice.DeviceInfoHelper;
import com.mivetro.utilities.Log;

public class SupportJSLogic extends WebBridgeInterface
    implements JSServerRequest.OnReceiveListener,
    JSLoadFile.OnLoadListener,
    JSConfiguration.OnConfiguration,
    WindowManager.ActivityFactoryListener,
    JSFileManager.OnFileListener {

    public interface ActivityActionListener{
        void OnActivityAction(JSONObject data);
    }

    private DeviceInfoHelper deviceInfoHelper;

    private Context context;
    private String url;
    private WebView web;
    /**
     * Link id given by WindowManager, or -1 from the three-argument constructor; it is passed back
     * in loading callbacks so the owner can find its entry.
     */
    private int id;
    private JSRequestsHelper requestHelper;
    private WebViewLoadingInterface onWebViewLoadingListener;
    private ActivityActionListener onActivityActionListener;
    private JSConfiguration jsConfiguration;
    /**
     * Main-looper handler; WebView creation and every script evaluation go through it because
     * WebView must be used on the UI thread.
     */
    private Handler handler;
    /**
     * Changed only by a "ready" message from the page; false until then.
     */
    private boolean ready;

    public SupportJSLogic(Context ctx, String url, DeviceInfoHelper deviceInfoHelper) {
        this(ctx, url, -1, deviceInfoHelper);
    }

    public SupportJSLogic(Context ctx, String url, int id, DeviceInfoHelper deviceInfoHelper){
        requestHelper = new JSRequestsHelper();
        jsConfiguration = new JSConfiguration();
        this.context = ctx;
        this.url = url;
        this.id = id;
        this.deviceInfoHelper = deviceInfoHelper;

        // These singletons are shared, and WindowManager keeps only the first context it is given,
        // so later contexts do not replace it.
        PathConverter.getInstance().setContext(ctx);
        WindowManager.getInstance().setContext(ctx);
        JSEventSender.getInstance().setContext(ctx);
        this.jsConfiguration.setContext(ctx);

        this.jsConfiguration.setOnConfiguration(this);

        handler = new Handler(Looper.getMainLooper());

        // Server replies come back through onReceiveResponse.
        requestHelper.setOnResponseListener(this);

        JSEventSender.getInstance().trySend();
    }

    /**
     * Can be called from any thread; getWebView returns null until the posted task has built the
     * view.
     */
    public void init(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                initOnMainThread();
            }
        });
    }

    public void setOnActivityActionListener(ActivityActionListener onActivityActionListener){
        this.onActivityActionListener = onActivityActionListener;
    }

    public void setOnWebViewLoadingListener(WebViewLoadingInterface onWebViewLoadingListener){
        this.onWebViewLoadingListener = onWebViewLoadingListener;
    }

    public WebView getWebView(){
        return web;
    }

    public boolean isReady(){
        return ready;
    }

    /**
     * Must run on the main thread and builds a new WebView on each call. The bridge object is
     * added before loadUrl, so the page's scripts can reach it as soon as they run.
     */
    public void initOnMainThread(){
        web = new WebView(context);

        WebSettings webSettings = web.getSettings() ;
        webSettings.setJavaScriptEnabled(true);

        web.setWebChromeClient(new WebChromeClient(){
            // Sends the page's console output to the app log.
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.log("FROM WEB: " + message);

            }
        });

        web.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view,url,favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // For WindowManager, this callback pushes setProps and initialize into the freshly
                // loaded page.
                super.onPageFinished(web, url);
                if(onWebViewLoadingListener != null){
                    onWebViewLoadingListener.onWebViewLoaded(url, id);
                }
            }
        });

        // Exposes this object to the page as window.NativeBridge; on API 17 and later only
        // @JavascriptInterface methods such as postMessage can be called from script.
        web.addJavascriptInterface(this, "NativeBridge");


        // These two file-URL settings only exist from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);


        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setBlockNetworkImage(false);

        web.loadUrl(url);
    }

    public void invokeJS(String methodName){
        invokeJS(methodName, null);
    }

    /**
     * Builds a call expression with params inserted verbatim, so params must already be script
     * source such as a JSON text: methodName "receiveResponse" with params {"a":1} gives
     * receiveResponse({"a":1}).
     */
    public void invokeJS(String methodName, String params)
    {
        try
        {
            final String invokeValue;
            if(params == null){
                invokeValue = methodName + "()";
            }
            else{
                invokeValue = methodName + "(" + params + ")";
            }


            // If the WebView is still null, the call is dropped rather than queued.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(web == null){
                            return;
                        }
                        // evaluateJavascript needs API 19; older versions run the same expression
                        // as a javascript: URL.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            web.evaluateJavascript(invokeValue, null);
                        }
                        else {
                            web.loadUrl("javascript:" + invokeValue + ";");
                        }
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void receiveJS(JSONObject data){
        try {
            if(data.has("action")){
                String action = data.getString("action");
                switch (action){
                    case "receiveMetadata":
                        // Replies straight away by calling the page's onReceiveMetadata with the
                        // device metadata.
                        invokeJS("onReceiveMetadata", deviceInfoHelper.createMetadata().toString());
                        break;
                    case "serverRequest":
                        // The reply arrives later through onReceiveResponse with the request's
                        // callbackHash.
                        requestHelper.request(data);
                        break;
                    case "downloadFile":
                        JSLoadFilesHelper.getInstance().loadFile(data, this);
                        break;
                    case "openWindow":
                        // Opens a separate window with its own SupportJSLogic; this object only
                        // receives the created notification.
                        WindowManager.getInstance().launchActivity(data, this, deviceInfoHelper);
                        break;
                    case "configuration":
                        jsConfiguration.receiveAction(data);
                        break;
                    case "sendEvent":
                        JSEventSender.getInstance().receiveAction(data);
                        break;
                    case "windowAction":
                        if(onActivityActionListener != null){
                            onActivityActionListener.OnActivityAction(data);
                        }
                        break;
                    case "fileManager":
                        JSFileManager.getInstance().receiveAction(data, this);
                        break;
                    // The page says it can be shown; WindowManager reacts by starting
                    // SupportActivity.
                    case "windowIsReady":
                        if(onWebViewLoadingListener != null){
                            onWebViewLoadingListener.onWebViewReady(url, id);
                        }
                        break;
                    case "ready":
                        // If "ready" is missing, getBoolean throws, and the exception handler
                        // below leaves the flag unchanged.
                        ready = data.getBoolean("ready");
                        break;
                    case "cacheArticles":
                        JSCacheArticles.getInstance().receiveAction(data);
                        break;
                    default:
                        Log.log("[SupportJSLogic][receiveJS] unrecognised action: " + action);
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onReceiveResponse(JSONObject data, String callbackHash) {
        try{
            JSONObject response = new JSONObject();
            response.put("callbackHash", callbackHash);
            response.put("data", data);

            invokeJS("receiveResponse", response.toString());
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onLoadedFile(JSONObject data, String callbackHash) {
        try{
            JSONObject response = new JSONObject();
            response.put("callbackHash", callbackHash);
            response.put("data", data);

            invokeJS("receiveFileLoadedResponse", response.toString());
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfiguration(JSONObject data, String callbackHash) {
        try{
            JSONObject response = new JSONObject();
            response.put("callbackHash", callbackHash);
            response.put("data", data);

            invokeJS("receiveConfigurationResponse", response.toString());
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void created(Activity activity) {
        Log.log("[created] Activity created");
    }

    @Override
    public void onFileCallback(JSONObject data, String callbackHash) {
        try{
            JSONObject response = new JSONObject();
            response.put("callbackHash", callbackHash);
            response.put("data", data);

            invokeJS("onFileManagerResponse", response.toString());
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
