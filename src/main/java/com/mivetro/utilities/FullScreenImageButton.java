/*
 * An image button that fires its click only on a confirmed single tap, as judged by a
 * GestureDetector built in every constructor, and consumes all other touches.
 */
package com.mivetro.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class FullScreenImageButton extends ImageButton {
    public FullScreenImageButton(Context context) {
        super(context);

        init();
    }

    public FullScreenImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FullScreenImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public FullScreenImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private GestureDetector gestureDetector;

    private void init() {
        gestureDetector = new GestureDetector(getContext(), new SingleTapConfirm());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector returns true only when the listener does, which is on single tap up; only
        // then does the normal click listener run.
        if (gestureDetector.onTouchEvent(event)) {
            performClick();
        }
        // Returning true consumes every event, including the first down, so the detector receives
        // the rest of the gesture.
        return true;
    }

    class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }
}
