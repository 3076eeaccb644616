/*
 * Plays up to MAX_TRACKS music files from the device's external media store in shuffled order,
 * using one MediaPlayer at a time. The constructor queries the store once and shuffles the Track
 * list. play builds a fresh player for the track at currentIndex, and its error and completion
 * listeners advance the index with wraparound and call play again. getInstance builds one shared
 * instance from the application context the first time it is called.
 */
package com.draletix.audio;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.draletix.android.Application;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays music tracks from the device's media store.
 */
public class MusicPlayer {

	/**
	 * loadTracks fills only artist, title and data; id, album and displayName stay null.
	 */
	public class Track {
	    private String id;
	    private String artist;
	    private String title;
	    private String data;
	    private String album;
	    private String displayName;
	    
		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getArtist() {
			return artist;
		}

		public void setArtist(String artist) {
			this.artist = artist;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public String getAlbum() {
			return album;
		}

		public void setAlbum(String album) {
			this.album = album;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String dispayName) {
			this.displayName = dispayName;
		}
		
	 }

	public static final int MAX_TRACKS = 200;
	
    private int currentIndex = 0;
    
	/**
	 * Keeps only the rows that the store flags as music.
	 */
	private static String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
	
	private static final String[] projection = {
	    MediaStore.Audio.Media._ID,
	    MediaStore.Audio.Media.ARTIST,
	    MediaStore.Audio.Media.ALBUM,
	    MediaStore.Audio.Media.TITLE,
	    MediaStore.Audio.Media.DATA,
	    MediaStore.Audio.Media.MIME_TYPE,
	    MediaStore.Audio.Media.YEAR
	};

	private static MusicPlayer instance = null;

	public static MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer(Application.getInstance().getApplicationContext());
		}
		return instance;
	}

	private MediaPlayer mediaPlayer = null;

	private Context mContext = null;

	private ArrayList<Track> tracks = null;

	public MusicPlayer(Context context) {
		tracks = new ArrayList<Track>();
		mContext = context;
		loadTracks();
	}
	
	/**
	 * Returns the number of tracks loaded, which is at most MAX_TRACKS; the constructor ignores
	 * this value.
	 */
	private int loadTracks() {
		
		tracks.clear();
		
		// Do the query
		Cursor cursor = mContext.getContentResolver().query(
				    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				    projection,
				    selection,
				    null,
				    null);
		
		// On an empty result the cursor already counts as after the last row, so the loop does not
		// run and tracks stays empty.
		cursor.moveToFirst();

		int i = 0;
		
		while (!cursor.isAfterLast() && i < MAX_TRACKS) {

			Track t = new Track();
			t.setArtist(cursor.getString(cursor.getColumnIndex(projection[1])));
			t.setTitle(cursor.getString(cursor.getColumnIndex(projection[3])));
			// The data column holds the file location, which play later parses as a Uri.
			t.setData(cursor.getString(cursor.getColumnIndex(projection[4])));
			tracks.add(t);
			i++;
			cursor.moveToNext();
		}
		
		cursor.close();
		
		// Suffle the tracks
		shuffleTracks();
		
		return tracks.size();
	}
	
	public void shuffleTracks() {
		try {
			Collections.shuffle(tracks);
		} catch (Exception e) {
			AppLog.error(e);
		}
	}

	public boolean hasTracks() {
		if (tracks.size() > 0) return true;
		return false;
	}
	
	public boolean play() {
		
		if (tracks.size() == 0) {
			return false;
		}
		
		// Calling play while a track is playing keeps that track and reports success.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			return true;
		}
		
		// Any earlier player, whether paused or finished, is reset and released before the new one
		// is built.
		releasePlayer();

		mediaPlayer = new MediaPlayer();

		mediaPlayer.setVolume(1.0f, 1.0f);
		
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				
				// Moves to the next track with wraparound, so with 3 tracks index 2 becomes 0, and
				// then retries play straight from the callback.
				currentIndex++;
				currentIndex = currentIndex % tracks.size();
				
				play();

				return false;
			}
		});
		
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					currentIndex++;
					currentIndex = currentIndex % tracks.size();
					// The next play runs on a new thread instead of inside the completion
					// callback.
					new Thread(new Runnable() {
						@Override
						public void run() {
							play();
						}
					}).start();
				} catch (Exception e) {
					AppLog.error(e);
				}
			}
		});
		
		try {
			// Preparation is synchronous, so a failure here is logged and play returns false
			// without moving the index.
			Uri u = Uri.parse(tracks.get(currentIndex).getData());
			mediaPlayer.setDataSource(mContext, u);
			mediaPlayer.prepare();
			AppUtils.applyEqualizer(mediaPlayer);
			mediaPlayer.start();
			return true;
		} catch (Exception e) {
			AppLog.error(e);
		}
		
		return false;
	}

	public void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	public void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}
	
	public void resume() {
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			// The equalizer is applied again before each restart, the same way play does it.
			AppUtils.applyEqualizer(mediaPlayer);
			mediaPlayer.start();
		}
	}
	
	public boolean isPlaying() {
		if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}
		return false;
	}

}
