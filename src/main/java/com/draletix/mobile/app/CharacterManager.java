/*
 * Keeps the app's toy devices in one map keyed by toy id, plus a separately held current toy, and
 * persists that map to Preferences as Gson JSON (only fields marked @Expose are written). init
 * loads the map once, makes one loaded toy current, connects the socket and starts that toy's pack
 * download, then queues a profile download for every stored toy. The add, remove, update, apply
 * and rename methods change toys or profiles and then call save. Profile downloads run as queued
 * background tasks: each fetches the account's profile list, keeps its first entry on the toy and
 * saves the whole map.
 */
package com.draletix.mobile.app;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.draletix.AsyncTaskHandler;
import com.draletix.NotificationCenter;
import com.draletix.Preferences;
import com.draletix.Profile;
import com.draletix.http.HttpResponse2;
import com.draletix.http.ServerApi;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.util.AppLog;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages Smart Toys and handles saving and loading the toy list.
 */
public class CharacterManager {
    public static final String CONNECTING_STATE = "CONNECTING";

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * source of an instance.
     */
    private static CharacterManager INSTANCE = new CharacterManager();

    /**
     * Preferences key under which save writes, and init reads, the JSON form of the whole toy map.
     */
    public static final String CHARACTERS_KEY = "kCharactersMapKey";

    public static CharacterManager getInstance() {
        return INSTANCE;
    }

    /**
     * Makes init a one-time load; remove does not reset it, so clearing the toys does not let init
     * run again.
     */
    private boolean initialized = false;

    /**
     * May be null; set by add, setCurrentToy and init, and cleared by remove.
     */
    private ToyDevice currentToy = null;
    /**
     * Keyed by toy id, as add puts it; init replaces this instance with whatever Gson returns.
     */
    private HashMap<String, ToyDevice> toysByName = new HashMap<String, ToyDevice>();

    private CharacterManager() {
        // Nothing
    }

    public void init() {
    	
        if (!initialized) {
        	Type typeOfHashMap = new TypeToken<HashMap<String, ToyDevice>>(){}.getType();
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String charactersString = Preferences.getString(CHARACTERS_KEY);
            AppLog.debug("Loading characters: %s", charactersString);
            // When nothing is stored, Gson yields null, which the branch below replaces with an
            // empty map.
            toysByName = gson.fromJson(charactersString, typeOfHashMap);
            if (toysByName == null) {
            	
                toysByName = new HashMap<String, ToyDevice>();
                
            } else if (toysByName.size() > 0) {
            	
                // HashMap iteration order is unspecified, so with several stored toys the one made
                // current is not predictable.
                CharacterManager.getInstance().setCurrentToy(toysByName.values().iterator().next());
                
                // The socket connection is started before the current toy's pack download and
                // profile reload.
                SocketConnectionManager.getInstance().connect();
                
                CharacterManager.getInstance().getCurrentToy().startPacksDownload();
                
                // The stored toy may not have a profile yet; the profile download queued below is
                // what fills it.
                if (CharacterManager.getInstance().getCurrentToy().getProfile() != null) {
                	
                	CharacterManager.getInstance().getCurrentToy().getProfile().reload();
                }
            }
            
            // Refresh the profile of every stored toy
            downloadAllProfiles();
            
            initialized = true;
            
        }
    }

    /**
     * Serializes the entire map on every call, so the stored copy only reflects changes made
     * before the most recent save.
     */
    public synchronized void save() {
    	Type typeOfHashMap = new TypeToken<HashMap<String, ToyDevice>>(){}.getType();
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String charactersString = gson.toJson(toysByName, typeOfHashMap);
        Preferences.putString(CHARACTERS_KEY, charactersString);
        AppLog.debug("save character = %d, %s", toysByName.size(), charactersString);
    }

    /**
     * Whatever toy is passed, the whole map and the current toy are cleared, not just that one
     * entry; the callback runs only after the empty map is saved, and nothing happens at all for a
     * null toy.
     */
    public void remove(ToyDevice character, boolean isRemoteRequest, Runnable removeRunnable) {
        if (character != null) {
            AppLog.debug("Removing toy %s", character.getToyId());
            this.currentToy = null;
            synchronized (this) {
                toysByName.clear();
                save();
            }
            if(removeRunnable != null) {
            	removeRunnable.run(); 
            }
        }
    }

    /**
     * Gets the currently selected character
     */
    public ToyDevice getCurrentToy() {
        return currentToy;
    }

    /**
     * Adds a toy to the characters map and makes it the current one
     */
    public synchronized void add(ToyDevice character) {
        // character must not be null, since its toy id is read for the log and the key.
        AppLog.debug("Add toy to characters map %s", character.getToyId());
        // Toys are keyed by toy id: adding a second toy with an existing id replaces the first.
        // This does not persist; save() must be called.
        toysByName.put(character.getToyId(), character);

        // Adding always makes the new toy the current one.
        setCurrentToy(character);
    }

    /**
     * Sets the currently selected character
     */
    public void setCurrentToy(ToyDevice character) {
        // A null character clears the current toy.
        AppLog.debug("Set toy to as current character %s", character != null ? character.getToyId() : null);
        currentToy = character;
    }

    public boolean isCurrentToy(ToyDevice character) {
        // Compares with equals, so the result depends on ToyDevice's equality; either side being
        // null gives false.
        return ((character != null && currentToy != null) ? character.equals(currentToy) : false);
    }

    /**
     * Gets a toy by its toy id, the map's key
     */
    public ToyDevice getToyByName(String deviceName) {
        // The argument is matched against the map key, which add sets to the toy id.
        ToyDevice toy = toysByName.get(deviceName);
        // Falls back to the current toy when it is not in the map under that id.
        if (toy == null && currentToy != null && currentToy.getToyId().equals(deviceName)) {
            toy = currentToy;
        }
        return toy;
    }
    
    /**
     * Each toy gets its own queued task, so the downloads complete independently and each one
     * saves the map.
     */
    public void downloadAllProfiles() {
        
        Collection<ToyDevice> list = toysByName.values();
        Iterator<ToyDevice> itr = list.iterator();
        while (itr.hasNext()) {
            downloadProfile(itr.next());
        }
    }
    
    public void downloadProfile(ToyDevice toyDevice) {
        // Toys without both an account id and an API token are skipped silently; TextUtils.isEmpty
        // counts null and "" as empty.
        if(toyDevice != null && !TextUtils.isEmpty(toyDevice.getAccountId()) && !TextUtils.isEmpty(toyDevice.getApiToken())) {
            AsyncTaskHandler.getInstance().enqueueTask(new ProfileDownloadTask(toyDevice), AsyncTaskHandler.TaskPriority.ASAP);
        }
    }
    
    /**
     * Passes false to updateProfile, as the download task does; the whole map is saved afterwards.
     */
    public void updateProfile(ToyDevice character, Profile profile) {
        character.updateProfile(profile, false);
        save();
    }    
    
    /**
     * With no profile yet, the JSON is ignored and a download is queued instead; malformed JSON is
     * logged, leaving the map unsaved.
     */
    public void applyProfileJson(ToyDevice character, String profileJSON) {

        Profile pr = character.getProfile();
        
        if (pr == null) {
            
            downloadProfile(character);
            
        } else {
            
            try {
                JSONObject jsonObject = new JSONObject(profileJSON);
                pr.mergeAndSaveJson(jsonObject);
                // Passes true to updateProfile, unlike updateProfile and the download task, which
                // pass false.
                character.updateProfile(pr, true);
                
                save();
                
            } catch (Exception e) {
                AppLog.warn(e);
            }
        }        
    }
    
    /**
     * With no profile yet, the new name is dropped and a download is queued instead.
     */
    public void renameProfile(ToyDevice toyDevice, final String profileName) {

        Profile pr = toyDevice.getProfile();
        
        if (pr == null) {
            
            downloadProfile(toyDevice);
            
        } else {
            
            try {
            	
                pr.setName(profileName);
                
                save();
                
                // Posts the same notification name that listeners for profile downloads receive,
                // with the toy as payload.
                NotificationCenter.getInstance().postNotification("kProfilesDownloadedNotification", toyDevice);
                
            } catch (Exception e) {
                AppLog.warn(e);
            }
        }       
        
    }
    
    /**
     * Returns "[]" when there are no toys; if toJson fails for any toy, the partly built array is
     * discarded and "[]" is returned.
     */
    public String getToysJson() {
    	
    	String jsonStr = "[]";
        
    	try {
    		if (toysByName != null && toysByName.size() > 0) {
    			
    	        JSONArray array = new JSONArray();
    	    	
    	    	Collection<ToyDevice> list = toysByName.values();
    	    	Iterator<ToyDevice> itr = list.iterator();
    	    	while (itr.hasNext()) {
    	    		ToyDevice characterDevice = itr.next();
    	    	
    	    		JSONObject obj = characterDevice.toJson();
    	    		array.put(obj);
    	    	}
    	    	
    	    	jsonStr = array.toString();
    		}
    	} catch (Exception e) {
    		AppLog.warn(e);
    	}
    	
    	return jsonStr;
    }
    
    /**
     * Background task for one toy that returns true whenever the server answered, whatever the
     * status, and false when there was no response or the request threw.
     */
    private class ProfileDownloadTask extends AsyncTaskHandler.AsyncTask2<Boolean> {
        
        private ToyDevice toy;
        
        public ProfileDownloadTask(ToyDevice toy) {
            this.toy = toy;
            // Tag includes the toy id, so each toy's download task has a separate tag.
            setTag("ProfilesDownloader" + toy.getToyId());
        }
        
        @Override
        public Boolean call() {

            try {
                // Runs on the task handler's thread, using the toy's account id and token.
                HttpResponse2 response = ServerApi.fetchProfileList(toy.getAccountId(), toy.getApiToken());
                if (response != null) {
                    if (response.getCode() == HttpURLConnection.HTTP_OK) {

                        String responseString = response.getBody();
                        
                        try {
                            
                            AppLog.debug("ProfilesDownloader: response %s", responseString);
                            
                            JSONArray array = new JSONArray(responseString);
                            // An empty list leaves the toy's profile and the stored map unchanged.
                            if (array.length() > 0) {
                                // on load, we only grab the first profile associated with the account
                            	JSONObject profileObj = array.getJSONObject(0);  
                            	
                            	Profile profile = new Profile(profileObj);
                            	
                            	toy.updateProfile(profile, false); 
                            	CharacterManager.getInstance().save();
                            } 

                        } catch (Exception e) {
                            AppLog.warn(e);
                        }
                        
                    } else if(response.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // handle unauthorized user failure
                        AppLog.debug("ProfilesDownloader: invalid token");
                        // A 401 only asks the toy for a new token; this task does not retry the
                        // download.
                        toy.requestApiToken();
                    }
                    // Reached for every non-null response, including status codes other than 200
                    // and 401.
                    return true;
                }
            } catch (Exception e) {
                AppLog.warn(e);
            }

            return false;

        }

    }    
    

}
