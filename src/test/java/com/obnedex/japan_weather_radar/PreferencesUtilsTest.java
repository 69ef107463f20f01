/*
 * Checks how PreferencesUtils turns stored setting strings into numbers and labels. The helper
 * commits the three list settings to the default shared preferences and then builds a new
 * PreferencesUtils, so each check reads what was just written. The cases are nothing stored, known
 * values, unknown values, and animation switched off.
 */
package com.obnedex.japan_weather_radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private PreferencesUtils utils(String range, String speed, String interval) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.prefs_key_time_range), range)
				.putString(context.getString(R.string.prefs_key_animation_speed), speed)
				.putString(context.getString(R.string.prefs_key_update_interval), interval).commit();
		return new PreferencesUtils(context);
	}

	@Test
	public void withNothingStoredTheDefaultsApply() {
		PreferencesUtils utils = new PreferencesUtils(context);
		assertTrue(utils.isAnimationEnabled() && utils.isAutoUpdateEnabled());
		// Three hours at six frames an hour, in line with "60" giving 6 and "120" giving 12 below.
		assertEquals(18, utils.getNumOfLoadImages());
		assertEquals("3 hours", utils.getTimeRangeText());
		assertEquals(200, utils.getAnimationSpeed());
		assertEquals("Normal", utils.getAnimationSpeedText());
		assertEquals(300000, utils.getUpdateInterval());
		assertEquals("5 minutes", utils.getUpdateIntervalText());
	}

	@Test
	public void eachStoredValueMapsToItsNumberAndLabel() {
		PreferencesUtils utils = utils("60", "0", "10");
		assertEquals(6, utils.getNumOfLoadImages());
		assertEquals("1 hour", utils.getTimeRangeText());
		assertEquals(100, utils.getAnimationSpeed());
		assertEquals("Fast", utils.getAnimationSpeedText());
		assertEquals(600000, utils.getUpdateInterval());
		assertEquals("10 minutes", utils.getUpdateIntervalText());

		utils = utils("120", "1", "5");
		assertEquals(12, utils.getNumOfLoadImages());
		assertEquals("2 hours", utils.getTimeRangeText());
	}

	@Test
	public void unknownValuesAndAnimationOffFallBack() {
		PreferencesUtils utils = utils("90", "7", "15");
		// An unknown range gives 1 frame, yet its label falls back to "3 hours". An unknown speed
		// reads as Slow, 400, and an unknown interval as 600000.
		assertEquals(1, utils.getNumOfLoadImages());
		assertEquals("3 hours", utils.getTimeRangeText());
		assertEquals(400, utils.getAnimationSpeed());
		assertEquals("Slow", utils.getAnimationSpeedText());
		assertEquals(600000, utils.getUpdateInterval());

		utils = utils("120", "1", "5");
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.prefs_key_enable_animation), false).commit();
		// This object was built before animation was turned off and still returns 1 frame instead
		// of 12. So it reads the preferences on each call, not once when built.
		assertEquals(1, utils.getNumOfLoadImages());
	}
}
