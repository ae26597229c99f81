/*
 * Turns taps and toggles on issue views into issue actions. Each coded click listener stores an
 * action code (1 download, 2 reset search, 3 preview, 4 subscription popup, 5 purchase, 6 share)
 * in static fields, along with the product, the views and the hosting Activity. runPendingAction
 * then dispatches on that code. When the app_enable_initial_page flag is on and the stored logout
 * type is 2, the click goes to PurchaseController with the same code instead, and nothing happens
 * while offline. Most actions post events on the default EventBus and call hideBadge. The pending
 * state is static, so the latest click or listener construction overwrites whatever an earlier one
 * stored.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.alvavex.svenbenny.applib.IssueActivity;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.util.ConnectivityUtil;
import com.alvavex.svenbenny.mibkit.interfaces.DownloadCallback;
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaPrefs;
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.alert.AlertActivityInfo;
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity;
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity;
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent;
import com.pagesuite.umcdroid.R;

import java.io.File;

import de.greenrobot.event.EventBus;

public class IssueActions {

    /**
     * Action code of the latest coded click. It stays 0 until a click happens, and
     * runPendingAction falls to its empty default for 0 or any code it has no case for.
     */
    static int currentAction = 0;

    public static class PreviewClickListener extends ProductClickListener {

        public PreviewClickListener(ProductInfo prod, View view) {
            super(prod, view);
        }

        /**
         * Same sequence in every coded listener here: store the code and the click's state in the
         * shared statics, then either route through PurchaseController or run the action directly.
         * The statics must be set before the branch because runPendingAction takes no arguments
         * and reads only them.
         */
        public void onClick(View v) {
            currentAction = 3;
            pendingView = v;
            actionContext = v.getContext();
            // The clicked view must be hosted in an Activity context; any other Context makes this
            // cast throw ClassCastException before anything runs.
            actionActivity = (Activity)actionContext;
            pendingProduct = this.product;
            actionView = this.view;
            // A new LogoutPreferences is built on each click, so the logout type checked below is
            // the one stored at click time.
            initialPageState = new LogoutPreferences(actionContext);
            // Gate: with the initial page feature on and logout type 2, the action is handed to
            // PurchaseController with the same code and runPendingAction is not called here;
            // otherwise the action runs at once.
            if(v.getContext().getResources().getBoolean(R.bool.app_enable_initial_page) && initialPageState.getLogoutType() == 2){
                // Offline under the gate, the click does nothing: no message and no action.
                if(ConnectivityUtil.isConnected(v.getContext())){
                    PurchaseController.getInstance().start(actionActivity, pendingProduct, actionView, currentAction);
                }
            }else{
                runPendingAction();
            }
        }
    }

    public static class DownloadClickListener extends ProductClickListener {

        public DownloadClickListener(ProductInfo prod, View view) {
            super(prod, view);
        }

        /**
         * Code 1, download; same flow as PreviewClickListener.onClick.
         */
        public void onClick(View v) {
            currentAction = 1;
            pendingView = v;
            actionContext = v.getContext();
            actionActivity = (Activity)actionContext;
            pendingProduct = this.product;
            actionView = this.view;
            initialPageState = new LogoutPreferences(actionContext);
            if(v.getContext().getResources().getBoolean(R.bool.app_enable_initial_page) && initialPageState.getLogoutType() == 2){
                if(ConnectivityUtil.isConnected(v.getContext())){
                    PurchaseController.getInstance().start(actionActivity, pendingProduct, actionView, currentAction);
                }
            }else{
                runPendingAction();
            }
        }
    }

    public static class PurchaseClickListener extends ProductClickListener {

        public PurchaseClickListener(ProductInfo prod, View view) {
            super(prod, view);
        }

        /**
         * Code 5, purchase; same flow as PreviewClickListener.onClick.
         */
        public void onClick(View v) {
            currentAction = 5;
            pendingView = v;
            actionContext = v.getContext();
            actionActivity = (Activity)actionContext;
            pendingProduct = this.product;
            actionView = this.view;
            initialPageState = new LogoutPreferences(actionContext);
            if(v.getContext().getResources().getBoolean(R.bool.app_enable_initial_page) && initialPageState.getLogoutType() == 2){
                if(ConnectivityUtil.isConnected(v.getContext())){
                    PurchaseController.getInstance().start(actionActivity, pendingProduct, actionView, currentAction);
                }
            }else{
                runPendingAction();
            }
        }
    }

    public static class SubscribeClickListener extends ProductClickListener {

        public SubscribeClickListener(ProductInfo prod, View view) {
            super(prod, view);
        }

        /**
         * Code 4, subscription popup; same flow as PreviewClickListener.onClick.
         */
        public void onClick(View v) {
            currentAction = 4;
            pendingView = v;
            actionContext = v.getContext();
            actionActivity = (Activity)actionContext;
            pendingProduct = this.product;
            actionView = this.view;
            initialPageState = new LogoutPreferences(actionContext);
            if(v.getContext().getResources().getBoolean(R.bool.app_enable_initial_page) && initialPageState.getLogoutType() == 2){
                if(ConnectivityUtil.isConnected(v.getContext())){
                    PurchaseController.getInstance().start(actionActivity, pendingProduct, actionView, currentAction);
                }
            }else{
                runPendingAction();
            }
        }
    }

    public static class ResetSearchClickListener extends ProductClickListener {

        public ResetSearchClickListener(ProductInfo prod, View view) {
            super(prod, view);
        }

        /**
         * Code 2, reset search; same flow as PreviewClickListener.onClick.
         */
        public void onClick(View v) {
            currentAction = 2;
            pendingView = v;
            actionContext = v.getContext();
            actionActivity = (Activity)actionContext;
            pendingProduct = this.product;
            actionView = this.view;
            initialPageState = new LogoutPreferences(actionContext);
            if(v.getContext().getResources().getBoolean(R.bool.app_enable_initial_page) && initialPageState.getLogoutType() == 2){
                if(ConnectivityUtil.isConnected(v.getContext())){
                    PurchaseController.getInstance().start(actionActivity, pendingProduct, actionView, currentAction);
                }
            }else{
                runPendingAction();
            }
        }
    }

    /**
     * Shared pending state, written by every coded onClick and by the ProductClickListener
     * constructor, and read by runPendingAction. pendingView anchors the signed-in dialog;
     * actionView is the badge view that hideBadge hides.
     */
    static ProductInfo pendingProduct;
    static View pendingView, actionView;
    /**
     * Reassigned each time case 2 or case 3 clears the saved search; no other code here reads
     * them.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    private static Context actionContext;
    private static Activity actionActivity;
    private static LogoutPreferences initialPageState;

    public static class CancelClickListener extends ProductClickListener {

        public CancelClickListener(ProductInfo prod, View view) {
            super(prod, view);
        }

        /**
         * Leaves currentAction and the shared pending state untouched. It hides the badge, then
         * opens CancelAlertActivity with the product as a parcelable extra. A null product does
         * nothing, and the badge stays visible.
         */
        public void onClick(View v) {
            if (null != product) {
                hideBadge(this.product, this.view);
                new AlertActivityInfo.Builder()
                        .setTitleResId(R.string.cancel_dialog_title)
                        .setMessageResId(R.string.cancel_dialog_text)
                        .setPositiveButtonResId(R.string.cancel_dialog_button_yes)
                        .setNegativeButtonResId(R.string.cancel_dialog_button_no)
                        .putParcelable(CancelAlertActivity.EXTRA_PRODUCT, product)
                        .show(v.getContext(), CancelAlertActivity.class);
            }
        }
    }

    public static class ShareClickListener extends ProductClickListener {

        public ShareClickListener(ProductInfo prod, View view) {
            super(prod, view);
        }

        public void onClick(View v) {
            currentAction = 6;
            pendingView = v;
            actionContext = v.getContext();
            actionActivity = (Activity)actionContext;
            pendingProduct = this.product;
            actionView = this.view;
            initialPageState = new LogoutPreferences(actionContext);
            if(v.getContext().getResources().getBoolean(R.bool.app_enable_initial_page) && initialPageState.getLogoutType() == 2){
                if(ConnectivityUtil.isConnected(v.getContext())){
                    PurchaseController.getInstance().start(actionActivity, pendingProduct, actionView, currentAction);
                }
            }else{
                runPendingAction();
            }
        }
    }

    public static abstract class ProductClickListener implements View.OnClickListener {

        /**
         * Constructing a listener already overwrites pendingProduct and actionView. After a batch
         * of listeners is built, the last one's product stays pending until a click replaces it.
         */
        public ProductClickListener(ProductInfo p, View v) {
            product = p;
            view = v;
            pendingProduct = p;
            actionView = v;
        }

        ProductInfo product;
        View view;
    }

    public static class DownloadToggleListener extends ProductCompoundListener {

        public DownloadToggleListener(ProductInfo prod, View view, DownloadCallback dCallback) {
            super(prod, view);
            callback = dCallback;
        }

        /**
         * Products of type 1 are ignored entirely. For the rest, the path is the my-issues
         * directory plus the id; for example, id 42 gives that directory followed by 42. Checking
         * reports progress 0 of 1, with a flag that is true when the state is 4. Unchecking
         * reports a download start. Both paths hide the badge.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (product.getType() != 1) {
                String path = FulfillmentService.getInstance().getMyIssuesDir() + String.valueOf(product.getId());
                if (isChecked) {
                    callback.onDownloadProgress(path, null, product.getTitle(), 0, 1, product.getState() == 4);
                } else
                    callback.onDownloadStarted(path, null);

                hideBadge(this.product, view);
            }
        }

        DownloadCallback callback;
    }

    /**
     * A null view is allowed; then only the event is posted. The RemoveBadgeEvent carries the
     * product to whatever subscribes on the default EventBus.
     */
    public static void hideBadge(ProductInfo product, View view)
    {
        if (view != null)
            view.setVisibility(View.GONE);

        RemoveBadgeEvent event = new RemoveBadgeEvent();
        event.product = product;

        EventBus.getDefault().post(event);
    }

    public static abstract class ProductCompoundListener implements CompoundButton.OnCheckedChangeListener {

        public ProductCompoundListener(ProductInfo p, View v) {
            product = p;
            view = v;
        }
        ProductInfo product;
        View view;
    }

    /**
     * Prefers a local archive: for id 42 it looks for the my-issues directory plus 42.mib and, if
     * present, posts DecompressIssueEvent with that path. Otherwise, a non-empty issue directory
     * triggers LoadNewMIBEvent with that directory and the content URL. With neither, nothing
     * happens.
     */
    public static void openOrDownloadIssue(final ProductInfo product) {

        String path = FulfillmentService.getInstance().getMyIssuesDir();
        final File pub_id = new File(path + String.valueOf(product.getId()) + ".mib");

        if (pub_id.exists()) {
            EventBus.getDefault().post(new DecompressIssueEvent(pub_id.getPath(), null));
        } else if (null != product.getIssueDirectory() && !product.getIssueDirectory().equals("")) {
            LoadNewMIBEvent event = new LoadNewMIBEvent();
            event.mMIBPath = product.getIssueDirectory();
            event.mUrl = product.getContentUrl();

            EventBus.getDefault().post(event);
        }

    }

    /**
     * Modal, non-cancelable dialog built from the view's Context; its only button cancels it.
     */
    public static void showSignedInDialog(View view) {

        AlertDialog.Builder alert_box = new AlertDialog.Builder(view.getContext());
        alert_box.setTitle(view.getContext().getResources().getString(R.string.title_subscription_signed_in));
        alert_box.setMessage(view.getContext().getResources().getString(R.string.message_subscription_signed_in))
                .setCancelable(false)
                .setPositiveButton(view.getContext().getResources().getString(R.string.button_subscription_signed_in),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = alert_box.create();
        alert.show();

    }


    /**
     * Dispatches on currentAction using only the shared statics. currentAction, pendingProduct,
     * actionContext, pendingView and actionView must already hold the values from the same click.
     */
    private static void runPendingAction() {
        switch (currentAction) {
            case 6:
                // Share Article

                Intent shareIntent = pendingProduct.createShareIntent(actionContext);

                // Wrapping the share intent in a chooser makes the user pick the target app each
                // time, under the localized share title.
                Intent shareIntentWrapper = Intent.createChooser(shareIntent,
                        actionContext.getResources().getString(R.string.shareactionprovider_share_with_application)
                );

                actionContext.startActivity(shareIntentWrapper);
                break;

            // Purchase: for a type 1 product with brand_no_duplicate_subscription on, a non-null
            // session token shows the signed-in dialog instead, and the badge stays visible. Every
            // other case posts PurchaseProductEvent and hides the badge.
            case 5:
                //Purchase issue

                if(pendingProduct.getType() == 1 && actionContext.getResources().getBoolean(R.bool.brand_no_duplicate_subscription)){
                    //Check if they are signed in
                    String token = FulfillmentService.getInstance().getSessionToken();

                    if(null != token){
                        //Already signed in: show the signed-in dialog
                        showSignedInDialog(pendingView);
                    }
                    else{
                        //They are NOT signed in. Do subscription stuff normally.
                        EventBus.getDefault().post(new PurchaseProductEvent(pendingProduct));
                        hideBadge(pendingProduct, actionView);
                    }

                }
                else{
                    EventBus.getDefault().post(new PurchaseProductEvent(pendingProduct));
                    hideBadge(pendingProduct, actionView);
                }
                break;

            // Subscribe: same session token check as purchase, but the normal path posts
            // SubscriptionPopupEvent, which carries no product.
            case 4:
                //Show details and subscribe popup.

                if(pendingProduct.getType() == 1 && actionContext.getResources().getBoolean(R.bool.brand_no_duplicate_subscription)){

                    //Check if they are signed in
                    String token = FulfillmentService.getInstance().getSessionToken();

                    if(null != token){
                        //Already signed in: show the signed-in dialog
                        showSignedInDialog(pendingView);
                    }
                    else{
                        //They are NOT signed in. Show subscription popup normally.
                        EventBus.getDefault().post(new SubscriptionPopupEvent());
                        hideBadge(pendingProduct, actionView);
                    }

                }
                else{
                    EventBus.getDefault().post(new SubscriptionPopupEvent());
                    hideBadge(pendingProduct, actionView);
                }
                break;

            // Preview: products in state 3 or 4 open at once, with the same follow-up steps as
            // reset search; any other state posts IssuePreviewEvent. The badge is hidden on both
            // paths.
            case 3:
                //Issue Preview
                if (pendingProduct.getState() == 4  || pendingProduct.getState() == 3)
                {
                    openOrDownloadIssue(pendingProduct);
                    // Drops the searched_data entry from the private search_file preferences.
                    // commit writes synchronously and is skipped when the key is absent.
                    prefs = actionContext.getSharedPreferences("search_file", actionContext.MODE_PRIVATE);
                    prefsEditor = prefs.edit();
                    if (prefs.contains("searched_data")) {
                        prefsEditor.remove("searched_data");
                        prefsEditor.commit();
                    }
                    // ClickableAreaPrefs is initialised with the current context before its
                    // trigger value is set to 1.
                    ClickableAreaPrefs.init(actionContext);
                    ClickableAreaPrefs.setTriggerActionRead(1);

                    // An article read is recorded only when at least one of the two ad flags is
                    // on.
                    if (actionContext.getResources().getBoolean(R.bool.adcolony_enabled ) ||
                            actionContext.getResources().getBoolean(R.bool.admarvel_enabled)){
                        IssueActivity.recordArticleRead();
                    }
                } else {
                    IssuePreviewEvent event = new IssuePreviewEvent();
                    event.mProduct = pendingProduct;

                    EventBus.getDefault().post(event);
                }
                hideBadge(pendingProduct, actionView);
                break;
            // Reset search: hides the badge first, then runs the same open, clear-search, trigger
            // and ad-count steps as a state 3 or 4 preview, without checking the state.
            case 2:
                //Reset Search
                hideBadge(pendingProduct, actionView);
                openOrDownloadIssue(pendingProduct);
                prefs = actionContext.getSharedPreferences("search_file", actionContext.MODE_PRIVATE);
                prefsEditor = prefs.edit();
                if (prefs.contains("searched_data")) {
                    prefsEditor.remove("searched_data");
                    prefsEditor.commit();
                }
                ClickableAreaPrefs.init(actionContext);
                ClickableAreaPrefs.setTriggerActionRead(1);

                if (actionContext.getResources().getBoolean(R.bool.adcolony_enabled ) ||
                        actionContext.getResources().getBoolean(R.bool.admarvel_enabled)){
                    IssueActivity.recordArticleRead();
                }
                break;
            // Download: the badge is hidden before the checks, so it disappears even when no
            // download starts here.
            case 1:
                //Download issue
                hideBadge(pendingProduct, actionView);
                // Offline shows a long toast. On a metered network, DownloadAlertActivity asks for
                // confirmation with the product as an extra, and no download starts here.
                // Otherwise a non-null product is passed to IssueManager and the ad read count is
                // recorded.
                if (!ConnectivityUtil.isConnected(actionContext)) {
                    Toast.makeText(actionContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                } else if (ConnectivityUtil.isMetered(actionContext)) {
                    new AlertActivityInfo.Builder()
                            .setTitleResId(R.string.metered_download_dialog_title)
                            .setMessageResId(R.string.metered_download_dialog_text)
                            .setPositiveButtonResId(R.string.metered_download_dialog_positive_button)
                            .setNegativeButtonResId(R.string.metered_download_dialog_negative_button)
                            .putParcelable(DownloadAlertActivity.EXTRA_PRODUCT, pendingProduct)
                            .show(actionContext, DownloadAlertActivity.class);
                } else if (pendingProduct != null){
                    IssueManager.getInstance().download(pendingProduct);
                    if (actionContext.getResources().getBoolean(R.bool.adcolony_enabled ) ||
                            actionContext.getResources().getBoolean(R.bool.admarvel_enabled)){
                        IssueActivity.recordArticleRead();
                    }
                }

                break;
            default:
                break;
        }
    }
}
