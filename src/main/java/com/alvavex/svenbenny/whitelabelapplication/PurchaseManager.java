/*
 * Wraps the shared BillingManager in a singleton that follows the app's activity lifecycle. When a
 * WhiteLabelActivity starts and billing is not ready, it picks the store from resource flags,
 * registers on the EventBus and starts billing setup; the init-complete event then marks billing
 * ready. Purchases, detail queries, restores and activity results reach BillingManager only while
 * billing is ready, and their callbacks translate billing codes through mapResultCode. When a
 * WhiteLabelActivity is destroyed for good, billing is disposed and the manager unregisters from
 * the EventBus and from lifecycle callbacks.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alvavex.svenbenny.billing.BillingManager;
import com.alvavex.svenbenny.billing.ProductDetails;
import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.pagesuite.umcdroid.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

public class PurchaseManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = PurchaseManager.class.getSimpleName();
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile PurchaseManager instance;
    private static BillingManager billing;
    private int storeType;
    private boolean billingReady;
    /**
     * The last started WhiteLabelActivity; purchase launches the billing flow from it.
     */
    private Activity currentActivity;

    // Maps billing response codes to the result codes passed to listeners
    private int mapResultCode(int resultCode) {
        // Billing code 0 becomes 1 and 1001 becomes 6, for example; an unlisted code such as 1 or
        // 2 becomes -1. The 99 sent when billing is not ready does not go through this mapping.
        switch (resultCode) {
            case 0:
                return 1;
            case 3:
                return 5;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 1001:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Passes 1 and 2 through and turns any other store type into 0 before it reaches
     * BillingManager.init.
     */
    private static int normalizeStoreType(int storeType) {
        switch (storeType) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Returns an empty string for any store type other than 1 and 2, including 0.
     */
    public static String storeName(int storeType) {
        switch (storeType) {
            case 1:
                return "amazon";
            case 2:
                return "google";
            default:
                return "";
        }
    }

    private PurchaseManager() {
        billing = BillingManager.INSTANCE;
    }

    public static PurchaseManager getInstance() {
        if (instance == null) {
            synchronized (PurchaseManager.class) {
                if (instance == null) {
                    instance = new PurchaseManager();
                }
            }
        }
        return instance;
    }

    public boolean isBillingReady() {
        // Needs both conditions: the init event must have reported code 0, and BillingManager must
        // report itself initialized.
        return billingReady && billing.isInitialized();
    }

    private void initBilling(Context context, int storeType) {
        // The check keeps repeated starts that come before billing is ready from registering the
        // same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        this.storeType = storeType;
        billing.init(normalizeStoreType(storeType), context);
    }

    public void onEvent(BillingManagerInitCompleteEvent event) {
        // Any response other than 0 leaves billing not ready, so the next start of a
        // WhiteLabelActivity tries setup again.
        billingReady = event.mResponscode == 0;
    }

    public int getStoreType() {
        return storeType;
    }

    public String getStoreName() {
        return storeName(storeType);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // nothing to do
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Other activities are ignored, so currentActivity only ever holds a WhiteLabelActivity.
        if (activity instanceof WhiteLabelActivity) {
            if (!isBillingReady()) {
                int storeType = 0;
                // Amazon wins when both resource flags are true; with neither flag set, the store
                // type stays 0.
                if (activity.getResources().getBoolean(R.bool.store_amazon)) {
                    storeType = 1;
                } else if (activity.getResources().getBoolean(R.bool.store_google)) {
                    storeType = 2;
                }

                initBilling(activity.getApplicationContext(), storeType);
            }
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // nothing to do
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // nothing to do
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // nothing to do
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // nothing to do
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Configuration changes such as rotation skip teardown, so billing survives into the
        // recreated activity.
        if (activity instanceof WhiteLabelActivity && !activity.isChangingConfigurations()) {
            EventBus.getDefault().unregister(this);
            billingReady = false;
            if (billing != null) {
                billing.dispose();
            }
            // After this the manager gets no more lifecycle events, although the singleton
            // instance remains.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while billing is not ready are dropped.
        if (isBillingReady()) {
            billing.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void purchase(ProductInfo product, PurchaseListener listener) {
        if (!isBillingReady()) {
            // Reports 99 straight to the listener without contacting billing.
            listener.onPurchaseComplete(99, product);
        } else {
            ProductDetails details = new ProductDetails(product.getProductIdentifier(), product.getType());
            billing.purchase(currentActivity, details, new PurchaseCallback(product, listener));
        }
    }

    public void loadProductDetails(Collection<ProductInfo> products, ProductDetailsListener listener) {
        if (!isBillingReady()) {
            // Reports 99 with a null map when billing is not ready.
            listener.onProductDetailsLoaded(99, null);
        } else {
            List<ProductDetails> detailsList = new ArrayList<>();
            for (ProductInfo product : products) {
                String sku = product.getProductIdentifier();
                // Products without an identifier are left out of the request, but
                // ProductDetailsCallback still indexes them.
                if (!TextUtils.isEmpty(sku)) {
                    detailsList.add(new ProductDetails(sku, product.getType()));
                }
            }
            billing.queryProductDetails(detailsList, new ProductDetailsCallback(listener, products, detailsList));
        }
    }

    public void restorePurchases() {
        if (isBillingReady()) {
            // Only a query flagged as an account registration query reloads the library; the
            // response code is not checked.
            billing.queryPurchases(new BillingManager.QueryListener() {
                @Override
                public void onQueryFinished(int responseCode, boolean isAccountRegistrationQuery) {
                    if (isAccountRegistrationQuery) {
                        FulfillmentService.getInstance().loadLibrary();
                    }
                }
            });
        }
    }

    public boolean isProductOwned(ProductDetails details) throws UnsupportedOperationException {
        if (!isBillingReady()) {
            return false;
        }
        // The answer is whatever BillingManager.consume returns; without ready billing it is
        // false.
        return billing.consume(details);
    }

    private void requestProductDetails(ProductDetailsCallback callback) {
        // Queues the same request list again with this callback, for the retry on response code 2.
        billing.queueProductDetails(callback.requestedProducts, callback);
    }

    public interface PurchaseListener {
        void onPurchaseComplete(int responseCode, ProductInfo productInfo);
    }

    public interface ProductDetailsListener {
        void onProductDetailsLoaded(int responseCode, android.support.v4.util.LongSparseArray<ProductDetails> detailsMap);
    }

    private class PurchaseCallback implements BillingManager.PurchaseListener {
        ProductInfo product;
        PurchaseListener listener;

        public PurchaseCallback(ProductInfo product, PurchaseListener listener) {
            this.product = product;
            this.listener = listener;
        }

        @Override
        public void onPurchaseFinished(int responseCode, ProductDetails details) {
            // With a null listener the product is only logged, and no result is delivered.
            if (listener == null) {
                Logger.error(TAG, "Purchase is complete but has no listener. product: " + product);
            } else {
                listener.onPurchaseComplete(mapResultCode(responseCode), product);
            }
        }
    }

    private class ProductDetailsCallback implements BillingManager.DetailsListener {
        Collection<ProductDetails> requestedProducts;
        Map<String, ProductInfo> productsBySku;
        ProductDetailsListener listener;

        public ProductDetailsCallback(ProductDetailsListener listener, Collection<ProductInfo> products, Collection<ProductDetails> requested) {
            this.listener = listener;
            this.productsBySku = new HashMap<>();
            // Keyed by product identifier so that returned details can be traced back to their
            // ProductInfo; a later product with the same identifier replaces an earlier one.
            for (ProductInfo productInfo : products) {
                productsBySku.put(productInfo.getProductIdentifier(), productInfo);
            }
            this.requestedProducts = requested;
        }

        @Override
        public void onDetailsReceived(int responseCode, Collection<ProductDetails> details) {
            if (listener == null) {
                Logger.error(TAG, "ProductDetails is complete but has no listener.");
            } else if (responseCode == 2) {
                requestProductDetails(this);
            } else {
                // Details whose sku matches no requested product are dropped, and the rest are
                // keyed by product id: a detail for sku X that belongs to product id 42 lands at
                // key 42.
                android.support.v4.util.LongSparseArray<ProductDetails> detailsById = new android.support.v4.util.LongSparseArray<>();
                if (details != null) {
                    for (ProductDetails productDetails : details) {
                        ProductInfo info = productsBySku.get(productDetails.getSku());
                        if (info != null) {
                            detailsById.put(info.getId(), productDetails);
                        }
                    }
                }
                listener.onProductDetailsLoaded(mapResultCode(responseCode), detailsById);
            }
        }
    }
}
