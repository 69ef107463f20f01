/*
 * Checks that clean keeps images within three hours of the newest stored one and drops older ones:
 * an image exactly three hours older stays, and one a millisecond older goes.
 */
package com.obnedex.japan_weather_radar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RadarImageCacheTest {
	@Test
	public void cleanDropsOnlyImagesOverThreeHoursOlderThanTheNewest() {
		long newest = 1000L * 60 * 60 * 24;
		long threeHours = 1000L * 60 * 60 * 3;
		RadarImageCache cache = new RadarImageCache();
		cache.setImage("old", new RadarImage(null, "", 0, newest - threeHours - 1));
		cache.setImage("edge", new RadarImage(null, "", 0, newest - threeHours));
		cache.setImage("new", new RadarImage(new byte[1], "", 0, newest));
		cache.clean();
		assertEquals(false, cache.include("old"));
		assertEquals(true, cache.include("edge") && cache.include("new"));
	}
}
