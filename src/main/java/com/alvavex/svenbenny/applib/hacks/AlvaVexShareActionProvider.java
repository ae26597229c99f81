/*
 * Builds a share sub-menu that lists every activity resolving the current share intent, rebuilt
 * each time it opens. A tap copies the share intent, aims the copy at the chosen activity and
 * offers it to the listener. The provider starts the activity itself only when no listener has
 * handled it.
 */
package com.alvavex.svenbenny.applib.hacks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/** Share action: a sub-menu of the apps that take the share intent, telling a listener when a share starts. */
public class AlvaVexShareActionProvider extends ActionProvider {

    public interface OnShareStartedListener {
        /**
         * Returning true means the listener has handled the share itself, and the provider will
         * not start the activity.
         */
        boolean onShareStarted(AlvaVexShareActionProvider source, Intent intent);
    }

    private final Context context;
    private Intent shareIntent;
    private OnShareStartedListener onShareStartedListener;

    public AlvaVexShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    public void setShareIntent(Intent shareIntent) {
        this.shareIntent = shareIntent;
    }

    public void setOnShareStartedListener(OnShareStartedListener listener) {
        this.onShareStartedListener = listener;
    }

    @Override
    public View onCreateActionView() {
        // Returning no action view makes the menu item behave as a plain item whose sub-menu comes
        // from onPrepareSubMenu.
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Cleared first because this runs each time the sub-menu opens; with no intent set, the
        // sub-menu stays empty.
        subMenu.clear();
        if (shareIntent == null) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        for (final ResolveInfo target : packageManager.queryIntentActivities(shareIntent, 0)) {
            subMenu.add(target.loadLabel(packageManager)).setIcon(target.loadIcon(packageManager))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Copied at tap time from the current share intent, so a change made
                            // after the menu was built still applies, while the target stays the
                            // one that was listed.
                            Intent intent = new Intent(shareIntent);
                            intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
                            if (onShareStartedListener == null
                                    || !onShareStartedListener.onShareStarted(AlvaVexShareActionProvider.this, intent)) {
                                context.startActivity(intent);
                            }
                            return true;
                        }
                    });
        }
    }
}
