/*
 * Contract for a billing backend driven by BillingManager: setup receives the BillingListener, and
 * results of setup, purchases, queries and detail lookups come back through its callbacks, while
 * consume returns its result directly.
 */
package com.alvavex.svenbenny.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

public interface BillingProvider {

    void setup(Context context, String productId, BillingListener listener);
    void launchPurchaseFlow(Activity activity, ProductDetails product, String productId);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void queryPurchases();
    void queryProductDetails(Collection<ProductDetails> products);
    boolean consume(ProductDetails details) throws UnsupportedOperationException;
    void close();


}
