/*
 * Singleton front end that picks a billing provider by API version, forwards requests to it, and
 * routes the provider's callbacks back to one caller-supplied listener per request kind. Purchase,
 * purchase query and product-detail lookup each allow one request in flight: a second call while a
 * listener is stored is answered at once with a busy code, 1001 for purchases and 2 otherwise.
 * Detail lookups answer cached SKUs immediately, send the rest to the provider, and can be queued
 * to run in order when the current lookup returns. init must come first, and most calls do nothing
 * until onInitFinished reports code 0.
 */
package com.alvavex.svenbenny.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent;
import com.alvavex.svenbenny.inapp.BillingServiceV2;
import com.alvavex.svenbenny.purchase.BillingServiceV1;

import de.greenrobot.event.EventBus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class BillingManager implements BillingListener {

    private static final String TAG = BillingManager.class.getSimpleName();

    /**
     * Sole instance, since the constructor is private.
     */
    public static final BillingManager INSTANCE = new BillingManager();

    /**
     * Static, so it is shared; null until init builds one and again after dispose, and init only
     * builds one while it is null.
     */
    private static BillingProvider provider;

    private static boolean loggingEnabled = false;


    /**
     * A non-null slot means that request kind is busy; each slot is cleared after its callback
     * fires once.
     */
    private static PurchaseListener purchaseListener;
    private static QueryListener queryListener;
    private static DetailsListener detailsListener;
    /**
     * Details from successful lookups keyed by SKU; entries are overwritten but never removed, and
     * dispose leaves them in place.
     */
    private Map<String, ProductDetails> productCache = new HashMap<String, ProductDetails>();

    /**
     * Set only by onInitFinished, so it stays false for version 0 and until the provider reports
     * its setup.
     */
    private static boolean initialized = false;


    /**
     * Detail lookups waiting for the current one; onDetailsReceived starts the next, first in
     * first out.
     */
    private Queue<QueuedRequest> pendingRequests = new ArrayDeque<QueuedRequest>();

    private class QueuedRequest {
        Collection<ProductDetails> products;
        DetailsListener listener;

        public QueuedRequest(Collection<ProductDetails> products, DetailsListener listener) {
            this.products = products;
            this.listener = listener;
        }
    }

    private BillingManager() {

    }


    /**
     * Initialize the billing manager with the specified version
     */
    public void init(int apiVersion ,Context context) {
        // Versions 1 and 2 build a provider and start its setup; version 0 or any other number
        // leaves provider null, so nothing starts and initialized stays false.
        if (provider == null) {
            switch (apiVersion) {
                case 0:
                    //Disable InApp-Purchase Entirely
                    initialized = false;
                    break;
                case 1:
                    provider = new BillingServiceV1();
                    break;
                case 2:
                    // Passes this manager's logging flag to the version 2 service through its
                    // static field.
                    BillingServiceV2.loggingEnabled = loggingEnabled;
                    provider = new BillingServiceV2();
                    break;
            }

            if (provider != null) {
                // This manager is the provider's listener; its onInitFinished sets initialized
                // from the reported code.
                provider.setup(context, null, this);
            }
        }

    }

    public boolean isInitialized() {
        return initialized;
    }


    /**
     * Lets a later init build a new provider; initialized, the listener slots, cache and queue are
     * left unchanged.
     */
    public void dispose() {
        if(provider!= null) {
            provider.close();
            provider = null;
        }
    }


    /**
     * Not gated on initialized; while a purchase is in flight the new listener gets 1001 and the
     * provider is not called.
     */
    public void purchase(Activity activity, ProductDetails product, PurchaseListener listener) {
        if (purchaseListener != null) {
            listener.onPurchaseFinished(1001, product);
        } else {
            purchaseListener = listener;
            provider.launchPurchaseFlow(activity, product, null);
        }

    }

    /**
     * Before a successful init nothing happens and the listener is never called.
     */
    public void queryProductDetails(Collection<ProductDetails> products, DetailsListener listener) {
        if (initialized) {
            if (detailsListener != null) {
                log(TAG, "Already getting billing details, respond busy");
                listener.onDetailsReceived(2, products);
            } else {
                Collection<ProductDetails> inCache = new ArrayList<ProductDetails>();
                // Starts with every requested item and removes the cached ones. Example: A, B, C
                // with B cached gives inCache [cached B] and notCached [A, C].
                Collection<ProductDetails> notCached = new ArrayList<ProductDetails>(products);

                for (ProductDetails productDetails : products) {
                    if (productCache.containsKey(productDetails.getSku())) {
                        // Adds the cached object rather than the caller's, so cached title, price
                        // and description come back.
                        inCache.add(productCache.get(productDetails.getSku()));
                        notCached.remove(productDetails);
                    }
                }


                if (!inCache.isEmpty()) {
                    log(TAG, "Found objects in cache " + inCache.size() + "/" + products.size());
                    // The listener may be called twice: here for cached items, then again from the
                    // provider for the rest.
                    listener.onDetailsReceived(0, inCache);
                }

                if (!notCached.isEmpty()) {
                    log(TAG, "Requesting details from handler " + notCached.size() + "/" + products.size());
                    // Marks a lookup in flight until onDetailsReceived; when everything was cached
                    // it stays null, so no busy state is left.
                    detailsListener = listener;
                    provider.queryProductDetails(notCached);
                }
            }
        }
    }


    /**
     * Returns true when the lookup started now or was queued, and false before init.
     */
    public boolean queueProductDetails(Collection<ProductDetails> products, DetailsListener listener) {
        boolean result = false;
        if (initialized) {
            if (detailsListener == null) {
                result = true;
                queryProductDetails(products, listener);
            } else {
                log(TAG, "Adding product details call to queue");
                result = pendingRequests.add(new QueuedRequest(products, listener));
            }
        }
        return result;
    }

    public void queryPurchases(QueryListener listener) {
        if (initialized) {
            // Busy answer: code 2 with subscriptions reported unsupported; the provider is not
            // asked.
            if (queryListener != null) {
                listener.onQueryFinished(2, false);
            } else {
                queryListener = listener;
                provider.queryPurchases();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (initialized) {
            provider.onActivityResult(requestCode, resultCode, data);
        }


    }

    /**
     * Returns false before init; otherwise the provider's result, which may throw
     * UnsupportedOperationException.
     */
    public boolean consume(ProductDetails details) throws UnsupportedOperationException {
        boolean result = false;
        if (initialized) {
            result = provider.consume(details);
        }
        return result;
    }

    @Override
    public void onPurchaseFinished(int responseCode, ProductDetails sku) {
        // Delivers once and frees the slot for the next purchase; a callback with no stored
        // listener is dropped.
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFinished(responseCode, sku);
            purchaseListener = null;
        }
    }

    @Override
    public void onDetailsReceived(int responseCode, Collection<ProductDetails> details) {
        if (detailsListener != null) {
            detailsListener.onDetailsReceived(responseCode, details);
            // Must be cleared before polling, because queryProductDetails answers busy while
            // detailsListener is set and would refuse the queued request.
            detailsListener = null;

            // Only one queued request is started per result; the rest wait their turn.
            QueuedRequest request = pendingRequests.poll();
            if (request != null) {
                log(TAG, "processing queue");
                queryProductDetails(request.products, request.listener);
            }
        }

        log(TAG, "Got product details responseCode: " + responseCode);

        // Caching runs even when no listener was waiting, but only for code 0 with a non-null
        // collection.
        if (responseCode == 0 && details != null) {
            for (ProductDetails productDetails : details) {
                productCache.put(productDetails.getSku(), productDetails);
            }
        }

    }

    @Override
    public void onQueryFinished(int responseCode,
                                boolean isSubscriptionsSupported) {

        if (queryListener != null) {
            queryListener.onQueryFinished(responseCode, isSubscriptionsSupported);
            queryListener = null;
        }

    }

    @Override
    public void onInitFinished(int mResponscode) {
        // Any code other than 0 leaves the manager uninitialized; a later callback with 0 still
        // sets it.
        initialized = mResponscode == 0;

        BillingManagerInitCompleteEvent event = new BillingManagerInitCompleteEvent();
        event.mResponscode=mResponscode;
        // init takes no callback, so completion and the raw code are broadcast on the default
        // EventBus.
        EventBus.getDefault().post(event);

    }


    private static void log(String tag, String message) {
        // Debug output only when loggingEnabled, which starts false.
        if (loggingEnabled) {
            Log.d(tag, message);
        }
    }


    /**
     * Per-request callbacks matching the BillingListener methods, so callers implement only the
     * one they need.
     */
    public interface PurchaseListener {
        void onPurchaseFinished(int responseCode, ProductDetails sku);
    }

    public interface QueryListener {
        void onQueryFinished(int responseCode, boolean isSubscriptionsSupported);
    }

    public interface DetailsListener {
        void onDetailsReceived(int responseCode, Collection<ProductDetails> details);
    }


}
