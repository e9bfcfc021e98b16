/*
 * Connects to the Play in-app billing service, loads product details and owned purchases, runs
 * purchase flows through PlayBillingActivity, and checks each completed purchase with a game
 * server before granting it. initStore binds the service, and the connection callback queries
 * prices and purchases on a background thread before it sets billingConnected. launchPurchase
 * passes this instance and an item number to PlayBillingActivity through static fields, and
 * beginPurchase and handleActivityResult carry the result into checkPurchase and then
 * onPurchaseCheckResult. Grants run on the render thread through frame listeners and are stored in
 * "tmp"-prefixed files and ownedFlags. Store IDs use a lowercase "id" prefix, while productIds and
 * purchaseDataMap keys use "ID", and the code converts between them with replace.
 */
package play_billing.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.obdeTia.Analytics;
import jp.obdeTia.AppUtilities;
import jp.obdeTia.DebugLog;
import jp.obdeTia.GameContext;
import jp.obdeTia.GameRenderer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the context's primaryListener by initStore, so the lifecycle callbacks at the end
 * of the class reach this object, and onDestroy unbinds the billing service.
 */
public class Purchase implements jp.obdeTia.GameContext.FrameCallback
{
  /**
   * Keyed by the uppercase "ID" form of a product ID. queryItemDetails copies the store price text
   * into priceText, and loadItemPrices copies defaultPrice into price.
   */
  public HashMap<String, Purchase._PurchaseData> purchaseDataMap = new HashMap();
  /**
   * itemCount, productIds and itemValues are parallel arrays that the caller fills before
   * loadItemPrices. Each productIds entry must be a key in purchaseDataMap, because loadItemPrices
   * reads the map without a null check.
   */
  public int itemCount;
  public int selectedItem;
  public String[] productIds;
  public int[] itemValues;
  /**
   * Allocated by loadItemPrices with one slot per productIds entry. Grants set the slot at the
   * matching index, and a "tmp" file found at load time also sets it.
   */
  public boolean[] ownedFlags;
  public boolean[] enabledFlags;
  public boolean[] activeFlags;
  public boolean[] checkedFlags;
  public boolean[] pendingFlags;
  public boolean[] consumedFlags;
  /**
   * Assigned in onServiceConnected and set to null when the service disconnects. Every billing
   * query and consumption goes through it.
   */
  private IInAppBillingService billingService;
  /**
   * Set only after isBillingSupported, queryItemDetails and queryPurchases have all returned 0.
   * Any earlier failure leaves it false.
   */
  public boolean billingConnected;
  /**
   * Built by initStore in the order of the given ID list. findItem searches it linearly, so it
   * must exist before any lookup.
   */
  private Purchase.ItemData[] items;
  public boolean restoring = false;
  public boolean waitingResult = false;
  /**
   * showThanks controls the success dialog. showErrors chooses which of the two failure texts
   * onPurchaseCheckResult shows.
   */
  private boolean showThanks = true;
  private boolean showErrors = true;
  /**
   * Set by beginPurchase. handleActivityResult, a failed buy intent and onPurchaseFinished clear
   * it, and onPurchaseFinished acts only while it is still set, so a finished flow is not handled
   * twice.
   */
  private boolean purchaseInProgress = false;
  /**
   * -1 means no loading token is held.
   */
  private int tokenId = -1;
  ServiceConnection serviceConnection = new ServiceConnection()
    {
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
        DebugLog.logTagged("billing", new Object[] { "onServiceConnected ?" });
        Purchase.this.billingService = IInAppBillingService.Stub.asInterface(binder);
        // The three queries run on a new thread because the AIDL service calls are synchronous
        // binder calls.
        new Thread(new Runnable()
        {
          public void run()
          {
            try
            {
              // Uses billing API version 3 and the "inapp" type. Any nonzero response returns
              // early and leaves billingConnected false.
              int supported = Purchase.this.billingService.isBillingSupported(3, Purchase.this.context.activity.getPackageName(), "inapp");
              if (supported != 0) {
                return;
              }
              if (Purchase.this.queryItemDetails() != 0) {
                return;
              }
              int result = Purchase.this.queryPurchases();
              if (result != 0) {
                return;
              }
            }
            catch (RemoteException e)
            {
              e.printStackTrace();
              return;
            }
            catch (JSONException e)
            {
              e.printStackTrace();
              return;
            }
            Purchase.this.billingConnected = true;
            DebugLog.logTagged("billing", new Object[] { "onServiceConnected OK" });
          }
        }).start();
      }
      
      public void onServiceDisconnected(ComponentName name)
      {
        Purchase.this.billingService = null;
        Purchase.this.billingConnected = false;
      }
    };
  /**
   * Filled by parsePurchaseData and cleared at the start of each queryPurchases. consumeItem
   * removes entries from its worker thread once consumption succeeds.
   */
  private ArrayList<Purchase.PurchaseData> purchases = new ArrayList();
  private GameContext context;
  
  public Purchase() {}
  
  public Purchase(GameContext gameContext)
  {
    this.context = gameContext;
  }
  
  /**
   * Starts a loading indicator only when no token is recorded or the global pending count is zero.
   * Repeated calls during one loading phase therefore reuse the same token.
   */
  private void acquireToken()
  {
    if ((this.tokenId == -1) || (!hasToken())) {
      this.tokenId = this.context.utils.beginLoading();
    }
  }
  
  /**
   * Removes the recorded token from the pending set and marks none as held.
   */
  private void releaseToken()
  {
    this.context.utils.removePendingToken(this.tokenId);
    this.tokenId = -1;
  }
  
  /**
   * Checks the pending count shared by all loading tokens, including the per-item consumeToken
   * values, and not only tokenId.
   */
  private boolean hasToken()
  {
    return this.context.utils.getPendingCount() > 0;
  }
  
  /**
   * Returns the configured item whose productId matches exactly, or null if none does. A lowercase
   * "id" ID is required, since that is the form items are built with.
   */
  private ItemData findItem(String productId)
  {
    Purchase.ItemData[] itemArray = this.items;
    int count = itemArray.length;
    int index = 0;
    while (index < count)
    {
      Purchase.ItemData item = itemArray[index];
      if (productId.equals(item.productId)) {
        return item;
      }
      index++;
    }
    return null;
  }
  
  /**
   * Strips "id" and passes the remaining text, such as "05" for "id05", to Analytics.parseItemNo.
   */
  private int getItemNo(String productId)
  {
    return Analytics.parseItemNo(productId.replace("id", ""));
  }
  
  /**
   * Calls consumeItem for every configured item. Each call consumes at most one matching owned
   * purchase and does nothing when none is in purchases.
   */
  public void consumeAll()
  {
    for (int i = 0; i < this.items.length; i++) {
      consumeItem(getItemNo(this.items[i].productId));
    }
  }
  
  /**
   * Replaces the context, registers this object as its primaryListener, and builds items from the
   * lowercase IDs. The bind is then posted to the UI thread, and the actual setup continues
   * asynchronously in serviceConnection.
   */
  public void initStore(GameContext gameContext, String[] productIdList, boolean showThanks, boolean showErrors)
  {
    DebugLog.logTagged("billing", new Object[] { "start" });
    this.context = gameContext;
    this.context.primaryListener = this;
    this.showThanks = showThanks;
    this.showErrors = showErrors;
    this.items = new Purchase.ItemData[productIdList.length];
    for (int i = 0; i < this.items.length; i++)
    {
      this.items[i] = new Purchase.ItemData();
      this.items[i].productId = productIdList[i];
      DebugLog.logTagged("billing", new Object[] { "init store アイテムリストセット productId:" + this.items[i].productId });
    }
    this.context.activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // The explicit package is set so the intent resolves only to the Play Store's billing
        // service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        Purchase.this.context.activity.bindService(intent, Purchase.this.serviceConnection, Context.BIND_AUTO_CREATE);
      }
    });
  }
  
  /**
   * Requests details for every configured ID in one call. It returns -1 when the service reports a
   * nonzero code and 0 otherwise. Entries whose productId matches no configured item are ignored.
   */
  private int queryItemDetails()
    throws RemoteException, JSONException
  {
    // Shows a warning dialog but still sends the full list.
    if (this.items.length > 20) {
      this.context.utils.createInfoDialog("Purchaseを修正すべき", "最大一度に２０アイテムしか入手できない");
    }
    ArrayList idList = new ArrayList();
    for (int i = 0; i < this.items.length; i++) {
      idList.add(this.items[i].productId);
    }
    Bundle query = new Bundle();
    query.putStringArrayList("ITEM_ID_LIST", idList);
    Bundle response = this.billingService.getSkuDetails(3, this.context.activity.getPackageName(), "inapp", query);
    if (response.getInt("RESPONSE_CODE") != 0) {
      return -1;
    }
    ArrayList detailsList = response.getStringArrayList("DETAILS_LIST");
    DebugLog.logTagged("billing", new Object[] { "getAllItem " + detailsList });
    Iterator iterator = detailsList.iterator();
    while (iterator.hasNext())
    {
      String json = (String)iterator.next();
      JSONObject object = new JSONObject(json);
      Purchase.ItemData item = findItem(object.optString("productId"));
      if (item != null)
      {
        item.rawJson = json;
        item.price = object.optString("price");
        item.priceMicros = object.optLong("price_amount_micros");
        item.currencyCode = object.optString("price_currency_code");
        item.title = object.optString("title");
        item.description = object.optString("description");
        // Mirrors the price text into purchaseDataMap under the uppercase key; for example, "id03"
        // is stored under "ID03".
        if (this.purchaseDataMap.containsKey(item.productId.replace("id", "ID"))) {
          this.purchaseDataMap.get(item.productId.replace("id", "ID")).priceText = item.price;
        }
        DebugLog.logTagged("billing", new Object[] { "productId:" + item.productId, " description:" + item.description, "price:" + item.price });
      }
    }
    return 0;
  }
  
  /**
   * Pages through owned purchases using the continuation token. It returns the service's code on a
   * nonzero response, -1 when any of the three lists is missing, and 0 after the last page. Data
   * and signature entries are paired by index.
   */
  private int queryPurchases()
    throws RemoteException, JSONException
  {
    String continuationToken = null;
    // Clearing first makes purchases reflect only this query, so stale entries are not verified or
    // consumed again.
    this.purchases.clear();
    for (;;)
    {
      Bundle response = this.billingService.getPurchases(3, this.context.activity.getPackageName(), "inapp", continuationToken);
      if (response.getInt("RESPONSE_CODE") != 0) {
        return response.getInt("RESPONSE_CODE");
      }
      if ((!response.containsKey("INAPP_PURCHASE_ITEM_LIST")) || (!response.containsKey("INAPP_PURCHASE_DATA_LIST")) || (!response.containsKey("INAPP_DATA_SIGNATURE_LIST"))) {
        return -1;
      }
      ArrayList dataList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
      ArrayList signatureList = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
      for (int i = 0; i < dataList.size(); i++) {
        parsePurchaseData((String)dataList.get(i), (String)signatureList.get(i));
      }
      continuationToken = response.getString("INAPP_CONTINUATION_TOKEN");
      if ((continuationToken == null) || (continuationToken.length() <= 0)) {
        return 0;
      }
    }
  }
  
  /**
   * Precondition: itemCount, productIds, itemValues and purchaseDataMap are filled. It marks items
   * as owned when their "tmp" file holds a value, resets each price to defaultPrice, and then
   * starts the store with lowercase IDs; for example, "ID07" becomes "id07".
   */
  public void loadItemPrices()
  {
    this.ownedFlags = new boolean[this.itemCount];
    for (int i = 0; i < this.itemCount; i++)
    {
      DebugLog.logTagged("billing", new Object[] { "productName[i]", Integer.valueOf(i), this.productIds[i], "  priceHardCording:" + this.purchaseDataMap.get(this.productIds[i]).defaultPrice });
      if (this.context.utils.readNumberFromFile("tmp" + this.productIds[i]) != null) {
        this.ownedFlags[i] = true;
      }
      this.purchaseDataMap.get(this.productIds[i]).price = this.purchaseDataMap.get(this.productIds[i]).defaultPrice;
    }
    String[] storeIds = new String[this.itemCount];
    for (int j = 0; j < this.itemCount; j++) {
      storeIds[j] = this.productIds[j].replace("ID", "id");
    }
    // Always enables both the thanks dialog and the detailed error dialog.
    initStore(this.context, storeIds, true, true);
  }
  
  /**
   * -1 means "all items". It is also the only value that shows the completion or error dialog in
   * restorePurchases.
   */
  public void restore()
  {
    restorePurchases(-1);
  }
  
  /**
   * Finds the first owned purchase of the item and consumes it on a worker thread. The entry is
   * dropped from purchases only when the service returns 0. The method returns after starting one
   * thread, so each call consumes at most one purchase.
   */
  private void consumeItem(final int itemNo)
  {
    DebugLog.logTagged("billing", new Object[] { "consume" });
    Iterator iterator = this.purchases.iterator();
    while (iterator.hasNext())
    {
      final Purchase.PurchaseData purchaseData = (Purchase.PurchaseData)iterator.next();
      if (makeProductId(itemNo).equals(purchaseData.productId))
      {
        new Thread(new Runnable()
        {
          public void run()
          {
            try
            {
              int result = Purchase.this.billingService.consumePurchase(3, Purchase.this.context.activity.getPackageName(), purchaseData.purchaseToken);
              DebugLog.logTagged("billing", new Object[] { "consume result", Integer.valueOf(result) });
              if (result == 0) {
                Purchase.this.purchases.remove(purchaseData);
              }
            }
            catch (RemoteException e)
            {
              e.printStackTrace();
            }
          }
        }).start();
        return;
      }
    }
  }
  
  /**
   * Removes the item's own loading token from the pending set and resets it to -1. The product
   * must belong to a configured item, because findItem's result is used without a null check.
   */
  private void clearItemToken(Purchase.PurchaseData purchaseData)
  {
    this.context.utils.removePendingToken(findItem(purchaseData.productId).consumeToken);
    findItem(purchaseData.productId).consumeToken = -1;
  }
  
  private ItemData getItemByNo(int itemNo)
  {
    return findItem(makeProductId(itemNo));
  }
  
  /**
   * Zero-pads item numbers below 10; for example, 5 becomes "id05" and 12 becomes "id12".
   */
  private String makeProductId(int itemNo)
  {
    String productId = "id" + itemNo;
    if (itemNo < 10) {
      productId = "id0" + itemNo;
    }
    return productId;
  }
  
  /**
   * Requeries owned purchases and re-grants them. onlyItemNo -1 processes every item and shows the
   * final dialogs; any other value processes only that item and stays silent. Consumables are sent
   * through server verification again, while other items are granted directly on the next frame.
   */
  public void restorePurchases(final int onlyItemNo)
  {
    DebugLog.logTagged("billing", new Object[] { "reStore onlyItemNo:", Integer.valueOf(onlyItemNo) });
    acquireToken();
    new Thread(new Runnable()
    {
      public void run()
      {
        int result = 0;
        try
        {
          result = Purchase.this.queryPurchases();
          DebugLog.logTagged("billing", new Object[] { "getAllPurchaseItem result:" + result, Integer.valueOf(Purchase.this.purchases.size()) });
          if (result == 0)
          {
            Iterator iterator = Purchase.this.purchases.iterator();
            while (iterator.hasNext())
            {
              final Purchase.PurchaseData purchaseData = (Purchase.PurchaseData)iterator.next();
              final Purchase.ItemData item = Purchase.this.findItem(purchaseData.productId);
              if (item != null)
              {
                DebugLog.logTagged("billing", new Object[] { "BILLING_RESPONSE_RESULT_OK productId:" + purchaseData.productId, "itemNo:" + Purchase.this.getItemNo(purchaseData.productId), " onlyItemNo:" + onlyItemNo, " isConsumable:" + item.consumable });
                if ((onlyItemNo < 0) || (Purchase.this.getItemNo(purchaseData.productId) == onlyItemNo)) {
                  if (item.consumable)
                  {
                    // Any earlier token for this item is cleared before a new one is taken. The
                    // new token keeps hasToken true until the check for this purchase finishes.
                    Purchase.this.clearItemToken(purchaseData);
                    item.consumeToken = Purchase.this.context.utils.beginLoading();
                    Purchase.this.checkPurchase(purchaseData, true);
                  }
                  else
                  {
                    // The grant is deferred to the render thread so game state changes happen
                    // there rather than on this worker thread.
                    Purchase.this.context.renderer.addListener(new GameRenderer.FrameListener()
                    {
                      @Override
                      public void onFrame()
                      {
                        // A restore records the item with flag 1, while a fresh purchase in
                        // onPurchaseCheckResult uses 0.
                        Purchase.this.context.game.recordItem(Purchase.this.getItemNo(item.productId), 1);
                        DebugLog.logTagged("billing", new Object[] { "reStore purchaseEnd productId:" + item.productId, Integer.valueOf(Purchase.this.getItemNo(item.productId)), Integer.valueOf(Purchase.this.ownedFlags == null ? -1 : Purchase.this.ownedFlags.length) });
                        if (Purchase.this.purchaseDataMap.containsKey(item.productId.replace("id", "ID"))) {
                          int index = 0;
                          // Finds the productIds index of the uppercase form of the item's ID.
                          // That index selects the value written to the file and the ownedFlags
                          // slot to set.
                          for (; (index < Purchase.this.productIds.length) && (!Purchase.this.productIds[index].equals(item.productId.replace("id", "ID"))); index++) {}
                          Purchase.this.context.utils.writeIntToFile("tmp" + Purchase.this.productIds[index], Purchase.this.itemValues[index]);
                          Purchase.this.ownedFlags[index] = true;
                          Purchase.this.context.game.recordRestore(null, -1);
                        }
                      }
                    });
                  }
                }
              }
            }
            // Releases the shared token. The completion dialog then appears only when no per-item
            // verification tokens are still pending and the restore covered all items.
            Purchase.this.releaseToken();
            if ((!Purchase.this.hasToken()) && (onlyItemNo == -1))
            {
              if (GameContext.isJapanese) {
                Purchase.this.context.utils.createInfoDialog(null, "リストアが完了しました");
              } else {
                Purchase.this.context.utils.createInfoDialog(null, "Restore is complete.");
              }
            }
          }
        }
        catch (RemoteException e)
        {
          e.printStackTrace();
          // Maps a failed binder call to -2 and a bad JSON page to -3. Both are reported only for
          // a full restore.
          result = -2;
        }
        catch (JSONException e)
        {
          e.printStackTrace();
          result = -3;
        }
        if ((result != 0) && (onlyItemNo == -1)) {
          Purchase.this.handleBillingError("RESTORE", result, -1);
        }
      }
    }).start();
  }
  
  /**
   * Converts an ID such as "id05" to its item number and starts the purchase flow.
   */
  public void purchaseProduct(String productId)
  {
    launchPurchase(getItemNo(productId));
  }
  
  /**
   * If an owned consumable of this item is still unconsumed, the method does not buy again. It
   * shows a dialog whose OK button re-verifies that purchase in restore mode. Otherwise it takes
   * the loading token and opens PlayBillingActivity.
   */
  public void launchPurchase(int itemNo)
  {
    for (final Purchase.PurchaseData purchaseData : this.purchases)
    {
      final Purchase.ItemData item = findItem(purchaseData.productId);
      if ((item != null) && (getItemNo(purchaseData.productId) == itemNo) && (item.consumable))
      {
        clearItemToken(purchaseData);
        DebugLog.logTagged("billing", new Object[] { "未確定の購入があったので", purchaseData.productId });
        AppUtilities utils = this.context.utils;
        boolean japanese = GameContext.isJapanese;
        String title = getItemTitle(itemNo);
        String message = "There is ITEM that do not have gift.\nRestore for FREE.";
        if (japanese) {
          message = "未確定の購入があったので\nリストアの処理をします（無料）";
        }
        Analytics.trackTap("OK");
        utils.enqueueDialog(new AppUtilities.MessageDialogItem(title, message, "OK", null, null)
        {
          @Override
          public void onAction()
          {
            item.consumeToken = Purchase.this.context.utils.beginLoading();
            Purchase.this.checkPurchase(purchaseData, true);
          }
        });
        
        return;
      }
    }
    acquireToken();
    Intent intent = new Intent(this.context.activity, PlayBillingActivity.class);
    // The activity is handed this instance and the item number through static fields.
    // handleActivityResult clears pendingPurchase again.
    PlayBillingActivity.pendingPurchase = this;
    PlayBillingActivity.pendingRequestId = itemNo;
    this.context.activity.startActivity(intent);
  }
  
  /**
   * Runs only while a purchase is in progress. A non-negative item number triggers a silent
   * restore of that item, which takes over the token; a negative one releases the token directly.
   */
  protected void onPurchaseFinished(int itemNo)
  {
    if (this.purchaseInProgress)
    {
      this.purchaseInProgress = false;
      if (itemNo >= 0) {
        restorePurchases(itemNo);
      } else {
        releaseToken();
      }
    }
  }
  
  /**
   * Requests a buy intent for the item, passing context.pendingShareId as the developer payload.
   * It then launches the buy intent with request code 1001, which handleActivityResult matches.
   * Any exception is treated as response -1.
   */
  protected void beginPurchase(PlayBillingActivity activity, int itemNo)
  {
    DebugLog.logTagged("billing", new Object[] { "onStartPurchase" });
    this.purchaseInProgress = true;
    int responseCode = -1;
    try
    {
      Bundle buyIntentBundle = this.billingService.getBuyIntent(3, this.context.activity.getPackageName(), makeProductId(itemNo), "inapp", this.context.pendingShareId);
      responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
      if (responseCode == 0) {
        activity.startIntentSenderForResult(((PendingIntent)buyIntentBundle.getParcelable("BUY_INTENT")).getIntentSender(), 1001, new Intent(), 0, 0, 0);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      responseCode = -1;
    }
    // On failure it shows the error, closes the helper activity and ends the in-progress state,
    // because no result will come back.
    if (responseCode != 0)
    {
      handleBillingError(getItemTitle(itemNo), responseCode, itemNo);
      activity.finish();
      this.purchaseInProgress = false;
    }
  }
  
  /**
   * Returns false for request codes other than 1001 so the caller can handle them. For a purchase
   * result it finishes the activity, clears the static handoff, and either reports an error or
   * verifies the new purchase with restoring set to false.
   */
  protected boolean handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, int itemNo)
  {
    DebugLog.logTagged("billing", new Object[] { "BILLING onActivityResult " + requestCode + " " + resultCode });
    if (requestCode != 1001) {
      return false;
    }
    this.purchaseInProgress = false;
    activity.finish();
    PlayBillingActivity.pendingPurchase = null;
    // -1 is Activity.RESULT_OK. Any other result is reported as code 1, which handleBillingError
    // treats as a silent cancel that only releases the token.
    if (resultCode != -1)
    {
      handleBillingError(getItemTitle(itemNo), 1, itemNo);
      return true;
    }
    if (data.getIntExtra("RESPONSE_CODE", -1) != 0)
    {
      handleBillingError(getItemTitle(itemNo), data.getIntExtra("RESPONSE_CODE", -1), itemNo);
      return true;
    }
    PurchaseData purchaseData = parsePurchaseData(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
    checkPurchase(purchaseData, false);
    return true;
  }
  
  /**
   * Builds a PurchaseData from the JSON, taking the token from "token" and falling back to
   * "purchaseToken". The record is appended to purchases, so later consumption can find it. The
   * method returns null if the JSON cannot be parsed.
   */
  private PurchaseData parsePurchaseData(String json, String signature)
  {
    try
    {
      PurchaseData purchaseData = new PurchaseData();
      JSONObject object = new JSONObject(json);
      purchaseData.productId = object.optString("productId");
      purchaseData.packageName = object.optString("packageName");
      purchaseData.purchaseTime = object.optLong("purchaseTime");
      purchaseData.purchaseToken = object.optString("token", object.optString("purchaseToken"));
      object.optString("developerPayload");
      purchaseData.purchaseState = object.optInt("purchaseState");
      this.purchases.add(purchaseData);
      DebugLog.logTagged("billing", new Object[] { "addPurchaseData", purchaseData.productId, purchaseData.packageName, Long.valueOf(purchaseData.purchaseTime), Integer.valueOf(purchaseData.purchaseState) });
      return purchaseData;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      return null;
    }
  }
  
  /**
   * Code 1 shows nothing. Code 7, the billing response for an item that is already owned, offers a
   * free restore of that item. Every other code shows a generic dialog with the code. All three
   * cases release the token.
   */
  private void handleBillingError(String title, int result, final int itemNo)
  {
    String text;
    boolean japanese;
    switch (result)
    {
    case 1: 
      break;
    case 7: 
      DebugLog.logTagged("billing", new Object[] { "billingServiceError itemNo:" + itemNo, " result:" + result });
      text = title;
      if (text != null) {
        // Moves a parenthesised part of the title onto its own line; for example, "Gem (10)"
        // becomes "Gem \n(10)".
        text = text.replace("(", "\n(") + "\n\n";
      }
      japanese = GameContext.isJapanese;
      String message = (text == null ? "" : text) + (japanese ? "こちらの商品はすでに購入済みです\n購入の処理をします（無料）" : "This item already owned.\nRestore for FREE.");
      Analytics.trackTap("OK");
      this.context.utils.enqueueDialog(new AppUtilities.MessageDialogItem(null, message, "OK", null, null)
      {
        @Override
        public void onAction()
        {
          Purchase.this.restorePurchases(itemNo);
        }
      });
      break;
    default: 
      if (GameContext.isJapanese) {
        this.context.utils.createInfoDialog(title, "申し訳ございません\n不明なエラーが発生しました\n\nエラーコード:" + result);
      } else {
        this.context.utils.createInfoDialog(title, "sorry...\nAn error has occurred.\n\nerror code:" + result);
      }
    }
    releaseToken();
  }
  
  /**
   * Returns null for an unknown item number. The title itself stays null until queryItemDetails
   * has filled it.
   */
  public String getItemTitle(int itemNo)
  {
    return getItemByNo(itemNo) != null ? getItemByNo(itemNo).title : null;
  }
  
  /**
   * Runs local checks first and reports: -103 for a null purchase, -102 for an unknown item,
   * immediate success when decodedTail is empty, and -2 when the package name differs. Otherwise
   * it posts the purchase and a random nonce to the server, and the reply decides the result.
   */
  private void checkPurchase(final Purchase.PurchaseData purchaseData, final boolean restoring)
  {
    DebugLog.logTagged("billing", new Object[] { "purchaseCheck", Boolean.valueOf(restoring) });
    if (purchaseData == null)
    {
      onPurchaseCheckResult(purchaseData, -103, "CLEINT not Available P");
      return;
    }
    if (findItem(purchaseData.productId) == null)
    {
      onPurchaseCheckResult(purchaseData, -102, "CLEINT not Available item " + purchaseData.productId);
      return;
    }
    // With an empty decodedTail the server check is skipped, and the purchase counts as successful
    // at once.
    if (this.context.config.decodedTail.equals(""))
    {
      onPurchaseCheckResult(purchaseData, 0, null);
      return;
    }
    if (!this.context.packageName.equals(purchaseData.packageName))
    {
      onPurchaseCheckResult(purchaseData, -2, "CLEINT packageName validate");
      return;
    }
    // The nonce is a random number below 10,000,000. It becomes part of the string whose signature
    // the server reply must match.
    final String nonce = "" + this.context.utils.randomBelow(10000000);
    Analytics.HttpRequest request = new Analytics.HttpRequest("purchaseLogSet.php")
    {
      @Override
      public void onFailure()
      {
        // In restore mode the per-item token taken by restorePurchases or launchPurchase is
        // released, on both failure and success.
        if (restoring) {
          Purchase.this.clearItemToken(purchaseData);
        }
        Purchase.this.onPurchaseCheckResult(purchaseData, -5, "CLEINT server down");
        Purchase.this.context.game.trackEvent("purchaseServerFail", purchaseData.productId, Purchase.this.context.pendingShareId);
      }
      
      @Override
      public void onSuccess()
      {
        DebugLog.logTagged("billing", new Object[] { "SUCCESS", this.response.body });
        try
        {
          if (restoring) {
            Purchase.this.clearItemToken(purchaseData);
          }
          int resultCode = this.response.getInt("~", 1);
          String signature = this.response.getString("~", 0);
          // The server signs the purchase fields, the nonce and the result code with the shared secret
          String expected = Purchase.this.context.utils.hmacSha256Of(Purchase.this.context.pendingShareId + purchaseData.packageName + purchaseData.productId + purchaseData.getDecodedToken() + nonce + resultCode, Purchase.this.context.config.decodedTail);
          // A null signature result gives -101. A reply signature of "0" is accepted only with
          // server code -1, which is passed through. A mismatch gives -101, and a match passes the
          // server's code on unchanged.
          if (expected == null) {
            Purchase.this.onPurchaseCheckResult(purchaseData, -101, "CLEINT Exception2");
          } else if (signature.equals("0")) {
            if (resultCode == -1) {
              Purchase.this.onPurchaseCheckResult(purchaseData, -1, null);
            } else {
              Purchase.this.onPurchaseCheckResult(purchaseData, -101, "CLIENT equals 0  errorCode:" + resultCode);
            }
          } else if (!expected.equals(signature)) {
            Purchase.this.onPurchaseCheckResult(purchaseData, -101, "CLEINT validate2");
          } else {
            Purchase.this.onPurchaseCheckResult(purchaseData, resultCode, null);
          }
        }
        catch (Exception e)
        {
          // Any exception while reading or checking the reply becomes -100.
          Purchase.this.onPurchaseCheckResult(purchaseData, -100, "CLEINT Exception");
        }
      }
    };
    Analytics.prepareRequest(this.context, request);
    request.addParam("ID", purchaseData.getDecodedToken()).addParam("os", "a").addParam("itemNo", Integer.valueOf(getItemNo(purchaseData.productId))).addParam("itemID", purchaseData.productId).addParam("packageName", purchaseData.packageName).addParam("isConsumable", findItem(purchaseData.productId).consumable ? "true" : "false").addParam("purchaseToken", purchaseData.purchaseToken).addParam("nonce", nonce).addParam("local", this.context.activity.getResources().getConfiguration().locale.getLanguage()).send();
  }
  
  /**
   * Releases the token first, then handles failure or success. Any nonzero result sends the error
   * text to the server when both it and the purchase exist, shows a dialog, and logs a
   * purchaseError event. Zero grants the item, confirms it to the server, consumes consumables,
   * and shows thanks.
   */
  private void onPurchaseCheckResult(final Purchase.PurchaseData purchaseData, int result, String error)
  {
    DebugLog.logTagged("billing", new Object[] { "purchaseCheckResult", Integer.valueOf(result), error });
    releaseToken();
    String title = purchaseData == null ? null : getItemTitle(getItemNo(purchaseData.productId));
    String serverMessage = "";
    if (result != 0)
    {
      if ((error != null) && (purchaseData != null))
      {
        Analytics.HttpRequest request = new Analytics.HttpRequest("purchaseLogSet.php")
        {
          @Override
          public void onFailure() {}
          
          @Override
          public void onSuccess() {}
        };
        Analytics.prepareRequest(this.context, request);
        request.addParam("ID", purchaseData.getDecodedToken()).addParam("os", "a").addParam("itemNo", Integer.valueOf(getItemNo(purchaseData.productId))).addParam("error", error).addParam("local", this.context.activity.getResources().getConfiguration().locale.getLanguage()).send();
      }
      // Code -5 without error text gets the Play server-down wording. With error text, which is
      // what checkPurchase's onFailure sends, it gets the game server wording.
      if ((result == -5) && (error == null))
      {
        if (GameContext.isJapanese) {
          serverMessage = "\nGooglePlayのサーバーがダウンしています。\nしばらく時間をおき";
        } else {
          serverMessage = "\nGoogle-Play-Server is down\nWait for a while";
        }
      }
      if ((result == -5) && (error != null))
      {
        if (GameContext.isJapanese) {
          serverMessage = "\nサーバーがダウンしています。\nしばらく時間をおき";
        } else {
          serverMessage = "\nserver is down\nWait for a while";
        }
      }
      String decodedToken;
      String shortId;
      // With showErrors the dialog points the user to the restore button. Otherwise it suggests
      // pressing purchase again and shows the first 8 characters of the decoded token as an ID.
      if (this.showErrors)
      {
        if (GameContext.isJapanese) {
          this.context.utils.createInfoDialog(title, "申し訳ございません。\n購入処理中にエラーが発生しました。" + serverMessage + "\n【リストア】ボタンから\n購入情報の復元をお試しください。\n\nエラーコード:" + result);
        } else {
          this.context.utils.createInfoDialog(title, "sorry.Purchase fail error." + serverMessage + "\nPlease try push [RESTORE] button\n\nerrorCode:" + result);
        }
      }
      else
      {
        decodedToken = purchaseData == null ? null : purchaseData.getDecodedToken();
        shortId = decodedToken == null ? "---" : decodedToken.substring(0, 8);
        if (GameContext.isJapanese) {
          this.context.utils.createInfoDialog(title, "申し訳ございません。\n購入処理中にエラーが発生しました。" + serverMessage + "\nもう一度購入ボタンを押していただくと\n購入情報が復元される場合がございます。\n\nエラーコード：" + result + "\nＩＤ：" + shortId);
        } else {
          this.context.utils.createInfoDialog(title, "sorry.Purchase fail error." + serverMessage + "\nPlease try one more push purchase button\nmay be able to restore the purchase information\n\nerrorCode:" + result + "\nID:" + shortId);
        }
      }
      // For server codes -4 and -3 on a consumable item, the purchase is consumed even though it
      // was not granted.
      if (((result == -4) || (result == -3)) && (findItem(purchaseData.productId).consumable)) {
        consumeItem(getItemNo(purchaseData.productId));
      }
      this.context.game.trackEvent("purchaseError", this.context.pendingShareId, (purchaseData == null ? null : purchaseData.productId) + ":" + result + ":" + error);
      return;
    }
    // Success grants the item on the render thread: it records the item, writes its value to the
    // "tmp" file, marks it owned, and reports the product ID and index to recordRestore.
    this.context.renderer.addListener(new GameRenderer.FrameListener()
    {
      @Override
      public void onFrame()
      {
        Purchase.this.context.game.recordItem(Purchase.this.getItemNo(purchaseData.productId), 0);
        if (Purchase.this.purchaseDataMap.containsKey(purchaseData.productId.replace("id", "ID"))) {
          int index = 0;
          for (; (index < Purchase.this.productIds.length) && (!Purchase.this.productIds[index].equals(purchaseData.productId.replace("id", "ID"))); index++) {}
          Purchase.this.context.utils.writeIntToFile("tmp" + Purchase.this.productIds[index], Purchase.this.itemValues[index]);
          Purchase.this.ownedFlags[index] = true;
          Purchase.this.context.game.recordRestore(Purchase.this.productIds[index], index);
        }
      }
    });
    // The confirmation log is sent only when server verification is in use.
    if (!this.context.config.decodedTail.equals(""))
    {
      Analytics.HttpRequest request = new Analytics.HttpRequest("purchaseLogSet.php")
      {
        @Override
        public void onFailure() {}
        
        @Override
        public void onSuccess() {}
      };
      Analytics.prepareRequest(this.context, request);
      request.addParam("ID", purchaseData.getDecodedToken()).addParam("isConfirm", "0").send();
    }
    // Consumables are consumed after the grant, so the store allows the item to be bought again.
    if (findItem(purchaseData.productId).consumable) {
      consumeItem(getItemNo(purchaseData.productId));
    }
    // The title is split at its parenthesis the same way as in handleBillingError.
    if (this.showThanks)
    {
      if (title != null) {
        title = title.replace("(", "\n(");
      }
      if (GameContext.isJapanese)
      {
        String thanksHead = "あ";
        String thanksTail = "りがとうございます!";
        this.context.utils.createInfoDialog(thanksHead + thanksTail, (title == null ? "" : title) + "の\n購入手続きが完了しました。");
      }
      else
      {
        this.context.utils.createInfoDialog("Thank you!", (title == null ? "" : title) + "\n Purchase has been completed");
      }
    }
    // The success event carries the product ID and the same pendingShareId that was sent as the
    // developer payload.
    this.context.game.trackEvent("purchase", purchaseData.productId, this.context.pendingShareId);
  }
  
  @Override
  public void onStart()
  {
    DebugLog.logTagged("billing", new Object[] { "onActivityStarted" });
  }
  
  @Override
  public void onResume()
  {
    DebugLog.logTagged("billing", new Object[] { "onActivityResumed" });
  }
  
  @Override
  public void onPause()
  {
    DebugLog.logTagged("billing", new Object[] { "onActivityPaused" });
  }
  
  @Override
  public void onStop()
  {
    DebugLog.logTagged("billing", new Object[] { "onActivityStopped" });
  }
  
  /**
   * Unbinds only when a service is connected. The field becomes null on disconnect.
   */
  @Override
  public void onDestroy()
  {
    if (this.billingService != null) {
      this.context.activity.unbindService(this.serviceConnection);
    }
  }
  
  @Override
  public void onRestart() {}
  
  public void onSaveInstance() {}
  
  public void onBackPressed() {}
  
  /**
   * Store-side data for one configured product. queryItemDetails fills the price and text fields,
   * and consumeToken holds the loading token of a pending verification, or -1.
   */
  private class ItemData
  {
    String productId = null;String title;
    String price = null;
    String description = null;String currencyCode;
    String rawJson;
    long priceMicros;
    boolean consumable = false;
    int consumeToken = -1;
    
    private ItemData() {}
  }
  
  /**
   * One owned purchase as parsed from the service's JSON.
   */
  private class PurchaseData
  {
    String productId = null;
    String packageName;
    long purchaseTime;
    int purchaseState;
    String purchaseToken;
    
    PurchaseData() {}
    
    /**
     * Returns the result of hmacSha256Of over the purchase token with decodedTail. Server requests
     * send this as "ID" instead of the raw token, and the error dialog shows its first 8
     * characters.
     */
    String getDecodedToken()
    {
      return Purchase.this.context.utils.hmacSha256Of(this.purchaseToken, Purchase.this.context.config.decodedTail);
    }
  }
  
  /**
   * Game-side catalogue entry for one product, keyed in purchaseDataMap by its uppercase ID. It
   * holds three labels, each with three codes.
   */
  public static class _PurchaseData
  {
    public int defaultPrice;
    public String name;
    public int price = -1;
    public String priceText = "";
    public String[] labels = new String[3];
    public String[][] codes = new String[3][3];
    
    /**
     * The arguments arrive as group 2, then group 0, then group 1. Each group is stored under its
     * own index, so labels[2] and codes[2] come from the first label and code arguments.
     */
    public _PurchaseData(String name, int defaultPrice, String label2, String code20, String code21, String code22, String label0, String code00, String code01, String code02, String label1, String code10, String code11, String code12)
    {
      this.name = name;
      this.labels[0] = label0;
      this.codes[0][0] = code00;
      this.codes[0][1] = code01;
      this.codes[0][2] = code02;
      this.labels[1] = label1;
      this.codes[1][0] = code10;
      this.codes[1][1] = code11;
      this.codes[1][2] = code12;
      this.labels[2] = label2;
      this.codes[2][0] = code20;
      this.codes[2][1] = code21;
      this.codes[2][2] = code22;
      this.defaultPrice = defaultPrice;
    }
  }
}
