/*
 * Keeps an ordered playlist of media URIs on top of AlvavexMediaPlayer and steps through it. The
 * uris list holds the order, and itemsByUri maps each URI to its PlaylistItem, whose metadata is
 * read when the item is added. currentIndex records the entry last opened by playAt, and playNext,
 * playPrevious and completion handling move on from it. onPlaylistEvent turns incoming events into
 * add, remove, play, pause or stop calls.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistPlayer extends AlvavexMediaPlayer {
	/**
	 * A duplicate URI gets a second list entry but replaces the map value, so both entries play
	 * the latest item.
	 */
	private Map<Uri, PlaylistItem> itemsByUri = new HashMap<Uri, PlaylistItem>();
	private List<Uri> uris = new ArrayList<Uri>();
	/**
	 * -1 means nothing is open, so playNext then starts at index 0.
	 */
	private int currentIndex = -1;
	private Context context2;

	public PlaylistPlayer(final Context context, final int audioSessionId) {
		super(context, audioSessionId);
		context2 = context;
	}

	public void addPlaylistItem(final PlaylistItem item) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// If this throws, the error is only logged; metadata is still read from the retriever
			// and the item is still added.
			retriever.setDataSource(context2, item.uri);
		} catch (IllegalArgumentException e) {
			Logger.exception("PlaylistPlayer",
					"Unable to set data source for MediaMetaDataRetriever", e);
		} catch (SecurityException e) {
			Logger.exception("PlaylistPlayer",
					"Unable to set data source for MediaMetaDataRetriever", e);
		}

		item.metaData = new MediaMetaData();
		item.metaData.setFromRetriever(retriever);

		uris.add(item.uri);
		itemsByUri.put(item.uri, item);
	}

	public void addFromEvent(final AudioPlaylistEvent event) {
		PlaylistItem item = new PlaylistItem();
		// The event's loop flag becomes item.enabled, which playAt passes to open.
		item.enabled = event.mLoop;
		item.uri = event.mUri;

		addPlaylistItem(item);
	}

	public void removeUri(final Uri uri) {
		itemsByUri.remove(uri);
		// List.remove(Object) drops only the first matching entry.
		uris.remove(uri);
	}

	public void clearPlaylist(final boolean stopPlaying) {
		Logger.debug("PlaylistPlayer", "clearPlaylist");
		itemsByUri.clear();
		uris.clear();
		if (stopPlaying) {
			stop();
			// The index is reset only when playback stops; otherwise it keeps its old value.
			currentIndex = -1;
		}
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void playAt(final int itemNumber) {
		Logger.debug("PlaylistPlayer", "play " + itemNumber);
		if (itemNumber >= 0 && itemNumber < uris.size()) {
			PlaylistItem item = itemsByUri.get(uris.get(itemNumber));
			if (item != null) {
				currentIndex = itemNumber;
				if (!open(item.uri, item.enabled, true)) {
					// A failed open leaves no current entry.
					currentIndex = -1;
				}
			} else {
				Logger.error("PlaylistPlayer", "unable to find PlaylistItem for "
						+ uris.get(itemNumber).toString());
			}
		} else {
			Logger.error("PlaylistPlayer", "item not within 0...Playlist.size-1 range");
		}
	}

	public void playNext() {
		Logger.debug("PlaylistPlayer", "playNext");
		int nextIndex = currentIndex + 1;
		// At the last entry nothing happens; there is no wrap-around.
		if (nextIndex <= uris.size() - 1) {
			playAt(nextIndex);
		}
	}

	public void playPrevious() {
		Logger.debug("PlaylistPlayer", "playPrevious");
		int prevIndex = currentIndex - 1;
		if (prevIndex >= 0) {
			playAt(prevIndex);
		}
	}

	@Override
	protected void handleCompletion() {
		// Moves on to the next entry when a track finishes; after the last one, playback just
		// ends.
		int nextIndex = currentIndex + 1;
		if (nextIndex <= uris.size() - 1) {
			playAt(nextIndex);
		}
	}

	public int getPlaylistSize() {
		return uris.size();
	}

	public void onPlaylistEvent(AudioPlaylistEvent event) {
		Logger.debug("PlaylistPlayer", "got playlist event, uri: " + event.mUri
				+ " action: " + event.mAction + " looping: " + event.mLoop);

		// An event without uri refers to the currently loaded one
		boolean isSameUri = false;
		if (uri != null && uri.equals(event.mUri)) {
			isSameUri = true;
		} else if (event.mUri == null) {
			isSameUri = true;
		}

		// With no action, the event toggles: for the loaded URI (or none), playing gives pause and
		// paused gives play. A different URI always gives play.
		if (event.mAction == null) {
			if (event.mUri == null) {
				if (uri == null) {
					return;
				}
				if (isPlaying()) {
					event.mAction = "pause";
				} else {
					event.mAction = "play";
				}
			} else {
				if (event.mUri.equals(uri)) {
					if (isPlaying()) {
						event.mAction = "pause";
					} else {
						event.mAction = "play";
					}
				} else {
					event.mAction = "play";
				}
			}
		}

		if (event.mAction.equalsIgnoreCase("add")) {
			addFromEvent(event);
			Logger.debug("PlaylistPlayer", "Added, playlist size is now: "
					+ uris.size());
		} else if (event.mAction.equalsIgnoreCase("remove")) {
			if (isSameUri) {
				stop();
			}
			removeUri(event.mUri);
		} else if (event.mAction.equalsIgnoreCase("play")) {
			if (isSameUri) {
				start();
			} else {
				// indexOf gives -1 for a URI not in the playlist, which playAt rejects and logs.
				playAt(uris.indexOf(event.mUri));
			}
		} else if (event.mAction.equalsIgnoreCase("pause")) {
			if (isSameUri) {
				pause();
			}
		} else if (event.mAction.equalsIgnoreCase("stop")) {
			if (isSameUri) {
				stop();
			}
		}
	}

	public MediaMetaData getMetaData(int position) {
		MediaMetaData md = null;

		// Out-of-range positions and missing items give null.
		if (position >= 0 && position <= uris.size() - 1) {
			PlaylistItem item = itemsByUri.get(uris.get(position));
			if (item != null) {
				md = item.metaData;
			}
		}

		return md;
	}
}
