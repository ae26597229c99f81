/*
 * Shows the playlist view in a dialog and hands it the player, whether the player arrives before
 * or after the view exists.
 */
package com.alvavex.svenbenny.applib.views;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer;

//// Dialog twin of the PlaylistFragment: the playlist view in a dialog.
public class PlaylistDialog extends DialogFragment {
	private PlaylistPlayer player;
	private PlaylistView playlistView;

	public static PlaylistDialog newInstance() {
		PlaylistDialog f = new PlaylistDialog();
		// Retained across configuration changes, so the player field survives activity recreation
		// and is passed to the new view.
		f.setRetainInstance(true);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment must be shown as a dialog, because getDialog() returns null when it is
		// embedded.
		getDialog().setTitle(R.string.playlistActionBarTitle);
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.playlist_fragment, container, false);
		playlistView = (PlaylistView) rootView.findViewById(R.id.playlistView);
		playlistView.setPlayer(player);
		return rootView;
	}

	public void setPlayer(PlaylistPlayer player) {
		this.player = player;
		if (playlistView != null) {
			playlistView.setPlayer(this.player);
		}
	}
}
