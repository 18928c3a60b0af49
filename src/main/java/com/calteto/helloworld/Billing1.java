package com.calteto.helloworld;

import android.content.Intent;

import billing.PurchaseActivity;
import billing.StoreBilling;

/**
 * Purchases through the second store's billing (installer 2; billing.StoreBilling and its
 * PurchaseActivity stand in for it). Its purchase screen is started for a result, which comes back
 * to MainActivity.onActivityResult and is forwarded here.
 */
public class Billing1 {
    static final int REQUEST_PURCHASE = 4001;
    private MainActivity _activity;

    public Billing1(MainActivity _activity) {
        this._activity = _activity;
    }

    void purchase(String productId) {
        _activity.startActivityForResult(new Intent(_activity, PurchaseActivity.class)
                .putExtra(StoreBilling.EXTRA_PRODUCT_ID, productId), REQUEST_PURCHASE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PURCHASE) return;
        // The store reads the result; anything but a paid purchase gives null.
        String productId = StoreBilling.parsePurchaseResult(resultCode, data);
        Billing.purchaseResult(_activity, productId, productId != null);
    }
}
