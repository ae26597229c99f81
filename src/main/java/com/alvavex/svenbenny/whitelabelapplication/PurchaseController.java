/*
 * Runs one user action on a product after checking with FulfillmentService that access is still
 * granted. start records the activity, product, view and action, shows a progress dialog and binds
 * the service. Once the service connects, the check-access callback either clears all issues and
 * shows login when access is revoked, or calls performAction. performAction unbinds first and
 * then, by action number, downloads, opens, previews, raises subscription or purchase events, or
 * shares the product. getInstance hands out a lazily created shared instance, and the later
 * callback reads the fields that start set.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.alvavex.svenbenny.applib.IssueActivity;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.util.ConnectivityUtil;
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaPrefs;
import com.alvavex.svenbenny.serviceplus.FulfillmentCallbacks;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess;
import com.alvavex.svenbenny.whitelabelapplication.alert.AlertActivityInfo;
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity;
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent;
import com.pagesuite.umcdroid.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This controller is use for open a purchased issue and download a non
 * purchased issue.
 *
 */
public class PurchaseController {

    /** LocalBinder fetches a FulfillmentService instance. */
    FulfillmentService.LocalBinder service;

    /**
     * Set in start and read by performAction after the access check; 0, or any number not handled
     * there, does nothing.
     */
    private int action = 0;
    private ProductInfo product;
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls get the same
     * object.
     */
    private static PurchaseController instance;
    private SharedPreferences searchPrefs;
    private SharedPreferences.Editor searchEditor;
    private View view;
    /**
     * True from onServiceConnected until stop unbinds or the connection is lost, so stop only
     * unbinds a live binding.
     */
    boolean bound;

    public static synchronized PurchaseController getInstance() {
        if(instance == null) {
            instance = new PurchaseController();
        }
        return instance;
    }

    private Activity activity;

    /**
     * Start the {@link PurchaseController}.
     * @param activity
     * The activity to be associate with the controller.
     * @param product
     * The issue, which need to open or download.
     * @param view
     * View associated with the controller.
     * @param action
     * The action to perform once access has been checked.
     */
    public void start(Activity activity, ProductInfo product,
                      View view, int action) {

        this.activity = activity;
        this.product = product;
        this.view = view;
        // Each call replaces the stored activity, product, view and action; a second start before
        // the callback arrives makes the callback act on the newer values.
        this.action = action;

        // The progress dialog stays up until the check-access callback runs, which hides it first
        // whatever the result.
        LoadingDialog.getInstance().showProgress(this.activity);
        // BIND_AUTO_CREATE starts the service if needed; the access check begins only in
        // onServiceConnected, not here.
        this.activity.bindService(new Intent(this.activity, FulfillmentService.class),
                connection, Context.BIND_AUTO_CREATE);
    }

    /** Fetches an instance of FulfillmentService. */
    ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The binder is cast to FulfillmentService.LocalBinder to reach the service object
            // directly.
            service = (FulfillmentService.LocalBinder) iBinder;
            bound = true;

            service.getService().fetchCheckAccess(new FulfillmentCallbacks.CheckAccessCallback(){

                @Override
                public void onCheckAccess(CheckAccess checkAccess) {

                    LoadingDialog.getInstance().hideProgress();

                    // A null result only hides the progress dialog, and no action runs.
                    if (checkAccess != null) {
                        // Revoked access removes every loaded issue (agent 1 selects that branch
                        // of removeAllProducts), opens the login dialog and unbinds without
                        // running the action.
                        if (checkAccess.getAccessRevoked()) {
                            removeAllProducts(1);
                            LoginDialogManager.getInstance().show(activity);
                            stop(activity);
                        } else {
                            performAction();
                        }
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // Android calls this when the connection is lost; resetting bound makes a later stop
            // skip unbindService.
            service = null;
            bound = false;
        }
    };

    /**
     * This method removes service connection.
     */
    public void stop(Activity activity) {

        // stop also replaces the stored activity, so this unbind and any later action use the
        // activity passed here.
        this.activity = activity;
        if (bound) {
            this.activity.unbindService(connection);
            bound = false;
        }
    }

    /**
     * Removes all loaded issues when agent is 1.
     */
    public void removeAllProducts(int agent) {
        // Any agent value other than 1 leaves the issues untouched.
        if (agent == 1) {
            // The loop walks this new list rather than the collection loadIssues returned.
            List<ProductInfo> products = new ArrayList<ProductInfo>(
                    IssueManager.getInstance().loadIssues());

            if (products != null & products.size() > 0) {
                for (ProductInfo product : products) {
                    IssueManager.getInstance().removeIssue(product);
                }
            }
        }
    }

    /**
     * This method performs work as per given action.
     */
    private void performAction() {

        // Unbinds before acting, so the binding lasts only for the access check.
        stop(activity);
        switch (action) {
            // Action 1 downloads: it hides the badge, then shows a toast when offline, asks
            // through DownloadAlertActivity when the connection is metered, and starts the
            // download only on a connection that isn't metered and with a non-null product.
            case 1:
                hideBadge(product, view);
                if (!ConnectivityUtil.isConnected(activity)) {
                    Toast.makeText(
                            activity,
                            R.string.no_internet_connection,
                            Toast.LENGTH_LONG).show();
                } else if (ConnectivityUtil.isMetered(activity)) {
                    new AlertActivityInfo.Builder()
                            .setTitleResId(
                                    R.string.metered_download_dialog_title)
                            .setMessageResId(
                                    R.string.metered_download_dialog_text)
                            .setPositiveButtonResId(
                                    R.string.metered_download_dialog_positive_button)
                            .setNegativeButtonResId(
                                    R.string.metered_download_dialog_negative_button)
                            .putParcelable(
                                    DownloadAlertActivity.EXTRA_PRODUCT, product)
                            .show(activity, DownloadAlertActivity.class);
                } else if (product != null) {
                    IssueManager.getInstance().download(product);
                    // An article read is recorded only when either ad flag in resources is
                    // enabled; actions 2 and 3 use the same check.
                    if(activity.getResources().getBoolean(R.bool.adcolony_enabled) ||
                            activity.getResources().getBoolean(R.bool.admarvel_enabled)) {
                        IssueActivity.recordArticleRead();
                    }
                }
                break;
            // Action 2 opens the issue unconditionally, then clears any stored "searched_data"
            // entry in the "search_file" preferences and sets ClickableAreaPrefs' trigger action
            // read value to 1.
            case 2:
                hideBadge(product, view);
                openIssue(product);
                searchPrefs = activity.getSharedPreferences("search_file",
                        Context.MODE_PRIVATE);
                searchEditor = searchPrefs.edit();
                // Commits only when the key exists, which avoids a needless write.
                if (searchPrefs.contains("searched_data")) {
                    searchEditor.remove("searched_data");
                    searchEditor.commit();
                }
                ClickableAreaPrefs.init(activity);
                ClickableAreaPrefs.setTriggerActionRead(1);
                if(activity.getResources().getBoolean(R.bool.adcolony_enabled) ||
                        activity.getResources().getBoolean(R.bool.admarvel_enabled)) {
                    IssueActivity.recordArticleRead();
                }
                break;
            // Action 3 opens the issue only for states 4 or 3, with the same search and ad
            // handling as action 2; any other state posts an IssuePreviewEvent instead. The badge
            // is hidden after either branch.
            case 3:
                if (product.getState() == 4
                        || product.getState() == 3) {
                    openIssue(product);
                    searchPrefs = activity.getSharedPreferences("search_file",
                            Context.MODE_PRIVATE);
                    searchEditor = searchPrefs.edit();
                    if (searchPrefs.contains("searched_data")) {
                        searchEditor.remove("searched_data");
                        searchEditor.commit();
                    }
                    ClickableAreaPrefs.init(activity);
                    ClickableAreaPrefs.setTriggerActionRead(1);
                    if(activity.getResources().getBoolean(R.bool.adcolony_enabled) ||
                            activity.getResources().getBoolean(R.bool.admarvel_enabled)) {
                        IssueActivity.recordArticleRead();
                    }
                } else {
                    IssuePreviewEvent previewEvent = new IssuePreviewEvent();
                    previewEvent.mProduct = product;
                    EventBus.getDefault().post(previewEvent);
                }
                hideBadge(product, view);
                break;
            // Actions 4 and 5 differ only in the event posted: a SubscriptionPopupEvent, or a
            // PurchaseProductEvent for the product.
            case 4:
                // For type 1 products, when the brand_no_duplicate_subscription flag is set and a
                // session token exists, the signed-in dialog is shown instead and the badge stays
                // visible; every other case posts the event and hides the badge.
                if (product.getType() == 1) {
                    if (activity.getResources().getBoolean(
                            R.bool.brand_no_duplicate_subscription)
                            && FulfillmentService.getInstance()
                            .getSessionToken() != null) {
                        showSignedInDialog(activity);
                    } else {
                        EventBus.getDefault().post(
                                new SubscriptionPopupEvent());
                        hideBadge(product, view);
                    }
                } else {
                    EventBus.getDefault().post(new SubscriptionPopupEvent());
                    hideBadge(product, view);
                }
                break;
            case 5:
                if (product.getType() == 1) {
                    if (activity.getResources().getBoolean(
                            R.bool.brand_no_duplicate_subscription)
                            && FulfillmentService.getInstance()
                            .getSessionToken() != null) {
                        showSignedInDialog(activity);
                    } else {
                        EventBus.getDefault().post(
                                new PurchaseProductEvent(product));
                        hideBadge(product, view);
                    }
                } else {
                    EventBus.getDefault().post(new PurchaseProductEvent(product));
                    hideBadge(product, view);
                }
                break;
            // Action 6 wraps the product's share intent in a system chooser titled from resources;
            // the badge is not touched.
            case 6:
                Intent intent = Intent.createChooser(
                        product.createShareIntent(activity), activity
                                .getResources().getString(
                                        R.string.shareactionprovider_share_with_application));

                activity.startActivity(intent);
                break;
            default:
        }
    }

    /**
     * Hides the badge view and posts a RemoveBadgeEvent for the product.
     * @param product
     */
    public void hideBadge(ProductInfo product, View view){
        // A null view is allowed; the RemoveBadgeEvent is posted either way.
        if(view != null){
            view.setVisibility(View.GONE);
        }
        RemoveBadgeEvent event = new RemoveBadgeEvent();
        event.product = product;
        EventBus.getDefault().post(event);
    }

    /**
     * Opens the issue from its local .mib file, or loads it from the issue
     * directory.
     */
    public void openIssue(ProductInfo product) {

        String myIssuesDir = FulfillmentService.getInstance().getMyIssuesDir();

        // The id is appended straight onto the directory string, so the directory must end with a
        // separator: "/data/issues/" and id 42 give "/data/issues/42.mib".
        File fileToDecompress = new File(myIssuesDir
                + String.valueOf(product.getId()) + ".mib");

        // A local .mib file is preferred and posted for decompression; otherwise, if the product
        // has an issue directory, a LoadNewMIBEvent carries that directory and the content URL;
        // with neither, nothing is posted.
        if(fileToDecompress.exists()) {
            DecompressIssueEvent decompress = new DecompressIssueEvent(fileToDecompress.getPath(), null);
            EventBus.getDefault().post(decompress);
        } else {
            if(!TextUtils.isEmpty(product.getIssueDirectory())){
                LoadNewMIBEvent event = new LoadNewMIBEvent();
                event.mMIBPath = product.getIssueDirectory();
                event.mUrl = product.getContentUrl();
                EventBus.getDefault().post(event);
            }
        }

    }

    /**
     * Shows a dialog built from the subscription-signed-in strings; the back button cannot dismiss
     * it, and its single button only cancels it.
     */
    public void showSignedInDialog(Activity context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources()
                .getString(R.string.title_subscription_signed_in));
        builder.setMessage(context.getResources().getString(R.string.message_subscription_signed_in))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.button_subscription_signed_in), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
