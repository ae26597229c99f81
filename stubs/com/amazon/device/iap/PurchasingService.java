// Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap), which no registry serves.
// There is no Amazon store here: every answer is "unpaid". A purchase fails, the store knows no product,
// and no purchase is owned. Answers reach the registered listener on the main thread, as from the store.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.util.Collections;
import java.util.Set;

public final class PurchasingService {

    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, null, null));
            }
        });
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                        Collections.<String, Product>emptyMap()));
            }
        });
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                        null, Collections.<Receipt>emptyList(), false));
            }
        });
        return requestId;
    }

    /**
     * This does nothing here. The real service reports the fulfillment result to the Amazon store.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void post(Runnable answer) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
