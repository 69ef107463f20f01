/*
 * Reads the app's settings from the default shared preferences and turns their stored strings into
 * display labels and numbers. Keys are read once from string resources, and each getter reads the
 * current stored value on every call, falling back to a default when the key is unset. The text,
 * speed and interval getters treat any unrecognised value like that setting's last option.
 */
package com.obnedex.japan_weather_radar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public class PreferencesUtils {
    private String mKeyEnableAnimation;
    private String mKeyTimeRange;
    private String mKeyAnimationSpeed;
    private String mKeyEnableAutoUpdate;
    private String mKeyUpdateInterval;
    private SharedPreferences mSp;
    private Context mContext;
    private Resources mResources;

    /**
     * Only the keys are resolved here. Values are read later, so changes made on the settings
     * screen are seen by the next getter call.
     */
    PreferencesUtils(Context context) {
        mContext = context;

        mSp = PreferenceManager.getDefaultSharedPreferences(mContext);

        mResources = mContext.getResources();
        mKeyEnableAnimation = mResources
                .getString(R.string.prefs_key_enable_animation);
        mKeyTimeRange = mResources.getString(R.string.prefs_key_time_range);
        mKeyAnimationSpeed = mResources
                .getString(R.string.prefs_key_animation_speed);
        mKeyEnableAutoUpdate = mResources
                .getString(R.string.prefs_key_enable_auto_update);
        mKeyUpdateInterval = mResources
                .getString(R.string.prefs_key_update_interval);
    }

    /**
     * Animation is on unless turned off, since an unset key reads as true.
     */
    boolean isAnimationEnabled() {
        return mSp.getBoolean(mKeyEnableAnimation, true);
    }

    String getTimeRangeText() {
        String text;
        String valueText = mSp.getString(mKeyTimeRange, "180");
        // Any stored value other than "60" or "120", including the default "180", shows the
        // time_range_3_hours text.
        if (valueText.equals("60")) {
            text = mResources.getString(R.string.time_range_1_hour);
        } else if (valueText.equals("120")) {
            text = mResources.getString(R.string.time_range_2_hours);
        } else {
            text = mResources.getString(R.string.time_range_3_hours);
        }
        return text;
    }

    /**
     * Returns 1 when animation is off. Otherwise it returns the range in minutes divided by ten,
     * so 120 gives 12. A range other than 60, 120 or 180 leaves 1.
     */
    int getNumOfLoadImages() {
        int numOfLoadImages = 1;
        // アニメーションが有効なときは時間範囲に応じた枚数にする
        if (isAnimationEnabled()) {
            int timeRange = getTimeRange();
            switch (timeRange) {
                case 60:
                    numOfLoadImages = 6;
                    break;
                case 120:
                    numOfLoadImages = 12;
                    break;
                case 180:
                    numOfLoadImages = 18;
                    break;
                default:
                    break;
            }
        }
        return numOfLoadImages;
    }

    String getAnimationSpeedText() {
        String text;
        String valueText = mSp.getString(mKeyAnimationSpeed, "1");
        if (valueText.equals("0")) {
            text = mResources.getString(R.string.animation_speed_fast);
        } else if (valueText.equals("1")) {
            text = mResources.getString(R.string.animation_speed_normal);
        } else {
            text = mResources.getString(R.string.animation_speed_slow);
        }
        return text;
    }

    String getUpdateIntervalText() {
        String text;
        String valueText = mSp.getString(mKeyUpdateInterval, "5");
        // Only "5", the default, shows the five-minute label; any other value shows the ten-minute
        // one, matching getUpdateInterval.
        if (valueText.equals("5")) {
            text = mResources.getString(R.string.update_interval_5mins);
        } else {
            text = mResources.getString(R.string.update_interval_10mins);
        }
        return text;
    }

    int getTimeRange() {
        int timeRange;
        String valueText = mSp.getString(mKeyTimeRange, "180");
        // A stored value that is not an integer makes parseInt throw NumberFormatException.
        timeRange = Integer.parseInt(valueText);
        return timeRange;
    }

    long getAnimationSpeed() {
        long animationSpeed;
        String valueText = mSp.getString(mKeyAnimationSpeed, "1");
        // "0" gives 100, "1" (the default) gives 200, and anything else gives 400.
        if (valueText.equals("0")) {
            animationSpeed = 100;
        } else if (valueText.equals("1")) {
            animationSpeed = 200;
        } else {
            animationSpeed = 400;
        }
        return animationSpeed;
    }

    boolean isAutoUpdateEnabled() {
        return mSp.getBoolean(mKeyEnableAutoUpdate, true);
    }

    long getUpdateInterval() {
        long updateInterval;
        String valueText = mSp.getString(mKeyUpdateInterval, "5");
        if (valueText.equals("5")) {
            // 300 * 1000 = 300,000 for "5"; any other value gives 600,000.
            updateInterval = 300 * 1000;
        } else {
            updateInterval = 600 * 1000;
        }
        return updateInterval;
    }
}
