/*
 * Runs the app's shop end to end on Robolectric, with StandInBillingService behind the billing
 * binder. Each test starts the app, waits for the billing connection, then buys, restores or
 * consumes, and checks what the player ends up with. A grant lands in two places, the shop's
 * ownedFlags and the tmpID01 file, and is only seen after GL frames are drawn, so the tests draw
 * frames between the billing answer and the ownership checks. Ad removal is read back from the Ads
 * file and from adController.
 */
package play_billing.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import java.util.function.BooleanSupplier;

import jp.obdeTia.GameContext;
import jp.obdeTia.StartedApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The launcher's shop (item ID01, store id "id01") on the Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * The id01 purchase JSON as the service hands it out. addPurchase reads productId and
     * purchaseToken from it, and paid() swaps the product id inside it.
     */
    static final String OWNED = "{\"productId\":\"id01\",\"packageName\":\"jp.obdeTia\",\"purchaseToken\":\"t1\"}";

    @Before
    public void store() {
        // The service keeps its purchases and product details in static fields, so each test
        // starts from an empty store holding only id01's details.
        StandInBillingService.reset();
        StandInBillingService.addSkuDetails("{\"productId\":\"id01\",\"price\":\"$0.99\",\"title\":\"Item one\"}");
    }

    /**
     * Polls up to 250 times, draining the main looper and sleeping 20 ms each round. Work on other
     * threads therefore gets about 5 seconds (250 × 20 ms) before the final assert fails.
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** The shop, once the billing service has answered. */
    static Purchase shop(StartedApp started) {
        // The shop is the app's primary listener, and billingConnected turns true once the service
        // connection has answered.
        Purchase shop = (Purchase) started.app.primaryListener;
        waitFor(() -> shop.billingConnected);
        return shop;
    }

    /** The buy button: PlayBillingActivity runs the buy from the intent the app started. */
    static void buy(StartedApp started, Purchase shop, String productId) {
        // purchaseProduct starts PlayBillingActivity, and creating that activity from the same
        // intent runs the buy. The service answers cancelled unless the item was added as owned.
        shop.purchaseProduct(productId);
        Intent intent = shadowOf(started.activity).getNextStartedActivity();
        Robolectric.buildActivity(PlayBillingActivity.class, intent).create().destroy();
    }

    /**
     * One GL frame, behind the package-name key check, on a surface.
     */
    static void frame(GameContext app) {
        // A null quadBuffer means no surface yet, so the first call passes the key check and sizes
        // the surface to 640×960. Later calls only draw.
        if (ReflectionHelpers.getField(app.textRenderer, "quadBuffer") == null) {
            StartedApp.beginBehindKeyCheck(app);
            app.renderer.onSurfaceChanged(null, 640, 960);
        }
        app.renderer.onDrawFrame(null);
    }

    /** The newest dialog's text. */
    static String dialog(GameContext app) {
        // The newest dialog is reached as head.prev, and an empty queue gives null.
        return app.utils.dialogQueue.head == null ? null : app.utils.dialogQueue.head.prev.message;
    }

    static boolean owned(GameContext app, Purchase shop) {
        // Ownership needs both the in-memory flag and a persisted tmpID01 of 1; either one alone
        // is not enough.
        return shop.ownedFlags[0] && app.utils.readNumberFromFile("tmpID01").intValue() == 1;
    }

    @Test
    public void aCancelledBuyLeavesTheAdsOnAndAnAddedPurchaseIsGrantedOnTheNextFrameAndRemovesThemForGood() {
        try (StartedApp started = StartedApp.start()) {
            Purchase shop = shop(started);
            assertEquals("$0.99", shop.purchaseDataMap.get("ID01").priceText);
            // The service cancels this buy, so after a frame nothing is granted, no file is
            // written, no dialog shows and nothing is pending.
            buy(started, shop, "id01");
            frame(started.app);
            assertFalse(shop.ownedFlags[0]);
            assertNull(started.app.utils.readNumberFromFile("tmpID01"));
            assertNull(started.app.utils.readNumberFromFile("Ads"));
            assertFalse(started.app.adController.adRemoved);
            assertNull(dialog(started.app));
            assertEquals(0, started.app.utils.getPendingCount());

            // Once id01 is owned, the buy answers already-owned. Acting on that dialog starts
            // pending work, and the grant shows only after frames drawn once that work is done.
            StandInBillingService.addPurchase(OWNED, "sig");
            buy(started, shop, "id01");
            assertTrue(dialog(started.app).contains("This item already owned."));
            started.app.utils.dialogQueue.head.onAction();
            waitFor(() -> started.app.utils.getPendingCount() == 0);
            assertFalse(shop.ownedFlags[0]);
            frame(started.app);
            frame(started.app);
            assertTrue(owned(started.app, shop));
            assertTrue(started.app.adController.adRemoved);
            assertEquals(1, started.app.utils.readNumberFromFile("Ads").intValue());

            // Resetting the service empties the store, so after the restart ownership and ad
            // removal can come only from what the app saved. The old service connection must have
            // been unbound.
            StandInBillingService.reset();
            StartedApp again = started.restart();
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(shop.serviceConnection));
            assertTrue(((Purchase) again.app.primaryListener).ownedFlags[0]);
            assertTrue(again.app.adController.adRemoved);
        }
    }

    @Test
    public void restoreGrantsAnOwnedItemAndAConsumedOneNoMore() {
        StandInBillingService.addPurchase(OWNED, "sig");
        try (StartedApp started = StartedApp.start()) {
            Purchase shop = shop(started);
            shop.restore();
            waitFor(() -> "Restore is complete.".equals(dialog(started.app)));
            frame(started.app);
            assertTrue(owned(started.app, shop));
            assertEquals(1, started.app.utils.readNumberFromFile("Ads").intValue());

            // consumeAll removes the purchase from the service. The check can use a fresh service
            // instance because the store is static.
            shop.consumeAll();
            waitFor(() -> new StandInBillingService().getPurchases(3, "jp.obdeTia", "inapp", null)
                    .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
            started.app.utils.writeIntToFile("Ads", 0); // a second grant would write 1 again
            // A restore after consumption must not grant again, so Ads stays at the 0 written just
            // before.
            shop.restore();
            waitFor(() -> started.app.utils.getPendingCount() == 0);
            frame(started.app);
            assertEquals(0, started.app.utils.readNumberFromFile("Ads").intValue());
        }
    }

    /** A buy (which the stand-in cancels) and then Play's answer to a paid one, delivered by the test itself. */
    static void paid(StartedApp started, Purchase shop, String productId) {
        // The service's getBuyIntent answers only cancelled or already-owned, so the test itself
        // feeds PlayBillingActivity the result of a paid buy. That result is request code 1001,
        // RESULT_OK, response code 0 and the purchase JSON rewritten for productId.
        shop.purchaseProduct(productId);
        PlayBillingActivity billing = Robolectric.buildActivity(PlayBillingActivity.class,
                shadowOf(started.activity).getNextStartedActivity()).create().get();
        billing.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", OWNED.replace("id01", productId)).putExtra("INAPP_DATA_SIGNATURE", "sig"));
    }

    @Test
    public void paidBuyIsCheckedGrantedAndThankedButAnUnknownProductIsAnError() {
        try (StartedApp started = StartedApp.start()) {
            Purchase shop = shop(started);
            paid(started, shop, "id01");
            assertEquals("Item one\n Purchase has been completed", dialog(started.app));
            assertFalse(shop.ownedFlags[0]);
            frame(started.app);
            assertTrue(owned(started.app, shop));

            // id09 has no product details, so the paid answer ends in error -102. After settle, a
            // purchaseLogSet.php request reports the item as not available.
            paid(started, shop, "id09");
            assertTrue(dialog(started.app).contains("errorCode:-102"));
            frame(started.app);
            started.settle();
            assertTrue(started.server.requests().stream().anyMatch(r -> r.path.equals("purchaseLogSet.php")
                    && r.params.get("error").equals("CLEINT not Available item id09")));
        }
    }

    @Test
    public void failedBindIsAnError() {
        // With the billing bind action unbindable the shop never connects, so a buy ends in error
        // -1 and grants nothing.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        try (StartedApp started = StartedApp.start()) {
            Purchase shop = (Purchase) started.app.primaryListener;
            buy(started, shop, "id01");
            assertTrue(dialog(started.app).contains("error code:-1"));
            frame(started.app);
            assertFalse(shop.ownedFlags[0]);
            assertFalse(started.app.adController.adRemoved);
        }
    }
}
