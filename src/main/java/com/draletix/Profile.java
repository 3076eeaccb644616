/*
 * Holds a user profile: fixed fields plus a free-form key/value store, kept both as the json
 * string and as the parsed JSONObject data, with a version number stored inside it. Each setter
 * records the change in pendingUpdates, and setJson also asks ProfileManager to save profiles.
 * setValue, putAll and mergeJson bump the version, which notifies ProfileManager, and then go
 * through setJson. The AndSave variants only rewrite json and record it as pending. In
 * embedded-toy apps, recordSkimmed also keeps a subset of keys in skimmedData under a lock on
 * SKIMMED_VERSION_KEY, for a smaller sync payload.
 */
package com.draletix;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.draletix.android.Application;
import com.draletix.util.AppLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
	
	@Expose
	@SerializedName("name")
	private String name;
	
	@Expose
	@SerializedName("json")
	private String json;
	
	@Expose
	@SerializedName("birthdate")
	private String birthdate;
		
	@Expose
	@SerializedName("age")
	private int age;
	
	@Expose
	@SerializedName("gender")
	private String gender;
	
	@Expose
	@SerializedName("coins")
	private int coins;
	
	@Expose
	@SerializedName("customer")
	private String customer;
	
	@Expose
	@SerializedName("profile")
	private String profile;
	
	@Expose
	@SerializedName("interests")
	private HashMap<String, String> interests;
	
	@Expose
	@SerializedName("playedActivitiesCount")
	private int playedActivitiesCount;
	
	/**
	 * Parsed form of json; ensureData builds it, and writers update it first and then serialize it
	 * back into json.
	 */
	private JSONObject data;
	/**
	 * Stored into data as a string such as "2.0"; getSkimmedJson puts it as a number instead.
	 */
	private double version;
	/**
	 * Change log from field name to string value, filled by recordPending; reload refills it with
	 * every field.
	 */
	private JSONObject pendingUpdates;
	/**
	 * Subset of data whose keys pass isSkimmedKey; it is read and written only under the
	 * SKIMMED_VERSION_KEY lock.
	 */
	private JSONObject skimmedData;
	
	/**
	 * The constant string itself serves as the monitor, so every Profile instance shares one lock.
	 */
	public final static String SKIMMED_VERSION_KEY = "SKIMMED_PROFILE_VERSION_KEY";
	
	//Map keys
	public static final String POWER_ONE_KEY = "powerOne";
	public static final String POWER_TWO_KEY = "powerTwo";
	public static final String TEAM_KEY = "team";
	public static final String TEAM_SIZE_KEY = "tSize";
	public static final String THUMBNAIL_NAME_FORMAT = "tn_%d";
	public static final String THUMBNAIL_ONE_FORMAT = "tn1_%d";
	public static final String THUMBNAIL_TWO_FORMAT = "tn2_%d";
	public static final String TEAM_PHOTO_ONE_FORMAT = "tp1_%d";
	public static final String TEAM_PHOTO_TWO_FORMAT = "tp2_%d";
	public static final String GUARD_SET_KEY = "guardSet";
	public static final String ALARM_KEY = "alarm";
	public static final String AGE_KEY = "age";
	public static final String STATUS_FORMAT = "status.%s";
	public static final String STATUS_PREFIX = "status.";
	public static final String PHRASES_KEY = "_phrases";
	public static final String VERSION_KEY = "version";
	public static final String TIMES_RAN_KEY = "timesRan.7038";
	public static final String INTRO_PROGRESS_KEY = "introProgress";
	public static final String DSP_KEY = "DSP";
	public final static String HERO_NAME_ONE_KEY = "heroNameOne";
	public final static String HERO_NAME_TWO_KEY = "heroNameTwo";
	
	/**
	 * The argument becomes the profile id while name starts empty. The default json is parsed,
	 * then version 1 is written into it as "1.0" and saved back.
	 */
	public Profile(String name) {
		
		this.setName("");
		this.setBirthdate("");
		this.setCustomer("");
		this.setProfile(name);
		this.setGender("");
		this.setCoins(0);
		this.setAge(0);
		this.setJson("{\"tutorial_completed\": \"false\"," +
				"\"color\": \"0\"}");
		this.setPlayedActivitiesCount(0);
		
		version = 1;
		
		ensureData();
		
		try {
			data.put(VERSION_KEY, Double.toString(version));
			setJson(data.toString());
		} catch (Exception ex) {
			AppLog.warn(ex);
		}
	}
	
	public Profile(JSONObject profileJson) {
		
		this.setName(profileJson.optString("name"));
		this.setBirthdate(profileJson.optString("birthdate"));
		this.setCustomer(profileJson.optString("customer"));
		// The profile field is filled from the "id" key, and the played activities count from
		// "progress".
		this.setProfile(profileJson.optString("id"));
		this.setGender(profileJson.optString("gender"));
		this.setCoins(profileJson.optInt("coins"));
		this.setAge(profileJson.optInt("age"));
    	this.setJson(profileJson.optString("json"));
    	this.setPlayedActivitiesCount(profileJson.optInt("progress"));
    	
    	ensureData();
    	
    	String versionString = getString(VERSION_KEY);
    	if (!TextUtils.isEmpty(versionString)) {
    		// A missing or zero version becomes 1. A version string that is not a number throws
    		// NumberFormatException out of the constructor, because this parse sits outside the
    		// try.
    		double dbl = Double.parseDouble(versionString);
    		if (dbl == 0) {
    			version = 1;
    		} else
    		{
    			version = dbl;
    		}
    	} else {
    		
    		version = 1;
    	}
    	
    	try {
			// Writes back the normalized version, so a stored "0" comes back as "1.0".
			data.put(VERSION_KEY, Double.toString(version));
			setJson(data.toString());
		} catch (Exception ex) {
			AppLog.warn(ex);
		}
    }
	
    public String getName() {
    	return name;
    }
    
    public String getProfile() {
    	return profile;
    }
    
    public String getBirthdate() {
    	return birthdate;
    }
    
    public String getGender() {
    	return gender;
    }
    
    public String getCustomer() {
    	return customer;
    }
    
    public int getAge() {
    	return age;
    }
    
    public int getCoins() {
    	return coins;
    }
    
    public void setProfile(String profile) {
    	
    	this.profile = profile;
    	
    	recordPending("profile", profile);
    }
    
    public void setName(String name) {

    	this.name = name;
    	recordPending("name", name);   
    }
    
    public void setCoins(int coins) {
    	
    	this.coins = coins;
    	recordPending("coins", Integer.toString(coins));
    }
    
    public void setBirthdate(String birthdate) {
    	
    	this.birthdate = birthdate;
    	recordPending("birthdate", birthdate);
    }
    
    public void setCustomer(String customer) {
    	
    	this.customer = customer;
    	
    	recordPending("customer", customer);
    }
    
    public void setGender(String gender) {
    	
    	this.gender = gender;
    	recordPending("gender", gender);
    }
    
    public void setAge(int age) {
    	
    	this.age = age;
    	recordPending("age", Integer.toString(age));
    }
    
    
    public double getVersion() {
    	
    	return version;
    }
    
    /**
     * A NaN version is set to 2 before the increment, so it ends at 3; otherwise 1.0 becomes 2.0.
     * The new value goes into data but json is not rewritten here, so callers must serialize data
     * afterward.
     */
    private void incrementVersion() throws JSONException{
    	
    	if (Double.isNaN(version)) {
    		version = 2;
    	}
    	version++;
    	
    	AppLog.debug("Profile version update: %f", version);
    	data.put(VERSION_KEY, Double.toString(version));
    	
    	if(version > 1 ){
			
			ProfileManager.sendProfileForBle(version);
		}
    }
    
    public String getJson() {
    	return json;
    }
    
    /**
     * Filters all of data through isSkimmedKey, unlike getSkimmedJson, which returns only the
     * values recorded since the last clear. The result is never null and is "{}" when nothing
     * qualifies.
     */
    public String buildSkimmedJson() {
    	
    	// The set of keys
    	JSONObject outputJson = new JSONObject();
    	
    	// Stats
    	int selectedKeys = 0;
    	int rejectedKeys = 0;
    	
    	// Add all skimmed keys that have a value
    	try {
        	
        	Iterator<String> iter = data.keys();
        	while (iter.hasNext()) {
        		String key = iter.next();
        		// Values are cast to String, so a number, boolean or nested value throws. The
        		// error is logged, and the loop ends with only the keys already selected.
        		String value = (String) data.get(key);
        		
        		// Select only skimmed keys with non-empty values
        		if (!TextUtils.isEmpty(value) && isSkimmedKey(key)) {
        			selectedKeys++;
        			outputJson.put(key, value);
        		} else {
        			rejectedKeys++;
        		}
        	}
    	} catch (Exception ex) {
    		AppLog.warn(ex);
    	}
    	
    	// Collect keys and their final stats
    	int totalKeys = selectedKeys + rejectedKeys;
    	
    	// Stringify the json
    	String output = outputJson.toString();
    	AppLog.debug("Profile: Partial skimmed Json: selected keys = %d/%d, rejected keys = %d/%d, json = %s",
    			selectedKeys, totalKeys, rejectedKeys, totalKeys, output);
    	return output;
    }

    public String getSkimmedJson() {
    	
    	synchronized (SKIMMED_VERSION_KEY) {
    		
    		try {
    			
        	    // Nothing recorded, or only an empty object, yields null, which buildSyncPayload
        	    // treats as no payload.
        	    if (skimmedData != null && skimmedData.length() > 0) {
        	    	// Adds the version as a number to the stored subset itself, so it stays there
        	    	// for later calls.
        	    	skimmedData.putOpt(VERSION_KEY, version);
        	    	String output = skimmedData.toString();
        	    	return output;
        	    }
    		} catch (Exception ex) {
    			AppLog.warn(ex);
    		}
    		
    		// None found
    		return null;
		}
    }
    
    private boolean isSkimmedKey(String key) {
    	
    	// Accepts exact keys and prefixes: "ALARM_TIME_2" and "status.battery" pass, while "color"
    	// is rejected.
    	if (key.equals(Profile.DSP_KEY)
				|| key.equals(Profile.GUARD_SET_KEY)
				|| key.equals(ALARM_KEY) 
				|| key.startsWith("ALARM_TIME_") 
				|| key.startsWith("REPEAT_DAYS_")
				|| key.equals("SCHEDULED_ALARMS")
				|| key.startsWith(Profile.STATUS_PREFIX)
				|| key.equals(Profile.VERSION_KEY)
				|| key.equals(Profile.TIMES_RAN_KEY)
				|| key.equals(Profile.INTRO_PROGRESS_KEY)
				|| key.equals(Profile.PHRASES_KEY)) {
    		
    		return true;
    	} else {
    		
    		return false;
    	}
    }

    public void setJson(String json) {
    	
    	// Both an empty string and the literal text "null" clear the field, but the raw argument
    	// is what gets recorded as pending.
    	if (TextUtils.isEmpty(json) || json.equals("null")) {
    		this.json = null;
    	} else {
    		this.json = json;
    	}
    	
    	recordPending("json", json);
    	
    	ProfileManager.saveProfiles();
    }
    
    private void ensureData() {
    	
    	// With an empty json, data is left as it was instead of being reset; a parse failure is
    	// logged and also keeps the previous data.
    	if (!TextUtils.isEmpty(json)) {
    		
    		try {
    			data = new JSONObject(json);
    		} catch (Exception ex) {
    			AppLog.warn(ex);
    		}
    	}
    	
    	if (data == null) {	
    		data = new JSONObject();
    	}
    }
    
    public void setValue(String key, String value) {
    	
    	// An empty json is replaced by "{}" and reparsed, which resets data to an empty object
    	// before the new key is added.
    	if (TextUtils.isEmpty(json)) {
    		json = "{}";
    		ensureData();
    	}
    	
    	if (data == null) {
    		ensureData();
    	}
    	
    	try {
    		// The version is bumped once per call, before the put.
    		incrementVersion();
    		data.put(key, value);
    		recordSkimmed(key, value);
    		setJson(data.toString());
    	} catch (Exception ex) {
    		AppLog.warn(ex);
    	}
    }
    
    public void putAll(Map<String, String> json) {
    	
    	// Null or empty input returns early without touching the version or json.
    	if (json == null || json.size() == 0) {
    		
    		return;
    	}

    	if (TextUtils.isEmpty(this.json)) {
    		this.json = "{}";
    		ensureData();
    	}

    	if (this.data == null) {
    		ensureData();
    	}

    	try {
    		for (String key : json.keySet()) {
    			
    			String value = json.get(key);
    			data.put(key, value);
    			recordSkimmed(key, value);
    		}

    		// The version is bumped once for the whole batch, not once per key.
    		incrementVersion();
    		setJson(this.data.toString());
    		
    	} catch (Exception ex) {
    		AppLog.warn(ex);
    	}
    }
    
    public void mergeJson(JSONObject json) {

    	if (json == null || json.length() == 0) {

    		return;
    	}

    	if (TextUtils.isEmpty(this.json)) {
    		this.json = "{}";
    		ensureData();
    	}

    	if (this.data == null) {
    		ensureData();
    	}

    	try {
    		// Iterate through each key
    		for (Iterator<String> i = json.keys(); i.hasNext();) {
    			
    			String key = i.next();
    			// getString turns numbers and booleans into their string form, so data keeps only
    			// strings from this path.
    			String value = json.getString(key);
    			data.put(key, value);
    			recordSkimmed(key, value);
    		}
    		
    		incrementVersion();
    		setJson(this.data.toString());
    		
    	} catch (Exception ex) {
    		AppLog.warn(ex);
    	}
    }
    
    public void mergeAndSaveJson(JSONObject json) {

    	if (json == null || json.length() == 0) {

    		return;
    	}

    	if (TextUtils.isEmpty(this.json)) {
    		this.json = "{}";
    		ensureData();
    	}

    	if (this.data == null) {
    		ensureData();
    	}

    	try {
    		// Iterate through each key
    		for (Iterator<String> i = json.keys(); i.hasNext();) {
    			
    			String key = i.next();
    			String value = json.getString(key);
    			data.put(key, value);
    			recordSkimmed(key, value);
    		}
    		
    		// json is written directly instead of through setJson: there is no empty or "null"
    		// handling, no version bump and no ProfileManager save.
    		this.json = data.toString();
    		recordPending("json", this.json);
    		
    	} catch (Exception ex) {
    		AppLog.warn(ex);
    	}
    }
    
    public void putAndSave(String key, String value) {

    	if (TextUtils.isEmpty(this.json)) {
    		this.json = "{}";
    		ensureData();
    	}

    	if (this.data == null) {
    		ensureData();
    	}

    	try {
    		data.put(key, value);
    		recordSkimmed(key, value);
    		
    		// Like the other AndSave methods, this skips the version bump and the ProfileManager
    		// save that setValue performs.
    		this.json = data.toString();
    	    recordPending("json", this.json);
    	} catch (Exception ex) {
    		AppLog.warn(ex);
    	}
    }
    
    public void putAllAndSave(Map<String, String> json) {
    	
    	if (json == null || json.size() == 0) {
    		
    		return;
    	}

    	if (TextUtils.isEmpty(this.json)) {
    		this.json = "{}";
    		ensureData();
    	}

    	if (this.data == null) {
    		ensureData();
    	}

    	try {
    		for (String key : json.keySet()) {
    			
    			String value = json.get(key);
    			data.put(key, value);
    			recordSkimmed(key, value);
    		}

    		this.json = data.toString();
    		recordPending("json", this.json);
    		
    	} catch (Exception ex) {
    		AppLog.warn(ex);
    	}
    }
    
    public String getString(String key) {
    	
    	// An empty json returns null even if data still holds entries.
    	if (TextUtils.isEmpty(json)) {
    		return null;
    	}
    	
    	String data = null;
    	
    	if (this.data == null) {
    		ensureData();
    	}
    	
    	try {
    		if (this.data != null && this.data.has(key)) {
    			data = this.data.getString(key);
    		}
    	} catch (JSONException ex) {
    		AppLog.warn(ex);
    	}
    	
    	return data;
    }
    
    public void setPlayedActivitiesCount(int count) {
    	
    	playedActivitiesCount = count;
    	
    	recordPending("playedActivitiesCount", Integer.toString(playedActivitiesCount));
    }
    
    public int getPlayedActivitiesCount() {
    	
    	return playedActivitiesCount;
    }
    
    public void markPackCompleted(String packid) {
    	
    	// Goes through setValue, so each completed pack bumps the version; pack "p7" sets
    	// PackCompleted_p7 to "true".
    	setValue("PackCompleted_" + packid, "true");
    }
    
    private void recordPending(String key, String value) {
    	
    	if (pendingUpdates == null) {
    		pendingUpdates = new JSONObject();
    	}
    	
    	try {
    		// putOpt does nothing for a null value, so setting a field to null is not recorded.
    		pendingUpdates.putOpt(key, value);
    	} catch (Exception ex) {
    		AppLog.warn(ex);
    	}
    }
    
    public JSONObject getPendingUpdates() {
    	
    	return pendingUpdates;
    }
    
    /**
     * Builds a payload holding the profile id and its skimmed json.
     * 
     * @param clear true to build the skimmed json from all profile data,
     *              false to use the recorded skimmed data
     */
    public JSONObject buildSyncPayload(boolean clear) {
    	
    	try {
    		// buildSkimmedJson always returns a string, so on the clear path the fallback below is
    		// reached only when building the payload throws.
    		String json = clear
    				? buildSkimmedJson()
    				: getSkimmedJson();
    		
    		if (json != null) {
    			
    	    	JSONObject payload = new JSONObject();
    	    	payload.put("profile", profile);
    	    	payload.put("json", json);
    	    	
    	    	AppLog.debug("Profile: Skimmed profile json = %s", json);
    	    	return payload;
    		}
    	} catch (Exception ex) {
    		AppLog.warn(ex);
    	}
    	
    	// Fall back to the pending updates
    	return clear ? pendingUpdates : null; 
    }
    
    public void clearSkimmedData() {
    	
    	// Drops the recorded subset under the shared lock so it cannot interleave with
    	// recordSkimmed or getSkimmedJson.
    	synchronized (SKIMMED_VERSION_KEY) {
    		
			skimmedData = null;
		}
    }
    
    public void recordSkimmed(String key, String value) {
    	
    	// Outside embedded-toy apps nothing is recorded and skimmedData stays null, so
    	// getSkimmedJson returns null.
    	if (!Application.getInstance().isEmbeddedToy()) {
    		
    		return;
    	}
    	
    	synchronized (SKIMMED_VERSION_KEY) {
    		
    		try {
    			
    	    	if (skimmedData == null) {
    	    		// Created even when the key is rejected; getSkimmedJson then sees an empty
    	    		// object and still returns null.
    	    		skimmedData = new JSONObject();
    	    	}
    	    	
    	    	if (!TextUtils.isEmpty(value) && isSkimmedKey(key)) {
    	    		
    	    		skimmedData.put(key, value);
    	    	}
    		} catch (Exception ex) {
    			AppLog.warn(ex);
    		}
		}
    }
    
    public void reload() {
    	
    	// Reparses json into data; on a parse failure the previous data is kept.
    	ensureData();
    	
    	// Re-records every field so pendingUpdates holds the whole profile again.
    	recordPending("profile", this.profile);
    	recordPending("name", this.name);
    	recordPending("coins", Integer.toString(this.coins));
    	recordPending("birthdate", this.birthdate);
    	recordPending("customer", this.customer);
    	recordPending("gender", this.gender);
    	recordPending("age", Integer.toString(this.age));
    	recordPending("json", this.json);
    	recordPending("playedActivitiesCount", Integer.toString(this.playedActivitiesCount));
    	
    	// optDouble parses the stored string, so "3.0" gives 3.0; a missing version gives NaN,
    	// which becomes 2 here rather than the 1 used by the constructors.
    	this.version = this.data.optDouble(VERSION_KEY);
    	if(Double.isNaN(version)) {
    		
    		version = 2;
    	}
    }
    
    public boolean isComplete() {
    	
    	// Requires both a non-empty name and a powerOne value in the json store.
    	return !TextUtils.isEmpty(getName()) && !TextUtils.isEmpty(getString(Profile.POWER_ONE_KEY));
    }
    
    public boolean getDspStatus() {
    	
    	boolean dspStatus = true;
    	try {
    		
    		String value =  getString(DSP_KEY);
    		if (!TextUtils.isEmpty(value)) {
    			// Boolean.valueOf makes any text other than "true", in any letter case, read as
    			// false.
    			dspStatus = Boolean.valueOf(value);
    			AppLog.info("Sensor: dsp status flag found");
    			return dspStatus; 	
    		}

    		AppLog.info("Sensor: dsp status flag not found");
    		// Only for app type 1, a flag left in Preferences is moved into the profile. It is
    		// written through setValue, which bumps the version, an update is scheduled, and the
    		// preference is removed so the move happens once.
    		if (Application.getInstance().getSmartToyAppType() == 1
        			&& Preferences.containsKey(DSP_KEY)) {
        		
    			dspStatus = Preferences.getBoolean(DSP_KEY);
    			setValue(DSP_KEY, Boolean.toString(dspStatus));
    			ProfileManager.scheduleProfileUpdate(false);
    			Preferences.remove(DSP_KEY);
    			
    			// Port it to dsp status flag
    			AppLog.debug("Sensor: porting dsp status flag from user defaults, value: %b", dspStatus);
    			return dspStatus;
    		}
    	} catch (Exception ex) {
    		AppLog.error(ex);
    	}
    	
    	AppLog.info("Sensor: dsp status not found, returning default");
    	// Default when no flag is found or reading it fails.
    	return true;
    }
}
