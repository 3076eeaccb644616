/*
 * Static store for two per-profile meters, sadness and fatigue, each clamped to 0 to 100, plus
 * integer colors by key, all kept through Preferences. The meters are cached in static fields that
 * setup() loads for the currently selected profile. After a profile change they reflect the
 * previous profile until setup() runs again. Colors are stored as decimal strings under
 * COLOR_PREFIX plus the key.
 */
package com.draletix.mobile.app;

import com.google.gson.reflect.TypeToken;
import com.draletix.Preferences;
import com.draletix.ProfileManager;

import java.lang.reflect.Type;

public class ToyEnergyStore {

	public static final String ENERGY_NOTIFICATION = "UboolyEnergyNotification";
	public static final String ENERGY_NOTIFICATION_KEY = "UboolyEnergyNotificationKey";
	public static final String COLOR_PREFIX = "UboolyColor-";

	private static float sadness = 0;
	private static float maxSadness = 100;

	private static float fatigue = 0;
	private static float maxFatigue = 100;

	public static void setup() {
		// stored values are the remaining amount, i.e. max minus current
		sadness = maxSadness - Preferences.getFloat(String.format("UboolySadnessF_%s", ProfileManager.getSelectedProfileId()));
		// For example, a stored 30 gives fatigue 100 - 30 = 70.
		fatigue = maxFatigue - Preferences.getFloat(String.format("UboolyFatigueF_%s", ProfileManager.getSelectedProfileId()));
	}

	/**
	 * Negative amounts lower the meter. The result is clamped, so sadness 95 plus 10 becomes 100
	 * and stores 0. Preferences is written only when the value actually changed, so adding at a
	 * bound writes nothing.
	 */
	public static void addSadness(float sadnessToAdd) {
		float temp = sadness;

		sadness += sadnessToAdd;
		if (sadness < 0) {
			sadness = 0;
		}
		if (sadness > maxSadness) {
			sadness = maxSadness;
		}

		if (temp != sadness) {
			Preferences.putFloat(String.format("UboolySadnessF_%s", ProfileManager.getSelectedProfileId()), maxSadness - sadness);
		}
	}

	/**
	 * Same clamping and write-only-on-change rule as addSadness; for example, fatigue 5 plus -20
	 * becomes 0 and stores 100.
	 */
	public static void addFatigue(float fatigueToAdd) {
		float temp = fatigue;

		fatigue += fatigueToAdd;
		if (fatigue < 0) {
			fatigue = 0;
		}
		if (fatigue > maxFatigue) {
			fatigue = maxFatigue;
		}

		if (temp != fatigue) {
			Preferences.putFloat(String.format("UboolyFatigueF_%s", ProfileManager.getSelectedProfileId()), maxFatigue - fatigue);
		}
	}

	/**
	 * A null key or a missing entry gives 0. A stored string that is not an integer makes parseInt
	 * throw.
	 */
	public static int getColor(String key) {
		if (key == null) {
			return 0;
		}

		Type stringType = new TypeToken<String>() {
		}.getType();

		String temp = (String) Preferences.getObject(COLOR_PREFIX + key, stringType);

		if (temp == null) {
			temp = "0";
		}

		return Integer.parseInt(temp);
	}

	/**
	 * The color is saved as its decimal text, for example -1 as "-1", and committed at once. A
	 * null key is ignored.
	 */
	public static void setColor(String key, int color) {
		if (key == null) {
			return;
		}

		key = COLOR_PREFIX + key;
		Type stringType = new TypeToken<String>() {
		}.getType();

		Preferences.putObject(key, color + "", stringType);
		Preferences.commit();
	}

	public static float getSadness() {
		return sadness;
	}

	public static float getMaxSadness() {
		return maxSadness;
	}

	public static float getFatigue() {
		return fatigue;
	}

	public static float getMaxFatigue() {
		return maxFatigue;
	}

}
