/*
 * Adapts an IssueActivity into a dialog dismiss listener, so closing the dialog calls the owner's
 * onConsentDismissed with that dialog.
 */
package com.alvavex.svenbenny.applib;

import android.content.DialogInterface;

/**
 * Forwards the dismissal of a dialog to {@link IssueActivity#onConsentDismissed(DialogInterface)}.
 */
final class DialogDismissListener implements DialogInterface.OnDismissListener {

  private final IssueActivity owner;

  private DialogDismissListener(IssueActivity owner) {
    this.owner = owner;
  }

  /**
   * Factory typed as the framework interface; the private constructor makes this the only way to
   * build one.
   */
  public static DialogInterface.OnDismissListener create(IssueActivity owner) {
    return new DialogDismissListener(owner);
  }

  @Override
  public void onDismiss(final DialogInterface dialogInterface) {
    owner.onConsentDismissed(dialogInterface);
  }

}
