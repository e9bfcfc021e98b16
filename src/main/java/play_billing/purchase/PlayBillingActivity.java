/*
 * Runs one purchase flow inside an activity. The caller puts a Purchase and a request id in static
 * fields, and onCreate moves them into instance fields, clears the statics and starts the
 * purchase. Results from activities launched during the flow go to the purchase first. onDestroy
 * then reports the flow finished using the same request id. The other lifecycle callbacks only
 * log.
 */
package play_billing.purchase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class PlayBillingActivity extends Activity {

    // Handed over by the caller before the activity starts; taken over and cleared in onCreate.
    public static Purchase pendingPurchase;
    /**
     * Reset to -1 once onCreate has taken it over.
     */
    public static int pendingRequestId;

    private Purchase purchase;
    private int requestId;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("BIL onActivityResult " + purchase);
        if (purchase != null) {
            // A false return means the purchase did not claim this result, so it falls through to
            // the default activity handling.
            if (!purchase.handleActivityResult(requestCode, resultCode, data, this, requestId)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        System.out.println("BIL onConfigurationChanged " + newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("BILL onCreate");
        super.onCreate(savedInstanceState);
        purchase = pendingPurchase;
        // The statics are cleared right after copying, so the next caller can hand over a new
        // flow.
        pendingPurchase = null;
        requestId = pendingRequestId;
        pendingRequestId = -1;

        purchase.beginPurchase(this, requestId);

    }

    @Override
    protected void onDestroy() {
        System.out.println("BIL onDestroy ");
        if (purchase != null) {
            // Called on every destroy once a purchase was taken over, whether or not a result
            // arrived.
            purchase.onPurchaseFinished(requestId);
        }
        super.onDestroy();
    }



    @Override
    protected void onPause() {
        System.out.println("BIL onPause ");

        super.onPause();
    }

    @Override
    protected void onResume() {
        System.out.println("BIL onResume ");

        super.onResume();
    }

    @Override
    protected void onStart() {
        System.out.println("BIL onStart ");

        super.onStart();
    }

    @Override
    protected void onStop() {
        System.out.println("BIL onStop ");

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        System.out.println("BIL onWindowFocusChanged " + hasFocus);

        super.onWindowFocusChanged(hasFocus);
    }


}
