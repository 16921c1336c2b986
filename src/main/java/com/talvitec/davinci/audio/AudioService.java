/*
 * Keeps the app's loaded sound samples and the channels now playing them, and hands out integer
 * ids that the per-id methods look up by linear search. Both lists are used as their own locks,
 * and every read or change of them runs inside a synchronized block on that list. Activity pause,
 * resume and window focus changes set one shared system-pause flag, which is then pushed to each
 * channel. Mute and master volume are pushed to each channel the same way. Native audio hooks are
 * initialised in the constructor, before any sample is created.
 */
package com.talvitec.davinci.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AudioService extends ActivityService implements MediaPlayer.OnErrorListener 
{	
	private static final String TAG = "AudioService";
	
	/**
	 * Cap on tracked channels. When 16 are tracked, playSample refuses new ones until stop removes
	 * some, and stop is the only place in this class that removes channels.
	 */
	private final static int SOUND_MAX_CHANNELS	= 16;
	
	/**
	 * Volume, mute and pause state sit in atomic holders, so they can be set and read across
	 * threads without taking either list lock.
	 */
	private AtomicReference<Float> _masterVolume;	
	private AtomicBoolean 	_muted;	
	private AtomicBoolean 	_systemPaused;	
	
	/**
	 * Guarded by synchronizing on the list itself. Samples are added here and never removed in
	 * this class.
	 */
	private List<AudioSample> 	_samples;
	private List<AudioChannel> 	_channels;
	
	private final DaVinci _daVinci;
	
	public AudioService(DaVinci daVinci)
	{
		_masterVolume = new AtomicReference<Float>(1.0F);
		_muted = new AtomicBoolean(false);	
		_systemPaused = new AtomicBoolean(false);	
		
		_samples = new ArrayList<AudioSample>();
		_channels = new ArrayList<AudioChannel>();
		
		_daVinci = daVinci;
		
		// The native side is initialised in the constructor, so it is set up before any sample or
		// channel exists.
		nativeAudioInitRenderer();
		nativeAudioInitSample();
		nativeAudioInitChannel();
		nativeAudioInitVibration();
	}
		
	public void onPause()
	{
		systemPause(true);
	}
	
	public void onResume()
	{
		// Resuming without focus leaves audio paused. A later onWindowFocusChanged(true) then
		// clears the pause, so both resume and focus are needed to unpause.
		if(_daVinci.hasWindowFocus())
		{
			systemPause(false);
		}
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		systemPause(!hasFocus);
	}
	
	public boolean isPaused()
	{	
		return _systemPaused.get();		
	}
	
	public boolean isMuted()
	{	
		return _muted.get();		
	}
	
	public void systemPause(boolean toSet)
	{
		// The flag is stored before UpdatePause walks the channels.
		_systemPaused.set(toSet);
		UpdatePause();
	}
	
	public void playVibration()
	{
		Vibrator v = (Vibrator) _daVinci.getMainActivity().getSystemService(Context.VIBRATOR_SERVICE);
		
		// Vibrates for 400 ms when the system returns a Vibrator.
		if(v != null)
			v.vibrate(400);
	}
	
	public boolean isVibrationSupported()
	{
		Vibrator v = (Vibrator) _daVinci.getMainActivity().getSystemService(Context.VIBRATOR_SERVICE);
		
		return v != null && v.hasVibrator();	
	}
	
	/**
	 * Removes every channel with a matching id through the iterator, which keeps the list valid
	 * while it is being walked. An unknown id does nothing.
	 */
	public void stop(int channelId)
	{	
		synchronized(_channels)
		{
			Iterator<AudioChannel> iter = _channels.listIterator();
	
			while (iter.hasNext()) 
			{	
			    AudioChannel itrChannel = iter.next();		
			    
			    if(itrChannel.getUniqueId() == channelId)
			    {
			    	itrChannel.stop();
			    	iter.remove();
			    }
			}	
		}
	}
	
	public void pause(int channelId, boolean toSet)
	{	
		// Like the other per-id methods, an unknown id is ignored and any exception is logged and
		// swallowed.
		try
		{		
			AudioChannel channel = GetAudioChannel(channelId);
			
			if(channel != null)
				channel.pause(toSet);			
		}
		catch (Exception ex)
		{
			Log.e(TAG, "AudioSample::pause exception", ex);
		}
	}
		
	public boolean isPlaying(int channelId)
	{			
		try
		{
			AudioChannel channel = GetAudioChannel(channelId);
			
			if(channel != null)
				return channel.isPlaying();			
		}
		catch (Exception ex)
		{
			Log.e(TAG, "AudioSample::isPlaying exception", ex);
		}
		
		return false;
	}
	
	public void loop(int channelId, int loopCount, float start)
	{
		try
		{		
			AudioChannel channel = GetAudioChannel(channelId);
			
			if(channel != null)
			{
				// The loop count is set first, then the channel seeks to start, in seconds.
				channel.loop(loopCount);		
				channel.setPosition(start);				
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "AudioSample::loop exception", ex);
		}
	}
	
	public float getPosition(int channelId)
	{		
		try
		{
			AudioChannel channel = GetAudioChannel(channelId);
			
			if(channel != null)
			{
				return channel.getPosition();			
			}			
		}
		catch (Exception ex)
		{
			Log.e(TAG, "AudioSample::getPosition exception", ex);
		}
		
		// Returned both for an unknown channel and after an exception, so the caller cannot tell
		// either apart from a real position of zero.
		return 0.0F;
	}

	public void setPosition(int channelId, float seconds)
	{
		try
		{
			final AudioChannel channel = GetAudioChannel(channelId);
			
			if(channel != null)
			{
				channel.setPosition(seconds);
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "AudioSample::setPosition exception", ex);
		}
	}
	
	public float getVolume(int channelId)
	{		
		try
		{
			final AudioChannel channel = GetAudioChannel(channelId);
			
			if(channel != null)
			{
				return channel.getVolume();
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "AudioSample::getVolume exception", ex);
		}
		
		return 0.0F;
	}
	
	public void setVolume(final int channelId, final float volumeToSet)
	{		
		try
		{
			final AudioChannel channel = GetAudioChannel(channelId);
			
			if(channel != null)
			{
				channel.setVolume(volumeToSet);
			}			
		}
		catch (Exception ex)
		{
			Log.e(TAG, "AudioSample::setVolume exception", ex);
		}
	}

	public void setPan(final int channelId, final float panToSet)
	{	
		try
		{
			final AudioChannel channel = GetAudioChannel(channelId);			
			if(channel != null)
				channel.setPan(panToSet);					
		}
		catch (Exception ex)
		{
			Log.e(TAG, "AudioSample::setPan exception", ex);
		}
	}

	public float getDuration(final int sampleId)
	{
		try
		{
			final AudioSample sample = GetAudioSample(sampleId);
			
			// An unknown sample gives -1, while an exception gives 0.
			return sample == null ? -1.0F : sample.getLength();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "AudioSample::getDuration exception", ex);
		}
		
		return 0.0F;		
	}
	
	public int getBytesTotal(int sampleId)
	{
		try
		{	
			final AudioSample sample = GetAudioSample(sampleId);
			
			if(sample != null)
				return sample.getBytesTotal();		
		}
		catch (Exception ex)
		{
			Log.e(TAG, "AudioSample::getBytesTotal exception", ex);
		}
		
		return 0;
	}
	
	public int getBytesLoaded(int sampleId)
	{
		// a sample is loaded whole before it plays
		return getBytesTotal(sampleId);
	}
	
	public void mute(boolean toSet)
	{	
		_muted.set(toSet);
		UpdateVolume();
	}
	
	public void setMasterVolume(float toSet)
	{	
		// No range check is made, and the value is stored as given before each channel is told to
		// update.
		_masterVolume.set(toSet);
		UpdateVolume();
	}
	
	public float getMasterVolume()
	{	
		return _masterVolume.get();
	}
	
	public int createSampleFromFile(String filename, boolean streaming)
	{			
		// The sample is added to the list only when Init succeeds. On failure the caller gets -1
		// and nothing is kept.
		final AudioSample sample = new AudioSample(_daVinci);
		
		if(sample.Init(filename, streaming, this))
		{			
			Log.i(TAG, "createSampleFromFile(): success");
			
			synchronized(_samples)
			{	
				_samples.add(sample);	
			}			
			
			return sample.getUniqueId();
		}
		
		return -1;
	}
	
	public int playSample(int sampleId, boolean paused)
	{	
		synchronized(_channels)
		{	
			// The capacity check and the later add take the lock separately. A full set of
			// channels returns -1 at once, without looking up the sample.
			if(_channels.size() >= SOUND_MAX_CHANNELS)
			{
				Log.i(TAG, "MAX SOUND CHANNELS REACHED, be sure to call stop on sounds that no longer need to play");
				return -1;
			}
		}
		
		try
		{		
			final AudioSample sample = GetAudioSample(sampleId);
			
			if(sample != null)
			{			
				final AudioChannel channel = sample.play(paused, this);
				
				if(channel != null)
				{
					synchronized(_channels)
					{	
						_channels.add(channel);
					}				
					
					return channel.getUniqueId();
				}		
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "AudioSample::playSample exception", ex);
		}
	
		// Reached whenever no channel was made, whether the sample was missing, play returned null
		// or an exception was thrown.
		Log.i(TAG, "sample not found:" + String.valueOf(sampleId));
		
		return -1;
	}
 
	/**
	 * Returns the first sample whose id matches, or null if none does.
	 */
	private AudioSample GetAudioSample(int sampleId)
	{
		synchronized(_samples)
		{	
			Iterator<AudioSample> iter = _samples.listIterator();
	
			while (iter.hasNext()) 
			{
			    AudioSample sample = iter.next();
			    
			    if(sample.getUniqueId() == sampleId)
			    	return sample;
			}	
		}		

		return null;
	}
	
	private AudioChannel GetAudioChannel(int channelId)
	{
		synchronized(_channels)
		{	
			Iterator<AudioChannel> iter = _channels.listIterator();
	
			while (iter.hasNext()) 
			{
			    AudioChannel channel = iter.next();
			    
			    if(channel.getUniqueId() == channelId)
			    	return channel;
			}
		}	

		return null;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{		
        Log.e(TAG, "onError: what = " + what + ", extra = " + extra);
        
        // True if the method handled the error, false if it didn't. 
        // Returning false, or not having an OnErrorListener at all, 
        // will cause the OnCompletionListener to be called.
        return false;
	}
	
	private void UpdateVolume()
	{		
        // The channel lock is held while each channel updates, so stop and playSample wait until
        // every channel is done.
        synchronized(_channels)
		{	
			Iterator<AudioChannel> iter = _channels.listIterator();
	
			while (iter.hasNext()) 
			{
			    AudioChannel itrChannel = iter.next();
			    
			    itrChannel.updateVolume();
			}	
		}		
	}
	
	private void UpdatePause()
	{		
        synchronized(_channels)
		{	
			Iterator<AudioChannel> iter = _channels.listIterator();
	
			while (iter.hasNext()) 
			{
			    AudioChannel itrChannel = iter.next();
			    
			    itrChannel.updatePause();
			}	
		}		
	}
	
	//JNI	
	private static native void nativeAudioInitRenderer();
	private static native void nativeAudioInitSample();	
	private static native void nativeAudioInitChannel();
	private static native void nativeAudioInitVibration();
}
