/*
 * Loads speech models on one background handler thread and keeps a per-name use count that decides
 * what gets released. loadModels cancels queued work and posts a task that walks the list,
 * checking the pause and abort flags before each model and stopping once free memory is not above
 * the minimum. Flags, counts and the pending-unload list are shared with caller threads under the
 * LOAD_LOCK_KEY monitor. Releases happen directly, by lowest count, or later in a batch through
 * scheduleUnload then flushPendingUnloads.
 */
package com.calveza.cobalt;

import android.os.Handler;
import android.os.HandlerThread;

import com.draletix.android.Application;
import com.draletix.ContentPackManager;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CobaltModelManager {

    public static final String LOAD_LOCK_KEY = "COBALT_MODEL_LOAD_LOCK";

    /**
     * Loading continues only while available memory is strictly above this; at exactly 125 MB the
     * loop stops.
     */
    public static final long MIN_FREE_RAM_MB = 125;

    private static CobaltModelManager instance = null;

    private Handler handler = null;
    private HandlerThread handlerThread = null;

    /**
     * Use count per model name; any entry counts as loaded for isLoaded, and loadModels skips
     * names already present.
     */
    private HashMap<String, Integer> loadedModels = new HashMap<String, Integer>();

    private volatile boolean aborted = false;
    /**
     * Set only while a load is running; the loader then sleeps in 200 ms steps until it is cleared
     * or aborted is set.
     */
    private volatile boolean paused = false;

    private volatile boolean loading = false;

    /**
     * Created by the first scheduleUnload and reset to null once flushPendingUnloads has drained
     * it.
     */
    private ArrayList<String> pendingUnloads = null;

    /**
     * The handler is bound to a dedicated thread's looper, so posted load tasks run one after
     * another off the caller's thread.
     */
    public CobaltModelManager() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("Cobalt Model Handler");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        } else if (!handlerThread.isAlive()) {
            handlerThread.start();
        }
    }

    public static CobaltModelManager getInstance() {
        if (instance == null)
            instance = new CobaltModelManager();
        return instance;
    }

    /**
     * abortLoading runs first, clearing queued tasks and raising aborted; a task already running
     * stops at its next check and clears the flag on exit, and the new task resets it again when
     * it starts.
     */
    public void loadModels(ArrayList<String> models) {
        abortLoading();
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOAD_LOCK_KEY) {
                    loading = true;
                    aborted = false;
                }
                SpeechRecognizer recognizer = new SpeechRecognizer();
                for (String model : models) {
                    try {
                        // wait here while loading is paused, unless aborted
                        while (paused && !aborted) {
                            // While parked, loading reads false so isLoading reports the pause; it
                            // is set back just below once the wait ends.
                            if (loading) {
                                synchronized (LOAD_LOCK_KEY) {
                                    loading = false;
                                }
                            }
                            Thread.sleep(200);
                        }
                        if (aborted) {
                            AppLog.debug("Cobalt: Model loading is interrupted. Abort.");
                            break;
                        }
                        if (!loading) {
                            synchronized (LOAD_LOCK_KEY) {
                                loading = true;
                            }
                        }

                        long availableMem = AppUtils.getAvailableMemoryMb();
                        if (availableMem > MIN_FREE_RAM_MB) {
                            // Index 0 is the config path and index 1 the model name, and the model
                            // name, not the requested string, is the key checked in the count map.
                            ArrayList<String> config = ContentPackManager.getModelConfigPaths(model.toLowerCase());
                            String configPath = config.get(0);
                            String modelName = config.get(1);
                            if (loadedModels.get(modelName) == null) {
                                AppUtils.logMemoryInfo();
                                recognizer.configure(configPath, modelName);
                                recognizer.loadModel();
                                AppUtils.logMemoryInfo();
                            }
                        } else {
                            // The break skips every remaining model, not only this one.
                            AppLog.error("Cobalt: Min RAM reached. Ignore model loading. (%d MB)", availableMem);
                            break;
                        }
                    } catch (Exception ex) {
                        AppLog.warn(ex);
                    }
                }
                // Clearing both flags gives the next task a clean start and makes pauseLoading a
                // no-op until then.
                synchronized (LOAD_LOCK_KEY) {
                    loading = false;
                    aborted = false;
                }
            }
        });
    }

    /**
     * removeCallbacksAndMessages(null) drops every queued message, including load tasks not yet
     * started; a running task is not interrupted.
     */
    public void abortLoading() {
        AppLog.debug("Cobalt: Abort loading models");
        synchronized (LOAD_LOCK_KEY) {
            handler.removeCallbacksAndMessages(null);
            aborted = true;
        }
    }

    public void pauseLoading() {
        AppLog.info("Cobalt: Pause loading models: wait = %b, pause = %b", loading, paused);
        if (loading) {
            synchronized (LOAD_LOCK_KEY) {
                paused = true;
            }
        }
    }

    public void resumeLoading() {
        AppLog.debug("Cobalt: Resume loading models");
        // The paused flag is cleared even after an abort.
        synchronized (LOAD_LOCK_KEY) {
            paused = false;
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded(String keyword) {
        return loadedModels.get(keyword) != null;
    }

    /**
     * A new keyword starts at 1; a second call for it leaves 2.
     */
    public void acquireModel(String keyword) {
        synchronized (LOAD_LOCK_KEY) {
            int loadedCount = loadedModels.get(keyword) == null ? 0 : loadedModels.get(keyword);
            loadedModels.put(keyword, ++loadedCount);
        }
    }

    public void removeModel(String keyword) {
        synchronized (LOAD_LOCK_KEY) {
            loadedModels.remove(keyword);
        }
    }

    /**
     * Ties keep the first minimum seen, so with counts a=3, b=1, c=1 whichever of b or c comes
     * first in HashMap order is released.
     */
    public void unloadLeastUsed() {
        if (loadedModels.size() > 0) {
            try {
                AppLog.debug("Cobalt: Unload model START");
                AppUtils.logMemoryInfo();
                String keyword = null;
                int count = Integer.MAX_VALUE;
                // pick the model with the lowest use count
                for (String k : loadedModels.keySet()) {
                    int c = loadedModels.get(k);
                    if (c < count) {
                        keyword = k;
                        count = c;
                    }
                }
                if (keyword != null) {
                    unloadModel(keyword);
                }
                AppUtils.logMemoryInfo();
                AppLog.info("Cobalt: Unload model END (%s)", keyword);
            } catch (Exception ex) {
                AppLog.warn(ex);
            }
        }
    }

    /**
     * Releases through a fresh recognizer configured with the keyword and a null config path; the
     * count map is left unchanged.
     */
    public void unloadModel(String keyword) {
        if (keyword != null && isLoaded(keyword)) {
            try {
                SpeechRecognizer recognizer = new SpeechRecognizer();
                recognizer.configure(null, keyword);
                recognizer.releaseModel();
            } catch (Exception ex) {
                AppLog.warn(ex);
            }
        }
    }

    /**
     * Duplicates are kept, so a keyword scheduled twice is released twice at flush.
     */
    public void scheduleUnload(String keyword) {
        if (keyword == null || !isLoaded(keyword)) return;
        synchronized (LOAD_LOCK_KEY) {
            if (pendingUnloads == null) {
                pendingUnloads = new ArrayList<String>();
            }
            pendingUnloads.add(keyword);
        }
    }

    /**
     * The outer null check only avoids posting an empty job; the task rechecks under the lock
     * because another flush may have drained the list first.
     */
    public void flushPendingUnloads() {
        if (pendingUnloads != null) {
            Application.getInstance().runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    synchronized (LOAD_LOCK_KEY) {
                        if (pendingUnloads == null) return;
                        for (String keyword : pendingUnloads) {
                            unloadModel(keyword);
                        }
                        pendingUnloads = null;
                    }
                }
            });
        }
    }
}
