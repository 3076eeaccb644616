/*
 * Turns Android string resources into translated text through two tables: strings maps a resource
 * entry name to English text, and localizedJson maps that English text to an object of
 * per-language translations. The JSON table comes from Preferences under a per-language key, from
 * a bundled asset on first run, or from the server, which also overwrites the stored copy.
 * getString chains the two lookups and adapts placeholders and newlines in the result. Because
 * strings is filled only by populateDefaults, getString returns null for every resource until that
 * method has run and a non-empty JSON table has been parsed.
 */
package com.draletix.mobile.app;

import android.text.TextUtils;

import com.draletix.Preferences;
import com.draletix.android.Application;
import com.draletix.http.ServerApi;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Localizer {
	
    /**
     * Entry name to English text; empty until populateDefaults runs, so lookup returns null until
     * then.
     */
    private static HashMap<String, String> strings = new HashMap<String, String>();
    /**
     * Starts as an empty object, which makes getString return null until a table has been parsed;
     * each parse replaces it whole.
     */
    private static JSONObject localizedJson = new JSONObject();
    
    /**
     * Parses the given JSON and keeps it as the localization table
     */
    private synchronized static void parseJson(String responseString){
        // On malformed JSON the exception is only logged and the previous table stays in use.
        try {
            localizedJson = new JSONObject(responseString);
        } catch (JSONException e) {
            AppLog.debug(e);
        }
    }
    
    /**
     * Loads the stored localization strings; if none are stored,
     * the bundled default data is read and stored
     */
    public static boolean loadLocalizations(){
    	
        // Preference key is "localizations-" followed by the current language code, e.g.
        // "localizations-fr"; the asset path below uses the same name plus ".json".
        String jsonStr = Preferences.getString(String.format("localizations-%s", AppUtils.getLanguage()));
        if(TextUtils.isEmpty(jsonStr)) {
        	
            // store default localizations data
        	jsonStr = AppUtils.readAssetText("localizations/" + String.format("localizations-%s", AppUtils.getLanguage()) + ".json");
            // The asset text is written under the same key, so later starts read it from
            // Preferences until fetchLocalizations overwrites it with the server copy.
            Preferences.put(String.format("localizations-%s", AppUtils.getLanguage()), jsonStr);
            Preferences.commit();
        }
        
        // Returns false only when both the stored value and the asset text are null.
        if(jsonStr != null) {
        	parseJson(jsonStr);
        	return true;
        }
        
        return false;
    }
    
    /**
     * Fetches the localization strings from the server and stores them;
     * retries after 5 seconds when nothing was received
     * @return true if successful else false
     */
    public static boolean fetchLocalizations() {
    	
        // Blocking call; a null or empty result is treated as a failed fetch.
        String jsonStr = ServerApi.fetchLocalizations();

        if (TextUtils.isEmpty(jsonStr)) {
            // The retry calls this same method, so on repeated failure it keeps rescheduling
            // itself until a non-empty reply arrives; each retry's result is discarded, and this
            // call returns false at once.
            Application.getInstance().scheduleOnExecutor(new Runnable() {
                
                @Override
                public void run() {
                    fetchLocalizations();
                }
            }, 5);
        } else {
            // Any non-empty reply is stored and reported as success; if parsing fails, parseJson
            // only logs it and the old table stays loaded while the new text is still saved.
            parseJson(jsonStr);
            Preferences.put(String.format("localizations-%s", AppUtils.getLanguage()), jsonStr);
            Preferences.commit();
            return true;
        }
        
        return false;
    }
    
    /**
     * Example: a resource with entry name "done" maps through strings to "Done", then
     * localizedJson["Done"][language] is returned with "%@" turned into "%s" and literal
     * backslash-n pairs turned into newlines.
     */
    public static String getString(int resId) {
    	
    	if (localizedJson != null && localizedJson.length() > 0) {
	        String defaultString = null;
	    	// The numeric id becomes its entry name, such as "done", which is the key
	    	// populateDefaults uses.
	    	String identifier = Application.getInstance().getApplicationContext().getResources().getResourceEntryName(resId);
	    	String key = Localizer.lookup(identifier);
	    	if (key != null) {
		        try {
		        	// JSON keys hold newlines as a backslash and "n", so real newlines in the
		        	// English text are escaped to match; a missing key throws JSONException, which
		        	// is swallowed and yields null.
		        	JSONObject langs = localizedJson.getJSONObject(key.replace("\n", "\\n"));
		        	if (langs != null && langs.length() > 0) {
		        		// A translation object lacking the current language also throws here, so
		        		// the result is null rather than the English text.
		        		String localizedString = langs.getString(AppUtils.getLanguage());
		        		if (localizedString != null && localizedString.isEmpty() == false) {
		        			// Converts placeholders to "%s" so the result can be passed to
		        			// String.format.
		        			localizedString = localizedString.replace("%@", "%s");
		        		}
		        		defaultString = localizedString;
		        		// Turns escaped backslash-n pairs in the translation into real line
		        		// breaks.
		        		defaultString = defaultString.replace("\\n", "\n");
		        	} else {
		        		AppLog.debug("Text not localized: " + key);
		        	}	        	
		        } catch (JSONException e) {
		        }
	    	}
	    	
	        // Null when the entry name is not in strings or any JSON step failed.
	        return defaultString;
	        
    	} else {
    		return null;
    	}
    }

    /**
     * Null for a null key or for any name that populateDefaults did not add.
     */
    public static String lookup(String key) {
    	if (key == null) {
    		return null;
    	} else {
    		String localizedString = strings.get(key);
    		return localizedString;
    	}
    }
	
	/**
	 * Fills the table that getString needs: keys are resource entry names and values are the
	 * English text, which also serves as the key into the JSON table, so editing a value here
	 * loses its translations unless the JSON key changes too.
	 */
	public static void populateDefaults() {
		// Clearing first lets repeated calls rebuild the same table without leftovers.
		strings.clear();
		strings.put("app_name", "Smart Toy");
		strings.put("password", "Password");
		strings.put("logout", "Logout");
		strings.put("hobbies", "Hobbies");
		strings.put("animals", "Animals");
		strings.put("food", "Food");
		strings.put("colors", "Colors");
		strings.put("topics", "Topics");
		strings.put("done", "Done");
		strings.put("first_name", "First Name");
		strings.put("gender", "Gender");
		strings.put("birthday", "Birthday");
		strings.put("boy", "Boy");
		strings.put("girl", "Girl");
		strings.put("enter_playmate_name", "Please enter name of the playmate.");
		strings.put("select_a_gender", "Please select a gender.");
		strings.put("pick_date_in_past", "Please pick a date in the past.");
		strings.put("select_gender", "Select Gender");
		strings.put("login", "Login");
		strings.put("email_address", "Email Address");
		strings.put("invalid_email_msg", "Please enter a valid email address.");
		strings.put("enter_password_msg", "Please enter a password");
		strings.put("enter_valid_password_msg", "Please enter a valid password");
		strings.put("pass_not_matched", "Passwords does not match.");
		strings.put("back", "Back");
		strings.put("ok", "OK");
		strings.put("okay", "Okay");
		// Keys are case-sensitive, so the upper-case "NO" and "YES" only match entry names spelled
		// that way.
		strings.put("NO", "NO");
		strings.put("YES", "YES");
		strings.put("quit_app_msg", "Are you sure you want to quit?");
		strings.put("connection_problem_msg", "Please check your network. There was a problem connecting to the server.");
		strings.put("try_again", "Please try again.");
		strings.put("connection_problem", "Connection Problem");
		strings.put("failed_login_msg", "Login was failed. Please check network connection.");
		strings.put("update_required", "Update Required");
		strings.put("update_required_msg", "This version of the application is no longer supported. Please update by downloading the lastest version in the app store.");
		strings.put("update_available", "Update Available");
		strings.put("update_available_msg", "An update to this application is available in the app store.");
		strings.put("low_disk_space", "Low Disk Space");
		strings.put("low_disk_space_msg", "Please free some disk space to enjoy more content");
		strings.put("success", "Success");
		// "%@" stays in the English key; getString converts it to "%s" only in the translated
		// result.
		strings.put("registration_success_msg", "Your %@ has been registered!");
		strings.put("registration_failed", "Registration Failed");
		strings.put("create_acct_failed", "Create Account Failed");
		strings.put("retry_download", "Retrying to download...");
		strings.put("remove_profile_failed", "Remove Profile Failed");
		strings.put("update_password_failed", "Update Password Failed");
		strings.put("registration_success", "Registration Success");
		strings.put("update_email_failed", "Update Email Failed");
		strings.put("forgot_fassword_failed", "Forgot Password Failed");
		strings.put("download_profiles_failed", "Download Profiles Failed");
		strings.put("email_error", "Email is required to send password information.");
		strings.put("confirm_reset", "Confirm Reset");
		strings.put("confirm_reset_msg", "Are you sure you want to reset your password?");
		strings.put("check_email", "Please check your email for your new password.");
		strings.put("cancel", "Cancel");
		strings.put("min_password_length_msg", "Please enter a password of at least 3 characters");
		strings.put("enter_email_password_msg", "You must enter email or password to update");
		// The digit words map to upper-case text, so their JSON keys are the upper-case forms.
		strings.put("one", "ONE");
		strings.put("two", "TWO");
		strings.put("three", "THREE");
		strings.put("four", "FOUR");
		strings.put("five", "FIVE");
		strings.put("six", "SIX");
		strings.put("seven", "SEVEN");
		strings.put("eight", "EIGHT");
		strings.put("nine", "NINE");
		strings.put("zero", "ZERO");
		// Same text as account_updated_msg below, so both entry names resolve to one JSON entry
		// and share its translation.
		strings.put("email_password_updated", "Your email and password have been updated.");
		strings.put("password_updated", "Your password has been updated");
		strings.put("email_updated", "Your email has been updated.");
		strings.put("play_notification_title", "Play with Playpal");
		strings.put("play_notification_msg", "Your playpal wants to play.");
		strings.put("hungry_notification_title", "Playpal is Hungry");
		strings.put("hungry_notification_msg", "Your playpal is getting hungry.");
		strings.put("ERROR", "ERROR");
		strings.put("email", "Email");
		strings.put("next", "Next");
		strings.put("must_enter_password", "You must enter a password for the network.");
		strings.put("register", "Register");
		strings.put("forgot_password", "Forgot Password?");
		strings.put("forgot_password_msg", "To reset your password, first enter an email address.");
		strings.put("parents_information", "Parent's Information");
		strings.put("edit_parents_information", "Edit Parent's Information");
		strings.put("create_password", "Create Password");
		strings.put("confirm_password", "Confirm Password");
		strings.put("why_do_need_account", "Why do I need an account?");
		strings.put("why_do_need_account_msg", "Creating an account allows you to manage your child's profile so their Smart Toy can know their name, remember their favorite activities, and adapt to their learning needs.");
		strings.put("by_clicking_button_agree", "By clicking the button below, I understand and agree to the");
		// The "&amp;" stays literal, because the value must match the JSON key character for
		// character.
		strings.put("terms_condition", "Terms &amp; Conditions");
		strings.put("pick_activity", "Pick Activity");
		strings.put("not_connected", "Not Connected");
		strings.put("waiting_for_input", "Waiting for input");
		strings.put("update_activity", "Update Activity");
		strings.put("update_activity_msg", "Another activity is already playing. Sure you want to switch to");
		strings.put("confirm_cancel", "Confirm Cancel");
		strings.put("confirm_cancel_msg", "Are you sure you want to cancel playing");
		strings.put("quick_tutorial", "QUICK TUTORIAL");
		strings.put("tutorial_top", "The top of the screen shows the current activity. Tap that icon again to cancel.");
		strings.put("tutorial_launch", "Click an icon to launch that activity.");
		strings.put("tutorial_swipe", "Swipe left to view or setup new toys and profiles.");
		strings.put("settings", "Settings");
		strings.put("edit_email_address", "Edit Email Address");
		strings.put("edit_password", "Edit Password");
		// Upper-case first letter, matched exactly against the resource entry name.
		strings.put("Update_account", "Update Account");
		strings.put("change_wifi_settings", "Change Wi-Fi settings");
		strings.put("unlink_toy_account", "Unlink toy from this account");
		strings.put("toy_volume_level", "Toy Volume Level");
		strings.put("sign_out", "Sign Out");
		strings.put("account_updated", "Account Updated");
		strings.put("account_updated_msg", "Your email and password have been updated.");
		strings.put("email_updated_title", "Email Updated");
		strings.put("password_updated_title", "Password Updated");
		strings.put("invalid_email", "Invalid Email Entered");
		strings.put("enter_valid_email", "Please enter a valid email address.");
		strings.put("invalid_password", "Invalid Password Entered");
		strings.put("enter_valid_password", "Password must be at least 3 characters.");
		strings.put("unlink_toy", "Unlink Toy");
		strings.put("unlink_toy_msg", "Which toy would you like to delete?");
		strings.put("unlink_toy_alert", "Are you sure you want to unlink");
		strings.put("toy", "toy");
		strings.put("toy_waiting", "Your toy is waiting");
		strings.put("toys_name", "Toy's Name");
		strings.put("whos_playing", "Who's Playing?");
		strings.put("new_toy", "New Toy");
		strings.put("new_child", "New Child");
		strings.put("change_info", "Change info");
		strings.put("who_will_play_toy", "Who will play with this toy?");
		strings.put("enter_child_details", "Enter child details");
		strings.put("name_your_new_friend", "Name your new friend");
		strings.put("name_your_friend", "Name your friend");
		strings.put("select_bd", "Please select your birthdate.");
		strings.put("select_toy_name", "Please select your toy's name.");
		strings.put("recommended_names", "Recommended names:");
		strings.put("loading_names", "Loading more names\u2026");
		strings.put("connect_new_toy", "Connect new toy");
		strings.put("newtoy_hint", "(Hint: The glowing light on the foot indicates that the toy is on.)");
		strings.put("newtoy_msg", "Please turn on the toy that you\u2019d like to connect with.");
		strings.put("newtoy_qr_msg", "Turn on your Smart Toy and show it this image to get started!  Hold your phone steady.");
		strings.put("qr_msg_one", "Show me this image to get started!");
		strings.put("qr_msg_two", "Hold it steady, please.");
		strings.put("connect_smart_toy", "Connect Smart Toy");
		strings.put("choose_network", "Choose a network");
		strings.put("home_network_password", "What is your home Wi-Fi password?");
		strings.put("why_need_this", "Why do I need to provide this?");
		strings.put("add_network", "Add network");
		strings.put("network_name", "Network name");
		strings.put("no_network_name", "No network name is provided.");
		strings.put("network_settings_sent", "The new WiFi settings has been sent to your Smart Toy, and it is updating it\u2019s connection.");
		strings.put("why_setup_network", "Entering your WiFi password will grant your Smart Toy access to the internet. This means that new activities and adventures will download on a regular basis !");
		strings.put("turn_toy_on", "Turn Toy ON");
		strings.put("to_connect", "to Connect");
		strings.put("faqs", "Frequently asked questions");
		strings.put("later", "Later");
		strings.put("ble_screen_tip","Tip: Ensure that your toy is powered on. You should see a light shining from the button on the foot.");
		strings.put("view", "View");
		strings.put("scanning_toy", "Scanning for your Smart Toy");
		// The "%@" inside this longer text becomes "%s" in the translation, ready for the toy name
		// to be formatted in.
		strings.put("msg_toy_already_paired_with_other", "The Smart Toy %@ is already paired to another account. If you would like to connect this toy to your account, reset the toy by pressing the small button above the charging port.");
		strings.put("msg_toy_already_paired_with_this", "The Smart Toy %@ is already paired to your account. Click to view this toy in the Smart Toy app.");
		strings.put("msg_toy_disconnected", "This toy seems to be disconnected. Tap OK to continue.");
		strings.put("whoops", "Whoops!");
		// Last default; an entry name not added anywhere above makes getString return null.
		strings.put("auto_volume_control", "Auto Volume Control");
	}

}
