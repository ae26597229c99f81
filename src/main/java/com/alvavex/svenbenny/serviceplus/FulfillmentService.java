/*
 * Runs an Android bound service that talks to a REST backend through Retrofit and OkHttp, with
 * Gson and RxJava. It loads the app configuration, access state, the user's library and issue and
 * subscription details, and it verifies store purchases. onCreate builds the HTTP client and
 * backend, then requests the configuration at once or waits for connectivity first. Results are
 * cached in fields and delivered to callbacks held in sets shared across calls, and the loading
 * flags make concurrent fetches share one request. Several endpoints refuse to run until
 * configLoaded has been set by a successful configuration fetch.
 */
package com.alvavex.svenbenny.serviceplus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvavex.fulfillmentkit.BackendService;
import com.alvavex.fulfillmentkit.R;
import com.alvavex.fulfillmentkit.adapter.CacheUtils;
import com.alvavex.fulfillmentkit.adapter.UserAgentInterceptor;
import com.alvavex.fulfillmentkit.model.ApplicationConfig;
import com.alvavex.fulfillmentkit.model.Categories;
import com.alvavex.fulfillmentkit.model.Issue;
import com.alvavex.fulfillmentkit.model.Subscription;
import com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks.AppConfigCallback;
import com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks.CheckAccessCallback;
import com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks.DownloadCallback;
import com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks.IssuesCallback;
import com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks.LibraryCallback;
import com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks.PurchaseVerifyCallback;
import com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks.RegistrationCallback;
import com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks.SubscriptionsCallback;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.serviceplus.pojos.Banner;
import com.alvavex.svenbenny.serviceplus.pojos.BannerTypeAdapter;
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Callers reach the running service either through the LocalBinder returned from onBind or through
 * the static getInstance, and both give the same object.
 */
@Deprecated
public class FulfillmentService extends Service {

    private static final String TAG = FulfillmentService.class.getSimpleName();

    /**
     * Binder handed to bound clients; getService returns the outer service itself, so clients in
     * the same process call its methods directly.
     */
    public class LocalBinder extends Binder {
        public FulfillmentService getService() {
            return FulfillmentService.this;
        }
    }

    /**
     * One binder per service, so every bind returns this same instance.
     */
    private final LocalBinder binder = new LocalBinder();

    private OkHttpClient httpClient;
    private BackendService backend;
    private Gson gson;
    /**
     * Sent with the library and download-complete requests; it is persisted by setSessionToken and
     * restored in onCreate.
     */
    private String sessionToken;
    private String myIssuesDir;
    private String cacheDir;
    private String appName;
    private String userAgent;
    private AppConfig appConfig;
    private CheckAccess checkAccess;
    private Library library;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not alive.
     */
    private static FulfillmentService instance;
    /**
     * Sets the issue batch size in fetchIssues; it starts from a resource value and is replaced by
     * the configuration's value only when that value is positive.
     */
    private int maxRequestSize;

    /**
     * Copy-on-write sets let listeners be added or removed while a notification loop is iterating,
     * and they ignore duplicate registrations.
     */
    final Set<AppConfigCallback> appConfigListeners = new CopyOnWriteArraySet<>();
    final Set<CheckAccessCallback> checkAccessListeners = new CopyOnWriteArraySet<>();

    public static FulfillmentService getInstance() {
        return instance;
    }

    /**
     * Prunes in place and returns the same library object, dropping each expired product from both
     * the available issues and the entitlements once its expiry instant has passed.
     */
    private static Library removeExpiredProducts(Library library) {
        if (library.getExpiredProducts() != null) {
            for (long product : library.getExpiredProducts()) {
                try {
                    // A negative result means the expiry time is already behind the current clock.
                    long millis = millisUntil(library.getExpiredProductExpiryDate(product));
                    if (millis < 0) {
                        library.getAvailableIssues().remove(product);
                        library.getEntitlements().remove(product);
                    }
                } catch (ParseException e) {
                    // An unparsable expiry date counts as expired.
                    library.getAvailableIssues().remove(product);
                    library.getEntitlements().remove(product);
                }
            }
        }
        return library;
    }

    /**
     * Parses an ISO-like UTC timestamp and returns the milliseconds from now until it; for
     * example, a date one minute in the past yields about -60000, and any text not matching the
     * pattern throws ParseException.
     */
    private static long millisUntil(String futureDate) throws ParseException {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe;
        // the US locale keeps digit parsing stable.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateValue = dateFormat.parse(futureDate);
        return dateValue.getTime() - System.currentTimeMillis();
    }

    @Deprecated
    public String getMyIssuesDir() {
        return myIssuesDir;
    }

    /**
     * Null until a configuration fetch succeeds, and set back to null by a failed fetch.
     */
    public AppConfig getAppConfig() {
        return appConfig;
    }

    public Library getLibrary() {
        return library;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Writes to the same preferences file and key that onCreate reads, so the token survives
     * restarts; apply persists it asynchronously.
     */
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).edit().putString("session_token_key", sessionToken).apply();
    }

    /**
     * Becomes true after the first successful configuration fetch and is never reset to false
     * here.
     */
    public boolean isConfigLoaded() {
        return configLoaded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        sessionToken = getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).getString("session_token_key", null);

        String rootPath;
        // Uses app-specific external storage when it is mounted, otherwise internal files storage;
        // the issue and cache folders both sit under whichever root is chosen.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootPath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        } else {
            rootPath = getApplicationContext().getFilesDir().getAbsolutePath();
        }
        myIssuesDir = rootPath + File.separator + "my_issues" + File.separator;
        cacheDir = rootPath + File.separator + "cache" + File.separator;
        File my_issues_root = new File(myIssuesDir);
        if (!my_issues_root.exists()) {
            my_issues_root.mkdirs();
        }
        File cacheRoot = new File(cacheDir);
        if (!cacheRoot.exists()) {
            cacheRoot.mkdirs();
        }

        // The user agent must be built before the HTTP client, because the interceptor captures it
        // at construction time.
        appName = getResources().getString(R.string.brand_app_name);
        userAgent = buildUserAgent(getString(R.string.brand_id), getString(R.string.brand_api_key));
        // The response cache is capped at 1 MiB in the cache folder, and reads and connects each
        // time out after 30 seconds.
        httpClient = new OkHttpClient.Builder()
                .cache(new Cache(cacheRoot, 1024 * 1024))
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new UserAgentInterceptor(userAgent))
                .build();
        // Registers the Banner adapter wrapped by nullSafe, so JSON nulls for banners become null
        // fields instead of reaching the adapter.
        gson = new GsonBuilder().registerTypeAdapter(Banner.class, new BannerTypeAdapter().nullSafe()).create();
        maxRequestSize = getResources().getInteger(R.integer.max_request_size);
        // All endpoints resolve against the configured service URL plus "v5/"; the same prefix is
        // used when cached issue URLs are evicted in fetchLibrary.
        backend = new Retrofit.Builder()
                .baseUrl(getString(R.string.service_plus_url) + "v5/")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(BackendService.class);

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        // With no network, the receiver is registered and the configuration fetch is deferred
        // until networkReceiver sees a connection.
        if (isConnected) {
            fetchAppConfig(null);
        } else {
            // listen for network status, fetch once connected
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiverRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        // The flag keeps unregisterReceiver from being called on a receiver that was never
        // registered or has already unregistered itself.
        if (receiverRegistered) {
            unregisterReceiver(networkReceiver);
        }
        // Registered callbacks are dropped so they are not kept alive beyond the service.
        appConfigListeners.clear();
        checkAccessListeners.clear();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void addAppConfigListener(AppConfigCallback appConfigCallback) {
        appConfigListeners.add(appConfigCallback);
    }

    public void removeAppConfigListener(AppConfigCallback appConfigCallback) {
        appConfigListeners.remove(appConfigCallback);
    }

    /**
     * Each listener receives the current field value, which is null after a failed fetch.
     */
    private void notifyAppConfigListeners() {
        for (AppConfigCallback listener : appConfigListeners) {
            listener.onAppConfig(appConfig);
        }
    }

    private void notifyAccessListeners() {
        for (CheckAccessCallback listener : checkAccessListeners) {
            listener.onCheckAccess(checkAccess);
        }
    }

    /**
     * Library listeners are one-shot: each is removed just before it is called, which the
     * copy-on-write set allows during iteration, so every fetchLibrary callback fires at most
     * once.
     */
    private void notifyLibraryListeners(Library l) {
        for (LibraryCallback listener : libraryListeners) {
            libraryListeners.remove(listener);
            listener.onLibrary(l);
        }
    }

    /**
     * The build-time resource flags take priority, Amazon before Google; only when neither is set
     * does the device manufacturer decide, with "Android" as the fallback.
     */
    String getStoreName() {
        String storeName;
        if (getResources().getBoolean(R.bool.store_amazon)) {
            storeName = "Amazon";
        } else if (getResources().getBoolean(R.bool.store_google)) {
            storeName = "GooglePlay";
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
            storeName = "Amazon";
        } else {
            storeName = "Android";
        }
        return storeName;
    }

    /**
     * Builds a string of the form "brand version (store WxH dpi ppi; Android release;
     * lang_COUNTRY; brand; version; uuid; apiKey)".
     */
    String buildUserAgent(String brandId, String apiKey) {
        String version = getAppVersion();
        String country = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

        StringBuilder ua = new StringBuilder();
        ua.append(brandId).append(' ');
        ua.append(version).append(" (");
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width;
        int height;
        int orientation = getResources().getConfiguration().orientation;
        // Dimensions are reported as if the device were in landscape, so in portrait the two
        // metrics are swapped; for example, portrait metrics of 1080 wide and 1920 high are
        // written as 1920x1080.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        } else {
            width = metrics.heightPixels;
            height = metrics.widthPixels;
        }
        ua.append(getStoreName()).append(' ').append(width).append('x').append(height).append(' ').
                append((int) metrics.xdpi).append("ppi").append(';');
        ua.append(" Android ").append(Build.VERSION.RELEASE).append("; ");
        ua.append(country).append("; ");
        ua.append(brandId).append("; ");
        ua.append(version).append("; ");
        ua.append(getAppUuid()).append("; ");
        ua.append(apiKey).append(')');
        return ua.toString();
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Returns "0.1" if the package lookup throws NameNotFoundException; otherwise it returns the
     * installed versionName.
     */
    String getAppVersion() {
        String version = "0.1";
        PackageManager pm = getPackageManager();
        String packageName = getApplicationInfo().packageName;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * The first call reads ANDROID_ID and stores it, and every later call returns the stored
     * value, so the identifier stays stable even if the system value changes.
     */
    public String getAppUuid() {
        String uuid = getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).getString("app_uuid", null);
        if (uuid == null) {
            uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).edit().putString("app_uuid", uuid).apply();
        }
        return uuid;
    }

    /**
     * Flags and listener sets are read and written from callbacks and callers without
     * synchronization; the fetch methods rely on them to start only one request of each kind at a
     * time.
     */
    boolean configLoading;
    boolean configLoaded;
    boolean receiverRegistered;
    boolean accessLoading;
    boolean libraryLoading;
    final Set<LibraryCallback> libraryListeners = new CopyOnWriteArraySet<>();

    /**
     * A null argument still triggers a fetch, which is how onCreate and networkReceiver use it.
     * While a request is in flight, further calls only add their callback, and that callback is
     * notified when the running request finishes.
     */
    public void fetchAppConfig(final AppConfigCallback config) {
        if (config != null) {
            appConfigListeners.add(config);
        }
        if (!configLoading) {
            configLoading = true;
            backend.getApplicationConfigCall().enqueue(new Callback<ApplicationConfig>() {
                @Override
                public void onResponse(Call<ApplicationConfig> call, Response<ApplicationConfig> response) {
                    // The flag is cleared before anything else, so a listener that calls
                    // fetchAppConfig again can start a new request.
                    configLoading = false;
                    if (!response.isSuccessful()) {
                        // Non-2xx responses reuse the failure path, so listeners see a null config
                        // in that case too.
                        onFailure(call, new IOException("Non success response"));
                        return;
                    }

                    appConfig = ServicePlusUtils.convertTo(AppConfig.class, response.body(), gson);
                    // A configuration reporting zero or a negative batch size leaves the resource
                    // default in place.
                    if (appConfig.getMaxIssueRequestSize() > 0) {
                        maxRequestSize = appConfig.getMaxIssueRequestSize();
                    }
                    configLoaded = true;
                    notifyAppConfigListeners();

                    // Only the callback supplied with this call is removed; listeners added
                    // through addAppConfigListener stay registered for later fetches.
                    if (config != null) {
                        appConfigListeners.remove(config);
                    }
                }

                @Override
                public void onFailure(Call<ApplicationConfig> call, Throwable t) {
                    configLoading = false;
                    appConfig = null;
                    notifyAppConfigListeners();

                    if (config != null) {
                        appConfigListeners.remove(config);
                    }
                }
            });
        }
    }

    /**
     * Works like fetchAppConfig: one request at a time, the shared listener set is notified, and
     * checkAccess is set to null on any failure.
     */
    public void fetchCheckAccess(final CheckAccessCallback listener) {
        if (listener != null) {
            checkAccessListeners.add(listener);
        }
        if (!accessLoading) {
            accessLoading = true;
            backend.getAccessRevokedCall().enqueue(new Callback<com.alvavex.fulfillmentkit.model.CheckAccess>() {
                @Override
                public void onResponse(Call<com.alvavex.fulfillmentkit.model.CheckAccess> call, Response<com.alvavex.fulfillmentkit.model.CheckAccess> response) {
                    accessLoading = false;
                    if (!response.isSuccessful()) {
                        onFailure(call, new IOException("Non success response"));
                        return;
                    }

                    checkAccess = ServicePlusUtils.convertTo(CheckAccess.class, response.body(), gson);
                    notifyAccessListeners();

                    if (listener != null) {
                        checkAccessListeners.remove(listener);
                    }
                }

                @Override
                public void onFailure(Call<com.alvavex.fulfillmentkit.model.CheckAccess> call, Throwable t) {
                    accessLoading = false;
                    checkAccess = null;
                    notifyAccessListeners();

                    if (listener != null) {
                        checkAccessListeners.remove(listener);
                    }
                }
            });
        }
    }

    /**
     * Refreshes the cached library; the callback keeps the previous library when the fetch yields
     * null, although a successful response already replaces it inside fetchLibrary.
     */
    public void loadLibrary() {
        fetchLibrary(new LibraryCallback() {
            @Override
            public void onLibrary(Library l) {
                if (l != null) library = l;
            }
        }, false);
    }

    /**
     * The callback always joins the listener set, even when a request is already running, and is
     * notified once with the converted library or with null.
     */
    public void fetchLibrary(final LibraryCallback callback, boolean networkAllowed) {
        libraryListeners.add(callback);
        if (!libraryLoading) {
            libraryLoading = true;
            // When networkAllowed is false, every cached response under the v5/issues/ path is
            // evicted from the OkHttp cache before the library request is sent.
            if (!networkAllowed) {
                // Drop cached issue responses so they are loaded again.
                CacheUtils.removeMatchingCacheUrls(httpClient.cache(), getString(R.string.service_plus_url) + "v5/issues/.*");
            }
            backend.getLibraryCall(sessionToken).enqueue(new Callback<com.alvavex.fulfillmentkit.model.Library>() {
                @Override
                public void onResponse(Call<com.alvavex.fulfillmentkit.model.Library> call, Response<com.alvavex.fulfillmentkit.model.Library> response) {
                    libraryLoading = false;
                    if (response.isSuccessful()) {
                        Library l = ServicePlusUtils.convertTo(Library.class, response.body(), gson);
                        library = l;
                        // Expired products are pruned before listeners see the library, so
                        // callbacks never receive them.
                        library = removeExpiredProducts(library);
                        notifyLibraryListeners(library);
                    } else {
                        notifyLibraryListeners(null);
                    }
                }

                @Override
                public void onFailure(Call<com.alvavex.fulfillmentkit.model.Library> call, Throwable t) {
                    libraryLoading = false;
                    notifyLibraryListeners(null);
                }
            });
        }
    }

    /**
     * Fails immediately if no library has been loaded yet; otherwise it fetches details for the
     * library's available issue ids.
     */
    public void fetchAvailableIssues(final IssuesCallback callback) {
        if (library == null) {
            callback.onFailure();
        } else {
            fetchIssues(library.getAvailableIssues(), callback);
        }
    }

    /**
     * Fails at once on an empty id list. Otherwise it requests issues in batches and delivers one
     * combined list on the main thread, or a single onFailure if any batch errors.
     */
    public void fetchIssues(List<Long> asset_ids, final IssuesCallback callback) {
        if (asset_ids.size() == 0) {
            callback.onFailure();
        } else {
            // Split the ids into requests of at most maxRequestSize each
            List<List<Long>> requests = new ArrayList<>();
            // Batches are contiguous slices: with 25 ids and a batch size of 10, the slices are
            // [0,10), [10,20) and [20,25), giving three requests.
            for (int i = 0; i < asset_ids.size(); i += maxRequestSize) {
                int takeCount = Math.min(maxRequestSize, asset_ids.size() - i);
                List<Long> requestIds = asset_ids.subList(i, i + takeCount);
                requests.add(requestIds);
            }
            // The first batch is mapped separately and seeds the chain, which is why the loop
            // below starts at index 1.
            Observable<List<ServicePlusIssue>> request = backend.getIssues(CacheUtils.join(requests.get(0))).map(new Func1<Collection<Issue>, List<ServicePlusIssue>>() {
                @Override
                public List<ServicePlusIssue> call(Collection<Issue> issues) {
                    List<ServicePlusIssue> converted = new ArrayList<>(issues.size());
                    for (Issue issue : issues) {
                        converted.add(ServicePlusUtils.convertTo(ServicePlusIssue.class, issue, gson));
                    }
                    return converted;
                }

            });
            for (int i = 1; i < requests.size(); i++) {
                // concatWith subscribes to each batch only after the previous one completes, so
                // requests run one after another and results stay in id-batch order.
                request = request.concatWith(backend.getIssues(CacheUtils.join(requests.get(i))).map(new Func1<Collection<Issue>, List<ServicePlusIssue>>() {
                    @Override
                    public List<ServicePlusIssue> call(Collection<Issue> issues) {
                        List<ServicePlusIssue> converted = new ArrayList<>(issues.size());
                        for (Issue issue : issues) {
                            converted.add(ServicePlusUtils.convertTo(ServicePlusIssue.class, issue, gson));
                        }
                        return converted;
                    }
                }));
            }
            // Pages are collected here and handed over only in onCompleted, so a failure in a
            // later batch discards earlier pages.
            final List<ServicePlusIssue> released = new ArrayList<>(asset_ids.size());
            // Network work runs on the IO scheduler and the callbacks run on the main thread.
            request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<ServicePlusIssue>>() {
                @Override
                public void onNext(List<ServicePlusIssue> page) {
                    addPage(page);
                }

                @Override
                public void onCompleted() {
                    callback.onIssues(released);
                }

                @Override
                public void onError(Throwable e) {
                    callback.onFailure();
                }

                void addPage(List<ServicePlusIssue> issues) {
                    released.addAll(issues);
                }
            });
        }
    }


    /**
     * Reports failure when there is no library or it lists no available subscription products;
     * otherwise it fetches those subscriptions.
     */
    public void fetchAvailableSubscriptions(final SubscriptionsCallback callback) {
        if (library == null) {
            callback.onFailure();
        } else if (library.getAvailableSubscriptionProducts().isEmpty()) {
            callback.onFailure();
        } else {
            fetchSubscriptions(library.getAvailableSubscriptionProducts(), callback);
        }
    }

    /**
     * Same as the available variant, but uses the library's active subscription products.
     */
    public void fetchActiveSubscriptions(final SubscriptionsCallback callback) {
        if (library == null) {
            callback.onFailure();
        } else if (library.getActiveSubscriptionProducts().isEmpty()) {
            callback.onFailure();
        } else {
            fetchSubscriptions(library.getActiveSubscriptionProducts(), callback);
        }
    }

    /**
     * All ids go in one joined request, with no batching, and each returned model is converted to
     * the service's own type before the callback is invoked.
     */
    public void fetchSubscriptions(final List<Long> service_plus_subscription_ids, final SubscriptionsCallback callback) {
        if (service_plus_subscription_ids.size() == 0) {
            callback.onFailure();
        } else {
            backend.getSubscriptionsCall(CacheUtils.join(service_plus_subscription_ids)).enqueue(new Callback<Collection<Subscription>>() {
                @Override
                public void onResponse(Call<Collection<Subscription>> call, Response<Collection<Subscription>> response) {
                    if (!response.isSuccessful()) {
                        callback.onFailure();
                    } else {
                        Collection<Subscription> subscriptions = response.body();
                        List<ServicePlusSubscription> release = new ArrayList<>(subscriptions.size());
                        for (Subscription subscription : subscriptions) {
                            release.add(ServicePlusUtils.convertTo(ServicePlusSubscription.class, subscription, gson));
                        }
                        callback.onSubscriptions(release);
                    }
                }

                @Override
                public void onFailure(Call<Collection<Subscription>> call, Throwable t) {
                    callback.onFailure();
                }
            });
        }
    }

    /**
     * Returns the backend Observable without subscribing to it, so no request is sent until the
     * caller subscribes.
     */
    public Observable<Response<Void>> updateAmazonPurchases(String purchases) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("updates", purchases);
        return backend.updateAmazonPurchases(params);
    }

    public Observable<Response<Void>> verifyAmazonIssuePurchase(String productId, String amazonReceipt) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("receipt", amazonReceipt);
        return backend.verifyAmazonIssuePurchase(productId, params);
    }

    public Observable<Response<Void>> verifyAmazonSubscriptionPurchase(String productId, String amazonReceipt) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("receipt", amazonReceipt);
        return backend.verifyAmazonSubscriptionPurchase(productId, params);
    }

    /**
     * Runs the request synchronously on the calling thread, so it must not be called on the main
     * thread. It returns false when the config is not loaded, on an IOException, or on any status
     * other than 200 or 201.
     */
    public boolean verifyGooglePurchase(String purchaseType, String googleReceipt, String googleSignature) {
        boolean verified = false;
        if (configLoaded) {
            Map<String, Object> params = new HashMap<>(3);
            params.put("purchase_type", purchaseType);
            params.put("google_receipt", googleReceipt);
            params.put("google_signature", googleSignature);
            try {
                Response<Void> response = backend.verifyGooglePurchaseCall(params).execute();
                int code = response.code();
                verified = (code == 200 || code == 201);
            } catch (IOException e) {
            }
        }
        return verified;
    }

    /**
     * Unlike the blocking variant, it does not check configLoaded. Any HTTP response goes to
     * onResult, true only for 200 or 201, and onFailure is used only when no response arrives.
     */
    public void verifyGooglePurchaseAsync(String purchaseType, String googleReceipt, String googleSignature, final PurchaseVerifyCallback callback) {
        Map<String, Object> params = new HashMap<>(3);
        params.put("purchase_type", purchaseType);
        params.put("google_receipt", googleReceipt);
        params.put("google_signature", googleSignature);
        backend.verifyGooglePurchaseCall(params).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                int code = response.code();
                boolean verified = (code == 200 || code == 201);
                callback.onResult(verified);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Fire-and-forget form: the result is not reported to anyone.
     */
    public void notifyDownloadComplete(long issueId, int downloadNumber) {
        notifyDownloadCompleteWithCallback(issueId, downloadNumber, null);
    }

    public void notifyDownloadCompleteWithCallback(long issueId, int downloadNumber, final DownloadCallback callback) {
        // Throws instead of reporting through the callback when the configuration has not been
        // loaded yet.
        if (!configLoaded) {
            throw new IllegalStateException("Must receive AppConfig before hitting any other endpoints.");
        }
        backend.notifyDownloadCompleteCall(issueId, downloadNumber, sessionToken).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A null callback is allowed, and the outcome is then ignored.
                if (callback != null) {
                    if (response.isSuccessful()) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Blocking request like verifyGooglePurchase, but it catches every Throwable and logs its
     * message, returning false in those cases and whenever the config is not loaded.
     */
    public boolean cancelGoogleSubscription(String googleSubscriptionId) {
        boolean cancelled = false;
        if (configLoaded) {
            Map<String, Object> params = new HashMap<>(1);
            params.put("google_subscription_id", googleSubscriptionId);
            try {
                Response<Void> response = backend.cancelGoogleSubscriptionCall(params).execute();
                int code = response.code();
                cancelled = (code == 200 || code == 201);
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage());
            }
        }
        return cancelled;
    }

    /**
     * Reports failure synchronously, before any request is made, when the configuration has not
     * been loaded.
     */
    public void updateRegistrationId(String registrationId, final RegistrationCallback callback) {
        if (!configLoaded) {
            callback.onFailure();
        } else {
            Map<String, Object> params = new HashMap<>(1);
            params.put("registration_id", registrationId);
            backend.updateRegistrationIdCall(params).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    callback.onFailure();
                }
            });
        }

    }

    /**
     * Returns the backend Observable unsubscribed; the caller chooses the schedulers and triggers
     * the request.
     */
    public Observable<Categories> getCategories() {
        return backend.categories();
    }

    /**
     * Registered only by onCreate when offline. On the first broadcast that finds a connection, it
     * unregisters itself, clears the flag so onDestroy does not unregister it again, and starts
     * the deferred configuration fetch.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
            if (isConnected) {
                unregisterReceiver(this);
                receiverRegistered = false;
                fetchAppConfig(null);
            }
        }
    };
}
