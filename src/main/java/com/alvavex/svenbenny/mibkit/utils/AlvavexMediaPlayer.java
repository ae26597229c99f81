/*
 * Wraps one android MediaPlayer and keeps its own flags, so callers can start, pause, seek and
 * query before preparation finishes. open() releases any earlier player, builds a new one whose
 * callbacks forward to listeners set through the setters, and prepares it: asynchronously for http
 * and https URIs, synchronously otherwise. handlePrepared then marks the wrapper prepared, applies
 * a stored start position and surface, and runs a start that was requested while unprepared.
 * Completion, stop and errors that no client listener handles all end in release(), so open() must
 * be called again before anything plays. The URI, play state, looping, restart flag and position
 * can be saved and restored in two Bundle formats.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Surface;

import java.io.IOException;

/**
 * Helper class to simplify playback tasks with {@link MediaPlayer}
 */
public class AlvavexMediaPlayer {

	private static String TAG = AlvavexMediaPlayer.class.getSimpleName();
	/**
	 * Fallback id used by restoreState2 when the saved Bundle has no "id" entry.
	 */
	public static int DEFAULT_ID = -1;

	protected final Context context;
	protected Uri uri;
	private boolean prepared;
	private boolean looping;
	/**
	 * Records a start requested before preparation (or the autoStart argument of open);
	 * handlePrepared consumes it, and pause or stop before preparation clears it.
	 */
	private boolean pendingStart;
	/**
	 * When true, every start on a prepared player first seeks to 0, so playback begins from the
	 * start instead of resuming.
	 */
	private boolean restartOnToggle;
	private int bufferPercent;
	/**
	 * Millisecond position applied by handlePrepared and then reset to 0; 0 means no seek. It
	 * stays stored until the next handlePrepared consumes it.
	 */
	private int startPosition;
	private PlaybackListener playbackListener;
	private int id = DEFAULT_ID;
    /**
     * Taken from the first player created and set on every later one, so all players this wrapper
     * creates share one audio session; release() does not clear it.
     */
    private int audioSessionId;
    private Surface surface;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
    private MediaPlayer.OnPreparedListener preparedListener;
	protected MediaPlayer mediaPlayer;

	/**
	 * Keeps the application context rather than the given one, so the wrapper holds no reference
	 * to a short-lived context such as an Activity.
	 */
	public AlvavexMediaPlayer(Context context, int id) {
		this.id = id;
		this.prepared = false;
		this.uri = null;
		this.looping = false;
		this.pendingStart = false;
		this.startPosition = 0;
		this.context = context.getApplicationContext();
	}

	public boolean isPlaying() {
		// Queries before preparation return defaults (false, 0) instead of touching a player that
		// may be null or not yet ready.
		return prepared ? mediaPlayer.isPlaying() : false;
	}

	public void start() {
		Logger.debug(TAG, "start " + id);
		if (prepared) {
			if (restartOnToggle) {
				mediaPlayer.seekTo(0);
			}
			mediaPlayer.start();
			if (playbackListener != null) {
				playbackListener.onPlay(this);
			}
		} else {
			// No player is ready yet, so the start is deferred; handlePrepared performs it and
			// fires onPlay at that time.
			pendingStart = true;
		}
	}

	public void pause() {
		Logger.debug(TAG, "pause " + id);
		if (prepared) {
			mediaPlayer.pause();
			if (playbackListener != null) {
				playbackListener.onPause(this);
			}
		} else {
			// Before preparation, pause only cancels a deferred start.
			pendingStart = false;
		}
	}

	public void stop() {
		Logger.debug(TAG, "stop " + id);
		if (prepared) {
			mediaPlayer.stop();
			if (playbackListener != null) {
				playbackListener.onStop(this);
			}
			// stop also frees the player, so after it start only sets pendingStart and nothing
			// plays until open is called again.
			release();
		} else {
			pendingStart = false;
		}
	}

	public void seekTo(int msec) {
		// Stored whether or not the player is prepared, so a seek issued while preparing is
		// applied once preparation ends.
		this.startPosition = msec;
		if (prepared) {
			mediaPlayer.seekTo(msec);
		}
	}

	public int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	public boolean isLooping() {
		return prepared ? mediaPlayer.isLooping() : false;
	}

	public void setLooping(boolean looping) {
		// Kept for the next player as well, but open replaces it with its own looping argument;
		// isLooping reads the player, not this field.
		this.looping = looping;
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(this.looping);
		}
	}

	public boolean isRestartOnToggle() {
		return restartOnToggle;
	}

	/**
	 * Both seek directions are allowed whenever the player is prepared, with no check of the media
	 * itself.
	 */
	public boolean canSeekForward() {
		return isPrepared();
	}

	public boolean canSeekBackward() {
		return isPrepared();
	}

	public int getBufferPercent() {
		return bufferPercent;
	}

	public int getAudioSessionId() {
		return audioSessionId;
	}

	/**
	 * isReady, isAvailable and isInitialized all report the same prepared flag as isPrepared.
	 */
	public boolean isReady() {
		return prepared;
	}

	public boolean isAvailable() {
		return prepared;
	}

	public boolean isInitialized() {
		return prepared;
	}

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

	public void setPlaybackListener(PlaybackListener playbackListener) {
		this.playbackListener = playbackListener;
	}

	/**
	 * Can be called repeatedly: with no player it only resets flags. restartOnToggle,
	 * startPosition, audioSessionId, the surface and all listeners survive it.
	 */
	public void release() {
		Logger.debug(TAG, "destroy " + id + " uri: " + uri);
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
		uri = null;
		looping = false;
		pendingStart = false;
		bufferPercent = 0;
	}

	public boolean open(Uri uri) {
		// Defaults: no looping, start as soon as prepared, no restart on toggle, no start
		// position.
		return open(uri, false, true, false, 0);
	}

	public boolean open(Uri uri, boolean looping, boolean autoStart) {
		return open(uri, looping, autoStart, false);
	}

	public boolean open(Uri uri, boolean looping, boolean autoStart,
			boolean restartOnToggle) {
		return open(uri, looping, autoStart, restartOnToggle, 0);
	}

	public boolean open(Uri uri, boolean looping, boolean autoStart,
			boolean restartOnToggle, int startPosition) {
		Logger.debug(TAG, "initialize " + id + " uri: " + uri.toString()
				+ " looping?" + looping + " autoStart?" + autoStart);
		// Frees any earlier player before the field is replaced, so a second open does not leave
		// the old player holding its resources.
		release();
		this.uri = uri;
		this.looping = looping;
		this.restartOnToggle = restartOnToggle;
		this.pendingStart = autoStart;
		this.mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer
				.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						// Kept for getBufferPercent and reset to 0 by release().
						bufferPercent = percent;
						if (bufferingUpdateListener != null) {
							bufferingUpdateListener.onBufferingUpdate(mp,
									percent);
						}
					}
				});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger.error(TAG, "AlvavexMediaPlayer onError what: " + what + " extra: " + extra + " uri: " + AlvavexMediaPlayer.this.uri);
                // A client error listener takes full charge: its return value goes back to
                // MediaPlayer and the wrapper does not release. Without one, the wrapper releases
                // and returns true to mark the error handled.
                if ( errorListener != null ) {
                    return errorListener.onError(mp, what, extra);
                }
				release();
                return true;
			}
		});
		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (infoListener != null) {
					infoListener.onInfo(mediaPlayer, what, extra);
				}
				// Always reports the info event as handled, whether or not a listener exists.
				return true;
			}
		});
		mediaPlayer.setLooping(looping);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if ( completionListener != null ) {
                    completionListener.onCompletion(mp);
                }
				// Runs after the client listener, so that listener still sees a live player; the
				// default handleCompletion then releases it.
				handleCompletion();
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if ( videoSizeChangedListener != null ) {
                    videoSizeChangedListener.onVideoSizeChanged(mp, width, height);
                }
            }
        });
        // 0 means no session has been captured yet.
        if ( audioSessionId != 0 ) {
            mediaPlayer.setAudioSessionId(audioSessionId);
        } else {
            audioSessionId = mediaPlayer.getAudioSessionId();
        }
		try {
			mediaPlayer.setDataSource(this.context, this.uri);
		} catch (IOException e) {
			e.printStackTrace();
			// The listener gets fixed codes 1, 1. Returning false tells the caller that no player
			// exists after the release.
			if ( errorListener != null ) {
				errorListener.onError(mediaPlayer, 1, 1);
			}
			release();
			return false;
		}
		// Only a positive value replaces the stored position, so a 0 argument keeps a position
		// stored earlier through seekTo or restoreState2.
		if ( startPosition > 0 ) {
			this.startPosition = startPosition;
		}
		// Network streams are prepared asynchronously
		String scheme = this.uri.getScheme();
		// The scheme check ignores case; a URI with no scheme takes the synchronous path.
		if ( scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) ) {
			mediaPlayer.prepareAsync();
			mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							handlePrepared(mp);
						}
					});
		} else {
			try {
				// Blocks the calling thread until the media is ready, then handlePrepared runs on
				// that same thread before open returns.
				mediaPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				if ( errorListener != null ) {
					errorListener.onError(mediaPlayer, 1, 1);
				}
				release();
				return false;
			}
			handlePrepared(mediaPlayer);
		}
		// true means preparation succeeded or was started, not that playback began.
		return true;
	}

	protected void handleCompletion() {
		Logger.debug(TAG, "onCompletion " + uri);
		// Releasing on completion makes isPrepared false after the media ends; subclasses may
		// override this to keep the player.
		release();
	}

	/**
	 * Sets prepared first, so the listeners called below see a ready wrapper, then seeks, attaches
	 * the surface, performs a deferred start and finally notifies the prepared listener.
	 */
	protected void handlePrepared(MediaPlayer mp) {
		Logger.debug(TAG, "onPrepared " + uri);
		prepared = true;
		if ( startPosition > 0 ) {
			mp.seekTo(startPosition);
			// Resetting the position keeps it from being applied again to a later player.
			startPosition = 0;
		}
        if ( surface != null ) {
            mediaPlayer.setSurface(surface);
        }
		if (pendingStart) {
			mp.start();
			if (playbackListener != null) {
				playbackListener.onPlay(this);
			}
			pendingStart = false;
		}
		if (preparedListener != null) {
			preparedListener.onPrepared(mp);
		}
	}

	public boolean isPrepared() {
		return prepared;
	}

	public Uri getUri() {
		return uri;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

	/**
	 * Keys are prefixed with "AlvavexMediaPlayer" plus the id, for example
	 * "AlvavexMediaPlayer3_uri" for id 3, so players with distinct ids can share one Bundle.
	 * Nothing is written unless prepared.
	 */
	public void saveInstanceState(Bundle outState) {
		if (prepared) {
			Logger.debug(TAG, "saveInstanceState " + id);
			outState.putString("AlvavexMediaPlayer" + id + "_uri",
					uri.toString());
			outState.putBoolean("AlvavexMediaPlayer" + id + "_isPlaying",
					isPlaying());
			outState.putBoolean("AlvavexMediaPlayer" + id + "_isLooping",
					isLooping());
			outState.putBoolean("AlvavexMediaPlayer" + id
					+ "_isRestartOnToggle", restartOnToggle);
			outState.putInt("AlvavexMediaPlayer" + id + "_currentPosition",
					getCurrentPosition());
		}
	}

	/**
	 * Uses plain keys and also stores the id. It works when unprepared: the uri may be null, play
	 * and looping read false and the position reads 0.
	 */
	public Parcelable saveState() {
		Bundle bundle = new Bundle();
		bundle.putString("uri", (uri != null ? uri.toString() : null));
		bundle.putBoolean("playing", isPlaying());
		bundle.putBoolean("looping", isLooping());
		bundle.putInt("position", getCurrentPosition());
		bundle.putInt("id", id);
		bundle.putBoolean("restartOnToggle", isRestartOnToggle());
		return bundle;
	}

	/**
	 * The saved play flag becomes open's autoStart and the saved position becomes its start
	 * position, so playback resumes where it was saved; with no saved uri nothing is opened.
	 */
	public void restoreState2(Parcelable resState) {
		final Bundle state = (Bundle) resState;
		final String uri = state.getString("uri");
		final boolean isPlaying = state.getBoolean("playing", false);
		final boolean isLooping = state.getBoolean("looping", false);
		final int currentPosition = state.getInt("position", 0);
		final boolean restartOnToggle = state.getBoolean("restartOnToggle",
				false);
		Logger.debug(TAG, "restoreState() " + state.toString());
		this.id = state.getInt("id", DEFAULT_ID);
		this.looping = isLooping;
		this.startPosition = currentPosition;
		if (uri != null) {
			this.uri = Uri.parse(uri);
			open(Uri.parse(uri), isLooping, isPlaying, restartOnToggle,
					currentPosition);
		} else {
			this.uri = null;
		}
	}

	/**
	 * Builds keys from the current id, so the id must equal the one used when saving; a missing
	 * uri entry leaves the player untouched.
	 */
	public void restoreInstanceState(Bundle savedInstanceState) {
		final String uri = savedInstanceState.getString("AlvavexMediaPlayer"
				+ id + "_uri", null);
		if (uri != null) {
			Logger.debug(TAG, "restoreInstanceState " + id);
			final boolean isPlaying = savedInstanceState.getBoolean(
					"AlvavexMediaPlayer" + id + "_isPlaying", false);
			final boolean isLooping = savedInstanceState.getBoolean(
					"AlvavexMediaPlayer" + id + "_isLooping", false);
			final boolean isRestartOnToggle = savedInstanceState.getBoolean(
					"AlvavexMediaPlayer" + id + "_isRestartOnToggle", false);
			final int currentPosition = savedInstanceState.getInt(
					"AlvavexMediaPlayer" + id + "_currentPosition", 0);
			open(Uri.parse(uri), isLooping, isPlaying, isRestartOnToggle,
					currentPosition);
		}
	}

	/**
	 * Copies the five per-id entries written by saveInstanceState from one Bundle to another, only
	 * when a uri entry exists for that id.
	 */
	public static void copyInstanceState(Bundle fromState, Bundle toState,
                                         int id) {
		final String uri = fromState.getString("AlvavexMediaPlayer" + id
				+ "_uri", null);
		if (uri != null) {
			toState.putString("AlvavexMediaPlayer" + id + "_uri", uri);
			toState.putBoolean("AlvavexMediaPlayer" + id + "_isPlaying",
					fromState.getBoolean("AlvavexMediaPlayer" + id
							+ "_isPlaying"));
			toState.putBoolean("AlvavexMediaPlayer" + id + "_isLooping",
					fromState.getBoolean("AlvavexMediaPlayer" + id
							+ "_isLooping"));
			toState.putBoolean("AlvavexMediaPlayer" + id
					+ "_isRestartOnToggle", fromState.getBoolean("AlvavexMediaPlayer"
					+ id + "_isRestartOnToggle"));
			toState.putInt("AlvavexMediaPlayer" + id + "_currentPosition",
					fromState.getInt("AlvavexMediaPlayer" + id
							+ "_currentPosition"));
		}
	}

	/**
	 * Callbacks fire only on a prepared player: onPlay from start and from a deferred start in
	 * handlePrepared, onPause from pause, onStop from stop.
	 */
	public interface PlaybackListener {

		public void onPlay(AlvavexMediaPlayer mediaPlayer);

		public void onPause(AlvavexMediaPlayer mediaPlayer);

		public void onStop(AlvavexMediaPlayer mediaPlayer);

	}

	private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		bufferingUpdateListener = listener;
	}

	private MediaPlayer.OnErrorListener errorListener; 

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		errorListener = listener;
	}

	private MediaPlayer.OnInfoListener infoListener; 

	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		infoListener = listener;
	}
    /**
     * Applied at once if a player exists, and handlePrepared sets it again on every newly opened
     * player.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        if ( mediaPlayer != null ) {
            this.mediaPlayer.setSurface(this.surface);
        }
    }

}
