/*
 * Holds, with no setters, one frame's identifier for image file names, its display time text and
 * that time in milliseconds.
 */
package com.obnedex.japan_weather_radar;

public class ImageInfo {
	private String mBasename;
	private String mTime;
	private long mTimeInMillis;

	ImageInfo(String basename, String time, long timeInMills) {
		mBasename = basename;
		mTime = time;
		mTimeInMillis = timeInMills;
	}

	String getBasename() {
		return mBasename;
	}

	String getTime() {
		return mTime;
	}

	long getTimeInMills() {
		return mTimeInMillis;
	}
}
