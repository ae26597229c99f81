/*
 * Shows the license title and text in a plain alert dialog whose only button, OK, just closes it.
 */
package com.alvavex.svenbenny.applib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pagesuite.umcdroid.R;

public class LicenseDialogFragment extends DialogFragment {

    public static LicenseDialogFragment newInstance() {
        return new LicenseDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener on the button still dismisses the dialog, as AlertDialog does for any of
        // its buttons.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.license_title)
                .setMessage(R.string.license_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
