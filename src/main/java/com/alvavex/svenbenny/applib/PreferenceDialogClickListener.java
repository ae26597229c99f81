/*
 * Adapts an IssueActivity into a dialog click listener. Each click's dialog and button index go to
 * onConsentAccepted together with the SharedPreferences captured at creation.
 */
package com.alvavex.svenbenny.applib;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Forwards dialog clicks to {@link IssueActivity#onConsentAccepted(android.content.SharedPreferences,
 * DialogInterface, int)}.
 */
final class PreferenceDialogClickListener implements DialogInterface.OnClickListener {

  private final IssueActivity owner;

  /**
   * Fixed at creation and passed unchanged to every onConsentAccepted call.
   */
  private final SharedPreferences preferences;

  private PreferenceDialogClickListener(IssueActivity owner, SharedPreferences preferences) {
    this.owner = owner;
    this.preferences = preferences;
  }

  public static DialogInterface.OnClickListener create(
      IssueActivity owner, SharedPreferences preferences) {

    return new PreferenceDialogClickListener(owner, preferences);
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    owner.onConsentAccepted(preferences, dialogInterface, which);
  }
}
