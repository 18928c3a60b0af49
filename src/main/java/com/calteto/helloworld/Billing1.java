package com.calteto.helloworld;

import android.content.Intent;

import billing.StoreBilling;

/**
 * Purchases through the second store's billing (installer 2; billing.StoreBilling stands in for
 * it). Its purchase result comes back as an activity result, which MainActivity forwards here.
 */
public class Billing1 implements StoreBilling.ResultListener {
    static final int REQUEST_PURCHASE = 4001;
    private MainActivity _activity;

    public Billing1(MainActivity _activity) {
        this._activity = _activity;
        Billing.applyProducts(StoreBilling.getOwnedProducts(Billing.PRODUCTS));
    }

    void purchase(String productId) {
        StoreBilling.purchaseForResult(productId, REQUEST_PURCHASE, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PURCHASE) return;
        // The store reads the result; anything but a paid purchase gives null.
        String productId = StoreBilling.parsePurchaseResult(resultCode, data);
        Billing.purchaseResult(_activity, productId, productId != null);
    }
}
