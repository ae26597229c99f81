package com.alvavex.svenbenny.applib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvavex.svenbenny.applib.AppResources;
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
        f.setRetainInstance(true);
	    return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.setActionBarTitle(AppResources.string.playlistActionBarTitle);
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(AppResources.layout.playlist_fragment,container,false);
		
		playlistView = (PlaylistView) rootView.findViewById(AppResources.id.playlistView);
		
		playlistView.setPlayer(player);
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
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
