/*
 * Carries the product a purchase is requested for; the no-argument constructor leaves the product
 * null, so a handler may receive no product at all.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/**
 * Request to purchase a product
 */
public class PurchaseProductEvent {
    public ProductInfo mProduct;

    public PurchaseProductEvent() {
        mProduct = null;
    }

    public PurchaseProductEvent(ProductInfo product) {
        mProduct = product;
    }
}
