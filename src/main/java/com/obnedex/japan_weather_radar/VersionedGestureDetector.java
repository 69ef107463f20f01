/*
 * Turns raw touch events into four listener calls: touch begin, touch end, pinch scale and drag
 * distance. Each event goes first to an Android ScaleGestureDetector, whose onScale passes on the
 * factor and focus point. The switch then follows one pointer by its id and reports how far it
 * moved since its last position. onTouchEvent and setActivePointer share that id and the last x
 * and y. ACTION_DOWN must set them before any ACTION_MOVE, because a move looks the pointer up by
 * that id.
 */
package com.obnedex.japan_weather_radar;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * タッチイベントからタッチの開始・終了、ピンチ、ドラッグを検出するクラス
 */
public class VersionedGestureDetector {

	public interface OnGestureListener {
		public void onTouchBegin();

		public void onTouchEnd();

		public void onScale(float scaleFactor, float focusX, float focusY);

		public void onDrag(float dx, float dy);
	}

	private OnGestureListener mListener;
	private ScaleGestureDetector mScaleDetector;
	/** ドラッグ中の指のIDと前回の位置 */
	private int mActivePointerId;
	private float mLastX;
	private float mLastY;

	public static VersionedGestureDetector newInstance(Context context,
			OnGestureListener listener) {
		return new VersionedGestureDetector(context, listener);
	}

	private VersionedGestureDetector(Context context, OnGestureListener listener) {
		mListener = listener;
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						mListener.onScale(detector.getScaleFactor(),
								detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
	}

	public boolean onTouchEvent(MotionEvent ev) {
		// Fed before the switch, so isInProgress below already reflects this event, and drags are
		// dropped while a pinch runs.
		mScaleDetector.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mListener.onTouchBegin();
			setActivePointer(ev, 0);
			break;
		case MotionEvent.ACTION_MOVE: {
			int index = ev.findPointerIndex(mActivePointerId);
			float x = ev.getX(index);
			float y = ev.getY(index);
			if (!mScaleDetector.isInProgress()) {
				mListener.onDrag(x - mLastX, y - mLastY);
			}
			// Updated even while scaling. The first drag after a pinch then measures from where
			// the finger is now, instead of jumping by the whole pinch movement.
			mLastX = x;
			mLastY = y;
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			// ドラッグ中の指が離れたら残っている指に引き継ぐ
			if (ev.getPointerId(ev.getActionIndex()) == mActivePointerId) {
				// The event still lists the lifting pointer. If index 0 lifts, index 1 takes over;
				// otherwise index 0 does.
				setActivePointer(ev, ev.getActionIndex() == 0 ? 1 : 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mListener.onTouchEnd();
			break;
		}
		return true;
	}

	private void setActivePointer(MotionEvent ev, int index) {
		mActivePointerId = ev.getPointerId(index);
		mLastX = ev.getX(index);
		mLastY = ev.getY(index);
	}
}
