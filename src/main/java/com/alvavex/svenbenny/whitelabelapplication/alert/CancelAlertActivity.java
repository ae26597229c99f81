/*
 * Handles the choice in a dialog that offers to delete an issue. A positive click reads the
 * product from the alert info, deletes the issue with that product's id, and finishes on older
 * platforms. A negative click cancels the dialog, which ends the activity through the base class
 * listeners.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert;

import android.content.DialogInterface;

import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.pagesuite.umcdroid.R;

public class CancelAlertActivity extends AlertActivity {
    public static String EXTRA_PRODUCT = "product";

    private LoginPreferences userPrefs;
    private LogoutPreferences session;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        userPrefs = new LoginPreferences(getApplicationContext());
        session = new LogoutPreferences(getApplicationContext());

        // This flag is set for either button whenever the resource is enabled, before the choice
        // is checked.
        if(getResources().getBoolean(R.bool.app_enable_initial_page)) {
            userPrefs.setCancelDownloadingIssue(true);
        }

        if (which == DialogInterface.BUTTON_POSITIVE) {
            // If the info holds no product, nothing is deleted, but the activity still finishes.
            ProductInfo p = (ProductInfo)info.getParcelableExtra(EXTRA_PRODUCT, ProductInfo.class.getClassLoader());
            if (p != null) {
                IssueManager.getInstance().deleteIssueById(p.getId());
            }
            finishOnLegacyDismiss();
        }

        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // cancel() fires the cancel or dismiss listener set up in AlertActivity, which
            // finishes the activity.
            dialog.cancel();
        }
    }
}
