/*
 * Brings one content pack up to the version the server names, run as an async task whose call()
 * returns whether the pack ended in a usable state. checkAndDownload compares the id of the
 * locally saved snapshot with the server version id, and when they differ or the pack database is
 * missing, downloadPack fetches the new snapshot, prepares a versioned directory and hands its
 * file list to downloadFiles. That loop reuses unchanged files from the previous directory and
 * fetches the rest as zips through downloadBatch. Once every file is present, it records the new
 * version, saves the snapshot and deletes the old directory. Per-pack progress is kept in the
 * UpdatesInProgress preference so a directory left by an interrupted version can be cleaned on a
 * later run, and onFailure sets the flag the loop checks after each batch.
 */
package com.draletix;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draletix.activity2.ActivityManager2;
import com.draletix.android.Application;
import com.draletix.http.HttpRequests;
import com.draletix.http.ServerApi;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.calveza.cobalt.CobaltModelManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PackDownloadTask extends AsyncTaskHandler.AsyncTask2<Boolean>
		implements HttpRequests.DownloadListener {

	/**
	 * Files of the fetched version still to obtain; entries leave the list as they are copied or
	 * downloaded, so an empty list means nothing remains to fetch.
	 */
	private ArrayList<Map<String, String>> pendingFiles;
	/**
	 * File list of the snapshot saved after the last completed download, not of the server's new
	 * version; hasMatchingFile uses it to tell whether a file's hash is unchanged. It is empty for
	 * a pack with no saved snapshot, so then only mp3 files, checked by their own hash, can be
	 * reused.
	 */
	private ArrayList<Map<String, String>> remoteFiles;
	private String packId;
	private String versionId;
	/**
	 * Version of the old snapshot as text, set only when its id is above zero; downloadPack
	 * prefers it over the packs JSON entry to locate the previous directory.
	 */
	private String localVersion;
	/**
	 * Id of the snapshot just fetched, used as the new directory's version and stored in the packs
	 * JSON on success.
	 */
	private String remoteVersion;
	private String targetDir;
	/**
	 * Directory of the installed version that unchanged files are copied from; it is deleted after
	 * a successful update when it differs from targetDir.
	 */
	private String previousDir;
	private int downloadCount;
	/**
	 * Set by onFailure from the download callback and read after each batch to stop the loop.
	 */
	private boolean downloadFailed;
	private Pack packInfo;

	public final static String TAG_FORMAT = "TAG_DownloadPack:%s";
	public final static String PACKS_LIST_KEY = "NEW_PACKS_DOWNLOAD_LIST";

	public PackDownloadTask(Pack pack) {
        packInfo = pack;
        // The tag carries the pack id, e.g. id 17 gives TAG_DownloadPack:17.
        setTag(String.format(TAG_FORMAT, packInfo.getId()));
	}

    @Override
    public Boolean call() {
        return checkAndDownload(packInfo);
    }

	/**
	 * Returns true when no download is needed or the download path reports success; a null pack
	 * also yields true.
	 */
	private boolean checkAndDownload(Pack pack) {
		boolean success = true;

        if (pack != null) {
            packInfo = pack;
            int pid = 0;
            boolean newPack = false;
            packId = pack.getId();
            versionId = pack.getVersionId();

            // snapshot stored after the last completed download of this pack
            Gson gson = new Gson();
            Type gsonType = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            // A null snapshot means the pack was never fully downloaded, so it is treated as new
            // below.
            HashMap<String, Object> contentPackSnapshot = (HashMap<String, Object>) gson
                    .fromJson(ContentPackManager.readPackSnapshot(packId), gsonType);

            if (contentPackSnapshot == null) {
                remoteFiles = new ArrayList<Map<String, String>>();
                newPack = true;
            } else {
                if (!TextUtils
                        .isEmpty(ContentPackManager.getPacksJson().optString(packId))) {
                    // The packs JSON maps each pack id to its installed version; when an entry
                    // exists, that version's directory becomes the copy source.
                    previousDir = ContentPackManager.getPackDirectory(packId,
                            ContentPackManager.getPacksJson().optString(packId));
                }
                remoteFiles = (ArrayList<Map<String, String>>) contentPackSnapshot
                        .get("files");
                // Gson parses JSON numbers in an Object map as Double, so the id is read through
                // Double, e.g. 42.0 becomes 42.
                pid = ((Double) contentPackSnapshot.get("id")).intValue();
            }

            // Cleared on each check; it is set again below only from a positive snapshot id.
            localVersion = null;
            String packDbPath = ContentPackManager.getDatabasePathFor(packId, versionId);
            Boolean packDbExists = ContentPackManager.fileExists(packDbPath);
            AppLog.debug("Check for download needed.  Pack ID: " + packId
                    + ", localVersion: " + localVersion + " vs "
                    + "remoteId: " + packInfo.getVersionId() + ", does DB exist? "
                    + packDbExists + ", path: " + packDbPath);

            // Downloads when the stored snapshot id differs from the server's version id or the
            // pack DB is missing, as ContentPackManager.isPackOutdated decides. Integer.parseInt
            // throws NumberFormatException for a version id that is not a decimal integer.
            if (pid != Integer.parseInt(versionId) || !packDbExists) {
                // An id of zero means no snapshot, so localVersion stays null and downloadPack
                // falls back to the packs JSON.
                if (pid > 0) {
                    localVersion = String.valueOf(pid);
                }

                success = downloadPack();

                // Only packs with no earlier snapshot, fetched whole, go on the new-packs list.
                if (success && newPack && !downloadFailed) {
                    ActivityManager2.getInstance().updateNewPacksList(packId,
                            versionId, true);
                }
            }
        }

        return success;
	}

	/**
	 * Fetches the server snapshot for versionId and installs it; returns false when the fetch
	 * gives null or an empty string.
	 */
	private boolean downloadPack() {
		boolean success = false;

		AppLog.debug("Attempt download for content pack: " + packId
				+ ", version id: " + versionId);

		String json = ServerApi.fetchPackVersion(packId, versionId);
		if (json != null) {
			// A literal "404" reply counts as success, and nothing is installed or recorded here.
			if (json.equals("404")) {
				success = true;
			} else if (!TextUtils.isEmpty(json)) {
				Gson gson = new Gson();
				Type gsonType = new TypeToken<HashMap<String, Object>>() {
				}.getType();
				HashMap<String, Object> snapshot = (HashMap<String, Object>) gson
						.fromJson(json, gsonType);
				// Copied into a new list because downloadFiles removes entries from pendingFiles,
				// while the snapshot map is saved whole below.
				pendingFiles = new ArrayList<Map<String, String>>(
						(ArrayList<Map<String, String>>) snapshot.get("files"));
				remoteVersion = String.valueOf(((Double) snapshot.get("id"))
						.intValue());
				// Runs after remoteVersion is set, since it spares an in-progress directory only
				// when that directory belongs to this same version.
				clearInProgressUpdate();

				previousDir = null;
				targetDir = null;

				if (!TextUtils.isEmpty(ContentPackManager.getPacksJson()
						.optString(packId))) {
					// The old snapshot's version wins over the packs JSON entry when both are
					// known.
					String pv = localVersion != null ? localVersion
							: ContentPackManager.getPacksJson().optString(packId);
					previousDir = ContentPackManager.getPackDirectory(packId, pv);
				}

				// Each version gets its own directory, so the old one stays readable while the new
				// one fills.
				targetDir = ContentPackManager.getPackDirectory(packId, remoteVersion);
				if (!ContentPackManager.fileExists(targetDir)) {
					ContentPackManager.createPackDirectory(packId, remoteVersion);
				}

				// Recorded before any file is written, so a later run can find and remove a
				// half-filled directory.
				markUpdateInProgress(remoteVersion, packId);
				AppLog.debug("Download files or copy from previous directory. Pack ID: "
						+ packId
						+ ", Remote Pack Version: "
						+ remoteVersion
						+ " target directory: " + targetDir);
				success = downloadFiles();

				if (success && !downloadFailed) {
					AppLog.debug("Download / Copy completed, save snapshot for pack ID: "
							+ packId);
					// Saved only after full success; on the next update its file list becomes
					// remoteFiles for hash comparison.
					ContentPackManager.writeSnapshot(packId,
							gson.toJson(snapshot, gsonType));
				}
			}
		}

		return success;
	}

	/**
	 * Checks only the entries still pending, against targetDir; a null or empty list counts as
	 * complete.
	 */
	private boolean allFilesPresent() {
		boolean success = true;
		String filePath;

        if (pendingFiles == null || pendingFiles.size() == 0) {
            success = true;
        } else {
            for (int i = 0; i < pendingFiles.size(); i++) {
                Map<String, String> fileObj = pendingFiles.get(i);
                String fileName = fileObj.get("name");
                filePath = targetDir + File.separator + fileName;
                if (!ContentPackManager.fileExists(filePath)) {
                    success = false;
                    break;
                }
            }
        }

		return success;
	}

	/**
	 * Returns true when the file must be fetched. False means it is already usable, and for a
	 * plain file it means the file has been copied into targetDir as a side effect.
	 */
	private boolean needsDownload(Map<String, String> fileObj) {
		String fileName = fileObj.get("name");
		String sha1Ref = fileObj.get("hash");
		boolean fileExists = false;

		if (fileName.endsWith(".mp3")) {
			// mp3 files live in the sounds directory, not the content
			// pack directory
			fileExists = isWithinDir(ContentPackManager.getPacksAudioDirectory(), fileName)
					&& ContentPackManager.fileExists(ContentPackManager.getPacksAudioDirectory()
					+ File.separator + fileName);
			// A name outside the audio directory or a missing file already means download;
			// otherwise the file's own SHA-1 decides.
			if (fileExists) {
				fileExists = hashMatches(fileName, sha1Ref,
						ContentPackManager.getPacksAudioDirectory());
			}
		} else if (fileName.contains(".zip")) {
			// does the .config file exist?
			String zipPath = AppUtils.stripExtension(ContentPackManager
					.getCobaltDirectory() + fileName) + "_model.config";
			// A zip counts as present when the model config file derived from its name exists and
			// its hash equals the one in the previous snapshot.
			fileExists = ContentPackManager.fileExists(zipPath);
			if (fileExists) {
				fileExists = hasMatchingFile(fileName, sha1Ref);
			}
		} else {
			// Plain files are copied from previousDir only when both paths stay inside their
			// directories and the old hash is unchanged; a failed copy means download.
			if (previousDir != null && isWithinDir(previousDir, fileName)
					&& isWithinDir(targetDir, fileName)
					&& ContentPackManager.fileExists(previousDir + File.separator + fileName)) {
				fileExists = hasMatchingFile(fileName, sha1Ref);
				if (fileExists) {
					fileExists = ContentPackManager.copyFile(previousDir
							+ File.separator + fileName, targetDir
							+ File.separator + fileName);
				}
			} else {
				fileExists = false;
			}
		}

		return !fileExists;
	}

	/**
	 * Finds the first entry with this name in the previous snapshot and returns true only if its
	 * hash equals sha1Ref; a name absent from that snapshot returns false.
	 */
	private boolean hasMatchingFile(String fileName, String sha1Ref) {
		boolean hashMatches = false;
		int i = 0;
		for (; i < remoteFiles.size(); i++) {
			if (remoteFiles.get(i).get("name").equals(fileName)) {
				if (remoteFiles.get(i).get("hash").equals(sha1Ref)) {
					hashMatches = true;
				}
				break;
			}
		}

		return hashMatches;
	}

	/**
	 * Resolves both paths canonically, so with dir /a/b the name ../c becomes /a/c, which lacks
	 * the /a/b/ prefix and returns false. The trailing separator also keeps /a/bc from matching.
	 * An IOException returns false.
	 */
	private static boolean isWithinDir(String dir, String fileName) {
		try {
			String base = new File(dir).getCanonicalPath();
			String path = new File(dir + File.separator + fileName).getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Hashes the file on disk, unlike hasMatchingFile, which only compares snapshot entries.
	 */
	private boolean hashMatches(String fileName, String sha1Ref, String dir) {
		return AppUtils.sha1OfFile(dir + File.separator + fileName).equals(sha1Ref);
	}

	/**
	 * Deletes the directory of a different version left marked in progress and, when that
	 * directory exists, drops its mark; the map is written back even when unchanged.
	 */
	private void clearInProgressUpdate() {

		Type strType = new TypeToken<HashMap<String, String>>() {
		}.getType();

		HashMap<String, String> updatesInProgress = (HashMap<String, String>) Preferences
				.getObject("UpdatesInProgress", strType);

		if (updatesInProgress != null) {

            String inProgVersion = updatesInProgress.get(packId);
            if (!TextUtils.isEmpty(inProgVersion) && !inProgVersion.equals(remoteVersion)) {
                String inProgressDir = ContentPackManager
                        .getPackDirectory(packId,
                                inProgVersion);
                if (ContentPackManager.fileExists(inProgressDir)) {
                    ContentPackManager.deleteFile(inProgressDir);
                    updatesInProgress.remove(packId);
                }
            }

			Preferences.putObject("UpdatesInProgress", updatesInProgress, strType);
			Preferences.commit();

		}

	}

    /**
     * Copies or downloads the pending pack files until all of them are present.
     * @return success of download
     */
	private boolean downloadFiles() {

		boolean success = false;

		boolean allPackFilesCopied = false;

		// Each pass re-sorts the remaining files, so a batch that covered only part of them is
		// followed by another; the loop also stops once the task handler is no longer active.
		while (AsyncTaskHandler.getInstance().isActive()) {
			ArrayList<Map<String, String>> downloadFiles = new ArrayList<Map<String, String>>();
			ArrayList<Map<String, String>> copyFiles = new ArrayList<Map<String, String>>();

			for (int i = 0; i < pendingFiles.size(); i++) {
				try {
					if (needsDownload(pendingFiles.get(i))) {
						downloadFiles.add(pendingFiles.get(i));
					} else {
						copyFiles.add(pendingFiles.get(i));
					}
				} catch (Exception e) {
					AppLog.warn(e);
					downloadFiles.add(pendingFiles.get(i));
				}
			}

			// Copied or already usable files leave pendingFiles, so allFilesPresent and the next
			// pass skip them.
			pendingFiles.removeAll(copyFiles);

			// download any files that could not be copied
			downloadCount = downloadFiles.size();
			if (downloadCount > 0) {
				// A failed batch without the listener's failure flag ends the loop with success
				// false; with the flag set, the check below ends it.
				if (!downloadBatch(downloadFiles) && !downloadFailed) {
					break;
				}
			} else {
				AppLog.error("Unexpected: No files to download");
				// A version without files returns at once and records nothing. Otherwise every
				// pending file was reused from the previous directory, so the pack is complete.
				if (copyFiles.isEmpty()) {
					return true;
				}
				allPackFilesCopied = allFilesPresent();
				success = allPackFilesCopied;
				break;
			}

			if (downloadFailed) {

				AppLog.error("Pack download error. Abort. (AsyncTask) packId = %s, packVersion = %s",
                        packId, remoteVersion);

				break;
			} else {
				// Files the batch request did not cover stay pending, so a missing one leads to
				// another pass.
				allPackFilesCopied = allFilesPresent();
				if (allPackFilesCopied) {
					success = true;
					break;
				} else {
					AppLog.debug("Downloading more pack files");
				}
			}

		}

		if (success) {
			try {
				// Records the new version as installed for this pack; a failure here is only
				// logged and does not undo success.
				ContentPackManager.getPacksJson().put(packId, remoteVersion);
				Preferences.putString("ContentPacks",
						ContentPackManager.getPacksJson().toString());
				Preferences.commit();
			} catch (Exception e) {
				AppLog.warn(e);
			}
			reportComplete();
		}
		// The in-progress mark is cleared on every outcome, including failure.
		markUpdateInProgress(null, packId);
		// Runs only when the download succeeded, whenever the old directory differs from the
		// new one.
		if (success && previousDir != null && !previousDir.equals(targetDir)) {
			ContentPackManager.deleteDirectory(previousDir);
		}

		if (allPackFilesCopied || downloadFailed) {
			success = true;
		}

		return success;
	}

	/**
	 * A null version removes the pack's entry and any other value replaces it; the map is created
	 * when the preference holds none.
	 */
	private void markUpdateInProgress(String version, String packName) {

		Type strType = new TypeToken<HashMap<String, String>>() {
		}.getType();

		HashMap<String, String> updatesInProgress = (HashMap<String, String>) Preferences
				.getObject("UpdatesInProgress", strType);

		if (updatesInProgress == null) {
			updatesInProgress = new HashMap<String, String>();
		}

		if (version == null) {
			updatesInProgress.remove(packName);
		} else {
			updatesInProgress.put(packName, version);
		}

		Preferences.putObject("UpdatesInProgress", updatesInProgress, strType);
		Preferences.commit();
	}

    /**
     * Downloads the given files as one zip and unpacks it into the target directory.
     */
	private boolean downloadBatch(
			final ArrayList<Map<String, String>> downloadFiles) {

		// Creates the content pack root directories if they do not exist
		ContentPackManager.ensureActivityPacksDirectory();
		ContentPackManager.ensureZipDownloadsDirectory();

		boolean success = false;

		// no target folder is passed to the download
		final String saveToFolder = null;

		// path to save the zip file in
		String savePath = ContentPackManager.getZipDownloadPath(packId);
		String saveToFile = savePath + ".zip";

		boolean skipDownload = false;

		// Filled by buildZipUrl with the files the request covers, as the log and the final
		// removal use it; it can hold fewer entries than downloadFiles.
		ArrayList<Map<String, String>> downloadListAsReq = new ArrayList<Map<String, String>>();
		if (!ContentPackManager.fileExists(savePath)) {
			try {
				String downloadFrom = ContentPackManager.buildZipUrl(
                        downloadFiles, downloadListAsReq);
				AppLog.debug("Downloading "
						+ downloadListAsReq.size()
						+ " files out of "
						+ downloadFiles.size()
						+ " remaining files that need to download.");
				// A null URL means nothing was left to fetch after filtering, which counts as
				// success with nothing to unpack.
				if (downloadFrom != null) {
                    success = ServerApi.downloadFile(
                            downloadFrom, saveToFile, saveToFolder, this);
				} else {
                    AppLog.error("Nothing to download after filtering for required files (packId = %s)",
                            packId);
					skipDownload = true;
					success = true;
				}
			} catch (Exception e) {
				AppLog.warn(e);
				skipDownload = false;
				success = false;
			}
		}

		if (success) {
			if (!skipDownload) {
				AppUtils.unzipFile(saveToFile,
						targetDir, null);

                String configFolder = ContentPackManager
                        .getCobaltDirectory();
				(new File(configFolder)).mkdirs();
				FileFilter filter = new FileFilter() {
					public boolean accept(File file) {
						return file.isFile();
					}
				};

				File[] packFiles = new File(targetDir)
						.listFiles(filter);

				// Only names with exactly one dot are sorted out, e.g. song.mp3 moves to the audio
				// directory while a.b.mp3 stays in targetDir.
				for (File file : packFiles) {
					String fileName = file.getName();
					String[] stringParts = fileName.split("\\.");
					if (stringParts.length == 2) {

						if (stringParts[1].equalsIgnoreCase("mp3")) {
							ContentPackManager.copyFile(
                                    file.getAbsolutePath(), ContentPackManager
                                            .getPacksAudioDirectory() + File.separator + fileName);
                            ContentPackManager
                                    .deleteFile(file.getAbsolutePath());
						} else if (stringParts[1].equalsIgnoreCase("zip")) {
							// unzip the file into the config folder...
							AppUtils.unzipFile(file.getAbsolutePath(),
									configFolder, null);
                            ContentPackManager
                                    .deleteFile(file.getAbsolutePath());

							// The model name is S plus the zip's base name, e.g. voice.zip gives
							// Svoice, and the model with that name is then unloaded or scheduled
							// for unloading.
							String modelName = "S"
									+ AppUtils.stripExtension(file
											.getName());
							if (Application.getInstance().isRunning()) {
								// while the app is running the unload is scheduled instead of done at once
								CobaltModelManager.getInstance().scheduleUnload(modelName);
							} else {
	                            CobaltModelManager.getInstance().unloadModel(
                                    modelName);
                            }
						}
					}
				}
			}
			// Only entries the request covered leave pendingFiles; the rest stay for the next pass
			// of downloadFiles.
			pendingFiles.removeAll(downloadListAsReq);
		}

		// The zip is deleted whatever the outcome.
		ContentPackManager.deleteFile(saveToFile);

		return success;
	}

    /**
     * Runs on the application executor: refreshes the cached activity ids and records a
     * Latest_Snapshot stat carrying packInfo's version id.
     */
    public void reportComplete() {
        Application.getInstance().runOnExecutor(
                new Runnable() {
                    @Override
                    public void run() {
                        Pack downloadedPack = packInfo;
                        AppLog.debug("PackID: " + downloadedPack.getId()
                                + " Download Complete");
                        ActivityManager2.getInstance().cacheActivityIds();

                        JSONObject params = new JSONObject();
                        try {
                            params.put("SNAPSHOT_ID",
                                    downloadedPack.getVersionId());
                            Application
                                    .getInstance()
                                    .getSmartToyApplicationDelegate()
                                    .createSmartToyStat(
                                            StatKeys.StatType.Latest_Snapshot,
                                            params);
                        } catch (Exception e) {
                            AppLog.error(e);
                        }
                    }
                });
    }

	/**
	 * DownloadListener
	 */

	@Override
	public void onSizeExceeded(String url, Object tag, String filePath) {
	}

	@Override
	public void onSuccess(String url, Object tag, String filePath) {
		AppLog.debug("A part of pack download complete (AsyncTask), packId = " + packId);
	}

	@Override
	public void onFailure(String url, Object tag, String filePath) {
        // Read by downloadFiles after the batch returns; it stays set for the rest of this task.
        downloadFailed = true;
	}

	@Override
	public void onProgress(float progress) {
	}

}
