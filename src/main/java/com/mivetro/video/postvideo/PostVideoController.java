/*
 * show passes the ad JSON as text under Constants.JsonAd to ActivityFactory, and created links the
 * new screen back to this controller, which relays each event to its own listener. closeView
 * closes through close(), so the screen reports didHidePostVideo. The reference is dropped then or
 * on a forced destroy.
 */
package com.mivetro.video.postvideo;

import android.app.Activity;

import com.mivetro.constants.Constants;
import play.war.backoffice.utilities.ActivityFactory;
import play.war.backoffice.utilities.ActivityFactoryListener;

import org.json.JSONObject;

import java.util.Hashtable;

/**
 * Opens the post-video screen for one ad and passes its events on to the listener.
 */
public class PostVideoController implements ActivityFactoryListener, PostVideoControllerListener {
    private JSONObject jsonAd;
    private PostVideoControllerListener listener;
    private PostVideoActivity activity;

    public PostVideoController(JSONObject jsonAd) {
        this.jsonAd = jsonAd;
    }

    public void setListener(PostVideoControllerListener listener) {
        this.listener = listener;
    }

    public void show() {
        Hashtable<String, String> parameters = new Hashtable<>();
        parameters.put(Constants.JsonAd, jsonAd.toString());
        // The screen arrives later through created; closeView before that does nothing.
        ActivityFactory.getInstance().createActivity(PostVideoActivity.class, parameters, this);
    }

    public void closeView() {
        if (activity != null) {
            activity.close();
            // Cleared so a second closeView does nothing.
            activity = null;
        }
    }

    @Override
    public void created(Activity activity) {
        // Other activity types are ignored.
        if (activity instanceof PostVideoActivity) {
            this.activity = (PostVideoActivity) activity;
            this.activity.setListener(this);
        }
    }

    @Override
    public void tapClosePostVideo() {
        if (listener != null) {
            listener.tapClosePostVideo();
        }
    }

    @Override
    public void postActivityForceDestroyed() {
        // The screen is gone, so closeView must not touch it.
        activity = null;
        if (listener != null) {
            listener.postActivityForceDestroyed();
        }
    }

    @Override
    public void tapTarget() {
        if (listener != null) {
            listener.tapTarget();
        }
    }

    @Override
    public void didHidePostVideo() {
        if (listener != null) {
            listener.didHidePostVideo();
        }
    }
}
