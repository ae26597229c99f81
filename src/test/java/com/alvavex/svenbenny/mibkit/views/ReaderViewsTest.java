/*
 * Robolectric tests that build the reader's issue view inside a fragment-hosting activity and
 * drive it: paging between verticals by dragging, table-of-contents and scrubber jumps, a
 * downloading issue whose pages appear as their folders are marked downloaded, jumps by path, and
 * what each kind of clickable area opens. Before each test, small string helpers generate the
 * issue XML, which is parsed once and passed to Host as a parcelable argument; open then attaches
 * Host and looks up the pager. The main looper is idled after each action so that posted fragment
 * and view work has run before assertions. Sticky EventBus events are cleared after each test
 * because the default bus is shared across tests.
 */
package com.alvavex.svenbenny.mibkit.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.IssueViewBuilder;
import com.alvavex.svenbenny.mibkit.ShadowXml;
import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;
import com.alvavex.svenbenny.mibkit.adapters.VerticalPagerAdapter;
import com.alvavex.svenbenny.mibkit.dialogs.BlockDialogFragment;
import com.alvavex.svenbenny.mibkit.dialogs.DownloadFragment;
import com.alvavex.svenbenny.mibkit.dialogs.TocDialogFragment;
import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.parser.IssueParser;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.pagesuite.umcdroid.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The reader's views on a small issue: two verticals (a deck of two slides and a tower, and a tower) and a TOC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class ReaderViewsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open, which every test calls; close tears it down.
     */
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    private IssueViewPager pager;
    private MIBIssue issue;
    private File dir;
    private Host host;

    /** Hosts the issue view the way the reader's issue fragment does. */
    public static class Host extends Fragment {
        /**
         * Reads the issue and download id that open put in the arguments and lets IssueViewBuilder
         * build the whole issue view; tests pass a null download id unless they exercise
         * downloading.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            MIBIssue issue = getArguments().getParcelable("issue");
            return new IssueViewBuilder().createIssueView(this, null, 0, issue, getArguments().getString("downloadId"), null);
        }
    }

    /**
     * Example: block("b1", 1024, img) gives <block id="b1" width="768" height="1024">, then img
     * and the closing tag; every block is 768 wide.
     */
    private static String block(String id, int height, String items) {
        return "<block id=\"" + id + "\" width=\"768\" height=\"" + height + "\">" + items + "</block>";
    }

    /**
     * A 100-by-100 tap area at (x, 0); the tests use x values 0, 100 and 200, so the areas sit
     * side by side.
     */
    private static String area(int x, String url) {
        return "<clickable_area x=\"" + x + "\" y=\"0\" width=\"100\" height=\"100\" type=\"0\" trigger=\"tap\" url=\"" + url + "\"/>";
    }

    private static void vertical(File dir, String id, String body) throws Exception {
        // Every vertical declares mib-version 7.0 and automatic orientation; only the body
        // differs.
        FileUtils.writeStringToFile(new File(dir, "verticals/" + id + "/vertical.xml"),
                "<vertical vertical-id=\"" + id + "\" mib-version=\"7.0\" orientation=\"auto\">" + body + "</vertical>", "UTF-8");
    }

    @Before
    public void openIssue() throws Exception {
        dir = tmp.newFolder("issue");
        // A portrait issue with a toc vertical and two content verticals, v1 named One and v2
        // named Two.
        FileUtils.writeStringToFile(new File(dir, "issue.xml"), "<issue mib-version=\"7.0\" orientation=\"portrait\""
                + " navigation-type=\"default\"><issue-guid>views-1</issue-guid><device>iPad_1024x768_t</device>"
                + "<toc tocViewWidth=\"768\" tocViewHeight=\"1024\"><vertical link=\"toc\" name=\"Contents\"/></toc>"
                + "<verticals><vertical link=\"v1\" name=\"One\"/><vertical link=\"v2\" name=\"Two\"/></verticals></issue>", "UTF-8");
        String img = "<img src=\"a.jpg\" x=\"0\" y=\"0\" width=\"768\" height=\"1024\"/>";
        // v1 has a deck of two full-height slides, then a tower. The tower's block t1 holds an
        // image and three areas (web, media and popup links), followed by media block t2 with
        // mediaid movie and popup block box, which are the targets those links name.
        vertical(dir, "v1", "<deck><slide slide-id=\"s1\" height=\"1024\">" + block("b1", 1024, img) + "</slide>"
                + "<slide slide-id=\"s2\" height=\"1024\">" + block("b2", 1024, img) + "</slide></deck><tower>"
                + block("t1", 400, "<img src=\"c.jpg\" x=\"0\" y=\"0\" width=\"768\" height=\"400\"/>"
                + area(0, "http://127.0.0.1/page") + area(100, "media://movie/play") + area(200, "popup://box/open"))
                + block("t2", 300, "<media src=\"movie.mp4\" mediatype=\"popup\" mediaid=\"movie\" x=\"0\" y=\"0\" width=\"768\" height=\"300\"/>")
                + block("box", 300, "<popup type=\"1\"/><img src=\"d.jpg\" x=\"0\" y=\"0\" width=\"400\" height=\"300\"/>")
                + "</tower>");
        // v2 is a single full-height tower block; the toc tower holds two jump areas, to v1 and
        // v2.
        vertical(dir, "v2", "<tower>" + block("t3", 1024, img) + "</tower>");
        vertical(dir, "toc", "<tower>" + block("list", 400, area(0, "jump://v1") + area(100, "jump://v2")) + "</tower>");

        // Initialised in every test, before the issue is parsed and any view is built.
        RenderUtils.initImageLoader(RuntimeEnvironment.getApplication());
        issue = IssueParser.parseIssue(dir.getPath(), RuntimeEnvironment.getApplication().getResources());
    }

    private void open(String downloadId) {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        host = new Host();
        Bundle args = new Bundle();
        args.putParcelable("issue", issue);
        args.putString("downloadId", downloadId);
        host.setArguments(args);
        // commitNow attaches Host synchronously, so its view exists before the pager is looked up.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        idle();
        pager = (IssueViewPager) host.getView().findViewById(R.id.pager);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        // The default EventBus outlives each test, so sticky events posted by one test would
        // otherwise reach the next.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VerticalFragment fragment(int position) {
        // Returns the adapter's fragment for a position, or null when that vertical has none yet,
        // as the download test expects.
        return ((VerticalPagerAdapter) pager.getAdapter()).getFragmentAt(position);
    }

    private static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        // Depth-first search that includes the root itself and appends every match, in layout
        // order, to found.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static List<ClickableAreaBlock.ClickableAreaView> areas(View root) {
        // Limited to the tower's subtree, so deck slides are not searched; for v1 this yields t1's
        // three areas in the order x = 0, 100, 200.
        return find(root.findViewById(R.id.TowerView), ClickableAreaBlock.ClickableAreaView.class,
                new ArrayList<ClickableAreaBlock.ClickableAreaView>());
    }

    @Test
    public void showsTheVerticalsDeckAndTowerAndSwipesToTheNext() {
        open(null);
        assertEquals(2, pager.getAdapter().getCount());
        View vertical = fragment(0).getView();
        assertTrue(vertical instanceof VerticalView);
        DeckViewPager deck = (DeckViewPager) vertical.findViewById(R.id.deckViewPager);
        assertEquals(2, deck.getCount());
        SlideView slide = (SlideView) deck.findViewById(0);
        // The first slide is found by view id 0 and must show its image.
        assertTrue(slide.getChildAt(0) instanceof ImageView);
        assertEquals(3, areas(vertical).size());
        assertTrue(find(vertical.findViewById(R.id.towerFrame), ImageView.class, new ArrayList<ImageView>()).size() > 0);

        pager.beginFakeDrag();
        // Dragging left by 80% of the pager width is enough to settle on the next vertical.
        pager.fakeDragBy(-pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(fragment(1).getView().findViewById(R.id.towerFrame));
    }

    @Test
    public void aDragStartedBelowTheTowersBlocksDoesNotCrash() {
        open(null);
        TowerScrollView tower = (TowerScrollView) fragment(0).getView().findViewById(R.id.TowerView);
        View frame = tower.findViewById(R.id.towerFrame);
        int[] at = new int[2];
        frame.getLocationOnScreen(at);
        // One pixel below the bottom of the tower's block frame, where no block lies.
        float y = at[1] + frame.getHeight() + 1;
        tower.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, y, 0));
        // Passes as long as this down-then-up move of 50 px throws nothing; there is no assertion.
        tower.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, at[0] + 1, y - 50, 0));
    }

    @Test
    public void tocListsTheVerticalsAndAChoiceJumpsToIt() {
        open(null);
        TocDialogFragment toc = TocDialogFragment.newInstance(issue);
        toc.show(activity.getSupportFragmentManager(), "toc");
        idle();
        List<ClickableAreaBlock.ClickableAreaView> entries = areas(toc.getView());
        assertEquals(2, entries.size());
        entries.get(1).callOnClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("toc"));
    }

    @Test
    public void scrubberListsTheVerticalsAndAChoiceJumps() {
        open(null);
        // The scrubber is a sibling of the pager, so it is looked up from the pager's parent.
        ScrubberView scrubber = (ScrubberView) ((View) pager.getParent()).findViewById(R.id.scrubber);
        assertEquals(2, scrubber.getAdapter().getCount());
        // Position 1 is the second vertical.
        scrubber.performItemClick(null, 1, 1);
        idle();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aDownloadedVerticalReplacesItsPlaceholder() throws Exception {
        // Only v1 is marked downloaded before the view opens with download id "d".
        FileUtils.touch(new File(dir, "verticals/v1/.downloaded"));
        open("d");
        DownloadFragment placeholder = null;
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            // Keeps the last DownloadFragment found among Host's child fragments.
            placeholder = f instanceof DownloadFragment ? (DownloadFragment) f : placeholder;
        }
        // v2 has no marker yet, so its position has no fragment.
        assertNull(fragment(1));
        FileUtils.touch(new File(dir, "verticals/v2/.downloaded"));
        // Progress for the same id with done equal to total, 10 of 10, sent after v2's marker
        // exists, must put a real vertical in place of the placeholder.
        placeholder.onProgress("d", 10, 10);
        idle();
        assertNotNull(fragment(1).getView().findViewById(R.id.towerFrame));
    }

    @Test
    public void aPathJumpLeavesAVerticalWithoutSlides() {
        open(null);
        // Starts on the slide-less v2, so the jump has to move the pager back.
        pager.setCurrentItem(1, false);
        idle();
        JumpEvent jump = new JumpEvent();
        // The path names vertical v1 and its tower block t1.
        jump.mPath = "/v1/t1";
        EventBus.getDefault().post(jump);
        idle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aBlocksLinkOpensWhatItNames() {
        open(null);
        List<ClickableAreaBlock.ClickableAreaView> links = areas(fragment(0).getView());
        // The area at x 0 carries an http URL, which starts WebViewActivity with that URL as an
        // extra.
        links.get(0).callOnClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/page", web.getStringExtra(WebViewActivity.EXTRA_URL));

        links.get(1).callOnClick();
        idle();
        Intent media = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());

        links.get(2).callOnClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("modal_popup") instanceof BlockDialogFragment);
    }
}
