/*
 * Callback contract through which a billing provider reports setup, purchase, product-detail and
 * purchase-query results, each with an integer response code.
 */
package com.alvavex.svenbenny.billing;

import java.util.Collection;

public interface BillingListener {
    void onInitFinished(int responseCode);
    void onPurchaseFinished(int responseCode, ProductDetails sku);
    void onDetailsReceived(int responseCode, Collection<ProductDetails> details);
    void onQueryFinished(int responseCode, boolean isSubscriptionsSupported);
}
