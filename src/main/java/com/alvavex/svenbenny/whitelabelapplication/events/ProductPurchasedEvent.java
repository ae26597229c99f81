package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/**
 * Event to indicate if a product was purchased or not
 */
public class ProductPurchasedEvent {
    public int mResult;
    public ProductInfo mProduct;

    public ProductPurchasedEvent() {
        mResult = -1;
        mProduct = null;
    }

    public ProductPurchasedEvent(int mResult, ProductInfo mProduct) {
        this.mResult = mResult;
        this.mProduct = mProduct;
    }
}
