/*
 * Declares the backend's HTTP endpoints for Retrofit to implement. Almost every endpoint comes in
 * two forms over the same path: an RxJava Observable and a Retrofit Call. The exception is
 * categories, which has only the Observable form. Calls that return no body are typed with Void,
 * and the Observable forms wrap it in Response so callers can still read the status code. Most GET
 * reads carry a Cache-Control header, which lets an HTTP cache such as OkHttp's reuse a response
 * for 300 seconds and serve it stale for up to 86400 seconds.
 */
package com.alvavex.fulfillmentkit;

import com.alvavex.fulfillmentkit.model.ApplicationConfig;
import com.alvavex.fulfillmentkit.model.Categories;
import com.alvavex.fulfillmentkit.model.CheckAccess;
import com.alvavex.fulfillmentkit.model.Issue;
import com.alvavex.fulfillmentkit.model.Library;
import com.alvavex.fulfillmentkit.model.Subscription;

import java.util.Collection;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface BackendService {
    /**
     * Retrofit leaves a query parameter out of the URL when its argument is null, so a null
     * initialLaunch or sessionToken sends no such key.
     */
    @GET("my_account")
    Observable<Response<Void>> myAccount(@Query("initial_launch") Integer initialLaunch, @Query("session_token") String sessionToken);

    @GET("my_account")
    Call<Void> myAccountCall(@Query("initial_launch") Integer initialLaunch, @Query("session_token") String sessionToken);

    /**
     * With encoded=true the sku is placed into the path exactly as given, so any characters that
     * need escaping must already be percent-encoded by the caller.
     */
    @POST("markets/amazon/purchase/subscription/{sku}")
    Observable<Response<Void>> verifyAmazonSubscriptionPurchase(@Path(encoded=true, value="sku") String sku, @Body Map<String, Object> body);

    @POST("markets/amazon/purchase/subscription/{sku}")
    Call<Void> verifyAmazonSubscriptionPurchaseCall(@Path(encoded=true, value="sku") String sku, @Body Map<String, Object> body);

    @POST("markets/amazon/purchase/issue/{sku}")
    Observable<Response<Void>> verifyAmazonIssuePurchase(@Path(encoded=true, value="sku") String sku, @Body Map<String, Object> body);

    @POST("markets/amazon/purchase/issue/{sku}")
    Call<Void> verifyAmazonIssuePurchaseCall(@Path(encoded=true, value="sku") String sku, @Body Map<String, Object> body);

    /**
     * The body map is serialized by the converter Retrofit is built with, so its keys become the
     * JSON field names the server sees.
     */
    @POST("purchases")
    Observable<Response<Void>> verifyGooglePurchase(@Body Map<String, Object> body);

    @POST("purchases")
    Call<Void> verifyGooglePurchaseCall(@Body Map<String, Object> body);

    @POST("purchases/delete")
    Observable<Response<Void>> cancelGoogleSubscription(@Body Map<String, Object> body);

    @POST("purchases/delete")
    Call<Void> cancelGoogleSubscriptionCall(@Body Map<String, Object> body);

    @POST("markets/amazon/update_purchases/updates")
    Observable<Response<Void>> updateAmazonPurchases(@Body Map<String, Object> body);

    @POST("markets/amazon/update_purchases/updates")
    Call<Void> updateAmazonPurchasesCall(@Body Map<String, Object> body);

    @PUT("device")
    Observable<Response<Void>> updateRegistrationId(@Body Map<String, Object> body);

    @PUT("device")
    Call<Void> updateRegistrationIdCall(@Body Map<String, Object> body);

    /**
     * The cache header is a request header, so it governs how long a cached response may be reused
     * for this call regardless of what the server sends.
     */
    @GET("library")
    @Headers({"Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"})
    Observable<Library> getLibrary(@Query("session_token") String sessionToken);

    @GET("library")
    @Headers({"Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"})
    Call<Library> getLibraryCall(@Query("session_token") String sessionToken);

    /**
     * The ids segment is not encoded, so separators such as commas reach the server literally; a
     * comma-joined string like "3,7,9" asks for three issues in one request.
     */
    @GET("issues/{ids}")
    @Headers({"Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"})
    Observable<Collection<Issue>> getIssues(@Path(encoded=true, value="ids") String ids);

    @GET("issues/{ids}")
    @Headers({"Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"})
    Call<Collection<Issue>> getIssuesCall(@Path(encoded=true, value="ids") String ids);

    /**
     * Subscription ids follow the same unencoded, comma-separable convention as the issues path.
     */
    @GET("subscription_products/{ids}")
    @Headers({"Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"})
    Observable<Collection<Subscription>> getSubscriptions(@Path(encoded=true, value="ids") String ids);

    @GET("subscription_products/{ids}")
    @Headers({"Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"})
    Call<Collection<Subscription>> getSubscriptionsCall(@Path(encoded=true, value="ids") String ids);

    @GET("config/check_access")
    @Headers({"Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"})
    Observable<CheckAccess> getAccessRevoked();

    @GET("config/check_access")
    @Headers({"Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"})
    Call<CheckAccess> getAccessRevokedCall();

    /**
     * Only an Observable form exists for categories, so callers needing a blocking or Call-based
     * request cannot use this endpoint that way.
     */
    @GET("categories")
    @Headers({"Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"})
    Observable<Categories> categories();

    @GET("config")
    @Headers({"Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"})
    Observable<ApplicationConfig> getApplicationConfig();

    @GET("config")
    @Headers({"Cache-Control: public, max-age=300, s-maxage=300, max-stale=86400"})
    Call<ApplicationConfig> getApplicationConfigCall();

    /**
     * The long path values are formatted as plain decimal digits, which need no escaping, so the
     * default encoding is sufficient here.
     */
    @POST("issues/{issue_id}/mibs/{mib_id}/download_complete")
    Observable<Response<Void>> notifyDownloadComplete(@Path("issue_id") long issueId, @Path("mib_id") long mibId, @Query("session_token") String sessionToken);

    @POST("issues/{issue_id}/mibs/{mib_id}/download_complete")
    Call<Void> notifyDownloadCompleteCall(@Path("issue_id") long issueId, @Path("mib_id") long mibId, @Query("session_token") String sessionToken);
}
