/*
 * Connects the app to Google Play Billing for one-time products, following a lifecycle owner. On
 * create it builds a BillingClient and starts connecting. Once setup succeeds, it requests details
 * for the ids in skus and queries owned purchases. Purchases from that query and from purchase
 * flows both go through processPurchases, which requests acknowledgement for purchased but
 * unacknowledged items and publishes the lists through LiveData. SKU details are published as a
 * map keyed by product id. On destroy a connected client is closed, and because a client is
 * single-use, the next create builds a new one.
 */
package com.zalnovia.timeline.billing;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import event.LiveEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object acts as the purchase, SKU details and connection listener, so every callback from the
 * client it builds comes back here.
 */
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, SkuDetailsResponseListener, BillingClientStateListener {
   /**
    * Used as the Context for each BillingClient; create() throws if it is null.
    */
   public Application application;
  /**
   * Every processed purchase list is posted here.
   */
  public LiveEvent<List<Purchase>> purchaseUpdates = new LiveEvent<>();

  /**
   * In-app product ids queried from Google Play.
   */
  public static final List<String> skus = Collections.unmodifiableList(new ArrayList<String>() {{
      // The single product id, whose count is the number of entries onSkuDetailsResponse expects.
      add("unlock_key");
    }});

  /**
   * Purchases posted when none of them needed an acknowledgement.
   */
  public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();

  /**
   * SKU details keyed by product id.
   */
  public MutableLiveData<Map<String, SkuDetails>> skuDetailsMap = new MutableLiveData<>();

  /**
   * Assigned in create(). destroy() and queryPurchases() use it without a null check, so create()
   * must run before them.
   */
  public BillingClient billingClient;

  public static volatile BillingClientLifecycle INSTANCE;

  public BillingClientLifecycle(Application application) {
    this.application = application;
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
  public void create() {
    Log.d("BillingLifecycle", "ON_CREATE");
    // Create a new BillingClient in onCreate().
    // Since the BillingClient can only be used once, we need to create a new instance
    // after ending the previous connection to the Google Play Store in onDestroy().
    Application context = application;
    if (context == null) {
      throw new IllegalArgumentException("Please provide a valid Context.");
    }
    // enablePendingPurchases lets pending purchases be reported, and setListener routes purchase
    // updates to onPurchasesUpdated.
    billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    // A newly built client is not ready, so a connection starts, and its outcome arrives in
    // onBillingSetupFinished.
    if (!billingClient.isReady()) {
      Log.d("BillingLifecycle", "BillingClient: Start connection...");
      // Start the connection to the billing service.
      billingClient.startConnection(this);
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void destroy() {
    Log.d("BillingLifecycle", "ON_DESTROY");
    // A client that never connected is not torn down.
    if (billingClient.isReady()) {
      Log.d("BillingLifecycle", "BillingClient can only be used once -- closing connection");
      // BillingClient can only be used once.
      // After calling endConnection(), we must create a new BillingClient.
      billingClient.endConnection();
    }
  }

  @Override
  public final void onBillingSetupFinished(BillingResult billingResult) {
    int responseCode = billingResult.getResponseCode();
    String debugMessage = billingResult.getDebugMessage();
    Log.d("BillingLifecycle", "onBillingSetupFinished: " + responseCode + " " + debugMessage);
    // Code 0 is BillingResponseCode.OK. Any other setup result is only logged, and nothing here
    // retries the connection.
    if (responseCode == 0) {
      Log.d("BillingLifecycle", "querySkuDetails");
      ArrayList<String> skuList = new ArrayList<>(skus);
      Log.i("BillingLifecycle", "querySkuDetailsAsync");
      // "inapp" is the one-time product type, so subscriptions are not queried.
      SkuDetailsParams params = SkuDetailsParams.newBuilder().setType("inapp").setSkusList(skuList).build();
      billingClient.querySkuDetailsAsync(params, this);
      // The details query and the purchases query are both asynchronous, so their callbacks may
      // arrive in either order.
      queryPurchases();
    }
  }

  @Override
  public final void onBillingServiceDisconnected() {
    Log.d("BillingLifecycle", "onBillingServiceDisconnected");
  }

  @Override
  public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    if (billingResult == null) {
      Log.wtf("BillingLifecycle", "onPurchasesUpdated: null BillingResult");
      return;
    }
    int responseCode = billingResult.getResponseCode();
    String debugMessage = billingResult.getDebugMessage();
    Log.d("BillingLifecycle", "onPurchasesUpdated: " + responseCode + " " + debugMessage);
    //noinspection SwitchIntDef
    switch (responseCode) {
      // Codes follow BillingResponseCode: 0 OK, 1 USER_CANCELED, 7 ITEM_ALREADY_OWNED, 5
      // DEVELOPER_ERROR. Only OK reaches processPurchases, and a null list there is published as
      // null.
      case 0:
        if (purchases != null) {
          processPurchases(purchases);
        } else {
          Log.d("BillingLifecycle", "onPurchasesUpdated: null purchase list");
          processPurchases(null);
        }
        break;
      case 1: {
        Log.i("BillingLifecycle", "onPurchasesUpdated: User canceled the purchase");
        break;
      }
      // An already owned item is only logged here. Owned purchases reach processPurchases through
      // queryPurchases after setup.
      case 7: {
        Log.i("BillingLifecycle", "onPurchasesUpdated: The user already owns this item");
        
        break;
      }
      case 5: {
        Log.e("BillingLifecycle",
            "onPurchasesUpdated: Developer error means that Google Play " +
                "does not recognize the configuration. If you are just getting started, " +
                "make sure you have configured the application correctly in the " +
                "Google Play Console. The SKU product ID must match and the APK you " +
                "are using must be signed with release keys."
        );
        break;
      }
      default: {
        Log.i("BillingLifecycle", "onPurchasesUpdated: unknown result.");
      }
    }
  }

  public final void processPurchases(List<Purchase> purchasesList) {
    if (null != purchasesList) {
      Log.d("BillingLifecycle", "processPurchases: " + purchasesList.size() + " purchase(s)");
    } else {
      Log.d("BillingLifecycle", "processPurchases: with no purchases");
    }

    // Set when an acknowledgement was requested for at least one purchase.
    boolean isAcknowledged = false;
    if (purchasesList != null) {
      for (Purchase purchase : purchasesList) {
        Log.e("PURCHASE", "Found a purchase: " + purchase.toString());
        // Only PURCHASED items are acknowledged; pending ones are neither acknowledged nor counted
        // toward the flag.
        if ((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)) {
          if (!purchase.isAcknowledged()) {
            String token = purchase.getPurchaseToken();
            // A missing token stops processing with an exception before any list is posted.
            if (token == null) {
              throw new IllegalArgumentException("Purchase token must be set");
            }
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
            // The acknowledgement result arrives later and is logged only on failure. The lists
            // below are posted without waiting for it.
            billingClient.acknowledgePurchase(params, billingResult -> {
              int responseCode = billingResult.getResponseCode();
              String debugMessage = billingResult.getDebugMessage();
              if (responseCode != 0) {
                Log.e("BillingLifecycle",
                    "processPurchases: " + responseCode + " " + debugMessage);
              }
            });
            isAcknowledged = true;
          }
        }
      }
    }
    // purchases changes only when nothing needed acknowledging. For example, a list with one fresh
    // unacknowledged purchase updates purchaseUpdates but leaves purchases as it was.
    if (!isAcknowledged) {
      purchases.postValue(purchasesList);
    }
    purchaseUpdates.postValue(purchasesList);
    if (purchasesList != null) {
      // Counts use each Purchase's flag as received from Play, not the outcome of the
      // acknowledgements just requested.
      int ack_yes = 0;
      int ack_no = 0;
      for (Purchase purchase : purchasesList) {
        if (purchase.isAcknowledged()) {
          ack_yes++;
        } else {
          ack_no++;
        }
      }
      Log.d("BillingLifecycle",
          "logAcknowledgementStatus: acknowledged=" + ack_yes +
              " unacknowledged=" + ack_no);
    }
  }

  @Override
  public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
    if (billingResult == null) {
      Log.wtf("BillingLifecycle", "onSkuDetailsResponse: null BillingResult");
      return;
    }
    int responseCode = billingResult.getResponseCode();
    String debugMessage = billingResult.getDebugMessage();
    switch (responseCode) {
      // On OK, a null list posts an empty map. Otherwise details are keyed by getSku, so a
      // repeated id keeps its last entry. Example: skus holds 1 id, so finding 0 or 2 entries logs
      // an error, but the map is still posted.
      case 0:
        Log.i("BillingLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        int expected = skus.size();
        int found;
        if (skuDetailsList == null) {
          skuDetailsMap.postValue(Collections.emptyMap());
          Log.e("BillingLifecycle", "onSkuDetailsResponse: " +
              "Expected " + expected + ", " +
              "Found null SkuDetails. " +
              "Check to see if the SKUs you requested are correctly published " +
              "in the Google Play Console."
          );
        } else {
          Map<String, SkuDetails> newSkuDetailsMap = new HashMap<String, SkuDetails>();
          for (SkuDetails details : skuDetailsList) {
            newSkuDetailsMap.put(details.getSku(), details);
          }
          skuDetailsMap.postValue(newSkuDetailsMap);
          found = newSkuDetailsMap.size();
          if (found == expected) {
            Log.i("BillingLifecycle", "onSkuDetailsResponse: Found " + found + " SkuDetails");
          } else {
            Log.e("BillingLifecycle", "onSkuDetailsResponse: " +
                "Expected " + expected + ", " +
                "Found " + found + " SkuDetails. " +
                "Check to see if the SKUs you requested are correctly published " +
                "in the Google Play Console."
            );
          }
        }
        break;
      // These are the remaining error codes from -1 to 6, such as 3 BILLING_UNAVAILABLE. They are
      // only logged, and skuDetailsMap keeps its previous value.
      case -1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6: {
        Log.e("BillingLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        break;
      }
      case 1: {
        Log.i("BillingLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        break;
      }
      default: {
        Log.wtf("BillingLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
      }
    }
  }

  public final void queryPurchases() {
    // An unready client is only logged, and the query is still issued.
    if (!billingClient.isReady()) {
      Log.e("BillingLifecycle", "queryPurchases: BillingClient is not ready");
    }
    billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
      public final void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
        // The billing result is not checked. An empty list is turned into null, so
        // processPurchases logs no purchases and publishes null rather than an empty list.
        if (purchasesList.isEmpty()) {
          processPurchases(null);
        } else {
          processPurchases(purchasesList);
        }
      }
    });
  }
}
