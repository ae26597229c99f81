/*
 * Provides the billing operations on top of Amazon's in-app purchasing service and reports results
 * to a BillingListener as integer codes. setup must run first: it stores the listener and
 * registers this object for PurchasingService callbacks. Purchase and purchase-update requests
 * answer asynchronously in the callbacks below. Those callbacks turn receipts into Base64-encoded
 * JSON and send them to FulfillmentService on an I/O thread before reporting. pendingSkus links
 * each purchase request to its SKU, so a failed response that carries no receipt can still name
 * the product.
 */
package com.alvavex.svenbenny.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.alvavex.svenbenny.billing.BillingListener;
import com.alvavex.svenbenny.billing.BillingProvider;
import com.alvavex.svenbenny.billing.ProductDetails;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class BillingServiceV1 implements PurchasingListener, BillingProvider {

  /**
   * Assigned in setup before this object is registered with PurchasingService, so the store
   * callbacks that use it come after assignment.
   */
  private BillingListener listener;
  /**
   * Written by launchPurchaseFlow and read back in onPurchaseResponse when a failed response has
   * no receipt.
   */
  private Map<RequestId, String> pendingSkus = new HashMap<>();

  @Override
  public void onUserDataResponse(UserDataResponse response) {

  }

  @Override
  public void onProductDataResponse(ProductDataResponse response) {
    // A failed request reports code 1 with no details. Otherwise each returned product becomes a
    // ProductDetails holding its SKU, numeric type code and price, and the list is reported with
    // code 0.
    if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
      listener.onDetailsReceived(1, null);
    } else {
      int resultCode = response.getRequestStatus() == ProductDataResponse.RequestStatus
          .SUCCESSFUL ? 0 : 1;

      Map<String, Product> products = response.getProductData();
      Collection<ProductDetails> productDetails = new ArrayList<>();
      for (Map.Entry<String, Product> product : products.entrySet()) {
        int productType = toProductTypeCode(product.getValue().getProductType());
        productDetails.add(new ProductDetails(product.getKey(),
            productType,
            product.getValue().getPrice()));
      }

      listener.onDetailsReceived(resultCode, productDetails);
    }
  }

  @Override
  public void onPurchaseResponse(PurchaseResponse response) {
    final Receipt receipt = response.getReceipt();
    // A successful purchase is first verified with the fulfillment server. Only a successful HTTP
    // response marks the receipt FULFILLED with Amazon and reports 0. An unsuccessful response or
    // an error reports 3.
    if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
      final ProductDetails details = new ProductDetails(receipt.getSku(),
          toProductTypeCode(receipt.getProductType()));
      // The server call runs on an I/O thread, and the listener is called back on the main thread.
      fulfillReceipt(receipt, response.getUserData()).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<Response<Void>>() {
            @Override
            public void call(Response<Void> response) {
              int statusCode;
              if (response.isSuccessful()) {
                statusCode = 0;
                PurchasingService.notifyFulfillment(receipt.getReceiptId(),
                    FulfillmentResult.FULFILLED);
              } else {
                statusCode = 3;
              }

              listener.onPurchaseFinished(statusCode, details);
            }
          }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
              listener.onPurchaseFinished(3, details);
            }
          });
    } else {
      // A failed response may lack a receipt, so the SKU is recovered from the request id stored
      // in launchPurchaseFlow, which also removes that entry. The listener gets code 1.
      String sku = (receipt != null) ? receipt.getSku() :
          pendingSkus.remove(response.getRequestId());
      listener.onPurchaseFinished(1, new ProductDetails(sku));
    }
  }

  @Override
  public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    // A failed query reports code 1 and sends nothing to the server.
    if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
      listener.onQueryFinished(1, false);
      return;
    }

    // Extract the receipt objects from the response and encode them into a Base64 metainfo
    // string
    Observable.from(response.getReceipts())
        .map(new Func1<Receipt, String>() {
          @Override
          public String call(Receipt receipt) {
            try {
              JSONObject json = buildReceiptJson(receipt, response.getUserData());
              if (receipt.getProductType() == ProductType.SUBSCRIPTION) {
                addSubscriptionPeriod(json, receipt);
              }

              return new String(Base64.encode(json.toString().getBytes(), Base64.DEFAULT));
            } catch (JSONException e) {
              // propagate rethrows the checked exception unchecked, so it reaches the error
              // handler below and reports code 1.
              throw rx.exceptions.Exceptions.propagate(e);
            }
          }
        })
        .toList()
        .map(new Func1<List<String>, String>() {
          @Override
          public String call(List<String> receipts) {
            JSONObject listJson = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (String json : receipts) {
              jsonArray.put(json);
            }

            try {
              listJson.put("receipts", jsonArray);
            } catch (JSONException e) {
              throw rx.exceptions.Exceptions.propagate(e);
            }

            return Base64.encodeToString(listJson.toString().getBytes(), Base64.DEFAULT);
          }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .flatMap(new Func1<String, Observable<Response<Void>>>() {
          @Override
          public Observable<Response<Void>> call(String value) {
            return FulfillmentService.getInstance().updateAmazonPurchases(value);
          }
        })
        .subscribe(new Action1<Response<Void>>() {
          @Override
          public void call(Response<Void> response) {
            // 0 with true means the server accepted the receipts; 3 means it answered
            // unsuccessfully; a thrown error gives 1.
            if (response.isSuccessful()) {
              listener.onQueryFinished(0, true);
            } else {
              listener.onQueryFinished(3, false);
            }
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable throwable) {
            listener.onQueryFinished(1, false);
          }
        });

    // If purchase updates response has pages, query for more
    if (response.hasMore()) {
      PurchasingService.getPurchaseUpdates(false);
    }
  }

  /**
   * defer delays building the JSON and choosing the server call until subscription, so the work
   * runs on the subscriber's scheduler. Entitlements go to verifyAmazonIssuePurchase, and
   * subscriptions go with their period to verifyAmazonSubscriptionPurchase. Any other type yields
   * an empty observable that emits no response. JSON failures become error emissions.
   */
  Observable<Response<Void>> fulfillReceipt(final Receipt receipt, final UserData userData) {
    return Observable.defer(new Func0<Observable<Response<Void>>>() {
      @Override
      public Observable<Response<Void>> call() {
        return createFulfillment();
      }

      public Observable<Response<Void>> createFulfillment() {
        JSONObject json;
        try {
          json = buildReceiptJson(receipt, userData);
        } catch (JSONException e) {
          return Observable.error(e);
        }

        Observable<Response<Void>> fulfillment;
        if (receipt.getProductType() == ProductType.ENTITLED) {
          String receiptData = Base64.encodeToString(json.toString().getBytes(), Base64
              .DEFAULT);
          fulfillment =
              FulfillmentService.getInstance()
                  .verifyAmazonIssuePurchase(receipt.getSku(), receiptData);
        } else if (receipt.getProductType() == ProductType.SUBSCRIPTION) {
          try {
            addSubscriptionPeriod(json, receipt);
          } catch (JSONException e) {
            return Observable.error(e);
          }

          String receiptData = Base64.encodeToString(json.toString().getBytes(), Base64
              .DEFAULT);
          fulfillment =
              FulfillmentService.getInstance()
                  .verifyAmazonSubscriptionPurchase(receipt.getSku(), receiptData);
        } else {
          fulfillment = Observable.empty();
        }
        return fulfillment;
      }
    });
  }

  @Override
  public void setup(Context context, String licenseKey, BillingListener listener) {
    // The license key is not used by this provider. Initialization reports 0 right after
    // registering with the application context.
    this.listener = listener;

    PurchasingService.registerListener(context.getApplicationContext(), this);
    this.listener.onInitFinished(0);
  }

  @Override
  public void launchPurchaseFlow(Activity activity, ProductDetails details, String
      payLoad) {
    String sku = details.getSku();
    // The request id returned by purchase is the key under which the SKU is kept for
    // onPurchaseResponse.
    RequestId requestId = PurchasingService.purchase(sku);
    pendingSkus.put(requestId, sku);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

  }

  @Override
  public void close() {
    // There is nothing to close for this API.
  }

  @Override
  public void queryProductDetails(Collection<ProductDetails> products) {
    // An empty collection is reported with code 1. The request below still runs, and the store's
    // answer arrives in onProductDataResponse.
    if (products.isEmpty()) {
      this.listener.onDetailsReceived(1, products);
    }

    // A set, so duplicate SKUs are requested once.
    Set<String> productIdentifiers = new HashSet<>();
    for (ProductDetails details : products) {
      productIdentifiers.add(details.getSku());
    }
    PurchasingService.getProductData(productIdentifiers);
  }

  @Override
  public void queryPurchases() {
    // true asks the store for all receipts from the beginning rather than only those since the
    // last query.
    PurchasingService.getPurchaseUpdates(true);
  }

  @Override
  public boolean consume(ProductDetails productDetails) throws UnsupportedOperationException {
    // This provider does not support consuming products, so every call throws.
    throw new UnsupportedOperationException();
  }

  /**
   * Maps ENTITLED to 0, SUBSCRIPTION to 1 and CONSUMABLE to 2; any other type gives -1.
   */
  private static int toProductTypeCode(ProductType productType) {
    int type = -1;
    switch (productType) {
      case ENTITLED:
        type = 0;
        break;
      case SUBSCRIPTION:
        type = 1;
        break;
      case CONSUMABLE:
        type = 2;
        break;
    }
    return type;
  }

  private static String formatDate(Date date) {
    // A fixed US locale gives the yyyy-MM-dd text the same digits on every device; a null date
    // yields null.
    return date == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
  }

  private static JSONObject buildReceiptJson(Receipt receipt, UserData userData) throws
      JSONException {
    // These four fields are shared by purchase verification and the purchase-updates upload.
    JSONObject json = new JSONObject();
    json.put("userId", userData.getUserId());
    json.put("token", receipt.getReceiptId());
    json.put("itemType", receipt.getProductType().toString());
    json.put("sku", receipt.getSku());

    return json;
  }

  private static JSONObject addSubscriptionPeriod(JSONObject receiptJson,
                                                  Receipt receipt) throws JSONException {
    JSONObject period = new JSONObject();
    period.put("startDate", formatDate(receipt.getPurchaseDate()));
    // The end date comes from the cancel date. A null value passed to JSONObject.put removes the
    // key, so endDate is left out when there is no cancel date.
    period.put("endDate", formatDate(receipt.getCancelDate()));
    receiptJson.put("subscriptionPeriod", period);

    return receiptJson;
  }
}
