package com.alvavex.svenbenny.whitelabelapplication;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.alvavex.svenbenny.mibkit.ShadowXml;
import com.pagesuite.umcdroid.R;

import kotlin.Triple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start, with Robolectric as the host: the manifest's application, the ServicePlus stand-in on
 * port 8090 (service_plus_url) with its sample data, the app's services bound, the manifest's launcher
 * activity launched; then it prints what the screen shows. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowXml.class, DeviceFilter.class})
public class AppStart extends AppHost {

    @Test
    public void start() throws Exception {
        // A null intent launches with the manifest's plain launcher intent.
        WhiteLabelActivity activity = startApp(null);
        System.out.println("Started " + activity.getApplication().getClass().getName() + " and " + activity.getClass().getName()
                + " against ServicePlus at " + server.getBaseUrl());

        ListAdapter drawer = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
        StringBuilder items = new StringBuilder("Drawer:");
        for (int i = 0; i < drawer.getCount(); i++) {
            // Only Triple entries are printed, each by its second element. Other drawer items are
            // skipped.
            if (drawer.getItem(i) instanceof Triple) {
                items.append(" [").append(((Triple<?, ?, ?>) drawer.getItem(i)).getSecond()).append(']');
            }
        }
        System.out.println(items);
        // The tag of the fragment in content_frame names the screen the app opened on.
        System.out.println("Screen: " + activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag());
        System.out.println("Library:");
        for (ProductInfo product : IssueManager.getInstance().getProducts().getVisibleProducts()) {
            // Type 1 prints as a subscription; every other type prints as an issue.
            System.out.println("  " + product.getTitle() + " (" + (product.getType() == 1 ? "subscription" : "issue")
                    + " " + product.getId() + ", " + (product.isEntitled() ? "entitled" : "for sale") + ", state " + product.getState() + ")");
        }
    }
}
