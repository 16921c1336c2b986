/*
 * Resolves a sound name to a packaged asset or a file, records its size, and measures its duration
 * by loading it once in a separate AudioChannel. Init tries the locations in order and leaves
 * _filename and _useAssetManager as set by the last attempt; play passes them to each new
 * AudioChannel. Each play call returns its own channel, so one sample can back many channels at
 * once.
 */
package com.talvitec.davinci.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.talvitec.davinci.DaVinci;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public class AudioSample implements MediaPlayer.OnPreparedListener {
	private static final String TAG = "AudioSample";
	/**
	 * Name prefixes Init checks, each followed by a slash, to decide where to look first.
	 */
	private static final String kSdcard = "/sdcard";
	private static final String kFirstRun = "first-run";
	private static final String kAssets = "v10_assets";

	private final DaVinci _daVinci;

	// these are the primary variables necessary to play a prepared sound from
	// mediaplayer
	private String _filename;
	private boolean _useAssetManager;
	private static int sNextUniqueId = 0;
	private int _uniqueId = 0;
	private boolean _streaming;

	// informational values: length (from onPrepared) and file size
	private float _length;
	private int _filesize;

	public AudioSample(DaVinci daVinci) {
		_daVinci = daVinci;
		_useAssetManager = false;
		_streaming = false;
		_length = 0;
		_filesize = 0;
		_uniqueId = sNextUniqueId++;
	}

	/**
	 * Returns whether any location held the file; it also returns false when the measuring channel
	 * has no player.
	 */
	public boolean Init(String filename, boolean streamming,
			AudioService service) {

		Log.i(TAG, "AudioSample::Init:" + filename);
		_streaming = streamming;

		boolean success = false;
		// Names under the two asset prefixes are tried as assets first.
		if (filename.indexOf(kAssets + "/") == 0
				|| filename.indexOf(kFirstRun + "/") == 0) {

			success = LoadFromAssetManager(filename);
		}
		if (!success && filename.indexOf(kSdcard + "/") == 0) {
			// Maps the prefix onto external storage, e.g. "/sdcard/a.ogg" becomes the storage root
			// plus "/a.ogg".
			String loadPath = filename.replaceFirst(Pattern.quote(kSdcard), "");
			loadPath = Environment.getExternalStorageDirectory() + loadPath;
			success = LoadFile(loadPath);
		}
		// Then the name as a plain file path, and last as an asset name, so a failed search leaves
		// asset mode set.
		if (!success)
			success = LoadFile(filename);
		if (!success) {
			success = LoadFromAssetManager(filename);
		}
		if (success) {
			AudioChannel channel = new AudioChannel(_daVinci, service);
			channel.play(_filename, _useAssetManager);

			// Since we don't know the length before being loaded
			// Create a mediaPlayer here and grab length at that time
			MediaPlayer mediaPlayer = channel.getMediaPlayer();
			if (mediaPlayer != null) {
				// This replaces the channel's own prepared listener, so the channel never starts
				// this player; onPrepared below only reads its duration.
				mediaPlayer.setOnPreparedListener(this);
				// start paused so no sound is heard while measuring length
				channel.pause(true);
			} else {
				Log.e(TAG, "Unable to get media player on channel!");
				return false;
			}
		}

		// length is usually only known once onPrepared has run
		Log.i(TAG, "AudioSample length" + String.valueOf(_length));
		return success;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Milliseconds to seconds, e.g. 2500 ms gives 2.5.
		_length = mediaPlayer.getDuration() / 1000f;
		Log.i(TAG, "AudioSample length for " + _filename + " is "
				+ String.valueOf(_length));
		mediaPlayer.reset();
		mediaPlayer.release();
	}

	/**
	 * Stays 0 until the measuring player has been prepared.
	 */
	public float getLength() {
		return _length;
	}

	public int getUniqueId() {
		return _uniqueId;
	}

	public int getBytesTotal() {
		return _filesize;
	}

	/**
	 * Each call builds a new channel; with paused set, the pause flag is in place before
	 * preparation ends.
	 */
	public AudioChannel play(boolean paused, AudioService service) {
		AudioChannel channel = new AudioChannel(_daVinci, service);
		channel.play(_filename, _useAssetManager);
		if (paused)
			channel.pause(true);

		return channel;
	}

	/**
	 * Opens the asset only to read its length; try-with-resources closes the descriptor. Mode and
	 * name are set even when opening fails.
	 */
	private boolean LoadFromAssetManager(String filename) {
		_useAssetManager = true;
		_filename = filename;
		try (AssetFileDescriptor afd = _daVinci.getMainActivity()
				.getApplicationContext().getResources().getAssets().openFd(filename)) {
			_filesize = (int) afd.getLength();
		} catch (IOException ex) {
			Log.e(TAG, "assets exception", ex);
			return false;
		}
		return true;
	}

	/**
	 * Success means the path is a regular file; File.length gives 0 for a path that does not
	 * exist.
	 */
	private boolean LoadFile(String filename) {
		_useAssetManager = false;
		_filename = filename;
		_filesize = (int) new File(filename).length();
		return new File(filename).isFile();
	}
}
