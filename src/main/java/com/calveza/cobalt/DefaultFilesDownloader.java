/*
 * Fetches the current acoustic model and model-config descriptors from the server and downloads
 * each zip whose hash differs from the one saved in preferences. Any downloaded zips are unzipped
 * into the cobalt directory, and only then are their new hashes stored. After that the app is
 * flagged to quit on pause and the download folder is deleted. The task returns true when the
 * server info was obtained and false otherwise.
 */
package com.calveza.cobalt;

import com.draletix.AsyncTaskHandler;
import com.draletix.ContentPackManager;
import com.draletix.Preferences;
import com.draletix.android.Application;
import com.draletix.http.ServerApi;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

import java.io.File;

import org.json.JSONObject;

public class DefaultFilesDownloader  extends AsyncTaskHandler.AsyncTask2<Boolean>{

	/**
	 * Tag used to identify this task with the async task handler.
	 */
	public static final String DOWNLOAD_TAG = "TAG_DownloadCobaltDefaultFiles";
	
	public DefaultFilesDownloader() {
		super();
		setTag(DOWNLOAD_TAG);
	}
	
	@Override
	public Boolean call() {
		JSONObject info = ServerApi.getCobaltFiles();
		if(info != null) {
			String amHash = info.optJSONObject("am").optString("hash");
			String amConfigHash = info.optJSONObject("amconfig").optString("hash");
			String downloadPath = ContentPackManager.getCobaltDirectory() + "download";
			
			String amVersion = Preferences.getString("COBALT_AM_VERSION_KEY");
			// A hash that differs from the stored one, including when none has been stored yet,
			// triggers a download.
			if(!amHash.equals(amVersion)){
				AppLog.error("Cobalt: Downloading AM file. Hash = %s", amHash);
				new File(downloadPath).mkdirs();
				String location = info.optJSONObject("am").optString("location");
				ServerApi.downloadFile(String.format("%s%s", AppUtils.SERVER_URL, location), downloadPath + File.separator + "am.zip", null, null);
			}
			
			String amConfigVersion = Preferences.getString("COBALT_AMCONFIG_VERSION_KEY");
			if (!amConfigHash.equals(amConfigVersion)) {
				AppLog.error("Cobalt: Downloading AM Config file. Hash = %s", amConfigHash);
				new File(downloadPath).mkdirs();
				String location = info.optJSONObject("amconfig").optString("location");
				ServerApi.downloadFile(String.format("%s%s", AppUtils.SERVER_URL, location), downloadPath + File.separator + "amconfig.zip", null, null);
			}
			// The download folder exists only when a download was attempted or left over, so
			// unzipping and the forced quit happen only in that case.
			if (ContentPackManager.fileExists(downloadPath)) {
				if (ContentPackManager.fileExists(downloadPath + File.separator + "am.zip")) {
					AppUtils.unzipFile(downloadPath + File.separator + "am.zip", ContentPackManager.getCobaltDirectory(), null);
					// The hash is saved only after unzipping, so if no zip was produced the
					// download is tried again on the next run.
					Preferences.putString("COBALT_AM_VERSION_KEY", amHash);
				}
				if (ContentPackManager.fileExists(downloadPath + File.separator + "amconfig.zip")) {
					AppUtils.unzipFile(downloadPath + File.separator + "amconfig.zip", ContentPackManager.getCobaltDirectory(), null);
					Preferences.putString("COBALT_AMCONFIG_VERSION_KEY", amConfigHash);
				}
				Application.getInstance().getSmartToyApplicationDelegate().forceQuitAppOnPause();
				ContentPackManager.deleteDirectory(downloadPath);
			}
			return true;
		}
		return false;
	}
}
