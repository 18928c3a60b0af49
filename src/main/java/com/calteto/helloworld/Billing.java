package com.calteto.helloworld;

import android.widget.Toast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import billing.StoreBilling;

/**
 * Purchases through the default store's billing (billing.StoreBilling stands in for it). Owned
 * products raise RadioApplication.appConfiguration, and StaticUtils.switchAppConfiguration turns
 * that level into the permanent-use flags, the buy buttons and the ads.
 */
public class Billing {
    // Products and their levels. A higher level includes the lower ones.
    static final String FUNCTIONS = "functions";       // 1: recording, sleep timer, self volume
    static final String STREAM_TITLE = "stream_title"; // 2: also stream titles and the volume booster
    static final String ALL = "all";                   // 100: everything, without ads
    static final List<String> PRODUCTS = Arrays.asList(FUNCTIONS, STREAM_TITLE, ALL);

    private MainActivity _activity;

    public Billing(MainActivity _activity) {
        this._activity = _activity;
        // Products bought earlier come back from the store at each start.
        applyProducts(StoreBilling.getOwnedProducts(PRODUCTS));
    }

    void purchase(String productId) {
        StoreBilling.purchase(productId, (id, purchased) -> purchaseResult(_activity, id, purchased));
    }

    /** Buys through the store that installed the app: Billing1 exists only for installer 2. */
    static void buy(String productId) {
        MainActivity activity = StaticUtils._activity;
        if (activity.billing1 != null)
            activity.billing1.purchase(productId);
        else
            activity.billing.purchase(productId);
    }

    static void purchaseResult(MainActivity activity, String productId, boolean purchased) {
        if (purchased) applyProducts(Collections.singletonList(productId));
        activity.runOnUiThread(() -> Toast.makeText(activity,
                purchased ? R.string.billingPurchaseCompleted : R.string.billingPurchaseNotCompleted, Toast.LENGTH_SHORT).show());
    }

    /** Raises the configuration to the highest level among the products; it never goes down. */
    static void applyProducts(List<String> productIds) {
        int level = 0;
        for (String productId : productIds)
            level = Math.max(level, ALL.equals(productId) ? 100 : STREAM_TITLE.equals(productId) ? 2 : FUNCTIONS.equals(productId) ? 1 : 0);
        if (level > RadioApplication.appConfiguration) {
            RadioApplication.appConfiguration = level;
            StaticUtils.switchAppConfiguration(level);
        }
    }
}
