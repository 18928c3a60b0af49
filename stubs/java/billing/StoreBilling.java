// Stand-in for both app stores' billing services (not rebuilt here): nothing is owned, every purchase ends unpaid.
package billing;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for both app stores' billing services (the default store's billing and the second
 * store's in-app purchases), which are not rebuilt here. No product is owned and every purchase
 * ends unpaid. Only test code may set paid to true; then every product is owned and every
 * purchase succeeds. The second store's purchase screen is PurchaseActivity.
 */
public class StoreBilling {
    public static boolean paid = false;
    public static final String EXTRA_PRODUCT_ID = "productId";

    /** The default store hands the purchase result to a callback. */
    public interface PurchaseListener {
        void onPurchaseResult(String productId, boolean purchased);
    }

    /** The products among productIds that the user owns. */
    public static List<String> getOwnedProducts(List<String> productIds) {
        return paid ? new ArrayList<>(productIds) : new ArrayList<String>();
    }

    public static void purchase(String productId, PurchaseListener listener) {
        listener.onPurchaseResult(productId, paid);
    }

    /** The product a purchase result names, or null when it is not paid. */
    public static String parsePurchaseResult(int resultCode, Intent data) {
        return paid && resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(EXTRA_PRODUCT_ID) : null;
    }
}
