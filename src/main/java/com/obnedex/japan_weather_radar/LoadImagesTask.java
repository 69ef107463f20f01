/*
 * Downloads radar image pages in the background and hands them to the activity. A list page is
 * fetched first, and every other time stamp in it becomes one frame. For each frame, one image per
 * base name of the chosen area is taken from the activity's shared cache or else downloaded and
 * cached. The first completed frame is shown at once, later frames only move the progress value,
 * and the full set is passed on when all are ready. A failed list fetch ends in the network error
 * dialog.
 */
package com.obnedex.japan_weather_radar;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoadImagesTask extends AsyncTask<String, Integer, Boolean> {

    private static final boolean D = false;
    private static final String TAG = "JWR";

    private JapanWeatherRadar mActivity;
    private RadarImage[][] mImages;

    private int mAreaId;
    private int mNumOfLoadImages;
    private SimpleDateFormat mFmt = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    LoadImagesTask(JapanWeatherRadar activity, int areaId, int numOfLoadImages) {
        mActivity = activity;
        mAreaId = areaId;
        mNumOfLoadImages = numOfLoadImages;
    }

    /**
     * Runs on a worker thread, and params[0] is the list page URI. Row i of mImages is frame i,
     * and column j is the image for the area's j-th base name.
     */
    @Override
    protected Boolean doInBackground(String... params) {

        // アクセスするURIにクエリを追加してキャッシュに対応する
        String uriString = params[0] + "?" + System.currentTimeMillis();

        // アクセスするURIからイメージＩＤとその画像の時刻を取得
        ImageInfo[] list = getImageInfo(uriString);
        // A null list means the request failed or listed too few times; onPostExecute then shows
        // the network error dialog.
        if (list == null) return false;

        // 指定された地域の基本画像群
        String[] areaInfo = JapanWeatherRadar.areaInfoList[mAreaId];
        int numImagesInPage = areaInfo.length;

        // 画像データを格納するRadarImageオブジェクトを作成
        mImages = new RadarImage[mNumOfLoadImages][];
        // All rows are allocated up front, so row 0 can be handed to the activity while later rows
        // are still being filled.
        for (int i = 0; i < mNumOfLoadImages; i++) {
            mImages[i] = new RadarImage[numImagesInPage];
        }

        // 画像ファイルをダウンロードしてmImagesに格納
        for (int i = 0; i < list.length; i++) {
            // Cancellation is checked before every image. Once cancelled, AsyncTask calls
            // onCancelled instead of onPostExecute, so the returned value goes unused.
            for (int j = 0; j < areaInfo.length; j++) {
                // キャンセルされたら止める
                if (this.isCancelled()) return true;

                String filename = areaInfo[j];
                String uri = "http://www.jma.go.jp/jp/contents/img/radar/" +
                        filename + list[i].getBasename() + ".png";

                // キャッシュにあるかチェック
                RadarImage image = null;
                // The cache is keyed by the full image URI, so an image for the same frame and
                // area downloaded in an earlier run is reused.
                if (mActivity.mCache.include(uri)) {
                    image = mActivity.mCache.getImage(uri);
                }
                // キャッシュにないか、キャッシュにあっても画像データが無い場合は新たに画像をダウンロード
                if (image == null || !image.isContainImageData()) {
                    image = downloadStream(uri, list[i].getTime(),
                            mAreaId, list[i].getTimeInMills());
                    // A failed download is cached too, with no bytes. The check above treats such
                    // an entry as missing, so the next run tries it again.
                    mActivity.mCache.setImage(uri, image);
                }
                // 画像ページを構成する画像の配列に追加
                mImages[i][j] = image;
            }
            // 最初のページの画像が準備できたら進捗表示は止める
            publishProgress(i);
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... i) {
        // Frame 0 is published only after its whole row is filled, so the first page is complete
        // when shown.
        if (i[0] == 0) {
            // 最初のページのレーダー画像用の領域を確保し、画像を表示
            mActivity.stopLoadingDialog();
            mActivity.setRadarImages(mImages[0]);
        } else {
            // 残りのページの進捗表示
            mActivity.setProgressValue(i[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // すべての画像が用意できたら各ページ分の画像データを転送
        if (!result) {
            mActivity.stopLoadingDialog();
            mActivity.showNetworkErrorDialog();
        } else {
            // Cache pruning happens only after a successful run, never after a failure.
            mActivity.setRadarImageList(mImages);
            mActivity.mCache.clean();
        }
    }

    /**
     * 指定したURIから画像ID及び時刻を配列に格納して返す。
     *
     * @param uriString
     *            指定するＵＲＩ
     * @return 画像ＩＤと時刻
     */
    private ImageInfo[] getImageInfo(String uriString) {

        try {
            DefaultHttpClient hc = new DefaultHttpClient();
            HttpGet hg = new HttpGet();
            hg.setURI(new URI(uriString));
            HttpResponse hr = hc.execute(hg);
            if (hr.getStatusLine().getStatusCode() < 400) {
                InputStream is = hr.getEntity().getContent();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(is));
                String line;
                // imgidを配列に貯める
                int i = 0;
                ImageInfo[] imageInfos = new ImageInfo[mNumOfLoadImages];
                Pattern pat = Pattern
                        .compile("(\\d{4})/(\\d{2})/(\\d{2}) (\\d{2}):(\\d{2})");
                while ((line = br.readLine()) != null) {
                    Matcher mc = pat.matcher(line);
                    if (mc.find()) {
                        String year = mc.group(1);
                        String month = mc.group(2);
                        String day = mc.group(3);
                        String hour = mc.group(4);
                        String minute = mc.group(5);
                        // 画像のURIに使用する文字列
                        String imgid = year + month + day + hour + minute;
                        // 画像の時刻を表す文字列(yyyy/MM/dd HH:mm)
                        String time = year + "/" + month + "/" + day + " "
                                + hour + ":" + minute;
                        // milli sec
                        Date date = mFmt.parse(time);
                        // Even match indices fill slot i/2 until the array is full. With 6
                        // requested frames, matches 0, 2, …, 10 fill slots 0 to 5 and later ones
                        // are skipped, so at least 11 matching lines are needed.
                        if (i < mNumOfLoadImages * 2 && i % 2 == 0) {
                            imageInfos[i / 2] = new ImageInfo(imgid, time, date.getTime());
                        }
                        i++;
                    }
                }
                is.close();
                // A page with fewer matches than requested leaves the last slot null: that fails too.
                if (imageInfos[mNumOfLoadImages - 1] != null) return imageInfos;
            }
        } catch (Exception e) {
            // Network, URI, read and date parse errors all end in the null return, which the
            // caller reports as a network error.
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 指定したURIから画像をダウンロードする。
     *
     * @param uriString
     *            指定するＵＲＩ
     * @param time
     *            画像の時刻
     * @return ダウンロードした画像
     */
    public static RadarImage downloadStream(String uriString,
            String time, int areaId, long timeInMills) {
        // bytes stays null on an error status or any exception, and the image is still built,
        // marked as holding no data.
        byte[] bytes = null;
        try {
            HttpClient hc = new DefaultHttpClient();
            HttpGet hg = new HttpGet();

            hg.setURI(new URI(uriString));
            HttpResponse hr = hc.execute(hg);
            if (hr.getStatusLine().getStatusCode() < 400) {
                InputStream is = hr.getEntity().getContent();
                bytes = streamToBytes(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A RadarImage is returned in every case, never null, which doInBackground relies on when
        // it caches the result.
        RadarImage image = new RadarImage(bytes, time, areaId, timeInMills);
        return image;
    }

    /**
     * InputStreamをバイト配列に変換する。
     *
     * @param is
     *            変換するInputStream
     * @return 変換して得たバイト配列
     */
    private static byte[] streamToBytes(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        byte[] buf = new byte[1024];
        int len;
        try {
            // Copies in 1 KB chunks until read returns -1 at the end of the stream; the output
            // buffer grows as needed.
            while ((len = is.read(buf)) >= 0) {
                os.write(buf, 0, len);
            }
        } catch (IOException e) {
        }
        return os.toByteArray();
    }
}
