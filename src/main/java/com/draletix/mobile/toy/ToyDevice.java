/*
 * Models one paired toy as the app sees it, and drives it through socket messages and background
 * tasks. Most public methods either hold state that Gson serializes through the @Expose fields, or
 * build a small JSON payload and hand it to SocketConnectionManager with a ToyMessenger message
 * type. Building an instance queues work on the application executor: an optional socket
 * reconnect, then a PacksMetaTask that runs syncPacks. syncPacks fetches pack metadata per
 * profile, caches it in three maps keyed by profile id, and queues a ThumbnailTask for each pack
 * whose thumbnail is missing or stale. Setup patch counting runs separately through
 * SetupPatchesTask, which writes its counters back into the device.
 */
package com.draletix.mobile.toy;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.draletix.AsyncTaskHandler;
import com.draletix.ContentPackManager;
import com.draletix.NotificationCenter;
import com.draletix.Pack;
import com.draletix.Preferences;
import com.draletix.Profile;
import com.draletix.ProfileManager;
import com.draletix.ThumbnailCache;
import com.draletix.ToyMessenger;
import com.draletix.android.Application;
import com.draletix.http.ServerApi;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.ImageCacheManager;
import com.draletix.mobile.app.SocketConnectionManager;
import com.draletix.mobile.audio.SoundManager;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToyDevice
{
	/**
	 * Toy models, each with an explicit integer that getValue returns instead of relying on
	 * ordinal().
	 */
	public static enum ToyType
	{
		kTypeBear(0),
		kTypePanda(1),
		kTypeMonkey(2),
		kTypeMickey(3),
		kTypeMinnie(4);

		private final int value;
		ToyType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return this.value;
		}
	}

	public static final String TOY_ID_KEY = "toyID";
	public static final String PROFILE_ID_KEY = "profileID";
	public static final String TOY_TYPE_KEY = "toyType";
	public static final String TOY_NAME_KEY = "toyName";
	public static final String INTRO_PROGRESS_KEY = "introProgress";

	public static final String DEFAULT_TOY_NAME = "Grizzy";
	public static final String TEAM_UP_ACTIVITY = "Team Up";
	public static final String HANG_OUT_ACTIVITY = "Hang Out";
	public static final String FIGHT_VILLAINS_ACTIVITY = "Fight Villains";
	public static final String PACKS_UPDATED_EVENT = "ToyPacksUpdated";
	public static final String SCREEN_ONE = "screenOne";
	public static final String SCREEN_TWO = "screenTwo";
	public static final String SCREEN_THREE = "screenThree";
	public static final String INTRO_COMPLETE_KEY = "introComplete";

	private boolean refreshing = false;
    /**
     * Starts as "OFF" until setLedState replaces it.
     */
    private String ledState = "OFF";
	private Handler handler = new Handler(Looper.getMainLooper());

	private JSONArray settingsArray;
	/**
	 * Keys record flags that were raised; addPendingFlag always stores false, and hasPendingFlag
	 * looks only at whether a key is present.
	 */
	private HashMap<String, Boolean> pendingFlags = new HashMap<>();

    @Expose
    @SerializedName("connectionSoundPlayed")
    private boolean connectionSoundPlayed;

    @Expose
    @SerializedName("accountID")
    private String accountId;

    @Expose
    @SerializedName("apiToken")
    private String apiToken;

    @Expose
    @SerializedName("isInSetupMode")
    private boolean inSetupMode;

    @Expose
    @SerializedName("uniqueToyID")
    private String uniqueToyId;

    @Expose
    @SerializedName("productID")
    private String productId;

    @Expose
    @SerializedName("characterID")
    private String characterId;

    @Expose
    @SerializedName("activityAllowInterruption")
    private boolean activityAllowInterruption;

    @Expose
    @SerializedName("connectedParentID")
    private String connectedParentId;

    @Expose
    @SerializedName("toyName")
    private String toyName;

    @Expose
    @SerializedName("characterName")
    private String characterName;

	@Expose
	@SerializedName("toySerialNumber")
	private String toySerialNumber;

	@Expose
	@SerializedName("profile")
    private Profile profile;

    /**
     * Profile id that pack syncing keys its caches on. The constructor sets it, and syncPacks
     * overwrites it from the loaded profile.
     */
    @Expose
    @SerializedName("activeProfileID")
    private String activeProfileID;

    @Expose
    @SerializedName("isCharging")
    private boolean isCharging;

    @Expose
    @SerializedName("chargingPercent")
    private double chargingPercent;

    @Expose
    @SerializedName("toyVolume")
    private float toyVolume;

    @Expose
    @SerializedName("autoVolumeControl")
    private boolean autoVolumeControl;

    @Expose
    @SerializedName("toyFirmwareVersion")
    private String toyFirmwareVersion;

    @Expose
    @SerializedName("toyAppVersion")
    private String toyAppVersion;

    @Expose
    @SerializedName("toyAppVersionCode")
    private int toyAppVersionCode;

    // Setup associated
    @Expose
    @SerializedName("setupState")
    private String setupState;

    @Expose
    @SerializedName("setupStatus")
    private String setupStatus;

    /**
     * Runtime-only setup state. setupInProgress keeps startSetupPatches from queueing a second
     * SetupPatchesTask while one is outstanding.
     */
    private boolean setupDoneFlag;

    @Expose
    @SerializedName("installedCount")
    private int installedCount;

    @Expose
    @SerializedName("pendingInstallsCount")
    private int pendingInstallsCount;

    private boolean setupInProgress = false;

    @Expose
    @SerializedName("bleDeviceName")
    private String bleDeviceName;

    @Expose
    @SerializedName("macAddress")
    private String macAddress;

    /**
     * Visible packs from the last syncPacks run for the current profile. This is a different list
     * from packList, which getPacks and setPacks use.
     */
    @Expose
    @SerializedName("packsArray")
    private ArrayList<Pack> packsArray;

    private boolean updateInProgress;
    private boolean bleActive;
    private String lastError;
    private boolean syncNeeded;
    private boolean beepPlayed;
    private boolean statsRequested;
    private boolean downloadPending;
    private boolean animating;

	@Expose
	@SerializedName("dspEnabled")
	private boolean dspEnabled;

	/**
	 * A separate field from activeProfileID. Only setActiveProfileId writes it and only
	 * getActiveProfileId reads it; pack syncing never touches it.
	 */
	private String activeProfileId;

    private ArrayList<Pack> packList;

	/**
	 * Maps each profile id to the visible, activated packs fetched for that profile.
	 */
	@Expose
	@SerializedName("localPacksDictionary")
	private HashMap<String, ArrayList<Pack>> localPacksDictionary;

	/**
	 * Maps profile id to filter key to packs, with each inner list sorted by name.
	 * getPacksForFilter reads this map.
	 */
	@Expose
	@SerializedName("cachedPacksDataMap")
	private HashMap<String, HashMap<String, ArrayList<Pack>>> cachedPacksDataMap;

	@Expose
	@SerializedName("newToyConnectedSoundPlayed")
	private boolean newToySoundPlayed;

	/**
	 * Maps profile id to the System.currentTimeMillis() value of that profile's last successful
	 * pack fetch; syncPacks uses it for its one-minute throttle.
	 */
	@Expose
	@SerializedName("timestamp")
	private HashMap<String, Long> packsTimestamps;

	/**
	 * No-argument form, which leaves every field at its default and starts no background work.
	 */
	private ToyDevice() { }

	/**
	 * Reads the id, profile id and name from the loaded map. A missing name, or the literal string
	 * "null", becomes DEFAULT_TOY_NAME. A missing profile id falls back to the selected profile.
	 * Network work is kept off the calling thread.
	 */
	private ToyDevice(HashMap<String, String> loadToyInfo, boolean retryConnection)
	{
		uniqueToyId = loadToyInfo.get(TOY_ID_KEY);
		activeProfileID = loadToyInfo.get(PROFILE_ID_KEY);
		toyName = loadToyInfo.get(TOY_NAME_KEY);

		toySerialNumber = loadToyInfo.get(TOY_NAME_KEY);

		if(TextUtils.isEmpty(toyName) || toyName.equals("null"))
		{
			toyName = DEFAULT_TOY_NAME;
		}

		if(TextUtils.isEmpty(activeProfileID) || activeProfileID.equals("null"))
		{
			activeProfileID = ProfileManager.getSelectedProfileId();
		}
		final boolean retConn = retryConnection;
		// On the executor, the socket reconnect (when requested) is started before the pack
		// download is queued, so the two run in that order.
		Application.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				if(retConn)
					SocketConnectionManager.getInstance().retryConnection();

				startPacksDownload();
			}
		});

	}

	public String getToyId()
	{
		return uniqueToyId;
	}

	/**
	 * Public entry point that always asks for a socket reconnect.
	 */
	public ToyDevice(HashMap<String, String> loadToyInfo)
	{
		this(loadToyInfo, true /*retry connection*/);
	}

	public boolean isCharging()
	{
		return isCharging;
	}

	public void setCharging(boolean charging)
	{
		isCharging = charging;
	}

	public double getChargingPercent()
	{
		return chargingPercent;
	}

	public void setChargingPercent(double percentage)
	{
		chargingPercent = percentage;
	}

	/**
	 * Plays only on the first call for this object; after that the flag stays set, so later calls
	 * do nothing.
	 */
	public void playConnectSound()
	{
		if (!connectionSoundPlayed) {
			connectionSoundPlayed = true;
			final int soundResId = R.raw.smart_toy_connect;

			SoundManager.getInstance().playSound(soundResId);
		}
	}

	/**
	 * Two devices are equal when their uniqueToyId strings match. Every other field is ignored.
	 */
	@Override
	public boolean equals(Object obj) {

		if(obj == null) return false;

		ToyDevice td = (ToyDevice)obj;
		return ((this.uniqueToyId).equals(td.uniqueToyId));
	}

	/**
	 * True when either transport is up: BLE by this device's own check, or the shared socket
	 * connection.
	 */
	public boolean isConnected()
	{
		return isBleConnected() || SocketConnectionManager.getInstance().isConnected();
	}

    /**
     * All three must hold: Bluetooth is on, this device was marked BLE-active through
     * setBleActive, and the provider reports a connection. Any exception from the provider is
     * logged and counts as not connected.
     */
    public boolean isBleConnected() {
        try {
            return BleCentralProvider.getInstance().isBluetoothEnabled()
                    && isBleActive() && BleCentralProvider.getInstance().isConnected();
        } catch (Exception e) {
            AppLog.error(e);
        }

        return false;
    }

    /**
     * Creates the list lazily, so callers never get null unless setPacks stored null.
     */
    public ArrayList<Pack> getPacks()
    {
        if(packList == null)
        {
            packList = new ArrayList<>();
        }

        return packList;
    }

    public void setPacks(ArrayList<Pack> packs)
    {
        this.packList = packs;
	}

    /**
     * Produces a one-element array such as [{"handle":"pack.42"}]. putOpt skips a null value, so a
     * null handle yields [{}].
     */
    public String buildHandleJson(String handle)
    {
        JSONArray array = new JSONArray();
        try {
            JSONObject handleObject = new JSONObject();
            handleObject.putOpt("handle", handle);
            array.put(handleObject);
        } catch (Exception e)
        {
            AppLog.warn(e);
        }

        return array.toString();
    }

    /**
     * Gives each pack its position as a string index and a handle chosen from its tag string.
     * "helper" wins over "lesson", and lessons always point at page 1. For example, id 7 tagged
     * "lesson" becomes {"packId":7,"index":"0","handle":"lesson.7.p1"}. The tag checks are
     * substring matches on the whole tag string.
     */
    public String buildPacksJson(ArrayList<Pack> packList)
    {
        // work on a copy of the packs list
        ArrayList<Pack> packsCopy = new ArrayList<>(packList);

        JSONArray array = new JSONArray();
        for(int i = 0 ; i < packsCopy.size() ; i++)
        {
            JSONObject packObject = new JSONObject();
            Pack pack = packsCopy.get(i);
            boolean isHelper = pack.getTags().contains("helper");
            boolean isLesson = pack.getTags().contains("lesson");
            try
            {
                packObject.putOpt("packId", pack.getId());
                packObject.putOpt("index", "" + i);
                if (isHelper)
                {
                    packObject.putOpt("handle", String.format("helper.%s", pack.getId()));
                }else
                if (isLesson)
                {
                    int page = 1;
                    packObject.putOpt("handle", String.format("lesson.%s.p%d", pack.getId(), page));
                }else
                {
                    packObject.putOpt("handle", String.format("pack.%s", pack.getId()));
                }
            } catch (JSONException e) {
                AppLog.error(e);
            }
            array.put(packObject);
        }

        return array.toString();
    }

    /**
     * The toy's entry in the toys list sent with GET_TOY_INFO ("CIA"), under the keys the
     * constructor reads.
     */
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.putOpt(TOY_ID_KEY, uniqueToyId);
        json.putOpt(PROFILE_ID_KEY, activeProfileID);
        json.putOpt(TOY_NAME_KEY, toyName);
        return json;
    }

    /**
     * Synchronized on this device, so two handle sends from different threads reach
     * SocketConnectionManager one at a time.
     */
    synchronized public void playActivity(String handle)
	{
		// Tell that toy to play a handle
        SocketConnectionManager.getInstance().send(this, buildHandleJson(handle),
                ToyMessenger.MessageType.PLAY_ACTIVITY, null);
	}

    public String getActiveProfileId()
    {
        return activeProfileId;
    }

	//region CONTROLLER REQUEST BLOCK
	public void requestNetworkSsids()
	{
		SocketConnectionManager.getInstance().send(this, "", ToyMessenger.MessageType.GET_NETWORK_SSIDS, null);
	}

	public void requestBatteryStatus()
	{
		AppLog.debug("Battery: get battery status");
		SocketConnectionManager.getInstance().send(this, "", ToyMessenger.MessageType.GET_BATTERY_STATUS, null);
	}

	public void requestSetupState()
	{
		SocketConnectionManager.getInstance().send(this, "", ToyMessenger.MessageType.GET_SETUP_STATE, null);
	}

	public void requestToyUpdateCheck()
	{
		SocketConnectionManager.getInstance().send(this, "", ToyMessenger.MessageType.CHECK_AND_UPDATE_TOY, null);
	}

	public void startToyUpdate()
	{
		SocketConnectionManager.getInstance().send(this, "", ToyMessenger.MessageType.START_TOY_UPDATE, null);
	}

	public void playBeepSound()
	{
		if(!beepPlayed)
		{
			beepPlayed = true;
			SocketConnectionManager.getInstance().send(this, "", ToyMessenger.MessageType.PLAY_BEEP_SOUND, null);
		}
	}

	/**
	 * The first call sends "CSN":false and sets statsRequested; every later call sends true.
	 * Before sending, the current toy from CharacterManager gets the status "CONNECTING" if it has
	 * none yet. Any failure is logged and nothing is sent.
	 */
	public void requestToyStats()
	{
		try
		{
			CharacterManager cm = CharacterManager.getInstance();
			final ToyDevice device = cm.getCurrentToy();
			if(device != null && TextUtils.isEmpty(device.getConnectionStatus()))
			{
				device.setConnectionStatus("CONNECTING");
			}

			JSONObject json = new JSONObject();
			json.put("CSN", statsRequested);
			if(!statsRequested)
			{
				statsRequested = true;
			}

			json.putOpt("SP", true);
			SocketConnectionManager.getInstance().send(this, json.toString(), ToyMessenger.MessageType.GET_TOY_STATS, null);
		}catch(Exception e)
		{
			AppLog.error(e);
		}
	}

	/**
	 * Sends the device's default zone id, such as "Europe/Paris", under "TZ".
	 */
	public void sendTimeZone()
	{
		try
		{
			String timezone = TimeZone.getDefault().getID();
			AppLog.info("Timezone sent = %s", timezone);
			JSONObject json = new JSONObject();
			json.put("TZ", timezone);
			SocketConnectionManager.getInstance().send(this, json.toString(), ToyMessenger.MessageType.SET_TIME_ZONE, null);
		}catch(Exception e)
		{
			AppLog.warn(e);
		}
	}

    /**
     * A null or empty map sends nothing. Otherwise the map is serialized with a TypeToken, so Gson
     * keeps its String-to-String generic type.
     */
    public void connectToSsid(HashMap<String , String> ssid_password)
    {
        if(ssid_password == null || ssid_password.size() == 0)
        {
            return;
        }

        Type entityType = new TypeToken<HashMap<String , String>>(){}.getType();
        String json = Preferences.toJson(ssid_password, entityType);

		SocketConnectionManager.getInstance().send(this, json, ToyMessenger.MessageType.CONNECT_TO_SSID, null);
    }
	//endregion

    public boolean isRefreshing()
    {
        return refreshing;
    }

    public void setRefreshing(boolean isRefreshing)
    {
		refreshing = isRefreshing;
    }

    public String getConnectedParentId()
    {
		return connectedParentId;
    }

    public void setConnectedParentId(String parentId)
    {
		connectedParentId = parentId;
    }

	private String connectionStatus;

	public String getToyName()
	{
		return toyName;
	}

	public void playConnectSoundNow()
	{
		this.playConnectSound();
	}

	/**
	 * Works like playConnectSound but has its own persisted flag, so each sound can play once
	 * independently.
	 */
	public void playNewToySound()
	{
		if(!newToySoundPlayed)
		{
			newToySoundPlayed = true;

			final int soundResId = R.raw.smart_toy_connect;

			SoundManager.getInstance().playSound(soundResId);
		}
	}

	/**
	 * Loops through SoundManager and needs MainActivity.getInstance() to provide the context.
	 */
	public void playThemeSound()
	{
		final int soundResId = R.raw.spidey_theme_5;

		SoundManager.getInstance().playLooping(MainActivity.getInstance(), soundResId);
	}

    public String getConnectionStatus() {
        return connectionStatus;
    }
    public void setConnectionStatus(String s)
	{
    	connectionStatus = s;
    }

    public String getLedState() {
        return ledState;
    }

    public void setLedState(String ledState) {
        this.ledState = ledState;
    }

    public JSONArray getSettingsArray()
	{
		return settingsArray;
	}

    public void setSettingsArray(JSONArray settingsArray)
	{
		this.settingsArray = settingsArray;
	}

    public float getToyVolume()
	{
		return toyVolume;
	}

    public void setToyVolume(float volume)
	{
		toyVolume = volume;
	}

	public void setAutoVolumeControl(boolean flag)
	{
		autoVolumeControl = flag;
	}

	public boolean isAutoVolumeControl()
	{
		return autoVolumeControl;
	}

	public String getToyAppVersion() {
		return toyAppVersion;
	}

	public void setToyAppVersion(String toyAppVersion) {
		this.toyAppVersion = toyAppVersion;
	}

	public boolean isUpdateInProgress() {
		return updateInProgress;
	}

	public void setUpdateInProgress(boolean updateInProgress) {
		this.updateInProgress = updateInProgress;
	}

	public ArrayList<Pack> getPacksArray() {
		return packsArray;
	}

	public String getToySerialNumber()
	{
		return toySerialNumber;
	}

	public void setToySerialNumber(String toySerialNumber)
	{
		this.toySerialNumber = toySerialNumber;
	}

	public void setSetupDone(boolean value)
	{
		setupDoneFlag = value;
	}

	public void setBleActive(boolean bleActive)
	{
		this.bleActive = bleActive;
	}

	public boolean isBleActive()
	{
		return bleActive;
	}

	public String getLastError()
	{
		return lastError;
	}

	public void setLastError(String lastError)
	{
		this.lastError = lastError;
	}

	/**
	 * The local flag changes before the send, so it keeps the new value even when building or
	 * sending the message throws.
	 */
	public void toggleAutoVolume(boolean flag)
	{
		try
		{
			autoVolumeControl = flag;
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("AVE", flag);

			SocketConnectionManager.getInstance().send(this,
					jsonObject.toString(), ToyMessenger.MessageType.TOGGLE_VOLUME_CONTROL, null);
		}catch(Exception e)
		{
			AppLog.error(e);
		}
	}

	/**
	 * Sends the toy id as the payload. Returns trySend's result, or false if it throws.
	 */
	public boolean clearAccount()
	{
		boolean sent;
		try
		{
			sent = SocketConnectionManager.getInstance().trySend(this,
					uniqueToyId, ToyMessenger.MessageType.CLEAR_ACCOUNT, null);
		}catch(Exception e)
		{
			AppLog.error(e);
			sent = false;
		}

		return sent;
	}

    public boolean isInSetupMode() {
        return inSetupMode;
    }

    /**
     * Leaving setup mode clears both setupState and setupStatus, so stale setup progress isn't
     * read after setup ends.
     */
    public void setInSetupMode(boolean inSetupMode) {
        this.inSetupMode = inSetupMode;
        if (!this.inSetupMode)
        {
            setupState = setupStatus = null;
        }
    }

	public void sendAtmHandle(String handle, boolean checkNetworkFlag)
	{
		JSONObject atmHandle = new JSONObject();
		try
		{
			atmHandle.putOpt("ATM", handle);
			atmHandle.putOpt("AHN", "");
		} catch (JSONException e)
		{
			AppLog.error(e);
		}
	}

	public void requestApiToken()
	{
		try {
			SocketConnectionManager.getInstance().send(this, "", ToyMessenger.MessageType.GET_API_TOKEN, null);
		}catch(Exception e)
		{
			AppLog.warn(e);
		}
	}

    /**
     * Returns whether trySend accepted the name. The callback goes to the transport, and any
     * exception gives false.
     */
    public boolean updateProfileName(String profileName, BleCentralProvider.CentralCallback callback)
	{
		try
		{
			boolean success = SocketConnectionManager.getInstance().trySend(this, profileName,
					ToyMessenger.MessageType.UPDATE_PROFILE_NAME, callback);
			return success;
		}catch(Exception e)
		{
			AppLog.warn(e);
		}

		return false;
	}

    public void attack()
    {
        try
        {
            SocketConnectionManager.getInstance().send(this, "", ToyMessenger.MessageType.ATTACK, null);
        }catch(Exception e)
        {
            AppLog.warn(e);
        }
    }

	public void clearNewPacksList()
	{
		try
		{
			SocketConnectionManager.getInstance().send(this, "", ToyMessenger.MessageType.CLEAR_NEW_PACKS_LIST, null);
		}catch(Exception e)
		{
			AppLog.warn(e);
		}
	}

	public void removeAllWifiNetworks()
	{
		try
		{
			SocketConnectionManager.getInstance().send(this, "", ToyMessenger.MessageType.REMOVE_ALL_WIFI_NETWORKS, null);
		}catch(Exception e)
		{
			AppLog.warn(e);
		}
	}

	public void testInternetReachability()
	{
		try
		{
			SocketConnectionManager.getInstance().send(this, "", ToyMessenger.MessageType.TEST_INTERNET_REACHABILITY, null);
		}catch(Exception e)
		{
			AppLog.warn(e);
		}
	}

	public boolean updateProfileJson(String jsonString, BleCentralProvider.CentralCallback callback)
	{
		try
		{
			boolean success = SocketConnectionManager.getInstance().trySend(this, jsonString,
					ToyMessenger.MessageType.UPDATE_PROFILE_JSON, callback);
			return success;
		}catch(Exception e)
		{
			AppLog.warn(e);
		}

		return false;
	}

	public String getToyFirmwareVersion()
	{
		return toyFirmwareVersion;
	}

	public void setToyFirmwareVersion(String toyFirmwareVersion)
	{
		this.toyFirmwareVersion = toyFirmwareVersion;
	}

	public String getBleDeviceName()
	{
		return bleDeviceName;
	}

	public void setBleDeviceName(String bleDeviceName)
	{
		this.bleDeviceName = bleDeviceName;
	}

    /**
     * "TSI" is added only when a team socket id exists, and "CIA" carries every toy's JSON from
     * CharacterManager. If building the object throws, the partly filled object is still sent.
     */
    public void requestToyInfo()
    {
        JSONObject toyInfo = new JSONObject();

        try
        {
            String teamSocketId = AppUtils.getTeamSocketId();
            if (!TextUtils.isEmpty(teamSocketId))
            {
                toyInfo.put("TSI", teamSocketId);
            }

            toyInfo.put("CIA", CharacterManager.getInstance().getToysJson());
        } catch (JSONException e)
        {
            AppLog.error(e);
        }

        SocketConnectionManager.getInstance().send(this, toyInfo.toString(), ToyMessenger.MessageType.GET_TOY_INFO, null);
    }

    public void setActiveProfileId(String activeProfileId)
    {
        this.activeProfileId = activeProfileId;
    }

	public void setApiToken(String apiToken)
    {
        this.apiToken = apiToken;
    }

    public String getApiToken()
    {
        return apiToken;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * The first profile is always accepted. After that, a profile replaces the current one only
     * when forced or when its version is higher. For example, 1.2 then 1.3 replaces it, but 1.3
     * then 1.3 does not unless force is true. The notification is posted only when a replacement
     * happens.
     */
    public void updateProfile(Profile profile, boolean force) {
        if (this.profile == null) {
            this.profile = profile;
            NotificationCenter.getInstance().postNotification("kProfilesDownloadedNotification", this);
        } else {
            double oldVer = this.profile.getVersion();
            double newVer = profile.getVersion();

            AppLog.info("should update profile? force %b, %f < %f ?", force, oldVer, newVer);

            if (force || oldVer < newVer) {
                this.profile = profile;
                NotificationCenter.getInstance().postNotification("kProfilesDownloadedNotification", this);
            }
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public boolean isSyncNeeded() {
        return syncNeeded;
    }

    public void setSyncNeeded(boolean syncNeeded) {
        this.syncNeeded = syncNeeded;
    }

    /**
     * An empty or null id is replaced in the field itself with "10" before returning, so later
     * reads, task tags and server requests see that value.
     */
    public String getCharacterId() {
        if (TextUtils.isEmpty(characterId)) characterId = "10";
        return characterId;
    }

    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public boolean isDownloadPending() {
        return downloadPending;
    }

    public void setDownloadPending(boolean pending) {
        this.downloadPending = pending;
    }

	public int getAppVersionCode()
	{
		return toyAppVersionCode;
	}

	public void setAppVersionCode(int toyAppVersionCode)
	{
		this.toyAppVersionCode = toyAppVersionCode;
	}

	public boolean isAnimating() {
		return animating;
	}

	public void setAnimating(boolean animating) {
		this.animating = animating;
	}

    /**
     * True only when the profile value parses as an integer above zero. A missing profile, an
     * empty value or text that isn't a number gives false; a parse failure is also logged.
     */
    public boolean hasTimesRan() {
        try {
            if (profile != null) {
                String timesRan = profile.getString("timesRan.7038");
                if (!TextUtils.isEmpty(timesRan)) {
                    int value = Integer.valueOf(timesRan);
                    return value > 0;
                }
            }
        } catch (Exception e) { AppLog.warn(e); }

        return false;
    }

	public void getProfileFromToy() {
        SocketConnectionManager.getInstance().send(this, "", ToyMessenger.MessageType.GET_PROFILE, null);
    }

    /**
     * Returns null rather than an empty string when the profile or the value is missing.
     */
    public String getIntroProgress() {
        try {
            if (profile != null) {
                String progress = profile.getString(INTRO_PROGRESS_KEY);
                if (!TextUtils.isEmpty(progress)) {
                    return progress;
                }
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }

        return null;
    }

    public void setActivityAllowInterruption(boolean should)
	{
		activityAllowInterruption = should;
	}

    public boolean isActivityAllowInterruption()
	{
		return activityAllowInterruption;
	}


	//************* PACKS related ****************
    public synchronized void startPacksDownload()
    {
        AppLog.info("PacksMetaDownloader add");
        AsyncTaskHandler.getInstance().enqueueTask(new PacksMetaTask(this),
                AsyncTaskHandler.TaskPriority.Priority);
    }

    /**
     * Returns true without doing anything until a profile exists. It returns false only when the
     * server gives no data. In every other case it finishes by checking thumbnails for packsArray.
     */
    public boolean syncPacks()
    {
        AppLog.info("PacksMetaDownloader start");
        if (profile == null)
            return true;

        activeProfileID = profile.getProfile();
        AppLog.info("PacksMetaDownloader check");

        boolean download = false;

        // The three cache maps can be null after Gson fills the object from stored data, so each
        // is created on demand.
        if (localPacksDictionary == null ) {
            localPacksDictionary = new HashMap<>();
        }

        if (packsTimestamps == null) {
            packsTimestamps = new HashMap<>();
        }

        if (cachedPacksDataMap == null) {
            cachedPacksDataMap = new HashMap<>();
        }

        ArrayList<Pack> localPacks =
                localPacksDictionary.get(activeProfileID);
        HashMap<String, ArrayList<Pack>> cachedPacks =
                cachedPacksDataMap.get(activeProfileID);
        // A fetch is forced when either cache for this profile is missing. Otherwise the cached
        // packs are shown at once, and a fetch runs only if the last one was at least 60 000 ms
        // ago. For example, 45 s ago reuses the cache, and 61 s ago fetches again.
        if (localPacks == null || cachedPacks == null)
        {
            download = true;
        } else {
            packsArray = localPacks;

            long lastSync = packsTimestamps.get(activeProfileID);
            double delta = System.currentTimeMillis() - lastSync;
            download = delta >= 60 * 1000;
        }

        if (download) {
            AppLog.info("PacksMetaDownloader download");
            JSONArray results = ServerApi.fetchPacksJson(
                    activeProfileID, AppUtils.getProductId(), characterId);

			AppLog.verbose("check %s", String.valueOf(results));

            if (results == null)
            {
                AppLog.info("PacksMetaDownloader no data");
                return false;
            }

            HashMap<String, ArrayList<Pack>> newCache = new HashMap<>();
            ArrayList<Pack> newPacks = new ArrayList<>();

            for (int i = 0; i < results.length(); i++)
            {
                JSONObject jsonObj = results.optJSONObject(i);
                Pack newPack = Pack.fromJson(jsonObj);
                String tags = newPack.getTags();

                // Only packs tagged "status:visible" that are also activated are kept. Such a pack
                // can also be filed under one filter key: the text after the last "filter:", cut
                // at the first comma and trimmed. For example, "status:visible,filter:heroes, new"
                // files the pack under "heroes".
                if (tags.contains("status:visible") && newPack.getActivated()) {
                    newPacks.add(newPack);
                    String[] components = tags.split("filter:");

                    if (components.length > 1) {
                        String extracted = components[components.length - 1];
                        if (!TextUtils.isEmpty(extracted)) {
                            components = extracted.split(",");
                            if (components.length > 0) {
                                extracted = components[0].trim();
                                if (!TextUtils.isEmpty(extracted)) {
                                    ArrayList<Pack> packs = newCache.get(extracted);
                                    if (packs == null) {
                                        packs = new ArrayList<>();
                                    }

                                    packs.add(newPack);
                                    newCache.put(extracted, packs);
                                }
                            }
                        }
                    }
                }
            }

            try {
	            for (String key : newCache.keySet()) {
		            ArrayList<Pack> packs = newCache.get(key);
		            // Each filter bucket is sorted by name, ignoring case; newPacks keeps the
		            // server's order. Sorting happens before the bucket map is stored.
		            Collections.sort(packs, new Comparator<Pack>() {
			            @Override
			            public int compare(Pack o1, Pack o2) {
				            return o1.getName().compareToIgnoreCase(o2.getName());
			            }
		            });
	            }
            } catch (Exception e) {
	            AppLog.error(e);
            }

            AppLog.info("PacksMetaDownloader set");
            // The list, timestamp and both caches are all replaced for the active profile before
            // saving and notifying, so listeners read the new data.
            packsArray = newPacks;
            packsTimestamps.put(activeProfileID, System.currentTimeMillis());
            localPacksDictionary.put(activeProfileID, newPacks);
            cachedPacksDataMap.put(activeProfileID, newCache);
            CharacterManager.getInstance().save();
			NotificationCenter.getInstance().postNotification(PACKS_UPDATED_EVENT,
					CharacterManager.getInstance().getToyByName(uniqueToyId));
        }

        // Runs after every call that gets past the null-results check, including cache hits, so
        // missing thumbnails are queued even when no fetch happened.
        downloadThumbnails(packsArray);
        return true;
    }

    /**
     * Only packs that offer a thumbnail and don't mark it as "false" are considered. Of those,
     * each pack with no PNG on disk, or whose stored hash differs from the server hash, gets its
     * own ThumbnailTask. For example, a stored hash "abc" against a server hash "abd" queues a
     * download.
     */
    public void downloadThumbnails(ArrayList<Pack> packsToSync) {
		for (Pack pack : packsToSync)
		{
			String oldHash = Preferences.getString(
					String.format("ThumbnailHash-%s", pack.getId()));
			boolean hasThumbnailOnDisk = ContentPackManager.fileExists(
					ContentPackManager.getThumbnailPngPath(pack.getId()));
			boolean thumbnailAvailable = pack.isThumbnailAvailable();
			boolean explicitlyDisabled = pack.getThumbnail().equals("false");

			boolean shouldDownload = false;

			// A thumbnail on disk is downloaded again when the server's hash differs from the stored
			// one. HD tablets compare against the large-thumbnail hash when a large thumbnail is
			// set. Otherwise they use the regular hash.
			if (Application.getInstance().isHD() && AppUtils.isTabletDevice())
			{
				boolean hasLargeThumb = !pack.getThumbnailLarge().equals("false")
						&& !TextUtils.isEmpty(pack.getThumbnailLarge());

				String newHash = hasLargeThumb?
						pack.getThumbnailLargeHash():pack.getThumbnailHash();

				shouldDownload = thumbnailAvailable && !explicitlyDisabled
						&& (
						!hasThumbnailOnDisk
								|| (hasThumbnailOnDisk && !oldHash.equals(newHash)));
			} else {
				shouldDownload = thumbnailAvailable && !explicitlyDisabled
						&& (
						!hasThumbnailOnDisk
								|| (hasThumbnailOnDisk && !oldHash.equals(pack.getThumbnailHash())));
			}

			if (shouldDownload) {
				ThumbnailTask task = new ThumbnailTask(pack);
				AsyncTaskHandler.getInstance().enqueueTask(task, AsyncTaskHandler.TaskPriority.Priority);
			}
		}
	}

    /**
     * Uses the activeProfileID cache that syncPacks fills. Returns null, never an empty list, when
     * there is no cache, no entry for the profile, or no packs under that filter.
     */
    public ArrayList<Pack> getPacksForFilter(String filter) {
        try {
            if (cachedPacksDataMap == null) return null;
            HashMap<String, ArrayList<Pack>> cached = cachedPacksDataMap.get(activeProfileID);
            if (cached != null && cached.size() > 0) {
                ArrayList<Pack> filtered = cached.get(filter);

                if (filtered != null && !filtered.isEmpty()) {
                    return filtered;
                }
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }

        return null;
    }

	/**
	 * Asks the toy for its profile when none is loaded or the loaded one's version is lower; the
	 * reply then goes through updateProfile.
	 */
	public void refreshProfileIfOlder(double profileVersion)
	{
		if(profile == null || profile.getVersion() < profileVersion)
		{
			getProfileFromToy();
		}
	}
	// **********************************************

    // ********* SETUP ***********
	public void setSetupState(String setupState)
	{
		this.setupState = setupState;
	}

	public String getSetupState()
	{
		return setupState;
	}

	public void setSetupStatus(String status)
	{
		this.setupStatus = status;
	}

	public String getSetupStatus()
	{
		return setupStatus;
	}

    /**
     * Queues a SetupPatchesTask at ASAP priority only when none is running and no installs are
     * pending. setupInProgress is set first, so a second call before the task finishes is ignored.
     */
    public void startSetupPatches()
    {
        AppLog.info("Setup: is in progress %b, pending installs %d", setupInProgress, pendingInstallsCount);

        if(!setupInProgress && pendingInstallsCount <= 0)
        {
            setupInProgress = true;
            // don't wait
            AsyncTaskHandler.getInstance().enqueueTask(new SetupPatchesTask(this), AsyncTaskHandler.TaskPriority.ASAP);
        }
    }

	public int getInstalledCount()
	{
		return installedCount;
	}

	public void setInstalledCount(int count)
	{
		installedCount = count;
	}

	public int getPendingInstallsCount()
	{
		return pendingInstallsCount;
	}

	public void setPendingInstallsCount(int count)
	{
		pendingInstallsCount = count;
	}

	//*********** MISC stuff ***************
	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String address)
	{
		macAddress = address;
	}

	public void setDspEnabled(boolean flag)
	{
		dspEnabled = flag;
	}

	public boolean isDspEnabled()
	{
		return dspEnabled;
	}

	/**
	 * Stores the flag locally, then sends it as "DSP". A failed send is logged, and the local
	 * value stays changed.
	 */
	public void setSensorState(boolean status)
	{
		setDspEnabled(status);
		try
		{
			JSONObject object = new JSONObject();
			object.put("DSP", status);
			SocketConnectionManager.getInstance().send(this,
					object.toString(), ToyMessenger.MessageType.SET_SENSOR_STATE, null);
		}catch (Exception e)
		{
			AppLog.warn(e);
		}
	}

	//*********** PendingFlags related ************

	public void addPendingFlag(String flagString)
	{
		if(pendingFlags == null)
		{
			pendingFlags = new HashMap<String, Boolean>();
		}

		pendingFlags.put(flagString, false);
	}

	public boolean hasPendingFlag(String flagString)
	{
		if (!TextUtils.isEmpty(flagString) || pendingFlags != null)
		{
			return pendingFlags.containsKey(flagString);
		}
		return false;
	}

	/**
	 * Counts the server OS images whose "version" string sorts after the toy's firmware version.
	 * It then resets installedCount to 0, stores the pending count and clears setupInProgress on
	 * the device.
	 */
	public static class SetupPatchesTask extends AsyncTaskHandler.AsyncTask2<Boolean>
	{
		ToyDevice toyDevice = null;

		public SetupPatchesTask(ToyDevice toyDevice)
		{
			this.toyDevice = toyDevice;
			this.setPersistent(false);
			this.setTag(String.format("FWPCU_%s", this.toyDevice.getCharacterId()));
		}

		@Override
		public Boolean call() throws JSONException
		{
			JSONArray osImagesInfo = ServerApi.getOsImages(toyDevice.getCharacterId(), toyDevice.getToySerialNumber());
			if(osImagesInfo == null)
			{
				AppLog.debug("Setup: no remaining patches data from server");
				return false;
			}

			int pendingCount = 0;
			for(int i = 0 ; i < osImagesInfo.length() ; i++)
			{
				String currentVersion = toyDevice.toyFirmwareVersion;
				String newVersion = osImagesInfo.getJSONObject(i).optString("version");
				// A plain lexicographic string comparison. For example, current "2.3.0" against
				// server "2.4.0" counts as pending.
				if(newVersion.compareTo(currentVersion) > 0)
				{
					AppLog.info("Setup: current %s ::: pending %s", currentVersion, newVersion);
					pendingCount ++;
				}
			}

			toyDevice.installedCount = 0;
			toyDevice.pendingInstallsCount = pendingCount;
			toyDevice.setupInProgress = false;
			AppLog.info("Setup: patches data, installed = %d, pending = %d", toyDevice.installedCount, toyDevice.pendingInstallsCount);

			return true;
		}
	}


    /**
     * An inner class: call() runs the enclosing device's syncPacks, and the tag combines that
     * device's toy id, profile id, product id and character id. The task is persistent, unlike the
     * other two task types.
     */
    public class PacksMetaTask extends AsyncTaskHandler.AsyncTask2<Boolean>
    {
        ToyDevice toyDevice = null;

        public PacksMetaTask(ToyDevice toyDevice)
        {
            this.toyDevice = toyDevice;
            this.setPersistent(true);
            this.setTag(String.format("PMD_%s_%s_%s_%s",
                    uniqueToyId, activeProfileID, AppUtils.getProductId(), characterId));
        }

        @Override
        public Boolean call()
        {
            Boolean retval = syncPacks();
            // Drops the reference once the sync returns, so a task that is kept around doesn't
            // hold the device.
            toyDevice = null;
            return retval;
        }
    }

    /**
     * Downloads one pack's thumbnail, then loads the PNG into ImageCacheManager under the key
     * "ThumbLoaded-" plus its path, but only if the file now exists. It always returns true,
     * whether or not the download produced a file.
     */
    public static class ThumbnailTask extends AsyncTaskHandler.AsyncTask2<Boolean>
	{
		Pack pack = null;
		public String thumbnailName = null;
		public String thumbnailKey = null;

		public ThumbnailTask(Pack pack)
		{
			this.pack = pack;
			this.setPersistent(false);
			this.setTag(String.format("PTD_%s", this.pack.getId()));
		}

		@Override
		public Boolean call()
		{
			ThumbnailCache.ThumbnailDownloader downloader = new ThumbnailCache.ThumbnailDownloader();
			downloader.downloadThumbnail(pack);
			// kick off the reload
			String thumbnailPngPath = ContentPackManager.getThumbnailPngPath(
					pack.getId());
			if(ContentPackManager.fileExists(thumbnailPngPath))
			{
				ImageCacheManager.getInstance().loadImage(thumbnailPngPath,
						"ThumbLoaded-" + thumbnailPngPath, true, 256);
			}

			return true;
		}
	}

}
