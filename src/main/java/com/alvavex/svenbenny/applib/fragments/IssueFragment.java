/*
 * Shows one parsed issue. onCreate parses the issue file named by the "mibPath" argument, records
 * it as the last issue read, and queues its audio items on the playlist through the event bus.
 * onCreateView then builds the issue view at the saved starting position and announces that an
 * issue is available. When parsing fails, the issue stays null and the fragment shows an empty
 * frame instead.
 */
package com.alvavex.svenbenny.applib.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent;
import com.alvavex.svenbenny.mibkit.IssueViewBuilder;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.interfaces.DownloadCallback;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.parser.IssueParser;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;

import org.xml.sax.SAXException;

import de.greenrobot.event.EventBus;

/** The "Now Reading" fragment: shows the MIBIssue of an issue folder. */
public class IssueFragment extends Fragment {
    private static final String TAG = IssueFragment.class.getSimpleName();

    private MIBIssue issue;

    /**
     * The arguments carry the issue file path and its URL, and both onCreate and onCreateView read
     * them, so the fragment has to be created through this factory.
     */
    public static IssueFragment newInstance(String mibPath, String url) {
        Bundle args = new Bundle();
        args.putString("mibPath", mibPath);
        args.putString("url", url);
        IssueFragment fragment = new IssueFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mibPath = getArguments().getString("mibPath");
        if (mibPath == null) {
            return;
        }
        try {
            issue = IssueParser.parseIssue(mibPath, getResources());
        } catch (SAXException e) {
            Logger.error(TAG, "Unable to parse the issue " + mibPath, e);
            return;
        }
        // Remember the issue being read, so that it is reopened next time.
        getActivity().getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", Context.MODE_PRIVATE).edit()
                .putString("issue", mibPath).putString("MIBUrl", getArguments().getString("url")).apply();
        // Hand the issue's audio items to the playlist player.
        for (PlaylistItem item : issue.getPlaylistItems()) {
            // One add action is posted for each playlist item every time onCreate runs, and the
            // item's enabled flag is copied into mLoop.
            AudioPlaylistEvent event = new AudioPlaylistEvent();
            event.mAction = "add";
            event.mUri = item.uri;
            event.mLoop = item.enabled;
            EventBus.getDefault().post(event);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (issue == null) {
            // An empty frame keeps the fragment usable when the issue could not be parsed.
            return new FrameLayout(getActivity());
        }
        String mibPath = getArguments().getString("mibPath");
        SharedPreferences startingPositions = getActivity().getSharedPreferences("StartingPosition", Context.MODE_PRIVATE);
        // Starting positions are stored per issue path; a path with no stored value starts at 0.
        int position = startingPositions.getInt(mibPath, 0);
        // The host activity must implement DownloadCallback, or this cast throws.
        View view = new IssueViewBuilder().createIssueView(this, (DownloadCallback) getActivity(), position, issue, null, null);
        // Posted only after the view exists, so subscribers can rely on getIssue returning the
        // parsed issue.
        EventBus.getDefault().post(new MIBIssueAvailableEvent());
        return view;
    }

    public MIBIssue getIssue() {
        return issue;
    }

    /**
     * Returns the same issue object as getIssue.
     */
    public MIBIssue getProduct() {
        return issue;
    }
}
