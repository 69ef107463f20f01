/*
 * Shows the settings screen from the preferences XML and keeps each list setting's summary showing
 * the label of its current value. On creation, the summaries and the two checkboxes are filled
 * from stored values through PreferencesUtils. After that, a shared change listener rewrites a
 * list's summary from the chosen entry as the user picks it.
 */
package com.obnedex.japan_weather_radar;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * 設定画面のクラス
 */
public class Preferences extends PreferenceActivity {

	private ListPreference mTimeRangeListPreference;
	private ListPreference mAnimationSpeedListPreference;
	private ListPreference mUpdateIntervalListPreference;
	private CheckBoxPreference mEnableAnimationPreference;
	private CheckBoxPreference mEnableAutioUpdatePreference;
	private PreferencesUtils mUtils;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		mUtils = new PreferencesUtils(this);

		mEnableAnimationPreference = (CheckBoxPreference) findPreference(getResources()
				.getString(R.string.prefs_key_enable_animation));
		mTimeRangeListPreference = (ListPreference) findPreference(getResources().getString(
				R.string.prefs_key_time_range));
		mAnimationSpeedListPreference = (ListPreference) findPreference(getResources().getString(
				R.string.prefs_key_animation_speed));

		mEnableAutioUpdatePreference = (CheckBoxPreference) findPreference(getResources()
				.getString(R.string.prefs_key_enable_auto_update));
		mUpdateIntervalListPreference = (ListPreference) findPreference(getResources().getString(
				R.string.prefs_key_update_interval));

		// 選択値を表示してくれるリスナー
		mTimeRangeListPreference.setOnPreferenceChangeListener(mPreferenceChangeListener);
		// All three list preferences share one listener, which casts the preference to
		// ListPreference, so it must only be attached to list preferences.
		mAnimationSpeedListPreference.setOnPreferenceChangeListener(mPreferenceChangeListener);
		mUpdateIntervalListPreference.setOnPreferenceChangeListener(mPreferenceChangeListener);

		// テキストで選択値を設定
		mTimeRangeListPreference.setSummary(mUtils.getTimeRangeText());
		mAnimationSpeedListPreference.setSummary(mUtils.getAnimationSpeedText());
		mUpdateIntervalListPreference.setSummary(mUtils.getUpdateIntervalText());

		// チェックボックスに現在の設定値を反映
		CheckBoxPreference cp = (CheckBoxPreference) findPreference(getResources().getString(
				R.string.prefs_key_enable_animation));
		// The checkboxes follow the stored values, which PreferencesUtils reads with a default of
		// true when unset.
		cp.setChecked(mUtils.isAnimationEnabled());
		cp = (CheckBoxPreference) findPreference(getResources().getString(
				R.string.prefs_key_enable_auto_update));
		cp.setChecked(mUtils.isAutoUpdateEnabled());
	}

	private Preference.OnPreferenceChangeListener mPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean result = false;
			// A null value is rejected by returning false, so nothing is saved. Otherwise true
			// lets the new value be stored.
			if (newValue != null) {
				ListPreference listpref = (ListPreference) preference;
				// The summary shows the entry label at the same index as the chosen value, for
				// example the entry paired with value "120" for the time range.
				int listId = listpref.findIndexOfValue((String) newValue);

				CharSequence entries[] = listpref.getEntries();
				preference.setSummary(entries[listId]);

				result = true;
			}
			return result;
		}
	};
}
