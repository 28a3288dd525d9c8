/*
 * Opens extra support windows that page scripts request. Each request creates a SupportJSLogic
 * under a new link id, keeps it in a table and loads its page off-screen. After the load, it
 * pushes props and then initialize into the page. When the page reports ready, it starts
 * SupportActivity with the id as an extra, and the lifecycle callback uses that id to hand the
 * prepared logic to the new activity. One shared instance keeps the first context it receives.
 */
package play.war.backoffice.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

import org.json.JSONObject;

import play.war.backoffice.DeviceInfoHelper;
import com.mivetro.utilities.Log;

public class WindowManager implements Application.ActivityLifecycleCallbacks, WebViewLoadingInterface {

    public interface ActivityFactoryListener{
        void created(Activity activity);
    }

    public class ActivityEntity{
        private ActivityFactoryListener listener;
        private JSONObject jsonConfiguration;
        private SupportJSLogic jsLogic;

        public ActivityEntity(ActivityFactoryListener listener, JSONObject jsonConfiguration, SupportJSLogic jsLogic){
            this.listener = listener;
            this.jsonConfiguration = jsonConfiguration;
            this.jsLogic = jsLogic;
        }
    }

    /**
     * Intent extra key that carries the link id to SupportActivity.
     */
    private static String LinkIdFactory = "linkIdFactory";

    /**
     * Set by the constructor, so getInstance returns the same object after its first call.
     */
    private static WindowManager instance;

    private Activity currentActivity;
    private Context context;
    private DeviceInfoHelper deviceInfoHelper;

    /**
     * Maps link id to its window entry; Hashtable methods are synchronized.
     */
    private Hashtable<Integer, ActivityEntity> activityEntity;
    private Handler uiHandler;

    /**
     * Next id to hand out; it starts at 1, so a valid id is never the -1 default that
     * onActivityCreated rejects.
     */
    private int linkId;

    private WindowManager(){
        activityEntity = new Hashtable<Integer, ActivityEntity>();
        uiHandler = new Handler(Looper.getMainLooper());
        linkId = 1;
        instance = this;
    }

    public static WindowManager getInstance(){
        return instance == null ? new WindowManager() : instance;
    }

    /**
     * Only the first context is kept. It is expected to be an Activity, because the lifecycle
     * callbacks are registered through its Application.
     */
    public void setContext(Context ctx){
        try{
            if(context != null){
                return;
            }

            context = ctx;
            currentActivity = (Activity)ctx;

            ((Activity)ctx).getApplication().registerActivityLifecycleCallbacks(this);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Needs "path" and "fromFile" in the configuration. For a file page, the converted path is
     * checked first, and a missing file is only logged, with nothing created.
     */
    public void launchActivity(JSONObject jsonConfiguration, ActivityFactoryListener listener, DeviceInfoHelper deviceInfoHelper){
        this.deviceInfoHelper = deviceInfoHelper;
        try{
            String path = jsonConfiguration.getString("path");
            if(jsonConfiguration.getBoolean("fromFile")){
                String filePath = PathConverter.getInstance().urlToPath(path);
                if(!PathConverter.getInstance().exist(filePath)){
                    Log.log("[WindowManager][launchActivity] Warning! File not found: " + path);
                    return;
                }
                launch(jsonConfiguration, listener);
            }
            else{
                launch(jsonConfiguration, listener);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void launch(JSONObject jsonConfiguration, ActivityFactoryListener listener){
        try{
            String customUrl = jsonConfiguration.getString("path");
            boolean fromFile = jsonConfiguration.getBoolean("fromFile");

            String url = customUrl;
            if(fromFile){
                String path = PathConverter.getInstance().urlToPath(customUrl);
                boolean exist = PathConverter.getInstance().exist(path);
                if(exist){
                    url = "file://" + path;
                }
            }

            int id = nextLinkId();
            SupportJSLogic jsLogic = new SupportJSLogic(context, url, id, deviceInfoHelper);

            ActivityEntity ent = new ActivityEntity(listener, jsonConfiguration, jsLogic);
            // Stored before init so the page-load callbacks can find the entry by id.
            activityEntity.put(id, ent);
            jsLogic.setOnWebViewLoadingListener(this);
            jsLogic.init();
        }
        catch (Exception ex){
            ex.printStackTrace();

        }
    }

    /**
     * Ids stay positive and Integer.MAX_VALUE is never returned: with linkId 5 it returns 5 and
     * leaves 6, and at MAX_VALUE it resets and returns 1.
     */
    private int nextLinkId(){
        if(linkId == Integer.MAX_VALUE){
            linkId = 1;
        }
        return linkId++;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(!(activity instanceof SupportActivity)){
            Log.log("activity not SupportActivity");
            return;
        }

        // -1 means the intent carries no link id.
        int id = activity.getIntent().getIntExtra(LinkIdFactory, -1);
        if(id < 0){
            Log.log("id less 0");
            return;
        }

        if(!activityEntity.containsKey(id)){
            Log.log("id don't exist");
            return;
        }

        ((SupportActivity)activity).setSupportJSLogic(activityEntity.get(id).jsLogic);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A closed window's entry, with its JS logic and web view, is released; a window that is
        // only recreated keeps it.
        if (activity instanceof SupportActivity && activity.isFinishing())
            activityEntity.remove(activity.getIntent().getIntExtra(LinkIdFactory, -1));
    }

    @Override
    public void onWebViewLoaded(String url, int id) {
        ActivityEntity ent = activityEntity.get(id);
        if(ent.jsonConfiguration.has("data")){
            try {
                JSONObject data = ent.jsonConfiguration.getJSONObject("data");
                if(data != null){
                    ent.jsLogic.invokeJS("setProps", data.toString());
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        ent.jsLogic.invokeJS("initialize");
    }

    @Override
    public void onWebViewReady(String url, int id) {
        final ActivityEntity ent = activityEntity.get(id);

        Intent i = new Intent(context, SupportActivity.class);
        i.putExtra(LinkIdFactory, id);

        try {
            i.putExtra("path",ent.jsonConfiguration.getString("path"));
            i.putExtra("fromFile",ent.jsonConfiguration.getBoolean("fromFile"));
        }
        catch (Exception ex){
            ex.printStackTrace();
        }


        context.startActivity(i);
    }
}
