/*
 * Covers a launch whose frame list can't be loaded, and the state kept across a restart and a
 * rotation. Tests make the launch fail by stopping JmaServer or shortening its list. serve, run
 * after each test, restores the full list and starts the server again, so the next test sees a
 * working server. Restarts are checked through the base map's width and the image matrix after a
 * full destroy and relaunch. The rotation check compares cache objects by identity.
 */
package com.obnedex.japan_weather_radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jma.JmaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The network error dialog, and the state kept across a restart and a rotation. */
@RunWith(RobolectricTestRunner.class)
public class StateTest {
	@After
	public void serve() throws Exception {
		// Reset before start, so the next launch gets the full-length list.
		JmaServer.sListLength = JmaServer.FULL_LIST_LENGTH;
		JmaServer.start();
	}

	/** Launches when the frame list fails: only the error dialog shows. */
	private static JapanWeatherRadar launchToTheErrorDialog() throws Exception {
		JapanWeatherRadar activity = Robolectric.buildActivity(JapanWeatherRadar.class).setup().get();
		Radar.await(activity);
		// Once the load ends, every shown dialog except the latest alert must be closed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing() && dialog != ShadowAlertDialog.getLatestAlertDialog());
		}
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return activity;
	}

	@Test
	public void withoutTheFrameListRetryLoadsAgain() throws Exception {
		JmaServer.stop();
		JapanWeatherRadar activity = launchToTheErrorDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Started again before Retry is clicked, so the retried load can succeed.
		JmaServer.start();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Radar.await(activity);
		assertFalse(dialog.isShowing());
		assertEquals(Radar.frameTime(0), Radar.label(activity));
	}

	@Test
	public void withoutTheFrameListCancelClosesTheApp() throws Exception {
		JmaServer.stop();
		JapanWeatherRadar activity = launchToTheErrorDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets work queued by the click run before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFrameListShortOfTheFramesAskedForShowsTheErrorDialog() throws Exception {
		JmaServer.start();
		// With 18 frames taken from every other listed time, indices up to 34 are needed, so a
		// list of 20 falls short.
		JmaServer.sListLength = 20;
		launchToTheErrorDialog();
	}

	/** Picks an area from the menu; the focus then comes back to the screen from the dialog. */
	private static void area(ActivityController<JapanWeatherRadar> controller, int area)
			throws Exception {
		shadowOf(controller.get()).clickMenuItem(R.id.menu_area);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(area);
		controller.windowFocusChanged(true);
		Radar.await(controller.get());
	}

	@Test
	public void eachAreasZoomAndPositionAndTheAreaComeBackOnTheNextStart() throws Exception {
		ActivityController<JapanWeatherRadar> controller = Radar.launch();
		// Area 0 goes from 1.0 to 1.5 here, then area 3 goes from 1.0 to 2.0 with the two presses
		// below.
		Radar.zoom(controller.get(), "zoomIn");
		area(controller, 3);
		Radar.zoom(controller.get(), "zoomIn");
		Radar.zoom(controller.get(), "zoomIn");
		View image = controller.get().findViewById(R.id.radar_image);
		// A one-finger drag of 60 pixels to the right.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 160, 100, 0));
		float[] area3 = Radar.matrix(controller.get());
		// Full teardown. The next launch must bring back area 3, with its 960-wide base map, its
		// scale of 2.0 and its translation.
		controller.pause().stop().destroy();

		controller = Radar.launch();
		JapanWeatherRadar activity = controller.get();
		assertEquals(960, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.basemap))
				.getDrawable()).getBitmap().getWidth());
		assertEquals(2.0f, Radar.matrix(activity)[Matrix.MSCALE_X], 0.001f);
		// Dragged 60 from the centre of the 1920-wide image in the 320-wide view.
		assertEquals((320 - 1920) / 2f + 60, area3[Matrix.MTRANS_X], 0.01f);
		assertEquals(area3[Matrix.MTRANS_X], Radar.matrix(activity)[Matrix.MTRANS_X], 0.01f);
		// Going back to area 0 restores that area's own scale, 1.5, not area 3's.
		area(controller, 0);
		assertEquals(1.5f, Radar.matrix(activity)[Matrix.MSCALE_X], 0.001f);
	}

	@Test
	public void aRotationHandsTheImageCacheOn() throws Exception {
		ActivityController<JapanWeatherRadar> controller = Radar.launch();
		RadarImageCache cache = controller.get().mCache;
		String uri = Radar.imageUri("1/10000/", JmaServer.listed().get(0));
		RadarImage image = cache.getImage(uri);
		// After recreate, the new activity holds the very same cache object, and the entry inside
		// it is the same image object too.
		controller.recreate();
		Radar.await(controller.get());
		assertSame(cache, controller.get().mCache);
		assertSame(image, cache.getImage(uri));
	}
}
