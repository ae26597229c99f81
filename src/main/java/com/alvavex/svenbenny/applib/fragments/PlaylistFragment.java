/*
 * A fragment that shows a PlaylistView for a PlaylistPlayer, setting the action bar title and
 * hiding the home icon while its view exists. The player may arrive before or after the view is
 * built: setPlayer stores it and forwards it if the view exists, and onCreateView hands the stored
 * player to each new view.
 */
package com.alvavex.svenbenny.applib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.applib.views.PlaylistView;
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer;

public class PlaylistFragment extends BaseFragment {
	private static String TAG = PlaylistFragment.class.getSimpleName();
	private PlaylistPlayer player;
	private PlaylistView playlistView;
	
	public PlaylistFragment() {
	}
	
	public static PlaylistFragment newInstance() {
	    PlaylistFragment f = new PlaylistFragment();
        // A retained instance keeps its player field when the activity is recreated, so the
        // rebuilt view gets the same player.
        f.setRetainInstance(true);
	    return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.setActionBarTitle(R.string.playlistActionBarTitle);
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.playlist_fragment,container,false);
		
		playlistView = (PlaylistView) rootView.findViewById(R.id.playlistView);
		
		// This may pass null if setPlayer has not been called yet.
		playlistView.setPlayer(player);
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// This restores the home icon that onCreateView hid.
		getActivity().getActionBar().setDisplayShowHomeEnabled(true);
		super.onDestroyView();
	}
	
	public void setPlayer(PlaylistPlayer player) {
		this.player = player;
		
		if (playlistView != null) {
			playlistView.setPlayer(this.player);
		}
	}
}
