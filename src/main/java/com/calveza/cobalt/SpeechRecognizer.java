/*
 * Runs keyword speech recognition over a native Cobalt engine. configure() must come before
 * start(). start() spawns a worker that waits for model loading to finish, loads the model, opens
 * a native session and feeds buffers from one static AudioRecorder until stopped. A polling thread
 * turns native JSON results into RecognitionResult objects, and handleResults() matches them
 * against the keywords, reports once to the listener and calls stop(), whose volatile flag ends
 * both threads. Native model and session calls are serialized on one interned string lock that all
 * instances share, and batch and WWM paths reuse the polling and recording code.
 */
package com.calveza.cobalt;

import android.text.TextUtils;

import com.draletix.StatKeys;
import com.draletix.android.Application;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.draletix.util.Utils;
import com.calveza.AudioRecorder;
import com.calveza.RecognitionResult;
import com.calveza.ResultListener;
import com.quavito.WebRtcWrapper;
import com.wwm.WWMWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeechRecognizer {

	public static final String STATUS_KEY = "status";
	public static final String CONFIDENCE_KEY = "confidence";
	public static final String VALUE_KEY = "value";
	public static final String HYPOTHESIS_KEY = "hypothesis";
	public static final String NBEST_KEY = "nbest";
	public static final String FILLED_PAUSE = "<FILLED_PAUSE>";

	public static final String PARTIAL = "partial";
	public static final String FINAL = "final";
	public static final String UNRECOGNIZED = "unrecognized";

	/**
	 * Because string literals are interned, every instance synchronizes on the same object, so
	 * native load, start, poll, close and unload calls never overlap across recognizers.
	 */
	private static final String COBALT_MUTEX_NAME = "COBALT_MUTEX";

	/**
	 * Static and shared by all instances, so each configure() call hands out the next number;
	 * instanceId is used only in log messages.
	 */
	private static int instanceCounter = 0;
	private int instanceId = 0;
	/**
	 * Written by the polling thread and cleared on every poll, so it only ever holds the entries
	 * from the latest native result batch.
	 */
	private ArrayList<RecognitionResult> results = new ArrayList<RecognitionResult>();
	private Thread workerThread = null;
	private String modelPath = null;
	private ResultListener listener = null;
	/**
	 * Volatile because the worker thread, the polling thread and the batch wait all read it while
	 * stop() or recognizeBatch() set it from another thread.
	 */
	private volatile boolean stopped = false;
	private String modelName = null;
	private String sessionId = null;
	private ArrayList<String> keywords;
	/**
	 * Chooses the branch in handleResults(): true means any usable result is reported as
	 * unrecognized, without any keyword matching.
	 */
	private boolean keywordsNull = false;
	private boolean hasSomethingKeyword = false;
	/**
	 * One recorder and its thread are shared by every recognizer and by the WWM feed, so starting
	 * or stopping recording affects all of them.
	 */
	private static AudioRecorder audioRecorder = null;
	private static Thread recorderThread = null;
	private FileChannel testAudioChannel = null;
	private boolean batchMode = false;
	/**
	 * Set by the polling thread when handleResults() accepts a result in batch mode, and read by
	 * the timed wait in recognizeBatch().
	 */
	private volatile boolean batchDone = false;
	private RecognitionResult batchResult = null;

	private static FileOutputStream debugOneStream = null;
	private static FileOutputStream debugTwoStream = null;
	private static FileOutputStream debugFinalStream = null;
	private static boolean debugDump = false;

	/**
	 * Ensures that the shared AudioRecorder is initialized and its worker
	 * thread is running. The AudioRecorder grabs raw PCM recordings
	 * through the {@link AudioRecorder#getBuffer()} method once recording is
	 * started through the {@link AudioRecorder#startRecording()} method.
	 */
	public static void ensureRecorder() {
		// The recorder and its thread are created only once; later calls reuse the running
		// recorder.
		if (SpeechRecognizer.audioRecorder == null) {
			SpeechRecognizer.audioRecorder = new AudioRecorder();
			SpeechRecognizer.recorderThread = new Thread(
					SpeechRecognizer.audioRecorder);
			SpeechRecognizer.recorderThread.start();
		}
	}

	/**
	 * Configure the SpeechRecognizer with model path and name information
	 * and assign it a new instance number.
	 * 
	 * @param modelPath
	 *            The path of the cobalt model.
	 * @param modelName
	 *            A name of the cobalt model to be used with the path.
	 */
	public void configure(final String modelPath, final String modelName) {
		// This is an unsynchronized increment of a static counter; the result only labels log
		// lines for this instance.
		instanceCounter++;
		instanceId = instanceCounter;

		this.modelPath = modelPath;
		this.modelName = modelName;
	}

	/**
	 * Once the SpeechRecognizer is configured with the model path and name, a
	 * voice recognition session can be started. The session runs in a worker
	 * thread internally while the audio is taken from the shared
	 * AudioRecorder in this class. During the session, when some audio is in
	 * place and a recognition result emerges, the listener will be notified
	 * with the recognition results, if any found.
	 * 
	 * @param keywords
	 *            A list of keywords which the speaker may speak. The keywords
	 *            need to be matched from the recognition result. Those keywords
	 *            which are in the recognition result will be provided to the
	 *            listener.
	 * @param listener
	 *            A notification will be sent to the listener from a worker
	 *            thread of this instance.
	 */
	public void start(final ArrayList<String> keywords,
			final ResultListener listener) {
		// Resets the stop flag and keyword state left over from a previous session, so the new
		// worker and polling threads do not exit at once.
		this.clear();
		this.keywords = keywords;
		this.listener = listener;
		// The session id is passed to every native session call (start, feed, close) and keys this
		// session inside the engine.
		sessionId = "S" + AppUtils.generateRandomId();
		// A null list switches matching to unrecognized-only mode. Otherwise the "something" check
		// is an exact, case-sensitive list lookup.
		if (this.keywords == null) {
			keywordsNull = true;
		} else
			hasSomethingKeyword = keywords.contains("something");
		workerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				runSession();
			}
		});
		workerThread.start();
	}

	public void clear() {
		results.clear();
		stopped = false;
		keywordsNull = false;
		hasSomethingKeyword = false;
	}

	public void runSession() {
		// Model loading is paused for the whole session and resumed on both exit paths below.
		CobaltModelManager.getInstance().pauseLoading();

		if (SpeechRecognizer.audioRecorder == null)
			SpeechRecognizer.ensureRecorder();

		// Recording starts before the loading wait, so audio can build up in the recorder while
		// this thread waits.
		SpeechRecognizer.audioRecorder.startRecording();

		try {
			// Polls every 100 ms. A stop() during the wait skips the session and goes straight to
			// the else branch.
			while (CobaltModelManager.getInstance().isLoading()
					&& !stopped)
				Thread.sleep(100);
		} catch (Exception e) {
			AppLog.warn(e);
		}

		AppLog.info("Cobalt: Wait is over, start listening now");

		if (!stopped) {
			loadModel();
			AppLog.debug(
                    "Execution Time: Cobalt model loading time - %dms",
					Application.getInstance().stopTimer(
							"CobaltModelLoading"));

			Application.getInstance().startTimer("CobaltProcessResult");
			synchronized (COBALT_MUTEX_NAME) {
				// The native session has to be open before the polling thread starts and before
				// any audio is fed.
				cobaltStart(modelName, sessionId);
			}
			AppLog.debug("Cobalt: Processing start: instance#%d",
					instanceId);
			startResultPolling();

			if (debugDump) {
				try {
					final String debugPath = Application.getInstance()
							.getApplicationContext()
							.getExternalFilesDir(null).getAbsolutePath()
							+ File.separator;
					SpeechRecognizer.debugOneStream = new FileOutputStream(
							new File(debugPath + "one.pcm"));
					SpeechRecognizer.debugTwoStream = new FileOutputStream(
							new File(debugPath + "two.pcm"));
					SpeechRecognizer.debugFinalStream = new FileOutputStream(
							new File(debugPath + "final.pcm"));
				} catch (final Exception e) {
					AppLog.warn(e);
				}
			}

			ByteBuffer buf;
			// Runs until stop() sets the flag. The recorder is stopped by stop(), not by this
			// loop.
			while (!stopped) {
				buf = null;
				try {
					buf = SpeechRecognizer.audioRecorder.getBuffer();
				} catch (final InterruptedException e) {
					AppLog.warn(e);
				}
				// A null buffer, including one after an interrupted wait, is skipped and the stop
				// flag is checked again.
				if (buf == null) {
					AppLog.debug(
							"Cobalt: Audio record buf = null: instance#%d",
							instanceId);
					continue;
				}

				// Checked again after the blocking getBuffer() call so that no audio reaches the
				// engine once the session has been stopped.
				if (stopped)
					break;

				// On this hardware revision the input is stereo, and it is reduced to one
				// echo-cancelled channel before feeding.
				if (AppUtils.isNewRevision())
					buf = processStereoAec(buf, debugOneStream,
							debugTwoStream, debugFinalStream);

				cobaltFeedAudio(buf, sessionId);
			}

			if (debugDump) {
				try {
					debugOneStream.close();
					debugTwoStream.close();
					debugFinalStream.close();
				} catch (Exception e) {
					AppLog.warn(e);
				}
			}

			// The native session is closed only after the feed loop exits, so no feed call can
			// follow the close for this session id.
			synchronized (COBALT_MUTEX_NAME) {
				cobaltClose(sessionId);
			}
			CobaltModelManager.getInstance().resumeLoading();
		} else {
			AppLog
					.debug("Cobalt: Waited too much, listening time is over now");
			CobaltModelManager.getInstance().resumeLoading();
		}
	}

	public void loadModel() {
		int maxCachedModels = 0;
		synchronized (COBALT_MUTEX_NAME) {
			long free = AppUtils.getAvailableMemoryMb();
			// At 125 MB or less of free memory, the least-used cached model is unloaded before
			// this one is loaded.
			if (free <= 125L) {
				AppLog
						.error(
								"Cobalt: Min RAM reached. Delete previous model. (%d MB)",
								free);
				CobaltModelManager.getInstance().unloadLeastUsed();
			}

			// The native loader gets 1 when the manager already reports this model as loaded and 0
			// otherwise, and it is called in both cases.
			if (CobaltModelManager.getInstance().isLoaded(modelName))
				maxCachedModels = 1;

			if (maxCachedModels == 1)
				AppLog
						.debug(
								"Cobalt: Model already loaded (%s) but still ensuring to load again. Ignore if any error occurs during model loading.",
								modelName);

			cobaltLoadModel(modelPath, modelName, maxCachedModels);
			// Registers use of the model with the manager after the native load.
			CobaltModelManager.getInstance().acquireModel(modelName);
		}
	}

	public void releaseModel() {
		synchronized (COBALT_MUTEX_NAME) {
			// Unloads only when the manager still lists the model, then removes it from the
			// manager so both sides agree.
			if (CobaltModelManager.getInstance().isLoaded(modelName)) {
				AppLog.debug("Cobalt: UnLoad model start: instance#%d",
						instanceId);
				cobaltUnloadModel(modelName);
				AppLog.debug("Cobalt: UnLoad model end: instance#%d",
						instanceId);
				CobaltModelManager.getInstance().removeModel(modelName);
			}
		}
	}

	private void startResultPolling() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (!stopped) {
					String[] res = null;
					synchronized (COBALT_MUTEX_NAME) {
						// Each poll holds the shared lock so it cannot overlap a native load,
						// start or close on another thread.
						res = cobaltResultPolling();
					}
					if (res != null) {
						// Each non-null poll replaces the previous entries, so handleResults()
						// sees only this batch.
						results.clear();
						String metrics = null;
						// Index 0 carries metrics JSON, which is copied into each result's
						// language field. Indexes 1 and up are result JSON objects.
						if (!TextUtils.isEmpty(res[0])) {
							metrics = res[0];
							AppLog.debug("Metrics json in java = %s", metrics);
						}
						try {
							for (int i = 1; i < res.length; i++) {
								String sResult = res[i];
								AppLog
										.debug(
												"Cobalt: result = %s at index = %d",
												sResult, i);
								String bestHypothesisString = "";
								final JSONObject jsonRes = new JSONObject(
										sResult);

								JSONArray nbest = jsonRes
										.optJSONArray(NBEST_KEY);
								// Each n-best entry becomes its own RecognitionResult. Its
								// hypothesis values are joined with single spaces, so
								// [{"value":"red"},{"value":"ball"}] gives "red ball".
								for (int k = 0; k < nbest.length(); k++) {
									bestHypothesisString = "";
									final JSONObject nbestObject = nbest
											.getJSONObject(k);
									final JSONArray hypothesis = nbestObject
											.optJSONArray(HYPOTHESIS_KEY);
									for (int j = 0; j < hypothesis.length(); j++) {
										final JSONObject resObject = hypothesis
												.optJSONObject(j);
										final String value = resObject
												.optString(VALUE_KEY);
										bestHypothesisString = bestHypothesisString
												+ value;
										if (j < hypothesis.length() - 1) {
											bestHypothesisString = bestHypothesisString
													+ " ";
										}
									}
									// The joined hypothesis text is stored in sessionId and the
									// JSON status ("partial" or "final") in text. handleResults()
									// and matchResult() read the fields that way.
									RecognitionResult result = new RecognitionResult();
									result.language = metrics;
									result.sessionId = bestHypothesisString;
									result.text = jsonRes
											.optString(STATUS_KEY);
									results.add(result);
								}
							}
						} catch (Exception e) {
							AppLog.warn(e);
						}
						// An accepted result ends polling, and batchDone also releases the wait in
						// recognizeBatch().
						if (handleResults()) {
							batchDone = true;
							break;
						}
					}
					try {
						// Batch mode polls every 10 ms instead of 50 ms.
						Thread.sleep(batchMode ? 10 : 50);
					} catch (Exception e) {
						AppLog.warn(e);
					}
				}
			}
		}).start();
	}

	private void writeTestAudio(ByteBuffer buf) {

		try {
			// The output file is opened once per session, under TestAudio in the app's external
			// files dir, with a millisecond timestamp in its name.
			if (testAudioChannel == null) {
				final String debugPath = Application.getInstance()
						.getApplicationContext().getExternalFilesDir(null)
						.getAbsolutePath()
						+ File.separator + "TestAudio";

				File temp = new File(debugPath);

				temp.mkdirs();

				String fileName = debugPath + File.separator
						+ "testAudio" + System.currentTimeMillis() + ".pcm";
				FileOutputStream out = new FileOutputStream(fileName);

				testAudioChannel = out.getChannel();
			}

			// The buffer is flipped before writing, so it is expected to hold just-written data
			// with its position at the end.
			buf.flip();
			testAudioChannel.write(buf);

		} catch (Exception e) {
			AppLog.warn(e);
		}

	}

	public boolean handleResults() {

		boolean discardedResult = false;

		// Returns false, meaning keep polling, when stopped or when there is nothing to match.
		if (stopped || results.size() == 0) {
			discardedResult = false;
		} else {

			RecognitionResult matchedResult = null;
			// With no keywords, partial results containing "unrecognized" and exact filled-pause
			// results are skipped. The first other result ends the loop as "<unrecognized>".
			if (keywordsNull) {
				for (RecognitionResult sphinxRes : results) {
					if (sphinxRes.text.equalsIgnoreCase(PARTIAL)
							&& sphinxRes.sessionId.toLowerCase().contains(
									UNRECOGNIZED)) {
						AppLog.info("Cobalt: partial <unrecognized> result is ignored");
						discardedResult = true;
						continue;
					}
					if (sphinxRes.sessionId.equals(FILLED_PAUSE)) {
						AppLog.debug("Cobalt: %s ignored", FILLED_PAUSE);
						discardedResult = true;
					} else {
						discardedResult = false;
						matchedResult = new RecognitionResult();
						matchedResult.sessionId = "<unrecognized>";
						break;
					}
				}

			} else {
				// The first result whose match has a non-empty sessionId wins. If none does, the
				// batch counts as discarded and polling goes on.
				for (RecognitionResult sphinxRes : results) {
					AppLog.debug("Cobalt: Processing result = %s: instance#%d",
							sphinxRes.sessionId, instanceId);
					matchedResult = matchResult(keywords, sphinxRes, false,
							hasSomethingKeyword);
					if (!TextUtils.isEmpty(matchedResult.sessionId)) {
						discardedResult = false;
						break;
					} else {
						discardedResult = true;
					}

				}
			}

			if (!discardedResult) {

				// In batch mode the match is only stored. The listener, stats and stop() are left
				// to recognizeBatch().
				if (batchMode) {
					batchResult = matchedResult;
				} else {
					// Stopping first ends the feed loop and polling and stops the recorder. With a
					// null argument, stop() itself notifies no one.
					stop(null);

					AppLog.debug("Cobalt: Final Result = %s",
							matchedResult.sessionId);
					String unrecognizedTag = "<unrecognized>";
					// Only a sessionId exactly equal to "unrecognized" takes this branch and
					// passes a null list. The "<unrecognized>" string built above differs, so it
					// is delivered as a one-element list.
					if (matchedResult.sessionId.equals(UNRECOGNIZED)) {
						ArrayList<String> gestureList = null;
						AppLog.debug("Cobalt: Final result = %s, (status = %s): instance#%d",
								unrecognizedTag, matchedResult.text,
								instanceId);
						sendSpeechResult(unrecognizedTag);

						if (listener != null) {
							gestureList = null;
							listener.onResults(gestureList);
							// The listener is cleared after use so it is notified at most once per
							// start().
							listener = null;
						}

					} else {
						ArrayList<String> strings = null;
						AppLog.debug("Cobalt: Final result = %s, (status = %s): instance#%d",
								matchedResult.sessionId, matchedResult.text,
								instanceId);
						sendSpeechResult(matchedResult.sessionId);

						strings = new ArrayList<String>();
						strings.add(matchedResult.sessionId);
						if (listener != null) {
							listener.onResults(strings);
							listener = null;
						}

					}
					AppLog.debug(
                            "Execution Time: Cobalt result processing time: %dms",
							Application.getInstance().stopTimer(
									"CobaltProcessResult"));
				}

				return true;
			}
		}
		return false;
	}

	public static RecognitionResult matchResult(
			final ArrayList<String> keywords, final RecognitionResult sphinxRes,
			boolean interactTime, final boolean hasSomethingKeyword) {
		// The status is always copied from the input. A null sessionId on return means ignore the
		// result.
		RecognitionResult matchedResult = new RecognitionResult();
		matchedResult.text = sphinxRes.text;
		matchedResult.sessionId = null;

		if (hasSomethingKeyword) {
			// Punctuation is stripped and the text lowercased. "<" and ">" are symbols rather than
			// punctuation in Unicode, so "<unrecognized>" keeps its brackets.
			String cleanResult = (TextUtils.isEmpty(sphinxRes.sessionId) ? ""
					: sphinxRes.sessionId).replaceAll("\\p{P}", "")
					.toLowerCase();

			if (TextUtils.isEmpty(cleanResult)
					|| (cleanResult.equals("something") || cleanResult
							.contains(UNRECOGNIZED))) {
				AppLog
						.info("Cobalt: Result Unrecognized, keywords contain 'something'");
				matchedResult.sessionId = "<unrecognized>";
				return matchedResult;
			}
		}

		// An empty hypothesis, empty keywords or an exact filled-pause hypothesis all return a
		// null sessionId.
		if (!TextUtils.isEmpty(sphinxRes.sessionId)) {
			if (keywords != null && keywords.size() != 0) {
				if (sphinxRes.sessionId.equals(FILLED_PAUSE)) {
					AppLog.debug("Cobalt: %s ignored", FILLED_PAUSE);
				} else {
					boolean matched;
					String cleanResult = sphinxRes.sessionId.replaceAll(
							"\\p{P}", "").toLowerCase();
					AppLog.debug("Cobalt: cleaned result: %s, result = %s",
							cleanResult, sphinxRes.text);

					if (TextUtils.isEmpty(cleanResult)) {
						matchedResult.sessionId = null;
					} else if (interactTime && Utils.countWords(cleanResult) > 2) {
						String splittedResult = cleanResult
								.replace(UNRECOGNIZED, "").replace("<>", "");
						matched = false;
						for (String keyword : keywords) {
							// An exact match with the whole cleaned text wins at once. A second
							// keyword that starts with the reduced text cancels the match as
							// ambiguous.
							if (keyword.equalsIgnoreCase(cleanResult)) {
								matchedResult.sessionId = keyword;
								matched = true;
								break;
							} else if (keyword.startsWith(splittedResult)) {
								AppLog
										.info("Cobalt: matched keyword from result: "
												+ splittedResult);
								if (matched) {
									AppLog
											.info("Cobalt: multiple keywords matched from result: IGNORE");
									matched = false;
									break;
								}

								matchedResult.sessionId = keyword;
								matched = true;
							}
						}
						if (!matched) {
							// need to be ignored
							matchedResult.sessionId = null;
						}
					} else if (!cleanResult.contains(UNRECOGNIZED)) {
						matched = false;
						for (String keyword : keywords) {
							// For partial status, a keyword that contains the text but is not
							// equal to it stops matching. With keywords ["red","red ball"], a
							// partial "red" first matches "red", then "red ball" resets it to
							// null.
							if (sphinxRes.text.equals(PARTIAL)) {
								if (keyword.contains(cleanResult)) {
									if (keyword.equalsIgnoreCase(cleanResult)) {
										matchedResult.sessionId = keyword;
										matched = true;
									} else {
										// ignore the partial result
										// unless exact matched
										matched = false;
										break;
									}
								}
							} else {
								// Final and other non-partial results need an exact,
								// case-insensitive keyword match.
								if (keyword.equalsIgnoreCase(cleanResult)) {
									matchedResult.sessionId = keyword;
									matched = true;
									break;
								}
							}
						}
						if (!matched) {
							// An unmatched final result becomes "unrecognized" and is reported,
							// while an unmatched partial is ignored.
							if (matchedResult.text.equals(FINAL))
								matchedResult.sessionId = UNRECOGNIZED;
							else
								matchedResult.sessionId = null;
						}
					} else if (sphinxRes.text.equals(PARTIAL)) {
						matchedResult.sessionId = null;
					} else {
						matchedResult.sessionId = UNRECOGNIZED;
					}
				}
			} else {
				AppLog.info("Cobalt: Keywords null, ignored");
			}
		} else {
			AppLog.info("Cobalt: Result null, ignored");
		}
		return matchedResult;
	}

	private void sendSpeechResult(String result) {
		// Sending stats for Speech result.
		JSONObject mValues = new JSONObject();
		try {
			mValues.put("SPEECH_RESULT", result);
			// Confidence is always sent as 100. Any failure building or sending the stat is only
			// logged.
			mValues.put("SPEECH_CONFIDENCE_SCORE", 100);
			Application
					.getInstance()
					.getSmartToyApplicationDelegate()
					.createSmartToyStat(
							StatKeys.StatType.Speech_Result,
							mValues);
		} catch (Exception e) {
			AppLog.warn(e);
		}

	}

	public void stop(String sphinxResultToOnresult) {
		// Setting the flag ends the worker loop and the polling thread on their next check, even
		// when the recorder is no longer recording.
		stopped = true;
		if (SpeechRecognizer.audioRecorder.isRecording()) {
			SpeechRecognizer.audioRecorder.stopRecording();
			// A non-null argument is reported only if it equals a keyword, ignoring case.
			// Otherwise the listener gets null. This path reads keywords directly, so they must be
			// non-null.
			if (sphinxResultToOnresult != null) {
				boolean result = false;
				for (String keyword : keywords) {
					if (keyword.equalsIgnoreCase(sphinxResultToOnresult)) {
						result = true;
						break;
					}
				}
				if (!result) {
					if (listener != null) {
						listener.onResults(null);
						listener = null;
					}
				} else {
					ArrayList<String> strings = new ArrayList<String>();
					strings.add(sphinxResultToOnresult);
					if (listener != null) {
						listener.onResults(strings);
						listener = null;
					}
				}
			}
			try {
				if (testAudioChannel != null)
					testAudioChannel.close();

			} catch (Exception e) {
			}
			testAudioChannel = null;
		}
	}

	/**
	 * Splits interleaved 16-bit stereo PCM into its two channels and runs
	 * echo cancellation on the first channel in blocks of 160 samples, using
	 * the second channel as the far end.
	 */
	public static ByteBuffer processStereoAec(ByteBuffer buf,
	                                          FileOutputStream debugOneStream, FileOutputStream debugTwoStream,
	                                          FileOutputStream debugFinalStream) {
		try {
			// The whole capacity is read from position 0 after rewind, whatever the buffer's
			// current position or limit.
			final int length = buf.capacity();
			final byte[] audioBuffer = new byte[length];
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.rewind();

			buf.get(audioBuffer);

			final byte[] oneBuffer = new byte[audioBuffer.length / 2];
			final byte[] twoBuffer = new byte[audioBuffer.length / 2];

			// Each 4-byte stereo frame splits into 2 bytes per channel. For i = 2, bytes 4 and 5
			// go to channel one and bytes 6 and 7 to channel two, both at indexes 2 and 3.
			for (int i = 0; i < audioBuffer.length / 2; i += 2) {
				// Guards against reading past the end when the input length is not a multiple of
				// four.
				if (i * 2 + 3 >= audioBuffer.length) {
					AppLog.warn(
                            "AEC: Split stereo limit reached - index = %d, length = %d",
							i * 2 + 3, audioBuffer.length);
					break;
                }
                 oneBuffer[i] = audioBuffer[2 * i];
                 oneBuffer[i + 1] = audioBuffer[(2 * i) + 1];
                 twoBuffer[i] = audioBuffer[(2 * i) + 2];
                 twoBuffer[i + 1] = audioBuffer[(2 * i) + 3];
            }

            if (debugOneStream != null) {
                debugOneStream.write(oneBuffer);
                debugTwoStream.write(twoBuffer);
            }

            ByteBuffer out = ByteBuffer.allocateDirect(oneBuffer.length);

			// Works in 320-byte blocks of 160 little-endian 16-bit samples. A short final block is
			// zero-padded by copyOfRange.
			for (int cnt = 0; cnt < oneBuffer.length; cnt = cnt + 320) {
                final byte[] tempOneBuffer = Arrays.copyOfRange(oneBuffer, cnt,
                        cnt + 320);
                final byte[] tempTwoBuffer = Arrays.copyOfRange(twoBuffer, cnt,
                        cnt + 320);

                final short[] shortArrOne = new short[160];
                ByteBuffer.wrap(tempOneBuffer).order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().get(shortArrOne);

                final short[] shortArrTwo = new short[160];
                ByteBuffer.wrap(tempTwoBuffer).order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().get(shortArrTwo);

                final short[] shortArrOut = new short[160];
                // The far-end block from channel two is buffered before channel one's block is
                // processed, so each call cancels against matching audio.
                WebRtcWrapper.getInstance().bufferFarend(shortArrTwo,
                        160);
                WebRtcWrapper.getInstance().aecmProcess(shortArrOne, null, shortArrOut, (short) 160, (short) 0);
                final byte[] finalOutBytes = new byte[320];

                ByteBuffer.wrap(finalOutBytes).order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().put(shortArrOut);
                out.put(finalOutBytes);

                if (debugFinalStream != null) {
                    debugFinalStream.write(finalOutBytes);
                }
            }

            // The mono result replaces the input only when built. After any exception the original
            // stereo buffer is returned.
            if (out != null && out.capacity() > 0) {
                buf = out.order(ByteOrder.LITTLE_ENDIAN);
            }
        } catch (Exception e) {
            AppLog.warn(e);
		}
		return buf;
	}

	public ArrayList<String> getKeywords() {
		// Returns null once the session has been stopped.
		return stopped ? null : keywords;
	}

	static public native void cobaltBatchOpenNS(String libWebrtjJniFilePath);

	static public native void cobaltBatchCloseNS();

	public native void cobaltBatch(String modelDir, String testAudioFilePath,
			String expectedResult, int sampleRate, int channelCount);

	public native void cobaltBatchClose();

	public static void openBatchNatives() {
		SpeechRecognizer
				.cobaltBatchOpenNS("/data/data/com.draletix.speechtest/app_lib/libwebrtc-jni.so");
	}

	public static void closeBatchNatives() {
		SpeechRecognizer.cobaltBatchCloseNS();
	}

	public RecognitionResult recognizeBatch(final String testAudioFilePath,
			final String[] expectedKeywords, final boolean maxCachedModels,
			final String modelDir, final String expectedResult,
			final int sampleRate, final int channelCount) {
		this.clear();

		// Batch mode makes handleResults() store the match instead of notifying, and it shortens
		// the polling interval.
		batchMode = true;
		batchDone = false;

		// The expected keywords are copied into a new list, so the caller's array is left as it
		// is.
		this.keywords = new ArrayList<String>(Arrays.asList(expectedKeywords));
		this.batchResult = null;
		startResultPolling();

		cobaltBatch(modelDir, testAudioFilePath, expectedResult, sampleRate,
				channelCount);

		float waited = 0;
		// Waits up to 2000 ms in 50 ms steps for the polling thread to accept a result.
		while (!batchDone && waited < 2000) {
			try {
				Thread.sleep(50);
				waited += 50;
			} catch (Exception e) {
				AppLog.warn(e);
			}
		}

		// Stops the polling thread whether or not a result arrived, before the native batch is
		// closed.
		this.stopped = true;

		cobaltBatchClose();

		// No accepted result within the wait is reported as "<timeout>".
		if (batchResult == null) {
			batchResult = new RecognitionResult();
			batchResult.sessionId = "<timeout>";
		}
		return batchResult;
	}

	public native void cobaltStart(String modelName, String sessionId);

	public native void cobaltLoadModel(String modelPath, String modelName,
			int maxCachedModels);

	public native void cobaltFeedAudio(ByteBuffer buf, String sessionId);

	public native String[] cobaltResultPolling();

	public native void cobaltClose(String sessionId);

	public native void cobaltUnloadModel(String modelName);

	/**
	 * Runs on its own thread as long as the WWM wrapper reports running. It shares the static
	 * recorder with recognition sessions.
	 */
	public static void startWwmFeed() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (SpeechRecognizer.audioRecorder == null)
					SpeechRecognizer.ensureRecorder();

				SpeechRecognizer.audioRecorder.startRecording();
				ByteBuffer buf;
				while (WWMWrapper.getInstance().isRunning()) {
					buf = null;
					try {
						buf = SpeechRecognizer.audioRecorder.getBuffer();
					} catch (final InterruptedException e) {
						AppLog.warn(e);
					}
					if (buf == null) {
						AppLog
								.info("WWM: Audio record buf = null: instance#%d");
						continue;
					}

					// The same stereo echo cancellation as the recognition path, without debug
					// output.
					if (AppUtils.isNewRevision())
						buf = processStereoAec(buf, null, null, null);

					WWMWrapper.getInstance().feedAudio(buf);
				}
				// Recording stops and the echo canceller is reset once WWM stops running.
				SpeechRecognizer.audioRecorder.stopRecording();
				WebRtcWrapper.getInstance().reset();
				AppLog.info("WWM: Recorder stopped");
			}
		}).start();
	}
}
