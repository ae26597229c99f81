package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.dialogs.BlockDialogFragment;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Handles media, popup and clickable area actions of a Vertical.
 * 
 */
public class VerticalActionHandler {
	public interface PlayerProvider {
		public AlvavexMediaPlayer getPlayer();
	}
	
	/**
	 * Handles a MediaAction for the given MediaBlock depending on its display
	 * mode. A sound that is already loaded in the media player is not opened
	 * again.
	 * 
	 * @param context
	 * @param container
	 * @param mediaPlayer the media player to be used when playing sounds
	 * @param block
	 * @param action
	 * @param articleName
	 * @param issueUrl
	 */
	public static void handleMediaAction(	Context context,
											View container,
											AlvavexMediaPlayer mediaPlayer,
											MediaBlock block,
											String action,
											String articleName,
											String issueUrl){
		switch (block.getDisplayMode()) {
		// Inline video
		case 0:
			AlvaVexVideoView videoView = (AlvaVexVideoView)container.findViewById(block.getMediaCode());
			
			if(videoView != null){
				// Video start
				if("play".equalsIgnoreCase(action)){
					videoView.setClickable(false);
					videoView.setEnabled(false);
					if(!videoView.isPlaying()){
						videoView.setVisibility(View.VISIBLE);
						videoView.start();
						
						trackVideoPlayed(issueUrl, articleName, block.getMediaName());
					}
				// Video pause
				} else if("pause".equalsIgnoreCase(action)){
					if(videoView.isPlaying()){
						videoView.pause();
					}
				// Video stop
				} else if("stop".equalsIgnoreCase(action)){
					if(videoView.isPlaying()){
						videoView.setVisibility(View.GONE);
						videoView.restartPlayback();
					}
				// Video on/off
				} else {
					if(!videoView.isPlaying()){
						videoView.setClickable(true);
						videoView.setEnabled(true);
						
						videoView.setVisibility(View.VISIBLE);
						videoView.start();
						
						trackVideoPlayed(issueUrl, articleName, block.getMediaName());
					} else {
						if (block.isAutoPlay()) {
							videoView.restartPlayback();
						} else {
							videoView.pause();
						}						
					}
				}
			}
			break;
		// Fullscreen video in MediaActivity
		case 1:
			Intent intent = new Intent(context, MediaActivity.class);
			intent.putExtras(MediaActivity.createExtras(block));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);
			
			trackVideoPlayed(issueUrl, articleName, block.getMediaName());
			break;
		// External video player
		case 2:
			Uri uri = block.getUri();
			
			Intent viewMediaIntent;
			
			String scheme = uri.getScheme();
	        if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
	        	viewMediaIntent = new Intent(Intent.ACTION_VIEW);
	    	  	viewMediaIntent.setDataAndType(uri, "video/*");
	        } else {
	        	viewMediaIntent = new Intent(Intent.ACTION_VIEW);
			    viewMediaIntent.setFlags(0xa00000);
			    viewMediaIntent.setDataAndType(MIBContentProvider.toContentUri(context, uri), "video/*");
	        }
			
			if (context.getResources().getBoolean(R.bool.use_external_fullscreen_video)) {
				try {
					context.startActivity(viewMediaIntent);
				} catch (ActivityNotFoundException e) {
					viewMediaIntent = new Intent(context, MediaActivity.class);
					viewMediaIntent.putExtras(MediaActivity.createExtras(block));
					context.startActivity(viewMediaIntent);
				}
			} else {
				viewMediaIntent = new Intent(context, MediaActivity.class);
				viewMediaIntent.putExtras(MediaActivity.createExtras(block));
				context.startActivity(viewMediaIntent);
			}
			trackVideoPlayed(issueUrl, articleName, block.getMediaName());
			break;
		// Audio
		case 3:
			if (block.isStartPaused()) {
				// Forward the action to the playlist
				AudioPlaylistEvent playlistEvent = new AudioPlaylistEvent();
				playlistEvent.mUri = block.getUri();
				playlistEvent.mAction = action;
				playlistEvent.mLoop = block.isLooping();
				EventBus.getDefault().post(playlistEvent);
			}
			
			if ((!mediaPlayer.isPrepared()) || (!block.getUri().equals(mediaPlayer.getUri()))) {
				if (!mediaPlayer.open(block.getUri(), block.isLooping(), false, block.isAutoPlay())) {
					Logger.debug("VerticalActionHandler", "Unable to initialize audio player");
				}
			}

			if("play".equalsIgnoreCase(action)){
				Logger.debug("VerticalActionHandler", "Sending pause playlist event");
				AudioPlaylistEvent evt = new AudioPlaylistEvent();
				evt.mAction = "pause";
				EventBus.getDefault().post(evt);
				
				mediaPlayer.start();
			} else if ("pause".equalsIgnoreCase(action)) {
				mediaPlayer.pause();
			} else if ("stop".equalsIgnoreCase(action)) {
				mediaPlayer.stop();
			} else {				
				if(mediaPlayer.isPlaying()){
					if (block.isAutoPlay()) {
						mediaPlayer.seekTo(0);
						mediaPlayer.start();
					} else {
						mediaPlayer.pause();
					}
				} else {
					mediaPlayer.start();
				}
			}
			break;
			
		// Playlist
		case 4:
			mediaPlayer.open(block.getUri());
			break;
		}
	}
	
	private static void trackVideoPlayed(String issueUrl, String articleName, String mediaName) {
		AnalyticsEvent evt = new AnalyticsEvent();
		evt.mEventDescription = "Video Played";
		evt.mParameters.put("issue", issueUrl);
		evt.mParameters.put("article", articleName);
		evt.mParameters.put("video id", mediaName);
		EventBus.getDefault().post(evt);
	}
	
	/**
	 * Handles the popup like specified in the Action. The popup Block is looked
	 * up in the Vertical by its key. Modal popups are shown as a dialog
	 * fragment, normal popups are shown or hidden in the Viewcontainer.
	 * 
	 * An already shown modal popup is removed before the new one is added.
	 * 
	 * @param fragmentManager
	 *            The Fragment Manager needed to find the modal popup by its
	 *            Tag.
	 * @param caller
	 *            Activity that The Popup is called from. Needed if there are
	 *            Triggers associated with the Popup.
	 * @param mediaPlayer mediaplayer that is used for processing possible audio
	 * @param playerProvider The provider that returns the current MediaPlayer used in this Activity
	 * @param container
	 *            Viewcontainer with all the Views in the Vertical.
	 * @param vertical
	 *            the vertical.
	 * @param popupImageName
	 *            Key of the popup Block in the Vertical.
	 * @param action
	 *            Action that specifies what to do.
	 * @param issueUrl
	 */
	public static void handlePopupAction(	FragmentManager fragmentManager,
											Activity caller,
											AlvavexMediaPlayer mediaPlayer,
											PlayerProvider playerProvider,
											View container, Vertical vertical,
											String popupImageName,
											String action,
											String issueUrl){

		Block block = vertical.getBlockMap().get(popupImageName);
		if (block != null) {
			// Hide old popups that have the same URL as the new
			String cPopupUrl = block.getPopup().getUrl();
			
			// Is it a Modal Popup?
			if (block.getPopup().getType() == PopupInfo.PopupType.MODAL) {
				// handle MODAL
				BlockDialogFragment dFrag = BlockDialogFragment.newInstance(block, vertical.getLandscape());
				
				if (cPopupUrl != null) {
					hidePopupsWithInfo(container, vertical, cPopupUrl);
				}
				
				// Close an already shown modal popup
				Fragment prev = fragmentManager.findFragmentByTag("modal_popup");
				if (prev != null) {
					fragmentManager.beginTransaction().remove(prev).commitAllowingStateLoss();
				}
				
				if(!"close".equalsIgnoreCase(action)){
					int transition;
					
					transition = R.style.ModalPopup;
					
					if (block.getPopup().getTransition() != null) {
						switch  (block.getPopup().getTransition()) {
						case ZOOM:
							transition = R.style.ModalPopup_zoom;
							break;
						case FLIP:
							transition = R.style.ModalPopup_flip;
							break;
						default:
							break;
						}
					}
							
					dFrag.setStyle(DialogFragment.STYLE_NO_TITLE, transition);
					dFrag.show(fragmentManager, "modal_popup");
				}
			} else {
				// Is it a normal Popup?
				View hiddenView = container.findViewById(RenderUtils.stringHash(block.getPopupKey()));
				boolean show = false;
				if (hiddenView != null) {
					// handle NORMAL					
					if("open".equalsIgnoreCase(action)){
						show = true;
						// Hide old popups only when opening a new one
						if (cPopupUrl != null) {
							hidePopupsWithInfo(container, vertical, cPopupUrl);
						}
						hiddenView.setVisibility(View.VISIBLE);
					} else if("close".equalsIgnoreCase(action)){
						hiddenView.setVisibility(View.GONE);
					} else {
						if(hiddenView.getVisibility() == View.VISIBLE){
							hiddenView.setVisibility(View.GONE);
						} else {
							show = true;
							
							// Hide old popups only when opening a new one
							if (cPopupUrl != null) {
								hidePopupsWithInfo(container, vertical, cPopupUrl);
							}
							hiddenView.setVisibility(View.VISIBLE);
						}
					}
					
					if (show) {
						for (AbstractBlockItem item : block.getItems()) {
							if (MediaBlock.class.isInstance(item)) {
								MediaBlock cBlock = (MediaBlock) item;
								if (cBlock.getPlayMode() != 0) {
									AlvavexMediaPlayer cPlayer = mediaPlayer;
									// Playlist media uses the provider's player
									if (cBlock.getDisplayMode() == 4) {
										cPlayer = playerProvider.getPlayer();
									}
									handleMediaAction(caller, container, cPlayer, cBlock, "play", vertical.getTitle(), issueUrl);
								} else {
									continue;
								}
							} else if (HtmlBlock.class.isInstance(item)) {
								((HtmlBlock)item).notifyZoneChanged(true);
							} else if (ClickableAreaBlock.class.isInstance(item)) {
								ClickableAreaBlock cBlock = (ClickableAreaBlock) item;
								if (cBlock.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
									cBlock.handleTrigger(caller);
								}
							}
						}
					} else {
						for (AbstractBlockItem item : block.getItems()) {
							if (HtmlBlock.class.isInstance(item)) {
								((HtmlBlock)item).notifyZoneChanged(false);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Hides all popups whose url matches the given one (case-insensitive)
	 * @param container view container holding the view
	 * @param vertical current vertical
	 * @param url url to be searched for
	 */
	static void hidePopupsWithInfo(View container, Vertical vertical, String url) {
		ArrayList<Block> btb = new ArrayList<Block>(vertical.getBlockMap().values());
		
		// Find popup names that have the same url
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Block cBlock : btb) {
			PopupInfo popup = cBlock.getPopup();
			if (popup != null) {
				if (url.equalsIgnoreCase(popup.getUrl())) {
					ids.add(RenderUtils.stringHash(cBlock.getPopupKey()));
				}
			}
		}
		
		// Hide the views
		for (Integer cId : ids) {
			View cView = container.findViewById(cId);
			if (cView != null) {
				cView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Tries to find a ClickableAreaBlock automatically and triggers the Action
	 * 
	 * @param caller
	 * @param vertical
	 * @param areaName
	 */
	public static void triggerClickableArea(Activity caller, Vertical vertical, String areaName) {
		ClickableAreaBlock area = findClickableArea(vertical, areaName);
		
		if (area == null) {
			area = findClickableAreaInTower(vertical.getCurrentTower(), areaName);
		}
		
		if (area != null) {
			area.handleTrigger(caller);
		}
	}
	
	/**
	 * Searches the slides of the Vertical's current deck for a
	 * ClickableAreaBlock with the area name
	 * 
	 * @param vertical
	 * @param areaName
	 * @return the block found, or null
	 */
	private static ClickableAreaBlock findClickableArea(Vertical vertical, String areaName) {
		ClickableAreaBlock block = null;

		if (vertical.getCurrentDeck() == null) {
			return null;
		}
		if (vertical.getCurrentDeck().getSlides() != null) {
			// Search all slides in the actual deck
			for (Slide cSlide : vertical.getCurrentDeck().getSlides()) {
				for (Block cBlock : cSlide.getBlocks()) {
					for (AbstractBlockItem cItem : cBlock.getItems()) {
						if (ClickableAreaBlock.class.isInstance(cItem)) {
							block = (ClickableAreaBlock) cItem;
							if (areaName.equals(block.getCaption())) {
								// We found a Block that needs to be triggered!
								return block;
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Searches for a ClickableAreaBlock with the area name in the tower
	 * 
	 * @param tower
	 * @param areaName
	 * @return the block found, or null
	 */
	private static ClickableAreaBlock findClickableAreaInTower(Tower tower, String areaName) {
		ClickableAreaBlock clickableAreaBlock = null;
		
		if (tower != null) {
			for (Block cBlock : tower.getBlocks()) {
				for (AbstractBlockItem cItem : cBlock.getItems()) {
					if (ClickableAreaBlock.class.isInstance(cItem)) {
						clickableAreaBlock = (ClickableAreaBlock) cItem;
						if (areaName.equals(clickableAreaBlock.getCaption())) {
							// We found a Block that needs to be triggered!
							return clickableAreaBlock;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Sets the given text as caption on all items of the block
	 * @param block Block whose items are updated
	 * @param txt text to be set
	 */
	public static void propagateText(Block block, String txt) {
		if (!TextUtils.isEmpty(txt)) {
			for (AbstractBlockItem item : block.getItems()) {
				item.setCaption(txt);
			}
		}
	}
}
