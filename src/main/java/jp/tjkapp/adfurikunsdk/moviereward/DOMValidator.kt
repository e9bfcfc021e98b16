/*
 * Probes a WebView's page for a visible image by injecting a script that navigates to a callback
 * URL marked have_content or no_content. The caller can then classify the resulting URL with the
 * three contains checks below.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.webkit.WebView

object DOMValidator {

    val HAVE_CONTENT = "have_content"
    val NO_CONTENT = "no_content"
    val CALLBACK = "adf_callback"

    fun checkEmptyDOM(webView: WebView) {

        // An image counts only if its natural width times height is above zero, so images that are
        // unloaded or broken count as no content.
        var jsString = """(function() {

            function notifyHaveContent() {
                window.location.replace("$CALLBACK/have_content");
            }

            function notifyNoContent() {
                window.location.replace("$CALLBACK/no_content");
            }

            function checkImage(img) {
                if (img.naturalWidth * img.naturalHeight > 0) {
                    return true;
                }
                return false;
            }

            function checkAllImgs() {
                for (var i=0; i<document.images.length; i++) {
                    var img = document.images[i];
                    return checkImage(img);
                }
                return false;
            }

            if (checkAllImgs()) {
                window.location.replace("$CALLBACK/have_content");
            } else {
                window.location.replace("$CALLBACK/no_content");
            }
        })()""".trimIndent()


        // The javascript: scheme makes loadUrl run the script inside the current page instead of
        // navigating away from it.
        jsString = "javascript:$jsString"
        webView.loadUrl(jsString)
    }

    /**
     * These are plain substring checks, so any URL containing the marker matches, not only the
     * callback URL.
     */
    fun isHaveContent(url: String): Boolean {
        return url.contains(HAVE_CONTENT)
    }

    fun isNoContent(url: String): Boolean {
        return url.contains(NO_CONTENT)
    }

    fun isURLContainsCallback(url: String): Boolean {
        return url.contains(CALLBACK)
    }

}
