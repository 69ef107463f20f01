/*
 * Drives the main radar screen under Robolectric: playback, the seek bar and latest button, the
 * zoom buttons, touch drag and pinch, and the tile rectangles that make up the canvas. Each test
 * starts from a freshly launched activity whose loads have finished. It reads results from the
 * time label, the seek bar's progress and the base map's image matrix. Posted work only runs when
 * the main looper is idled, so the timed parts either sleep in real time and then call idle(), or
 * call idleFor.
 */
package com.obnedex.japan_weather_radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play, seek and latest, zoom and pan, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private JapanWeatherRadar activity;
	private SeekBar seekBar;
	private View zoomControls;

	@Before
	public void launch() throws Exception {
		activity = Radar.launch().get();
		seekBar = (SeekBar) activity.findViewById(R.id.seek_bar);
		zoomControls = activity.findViewById(R.id.zoom_controls);
	}

	@Test
	public void playRunsFromTheOldestToTheNewestFrameAndStops() throws Exception {
		activity.findViewById(R.id.play_button).performClick();
		// Play first jumps to the oldest of 18 frames, id 17, with the bar at 0. The bar runs
		// opposite to frame ids: progress is 17 minus the id.
		assertEquals(Radar.frameTime(17), Radar.label(activity));
		assertEquals(0, seekBar.getProgress());

		long start = System.currentTimeMillis();
		List<String> shown = new ArrayList<String>();
		shown.add(Radar.label(activity));
		// Polls for up to 20 seconds until the newest frame shows, recording each change of label
		// once.
		while (!Radar.label(activity).equals(Radar.frameTime(0))
				&& System.currentTimeMillis() - start < 20000) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			if (!shown.get(shown.size() - 1).equals(Radar.label(activity))) {
				shown.add(Radar.label(activity));
			}
		}
		// From frame 17 to frame 0 is 17 steps, so at 200 ms a step the run takes at least 3400
		// ms.
		assertTrue(System.currentTimeMillis() - start >= 17 * 200);
		for (int id = 17; id >= 0; id--) {
			assertEquals(Radar.frameTime(id), shown.get(17 - id));
		}
		assertEquals(17, seekBar.getProgress());
		// Half a second later the label is still the newest frame, so playback stops there instead
		// of wrapping round.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Radar.frameTime(0), Radar.label(activity));
	}

	@Test
	public void theSeekBarShowsTheFrameUnderItAndLatestStopsTheAnimation() throws Exception {
		assertEquals(17, seekBar.getProgress());
		// DPAD_LEFT lowers progress from 17 to 16, which shows frame 17 - 16 = 1.
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(16, seekBar.getProgress());
		assertEquals(Radar.frameTime(1), Radar.label(activity));
		// A user move to 0 shows the oldest frame, 17.
		activity.onProgressChanged(seekBar, 0, true);
		assertEquals(Radar.frameTime(17), Radar.label(activity));
		// The program's own moves of the bar change nothing.
		activity.onProgressChanged(seekBar, 5, false);
		assertEquals(Radar.frameTime(17), Radar.label(activity));

		activity.findViewById(R.id.play_button).performClick();
		// 450 ms lets playback move on about two frames at 200 ms each before latest is pressed.
		Thread.sleep(450);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.seek_to_latest_button).performClick();
		assertEquals(Radar.frameTime(0), Radar.label(activity));
		assertEquals(17, seekBar.getProgress());
		// 600 ms later the label has not moved, so latest also stops playback.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Radar.frameTime(0), Radar.label(activity));
	}

	private float[] matrix() {
		return Radar.matrix(activity);
	}

	private void zoom(String button) {
		Radar.zoom(activity, button);
	}

	@Test
	public void zoomControlsStepThroughTheScalesStopAtTheEndsAndHideAfterASecond() {
		assertEquals(1.0f, matrix()[Matrix.MSCALE_X], 0.001f);
		// The scales step through 0.5, 0.75, 1.0, 1.5, 2.0 and 3.0. A further press at either end
		// leaves the scale as it is.
		float[] in = { 1.5f, 2.0f, 3.0f, 3.0f };
		for (float scale : in) {
			zoom("zoomIn");
			assertEquals(scale, matrix()[Matrix.MSCALE_X], 0.001f);
		}
		float[] out = { 2.0f, 1.5f, 1.0f, 0.75f, 0.5f, 0.5f };
		for (float scale : out) {
			zoom("zoomOut");
			assertEquals(scale, matrix()[Matrix.MSCALE_X], 0.001f);
		}

		zoomControls.setVisibility(View.VISIBLE);
		zoom("zoomIn");
		// After a press the controls hide 1000 ms later: still visible at 999 ms, gone one
		// millisecond after.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertEquals(View.VISIBLE, zoomControls.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(View.GONE, zoomControls.getVisibility());
	}

	@Test
	public void theZoomStepsFromTheNearestScaleAndScalesAreClamped() {
		// 1.2 is nearest to 1.0, so zooming in steps from 1.0 to 1.5.
		activity.setScaleFactor(1.2f);
		zoom("zoomIn");
		assertEquals(1.5f, matrix()[Matrix.MSCALE_X], 0.001f);
		// 0.1 is held at the lowest scale, 0.5, and one step in from there gives 0.75.
		activity.setScaleFactor(0.1f);
		zoom("zoomIn");
		assertEquals(0.75f, matrix()[Matrix.MSCALE_X], 0.001f);
	}

	/**
	 * Builds one pointer for each entry of points, with its id equal to its index, so ids stay the
	 * same across the moves of one gesture. Every event carries the down time passed in.
	 */
	private MotionEvent event(long down, int action, float[][] points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.length,
				properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void touch(long down, int action, float[]... points) {
		activity.findViewById(R.id.radar_image).dispatchTouchEvent(event(down, action, points));
		SystemClock.sleep(20);
	}

	@Test
	public void aTouchShowsTheZoomControlsAndDragAndPinchMoveAndScaleTheImage() {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, new float[] { 100, 100 });
		assertEquals(View.VISIBLE, zoomControls.getVisibility());
		float x = matrix()[Matrix.MTRANS_X];
		float y = matrix()[Matrix.MTRANS_Y];
		// A move of 30 by 20 with one finger shifts the translation by the same amounts, in view
		// pixels.
		touch(down, MotionEvent.ACTION_MOVE, new float[] { 130, 120 });
		assertEquals(x + 30, matrix()[Matrix.MTRANS_X], 0.01f);
		assertEquals(y + 20, matrix()[Matrix.MTRANS_Y], 0.01f);
		// Dragged far, the image stops at the view's edge.
		touch(down, MotionEvent.ACTION_MOVE, new float[] { 1130, 120 });
		// After another 1000 pixels to the right, the translation stops at 0, with the image's
		// left edge on the view's left.
		assertEquals(0, matrix()[Matrix.MTRANS_X], 0.01f);
		touch(down, MotionEvent.ACTION_UP, new float[] { 1130, 120 });

		down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, new float[] { 60, 200 });
		// The second finger's down puts pointer index 1 into the action's index bits.
		touch(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				new float[] { 60, 200 }, new float[] { 260, 200 });
		// The detector starts scaling once the span has grown past its slop.
		pinch(down, 60, 260, 40, 280);
		float scale = matrix()[Matrix.MSCALE_X];
		// The span grows from 280 - 40 = 240 to 400 + 80 = 480, so the scale doubles.
		pinch(down, 40, 280, -80, 400);
		assertEquals(2 * scale, matrix()[Matrix.MSCALE_X], 0.01f);
		// Spread on past 3.0, held there; closing to half the span then gives 1.5.
		pinch(down, -80, 400, -560, 880);
		assertEquals(3.0f, matrix()[Matrix.MSCALE_X], 0.001f);
		// The span closes from 1440 to 720, and half of the held 3.0 gives 1.5. The factor applies
		// to the clamped scale, not to the scale the spread would have reached.
		pinch(down, -560, 880, -200, 520);
		assertEquals(1.5f, matrix()[Matrix.MSCALE_X], 0.01f);
		touch(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				new float[] { -200, 200 }, new float[] { 520, 200 });
		touch(down, MotionEvent.ACTION_UP, new float[] { -200, 200 });
		// One second after the last finger lifts, the zoom controls are gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.GONE, zoomControls.getVisibility());
	}

	/** Moves two fingers on a line from (a1, b1) to (a2, b2) in ten steps. */
	private void pinch(long down, float a1, float b1, float a2, float b2) {
		for (int step = 1; step <= 10; step++) {
			touch(down, MotionEvent.ACTION_MOVE, new float[] { a1 + (a2 - a1) * step / 10, 200 },
					new float[] { b1 + (b2 - b1) * step / 10, 200 });
		}
	}

	@Test
	public void theFourTilePiecesCoverTheCanvasForEachOffset() {
		// With offset (160, 380), piece 0 is 480 by 580. The canvas then splits at (480, 580), and
		// piece 3 is 480 by 380.
		int[][] offsets = { { 160, 380 }, { 0, 800 }, { 320, 100 } };
		for (int[] offset : offsets) {
			Rect[] src = activity.calcSrcRects(offset[0], offset[1]);
			Rect[] dst = activity.calcDstRects(src);
			// The first source piece runs from the offset to the bottom-right corner of the 640 by
			// 960 image.
			assertEquals(new Rect(offset[0], offset[1], 640, 960), src[0]);
			for (int i = 0; i < 4; i++) {
				assertTrue(new Rect(0, 0, 640, 960).contains(src[i]));
				assertEquals(src[i].width(), dst[i].width());
				assertEquals(src[i].height(), dst[i].height());
			}
			// The four destination pieces tile the 960 by 960 canvas, meeting at piece 0's
			// bottom-right corner: piece 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
			assertEquals(new Rect(0, 0, dst[0].right, dst[0].bottom), dst[0]);
			assertEquals(new Rect(dst[0].right, 0, 960, dst[0].bottom), dst[1]);
			assertEquals(new Rect(0, dst[0].bottom, dst[0].right, 960), dst[2]);
			assertEquals(new Rect(dst[0].right, dst[0].bottom, 960, 960), dst[3]);
		}
	}
}
