/*
 * Hosts an IssueFragment in a plain activity, opens a written TestIssue folder, and checks the
 * parsed model, the pager and the saved reading position. It then inserts a vertical bookmark
 * straight into the bookmarks database and binds the favorites service. Finally it waits for the
 * bookmarks dialog to list that row through its loader.
 */
package com.alvavex.svenbenny.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ContentValues;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.alvavex.svenbenny.applib.favorites.BookmarksDbHelper;
import com.alvavex.svenbenny.applib.favorites.FavoritesDialogFragment;
import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.ShadowXml;
import com.pagesuite.umcdroid.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class ReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensAnIssueFolderAtItsFirstVerticalAndListsItsBookmarks() throws Exception {
        File dir = TestIssue.write(tmp.newFolder("issue"));
        Context app = RuntimeEnvironment.getApplication();
        TestIssue.Host host = Robolectric.buildActivity(TestIssue.Host.class).setup().get();
        // The arguments IssueActivity.loadIssue gives: the issue folder and its download url.
        IssueFragment fragment = IssueFragment.newInstance(dir.getPath(), "http://127.0.0.1/demo.mib");
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, app.getString(R.string.nowreading_title)).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("demo-1", fragment.getIssue().getIssueGUID());
        ViewPager pager = (ViewPager) host.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // Opening the issue saves its folder path under the key issue in the ContentFragment
        // preferences.
        assertEquals(dir.getPath(), app.getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", 0)
                .getString("issue", null));

        // The bookmarks dialog lists the open issue's vertical bookmarks through the cursor loader.
        ContentValues values = new ContentValues();
        // The type is stored as the string 2, the same favorite type value the service test sends
        // as an int.
        values.put("type", "2");
        values.put("issue_id", dir.getPath()); // bookmarks are keyed by the issue's folder
        values.put("vertical_id", "v2");
        values.put("bookmark_name", "Story");
        values.put("vertical_num", 1);
        // The row is written before the dialog is shown, so the loader's query can include it.
        new BookmarksDbHelper(app).getWritableDatabase().insert("bookmarks", null, values);
        FavoritesService service = Robolectric.buildService(FavoritesService.class).create().get();
        IssueActivityTest.bind(new Intent(app, FavoritesService.class), service.onBind(null));
        FavoritesDialogFragment.newInstance().show(host.getSupportFragmentManager(), "bookmarks");
        ListView list = null;
        // Loops up to 500 times, idling and then sleeping 10 ms, until the list exists and has
        // rows, giving the loader time to deliver.
        for (int i = 0; i < 500 && (list == null || list.getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            FavoritesDialogFragment dialog = (FavoritesDialogFragment) host.getSupportFragmentManager().findFragmentByTag("bookmarks");
            // The list may sit in the fragment's view or only in the dialog's window, so both
            // places are searched.
            list = dialog.getView() != null ? (ListView) dialog.getView().findViewById(R.id.bookmarksListView)
                    : (ListView) dialog.getDialog().findViewById(R.id.bookmarksListView);
        }
        assertEquals(1, list.getCount());
    }
}
