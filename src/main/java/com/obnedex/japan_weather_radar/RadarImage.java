/*
 * Holds one downloaded radar image's bytes together with its time text, area id and time in
 * milliseconds.
 */
package com.obnedex.japan_weather_radar;

/**
 * Holds Radar image data.
 */
public class RadarImage {
	private byte[] mBytes;
	private String mTime;
	private int mAreaId;
	private long mTimeInMills;

	RadarImage(byte[] bytes, String time, int areaId, long timeInMills) {
		mBytes = bytes;
		mTime = time;
		mAreaId = areaId;
		mTimeInMills = timeInMills;
	}

	byte[] getBytes() {
		return mBytes;
	}

	String getTime() {
		return mTime;
	}

	int getAreaId() {
		return mAreaId;
	}

	long getTimeInMills() {
		return mTimeInMills;
	}

	/**
	 * Bytes are null when the download failed, and the loader downloads such entries again.
	 */
	boolean isContainImageData() {
		return mBytes != null;
	}
}
