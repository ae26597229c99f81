/*
 * Describes an image-sequence block: a list of frame paths plus playback and layout settings, set
 * one by one through setters. createView copies the frames, reverses the copy when asked, and
 * passes it with the settings to an ImageSequenceView. The block is a Parcelable whose write and
 * read methods must keep the same field order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageSequenceBlock extends AbstractBlockItem {
	public static final Parcelable.Creator<ImageSequenceBlock> CREATOR = new Parcelable.Creator<ImageSequenceBlock>() {
		@Override
		public ImageSequenceBlock[] newArray(int size) {
			return new ImageSequenceBlock[size];
		}

		@Override
		public ImageSequenceBlock createFromParcel(Parcel source) {
			return new ImageSequenceBlock(source);
		}
	};

	private int delay;

	private boolean autoPlay;

	private boolean looping;

	private boolean pingPong;

	private boolean shuffle;

	private int startIndex;

	private boolean cropped;

	private int frameWidth;

	private int frameHeight;

	private boolean reversed;

	/**
	 * Frames keep the order addFrame was called in; reversing happens only on the copy made in
	 * createView.
	 */
	private ArrayList<String> frames;

	private boolean animated;

	public ImageSequenceBlock() {
		delay = 0;
		autoPlay = false;
		looping = false;
		pingPong = false;
		shuffle = false;
		startIndex = 0;
		cropped = false;
		frameWidth = 0;
		frameHeight = 0;
		reversed = false;
		frames = new ArrayList<String>();
		// Unlike the other flags, animated starts as true.
		this.animated = true;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean isLooping() {
		return looping;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	public boolean isPingPong() {
		return pingPong;
	}

	public void setPingPong(boolean pingPong) {
		this.pingPong = pingPong;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public boolean isCropped() {
		return cropped;
	}

	public void setCropped(boolean cropped) {
		this.cropped = cropped;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	public void addFrame(String file) {
		this.frames.add(file);
	}

	public boolean isAnimated() {
		return animated;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(uri, flags);
		dest.writeInt(delay);
		// Booleans travel as single bytes, 1 for true and 0 for false, and are read back with
		// readByte() > 0.
		dest.writeByte(autoPlay ? (byte) 1 : (byte) 0);
		dest.writeByte(looping ? (byte) 1 : (byte) 0);
		dest.writeByte(pingPong ? (byte) 1 : (byte) 0);
		dest.writeByte(shuffle ? (byte) 1 : (byte) 0);
		dest.writeInt(startIndex);
		dest.writeByte(cropped ? (byte) 1 : (byte) 0);
		dest.writeInt(frameWidth);
		dest.writeInt(frameHeight);
		dest.writeByte(reversed ? (byte) 1 : (byte) 0);
		// writeList stores the list element by element, and readArrayList rebuilds a new ArrayList
		// from it.
		dest.writeList(frames);
		dest.writeByte(this.animated ? (byte)1 : (byte)0);
	}

	private ImageSequenceBlock(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; moving or adding a field on
	 * one side only would shift every value after it.
	 */
	private void readFromParcel(Parcel in) {
		uri = in.readParcelable(Uri.class.getClassLoader());
		delay = in.readInt();
		autoPlay = in.readByte() > 0;
		looping = in.readByte() > 0;
		pingPong = in.readByte() > 0;
		shuffle = in.readByte() > 0;
		startIndex = in.readInt();
		cropped = in.readByte() > 0;
		frameWidth = in.readInt();
		frameHeight = in.readInt();
		reversed = in.readByte() > 0;
		frames = in.readArrayList(String.class.getClassLoader());
		animated = in.readByte() > 0;

	}

	@Override
	public View createView(Context context) {
		// Copies the frames so reversing does not change the block: with frames [a, b, c] and
		// reversed set, the view gets [c, b, a] and the block still holds [a, b, c].
		List<String> list = new ArrayList<String>(frames);
		if (reversed) {
			Collections.reverse(list);
		}
		// The arguments are positional and of mixed types, so their order must match the
		// ImageSequenceView constructor; the width comes before the context, and the height comes
		// after looping.
		return new ImageSequenceView(list.toArray(new String[list.size()]),
				getFrameWidth(), context, isCropped(), isPingPong(),
				isLooping(), getFrameHeight(), isAutoPlay(), isAnimated());
	}
}
