/*
 * Keeps one process-wide product list of issues and subscriptions in step with a fulfillment
 * service, a favorites service and a download service, and turns their callbacks and bus events
 * into product state changes. start2 binds the favorites and fulfillment services and starts the
 * download service. Once the fulfillment binding arrives and its app config is loaded, init2
 * fetches the library, whose listener updates badges, purges expired issues and requests the issue
 * and subscription catalogs, plus owned subscriptions when billing is ready on store type 2.
 * Catalog results are merged on one background thread and priced through PurchaseManager, while
 * downloads report back through per-issue DownloadCallback objects and favorites through
 * IssueHandler. bindDownloadService should come only after start2 and after the fulfillment
 * service has connected, since its connection reads both the context and the fulfillment binder.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.billing.ProductDetails;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.services.download.DownloadServiceBinder;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.ServicePlusUtils;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription;
import com.alvavex.svenbenny.whitelabelapplication.events.ImportWizardDecompressEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent;
import com.pagesuite.umcdroid.R;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

import de.greenrobot.event.EventBus;

/**
 * This class manages tracking state and issue/favorite relationships.
 */
public class IssueManager {
    /**
     * Log tag, also used by the nested IssueHandler and DownloadCallback classes.
     */
    private static final String TAG = IssueManager.class.getSimpleName();

    /**
     * All products known to the manager.
     */
    private final ProductList products;

    /**
     * Set by start2 and cleared by stop; the issue and subscription tasks check it for null, while
     * methods such as markNewBadges and the bus handlers read it directly and so rely on start2
     * having run.
     */
    private Context context;
    /**
     * Guards start2 and stop so binding and unbinding happen once per cycle; the library listener
     * drops results while it is false.
     */
    private boolean started;

    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance publishes a
     * fully built instance to other threads.
     */
    private volatile static IssueManager sInstance;
    /**
     * Binder of the download service, null until downloadConnection connects and after it
     * disconnects; updateProductState skips its task checks while it is null.
     */
    private DownloadServiceBinder downloadBinder;
    //! Used for tracking issue downloads
    private DownloadNotifier tracker;
    /**
     * One DownloadCallback per issue id, cached by getDownloadCallback so enqueue and addCallback
     * for the same issue reuse one listener object.
     */
    private android.support.v4.util.LongSparseArray<DownloadCallback> downloadCallbacks;

    // fulfillment service
    boolean fulfillmentBound;
    /**
     * Local binder of the fulfillment service, set on connect and nulled on disconnect;
     * fulfillmentBound mirrors whether it is usable, and the background tasks test that flag
     * first.
     */
    FulfillmentService.LocalBinder fulfillmentBinder;

    /**
     * Set and cleared together with favoritesMessenger in favoritesConnection.
     */
    boolean favoritesBound;

    /**
     * Messenger to the favorites service; requests carry a what code and a Bundle, and replies
     * come back through replyMessenger.
     */
    Messenger favoritesMessenger;

    /**
     * Single-thread executor, so issue, subscription and owned-subscription results are processed
     * one at a time in submission order, off the caller's thread.
     */
    private final Executor executor;

    /**
     * Runs on each library fetch: badges and expired issues are handled first, then the issue and
     * subscription catalogs are requested, whose listeners read this same library back for
     * entitlements.
     */
    private final FulfillmentCallbacks.LibraryCallback libraryListener =
            new FulfillmentCallbacks.LibraryCallback() {
                @Override
                public void onLibrary(Library library) {
                    // Results arriving after stop are dropped, since the context they need has
                    // been cleared.
                    if (!started) return;
                    if (library == null) return;
                    markNewBadges(library);
                    handleExpiredProducts(library);
                    // Results of these two requests arrive at issuesListener and
                    // subscriptionsListener, which do their work on the executor.
                    fulfillmentBinder.getService().fetchAvailableIssues(issuesListener);
                    fulfillmentBinder.getService().
                            fetchAvailableSubscriptions(subscriptionsListener);
                    // Owned subscriptions are checked against the store only when billing is ready
                    // and the store type equals 2; ownedSubscriptionsListener may refetch the
                    // library, which runs this listener again.
                    if (PurchaseManager.getInstance().isBillingReady() &&
                            PurchaseManager.getInstance().getStoreType() == 2) {
                        fulfillmentBinder.getService()
                                .fetchActiveSubscriptions(ownedSubscriptionsListener);
                    }
                }
            };
    /**
     * On connect it first lists completed issues already on disk, then runs init2 either at once
     * or after the app config arrives.
     */
    private ServiceConnection fulfillmentConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            fulfillmentBinder = (FulfillmentService.LocalBinder) service;
            fulfillmentBound = true;
            // Seeds the product list from disk before any backend data is merged in.
            products.addProducts(loadIssues());
            // init2 needs the app config, so when it is not loaded yet a one-shot listener waits
            // for it.
            if (!fulfillmentBinder.getService().isConfigLoaded()) {
                fulfillmentBinder.getService().addAppConfigListener(
                        new FulfillmentCallbacks.AppConfigCallback() {
                            @Override
                            public void onAppConfig(AppConfig appconfig) {
                                // The listener removes itself first, so it fires at most once per
                                // connection.
                                fulfillmentBinder.getService()
                                        .removeAppConfigListener(this);
                                if (appconfig != null) {
                                    init2();
                                } else {
                                    // A null config leaves init2 unrun, so no library or catalog
                                    // fetch starts from this connection.
                                    Toast.makeText(context, R.string.unable_to_fetch_appconfig,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            } else {
                init2();
            }

        }

        // Clearing the flag makes pending executor tasks return early instead of reaching for the
        // binder.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            fulfillmentBinder = null;
            fulfillmentBound = false;
        }
    };
    /**
     * Merges the backend issue list into the product list on the executor thread, then requests
     * store details for the issues that carry a product identifier.
     */
    private final FulfillmentCallbacks.IssuesCallback issuesListener =
            new FulfillmentCallbacks.IssuesCallback() {

                @Override
                public void onIssues(final List<ServicePlusIssue> issues) {

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The binding or context may have gone between the callback and this
                            // task running, so both are checked again here.
                            if (!fulfillmentBound) return;
                            if (context == null) return;
                            // fetch library to determine entitlements
                            Library library = fulfillmentBinder.getService().getLibrary();
                            if (library == null) {
                                Logger.error(TAG,
                                        "Library is null when receiving issues from backend");
                                return;
                            }
                            // An issue is marked entitled when its id appears in this list; with a
                            // null list no issue is marked entitled here.
                            List<Long> entitlements = library.getEntitlements();
                            // Collects only the products that can be looked up in the store.
                            ArrayList<ProductInfo> gProducts = new ArrayList<>(issues.size());
                            for (ServicePlusIssue issue : issues) {
                                ProductInfo product = new ProductInfo(context);
                                product.updateFromIssue(issue);
                                if (entitlements != null &&
                                        entitlements.contains(product.getId())) {
                                    product.setEntitled(true);
                                }
                                // Reconciles download state against the disk and the download
                                // service before the product is handed to the list.
                                updateProductState(product);
                                products.toggleProduct(product);
                                // Issues with a store identifier go to the details request; those
                                // without one are hidden from the issues grid unless entitled.
                                if (!TextUtils.isEmpty(product.getProductIdentifier())) {
                                    gProducts.add(product);
                                } else if (!product.isEntitled()) {
                                    product.setDisplayInIssuesGrid(false);
                                }
                            }
                            // Details come back keyed by issue id; the listener walks the whole
                            // product list, not just this batch, and updates every non-type-1
                            // product with a matching key.
                            PurchaseManager.getInstance()
                                    .loadProductDetails(gProducts,
                                            new PurchaseManager.ProductDetailsListener() {

                                                @Override
                                                public void onProductDetailsLoaded(int responseCode,
                                                                                   android.support.v4.util.LongSparseArray<ProductDetails> prodInfo) {
                                                    // Only response code 1 with a non-empty result is
                                                    // applied; any other reply leaves existing product
                                                    // data unchanged.
                                                    if (responseCode == 1 &&
                                                            prodInfo != null &&
                                                            prodInfo.size() != 0) {
                                                        for (ProductInfo productInfo : products) {
                                                            if (productInfo.getType() != 1) {
                                                                long issueId = productInfo.getId();
                                                                if (prodInfo.indexOfKey(issueId) >= 0) {
                                                                    productInfo.updateFromData(
                                                                            prodInfo.get(issueId));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                            // Runs right after the details request is issued, not inside its
                            // listener, so details applied later are not followed by a refresh
                            // from here.
                            products.refreshFilter();
                        }
                    });
                }

                @Override
                public void onFailure() {
                    Logger.warn(TAG, "Unable to get issues.");
                }
            };

    /**
     * On connect it registers replyMessenger with the favorites service by sending what code 1;
     * the service's later messages are handled by IssueHandler.
     */
    private ServiceConnection favoritesConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            favoritesMessenger = new Messenger(service);
            favoritesBound = true;

            // replyTo tells the service where to send favorite updates; stop sends code 2 with the
            // same messenger.
            Message msg = Message.obtain(null, 1);
            msg.replyTo = replyMessenger;

            try {
                favoritesMessenger.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could catch it
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            favoritesMessenger = null;
            favoritesBound = false;
        }
    };
    /**
     * Builds subscription products with cover URLs from the app config template and requests store
     * details for them.
     */
    private final FulfillmentCallbacks.SubscriptionsCallback subscriptionsListener =
            new FulfillmentCallbacks.SubscriptionsCallback() {

                @Override
                public void onSubscriptions(final List<ServicePlusSubscription> subscriptions) {

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!fulfillmentBound) return;
                            if (context == null) return;
                            // Without a loaded config there is no image URL template, so the whole
                            // batch is skipped rather than merged without covers.
                            if (fulfillmentBinder.getService().isConfigLoaded()) {
                                // This local list shadows the products field, which is why the
                                // shared list is reached through IssueManager.this.products below.
                                ArrayList<ProductInfo> products = new ArrayList<>(
                                        subscriptions.size());
                                Library library = fulfillmentBinder.getService()
                                        .getLibrary();
                                if (library == null) {
                                    Logger.error(TAG, "Library is null when receiving " +
                                            "subscriptions from backend");
                                    return;
                                }
                                // Subscriptions the library lists as active stay in the product
                                // list but are hidden from the issues grid.
                                List<Long> activeSubscriptionProducts =
                                        library.getActiveSubscriptionProducts();
                                String urlTemplate =
                                        fulfillmentBinder.getService().getAppConfig()
                                                .getSubscriptionImageUrlTemplate();
                                for (ServicePlusSubscription subscription : subscriptions) {
                                    ProductInfo issue = new ProductInfo(context);
                                    issue.updateFromSubscription(subscription);
                                    // The cover URL comes from filling the app config template
                                    // with the subscription id.
                                    issue.setCoverUrl(ServicePlusUtils.fillUrlTemplate(
                                            urlTemplate,
                                            issue.getId(), false));
                                    if (activeSubscriptionProducts != null &&
                                            activeSubscriptionProducts
                                                    .contains(issue.getId())) {
                                        issue.setDisplayInIssuesGrid(false);
                                    }
                                    IssueManager.this.products.toggleProduct(issue);
                                    products.add(issue);
                                }
                                // Only the new subscription products are sent for details, but the
                                // listener updates every type 1 product in the shared list that
                                // has a match.
                                PurchaseManager.getInstance().loadProductDetails(products,
                                        new PurchaseManager.ProductDetailsListener() {
                                            @Override
                                            public void onProductDetailsLoaded(int response,
                                                                               android.support.v4.util.LongSparseArray<ProductDetails> details) {
                                                if (response == 1 &&
                                                        details != null && details.size() != 0) {
                                                    for (ProductInfo product : IssueManager.this.products) {
                                                        if (product.getType() == 1) {
                                                            // LongSparseArray.get returns null for a missing
                                                            // key, which the null check below relies on.
                                                            ProductDetails productsInner = details
                                                                    .get(product.getId());
                                                            if (productsInner != null) {
                                                                product.updateFromData(
                                                                        productsInner);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                IssueManager.this.products.refreshFilter();
                            }
                        }
                    });
                }

                @Override
                public void onFailure() {
                    Logger.warn(TAG, "Unable to get subscriptions.");
                }
            };
    /**
     * Passed as replyTo to the favorites service; the handler holds the manager only through a
     * weak reference.
     */
    final Messenger replyMessenger = new Messenger(new IssueHandler(this));
    /**
     * Sets the partial-download flag from the app config, then reconciles every product's state
     * with the service's running tasks.
     */
    private ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadBinder = (DownloadServiceBinder) service;
            // fulfillmentBinder is read without a null check, so the fulfillment service must
            // already be connected when bindDownloadService is called.
            if (!fulfillmentBinder.getService().isConfigLoaded()) {
                fulfillmentBinder.getService().addAppConfigListener(
                        new FulfillmentCallbacks.AppConfigCallback() {
                            @Override
                            public void onAppConfig(AppConfig appconfig) {
                                fulfillmentBinder.getService()
                                        .removeAppConfigListener(this);
                                if (appconfig != null) {
                                    downloadBinder
                                            .setPartialDownloadAllowed(appconfig
                                                    .isProgressiveDownloadAllowed());
                                } else {
                                    Toast.makeText(context, R.string.unable_to_fetch_appconfig,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            } else {
                downloadBinder.setPartialDownloadAllowed(fulfillmentBinder.getService().getAppConfig()
                        .isProgressiveDownloadAllowed());
            }
            // The service's current task becomes the tracker that download() adds products to; the
            // same call is repeated once isRunning reports a DownloadNotifier task.
            tracker = (DownloadNotifier) downloadBinder.getCurrentTask();
            if (tracker == null &&
                    downloadBinder.isRunning(DownloadNotifier.class)) {
                tracker = (DownloadNotifier) downloadBinder.getCurrentTask();
            }
            // Now that task state can be queried, each product's download state is rechecked and
            // its callback reattached.
            for (ProductInfo product : products) {
                updateProductState(product);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadBinder = null;
        }
    };
    /**
     * Checks each subscription the backend lists as owned against the store, cancels on the
     * backend those the store does not report as owned, and refetches the library if any cancel
     * succeeds.
     */
    private final FulfillmentCallbacks.SubscriptionsCallback ownedSubscriptionsListener =
            new FulfillmentCallbacks.SubscriptionsCallback() {

                @Override
                public void onSubscriptions(final List<ServicePlusSubscription> subscriptions) {

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!fulfillmentBound) return;
                            // An empty or null list means nothing to verify and no refetch.
                            if (subscriptions == null || subscriptions.isEmpty()) return;
                            boolean invalidGoogleSubFound = false;
                            for (ServicePlusSubscription subscription : subscriptions) {
                                // A ProductDetails is built from the store-specific identifier
                                // with type 1 only to ask the store about ownership.
                                ProductDetails prod = new ProductDetails(
                                        subscription.getProductIdentifier(PurchaseManager
                                                        .getInstance().getStoreName()),
                                        1);
                                try {
                                    boolean isValidSub = PurchaseManager.getInstance()
                                            .isProductOwned(prod);
                                    if (!isValidSub) {
                                        boolean result = fulfillmentBinder.getService()
                                                .cancelGoogleSubscription(prod.getSku());
                                        if (!result) {
                                            Logger.error(TAG,
                                                    "Unable to remove invalid google subscription.");
                                        } else {
                                            invalidGoogleSubFound = true;
                                        }
                                    }
                                } catch (UnsupportedOperationException ex) {
                                    // An UnsupportedOperationException from the ownership check
                                    // skips only this subscription; the loop goes on with the
                                    // rest.
                                    Logger.exception(TAG, "Unable to check if product is owned", ex);
                                }
                            }
                            // Refetching runs libraryListener again, which redoes badges, expiry
                            // and both catalog requests against the updated library.
                            if (invalidGoogleSubFound) {
                                fulfillmentBinder.getService().fetchLibrary(libraryListener, false);
                            }
                        }
                    });
                }

                @Override
                public void onFailure() {
                    Logger.warn(TAG, "Unable to verify owned subscriptions.");
                }

            };

    /**
     * Private so the only instance comes from getInstance.
     */
    private IssueManager() {

        // Registering here lets the onEvent and onEventMainThread methods below receive bus events
        // from the first getInstance call onward.
        EventBus.getDefault().register(this);
        products = new ProductList();
        downloadCallbacks = new android.support.v4.util.LongSparseArray<>();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Second start-up stage, run once the fulfillment service is connected and its app config is
     * loaded: it fetches the library and adds the issue folders found on disk.
     */
    private void init2() {
        Log.e(TAG, "init() called with: ");
        fulfillmentBinder.getService().fetchLibrary(libraryListener, true);
        // Folders holding an export.xml become products here; loadIssues then adds completed
        // downloads, reusing products already in the list where it finds them.
        Collection<ProductInfo> localIssues = loadLocalIssues();
        if (localIssues != null && !localIssues.isEmpty()) {
            products.addProducts(localIssues);
        }
        Collection<ProductInfo> myIssues = loadIssues();
        if (myIssues != null && !myIssues.isEmpty()) {
            products.addProducts(myIssues);
        }
        // if we already set up billing then call restore purchases to double check the library
        if (PurchaseManager.getInstance().isBillingReady()) {
            // Restoring purchases goes through PurchaseManager, which may lead to
            // ProductPurchasedEvent handling below.
            PurchaseManager.getInstance().restorePurchases();
        }
    }

    /**
     * Clears entitlement on every type 0 product before emptying the list, so product objects
     * still held elsewhere no longer report as entitled.
     */
    public void refreshProducts() {
        for (ProductInfo p : products) {
            if (p.getType() == 0) {
                p.setEntitled(false);
            }
        }
        products.clearProducts();
        products.refreshFilter();
    }

    /**
     * @return An instance of the IssueManager class.
     */
    public static IssueManager getInstance() {
        // The unsynchronized read skips locking once created, and the second check inside the lock
        // stops two threads from each building an instance.
        if (sInstance == null) {
            synchronized (IssueManager.class) {
                if (sInstance == null) {
                    sInstance = new IssueManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Binds the favorites and fulfillment services and starts the download service, keeping the
     * given context for all later work; calls before stop after the first do nothing.
     */
    public void start2(Context con) {
        if (!started) {

            context = con;

            context.bindService(new Intent(context,
                    FavoritesService.class), favoritesConnection, Context.BIND_AUTO_CREATE);
            context.bindService(new Intent(context,
                    FulfillmentService.class), fulfillmentConnection, Context.BIND_AUTO_CREATE);

            // The download service is only started here; bindDownloadService binds it separately.
            context.startService(new Intent(context, MIBDownloadService.class));
            started = true;
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Needs start2 to have run for the context, and the fulfillment service to be connected for
     * the connection callback.
     */
    public void bindDownloadService() {
        context.bindService(new Intent(context,
                MIBDownloadService.class), downloadConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Must pair with an earlier bindDownloadService; Android throws IllegalArgumentException when
     * unbinding a connection that is not bound.
     */
    public void unbindDownloadService() {
        context.unbindService(downloadConnection);
    }

    /**
     * Sends code 2 to withdraw the reply messenger, unbinds the favorites and fulfillment services
     * and drops the context; the download binding is left to unbindDownloadService.
     */
    public void stop() {
        if (started) {

            Message msg = Message.obtain(null, 2);
            msg.replyTo = replyMessenger;

            try {
                // favoritesMessenger is only set once the favorites connection has arrived, so
                // stop relies on that having happened.
                favoritesMessenger.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could catch it
            }
            context.unbindService(favoritesConnection);
            context.unbindService(fulfillmentConnection);

            started = false;
            // A null context makes queued issue and subscription tasks return early.
            context = null;
        }
    }

    /**
     * Gets the current product list.
     * @return Current Product list.
     */
    public ProductList getProducts() {
        return products;
    }

    /**
     * Gets the list of products that the user owns.
     * @return Product list containing only purchased products
     */
    public List<ProductInfo> getPurchasedProducts() {
        // Collects only type 1 products, in list order.
        List<ProductInfo> purcased = new ArrayList<>();
        for (ProductInfo info : products) {
            if (info.getType() == 1) {
                purcased.add(info);
            }
        }
        return purcased;
    }

    /**
     * @return The featured product as returned by the library
     */
    public ProductInfo getFeaturedProduct() {
        // Returns null when the fulfillment service is unbound, the library is missing or has no
        // featured content, or no product matches the featured id and parsed type.
        if (fulfillmentBinder != null) {
            Library library = fulfillmentBinder.getService().getLibrary();
            if (library != null && library.hasFeaturedContent()) {
                return products
                        .findProductByIdAndType(library
                                        .getFeaturedContentId(),
                                ProductInfo.parseType(library.getFeaturedContentType()));
            }
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when no issue folders are found; init2 checks for
     * both.
     */
    private Collection<ProductInfo> loadLocalIssues() {
        ArrayList<ProductInfo> localIssues;
        File[] localIssuesFiles = listIssueDirectories();
        if (localIssuesFiles != null && localIssuesFiles.length > 0) {
            localIssues = new ArrayList<>();
            for (File localIssueDirectory : localIssuesFiles) {
                File xmlFile = new File(localIssueDirectory.getAbsolutePath()
                        + File.separator + "export.xml");
                // A folder counts only when it also holds an export.xml file, on top of the
                // issue.xml that listIssueDirectories requires.
                if (xmlFile.exists() && xmlFile.isFile()) {
                    ProductInfo info = new ProductInfo(localIssueDirectory, context);
                    localIssues.add(info);
                }
            }
        } else {
            localIssues = null;
        }
        return localIssues;
    }

    /**
     * For each expired product whose expiry time has passed, deletes its folder, clears it as the
     * saved issue and as a favorite, then shows one toast with the count.
     */
    private void handleExpiredProducts(Library library) {
        if (library == null || library.getExpiredProducts() == null) {
            return;
        }
        int expiredIssueCount = 0;
        for (Long id : library.getExpiredProducts()) {
            long expiredId = id;
            // The folder path is the My Issues directory string with the id appended directly, the
            // same form download() uses.
            File issueDirectory = new File(fulfillmentBinder.getService().getMyIssuesDir() +
                    String.valueOf(expiredId));
            // Expired products that were never downloaded have no folder and need no cleanup.
            if (!issueDirectory.exists()) {
                continue;
            }
            long expiredIn;
            try {
                // A date that fails to parse skips this product and leaves its files in place.
                expiredIn = getMillisUntil(library.getExpiredProductExpiryDate(expiredId));
            } catch (ParseException ex) {
                ex.printStackTrace();
                continue;
            }
            // Only a negative remaining time triggers removal; an expiry still ahead leaves the
            // issue on disk until a later library fetch.
            if (expiredIn < 0) {
                SharedPreferences prefs = context
                        .getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", 0);
                // If this folder is the one stored under issue in that preferences file, the entry
                // is removed so it no longer names a deleted folder.
                if (issueDirectory.getAbsolutePath()
                        .equals(prefs.getString("issue", null))) {
                    prefs.edit()
                            .remove("issue")
                            .apply();
                }
                // The matching type 0 product, if listed, is set to state 0.
                ProductInfo product = products
                        .findProductByIdAndType(expiredId, 0);
                if (product != null) {
                    product.setState(0);
                }
                // Code 4 with the folder path under favoriteName goes to the favorites service; a
                // RemoteException is ignored and cleanup continues.
                Message msg = Message.obtain(null, 4);
                Bundle bun = new Bundle();
                bun.putString("favoriteName",
                        fulfillmentBinder.getService().getMyIssuesDir() +
                                String.valueOf(expiredId));
                msg.setData(bun);
                try {
                    favoritesMessenger.send(msg);
                } catch (RemoteException e) {
                }
                // deleteQuietly removes the folder recursively and swallows errors, so a failed
                // delete still counts toward the toast.
                FileUtils.deleteQuietly(issueDirectory);
                expiredIssueCount++;
            }
        }
        // Exactly one removal uses the singular string; three removals, for example, use the
        // plural string formatted with 3.
        if (expiredIssueCount > 0) {
            String message;
            if (expiredIssueCount == 1) {
                message = context.getResources().getString(R.string.expired_issues_dialog_message_sing);
            } else {
                message = String.format(context.getResources()
                                .getString(R.string.expired_issues_dialog_message_plur),
                        expiredIssueCount);
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parses a UTC timestamp ending in a literal Z and returns its distance from now in
     * milliseconds, negative once passed: a timestamp one minute ago yields about -60000.
     */
    private long getMillisUntil(String dateString) throws ParseException {
        // Locale.US keeps parsing independent of the device locale; the zone is set to UTC because
        // the quoted Z is matched as text, not parsed as a zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(dateString).getTime() - System.currentTimeMillis();
    }

    /**
     * Marks up to a set number of library issues as new in the Badge New preferences, keyed by
     * issue id, and stores how many are marked under Badge Count.
     */
    void markNewBadges(Library library) {
        if (library != null) {
            SharedPreferences badges = context
                    .getSharedPreferences("Badge New", 0);
            SharedPreferences.Editor badgesEdit = badges.edit();
            boolean firstStart;

            SharedPreferences preferences = context
                    .getSharedPreferences("firstStart", 0);
            // The first run badges only one issue, later runs up to five; the flag is written with
            // commit, so the next fetch already reads false.
            firstStart = preferences.getBoolean("firstStart", true);
            int numBadges;
            if (firstStart) {
                preferences.edit()
                        .putBoolean("firstStart", false)
                        .commit();
                numBadges = 1;
            } else {
                numBadges = 5;
            }
            int count = 0;
            // For ids 10, 11 and 12 with nothing stored, a first run stores 10 as true and 11 and
            // 12 as false with a count of 1.
            for (Long id : library.getAvailableIssues()) {
                // An id with no stored value counts as new and an id stored false is skipped, so
                // cleared badges never return; ids stored true are counted again on every fetch.
                if (badges.getBoolean(String.valueOf(id), true)) {
                    if (count < numBadges) {
                        badgesEdit.putBoolean(String.valueOf(String.valueOf(id)), true);
                        count++;
                    } else {
                        badgesEdit.putBoolean(String.valueOf(String.valueOf(id)), false);
                    }
                }
            }
            // Badge Count is the number of ids marked true in this pass.
            badgesEdit.putInt("Badge Count", count);
            badgesEdit.commit();
        }
    }

    /**
     * Clears the badge for the event's product and lowers Badge Count by one, never below zero.
     */
    public void onEvent(RemoveBadgeEvent p) {
        SharedPreferences badges =
                context.getSharedPreferences("Badge New", 0);
        SharedPreferences.Editor badgesEdit = badges.edit();
        badgesEdit.putBoolean(String.valueOf(p.product.getId()), false);
        int count = badges.getInt("Badge Count", 0);
        if (count > 0) {
            count--;
            badgesEdit.putInt("Badge Count", count);
        }
        badgesEdit.apply();
    }

    /**
     * Removes a downloaded issue: cancels any active download, resets or drops the product,
     * deletes its folder on a background thread and tells the favorites service it is gone.
     */
    public void removeIssue(ProductInfo product) {
        // A product with no folder path has nothing to remove.
        if (TextUtils.isEmpty(product.getIssueDirectory())) {
            return;
        }

        final File fileToDelete = new File(product.getIssueDirectory());
        if (fileToDelete.exists()) {
            // In states 2 and 3 the download is cancelled through deleteIssue, which also deletes
            // the folder on this thread and sets state 1.
            if (product.getState() == 2 ||
                    product.getState() == 3) {
                deleteIssue(product);
            }
            // Imported products are taken out of the list; the rest return to state 1.
            if (!product.isImported()) {
                product.setState(1);
            } else {
                products.removeProduct(product);
            }
            // The delete runs on its own thread, so the state change and the favorites message go
            // out before it finishes.
            new Thread() {
                @Override
                public void run() {
                    FileUtils.deleteQuietly(fileToDelete);
                }
            }.start();
            // Code 6 with isAvailable false tells the favorites service this folder path is no
            // longer available.
            Message message = Message.obtain();
            message.what = 6;
            Bundle data = new Bundle();
            data.putString("issueID", fileToDelete.getAbsolutePath());
            data.putBoolean("isAvailable", false);
            message.setData(data);
            try {
                favoritesMessenger.send(message);
            } catch (RemoteException e) {
            }
            products.refreshFilter();
        }

    }

    /**
     * Starts a store purchase for the requested product and reposts the outcome as a
     * ProductPurchasedEvent.
     */
    public void onEventMainThread(final PurchaseProductEvent p) {
        if (p.mProduct == null) return;
        PurchaseManager.getInstance().purchase(p.mProduct,
                new PurchaseManager.PurchaseListener() {

                    @Override
                    public void onPurchaseComplete(int response, ProductInfo product) {
                        Logger.info(TAG, "onPurchaseComplete: " + response +
                                " sku: " + product.getProductIdentifier());
                        EventBus.getDefault().post(new ProductPurchasedEvent(response, product));
                        // A response of 5 triggers restorePurchases.
                        if (response == 5) {
                            PurchaseManager.getInstance().restorePurchases();
                        }
                    }
                });
    }

    /**
     * Acts only on result code 1: a type 1 purchase refetches the library so both catalogs reload,
     * and a type 0 purchase marks the matching listed product entitled.
     */
    public void onEventMainThread(final ProductPurchasedEvent p) {
        if (p.mProduct == null || p.mResult != 1) return;
        if (p.mProduct.getType() == 1) {
            fulfillmentBinder.getService().fetchLibrary(libraryListener, false);
        }
        if (p.mProduct.getType() == 0) {
            ProductInfo found = products
                    .findProductByIdAndType(p.mProduct.getId(), p.mProduct.getType());
            if (found != null) {
                found.setEntitled(true);
            }
        }
    }

    /**
     * Tracks decompression of an MIB file, finding the product from the numeric id at the start of
     * the file name.
     */
    public void onEvent(DecompressEvent p) {
        // Takes the file name and drops its last four characters; for /a/b/1234-7.mib this gives
        // 1234-7, and the next step cuts at the last dash to leave 1234.
        String name = p.mMIBPath.substring(p.mMIBPath.lastIndexOf(File.separator) + 1,
                p.mMIBPath.length() - 4);
        int index = name.lastIndexOf("-");
        if (index != -1) {
            name = name.substring(0, index);
        }
        // -1 is kept when the name is not numeric; only import-wizard events go on with it, and
        // the lookup then finds no product unless one has id -1.
        long id = -1;
        try {
            id = Long.valueOf(name);
        } catch (NumberFormatException e) {
            if (!p.getClass().equals(ImportWizardDecompressEvent.class)) {
                return;
            }
        }
        ProductInfo product = products
                .findProductByIdAndType(id, 0);
        // While decompressing, a known product gets state 5, page progress and its target folder.
        if (p.isStarted) {
            if (product == null) {
                return;
            }
            product.setState(5);
            product.setPageProgress(p.mProgress, p.mNumOfEntries);
            product.setIssueDirectory(p.mDecompressPath);
        } else if (p.isDone) {
            // Completion is handled for numeric names or for subclasses of DecompressEvent;
            // import-wizard events build a new product from the decompressed folder.
            if (TextUtils.isDigitsOnly(name) || !p.getClass().equals(DecompressEvent.class)) {
                if (p.getClass().equals(ImportWizardDecompressEvent.class)) {
                    product = new ProductInfo(new
                            File(p.mDecompressPath), context);
                    products.toggleProduct(product);
                }
                if (product == null) {
                    return;
                }
                // A successful decompress gives state 4, a failed one state 99.
                int state = p.result ? 4 : 99;
                product.setState(state);
                products.refreshFilter();
            }

        } else if (product != null) {
            // Events that are neither started nor done only update page progress.
            product.setPageProgress(p.mProgress, p.mNumOfEntries);
        }

    }

    /**
     * Removes the opened file's name from the UnreadIssues preferences.
     */
    public void onEvent(LoadNewMIBEvent e) {
        String fileName = e.mMIBPath
                .substring(e.mMIBPath.lastIndexOf(File.separator) + 1);
        SharedPreferences prefs = context
                .getSharedPreferences("UnreadIssues", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(fileName).apply();
    }

    /**
     * Lists the folders in the My Issues directory that contain an issue.xml; returns null when
     * that directory is missing, and listFiles itself may return null on an I/O error.
     */
    private File[] listIssueDirectories() {

        File file = new File(fulfillmentBinder.getService().getMyIssuesDir());
        if (file.exists() && file.isDirectory()) {
            File[] directoryFiles = file.listFiles(new FileFilter() {
                                                       @Override
                                                       public boolean accept(File path) {
                                                           if (path.exists() && path.isDirectory()) {
                                                               File issueXml = new File(
                                                                       path.getPath() +
                                                                               File.separator +
                                                                               "issue.xml");
                                                               return issueXml.exists();
                                                           }
                                                           return false;
                                                       }
                                                   }
            );
            return directoryFiles;
        }
        return null;
    }

    /**
     * Loads the issues stored on the device whose download is complete.
     * @return List of ProductInfos representing existing issues on the device, empty if the
     * issues directory does not exist.
     */
    public Collection<ProductInfo> loadIssues() {
        // Starts as an empty list, so callers get an empty result rather than null when no folders
        // exist.
        ArrayList<ProductInfo> myIssues = new ArrayList<ProductInfo>();

        File[] issueFiles = listIssueDirectories();
        if (issueFiles != null) {
            myIssues = new ArrayList<ProductInfo>(issueFiles.length);
            for (File issueDir : issueFiles) {
                ProductInfo info = null;
                try {
                    // Numeric folder names are looked up as type 0 ids; a non-numeric name is
                    // logged, then the folder path is tried as a SKU, and failing that a new
                    // product is built from the folder.
                    Long id = Long.valueOf(issueDir.getName());
                    info = products.findProductByIdAndType(id, 0);
                } catch (NumberFormatException e) {
                    Logger.error(TAG, e.toString());
                }
                if (info == null) {
                    info = products.findProductBySku(issueDir.getAbsolutePath());
                    if (info == null) {
                        info = new ProductInfo(issueDir, context);
                    }
                }
                // Only folders the download service reports as complete are returned; partial
                // downloads are left out.
                if (MIBDownloadService.isIssueComplete(info.getIssueDirectory())) {
                    myIssues.add(info);
                }
            }
        }
        return myIssues;
    }

    /**
     * Android's Filter.filter runs asynchronously, so the list reflects the text only after the
     * filter publishes results.
     */
    public void filter2(CharSequence text) {
        products.getFilter().filter(text);
    }

    /**
     * Downloads every listed product with this id, which can be more than one if ids repeat across
     * types; zero and negative ids are ignored.
     */
    public void downloadById(long id) {
        if (id > 0) {
            for (ProductInfo product : products) {
                if (product.getId() == id) {
                    download(product);
                }
            }
        }
    }

    /**
     * Downloads an MIB file for the specified product into the My Issues directory.
     * @param product ProductInfo object representing the product to download.
     */
    public void download(ProductInfo product) {
        // Does nothing before start2 or for imported products; otherwise the tracker and download
        // binder must already be set.
        if (started && !product.isImported()) {
            tracker.addInfo(product);
            // The session token, when present, is appended as a query parameter: URL u with token
            // t becomes u?session_token=t, and u is used as is without a token.
            String url = product.getContentUrl() + ((fulfillmentBinder.getService()
                    .getSessionToken() != null) ? "?session_token=" +
                    fulfillmentBinder.getService().getSessionToken() : "");
            // Files go to the My Issues directory plus the id, the same path handleExpiredProducts
            // deletes, with the cached callback for this issue.
            downloadBinder.enqueue(url, fulfillmentBinder.getService().getUserAgent(),
                    fulfillmentBinder.getService().getMyIssuesDir() + product.getId(),
                    getDownloadCallback(product));
            // State 2 is set right after enqueueing; updateProductState and the callbacks later
            // move it on.
            product.setState(2);
        }
    }

    /**
     * Deletes the issue directory for the specified product.
     * @param id Issue identifier of product to delete.
     */
    public void deleteIssueById(long id) {
        // Looks the id up as type 0; deleteIssue ignores a missing product.
        ProductInfo product = products.findProductByIdAndType(id, 0);
        deleteIssue(product);
    }

    /**
     * Deletes the issue directory for the specified product.
     * @param product ProductInfo of the product to delete.
     */
    public void deleteIssue(ProductInfo product) {
        if (product != null) {
            // The download is cancelled by its content URL before the folder is deleted, then the
            // product returns to state 1.
            downloadBinder.cancel(product.getContentUrl());
            FileUtils.deleteQuietly(new File(product.getIssueDirectory()));
            product.setState(1);
        }
    }

    /**
     * Only products in state 2 or 3 with a folder are reconciled: complete folders become state 4,
     * a downloaded state 2 folder becomes 3, and with a bound download service an active task gets
     * its callback back while a folder with no task becomes 99 or 4.
     */
    private void updateProductState(final ProductInfo product) {
        if (product.getState() == 2 ||
                product.getState() == 3) {
            String directory = product.getIssueDirectory();
            if (directory != null) {
                // Each time a product reaches state 4 on this path the fulfillment service is
                // told, as DownloadCallback.onStart also does.
                if (MIBDownloadService.isIssueComplete(directory)) {
                    product.setState(4);
                    fulfillmentBinder.getService()
                            .notifyDownloadComplete(product.getId(), product.getMibId());
                } else if (product.getState() == 2 &&
                        MIBDownloadService.isIssueDownloaded(directory)) {
                    product.setState(3);
                }
                // Without a bound download service the task checks are skipped and the disk-based
                // state stands.
                if (downloadBinder != null) {
                    String url = product.getContentUrl();
                    if (url != null && downloadBinder.hasTask(url)) {
                        if (product.getState() == 2 &&
                                MIBDownloadService.isIssueDownloaded(directory)) {
                            product.setState(3);
                        }
                        downloadBinder.addCallback(product.getContentUrl(),
                                getDownloadCallback(product));
                    } else if (!MIBDownloadService.isIssueComplete(directory)) {
                        // No task and an incomplete folder give state 99.
                        product.setState(99);
                    } else {
                        product.setState(4);
                    }
                }
            }
        }
    }

    /**
     * Returns the cached callback for the product id, creating and storing one on first use;
     * entries are never removed here.
     */
    private DownloadCallback getDownloadCallback(ProductInfo product) {
        DownloadCallback callback = downloadCallbacks.get(product.getId());
        if (callback == null) {
            callback = new DownloadCallback(product.getId());
            downloadCallbacks.put(product.getId(), callback);
        }
        return callback;
    }

    /**
     * Refetches the library with the flag passed through; does nothing while the fulfillment
     * service is unbound.
     */
    public void setProgressiveDownloadEnabled(boolean enabled) {
        if (fulfillmentBinder != null) {
            fulfillmentBinder.getService().fetchLibrary(libraryListener, enabled);
            products.refreshFilter();
        }
    }

    /**
     * Handles messages from the favorites service: codes 3 and 4 set or clear favorite on the type
     * 0 product named by the issueID path, and other codes are ignored.
     */
    static class IssueHandler extends Handler {

        /**
         * Weak, so the handler inside replyMessenger does not keep the manager reachable on its
         * own.
         */
        WeakReference<IssueManager> managerRef;

        public IssueHandler(IssueManager manager) {
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            IssueManager manager = managerRef.get();
            if (manager != null) {
                // Reads the issues directory from the FulfillmentService singleton, not from the
                // manager's binder.
                String myIssuesDir = FulfillmentService.getInstance().getMyIssuesDir();
                Bundle data = msg.getData();
                String id = data.getString("issueID");
                String vertical = data.getString("verticalID");
                // Messages with a verticalID are ignored, as are those missing an issueID or
                // issues directory.
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(myIssuesDir) &&
                        vertical == null) {
                    // Stripping the directory prefix turns /dir/issues/1234 into 1234 when the
                    // directory string is /dir/issues/.
                    id = id.replace(myIssuesDir, "");
                    int issueId;
                    try {
                        // A leaf that is not a plain number after stripping is logged and the
                        // message dropped.
                        issueId = Integer.valueOf(id);
                    } catch (NumberFormatException ex) {
                        Logger.error(TAG, "Unable to get issue id from favorite id");
                        return;
                    }
                    ProductInfo product =
                            manager.products.findProductByIdAndType(issueId,
                                    0);
                    if (product == null) {
                        return;
                    }
                    switch (msg.what) {
                        case 3:
                            product.setFavorite(true);
                            break;
                        case 4:
                            product.setFavorite(false);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listener for one issue's download; it looks the product up by id on each call, so it acts on
     * whichever ProductInfo is listed at that moment.
     */
    class DownloadCallback implements MIBDownloadService.IssueListener {

        private final long issueId;

        public DownloadCallback(long issueId) {
            this.issueId = issueId;
        }

        /**
         * Finishing moves the product to state 3.
         */
        @Override
        public void onIssueFinished(String url) {
            Logger.info(TAG, "Metadata download complete for " + issueId);
            ProductInfo product = products.findProductByIdAndType(issueId, 0);
            if (product != null) {
                product.setState(3);
            }
        }

        /**
         * Cancellation sets state 5.
         */
        @Override
        public void onIssueCancelled(String url) {
            ProductInfo product = products.findProductByIdAndType(issueId, 0);
            if (product != null) {
                product.setState(5);
            }
        }

        /**
         * Sets state 4, refreshes the filter and reports the download complete to the fulfillment
         * service.
         */
        @Override
        public void onStart(String url) {
            Logger.info(TAG, "Issue download complete for " + issueId);
            ProductInfo product = products.findProductByIdAndType(issueId, 0);
            if (product != null) {
                product.setState(4);
                products.refreshFilter();
                fulfillmentBinder.getService().notifyDownloadComplete(product.getId(),
                        product.getMibId());
            }
        }

        /**
         * The int is treated as an error code: 7 is ignored, 11 also shows the insufficient-space
         * toast, 6 returns the product to state 1 and any other code sets 99.
         */
        @Override
        public void onPriorityChanged(String url, int error) {
            if (error != 7) {
                Logger.error(TAG, "Download failed for " + issueId + " reason: " + error);
                ProductInfo product = products.findProductByIdAndType(issueId, 0);
                if (error == 11) {
                    // the toast has to be shown on the main thread
                    Handler mainThread = new Handler(Looper.getMainLooper());
                    mainThread.post(this::showInsufficientSpaceError);
                }
                if (product != null) {
                    product.setState(error == 6 ? 1 : 99);
                }
            }
        }

        /**
         * Runs on the main looper through the post above, using the manager's context.
         */
        void showInsufficientSpaceError() {
            Toast.makeText(context, R.string.download_error_insufficient_space,
                    Toast.LENGTH_LONG).show();
        }

        /**
         * Forwards the byte counts to the product as given.
         */
        @Override
        public void onProgress(String url, long downloaded, long total) {
            ProductInfo product = products.findProductByIdAndType(issueId, 0);
            if (product != null) {
                product.setDownloadProgress(downloaded, total);
            }
        }
    }
}
