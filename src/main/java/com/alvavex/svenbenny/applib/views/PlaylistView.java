/*
 * Layout that pairs a list of playlist tracks with a media controller, both driven by one
 * PlaylistPlayer. After inflation it finds both child views, fills the adapter from the player's
 * per-track metadata and wires the taps: tapping the current row toggles play and pause, tapping
 * another row jumps to it, and the controller's buttons step next or previous. setPlayer swaps the
 * player, moving the playback listener from the old player to the new one and refilling the list.
 * The player's play, pause and stop callbacks re-mark the current row and refresh the controller.
 */
package com.alvavex.svenbenny.applib.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;
import com.alvavex.svenbenny.mibkit.utils.MediaMetaData;
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer;
import com.alvavex.svenbenny.mibkit.views.AlvavexMediaControllerView;

import java.util.ArrayList;

//// Playlist view. Binds together a list view and the media controller
public class PlaylistView extends LinearLayout implements AlvavexMediaPlayer.PlaybackListener {
	private static String logTag = PlaylistView.class.getSimpleName();
	private ListView listView;
	private PlaylistAdapter adapter;
	/**
	 * Shared by the list, the controller and the playback callbacks; it may be null, which every
	 * click handler checks before use.
	 */
	private PlaylistPlayer player;
	private AlvavexMediaControllerView mediaController;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// In edit mode (layout preview) all wiring is skipped, so listView, adapter and
		// mediaController stay null.
		if (this.isInEditMode()) {
			return;
		}

		this.listView = (ListView) this.findViewById(R.id.playlistList);
		ArrayList items = new ArrayList();
		// setPlayer may run before inflation finishes; in that case its tracks are copied here,
		// otherwise the list starts empty and a later setPlayer fills it.
		if (this.player != null) {
			for (int i = 0; i < this.player.getPlaylistSize(); ++i) {
				items.add(this.player.getMetaData(i));
			}
		}

		this.adapter = new PlaylistAdapter(this.getContext(), R.layout.playlist_item, items);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (PlaylistView.this.player != null) {
					// Tapping the row that is already current toggles playback instead of
					// restarting the track.
					if (PlaylistView.this.player.getCurrentIndex() == position) {
						if (PlaylistView.this.player.isPlaying()) {
							PlaylistView.this.player.pause();
						} else {
							PlaylistView.this.player.start();
						}
					} else {
						PlaylistView.this.player.playAt(position);
					}
				}
			}
		});
		this.mediaController = (AlvavexMediaControllerView) this.findViewById(R.id.playlistMediaController);
		this.mediaController.setMediaPlayer(this.player);
		this.mediaController.setNextPreviousListeners(new OnClickListener() {
            @Override
			public void onClick(View v) {
				if (PlaylistView.this.player != null) {
					PlaylistView.this.player.playNext();
				}
			}
		}, new OnClickListener() {
            @Override
			public void onClick(View v) {
				if (PlaylistView.this.player != null) {
					PlaylistView.this.player.playPrevious();
				}
			}
		});
		if (this.player != null) {
			this.adapter.setSelectedIndex(this.player.getCurrentIndex());
		}
		this.mediaController.setPlayPauseButtonListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
				if (PlaylistView.this.player != null) {
					// When the player is not prepared, the button calls playNext rather than
					// toggling play and pause.
					if (PlaylistView.this.player.isPrepared()) {
						PlaylistView.this.mediaController.togglePlayPause();
					} else {
						PlaylistView.this.player.playNext();
					}
				}
			}
		});
		this.mediaController.refresh();
	}

	public PlaylistView(Context context) {
		this(context, (AttributeSet) null);
	}

	public PlaylistView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public PlaylistView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPlayer(PlaylistPlayer player) {
		// Detach from the old player first so this view stops receiving its playback callbacks.
		if (this.player != null) {
			this.player.setPlaybackListener((AlvavexMediaPlayer.PlaybackListener) null);
		}
		this.player = player;
		if (this.player != null) {
			this.player.setPlaybackListener(this);
		}

		// adapter and mediaController are null until onFinishInflate runs, and that method then
		// reads this.player itself.
		if (this.adapter != null) {
			this.adapter.clear();
			if (this.player != null) {
				ArrayList metaData = new ArrayList();
				for (int i = 0; i < this.player.getPlaylistSize(); ++i) {
					metaData.add(this.player.getMetaData(i));
				}
				this.adapter.addAll(metaData);
				this.adapter.setSelectedIndex(this.player.getCurrentIndex());
			}
		}

		if (this.mediaController != null) {
			this.mediaController.setMediaPlayer(this.player);
		}
	}

	@Override
	public void onPlay(AlvavexMediaPlayer player) {
		Logger.debug(logTag, "onStart");
		// These callbacks use adapter and mediaController without null checks, so they rely on
		// onFinishInflate having run; each one re-reads the current index from the player and
		// redraws.
		this.adapter.setSelectedIndex(this.player.getCurrentIndex());
		this.mediaController.refresh();
	}

	@Override
	public void onPause(AlvavexMediaPlayer player) {
		this.adapter.setSelectedIndex(this.player.getCurrentIndex());
		this.mediaController.refresh();
	}

	@Override
	public void onStop(AlvavexMediaPlayer player) {
		this.adapter.setSelectedIndex(this.player.getCurrentIndex());
		this.mediaController.refresh();
	}

	private class PlaylistAdapter extends ArrayAdapter<MediaMetaData> {
		/**
		 * The same list is handed to the ArrayAdapter superclass, so clear and addAll change what
		 * getView reads here.
		 */
		private ArrayList<MediaMetaData> items;
		/**
		 * Position drawn as current; it is 0 until setSelectedIndex is first called.
		 */
		private int selectedIndex;

		public PlaylistAdapter(Context context, int textView, ArrayList<MediaMetaData> items) {
			super(context, textView, items);

			this.items = items;
		}

		public void setSelectedIndex(int index) {
			Logger.debug(PlaylistView.logTag, "setSelectedIndex " + index);
			this.selectedIndex = index;
			// Redraws the visible rows so the highlight and the playing indicator move to the new
			// index.
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Reuses a recycled row when one is offered, otherwise inflates a new one.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(this.getContext());
				convertView = inflater.inflate(R.layout.playlist_item, parent, false);
			}
			view = convertView;

			int textColor;
			Resources res;
			res = PlaylistView.this.getResources();
			MediaMetaData metaData = this.items.get(position);
			TextView textTopLine = (TextView) view.findViewById(R.id.playlistItemTextTopLine);
			String bottomText;
			// bottomText briefly holds the top-line title, which falls back to a localized
			// unknown-title string.
			bottomText = metaData.title != null ? metaData.title : res.getString(R.string.playlist_unknown_title);
			textTopLine.setText(bottomText);
			TextView textBottomLine = (TextView) view.findViewById(R.id.playlistItemTextBottomLine);
			// Artist and album each fall back to a localized unknown string and are joined by the
			// separator with spaces, e.g. artist A with no album gives "A <separator> <unknown
			// album>".
			if (metaData.artist != null) {
				if (metaData.album != null) {
					bottomText = metaData.artist + " " + res.getString(R.string.playlist_artist_album_separator) + " " + metaData.album;
				} else {
					bottomText = metaData.artist + " " + res.getString(R.string.playlist_artist_album_separator) + " "
							+ res.getString(R.string.playlist_unknown_album);
				}
			} else if (metaData.album != null) {
				bottomText = res.getString(R.string.playlist_unknown_artist) + " "
						+ res.getString(R.string.playlist_artist_album_separator) + " " + metaData.album;
			} else {
				bottomText = res.getString(R.string.playlist_unknown_artist) + " "
						+ res.getString(R.string.playlist_artist_album_separator) + " "
						+ res.getString(R.string.playlist_unknown_album);
			}

			textBottomLine.setText(bottomText);
			String duration = "";
			int durationInt;

			// duration is parsed as milliseconds and truncated to whole seconds; a value that is
			// not an integer, null included, makes Integer.valueOf throw NumberFormatException and
			// shows as zero.
			try {
				durationInt = Integer.valueOf(metaData.duration).intValue() / 1000;
			} catch (NumberFormatException e) {
				durationInt = 0;
			}

			// Example: 3725000 ms gives 3725 s, so seconds 5, then 62 minutes gives minutes 2 and
			// hours 1, shown as "1:02:05"; 65000 ms has no hours and shows as "01:05".
			int seconds = durationInt % 60;
			durationInt /= 60;
			int minutes = durationInt % 60;
			durationInt /= 60;
			int hours = durationInt;
			if (hours > 0) {
				duration = String.format("%d:%02d:%02d", new Object[] { Integer.valueOf(hours),
						Integer.valueOf(minutes), Integer.valueOf(seconds) });
			} else {
				duration = String.format("%02d:%02d", new Object[] { Integer.valueOf(minutes),
						Integer.valueOf(seconds) });
			}

			TextView total_time_view = (TextView) view.findViewById(R.id.playlistItemTotalTime);
			total_time_view.setText(duration);
			ImageView playingIndicator = (ImageView) view.findViewById(R.id.playlistItemPlayingIndicator);
			// Default colour, replaced below for the current row.
			textColor = res.getColor(R.color.playlist_text);

			// Both branches set the indicator, background, height and selection, because a
			// recycled row still carries the state of the row it last showed.
			if (this.selectedIndex == position) {
				if (PlaylistView.this.player.isPlaying()) {
					playingIndicator.setVisibility(View.VISIBLE);
					playingIndicator.setImageDrawable(res.getDrawable(R.drawable.playlist_item_playing));
				} else {
					playingIndicator.setVisibility(View.INVISIBLE);
				}

				view.setBackgroundColor(res.getColor(R.color.playlist_item_selected));
				// Height is changed on the row's existing layout params, which it has because it
				// was inflated against parent.
				view.getLayoutParams().height = (int) res.getDimension(R.dimen.playlistItem_height_selected);
				textTopLine.setSelected(true);
				textColor = res.getColor(R.color.playlist_text_selected);
				textBottomLine.setSelected(true);
			} else {
				playingIndicator.setVisibility(View.INVISIBLE);
				// 0 is a fully transparent colour, clearing any highlight left on a recycled row.
				view.setBackgroundColor(0);
				view.getLayoutParams().height = (int) res.getDimension(R.dimen.playlistItem_height_unselected);
				textTopLine.setSelected(false);
				textBottomLine.setSelected(false);
			}

			textTopLine.setTextColor(textColor);
			textBottomLine.setTextColor(textColor);
			total_time_view.setTextColor(textColor);

			return view;
		}
	}
}
