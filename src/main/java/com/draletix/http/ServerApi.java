/*
 * Static client for the app's HTTP server. Each method builds an endpoint URL from
 * AppUtils.SERVER_URL and fills a string map with the call's fields, usually including the
 * ApiToken stored in Preferences. It sends the request through HttpRequests and turns the
 * HttpResponse2 status and body into a boolean, a parsed JSON value, a string or null. Most calls
 * pass the shared authHeaders map, which stays null until initAuthHeaders runs, and many react to
 * a 401 by switching off API calls in AsyncTaskHandler; loginCustomer and loginOrRegister switch
 * them back on. Results flow into shared app state (Preferences, UserSession, ProfileManager,
 * ContentPackManager), and error bodies shaped like {"error":{"message":"..."}} are shown through
 * the application delegate.
 */
package com.draletix.http;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.draletix.AlarmManager;
import com.draletix.AsyncTaskHandler;
import com.draletix.ContentPackManager;
import com.draletix.NotificationCenter;
import com.draletix.Pack;
import com.draletix.Preferences;
import com.draletix.Profile;
import com.draletix.ProfileManager;
import com.draletix.UserSession;
import com.draletix.android.Application;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so authHeaders and the two in-progress flags are process-wide and shared
 * by all callers on all threads. Nearly every method does blocking network I/O on the calling
 * thread.
 */
@SuppressLint("NewApi")
@TargetApi(8)
public class ServerApi {

    /**
     * Preferences key under which downloadDictionary stores the raw dictionary response body. It
     * is public, so other classes can read the same entry.
     */
    public static final String speechDictionaryKey = "Speech_Dictionary";
    /**
     * Shared request headers that most methods pass to HttpRequests. The field is null until
     * initAuthHeaders runs, and later calls replace the whole map rather than changing it.
     */
    private static HashMap<String, String> authHeaders;
    /**
     * Set while downloadDictionary has a request running. A second call made during that time
     * returns true at once and starts no download.
     */
    private static boolean dictionaryInProgress = false;
    /**
     * Guard for fetchLocalizations, package-private so other classes in this package can see it. A
     * call made while another is running gets null.
     */
    static boolean localizationsInProgress = false;

    /**
     * Builds the Authorization value as "Basic " plus Base64 of "clientSecret:accessToken".
     * NO_WRAP keeps line breaks out of the header value. For example, the pair a and b becomes
     * "a:b", which encodes to "Basic YTpi". Call it again whenever the secret or access token
     * changes, since requests read whatever map was last built.
     */
    public static void initAuthHeaders() {
        authHeaders = new HashMap<String, String>();
        // The string is turned into bytes with the platform default charset before encoding; on
        // Android that charset is UTF-8.
        String token = AppUtils.getClientSecret() + ":" + AppUtils.getAccessToken();
        authHeaders.put("Authorization", "Basic " + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Creates a profile on the server. On a 200 it copies the returned ProfileID onto the given
     * Profile, registers it with ProfileManager and reloads packs for the selected profile. It
     * returns true only on a 200; a 401 switches off API calls, and no response at all shows the
     * connection alert. A 200 body that is not a JSON object throws JSONException to the caller.
     */
    public static boolean createProfile(final Profile profile) throws JSONException {

        boolean result = false;
        String url = String.format("%s/api/customer-create-profile", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("name", profile.getName());
        headers.put("birthdate", profile.getBirthdate());
        headers.put("gender", profile.getGender());
        headers.put("customerId", profile.getCustomer());
        // ApiToken is the value written by registerCustomer, loginCustomer, loginOrRegister and
        // updatePassword; before any of those succeeds, this reads whatever Preferences returns
        // for a missing key.
        headers.put("token", Preferences.getString("ApiToken"));
        headers.put("lng", AppUtils.getLanguage());
        headers.put("productID", Application.getInstance().getSmartToyApplicationDelegate().getProductId());

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            // The body is logged at error level on every response, including success.
            AppLog.error(response.getBody());
            if (response.getCode() == 200) {
                JSONObject responseObject = new JSONObject(response.getBody());
                // optString yields an empty string when ProfileID is absent, so the profile would
                // then be stored with an empty id.
                String profileId = responseObject.optString("ProfileID");
                profile.setProfile(profileId);
                ProfileManager.addProfile(profile);
                // Packs are loaded for whichever profile ProfileManager has selected after
                // addProfile, which need not be the profile just created.
                loadPacksForProfile(ProfileManager.getSelectedProfileId());
                // Name audio is fetched only on a non-parent device, and any exception from it
                // propagates out of this method.
                if (!Application.getInstance().isParent()) {
                    ContentPackManager.downloadNameAudioForItem(profile);
                }
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        } else {
            AppLog.error("Unable to create profile: no response");
            Application.getInstance().getSmartToyApplicationDelegate().showConnectionProblemOKAlert();
        }
        return result;

    }

    /**
     * Reports a play-status record. Optional fields are sent only when set: customer_id when not
     * null, download_time when not zero, and started and registered only when true. For example,
     * micEnabled true, downloadTime 12 and started false send mic_access "1" and download_time
     * "12", and leave out started. Returns true only on a 200.
     */
    public static boolean logPlayStatus(final String message, boolean micEnabled, int downloadTime, boolean started, boolean registered, final String customerId) {
        boolean result = false;
        String url = String.format("%s/api/log-play-status", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("id", message);
        headers.put("os", "android");
        headers.put("mic_access", micEnabled ? "1" : "0");
        // "launched" is sent as "1" on every call, unlike started and registered, which depend on
        // the arguments.
        headers.put("launched", "1");
        headers.put("productID", Application.getInstance().getSmartToyApplicationDelegate().getProductId());
        if (customerId != null) {
            headers.put("customer_id", customerId);
        }
        if (downloadTime != 0) {
            headers.put("download_time", downloadTime + "");
        }
        if (started) {
            headers.put("started", "1");
        }
        if (registered) {
            headers.put("registered", "1");
        }
        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
            }
        }
        // Covers both a missing response and a non-200 status; the body is logged when there is
        // one, and "null" is logged otherwise. There is no 401 handling here, so API calls stay
        // enabled.
        if (!result) {
            String body = response != null ? response.getBody() : null;
            AppLog.error("Failure to log play status - " + body);
        }
        return result;
    }

    /**
     * Deletes a profile on the server. A null id or the string "0" returns false without any
     * request, as in the other profile-scoped calls below. A 401 switches off API calls, and a
     * missing response shows message 6.
     */
    public static boolean deleteProfile(String profileId) {

        boolean result = false;
        if (profileId == null || profileId.equals("0")) {
            return false;
        }
        String url = String.format("%s/api/customer-delete-profile", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("profileId", profileId);
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            // The body is logged on every response, whatever the status.
            AppLog.error(response.getBody());
            if (response.getCode() == 200) {
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        } else {
            Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
        }
        return result;
    }

    /**
     * Replaces the local profile list with the server's list for the current user. On a non-parent
     * device it also loads packs for the selected profile, queues pack metadata when there are two
     * or more profiles, fetches name audio for each profile and refreshes alarms. Returns true
     * only on a 200. A missing response returns false with no UI.
     */
    public static boolean fetchProfiles() throws JSONException {
        String url = String.format("%s/api/customer-get-profiles", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("customerId", UserSession.getUserId());
        headers.put("token", Preferences.getString("ApiToken"));

        boolean result = false;
        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                // A 200 body must be a JSON array. If it is not, JSONException escapes before
                // ProfileManager is touched, so the old list stays.
                JSONArray profilesArray = new JSONArray(response.getBody());
                ArrayList<Profile> profileList = new ArrayList<>();

                if (profilesArray.length() > 0) {
                    for (int i = 0; i < profilesArray.length(); i++) {
                        JSONObject jsonObject = profilesArray.getJSONObject(i);
                        final Profile profile = new Profile(jsonObject);
                        profileList.add(profile);
                    }
                }

                // setProfiles runs even for an empty array, so a user with no profiles on the
                // server ends up with an empty local list.
                ProfileManager.setProfiles(profileList);
                if (profileList.size() > 0) {
                    if (!Application.getInstance().isParent()) {
                        loadPacksForProfile(ProfileManager.getSelectedProfileId());
                        // Pack metadata download is queued only when there are at least two
                        // profiles; with one profile, only that profile's packs were loaded just
                        // above.
                        if (profileList.size() > 1) {
                            UserSession.enqueuePacksMetadataDownload();
                        }
                    }
                }
                if (!Application.getInstance().isParent()) {
                    for (Profile profile:profileList) {
                        // Each profile's audio download is wrapped on its own, so one failure is
                        // logged as a warning and the loop moves on to the remaining profiles.
                        try {
                            ContentPackManager.downloadNameAudioForItem(profile);
                        } catch (Exception e) {
                            AppLog.warn(e);
                        }
                    }
                    // Alarms are refreshed after the profile list has been replaced, so they
                    // reflect the new profiles.
                    AlarmManager.refreshScheduledAlarms();
                }
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            } else {
                String body = response.getBody();
                // An empty or missing error body shows message 6 and returns false before any JSON
                // parsing is tried.
                if (body == null || body.equals("")) {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                    return result;
                }
                // The error body is expected to look like {"error":{"message":"..."}}. Non-empty
                // text is shown with message 1, and anything else falls back to message 6.
                JSONObject jsonObject = new JSONObject(body).optJSONObject("error");
                String message = jsonObject.optString("message");
                if (message != null && message.length() > 0) {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(1, null, message);
                } else {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                }
            }
        }

        return result;
    }

    /**
     * Same endpoint as fetchProfiles, but the caller supplies the user id and token, and nothing
     * local is updated. The raw response is returned on 200 or 401 so the caller can read the code
     * and body itself. Other statuses show the server's error and return null, and a missing
     * response returns null with no UI.
     */
    public static HttpResponse2 fetchProfileList(String userId, String token) throws JSONException {
        AppLog.error("Server Call: customer-get-profiles");
        String url = String.format("%s/api/customer-get-profiles", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("customerId", userId);
        headers.put("token", token);

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            // A 401 is returned rather than acted on, so unlike most methods here it does not
            // switch off API calls.
            if (response.getCode() == 200 || response.getCode() == 401) {
                return response;
            } else {
                String body = response.getBody();
                if (body == null || body.equals("")) {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                } else {
                    JSONObject jsonObject = new JSONObject(body).optJSONObject("error");
                    String errorMsg = jsonObject.optString("message");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Application.getInstance().getSmartToyApplicationDelegate().showMessage(1, null, errorMsg);
                    } else {
                        Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Fetches packs for one profile and caches them. loadPacks always returns a list, and a failed
     * request gives an empty one. An empty list is therefore not passed to cachePacks, so
     * cachePacks runs only when at least one pack came back.
     */
    public static void loadPacksForProfile(String profileId) {
        ArrayList<Pack> packs = loadPacks(profileId);
        if (packs != null && packs.size() > 0) {
            ContentPackManager.cachePacks(packs, profileId);
        }
    }

    /**
     * Builds a map from profile id to that profile's packs with one GET per profile, run one after
     * another. Profiles with no packs are left out. Packs fetched with no profile are stored under
     * key "0", and since loadPacks returns a list even on failure, that key is always present. For
     * example, profiles A with two packs and B with none give {A: [two packs], "0": [...]}. The
     * method is synchronized on the class, so concurrent calls run one at a time.
     */
    public static synchronized HashMap<String, ArrayList<Pack>> getPacksByProfile(ArrayList<Profile> profiles) {
        HashMap<String, ArrayList<Pack>> packMap = new HashMap<String, ArrayList<Pack>>();
        if (profiles != null && profiles.size() > 0) {
            for (int i = 0; i < profiles.size(); i++) {
                Profile profile = profiles.get(i);
                ArrayList<Pack> packs = loadPacks(profile.getProfile());
                if (packs.size() > 0) {
                    packMap.put(profile.getProfile(), packs);
                }
            }
        }

        // loadPacks(null) takes the branch that builds the URL without a profileID parameter.
        ArrayList<Pack> commonPacks = loadPacks(null);
        if (commonPacks != null) {
            packMap.put("0", commonPacks);
        }
        return (packMap.size() > 0 ? packMap : null);
    }

    /**
     * Asks the server for the activated packs of each profile, one POST per profile, and collects
     * the arrays in a JSON object keyed by profile id. Profiles with no response are skipped. A
     * 401 switches off API calls but the loop still goes on to the remaining profiles. Returns
     * null for a null list or when no profile got a 200; a 200 body that is not a JSON array
     * throws JSONException.
     */
    public static JSONObject getActivatedPacks(ArrayList<Profile> profileList) throws JSONException {
        if (profileList == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        boolean found = false;

        for (Profile profile : profileList) {
            String url = String.format("%s/api/customer-get-activated-packs", AppUtils.SERVER_URL);
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("profileId", profile.getProfile());
            headers.put("token", Preferences.getString("ApiToken"));
            headers.put("productID", Application.getInstance().getSmartToyApplicationDelegate().getProductId());

            HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);

            // A missing response skips only this profile; the others are still queried.
            if (response == null) {
                continue;
            }

            if (response.getCode() == 200) {
                JSONArray profilePackArray = new JSONArray(response.getBody());
                if (profilePackArray != null) {
                    jsonObject.putOpt(profile.getProfile(), profilePackArray);
                    // Records that at least one profile succeeded, which decides between returning
                    // the object and returning null.
                    found |= true;
                }
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return (found ? jsonObject : null);
    }

    /**
     * Registers a customer by email and password. On a 200 it stores the returned id and API token
     * in Preferences and UserSession and commits them. Unlike the login methods, it does not
     * switch API calls back on. Returns true only on a 200; a missing response returns false with
     * no UI.
     */
    public static boolean registerCustomer(final String userName, final String password) throws JSONException {

        boolean result = false;
        String url = String.format("%s/api/customer-register", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("email", userName);
        headers.put("password", password);
        headers.put("lng", AppUtils.getLanguage());
        headers.put("productID", Application.getInstance().getSmartToyApplicationDelegate().getProductId());

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                Preferences.putString("LoggedInUserID", jsonObject.optString("id"));
                // The id is written both to persistent Preferences and to the in-memory
                // UserSession, so the current session and later launches agree.
                UserSession.setLoggedInUserId(jsonObject.optString("id"));
                Preferences.putString("ApiToken", jsonObject.optString("token"));
                // Commit runs after both values are written, so id and token are persisted in the
                // same commit.
                Preferences.commit();
                result = true;
            } else {
                String body = response.getBody();
                // An empty error body shows the connection alert instead of a parsed message.
                if (body == null || body.equals("")) {
                    Application.getInstance().getSmartToyApplicationDelegate().showConnectionProblemOKAlert();
                    return result;
                }
                // Parsing of the error body sits inside its own try, so a malformed error response
                // is logged and yields false. Only a bad 200 body can throw JSONException out of
                // this method.
                try {
                    AppLog.error("error message is: " + body);
                    JSONObject jsonObject = new JSONObject(body).optJSONObject("error");
                    String message = jsonObject.optString("message");

                    if (message != null && message.length() > 0) {
                        // Non-empty server text is shown as alert 13 and the method returns false.
                        Application.getInstance().getSmartToyApplicationDelegate().showAlert(13, null, message);
                        return result;
                    }
                    Application.getInstance().getSmartToyApplicationDelegate().showConnectionProblemOKAlert();
                } catch (Exception e) {
                    AppLog.error(e);
                }
            }
        }

        return result;
    }

    /**
     * Logs a customer in by email and password. On a 200 it stores id and token like
     * registerCustomer and also switches API calls back on, which clears the lockout set by
     * earlier 401 responses. Failures show message 8 with the server text, or message 6 when there
     * is none. Returns true only on a 200.
     */
    public static boolean loginCustomer(final String userName, final String password) throws JSONException {

        boolean result = false;
        String url = String.format("%s/api/customer-login", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("email", userName);
        headers.put("password", password);

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                Preferences.putString("LoggedInUserID", jsonObject.optString("id"));
                UserSession.setLoggedInUserId(jsonObject.optString("id"));
                Preferences.putString("ApiToken", jsonObject.optString("token"));
                // API calls are re-enabled before the commit, so calls made right after this see
                // them enabled even if persistence is slow.
                AsyncTaskHandler.getInstance().setApiCallsAllowed(true);
                Preferences.commit();
                result = true;
            } else {
                String body = response.getBody();
                if (body == null || body.equals("")) {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                    return result;
                }
                JSONObject jsonObject = new JSONObject(body).optJSONObject("error");
                String message = jsonObject.optString("message");
                if (message != null && message.length() > 0) {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(8, null, message);
                } else {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                }
            }
        }

        return result;
    }

    /**
     * Checks a customer id with the server and sends device details: platform, OS version, device
     * name and app version. OS version, device name and app version are each sent only when not
     * null. An empty or null id returns false with no request. A 401 posts the
     * InvalidAPITokenFound notification and switches off API calls. Returns true only on a 200.
     */
    public static boolean validateCustomer(final String id) {
        boolean result = false;
        // Java interns string literals, so every call through this method locks the same object
        // and validations run one at a time. Any other code that synchronizes on the same literal
        // would share this lock.
        synchronized ("validateCustomerWithUserID") {
            if (!TextUtils.isEmpty(id)) {
                String url = String.format("%s/api/customer-validate-customer", AppUtils.SERVER_URL);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("customerId", id);
                headers.put("platform", "Android");
                String osVersion = AppUtils.getOsVersion();
                if (osVersion != null) {
                    headers.put("os_version", osVersion);
                }
                String deviceName = AppUtils.getDeviceName();
                if (deviceName != null) {
                    headers.put("device", deviceName);
                }
                String appVersion = AppUtils.getCurrentVersionName();
                if (appVersion != null) {
                    headers.put("app_version", appVersion);
                }
                headers.put("token", Preferences.getString("ApiToken"));

                HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
                if (response != null) {
                    if (response.getCode() == 200) {
                        result = true;
                    } else if (response.getCode() == 401) {
                        // The notification is posted before API calls are switched off, so
                        // observers are told while the flag is still on.
                        NotificationCenter.getInstance().postNotification("InvalidAPITokenFound");
                        AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Signs in or registers a device by serial and password. On a 200 it stores id and token,
     * re-enables API calls and resets ProfileManager. It then rebuilds the profiles from the
     * response and selects one. On an embedded toy it also loads packs, queues metadata, fetches
     * name audio in the background, refreshes alarms and starts the version check. Failures show
     * message 8 with server text, or message 6.
     */
    public static boolean loginOrRegister(final String serial, final String password) throws JSONException {
        boolean result = false;
        String url = String.format("%s/api/customer-login-or-register", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("serial", serial);
        headers.put("password", password);
        headers.put("appVersion", AppUtils.getAppVersionName());
        // The updater version, firmware and isToy fields are added only for an embedded toy build.
        if (Application.getInstance().isEmbeddedToy()) {
            headers.put("updaterVersion", AppUtils.getVersionNameForPackage("com.draletix.updater"));
            headers.put("firmware", AppUtils.getFirmwareVersion());
            headers.put("isToy", "true");
        }

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                Preferences.putString("LoggedInUserID", jsonObject.optString("id"));
                UserSession.setLoggedInUserId(jsonObject.optString("id"));
                Preferences.putString("ApiToken", jsonObject.optString("token"));
                AsyncTaskHandler.getInstance().setApiCallsAllowed(true);

                // ProfileManager.init runs before the new profiles are set, so profiles from a
                // previous account are not carried over.
                ProfileManager.init();
                String profileId = jsonObject.optString("profileID");
                final ArrayList<Profile> profiles = new ArrayList<>();
                // A non-empty profileID means a single profile came back, and it is built from
                // that id alone.
                if (!TextUtils.isEmpty(profileId)) {
                    Profile profile = new Profile(profileId);
                    profiles.add(profile);
                    AppLog.debug("LoginOrRegister: registered and got profile %s",profile.getProfile());
                } else {
                    // Otherwise the profiles array is read and the first entry's id becomes the
                    // one to select. For example, [{"id":"7"},{"id":"9"}] stores both profiles and
                    // selects "7".
                    JSONArray profilesArray = jsonObject.optJSONArray("profiles");
                    if (profilesArray.length() > 0) {
                        for (int i = 0; i < profilesArray.length(); i++) {
                            JSONObject jsonProfile = profilesArray.getJSONObject(i);
                            Profile profile = new Profile(jsonProfile);
                            profiles.add(profile);
                            if (i == 0) {
                                profileId = jsonProfile.optString("id");
                            }
                            AppLog.debug("LoginOrRegister: login and got profiles %s",profile.getProfile());
                        }
                    }
                }
                // With no profiles, no profile is selected or loaded, but the embedded-toy alarm
                // refresh and version check below still run.
                if (profiles.size() > 0) {
                    ProfileManager.setProfiles(profiles);
                    ProfileManager.selectProfileById(profileId);
                    if (Application.getInstance().isEmbeddedToy()) {
                        loadPacksForProfile(profileId);
                        ContentPackManager.loadPacksMetadata();
                        UserSession.enqueuePacksMetadataDownload();
                        // Name audio downloads are sent to the app executor so this call does not
                        // wait for them. Each failure is logged and the loop goes on. The list is
                        // final so the Runnable can capture it.
                        Application.getInstance().runOnExecutor(new Runnable() {
                            @Override
                            public void run() {
                                for (Profile storedProfile:profiles) {
                                    try {
                                        ContentPackManager.downloadNameAudioForItem(storedProfile);
                                    } catch (Exception e) {
                                        AppLog.error(e);
                                    }
                                }
                            }
                        });
                    }
                }
                if (Application.getInstance().isEmbeddedToy()) {
                    AlarmManager.refreshScheduledAlarms();
                    ContentPackManager.startVersionCheckIfNotParent();
                }
                // Commit happens only after profile setup, so the id and token written at the top
                // are persisted in this single commit.
                Preferences.commit();
                result = true;
            } else {
                String body = response.getBody();
                if (body == null || body.equals("")) {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                    return result;
                }
                JSONObject jsonObject = new JSONObject(body).optJSONObject("error");
                String message = jsonObject.optString("message");
                if (message != null && message.length() > 0) {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(8, null, message);
                } else {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                }
            }
        }
        return result;
    }

    /**
     * Asks the server to start password recovery for an email. Returns true only on a 200.
     * Failures show message 2 with the server text, or message 6 when the body is empty or has no
     * message. There is no 401 branch.
     */
    public static boolean forgotPassword(final String _email) throws JSONException {
        boolean result = false;
        String url = String.format("%s/api/customer-forgot-password", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("email", _email);

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
            } else {
                String body = response.getBody();
                if (body == null || body.equals("")) {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                    return result;
                }
                JSONObject jsonObject = new JSONObject(body).optJSONObject("error");
                String message = jsonObject.optString("message");
                if (message != null && message.length() > 0) {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(2, null, message);
                } else {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                }
            }
        }
        return result;
    }

    /**
     * Changes the account email on the server. The new email is saved locally under UserEmail and
     * committed only after a 200, so the local copy never runs ahead of the server. A 401 switches
     * off API calls, and other failures show message 3 or message 6.
     */
    public static boolean updateEmail(final String userEmail) throws JSONException {
        boolean result = false;
        String url = String.format("%s/api/customer-update-email", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("email", userEmail);
        headers.put("customerId", UserSession.getUserId());
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                Preferences.putString("UserEmail", userEmail);
                Preferences.commit();
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            } else {
                String body = response.getBody();
                if (body == null || body.equals("")) {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                    return result;
                }
                JSONObject jsonObject = new JSONObject(body).optJSONObject("error");
                String message = jsonObject.optString("message");
                if (message != null && message.length() > 0) {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(3, null, message);
                } else {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                }
            }
        }
        return result;
    }

    /**
     * Changes the account password. A non-empty 200 body is taken as a new API token and
     * committed, replacing the stored token. The submitted password is then written under
     * UserPassword after that commit call. There is no 401 branch, so a 401 goes down the
     * error-message path and uses message 4 or message 6.
     */
    public static boolean updatePassword(final String userPassword) throws JSONException {
        boolean result = false;
        String url = String.format("%s/api/customer-update-password", AppUtils.SERVER_URL);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("password", userPassword);
        headers.put("customerId", UserSession.getUserId());
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                // The 200 body is used as the token exactly as received, not parsed as JSON.
                String token = response.getBody();
                if (!TextUtils.isEmpty(token)) {
                    Preferences.putString("ApiToken", token);
                    Preferences.commit();
                }
                Preferences.putString("UserPassword", userPassword);
                result = true;
            } else {
                String body = response.getBody();
                if (body == null || body.equals("")) {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                    return result;
                }
                JSONObject jsonObject = new JSONObject(body).optJSONObject("error");
                String message = jsonObject.optString("message");
                if (message != null && message.length() > 0) {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(4, null, message);
                } else {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                }
            }
        }
        return result;
    }


    /**
     * Sends a profile's coin count as a decimal string; 250 is sent as "250". A null or "0"
     * profile returns false with no request. A 401 switches off API calls.
     */
    public static boolean setCoins(int coins, String profileId) {
        boolean result = false;
        if (profileId == null || profileId.equals("0")) {
            return false;
        }
        String url = String.format("%s/api/customer-set-coins", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("coins", String.valueOf(coins));
        headers.put("profileId", profileId);
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return result;
    }

    /**
     * Redeems an unlock code for a customer. On a 200 it marks the purchase valid and re-validates
     * the customer. It then refetches purchased items and packs for the selected profile and shows
     * the server's "success" text as alert 11. A non-200 with a message shows alert 12 and also
     * returns true, so true means the server answered with something to show, not only that the
     * code was redeemed.
     */
    public static boolean redeemUnlockCode(String unlockCode, String customerId) throws JSONException {
        boolean result = false;
        String url = String.format("%s/api/customer-unlock-code", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("unlockCode", unlockCode);
        headers.put("customerId", customerId);
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                UserSession.setPurchaseValid(true);
                // These follow-up calls run in order on the calling thread before the alert
                // appears, and a JSONException from fetchPurchasedItems skips the alert.
                validateCustomer(UserSession.getUserId());
                fetchPurchasedItems(ProfileManager.getSelectedProfileId());
                loadPacksForProfile(ProfileManager.getSelectedProfileId());
                JSONObject jsonObject = new JSONObject(response.getBody());
                String successMsg = jsonObject.optString("success");
                Application.getInstance().getSmartToyApplicationDelegate().showAlert(11, null, successMsg);
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            } else {
                String body = response.getBody();
                if (body == null || body.equals("")) {
                    // An empty error body shows the connection alert and returns false.
                    Application.getInstance().getSmartToyApplicationDelegate().showConnectionProblemOKAlert();
                    return result;
                }
                JSONObject jsonObject = new JSONObject(body).optJSONObject("error");
                String message = jsonObject.optString("message");
                if (!TextUtils.isEmpty(message)) {
                    Application.getInstance().getSmartToyApplicationDelegate().showAlert(12, null, message);
                    result = true;
                } else {
                    Application.getInstance().getSmartToyApplicationDelegate().showConnectionProblemOKAlert();
                }
            }
        }
        return result;
    }

    /**
     * Registers the device push token for the current user. Nothing is returned; the only response
     * handled is a 401, which switches off API calls.
     */
    public static void setPushToken(String token) {
        String url = String.format("%s/api/customer-set-push-token", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("pushToken", token);
        headers.put("customerId", UserSession.getUserId());
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
    }

    /**
     * Marks an activity complete for a profile. On a 200 with a body, the server's "progress"
     * value becomes the selected profile's played-activity count and profiles are saved; optInt
     * gives 0 when the field is absent. If the request does not succeed, the completion is
     * recorded locally through UserSession. A null or "0" profile returns false early and records
     * nothing.
     */
    public static boolean completeActivity(String activityId, String profileId) {
        boolean result = false;
        if (profileId == null || profileId.equals("0")) {
            return false;
        }
        String url = String.format("%s/api/customer-complete-activity", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("activityId", activityId);
        headers.put("profileId", profileId);
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
                String body = response.getBody();
                if (!TextUtils.isEmpty(body)) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        int playedActivityCount = jsonObject.optInt("progress");
                        // The count is applied to ProfileManager's selected profile, which may
                        // differ from the profileId that was sent.
                        ProfileManager.getSelectedProfile().setPlayedActivitiesCount(playedActivityCount);
                        ProfileManager.saveProfiles();
                    } catch (JSONException e) {
                        AppLog.error(e);
                    }
                }
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }

        // Reached on a missing response, a 401 and any other non-200 status, but not on the early
        // "0" return.
        if (!result) {
            UserSession.recordCompletedActivity(activityId, profileId);
        }
        return result;
    }

    /**
     * Fetches version info with a GET. It builds its own Authorization header in the same way
     * initAuthHeaders does, so it works even before authHeaders exists. Returns the parsed body on
     * a 200 with non-empty JSON, and null otherwise.
     */
    public static JSONObject fetchVersionInfo() {
        String url = AppUtils.SERVER_URL + "/api/version";
        HashMap<String, String> headers = new HashMap<String, String>();
        String token = AppUtils.getClientSecret() + ":" + AppUtils.getAccessToken();
        headers.put("Authorization", "Basic " + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP));
        HttpResponse2 response = HttpRequests.get(url, headers, null, null);

        if (response != null && response.getCode() == 200) {
            String body = response.getBody();
            if (!TextUtils.isEmpty(body)) {
                JSONObject dataObject;
                try {
                    dataObject = new JSONObject(body);
                    return dataObject;
                } catch (JSONException e) {
                    AppLog.error(e);
                }
            }
        }

        return null;
    }

    /**
     * Reports a purchase of an item for a profile. purchaseData is sent as its JSON text in the
     * "json" field. A null or "0" profile returns false with no request, and a 401 switches off
     * API calls. Returns true only on a 200.
     */
    public static boolean purchaseItem(String itemId, String profileId, JSONObject purchaseData) {
        boolean purchaseComplete = false;
        if (profileId == null || profileId.equals("0")) {
            return false;
        }
        String url = String.format("%s/api/customer-purchase-item", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("itemId", itemId);
        headers.put("profileId", profileId);
        headers.put("token", Preferences.getString("ApiToken"));
        headers.put("json", purchaseData.toString());

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                purchaseComplete = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return purchaseComplete;
    }

    /**
     * Same request shape as purchaseItem but sent to the update endpoint for an existing purchase;
     * returns true only on a 200.
     */
    public static boolean updatePurchasedItem(String itemId, String profileId, JSONObject purchaseData) {
        boolean updateComplete = false;
        if (profileId == null || profileId.equals("0")) {
            return false;
        }
        String url = String.format("%s/api/customer-update-purchased-item", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("itemId", itemId);
        headers.put("profileId", profileId);
        headers.put("token", Preferences.getString("ApiToken"));
        headers.put("json", purchaseData.toString());

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                updateComplete = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return updateComplete;
    }

    /**
     * Fetches a profile's purchases and hands them to the application delegate when any item id
     * starts with "c". The whole purchases array is passed on, not only the matches. For example,
     * items "c1" and "p2" give one match, so both entries go to updateItemsIfNeeded. A null or "0"
     * profile returns at once. A 200 body that is not an array throws JSONException.
     */
    public static void fetchPurchasedItems(String profileId) throws JSONException {
        if (profileId == null || profileId.equals("0")) {
            return;
        }

        String url = String.format("%s/api/customer-get-purchased-items", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("profileId", profileId);
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                JSONArray purchasesArray = new JSONArray(response.getBody());
                // characterArray is used only to count matches; its contents are not passed
                // anywhere.
                JSONArray characterArray = new JSONArray();
                for (int i = 0; i < purchasesArray.length(); i++) {
                    JSONObject characterObject = purchasesArray.optJSONObject(i);
                    String item = characterObject.optString("item");
                    // optString gives an empty string for a missing "item", which does not start
                    // with "c", so such an entry is never counted.
                    if (item.startsWith("c")) {
                        characterArray.put(characterObject);
                    }
                }
                if (characterArray.length() > 0) {
                    Application.getInstance().getSmartToyApplicationDelegate().updateItemsIfNeeded(purchasesArray);
                }
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
    }

    /**
     * Fetches the pack list with a GET. The query carries app version, language and product id,
     * profileID only for a real profile, and characterID only when the delegate has one. For
     * example: SERVER_URL/api/packs?profileID=5&appVersion=2.1&lng=en&productID=P&characterID=C.
     * On any failure the list comes back empty, not null.
     */
    public static ArrayList<Pack> loadPacks(String profileId) {
        String url;
        String currentVersion = AppUtils.getAppVersionName();
        ArrayList<Pack> packList = new ArrayList<>();
        String productId = Application.getInstance().getSmartToyApplicationDelegate().getProductId();
        String characterId = Application.getInstance().getSmartToyApplicationDelegate().getCharacterId();
        if (profileId != null && !profileId.equals("0")) {
            url = String.format("%s/api/packs?profileID=%s&appVersion=%s&lng=%s&productID=%s", AppUtils.SERVER_URL, profileId, currentVersion, AppUtils.getLanguage(), productId);
        } else {
            url = String.format("%s/api/packs?appVersion=%s&lng=%s&productID=%s", AppUtils.SERVER_URL, currentVersion, AppUtils.getLanguage(), productId);

        }
        if (!TextUtils.isEmpty(characterId)) {
            url = url.concat(String.format("&characterID=%s", characterId));
        }

        HttpResponse2 response = HttpRequests.get(url, authHeaders, null, null);
        if (response != null && response.getCode() == 200) {
            JSONObject packObject = null;
            try {
                // A body that is not JSON is logged and leaves packObject null, which gives an
                // empty list.
                packObject = new JSONObject(response.getBody());
            } catch (JSONException e) {
                AppLog.error(e);
            }

            // An object with no keys is treated like a failure and yields an empty list.
            if (packObject != null && packObject.length() > 0) {
                JSONArray packArray = packObject.optJSONArray("packs");
                for (int i = 0; i < packArray.length(); i++) {
                    JSONObject pack = packArray.optJSONObject(i);
                    Pack aPack = Pack.fromJson(pack);
                    // packs tagged "helper" or "lesson" go to the front of the list
                    if ((aPack.getTags().indexOf("helper") > -1) || (aPack.getTags().indexOf("lesson") > -1)) {
                        // Because each tagged pack is inserted at index 0, tagged packs end up
                        // ahead of the rest in reverse server order. For example, server order A,
                        // H1, B, H2 with H1 and H2 tagged gives H2, H1, A, B.
                        packList.add(0, aPack);
                    } else {
                        packList.add(aPack);
                    }
                }
            }
        }
        return packList;
    }

    /**
     * Builds the same packs URL as loadPacks, but with the product and character ids given by the
     * caller. It returns the raw "packs" array with no Pack conversion or reordering. Returns null
     * on a failed request, a non-JSON body, an empty object, or when "packs" is absent, since
     * optJSONArray returns null then.
     */
    public static JSONArray fetchPacksJson(String profileId, String productId, String characterId) {
        String url;
        String currentVersion = AppUtils.getAppVersionName();
        if (profileId != null && !profileId.equals("0")) {
            url = String.format("%s/api/packs?profileID=%s&appVersion=%s&lng=%s&productID=%s", AppUtils.SERVER_URL, profileId, currentVersion, AppUtils.getLanguage(), productId);
        } else {
            url = String.format("%s/api/packs?appVersion=%s&lng=%s&productID=%s", AppUtils.SERVER_URL, currentVersion, AppUtils.getLanguage(), productId);
        }
        if (!TextUtils.isEmpty(characterId)) {
            url = url.concat(String.format("&characterID=%s", characterId));
        }

        HttpResponse2 response = HttpRequests.get(url, authHeaders, null, null);
        if (response != null && response.getCode() == 200) {
            JSONObject packObject = null;
            try {
                packObject = new JSONObject(response.getBody());
            } catch (JSONException e) {
                AppLog.error(e);
            }

            if (packObject != null && packObject.length() > 0) {
                JSONArray packArray = packObject.optJSONArray("packs");
                return packArray;
            }
        }
        return null;
    }

    /**
     * Activates one pack for ProfileManager's selected profile. When that id is "0" it returns
     * false without a request. Returns true only on a 200, and a 401 switches off API calls.
     */
    public static boolean activatePack(String packId) {
        boolean result = false;
        if (ProfileManager.getSelectedProfileId().equals("0")) {
            return false;
        }
        String url = String.format("%s/api/customer-activate-pack", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("packId", packId);
        headers.put("profileId", ProfileManager.getSelectedProfileId());
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return result;
    }

    /**
     * Buys a pack for the selected profile and sends the current user id as customerId. A selected
     * id of "0" returns false with no request. Returns true only on a 200.
     */
    public static boolean purchasePack(String packId) {
        boolean result = false;
        if (ProfileManager.getSelectedProfileId().equals("0")) {
            return false;
        }
        String url = String.format("%s/api/customer-purchase-pack", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("packId", packId);
        headers.put("profileId", ProfileManager.getSelectedProfileId());
        headers.put("customerId", UserSession.getUserId());
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return result;
    }

    /**
     * Starts a playthrough and returns the 200 body, as received, as the playthrough id. The
     * result is null for a null or "0" profile, a missing response, or any other status. A 401
     * also switches off API calls.
     */
    public static String startPlaythrough(String packId, String profileId) {
        String playThroughId = null;
        if (profileId == null || profileId.equals("0")) {
            return playThroughId;
        }
        String url = String.format("%s/api/playthrough-start", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("profileID", profileId);
        headers.put("packID", packId);
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                playThroughId = response.getBody();
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return playThroughId;
    }

    /**
     * Updates a playthrough. Note the field mapping: "question" carries playCount and "status"
     * carries activityCount, so keep callers in line with it. There is no profile guard here.
     * Returns true only on a 200.
     */
    public static boolean updatePlaythrough(String playThroughId, int activityCount, int playCount) {
        boolean result = false;
        String url = String.format("%s/api/playthrough-update", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("playthrough", playThroughId);
        headers.put("question", Integer.toString(playCount));
        headers.put("status", Integer.toString(activityCount));
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return result;
    }

    /**
     * Sends a log message tagged with a profile id. A null or "0" profile returns false with no
     * request. Returns true only on a 200.
     */
    public static boolean sendLog(String message, String profileId) {
        boolean result = false;
        if (profileId == null || profileId.equals("0")) {
            return false;
        }
        String url = String.format("%s/api/log", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("message", message);
        headers.put("profileID", profileId);
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return result;
    }

    /**
     * Fetches one version of a pack with a GET and returns the body on a 200. A 404 returns the
     * literal string "404" so a caller can tell a missing version from other failures, which
     * return null. characterID is always put in the query, even when the delegate returns null.
     */
    public static String fetchPackVersion(String packId, String packVersion) {
        String response = null;
        String productId = Application.getInstance().getSmartToyApplicationDelegate().getProductId();
        String characterId = Application.getInstance().getSmartToyApplicationDelegate().getCharacterId();
        String url = String.format("%s/api/packs/%s/versions/%s?lng=%s&productID=%s&characterID=%s", AppUtils.SERVER_URL, packId, packVersion, AppUtils.getLanguage(), productId, characterId);
        HttpResponse2 httpResponse = HttpRequests.get(url, authHeaders, null, null);
        if (httpResponse != null) {
            if (httpResponse.getCode() == 200) {
                response = httpResponse.getBody();
            } else if (httpResponse.getCode() == 404) {
                response = "404";
            }
        }
        return response;
    }

    /**
     * Downloads a URL to filePath using a new HttpRequests instance. authHeaders, the extra object
     * and the listener are passed straight to downloadToFile, and its boolean is returned
     * unchanged.
     */
    public static boolean downloadFile(final String url, final String filePath, final Object ob, final HttpRequests.DownloadListener downloadListener) {
        AppLog.error("Server Call: download file :: %s", url);
        HttpRequests httpRequests = new HttpRequests();
        return httpRequests.downloadToFile(url, authHeaders, filePath, ob, downloadListener);
    }

    /**
     * Downloads the speech dictionary and stores the raw body under speechDictionaryKey. The lng
     * parameter is added only when a locale is given. result starts as true, so a call made while
     * another download runs returns true without fetching. A missing response, any non-200 status
     * or an exception returns false. The in-progress flag is cleared once the attempt finishes.
     */
    public static boolean downloadDictionary(String locale) {
        boolean result = true;
        if (!dictionaryInProgress) {
            dictionaryInProgress = true;
            String url = (locale == null ? String.format("%s/api/dictionary", AppUtils.SERVER_URL) : String.format("%s/api/dictionary?lng=%s", AppUtils.SERVER_URL, locale));
            HttpResponse2 response = HttpRequests.get(url, authHeaders, null, null);
            try {
                if (response != null) {
                    if (response.getCode() == 200) {
                        // The anonymous TypeToken subclass yields the Type for String, which
                        // putObject is given along with the body.
                        Type mapType = new TypeToken<String>() {
                        }.getType();
                        String type = response.getBody();
                        Preferences.putObject(speechDictionaryKey, type, mapType);
                        Preferences.commit();
                        result = true;
                    } else {
                        String body = response.getBody();
                        if (body == null || body.equals("")) {
                            Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                            result = false;
                        } else {
                            // Whether or not the error body has a message, message 6 is shown
                            // without the server text and the result is false.
                            JSONObject jsonObject = new JSONObject(body).optJSONObject("error");
                            String message = jsonObject.optString("message");
                            if (message != null && message.length() > 0) {
                                Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                                result = false;
                            } else {
                                Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                                result = false;
                            }
                        }
                    }
                } else {
                    result = false;
                }
            } catch (Exception e) {
                // Exceptions, such as an error body that is not JSON, are logged and turn the
                // result into false.
                AppLog.error(e);
                result = false;
                String body;
                // Reading the body for the debug log is wrapped in its own try, so a failure there
                // cannot escape the catch block.
                try {
                    body = response.getBody();
                    AppLog.debug("Download Dictionary response:" + body);
                } catch (Exception e1) {

                }
            }
            // The flag is cleared after both the normal path and the caught-exception path, so the
            // next call can download again.
            dictionaryInProgress = false;
        }
        return result;
    }

    /**
     * Activates several packs at once for ProfileManager's selected profile. The ids are sent as
     * one JSON array string in packId; for example ["a","b"] becomes the text ["a","b"]. When the
     * selected id is "0" it returns true without a request, unlike activatePack, which returns
     * false in that case. A 401 switches off API calls.
     */
    public static boolean activatePacks(ArrayList<String> packIds, String profileId) {
        boolean result = false;
        if (ProfileManager.getSelectedProfileId().equals("0")) {
            result = true;
        } else {
            String url = String.format("%s/api/customer-activate-pack", AppUtils.SERVER_URL);
            HashMap<String, String> headers = new HashMap<String, String>();
            JSONArray packIdsAsJson = new JSONArray(packIds);
            headers.put("packId", packIdsAsJson.toString());
            headers.put("profileId", ProfileManager.getSelectedProfileId());
            headers.put("token", Preferences.getString("ApiToken"));

            HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
            if (response != null) {
                if (response.getCode() == 200) {
                    result = true;
                } else if (response.getCode() == 401) {
                    AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
                }
            }
        }
        return result;
    }

    /**
     * Deactivates several packs for the selected profile and mirrors activatePacks. Ids go as a
     * JSON array string, a selected id of "0" returns true with no request, and it returns true
     * otherwise only on a 200.
     */
    public static boolean deactivatePacks(ArrayList<String> packIdArray, String profileId) {
        boolean response = false;
        if (ProfileManager.getSelectedProfileId().equals("0")) {
            response = true;
        } else {
            String url = String.format("%s/api/customer-deactivate-pack", AppUtils.SERVER_URL);
            HashMap<String, String> headers = new HashMap<String, String>();
            JSONArray packIdsAsJson = new JSONArray(packIdArray);
            headers.put("packId", packIdsAsJson.toString());
            headers.put("profileId", ProfileManager.getSelectedProfileId());
            headers.put("token", Preferences.getString("ApiToken"));

            HttpResponse2 httpResponse = HttpRequests.post(url, authHeaders, null, headers);
            if (httpResponse != null) {
                if (httpResponse.getCode() == 200) {
                    response = true;
                } else if (httpResponse.getCode() == 401) {
                    AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
                }
            }
        }
        return response;
    }

    /**
     * Fetches the selected profile's progress for a pack. It returns 0 when there is no pack id,
     * no selected profile or a selected id of "0". The "count" field is read as a string and
     * parsed, so "0.75" becomes 0.75f. A missing field or bad JSON is logged and gives 0. A 401
     * switches off API calls.
     */
    public static float getPackProgress(String packId) {
        String url;
        float returnVal = 0.0f;
        if (packId == null || ProfileManager.getSelectedProfile() == null || ProfileManager.getSelectedProfileId().equals("0")) {
            return returnVal;
        }
        url = String.format("%s/api/customer-get-progress-by-pack-id", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("packID", packId);
        headers.put("profileID", ProfileManager.getSelectedProfileId());
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 httpResponse = HttpRequests.post(url, authHeaders, null, headers);
        if (httpResponse != null) {
            if (httpResponse.getCode() == 200) {
                try {
                    JSONObject response = new JSONObject(httpResponse.getBody());
                    returnVal = Float.parseFloat(response.getString("count"));
                } catch (JSONException e) {
                    AppLog.error(e);
                }
            } else if (httpResponse.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return returnVal;
    }

    /**
     * Sends a subscription receipt for a customer with managedBy "Android". The signature field is
     * added only when it is not null. The result starts true and turns false on a missing response
     * or any non-200 status. There is no 401 handling here.
     */
    public static boolean createSubscription(String customerID, String transactionID, String signature) {
        boolean response = true;

        String url = String.format("%s/api/customer-create-subscription", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("customerID", customerID);
        headers.put("managedBy", "Android");
        headers.put("AndroidRceceiptData", transactionID);
        if (signature != null) {
            headers.put("AndroidRceceiptSignature", signature);
        }

        HttpResponse2 httpResponse = HttpRequests.post(url, authHeaders, null, headers);
        if (httpResponse == null || httpResponse.getCode() != 200) {
            response = false;
        }

        return response;
    }

    /**
     * Reports a toy for the current user once. The flag key is per user; user 42 gives
     * "42-HasToyReported". Once a 200 sets the flag, later calls skip the request and return
     * false, so false does not mean the toy is unreported. A 401 switches off API calls, and
     * exceptions while handling the response are logged.
     */
    public static boolean registerToy() {
        boolean result = false;

        String key = String.format("%s-HasToyReported", UserSession.getUserId());
        if (!Preferences.getBoolean(key)) {
            String url = String.format("%s/api/customer-register-toy", AppUtils.SERVER_URL);
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("customerId", UserSession.getUserId());
            headers.put("token", Preferences.getString("ApiToken"));

            HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
            try {
                if (response != null) {
                    if (response.getCode() == 200) {
                        // The flag is set and committed only on a 200, so a failed attempt is
                        // tried again on the next call.
                        Preferences.setBoolean(key, true);
                        Preferences.commit();
                        result = true;
                    } else if (response.getCode() == 401) {
                        AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
                    }
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
        }
        return result;
    }

    /**
     * Sends a request with caller-built headers and does not add authHeaders. A GET ignores
     * requestString, and any other type posts it as the body. Returns the body on a 200, otherwise
     * null.
     */
    public static String sendRequest(String type, String url, String requestHeaders, String requestString) {
        String response = null;

        HashMap<String, String> headers = new HashMap<String, String>();
        // requestHeaders is split on commas, each entry is trimmed and split on colons, and the
        // text before the first colon becomes the key. For example, "Accept:text/plain, X-Id:7"
        // gives Accept=text/plain and X-Id=7. The value is not trimmed, so "Accept: text" keeps a
        // leading space. A value containing its own colon keeps only the text up to that colon.
        String[] headersAsArray = requestHeaders.split(",");
        for (String element : headersAsArray) {
            element = element.trim();
            String[] parts = element.split(":");
            headers.put(parts[0], parts[1]);
        }

        HttpResponse2 httpResponse = null;
        if (type.equals("GET")) {
            httpResponse = HttpRequests.get(url, headers, null, null);
        } else {
            httpResponse = HttpRequests.postBody(url, headers, requestString);
        }
        if (httpResponse != null && httpResponse.getCode() == 200) {
            response = httpResponse.getBody();
        }

        return response;
    }

    /**
     * Fetches the localization JSON for the current language and product with a GET and returns
     * the body, or null on failure or while another call is running. The flag is cleared before
     * the early return and again on the normal path, so it does not stay set after a call
     * completes.
     */
    public static String fetchLocalizations() {
        String json = null;
        if (!localizationsInProgress) {
            localizationsInProgress = true;
            String url = String.format("%s/api/localizations?lng=%s&productID=%s", AppUtils.SERVER_URL, AppUtils.getLanguage(), Application.getInstance().getSmartToyApplicationDelegate().getProductId());
            HashMap<String, String> headers = new HashMap<String, String>();

            // An empty map is passed as the fourth argument, so only authHeaders go with this GET.
            HttpResponse2 response = HttpRequests.get(url, authHeaders, null, headers);
            try {
                if (response != null) {
                    if (response.getCode() == 200) {
                        json = response.getBody();

                        if (json != null) {
                            localizationsInProgress = false;
                            return json;
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
            localizationsInProgress = false;
        }
        return json;
    }

    /**
     * Sends a profile's current fields, including its JSON blob and age as a string, to the edit
     * endpoint. The socketChannel argument only decides whether the socketChannel field is sent;
     * the value sent comes from AppUtils.getTeamSocketId. Returns true only on a 200, and a 401
     * switches off API calls.
     */
    public static boolean editProfile(Profile profile, String socketChannel) {
        boolean result = false;

        String url = String.format("%s/api/customer-edit-profile", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("token", Preferences.getString("ApiToken"));
        headers.put("profileID", profile.getProfile());
        headers.put("name", profile.getName());
        headers.put("birthdate", profile.getBirthdate());
        headers.put("age", "" + profile.getAge());
        headers.put("gender", profile.getGender());
        headers.put("lng", AppUtils.getLanguage());
        headers.put("json", profile.getJson());
        if (!TextUtils.isEmpty(socketChannel)) {
            headers.put("socketChannel", AppUtils.getTeamSocketId());
        }

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }

        return result;
    }

    /**
     * Confirms a credit purchase for the current user. Numbers become strings by concatenation, so
     * credits 100 gives "100", a usdValue of 4.99 gives "4.99" and 5 gives "5.0". Returns true
     * only on a 200, and a 401 switches off API calls.
     */
    public static boolean confirmPurchase(String amountDesc, int credits, double usdValue, String chargeId) {
        boolean result = false;

        String url = String.format("%s/api/customer-purchase-confirmation", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("token", Preferences.getString("ApiToken"));
        headers.put("customerId", UserSession.getUserId());
        headers.put("credits", "" + credits);
        headers.put("amountUSD", "" + usdValue);
        headers.put("amountDescription", amountDesc);
        headers.put("orderKey", chargeId);
        headers.put("productID", Application.getInstance().getSmartToyApplicationDelegate().getProductId());

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }

        return result;

    }

    /**
     * Marks a pack complete for a profile and sends the product id. A null or "0" profile returns
     * false with no request. Returns true only on a 200.
     */
    public static boolean completePack(String packId, String profileId) {
        boolean result = false;
        if (profileId == null || profileId.equals("0")) {
            return false;
        }
        String url = String.format("%s/api/customer-complete-pack", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("token", Preferences.getString("ApiToken"));
        headers.put("profileId", profileId);
        headers.put("packId", packId);
        headers.put("productID", Application.getInstance().getSmartToyApplicationDelegate().getProductId());
        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return result;
    }

    /**
     * Reports a pack launch. The argument order is profileId then packId, the reverse of
     * completePack, so check the order when calling. A null or "0" profile returns false with no
     * request.
     */
    public static boolean launchPack(String profileId, String packId) {
        boolean result = false;
        if (profileId == null || profileId.equals("0")) {
            return false;
        }
        String url = String.format("%s/api/customer-launch-pack", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("token", Preferences.getString("ApiToken"));
        headers.put("profileId", profileId);
        headers.put("packId", packId);
        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return result;
    }

    /**
     * Submits activity scores for a profile. The map is serialized through Preferences.toJson with
     * a TypeToken for HashMap<String,String> so the generic type is known. For example, {a1=90} is
     * sent as the text {"a1":"90"} in the "scores" field. A null or "0" profile returns false with
     * no request.
     */
    public static boolean submitScores(HashMap<String, String> scoresMap, String profileId) {
        boolean result = false;
        if (profileId == null || profileId.equals("0")) {
            return false;
        }

        Type mapType = new TypeToken<HashMap<String, String>>() {
        }.getType();
        String scoresString = Preferences.toJson(scoresMap, mapType);

        String url = String.format("%s/api/activity-submit-score", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("token", Preferences.getString("ApiToken"));
        headers.put("scores", scoresString);
        headers.put("profileId", profileId);
        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return result;
    }

    /**
     * Reads a profile's scores into an activityId-to-score map from the "Scores" array. A later
     * entry for the same activity overwrites an earlier one; two a1 entries with 80 then 95 leave
     * a1 mapped to 95. Any parse failure drops the partial map and returns null, as do a null or
     * "0" profile, a missing response and a non-200 status.
     */
    public static HashMap<String, String> getProfileActivityScores(String profileId) {
        HashMap<String, String> scoresMap = null;
        if (profileId == null || profileId.equals("0")) {
            return scoresMap;
        }
        String url = String.format("%s/api/get-profile-activity-scores", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("profileId", profileId);
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                try {
                    JSONObject data = new JSONObject(response.getBody());
                    JSONArray profileScores = data.getJSONArray("Scores");
                    if (profileScores != null) {
                        // The map is sized to the array length up front.
                        scoresMap = new HashMap<String, String>(profileScores.length());
                        for (int i = 0; i < profileScores.length(); i++) {
                            JSONObject scoreObject = profileScores.getJSONObject(i);
                            String score = scoreObject.getString("score");
                            String activityId = scoreObject.getString("activityId");
                            scoresMap.put(activityId, score);
                        }
                    }

                } catch (Exception e) {
                    AppLog.error(e);
                    scoresMap = null;
                }
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return scoresMap;
    }

    /**
     * Reads average scores per activity from the "Scores" array, keyed by activityId with
     * averageScore as value. It returns the filled map on a 200 that parses. It returns null on a
     * missing response, a non-200 status or any parse error, with a 401 also switching off API
     * calls.
     */
    public static HashMap<String, String> getAverageScores() {
        String url = String.format("%s/api/activity-avg-scores", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("token", Preferences.getString("ApiToken"));

        HashMap<String, String> averages;
        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                try {
                    JSONObject data = new JSONObject(response.getBody());
                    JSONArray profileAverages = data.getJSONArray("Scores");
                    if (profileAverages != null) {
                        averages = new HashMap<String, String>(profileAverages.length());
                        for (int i = 0; i < profileAverages.length(); i++) {
                            JSONObject averageObject = profileAverages.getJSONObject(i);
                            String averageScore = averageObject.getString("averageScore");
                            String activityId = averageObject.getString("activityId");
                            averages.put(activityId, averageScore);
                        }
                        return averages;
                    } else {
                        // optJSONArray is not used here; getJSONArray throws when "Scores" is
                        // missing, and that is caught below, so a missing array returns null
                        // rather than reaching this empty map.
                        return new HashMap<String, String>();
                    }
                } catch (Exception e) {
                    AppLog.error(e);
                }
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return null;
    }

    /**
     * Fetches the payment processor's public key with a GET and returns the "StripePubKey" field.
     * The result is null on failure or an unparsable body. If the body parses but has no such
     * field, optString gives an empty string instead.
     */
    public static String getStripePublicKey() {

        String pubKeyString = null;
        String url = AppUtils.SERVER_URL + "/api/orders/get-stripe-pub-key";
        HttpResponse2 response = HttpRequests.get(url, authHeaders, null, null);
        if (response != null && response.getCode() == 200) {
            String body = response.getBody();
            if (!TextUtils.isEmpty(body)) {
                JSONObject dataObject = null;
                try {
                    dataObject = new JSONObject(body);
                } catch (Exception e) {
                    AppLog.error(e);
                }
                if (dataObject != null) {
                    pubKeyString = dataObject.optString("StripePubKey");
                }
            }
        }

        return pubKeyString;
    }

    /**
     * Posts type "Physical" to fetch the SKU list and returns the body parsed as a JSON array. It
     * returns null on a missing response, a non-200 status or a body that is not an array.
     */
    public static JSONArray getSkus() {
        JSONArray skusArray = null;

        String url = String.format("%s/api/orders/get-skus", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("type", "Physical");

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null && response.getCode() == 200) {
            try {
                skusArray = new JSONArray(response.getBody());

            } catch (Exception e) {
                AppLog.error(e);
            }
        }

        return skusArray;
    }

    /**
     * Prices a single-item order. It builds its own Authorization header and posts a JSON body;
     * for example sku "s1" shipped to "CA" sends
     * {"shippingCountry":"CA","items":[{"id":"s1","quantity":"1"}]}. The parsed response is
     * returned only when its "error" field is absent or empty; otherwise, or on any failure, null
     * is returned.
     */
    public static JSONObject calculateOrder(String skuId, String shipToCountry) {
        JSONObject jsonObject = null;
        String url = String.format("%s/api/orders/calculate-order", AppUtils.SERVER_URL);

        HashMap<String, String> headers = new HashMap<String, String>();
        String token = AppUtils.getClientSecret() + ":" + AppUtils.getAccessToken();
        headers.put("Authorization", "Basic " + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP));

        JSONObject headerJsonObject;
        try {
            JSONObject itemJsonObject = new JSONObject();
            itemJsonObject.putOpt("id", skuId);
            // Quantity is fixed at one and sent as the string "1", not a number.
            itemJsonObject.putOpt("quantity", "1");
            JSONArray itemArray = new JSONArray();
            itemArray.put(itemJsonObject);

            headerJsonObject = new JSONObject();
            // putOpt leaves out a null value, so a null country is simply not sent.
            headerJsonObject.putOpt("shippingCountry", shipToCountry);
            headerJsonObject.putOpt("items", itemArray);
        } catch (Exception e) {
            AppLog.error(e);
            return jsonObject;
        }

        // postJson returns the response body as text, and null is treated as a failed request.
        String returnedData = HttpRequests.postJson(url, headers, headerJsonObject.toString());

        if (returnedData != null) {
            JSONObject dataObject;
            try {
                dataObject = new JSONObject(returnedData);
                // optString gives an empty string when "error" is absent, so only a response with
                // a non-empty error is rejected.
                if (dataObject.optString("error").equals("")) {
                    jsonObject = dataObject;
                }

            } catch (Exception e) {
                AppLog.error(e);
            }
        }

        return jsonObject;
    }

    /**
     * Places a single-item order with separate billing and shipping details, sent as one JSON body
     * with its own Authorization header. Unlike calculateOrder, any parsable response is returned,
     * including one that carries an error, so the caller must inspect it. Null comes back only
     * when the body cannot be built, the post gets no response, or the response is not JSON.
     */
    public static JSONObject checkoutOrder(String skuId, String email, String billingFirstName, String billingLastName, String billingStreet, String billingCity, String billingCountry, String billingProvince, String billingPostal,
                                           String shippingFirstName, String shippingLastName, String shippingStreet, String shippingCity, String shippingCountry, String shippingProvince, String shippingPostal,
                                           String processor, String token, String returnUrl) {

        String url = String.format("%s/api/orders/checkout-order", AppUtils.SERVER_URL);

        HashMap<String, String> headers = new HashMap<String, String>();
        String auth_token = AppUtils.getClientSecret() + ":" + AppUtils.getAccessToken();
        headers.put("Authorization", "Basic " + Base64.encodeToString(auth_token.getBytes(), Base64.NO_WRAP));

        JSONObject headerJsonObject;
        try {
            JSONObject itemJsonObject = new JSONObject();
            itemJsonObject.putOpt("id", skuId);
            itemJsonObject.putOpt("quantity", "1");
            JSONArray itemArray = new JSONArray();
            itemArray.put(itemJsonObject);

            headerJsonObject = new JSONObject();
            headerJsonObject.putOpt("items", itemArray);

            headerJsonObject.putOpt("email", email);

            headerJsonObject.putOpt("billingFirstName", billingFirstName);
            headerJsonObject.putOpt("billingLastName", billingLastName);
            headerJsonObject.putOpt("billingStreet", billingStreet);
            headerJsonObject.putOpt("billingCity", billingCity);
            headerJsonObject.putOpt("billingCountry", billingCountry);
            // The province and postal arguments are sent under the server's State and Zip names,
            // for both billing and shipping.
            headerJsonObject.putOpt("billingState", billingProvince);
            headerJsonObject.putOpt("billingZip", billingPostal);

            headerJsonObject.putOpt("shippingFirstName", shippingFirstName);
            headerJsonObject.putOpt("shippingLastName", shippingLastName);
            headerJsonObject.putOpt("shippingStreet", shippingStreet);
            headerJsonObject.putOpt("shippingCity", shippingCity);
            headerJsonObject.putOpt("shippingCountry", shippingCountry);
            headerJsonObject.putOpt("shippingState", shippingProvince);
            headerJsonObject.putOpt("shippingZip", shippingPostal);

            headerJsonObject.putOpt("processor", processor);

            // The payment token is added only when the processor name matches, ignoring case; for
            // other processors it is not sent.
            if (processor.equalsIgnoreCase("Stripe")) {
                headerJsonObject.putOpt("StripeToken", token);
            }

            // The return URL goes in as confirmationURL.
            headerJsonObject.putOpt("confirmationURL", returnUrl);
        } catch (Exception e) {
            AppLog.error(e);
            return null;
        }

        String returnedData = HttpRequests.postJson(url, headers, headerJsonObject.toString());

        if (returnedData != null) {
            JSONObject dataObject;
            try {
                dataObject = new JSONObject(returnedData);
                return dataObject;
            } catch (Exception e) {
                AppLog.error(e);
            }
        }

        return null;
    }

    /**
     * Posts a message for a device to the socket endpoint on a fixed port. The URL is SERVER_URL
     * plus ":3443/socketIO", which only forms a valid address when SERVER_URL has no port, path or
     * trailing slash of its own. Returns true only on a 200, and a 401 switches off API calls.
     */
    public static boolean postSocketMessage(String message, String viewId) {
        boolean result = false;
        String socketPort = "3443";
        AppLog.error("Server Call: Post data %s/socketIO", socketPort);

        String url = String.format("%s:%s/socketIO", AppUtils.SERVER_URL, socketPort);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("token", Preferences.getString("ApiToken"));
        headers.put("message", message);
        headers.put("deviceID", viewId);

        HttpResponse2 httpResponse = HttpRequests.post(url, authHeaders, null, headers);
        if (httpResponse != null) {
            if (httpResponse.getCode() == 200) {
                result = true;
            } else if (httpResponse.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return result;
    }

    /**
     * Asks whether a toy device is online, using a token given by the caller rather than the
     * stored one. It reads the boolean "isToyOnline" from a 200 body. Every failure path returns
     * false, so false means offline or unknown. A 401 also switches off API calls.
     */
    public static boolean getToyOnlineStatus(String viewId, String token) {
        boolean isOnline = false;
        try {
            AppLog.error("Server Call: get-toy-online-status");
            String url = String.format("%s/api/get-toy-online-status", AppUtils.SERVER_URL);
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("token", token);
            headers.put("deviceID", viewId);

            HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
            if (response != null) {
                if (response.getCode() == 200) {
                    String body = response.getBody();
                    if (!TextUtils.isEmpty(body)) {
                        try {
                            JSONObject object = new JSONObject(body);
                            isOnline = object.getBoolean("isToyOnline");
                        } catch (Exception e) {
                            AppLog.error(e);
                        }
                    }
                } else if (response.getCode() == 401) {
                    AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
                }
            }
        } catch (Exception e) {
            AppLog.error(e);
        }

        return isOnline;
    }


    /**
     * Fetches a parent device's online status and returns the whole parsed body. An empty device
     * id returns null with no request, and so do a missing response, a non-200 status or a parse
     * error. There is no 401 handling here.
     */
    public static JSONObject getParentOnlineStatus(String viewId) {

        JSONObject responseObj = null;
        try {
            if (TextUtils.isEmpty(viewId)) {
                return null;
            }
            String apiToken = Preferences.getString("ApiToken");
            String url = AppUtils.SERVER_URL + "/api/get-parent-online-status";
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("token", apiToken);
            headers.put("deviceID", viewId);

            HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
            if (response != null) {
                if (response.getCode() == 200) {
                    String body = response.getBody();
                    if (!TextUtils.isEmpty(body)) {
                        responseObj = new JSONObject(body);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(e);
        }

        return responseObj;
    }

    /**
     * Fetches the user's toys and returns the list stored under "toys". The body is parsed through
     * Preferences.fromJson with a TypeToken for a map of lists of string maps. For example
     * {"toys":[{"id":"1"}]} yields one map with id=1. An empty user id returns null with no
     * request; failures are logged and also give null.
     */
    public static ArrayList<HashMap<String, String>> getToys(String userId) {
        ArrayList<HashMap<String, String>> toys = null;
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        try {
            String url = String.format("%s/api/parent-toy-interface/getToys", AppUtils.SERVER_URL);
            String apiToken = Preferences.getString("ApiToken");

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("token", apiToken);
            headers.put("customerId", userId);
            HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
            if (response != null && response.getCode() == 200) {
                Type type = new TypeToken<HashMap<String, ArrayList<HashMap<String, String>>>>() {
                }.getType();
                HashMap<String, ArrayList<HashMap<String, String>>> hashMap =
                        (HashMap<String, ArrayList<HashMap<String, String>>>) Preferences.fromJson(response.getBody(), type);

                toys = hashMap.get("toys");
            }
        } catch (Exception e) {
            AppLog.error(e);
        }

        return toys;
    }

    /**
     * Sends the full toys array for a user as one JSON body, with the token inside the body
     * instead of a field map. The result starts true and turns false only when postJson returns
     * null or anything throws, so the HTTP status is not checked here.
     */
    public static boolean updateToys(JSONArray toysArray, String userId) {
        boolean result = true;
        try {
            String url = String.format("%s/api/parent-toy-interface/updateToys", AppUtils.SERVER_URL);
            JSONObject payload = new JSONObject();
            payload.put("customerId", userId);
            payload.put("toys", toysArray);
            String apiToken = Preferences.getString("ApiToken");
            payload.put("token", apiToken);
            String response = HttpRequests.postJson(url, authHeaders, payload.toString());
            if (response == null) {
                result = false;
            }
        } catch (Exception e) {
            AppLog.error(e);
            result = false;
        }
        return result;
    }

    /**
     * Submits a reference token for a device and profile. There is no profile guard, so a "0"
     * profile is sent as is. Returns true only on a 200, and a 401 switches off API calls.
     */
    public static boolean submitReferenceToken(String token, String viewId, String profileId) {
        boolean result = false;
        String url = String.format("%s/api/reference-token", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("referenceToken", token);
        headers.put("deviceID", viewId);
        headers.put("profileID", profileId);
        headers.put("token", Preferences.getString("ApiToken"));
        HttpResponse2 httpResponse = HttpRequests.post(url, authHeaders, null, headers);
        if (httpResponse != null) {
            if (httpResponse.getCode() == 200) {
                result = true;
            } else if (httpResponse.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return result;
    }

    /**
     * Fetches the character list with a GET and returns the body as a JSON array. It returns null
     * on failure, on an empty body or on a body that is not an array.
     */
    public static JSONArray getCharacters() {
        String url = String.format("%s/api/customer-get-characters", AppUtils.SERVER_URL);
        HttpResponse2 httpResponse = HttpRequests.get(url, authHeaders, null, null);
        if (httpResponse != null && httpResponse.getCode() == 200) {
            String responseStr = httpResponse.getBody();
            if (!TextUtils.isEmpty(responseStr)) {
                try {
                    JSONArray array = new JSONArray(responseStr);
                    return array;
                } catch (JSONException e) {
                    AppLog.error(e);
                }
            }
        }
        return null;
    }

    /**
     * Fetches the name list for a character and language. Names are upper-cased and then sorted,
     * so "bo" and "Al" come back as "AL", "BO". The list is never null: a null character id or a
     * failed request gives an empty list. If parsing fails partway, names already read are kept
     * unsorted.
     */
    public static ArrayList<String> getNames(String characterId) {
        ArrayList<String> names = new ArrayList<String>();

        if (characterId != null) {
            String url = String.format("%s/api/names/all?characterID=%s&lng=%s", AppUtils.SERVER_URL, characterId, AppUtils.getLanguage());
            HttpResponse2 httpResponse = HttpRequests.get(url, authHeaders, null, null);
            if (httpResponse != null && httpResponse.getCode() == 200) {
                String responseStr = httpResponse.getBody();
                if (!TextUtils.isEmpty(responseStr)) {
                    try {
                        JSONArray array = new JSONArray(responseStr);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject nameObject = array.getJSONObject(i);
                            String name = nameObject.optString("name");
                            names.add(name.toUpperCase());
                        }
                        Collections.sort(names);
                    } catch (JSONException e) {
                        AppLog.error(e);
                    }
                }
            }
        }
        return names;
    }

    /**
     * Fetches the server's time zone field. Any failure returns an empty string rather than null,
     * and a parsed body without "TimeZone" also gives an empty string through optString.
     */
    public static String getTimeZone() {
        String timeZone = "";

        try {
            String url = String.format("%s/api/getTimeZone", AppUtils.SERVER_URL);
            HttpResponse2 httpResponse = HttpRequests.get(url, authHeaders, null, null);
            if (httpResponse != null && httpResponse.getCode() == 200) {
                String responseStr = httpResponse.getBody();
                if (!TextUtils.isEmpty(responseStr)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        timeZone = jsonObject.optString("TimeZone");
                    } catch (Exception e) {
                        AppLog.error(e);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }


        return timeZone;
    }

    /**
     * Deletes a customer account. An id of "0", compared ignoring case, returns false with no
     * request. Failures show message 8 with the server text, or message 6 when there is none.
     * There is no 401 branch, so a 401 takes the error-message path. A non-JSON error body throws
     * JSONException.
     */
    public static boolean deleteAccount(String customerID) throws JSONException {
        boolean result = false;
        if (customerID.equalsIgnoreCase("0")) {
            return false;
        }

        String url = String.format("%s/api/customer-delete-account", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("customerID", customerID);
        headers.put("token", Preferences.getString("ApiToken"));
        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
            } else {
                String body = response.getBody();
                if (body == null || body.equals("")) {
                    Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                } else {
                    JSONObject jsonObject = new JSONObject(body).optJSONObject("error");
                    String message = jsonObject.optString("message");
                    if (message != null && message.length() > 0) {
                        Application.getInstance().getSmartToyApplicationDelegate().showMessage(8, null, message);
                    } else {
                        Application.getInstance().getSmartToyApplicationDelegate().showMessage(6, null, null);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Adds an email to the marketing list using the stored token. Returns true only on a 200, and
     * a 401 switches off API calls.
     */
    public static boolean addMarketingEmail(String email) {
        AppLog.error("Server Call: customer-add-marketing-email");
        boolean result = false;
        String url = String.format("%s/api/customer-add-marketing-email", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("email", email);
        headers.put("token", Preferences.getString("ApiToken"));

        HttpResponse2 response = HttpRequests.post(url, authHeaders, null, headers);
        if (response != null) {
            if (response.getCode() == 200) {
                result = true;
            } else if (response.getCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            }
        }
        return result;
    }

    /**
     * Fetches a JSON object from the cobalt_am_files endpoint with a GET. Parent devices get null
     * without a request. Other failures are logged as warnings and also return null.
     */
    public static JSONObject getCobaltFiles() {
        JSONObject jsonObject = null;
        if (Application.getInstance().isParent()) {
            return jsonObject;
        }
        try {
            String url = String.format("%s/api/cobalt_am_files", AppUtils.SERVER_URL);
            HashMap<String, String> headers = new HashMap<String, String>();
            HttpResponse2 response = HttpRequests.get(url, authHeaders, null, headers);
            if (response != null && response.getCode() == 200) {
                jsonObject = new JSONObject(response.getBody());

            }
        } catch (Exception e) {
            AppLog.warn(e);
        }
        return jsonObject;
    }

    /**
     * Uploads session JSON for the current user and character. Parent devices return false with no
     * request. An empty or null character id is sent as an empty string, so the field is always
     * present. Returns true only on a 200, with no 401 handling.
     */
    public static boolean logSessionJson(String sessionJson) {
        boolean success = false;
        if (Application.getInstance().isParent()) {
            return success;
        }
        String characterId = Application.getInstance().getSmartToyApplicationDelegate().getCharacterId();

        String url = String.format("%s/api/log-session-json", AppUtils.SERVER_URL);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("token", Preferences.getString("ApiToken"));
        headers.put("customerID", UserSession.getUserId());
        // Normalizing here keeps a null value out of the field map.
        if (TextUtils.isEmpty(characterId)) {
            characterId = "";
        }
        headers.put("characterID", characterId);
        headers.put("sessionJson", sessionJson);

        HttpResponse2 httpResponse = HttpRequests.post(url, authHeaders, null, headers);
        if (httpResponse != null && httpResponse.getCode() == 200) {
            success = true;
        }
        return success;
    }

    /**
     * Asks whether a newer APK exists for a character and serial. The serial is URL-encoded as
     * UTF-8, so "A B/1" is sent as "A+B%2F1", while characterId is inserted as given. It returns
     * true only when the server's versionCode is strictly greater than currentVersion: 12 against
     * 11 is true, 12 against 12 is false. A missing versionCode reads as 0.
     */
    public static boolean checkApkUpdate(String characterId, int currentVersion, String serialNumber) {
        boolean success = false;
        try {
            // A null serial makes URLEncoder throw, which the outer catch logs before returning
            // false.
            String urlEncodedSerial = URLEncoder.encode(serialNumber, "UTF-8");
            String url = String.format("%s/api/apk?character=%s&serial=%s", AppUtils.SERVER_URL, characterId, urlEncodedSerial);
            HttpResponse2 response = HttpRequests.get(url, authHeaders, null, null);
            if (response != null && response.getCode() == 200) {
                String responseStr = response.getBody();
                if (!TextUtils.isEmpty(responseStr)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        int versionCode = jsonObject.optInt("versionCode");
                        if (versionCode>currentVersion) {
                            success = true;
                        }
                    } catch (Exception e) {
                        AppLog.error(e);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }
        return success;
    }

    /**
     * Fetches shared speech phrases for the current language. It reads "keywords" from the first
     * array element and splits it on commas without trimming, so "hi, bye" gives "hi" and " bye".
     * Any failure, including an empty array, is logged and returns null.
     */
    public static ArrayList<String> getCommonPhrases() {
        ArrayList<String> phrases = null;

        try {
            String url = String.format("%s/api/asr-shared-phrases?lng=%s", AppUtils.SERVER_URL, AppUtils.getLanguage());
            HttpResponse2 response = HttpRequests.get(url, authHeaders, null, null);

            if (response != null && response.getCode() == 200) {
                String responseStr = response.getBody();
                if (!TextUtils.isEmpty(responseStr)) {
                    try {
                        JSONArray array = new JSONArray(responseStr);
                        JSONObject dataObject = array.optJSONObject(0);
                        String keywordString = dataObject.optString("keywords");
                        AppLog.debug("Common phrases: %s", keywordString);
                        // Arrays.asList returns a fixed-size view, so it is copied into an
                        // ArrayList to give callers a list they can change.
                        List<String> keywords = Arrays.asList(keywordString.split(","));

                        phrases = new ArrayList<String>(keywords);
                    } catch (Exception e) {
                        AppLog.warn(e);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }

        return phrases;
    }


    /**
     * Fetches the OS image list for a character and serial, with the serial URL-encoded as UTF-8.
     * It returns the body parsed as a JSON array on a 200. A missing response, another status, a
     * non-array body or an encoding failure returns null, with the cause logged.
     */
    public static JSONArray getOsImages(String characterId, String serialNumber) {

        try {
            String urlEncodedSerial = URLEncoder.encode(serialNumber, "UTF-8");
            String url = String.format("%s/api/OSImages?characterID=%s&serial=%s", AppUtils.SERVER_URL, characterId, urlEncodedSerial);
            HttpResponse2 response = HttpRequests.get(url, authHeaders, null, null);

            if (response != null && response.getCode() == 200) {
                AppLog.error("Response from server on OS Update check: " + response.getBody());

                JSONArray array = new JSONArray(response.getBody());
                return array;
            } else {
                AppLog.error("Unable to connect to server for OS update check.");
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }

        return null;
    }


    /**
     * Checks that the test endpoint answers. It returns false without a request when
     * AsyncTaskHandler is not active. The GET is sent with no headers at all. Any status from 200
     * through 399 counts as reachable, so 302 gives true and 404 gives false; exceptions are
     * logged as warnings and give false.
     */
    public static boolean checkServerReachable() {
        boolean result = false;
        if (!AsyncTaskHandler.getInstance().isActive()) {
            return result;
        }

        try {
            String url = "https://www.service.example:3443/test";
            HttpResponse2 response = HttpRequests.get(url, null, null, null);

            if (response != null) {
                int code = response.getCode();
                if (200 <= code && code <= 399) {
                    result = true;
                }
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }

        return result;
    }
}
