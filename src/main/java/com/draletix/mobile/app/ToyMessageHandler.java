/*
 * Routes each incoming toy message, picked by its message type, to a handler. The handler parses
 * the payload, which is usually JSON, updates the matching ToyDevice through CharacterManager and
 * then posts a NotificationCenter event that the screens listen for. Persistence, profile pushes
 * and server calls are handed to the application executor. Navigation and interaction locks are
 * run on the main thread. The class also offers outgoing helpers for Wi-Fi credentials, volume and
 * the cached profile. It shares one piece of state, a one-shot flag that lets the next toy-update
 * reconnect be skipped.
 */
package com.draletix.mobile.app;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.draletix.NotificationCenter;
import com.draletix.Pack;
import com.draletix.Preferences;
import com.draletix.Profile;
import com.draletix.ProfileManager;
import com.draletix.ToyMessenger;
import com.draletix.UserSession;
import com.draletix.android.Application;
import com.draletix.http.ServerApi;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.v3.screens.TurnOnToyScreen;
import com.draletix.mobile.ui.v3.views.SettingsView;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.bravelio.spiderman.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton, so every caller goes through getInstance and shares the same ignoreNextReconnect
 * flag.
 */
public class ToyMessageHandler {

    /**
     * Created lazily by getInstance on its first call and reused afterwards.
     */
    private static ToyMessageHandler instance;
    /**
     * One-shot flag. setIgnoreNextReconnect sets it, and the next START_TOY_UPDATE clears it
     * instead of tearing down the connection.
     */
    private boolean ignoreNextReconnect = false;

    private ToyMessageHandler() {
        // keep the constructor private
    }

    /**
     * Builds the instance on the first call with no locking. Every later call returns that same
     * object.
     */
    public static ToyMessageHandler getInstance() {
        if (instance == null) {
            instance = new ToyMessageHandler();
        }

        return instance;
    }

    /**
     * Runs two independent if-chains on messageType. The first handles only PARENT_INFO and
     * DISCONNECT_TOY; the second handles every other type. accountId is passed only to the
     * CLEAR_ACCOUNT handler. Unknown types fall through both chains and still count as handled.
     */
    public boolean handleMessage(ToyMessenger.MessageType messageType, String message, String accountId, final String toyId, ToyMessenger.ConnectionChannel connectionChannel) {

        // Stays true unless a handler throws. Handlers that finish quietly, return early or hand
        // work to the executor all report success.
        boolean handled = true;

        try {
            if (messageType == ToyMessenger.MessageType.PARENT_INFO) {
                parentInfo(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.DISCONNECT_TOY) {
                disconnectToy(message, toyId);
            }

            // every message also goes through this second chain
            if (messageType == ToyMessenger.MessageType.INFO) {
                info(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.BATTERY_STATUS) {
                batteryStatus(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.TOY_STATS) {
                toyStats(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.PACK_COMPLETED) {
                packCompleted(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.PROCESS_NETWORK_SSIDS) {
                processNetworkSsids(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.SSID_CONNECTION_STATUS) {
                ssidConnectionStatus(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.SLEEP_TOY) {
                sleepToy(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.PLAY_ACTIVITY) {
                playActivity(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.CHANGE_VOLUME) {
                changeVolume(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.SETUP_STATUS) {
                setupStatus(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.API_TOKEN) {
                apiToken(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.UPDATE_PROFILE) {
                updateProfile(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.CLEAR_ACCOUNT) {
                // The message text, not toyId, is passed as the first argument, which clearAccount
                // uses as the toy name for its lookup.
                clearAccount(message, accountId);
            } else if (messageType == ToyMessenger.MessageType.NETWORK_WITHOUT_INTERNET) {
                networkWithoutInternet();
            } else if (messageType == ToyMessenger.MessageType.SETUP_STATE) {
                setupState(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.ALARM_FIRED) {
                alarmFired(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.NETWORK_CONNECTION_FAILURE) {
                networkConnectionFailure(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.CURRENT_ACTIVITY) {
                currentActivity(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.TOY_UPDATE_STATUS) {
                toyUpdateStatus(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.START_TOY_UPDATE) {
                startToyUpdate(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.UPDATE_PROFILE_NAME) {
                updateProfileName(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.UPDATE_PROFILE_JSON) {
                updateProfileJson(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.PLAY_STARTED) {
                playStarted(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.AVS_ENABLED) {
                avsEnabled(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.ENABLE_AVS_FAILED) {
                enableAvsFailed(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.TOY_VOLUME_UPDATED) {
                toyVolumeUpdated(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.SHUTDOWN_TOY) {
                shutdownToy(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.PROFILE_JSON_VERSION) {
                setProfileJsonVersion(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.UPDATE_SKIMMED_PROFILE) {
                updateSkimmedProfile(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.NETWORK_PORT_BLOCKED) {
                networkPortBlocked(message, toyId);
            } else if (messageType == ToyMessenger.MessageType.SET_SENSOR_STATE) {
                setSensorState(message, toyId);
            }
        } catch (Exception e) {
            // Any exception that escapes a handler, including runtime errors that a handler's own
            // narrower catch does not cover, is logged here. The method then reports the message
            // as not handled.
            AppLog.error(e);
            handled = false;
        }

        return handled;
    }

    /**
     * Reads the profile JSON version the toy reports and lets the toy refresh its profile when its
     * stored copy is older.
     */
    private void setProfileJsonVersion(String message, String toyId) {
        ToyDevice toy = CharacterManager.getInstance().getToyByName(toyId);
        if (toy == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(message);
            // A missing "VER" key becomes 0, so refreshProfileIfOlder is called with 0.
            toy.refreshProfileIfOlder(jsonObject.optDouble("VER", 0));
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Expects a JSON array and uses only its first element. An empty array changes nothing and
     * posts nothing.
     */
    private void updateSkimmedProfile(String message, String toyId) {
        ToyDevice toy = CharacterManager.getInstance().getToyByName(toyId);
        if (toy == null) {
            return;
        }
        try {
            Profile profile = toy.getProfile();
            JSONArray jArray = new JSONArray(message);
            if (jArray.length() > 0) {
                JSONObject jsonObject = jArray.getJSONObject(0);
                // The element is first parsed into a Profile, and that Profile's own JSON is
                // merged. Only what the Profile constructor keeps reaches the toy's profile.
                Profile skimmedProfile = new Profile(jsonObject);
                // Merges into the toy's existing profile rather than replacing it. The manager
                // save and the profiles-downloaded notification follow only after the merge
                // succeeds.
                profile.mergeAndSaveJson(new JSONObject(skimmedProfile.getJson()));
                AppLog.info("Updated profile json: %s", profile.getJson());
                CharacterManager.getInstance().save();
                NotificationCenter.getInstance().postNotification("kProfilesDownloadedNotification", this);
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    private void avsEnabled(String message, String toyId) {
        NotificationCenter.getInstance().postNotification(SettingsView.avsEnabledNotification);
    }

    /**
     * Shows a dialog naming the port from "NP". For example, {"NP":8080} gives "Please allow
     * access on port 8080."; a missing key gives port 0.
     */
    private void networkPortBlocked(String message, String toyId) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // Errors here are only logged as warnings, so a bad payload shows no dialog.
            com.draletix.mobile.common.AppUtils.showConfirmDialog("Error Connecting",
                    String.format("Please allow access on port %d.", Integer.valueOf(jsonObject.optInt("NP"))),
                    null, "OK", null);
        } catch (Exception e) {
            AppLog.warn(e);
        }
    }

    /**
     * Copies the sensor flag "DSP" onto the toy, with false when the key is absent. It then saves
     * and posts "SSCN".
     */
    private void setSensorState(String message, String toyId) {
        try {
            ToyDevice toy = CharacterManager.getInstance().getToyByName(toyId);
            if (toy != null) {
                toy.setDspEnabled(new JSONObject(message).optBoolean("DSP"));
                // The save runs on the executor while the notification is posted right away from
                // the calling thread, so listeners may run before the save finishes.
                Application.getInstance().runOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        CharacterManager.getInstance().save();
                    }
                });
                NotificationCenter.getInstance().postNotification("SSCN");
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }
    }

    private void enableAvsFailed(String message, String toyId) {
        NotificationCenter.getInstance().postNotification(SettingsView.enableAvsFailedNotification);
    }

    /**
     * Handles the toy's report of its new volume in the same way as changeVolume.
     */
    private void toyVolumeUpdated(String message, String toyId) {
        ToyDevice toy = CharacterManager.getInstance().getToyByName(toyId);
        if (toy == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(message);
            // A missing "VOL" key falls back to 1. For example, {"VOL":0.4} stores 0.4.
            float volume = (float) jsonObject.optDouble("VOL", 1);
            toy.setToyVolume(volume);
            NotificationCenter.getInstance().postNotification(SettingsView.toyVolumeUpdatedNotification);
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Handles the toy being powered off. It locks the UI, drops the socket and BLE link and
     * forgets the device, then later restores the UI on the turn-on-toy screen.
     */
    private void shutdownToy(String message, final String toyId) {
        final ToyDevice toy = CharacterManager.getInstance().getToyByName(toyId);
        if (toy == null) {
            return;
        }

        try {
            // The interaction lock is UI work, so it is posted to the main thread rather than run
            // on the message thread.
            Application.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.setUserInteractionEnabled(false, "Please wait...");
                }
            });
            // Disconnecting the socket and passing null to connectDevice come before forgetDevice,
            // so both links are dropped before the BLE name is forgotten.
            SocketConnectionManager.getInstance().disconnect(null);
            BleCentralProvider.getInstance().connectDevice(null, false);
            BleCentralProvider.getInstance().forgetDevice(toy.getBleDeviceName());
            // The delayed task hops back to the main thread because it re-enables interaction,
            // resumes BLE and navigates. Without that hop, these UI calls would run on the
            // executor.
            Application.getInstance().scheduleOnExecutor(new Runnable() {
                @Override
                public void run() {
                    Application.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.debug("some one powered off this toy, now find another toy");
                            MainActivity.setUserInteractionEnabled(true, null);
                            BleCentralProvider.getInstance().onResume();
                            FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()),
                                    FlowManager.AnimationType.FORWARD_ANIMATE);
                        }
                    });
                }
            }, 5);
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Looks up the toy and applies the JSON on the executor. An unknown toy or an empty string is
     * ignored without a log entry.
     */
    private void updateProfileJson(final String json, final String toyName) {
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                ToyDevice toy = CharacterManager.getInstance().getToyByName(toyName);
                if (toy != null && !TextUtils.isEmpty(json)) {
                    CharacterManager.getInstance().applyProfileJson(toy, json);
                }
            }
        });
    }

    private void playStarted(String message, String toyId) {
        try {
            ToyDevice device = CharacterManager.getInstance().getToyByName(toyId);
            if (device != null) {
                NotificationCenter.getInstance().postNotification("PLAY_STARTED_NOTIFICATION", device);
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }
    }

    /**
     * Renames the toy's profile on the executor. Like updateProfileJson, it skips an unknown toy
     * or an empty name.
     */
    private void updateProfileName(final String name, final String toyName) {
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                ToyDevice toy = CharacterManager.getInstance().getToyByName(toyName);
                if (toy != null && !TextUtils.isEmpty(name)) {
                    CharacterManager.getInstance().renameProfile(toy, name);
                }
            }
        });
    }

    /**
     * Starting a toy update normally ends the current connection and returns to the turn-on-toy
     * screen, unless the one-shot flag was set beforehand.
     */
    private void startToyUpdate(String message, String toyId) {
        // The flag is consumed, so only the first START_TOY_UPDATE after
        // setIgnoreNextReconnect(true) is skipped; later ones disconnect as usual.
        if (ignoreNextReconnect) {
            ignoreNextReconnect = false;
        } else {
            // An unknown toy leaves everything connected and does not navigate.
            final ToyDevice toy = CharacterManager.getInstance().getToyByName(toyId);
            if (toy != null) {
                SocketConnectionManager.getInstance().disconnect(null);
                BleCentralProvider.getInstance().forgetDevice(toy.getBleDeviceName());
                // Posts to the main looper with a 2000 ms delay, so the BLE resume and navigation
                // happen on the UI thread about two seconds after the disconnect.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleCentralProvider.getInstance().onResume();
                        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()),
                                FlowManager.AnimationType.FORWARD_ANIMATE);
                    }
                }, 2000);
            }
        }
    }

    /**
     * Forwards the raw status message as the payload of "UTN", but only for a known toy.
     */
    private void toyUpdateStatus(String message, String toyId) {
        ToyDevice toy = CharacterManager.getInstance().getToyByName(toyId);
        if (toy != null) {
            NotificationCenter.getInstance().postNotification("UTN", message);
        }
    }

    /**
     * Accepts either a JSON object or a bare string naming the active profile. In both cases it
     * updates the toy and posts "CAUN".
     */
    private void currentActivity(String message, String toyId) {
        ToyDevice device = CharacterManager.getInstance().getToyByName(toyId);
        if (device == null) {
            return;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(message);
        } catch (Exception e) {
            // expected, may be a simple string
        }

        // In the JSON form, an absent "AAI" gives false, whereas toyStats treats an absent "AAI"
        // as true.
        if (json != null) {
            device.setActiveProfileId(json.optString("CAP"));
            device.setActivityAllowInterruption(json.optBoolean("AAI"));
        } else {
            // A payload that fails to parse as JSON is taken as the profile id itself, with
            // interruption allowed. For example, the text abc sets the active profile id to "abc".
            device.setActiveProfileId(message);
            device.setActivityAllowInterruption(true);
        }

        NotificationCenter.getInstance().postNotification("CAUN", device);
    }

    /**
     * The payload is the SSID itself, not JSON. The "NCFN" notification is posted with it even
     * when the toy name is unknown.
     */
    private void networkConnectionFailure(String ssid, String toyId) {
        try {
            ToyDevice device = CharacterManager.getInstance().getToyByName(toyId);
            if (device != null) {
                // Stops the toy's refresh state and turns its LED state off, so the UI no longer
                // shows a connection attempt in progress.
                device.setRefreshing(false);
                device.setLedState("OFF");
            }
            NotificationCenter.getInstance().postNotification("NCFN", ssid);
        } catch (Exception e) {
            AppLog.warn(e);
        }
    }

    /**
     * Stores the raw alarm JSON in two places: the reporting toy's profile and the app's selected
     * profile.
     */
    private void alarmFired(String json, String toyId) {
        try {
            ToyDevice device = CharacterManager.getInstance().getToyByName(toyId);
            if (device != null) {
                Profile profile = device.getProfile();
                if (profile != null) {
                    // The toy's profile is written and the manager is saved synchronously on the
                    // calling thread.
                    profile.putAndSave("SCHEDULED_ALARMS", json);
                    CharacterManager.getInstance().save();
                }
            }

            // The selected profile is updated whether or not the toy was found. Saving it locally
            // and sending it to the server both happen later, in that order, on the executor.
            final Profile selectedProfile = ProfileManager.getSelectedProfile();
            if (selectedProfile != null) {
                selectedProfile.setValue("SCHEDULED_ALARMS", json);
                Application.getInstance().runOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        ProfileManager.saveProfiles();
                        ServerApi.editProfile(selectedProfile, null);
                    }
                });
                // Posted from the calling thread after the save is handed to the executor, without
                // waiting for that task.
                NotificationCenter.getInstance().postNotification("kProfilesDownloadedNotification");
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }
    }

    /**
     * Updates the setup state only when the current toy's id equals toyId. Other toys' setup-state
     * messages are ignored.
     */
    private void setupState(String message, final String toyId) {
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                ToyDevice device = CharacterManager.getInstance().getCurrentToy();
                // The comparison and the save run on the executor, so the notification "kTSEUN"
                // carrying the device and raw state is posted from there.
                if (device != null && device.getToyId().equals(toyId)) {
                    device.setSetupState(message);
                    CharacterManager.getInstance().save();
                    NotificationCenter.getInstance().postNotification("kTSEUN", device, message);
                }
            }
        });
    }

    /**
     * Acts on the current toy rather than a named one. It sets the LED state off, stops refreshing
     * and posts "NWIN".
     */
    public void networkWithoutInternet() {
        ToyDevice device = CharacterManager.getInstance().getCurrentToy();
        device.setLedState("OFF");
        device.setRefreshing(false);
        NotificationCenter.getInstance().postNotification("NWIN", device);
    }

    /**
     * Removes the toy once it is found, and the whole process runs on the executor. When the
     * account differs from the logged-in user, only local data is cleared; otherwise the server
     * account is deleted first.
     */
    public void clearAccount(String toyId, final String accountId) {
        final ToyDevice device = CharacterManager.getInstance().getToyByName(toyId);
        if (device != null) {
            Application.getInstance().runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null accountId, or one that differs from UserSession's user id, takes
                        // the local-only path. That path removes the toy, disconnects, resets the
                        // team socket id, clears the current toy and commits preferences.
                        if (accountId == null || !accountId.equals(UserSession.getUserId())) {
                            CharacterManager.getInstance().remove(device, true, null);
                            SocketConnectionManager.getInstance().disconnect(null);
                            AppUtils.setTeamSocketId("");
                            CharacterManager.getInstance().setCurrentToy(null);
                            Preferences.commit();
                            // Navigation is scheduled with a delay of 3 and then hops to the main
                            // thread to unlock interaction, resume BLE and show the turn-on-toy
                            // screen.
                            Application.getInstance().scheduleOnExecutor(new Runnable() {
                                @Override
                                public void run() {
                                    Application.getInstance().runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.setUserInteractionEnabled(true, null);
                                            BleCentralProvider.getInstance().onResume();
                                            FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()),
                                                    FlowManager.AnimationType.FORWARD_ANIMATE);
                                        }
                                    });
                                }
                            }, 3);
                        } else {
                            // Local clean-up and navigation run only when deleteAccount returns
                            // true. A false result leaves the toy, the session and the screen
                            // untouched.
                            if (ServerApi.deleteAccount(UserSession.getUserId())) {
                                UserSession.logout();
                                CharacterManager.getInstance().remove(device, true, null);
                                SocketConnectionManager.getInstance().disconnect(null);
                                AppUtils.setTeamSocketId("");
                                CharacterManager.getInstance().setCurrentToy(null);
                                Preferences.commit();
                                // Logs back in with stored credentials after logout and the local
                                // clean-up, before the delayed navigation.
                                UserSession.loginWithStoredCredentials();
                                Application.getInstance().scheduleOnExecutor(new Runnable() {
                                    @Override
                                    public void run() {
                                        Application.getInstance().runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainActivity.setUserInteractionEnabled(true, null);
                                                BleCentralProvider.getInstance().onResume();
                                                FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(ScreenFactory.createScreen(new TurnOnToyScreen()),
                                                        FlowManager.AnimationType.FORWARD_ANIMATE);
                                            }
                                        });
                                    }
                                }, 3);
                            }
                        }
                    } catch (Exception e) {
                        AppLog.warn(e);
                    }
                }
            });

        }
    }

    /**
     * With an empty payload, a fresh profile download is requested instead. Otherwise the JSON
     * array is applied on the executor.
     */
    public void updateProfile(final String profileJson, String toyId) {
        final ToyDevice device = CharacterManager.getInstance().getToyByName(toyId);
        if (device != null) {
            // An empty or null string triggers downloadProfile synchronously on the calling
            // thread.
            if (TextUtils.isEmpty(profileJson)) {
                AppLog.debug("Update Profiles");
                CharacterManager.getInstance().downloadProfile(device);
            } else {
                Application.getInstance().runOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the first array element is used, and an empty array changes
                            // nothing.
                            JSONArray jArray = new JSONArray(profileJson);
                            if (jArray.length() > 0) {
                                JSONObject jsonObject = jArray.getJSONObject(0);
                                Profile profile = new Profile(jsonObject);
                                // A non-empty "profile" field overrides the profile name that the
                                // Profile constructor produced.
                                String profileName = jsonObject.optString("profile");
                                if (!TextUtils.isEmpty(profileName)) {
                                    profile.setProfile(profileName);
                                }
                                device.updateProfile(profile, true);
                                CharacterManager.getInstance().save();
                            }
                        } catch (Exception e) {
                            AppLog.warn(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Applies a full status snapshot to the current toy when its id matches. The snapshot covers
     * versions, volume, serial number, Wi-Fi, active profile, MAC address and sensor flags. The
     * method then pushes the cached profile and posts "CAUN" and "kTSUN".
     */
    private void toyStats(String message, String toyId) {
        try {

            ToyDevice device = CharacterManager.getInstance().getCurrentToy();
            // Reports from any toy other than the current one are dropped.
            if (device != null && device.getToyId().equals(toyId)) {
                JSONObject jsonObject = new JSONObject(message);
                String toyAppVersion = jsonObject.optString("VER");
                int appVersionCode = jsonObject.optInt("AVC");
                String firmwareVersion = jsonObject.optString("FW");
                float currentVolume = 0;
                // Volume stays 0 when "VOL" is absent. The missing value is not kept as a default,
                // so the stored volume is overwritten with 0.
                if (jsonObject.has("VOL")) {
                    currentVolume = (float) jsonObject.optDouble("VOL");
                }
                String serialNumber = jsonObject.optString("SER");
                boolean isAutoVolumeControlEnabled = jsonObject.optBoolean("AVE");
                boolean isSyncNeeded = jsonObject.optBoolean("AEN");
                String activeProfileId = jsonObject.optString("CAP");
                device.setSyncNeeded(isSyncNeeded);
                String apiToken = jsonObject.optString("ATOK");
                String accountId = jsonObject.optString("ACC");
                // Account data is applied only when a token is present. An empty "ATOK" leaves the
                // stored token and account untouched.
                if (!TextUtils.isEmpty(apiToken)) {
                    applyToyAccount(accountId, device, apiToken);
                }
                String connectedSsid = jsonObject.optString("SEL");
                device.setConnectionStatus(connectedSsid);
                device.setToyAppVersion(toyAppVersion);
                device.setToyVolume(currentVolume);
                device.setAutoVolumeControl(isAutoVolumeControlEnabled);
                device.setToySerialNumber(serialNumber);
                device.setToyFirmwareVersion(firmwareVersion);
                device.setActiveProfileId(activeProfileId);
                device.refreshProfileIfOlder(jsonObject.optDouble("PJV", 0));
                // When the key is absent, interruption is allowed.
                if (jsonObject.has("AAI")) {
                    device.setActivityAllowInterruption(jsonObject.optBoolean("AAI"));
                } else {
                    device.setActivityAllowInterruption(true);
                }
                device.setAppVersionCode(appVersionCode);
                device.sendTimeZone();
                // Each stats report triggers a push of the selected profile's name and hero and
                // power fields back to the current toy.
                sendCachedProfile();
                // A toy in setup mode additionally gets setup patches started and a setup-state
                // request.
                if (device.isInSetupMode()) {
                    device.startSetupPatches();
                    device.requestSetupState();
                }
                String macAddress = jsonObject.optString("MAC");
                if (!TextUtils.isEmpty(macAddress)) {
                    device.setMacAddress(macAddress);
                }
                device.setDspEnabled(jsonObject.optBoolean("DSP"));
                NotificationCenter.getInstance().postNotification("CAUN", device);
                NotificationCenter.getInstance().postNotification("kTSUN", device);
            }
        } catch (JSONException e) {
            // Only JSONException is caught here. Runtime errors from the setters propagate to
            // handleMessage, which logs them and reports the message as not handled.
            AppLog.warn(e);
        }
    }

    /**
     * On the executor, stores the token and account, downloads and saves the profile, and then
     * re-authenticates the socket if one exists.
     */
    private void applyToyAccount(final String accountId, final ToyDevice device, final String apiToken) {
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                try {
                    device.setApiToken(apiToken);
                    device.setAccountId(accountId);
                    CharacterManager.getInstance().downloadProfile(device);
                    CharacterManager.getInstance().save();
                    // The socket steps are skipped when no Socket.IO connection exists, but the
                    // token and account are still stored.
                    SocketIOConnection socket = SocketConnectionManager.getInstance().getSocketIO();
                    if (socket != null) {
                        socket.authenticate();
                        socket.notifyToyStatus();
                    }
                } catch (Exception e) {
                    AppLog.warn(e);
                }
                // Posted after the try block, so "kTTN" fires even when one of the steps above
                // threw.
                NotificationCenter.getInstance().postNotification("kTTN", device);
            }
        });
    }

    /**
     * Takes token and account from a JSON payload. Unlike toyStats, it calls applyToyAccount even
     * when "ATOK" is empty, provided the message itself is non-empty.
     */
    private void apiToken(String message, String toyId) {
        ToyDevice device = CharacterManager.getInstance().getToyByName(toyId);
        if (device != null && !TextUtils.isEmpty(message)) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                String apiToken = jsonObject.optString("ATOK");
                String accountId = jsonObject.optString("ACC");
                applyToyAccount(accountId, device, apiToken);
            } catch (Exception e) {
                AppLog.error(e);
            }
        }
    }

    /**
     * Stores the raw status string on the current toy only when its id matches, saves
     * synchronously and posts "kSSUN" with no payload.
     */
    private void setupStatus(String message, String toyId) {
        ToyDevice device = CharacterManager.getInstance().getCurrentToy();
        if (device != null && device.getToyId().equals(toyId)) {
            device.setSetupStatus(message);
            CharacterManager.getInstance().save();
            NotificationCenter.getInstance().postNotification("kSSUN");
        }
    }

    /**
     * Sets the toy's volume from the payload and tells the settings view to refresh.
     */
    private void changeVolume(String jsonString, String toyId) {
        // jsonString { "VOL":0.25 }
        ToyDevice device = CharacterManager.getInstance().getToyByName(toyId);
        if (device == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing "VOL" key falls back to 1, the same default used in toyVolumeUpdated.
            float volume = (float) jsonObject.optDouble("VOL", 1);
            device.setToyVolume(volume);
            NotificationCenter.getInstance().postNotification(SettingsView.toyVolumeUpdatedNotification);
        } catch (Exception e) {
            AppLog.error(e);
        }
    }


    /**
     * Stores the list of networks the toy can see on the current toy, not a lookup by toyId, and
     * posts "NetworkSSIDsUpdated".
     */
    private void processNetworkSsids(String jsonString, String toyId) {
        ToyDevice toy = CharacterManager.getInstance().getCurrentToy();

        try {
            if (toy != null) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String ssid = jsonObject.optString("SEL");
                // The "ALL" array is required. Without it getJSONArray throws, the error is logged
                // and none of the fields below are updated.
                JSONArray networkArray = jsonObject.getJSONArray("ALL");
                String macAddress = jsonObject.optString("MAC");
                // A non-empty "SEL" becomes the connection status. An empty "SEL" clears the
                // status only if one was set before, so an already empty status is left as it is.
                if (!TextUtils.isEmpty(ssid)) {
                    toy.setConnectionStatus(ssid);
                } else if (!TextUtils.isEmpty(toy.getConnectionStatus())) {
                    toy.setConnectionStatus(null);
                }

                if (!TextUtils.isEmpty(macAddress)) {
                    toy.setMacAddress(macAddress);
                }

                toy.setSettingsArray(networkArray);
                NotificationCenter.getInstance().postNotification("NetworkSSIDsUpdated", toy);
            }
        } catch (Exception e) {
            AppLog.error(e);
        }


    }

    /**
     * Rebuilds the toy's play queue from the pack ids in the message. Ids follow message order and
     * are matched against the toy's known packs. The first entry becomes the pack now playing.
     */
    private void playActivity(String jsonString, String toyId) {
        ToyDevice toy = CharacterManager.getInstance().getToyByName(toyId);
        if (toy == null) {
            return;
        }
        try {
            JSONArray jsonArray = null;
            // A null or empty payload leaves the array null, so the toy's queue is replaced by an
            // empty list and nowPlaying is null.
            if (jsonString != null && jsonString.length() > 0) {
                jsonArray = new JSONArray(jsonString);
            }
            ArrayList<Pack> playQueue = new ArrayList<>();
            ArrayList<Pack> packs = toy.getPacksArray();
            if (packs != null && jsonArray != null && jsonArray.length() > 0) {
                // Each requested id is matched against every known pack. For example, the message
                // [{"packId":"b"},{"packId":"a"}] with packs a and b gives queue [b, a] and
                // nowPlaying b. An id listed twice is queued twice, and ids with no matching pack
                // are dropped.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String packId = jsonObject.optString("packId");
                    for (Pack pack : packs) {
                        if (pack.getId().equals(packId)) {
                            pack.setActivated(true);
                            playQueue.add(pack);
                        }
                    }
                }
            }
            // The toy's packs are replaced by the queue itself, so packs that were not requested
            // are no longer on the toy after this.
            toy.setPacks(playQueue);
            // Both notifications carry nowPlaying, which may be null. The second uses a per-toy
            // name, "ActivitySelectedNotification_" followed by toyId.
            Pack nowPlaying = null;
            if (playQueue.size() > 0) {
                nowPlaying = playQueue.get(0);
            }
            NotificationCenter.getInstance().postNotification("ActivitiesQueueUpdated", toy, nowPlaying);
            NotificationCenter.getInstance().postNotification(String.format("ActivitySelectedNotification_%s", toyId), nowPlaying);
        } catch (Exception e) {
            AppLog.warn(e);
        }
    }

    private void sleepToy(String message, String toyId) {
        ToyDevice device = CharacterManager.getInstance().getToyByName(toyId);
        if (device != null) {
        }
    }

    /**
     * Updates the toy's SSID and marks it connected only when "ST" is exactly "connected". The
     * comparison is case-sensitive, and any other value sets the LED state off and stops
     * refreshing.
     */
    private void ssidConnectionStatus(String jsonString, String toyId) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing "ST" reads as an empty string and counts as not connected. The "SSID"
            // value is still stored in that case.
            boolean isConnected = jsonObject.optString("ST").compareTo("connected") == 0;
            ToyDevice toy = CharacterManager.getInstance().getToyByName(toyId);
            if (toy != null) {
                toy.setConnectionStatus(jsonObject.optString("SSID"));
                toy.setRefreshing(isConnected);
                toy.setLedState(isConnected ? "ON" : "OFF");
                NotificationCenter.getInstance().postNotification("ConnectedToNetwork", toy);
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Clears the play queue when the pack at its head is the one reported finished.
     */
    private void packCompleted(String jsonString, String toyId) {
        try {
            ToyDevice toy = CharacterManager.getInstance().getToyByName(toyId);
            if (toy == null) {
                return;
            }
            // An absent or empty queue ends the handler without posting anything.
            ArrayList<Pack> playQueue = toy.getPacks();
            if (playQueue == null || playQueue.size() <= 0) {
                return;
            }
            JSONObject jsonObject = new JSONObject(jsonString);
            String packId = jsonObject.optString("packId");
            Pack pack = playQueue.get(0);
            // Only the head of the queue is compared. A completion report for a pack further back
            // changes nothing.
            if (pack.getId().equals(packId)) {
                playQueue.clear();
                toy.setPacks(playQueue);
                NotificationCenter.getInstance().postNotification("ActivitiesQueueUpdated", toy, pack);
                // Unlike playActivity, this per-toy notification is posted with no pack, which
                // signals that nothing is selected.
                NotificationCenter.getInstance().postNotification(String.format("ActivitySelectedNotification_%s", toyId));
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Stores charging state and charge level, then posts "kBSUN". Only JSON errors are caught
     * here.
     */
    private void batteryStatus(String jsonString, String toyId) {
        try {
            AppLog.debug("Battery: data " + jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);
            ToyDevice toy = CharacterManager.getInstance().getToyByName(toyId);
            if (toy != null) {
                boolean isCharging = jsonObject.optBoolean("CHG", false);
                // A missing "PER" falls back to 1, and a missing "CHG" falls back to false.
                float chargePercentage = (float) jsonObject.optDouble("PER", 1);
                toy.setCharging(isCharging);
                toy.setChargingPercent(chargePercentage);
                NotificationCenter.getInstance().postNotification("kBSUN", toy);
            }
        } catch (JSONException e) {
            AppLog.error(e);
        }
    }

    /**
     * Handles the toy announcing itself after a reconnect. When it is the current toy, the method
     * refreshes its charge, setup mode, ids, SSID and volume, requests setup state and stats,
     * saves, and reports the toy online.
     */
    private void info(String jsonString, String toyId) {
        try {
            AppLog.error(jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);
            boolean isSetupMode = jsonObject.optBoolean("STM");
            boolean isCharging = jsonObject.optBoolean("CHG", false);
            float chargePercentage = (float) jsonObject.optDouble("PER", 1);
            String secretKey = jsonObject.optString("TCI");
            String bucketName = jsonObject.optString("TPI");
            String ssid = jsonObject.optString("SSID");
            // The payload is parsed before this check, so a malformed message fails even for a toy
            // that is not current.
            ToyDevice toy = CharacterManager.getInstance().getCurrentToy();

            if (toy != null && toy.getToyId().equals(toyId)) {
                AppLog.error("Existing toy reconnected");
                // Registers the current toy with the manager again before its fields are updated.
                CharacterManager.getInstance().add(toy);
                toy.setCharging(isCharging);
                toy.setChargingPercent(chargePercentage);
                // Asks the toy for its setup state and full stats. The answers arrive later as
                // separate messages.
                toy.requestSetupState();
                toy.requestToyStats();
                toy.setInSetupMode(isSetupMode);
                toy.setCharacterId(secretKey);
                toy.setProductId(bucketName);
                if (!TextUtils.isEmpty(ssid)) {
                    toy.setConnectionStatus(ssid);
                }
                // Without "VOL" the stored volume is set to 0, matching toyStats.
                toy.setToyVolume(jsonObject.has("VOL") ? (float) jsonObject.optDouble("VOL") : 0);
                Application.getInstance().runOnExecutor(new Runnable() {
                    @Override
                    public void run() {
                        CharacterManager.getInstance().save();
                    }
                });

                // Over Socket.IO the toy is marked online on the live socket if there is one. On
                // any other channel notifyToyConnected pushes the volume and posts
                // "ToyConnectedNotification".
                if (ToyMessenger.getConnectionChannel() == ToyMessenger.ConnectionChannel.SOCKET_IO) {
                    if (SocketConnectionManager.getInstance().getSocketIO() != null) {
                        SocketConnectionManager.getInstance().getSocketIO().setToyOnline(true);
                        SocketConnectionManager.getInstance().getSocketIO().notifyToyStatus();
                    }
                } else {
                    ToyMessageHandler.getInstance().notifyToyConnected(toy);
                }
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Handles a parent asking to disconnect the toy. The toy is removed, and the runnable passed
     * to remove clears the parent link and drops the socket if the device still reports itself
     * connected.
     */
    private void disconnectToy(String jsonString, final String toyId) {
        ToyDevice toy = CharacterManager.getInstance().getToyByName(toyId);
        if (toy == null) {
            return;
        }
        final ToyDevice parentDevice = toy;
        // The callback captures the device in parentDevice because the toy variable is not final
        // and so cannot be used inside the anonymous class.
        CharacterManager.getInstance().remove(toy, true, new Runnable() {
            @Override
            public void run() {
                parentDevice.setConnectedParentId(null);
                if (parentDevice.isConnected()) {
                    SocketConnectionManager.getInstance().disconnect(null);
                    NotificationCenter.getInstance().postNotification("kToyDisconnectedByParent", parentDevice);
                }
            }
        });
    }

    /**
     * Records which parent is connected to the toy, using the "CST" field.
     */
    public void parentInfo(String jsonString, String toyId) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getString throws when "CST" is missing. That error is logged, and the toy's parent
            // id stays as it was.
            String parentId = jsonObject.getString("CST");
            if (parentId != null) {
                ToyDevice toy = CharacterManager.getInstance().getToyByName(toyId);
                if (toy != null) {
                    toy.setConnectedParentId(parentId);
                }
            }
        } catch (JSONException e) {
            AppLog.error(e);
        }
    }

    /**
     * Posts "NewToyConnectedNotification" on the executor. A null toy is ignored.
     */
    public void notifyNewToyConnected(final ToyDevice toy) {
        if (toy != null) {
            Application.getInstance().runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.getInstance().postNotification("NewToyConnectedNotification", toy);
                }
            });
        }
    }

    /**
     * Does nothing for a null toy. Otherwise, on the executor, it tries to push the volume and
     * then posts "ToyConnectedNotification".
     */
    public void notifyToyConnected(final ToyDevice toy) {
        if (toy != null) {
            Application.getInstance().runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    // sendVolume sends only when an update is pending and the toy is connected, so
                    // this call may send nothing.
                    ToyMessageHandler.this.sendVolume(toy);
                    NotificationCenter.getInstance().postNotification("ToyConnectedNotification", toy);
                }
            });
        }
    }

    /**
     * Brings the UI in line with a lost connection: it sets the LED state off, stops refreshing
     * and posts "ToyConnectedNotification", whose listeners must read the device's state.
     */
    public void handleToyDisconnect(ToyDevice device) {
        // A device that reports itself disconnected also has its pack queue cleared.
        if (!device.isConnected()) {
            if (device.getPacks() != null) {
                device.getPacks().clear();
            }
            device.setLedState("OFF");
            device.setRefreshing(false);
            NotificationCenter.getInstance().postNotification("ToyConnectedNotification", device);
        } else if (!SocketConnectionManager.getInstance().isConnected()) {
            // A device still marked connected but whose socket manager is down keeps its packs and
            // only gets the LED and refresh reset. When both links are up, nothing happens.
            device.setLedState("OFF");
            device.setRefreshing(false);
            NotificationCenter.getInstance().postNotification("ToyConnectedNotification", device);
        }
    }

    /**
     * Sends Wi-Fi credentials to a connected toy. A disconnected toy is ignored before anything is
     * stored.
     */
    public void connectToSsid(final ToyDevice device, String ssid, String password) {
        if (!device.isConnected()) {
            return;
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            // Empty values are left out of the JSON, so a blank password sends only {"SSID":...}.
            if (!TextUtils.isEmpty(ssid)) {
                jsonObject.put("SSID", ssid);
            }
            if (!TextUtils.isEmpty(password)) {
                jsonObject.put("PWD", password);
            }
            // Both values are written to Preferences as given, even when empty or null.
            Preferences.putString("SSID", ssid);
            Preferences.putString("PWD", password);
        } catch (Exception e) {
            AppLog.debug(e);
        }

        // The send runs on the executor, and its result is not checked.
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                SocketConnectionManager.getInstance().trySend(device, jsonObject.toString(), ToyMessenger.MessageType.CONNECT_TO_SSID, null);
            }
        });


    }


    /**
     * Maps a 0–100 volume to 0–1. The expression reduces to volume / 100, so 54 becomes about
     * 0.54.
     */
    public float encodeVolume(float volume) {
        float encodedVolume = (0 + volume * 100f / 100.0f) / 100.0f;
        return encodedVolume;
    }

    /**
     * Inverse of encodeVolume. The expression reduces to encodedVolume * 100, so 0.54 becomes
     * about 54.
     */
    public float decodeVolume(float encodedVolume) {
        float volume = (encodedVolume * 100.0f - 0) * 100.0f / 100.0f;
        return volume;
    }

    /**
     * Returns the stored volume.
     */
    public float getVolume() {
        // When the stored integer reads negative, 54 is written first so that the float read below
        // returns the default.
        if (Preferences.getInt("VOL") < 0) {
            Preferences.putInt("VOL", 54);
        }
        return Preferences.getFloat("VOL");
    }

    /**
     * Sends the toy's current volume as a CHANGE_VOLUME message. The volume goes as a string, for
     * example {"VOL":"0.25"}.
     */
    public void sendVolume(final ToyDevice toy) {
        // Both conditions must hold: an update must be pending and the toy must be connected.
        // Otherwise nothing is sent.
        if (!(toy.isUpdateInProgress() && toy.isConnected())) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        final float volume = toy.getToyVolume();
        try {
            jsonObject.putOpt("VOL", "" + volume);
            // The pending flag is cleared only when trySend reports success, so a failed send
            // leaves it set for the next attempt.
            if (SocketConnectionManager.getInstance().trySend(toy, jsonObject.toString(), ToyMessenger.MessageType.CHANGE_VOLUME, null)) {
                toy.setUpdateInProgress(false);
            }
        } catch (JSONException e) {
            AppLog.error(e);
        }
    }

    /**
     * Setting true makes the next START_TOY_UPDATE keep the connection, and that message then
     * resets the flag.
     */
    public void setIgnoreNextReconnect(boolean ignoreNextReconnect) {
        this.ignoreNextReconnect = ignoreNextReconnect;
    }

    /**
     * Pushes the selected profile's name and hero and power fields to the current toy. The
     * synchronized keyword covers only the hand-off to the executor, where the actual work runs.
     */
    public synchronized void sendCachedProfile() {
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                AppLog.debug("Profile Update: sending cached profile data");
                ToyDevice device = CharacterManager.getInstance().getCurrentToy();
                if (device != null) {
                    try {
                        Profile profile = ProfileManager.getSelectedProfile();
                        if (profile != null) {
                            String profileName = profile.getName();
                            String heroNameOne = profile.getString("heroNameOne");
                            String heroNameTwo = profile.getString("heroNameTwo");
                            String powerOne = profile.getString("powerOne");
                            String powerTwo = profile.getString("powerTwo");
                            if (!TextUtils.isEmpty(profileName)) {
                                device.updateProfileName(profileName, null);
                            }

                            JSONObject profileJson = new JSONObject();
                            // Hero names go only as a pair, and likewise the powers. For example,
                            // heroNameOne "A" with an empty heroNameTwo and both powers set gives
                            // {"powerOne":...,"powerTwo":...}.
                            if (!TextUtils.isEmpty(heroNameOne) && !TextUtils.isEmpty(heroNameTwo)) {
                                try {
                                    profileJson.putOpt("heroNameOne", heroNameOne);
                                    profileJson.putOpt("heroNameTwo", heroNameTwo);
                                } catch (Exception e) {
                                    AppLog.warn(e);
                                }
                            }
                            if (!TextUtils.isEmpty(powerOne) && !TextUtils.isEmpty(powerTwo)) {
                                try {
                                    profileJson.putOpt("powerOne", powerOne);
                                    profileJson.putOpt("powerTwo", powerTwo);
                                } catch (Exception e) {
                                    AppLog.warn(e);
                                }
                            }
                            String jsonString = profileJson.toString();
                            // When neither pair is complete, no profile JSON is sent, although a
                            // non-empty name was already sent above.
                            if (profileJson.length() != 0) {
                                device.updateProfileJson(jsonString, null);
                            }
                        }
                    } catch (Exception e) {
                        AppLog.warn(e);
                    }
                }
            }
        });
    }

}
