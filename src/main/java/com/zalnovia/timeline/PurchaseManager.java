/*
 * Wraps an IabHelper for one activity: it starts billing setup when Build.PRODUCT is not one of
 * the listed values and a network is available, queries owned items, and launches the purchase
 * flow for the unlock item. Setup ends by querying inventory, whose listener reports the result to
 * the activity and continues into a purchase requested before setup had finished. Purchase-flow
 * results reach the helper only through handleActivityResult, which the activity forwards.
 * Outcomes go to the activity's purchased or notPurchasedYet method, chosen by its concrete class.
 */
package com.zalnovia.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.zalnovia.timeline.activity.BasicOptionsActivity;
import com.zalnovia.timeline.activity.MainActivity;
import com.zalnovia.timeline.activity.NotificationTypeActivity;
import com.zalnovia.timeline.activity.RecordingOptionsActivity;
import com.zalnovia.timeline.activity.SavedNotificationsActivity;
import com.zalnovia.timeline.activity.ViewOptionsActivity;
import com.zalnovia.timeline.util.IabHelper;
import com.zalnovia.timeline.util.IabResult;
import com.zalnovia.timeline.util.Inventory;
import com.zalnovia.timeline.util.Purchase;

public class PurchaseManager {
    static final String TAG = "";

    private Activity mActivity;

    private IabHelper mHelper;

    /**
     * Set once setup succeeded and the inventory query was started; startPurchasing launches the
     * flow directly only when it is true.
     */
    private Boolean mIsHelperSetupFinished = false;

    /**
     * Set when startPurchasing begins setup itself, so the inventory listener continues into the
     * purchase; cleared after every inventory result.
     */
    private Boolean mWaitingForSetupFinished = false;

    /**
     * Owning any one of these three items counts as purchased; only the unlock item is offered for
     * purchase here.
     */
    private String SKU_CANDIES = "candies";
    private String SKU_COFFEE = "coffee";
    private String SKU_UNLOCK_KEY = "unlock_key";

    private IabHelper.QueryInventoryFinishedListener mInventoryListener;

    private String mBase64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    public PurchaseManager(Activity activity) {
        mActivity = activity;

        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (mActivity == null) return;
                if (mHelper == null || result == null || purchase == null) {
                    complain(mActivity.getString(R.string.error_purchasing));
                } else if (result.isFailure()) {
                    // 7: item already owned
                    if (result.getResponse() == 7) {
                        // For an already-owned item, inventory is queried again so the activity's
                        // state comes from what is actually owned.
                        complain(mActivity.getString(R.string.already_purchased));
                        try {
                            mHelper.queryInventoryAsync(mInventoryListener);
                        } catch (Exception e) {
                            e.printStackTrace();
                            complain(mActivity.getString(R.string.problem_set_billing));
                        }
                    } else {
                        complain(mActivity.getString(R.string.error_purchasing));
                    }
                } else if (!mActivity.isFinishing()) {
                    // Only a successful result with a live activity reaches here: the unlock item
                    // in purchase state 0 counts as bought; any other state or item counts as not
                    // bought.
                    if (purchase.getSku().equals(SKU_UNLOCK_KEY)) {
                        if (purchase.getPurchaseState() == 0) {
                            alert(mActivity.getString(R.string.purchasing_succeed));
                            purchased(true);
                        } else {
                            purchased(false);
                        }
                    } else {
                        purchased(false);
                    }
                }
            }
        };

        mInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // A null result or inventory, or a finishing activity, reports nothing; the
                // waiting flag is still cleared below.
                if (mActivity != null && !mActivity.isFinishing() && result != null && inventory != null) {
                    if (result.isFailure()) {
                        purchased(false);
                    } else if (!inventory.hasPurchase(SKU_CANDIES) && !inventory.hasPurchase(SKU_COFFEE) && !inventory.hasPurchase(SKU_UNLOCK_KEY)) {
                        purchased(false);
                    } else {
                        // When several items are owned, candies wins over coffee, which wins over
                        // the unlock item, and only the chosen purchase's state is checked.
                        Purchase targetPurchase = inventory.hasPurchase(SKU_CANDIES) ?
                                inventory.getPurchase(SKU_CANDIES) :
                                (inventory.hasPurchase(SKU_COFFEE) ?
                                        inventory.getPurchase(SKU_COFFEE) :
                                        inventory.getPurchase(SKU_UNLOCK_KEY));
                        if (targetPurchase.getPurchaseState() == 0) {
                            purchased(true);
                        } else {
                            purchased(false);
                        }
                    }
                    // By now mIsHelperSetupFinished is true, so startPurchasing takes the launch
                    // branch instead of starting setup again.
                    if (mWaitingForSetupFinished)
                        startPurchasing();
                }
                // Outside the check, so a dropped result also ends the wait and a later
                // startPurchasing may start setup anew.
                mWaitingForSetupFinished = false;
            }
        };

        mHelper = new IabHelper(mActivity, mBase64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        // Setup is skipped here for the listed products or when offline; startPurchasing can start
        // it later.
        if (!"google_sdk".equals(Build.PRODUCT) &&
                !"sdk".equals(Build.PRODUCT) &&
                !"sdk_x86".equals(Build.PRODUCT) &&
                !"vbox86p".equals(Build.PRODUCT) &&
                Utils.isNetworkAvailable(mActivity)) {
            startSetup();
        }
    }

    /**
     * On success the inventory query is started first, and the ready flag is set only if that call
     * did not throw.
     */
    private void startSetup() {
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (mActivity == null) return;
                if (mHelper == null || mInventoryListener == null) {
                    complain(mActivity.getString(R.string.problem_set_billing));
                } else if (result.isSuccess()) {
                    try {
                        mHelper.queryInventoryAsync(mInventoryListener);
                        mIsHelperSetupFinished = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        complain(mActivity.getString(R.string.problem_set_billing));
                    }
                } else {
                    complain(mActivity.getString(R.string.problem_set_billing));
                }
            }
        });
    }

    /**
     * Order of checks: listed products return silently, a missing helper complains, finished setup
     * launches the flow when online, an offline device gets a network error, a first early request
     * starts setup and waits, and another request while waiting complains.
     */
    public void startPurchasing() {
        if (mActivity == null)
            return;
        if ("google_sdk".equals(Build.PRODUCT) ||
                "sdk".equals(Build.PRODUCT) ||
                "sdk_x86".equals(Build.PRODUCT) ||
                "vbox86p".equals(Build.PRODUCT))
            return;
        if (mHelper == null || mPurchaseFinishedListener == null) {
            complain(mActivity.getString(R.string.problem_set_billing));
        } else if (mIsHelperSetupFinished) {
            if (Utils.isNetworkAvailable(mActivity)) {
                try {
                    // Ends any async operation the helper still has flagged, since the purchase
                    // flow cannot start while another is flagged.
                    mHelper.flagEndAsync();
                    // The helper matches request code 10011 when handleActivityResult later passes
                    // it the activity result; the developer payload is empty.
                    mHelper.launchPurchaseFlow(mActivity, SKU_UNLOCK_KEY, 10011, mPurchaseFinishedListener, "");
                } catch (IllegalStateException e) {
                    complain(mActivity.getString(R.string.problem_set_billing));
                }
            } else {
                complain(mActivity.getString(R.string.network_error));
            }
        } else if (!Utils.isNetworkAvailable(mActivity)) {
            complain(mActivity.getString(R.string.network_error));
        } else if (!mWaitingForSetupFinished) {
            mWaitingForSetupFinished = true;
            startSetup();
        } else {
            complain(mActivity.getString(R.string.problem_set_billing));
        }
    }

    /**
     * True only when the helper exists and consumed the result, so the activity can skip its own
     * handling in that case.
     */
    public Boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts any developer payload.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        return true;
    }

    private void complain(String message) {
        alert(message);
    }

    private void alert(String message) {
        // Shows no toast once the activity is gone or finishing.
        if (mActivity == null || mActivity.isFinishing()) return;
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Passes the outcome to six activity types by concrete class; any other activity receives no
     * call.
     */
    private void purchased(boolean purchase) {
        if (purchase) {
            if (mActivity instanceof MainActivity) {
                ((MainActivity)mActivity).purchased();
            } else if (mActivity instanceof RecordingOptionsActivity) {
                ((RecordingOptionsActivity)mActivity).purchased();
            } else if (mActivity instanceof SavedNotificationsActivity) {
                ((SavedNotificationsActivity)mActivity).purchased();
            } else if (mActivity instanceof NotificationTypeActivity) {
                ((NotificationTypeActivity)mActivity).purchased();
            } else if (mActivity instanceof ViewOptionsActivity) {
                ((ViewOptionsActivity)mActivity).purchased();
            } else if (mActivity instanceof BasicOptionsActivity) {
                ((BasicOptionsActivity)mActivity).purchased();
            }
        } else {
            if (mActivity instanceof MainActivity) {
                ((MainActivity)mActivity).notPurchasedYet();
            } else if (mActivity instanceof RecordingOptionsActivity) {
                ((RecordingOptionsActivity)mActivity).notPurchasedYet();
            } else if (mActivity instanceof SavedNotificationsActivity) {
                ((SavedNotificationsActivity)mActivity).notPurchasedYet();
            } else if (mActivity instanceof NotificationTypeActivity) {
                ((NotificationTypeActivity)mActivity).notPurchasedYet();
            } else if (mActivity instanceof ViewOptionsActivity) {
                ((ViewOptionsActivity)mActivity).notPurchasedYet();
            } else if (mActivity instanceof BasicOptionsActivity) {
                ((BasicOptionsActivity)mActivity).notPurchasedYet();
            }
        }
    }
}
