package com.zalnovia.timeline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Collections;

/**
 * Test-only: sets the app paid by handing the billing lifecycle a purchase of the unlock key, as the
 * billing library's purchases-updated callback would.
 */
public final class BillingFixture {
    public static void setPaid(Context context, boolean pending) throws Exception {
        Purchase purchase = new Purchase("{\"productId\":\"unlock_key\",\"purchaseToken\":\"token\",\"acknowledged\":true,"
                + "\"purchaseState\":" + (pending ? 4 : 0) + "}", "");
        ((TimelineApplication) context.getApplicationContext()).getBillingLifecycle().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void setPaid(Context context) throws Exception {
        setPaid(context, false);
    }
}
