/*
 * Handles the choice in a dialog that offers to download a product. A positive click looks the
 * parcelled product up in the IssueManager's catalogue by id and type, starts the download, and
 * records an article read when either ad resource flag is true. A negative click cancels the
 * dialog.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert;

import android.content.DialogInterface;

import com.alvavex.svenbenny.applib.IssueActivity;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.pagesuite.umcdroid.R;

public class DownloadAlertActivity extends AlertActivity {
    public static String EXTRA_PRODUCT = "product";

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ProductInfo p = (ProductInfo)info.getParcelableExtra(EXTRA_PRODUCT, ProductInfo.class.getClassLoader());
            // The parcelled product is only used for its id and type; the download uses the
            // catalogue's own instance. If nothing matches, no download starts, but the activity
            // still finishes.
            ProductInfo toDownload = IssueManager.getInstance().getProducts().findProductByIdAndType(p.getId(), p.getType());

            if (toDownload != null) {
                IssueManager.getInstance().download(toDownload);

                if (getApplicationContext().getResources().getBoolean(R.bool.adcolony_enabled)
                        || getApplicationContext().getResources().getBoolean(R.bool.admarvel_enabled)) {
                    IssueActivity.recordArticleRead();
                }
            }

            finishOnLegacyDismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel();
        }
    }
}
