package com.draletix.audio;

import android.media.MediaPlayer;

import com.draletix.ContentPackManager;
import com.draletix.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Manages Effects. Current Background music is NOT controlled by this class.
 */
public class EffectManager {

	private boolean anyPlaying = false;

	/**
	 * Keyed by the file's base name, not its full path. paths maps each player back to the full
	 * path.
	 */
	private HashMap<String, EffectMediaPlayer> players;

	private HashMap<EffectMediaPlayer, String> paths;

	private float baseVolume = 1f;

	/**
	 * A single pending slot: a newer queued effect replaces any earlier one.
	 */
	private String pendingPath = null;

	private String pendingKey = null;

	private boolean pendingLoop = false;

	private static EffectManager instance = null;

	/**
	 * Get manager instance
	 * 
	 * @return
	 */
	public static EffectManager getInstance() {
		if (instance == null) {
			instance = new EffectManager();
		}
		return instance;
	}

	public static void resetInstance() {
		instance = null;
	}

	/**
	 * Effect manager. Current Background music is NOT controlled by this class.
	 */
	public EffectManager() {

		players = new HashMap<String, EffectMediaPlayer>();
		paths = new HashMap<EffectMediaPlayer, String>();
	}

	/**
	 * Play an effect from an absolute path/URI.
	 * 
	 * @param path
	 */
	public void play(String path, final int startPlaying, final boolean loop,
			final String singleChannel) {

		// Play the effect at the base volume
		startEffect(path, startPlaying, baseVolume, loop, singleChannel);
	}

	/**
	 * Play an effect
	 * 
	 * @param path
	 * @param startPlaying
	 * @param volume
	 */
	@SuppressWarnings("deprecation")
	private void startEffect(final String path, final int startPlaying,
			float volume, final boolean loop, final String singleChannel) {

		// If the a singleChannel is specified and there is same channel already
		// playing, queue it up in pending.
		if (singleChannel != null && anyPlaying) {

			// Queued only if a player is registered under the singleChannel key; otherwise the
			// effect plays at once.
			EffectMediaPlayer player = players.get(singleChannel);

			if (player != null) {
				pendingPath = path;
				pendingKey = singleChannel;
				pendingLoop = loop;
				return;
			}
		}

		final EffectMediaPlayer fxp = new EffectMediaPlayer();

		try {

			final String[] s = path.split("/");

			// The key is the last path segment up to its first dot: "a/b/Ding.v2.ogg" becomes
			// "Ding". Two files with the same base name share one key, and the later one replaces
			// the earlier in players.
			final String baseName = s[s.length - 1].split("\\.")[0];

			// A missing file is only logged; setDataSource then fails into the catch below.
			if (!ContentPackManager.fileExists(path)) {
				AppLog.error("File NOT present - " + path);
			}

			fxp.setDataSource(path);
			fxp.setVolume(volume, volume);
			fxp.loop = loop;
			fxp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(final MediaPlayer mp) {

					boolean playingPending = false;

					fxp.releaseEffects();

					// A pending effect is taken up only when it waits on this finishing effect,
					// compared case-insensitively.
					if (pendingPath != null
							&& baseName.equalsIgnoreCase(pendingKey)) {
						playingPending = true;
					}

					// A looping effect restarts from 0 unless a pending effect is waiting on its
					// channel, which ends the loop.
					if (loop && !playingPending) {

						try {
							// Start player from the beginning on loop mode.
							mp.seekTo(0);
							fxp.applyEffects();
							mp.start();
						} catch (Exception e) {
							AppLog.warn(e);
						}

					} else {

						try {

							mp.reset();
							mp.release();

							// Removed only if the key is still registered to this player, since
							// stopEffect or stopAll may already have removed it.
							synchronized (players) {
								if (players.get(baseName) == fxp) {
									players.remove(baseName);
									paths.remove(mp);

									if (players.size() == 0) {
										anyPlaying = false;
									}
								}
							}
						} catch (Exception e) {
							AppLog.warn(e);
						}

						if (playingPending) {
							playPending();
						}
					}
				}
			});
			fxp.prepare();
			fxp.applyEffects();
			fxp.start();
			// The offset in milliseconds is applied after start.
			fxp.seekTo(startPlaying);

			// Registered only after a successful start, so a failed effect never appears in
			// players.
			synchronized (players) {
				players.put(baseName, fxp);
				paths.put(fxp, path);
				anyPlaying = true;
			}
		} catch (Exception e) {
			AppLog.error(e);
			try {
				fxp.reset();
				fxp.release();
			} catch (Exception e2) {
				AppLog.warn(e2);
			}
		}
	}

	/**
	 * Play a pending SE
	 */
	private void playPending() {
		if (pendingPath != null) {
			// Played with no singleChannel, so it cannot be queued again. It starts at the current
			// base volume.
			play(pendingPath, 0, pendingLoop, null);
			pendingKey = null;
			pendingPath = null;
		}
	}

	/**
	 * Checks if this is active
	 * 
	 * @return
	 */
	public boolean isActive() {
		return anyPlaying;
	}

	/**
	 * Stops a playing effect
	 * 
	 * @param path
	 */
	public void stopEffect(String path) {
		// The argument is the base-name key that startEffect uses, not a full path.
		synchronized (players) {

			EffectMediaPlayer player = players.get(path);
			if (player != null) {
				// Fades on its own thread, while the map entries are removed at once.
				fadeOut(player);
				paths.remove(player);
				players.remove(path);
			}

			// Mark the end of effect for this path name
			if (players.size() == 0) {
				anyPlaying = false;
				// With nothing left playing, a queued effect starts now.
				playPending();
			}
		}
	}

	/**
	 * Stops all effects
	 */
	public void stopAll() {
		synchronized (players) {
			// The pending effect is dropped and players are released at once, without fading.
			pendingKey = null;
			pendingPath = null;
			Iterator<Entry<String, EffectMediaPlayer>> items = players
					.entrySet().iterator();
			while (items.hasNext()) {
				EffectMediaPlayer player = items.next().getValue();
				try {
					paths.remove(player);
					player.releaseEffects();
					player.reset();
					player.release();
				} catch (Exception e) {
					AppLog.warn(e);
				}
			}
			players.clear();
			anyPlaying = false;
		}
	}

	/**
	 * Get running effetcs positions
	 * 
	 * @return
	 */
	public ArrayList<Integer> getPositions() {
		// Returns null rather than an empty list when nothing plays.
		ArrayList<Integer> list = null;
		if (players != null && players.size() > 0) {
			list = new ArrayList<Integer>();
			Iterator<EffectMediaPlayer> items = players.values().iterator();
			while (items.hasNext()) {
				EffectMediaPlayer player = items.next();
				list.add(player.getCurrentPosition());
			}
		}
		return list;
	}

	/**
	 * Returns whether each of the playing effects are in loop mode. The return
	 * value is a map of <EffectPath, <loop/no loop>
	 * 
	 * @return
	 */
	public HashMap<String, Boolean> getLoopFlags() {
		HashMap<String, Boolean> map = null;
		if (players != null && players.size() > 0) {
			map = new HashMap<String, Boolean>();
			Iterator<EffectMediaPlayer> items = players.values().iterator();
			while (items.hasNext()) {
				EffectMediaPlayer player = items.next();
				// Keyed by full path, taken from paths, not by base name.
				map.put(paths.get(player), Boolean.valueOf(player.loop));
			}
		}
		return map;
	}

	/**
	 * Fade out all effects
	 */
	public void fadeOutAll() {
		synchronized (players) {
			// Copied before clearing, so the fade threads keep their players after the maps are
			// emptied.
			ArrayList<EffectMediaPlayer> list = new ArrayList<EffectMediaPlayer>(
					players.values());
			players.clear();
			paths.clear();
			Iterator<EffectMediaPlayer> items = list.iterator();
			while (items.hasNext()) {
				EffectMediaPlayer player = items.next();
				fadeOut(player);
			}
			anyPlaying = false;
			pendingKey = null;
			pendingPath = null;
		}
	}

	/**
	 * Fade out and releases a player
	 * 
	 * @param fadingPlayer
	 */
	private void fadeOut(final EffectMediaPlayer fadingPlayer) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					float fadeOutFactor = 1.0f;
					// Volume drops by 0.1 every 100 ms, so a full fade lasts about a second. It
					// stops early once the player stops.
					while (fadeOutFactor > 0.1 && fadingPlayer.isPlaying()) {
						fadeOutFactor = fadeOutFactor - 0.1f;
						fadingPlayer.setVolume(fadeOutFactor, fadeOutFactor);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							AppLog.debug(e);
						}
					}
					fadingPlayer.releaseEffects();
					fadingPlayer.reset();
					fadingPlayer.release();
				} catch (Exception e) {
					AppLog.debug(e);

					// Release is still attempted after a failure mid-fade.
					try {
						fadingPlayer.releaseEffects();
						fadingPlayer.reset();
						fadingPlayer.release();
					} catch (Exception e2) {
						AppLog.debug(e2);
					}
				}
			}
		}).start();
	}

	/**
	 * Lower exising effects volume during speech recognition
	 */
	public void listeningStarted() {
		// Nothing changes when nothing plays, so an effect started later still uses full volume.
		if (anyPlaying) {
			synchronized (players) {
				Iterator<EffectMediaPlayer> list = players.values().iterator();
				while (list.hasNext()) {
					list.next().setVolume(0.5f, 0.5f);
				}
				// New effects also start at half volume while listening.
				baseVolume = .5f;
			}
		}
	}

	/**
	 * Restore exising effects volume after  speech recognition
	 */
	public void listeningStopped() {
		if (baseVolume != 1f) {
			synchronized (players) {
				Iterator<EffectMediaPlayer> list = players.values().iterator();
				while (list.hasNext()) {
					list.next().setVolume(1f, 1f);
				}
				baseVolume = 1f;
			}
		}
	}
}
