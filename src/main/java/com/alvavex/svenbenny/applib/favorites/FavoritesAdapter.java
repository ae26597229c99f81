/*
 * Binds each bookmark row of a cursor to a favorites_item view with a thumbnail, the bookmark name
 * and a button. When the row's issue is marked available, the thumbnail is loaded from local files
 * through ImageLoader; otherwise a cloud placeholder is shown. Clicking the button notifies the
 * hosting activity, which must implement DownloadCallback, and posts a FavoriteEvent of type 2 on
 * the default EventBus carrying the row's issue, vertical and position.
 */
package com.alvavex.svenbenny.applib.favorites;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.applib.LibraryItemInfo;
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent;
import com.alvavex.svenbenny.mibkit.interfaces.DownloadCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;

public class FavoritesAdapter extends SimpleCursorAdapter {

	private final Activity activity;
	private int mode;

	public FavoritesAdapter(Activity activity, int layout,
			Cursor cursor, String[] from, int[] to, int mode) {
		super(activity, layout, cursor, from, to, 0);
		this.activity = activity;
		this.mode = mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null)
			convertView = LayoutInflater.from(activity).inflate(R.layout.favorites_item, null);
		
		Cursor c = getCursor();
		// getView replaces the normal cursor binding, so the cursor is moved by hand before any
		// column is read.
		c.moveToPosition(position);
		
		// bookmark type: 1 - issue
		//				  2 - vertical
		String type = c.getString(c.getColumnIndex("type"));
		final String issueId = c.getString(c.getColumnIndex("issue_id"));
		final String verticalId = c.getString(c.getColumnIndex("vertical_id"));
		ImageView bookmarkThumb = (ImageView) convertView.findViewById(R.id.bookmark_thumbnail);
		boolean issueAvailable = c.getInt(c.getColumnIndex("issue_available")) == 1;
		if(issueAvailable) {
			
			String thumbPath;
			
			// type is stored as text and parsed here, so a non-numeric value throws
			// NumberFormatException; any value other than 1 takes the vertical path.
			if(Integer.valueOf(type) == 1) {
				LibraryItemInfo info = new LibraryItemInfo();
				info.load(issueId + File.separator);
				thumbPath = info.getThumbnailPath();
			} else {
				thumbPath = issueId + File.separator + "verticals" + File.separator + verticalId + File.separator + "thumbnails" +
						File.separator + verticalId + "_stwt_00.jpg";
			}
			
			// The path gets a file URI prefix so that ImageLoader reads the image from disk.
			ImageLoader.getInstance().displayImage("file:///"+thumbPath, bookmarkThumb);
			
		} else {			
			bookmarkThumb.setImageResource(R.drawable.favorites_in_cloud);
			bookmarkThumb.setScaleType(ImageView.ScaleType.FIT_XY);			
		}
		
		final String bookmarkName = c.getString(c.getColumnIndex("bookmark_name"));
		TextView bookmarkInfoText = (TextView) convertView.findViewById(R.id.vertical_name);
		bookmarkInfoText.setText(bookmarkName);
		
		final int verticalNum = c.getInt(c.getColumnIndex("vertical_num"));
		
		ImageView actionButton = (ImageView) convertView.findViewById(R.id.remove_bookmark_button);
		actionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				((DownloadCallback)activity).onDownloadStarted(issueId,verticalId);
				
				// The activity cast just before this fails with ClassCastException on click if the
				// host lacks DownloadCallback. Type 2 here differs from the type 1 that the dialog
				// posts when it adds a bookmark.
				FavoriteEvent event = new FavoriteEvent();
				event.mType = 2;
				event.mIssueID = issueId;
				event.mVerticalID = verticalId;
				event.mVerticalPosition = verticalNum;
				EventBus.getDefault().post(event);				
			}
		});
		
		return convertView;
	}
}
