/*
 * Describes one content pack and builds it from either a JSON object or a string-keyed map, both
 * of which fill the same fields through the setters. Whether a pack is downloaded is not taken
 * from the source. It is read from Preferences under a key made of the pack id and version id.
 * When the source carries a non-empty json string, parsePreRequisites turns its pre-requisites
 * array into PreRequisite objects; otherwise the list stays null. copy rebuilds a pack field by
 * field and re-parses the list instead of sharing it.
 */
package com.draletix;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.draletix.android.Application;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pack {
	
	@Expose
	@SerializedName("name")
	private String name;
	
	@Expose
	@SerializedName("id")
	private String id;

	@Expose
	@SerializedName("tags")
	private String tags;
	
	@Expose
	@SerializedName("partnerID")
	private String partnerId;
	
	@Expose
	@SerializedName("description")
	private String description;
	
	@Expose
	@SerializedName("descriptionLong")
	private String descriptionLong;
	
	@Expose
	@SerializedName("price")
	private String price;
	
	@Expose
	@SerializedName("questions")
	private String questions;
	
	@Expose
	@SerializedName("thumbnail")
	private String thumbnail;
	
	@Expose
	@SerializedName("thumbnailLarge")
	private String thumbnailLarge;
	
	@Expose
	@SerializedName("versionId")
	private String versionId;
	
	@Expose
	@SerializedName("purchased")
	private Boolean purchased;
	
	@Expose
	@SerializedName("activated")
	private Boolean activated;
	
	@Expose
	@SerializedName("download")
	private Boolean downloaded;
	
	@Expose
	@SerializedName("thumbnailHash")
	private String thumbnailHash;
	
	@Expose
	@SerializedName("thumbnailLargeHash")
	private String thumbnailLargeHash;
	
	/**
	 * Kept as a float: fromJson narrows the double it reads, and fromMap never sets it, so a
	 * map-built pack keeps 0.
	 */
	@Expose
	@SerializedName("filesCount")
	private float filesCount;
	
	@Expose
	@SerializedName("contentDetails")
	private String contentDetails;
	
	@Expose
	@SerializedName("json")
	private String json;
	
	/**
	 * Filled only by parsePreRequisites from the "pre-requisites" array inside the json string,
	 * not from this serialized name; it stays null until that runs on a non-empty json.
	 */
	@Expose
	@SerializedName("pre-reqs")
	private ArrayList<PreRequisite> preRequisites;
	public static final String PRE_REQUISITES_KEY = "pre-requisites";
	
	/**
	 * Missing string fields become empty strings (thumbnail hashes stay null), missing booleans
	 * false, and a missing filesCount becomes NaN rather than 0.
	 */
	public static Pack fromJson(JSONObject json) {
		
		Pack pack = new Pack();
		pack.setName(json.optString("name"));
		pack.setId(json.optString("id"));
		pack.setTags(json.optString("tags"));
		pack.setPartnerId(json.optString("partnerID"));
		pack.setDescription(json.optString("description"));
		pack.setDescriptionLong(json.optString("descriptionLong"));
		pack.setPrice(json.optString("price"));
		pack.setQuestions(json.optString("questions"));
		pack.setThumbnail(json.optString("thumbnail"));
		pack.setThumbnailLarge(json.optString("thumbnailLarge"));
		pack.setVersionId(json.optString("versionId"));
		pack.setActivated(json.optBoolean("activated"));
		pack.setPurchased(json.optBoolean("purchased"));
		pack.setFilesCount((float) json.optDouble("filesCount"));
		// Download state is tracked per pack version: id "a1" with versionId "3" reads the flag
		// PackDownload_a1_3, so a new version is looked up under its own flag.
		pack.setDownloaded(Preferences.getBoolean(String.format("PackDownload_%s_%s", pack.getId(), pack.getVersionId())));
		
		// Hash fields are set only for non-empty values, so an absent hash stays null, and
		// isThumbnailAvailable depends on that null.
		String authString = json.optString("thumbnailHash");
    	if (!TextUtils.isEmpty(authString)){
    		pack.setThumbnailHash(authString);
    	}
    	
    	authString = json.optString("thumbnailLargeHash");
    	if (!TextUtils.isEmpty(authString)){
    		pack.setThumbnailLargeHash(authString);
    	}
    	
    	authString = json.optString("contentDetails");
    	if (!authString.equals("")) {
    		pack.setContentDetails(authString);
    	}
    	
    	authString = json.optString("json");
    	if (!authString.equals("")) {
    		pack.setJson(authString);
    		// The json must be stored first because parsePreRequisites reads the field, not an
    		// argument.
    		pack.parsePreRequisites();
    	}
    	
    	return pack;
    }
	
	/**
	 * Each value is cast to String, so a non-String entry throws ClassCastException; filesCount is
	 * not read here and keeps its default of 0.
	 */
	public static Pack fromMap(HashMap<String, Object> map) {
		
		Pack pack = new Pack();
		pack.setName((String) map.get("name"));
		pack.setId((String) map.get("id"));
		pack.setTags((String) map.get("tags"));
		pack.setPartnerId((String) map.get("partnerID"));
		pack.setDescription((String) map.get("description"));
		pack.setDescriptionLong((String) map.get("descriptionLong"));
		pack.setPrice((String) map.get("price"));
		pack.setQuestions((String) map.get("questions"));
		pack.setThumbnail((String) map.get("thumbnail"));
		pack.setThumbnailLarge((String) map.get("thumbnailLarge"));
		pack.setVersionId((String) map.get("versionId"));
		// Boolean.valueOf yields true only for "true" in any letter case; null or any other text
		// gives false.
		pack.setActivated(Boolean.valueOf((String) map.get("activated")));
		pack.setPurchased(Boolean.valueOf((String) map.get("purchased")));
		pack.setDownloaded(Preferences.getBoolean(String.format("PackDownload_%s_%s", pack.getId(), pack.getVersionId())));
		
		String authString = (String) map.get("thumbnailHash");
    	// Unlike fromJson, an empty hash string is kept here, because only null is skipped.
    	if (authString != null){
    		pack.setThumbnailHash(authString);
    	}
    	
    	authString = (String) map.get("thumbnailLargeHash");
    	if (authString != null){
    		pack.setThumbnailLargeHash(authString);
    	}
    	
    	authString = (String) map.get("contentDetails");
    	if (authString != null && !authString.equals("")) {
    		pack.setContentDetails(authString);
    	}
    	
    	authString = (String) map.get("json");
    	if (authString != null && !authString.equals("")) {
    		pack.setJson(authString);
    		pack.parsePreRequisites();
    	}
    	
    	return pack;
    }

	public Boolean getPurchased() {
		return purchased;
	}

	public void setPurchased(Boolean purchased) {
		this.purchased = purchased;
	}
	
	public Boolean getActivated() {
		return activated;
	}

	public void setActivated(Boolean activated) {
		this.activated = activated;
	}
	
	public Boolean getDownloaded() {
		
		return downloaded;
	}

	public void setDownloaded(Boolean downloaded){
		
		this.downloaded = downloaded;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescriptionLong() {
		return descriptionLong;
	}

	public void setDescriptionLong(String description) {
		this.descriptionLong = description;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	
	public String getQuestions() {
		return questions;
	}

	public void setQuestions(String questions) {
		this.questions = questions;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	
	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getThumbnailLarge() {
		return thumbnailLarge;
	}

	public void setThumbnailLarge(String thumbnailLarge) {
		this.thumbnailLarge = thumbnailLarge;
	}
	
	public String getThumbnailHash() {
		return thumbnailHash;
	}
	
	public String getThumbnailLargeHash(){
		
		return thumbnailLargeHash;
	}

	public void setThumbnailHash(String thumbnailHash) {
		this.thumbnailHash = thumbnailHash;
	}
	
	public void setThumbnailLargeHash(String thumbnailLargeHash){
		
		this.thumbnailLargeHash = thumbnailLargeHash;
	}
	
	public float getFilesCount() {
		return filesCount;
	}

	public void setFilesCount(float filesCount) {
		this.filesCount = filesCount;
	}
	 
	public String getContentDetails() {
		return contentDetails;
	}

	/**
	 * A null argument leaves the stored value unchanged. Every " ." is removed first, then every
	 * non-breaking space; for example "Art ." followed by a non-breaking space and "Music" becomes
	 * "Art", the space, "Music", and finally "ArtMusic".
	 */
	public void setContentDetails(String contentDetails) {
		
		if (contentDetails != null) {
			String details = contentDetails.replace(" .", "");
			this.contentDetails = details.replaceAll("\u00A0", "");
		}
	}
	
	public Pack copy() {
		
		Pack pack = new Pack();
		pack.setName(getName());
		pack.setId(getId());
		pack.setTags(getTags());
		pack.setPartnerId(getPartnerId());
		pack.setDescription(getDescription());
		pack.setDescriptionLong(getDescriptionLong());
		pack.setPrice(getPrice());
		pack.setQuestions(getQuestions());
		pack.setThumbnail(getThumbnail());
		pack.setThumbnailLarge(getThumbnailLarge());
		pack.setVersionId(getVersionId());
		pack.setActivated(getActivated());
		pack.setPurchased(getPurchased());
		pack.setFilesCount(getFilesCount());
		pack.setDownloaded(getDownloaded());
		pack.setThumbnailHash(getThumbnailHash());
		pack.setThumbnailLargeHash(getThumbnailLargeHash());
		pack.setContentDetails(getContentDetails());
		// json is copied and re-parsed so the copy gets its own pre-requisite list; with a null
		// json the list stays null.
		pack.setJson(getJson());
		pack.parsePreRequisites();
		
		return pack;
	}
	
	/**
	 * The small thumbnail hash is enough on any device; the large hash counts only when the app
	 * runs in HD mode on a tablet.
	 */
	public boolean isThumbnailAvailable() {
		
		return thumbnailHash != null ||
   			 (Application.getInstance().isHD() &&
   					 AppUtils.isTabletDevice() &&
   					 	thumbnailLargeHash != null);
	}
	
	public void setJson(String json) {
		
		this.json = json;
	}
	
	public String getJson() {
		
		return this.json;
	}
	
	//Parse the pre-requisites and add them to the array-list
	private void parsePreRequisites(){
		
		try {
			if (!TextUtils.isEmpty(json)) {
				// The list is replaced on every call, so re-parsing never appends to an old list.
				preRequisites = new ArrayList<PreRequisite>();
				  JSONObject root = new JSONObject(json);
				  JSONArray preRequisiteArray = root.optJSONArray(PRE_REQUISITES_KEY);
				  if(preRequisiteArray != null){
					  for (int i = 0; i < preRequisiteArray.length(); i++) {
						 // Each element is cast to String. A non-string element throws, the error
						 // is logged, and the list keeps only the entries parsed before it. A json
						 // string that is not an object, or one without the key, leaves an empty
						 // list.
						 PreRequisite preRequisite = new PreRequisite((String) preRequisiteArray.get(i));
						 preRequisites.add(preRequisite);
					  }
				  }
			}
		  } catch (Exception e) {
			 
			 AppLog.error(e);
		  }
	}

	/**
	 * Returns the internal list itself, or null when no json was parsed.
	 */
	public ArrayList<PreRequisite> getPreRequisites(){
		
		return preRequisites;
	}
}
