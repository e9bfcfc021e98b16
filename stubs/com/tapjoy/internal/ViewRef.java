// Stand-in for the Tapjoy SDK's internal weak reference to a tracked ad view (Open Measurement).
package com.tapjoy.internal;

import android.view.View;

import java.lang.ref.WeakReference;

public class ViewRef {
    WeakReference<View> reference;

    public ViewRef(View view) {
        reference = new WeakReference<>(view);
    }

    public View getView() {
        return reference.get();
    }
}
