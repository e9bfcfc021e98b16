// Stand-in for the Play Store's in-app billing service (the binder behind IInAppBillingService). It answers
// unpaid: buying is always cancelled by the user (or "already owned" for an owned item) and nothing is owned.
// Only a test's own call adds a purchase (addPurchase) or a product's details (addSkuDetails); owned
// purchases, consuming and product details then answer from what was added. No key or signature is made.
// A test hands an instance to bindService, e.g. with Robolectric's
// ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
package com.android.vending.billing;

import android.os.Bundle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final class OwnedPurchase {
        final String productId;
        final String token;
        final String data;
        final String signature;

        OwnedPurchase(String productId, String token, String data, String signature) {
            this.productId = productId;
            this.token = token;
            this.data = data;
            this.signature = signature;
        }
    }

    private static final ArrayList<OwnedPurchase> owned = new ArrayList<OwnedPurchase>();
    private static final Map<String, String> skuDetails = new LinkedHashMap<String, String>();

    /**
     * Test only: makes an item owned. purchaseData is the purchase JSON the service hands out (its
     * productId and token or purchaseToken identify it); signature is handed out beside it unchanged.
     */
    public static synchronized void addPurchase(String purchaseData, String signature) {
        JSONObject json = parse(purchaseData);
        owned.add(new OwnedPurchase(json.optString("productId"), json.optString("token", json.optString("purchaseToken")),
                purchaseData, signature));
    }

    /** Test only: the details JSON answered for its productId by getSkuDetails. */
    public static synchronized void addSkuDetails(String detailsJson) {
        skuDetails.put(parse(detailsJson).optString("productId"), detailsJson);
    }

    /** Test only: forgets every added purchase and product. */
    public static synchronized void reset() {
        owned.clear();
        skuDetails.clear();
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static OwnedPurchase findOwned(String productId) {
        for (OwnedPurchase purchase : owned)
            if (purchase.productId.equals(productId))
                return purchase;
        return null;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // OK for any API version and type, unlike Play.
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        synchronized (StandInBillingService.class) {
            for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                if (skuDetails.containsKey(productId))
                    details.add(skuDetails.get(productId));
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle response = new Bundle();
        synchronized (StandInBillingService.class) {
            // Never returns a BUY_INTENT, unlike Play, which answers RESULT_OK with one for an
            // item not owned.
            response.putInt("RESPONSE_CODE", findOwned(sku) != null ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
        }
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (StandInBillingService.class) {
            // Every owned purchase in one page, whatever the type or continuation token; no
            // INAPP_CONTINUATION_TOKEN is set.
            for (OwnedPurchase purchase : owned) {
                items.add(purchase.productId);
                data.add(purchase.data);
                signatures.add(purchase.signature);
            }
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (StandInBillingService.class) {
            for (OwnedPurchase purchase : owned)
                if (purchase.token.equals(purchaseToken)) {
                    owned.remove(purchase);
                    return RESULT_OK;
                }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
