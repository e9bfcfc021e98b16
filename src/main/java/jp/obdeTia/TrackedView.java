/*
 * A View that reports a tracking event with its stored category, action and label each time it
 * receives a touch event, then returns false so the touch is not consumed.
 */
package jp.obdeTia;

import android.view.MotionEvent;
import android.view.View;

class TrackedView extends View {
    private GameContext app;
    private String category;
    private String action;
    private String label;

    public TrackedView(GameContext app, String category, String action, String label) {
        super(app.activity);
        this.app = app;
        this.category = category;
        this.action = action;
        this.label = label;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        GameContext.trackEventWithLabel(this.app.activity, "UA-00000000-0", this.category, this.action, this.label);
        // The values are passed one by one: an Object[] would print as the array itself.
        DebugLog.log("touchView touch", this.category, this.action, this.label);
        // Returning false means the view does not take the gesture, so after ACTION_DOWN it
        // usually gets no further events of that gesture and tracks once per touch.
        return false;
    }
}
