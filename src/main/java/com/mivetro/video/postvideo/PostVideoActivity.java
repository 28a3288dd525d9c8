/*
 * The ad arrives as a JSON string in the Constants.JsonAd intent extra; each field is optional,
 * and a parse error or a bad colour stops the filling at that point and is sent to Profiling. A
 * tap on the close button asks to close, while a tap on the image or the install button goes to
 * tapTarget. When a listener is set, onDestroy reports one end: didHidePostVideo after close(),
 * postActivityForceDestroyed otherwise.
 */
package com.mivetro.video.postvideo;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetro.R;
import com.mivetro.constants.APIKeys;
import com.mivetro.constants.Constants;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.BaseActivity;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.FullScreenImageButton;
import com.mivetro.video.playvideo.VideoActivity;

import org.json.JSONObject;

/**
 * The screen after the video: the ad's image, title, description and install button, shown from
 * the ad JSON and the cached images.
 */
public class PostVideoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set by PostVideoController when the screen is created; taps before that are ignored.
     */
    private PostVideoControllerListener listener;
    private boolean closedByCode;
    private ImageButton closeButton;
    private FullScreenImageButton imageButton;
    private Button buttonInstall;

    public void setListener(PostVideoControllerListener listener) {
        this.listener = listener;
    }

    /**
     * Closes the screen from the code; its end is then reported as didHidePostVideo.
     */
    public void close() {
        // Set before finish so onDestroy can tell this close from a forced one.
        closedByCode = true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guru_post_video_layout);

        closeButton = (ImageButton) findViewById(R.id.closeButton);
        imageButton = (FullScreenImageButton) findViewById(R.id.fullScreenImageButton);
        buttonInstall = (Button) findViewById(R.id.buttonInstall);
        closeButton.setOnClickListener(this);
        imageButton.setOnClickListener(this);
        buttonInstall.setOnClickListener(this);
        // Outside the try, so the close image shows even when the ad JSON fails.
        VideoActivity.setImageFromCache(closeButton, Configuration.getInstance().getCloseButtonURL());
        try {
            // Text that isn't valid JSON throws here and skips every ad view below.
            JSONObject jsonAd = new JSONObject(getIntent().getStringExtra(Constants.JsonAd));
            // A missing key gives null, which setImageFromCache ignores.
            VideoActivity.setImageFromCache(imageButton, jsonAd.optString(APIKeys.ImageURL, null));
            setText((TextView) findViewById(R.id.title), jsonAd, APIKeys.Title, APIKeys.TitleColor);
            setText((TextView) findViewById(R.id.description), jsonAd, APIKeys.Description, APIKeys.DescriptionColor);
            setText(buttonInstall, jsonAd, APIKeys.ButtonText, APIKeys.ButtonTextColor);
            if (jsonAd.has(APIKeys.ButtonColor)) {
                // The ad's colour, darker while pressed.
                int color = Color.parseColor(jsonAd.getString(APIKeys.ButtonColor));
                StateListDrawable background = new StateListDrawable();
                // Pressed is added first because the first matching state wins, and the empty set
                // matches any state. Each channel drops to three quarters and alpha becomes
                // opaque: (192, 128, 64) shows (144, 96, 48) while pressed.
                background.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(Color.rgb(Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4)));
                background.addState(new int[0], new ColorDrawable(color));
                buttonInstall.setBackground(background);
            }
            if (jsonAd.has(APIKeys.BackgroundColor)) {
                getWindow().getDecorView().setBackgroundColor(Color.parseColor(jsonAd.getString(APIKeys.BackgroundColor)));
            }
            JSONObject motivationInfo = jsonAd.optJSONObject(APIKeys.MotivationInfo);
            // The currency row shows only when MotivationInfo is a JSON object.
            findViewById(R.id.motivationLayout).setVisibility(motivationInfo == null ? View.GONE : View.VISIBLE);
            if (motivationInfo != null) {
                VideoActivity.setImageFromCache((ImageView) findViewById(R.id.currencyIcon), motivationInfo.optString(APIKeys.CurrencyIconURL, null));
            }
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "PostVideoActivity", "onCreate", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Either key may be absent; a colour that Color.parseColor can't read throws to onCreate's
     * catch.
     */
    private void setText(TextView view, JSONObject jsonAd, String textKey, String colorKey) throws Exception {
        if (jsonAd.has(textKey)) {
            view.setText(jsonAd.getString(textKey));
        }
        if (jsonAd.has(colorKey)) {
            view.setTextColor(Color.parseColor(jsonAd.getString(colorKey)));
        }
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            return;
        }
        if (view == closeButton) {
            listener.tapClosePostVideo();
        } else {
            listener.tapTarget();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            // Only close() sets the flag; any other end, such as the system destroying the screen,
            // counts as forced.
            if (closedByCode) {
                listener.didHidePostVideo();
            } else {
                listener.postActivityForceDestroyed();
            }
        }
    }
}
