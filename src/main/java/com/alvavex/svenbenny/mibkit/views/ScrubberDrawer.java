/*
 * A sliding drawer whose handle label reads "current / total" and whose content holds a scrubber
 * list, a seek bar and a name label kept in step. The seek bar drives the scrubber's selection,
 * and the scrubber's selection updates the label, the name and the seek bar. setMIBIssue installs
 * the adapter and stores the issue whose verticals the selection listener reads. Clicking an item
 * posts a JumpEvent on the default EventBus, and page changes from a ViewPager move the scrubber
 * after a delay.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.mibkit.adapters.ScrubberAdapter;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import de.greenrobot.event.EventBus;

public class ScrubberDrawer extends SlidingDrawer implements ViewPager.OnPageChangeListener {

	private MIBIssue issue;
	private TextView handleLabel;

	/**
	 * While touched, the handle shows white text on its drawable; otherwise both text and
	 * background are fully transparent, so the label is hidden.
	 */
	@TargetApi(16)
	private void setHandleHighlighted(boolean bool) {
		if (bool) {
			handleLabel.setTextColor(Color.WHITE);

			// setBackground exists only from API 16, so older devices fall back to
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT >= 16){
				handleLabel.setBackground(getResources().getDrawable(
						R.drawable.scrubber_handle_background));
			} else {
				handleLabel.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.scrubber_handle_background));
			}
		} else {
			handleLabel.setTextColor(0x00000000);
			handleLabel.setBackgroundColor(0x00000000);
		}
	}

	public ScrubberDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrubberDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handleLabel = (TextView) getHandle();

		View content = getContent();
		final TextView verticalName = (TextView) content
				.findViewById(R.id.scrubberVerticalName);
		final ScrubberView scrubber = (ScrubberView) content
				.findViewById(R.id.scrubber);
		scrubber.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					setHandleHighlighted(true);
				}
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					setHandleHighlighted(false);
				}

				// Returning false leaves the event to the scrubber, so it still scrolls and
				// reports clicks.
				return false;
			}
		});
		final SeekBar seekBar = (SeekBar) content.findViewById(R.id.scrubberSeekBar);

		scrubber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions are zero-based, so position 0 of 12 items reads "1 / 12".
				handleLabel.setText((1 + position) + " / " + scrubber.getAdapter().getCount());
				String title = ((VerticalListElement) issue.getVerticals().get(position)).getName();
				verticalName.setText(title);

				// A progress change made in code arrives with fromUser false, so the seek bar
				// listener does not set the selection again.
				seekBar.setProgress(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		scrubber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Logger.log("ScrubberDrawer", "I'm clicked! " + position);
				JumpEvent e = new JumpEvent();
				e.mVerticalPosition = position;
				EventBus.getDefault().post(e);
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setHandleHighlighted(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setHandleHighlighted(true);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags move the scrubber, which avoids a feedback loop with the
				// selection listener.
				if (fromUser) {
					scrubber.setSelection(progress);
				}
			}
		});

		// The handle starts hidden until the user touches the scrubber or the seek bar.
		setHandleHighlighted(false);
		content.findViewById(R.id.scrubber_indicator).setBackgroundColor(
				getResources().getColor(R.color.scrubber_indicator_color));
	}

	@Override
	public void onPageSelected(final int position) {
		// getHandler returns null while the view is detached, and then the page change is ignored.
		if (getHandler() != null){
			// The selection is applied 500 ms later instead of right away.
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run(){
					((ScrubberView)findViewById(R.id.scrubber)).setSelection(position);
				}
			}, 500);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
	                           int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	public void setMIBIssue(MIBIssue issue) {
		this.issue = issue;
		ScrubberAdapter adapter = new ScrubberAdapter(getContext()
				.getResources(), this.issue);
		ScrubberView s = (ScrubberView) getContent().findViewById(
				R.id.scrubber);
		SeekBar sb = (SeekBar) getContent().findViewById(R.id.scrubberSeekBar);
		s.setAdapter(adapter);
		// The maximum is count minus one so progress matches zero-based positions; 12 verticals
		// give progress 0 to 11.
		sb.setMax(adapter.getCount() - 1);
	}
}
