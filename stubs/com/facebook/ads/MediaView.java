// Stand-in for Facebook Audience Network's video view (com.facebook.ads.MediaView).
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
