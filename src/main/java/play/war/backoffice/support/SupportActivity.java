/*
 * Shows a WebView provided by SupportJSLogic full screen, and passes lifecycle changes and close
 * requests between the screen and the script. The logic object can be supplied before or after
 * onCreate. setSupportJSLogic adds the view at once when the layout exists, and otherwise flags it
 * for onCreate to add. It must be set before the activity first pauses, because onPause and later
 * resumes call into it.
 */
package play.war.backoffice.support;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.json.JSONObject;

import com.mivetro.utilities.Log;

/**
 * Support screen activity
 */
public class SupportActivity extends Activity implements
        SupportJSLogic.ActivityActionListener {

    /**
     * Skips the first onResume, which follows creation, so the script receives screenResume only
     * when returning after a pause.
     */
    private boolean isFirstResume = true;

    private SupportJSLogic supportJSLogic;
    private RelativeLayout layout;
    private boolean requireAddWebView;

    public void setSupportJSLogic(SupportJSLogic supportJSLogic) {

        this.supportJSLogic = supportJSLogic;

        // Set activity action listener
        supportJSLogic.setOnActivityActionListener(this);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        if (layout != null) {

            // Set webView to activity layout
            layout.addView(supportJSLogic.getWebView(), layoutParams);
            requireAddWebView = false;

        } else {
            // onCreate sees this flag and adds the view once the layout exists.
            requireAddWebView = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.parseColor("#FAFAFA"));

        setContentView(layout);

        if(requireAddWebView) {
            requireAddWebView = false;

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // Set webView to activity layout
            layout.addView(supportJSLogic.getWebView(), layoutParams);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(isFirstResume) {
            isFirstResume = false;
        } else {
            supportJSLogic.invokeJS("screenResume");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        supportJSLogic.invokeJS("screenPause");
    }

    @Override
    public void OnActivityAction(JSONObject activityActionData) {
        try {
            // An action without an operation key is ignored silently; unknown operations are
            // logged, and contactUs does nothing.
            if (!activityActionData.has("operation")) {
                return;
            }

            String operation = activityActionData.getString("operation");

            switch (operation) {
                case "closeWindow": {
                    finish();
                }
                break;
                case "contactUs": {
                    // No action for contact us
                }
                break;
                default: {
                    Log.log("Unsupport operation: " + operation);
                }
                break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
