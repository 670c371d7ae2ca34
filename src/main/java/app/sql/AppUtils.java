/*
 * Static helpers for an Android app: starting the Play purchase flow for the "unlock_key" SKU and
 * checking owned SKUs through the application's BillingClientLifecycle, showing dialogs that lead
 * to notification-listener or usage-access settings, checking overlay, usage-stats and listener
 * permissions, detecting MIUI, turning drawables into bitmaps, storing favorite package names as
 * JSON in SharedPreferences, and sizing a banner AdView. The methods do not call each other,
 * except that runConfirmedAction calls launchBillingFlow and showNotificationAccessDialog calls
 * isNotificationListenerEnabled. The only state they share is outside the class: the billing
 * lifecycle held by the application and the "FavoritePackages" preference key. The billing helpers
 * only work once that lifecycle has loaded SKU details or purchases.
 */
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

import androidx.core.app.NotificationManagerCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;
import com.zalnovia.timeline.billing.BillingClientLifecycle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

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

/**
 * Holds only static methods and keeps no fields of its own.
 */
public final class AppUtils {

    /**
     * Declares no methods.
     */
    public interface Callback {
    }

    // Builds the buy-intent request for the "unlock_key" SKU and starts the Play purchase flow
    public static void launchBillingFlow(Activity activity) {
        // Nothing is returned to the caller. Every outcome goes to the purchases listener and is logged.
        TimelineApplication application = (TimelineApplication)activity.getApplication();
        // The SKU map's getValue() may be null before details have been queried, so it is checked
        // before the "unlock_key" lookup.
        BillingClientLifecycle billingClient = application.getBillingLifecycle();
        SkuDetails skuDetails = null;
        if (billingClient.skuDetailsMap.getValue() != null)
            skuDetails = billingClient.skuDetailsMap.getValue().get("unlock_key");
        // A missing SKU is only logged, and the method returns without opening any purchase
        // screen.
        if (skuDetails == null) {
            Log.e("Billing", "Could not find SkuDetails to make purchase.");
            return;
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult billingResult;
        BillingClient client = billingClient.billingClient;
        boolean ready = client.isReady();

        if (!ready) {
            // This only logs. launchBillingFlow checks readiness again and reports
            // SERVICE_DISCONNECTED.
            Log.e("BillingLifecycle", "launchBillingFlow: BillingClient is not ready");
        }
        // The result here only describes whether the flow could be launched. It does not describe
        // whether the user bought anything.
        billingResult = client.launchBillingFlow(activity, billingFlowParams);
        BillingResult billingResult1 = billingResult;
        // The log line joins the numeric response code and the debug message, for example
        // "launchBillingFlow: BillingResponse 0 " followed by the message.
        Log.d("BillingLifecycle", new StringBuilder("launchBillingFlow: BillingResponse ").append(billingResult1.getResponseCode()).append(" ").append(billingResult1.getDebugMessage()).toString());
    }

    /**
     * The confirmed action is the purchase of the unlock key.
     */
    public static void runConfirmedAction(Activity activity) {
        launchBillingFlow(activity);
    }

    /**
     * The dialog is built and shown only while the listener is not enabled, and null is returned
     * otherwise, so callers must null-check. It cannot be cancelled, and its single OK button
     * passes the activity and requestCode to NotificationAccessClickListener.
     */
    public static AlertDialog showNotificationAccessDialog(Activity activity, Integer requestCode) {
        Resources res = activity.getResources();
        AlertDialog alertDialog = null;
        if (!isNotificationListenerEnabled(activity)) {
            String title = res.getString(R.string.noti_access_required);
            String msg = res.getString(R.string.noti_access_required_desc);
            NotificationAccessClickListener okListener = new NotificationAccessClickListener(activity, requestCode);
            alertDialog = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(
                            res.getString(android.R.string.ok),
                            okListener)
                    .create();

            alertDialog.show();
        }
        return alertDialog;
    }

    /**
     * Multiplies by the system display density and truncates toward zero, for example 10 dp at
     * density 1.5 gives 15 px, and 3 dp at 1.33 gives 3.99, which becomes 3.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Cancelability follows usageAccessRequired. When it is false, the dialog cannot be dismissed
     * with back and offers only OK. When it is true, a Cancel button routed to cancelListener is
     * added.
     */
    public static void showUsageAccessDialog(final Activity activity, boolean usageAccessRequired, CancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCancelable(usageAccessRequired)
                .setTitle(activity.getString(R.string.app_usage_access_settings_dialog_title_v2))
                .setMessage(activity.getString(R.string.app_usage_access_settings_dialog_title_desc_v2))
                .setPositiveButton(
                        activity.getString(android.R.string.ok),
                        new UsageAccessClickListener(activity));
        if(usageAccessRequired) {
            builder.setNegativeButton(
                    activity.getString(android.R.string.cancel),
                    cancelListener
            );
        }
        builder.create().show();
    }

    /**
     * Three API ranges apply. Below 23 the permission is treated as granted. From 27,
     * Settings.canDrawOverlays decides. For 23 to 26 the SYSTEM_ALERT_WINDOW app-op is read, and
     * only MODE_ALLOWED counts.
     */
    public static boolean hasOverlayPermission(Context context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                return Settings.canDrawOverlays(context);
            }
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Outside an incoming binder call, Binder.getCallingUid() returns this process's own
            // uid.
            int mode = manager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
            return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Only an exact MODE_ALLOWED counts as granted. MODE_DEFAULT, ignored or errored modes and a
     * missing AppOpsManager all give false.
     */
    public static boolean hasUsageStatsPermission(Activity activity) {
        AppOpsManager appOps = (AppOpsManager)
                activity.getSystemService(Context.APP_OPS_SERVICE);
        if(appOps == null)
            return false;
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), activity.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Runs getprop and reads only the first output line. readLine() returns null on empty output,
     * and TextUtils.isEmpty treats null as empty, so a non-MIUI device or an IOException gives
     * false.
     */
    public static boolean isMiui() {
        BufferedReader reader = null;
        String miui = "";
        try {
            // MIUI reports its version through this system property
            Process p = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            miui = reader.readLine();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            miui = "";
        }  finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        return !TextUtils.isEmpty(miui);
    }

    /**
     * A BitmapDrawable's own bitmap is returned directly. Adaptive icons are rendered at intrinsic
     * size into a new ARGB_8888 bitmap. Below API 26 only BitmapDrawable is handled, and any other
     * type gives null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (drawable instanceof BitmapDrawable) {
                    return ((BitmapDrawable) drawable).getBitmap();
                } else if (drawable instanceof AdaptiveIconDrawable) {
                    Drawable[] layers = new Drawable[2];
                    layers[0] = ((AdaptiveIconDrawable) drawable).getBackground();
                    layers[1] = ((AdaptiveIconDrawable) drawable).getForeground();
                    // Stacking the background under the foreground in a LayerDrawable lets both
                    // layers be drawn with one bounds setting.
                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                    Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    layerDrawable.draw(canvas);
                    return bitmap;
                }
            } else {
                if (drawable instanceof BitmapDrawable)
                    return ((BitmapDrawable) drawable).getBitmap();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The stored value defaults to "[]", so a missing key yields an empty list.
     */
    public static ArrayList<String> loadFavoritePackages(
            SharedPreferences preferences
    ) {
        ArrayList<String> packages = new ArrayList<>();
        // Malformed JSON gives an empty list. A non-string element throws ClassCastException
        // partway through the loop, so only the elements before it are returned. Order and
        // duplicates are kept as stored.
        try {
            JSONArray array = new JSONArray(preferences.getString(
                    "FavoritePackages", "[]"));

            for (int i = 0; i < array.length(); i++) {
                packages.add((String) array.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packages;
    }

    /**
     * Replaces the whole stored list with its JSON array form, in the same format
     * loadFavoritePackages reads. apply() writes asynchronously, but a later read from the same
     * preferences already sees the new value.
     */
    public static void saveFavoritePackages(SharedPreferences preferences, ArrayList<String> packages) {
        JSONArray array = new JSONArray(packages);
        SharedPreferences.Editor pref = preferences.edit();
        pref.putString("FavoritePackages", array.toString());
        pref.apply();
    }

    public static Boolean isNotificationListenerEnabled(Context context) {
        // Any enabled listener component from this package counts as enabled.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /**
     * The ad width is the screen width in dp, truncated. For example, 1080 px at density 2.75
     * gives 392.
     */
    public static AdView createBannerAd(Activity activity) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        Resources resources = (activity.getApplicationContext() != null ? activity.getApplicationContext() : activity)
                .getResources();
        // Screen extent in dp used to cap the banner height; -1 when it cannot be determined
        int screenDp;
        if (resources != null) {
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            if (displayMetrics != null) {
                Configuration configuration = resources.getConfiguration();
                if (configuration != null) {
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
        AdSize adSize;
        // A screen extent that cannot be read falls back to the fixed size AdSize.INVALID instead of a
        // computed one.
        if (screenDp == -1) {
            adSize = AdSize.INVALID;
        } else {
            // The height is capped at 90 dp or 15% of the screen extent, whichever is smaller. For
            // example, screenDp 851 gives 128, so the cap is 90.
            int maxHeight = Math.min(90, Math.round(screenDp * 0.15F));
            // The preferred height scales with width by standard banner ratios, using 320x50 for
            // the narrowest screens and 728x90 for the widest. For example, adWidth 392 is at most
            // 432, so round(392/320*50) gives 61. At 800 it gives 99, which is then capped to 90.
            int preferredHeight = adWidth > 655 ? Math.round(adWidth / 728.0F * 90.0F)
                    : adWidth > 632 ? 81
                    : adWidth > 526 ? Math.round(adWidth / 468.0F * 60.0F)
                    : adWidth > 432 ? 68 : Math.round(adWidth / 320.0F * 50.0F);
            // The 50 dp floor is applied last, so it wins even when the 15% cap falls below 50.
            int height = Math.max(Math.min(preferredHeight, maxHeight), 50);
            adSize = new AdSize(adWidth, height);
        }
        adView.setAdSize(adSize);

        return adView;
    }

    // region Billing
    public static boolean hasUnlockPurchase(TimelineApplication application) {
        BillingClientLifecycle billing = application.getBillingLifecycle();
        if (billing.purchases != null)
            return PurchaseHelper.hasPurchase("candies", billing.purchases.getValue())
                    || PurchaseHelper.hasPurchase("coffee", billing.purchases.getValue())
                    || PurchaseHelper.hasPurchase("unlock_key", billing.purchases.getValue());
        return false;
    }
    // endregion
}
