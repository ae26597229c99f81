/*
 * Builds issue folders on disk for the reader tests. Each has one issue.xml listing verticals v1
 * and v2, and a vertical.xml for each with a single full-page image block; only v1's block also
 * carries an audio media item added to the playlist. The nested activities let tests host the
 * reader fragments, or run IssueActivity without its white-label hooks.
 */
package com.alvavex.svenbenny.applib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.mibkit.interfaces.DownloadCallback;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;

/** A downloaded issue folder with two verticals, the first holding an audio item, and the reader's hosts. */
final class TestIssue {
    static final String ISSUE = "<issue mib-version=\"7.0\" orientation=\"portrait\" navigation-type=\"default\">"
            + "<brand>Demo</brand><issue-guid>demo-1</issue-guid><device>iPad_1024x768_demo</device>"
            + "<verticals><vertical link=\"v1\" name=\"Cover\"/><vertical link=\"v2\" name=\"Story\"/></verticals></issue>";

    /**
     * The media text is appended inside the block after the image, so an empty string yields an
     * image-only vertical.
     */
    static String vertical(String id, String media) {
        return "<vertical vertical-id=\"" + id + "\" mib-version=\"7.0\" device=\"iPad_1024x768_demo\" orientation=\"portrait\">"
                + "<tower><block id=\"1\" type=\"image\" width=\"768\" height=\"1024\">"
                + "<img src=\"page.jpg\" x=\"0\" y=\"0\" width=\"768\" height=\"1024\"/>" + media + "</block></tower></vertical>";
    }

    /**
     * Writes only the XML files, with no image or audio assets, and returns dir so callers can
     * pass newFolder straight in.
     */
    static File write(File dir) throws Exception {
        FileUtils.writeStringToFile(new File(dir, "issue.xml"), ISSUE, "UTF-8");
        FileUtils.writeStringToFile(new File(dir, "verticals/v1/vertical.xml"), vertical("v1",
                "<media src=\"song.mp3\" add-to-playlist=\"1\" mediatype=\"audio\" x=\"0\" y=\"0\" width=\"10\" height=\"10\"/>"), "UTF-8");
        FileUtils.writeStringToFile(new File(dir, "verticals/v2/vertical.xml"), vertical("v2", ""), "UTF-8");
        return dir;
    }

    /** A plain support activity hosting the reader fragments. */
    public static class Host extends FragmentActivity implements DownloadCallback {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            RenderUtils.initImageLoader(getApplicationContext()); // as IssueActivity.onCreate does
        }

        /**
         * Every DownloadCallback method is a no-op, and shouldDownload answers false for every
         * vertical.
         */
        public void onDownloadStarted(String issueUrl, String verticalId) { }
        public void onDownloadProgress(String issueUrl, String verticalId, String gridId, int blocksCompleted, int retryCount, boolean success) { }
        public boolean shouldDownload(String issueUrl, String verticalId) { return false; }
    }

    /** The reader shell with the white-label parts left out. */
    public static class Reader extends IssueActivity {
        /**
         * Both are no-ops, so the reader neither opens article verticals nor reacts to
         * SwitchFragmentEvent.
         */
        protected void openVertical(String article, int pageNumber) { }
        public void onEventMainThread(SwitchFragmentEvent event) { }
    }

    /**
     * Not instantiable; only the static members are used.
     */
    private TestIssue() { }
}
