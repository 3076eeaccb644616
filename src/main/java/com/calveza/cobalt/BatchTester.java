/*
 * Runs an offline speech-recognition batch test over the audio files in a TestAudio folder,
 * scoring each file against the expected answers stored in meta-data.json. runBatch stores the
 * decoder parameters and wraps runBatchTest between the native open and close calls. runBatchTest
 * walks the sorted file list, starts one worker thread per file through startRecognitionThread and
 * polls until that worker finishes. The worker patches the model config, runs the recognizer and
 * adds its result to a shared list. formatResult then classifies the best result, updates the
 * counters and writes a report line, and a summary with a weighted score closes the report.
 */
package com.calveza.cobalt;

import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.draletix.ContentPackManager;
import com.draletix.NotificationCenter;
import com.draletix.android.Application;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.calveza.RecognitionResult;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchTester {

	private File[] audioFiles = null;
	
	/**
	 * Static, so every instance shares the folder last set by a constructor; the file list,
	 * metadata, model lookup and report paths all resolve under it.
	 */
	public static String audioDirPath = null;
	/**
	 * Set by the worker thread and read by formatResult after the wait loop, so a null here means
	 * the current file's model was not found.
	 */
	private String modelPath;
	private JSONObject metaData = null;
	private FileOutputStream reportStream = null;
	/**
	 * The counters are floats so the percentage divisions in the summary are done in floating
	 * point.
	 */
	private float totalCount = 0f;
	private float correctCount = 0f;
	private float unrecognizedCount = 0f;
	private float timeoutCount = 0f;
	private float incorrectCount = 0f;
	private int ignoredCount = 0;
	/**
	 * Count of running workers; the worker decrements it inside the recognitionResults lock, and
	 * runBatchTest spins until it reaches zero.
	 */
	private volatile int pendingThreads = 0;
	/**
	 * Also serves as the lock guarding the duration fields and the worker count.
	 */
	private ArrayList<RecognitionResult> recognitionResults = new ArrayList<RecognitionResult>();
	private long totalDuration = 0;
	private long maxDuration = 0;
	private float acousticScale;
	private float beam;
	private float maxActive;
	private int noiseSuppression;
	private ArrayList<String> alertFiles = new ArrayList<String>();
	/**
	 * Models whose config has already been patched in this batch; it is cleared at the start of
	 * each runBatch, so each config is rewritten at most once per batch.
	 */
	private HashMap<String, String> loadedModels = new HashMap<String, String>();
	private boolean partialResults = true;
	private double totalAudioMs = 0;

	public BatchTester() {
		// Creates TestAudio and its results subfolder under the app's external files directory.
		audioDirPath = Application.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "TestAudio";
		new File(audioDirPath).mkdirs();
		String resultsDirPath = audioDirPath + File.separator + "results";
		new File(resultsDirPath).mkdirs();
		
		refreshFileList();
	}
	protected void refreshFileList() {
		// Keeps only regular files, so subfolders such as results and cobalt are left out of the
		// test list.
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				return file.isFile();
			}
		};
		
		File f = new File(audioDirPath);
		audioFiles = f.listFiles(fileFilter);
		// Sorting by path gives a stable processing order for the report and the progress counter.
		Arrays.sort(audioFiles);
	}

	public String runBatch(String resultFilename, boolean allowPartialResults, float acousticScale, float beam, float maxActive, int noiseSuppression) {
		partialResults = allowPartialResults;
		totalAudioMs = 0;
		this.acousticScale = acousticScale;
		this.beam = beam;
		this.maxActive = maxActive;
		this.noiseSuppression = noiseSuppression;
		
		loadedModels.clear();
		
		// The native batch session must be open for the whole run and is closed after it, even
		// when runBatchTest returns early with a failure message.
		SpeechRecognizer.openBatchNatives();
    	String result = runBatchTest(resultFilename);
    	SpeechRecognizer.closeBatchNatives();
    	return result;
    }
	
	private String runBatchTest(String resultFilename) {
		AppLog.error("Batch Testing Started");
		long startTimeMs = System.currentTimeMillis();

		refreshFileList();
		ignoredCount = 0;
		incorrectCount = 0;
		timeoutCount = 0;
		unrecognizedCount = 0;
		correctCount = 0;
		totalCount = 0;
		alertFiles.clear();
		
		if (audioFiles == null || audioFiles.length == 0) {
			AppUtils.speak("Batch test failed. No files found on path.");
			AppLog.error("Batch test failed. No files found on path.");
			return "Batch test failed. No files found on path.";
		}
		metaData = loadMetaData();
		if (metaData == null) {
			AppUtils.speak("Batch test failed. Meta data is null.");
			AppLog.error("Batch test failed. Meta data is null.");
			return "Batch test failed. Meta data is null.";
		}
		
		String strResult = "";
		// The report stream is opened only when none is open; it is closed and set back to null at
		// the end of a run.
		if (reportStream == null) {
			File reportFile = new File(audioDirPath + File.separator + "results" + File.separator + resultFilename);
			try {
				reportStream = new FileOutputStream(reportFile);
			} catch (Exception e) {
				AppLog.warn(e);
			}
		}
		String header = "";
		try {
			// Maps 0 to Mild, 1 to Medium, 2 to Aggressive and any other value to OFF.
			String strNoiseSuppression = noiseSuppression == 0
					? "Mild (0)" : noiseSuppression == 1 ? "Medium (1)" : noiseSuppression == 2 ? "Aggressive (2)": "OFF";
			header = "Params: Partial Results = "+partialResults+", acousticScale = "+acousticScale+", beam = "+beam+", maxActive = "+maxActive+", noiseSuppression = "+strNoiseSuppression+"\n\n";
			reportStream.write(header.getBytes());
		} catch (Exception e) {
			AppLog.warn(e);
		}
		notifyProgress("0/"+audioFiles.length);
		for (int i = 0; i < audioFiles.length; i++) {
			File audioFile = audioFiles[i];
			String filename = audioFile.getName();
			// The metadata and result JSON files sit in the same folder but are skipped, and they
			// still advance the progress count.
			if (filename.equalsIgnoreCase("meta-data.json") || filename.equalsIgnoreCase("result.json")) {
				AppLog.error(filename+" - File ignored.");
				notifyProgress((i+1)+"/"+audioFiles.length);
				continue;
			}
			try {
				// An entry's "correct" value may be an array of answers or a single string; only
				// the string form is trimmed and lowercased here, and matching ignores case
				// anyway.
				JSONArray correctResult = metaData.optJSONObject(filename).optJSONArray("correct");
				String strCorrectResult = null;
				if (correctResult == null) {
					strCorrectResult = metaData.optJSONObject(filename).optString("correct").trim().toLowerCase();
				}
				// If the file has no metadata entry or no keywords array, an exception lands in
				// the catch below and the file is reported as IGNORED.
				JSONArray keywords = metaData.optJSONObject(filename).optJSONArray("keywords");
				String[] words;
				boolean keywordless = false;
				int durationMs = getAudioDuration(audioFile);
				// Reset per file so the duration alert in formatResult uses only the current
				// file's result.
				maxDuration = 0;
				totalDuration = 0;
				
				if (keywords.length() != 0) {
					words = new String[keywords.length()];
					pendingThreads = 1;
					AppLog.error("filename = "+filename+", size = "+keywords.length());
					for (int x = 0; x < keywords.length(); x++) {
						String keyword = keywords.optString(x).trim();
						if (!TextUtils.isEmpty(keyword)) {
							words[x] = keyword;
						} else {
							AppLog.error("** empty string");
						}
					}
					startRecognitionThread(words, audioFile, keywordless);
				} else {
					// Files with an empty keywords array run in keywordless mode with a single
					// placeholder word.
					words = new String[] { "something" };
					pendingThreads = 1;
					keywordless = true;
					AppLog.error("filename = "+filename);
					startRecognitionThread(words, audioFile, keywordless);
				}
				// Polls every 100 ms until the worker decrements the count, so files are processed
				// strictly one at a time.
				while (pendingThreads > 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						AppLog.error(e);
					}
				}
				RecognitionResult result = null; 
				if (recognitionResults.size() > 0) {
					synchronized (recognitionResults) {
						for (RecognitionResult rr : recognitionResults) {
							// Keeps the result with the highest confidence; on ties the earlier
							// result stays.
							result = result == null || (rr.confidence > result.confidence) ? rr : result;
						}
						AppLog.error("## final = " + result.sessionId + " - " + result.confidence);
						recognitionResults.clear();
					}
				}
				ArrayList<String> corrects = new ArrayList<String>();
				if (strCorrectResult != null) {
					corrects.add(strCorrectResult);
				} else if (correctResult != null) {
					for (int x = 0; x < correctResult.length(); x++) {
						String correct = correctResult.get(x).toString().trim();
						corrects.add(correct);
					}
				}
				strResult += formatResult(filename, words, result, corrects, durationMs);
				notifyProgress((i+1)+"/"+audioFiles.length);
			} catch (Exception e) {
				ignoredCount++;
				AppLog.error(filename+" - File ignored.");
				strResult += filename+" - IGNORED"+System.getProperty("line.separator");
				try {
					reportStream.write((filename+" - IGNORED" + System.getProperty("line.separator")).getBytes());
				} catch (Exception e2) {
					AppLog.warn(e2);
				}
			}
		}
		String eol = System.getProperty("line.separator");
		long elapsedMs = System.currentTimeMillis() - startTimeMs;
		// Weighted score in percentage points: correct minus 3x incorrect, 2x timeout and 0.5x
		// unrecognized. For example, 10 files with 8 correct, 1 incorrect and 1 unrecognized give
		// 80 - 30 - 0 - 5 = 45.
		double ratio = correctCount*100f/totalCount
							- 3*(incorrectCount*100f/totalCount)
							- 2*(timeoutCount*100f/totalCount)
							- 0.5*(unrecognizedCount*100f/totalCount);
		String alerts = "";
		if (alertFiles.size() > 0) {
			// Lists the files whose longest result timestamp reached their audio length.
			alerts = "ALERT: ratio > 1 for files: ";
			for (int i = 0; i < alertFiles.size(); i++) {
				alerts += alertFiles.get(i);
				if (i < (alertFiles.size()-1)) {
					alerts += ", ";
				}
			}
			alertFiles.clear();
		}
		String log = eol+eol+
				"Summary Stats: "+eol+
				String.format("Total = %.0f", totalCount)+eol+
				String.format("Correct = %.0f (%.1f%%)", correctCount, correctCount*100f/totalCount)+eol+
				String.format("Incorrect = %.0f (%.1f%%)", incorrectCount, incorrectCount*100f/totalCount)+eol+
				String.format("Unrecognized = %.0f (%.1f%%)", unrecognizedCount, unrecognizedCount*100f/totalCount)+eol+
				String.format("Timeout = %.0f (%.1f%%)", timeoutCount, timeoutCount*100f/totalCount)+eol+
				String.format("Files Ignored = %d", ignoredCount)+eol+
				String.format("Total time taken = %.2f sec", (elapsedMs/1000.0))+eol+
				String.format("Weighed Number = %.1f", ratio)+eol+
				formatTotalAudio()+eol+
				alerts+eol; 
		strResult += log;
		AppLog.error(log);
		try {
			reportStream.write(log.getBytes());
			// Clears the metadata so the next run reloads it from disk.
			metaData = null;
			reportStream.close();
			reportStream = null;
		} catch (Exception e) {
			AppLog.warn(e);
		}
		AppLog.error("Batch test finished successfully");
		// only the parameters and the summary are returned; per-file lines go to the report file
		return header + log;
	}
	
	/**
	 * Asks MediaPlayer for the file's length in milliseconds and returns -1 if the file cannot be
	 * opened.
	 */
	private int getAudioDuration(File audio) {
		int duration = -1;
		try {
    		MediaPlayer mp = MediaPlayer.create(Application.getInstance().getApplicationContext(), Uri.fromFile(audio));
    	    duration = mp.getDuration();
    	    mp.release();
    	} catch (Exception e) {
    		AppLog.debug(e);
    		duration = -1;
    	}
		return duration;
	}
	
	private void notifyProgress(String progress) {
		// Posts progress as a "done/total" string, for example "3/12", under the kNotifBatchTest
		// notification.
		NotificationCenter.getInstance().postNotification("kNotifBatchTest", progress);
	}
	public JSONObject loadMetaData() {
		// Reads the whole file into one buffer sized by the file length, then parses it; any
		// failure yields null, which aborts the batch.
		String path = audioDirPath + File.separator + "meta-data.json";
		File f = new File(path);
		JSONObject obj = null;
		try {
			FileInputStream is = new FileInputStream(f);
			byte[] buffer = new byte[(int) f.length()];
			is.read(buffer);
			is.close();
			String output = new String(buffer, "UTF-8");
			obj = new JSONObject(output);
		} catch (Exception e) {
			AppLog.warn(e);
		}
		return obj;
	}
	public void saveMetaData(String strJSON) {
		// Overwrites meta-data.json with the given text.
		String path = audioDirPath + File.separator + "meta-data.json";
		File f = new File(path);
		try {
			FileOutputStream is = new FileOutputStream(f);
			is.write(strJSON.getBytes());
			is.close();
		} catch (Exception e) {
			AppLog.warn(e);
		}
	}
	public void deleteMetaData() {
		ContentPackManager.deleteFile(audioDirPath + File.separator + "meta-data.json");
	}
	private String formatTotalAudio() {
		return String.format("Total audio processed = %.2f sec", (totalAudioMs/1000.0));
	}
	private void startRecognitionThread(final String[] words, final File audioFile, final boolean keywordless) {
		AppLog.error("Cobalt runBatchThread");
		if (words.length > 0) {
			new Thread(new Runnable() {
				public void run() {
					boolean cached = false;
					// Each audio file's metadata entry names the model to use, which is resolved
					// to a config file under the cobalt folder.
					String model = metaData.optJSONObject(audioFile.getName()).optString("model");
					modelPath = findModelPath(model);
					if (modelPath != null) {
						// write the test parameters into the model config once per model
						if (loadedModels.get(model) != null) {
							cached = true;
						} else {
							
							String contentpackFilePath = modelPath;
							String lines;
							try {
								lines = AppUtils.readFileLines(contentpackFilePath);
								// scorer.acoustic-scale
								int index = lines.indexOf("scorer.acoustic-scale");
								// If a key is missing, indexOf returns -1 and substring throws, so
								// the catch skips the whole rewrite and the config file is left
								// untouched.
								String line = lines.substring(index, indexOfNewline(lines, index));
								lines = lines.replace(line, "scorer.acoustic-scale="+acousticScale);
								// search.beam
								index = lines.indexOf("search.beam");
								line = lines.substring(index, indexOfNewline(lines, index));
								lines = lines.replace(line, "search.beam="+beam);
								// search.max_active
								index = lines.indexOf("search.max_active");
								line = lines.substring(index, indexOfNewline(lines, index));
								lines = lines.replace(line, "search.max_active="+maxActive);
								AppUtils.writeStringToFile(lines, contentpackFilePath);
							} catch (Exception e) {
								AppLog.warn(e);
							}
						}
						loadedModels.put(model, model);
						SpeechRecognizer sr = new SpeechRecognizer();
						// The cached flag is passed as 1 or 0, and the session name is the model
						// name prefixed with S.
						RecognitionResult result = sr.recognizeBatch(audioFile.getAbsolutePath(), words, keywordless, modelPath, "S" + model, cached ? 1 : 0, noiseSuppression);
						synchronized (recognitionResults) {
							// Tracks the longest result timestamp and a running total under the
							// shared lock.
							if (result.timestamp > maxDuration) {
								maxDuration = result.timestamp;
							}
							totalDuration += result.timestamp;
							recognitionResults.add(result);
							pendingThreads--;
						}
					} else {
						// The count must still drop when no model is found, or runBatchTest would
						// wait forever.
						synchronized (recognitionResults) {
							pendingThreads--;
						}
					}
				}
			}).start();
		} else {
			AppLog.error("## keywords length is 0");
		}
	}
	// end of the line starting at from; the text end if it is the last line
	private int indexOfNewline(String text, int from) {
		// Returns the index of the first newline at or after from, or the text length when the
		// line is the last one.
		for (int i = from; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				return i;
			}
		}
		return text.length();
	}

	private String findModelPath(String model) {
		String path = null;
		try {
			if (TextUtils.isEmpty(model)) {
				AppLog.error("Cobalt model not specified");
				return null;
			}
			FileFilter fileFilter = new FileFilter() {
				public boolean accept(File file) {
					return file.isFile();
				}
			};
			File f = new File(audioDirPath + "/cobalt");
			File[] fileList = f.listFiles(fileFilter);
			
			String foundPath = null;
			if (fileList != null) {
				for (File file : fileList) {
					// A file matches when splitting its name on "_model" gives exactly two parts
					// and the first equals the model name, ignoring case. For example,
					// "kids_model.conf" splits into "kids" and ".conf" and matches model "kids",
					// while "kids_model" alone gives one part because split drops trailing empty
					// strings.
					String[] parts = file.getName().split("_model");
					if (parts.length == 2 && parts[0].equalsIgnoreCase(model)) {
						foundPath = file.getAbsolutePath();
						break;
					}
				}
			}
			if (foundPath == null) {
				AppLog.error("Cobalt model not found");
			} else {
				path = foundPath;
				AppLog.error("model = "+model+" --> path = "+path);
			}
		} catch (Exception e) {
			AppLog.warn(e);
		}
		return path;
	}

	/**
	 * Classifies one file's result, updates the counters and summed audio time, writes the line to
	 * the open report stream and returns it; a missing model still counts toward the total.
	 */
	public String formatResult(String filename, String[] words, RecognitionResult recResult, ArrayList<String> corrects, int duration) {
		String strResult = "";
		try {
			String eol = System.getProperty("line.separator");
			String strCorrectResult = "";
			strResult += "\""+filename+"\" - ";
			totalCount++;
			if (modelPath == null) {
				strResult += "Error loading model" + eol;
				AppLog.error("Error loading model - "+filename);
			} else {
				// Strips angle brackets, so "<timeout>" becomes "timeout" before classification.
				String partialResult = recResult.sessionId.replace("<", "").replace(">", "");
				// An unknown duration of -1 makes the ratio negative, so such files never raise an
				// alert.
				double ratio = (double)maxDuration/duration;
				if (ratio >= 1) {
					alertFiles.add(filename);
				}
				double audioProcessed = -1;
				if (!TextUtils.isEmpty(recResult.language)) {
					try {
						// The recognizer returns its metrics as JSON in the language field;
						// total_audio_processed_msec is added to the batch total.
						JSONObject recMetrics = new JSONObject(recResult.language);
						audioProcessed = recMetrics.optJSONObject("metrics").optDouble("total_audio_processed_msec");
						totalAudioMs += audioProcessed;
					} catch (Exception e) {
						AppLog.warn(e);
					}
				} else {
					AppLog.error("Metrics are null - %s", filename);
					audioProcessed = -1;
				}
				String finalResult = findMatch(corrects, partialResult);
				for (int x = 0; x < corrects.size(); x++) {
					strCorrectResult += corrects.get(x);
					if (x < (corrects.size()-1)) {
						strCorrectResult += ", ";
					}
				}
				AppLog.error("Cobalt: Partial result = %s",  partialResult);
				if (!TextUtils.isEmpty(finalResult)) {
					AppLog.error("Cobalt: Final result = %s - CORRECT",  finalResult);
					strResult += "Expected: [" + strCorrectResult + "] - PARTIAL RESULT: ("+partialResult+") - MATCHED RESULT: ("+finalResult+")" + " - Audio processed = "+audioProcessed+" - CORRECT" + eol;
					correctCount++;
				} else if (TextUtils.isEmpty(partialResult) || partialResult.contains("unrecognized") || partialResult.contains("timeout")) {
					if (partialResult.equalsIgnoreCase("timeout")) {
						AppLog.error("Cobalt: Final result = timeout - TIMEOUT");
						strResult += "Expected: [" + strCorrectResult + "] - RESULT: ("+partialResult+")" + " - Audio processed = "+audioProcessed+" - TIMEOUT" + eol;
						timeoutCount++;
					} else {
						String unrecognized = "unrecognized";
						// An unrecognized outcome counts as correct when "unrecognized" is itself
						// one of the expected answers.
						String matchedUnrecognized = findMatch(corrects, unrecognized);
						if (!TextUtils.isEmpty(matchedUnrecognized)) {
							AppLog.error("Cobalt: Final result = %s - CORRECT",  unrecognized);
							strResult += "Expected: [" + strCorrectResult + "] - PARTIAL RESULT: ("+partialResult+") - MATCHED RESULT: ("+unrecognized+")" + " - Audio processed = "+audioProcessed+" - CORRECT" + eol;
							correctCount++;
						} else {
							AppLog.error("Cobalt: Final result = %s - UNRECOGNIZED",  unrecognized);
							strResult += "Expected: [" + strCorrectResult + "] - RESULT: ("+partialResult+")" + " - Processing Time = "+audioProcessed+" - UNRECOGNIZED" + eol;
							unrecognizedCount++;
						}
					}
				} else {
					AppLog.error("Cobalt: Final result = %s - INCORRECT",  partialResult);
					strResult += "Expected: [" + strCorrectResult + "] - PARTIAL RESULT: ("+partialResult+") - INCORRECT MATCHED: ("+partialResult+")" + " - Audio processed = "+audioProcessed+" - INCORRECT" + eol;
					incorrectCount++;
				}
			}
			reportStream.write(strResult.getBytes());
		} catch (Exception e) {
			AppLog.warn(e);
		}
		return strResult;
	}
	/**
	 * Returns the result itself, not the list entry, when any expected answer equals it ignoring
	 * case; it returns null for an empty result or when nothing matches.
	 */
	private String findMatch(ArrayList<String> correctList, String result) {
		String found = null;
		if (!TextUtils.isEmpty(result)) {
			for (int i = 0; i < correctList.size(); i++) {
				if (correctList.get(i).equalsIgnoreCase(result)) {
					found = result;
					break;
				}
			}
		}
		return found;
	}

	public String notImplemented(String name, float value) {
		AppLog.error("** not implemented yet");
		return "Not implemented yet...";
	}
	public File[] getAudioFiles() {
		refreshFileList();
		return audioFiles;
	}
}
