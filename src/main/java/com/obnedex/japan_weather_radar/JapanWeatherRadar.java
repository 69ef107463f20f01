/*
 * Shows weather radar images for one selectable area over a base map and an optional boundary-line
 * layer, in three stacked ImageViews that share one RadarImageMatrix so they pan and zoom
 * together. onResume reads settings and each area's saved pan and zoom, then initialize builds the
 * base map for the area and calls loadImageInfo, which shows a progress dialog, starts a
 * LoadImagesTask and, if enabled, schedules the next reload. Downloaded frames come back through
 * the public setters and are drawn by setRadarImages. Image id 0 is the newest frame, so the seek
 * bar runs in reverse and animation counts down to 0. setAreaId must run before any tile drawing,
 * because it computes the source and destination rectangles used to stitch tiles.
 */
package com.obnedex.japan_weather_radar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 国内の気象レーダー画像を表示するアプリケーションです．<br>
 */
public class JapanWeatherRadar extends Activity implements View.OnTouchListener,
		SeekBar.OnSeekBarChangeListener {

	/** デバッグフラグ */
	private static final boolean D = false;
	/** ログ用タグ */
	private static final String TAG = "JWR";

	/**
	 * Size of the stitched canvas for every area except 0; four tile pieces are cut and laid out
	 * to fill it exactly.
	 */
	private static final int CANVAS_WIDTH = 960;
	private static final int CANVAS_HEIGHT = 960;

	/**
	 * Size of one source tile; area 0 shows a single image and uses this as its image size instead
	 * of the canvas size.
	 */
	private static final int TILE_WIDTH = 640;
	private static final int TILE_HEIGHT = 960;

	/**
	 * Scale used for an area that has no stored scale yet.
	 */
	private static final float DEFAULT_IMAGE_SCALE_FACTOR = 1.0F;

	/**
	 * Preference keys; the per-area keys get the area index appended, e.g. "Area_PosX_3" for area
	 * 3.
	 */
	private static final String AREA_KEY = "Area";
	private static final String AREA_POS_X_KEY_BASE = "Area_PosX_";
	private static final String AREA_POS_Y_KEY_BASE = "Area_PosY_";
	private static final String AREA_SCALE_FACTOR_KEY_BASE = "Area_ScaleFactor_";

	/** 境界線を表示するかどうかを示すフラグ（最大メモリが24MB以上の場合に有効） */
	private boolean isBoundaryLineEnabled;

	/** 画像の間隔（ms） */
	private long mAnimationDelay;
	/** 画像のダウンロード間隔（ms） */
	private long mUpdateInterval;

	/** レーダー画像の数（情報） */
	private int mNumOfLoadImages;
	/** 取得したレーダー画像情報 */
	private ImageInfo[] mImageInfoList;
	/** 取得したレーダー画像データ */
	private RadarImage[][] mRadarImageList;
	/** プリロード実行中フラグ */
	public boolean mRunningPreLoad = false;
	/** 画像読み込み実行中フラグ */
	public boolean mRunningLoadImage = false;

	/** ジェスチャ検出 */
	VersionedGestureDetector mDetector;

	/** エリア毎の拡大画像のX座標 */
	private float[] mPosXs = new float[NUM_AREAS];
	/** エリア毎の拡大画像のY座標 */
	private float[] mPosYs = new float[NUM_AREAS];
	/** エリア毎の拡大画像のスケール */
	private float[] mImageScaleFactors = new float[NUM_AREAS];

	/** 表示中の画像ID */
	private int mImageId = 0;
	/** エリアID */
	private int mAreaId = 0;

	/** 画像更新用タイマー */
	private Timer mTimer = null;
	/** 画像アニメーション用タイマー */
	private Timer mAnimationTimer = null;
	/** ハンドラ */
	private Handler mHandler;

	/** 画像ダウンロード用タスク */
	LoadImagesTask mTask;
	/** アラートダイアログ */
	private AlertDialog mAlertDialog;

	/** 画像表示用オブジェクト */
	private ImageView mBaseMapImageView;
	/** 画像表示用オブジェクト */
	private ImageView mLinesImageView;
	/** 画像表示用オブジェクト */
	private ImageView mRadarImageView;
	/** テキスト表示用オブジェクト */
	private TextView mTextView;
	/** 再生ボタン */
	private Button mPlayButton;
	/** 最新の画像表示へのボタン */
	private Button mSeekToLatestButton;
	/** シークバー */
	private SeekBar mSeekBar;
	/** 画像の読み込み状態を表すプログレスバー */
	private ProgressBar mProgressBar;

	/** コントロールバー */
	private LinearLayout mControllBar;

	/**
	 * Shown while touching or zooming and hidden 1000 ms later by mUnvisibleZoomControls.
	 */
	private ZoomControls mZoomControls;

	/** 画像拡大率 */
	private float mImageScaleFactor = DEFAULT_IMAGE_SCALE_FACTOR;

	/** プログレスダイアログ */
	private ProgressDialog mDialog = null;

	/**
	 * エリア毎のタイル画像の切り出し開始位置（ピクセル）．
	 */
	private static final Point[] offsets = new Point[] { new Point(0, 0),
			new Point(160, 380), new Point(0, 800), new Point(320, 200),
			new Point(0, 500), new Point(320, 100), new Point(270, 480), };

	/** 画像ファイルのインデックス（ベースマップ） */
	private static final int[][] BASEMAP_INDICES = {
			{ R.drawable.base20301, R.drawable.base20401, R.drawable.base20302,
					R.drawable.base20402 },
			{ R.drawable.base20301, R.drawable.base20401, R.drawable.base20302,
					R.drawable.base20402 },
			{ R.drawable.base20202, R.drawable.base20302, R.drawable.base20203,
					R.drawable.base20303 },
			{ R.drawable.base20202, R.drawable.base20302, R.drawable.base20203,
					R.drawable.base20303 },
			{ R.drawable.base20103, R.drawable.base20203, R.drawable.base20104,
					R.drawable.base20204 },
			{ R.drawable.base20103, R.drawable.base20203, R.drawable.base20104,
					R.drawable.base20204 }, };

	/** 画像ファイルのインデックス（境界線，海岸線）．0 は画像なし */
	private static final int[][] LINES_INDICES = {
			{ R.drawable.lines20301, R.drawable.lines20401,
					R.drawable.lines20302, R.drawable.lines20402 },
			{ R.drawable.lines20301, R.drawable.lines20401,
					R.drawable.lines20302, R.drawable.lines20402 },
			{ R.drawable.lines20202, R.drawable.lines20302,
					R.drawable.lines20203, R.drawable.lines20303 },
			{ R.drawable.lines20202, R.drawable.lines20302,
					R.drawable.lines20203, R.drawable.lines20303 },
			{ 0, R.drawable.lines20203, 0, 0 },
			{ 0, R.drawable.lines20203, 0, 0 }, };

	/** エリア毎の画像URL（相対パス） */
	public static final String[][] areaInfoList;
	/** 対応画像数 */
	private static final int NUM_AREAS;
	/** 画像の表示倍率の配列 */
	private static final float SCALE_FACTORS[];
	/** タイル画像の転送元・転送先矩形 */
	private Rect[] mSrcRects;
	/**
	 * Destination rectangles in the canvas, index-aligned with mSrcRects and with the four tile
	 * slots (top-left, top-right, bottom-left, bottom-right).
	 */
	private Rect[] mDstRects;
	/**
	 * Posted with a delay to hide the zoom buttons; each new touch or click first removes the
	 * pending copy, so only the last scheduled hide takes effect.
	 */
	private Runnable mUnvisibleZoomControls = new Runnable() {
		public void run() {
			mZoomControls.setVisibility(View.GONE);
		}
	};
	/**
	 * Supplies the image count, animation speed, update interval and auto-update flag.
	 */
	private PreferencesUtils mUtils;

	/**
	 * 画像のURLリストを作成．
	 */
	static {
		// Row index is the area id; area 0 has one path and the others four, one per tile slot,
		// whereas BASEMAP_INDICES and LINES_INDICES rows are indexed by area id minus 1.
		areaInfoList = new String[][] { { "1/10000/" },
				{ "2/20301/", "2/20401/", "2/20302/", "2/20402/", },
				{ "2/20301/", "2/20401/", "2/20302/", "2/20402/", },
				{ "2/20202/", "2/20302/", "2/20203/", "2/20303/", },
				{ "2/20202/", "2/20302/", "2/20203/", "2/20303/", },
				{ "2/20103/", "2/20203/", "2/20104/", "2/20204/", },
				{ "2/20103/", "2/20203/", "2/20104/", "2/20204/", }, };

		// Seven rows, so seven areas; this also sizes the per-area position and scale arrays.
		NUM_AREAS = areaInfoList.length;
		// Must stay ascending: zoom buttons step through it by index, and pinch scale is clamped
		// to its first and last entries (0.5 to 3.0).
		SCALE_FACTORS = new float[] { 0.5F, 0.75F, 1.0F, 1.5F, 2.0F, 3.0F, };
	}

	/** 画像の変換行列 */
	private RadarImageMatrix mRadarImageMatrix;

	/** レーダー画像キャッシュ */
	public RadarImageCache mCache = null;

	/**
	 * 構成変更時にレーダー画像キャッシュを引き継ぎます．
	 * 
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The returned cache is picked up by the next instance through
		// getLastNonConfigurationInstance in onCreate, so images survive a rotation.
		return mCache;
	}

	/**
	 * Android上で呼び出された場合に最初に動作する処理です．<br>
	 * 前回の終了時にキャッシュをチェックして存在する場合はこれを公開します．
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Runtime runtime = Runtime.getRuntime();
		// Integer division gives whole megabytes, e.g. a 25,165,824-byte limit gives 24 and turns
		// boundary lines on.
		long maxMemory = runtime.maxMemory() / 1024 / 1024;
		if (maxMemory >= 24) {
			isBoundaryLineEnabled = true;
		} else {
			isBoundaryLineEnabled = false;
		}

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Initialize the content view.
		setContentView(R.layout.main);

		// GestureDetectorの取得
		mDetector = VersionedGestureDetector.newInstance(this,
				new VersionedGestureDetector.OnGestureListener() {

					// Starts the one-second countdown that hides the zoom buttons after the finger
					// lifts.
					public void onTouchEnd() {
						mZoomControls.postDelayed(mUnvisibleZoomControls, 1000);
					}

					// Cancels any pending hide so the buttons stay visible for the whole touch.
					public void onTouchBegin() {
						mZoomControls.removeCallbacks(mUnvisibleZoomControls);
						mZoomControls.setVisibility(View.VISIBLE);
					}

					public void onScale(float scaleFactor, float focusX,
							float focusY) {
						// Pinch factors multiply onto the current scale, then setScaleFactor
						// clamps it, e.g. 2.5 × 1.5 = 3.75 becomes 3.0.
						mImageScaleFactor *= scaleFactor;
						setScaleFactor(mImageScaleFactor);
						setImageMatrix();
					}

					public void onDrag(float dx, float dy) {
						// Pans the shared matrix, then reapplies it to all three layers.
						mRadarImageMatrix.scrollBy(dx, dy);
						setImageMatrix();
					}
				});

		// 設定を読み込み
		mUtils = new PreferencesUtils(this);

		// キャッシュを得る
		Object data = getLastNonConfigurationInstance();
		// A fresh cache is made only when no instance was retained across a configuration change.
		if (data == null) {
			mCache = new RadarImageCache();
		} else {
			mCache = (RadarImageCache) data;
		}

		// 行列クラス
		mRadarImageMatrix = new RadarImageMatrix();

		// ハンドラ
		mHandler = new Handler();

		// 再生ボタン
		mPlayButton = (Button) findViewById(R.id.play_button);
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Plays from the oldest frame to the newest.
				startAnimation();
			}
		});

		// 最新画像への移動ボタン
		mSeekToLatestButton = (Button) findViewById(R.id.seek_to_latest_button);
		mSeekToLatestButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Stops the animation first so a pending tick cannot move away from the newest
				// frame.
				if (mAnimationTimer != null) {
					mAnimationTimer.cancel();
					mAnimationTimer = null;
				}
				mImageId = 0;
				setImageIdToProgressBar(mImageId);
				seekTo(mImageId);
			}
		});

		// コントロールバー
		mControllBar = (LinearLayout) findViewById(R.id.controll_bar);
		// A listener makes the bar clickable, so taps on it are consumed by the bar itself.
		mControllBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		// シークバー
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		mSeekBar.setOnSeekBarChangeListener(this);
		// Any exception from removing the thumb is ignored and the seek bar keeps working.
		try {
			mSeekBar.setThumb(null);
		} catch (Exception e) {
		}

		// Hidden until stopLoadingDialog shows it during image loading.
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressBar.setVisibility(View.GONE);

		// 画像データ
		mBaseMapImageView = (ImageView) findViewById(R.id.basemap);
		// MATRIX scale type is required for setImageMatrix to take effect; all three layers get
		// the same matrix so they stay aligned.
		mBaseMapImageView.setScaleType(ImageView.ScaleType.MATRIX);

		mRadarImageView = (ImageView) findViewById(R.id.radar_image);
		mRadarImageView.setScaleType(ImageView.ScaleType.MATRIX);
		mRadarImageView.setClickable(true);
		// Touches on the radar layer are forwarded to the gesture detector through onTouch.
		mRadarImageView.setOnTouchListener(this);

		mLinesImageView = (ImageView) findViewById(R.id.lines_image);
		mLinesImageView.setScaleType(ImageView.ScaleType.MATRIX);

		// 更新時刻
		mTextView = (TextView) findViewById(R.id.updated_time);
		// INVISIBLE keeps its layout space; onWindowFocusChanged makes it visible.
		mTextView.setVisibility(View.INVISIBLE);

		// ズームボタン
		mZoomControls = (ZoomControls) findViewById(R.id.zoom_controls);
		mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mZoomControls.removeCallbacks(mUnvisibleZoomControls);
				mZoomControls.postDelayed(mUnvisibleZoomControls, 1000);
				// Resets the hide delay, snaps to the next larger preset scale, then pushes the
				// matrix to the views.
				zoomIn();
				setImageMatrix();
			}
		});
		mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mZoomControls.removeCallbacks(mUnvisibleZoomControls);
				mZoomControls.postDelayed(mUnvisibleZoomControls, 1000);
				zoomOut();
				setImageMatrix();
			}
		});
		mZoomControls.setVisibility(View.GONE);

		// タスク
		mTask = null;

		// アラートダイアログ
		mAlertDialog = new AlertDialog.Builder(this).setIcon(
				R.drawable.alert_dialog_icon).setTitle(R.string.alert_dialog)
				.setPositiveButton(R.string.alert_dialog_retry,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								// Retry starts the whole load again.
								loadImageInfo();
							}
						})

				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								// Cancel closes the activity.
								finish();
							}
						}).create();
	}

	/**
	 * 設定と各エリアの表示状態を読み込み，選択中のエリアを初期化します．
	 * 
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Settings are reread on every resume so changes made on the preferences screen take
		// effect.
		mNumOfLoadImages = mUtils.getNumOfLoadImages();
		mAnimationDelay = mUtils.getAnimationSpeed();
		mUpdateInterval = mUtils.getUpdateInterval();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// A stored area id out of range falls back to area 0.
		int currentArea = prefs.getInt(AREA_KEY, 0);
		if (currentArea >= NUM_AREAS) {
			currentArea = 0;
		}

		for (int i = 0; i < NUM_AREAS; i++) {
			mPosXs[i] = prefs.getFloat(AREA_POS_X_KEY_BASE + i, 0F);
			mPosYs[i] = prefs.getFloat(AREA_POS_Y_KEY_BASE + i, 0F);
			mImageScaleFactors[i] = prefs.getFloat(AREA_SCALE_FACTOR_KEY_BASE + i,
					DEFAULT_IMAGE_SCALE_FACTOR);
		}

		// Loads the matrix from the stored values for mAreaId, so the storeState call made inside
		// initialize writes those same values back instead of the matrix's leftover state.
		mRadarImageMatrix.setPosition(mPosXs[mAreaId], mPosYs[mAreaId]);
		mImageScaleFactor = mImageScaleFactors[mAreaId];

		// Seek bar positions run 0 to n−1, e.g. 6 images give max 5.
		mSeekBar.setMax(mNumOfLoadImages - 1);
		mSeekBar.setProgress(0);

		mProgressBar.setMax(mNumOfLoadImages - 1);

		initialize(currentArea);
	}

	/**
	 * 画像の読み込みを停止し，現在の状態を保存します．
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// タイマー停止
		cancelLoadingImageInfo();

		// 各エリアのパラメータを保存
		storeState();

		// 現在の状態を保存
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(AREA_KEY, mAreaId);
		for (int i = 0; i < NUM_AREAS; i++) {
			e.putFloat(AREA_POS_X_KEY_BASE + i, mPosXs[i]);
			e.putFloat(AREA_POS_Y_KEY_BASE + i, mPosYs[i]);
			e.putFloat(AREA_SCALE_FACTOR_KEY_BASE + i, mImageScaleFactors[i]);
		}

		// commit writes synchronously before the activity may be stopped.
		e.commit();

		if (mRadarImageList != null) {
			// Drops the frame references while paused; the next onResume reloads them through
			// initialize.
			mRadarImageList = null;
		}
	}

	/**
	 * 画像アニメーションを開始します．
	 */
	private void startAnimation() {
		// Cancels any running animation so only one tick chain exists.
		if (mAnimationTimer != null) {
			mAnimationTimer.cancel();
			mAnimationTimer = null;
		}

		// Starts at the oldest frame, e.g. with 6 images id 5, which is seek bar position 0.
		mImageId = mNumOfLoadImages - 1;
		setImageIdToProgressBar(mImageId);
		seekTo(mImageId);

		// Daemon one-shot timer; its task runs on the timer thread, so it posts animateImage to
		// the handler to run on the UI thread.
		mAnimationTimer = new Timer(true);
		mAnimationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						animateImage();
					}
				});
			}
		}, mAnimationDelay);

	}

	/**
	 * Each tick moves one frame newer and schedules the next with a fresh one-shot timer until id
	 * 0 is shown, e.g. with 3 images it shows 2, then 1, then 0, and stops.
	 */
	private void animateImage() {
		mImageId--;
		if (mImageId >= 0) {
			setImageIdToProgressBar(mImageId);
			seekTo(mImageId);
			if (mImageId != 0) {
				mAnimationTimer = new Timer(true);
				mAnimationTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mHandler.post(new Runnable() {
							public void run() {
								animateImage();
							}
						});
					}
				}, mAnimationDelay);
			}
		}
	}

	/**
	 * プログレスダイアログを消します．
	 */
	public void stopLoadingDialog() {
		// Dismisses the dialog and shows the progress bar that tracks per-image download progress.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		mProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Webから画像のURL情報をダウンロードできなかった場合に呼び出されます．
	 * ユーザにリトライするか否かを選択させます．
	 */
	public void showNetworkErrorDialog() {
		// Reuses the dialog built in onCreate, whose buttons retry or finish.
		mAlertDialog.show();
	}

	/**
	 * 画像のURLリストを読み込みます．
	 */
	public void loadImageInfo() {
		// タイマー停止
		cancelLoadingImageInfo();

		// 画像ID
		mImageId = 0;
		// A reload always starts at the newest frame.
		setImageIdToProgressBar(mImageId);

		// 画像の更新時刻毎にリクエストをかける
		mTimer = new Timer(true);
		// One-shot timer that calls loadImageInfo again after mUpdateInterval; each call cancels
		// and reschedules it, so reloads repeat.
		if (mUtils.isAutoUpdateEnabled()) {
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						public void run() {
							loadImageInfo();
						}
					});
				}
			}, mUpdateInterval);
		}

		// プログレスダイアログ
		stopLoadingDialog();
		// Indeterminate dialog shown until the loader reports back.
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(getResources().getString(R.string.progress_dialog));
		mDialog.show();

		// UI
		mControllBar.setVisibility(View.GONE);
		// Hidden again because stopLoadingDialog just made it visible; progress restarts at 0.
		mProgressBar.setVisibility(View.GONE);
		mProgressBar.setProgress(0);

		// ローダー
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}

		// アラートダイアログを消す
		mAlertDialog.dismiss();

		// 画像ロード
		mTask = new LoadImagesTask(this, mAreaId, mNumOfLoadImages);
		// Starts a loader for the current area and image count on the given page URL.
		mTask.execute("http://www.jma.go.jp/jp/contents/radarSelect.html");
	}

	/**
	 * すべてのレーダー画像を取得するためのタスクをストップさせます．
	 */
	private void cancelLoadingImageInfo() {
		// Stops the running loader and the auto-reload timer; used by onPause and at the start of
		// every reload.
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}

		// タイマー停止
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * レーダー画像情報のリストを設定します．
	 * 
	 * @param imageInfoList
	 */
	public void setImageInfoList(ImageInfo[] imageInfoList) {
		// Stored here so it can be read back through getImageInfoList.
		mImageInfoList = imageInfoList;
	}

	public ImageInfo[] getImageInfoList() {
		return mImageInfoList;
	}

	/**
	 * Saves the matrix position and scale into the current area's slot.
	 */
	private void storeState() {
		mPosXs[mAreaId] = mRadarImageMatrix.getPosX();
		mPosYs[mAreaId] = mRadarImageMatrix.getPosY();
		mImageScaleFactors[mAreaId] = mImageScaleFactor;
	}

	/**
	 * The scale goes through setScaleFactor so it is clamped and pushed into the matrix before the
	 * position is set.
	 */
	private void restoreState() {
		mImageScaleFactor = mImageScaleFactors[mAreaId];
		setScaleFactor(mImageScaleFactor);
		mRadarImageMatrix.setPosition(mPosXs[mAreaId], mPosYs[mAreaId]);
	}

	/**
	 * Saves the old area's state before mAreaId changes; reversing this would write it into the
	 * new area's slot.
	 */
	private void setAreaId(int areaId) {
		storeState();

		mAreaId = areaId;
		mImageId = 0;
		setImageIdToProgressBar(mImageId);

		restoreState();

		if (mAreaId == 0) {
			// Area 0 is one tile-sized image; the other areas use the stitched canvas.
			mRadarImageMatrix.setImageSize(TILE_WIDTH, TILE_HEIGHT);
		} else {
			mRadarImageMatrix.setImageSize(CANVAS_WIDTH, CANVAS_HEIGHT);
		}

		// Rectangles depend only on the area's offset and are reused for base map, lines and radar
		// frames, so all layers line up.
		mSrcRects = calcSrcRects(offsets[mAreaId].x, offsets[mAreaId].y);
		mDstRects = calcDstRects(mSrcRects);
	}

	/**
	 * Cuts a 960×960 window whose top-left corner sits at (posX, posY) in the top-left tile of a
	 * 2×2 tile block; Rect arguments are left, top, right, bottom. For offset (160, 380): tile 0
	 * gives 480×580, tile 1 (0, 380, 480, 960) gives 480×580, tile 2 (160, 0, 640, 380) gives
	 * 480×380 and tile 3 gives 480×380.
	 */
	Rect[] calcSrcRects(int posX, int posY) {
		Rect[] srcRects = new Rect[] {
				new Rect(posX, posY, TILE_WIDTH, TILE_HEIGHT),
				new Rect(0, posY, CANVAS_WIDTH - (TILE_WIDTH - posX),
						TILE_HEIGHT),
				new Rect(posX, 0, TILE_WIDTH, TILE_HEIGHT
						- (TILE_HEIGHT - posY)),
				new Rect(0, 0, CANVAS_WIDTH - (TILE_WIDTH - posX), TILE_HEIGHT
						- (TILE_HEIGHT - posY)), };
		return srcRects;
	}

	/**
	 * Places the pieces edge to edge; for offset (160, 380) the destinations are (0, 0, 480, 580),
	 * (480, 0, 960, 580), (0, 580, 480, 960) and (480, 580, 960, 960), filling the canvas.
	 */
	Rect[] calcDstRects(Rect[] srcRects) {
		Rect[] dstRects = new Rect[] {
				new Rect(0, 0, srcRects[0].width(), srcRects[0].height()),
				new Rect(srcRects[0].width(), 0, srcRects[0].width()
						+ srcRects[1].width(), srcRects[1].height()),
				new Rect(0, srcRects[0].height(), srcRects[2].width(),
						srcRects[0].height() + srcRects[2].height()),
				new Rect(srcRects[0].width(), srcRects[0].height(),
						srcRects[0].width() + srcRects[3].width(),
						srcRects[0].height() + srcRects[3].height()), };
		return dstRects;
	}

	/**
	 * 指定された地域のベースマップを読込みます．
	 * 
	 * @param areaId
	 */
	public void initialize(int areaId) {
		// Must run first because the drawing below uses the rectangles it computes.
		setAreaId(areaId);
		mImageId = 0;
		setImageIdToProgressBar(mImageId);

		// View
		mControllBar.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		// Layers stay hidden until onWindowFocusChanged applies the matrix and shows them.
		mBaseMapImageView.setVisibility(View.INVISIBLE);
		mRadarImageView.setVisibility(View.INVISIBLE);
		mLinesImageView.setVisibility(View.INVISIBLE);
		mTextView.setVisibility(View.INVISIBLE);

		// 画像読み込み，初期化
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Decodes at the resource's pixel size regardless of screen density, so the pixel
		// rectangles match the tiles.
		opt.inScaled = false;

		// ベースマップ
		Bitmap bitmap = null;
		if (mAreaId == 0) {
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.basemap, opt);
			// Area 0 has no boundary-line layer, so the lines view is cleared.
			mLinesImageView.setImageBitmap(null);
		} else {
			// The base map is opaque, so RGB_565 is used; the lines layer uses ARGB_4444 to keep
			// transparency.
			bitmap = Bitmap.createBitmap(CANVAS_WIDTH, CANVAS_HEIGHT,
					Bitmap.Config.RGB_565);
			Canvas newCanvas = new Canvas(bitmap);
			try {
				Bitmap tmp;
				for (int i = 0; i < 4; i++) {
					tmp = BitmapFactory.decodeResource(getResources(),
							BASEMAP_INDICES[mAreaId - 1][i], opt);
					newCanvas.drawBitmap(tmp, mSrcRects[i], mDstRects[i], null);
					// Each tile is recycled right after drawing, so only one decoded tile is held
					// at a time.
					tmp.recycle();
				}

				// Boundary lines are built only when at least 24 MB of heap is available.
				if (isBoundaryLineEnabled) {
					Bitmap linesBitmap = Bitmap.createBitmap(CANVAS_WIDTH,
							CANVAS_HEIGHT, Bitmap.Config.ARGB_4444);
					Canvas linesCanvas = new Canvas(linesBitmap);
					for (int i = 0; i < 4; i++) {
						int tmpId = LINES_INDICES[mAreaId - 1][i];
						// An id of 0 means no line image for that slot, leaving that part of the
						// layer transparent.
						if (tmpId != 0) {
							tmp = BitmapFactory.decodeResource(getResources(),
									LINES_INDICES[mAreaId - 1][i], opt);
							linesCanvas.drawBitmap(tmp, mSrcRects[i],
									mDstRects[i], null);
							tmp.recycle();
						}
					}

					mLinesImageView.setImageBitmap(linesBitmap);

				}

			} catch (Exception e) {
			}
		}
		// The base map is set before loadImageInfo starts fetching radar frames.
		mBaseMapImageView.setImageBitmap(bitmap);

		// 画像ロード開始
		loadImageInfo();
	}

	/**
	 * 画像が読み込まれた際に呼び出されます．<br>
	 * 画像表示用のUIを設定します．
	 * 
	 * @param images
	 */
	public void setRadarImageList(RadarImage[][] images) {
		// Indexed as [image id][tile slot]; the controls appear only when there is more than one
		// frame to move between.
		mRadarImageList = images;
		mProgressBar.setVisibility(View.GONE);

		if (mNumOfLoadImages > 1) {
			mControllBar.setVisibility(View.VISIBLE);
			mImageId = 0;
			mSeekBar.setEnabled(true);
			mSeekBar.setMax(mNumOfLoadImages - 1);
			setImageIdToProgressBar(mImageId);
		}
	}

	public void setProgressValue(int progress) {
		// Drives the progress bar made visible by stopLoadingDialog.
		mProgressBar.setProgress(progress);
	}

	/**
	 * 画像更新時に呼び出されます．
	 * 
	 * @param images
	 */
	public void setRadarImages(RadarImage[] images) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;

		Bitmap bitmap = null;

		// Area 0 decodes the single image directly; the other areas stitch each tile through the
		// same rectangles as the base map, so the radar lines up with it.
		if (mAreaId == 0) {
			bitmap = BitmapFactory.decodeByteArray(images[0].getBytes(), 0,
					images[0].getBytes().length);
		} else {
			bitmap = Bitmap.createBitmap(CANVAS_WIDTH, CANVAS_HEIGHT,
					Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			try {
				Bitmap tmp;
				// Loops over the tiles received, indexing mSrcRects and mDstRects by the same
				// slot.
				for (int i = 0; i < images.length; i++) {
					tmp = BitmapFactory.decodeByteArray(images[i].getBytes(),
							0, images[i].getBytes().length);
					canvas.drawBitmap(tmp, mSrcRects[i], mDstRects[i], null);
					tmp.recycle();
				}
			} catch (Exception e) {
			}
		}

		mRadarImageView.setImageBitmap(bitmap);

		// 時間
		mTextView.setText(images[0].getTime());
	}

	/**
	 * シークバーのカーソルを移動させます．
	 * 
	 * @param imageId
	 */
	private void setImageIdToProgressBar(int imageId) {
		// Reverses the scale so the newest frame (id 0) is at the right end, e.g. 6 images and id
		// 0 give progress 5.
		mSeekBar.setProgress(mNumOfLoadImages - 1 - imageId);
	}

	/**
	 * シークバーの位置を取得します．
	 * 
	 * @return
	 */
	private int getImageIdFromProgressBar() {
		return convertProgressToImageId(mSeekBar.getProgress());
	}

	/**
	 * シークバーの位置をIDへ変換します．
	 * 
	 * @param progress
	 * @return
	 */
	private int convertProgressToImageId(int progress) {
		// Inverse of setImageIdToProgressBar, e.g. 6 images and progress 5 give id 0.
		return mNumOfLoadImages - 1 - progress;
	}

	/**
	 * 画像IDに応じてレーダー画像を変えます．
	 * 
	 * @param imageId
	 */
	private void seekTo(int imageId) {
		// Null before the first load finishes and after onPause.
		if (mRadarImageList != null) {
			setRadarImages(mRadarImageList[imageId]);
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags redraw; programmatic setProgress calls do not trigger a second draw.
		if (fromUser) {
			seekTo(convertProgressToImageId(progress));
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// Records the frame the user settled on in mImageId.
		int id = convertProgressToImageId(seekBar.getProgress());
		if (id != mImageId) {
			mImageId = id;
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		mDetector.onTouchEvent(event);
		// Returns true so the detector receives the whole touch sequence.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true unless the item id is unknown.
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.menu_reload: {
			loadImageInfo();
			break;
		}
		case R.id.menu_area: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The list position is used directly as the area id, so the order of
			// R.array.area_items must match areaInfoList.
			builder.setTitle(R.string.menu_area).setItems(
					R.array.area_items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int area) {
							initialize(area);
						}
					});
			builder.show();
			break;
		}
		case R.id.menu_legend: {
			new LegendDialog(this).show();
			break;
		}
		case R.id.menu_preferences: {
			Intent intent = new Intent();
			// Opens the preferences screen by explicit class name; changed settings are read on
			// the next onResume.
			intent.setClassName("com.obnedex.japan_weather_radar",
					"com.obnedex.japan_weather_radar.Preferences");
			startActivity(intent);
			break;
		}
		default:
			consumed = false;
		}
		return consumed;
	}

	/**
	 * 縮小率から一番近いスケールファクタのインデックス値を返します．<br>
	 * 
	 * @param scale
	 * @return
	 */
	private int getNearestScaleIndex(float scale) {
		// Linear scan for the closest preset; strict > keeps the lower index on ties. e.g. 1.2
		// gives diffs 0.7, 0.45, 0.2, 0.3 and returns index 2 (1.0). The starting 10 is larger
		// than any difference within the clamped range.
		float min_diff = 10;
		int min_index = -1;
		float diff;
		for (int i = 0; i < SCALE_FACTORS.length; i++) {
			diff = Math.abs(SCALE_FACTORS[i] - scale);
			if (min_diff > diff) {
				min_diff = diff;
				min_index = i;
			}
		}
		return min_index;
	}

	/**
	 * Snaps to the nearest preset and steps one up, e.g. 1.2 snaps to 1.0 and becomes 1.5.
	 */
	private void zoomIn() {
		int index = getNearestScaleIndex(mImageScaleFactor);
		setScaleIndex(index + 1);
	}

	/**
	 * Snaps to the nearest preset and steps one down; at 0.5 setScaleIndex keeps index 0.
	 */
	private void zoomOut() {
		int index = getNearestScaleIndex(mImageScaleFactor);
		setScaleIndex(index - 1);
	}

	void setScaleIndex(int index) {
		// Clamps out-of-range steps, e.g. −1 becomes 0 and 6 becomes 5.
		if (index < 0) {
			index = 0;
		}
		if (index > SCALE_FACTORS.length - 1) {
			index = SCALE_FACTORS.length - 1;
		}

		mImageScaleFactor = SCALE_FACTORS[index];
		mRadarImageMatrix.setImageScale(mImageScaleFactor);
	}

	void setScaleFactor(float scaleFactor) {
		// Clamps a continuous pinch scale to the range 0.5 to 3.0 without snapping to a preset.
		mImageScaleFactor = Math.max(SCALE_FACTORS[0],
				Math.min(scaleFactor, SCALE_FACTORS[SCALE_FACTORS.length - 1]));
		mRadarImageMatrix.setImageScale(mImageScaleFactor);
	}

	/**
	 * View size handed to the matrix when the window gains focus.
	 */
	private int mViewWidth;
	private int mViewHeight;

	/**
	 * 各画像に現在の変換行列を設定します．
	 */
	private void setImageMatrix() {
		// The same matrix goes to all three layers so the base map, radar and lines overlay
		// exactly.
		mBaseMapImageView.setImageMatrix(mRadarImageMatrix.getImageMatrix());
		mRadarImageView.setImageMatrix(mRadarImageMatrix.getImageMatrix());
		mLinesImageView.setImageMatrix(mRadarImageMatrix.getImageMatrix());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Read here rather than in onCreate, where the views have not been laid out and report
			// 0.
			mViewWidth = mBaseMapImageView.getWidth();
			mViewHeight = mBaseMapImageView.getHeight();
			mRadarImageMatrix.setViewSize(mViewWidth, mViewHeight);
			setImageMatrix();
			mBaseMapImageView.setVisibility(View.VISIBLE);
			mRadarImageView.setVisibility(View.VISIBLE);
			mLinesImageView.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.VISIBLE);
		}
	}

}
