/*
 * Keeps the app's profiles in static in-memory state: an ordered list, a map from profile id to
 * profile, and a progress cache. They are persisted through Preferences, where the selected
 * profile is stored as an index into the list. Additions, replacements and clears lock on
 * PROFILES_LOCK and then call saveProfiles, which merges rapid saves into one write on a
 * background HandlerThread and skips writes whose JSON has not changed. Server traffic goes
 * through AsyncTaskHandler tasks: downloads replace the list via parseProfiles and setProfiles,
 * and scheduleProfileUpdate batches edits of the selected profile into ProfileJsonUpdateTask.
 * Until init runs, the list is empty.
 */
package com.draletix;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.draletix.android.Application;
import com.draletix.ble.connection.BleConnection;
import com.draletix.http.HttpResponse2;
import com.draletix.http.ServerApi;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileManager {

	/**
	 * Order matters: the stored SelectedProfile value is an index into this list, so reordering or
	 * removing entries changes which profile is selected.
	 */
	private static ArrayList<Profile> profiles = new ArrayList<Profile>();
	/**
	 * Keyed by getProfile() id. A later profile with the same id replaces the earlier one here,
	 * while both stay in the list.
	 */
	private static HashMap<String, Profile> profilesById = new HashMap<String, Profile>();	
	/**
	 * Maps a profile id to a "fraction_nanoTime" string written by getProfileProgress's background
	 * thread. Access is guarded by synchronizing on the map itself.
	 */
	private static HashMap<String, String> profileProgress = new HashMap<String, String>();
	
	private static boolean profilesLoaded = false;
	/**
	 * JSON text of the last write to ProfilesArray, and saves whose text equals it are skipped. It
	 * starts null, so the first save after launch always writes.
	 */
	private static String lastSavedProfiles = null;
	
	/**
	 * True while a BLE profile send is queued; it blocks further sends until the posted runnable
	 * clears it.
	 */
	private static boolean versionSendPending = false;
	/**
	 * True while a delayed non-server update is pending on updateHandler.
	 */
	private static boolean updateScheduled = false;
	/**
	 * Each of these handlers is created lazily on its own HandlerThread, which is created and
	 * started on first use.
	 */
	private static Handler saveHandler = null;
	private static HandlerThread saveThread = null;
	private static Handler updateHandler = null;
	private static HandlerThread updateThread = null;
	private static Handler versionHandler = null;
	private static HandlerThread versionThread = null;
	
	/**
	 * Shared monitor for the list, the map and the serialization done by saveProfiles.
	 */
	public static final String PROFILES_LOCK = "PROFILES_MUTEX";
	
	/**
	 * Replaces the list with the one Preferences deserializes from ProfilesArray, reloads each
	 * profile and rebuilds the id map. When nothing is stored, it installs an empty list and
	 * returns before clearing the map.
	 */
	public static void init() {
		
		profiles = (ArrayList<Profile>) Preferences.getObject(
				"ProfilesArray", 
				new TypeToken<ArrayList<Profile>>(){}.getType());
		
		if (profiles == null) {
			profiles = new ArrayList<Profile>();
			return;
		}
		
		profilesById.clear();
		for (Profile p : profiles) {			
			p.reload();
			profilesById.put(p.getProfile(), p);			
		}		
	}
	
	/**
	 * "0" stands for no selected profile. scheduleProfileUpdate and the team slot methods also
	 * skip a selected profile whose id is "0".
	 */
	public static String getSelectedProfileId() {
		
		Profile p = getSelectedProfile();
		return p != null ? p.getProfile() : "0";
	}
	
	/**
	 * A null profile is ignored. Otherwise the profile is appended, indexed, saved and selected as
	 * the last entry with updateApp true, so the app delegate refreshes for it. Name audio is
	 * requested only when the app is not a parent instance. Failures after the save are logged and
	 * leave the profile added.
	 */
	public static void addProfile(Profile profile) {
		
		synchronized(PROFILES_LOCK) {
			
			if (profile == null)
				return;
			
			profiles.add(profile);
			profilesById.put(profile.getProfile(), profile);
			saveProfiles();
			
			try {
				if (!Application.getInstance().isParent())
					ContentPackManager.downloadNameAudioForItem(profile);
				selectProfile(profiles.size() - 1, true);
			} catch (Exception ex) {
				AppLog.warn(ex);
			}
		}
	}
	
	/**
	 * Reads the map without taking the lock, and returns null for an unknown id.
	 */
	public static Profile getProfileById(String key) {
		
		return profilesById.get(key);
	}
	
	/**
	 * Returns null for an empty list. Otherwise getSelectedIndex clamps the stored index first, so
	 * the lookup stays within the list.
	 */
	public static Profile getSelectedProfile() {
		
		synchronized(PROFILES_LOCK) {
			if (profiles == null || profiles.size() == 0)
				return null;
			
			int selectedIndex = getSelectedIndex();
			return profiles.get(selectedIndex);
		}
	}
	
	/**
	 * Returns -1 for an empty list or for a profile that equals finds no match for.
	 */
	public static int indexOfProfile(Profile p) {
		
		if (getProfiles() == null || getProfiles().size() == 0)
			return -1;
		
		return profiles.indexOf(p);
	}
	
	/**
	 * Returns null for an empty list or for an index outside 0 to size minus one.
	 */
	public static Profile getProfileAt(int index) {
		
		ArrayList<Profile> profiles = getProfiles();
		if (profiles == null || profiles.size() == 0)
			return null;
		
		if (index < 0 || index >= profiles.size())
			return null;
		
		return ProfileManager.profiles.get(index);
	}
	
	/**
	 * A non-empty string stored under SelectedProfile is parsed as an integer; otherwise the int
	 * value is read and written back. An out-of-range result is clamped to the last index, or to 0
	 * for an empty list, and persisted. For example, a stored 7 with three profiles becomes 2.
	 */
	private static int getSelectedIndex() {
		
		String selectedProfile = Preferences.getString("SelectedProfile");
		
		int selectedPosition = 0;
		
		if (selectedProfile != null && !selectedProfile.isEmpty()) {
			
			selectedPosition = Integer.valueOf(selectedProfile);
		}
		else {
			
			selectedPosition = Preferences.getInt("SelectedProfile");
			Preferences.putInt("SelectedProfile", selectedPosition);
		}
	
		if (selectedPosition < 0 || selectedPosition > getProfiles().size() -1) {
			
			selectedPosition = getProfiles().size() - 1;
			if (selectedPosition == -1)
				selectedPosition = 0;
			
			Preferences.putInt("SelectedProfile", selectedPosition);
		}
		
		return selectedPosition;
	}
	
	/**
	 * An index outside the list is ignored and nothing is stored. With updateApp false the choice
	 * is only recorded, which is how selectProfileById uses it.
	 */
	public static void selectProfile(int index, boolean updateApp) {
		
		if (index >= 0 && index <= getProfiles().size() - 1) {
			Preferences.putInt("SelectedProfile", index);
			
			if (updateApp)
				Application.getInstance().getSmartToyApplicationDelegate().updateForNewProfile();
		}
	}
	
	/**
	 * Coins are kept as a running delta per profile and customer in Preferences, not on the
	 * Profile. For example, a stored delta of 10 plus addCoins(5) becomes 15. A selected profile
	 * must exist, because its id and customer form the key.
	 */
	public static void addCoins(int coins) {
		
		Profile selectedProfile = ProfileManager.getSelectedProfile();
		String coinsChangedKey = String.format("CoinsChanged-%s-%s", 
				selectedProfile.getProfile(), selectedProfile.getCustomer());
		
		int changedCoins = Preferences.getInt(coinsChangedKey);
		changedCoins += coins;
		
		Preferences.putInt(coinsChangedKey, changedCoins);
	}
	
	/**
	 * Adds the profile's own coin count to the stored delta, so 40 plus 15 gives 55. Returns 0
	 * when no profile is selected.
	 */
	public static int getCoins() {
		
		Profile selectedProfile = ProfileManager.getSelectedProfile();
		int coins = 0;
		
		if (selectedProfile != null) {
		
			coins = selectedProfile.getCoins();
		
			String coinsChangedKey = String.format("CoinsChanged-%s-%s", 
					selectedProfile.getProfile(), selectedProfile.getCustomer());
			// Add coins that were earned from any other source
			int changedCoins = Preferences.getInt(coinsChangedKey);
			coins += changedCoins;
		}
		
		return coins;
	}
	
	/**
	 * Returns the live static list itself, without taking PROFILES_LOCK.
	 */
	public static ArrayList<Profile> getProfiles() {
		return profiles;
	}

	/**
	 * Clears and refills the existing list object instead of assigning a new one, so references
	 * returned by getProfiles stay current. After the save, the first profile's id is selected
	 * without an app update. Exceptions are logged, not rethrown.
	 */
	public static void setProfiles(ArrayList<Profile> newProfiles) {
		
		synchronized(PROFILES_LOCK) {
			
			try {
				ProfileManager.profiles.clear();
				ProfileManager.profiles.addAll(newProfiles);
				
				profilesById.clear();
				String first = null;
				for (Profile p : newProfiles) {
					
					profilesById.put(p.getProfile(), p);
					first = first == null ? p.getProfile() : first;
				}
				
				saveProfiles();
				if (first != null)
					selectProfileById(first);
				
			} catch (Exception ex) {
				AppLog.warn(ex);
			}
		}
	}
	
    /**
     * Removing all callbacks first drops any save still queued, so rapid calls collapse into one
     * write on the SaveProfileHandler thread. The runnable serializes each profile's
     * getPendingUpdates() into a JSON array under PROFILES_LOCK. The method is synchronized on the
     * class, which guards the lazy handler setup.
     */
    public static synchronized void saveProfiles() {
         
		 if (saveHandler == null) {
			 if (saveThread == null) {
				 saveThread = new HandlerThread("SaveProfileHandler");
				 saveThread.start();
			 }
			 else if (!saveThread.isAlive())
				 saveThread.start();
			
			 saveHandler = new Handler (saveThread.getLooper());
		 }
		 
		 saveHandler.removeCallbacksAndMessages(null);		
		 saveHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
				synchronized (PROFILES_LOCK) {
		            try {
		            	JSONArray array = new JSONArray();
		            	for (int i = 0; i < profiles.size(); i++) {
		            		Profile p = profiles.get(i);
		            		array.put(p.getPendingUpdates());
		            	}
		            	
		            	String current = array.toString();
		            	
		            	// Only changed text reaches Preferences, and the comparison is made
		            	// against the in-memory lastSavedProfiles.
		            	if (!current.equals(lastSavedProfiles)) {
		            		AppLog.debug("Previous value and new value are different. NEW DB write. = %s", current);
		            		Preferences.putString("ProfilesArray", current);
		            		lastSavedProfiles = current;
		            	} else {
		            		AppLog.debug("Previous value and new value are same. Ignore DB write. = %s", current);
		            	}
		            	
		            } catch (Exception ex) {
		            	AppLog.warn(ex);
		            }
				}
			}
		});
   }
    
	/**
	 * Empties memory only; the stored ProfilesArray and SelectedProfile values stay as they were.
	 */
	public static void clearProfiles() {
    	
		synchronized(PROFILES_LOCK) {
			
			if (profiles != null)
				profiles.clear();
			
			if (profilesById != null)
				profilesById.clear();
		}
    }

	/**
	 * This flag is only stored and read here.
	 */
	public static void setProfilesLoaded(boolean profilesLoaded) {
		ProfileManager.profilesLoaded = profilesLoaded;
	}

	public static boolean isProfilesLoaded() {
		return profilesLoaded;
	}
	
	/**
	 * An empty array changes nothing. Otherwise the list is replaced, the first object's "id" is
	 * selected and kProfilesDownloadedNotification is posted. A failure before setProfiles, such
	 * as malformed JSON or a Profile that cannot be built, is logged and leaves the current
	 * profiles untouched.
	 */
	public static void parseProfiles(String jsonString) {
		
		try {
			JSONArray profilesJson = new JSONArray(jsonString);
			ArrayList<Profile> profiles = new ArrayList<Profile>();
			
			if (profilesJson.length() > 0) {
				
				String first = null;
				for (int i = 0; i < profilesJson.length(); i++) {
					JSONObject pJson = profilesJson.getJSONObject(i);
					Profile p = new Profile(pJson);						
					
					profiles.add(p);
					
					if (i == 0)
						first = pJson.optString("id");
				}
			
				setProfiles(profiles);	
				selectProfileById(first);
				NotificationCenter.getInstance().postNotification("kProfilesDownloadedNotification");
			}
			
		} catch (Exception ex) {			
			AppLog.warn(ex);
		}
	}
	
	/**
	 * Returns the cached fraction at once, and every call starts a thread that recomputes the
	 * value when it is missing or older than 1800 seconds. For an entry of "0.5_" followed by a
	 * timestamp, it returns 0.5. With no entry, no packs metadata or a null profile, it returns 0.
	 */
	public static float getProfileProgress(final Profile profile) {
		
		if (profile == null)			
			return 0f;
		
		final ArrayList<Pack> packs = ContentPackManager.getPacksMetadataFor(profile.getProfile());
		if (packs == null)
			return 0f;
				
		String savedProgress = null;
		
		synchronized (profileProgress) {
			savedProgress = profileProgress.get(profile.getProfile());
		}
		
		final String fSavedProgress = savedProgress;
		
		// Recalculate progress in the background when the cached value is missing or stale
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				long timeSinceCalculation = Long.MAX_VALUE;
				
				if (fSavedProgress != null) {
					
					long time = Long.parseLong(fSavedProgress.split("_")[1]);
					// The nanosecond difference divided by 10^9 gives whole seconds.
					// Long.MAX_VALUE, kept when nothing is cached, forces a recompute.
					timeSinceCalculation = (System.nanoTime() - time) / 1000000000;
				}

				if (timeSinceCalculation > 1800) { // 30 minutes				
					
					int requiredActivityCount = 0;
					int optionalActivityCount = 0;
					
					for (Pack p : packs) {
						
						// The tag checks are substring matches on one tag string. Coming-soon and
						// hidden packs are never counted, and required packs always count. Other
						// packs count only when tagged helper, lesson or status:visible and
						// allowed by AppUtils.isActivityAllowed.
						String tags = p.getTags();
						if (tags.indexOf("status:comingsoon") != -1 ||
								tags.indexOf("status:hidden") != -1)
							continue;
						
						if (tags.indexOf("status:required") != -1) {
							
							requiredActivityCount += AppUtils.countActivities(p);
							continue;
						}
						
						if (tags.indexOf("helper") != -1 ||
								tags.indexOf("lesson") != -1 ||
								tags.indexOf("status:visible") != -1) {
							
							if (AppUtils.isActivityAllowed(p)) {
								optionalActivityCount += AppUtils.countActivities(p);
							}
						}
					}
					
					int totalCount = requiredActivityCount + optionalActivityCount;
					float progress = 0;
					
					if (totalCount > 0) {
						int activitiesPlayed = profile.getPlayedActivitiesCount();
						progress = (float)activitiesPlayed / (float)totalCount;
					
						// Capped at 1: 12 played out of 8 counted gives 1.5, which is stored as 1.
						if (progress > 1)
							progress = 1;
					}
										
					synchronized (profileProgress) {
						profileProgress.put(profile.getProfile(), 
								""+progress+"_"+System.nanoTime());
					}
					
					// Views listening for this profile-specific notification can call again to
					// read the new cached value.
					NotificationCenter.getInstance().postNotification(
							"UpdateViewProfile-"+profile.getProfile());
				}
			}
		}).start();
		
		return fSavedProgress != null ? Float.parseFloat(fSavedProgress.split("_")[0]) : 0f;
	}
	
	/**
	 * With server false, one delayed send runs 3000 ms later for whichever profile is selected
	 * then. With server true, all pending work on the handler is cancelled, including any earlier
	 * retry, and the update is enqueued at once. If the enqueue is refused while AsyncTaskHandler
	 * is active, it retries every 500 ms by calling itself; if inactive, it only logs.
	 */
	public static void scheduleProfileUpdate(boolean server) {

		// Non-forced updates are limited to one pending request
		if (server || !updateScheduled) {

			updateScheduled = true;
			if (updateHandler == null) {
				
				if (updateThread == null) {
					updateThread = new HandlerThread("UpdateProfileHandler");
					updateThread.start();
				}
				else if (!updateThread.isAlive())
					updateThread.start();
				
				updateHandler = new Handler(updateThread.getLooper());
			}
			
			if (!server) {
			
				updateHandler.postDelayed(new Runnable() {
				
					@Override
					public void run() {
						
						// Cleared before enqueuing, so edits made during the send can schedule
						// another update.
						updateScheduled = false;
						Profile selectedProfile = getSelectedProfile();
						if (selectedProfile != null && !selectedProfile.getProfile().equals("0")) {
							
							AsyncTaskHandler.getInstance().enqueueTask(
									new ProfileManager.ProfileJsonUpdateTask(getSelectedProfile(), AppUtils.getTeamSocketId()),
									AsyncTaskHandler.TaskPriority.ASAP);
						}
					}
				}, 3000);
			}
			else {
				
				Profile selectedProfile = getSelectedProfile();
				if (selectedProfile == null || selectedProfile.getProfile().equals("0"))
					return;
				
				updateHandler.removeCallbacksAndMessages(null);
				updateScheduled = false;
				if (!AsyncTaskHandler.getInstance().enqueueTask(
						new ProfileManager.ProfileJsonUpdateTask(getSelectedProfile(), AppUtils.getTeamSocketId()),
						AsyncTaskHandler.TaskPriority.ASAP)) {
					
					if (!AsyncTaskHandler.getInstance().isActive()) {
						AppLog.info("Update Profile: Internet not available");
					} else {
						AppLog.info("Update Profile: Retry as a message is already being sent");
						updateHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								
								AppLog.info("Update Profile: Retry sent");
								scheduleProfileUpdate(true);
								
							}
						}, 500);
					}
				}
				
			}
		}
	}
	
	/**
	 * Downloads only when no profile is selected, which getSelectedProfile reports only for an
	 * empty list.
	 */
	public static void ensureProfileDownloaded() {
		
		if (getSelectedProfile() == null) {

			AsyncTaskHandler.getInstance().enqueueTask(new ProfileJsonDownloadTask(), 
					AsyncTaskHandler.TaskPriority.ASAP);
		}
	}
	
	/**
	 * Fetches the list with the stored user id and ApiToken. A 200 with a non-empty body is parsed
	 * and reported true, even when parsing finds no profiles. A 401 turns off API calls on
	 * AsyncTaskHandler, and any other result or an exception gives false.
	 */
	public static class ProfilesDownloadTask extends AsyncTaskHandler.AsyncTask2<Boolean> {

		public ProfilesDownloadTask() {
			setTag("ProfilesDownloader");
		}
		
		@Override
		public Boolean call() {
			
			try {
				HttpResponse2 response = ServerApi.fetchProfileList(UserSession.getUserId(), Preferences.getString(
						"ApiToken"));
				if (response.getCode() == 200) {
					
					String profilesJson = response.getBody();
					if (!TextUtils.isEmpty(profilesJson)) {
						
						parseProfiles(profilesJson);
						return true;
					}
				}
				else if (response.getCode() == 401)
					AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
				
			} catch (Exception e) {
				AppLog.error(e);
				
			}
			
			return false;
		}
	}
	
	/**
	 * Leaves the download to ServerApi.fetchProfiles, and an exception counts as false.
	 */
	private static class ProfileJsonDownloadTask extends AsyncTaskHandler.AsyncTask2<Boolean> {
		
		public ProfileJsonDownloadTask() {
			setTag("ProfileJsonDownload");
		}
		
		@Override
		public Boolean call() {

			boolean status = false;
			
			try {
				
				status = ServerApi.fetchProfiles();
				
			} catch (Exception ex) {
				AppLog.warn(ex);
			}
			
			return status;
		}
	}
	
	/**
	 * Sends one profile's edits with the given session key and saves locally on success. Built
	 * with a null profile, it sets no fields or tag, and call reports true without sending.
	 */
	private static class ProfileJsonUpdateTask extends AsyncTaskHandler.AsyncTask2<Boolean> {
		
		private Profile profile;
		private String sessionKey;
		
		public ProfileJsonUpdateTask(Profile profile, String sessionKey) {
			
			if (profile == null)
				return;
			
			this.profile = profile;
			this.sessionKey = sessionKey;
			setTag(String.format("ProfileJsonUpdate_%s", profile.getProfile()));
		}
		
		@Override
		public Boolean call() {

			boolean status = false;
			
			try {
				
				if (profile == null)
					return true;
				
				status = ServerApi.editProfile(profile, sessionKey);
				if (status)
					saveProfiles();
				
			} catch (Exception ex) {
				AppLog.error(ex);
			}
			
			return status;
		}
	}
	
	/**
	 * Selects the first profile whose id matches case-insensitively, without notifying the app.
	 * Returns false for an empty id or no match.
	 */
	public static boolean selectProfileById(String id) {
		
		if (!TextUtils.isEmpty(id)) {
			
			ArrayList<Profile> profiles = getProfiles();
			for (int i = 0; i < profiles.size(); i++) {
		
				Profile p = profiles.get(i);
				if (p.getProfile().equalsIgnoreCase(id)) {				
					
					selectProfile(i, false);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The team JSON maps each team key to a slot index. A new key gets the current key count as
	 * its index, so {"a":0,"b":1} plus "c" gives slot 2 and tSize "3". The name goes under
	 * tn_<index> and becomes the profile name, and then a delayed server update and a local save
	 * follow.
	 */
	public static void renameTeamSlot(String name, String teamKey) {
		
		try {			
			Profile profile = getSelectedProfile();
			if (name == null || profile == null || profile.getProfile().equals("0"))
				return;
			
			// getTeamJson returns a freshly parsed object, so changes count only once they are
			// written back under "team".
			JSONObject team = getTeamJson(profile);
			
			int index = -1;
			if (team.opt(teamKey) == null) {
				
				index = team.length();
				team.putOpt(teamKey, index);
				
				// Save JSON back
				profile.setValue("team", team.toString());
				profile.setValue("tSize", String.valueOf(index + 1));
			}
			else
				index = team.optInt(teamKey);
			
			profile.setValue(String.format("tn_%d", index), name);
			profile.setName(name);
			
			ContentPackManager.downloadNameAudioIfMissing(name);
			scheduleProfileUpdate(false);
			saveProfiles();
			
		} catch (Exception ex) {
			AppLog.warn(ex);
		}
	}
	
	/**
	 * Copies a stored slot's hero names and powers into heroNameOne, heroNameTwo, powerOne and
	 * powerTwo, and sets the name. An unknown key changes nothing. Unlike the other team methods,
	 * it neither saves nor schedules an update.
	 */
	public static void loadTeamSlot(String teamKey) {
		
		try {
			Profile profile = getSelectedProfile();
			if (profile == null || profile.getProfile().equals("0"))
				return;
			
			JSONObject team = getTeamJson(profile);
			
			if (team.opt(teamKey) != null) {
				
				int index = team.optInt(teamKey);
				String name = profile.getString(String.format("tn_%d", index));
				String powerLeft = profile.getString(String.format("tn1_%d", index));
				String powerRight = profile.getString(String.format("tn2_%d", index));
				String powerLeftValue = profile.getString(String.format("tp1_%d", index));
				String powerRightValue = profile.getString(String.format("tp2_%d", index));
				
				profile.setValue("heroNameOne", powerLeft);
				profile.setValue("heroNameTwo", powerRight);
				profile.setValue("powerOne", powerLeftValue);
				profile.setValue("powerTwo", powerRightValue);
				
				profile.setName(name);
				ContentPackManager.downloadNameAudioIfMissing(name);
			} 
		} catch (Exception ex) {
			AppLog.warn(ex);
		}
	}
	
	/**
	 * Allocates or reuses a slot as renameTeamSlot does. Hero names are written only when both are
	 * non-empty, and powers only when both are non-empty, to the slot keys and the active keys
	 * alike. JSON holding only heroNameOne writes no names. Null or empty JSON, no profile, or
	 * profile "0" return early.
	 */
	public static void saveTeamFromJson(JSONObject json, String teamKey) {
		
		try {
			Profile profile = getSelectedProfile();
			if (json == null || json.length() <= 0 || profile == null || profile.getProfile().equals("0"))
				return;
			
			JSONObject team = getTeamJson(profile);
			
			int index = -1;
			if (team.opt(teamKey) == null) {
				
				index = team.length();
				team.putOpt(teamKey, index);
				
				// Save JSON back
				profile.setValue("team", team.toString());
				profile.setValue("tSize", String.valueOf(index + 1));
			}
			else
				index = team.optInt(teamKey);
			
			String powerLeft = json.optString("heroNameOne");
			String powerRight = json.optString("heroNameTwo");
			String powerLeftValue = json.optString("powerOne");
			String powerRightValue = json.optString("powerTwo");
			
			if (!TextUtils.isEmpty(powerLeft) && !TextUtils.isEmpty(powerRight)) {
				
				profile.setValue(String.format("tn1_%d", index), powerLeft);
				profile.setValue(String.format("tn2_%d", index), powerRight);
				profile.setValue("heroNameOne", powerLeft);
				profile.setValue("heroNameTwo", powerRight);
			}
			
			if (!TextUtils.isEmpty(powerLeftValue) && !TextUtils.isEmpty(powerRightValue)) {
				
				profile.setValue(String.format("tp1_%d", index), powerLeftValue);
				profile.setValue(String.format("tp2_%d", index), powerRightValue);
				profile.setValue("powerOne", powerLeftValue);
				profile.setValue("powerTwo", powerRightValue);
			}
			
			scheduleProfileUpdate(false);
			saveProfiles();
			
		} catch (Exception ex) {
			AppLog.warn(ex);
		}
	}
	
	/**
	 * A missing or unparsable team value yields a new empty object.
	 */
	public static JSONObject getTeamJson(Profile profile) {		

		if (profile != null) {			
			try {
				String teamJsonStr = profile.getString("team");
				if (teamJsonStr != null)
					return new JSONObject(teamJsonStr);
			} catch (Exception e) {
				AppLog.warn(e);
			}
		}
		
		return new JSONObject();
	}
	
	/**
	 * Returns the tSize value, or 0 when it is absent or empty. A non-numeric value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public static int getTeamSize(Profile profile) {
		
		if (profile != null) {
			String size = profile.getString("tSize");
			if (!TextUtils.isEmpty(size))
				return Integer.parseInt(size);
		}
		
		return 0;
	}
	
	/**
	 * The send also requires BLE to be connected and no send to be pending. It then runs on its
	 * handler thread 2000 ms later and clears the pending flag.
	 */
	public static void sendProfileForBle(double delaySeconds) {
		
		// Send the profile over BLE when the socket connection to the parent is not usable
		if (!Application.getInstance().isEmbeddedToy()) {	
			
			AppLog.info("sendProfileForBLE: only for toy");
			return; // Send only on toy
		}
		
		if ((!SocketIoManager.getInstance().isConnected() || !SocketIoManager.getInstance().isParentOnline()) &&
				BleConnection.getInstance().isConnected() && !versionSendPending) {
			
			versionSendPending = true;			
			if (versionHandler == null) {
				
				if (versionThread == null) {
					
					versionThread = new HandlerThread("ProfileVersionHandlerThread");
					versionThread.start();
				}			
				else if (!versionThread.isAlive())
					versionThread.start();
				
				versionHandler = new Handler(versionThread.getLooper());
			}
			
			versionHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					ToyMessenger.getInstance().sendProfileUpdateOnBle();
					versionSendPending = false;
				}
			}, 2000);
		}
	}
	
	/**
	 * Reports true when no profile is selected; otherwise it returns the profile's getDspStatus()
	 * value.
	 */
	public static boolean isProfileMissing() {
		
		Profile selectedProfile = getSelectedProfile();
		
		return selectedProfile != null ? selectedProfile.getDspStatus() : true;
	}
}
