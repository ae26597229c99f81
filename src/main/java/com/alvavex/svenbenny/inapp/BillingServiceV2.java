/*
 * Implements the app's billing provider on top of the Google Play in-app billing service. setup
 * binds the store service and reports readiness through onInitFinished, and the other store calls
 * use the bound interface, so they need that connection first. A purchase goes through an activity
 * result that the host must forward to onActivityResult, after which the backend verifies the
 * receipt. The owned-purchase and product-detail queries run on new threads, and the listener
 * callbacks they produce are posted to the main thread. Throughout, 0 is treated as success and 6
 * is the fallback when a call throws or a reply has no code.
 */
package com.alvavex.svenbenny.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.alvavex.svenbenny.billing.BillingListener;
import com.alvavex.svenbenny.billing.BillingProvider;
import com.alvavex.svenbenny.billing.ProductDetails;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

/** Google Play in-app billing (API 3). Every purchase is verified by the backend before it counts. */
public class BillingServiceV2 implements BillingProvider {

    private static final String TAG = BillingServiceV2.class.getSimpleName();
    private static final int API_VERSION = 3;
    /**
     * Marks the result of the purchase screen, so onActivityResult can ignore results meant for
     * other requests.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * Static, so it turns logging on or off for every instance at once.
     */
    public static boolean loggingEnabled = false;

    private Context context;
    private BillingListener listener;
    private IInAppBillingService service;
    private boolean bound;
    /**
     * The product whose purchase screen is open; it links the activity result back to the product
     * and is cleared when that result arrives.
     */
    private ProductDetails pendingPurchase;
    /**
     * Delivers listener callbacks on the main thread from worker threads and backend callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
            int response;
            try {
                // The store's answer is passed to the listener unchanged, and a failed remote call
                // is reported as 6.
                response = service.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
            } catch (RemoteException e) {
                response = 6;
            }
            log("Billing setup finished: " + response);
            listener.onInitFinished(response);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    public void setup(Context context, String productId, BillingListener listener) {
        // The application context is kept so that the binding does not hold an activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind reach only the Play Store app.
        intent.setPackage("com.android.vending");
        bound = this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            // A bind that cannot start never calls onServiceConnected, so the failure is reported
            // here as 3.
            listener.onInitFinished(3);
        }
    }

    @Override
    public void launchPurchaseFlow(Activity activity, ProductDetails product, String productId) {
        int response;
        try {
            // The productId argument goes in as the last getBuyIntent argument, the developer
            // payload; the SKU comes from the product.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), product.getSku(),
                    typeName(product.getType()), productId);
            response = buyIntentBundle.getInt("RESPONSE_CODE", 6);
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                pendingPurchase = product;
                // On this path the listener is not called now; the outcome arrives later through
                // onActivityResult.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
                        new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            response = 6;
        }
        // Reached on any failure before the purchase screen opens, so the listener hears about it
        // synchronously on the caller's thread.
        listener.onPurchaseFinished(response, product);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes and any result that arrives with no purchase pending, such
        // as a second delivery of the same result.
        if (requestCode != PURCHASE_REQUEST_CODE || pendingPurchase == null) {
            return;
        }
        final ProductDetails product = pendingPurchase;
        pendingPurchase = null;
        // A missing data intent counts as 6, while data with no code counts as 0.
        int response = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode != Activity.RESULT_OK || response != 0) {
            // A non-OK result with code 0 is reported as 1, so it never looks like success. For
            // example, RESULT_CANCELED with no code gives 1, while a nonzero code such as 7 is
            // passed on unchanged.
            listener.onPurchaseFinished(response != 0 ? response : 1, product);
            return;
        }
        // The backend verifies the receipt; only a verified purchase succeeds.
        FulfillmentService.getInstance().verifyGooglePurchaseAsync(typeName(product.getType()),
                data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"),
                new com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks.PurchaseVerifyCallback() {
                    @Override
                    public void onResult(boolean isValid) {
                        // A receipt the backend rejects and a verification that fails both end as
                        // 3; only a valid receipt gives 0.
                        finishPurchase(isValid ? 0 : 3, product);
                    }

                    @Override
                    public void onFailure() {
                        finishPurchase(3, product);
                    }
                });
    }

    private void finishPurchase(final int response, final ProductDetails product) {
        // Posted so that the listener runs on the main thread, whatever thread the verification
        // callback arrives on.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(response, product);
            }
        });
    }

    @Override
    public void queryPurchases() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when both types answer with 0.
                int response = 0;
                try {
                    // In-app items are read before subscriptions, and the first nonzero code stops
                    // the loop, so subscriptions are skipped when the in-app query fails.
                    for (String type : new String[]{"inapp", "subs"}) {
                        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), type, null);
                        response = owned.getInt("RESPONSE_CODE", 6);
                        if (response != 0) {
                            break;
                        }
                        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The purchase data and signature lists are parallel and matched by index;
                        // each purchase is verified with the backend in turn on this worker
                        // thread.
                        for (int i = 0; i < purchases.size(); i++) {
                            FulfillmentService.getInstance().verifyGooglePurchase(type, purchases.get(i), signatures.get(i));
                        }
                    }
                } catch (RemoteException e) {
                    response = 6;
                }
                final int result = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The second argument only says whether all the store calls succeeded; it
                        // is true even when nothing is owned.
                        listener.onQueryFinished(result, result == 0);
                    }
                });
            }
        }).start();
    }

    @Override
    public void queryProductDetails(final Collection<ProductDetails> products) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response = 0;
                final Collection<ProductDetails> details = new ArrayList<>();
                try {
                    // Two passes, one store query for each type, and each query is sent only when
                    // it has SKUs.
                    for (int type : new int[]{ProductDetails.TYPE_INAPP, ProductDetails.TYPE_SUBSCRIPTION}) {
                        ArrayList<String> skus = new ArrayList<>();
                        for (ProductDetails product : products) {
                            // Any product whose type is not subscription joins the in-app query,
                            // so only the subscription pass matches the type exactly.
                            if (product.getType() == type || (type == ProductDetails.TYPE_INAPP
                                    && product.getType() != ProductDetails.TYPE_SUBSCRIPTION)) {
                                skus.add(product.getSku());
                            }
                        }
                        // Skipping an empty list avoids a store call for a type the caller did not
                        // ask about.
                        if (skus.isEmpty()) {
                            continue;
                        }
                        Bundle query = new Bundle();
                        query.putStringArrayList("ITEM_ID_LIST", skus);
                        Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), typeName(type), query);
                        response = answer.getInt("RESPONSE_CODE", 6);
                        if (response != 0) {
                            // Stops at the first failing query; details already parsed in an
                            // earlier pass are still delivered, together with the failing code.
                            break;
                        }
                        for (String json : answer.getStringArrayList("DETAILS_LIST")) {
                            JSONObject object = new JSONObject(json);
                            // New product objects are built from the store reply, so the caller's
                            // objects are left untouched and products the store does not return
                            // are missing from the result.
                            ProductDetails product = new ProductDetails(object.getString("productId"), type,
                                    object.optString("price"));
                            // Callers read the price in micros from the title and the currency from the description.
                            product.setTitle(String.valueOf(object.optLong("price_amount_micros")));
                            product.setDescription(object.optString("price_currency_code"));
                            details.add(product);
                        }
                    }
                } catch (RemoteException | JSONException e) {
                    // A remote or JSON error also delivers whatever details were parsed before it,
                    // with code 6.
                    response = 6;
                }
                final int result = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDetailsReceived(result, details);
                    }
                });
            }
        }).start();
    }

    /** Whether the store lists the product as owned; an owned in-app product is consumed. */
    @Override
    public boolean consume(ProductDetails details) throws UnsupportedOperationException {
        try {
            String type = typeName(details.getType());
            // Runs synchronously on the caller's thread and reads only the owned purchases of the
            // product's own type.
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), type, null);
            if (owned.getInt("RESPONSE_CODE", 6) != 0) {
                return false;
            }
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            for (String json : purchases) {
                JSONObject purchase = new JSONObject(json);
                // Only the first owned purchase whose productId matches the SKU is considered.
                if (details.getSku().equals(purchase.optString("productId"))) {
                    if ("subs".equals(type)) {
                        // A subscription is never consumed here, so owning it is enough for true.
                        return true;
                    }
                    // The purchase token from the owned-purchase JSON names what to consume, and
                    // the result is true only when the store's consume call returns 0.
                    return service.consumePurchase(API_VERSION, context.getPackageName(),
                            purchase.optString("purchaseToken")) == 0;
                }
            }
        } catch (RemoteException | JSONException e) {
            log("Unable to read owned purchases: " + e.getMessage());
        }
        // Also reached when no owned purchase matches the SKU or when a call fails.
        return false;
    }

    @Override
    public void close() {
        // Unbinding only when bound avoids unbinding a connection that was never made; clearing
        // service means the store calls need setup again.
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
        service = null;
    }

    private static String typeName(int type) {
        // Every type other than subscription maps to inapp.
        return type == ProductDetails.TYPE_SUBSCRIPTION ? "subs" : "inapp";
    }

    private static void log(String message) {
        if (loggingEnabled) {
            Log.d(TAG, message);
        }
    }
}
