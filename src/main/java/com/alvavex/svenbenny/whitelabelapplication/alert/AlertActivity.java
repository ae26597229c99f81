/*
 * Shows a two-button dialog built from an AlertActivityInfo passed in the launch intent, and
 * finishes the activity once that dialog goes away. Subclasses decide what each button does by
 * implementing onClick. On API 17 and above, a dismiss listener finishes the activity; below that,
 * only a cancel does, so subclasses call finishOnLegacyDismiss after a positive click. onDestroy
 * clears the dialog field before dismissing, so the listener does not call finish a second time.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.alvavex.svenbenny.mibkit.utils.Logger;

public abstract class AlertActivity extends Activity implements DialogInterface.OnClickListener {
    private static String TAG = "AlertActivity";
    public static String EXTRA_ALERT_INFO = "message";

    protected AlertActivityInfo info;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without alert info there is nothing to show, so the activity finishes at once and no
        // dialog is created.
        info = getIntent().getParcelableExtra(EXTRA_ALERT_INFO);
        if (info == null) {
            Logger.error(TAG, "Started with no message");
            finish();
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(info.getTitleResId())
                    .setMessage(info.getMessageResId())
                    .setPositiveButton(info.getPositiveButtonResId(), this)
                    .setNegativeButton(info.getNegativeButtonResId(), this);
            // The builder's setOnDismissListener needs API 17; older devices fall back to a cancel
            // listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A null field means onDestroy is dismissing the dialog, so finishing here
                        // would be redundant.
                        if (AlertActivity.this.dialog != null) {
                            finish();
                        }
                    }
                });
            } else {
                // Back presses and the negative button's dialog.cancel() land here; positive
                // clicks only dismiss and are handled by finishOnLegacyDismiss.
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
            }
            // The dialog is kept so onDestroy can close it and the dismiss listener can tell a
            // user dismissal from a teardown.
            this.dialog = dialogBuilder.show();
        }
    }

    @Override
    protected void onDestroy() {
        if (this.dialog != null && this.dialog.isShowing()) {
            // Clearing the field before calling dismiss makes the dismiss listener skip finish().
            AlertDialog openDialog = this.dialog;
            this.dialog = null;
            openDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Does nothing if the activity is already finishing or no dialog was ever shown.
     */
    protected void finishOnLegacyDismiss() {
        // Below API 17 no dismiss listener is set, so the activity is finished here.
        if (!isFinishing() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (dialog != null) {
                finish();
            }
        }
    }
}
