/*
 * A LinearLayout media control bar that finds its child buttons, seek bar and time labels by id
 * once inflated, wires listeners to them and drives the AlvavexMediaPlayer given to
 * setMediaPlayer. A ControllerHandler replays message 1 to refresh the seek bar and time labels on
 * whole-second boundaries, and stops while the user drags the seek bar. The seek bar uses a 0–1000
 * scale mapped onto the player's duration. The public setters change fields and then update
 * whichever views are already bound, so they work before or after inflation.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class AlvavexMediaControllerView extends LinearLayout
{
	private AlvavexMediaPlayer mediaPlayer;
	/**
	 * Holds the view only through a weak reference, so queued refresh messages do not keep the
	 * view reachable; the refresh loop is first started in bindViews.
	 */
	private final ControllerHandler handler = new ControllerHandler(this);
	private TextView totalTime, elapsedTime;
	private SeekBar seekBar;
	private Button playPauseButton, fastForwardButton, rewindButton, nextButton, previousButton;
	/**
	 * dragging is true between the start and end of a seek-bar touch; while it is set,
	 * updateProgress changes nothing and returns 0, and the handler stops rescheduling.
	 */
	private boolean dragging, showNextPrevious;
	/**
	 * Shared by formatTime, which depends on bindViews having created them first.
	 */
	private StringBuilder formatBuilder;
	private Formatter formatter;
	private View.OnClickListener nextListener, previousListener;
	private ViewGroup currentItemInfo;

	/** Event Handlers */
	private View.OnClickListener playPauseListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			togglePlayPause();
		}

	};

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
	{
		// Receives when user touches the seekBar
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			dragging = true;
			// message 1 refreshes the progress
			handler.removeMessages(1);
		}

		// Updates the time when user scrolls the seekbar
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			int newTime = 0;

			if (mediaPlayer != null)
			{

				// Maps progress on the 0–1000 scale to milliseconds; for example, a 200000 ms
				// duration at progress 250 gives 50000 ms. The long cast keeps duration*progress
				// from overflowing int, and seeking only when fromUser keeps updateProgress's own
				// setProgress calls from causing seeks.
				newTime = (int) (((long) mediaPlayer.getDuration() * progress) / 1000);
				if (fromUser)
				{
					// When user actually drags progress bar
					mediaPlayer.seekTo(newTime);
				}
			}

			// Updates the elapsedTime text view
			if (elapsedTime != null)
			{
				elapsedTime.setText(formatTime(newTime));
			}
		}

		// Receives when user stops tracking touch of the seekbar
		@Override
		public void onStopTrackingTouch(SeekBar seekbar)
		{
			// Updates elapsedTime and SeekBar
			dragging = false;
			updateProgress();
			updatePlayPauseButton();
			// Restarts the refresh loop at once; it had stopped rescheduling during the drag.
			handler.sendEmptyMessage(1);
		}

	};

	private View.OnClickListener rewindListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Moves back 5000 ms from the current position; needs mediaPlayer to be set.
			int pos = mediaPlayer.getCurrentPosition();
			pos -= 5000;
			mediaPlayer.seekTo(pos);
			updateProgress();
		}
	};

	private View.OnClickListener fastForwardListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Moves forward 15000 ms from the current position; needs mediaPlayer to be set.
			int pos = mediaPlayer.getCurrentPosition();
			pos += 15000;
			mediaPlayer.seekTo(pos);
			updateProgress();
		}
	};

	private static class ControllerHandler extends Handler
	{
		WeakReference<AlvavexMediaControllerView> controller;

		public ControllerHandler(AlvavexMediaControllerView controller)
		{
			this.controller = new WeakReference<AlvavexMediaControllerView>(controller);
		}

		@Override
		public void handleMessage(Message msg)
		{
			AlvavexMediaControllerView mediaController = controller.get();
			if (mediaController != null)
			{
				switch (msg.what)
				{
					// refresh the progress and schedule the next refresh on the next full second
					case 1:

						int pos = mediaController.updateProgress();
						if (!mediaController.dragging)
						{
							// Waits until the next whole second of playback, e.g. pos 12345 gives
							// a 655 ms delay. While dragging, nothing is queued and
							// onStopTrackingTouch restarts the loop.
							sendMessageDelayed(obtainMessage(1), 1000 - (pos % 1000));
						}

						break;
				}
			}
		}

	};

	/** Properties */
	private boolean showSeekingButtons = false;
	private boolean showCurrentItemInfo = false;

	public AlvavexMediaControllerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		// Child views can only be found after inflation, so binding happens here.
		super.onFinishInflate();
		bindViews();
	}

	/**
	 * Sets the player and updates the play/pause button
	 * 
	 * @param player
	 *            the mediaplayer
	 */
	public void setMediaPlayer(AlvavexMediaPlayer player)
	{
		this.mediaPlayer = player;
		updatePlayPauseButton();
	}

	/** refresh controller */
	public void refresh()
	{
		updatePlayPauseButton();
		updateProgress();
	}

	/** Binds the views to the UI */
	protected void bindViews()
	{
		// Each lookup is optional: a missing view is skipped, and visibility follows the flags as
		// they stand at bind time.
		currentItemInfo = (ViewGroup) findViewById(R.id.mediaController_CurrentItemInfo);
		if (currentItemInfo != null)
		{
			currentItemInfo.setVisibility(showCurrentItemInfo ? View.VISIBLE : View.GONE);
		}

		playPauseButton = (Button) findViewById(R.id.mediaController_playPause_button);

		if (playPauseButton != null)
		{
			playPauseButton.requestFocus();
			playPauseButton.setOnClickListener(playPauseListener);
		}

		fastForwardButton = (Button) findViewById(R.id.mediaController_fastForward_button);

		if (fastForwardButton != null)
		{
			fastForwardButton.setOnClickListener(fastForwardListener);
			fastForwardButton.setVisibility(showSeekingButtons ? View.VISIBLE : View.GONE);
			// Enabled state is set here only if a player already exists; otherwise
			// updatePlayPauseButton sets it later when seeking buttons are shown.
			if (mediaPlayer != null)
				fastForwardButton.setEnabled(mediaPlayer.canSeekForward());
		}

		rewindButton = (Button) findViewById(R.id.mediaController_rewind_button);

		if (rewindButton != null)
		{
			rewindButton.setOnClickListener(rewindListener);
			rewindButton.setVisibility(showSeekingButtons ? View.VISIBLE : View.GONE);
			if (mediaPlayer != null)
				rewindButton.setEnabled(mediaPlayer.canSeekBackward());
		}

		nextButton = (Button) findViewById(R.id.mediaController_next_button);
		// Next/previous stay visible at bind time only if setNextPreviousListeners already set
		// showNextPrevious.
		if (nextButton != null && !showNextPrevious)
		{
			nextButton.setVisibility(View.GONE);
		}

		previousButton = (Button) findViewById(R.id.mediaController_previous_button);
		if (previousButton != null && !showNextPrevious)
		{
			previousButton.setVisibility(View.GONE);
		}

		seekBar = (SeekBar) findViewById(R.id.mediaController_seekBar);

		if (seekBar != null)
		{
			seekBar.setOnSeekBarChangeListener(seekBarListener);
			// With max 1000, progress is measured in thousandths of the duration.
			seekBar.setMax(1000);
		}

		totalTime = (TextView) findViewById(R.id.mediaController_totalTime);
		elapsedTime = (TextView) findViewById(R.id.mediaController_elapsedTime);

		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());

		// First message starts the self-rescheduling refresh loop.
		handler.sendEmptyMessage(1);

		updateNavListeners();
	}

	private String formatTime(int timeMs)
	{
		// Splits milliseconds into h/m/s, e.g. 3725000 ms gives "1:02:05" and 65000 ms gives
		// "01:05".
		int total = timeMs / 1000;

		int seconds = total % 60;
		int minutes = (total / 60) % 60;
		int hours = (total / 3600);

		// Formatter appends to formatBuilder, so clearing it first keeps earlier results out of
		// this string.
		formatBuilder.setLength(0);
		return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes, seconds).toString();
	}

	/**
	 * Updates the progress on the seekBar
	 * 
	 * @return the current position
	 */
	private int updateProgress()
	{
		int position = 0;

		if (mediaPlayer != null && !dragging)
		{
			position = mediaPlayer.getCurrentPosition();
			int duration = mediaPlayer.getDuration();

			if (seekBar != null)
			{
				// A zero or unknown duration would divide by zero, so the thumb is left alone; for
				// example, position 30000 of 120000 gives 250.
				if (duration > 0)
				{
					// use long to avoid overflow
					long pos = (long) 1000 * position / duration;
					seekBar.setProgress((int) pos);
				}

				int percent = mediaPlayer.getBufferPercent();
				// Buffer percent times 10 puts it on the same 0–1000 scale.
				seekBar.setSecondaryProgress(percent * 10);
			}

			if (totalTime != null)
			{
				totalTime.setText(formatTime(duration));
			}

			if (elapsedTime != null)
			{
				elapsedTime.setText(formatTime(position));
			}
		}

		// The handler uses this to compute the delay until the next refresh.
		return position;
	}

	private void updatePlayPauseButton()
	{
		if (playPauseButton != null && mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
			{
				playPauseButton.setBackgroundResource(R.drawable.ic_media_pause);
			}
			else
			{
				playPauseButton.setBackgroundResource(R.drawable.ic_media_play);

			}

			// Enabled state is refreshed only when seeking buttons are shown and both exist.
			if (showSeekingButtons && (fastForwardButton != null && rewindButton != null))
			{
				fastForwardButton.setEnabled(mediaPlayer.canSeekForward());
				rewindButton.setEnabled(mediaPlayer.canSeekBackward());
			}
		}
	}

	/**
	 * Play / pause media on the mediaplayer
	 */
	public void togglePlayPause()
	{
		// Needs mediaPlayer to be set.
		if (mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
		}
		else
		{
			mediaPlayer.start();
		}
		updatePlayPauseButton();
	}

	private void updateNavListeners()
	{
		if (nextButton != null)
		{
			nextButton.setOnClickListener(nextListener);
			// enable/disable the button depending on the listener
			nextButton.setEnabled(nextListener != null);
		}
		if (previousButton != null)
		{
			previousButton.setOnClickListener(previousListener);
			// enable/disable the button depending on the listener
			previousButton.setEnabled(previousListener != null);
		}
	}

	private void updatePlayPauseListener()
	{
		if (playPauseButton != null)
		{
			playPauseButton.setOnClickListener(playPauseListener);
			// enable/disable the button depending on the listener
			playPauseButton.setEnabled(playPauseListener != null);
		}
	}

	/**
	 * Set the next and previous listeners
	 */
	public void setNextPreviousListeners(View.OnClickListener next, View.OnClickListener prev)
	{
		nextListener = next;
		previousListener = prev;
		// The flag matters only if views are not yet bound; bound buttons are made visible
		// directly below.
		showNextPrevious = true;;

		// updates the navigation buttons
		updateNavListeners();

		if (nextButton != null)
		{
			nextButton.setVisibility(View.VISIBLE);
		}
		if (previousButton != null)
		{
			previousButton.setVisibility(View.VISIBLE);
		}
	}

	public void setPlayPauseButtonListener(View.OnClickListener l)
	{
		// Replaces the default toggle behaviour; null disables the play/pause button.
		playPauseListener = l;
		updatePlayPauseListener();

		if (playPauseButton != null)
		{
			playPauseButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set the visibility of the fast forward / rewind buttons
	 */
	public void setShowSeekingButtons(boolean value)
	{
		// Acts only on change, then reapplies visibility and enabled state to bound buttons.
		if (showSeekingButtons != value)
		{
			showSeekingButtons = value;

			if (fastForwardButton != null)
			{
				fastForwardButton.setVisibility(showSeekingButtons ? View.VISIBLE : View.GONE);
				if (mediaPlayer != null)
					fastForwardButton.setEnabled(mediaPlayer.canSeekForward());
			}

			if (rewindButton != null)
			{
				rewindButton.setVisibility(showSeekingButtons ? View.VISIBLE : View.GONE);
				if (mediaPlayer != null)
					rewindButton.setEnabled(mediaPlayer.canSeekBackward());
			}
		}
	}
}
