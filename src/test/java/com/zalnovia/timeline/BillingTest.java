/*
 * With no billing service under Robolectric, the client must never become ready and the app must
 * stay locked. A pending purchase from BillingFixture must not unlock it, but a completed one
 * must.
 */
package com.zalnovia.timeline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalnovia.timeline.billing.BillingClientLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sql.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void billingUnavailable_staysUnpaid_onlyACompletedPurchaseUnlocks() throws Exception {
        TimelineApplication app = (TimelineApplication) RuntimeEnvironment.getApplication();
        BillingClientLifecycle billing = app.getBillingLifecycle();
        billing.create();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(billing.billingClient.isReady());
        assertFalse(AppUtils.hasUnlockPurchase(app));

        // Purchase state 4 marks the purchase as pending, which must not count as the unlock.
        BillingFixture.setPaid(app, true);
        assertFalse(AppUtils.hasUnlockPurchase(app));

        BillingFixture.setPaid(app);
        assertTrue(AppUtils.hasUnlockPurchase(app));
        billing.destroy();
    }
}
