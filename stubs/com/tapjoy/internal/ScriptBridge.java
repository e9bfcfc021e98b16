// Stand-in for the Tapjoy SDK's internal bridge to the Open Measurement script in an ad's WebView: calls
// omidBridge.<method>(args) in the page.
package com.tapjoy.internal;

import android.view.View;
import android.webkit.WebView;

public final class ScriptBridge {
    private static final ScriptBridge instance = new ScriptBridge();

    public static ScriptBridge getInstance() {
        return instance;
    }

    public void invoke(View view, String method, String... args) {
        if (view instanceof WebView) {
            StringBuilder js = new StringBuilder("javascript:omidBridge.").append(method).append('(');
            for (int i = 0; i < args.length; i++) {
                js.append(i == 0 ? "'" : ",'").append(args[i]).append('\'');
            }
            ((WebView) view).loadUrl(js.append(')').toString());
        }
    }
}
