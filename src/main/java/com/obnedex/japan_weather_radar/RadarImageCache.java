/*
 * Keeps radar images in memory by URI and tracks the newest image time seen, so that clean can
 * drop images more than three hours older than it.
 */
package com.obnedex.japan_weather_radar;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * RadarImageをキャッシュ保持するクラス
 */
public class RadarImageCache {

    private static final boolean D = false;
    private static final String TAG = "JWR";

    // 過去3時間
    private static final long THRESHOLD = 1000 * 60 * 60 * 3;
    private HashMap<String, RadarImage> mImages;
    /**
     * The largest time ever passed to setImage. It starts at 0, and neither clean nor clearAll
     * lowers it.
     */
    private long mLatestTimeInMills;

    RadarImageCache() {
        mImages = new HashMap<String, RadarImage>();
        mLatestTimeInMills = 0;
    }

    void setImage(String uri, RadarImage image) {
        mImages.put(uri, image);
        if (mLatestTimeInMills < image.getTimeInMills()) {
            mLatestTimeInMills = image.getTimeInMills();
        }
    }

    RadarImage getImage(String uri) {
        return mImages.get(uri);
    }

    /**
     * 画像キャッシュからTHRESHOLDより以前に生成された画像データを削除する
     */
    void clean() {
        Collection<RadarImage> images = mImages.values();
        Iterator<RadarImage> iterator = images.iterator();
        while (iterator.hasNext()) {
            RadarImage image = iterator.next();
            // If the newest image is from 12:00, one from 08:55 is 3 h 5 min older, above the
            // 10,800,000 ms limit, and is removed. One from 09:00 is exactly at the limit and
            // stays.
            if (mLatestTimeInMills - image.getTimeInMills() > THRESHOLD) {
                iterator.remove();
            }
        }
    }

    void clearAll() {
        mImages.clear();
    }

    boolean include(String uri) {
        return mImages.containsKey(uri);
    }
}
