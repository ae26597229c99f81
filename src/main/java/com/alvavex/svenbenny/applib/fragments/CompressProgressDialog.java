/*
 * Non-cancelable horizontal progress dialog; progress set before the dialog exists is kept in a
 * field and applied when the dialog is created.
 */
package com.alvavex.svenbenny.applib.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pagesuite.umcdroid.R;

public class CompressProgressDialog extends DialogFragment {

    private ProgressDialog progressDialog;
    private int progress;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.compress_progress_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The maximum comes from the "max" argument, and is 0 when the fragment has no arguments.
        progressDialog.setMax(getArguments() != null ? getArguments().getInt("max") : 0);
        progressDialog.setProgress(progress);
        progressDialog.setCancelable(false);
        // DialogFragment applies its own cancelable flag to its dialog, so setting the flag only
        // on the dialog would not hold.
        setCancelable(false);
        return progressDialog;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }
}
