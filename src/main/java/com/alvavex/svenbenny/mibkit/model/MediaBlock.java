package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

/**
 * Class which represents a media block and its actions.
 */
public class MediaBlock extends AbstractBlockItem {

    private String mediaName = null;

    private int displayMode;

    private int playMode = 0;

    private boolean hideOnComplete = false;

    private boolean looping = false;

    private boolean startPaused = false;

    private boolean autoPlay;

    private int offsetX;

    private int offsetY;

    private int frameWidth;

    private int frameHeight;

    private AlvaVexVideoView videoView = null;

    /**
     * Parses a display mode.
     *
     * @param displayMode the display mode to parse
     * @return the int value or -1 if unknown display mode
     * 0 = Inline, 1 = Popup, 2 = Fullscreen, 3 = Audio, 4 = Soundeffect
     */
    public static int parseDisplayMode(final String displayMode) {
        // Matching ignores case and accepts either the name or its digit, so "Popup" and "1" both
        // give 1. Null or any other text gives -1.
        if (displayMode != null) {
            if (displayMode.equalsIgnoreCase("inline")) {
                return 0;
            } else if (displayMode.equalsIgnoreCase("popup")) {
                return 1;
            } else if (displayMode.equalsIgnoreCase("fullscreen")) {
                return 2;
            } else if (displayMode.equalsIgnoreCase("audio")) {
                return 3;
            } else if (displayMode.equalsIgnoreCase("soundeffect")) {
                return 4;
            } else if (displayMode.equalsIgnoreCase("0")) {
                return 0;
            } else if (displayMode.equalsIgnoreCase("1")) {
                return 1;
            } else if (displayMode.equalsIgnoreCase("2")) {
                return 2;
            } else if (displayMode.equalsIgnoreCase("3")) {
                return 3;
            } else if (displayMode.equalsIgnoreCase("4")) {
                return 4;
            }
        }

        return -1;
    }

    /**
     * Gets the name of the media.
     *
     * @return the name of the media
     */
    public String getMediaName() {
        return mediaName;
    }

    /**
     * Sets the name of the media.
     *
     * @param mediaName the name to set
     */
    public void setMediaName(final String mediaName) {
        this.mediaName = mediaName;
    }

    /**
     * Gets the media's display mode.
     *
     * @return the media's display mode
     */
    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * Sets the media's display mode.
     *
     * @param displayMode the display mode to set
     */
    public void setDisplayMode(final int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Gets the playmode.
     *
     * @return an int denoting the playmode
     */
    public int getPlayMode() {
        return playMode;
    }

    /**
     * Sets the playmode.
     * <p/>
     * A playmode of 2 is stored as 1.
     */
    public void setPlayMode(final int playMode) {
        this.playMode = playMode;

        // Play mode 2 folds into 1, so getPlayMode never returns 2 after this setter. Other values
        // are kept as given, even outside the known range.
        if (this.playMode == 2) {
            this.playMode = 1;
        }
    }

    /**
     * Gets a value indicating whether the media should hide on complete.
     *
     * @return boolean indicating whether the media should hide on complete.
     */
    public boolean isHideOnComplete() {
        return hideOnComplete;
    }

    /**
     * Sets a value indicating whether the media should hide on complete.
     *
     * @param hideOnComplete value indicating whether the media should hide on complete.
     */
    public void setHideOnComplete(final boolean hideOnComplete) {
        this.hideOnComplete = hideOnComplete;
    }

    /**
     * Gets a value indicating whether this video should loop.
     *
     * @return the looping value.
     */
    public boolean isLooping() {
        return looping;
    }

    /**
     * Sets a value indicating whether this video should loop.
     *
     * @param looping the looping value to set.
     */
    public void setLooping(final boolean looping) {
        this.looping = looping;
    }

    /**
     * Gets a value indicating whether this video should start paused.
     *
     * @return a boolean denoting whether this video should start paused.
     */
    public boolean isStartPaused() {
        return startPaused;
    }

    /**
     * Sets a value indicating whether this video should start paused.
     *
     * @param startPaused a boolean denoting whether this video should start paused.
     */
    public void setStartPaused(final boolean startPaused) {
        this.startPaused = startPaused;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Gets the X frame offset.
     *
     * @return the frameX
     */
    public int getOffsetX() {
        return offsetX;
    }

    /**
     * Sets the X frame offset.
     *
     * @param offsetX the frameX to set
     */
    public void setOffsetX(final int offsetX) {
        this.offsetX = offsetX;
    }

    /**
     * Gets the Y frame offset.
     *
     * @return the frameY
     */
    public int getOffsetY() {
        return offsetY;
    }

    /**
     * Sets the Y frame offset.
     *
     * @param offsetY the frameY to set
     */
    public void setOffsetY(final int offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * Gets the width of the frame.
     *
     * @return the frameWidth
     */
    public int getFrameWidth() {
        return frameWidth;
    }

    /**
     * Sets the width of the frame.
     *
     * @param frameWidth the frameWidth to set
     */
    public void setFrameWidth(final int frameWidth) {
        this.frameWidth = frameWidth;
    }

    /**
     * Gets the height of the frame.
     *
     * @return the frameHeight
     */
    public int getFrameHeight() {
        return frameHeight;
    }

    /**
     * Sets the height of the frame.
     *
     * @param frameHeight the frameHeight to set
     */
    public void setFrameHeight(final int frameHeight) {
        this.frameHeight = frameHeight;
    }

    /**
     * Gets the unique id code for this media block.
     *
     * @return the unique id code.
     */
    public int getMediaCode() {
        // Derived from the media name alone, so two blocks naming the same media share a code.
        // createView uses it as the view id.
        return RenderUtils.stringHash(this.mediaName);
    }

    @Override
    public View createView(final Context context) {
        View v = null;

        // Only the inline mode yields a view. Every other display mode, including -1 from
        // parseDisplayMode, returns null.
        if (displayMode == 0 /* inline */) {
            // The video view is built once and kept. Later calls reuse it, so a source or looping
            // value changed after the first call does not reach it.
            if (this.videoView == null) {
                // init
                videoView = new AlvaVexVideoView(context);
                videoView.setSource(this.uri);
                videoView.setLooping(this.looping);

                // listener that hides the view again on completion if requested
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // hideOnComplete is read when playback ends, not when the listener is
                        // made, so a later setter call still takes effect.
                        if (MediaBlock.this.hideOnComplete) {
                            MediaBlock.this.videoView.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // Set on every call, not only on first creation, so each call replaces the previous
            // listener on the shared view.
            this.videoView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true for every event while the view is visible, including
                    // ACTION_DOWN, keeps the gesture with this view so that the ACTION_UP which
                    // toggles playback is delivered. A hidden or different view gets false and the
                    // event passes on.
                    boolean handled = false;

                    if (MediaBlock.this.videoView == v
                            && MediaBlock.this.videoView.getVisibility() == View.VISIBLE) {
                        handled = true;

                        int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_UP:
                                final AlvaVexVideoView videoView = (AlvaVexVideoView) v;

                                if (videoView.isPlaying()) {
                                    videoView.pause();
                                } else {
                                    videoView.start();
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    return handled;
                }
            });

            this.videoView.setEnabled(true);
            // Not clickable: taps are handled only by the touch listener above.
            this.videoView.setClickable(false);

            v = this.videoView;
        }

        // An id set elsewhere is kept. Blocks with the same media name get the same id.
        if (v != null && v.getId() == View.NO_ID) {
            v.setId(this.getMediaCode());
        }

        return v;
    }

    public MediaBlock() {
    }

    /**
     * The raw Creator type needs the unchecked suppression. Android looks up this field by name to
     * rebuild a MediaBlock from a Parcel.
     */
    @SuppressWarnings("unchecked")
    public static final Creator<MediaBlock> CREATOR = new Creator() {

        @Override
        public MediaBlock createFromParcel(Parcel source) {
            return new MediaBlock(source);
        }

        @Override
        public MediaBlock[] newArray(int size) {
            return new MediaBlock[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Booleans go out as single bytes, 1 or 0, and the reader treats any positive byte as true.
     * Keep this sequence in step with readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.uri, flags);
        dest.writeString(this.mediaName);
        dest.writeInt(this.displayMode);
        dest.writeInt(this.playMode);
        dest.writeByte((byte) (this.hideOnComplete ? 1 : 0));
        dest.writeByte((byte) (this.looping ? 1 : 0));
        dest.writeByte((byte) (this.startPaused ? 1 : 0));
        dest.writeByte((byte) (this.autoPlay ? 1 : 0));
        dest.writeInt(this.offsetX);
        dest.writeInt(this.offsetY);
        dest.writeInt(this.frameWidth);
        dest.writeInt(this.frameHeight);
    }

    private MediaBlock(final Parcel parcel) {
        this.readFromParcel(parcel);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so adding, removing or reordering a field on one side only shifts every later value.
     * Values are stored as read, so a playMode of 2 or a displayMode outside 0..4 is not
     * normalised here.
     */
    private void readFromParcel(Parcel parcel) {
        this.uri = parcel.readParcelable(Uri.class.getClassLoader());
        this.mediaName = parcel.readString();
        this.displayMode = parcel.readInt();
        this.playMode = parcel.readInt();
        this.hideOnComplete = parcel.readByte() > 0;
        this.looping = parcel.readByte() > 0;
        this.startPaused = parcel.readByte() > 0;
        this.autoPlay = parcel.readByte() > 0;
        this.offsetX = parcel.readInt();
        this.offsetY = parcel.readInt();
        this.frameWidth = parcel.readInt();
        this.frameHeight = parcel.readInt();
    }
}
