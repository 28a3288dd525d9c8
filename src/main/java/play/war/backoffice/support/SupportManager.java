/*
 * Creates one JSFAQMainLogic on the first initSupport call and forwards show requests to it. The
 * show methods therefore need initSupport to have run first, because mainLogic is null until then.
 */
package play.war.backoffice.support;

import android.content.Context;

import play.war.backoffice.DeviceInfoHelper;
import com.mivetro.utilities.Log;

public class SupportManager {
    private Context context;
    private boolean initialized = false;
    private boolean ready = true;
    private DeviceInfoHelper deviceInfoHelper;

    JSFAQMainLogic mainLogic;

    public SupportManager(Context context, DeviceInfoHelper deviceInfoHelper){
        this.context = context;
        this.deviceInfoHelper = deviceInfoHelper;
        PathConverter.getInstance().setContext(context);
    }

    /**
     * Later calls return at once, so the main logic is built only once.
     */
    public void initSupport(){
        if(initialized){
            return;
        }
        initialized = true;

        mainLogic = new JSFAQMainLogic(context, deviceInfoHelper, deviceInfoHelper.getAppId());

        Log.log("initSupport");
    }

    /**
     * False before initSupport and until the main logic reports ready.
     */
    public boolean isReady(){
        return mainLogic != null && mainLogic.isReady();
    }

    public void showSupport(){
        mainLogic.showFAQ();
    }

    public void showCreateTicket(){
        mainLogic.showCreateTicket();
    }
}
