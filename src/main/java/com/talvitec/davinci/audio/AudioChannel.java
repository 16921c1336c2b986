/*
 * Plays one audio file through MediaPlayer, from app assets or a file path, with per-channel
 * volume, pan, pause, seek and loop count. play builds a current player that starts once its
 * asynchronous preparation ends; for loops, a spare player is prepared and chained with
 * setNextMediaPlayer, and onCompletion promotes the spare and builds a new one. Output volume
 * combines the channel volume, the AudioService master volume and its mute flag. Play or pause
 * depends on both the channel's pause flag and the service's paused flag. Every player reports
 * errors to the service, and stop releases both players.
 */
package com.talvitec.davinci.audio;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.talvitec.davinci.DaVinci;

import java.io.File;
import java.io.FileInputStream;

public class AudioChannel implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {
	private static final String TAG = "AudioChannel";
	/**
	 * Class-wide counter; each new channel takes its current value as its id, so ids run 0, 1, 2
	 * in creation order.
	 */
	private static int sNextUniqueId = 0;
	private String _fileName;
	private final DaVinci _daVinci;
	private MediaPlayer _mediaPlayerCurrent = null;
	/**
	 * Spare player that is prepared but not started, used only for looping.
	 */
	private MediaPlayer _mediaPlayerNext = null;
	private int _uniqueId = 0;
	private boolean _paused = false;
	private boolean _prepared = false;
	private float _channelVolume = 1.0f;
	private float _channelPan = 0;
	/**
	 * Seek requested before preparation; onPrepared applies it when it is positive.
	 */
	private float _seekPosition = 0;
	private boolean _useAssetManager = false;
	private boolean _stopped = false;
	/**
	 * Counts total passes: 0 and 1 both play once, 2 plays twice, and a negative value never
	 * reaches zero in onCompletion, so it loops until stop.
	 */
	private int _loopCount = 0;
	private AudioService _service;

	public AudioChannel(DaVinci daVinci, AudioService service) {
		_daVinci = daVinci;
		_service = service;
		_uniqueId = sNextUniqueId++;
	}

	/**
	 * Returns true when the current player was built; playback itself begins later in onPrepared.
	 */
	public boolean play(String filename, boolean useAssetManager) {
		_fileName = filename;
		Log.i(TAG, "play file:" + _fileName + " id:" + _uniqueId + " loops:"
				+ _loopCount);
		_useAssetManager = useAssetManager;

		_mediaPlayerCurrent = makeNewPlayer(true);
		// A spare is built only when a loop count was set before play; loop can add one later.
		if (_loopCount != 0)
			_mediaPlayerNext = makeNewPlayer(false);
		updateVolume();
		return _mediaPlayerCurrent != null;
	}

	/**
	 * Every player gets this channel's prepared and completion listeners and the service as error
	 * listener, so onPrepared must tell the current player from the spare; autoStart only decides
	 * whether seek completions come back here. On any failure the player is released and null is
	 * returned.
	 */
	private MediaPlayer makeNewPlayer(boolean autoStart) {
		MediaPlayer mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		Log.i(TAG, "make new Player for id:" + _uniqueId + ". autoStart:"
				+ autoStart);
		if (autoStart) {
			mp.setOnSeekCompleteListener(this);
		}
		mp.setOnPreparedListener(this);
		mp.setOnErrorListener(_service);
		mp.setOnCompletionListener(this);

		// Asset mode plays a byte range of the packaged asset, given by the descriptor's offset
		// and length; file mode opens the path directly.
		if (_useAssetManager) {
			AssetFileDescriptor afd = null;
			AssetManager assets = _daVinci.getMainActivity()
					.getApplicationContext().getResources().getAssets();
			try {
				afd = assets.openFd(_fileName);
			} catch (Exception ex) {
				Log.e(TAG, "assets exception", ex);
				mp.release();
				return null;
			}
			if (null == afd) {
				return mp;
			}
			try {
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
						afd.getLength());
				// Closing right after setDataSource is allowed because the player no longer needs
				// the caller's descriptor.
				afd.close();
				// Returns at once; onPrepared later starts the player or chains it as the spare.
				mp.prepareAsync();
			} catch (Exception ex) {
				Log.e(TAG, "MediaPlayer exception", ex);
				mp.release();
				return null;
			}
		} else {
			FileInputStream fis = null;

			try {
				File file = new File(_fileName);
				fis = new FileInputStream(file);
			} catch (Exception ex) {
				Log.e(TAG, "file exception", ex);
				mp.release();
				return null;
			}

			if (fis != null) {
				try {
					mp.setDataSource(fis.getFD());
					fis.close();
					mp.prepareAsync();
				} catch (Exception ex) {
					Log.e(TAG, "MediaPlayer exception", ex);
					mp.release();
					return null;
				}
			} else {
				Log.e(TAG, "Unable to open audio stream from:" + _fileName);
			}
		}
		return mp;
	}

	/**
	 * Null before play and after stop; AudioSample uses it to swap in its own prepared listener.
	 */
	public MediaPlayer getMediaPlayer() {
		return _mediaPlayerCurrent;
	}

	/**
	 * Setting _stopped first makes updatePause do nothing from now on.
	 */
	public void stop() {
		Log.d(TAG, "stop() " + _fileName + " " + _uniqueId);
		_stopped = true;
		if (_mediaPlayerCurrent != null) {
			try {
				_mediaPlayerCurrent.release();
			} catch (Exception ex) {
				Log.e(TAG, "failed to release current player", ex);
			}
			_mediaPlayerCurrent = null;
		}
		if (_mediaPlayerNext != null) {
			try {
				_mediaPlayerNext.release();
			} catch (Exception ex) {
				Log.e(TAG, "failed to release next player", ex);
			}
			_mediaPlayerNext = null;
		}
	}

	public void pause(boolean pause) {
		_paused = pause;
		updatePause();
	}

	/**
	 * True from construction until stop, even while paused or still preparing; after stop the
	 * current player is null, so the second test is false too.
	 */
	public boolean isPlaying() {
		return (!_stopped)
				|| (_mediaPlayerCurrent != null && _mediaPlayerCurrent
						.isPlaying());
	}

	public void loop(int loopCount) {
		Log.d(TAG, "loop count updated to:" + loopCount + " for channel "
				+ _uniqueId);
		_loopCount = loopCount;
		// A spare is needed only when more than one pass remains or looping is endless;
		// updateVolume then gives it the current levels.
		if ((_loopCount < 0 || _loopCount > 1) && _mediaPlayerNext == null) {
			_mediaPlayerNext = makeNewPlayer(false);
			updateVolume();
		}
	}

	/**
	 * Reads the current player directly, so it works only between play and stop.
	 */
	public float getPosition() {
		return _mediaPlayerCurrent.getCurrentPosition();
	}

	/**
	 * Before preparation the value is stored; after it, the seek is clamped to the duration, e.g.
	 * 7000 ms on a 5000 ms file seeks to 5000 and logs a warning.
	 */
	public void setPosition(float milliseconds) {
		if (!_prepared) // can only be used on prepared media
		{ // store value for later
			_seekPosition = milliseconds;
		} else {
			try {
				int dur = _mediaPlayerCurrent.getDuration();
				if (_mediaPlayerCurrent != null) {
					if (milliseconds <= dur)
						_mediaPlayerCurrent.seekTo((int) (milliseconds));
					else {
						Log.e(TAG,
								"MediaPlayer::setPosition ** WARNING: position ["
										+ milliseconds
										+ "] exceeds duration [" + dur + "] **");
						_mediaPlayerCurrent.seekTo(dur);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "MediaPlayer::setPosition exception", ex);
			}
		}
	}

	public float getVolume() {
		return _channelVolume;
	}

	public void updateVolume() {
		if (_mediaPlayerCurrent == null) {
			Log.e(TAG, "MediaPlayer::updateVolume MediaPlayer not intialized");
		} else if (_service == null) {
			Log.e(TAG, "MediaPlayer::updateVolume Service not intialized");
		} else if (_service.isMuted()) {
			Log.i(TAG, "AudioChannel::updateVolume mute mediaPlayers volume");
			_mediaPlayerCurrent.setVolume(0, 0);
			if (_mediaPlayerNext != null) {
				_mediaPlayerNext.setVolume(0, 0);
			}
		} else {
			// unmute
			Log.i(TAG,
					"AudioChannel::updateVolume unmute mediaPlayers volume");
			// Positive pan lowers only the left side and negative pan only the right; e.g. channel
			// 0.8, master 1.0, pan 0.25 gives left 0.8 * 0.75 = 0.6 and right 0.8.
			float leftvolume = _channelVolume
					* _service.getMasterVolume()
					* ((_channelPan > 0) ? 1.0f - _channelPan : 1.0f);
			float rightvolume = _channelVolume
					* _service.getMasterVolume()
					* ((_channelPan < 0) ? 1.0f + _channelPan : 1.0f);
			try {
				_mediaPlayerCurrent.setVolume(leftvolume, rightvolume);
				if (_mediaPlayerNext != null) {
					_mediaPlayerNext.setVolume(leftvolume, rightvolume);
				}
			} catch (Exception ex) {
				Log.e(TAG, "AudioChannel::updateVolume exception", ex);
			}
		}
	}

	/**
	 * Runs after pause, after a seek completes and after onPrepared; it does nothing until the
	 * player is prepared or once stopped, and pauses when either the service or the channel is
	 * paused.
	 */
	public void updatePause() {
		if (!_prepared || _stopped) {
			return;
		}
		if (_service == null) {
			Log.e(TAG, "MediaPlayer::updatePause Service not intialized");
		} else if (_mediaPlayerCurrent == null) {
			Log.e(TAG, "MediaPlayer::updatePause MediaPlayer not intialized");
		} else {
			// called from onSeekComplete - but check if we still need to pause
			// cause play could have been called for us
			try {
				if (_service.isPaused() || _paused) {
					_mediaPlayerCurrent.pause();
				} else {
					_mediaPlayerCurrent.start();
				}
			} catch (Exception ex) {
				Log.e(TAG, "AudioChannel::updatePause exception", ex);
			}
		}
	}

	public void setVolume(float channelVolume) {
		Log.d(TAG, "setchannelVolume " + _channelVolume);
		_channelVolume = channelVolume;
		updateVolume();
	}

	public void setPan(float channelPan) {
		// Values outside -1 to 1 are ignored and the previous pan stays.
		if (channelPan >= -1.0f && channelPan <= 1.0f) {
			_channelPan = channelPan;
			updateVolume();
		}
	}

	public int getUniqueId() {
		return _uniqueId;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		try {
			updatePause();
		} catch (Exception ex) {
			Log.e(TAG, "MediaPlayer::onSeekComplete exception", ex);
		}
	}

	/**
	 * Trace for loop count 2: the first completion drops it to 1 and promotes the spare; the
	 * second drops it to 0 and stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (_loopCount > 0)
			_loopCount--;
		if (_loopCount != 0) { // predecrement
			Log.i(TAG, "sound " + _uniqueId + " completed, remaining loops:"
					+ _loopCount);
			// The finished player is released, and the spare becomes current; if it was chained,
			// it is already playing.
			mp.release();
			_mediaPlayerCurrent = _mediaPlayerNext;
			_mediaPlayerNext = makeNewPlayer(false);
			updateVolume();
		} else {
			Log.i(TAG, "non-looping sound " + _uniqueId + " complete");
			stop();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			Log.d(TAG,
					"onPrepared called for channel " + _fileName + " "
							+ _uniqueId);
			if (_mediaPlayerCurrent == null) {
				Log.e(TAG,
						"MediaPlayer::onPrepared MediaPlayer not intialized");
				return;
			}
			// A spare is only chained, never started here; once one pass remains (count 1) it is
			// left unchained, so playback ends after the current pass.
			if (mp == _mediaPlayerNext) {
				Log.d(TAG, "mediaplayerNext is prepared for channel "
						+ _uniqueId + ", loops remaining:" + _loopCount);
				if (_loopCount > 1 || _loopCount < 0) {
					Log.d(TAG, "Looping, setNextMediaPlayer on channel "
							+ _uniqueId);
					if (_mediaPlayerCurrent == null) {
						Log.d(TAG, "Cannot loop, current player is null");
					} else {
						_mediaPlayerCurrent.setNextMediaPlayer(_mediaPlayerNext);
					}
				}
				return;
			}

			// Only the current player reaches here; this lets setPosition seek directly and lets
			// updatePause act.
			_prepared = true;
			// With a pending seek, the pause state is applied by onSeekComplete after the seek
			// ends.
			if (_seekPosition > 0) {
				Log.d(TAG, "seek to postion, then start:" + _seekPosition);
				_mediaPlayerCurrent.start();
				setPosition(_seekPosition);
			} else {
				Log.d(TAG, "start current player immediately for channel "
						+ _uniqueId
						+ " duration:"
						+ String.valueOf(_mediaPlayerCurrent.getDuration()
								/ 1000f));
				// Starts first, then updatePause applies the pause state, so a channel paused
				// before preparation starts and is paused again at once.
				_mediaPlayerCurrent.start();
				updatePause();
			}
		} catch (Exception ex) {
			Log.e(TAG, "MediaPlayer::start exception", ex);
		}
	}
}
