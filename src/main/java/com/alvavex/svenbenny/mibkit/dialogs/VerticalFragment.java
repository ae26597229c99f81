/*
 * Shows one vertical of an issue as a fragment: a horizontally paged deck of slides, a vertically
 * scrolling tower, or both, parsed from the vertical.xml under the path given in its arguments.
 * Selection arrives as an EventBus event. Entering starts media on the current slide and the
 * vertical's overlay blocks and posts an "Article Entered" analytics event; exiting pauses media
 * and posts "Article Viewed" with the time spent. Media state moves through the shared player,
 * extra players from createMediaPlayer, and saved bundles kept between onPause, onResume and
 * configuration changes. Other events scroll to blocks, run slide transitions, toggle the tower on
 * double tap and fade the deck as the tower scrolls.
 */
package com.alvavex.svenbenny.mibkit.dialogs;

import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.mibkit.adapters.SlideAdapter;
import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.MediaVideoEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.SlideShowVisibilityEvent;
import com.alvavex.svenbenny.mibkit.events.TransitionEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.interfaces.DownloadCallback;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Deck;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.TransitionSpec;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.parser.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.utils.ViewportOffsets;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.DeckViewSlideIndicator;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;
import com.alvavex.svenbenny.mibkit.views.TowerContentView;
import com.alvavex.svenbenny.mibkit.views.TowerScrollView;
import com.alvavex.svenbenny.mibkit.views.VerticalView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.xml.sax.SAXException;

/**
 * Serves as the tower's scroll listener only for spread verticals, where onCreateView registers it
 * so that onScrolled can fade the deck behind the tower.
 */
public class VerticalFragment extends Fragment implements TowerScrollView.TowerScrollListener {
	private static final String TAG = VerticalFragment.class.getSimpleName();
    /**
     * Index of this vertical within its issue. Every event handler compares it with the event's
     * mPosition so that only the matching fragment reacts, and it is also the id of the shared
     * player.
     */
    private int position;
    private String path;
    private Vertical vertical;
    private Time enteredTime;
    private String issueGuid;
    private String mibPath;
    private float hotzoneMargin;
    private String verticalName;
    private AlvavexMediaPlayer mediaPlayerHolder;
    /**
     * Set when a display-mode-2 media block starts, so later display-mode-2 blocks are skipped
     * until onResume clears it again.
     */
    private boolean returnedFromExternalMedia = false;
    private TowerScrollView towerView;
    /**
     * True while this vertical is the selected one and its orientation is valid; onResume restores
     * media and queued players only while it is set.
     */
    private boolean selected;
    private float minAlpha;
    /**
     * Holds the issue size already multiplied by displayScale in onCreate, so every layout
     * calculation in this class works in screen pixels.
     */
    private IssueSize issueSize;
    private View bookmarkIcon;
    private boolean compact;
    /**
     * Static, so every instance shares the listener from the latest newInstance or
     * setBookmarkListener call; it is not part of the arguments bundle.
     */
    private static DownloadCallback bookmarkListener;
    private ViewportOffsets issueBorder;
    private boolean bookmarkEnabled;
    private GestureDetector gestureDetector;
    private String currentSlideId;
    /**
     * Shared-player state captured in onPause or carried over from a saved instance state,
     * consumed and cleared by the next onResume while selected.
     */
    private Bundle savedMediaState;
    /**
     * The selected flag as it was when state was saved; onViewCreated uses it to decide whether
     * the saved player state is restored at once or kept for a later resume.
     */
    private boolean wasSelected = false;
    /**
     * Set once onArticleEntered has run, and carried through saved state, so onResume does not
     * post a second entry for a vertical already entered.
     */
    private boolean selectionTriggered = false;
    /**
     * True when the vertical has a nonzero sort order that differs from the current configuration
     * orientation; while it holds, the selection handler never sets selected.
     */
    private boolean wrongOrientation = false;
    /**
     * Keyed by media name. Records whether each inline video was playing when it was last paused,
     * so it can be restarted when its slide becomes visible again.
     */
    private Map<String, PlaybackState> playingStates = new HashMap<>();
    /**
     * Names of play-mode-4 media that have already started; a name found here is not started
     * again. Restored from every saved state.
     */
    private ArrayList<String> mediaPlayedIssueList = new ArrayList<>();
    /**
     * Names of play-mode-3 media that have already started; onViewCreated restores it from saved
     * state only after an orientation change.
     */
    private ArrayList<String> mediaPlayedVerticalList = new ArrayList<>();
    private String mibVersion;
    private boolean slideIndicatorsDisabled;
    private float displayScale;
    private MIBIssue issue;
    private DeckViewPager deckViewPager;
    /**
     * Static. When it is non-null at resume time, the whole directory holding this file is
     * deleted.
     */
    private static String pendingDeletePath = null;
    private boolean hideIfInvalidOrientation = false;
    private int mibOrientation = 0;
    /**
     * Players handed out by createMediaPlayer; they are saved and released in onPause, released on
     * exit, and removed one by one when playback completes.
     */
    private ArrayList<AlvavexMediaPlayer> activeMediaPlayers = new ArrayList<>();
    /**
     * Saved states of the extra players released in onPause, turned back into new players by the
     * next onResume while selected.
     */
    private ArrayList<Bundle> pendingMediaStates = new ArrayList<>();

    /**
     * Same as the full factory with hideIfInvalidOrientation false, so a vertical in the wrong
     * orientation still gets a view and shows the turn overlay instead of being hidden.
     */
    public static VerticalFragment newInstance(int position,
                                               String path,
                                               DownloadCallback bookmarkListener,
                                               String issueGuid,
                                               String mibPath,
                                               float hotzoneMargin,
                                               String verticalName,
                                               IssueSize issueSize,
                                               boolean deckViewIndicatorsDisabled,
                                               boolean compactVertical,
                                               boolean bookmarkEnabled,
                                               String mibVersion,
                                               int mibOrientation,
                                               MIBIssue mibIssue) {
        return newInstance(position, path, bookmarkListener, issueGuid, mibPath, hotzoneMargin, verticalName, issueSize,
                deckViewIndicatorsDisabled, compactVertical, bookmarkEnabled, mibVersion, mibOrientation, false, mibIssue);
    }

    public static VerticalFragment newInstance(int position,
                                               String path,
                                               DownloadCallback bookmarkListener,
                                               String issueGuid,
                                               String mibPath,
                                               float hotzoneMargin,
                                               String verticalName,
                                               IssueSize issueSize,
                                               boolean deckViewIndicatorsDisabled,
                                               boolean compactVertical,
                                               boolean bookmarkEnabled,
                                               String mibVersion,
                                               int mibOrientation,
                                               boolean hideIfInvalidOrientation,
                                               MIBIssue mibIssue) {
		VerticalFragment verticalFragment = new VerticalFragment();
		
		// Every key written here is read back under the same name in onCreate; renaming one on
		// only one side gives the reader the type's default value.
		Bundle args = new Bundle();
		args.putInt("pos", position);
		args.putString("path", path);
        args.putString("issueGuid", issueGuid);
        args.putString("mibPath", mibPath);
        args.putFloat("hotzoneMargin", hotzoneMargin);
        args.putString("verticalName", verticalName);
        args.putParcelable("Issue size", issueSize);
        args.putBoolean("deckViewSlideIndicatorsDisabled", deckViewIndicatorsDisabled);
        args.putBoolean("compactVertical", compactVertical);
        args.putBoolean("enableBookmark", bookmarkEnabled);
        args.putString("mibVersion", mibVersion);
        args.putInt("mib_orientation", mibOrientation);
        args.putBoolean("hide_if_invalid_orientation", hideIfInvalidOrientation);
        args.putParcelable("mib_issue", mibIssue);
		verticalFragment.setArguments(args);

        VerticalFragment.bookmarkListener = bookmarkListener;
		return verticalFragment;
	}

    public void setBookmarkListener(DownloadCallback bookmarkListener) {
        VerticalFragment.bookmarkListener = bookmarkListener;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        IssueSize issueSize = null;
		Bundle bundle = getArguments();
		if(bundle != null) {
			this.position = bundle.getInt("pos");
			this.path = bundle.getString("path");
            this.issueGuid = bundle.getString("issueGuid");
            this.mibPath = bundle.getString("mibPath");
            this.hotzoneMargin = bundle.getFloat("hotzoneMargin");
            this.verticalName = bundle.getString("verticalName");
            issueSize = bundle.getParcelable("Issue size");
            this.compact = bundle.getBoolean("compactVertical");
            this.slideIndicatorsDisabled = bundle.getBoolean("deckViewSlideIndicatorsDisabled");
            this.bookmarkEnabled = bundle.getBoolean("enableBookmark");
            this.returnedFromExternalMedia = bundle.getBoolean("return from external media");
            this.mibVersion = bundle.getString("mibVersion");
            this.mibOrientation = bundle.getInt("mib_orientation");
            this.hideIfInvalidOrientation = bundle.getBoolean("hide_if_invalid_orientation");
            this.issue = (MIBIssue) bundle.getParcelable("mib_issue");
		}

        // The selection flags come from saved state rather than from the arguments, so they
        // survive recreation; onViewCreated reads wasSelected to route the saved media state.
        if(savedInstanceState != null) {
            wasSelected = savedInstanceState.getBoolean("wasSelected", false);
            selectionTriggered = savedInstanceState.getBoolean("selectionTriggered", false);
        }

        gestureDetector = new GestureDetector(getActivity(), new GestureHandler());

        // The shared player is built with position as its id, the same value passed to
        // copyInstanceState whenever its saved state is moved between bundles.
        mediaPlayerHolder = new AlvavexMediaPlayer(getActivity(), position);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int orientation = getResources().getConfiguration().orientation;

        // The arguments must include an IssueSize, since its height and width are read here
        // without a check. The scale factor turns the issue's design size into screen pixels; for
        // example, a factor of 0.75 turns height 2048 and width 1536 into 1536 and 1152.
        displayScale = RenderUtils.getScaleFactor(getResources().getDisplayMetrics(), issueSize);
        this.issueSize = new IssueSize((int)(issueSize.height * displayScale), (int)(issueSize.width * displayScale));
        // Offsets of the scaled issue inside the display for the current orientation; topOffset
        // and leftOffset later shift the bookmark icon, slide indicator, tower and compact layout.
        issueBorder = new ViewportOffsets(metrics, orientation, this.issueSize.height, this.issueSize.width);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved when no vertical was parsed, so a recreated fragment then starts with
        // default flags and no media state.
        if(vertical != null) {
            outState.putBoolean("selectionTriggered", selectionTriggered);
            outState.putBoolean("wasSelected", selected);
            outState.putBoolean("return from external media", returnedFromExternalMedia);
            // Stores the vertical's orientation, which onViewCreated compares with the new
            // configuration orientation to detect a rotation.
            outState.putInt("orientation", vertical.getOrientation());

            // Only landscape verticals remember their slide, by the slide's layout name, for
            // onViewCreated to navigate back to after a rotation.
            if(vertical.getLandscape() && deckViewPager != null && deckViewPager.getCurrentSlide() != null) {
                outState.putString("selectedSlideId", deckViewPager.getCurrentSlide().getLayoutName());
            }

            outState.putStringArrayList("media has played once issue list", mediaPlayedIssueList);
            outState.putStringArrayList("media has played once vertical list", mediaPlayedVerticalList);


            // A prepared player in a valid orientation is saved directly. Otherwise the bundle
            // kept from onPause or an earlier restore is copied forward, so a vertical saved twice
            // in a row while not playing still carries the first saved state.
            if(!wrongOrientation && mediaPlayerHolder.isPrepared()) {
                mediaPlayerHolder.saveInstanceState(outState);
            } else if(savedMediaState != null) {
                AlvavexMediaPlayer.copyInstanceState(savedMediaState, outState, position);
            }

            // One boolean per inline video, stored under its media name plus "_playing"; media
            // named intro becomes intro_playing, the same key restoreMediaStates reads back.
            for(Map.Entry<String, PlaybackState> e : playingStates.entrySet()) {
                outState.putBoolean(e.getKey() + "_playing", e.getValue().playing);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registering for sticky events delivers any VerticalSelectedEvent or ScrollToBlockEvent
        // posted before this view existed; on the main thread they run during this call, so
        // selected can already be set when the checks below read it. onDestroyView unregisters.
        EventBus.getDefault().registerSticky(this);

        boolean orientationChanged = false;

        if(savedInstanceState != null) {
            int orientation = getResources().getConfiguration().orientation;
            int savedOrientation = savedInstanceState.getInt("orientation", orientation);

            if(savedOrientation != orientation) {
                orientationChanged = true;
            }

            // The per-vertical played list is restored only after a rotation, so after any other
            // recreation its media may start again; the per-issue list is restored every time.
            if(orientationChanged) {
                mediaPlayedVerticalList = savedInstanceState.getStringArrayList("media has played once vertical list");
            }

            mediaPlayedIssueList = savedInstanceState.getStringArrayList("media has played once issue list");
        }

        // After a rotation a landscape vertical returns to the slide saved under selectedSlideId,
        // which navigateToSlide matches against slide titles.
        if(orientationChanged && vertical != null && vertical.getLandscape()) {
            String slideId = savedInstanceState.getString("selectedSlideId", null);
            if(slideId != null) {
                navigateToSlide(slideId);
            }
        }

        if(vertical != null && savedInstanceState != null) {
            // If this vertical was selected before and is selected again in a valid orientation,
            // the player resumes from saved state now. If it was selected before but is not yet
            // selected again, the state is copied into savedMediaState for the next selected
            // onResume.
            if(!wrongOrientation && wasSelected && selected) {
                mediaPlayerHolder.restoreInstanceState(savedInstanceState);
            } else if(wasSelected) {
                if (savedMediaState == null) {
                    savedMediaState = new Bundle();
                }

                AlvavexMediaPlayer.copyInstanceState(savedInstanceState, savedMediaState, position);
            }

            // Rebuilds playingStates for every media item in the deck's slides and in the tower
            // from the "_playing" keys written by onSaveInstanceState.
            if (vertical.getCurrentDeck() != null) {
                for (Slide slide : vertical.getCurrentDeck().getSlides()) {
                    for (Block block : slide.getBlocks()) {
                        restoreMediaStates(block, savedInstanceState);
                    }
                }
            }

            if(vertical.getCurrentTower() != null) {
                for (Block block : vertical.getCurrentTower().getBlocks()) {
                    restoreMediaStates(block, savedInstanceState);
                }
            }
        }

        // The turn overlay appears when the current orientation differs from a nonzero sort order
        // or a nonzero issue orientation. Verticals set to hide in the wrong orientation skip
        // this, since onCreateView already returned a gone view for them.
        if(vertical != null && !hideIfInvalidOrientation && (vertical.getSortOrder() != 0 || mibOrientation != 0)) {
            View overlay = view.findViewById(R.id.turn_overlay);
            int orientation = getResources().getConfiguration().orientation;
            if((orientation != vertical.getSortOrder() && vertical.getSortOrder() != 0) ||
                    (orientation != mibOrientation && mibOrientation != 0)) {
                overlay.setVisibility(View.VISIBLE);
                // Touches on the overlay go to the gesture detector and are consumed, so taps
                // still raise hot zone events and long presses still post while nothing underneath
                // gets the touch.
                overlay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Reads each media item's playing flag with a default of false, so media absent from the saved
     * state is recorded as not playing; non-media items are skipped.
     */
    void restoreMediaStates(Block block, Bundle savedInstanceState) {
        for (AbstractBlockItem item : block.getItems()) {
            if (MediaBlock.class.isInstance(item)) {
                MediaBlock mediaBlock = (MediaBlock) item;
                PlaybackState state = new PlaybackState();
                state.playing = savedInstanceState.getBoolean(mediaBlock.getMediaName() + "_playing", false);
                playingStates.put(mediaBlock.getMediaName(), state);
            }
        }
    }

	@Override
	public void onPause() {
        super.onPause();

        // The shared player is saved into savedMediaState and released only when prepared;
        // onResume restores it if this vertical is selected at that time.
        if(mediaPlayerHolder.isPrepared()) {
            if(savedMediaState == null) {
                savedMediaState = new Bundle();
            }

            mediaPlayerHolder.saveInstanceState(savedMediaState);
            mediaPlayerHolder.release();
        }

        // Each extra player gets its own bundle, is released, and its state is queued in
        // pendingMediaStates; clearing the list afterwards keeps released players from being
        // touched again.
        for(AlvavexMediaPlayer player : activeMediaPlayers) {
            Bundle b = new Bundle();
            player.saveInstanceState(b);
            player.release();
            pendingMediaStates.add(b);
        }

        activeMediaPlayers.clear();

        // Html and panorama items are paused here and resumed in onResume, tying their work to the
        // fragment being in the foreground.
        if (vertical != null) {
            vertical.forEachItem(new Vertical.BlockVisitor() {
                @Override
                public void visit(AbstractBlockItem item) {
                    if (HtmlBlock.class.isInstance(item)) {
                        ((HtmlBlock) item).pause();
                    } else if (PanoramaBlock.class.isInstance(item)) {
                        PanoramaBlock pb = (PanoramaBlock) item;
                        pb.pause();
                    }
                }
            });
        }
	}

    @Override
	public void onResume() {
        // Media comes back only for the selected vertical; for any other, savedMediaState and
        // pendingMediaStates stay as they are until a resume while selected.
        if(selected) {
            if(savedMediaState != null) {
                mediaPlayerHolder.restoreInstanceState(savedMediaState);
                savedMediaState = null;
            }

            for(Bundle b : pendingMediaStates) {
                // Each queued state becomes a new player with the default id. Unlike
                // createMediaPlayer no completion listener is attached, so these players stay in
                // activeMediaPlayers until the next pause or exit releases them.
                AlvavexMediaPlayer player = new AlvavexMediaPlayer(getActivity(), AlvavexMediaPlayer.DEFAULT_ID);
                player.restoreInstanceState(b);
                activeMediaPlayers.add(player);
            }

            pendingMediaStates.clear();

            // Entry is posted from here only while selectionTriggered is still false, so a
            // vertical already entered does not post another "Article Entered" on each resume.
            if (!selectionTriggered) {
                onArticleEntered();
            }
        }

        // Cleared on every resume so a display-mode-2 media block can start again once the user
        // comes back.
        this.returnedFromExternalMedia = false;

		super.onResume();

        if (vertical != null) {
            vertical.forEachItem(new Vertical.BlockVisitor() {
                @Override
                public void visit(AbstractBlockItem item) {
                    if (HtmlBlock.class.isInstance(item)) {
                        ((HtmlBlock) item).resume();
                    } else if (PanoramaBlock.class.isInstance(item)) {
                        ((PanoramaBlock) item).resume();
                    }
                }
            });
        }

        // The directory holding pendingDeletePath is deleted as a whole, and only if the file
        // itself still exists; FilenameUtils.getFullPath gives the path up to and including its
        // last separator. A failure is logged and resume continues.
        if (pendingDeletePath != null) {
            File f = new File(pendingDeletePath);
            if (f.exists()) {
                String dirName = FilenameUtils.getFullPath(f.getPath());
                File dir = new File(dirName);
                if (dir.exists()) {
                    try {
                        FileUtils.deleteDirectory(dir);
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        Logger.error("VerticalFragment", exception.getMessage());
                    }
                }
            }
        }
	}
	
	/**
	 * Only the fragment at the event's position consumes the sticky event, removing it so it is
	 * not redelivered on the next registration.
	 */
	public void onEventMainThread(ScrollToBlockEvent event) {
		if(this.position == event.mPosition) {
            EventBus.getDefault().removeStickyEvent(event);
            scrollToBlock(event.mBlockID, event.mAction);
        }
	}
	
	public void onEventMainThread(DoubleTapEvent event) {
		if(this.position == event.mPosition) {
            // Double tap toggles the tower only on enabled verticals with a deck. For spread
            // verticals the deck turns fully opaque when the tower is being hidden and takes the
            // faded alpha when it is being shown.
            if(vertical.getEnabled()) {
                if(vertical.getCurrentDeck() != null) {
                    if(towerView != null) {
                        boolean wasVisible = towerView.getVisibility() != View.INVISIBLE;
                        towerView.setVisibility(wasVisible ? View.INVISIBLE : View.VISIBLE);
                        if(vertical.getSpread() && deckViewPager != null) {
                            int newHeight = towerView.getScrollY();
                            // Alpha falls with the tower's scroll, is scaled by minAlpha, then
                            // floored at 1 - minAlpha. Example: height 2000, scrollY 500 and
                            // minAlpha 0.4 give 0.5, then 0.2, raised to the floor 0.6.
                            float alpha = 1.0f - ((newHeight * 2.0f) / this.issueSize.height);
                            float adjusted = alpha * minAlpha;
                            if (adjusted < 1.0f - minAlpha) {
                                adjusted = 1.0f - minAlpha;
                            }

                            deckViewPager.setAlpha(wasVisible ? 1.0f : adjusted);
                        }
                    }
                }
            }
        }
	}

    public void onEventMainThread(TransitionEvent event) {
        if(this.position == event.mPosition) {
            Logger.debug("VerticalFragment", "TransitionEvent received!");
            // A transition with no spec sends the deck back to page 0, unless the deck is already
            // there and not transitioning.
            if (event.mTransition == null) {
                Logger.debug("VerticalFragment", "Empty TransitionEvent!");
                if(deckViewPager.getCurrentItem() != 0 || deckViewPager.isTransitioning()) {
                    Logger.debug("VerticalFragment", "Changing to view 0!");
                    deckViewPager.scrollToPage(0, new TransitionSpec());
                }
            } else {
                Deck deck = vertical.getCurrentDeck();
                if (deck != null) {
                    ArrayList<Slide> slides = deck.getSlides();
                    int position = 0;

                    // The loop does not break, so when several slide titles match the transition
                    // name ignoring case the last one wins; with no match the deck goes to page 0.
                    for (int i = 0; i < slides.size(); i++) {
                        if (slides.get(i).getTitle().equalsIgnoreCase(event.mTransition.getName())) {
                            position = i;
                        }
                    }

                    Logger.debug("VerticalFragment", "not empty, changing to position " + position);

                    deckViewPager.scrollToPage(position, event.mTransition);
                }
            }
        }
    }

	public void onEventMainThread(VerticalSelectedEvent event) {
        // The sticky selection event is consumed only by the fragment whose position and issue
        // match; every other fragment that is currently selected treats the event as its exit.
        // issueGuid must be non-null here.
        if (event.mPosition == position && issueGuid.equals(event.mIssueGUID)) {
            EventBus.getDefault().removeStickyEvent(event);
            // Entry runs only on a change from unselected to selected; a vertical in the wrong
            // orientation stays unselected and never enters.
            boolean firstTime = !wrongOrientation && !selected;

            selected = !wrongOrientation;

            if (firstTime) {
                onArticleEntered();
            }
        } else {
            if (selected) {
                this.selected = false;
                onArticleExited();
            }
        }

	}
	
	public void onEventMainThread(final SlideShowVisibilityEvent event) {
        // The one-element array lets the anonymous visitor report back; the event is ignored
        // unless its slide show block is one of this vertical's own items, compared by identity.
        final boolean[] handled = new boolean[] { false };
        vertical.forEachItem(new Vertical.BlockVisitor() {
            @Override
            public void visit(AbstractBlockItem item) {
                if (item == event.getSlideShowBlock()) {
                    handled[0] = true;
                }
            }
        });

        if (!handled[0]) {
            return;
        }

        View container = event.getContainer();
        if (container == null) {
            return;
        }

        List<Block> slides = event.getSlideShowBlock().getBlocks();
        Block visibleSlide = null;
        // An index outside the slide list, such as the -1 sent by pauseSlideMedia, leaves no
        // visible slide, so every slide of the show falls into the pause loop below.
        if (event.getVisibleItem() >= 0 && event.getVisibleItem() < slides.size()) {
            visibleSlide = slides.get(event.getVisibleItem());
            for (AbstractBlockItem item : visibleSlide.getItems()) {
                if (ClickableAreaBlock.class.isInstance(item)) {
                    ClickableAreaBlock cab = (ClickableAreaBlock) item;
                    if (cab.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
                        cab.handleTrigger(getActivity());
                    }
                } else if (MediaBlock.class.isInstance(item)) {
                    MediaBlock mediaBlock = (MediaBlock) item;

                    // Media with a nonzero play mode in display mode 4 plays on a fresh tracked
                    // player. Other display modes use the shared player after the once-only
                    // checks, where continue skips only the current item.
                    if (mediaBlock.getPlayMode() != 0) {
                        if (mediaBlock.getDisplayMode() == 4) {
                                VerticalActionHandler.handleMediaAction(getActivity(), getView(), createMediaPlayer(), mediaBlock, "play",
                                        this.vertical.getTitle(), issueGuid);
                        } else {
                            if (mediaBlock.getDisplayMode() == 2) {
                                if (returnedFromExternalMedia) {
                                    continue;
                                }

                                returnedFromExternalMedia = true;
                            }

                            // Play-mode-4 media starts once per issue list and play-mode-3 media
                            // once per vertical list. The name is recorded before playing, so a
                            // second visit to the same page skips a mode-4 clip that already
                            // started.
                            if (mediaBlock.getPlayMode() == 4) {
                                if (mediaPlayedIssueList.contains(mediaBlock.getMediaName())) {
                                    continue;
                                }
                                mediaPlayedIssueList.add(mediaBlock.getMediaName());
                            }
                            if (mediaBlock.getPlayMode() == 3) {
                                if (mediaPlayedVerticalList.contains(mediaBlock.getMediaName())) {
                                    continue;
                                }
                                mediaPlayedVerticalList.add(mediaBlock.getMediaName());
                            }
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaPlayerHolder, mediaBlock, "play",
                                    this.vertical.getTitle(), issueGuid);
                        }
                    } else {
                        // Play-mode-0 media is not started here; an inline video found by its
                        // media code is restarted only if it was recorded as playing when last
                        // paused.
                        AlvaVexVideoView video = (AlvaVexVideoView) getView().findViewById(mediaBlock.getMediaCode());
                        if (video != null) {
                            PlaybackState state = playingStates.get(mediaBlock.getMediaName());
                            if (state != null && state.playing && !video.isPlaying()) {
                                video.start();
                            }
                        }
                    }
                } else if (HtmlBlock.class.isInstance(item)) {
                    ((HtmlBlock) item).notifyZoneChanged(true);
                }
            }
        }

        // On each slide that is not visible, display-mode-0 media records whether its video was
        // playing and is then paused, so a later visit can restart it; html items are told their
        // zone went out of view.
        for (Block slide : slides) {
            if (slide != visibleSlide) {
                for (AbstractBlockItem item : slide.getItems()) {
                    if (MediaBlock.class.isInstance(item)) {
                        MediaBlock mediaBlock = (MediaBlock) item;
                        if (mediaBlock.getDisplayMode() == 0) {
                            AlvaVexVideoView video = (AlvaVexVideoView) getView().findViewById(mediaBlock.getMediaCode());
                            if (video != null) {
                                PlaybackState state = new PlaybackState();
                                state.playing = video.isPlaying();
                                playingStates.put(mediaBlock.getMediaName(), state);
                            }
                            VerticalActionHandler.handleMediaAction(getActivity(), container, mediaPlayerHolder, mediaBlock, "pause",
                                    this.vertical.getTitle(), issueGuid);
                        }
                    } else if (HtmlBlock.class.isInstance(item)) {
                        ((HtmlBlock) item).notifyZoneChanged(false);
                    }
                }
            }
        }
	}
	
	/**
	 * Needs deckViewPager from onCreateView. Slide media starts only after the pager's first
	 * layout, and the tower's visibility check may update returnedFromExternalMedia.
	 */
	private void onArticleEntered() {
		Logger.debug(TAG, "onVerticalSelected " + position);
		
		Slide slide = deckViewPager.getCurrentSlide();
        if(slide != null) {
            if(deckViewPager.isInitialLayoutDone()) {
                playSlideMedia(slide);
            }
        }

        if(towerView != null) {
			this.returnedFromExternalMedia = towerView.blockVisibilityCheck(this.returnedFromExternalMedia);
		}
		
		// The entry time is the start point for the duration that onArticleExited posts.
		enteredTime = new Time();
        enteredTime.setToNow();

		AnalyticsEvent event = new AnalyticsEvent();
		event.mEventDescription = "Article Entered";
		event.mParameters.put("issue", issueGuid);
		event.mParameters.put("article", this.vertical.getTitle());

		EventBus.getDefault().post(event);

        selectionTriggered = true;
	}
	
	private void onArticleExited() {
        // Display-mode-3 media that did not start paused is paused across every item of the
        // vertical, not only those on the current slide.
        vertical.forEachItem(new Vertical.BlockVisitor() {
            @Override
            public void visit(AbstractBlockItem item) {
                if(MediaBlock.class.isInstance(item)) {
                    MediaBlock media = (MediaBlock) item;
                    if(media.getDisplayMode() == 3 &&
                            !((MediaBlock) item).isStartPaused()) {
                        VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaPlayerHolder, (MediaBlock) item, "pause", vertical.getTitle(), issueGuid);
                    }
                }
            }
        });

        Logger.debug(TAG, "onVerticalUnselected " + position);


        if(deckViewPager != null) {
            Slide slide = deckViewPager.getCurrentSlide();
            if (slide != null) {
                pauseSlideMedia(slide);
            }
        }

		if(towerView != null) {
			towerView.refreshBlockVisibility();
		}

        // The shared player is only paused, so it can continue on re-entry, while the extra
        // players are released and forgotten.
        mediaPlayerHolder.pause();

        for(AlvavexMediaPlayer player : activeMediaPlayers) {
            player.release();
        }

        activeMediaPlayers.clear();
		
		AnalyticsEvent event = new AnalyticsEvent();
		event.mEventDescription = "Article Viewed";
		if(this.vertical != null)
			event.mParameters.put("article", this.vertical.getTitle());

        event.mParameters.put("issue", issueGuid);
		
		// Duration in milliseconds between entry and exit, sent as a string; a vertical never
		// entered has no enteredTime and its event carries no duration. Example: entry at 5000 ms
		// and exit at 47000 ms give "42000".
		if(enteredTime != null) {
			Time exited = new Time();
	        exited.setToNow();
	        long duration = exited.toMillis(false) - enteredTime.toMillis(false);
	        event.mParameters.put("duration", String.valueOf(duration));
		}
		
		EventBus.getDefault().post(event);
	}

    /**
     * Records the title of the slide being started, returned by getCurrentSlideId.
     */
    private void playSlideMedia(Slide slide) {
        //Check if slide is stored in xml for each overlay
        currentSlideId = slide.getTitle();
        String overlayXmlName = null;
        // The overlay XML name comes from the issue's vertical whose title equals this one; with
        // no match it stays null, and getBlocksFor must still return a list because its size is
        // read below.
        for (int i = 0; i < issue.getVerticals().size(); i++) {
            if(this.vertical.getTitle().equals(issue.getVerticals().get(i).getTitle())){
                if(issue.getVerticals().get(i).getOverlayXmlName() != null){
                    overlayXmlName = issue.getVerticals().get(i).getOverlayXmlName();
                }else{
                    overlayXmlName = null;
                }
                break;
            }

        }
        ArrayList<Block> overlays = VerticalParser.getBlocksFor(overlayXmlName);

        // Slide blocks are handled only for verticals VerticalParser reports as non-overlay; the
        // overlay blocks further down are handled in either case.
        if(VerticalParser.isNonOverlay(this.vertical.getTitle())){
            for (int i = 0; i < slide.getBlocks().size(); i++) {
                // A block inside a popup counts only when that popup is initially visible; blocks
                // with no popup always count.
                if(slide.getBlocks().get(i).getPopup() == null || slide.getBlocks().get(i).getPopup().isInitiallyVisible()){

                    List<AbstractBlockItem> items = slide.getBlocks().get(i).getItems();

                    for (AbstractBlockItem item : items) {
                        if (MediaBlock.class.isInstance(item)) {
                            MediaBlock mediaBlock = (MediaBlock) item;

                            if (mediaBlock.getPlayMode() != 0) {
                                if (mediaBlock.getDisplayMode() == 4) {
                                    VerticalActionHandler.handleMediaAction(getActivity(), getView(), createMediaPlayer(), mediaBlock, "play",
                                            this.vertical.getTitle(), issueGuid);
                                } else {
                                    if (mediaBlock.getDisplayMode() == 2) {
                                        if (returnedFromExternalMedia) {
                                            continue;
                                        }

                                        returnedFromExternalMedia = true;
                                    }

                                    if (mediaBlock.getPlayMode() == 4) {
                                        if (mediaPlayedIssueList.contains(mediaBlock.getMediaName())) {
                                            continue;
                                        }
                                        mediaPlayedIssueList.add(mediaBlock.getMediaName());
                                    }
                                    if (mediaBlock.getPlayMode() == 3) {
                                        if (mediaPlayedVerticalList.contains(mediaBlock.getMediaName())) {
                                            continue;
                                        }
                                        mediaPlayedVerticalList.add(mediaBlock.getMediaName());
                                    }
                                    VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaPlayerHolder, mediaBlock, "play",
                                            this.vertical.getTitle(), issueGuid);
                                }
                            } else {
                                AlvaVexVideoView video = (AlvaVexVideoView) getView().findViewById(mediaBlock.getMediaCode());
                                if (video != null) {
                                    PlaybackState state = playingStates.get(mediaBlock.getMediaName());
                                    if (state != null && state.playing && !video.isPlaying()) {
                                        video.start();
                                    }
                                }
                            }
                        } else if (HtmlBlock.class.isInstance(item)) {
                            ((HtmlBlock) item).notifyZoneChanged(true);
                        } else if (ClickableAreaBlock.class.isInstance(item)) {
                            ClickableAreaBlock cab = (ClickableAreaBlock) item;
                            if (cab.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
                                cab.handleTrigger(getActivity());
                            }
                        } else if (SlideShowBlock.class.isInstance(item)) {
                            SlideShowBlock slideShowBlock = (SlideShowBlock) item;

                            // An auto-play slide show is started first, then a visibility event
                            // for its current page is handled at once, so media on that page
                            // starts together with the rest of the slide.
                            if (slideShowBlock.getAutoPlay()) {
                                slideShowBlock.startSlideShow();
                            }

                            onEventMainThread(new SlideShowVisibilityEvent(slideShowBlock, slideShowBlock.getCurrentPage(), getView()));
                        }else if(ImageSequenceBlock.class.isInstance(item)){
                            ImageSequenceBlock mediaBlock = (ImageSequenceBlock) item;
                            // Slide image sequences are posted as plain events, while overlay ones
                            // below are posted sticky, so a subscriber that registers later still
                            // receives them.
                            EventBus.getDefault().post(new ImageSequenceDelayStartEvent(mediaBlock));
                        }
                    }
                }
            }
        }

        if(overlays.size() > 0){
            for (int i = 0; i < overlays.size(); i++) {
                if(overlays.get(i) != null) {

                    if (overlays.get(i).getPopup() == null || overlays.get(i).getPopup().isInitiallyVisible()) {

                        List<AbstractBlockItem> items = overlays.get(i).getItems();

                        for (AbstractBlockItem item : items) {
                            if (MediaBlock.class.isInstance(item)) {
                                MediaBlock mediaBlock = (MediaBlock) item;

                                if (mediaBlock.getPlayMode() != 0) {
                                    if (mediaBlock.getDisplayMode() == 4) {
                                        VerticalActionHandler.handleMediaAction(getActivity(), getView(), createMediaPlayer(), mediaBlock, "play",
                                                this.vertical.getTitle(), issueGuid);
                                    } else {
                                        if (mediaBlock.getDisplayMode() == 2) {
                                            if (returnedFromExternalMedia) {
                                                continue;
                                            }

                                            returnedFromExternalMedia = true;
                                        }

                                        if (mediaBlock.getPlayMode() == 4) {
                                            if (mediaPlayedIssueList.contains(mediaBlock.getMediaName())) {
                                                continue;
                                            }
                                            mediaPlayedIssueList.add(mediaBlock.getMediaName());
                                        }
                                        if (mediaBlock.getPlayMode() == 3) {
                                            if (mediaPlayedVerticalList.contains(mediaBlock.getMediaName())) {
                                                continue;
                                            }
                                            mediaPlayedVerticalList.add(mediaBlock.getMediaName());
                                        }
                                        VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaPlayerHolder, mediaBlock, "play",
                                                this.vertical.getTitle(), issueGuid);

                                        // After an overlay medium in display mode 0 starts, a
                                        // MediaVideoEvent with 1 is posted; pauseSlideMedia posts
                                        // one with 2 for the matching pause.
                                        if (mediaBlock.getDisplayMode() == 0) {
                                            EventBus.getDefault().post(new MediaVideoEvent(1));
                                        }
                                    }
                                } else {
                                    AlvaVexVideoView video = (AlvaVexVideoView) getView().findViewById(mediaBlock.getMediaCode());
                                    if (video != null) {
                                        PlaybackState state = playingStates.get(mediaBlock.getMediaName());
                                        if (state != null && state.playing && !video.isPlaying()) {
                                            video.start();
                                        }
                                    }
                                }
                            }else if (HtmlBlock.class.isInstance(item)) {
                                ((HtmlBlock) item).notifyZoneChanged(true);
                            } else if (ClickableAreaBlock.class.isInstance(item)) {
                                ClickableAreaBlock cab = (ClickableAreaBlock) item;
                                if (cab.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
                                    cab.handleTrigger(getActivity());
                                }
                            } else if (SlideShowBlock.class.isInstance(item)) {
                                SlideShowBlock slideShowBlock = (SlideShowBlock) item;

                                if (slideShowBlock.getAutoPlay()) {
                                    slideShowBlock.startSlideShow();
                                }

                                onEventMainThread(new SlideShowVisibilityEvent(slideShowBlock, slideShowBlock.getCurrentPage(), getView()));
                            } else if (ImageSequenceBlock.class.isInstance(item)) {
                                ImageSequenceBlock mediaBlock = (ImageSequenceBlock) item;
                                EventBus.getDefault().postSticky(new ImageSequenceDelayStartEvent(mediaBlock));
                            }
                        }

                    }
                }
            }
        }

    }
    
    /**
     * Mirrors the overlay lookup and dispatch of playSlideMedia but pauses, and unlike it applies
     * to every block regardless of popup visibility.
     */
    private void pauseSlideMedia(Slide slide){
        //Check if slide is stored in xml for each overlay
        String overlayXmlName = null;
        for (int i = 0; i < issue.getVerticals().size(); i++) {
            if(this.vertical.getTitle().equals(issue.getVerticals().get(i).getTitle())){
                if(issue.getVerticals().get(i).getOverlayXmlName() != null){
                    overlayXmlName = issue.getVerticals().get(i).getOverlayXmlName();
                }else{
                    overlayXmlName = null;
                }
                break;
            }

        }
        ArrayList<Block> overlays = VerticalParser.getBlocksFor(overlayXmlName);

        if(VerticalParser.isNonOverlay(this.vertical.getTitle())) {
            for(Block block : slide.getBlocks()) {

                List<AbstractBlockItem> items = block.getItems();

                for (AbstractBlockItem item : items) {
                    if (MediaBlock.class.isInstance(item)) {
                        MediaBlock mediaBlock = (MediaBlock) item;
                        if (mediaBlock.getDisplayMode() == 0) {
                            AlvaVexVideoView video = (AlvaVexVideoView) getView().findViewById(mediaBlock.getMediaCode());
                            if (video != null) {
                                PlaybackState state = new PlaybackState();
                                state.playing = video.isPlaying();
                                playingStates.put(mediaBlock.getMediaName(), state);
                            }
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaPlayerHolder, mediaBlock, "pause",
                                    this.vertical.getTitle(), issueGuid);
                        }
                    } else if (HtmlBlock.class.isInstance(item)) {
                        ((HtmlBlock) item).notifyZoneChanged(false);
                    } else if (SlideShowBlock.class.isInstance(item)) {
                        SlideShowBlock slideShowBlock = (SlideShowBlock) item;

                        if (slideShowBlock.getAutoPlay()) {
                            slideShowBlock.stopSlideShow();
                        }

                        // Stopping a slide show also sends a visibility event with index -1, which
                        // pauses media on every slide of that show.
                        onEventMainThread(new SlideShowVisibilityEvent(slideShowBlock, -1, getView()));
                    }
                }
            }
        }

        if(overlays.size() > 0){
            for (int i = 0; i < overlays.size(); i++) {
                if(overlays.get(i) != null) {

                    List<AbstractBlockItem> items = overlays.get(i).getItems();

                    for (AbstractBlockItem item : items) {
                        if (MediaBlock.class.isInstance(item)) {
                            MediaBlock mediaBlock = (MediaBlock) item;
                            if (mediaBlock.getDisplayMode() == 0) {
                                AlvaVexVideoView video = (AlvaVexVideoView) getView().findViewById(mediaBlock.getMediaCode());
                                if (video != null) {
                                    PlaybackState state = new PlaybackState();
                                    state.playing = video.isPlaying();
                                    playingStates.put(mediaBlock.getMediaName(), state);
                                }
                                VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaPlayerHolder, mediaBlock, "pause",
                                        this.vertical.getTitle(), issueGuid);
                                if (mediaBlock.getDisplayMode() == 0) {
                                    EventBus.getDefault().post(new MediaVideoEvent(2));
                                }

                            }
                        } else if (HtmlBlock.class.isInstance(item)) {
                            ((HtmlBlock) item).notifyZoneChanged(false);
                        } else if (SlideShowBlock.class.isInstance(item)) {
                            SlideShowBlock slideShowBlock = (SlideShowBlock) item;

                            if (slideShowBlock.getAutoPlay()) {
                                slideShowBlock.stopSlideShow();
                            }

                            onEventMainThread(new SlideShowVisibilityEvent(slideShowBlock, -1, getView()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports progress value 2 with true to the listener, then shows the icon; nothing happens
     * without a listener or a view.
     */
    public void showBookmarkIcon() {
        View view = getView();
		if (bookmarkListener != null && view != null){
            bookmarkListener.onDownloadProgress(mibPath, vertical.getTitle(), verticalName, position, 2, true);
            view.findViewById(R.id.bookmarkIcon).setAlpha(1.0f);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is created and vertical, deckViewPager and towerView stay
		// unset, so handlers that read them need a view to have been made.
		if(container == null) {
			Logger.debug(TAG, "No container for view, no view created");
			return null;
		}
		
		Logger.debug("VerticalFragment", "Creating view for " + path);
		
		vertical = null;

        if(this.path != null) {
            try {
                // The vertical is parsed for the current orientation at the display scale; a parse
                // error leaves it null, and then no view is created.
                vertical = VerticalParser.parseVertical(this.path + "/vertical.xml", getResources().getConfiguration().orientation, true, displayScale, mibPath, issueGuid);
            } catch (SAXException e) {
                e.printStackTrace();
            }
            if (vertical == null) {
                Logger.debug(TAG, "No vertical.xml for vertical, no view created");
                return null;
            }
        }

        // The sort order is compared directly with the configuration orientation value; zero means
        // no required orientation.
        wrongOrientation = vertical.getSortOrder() != 0 && vertical.getSortOrder() != getResources().getConfiguration().orientation;

        VerticalView verticalView;

        verticalView = (VerticalView) inflater.inflate(R.layout.vertical, container, false);
		
		// A hidden wrong-orientation vertical returns before any deck or tower setup, so
		// deckViewPager and towerView stay null for it.
		if(wrongOrientation && hideIfInvalidOrientation) {
			verticalView.setVisibility(View.GONE);
			return verticalView;
		}

        if(bookmarkEnabled) {
            bookmarkIcon = verticalView.findViewById(R.id.bookmarkIcon);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bookmarkIcon.getLayoutParams();
            // The icon moves down by the issue's top offset and, outside compact mode, in from the
            // right by the left offset, keeping it inside the issue area.
            params.topMargin += issueBorder.topOffset;
            if(!compact) {
                params.rightMargin += issueBorder.leftOffset;
            }
            bookmarkIcon.setLayoutParams(params);

            // A click toggles the icon: hiding a visible icon reports a download start, and
            // showing a hidden one goes through showBookmarkIcon. The starting alpha below follows
            // shouldDownload.
            bookmarkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    float alpha = v.getAlpha();
                    v.setAlpha(alpha > 0 ? 0 : 1);
                    if (bookmarkListener != null) {
                        if (alpha > 0) {
                            bookmarkListener.onDownloadStarted(mibPath, vertical.getTitle());
                        } else {
                            showBookmarkIcon();
                        }
                    }
                }
            });

            if(bookmarkListener != null) {
                boolean shouldDownload = bookmarkListener.shouldDownload(mibPath, vertical.getTitle());
                bookmarkIcon.setAlpha(shouldDownload ? 1 : 0);
            }
        }
		
		Deck deck = vertical.getCurrentDeck();
		Tower tower = vertical.getCurrentTower();
		
		SlideAdapter slideAdapter;
        deckViewPager = (DeckViewPager) verticalView.findViewById(R.id.deckViewPager);

		FrameLayout.LayoutParams layoutParams;
		if (deck != null) {
			// The pager receives position, hot zone margin, issue border and compact flag before
			// its adapter is set.
			deckViewPager.setVerticalPosition(position);
            deckViewPager.setHotZoneMargin(hotzoneMargin);
            deckViewPager.setIssueBorder(issueBorder);
            deckViewPager.setCompact(compact);
			slideAdapter = new SlideAdapter(deck.getSlides(), getActivity(), issueSize, displayScale);
			deckViewPager.setAdapter(slideAdapter);

            DeckViewSlideIndicator slideIndicator = null;
			if(!slideIndicatorsDisabled) {
				slideIndicator = (DeckViewSlideIndicator)verticalView.findViewById(R.id.deckViewIndicator);
				slideIndicator.setDeckViewPager(deckViewPager);
				// The page change listener is attached only through the indicator, so with
				// indicators disabled, slide changes do not run its pause and play logic.
				slideIndicator.setOnPageChangedListener(pageChangeListener);
				// In portrait outside compact mode the indicator shifts right by the issue's left
				// offset to stay within the issue area.
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !compact) {
					layoutParams = (FrameLayout.LayoutParams) slideIndicator.getLayoutParams();
					layoutParams.leftMargin += issueBorder.leftOffset;
					slideIndicator.setLayoutParams(layoutParams);
				}
			}
			
			// With one slide or none the indicator is hidden, and an empty deck also gets a black
			// background.
			if(deckViewPager.getCount() <= 1) {
                if(!slideIndicatorsDisabled) {
                    slideIndicator.setVisibility(View.GONE);
                }

				if(deckViewPager.getCount() == 0) {
					deckViewPager.setBackgroundColor(Color.BLACK);
				}
			}
            
		} else {
            deckViewPager.setVisibility(View.GONE);
		}
		TowerScrollAdapter scrollAdapter;
		
		towerView = (TowerScrollView)verticalView.findViewById(R.id.TowerView);

        if(tower != null) {
            scrollAdapter = new TowerScrollAdapter(getActivity(), displayScale, null, vertical.getCurrentTower().getBlocks(), issueBorder, mibVersion);
            towerView.setVerticalPosition(position);
            towerView.setIssueLayout(issueSize, compact, issueGuid, hotzoneMargin);
            towerView.setParentFragment(this);
            towerView.setCompact(compact);

            // Set Size
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            layoutParams = (FrameLayout.LayoutParams) towerView.getLayoutParams();
            layoutParams.topMargin += issueBorder.topOffset;
            // Tower height is the smaller of screen height and scaled issue height; a 1920-pixel
            // screen with a 2048-pixel issue gives 1920.
            layoutParams.height = Math.min(metrics.heightPixels, this.issueSize.height);
            towerView.setLayoutParams(layoutParams);

            TowerContentView content = (TowerContentView)inflater.inflate(R.layout.tower, towerView, false);
            content.setTowerModel(tower);
            // The content view's minimum height is set to the adapter's largest overflow before
            // the content is added to the tower.
            content.setMinimumHeight(scrollAdapter.getMaxOverflow());
            towerView.addView(content);

            towerView.setAdapter(scrollAdapter);
            // Spread verticals use getMaxWidth() as the frame's background colour and getScale()
            // as minAlpha, and register this fragment so onScrolled fades the deck.
            if(vertical.getSpread()) {
                verticalView.findViewById(R.id.verticalFrame).setBackgroundColor(vertical.getMaxWidth());
                minAlpha = vertical.getScale();
                towerView.setTowerScrollListener(this);
            }
        } else if(towerView != null) {
            towerView.setVisibility(View.GONE);
        }

        // In compact portrait the deck and tower share one LayoutParams, widened by leftOffset and
        // shifted left by it; width 1536 with offset 96 gives width 1632 at margin -96, height
        // capped at screen height. Both views hold the same params object.
        if(compact && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.issueSize.width + issueBorder.leftOffset, this.issueSize.height);
            params.leftMargin = -issueBorder.leftOffset;
            params.height = Math.min(metrics.heightPixels, this.issueSize.height);
            deckViewPager.setLayoutParams(params);
            towerView.setLayoutParams(params);
        }
		
		return verticalView;
	}

    /**
     * Only landscape verticals are selectable; without a parsed vertical the answer is false.
     */
    public boolean isSelectable() {
        return vertical != null ? vertical.getLandscape() : false;
    }

    public int getPosition() {
		return position;
	}

	public String getCurrentSlideId() {
		return currentSlideId;
	}
	
	public TowerScrollView getTowerView() {
		return towerView;
	}

    @Override
    public void onDestroyView() {
        // Panoramas are released before the view goes, and the EventBus registration made in
        // onViewCreated ends here, so no handler runs against a destroyed view.
        if (vertical != null) {
            vertical.forEachItem(new Vertical.BlockVisitor() {
                @Override
                public void visit(AbstractBlockItem item) {
                    if (PanoramaBlock.class.isInstance(item)) {
                        ((PanoramaBlock) item).release();
                    }
                }
            });
        }

        super.onDestroyView();
        
        Logger.debug("VerticalFragment", "Destroying view for " + this.path);

        EventBus.getDefault().unregister(this);
    }

    @Override
	public void onScrolled(int x, int y, int oldX, int oldY) {

        if(this.deckViewPager != null) {
            int newHeight = y;
            int maxHeight = this.issueSize.height;
            // The deck stays opaque while y is below issue height minus width, then fades linearly
            // over the next width pixels, floored at 1 - minAlpha. With height 2000, width 1500
            // and minAlpha 0.4: y 300 gives 1.0, y 1250 gives 0.5 raised to 0.6. At exactly y 500
            // neither branch runs and alpha keeps its start value, 0.6.
            int minHeight = maxHeight - this.issueSize.width;
            int heightDiff = maxHeight - minHeight;
            float alpha = 1.0f - minAlpha;
            if(newHeight < minHeight) {
                alpha = 1.0f;
            } else if(newHeight > minHeight) {
                alpha = 1.0f - (((float)(newHeight - minHeight)) / heightDiff);
            }

            if(alpha < 1.0f - minAlpha) {
                alpha = 1.0f - minAlpha;
            }

            deckViewPager.setAlpha(alpha);
        }
	}
	
	public void scrollToBlock(String blockId) {
		scrollToBlock(blockId, null);
	}
	
	public void scrollToBlock(String blockId, String action) {

        // Needs the fragment's view, since the tower is looked up from it.
        TowerScrollView towerScrollView = (TowerScrollView) getView().findViewById(R.id.TowerView);

		// "$top" and "$bottom" move both deck and tower to their ends. A content child with height
		// 0 has not been laid out yet, so a pending scroll to 0 is set as well.
		if(blockId.equals("$top")) {
			deckViewPager.setCurrentItem(0);
			if (towerScrollView != null) {
				View view = towerScrollView.getChildAt(0);

				if(view != null && view.getHeight() == 0) {
                    towerScrollView.setPendingScroll(0);
				}

				towerScrollView.scrollTo(0, 0);
			}
		} else if(blockId.equals("$bottom")) {
			deckViewPager.setCurrentItem(deckViewPager.getCount() - 1);
			towerScrollView.fullScroll(View.FOCUS_DOWN);
		} else {
            // Any other id first runs its popup action if the block map has it, then scrolls to
            // the first deck slide or tower block whose popup id matches, handing the action to
            // propagateText. A deck match returns before the tower is searched.
            Block secondaryBlock = vertical.getBlockMap().get(blockId);
            if (secondaryBlock != null) {
                performBlockAction(blockId, action);
            }

            ArrayList<Slide> slides = vertical.getCurrentDeck() != null ? vertical.getCurrentDeck().getSlides() : new ArrayList<Slide>();
            for(int i = 0; i < slides.size(); i++) {
                for(Block block : slides.get(i).getBlocks()) {
                    if(block.getPopupId() != null && block.getPopupId().equals(blockId)) {
                        deckViewPager.setCurrentItem(i);
                        VerticalActionHandler.propagateText(block, action);
                        return;
                    }
                }
            }

            if(vertical.getCurrentTower() != null)
            for(Block block : vertical.getCurrentTower().getBlocks()) {
                if(block.getPopupId() != null && block.getPopupId().equals(blockId)) {
					// Example: outer spacing 1200 and top offset 80 give blockTop 1120; with
					// content only 900 high the scroll is deferred as pending rather than applied
					// now.
					int blockTop = block.getSpacingOuter() - issueBorder.topOffset;
					View view = towerScrollView.getChildAt(0);

					if(view != null && blockTop > view.getHeight()) {
						towerScrollView.setPendingScroll(blockTop);
					} else {
						towerScrollView.scrollTo(0, blockTop);
					}

                    VerticalActionHandler.propagateText(block, action);
                    return;
                }
            }
        }
	}

    public boolean selectSlide(int slideId) {
        if (vertical != null && vertical.getCurrentDeck() != null) {
            // Bounds check on the upper side; with 5 slides, slideId 4 is selected and 5 returns
            // false.
            if (deckViewPager != null && deckViewPager.getCount() > slideId) {
                deckViewPager.setCurrentItem(slideId);
                return true;
            }
        }

        return false;
    }

	public boolean navigateToSlide(String slideId) {
		if(vertical != null && vertical.getCurrentDeck() != null) {
			if(deckViewPager != null) {
                // The four keywords return true without checking the result; any other id must
                // equal a slide title exactly, case included, unlike the case-insensitive match
                // for transitions.
                if("$slide-first".equals(slideId)) {
                    deckViewPager.setCurrentItem(0);
                    return true;
                } else if("$slide-last".equals(slideId)) {
                    deckViewPager.setCurrentItem(deckViewPager.getCount() - 1);
                    return true;
                } else if("$slide-next".equals(slideId)) {
                    deckViewPager.setCurrentItem(deckViewPager.getCurrentItem() + 1);
                    return true;
                } else if("$slide-previous".equals(slideId)) {
                    deckViewPager.setCurrentItem(deckViewPager.getCurrentItem() - 1);
                    return true;
                }

                ArrayList<Slide> slides = vertical.getCurrentDeck().getSlides();
                for(int i = 0; i < slides.size(); i++) {
                    if(slides.get(i).getTitle().equals(slideId)) {
                        deckViewPager.setCurrentItem(i);
                        return true;
                    }
                }
			}
		}
		
		return false;
	}

    public void handleMediaEvent(String mediaId, String action) {
        Logger.debug("VerticalFragment", "handleMediaEvent(" + mediaId + ", " + action + ")");

        // Looks up the block in the secondary map by media id, then acts on the item in it whose
        // media name equals that id.
        Block secondaryBlock = vertical.getSecondaryBlockMap().get(mediaId);
        if(secondaryBlock != null) {
            for (AbstractBlockItem item : secondaryBlock.getItems()) {
                if(MediaBlock.class.isInstance(item)) {
                    MediaBlock media = (MediaBlock)item;
                    if(media.getMediaName().equals(mediaId)) {
                        if(media.getDisplayMode() == 4) {
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), createMediaPlayer(), media, action, this.vertical.getTitle(), issueGuid);
						} else {
                            // When a display-mode-2 medium is already running, break leaves the
                            // loop, so no later item in the block is handled either.
                            if(media.getDisplayMode() == 2) {
								if(returnedFromExternalMedia)
								    break;
								else
								    returnedFromExternalMedia = true;
                            }

                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaPlayerHolder, media, action, this.vertical.getTitle(), issueGuid);
                        }
                    }
                }
            }
        }
    }
    
    public void performBlockAction(String blockId, String action) {
        // The provider creates a tracked player only when the handler asks for one, while the
        // shared player is passed as is.
        VerticalActionHandler.PlayerProvider playerProvider = new VerticalActionHandler.PlayerProvider() {
            @Override
            public AlvavexMediaPlayer getPlayer() {
                return createMediaPlayer();
            }
        };
        
        VerticalActionHandler.handlePopupAction(getActivity().getSupportFragmentManager(), getActivity(), mediaPlayerHolder, playerProvider, getView(), vertical, blockId, action, issueGuid);
    }

    public void runAction(String action) {
        // Fires the clickable areas of this vertical that match the action, with no selection or
        // position check.
        VerticalActionHandler.triggerClickableArea(getActivity(), vertical, action);
    }

	public boolean isSelected() {
		return this.selected;
	}

	public String getArticleId() {
		return vertical.getTitle();
	}
	
	public String getVerticalName() {
		return this.verticalName;
	}

	public AlvavexMediaPlayer getMediaPlayerHolder() {
		return mediaPlayerHolder;
	}

    /**
     * Players made here join activeMediaPlayers so pause and exit can release them; the completion
     * listener removes each one from the list when it finishes.
     */
    public AlvavexMediaPlayer createMediaPlayer() {
        final AlvavexMediaPlayer player = new AlvavexMediaPlayer(getActivity(), AlvavexMediaPlayer.DEFAULT_ID);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                activeMediaPlayers.remove(player);
            }
        });

        activeMediaPlayers.add(player);

        return player;
    }

    public ArrayList<String> getMediaPlayedIssueList() {
        return mediaPlayedIssueList;
    }

    public void addMediaPlayedIssue(String mediaBlockName) {
        mediaPlayedIssueList.add(mediaBlockName);
    }

    public ArrayList<String> getMediaPlayedVerticalList() {
        return mediaPlayedVerticalList;
    }

    public void addMediaPlayedVertical(String mediaBlockName) {
        mediaPlayedVerticalList.add(mediaBlockName);
    }

    /**
     * Turns detector callbacks into bus events; it is fed only by the turn overlay's touch
     * listener in onViewCreated.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int zone = MibUtils.getTouchZone(e, metrics, VerticalFragment.this.hotzoneMargin, issueBorder, compact);

            HotZoneEvent event = new HotZoneEvent();
            event.mZone = zone;

            EventBus.getDefault().post(event);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            EventBus.getDefault().post(new LongPressEvent());
        }
    }

    /**
     * Mutable holder stored per media name in playingStates, so a recorded flag can be read and
     * replaced.
     */
    private class PlaybackState {
        public boolean playing = false;
    }

    /**
     * On each page change of a selected vertical, media on every other slide is paused before the
     * new slide's media is started, so two slides never play at once through this path.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            if(selected && vertical.getCurrentDeck() != null) {
                Logger.debug(TAG, "Slide is now: " + position);
                DeckViewPager deckView = (DeckViewPager) getView().findViewById(R.id.deckViewPager);
                Slide slide = deckView.getCurrentSlide();

                for(Slide s : vertical.getCurrentDeck().getSlides()) {
                    // Slides are told apart by title, so slides sharing the current slide's title
                    // are not paused.
                    if(!s.getTitle().equals(slide.getTitle())) {
                        pauseSlideMedia(s);
                    }
                }
                playSlideMedia(slide);
            }
        }
    };

}
