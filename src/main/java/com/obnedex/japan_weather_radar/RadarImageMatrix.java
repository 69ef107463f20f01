/*
 * Builds the view matrix for a zoomable, draggable image centred in its view. Callers set the
 * image and view sizes, the scale and the scroll offsets, and getImageMatrix then clamps the
 * offset. It also enlarges the scale to fit when the image is smaller than the view both ways,
 * then composes scale followed by translation. That step rewrites the stored position and scale,
 * so the getters return the clamped values afterwards.
 */
package com.obnedex.japan_weather_radar;

import android.graphics.Matrix;

/**
 * ズームや移動する画像領域の変換マトリクスを作成するクラス
 */
public class RadarImageMatrix {

	private float mImageScale;
	// 現在のＸ座標
	private float mPosX;
	// 現在のY座標
	private float mPosY;
	private int mImageWidth;
	private int mImageHeight;
	private int mViewWidth;
	private int mViewHeight;
	private Matrix mMatrix;

	RadarImageMatrix() {
		mImageScale = 1.0f;
		mPosX = 0.0f;
		mPosY = 0.0f;
		mMatrix = new Matrix();
	}

	void setImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}

	void setViewSize(int width, int height) {
		mViewWidth = width;
		mViewHeight = height;
	}

	void setImageScale(float f) {
		mImageScale = f;
	}

	// x,yはviewのローカル座標で渡される 変換後のマトリクスへの加算量に直す必要がある
	void scrollBy(float x, float y) {
		// Offsets are kept in unscaled image pixels: a 100 px drag at scale 2 moves the position
		// by 50.
		mPosX += x / mImageScale;
		mPosY += y / mImageScale;
	}

	void setPosition(float x, float y) {
		mPosX = x;
		mPosY = y;
	}

	float getPosX() {
		return mPosX;
	}

	float getPosY() {
		return mPosY;
	}

	Matrix getImageMatrix() {
		calcImageMatrix();
		return mMatrix;
	}

	/**
	 * x,yのピクセル値をview上の座標に変換したときのViewサイズにおける矩形領域に収まるように移動量を調整する
	 */
	private void calcImageMatrix() {
		// These are the limits for the scaled offset. An image 800 wide at scale 2 in a 1000 px
		// view gives ±300, so mPosX is held within ±150.
		float left = -(mImageWidth * mImageScale - mViewWidth) / 2;
		float right = (mImageWidth * mImageScale - mViewWidth) / 2;
		float top = -(mImageHeight * mImageScale - mViewHeight) / 2;
		float bottom = (mImageHeight * mImageScale - mViewHeight) / 2;

		// 画像の幅がviewの幅以上の場合、画像が領域内を移動可能なのでviewの両端に収まる範囲にする
		if (mImageWidth * mImageScale >= mViewWidth) {
			if (mPosX * mImageScale < left) {
				mPosX = left / mImageScale;
			}
			if (mPosX * mImageScale > right) {
				mPosX = right / mImageScale;
			}
		} else {
			mPosX = 0.0f;
		}

		// 画像の高さがviewの高さ以上の場合、画像が領域内を移動可能なのでviewの上下に収まる範囲にする
		if (mImageHeight * mImageScale >= mViewHeight) {
			if (mPosY * mImageScale < top) {
				mPosY = top / mImageScale;
			}
			if (mPosY * mImageScale > bottom) {
				mPosY = bottom / mImageScale;
			}
		} else {
			mPosY = 0.0f;
		}

		// 画像領域がViewの領域内に収まるときに画像がviewの領域内に収まる最大サイズにする
		if (mImageWidth * mImageScale <= mViewWidth
				&& mImageHeight * mImageScale <= mViewHeight) {
			// A 400×300 image in a 1000×600 view gets min(2.5, 2) = 2, which keeps the aspect
			// ratio.
			float scaleX = (float) mViewWidth / mImageWidth;
			float scaleY = (float) mViewHeight / mImageHeight;
			float scale = Math.min(scaleX, scaleY);
			setImageScale(scale);
			mPosX = 0.0f;
			mPosY = 0.0f;
		}

		mMatrix.reset();
		mMatrix.postScale(mImageScale, mImageScale);
		// スケーリング後のTranslation量
		float newPosX = mPosX * mImageScale;
		float newPosY = mPosY * mImageScale;
		// 画像センタリングのためのTranslation量を加算
		newPosX += (mViewWidth - mImageWidth * mImageScale) / 2;
		newPosY += (mViewHeight - mImageHeight * mImageScale) / 2;
		// Scale is applied first, then a translation in view pixels: the scaled offset plus half
		// the spare room, which centres the image at offset 0.
		mMatrix.postTranslate(newPosX, newPosY);
	}
}
