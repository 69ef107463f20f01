/*
 * Checks the first screen after Radar.launch: the time label shows frame 0, the newest, and the
 * control bar and radar image are both visible.
 */
package com.obnedex.japan_weather_radar;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsTheNewestFrameAndTheControlBar() throws Exception {
		JapanWeatherRadar activity = Radar.launch().get();
		assertEquals(Radar.frameTime(0), Radar.label(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.controll_bar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.radar_image).getVisibility());
	}
}
