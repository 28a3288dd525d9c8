/*
 * Tracks the app's foreground activity and launches new activities, giving each caller the created
 * instance. After initialize registers the singleton for the application's lifecycle callbacks,
 * createActivity posts to the main thread, tags the intent with a positive link id and stores the
 * caller's listener under that id. onActivityCreated reads the id back from the new activity's
 * intent, calls that listener once and drops it. Resume listeners run on every activity resume,
 * and the running flag follows start, resume and pause. initialize must run first, because
 * launches use the context it stores.
 */
package play.war.backoffice.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import play.war.backoffice.Constants;

public class ActivityFactory implements Application.ActivityLifecycleCallbacks
{
    private Context context;
    private Activity currentActivity;

    private static ActivityFactory instance;
    /**
     * Pending launch callbacks keyed by link id; an entry lives from createActivity until the
     * matching activity is created.
     */
    private Hashtable<Integer, ActivityFactoryListener> listeners = new Hashtable<>();
    /**
     * A concurrent queue, so onActivityResumed can iterate while listeners are added or removed.
     */
    private ConcurrentLinkedQueue<ActivityResumeListener> resumeListeners = new ConcurrentLinkedQueue<>();
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private static String LinkIdFactory = "linkIdFactory";
    /**
     * Next link id to hand out; it starts at 1 because 0 is the default that onActivityCreated
     * reads as no link.
     */
    private int linkId = 1;
    private boolean running = true;

    public static ActivityFactory getInstance()
    {
        // Created on first use without synchronization.
        if (instance == null)
            instance = new ActivityFactory();

        return instance;
    }

    public void initialize(Context context)
    {
        try {
            // The cast comes first: a non-Activity context throws here, which leaves both fields
            // unset and registers no callbacks.
            this.currentActivity = (Activity) context;
            this.context = context;
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void addResumeListener(ActivityResumeListener listener)
    {
        if(listener == null)
            return;

        if(!this.resumeListeners.contains(listener))
            this.resumeListeners.add(listener);
    }

    public void removeResumeListener(ActivityResumeListener listener)
    {
        if(listener == null)
            return;

        if(this.resumeListeners.contains(listener))
            this.resumeListeners.remove(listener);
    }

    public Activity getCurrentActivity()
    {
        return currentActivity;
    }

    public void createActivity(final Class classForCreate, final Hashtable<String, String> extra, final ActivityFactoryListener listener)
    {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Built from the context stored by initialize, which also starts the activity
                    // below.
                    Intent intent = new Intent(context, classForCreate);

                    int currentLinkId = nextLinkId();
                    intent.putExtra(LinkIdFactory, currentLinkId);

                    //if the device auto rotate setting is turned off,
                    //pass the current orientation to the new activity
                    boolean useAutoRotate = false;
                    try {
                        // Auto-rotate counts as on only when the setting reads 1; a missing
                        // setting falls back to 0, which means off.
                        useAutoRotate = (Settings.System.getInt(currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1);

                        if(!useAutoRotate) {
                            int rotation = ((WindowManager)currentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();

                            int orientationToApply;
                            // Rotation 0 or 180 maps to sensor portrait and 90 or 270 to sensor
                            // landscape, so the new activity may flip but keeps the current kind
                            // of orientation.
                            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                                orientationToApply = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                            else
                                orientationToApply = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

                            intent.putExtra(Constants.OrientationKey, orientationToApply);
                        }
                    }
                    catch (Exception e)
                    {
                        // Orientation failures are only logged; the launch goes on without the
                        // orientation extra.
                        e.printStackTrace();
                    }

                    // Registered before startActivity so the entry exists when onActivityCreated
                    // looks it up. Hashtable rejects null values, so a null listener throws here
                    // and the activity is not started.
                    listeners.put(currentLinkId, listener);

                    if (extra != null) {
                        // Caller extras are added after the link id and orientation, so an entry
                        // with either key replaces them.
                        for (Map.Entry<String, String> entry : extra.entrySet()) {
                            intent.putExtra(entry.getKey(), entry.getValue());
                        }
                    }

                    context.startActivity(intent);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public boolean isRunning()
    {
        return this.running;
    }

    private int nextLinkId()
    {
        // Wraps before overflow: at Integer.MAX_VALUE the counter restarts, returning 1 and
        // leaving 2, so ids stay positive and MAX_VALUE itself is never handed out.
        if(linkId == Integer.MAX_VALUE)
            linkId = 1;

        return linkId++;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.running = true;

        this.currentActivity = activity;

        try{
            // Activities not started through createActivity carry no link id and read 0, which
            // skips the lookup.
            int currentLinkId = activity.getIntent().getIntExtra(LinkIdFactory, 0);

            if(currentLinkId > 0)
            {
                if(listeners.containsKey(currentLinkId))
                {
                    ActivityFactoryListener listener = listeners.get(currentLinkId);
                    // The listener runs once and is then removed, so a recreated activity with the
                    // same intent finds no entry.
                    listener.created(activity);
                    listeners.remove(currentLinkId);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.running = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.currentActivity = activity;

        this.running = true;

        try{
            // Each resume calls every registered listener; an exception from one skips the
            // listeners after it for that resume.
            for(ActivityResumeListener listener : resumeListeners){
                listener.resume();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on every pause and set again by the next create, start or resume.
        this.running = false;
    }

    public void destroy()
    {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
