package timeline.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public final class PurchaseHelper {

    /**
     * True when the list holds a completed (PURCHASED, not PENDING) purchase of the product.
     */
    public static boolean hasPurchase(String sku, List<Purchase> purchases) {
        if (purchases == null)
            return false;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getProducts().contains(sku))
                return true;
        }
        return false;
    }
}
