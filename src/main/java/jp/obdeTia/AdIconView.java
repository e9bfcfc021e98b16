/*
 * An ImageView that shows an ad icon and opens the ad's URL in another activity on the first
 * touch. The icon is either a static drawable stretched to fit or an animated Movie that onDraw
 * advances frame by frame. Both constructors go through setupTouch, which installs one listener
 * that setClickableState later detaches or reattaches. When a GameContext has been assigned to
 * activity, a successful open also records the tap in preferences and sends an event labelled with
 * appName and slot.
 */
package jp.obdeTia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

class AdIconView extends ImageView {
    private Movie movie;
    private long movieStart;
    public GameContext activity = null;
    public String appName = "", url = "";
    public String slot = "";
	private OnTouchListener touchListener = null;
    /**
     * A value of -1 means no target size was set, so onDraw draws the movie at its native size.
     */
    private int width = -1, height = -1;
    /**
     * Set on the first touch and not cleared in this class; a caller must reset it before the view
     * can open its URL again.
     */
    boolean clicked = false;
    public AdIconView(Context context, Drawable drawable, String url) {
        super(context);
        this.setImageDrawable(drawable);
        setScaleType(ImageView.ScaleType.FIT_XY);
        this.url = url;
        setupTouch(context, this.url);
    }
    /**
     * Disabling removes the listener from the view but keeps it in touchListener, so a later
     * enable restores the same handler.
     */
    public void setClickableState(boolean isClickable) {
        DebugLog.log("isClickable", isClickable);

        this.setClickable(isClickable);
        if(isClickable) {
            if(touchListener != null)
                this.setOnTouchListener(touchListener);
        } else {
            this.setOnTouchListener(null);
        }
    }
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(movie != null) {
            long now = SystemClock.uptimeMillis();
            if(movieStart == 0) {
                movieStart = now;
            }
            int duration = movie.duration();
            // Elapsed time modulo duration makes the animation loop: with duration 1000 and 2350
            // ms since the first frame, frame 350 is drawn. A duration of 0 pins the movie to
            // frame 0 and avoids a division by zero.
            int relTime = duration == 0 ? 0 : (int)((now - movieStart) % duration);
            movie.setTime(relTime);
            // Scales the movie to the size from setSize, e.g. a 140x140 target and a 70x70 movie
            // give a factor of 2. Movies with a zero dimension are not scaled, which avoids an
            // infinite factor.
            if(width != -1 && movie.width() != 0 && movie.height() != 0){
                canvas.scale((width*1.0f)/movie.width(),(height*1.0f)/movie.height());
            }
            movie.draw(canvas, 0, 0);
            // Asking for another draw on every frame keeps the movie animating;
            // postInvalidateOnAnimation exists only from Jelly Bean on.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.postInvalidateOnAnimation();
            } else {
                this.invalidate();
            }
            try {
                Thread.sleep(10);
            } catch(InterruptedException e) {
            }
        }
    }
    /**
     * 描画サイズをセット
     */
    public void setSize(int w, int h){
    	width = w;
    	height = h;
    }
    // アイコンのタッチ処理(touchListener)をセット
    private void setupTouch(final Context context, final String url) {
        this.setClickable(true);
        // The listener is built once per view, and both constructors share this path.
        if (touchListener == null)
            touchListener = new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent e) {
                    if (clicked)
                        return true;

                    clicked = true;
                    final PackageManager packageManager = context.getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    List<ResolveInfo> list =
                            packageManager.queryIntentActivities(intent,
                                    0);
                    // The activity is started only when something can handle the URL. If nothing
                    // can, the touch is still consumed and clicked stays true.
                    if (list.size() > 0) {
                        context.startActivity(intent);

                        if (activity != null) {
                            activity.utils.writePrefInt("AppData_Month_Tap", url, Analytics.getMonthKey());
                            GameContext.trackEventWithLabel(activity.activity, "UA-XXXXXXXX-X", "AdClickData", appName, slot + "_a");
                            DebugLog.logAll("AdClickData", appName, slot + "_a");
                        }
                    }
                    return true;
                }
            };
        this.setOnTouchListener(touchListener);
    }

    public AdIconView(Context context, Movie movie, String url) {
        super(context);
        this.movie = movie;
        this.url = url;
        setupTouch(context, this.url);
        // Movie frames are drawn on a software layer here rather than on a hardware-accelerated
        // canvas.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
