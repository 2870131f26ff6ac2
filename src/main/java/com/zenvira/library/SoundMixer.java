package com.zenvira.library;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Wraps one MediaPlayer per file name, keyed by the exact string passed in, so "a.mp3" and
 * "sounds/a.mp3" are separate entries.
 */
public class SoundMixer
{
	private static String TAG = "SoundMixer";
	public SoundMixer( Activity context )
	{
		mContext = context;
		// The sound folder is fixed at construction; getSounds builds full paths from it, so
		// changing it later changes those paths.
		soundDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		soundDir += File.separatorChar + "SoundEffects" + File.separatorChar;
	}
	
	///
	/// Returns the status of a sound. Possible statuses are:
	/// 0 - Not playing. 
	/// 1 - Playing
	/// 2 - Paused
	/// 3 - Error
	public synchronized int getSoundStatus( String filename )
	{
		int status = 0;
		SoundPlayer mp = (SoundPlayer)soundPlayers.get( filename );		
		if( mp != null )
		{
			// Completed sounds are only released here and in playSound, so a status query is what
			// turns a finished sound back to 0.
			mp.checkup();
			status = mp.status;
		}
		return status;
	}
	
	///
	/// Returns the duration of a sound. If the sound is not setup or does not exist 0 will be returned.
	/// Otherwise it will return the sounds duration in seconds.
	public synchronized float getSoundDuration( String filename )
	{
		float duration = 0;		
		SoundPlayer mp = (SoundPlayer)soundPlayers.get( filename );
		if( mp != null )
		{
			// Duration is kept in milliseconds; 2500 ms becomes 2.5 seconds.
			duration = mp.duration / 1000.0f;
		}
		return duration;
	}
	
	///
	/// Returns the current position of a sound. If the sound is not setup or does not exist 0 will be returned.
	/// Otherwise it will return the sounds position in seconds.
	public synchronized float getSoundPos( String filename )
	{
		float position = 0;
		SoundPlayer mp = (SoundPlayer)soundPlayers.get( filename );		
		// Position comes from wall-clock timing in SoundPlayer, not from the MediaPlayer, and is
		// clamped to 0..duration before conversion.
		if( mp != null && mp.mp != null )
		{
			position = mp.elapsed();
			if( position < 0 )
				position = 0;
			if( position > mp.duration )
				position = mp.duration;
			position /= 1000.0f;
		}
		return position;
	}

	///
	/// Sets a sounds position.	
	/// 
	public synchronized void setSoundPos( String filename, float time )
	{
		SoundPlayer mp = (SoundPlayer)soundPlayers.get( filename );
		if( mp != null )
		{
			mp.checkup();
			if( mp.mp != null )
			{
				// Clearing the counters before setting totalTime makes the new position the base
				// for elapsed(); a seek to 1.5 s gives totalTime 1500.
				mp.reset(); // reset the replay counters.
				mp.totalTime = (int)(1000.0f * time);
				mp.mp.seekTo((int)mp.totalTime);
				// If paused, startTime stays 0 so elapsed() reports the seek position until
				// playback resumes.
				if( mp.mp.isPlaying() ) mp.start(); // only resume timing if the media is actually playing.
			}
		}
	}
	
	
	///
	/// Stops a sound if it is playing.
	public synchronized void stopSound( String filename )
	{		
		SoundPlayer mp = (SoundPlayer)soundPlayers.get( filename );		
		if( mp != null && mp.mp != null )
		{
			try
			{
				Log.d(TAG, "Java::stopSound " + mp.filename );
				mp.mp.stop();  // stop the sound.
				mp.mp.release(); // free the sound resources.
				mp.mp = null;
			}
			catch( Exception e )
			{
				Log.e( TAG, "SoundMixer::stopSound, failed to stop sound." ); 
				mp.mp.release();
			}
			// The entry is removed even if stop or release threw, so the next setupSound builds a
			// fresh player.
			soundPlayers.remove(filename); // remove the sound from the list of available sounds.
		}
	}
	
	///
	/// Stops all currently playing sounds.
	public synchronized void stopSounds()
	{
		Log.d(TAG, "Java::stopSounds" );
		
		Set<Map.Entry<String, Object>> s = soundPlayers.entrySet();
		Iterator<Map.Entry<String, Object>> it = s.iterator();
		while( it.hasNext() )
		{
			Map.Entry<String, Object> e = it.next();
			String filename = e.getKey();
			SoundPlayer mp = (SoundPlayer)e.getValue();
			// Entries whose player was already released are skipped but still dropped by clear().
			if( mp.mp != null )
			{
				try
				{
					Log.d(TAG, "Java::stopSound " + mp.filename );
					mp.mp.stop(); // stop the sound
					mp.mp.release(); // release the sound resources.
				}
				catch( Exception ex )
				{
					Log.e( TAG, "SoundMixer::stopSounds, failed to stop sound." );
					mp.mp.release();
				}
				mp.mp = null; // dispose.
			}			
		}
		soundPlayers.clear(); // clear the sounds.		
	}
	
	///
	/// Retrieves the list of supported sounds that can be played from the SoundEffects folder on external storage.
	/// MP3, WAV, 3GP, FLAC, OGG, MP4, M4A, AAC files are supported.
	/// The list is returned as a comma delimited list of full paths, each being soundDir followed by the file name.
	public synchronized String getSounds()
	{
		File incomingFile = new File(soundDir);
		// mkdirs may fail on unavailable storage; the isDirectory check below covers that and
		// returns an empty list.
		incomingFile.mkdirs();  // Create the folder if it doesn't exist.
		Log.d(TAG, "Java::getSounds external directory: " + soundDir );
		File directory = new File(soundDir);		
		if( !directory.isDirectory() ) return "";
		String[] files = directory.list(new FilenameFilter() {			
			@Override
			public boolean accept(File dir, String filename) {
				for( int i = 0; i < SUPPORTED_FORMATS.length; i++ )
				{
					// The match is case-sensitive, so "A.MP3" is not listed.
					if( filename.endsWith(SUPPORTED_FORMATS[i]) ) return true;
				}
				return false;
			}
		});
		StringBuilder sb = new StringBuilder();
		if( files != null )
		{
			for( int i = 0; i < files.length; i++ )
			{
				Log.d(TAG, "Java::getSounds found: " +files[i] );
				// Names containing commas would split wrongly in this comma-delimited result.
				if( sb.length() > 0 ) sb.append(",");
				sb.append( soundDir );
				sb.append( files[i] );
			}
		}
		return sb.toString();		
	}
		
	///
	/// Prepares a sound for playback. If the sound fails to load 'status' will return 3.
	/// Use the full name of the sound including the extension when calling setupSound.
	public synchronized void setupSound( String filename )
	{
		Log.d( TAG, "Java::setupSound " + filename );
		
		SoundPlayer mp = (SoundPlayer)soundPlayers.get(filename);
		if( mp == null ) 
		{
			mp = new SoundPlayer();
			mp.filename = filename;
			soundPlayers.put(filename, mp);
		}

		// An existing entry with a live player is left untouched, so repeated setup calls do not
		// restart or reload it.
		if( mp.mp == null )
		{
			try
			{
				mp.mp = new MediaPlayer();
				
				// Names without "/" are read from the app's "sounds/" asset folder; names with "/"
				// and ":" are passed to MediaPlayer as URIs; others are opened as local files.
				if( !filename.contains( "/" ) )
				{
					// if it has no path seperator, then assume it's an asset file.
					AssetFileDescriptor afd = mContext.getAssets().openFd( "sounds/" + filename );
					try {
						mp.mp.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );	
					} finally {
						afd.close();
					}
				}
				else
				{
					if( filename.contains( ":") )
					{
						// If it's a URI, then use setDataSource to stream the file.
						mp.mp.setDataSource( filename );						
					}
					else
					{
						FileInputStream fs = new FileInputStream( filename );
						try {
							mp.mp.setDataSource(fs.getFD());
						} finally {
							fs.close();
						}
					}
				}
				
				mp.mp.setLooping(false);
				mp.mp.prepare();
				mp.duration = mp.mp.getDuration();
				// Timing restarts at zero for each freshly prepared player.
				mp.reset();
			}
			catch( Exception e )
			{
				Log.e( TAG, "Java::Exception during setup of sound " + e.getMessage() );
				// On failure the entry stays in the map with status 3 and no player, so the next
				// playSound retries setup.
				if( mp.mp != null )
				{
					mp.mp.release();
					mp.mp = null;
				}
				mp.status = 3;
			}
		}
	}
	
	///
	/// Toggles sound playback on/off.
	public synchronized void playSound( final String filename )
	{
		Log.d(TAG, "Java::playSound " + filename );
		
		SoundPlayer mp = (SoundPlayer)soundPlayers.get(filename);
		
		// Check if we need to reset the player.
		if( mp != null )
		{
			// quickly check to make sure the player is still valid.
			mp.checkup();
		}
		
		// if no player exists then setup a new one.
		if( mp == null || mp.mp == null )
		{
			setupSound(filename);			
			mp = (SoundPlayer)soundPlayers.get(filename);
		}	
		
		if( mp != null && mp.mp != null )
		{
			// Status is set to playing before the UI-thread toggle runs so an immediate status
			// query does not read 0.
			if( mp.status == 0 ) mp.status = 1;

			// The toggle runs later on the UI thread and takes this lock again, so it re-reads the
			// entry and may see state changed by another call in between.
			mContext.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					synchronized( SoundMixer.this )
					{
					
						SoundPlayer mp = (SoundPlayer)soundPlayers.get(filename);
			
						try
						{
							mp.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {		
								@Override
								public void onCompletion(MediaPlayer mp) {
									Log.d(TAG, "Java::playSound finished: " + filename );
									// Completion only flags the sound; release happens in checkup once
									// elapsed time reaches the duration.
									synchronized( SoundMixer.this )
									{
										SoundPlayer sp = (SoundPlayer)soundPlayers.get(filename);
										if( sp != null ) sp.complete = true;
									}
								}
							});
						
							if( mp.mp.isPlaying() )
							{
								Log.d(TAG, "Java::playSound pause sound: " + filename );
								mp.mp.pause(); // pause the mediaplayer.
								mp.status = 2;
								mp.pause(); // keep track of the paused time.
							}
							else
							{
								// start or resume playback.
								Log.d(TAG, "Java::playSound start sound: " + filename );
								mp.mp.start();
								mp.status = 1; // Status 1 = Playing.
								mp.start(); // record when playback started.
							}
						}
						catch( Exception e )
						{
							Log.e( TAG, "Java::Exception playing sound " + e.getMessage() );
							Toast.makeText(mContext, "Error playing sound", Toast.LENGTH_LONG).show();
							if( mp != null )
							{
								if( mp.mp != null ) mp.mp.release();
								mp.mp = null;
								mp.status = 3; // Status 3 = An error has occurred.
							}
						}
					}
				}
			});				
		}
		else
		{
			Log.e( TAG, "Java::playSound failed to setup sound player" );
		}
	}
	
	private class SoundPlayer
	{
		String filename;
		int status;		
		MediaPlayer mp;
		long duration;
		long startTime;
		long totalTime;
		boolean complete;
		
		SoundPlayer()
		{
			status = 0;
			mp = null;
			duration = 0;
			startTime = 0;
			totalTime = 0;
			complete = false;
		}
		
		synchronized void reset()
		{
			startTime = 0;
			totalTime = 0;
		}
		
		synchronized void start()
		{
			// Repeated starts keep the first start time so running time is not lost.
			if( startTime <= 0 )
			{
				startTime = System.currentTimeMillis();
			}
		}
		
		synchronized long elapsed()
		{
			if( startTime == 0 ) return totalTime;
			return totalTime + (System.currentTimeMillis() - startTime);
		}
		
		synchronized void pause()
		{
			if( startTime != 0 )
			{
				// Folds the running interval into totalTime; 1000 ms banked plus 500 ms running
				// gives 1500 after pause.
				totalTime += (System.currentTimeMillis() - startTime);
				startTime = 0;
			}
		}
		
		synchronized void checkup()
		{
			if( complete && mp != null )
			{
				// check to see if we've played this sound for a long enough duration.
				// after this we need to unload the sound and change the status to 0, to signal to game maker that the sound as finished.
				if( elapsed() >= duration )
				{
					Log.d(TAG,"SoundPlayer::cleanup " + filename );
					mp.release();
					mp = null;
					status = 0;
					reset();
					complete = false;
				}
			}
		}
	}
	
	private Activity mContext;
	private Map<String, Object> soundPlayers = new HashMap<String,Object>();	
	public String soundDir;
	
	private static String SUPPORTED_FORMATS[] = { ".mp3", ".wav", ".3gp", ".flac", ".ogg", ".mp4", ".m4a", ".aac" };
	
}
