package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.app.ProgressDialog;

import com.pagesuite.umcdroid.R;

public class LoadingDialog {

	private ProgressDialog progressDialog;
	private static LoadingDialog instance = null;

	/**
	 * Get the singleton instance from here.
	 */
	public synchronized static LoadingDialog getInstance() {
	
		if (instance == null) {
		
			instance = new LoadingDialog();
		}

		return instance;
	}

	/**
	 * Used to show a loading indeterminant type progress dialog.
	 */
	public void showProgress(Activity args) {

		if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {
			
			progressDialog = new ProgressDialog(args);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(args.getResources().getString(R.string.library_check_revoke_dialog));
			progressDialog.show();
		
		}
	}

	/**
	 * Hides the progress dialog if it exists and is showing.
	 */
	public void hideProgress() {

		if (progressDialog != null && progressDialog.isShowing()) {
		
			progressDialog.dismiss();
		}
	}


}
