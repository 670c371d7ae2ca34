package app.sql;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;
import com.zalnovia.timeline.billing.BillingClientLifecycle;

import e2.l_2;
import e2.m_2;
import e2.w_2;

import e5.i_2;
import e5.r_2;
import e5.t_2;

import timeline.billing.PurchaseHelper;

import timeline.handlers.UsageAccessHandler.CancelListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

import y.u_2;

import y4.iu1;
import y4.k90;

/**
 * Holds only static helpers for billing, permission checks, dialogs, icons, favourites and banner
 * sizing.
 */
public final class AppUtils {

    public interface OptionalCallback {
    }

    // Builds the buy-intent request for the "unlock_key" SKU and starts the Play purchase flow
    public static void launchBillingFlow(Activity activity) {
        // Nothing is returned to the caller. Every outcome is passed to client.r and logged.
        TimelineApplication application = (TimelineApplication)activity.getApplication();
        BillingClientLifecycle billingClient = application.getBillingLifecycle();
        SkuDetails skuDetails = null;
        // skuDetailsMap may still have no value, or may lack "unlock_key", before details have
        // been queried. Either case only logs and starts no purchase.
        if (billingClient.skuDetailsMap.getValue() != null)
            skuDetails = billingClient.skuDetailsMap.getValue().get("unlock_key");
        if (skuDetails == null) {
            Log.e("Billing", "Could not find SkuDetails to make purchase.");
            return;
        }
        // The request always carries exactly one SKU, so the multi-SKU consistency checks below do
        // not apply.
        ArrayList<SkuDetails> skuDetailsArrayList = new ArrayList();
        skuDetailsArrayList.add(skuDetails);
        boolean offerPersonalized = false;
        String accountId = null;
        String obfuscatedProfileId = null, oldSkuPurchaseToken = null, oldSkuPurchaseId = null, originalExternalTransactionId = null;
        e2.e_2 billingFlowParams = new e2.e_2();
        boolean hasSkuDetails = true;
        if (skuDetailsArrayList.isEmpty()) {
            hasSkuDetails = false;
        }
        if (!hasSkuDetails) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }
        if (!hasSkuDetails) {
            throw null;
        }
        if (skuDetailsArrayList.contains(null)) {
            throw new IllegalArgumentException("SKU cannot be null.");
        }
        if (skuDetailsArrayList.size() > 1) {
            SkuDetails firstDetails = skuDetailsArrayList.get(0);
            String type = firstDetails.getType();
            int size = skuDetailsArrayList.size();
            for (int i = 0; i < size; i++) {
                SkuDetails otherDetails = skuDetailsArrayList.get(i);
                // A "play_pass_subs" SKU on either side is exempt from the same-type rule, and
                // likewise from the same-package rule below.
                if (!type.equals("play_pass_subs") && !otherDetails.getType().equals("play_pass_subs") && !type.equals(otherDetails.getType())) {
                    throw new IllegalArgumentException("SKUs should have the same type.");
                }
            }
            String packageName = firstDetails.b.optString("packageName");
            int size1 = skuDetailsArrayList.size();
            for (int i = 0; i < size1; i++) {
                SkuDetails otherDetails = skuDetailsArrayList.get(i);
                if (!type.equals("play_pass_subs") && !otherDetails.getType().equals("play_pass_subs") && !packageName.equals(otherDetails.b.optString("packageName"))) {
                    throw new IllegalArgumentException("All SKUs must have the same package name.");
                }
            }
        }
        // This flag is set when the first SKU carries a non-empty packageName, and it counts as an
        // extra param further down.
        billingFlowParams.a = hasSkuDetails && !((SkuDetails)skuDetailsArrayList.get(0)).b.optString("packageName").isEmpty();
        billingFlowParams.b = accountId;
        billingFlowParams.c = obfuscatedProfileId;
        // Old-SKU information and an external transaction id are mutually exclusive. Both are null
        // here, so the check passes.
        boolean hasOldSkuInfo = !(TextUtils.isEmpty(oldSkuPurchaseToken) && TextUtils.isEmpty(oldSkuPurchaseId));
        boolean hasExternalTransactionId = !TextUtils.isEmpty(originalExternalTransactionId);
        if (hasOldSkuInfo && hasExternalTransactionId) {
            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
        }
        e2.e_2.b_2 prorationParams = new e2.e_2.b_2();
        prorationParams.a = oldSkuPurchaseToken;
        prorationParams.b = 0;
        billingFlowParams.d = prorationParams;
        billingFlowParams.f = new ArrayList(skuDetailsArrayList);
        billingFlowParams.g = offerPersonalized;
        r_2 emptyProductParamsList = t_2.r;
        billingFlowParams.e = e5.b_2.u;
        e2.f_2 billingResult;
        e2.c_2 client = billingClient.billingClient;
        boolean ready = client.p();

        if (!ready) {
            // This only logs. The branch below checks readiness again and reports w_2.j.
            Log.e("BillingLifecycle", "launchBillingFlow: BillingClient is not ready");
        }
        if (!client.p()) {
            billingResult = w_2.j;
            client.r(billingResult);
        } else {
            ArrayList skuDetailsList = new ArrayList<>();
            skuDetailsList.addAll(billingFlowParams.f);
            t_2 productDetailsParamsList = billingFlowParams.e;
            Iterator iterator = skuDetailsList.iterator();
            SkuDetails firstSkuDetails = (SkuDetails) (iterator.hasNext() ? iterator.next() : null);
            Iterator iterator2 = productDetailsParamsList.iterator();
            e2.e_2.a_2 productDetailsParams = (e2.e_2.a_2) (iterator2.hasNext() ? iterator2.next() : null);
            if (firstSkuDetails == null) {
                productDetailsParams.getClass();
                throw null;
            }
            String productId = firstSkuDetails.b.optString("productId");
            String type = firstSkuDetails.getType();
            // The checks run in a fixed order: subscriptions, extra params, multi-item, then
            // ProductDetails. The first unsupported feature decides the result, and no request is
            // sent.
            if (type.equals("subs") && !client.x) {
                i_2.f("BillingClient", "Current client doesn't support subscriptions." );
                billingResult = w_2.l;
                client.r(billingResult);
            } else {
                // With the values set above, d.b is 0 and b, c and g are unset, so only the
                // packageName flag can make this true.
                boolean hasExtraParams = billingFlowParams.b != null || billingFlowParams.c != null || billingFlowParams.d.b != 0 || billingFlowParams.a || billingFlowParams.g;
                if (hasExtraParams && !client.z) {
                    i_2.f("BillingClient", "Current client doesn't support extra params for buy intent.");
                    billingResult = w_2.f;
                    client.r(billingResult);
                } else {
                    boolean multiItem = skuDetailsList.size() > 1;
                    if (multiItem && !client.E) {
                        i_2.f("BillingClient", "Current client doesn't support multi-item purchases.");
                        billingResult = w_2.m;
                        client.r(billingResult);
                    } else {
                        boolean hasProductParams = !productDetailsParamsList.isEmpty();
                        if (hasProductParams && !client.F) {
                            i_2.f("BillingClient", "Current client doesn't support purchases with ProductDetails.");
                            billingResult = w_2.o;
                            client.r(billingResult);
                        }
                        else {
                            Future<Bundle> future;
                            Future buyIntentFuture;

                            // Two request forms exist. Both are submitted with a 5000 ms timeout
                            // on client.s.
                            if (!client.z) {
                                Future<Bundle> future2 = client.t(new m_2(client, productId, type), 5000L, null, client.s);
                                buyIntentFuture = future2;
                            }
                            else {
                                boolean enablePendingPurchases = client.A && client.G;
                                t_2 paramsList = productDetailsParamsList;
                                String skuId = productId;
                                e2.e_2 flowParams = billingFlowParams;
                                boolean enableAlternativeBilling = client.H;
                                String libraryVersion = client.r;
                                e2.c_2 clientImpl = client;
                                int sharedValue = i_2.a;
                                Bundle bundle = new Bundle();
                                bundle.putString("playBillingLibraryVersion", libraryVersion);
                                // The proration mode is sent only when non-zero. 0 means it is
                                // absent.
                                int prorationMode = flowParams.d.b;
                                if (prorationMode != 0) {
                                    bundle.putInt("prorationMode", prorationMode);
                                }
                                if (!TextUtils.isEmpty(flowParams.b)) {
                                    bundle.putString("accountId", flowParams.b);
                                }
                                if (!TextUtils.isEmpty(flowParams.c)) {
                                    bundle.putString("obfuscatedProfileId", flowParams.c);
                                }
                                if (billingFlowParams.g) {
                                    bundle.putBoolean("isOfferPersonalizedByDeveloper", true);
                                }
                                boolean isEmpty = TextUtils.isEmpty(oldSkuPurchaseId);
                                if (!isEmpty) {
                                    bundle.putStringArrayList("skusToReplace", new ArrayList<String>(Arrays.asList(oldSkuPurchaseId)));
                                }
                                if (!TextUtils.isEmpty(billingFlowParams.d.a)) {
                                    bundle.putString("oldSkuPurchaseToken", billingFlowParams.d.a);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("oldSkuPurchaseId", null);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("originalExternalTransactionId", null);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("paymentsPurchaseParams", null);
                                }
                                if (enablePendingPurchases) {
                                    bundle.putBoolean("enablePendingPurchases", true);
                                }
                                if (enableAlternativeBilling) {
                                    bundle.putBoolean("enableAlternativeBilling", true);
                                }
                                // skuDetailsList always holds the one "unlock_key" entry here, so
                                // the per-SKU branch below is the one that runs.
                                if (skuDetailsList.isEmpty()) {
                                    ArrayList<String> additionalSkus = new ArrayList<>(paramsList.size() - 1);
                                    ArrayList<String> additionalSkuTypes = new ArrayList<>(paramsList.size() - 1);
                                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                    ArrayList<String> offerIdTokens = new ArrayList<>();
                                    ArrayList<String> serializedDocIds = new ArrayList<>();
                                    if (paramsList.size() > 0) {
                                        ((e2.e_2.a_2) paramsList.get(0)).getClass();
                                        throw null;
                                    }
                                    bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                    if (!skuDetailsTokens.isEmpty()) {
                                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                    }
                                    if (!serializedDocIds.isEmpty()) {
                                        bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                                    }
                                    if (!additionalSkus.isEmpty()) {
                                        bundle.putStringArrayList("additionalSkus", additionalSkus);
                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                    }
                                }
                                else {
                                    boolean hasSerializedDocId = false, hasOfferType = false, hasOfferId = false, hasOfferToken = false;
                                    ArrayList<String> skuDetailsToken = new ArrayList<>();
                                    ArrayList<String> offerTokens = new ArrayList<>();
                                    ArrayList<String> offerIds = new ArrayList<>();
                                    ArrayList<Integer> offerTypes = new ArrayList<>();
                                    ArrayList<String> serializedDocIds = new ArrayList<>();
                                    // Every SKU adds one entry to each list, even when the value
                                    // is empty or 0. This keeps positions aligned with SKU order.
                                    // Each list is put in the bundle only if at least one entry is
                                    // non-empty or non-zero.
                                    for (Object detail : skuDetailsList) {
                                        JSONObject jsonObject = ((SkuDetails)detail).b;
                                        if (!jsonObject.optString("skuDetailsToken").isEmpty()) {
                                            SkuDetails tokenDetails = (SkuDetails)detail;
                                            skuDetailsToken.add(tokenDetails.b.optString("skuDetailsToken"));
                                        }
                                        JSONObject jsonObject1 = ((SkuDetails)detail).b;
                                        String offerToken = jsonObject1.optString("offerIdToken");
                                        if (offerToken.isEmpty()) {
                                            // The offer token is read under "offerIdToken" first,
                                            // with "offer_id_token" as the fallback key.
                                            offerToken = ((SkuDetails)detail).b.optString("offer_id_token");
                                        }
                                        String offerId = ((SkuDetails)detail).b.optString("offer_id");
                                        int offerType = ((SkuDetails)detail).b.optInt("offer_type");
                                        String serializedDocId = ((SkuDetails)detail).b.optString("serializedDocid");
                                        offerTokens.add(offerToken);
                                        hasOfferToken |= TextUtils.isEmpty(offerToken) ^ true;
                                        offerIds.add(offerId);
                                        hasOfferId |= TextUtils.isEmpty(offerId) ^ true;
                                        offerTypes.add(offerType);
                                        hasOfferType |= offerType != 0;
                                        hasSerializedDocId |= TextUtils.isEmpty(serializedDocId) ^ true;
                                        serializedDocIds.add(serializedDocId);
                                    }
                                    if (!skuDetailsToken.isEmpty()) {
                                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsToken);
                                    }
                                    if (hasOfferToken) {
                                        bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerTokens);
                                    }
                                    if (hasOfferId) {
                                        bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                                    }
                                    if (hasOfferType) {
                                        bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                                    }
                                    if (hasSerializedDocId) {
                                        bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                                    }
                                    // The first SKU is the primary one, passed separately as
                                    // skuId. Only SKUs from index 1 on go into additionalSkus and
                                    // additionalSkuTypes, in list order.
                                    if (skuDetailsList.size() > 1) {
                                        ArrayList<String> additionalSkus = new ArrayList<>(skuDetailsList.size() - 1);
                                        ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsList.size() - 1);
                                        for (int index = 1; index < skuDetailsList.size(); index = index + 1) {
                                            JSONObject jsonObject2 = ((SkuDetails)skuDetailsList.get(index)).b;
                                            additionalSkus.add(jsonObject2.optString("productId"));
                                            String type2 = ((SkuDetails)skuDetailsList.get(index)).getType();
                                            additionalSkuTypes.add(type2);
                                        }
                                        bundle.putStringArrayList("additionalSkus", additionalSkus);
                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                    }
                                }
                                // An offer token list is refused unless clientImpl.C is set. This
                                // path logs and returns on its own, so the log line at the end of
                                // the method is skipped.
                                if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !clientImpl.C) {
                                    billingResult = w_2.n;
                                    clientImpl.r(billingResult);
                                    e2.f_2 billingResult1 = billingResult;
                                    Log.d("BillingLifecycle", new StringBuilder("launchBillingFlow: BillingResponse ").append(billingResult1.a).append(" ").append(billingResult1.b).toString());
                                    return;
                                }
                                else {
                                    boolean hasSkuPackageName;
                                    // Whether a packageName was sent feeds into the version choice
                                    // below.
                                    if (!TextUtils.isEmpty(firstSkuDetails.b.optString("packageName"))) {
                                        bundle.putString("skuPackageName", firstSkuDetails.b.optString("packageName"));
                                        hasSkuPackageName = true;
                                    }
                                    else {
                                        if (productDetailsParams != null) {
                                            throw null;
                                        }
                                        hasSkuPackageName = false;
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putString("accountName", null);
                                    }
                                    Intent intent = activity.getIntent();
                                    if (intent == null) {
                                        i_2.f("BillingClient", "Activity's intent is null.");
                                    }
                                    else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
                                        String proxyPackage = intent.getStringExtra("PROXY_PACKAGE");
                                        bundle.putString("proxyPackage", proxyPackage);
                                        try {
                                            PackageInfo packageInfo = clientImpl.u.getPackageManager().getPackageInfo(proxyPackage, 0);
                                            bundle.putString("proxyPackageVersion", packageInfo.versionName);
                                        }
                                        catch (PackageManager.NameNotFoundException e) {
                                            bundle.putString("proxyPackageVersion", "package not found");
                                        }
                                    }
                                    int apiVersion;
                                    // The first matching rule picks the request version: 17, then
                                    // 15, then 9, then 6. For example, with F unset, D set and a
                                    // packageName on the first SKU, the version is 15.
                                    if (clientImpl.F && hasProductParams) {
                                        apiVersion = 17;
                                    }
                                    else if (clientImpl.D && hasSkuPackageName) {
                                        apiVersion = 15;
                                    }
                                    else if (clientImpl.A) {
                                        apiVersion = 9;
                                    }
                                    else {
                                        apiVersion = 6;
                                    }
                                    Future<Bundle> future3 = clientImpl.t(
                                            new l_2(clientImpl, apiVersion, skuId, type, flowParams, bundle), 5000L, null, clientImpl.s);
                                    future = future3;
                                    buyIntentFuture = future;
                                }
                            }
                            Future pendingFuture = buyIntentFuture;
                            try {
                                // This waits up to another 5000 ms on the calling thread for the
                                // buy-intent bundle.
                                Bundle bundle = (Bundle) pendingFuture.get(5000L, TimeUnit.MILLISECONDS);
                                int responseCode = i_2.a(bundle, "BillingClient" );
                                String debugMessage = i_2.d(bundle, "BillingClient" );
                                // A non-zero response code is reported with the bundle's own code
                                // and debug message, and no activity is started.
                                if (responseCode != 0) {
                                    i_2.f("BillingClient", new StringBuilder("Unable to buy item, Error response code: " ).append(responseCode).toString());
                                    e2.f_2 result = new e2.f_2();
                                    result.a = responseCode;
                                    result.b = debugMessage;
                                    client.r(result);
                                    billingResult = result;
                                }
                                else {
                                    // On success, ProxyBillingActivity is started with the
                                    // BUY_INTENT PendingIntent taken from the bundle.
                                    Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                    intent.putExtra("BUY_INTENT", (PendingIntent) bundle.getParcelable("BUY_INTENT" ));
                                    activity.startActivity(intent);
                                    billingResult = w_2.i;
                                }
                            }
                            catch (TimeoutException | CancellationException e) {
                                i_2.g("BillingClient", "Time out while launching billing flow. Try to reconnect", e);
                                billingResult = w_2.k;
                                client.r(billingResult);
                            }
                            catch (Exception e) {
                                i_2.g("BillingClient", "Exception while launching billing flow. Try to reconnect",  e);
                                billingResult = w_2.j;
                                client.r(billingResult);
                            }
                        }
                    }
                }
            }
        }
        // Every path except the early return above reaches this line with billingResult assigned.
        e2.f_2 billingResult1 = billingResult;
        Log.d("BillingLifecycle", new StringBuilder("launchBillingFlow: BillingResponse ").append(billingResult1.a).append(" ").append(billingResult1.b).toString());
    }

    public static AlertDialog showNotificationAccessDialog(Activity activity, Integer requestCode) {
        Resources res = activity.getResources();
        AlertDialog alertDialog = null;
        // Returns null without showing anything when notification access is already enabled.
        // Otherwise the dialog cannot be cancelled and can only be left through OK.
        if (!isNotificationListenerEnabled(activity)) {
            String title = res.getString(R.string.noti_access_required);
            String msg = res.getString(R.string.noti_access_required_desc);
            NotificationAccessClickListener NotificationAccessClickListener = new NotificationAccessClickListener(activity, requestCode);
            Resources res1 = activity.getResources();
            alertDialog = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(
                            res1.getString(android.R.string.ok),
                            NotificationAccessClickListener)
                    .create();

            alertDialog.show();
        }
        return alertDialog;
    }

    public static int dpToPx(int dp) {
        // The result is truncated and uses the system density, not the activity's. For example, 16
        // dp at density 2.75 gives 44 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void showUsageAccessDialog(final Activity activity, boolean usageAccessRequired, CancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCancelable(usageAccessRequired)
                .setTitle(activity.getString(R.string.app_usage_access_settings_dialog_title_v2))
                .setMessage(activity.getString(R.string.app_usage_access_settings_dialog_title_desc_v2))
                .setPositiveButton(
                        activity.getString(android.R.string.ok),
                        new UsageAccessClickListener(activity));
        // The cancel button, and cancelling by back or outside touch, are offered only when
        // usageAccessRequired is true.
        if(usageAccessRequired) {
            builder.setNegativeButton(
                    activity.getString(android.R.string.cancel),
                    cancelListener
            );
        }
        builder.create().show();
    }

    public static boolean hasOverlayPermission(Context context) {
            // Below API 23 overlay drawing needs no runtime grant, so this is always true. From
            // API 27 Settings.canDrawOverlays decides, and API 23 to 26 asks AppOps.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                return Settings.canDrawOverlays(context);
            }
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Outside a binder transaction, Binder.getCallingUid() returns this process's own uid.
            int mode = manager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
            return (mode == AppOpsManager.MODE_ALLOWED);
    }

    public static boolean hasUsageStatsPermission(Activity activity) {
        AppOpsManager appOps = (AppOpsManager)
                activity.getSystemService(Context.APP_OPS_SERVICE);
        // Without the AppOps service this reports false.
        if(appOps == null)
            return false;
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), activity.getPackageName());
        return (mode != AppOpsManager.MODE_ALLOWED);
    }

    public static boolean isMiui() {
        BufferedReader reader = null;
        String miui = "";
        try {
            // MIUI reports its version through this system property
            Process p = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            // readLine returns null when the property prints nothing. isEmpty then treats that the
            // same as a failed read, and the result is false.
            miui = reader.readLine();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            miui = "";
        }  finally {
            if (reader != null) {
                try {
                    // Closing a BufferedReader a second time has no effect, so this second close
                    // is harmless after the normal path.
                    reader.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        return !TextUtils.isEmpty(miui);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (drawable instanceof BitmapDrawable) {
                    return ((BitmapDrawable) drawable).getBitmap();
                } else if (drawable instanceof AdaptiveIconDrawable) {
                    Drawable[] layers = new Drawable[2];
                    layers[0] = ((AdaptiveIconDrawable) drawable).getBackground();
                    layers[1] = ((AdaptiveIconDrawable) drawable).getForeground();
                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                    // Both layers are drawn into one bitmap at the layer drawable's intrinsic
                    // size, background under foreground. A non-positive intrinsic size makes
                    // createBitmap throw, and the result is then null.
                    Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    layerDrawable.draw(canvas);
                    return bitmap;
                }
            } else {
                // Before API 26 only a BitmapDrawable can be converted.
                if (drawable instanceof BitmapDrawable)
                    return ((BitmapDrawable) drawable).getBitmap();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Returns null for any drawable that is neither a BitmapDrawable nor, from API 26, an
        // AdaptiveIconDrawable. It also returns null after any exception.
        return null;
    }

    public static ArrayList<String> loadFavoritePackages(
            SharedPreferences preferences
    ) {
        ArrayList<String> packages = new ArrayList<>();
        try {
            SharedPreferences pref = preferences;
            // Missing preferences give "[]", which yields an empty list.
            JSONArray array = new JSONArray(pref.getString(
                    "FavoritePackages", "[]"));

            for (int i = 0; i < array.length(); i++) {
                // A non-string element throws and stops the loop. The entries read before it are
                // still returned.
                packages.add((String) array.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packages;
    }

    public static void saveFavoritePackages(SharedPreferences preferences, ArrayList<String> packages) {
        JSONArray array = new JSONArray(packages);
        SharedPreferences.Editor pref = preferences.edit();
        // apply() writes asynchronously, and the whole list replaces the stored one.
        pref.putString("FavoritePackages", array.toString());
        pref.apply();
    }

    public static Boolean isNotificationListenerEnabled(Context context) {
        Object listenerLock = u_2.b;
        String string = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        Set<String> d;
        synchronized (u_2.b) {
            if (string != null) {
                // The setting is parsed again only when its string differs from the one stored on
                // the last parse. Otherwise the earlier package set is reused under the same lock.
                if (string.equals(u_2.c)) {
                    d = u_2.d;
                }
                else {
                    // A limit of -1 keeps trailing empty entries. unflattenFromString returns null
                    // for those, and such entries are skipped.
                    final String[] split = string.split(":", -1);
                    final HashSet<String> set = new HashSet<String>(split.length);
                    final String[] entries = split;
                    for (int length = entries.length, i = 0; i < length; ++i) {
                        final ComponentName unflattenFromString = ComponentName.unflattenFromString(entries[i]);
                        if (unflattenFromString != null) {
                            // Only package names are kept, so any enabled listener component from
                            // this package counts as enabled.
                            set.add(unflattenFromString.getPackageName());
                        }
                    }
                    u_2.d = set;
                    u_2.c = string;
                    d = u_2.d;
                }
            }
            else {
                // When the setting is absent, the last parsed set is used. If nothing was ever
                // parsed, that set is null and the result is false.
                d = u_2.d;
            }
        }
        final String packageName = context.getPackageName();
        return d != null && d.contains((Object)packageName);
    }

    public static q3.g_2 createBannerAd(Activity activity) {
        q3.g_2 adView = new q3.g_2(activity);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // adWidth is truncated toward zero. 1080 px at density 2.75 is 392.7, which becomes 392.
        int adWidth = (int) (widthPixels / density);
        q3.f_2 bannerSize = q3.f_2.i;
        iu1 adsHelper = k90.b;
        Resources resources = (activity.getApplicationContext() != null ? activity.getApplicationContext() : activity)
                .getResources();
        // Screen extent in dp used to cap the banner height; -1 when it cannot be determined
        int screenDp;
        if (resources != null) {
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            if (displayMetrics != null) {
                Configuration configuration = resources.getConfiguration();
                if (configuration != null) {
                    // The cap uses the height in dp in portrait and the width in dp in any other
                    // orientation.
                    if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        screenDp = Math.round(displayMetrics.heightPixels / displayMetrics.density);
                    } else {
                        screenDp = Math.round(displayMetrics.widthPixels / displayMetrics.density);
                    }
                } else {
                    screenDp = -1;
                }
            } else {
                screenDp = -1;
            }
        } else {
            screenDp = -1;
        }
        q3.f_2 adSize;
        // A screen extent that cannot be read falls back to the fixed size q3.f_2.k instead of a
        // computed one.
        if (screenDp == -1) {
            adSize = q3.f_2.k;
        } else {
            // Worked example for the banner height. A 1080 px wide screen at density 2.75 gives
            // adWidth 392. In portrait, a 2340 px height gives screenDp 851, so maxHeight is
            // min(90, round(127.65)) = 90. The height is capped at 15% of screenDp and never above
            // 90.
            int maxHeight = Math.min(90, Math.round(screenDp * 0.15F));
            // The tiers scale from 728x90 above 655 dp, fixed 81 for 633 to 655, scale from 468x60
            // for 527 to 632, fixed 68 for 433 to 526, and otherwise scale from 320x50. With
            // adWidth 392 that is round(392 / 320 * 50) = round(61.25) = 61.
            int preferredHeight = adWidth > 655 ? Math.round(adWidth / 728.0F * 90.0F)
                    : adWidth > 632 ? 81
                    : adWidth > 526 ? Math.round(adWidth / 468.0F * 60.0F)
                    : adWidth > 432 ? 68 : Math.round(adWidth / 320.0F * 50.0F);
            // The 50 dp floor is applied last, so it beats the cap. With screenDp 300, maxHeight
            // is 45, yet the height still comes out as 50.
            int height = Math.max(Math.min(preferredHeight, maxHeight), 50);
            adSize = new q3.f_2(adWidth, height);
        }
        adSize.d=true;
        adView.setAdSize(adSize);

        return adView;
    }

    // region Billing
    public static boolean hasUnlockPurchase(TimelineApplication application) {
        BillingClientLifecycle billing = application.getBillingLifecycle();
        // Owning any one of "candies", "coffee" or "unlock_key" counts as unlocked. A null
        // purchases holder gives false.
        if (billing.purchases != null)
            return PurchaseHelper.hasPurchase("candies", billing.purchases.getValue())
                    || PurchaseHelper.hasPurchase("coffee", billing.purchases.getValue())
                    || PurchaseHelper.hasPurchase("unlock_key", billing.purchases.getValue());
        return false;
    }
    // endregion
}
