/*
 * Ties the issue screen's navigation drawer to its action bar. While the drawer slides, the shared
 * background drawable is blended from a base color toward opaque black. Opening unlocks the drawer
 * and posts an issue-selected event with no GUID. Closing locks it, restores the base color and
 * re-posts the "now reading" issue's GUID when that fragment tops the back stack. The base color
 * turns grey once the back stack holds more than one entry.
 */
package com.alvavex.svenbenny.applib;

import android.animation.IntEvaluator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.mibkit.events.IssueSelectedEvent;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.pagesuite.umcdroid.R;

import de.greenrobot.event.EventBus;

public class DrawerToggleListener extends ActionBarDrawerToggle {

  private final IntEvaluator evaluator;

  private final IssueActivity activity;

  private final DrawerLayout drawerLayout;

  /**
   * Mutated in place on every callback, so the action bar shows each change without a new
   * drawable.
   */
  private final ColorDrawable backgroundDrawable;

  public DrawerToggleListener(IssueActivity activity, DrawerLayout drawerLayout,
                              int drawerImageRes,
                              int openDrawerContentDescRes,
                              int closeDrawerContentDescRes,
                              ColorDrawable backgroundDrawable) {
    super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes,
        closeDrawerContentDescRes);
    this.evaluator = new IntEvaluator();
    this.activity = activity;
    this.drawerLayout = drawerLayout;
    this.backgroundDrawable = backgroundDrawable;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {
    super.onDrawerSlide(drawerView, slideOffset);
    int color = activity.getResources().getColor(R.color
        .custom_actionbar_background_color);
    // Deeper navigation (two or more back-stack entries) uses grey as the start color instead of
    // the custom action bar color.
    if (activity.getSupportFragmentManager().getBackStackEntryCount() > 1) {
      color = activity.getResources().getColor(R.color.solid_grey_40);
    }
    // IntEvaluator returns start + offset × (end − start), truncated. For example, with offset 0.5
    // and a red of 200, the result is 200 + 0.5 × (0 − 200) = 100; at offset 1 the color is opaque
    // black.
    int alpha = evaluator.evaluate(slideOffset, Color.alpha(color), 255);
    int red = evaluator.evaluate(slideOffset, Color.red(color), 0);
    int green = evaluator.evaluate(slideOffset, Color.green(color), 0);
    int blue = evaluator.evaluate(slideOffset, Color.blue(color), 0);
    backgroundDrawable.setColor(Color.argb(alpha, red, green, blue));
    // On API levels below 17 the title is shown and then hidden again, ending hidden, so the
    // action bar lays out again and picks up the changed color.
    if (Build.VERSION.SDK_INT < 17) {
      activity.getActionBar().setDisplayShowTitleEnabled(true);
      activity.getActionBar().setDisplayShowTitleEnabled(false);
    }

  }

  @Override
  public void onDrawerOpened(View drawerView) {
    super.onDrawerOpened(drawerView);
    // Unlocked while open so the user can drag it shut.
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    activity.invalidateOptionsMenu();
    EventBus.getDefault().post(new IssueSelectedEvent());
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onDrawerClosed(View drawerView) {
    super.onDrawerClosed(drawerView);
    // Locked closed, so a swipe cannot open it; only the toggle can.
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    activity.invalidateOptionsMenu();
    if (activity.getSupportFragmentManager().getBackStackEntryCount() > 1) {
      backgroundDrawable.setColor(activity.getResources().getColor(R.color
          .solid_grey_40));
    } else {
      backgroundDrawable.setColor(activity.getResources().getColor(
          R.color.custom_actionbar_background_color));
    }
    activity.getActionBar().setBackgroundDrawable(backgroundDrawable);
    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    // Null on an empty back stack, which avoids asking for index −1.
    FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryCount() > 0 ? fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1) : null;
    if (backStackEntry != null
        && activity.getResources().getString(R.string.nowreading_title)
        .equals(backStackEntry.getName())) {
      // Looked up by the same string as the entry name, treating that name as the fragment's tag.
      IssueFragment issueFragment = (IssueFragment)
          activity.getSupportFragmentManager().findFragmentByTag(activity.getResources().getString(R.string
              .nowreading_title));
      MIBIssue issue = issueFragment.getIssue();
      if (issue != null && issue.getIssueGUID() != null) {
        // Re-post the selection of the issue shown in the "now reading" fragment.
        IssueSelectedEvent issueSelectedEvent = new IssueSelectedEvent();
        issueSelectedEvent.mIssueGUID = issue.getIssueGUID();
        EventBus.getDefault().post(issueSelectedEvent);
      }
    }
  }
}
