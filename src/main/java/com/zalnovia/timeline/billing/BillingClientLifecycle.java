package com.zalnovia.timeline.billing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.p_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import e2.a_2;
import e2.c0_2;
import e2.c_2;
import e2.d0_2;
import e2.d_2;
import e2.e0_2;
import e2.f0_2;
import e2.g_2;
import e2.h_2;
import e2.n_2;
import e2.q;
import e2.u_2;
import e2.w_2;
import e2.z_2;

import e5.t_2;

import event.LiveEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Lifecycle observer that builds one billing client per ON_CREATE/ON_DESTROY cycle, queries
 * product details, and publishes purchase state through the fields below.
 */
public class BillingClientLifecycle implements LifecycleObserver, h_2, e2.i_2, d_2 {
   public Application application;
  /**
   * Every processed purchase list is posted here.
   */
  public LiveEvent<List<Purchase>> purchaseUpdates = new LiveEvent<>();

  /**
   * In-app product ids queried from Google Play.
   */
  public static final List<String> skus = Collections.unmodifiableList(new ArrayList<String>() {{
      add("unlock_key");
    }});

  /**
   * Purchases posted when none of them needed an acknowledgement.
   */
  public p_2<List<Purchase>> purchases = new p_2<>();

  /**
   * SKU details keyed by product id.
   */
  public p_2<Map<String, SkuDetails>> skuDetailsMap = new p_2<>();

  public c_2 billingClient;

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
    billingClient = new c_2(true, context, this);
    if (!billingClient.p()) {
      Log.d("BillingLifecycle", "BillingClient: Start connection...");
      // Start the connection to the billing service.
      c_2 client = billingClient;
      if (client.p()) {
        e5.i_2.e("BillingClient", "Service connection is valid. No need to re-initialize.");
        e(w_2.i);
      } else if (client.q == 1) {
        e5.i_2.f("BillingClient", "Client is already in the process of connecting to billing service.");
        e(w_2.d);
      } else if (client.q == 3) {
        e5.i_2.f("BillingClient",
            "Client was already closed and can't be reused. Please create another instance.");
        e(w_2.j);
      } else {
        // Marked as connecting before the bind. Every failure path below resets q to 0, so a later
        // attempt can start again.
        client.q = 1;
        d0_2 broadcastManager = client.t;
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        filter.addAction("com.android.vending.billing.ALTERNATIVE_BILLING");
        c0_2 receiver = (c0_2) broadcastManager.b;
        Context receiverContext = (Context) broadcastManager.a;
        // The purchase-update receiver is registered at most once per client, guarded by its flag.
        if (!receiver.b) {
          receiverContext.registerReceiver((c0_2) receiver.c.b, filter);
          receiver.b = true;
        }
        e5.i_2.e("BillingClient", "Starting in-app billing setup.");
        client.w = new u_2(client, this);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricts the bind to the Play Store package, and the first resolved service must also
        // come from that package.
        intent.setPackage("com.android.vending");
        List<ResolveInfo> services = client.u.getPackageManager().queryIntentServices(intent, 0);
        if (services != null && !services.isEmpty()) {
          ServiceInfo serviceInfo = services.get(0).serviceInfo;
          if (serviceInfo != null) {
            String packageName = serviceInfo.packageName;
            String name = serviceInfo.name;
            if ("com.android.vending".equals(packageName) && name != null) {
              ComponentName component = new ComponentName(packageName, name);
              Intent explicitIntent = new Intent(intent);
              explicitIntent.setComponent(component);
              explicitIntent.putExtra("playBillingLibraryVersion", client.r);
              // After a successful bind, return without calling e(); only the failure paths report
              // a result directly.
              if (client.u.bindService(explicitIntent, client.w, 1)) {
                e5.i_2.e("BillingClient", "Service was bonded successfully.");
                return;
              }
              e5.i_2.f("BillingClient", "Connection to Billing service is blocked.");
            } else {
              e5.i_2.f("BillingClient", "The device doesn't have valid Play Store.");
            }
          }
        }
        // Reached when no service resolved, the package or name did not match, or the bind was
        // refused.
        client.q = 0;
        e5.i_2.e("BillingClient", "Billing service unavailable on device.");
        e(w_2.c);
      }
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void destroy() {
    Log.d("BillingLifecycle", "ON_DESTROY");
    // A client that never connected is not torn down, and its state is not set to closed.
    if (billingClient.p()) {
      Log.d("BillingLifecycle", "BillingClient can only be used once -- closing connection");
      // BillingClient can only be used once.
      // After calling endConnection(), we must create a new BillingClient.
      c_2 client = billingClient;
      try {
        client.t.a();
        if (client.w != null) {
          u_2 connection = client.w;
          // Both fields change together under the connection's lock.
          synchronized (connection.a) {
            connection.c = null;
            connection.b = true;
          }
        }
        if (client.w != null && client.v != null) {
          e5.i_2.e("BillingClient", "Unbinding from service.");
          client.u.unbindService(client.w);
          client.w = null;
        }
        client.v = null;
        ExecutorService executor = client.I;
        if (executor != null) {
          executor.shutdownNow();
          client.I = null;
        }
      } catch (Exception e) {
        e5.i_2.g("BillingClient", "There was an exception while ending connection!", e);
      } finally {
        // Marks the client closed even if teardown threw, so it is never reused; create() builds a
        // new one.
        client.q = 3;
      }
    }
  }

  /**
   * Setup-finished callback. On 0 it queries details for skus and then the current purchases; any
   * other code is only logged.
   */
  @Override
  public final void e(e2.f_2 billingResult) {
    int responseCode = billingResult.a;
    String debugMessage = billingResult.b;
    Log.d("BillingLifecycle", "onBillingSetupFinished: " + responseCode + " " + debugMessage);
    if (responseCode == 0) {
      Log.d("BillingLifecycle", "querySkuDetails");
      ArrayList<String> skuList = new ArrayList<>(skus);
      Log.i("BillingLifecycle", "querySkuDetailsAsync");
      c_2 client = billingClient;
      if (!client.p()) {
        g(w_2.j, null);
      } else if (!TextUtils.isEmpty("inapp")) {
        ArrayList<z_2> skuParams = new ArrayList<>();
        for (String sku : skuList) {
          // An empty SKU throws instead of being skipped.
          if (TextUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU must be set.");
          }
          skuParams.add(new z_2(sku));
        }
        // A null return means the request was not scheduled, so the error result goes straight to
        // g().
        if (client.t(new e0_2(client, "inapp", skuParams, this), 30000L, new f0_2(0, this), client.q()) == null) {
          g(client.s(), null);
        }
      } else {
        e5.i_2.f("BillingClient", "Please fix the input params. SKU type can't be empty.");
        g(w_2.e, null);
      }
      // Runs even when the details query failed or is still pending.
      queryPurchases();
    }
  }

  /**
   * Only code 0 processes the list. Cancel (1), already owned (7) and developer error (5) are only
   * logged.
   */
  @Override
  public final void f(e2.f_2 billingResult, List<Purchase> purchases) {
    if (billingResult == null) {
      Log.wtf("BillingLifecycle", "onPurchasesUpdated: null BillingResult");
      return;
    }
    int responseCode = billingResult.a;
    String debugMessage = billingResult.b;
    Log.d("BillingLifecycle", "onPurchasesUpdated: " + responseCode + " " + debugMessage);
    //noinspection SwitchIntDef
    switch (responseCode) {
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
        // Only purchases in state 1 whose "acknowledged" flag is false get acknowledged; a missing
        // flag counts as acknowledged.
        if ((purchase.a() == 1)) {
          if (!purchase.c.optBoolean("acknowledged", true)) {
            JSONObject json = purchase.c;
            // Uses "token", else "purchaseToken". optString does not return null here: with both
            // keys missing the token is empty.
            String token = json.optString("token", json.optString("purchaseToken"));
            if (token == null) {
              throw new IllegalArgumentException("Purchase token must be set");
            }
            a_2 params = new a_2();
            params.a = token;
            billingClient.n(params, billingResult -> {
              int responseCode = billingResult.a;
              String debugMessage = billingResult.b;
              if (responseCode != 0) {
                Log.e("BillingLifecycle",
                    "processPurchases: " + responseCode + " " + debugMessage);
              }
            });
            // Set once the request is sent, not when it succeeds; the result callback only logs
            // failures.
            isAcknowledged = true;
          }
        }
      }
    }
    // purchases is left unchanged whenever an acknowledgement was sent, while purchaseUpdates
    // receives every list, including null.
    if (!isAcknowledged) {
      purchases.j(purchasesList);
    }
    purchaseUpdates.j(purchasesList);
    if (purchasesList != null) {
      int ack_yes = 0;
      int ack_no = 0;
      for (Purchase purchase : purchasesList) {
        // Uses the same default as above, so a missing flag counts as acknowledged.
        if (purchase.c.optBoolean("acknowledged", true)) {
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

  /**
   * SKU details callback. On 0 it builds a map keyed by productId and compares its size with
   * skus.size().
   */
  @Override
  public final void g(e2.f_2 billingResult, ArrayList skuDetailsList) {
    if (billingResult == null) {
      Log.wtf("BillingLifecycle", "onSkuDetailsResponse: null BillingResult");
      return;
    }
    int responseCode = billingResult.a;
    String debugMessage = billingResult.b;
    switch (responseCode) {
      case 0:
        Log.i("BillingLifecycle", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        int expected = skus.size();
        int found;
        // A null list publishes an empty map, so observers never get null from this path.
        if (skuDetailsList == null) {
          skuDetailsMap.j(Collections.emptyMap());
          Log.e("BillingLifecycle", "onSkuDetailsResponse: " +
              "Expected " + expected + ", " +
              "Found null SkuDetails. " +
              "Check to see if the SKUs you requested are correctly published " +
              "in the Google Play Console."
          );
        } else {
          Map<String, SkuDetails> newSkuDetailsMap = new HashMap<String, SkuDetails>();
          for (SkuDetails details : (ArrayList<SkuDetails>) skuDetailsList) {
            // A repeated productId keeps the last entry, so found can be smaller than the list
            // size.
            newSkuDetailsMap.put(details.b.optString("productId"), details);
          }
          skuDetailsMap.j(newSkuDetailsMap);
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

  /**
   * Queries owned in-app purchases and hands them to processPurchases.
   */
  public final void queryPurchases() {
    // This only logs; the query below still runs and handles the not-ready case itself.
    if (!billingClient.p()) {
      Log.e("BillingLifecycle", "queryPurchases: BillingClient is not ready");
    }
    c_2 client = billingClient;
    g_2 listener = new g_2() {
      public final void a(List purchasesList) {
        // An empty result is passed on as null, so processPurchases logs "with no purchases" and
        // publishes null.
        if (purchasesList.isEmpty()) {
          processPurchases(null);
        } else {
          processPurchases(purchasesList);
        }
      }
    };
    // When the client is not ready or the request is not scheduled, the listener still receives
    // the e5.b_2.u list instead of nothing.
    if (!client.p()) {
      e2.f_2 unusedResult = w_2.a;
      e5.r_2 unusedList = t_2.r;
      listener.a(e5.b_2.u);
    } else if (TextUtils.isEmpty("inapp")) {
      e5.i_2.f("BillingClient", "Please provide a valid product type.");
      e2.f_2 unusedResult = w_2.a;
      e5.r_2 unusedList = t_2.r;
      listener.a(e5.b_2.u);
    } else if (client.t(new q(client, "inapp", listener), 30000L, new n_2(0, listener), client.q()) == null) {
      client.s();
      e5.r_2 unusedList = t_2.r;
      listener.a(e5.b_2.u);
    }
  }
}
