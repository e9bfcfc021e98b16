/*
 * Checks both halves of DOMValidator. checkEmptyDOM loads a javascript: URL into the WebView, and
 * that script answers by navigating to one of two callback paths. The URL predicates must then
 * tell those two paths apart, and tell both from an ordinary page.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DOMValidatorTest {
    @Test
    public void checkEmptyDOMLoadsItsScriptAndTheCallbackUrlsAreToldApart() {
        WebView webView = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
        // Robolectric's shadow keeps the last loadUrl argument, so the script text can be checked
        // without running any JavaScript.
        DOMValidator.INSTANCE.checkEmptyDOM(webView);
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:(function() {"));
        assertTrue(script.contains("window.location.replace(\"adf_callback/have_content\")"));
        assertTrue(script.contains("window.location.replace(\"adf_callback/no_content\")"));

        // The callback paths are tested inside file URLs. A plain page URL must not count as a
        // callback, and each predicate must reject the other path.
        String have = "file:///ad/adf_callback/have_content";
        String none = "file:///ad/adf_callback/no_content";
        assertTrue(DOMValidator.INSTANCE.isURLContainsCallback(have));
        assertTrue(DOMValidator.INSTANCE.isURLContainsCallback(none));
        assertFalse(DOMValidator.INSTANCE.isURLContainsCallback("file:///ad/index.html"));
        assertTrue(DOMValidator.INSTANCE.isHaveContent(have));
        assertFalse(DOMValidator.INSTANCE.isNoContent(have));
        assertTrue(DOMValidator.INSTANCE.isNoContent(none));
        assertFalse(DOMValidator.INSTANCE.isHaveContent(none));
    }
}
