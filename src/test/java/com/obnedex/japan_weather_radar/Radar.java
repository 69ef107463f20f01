package com.obnedex.japan_weather_radar;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jma.JmaServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: starts the JMA stand-in and the activity as the launcher does, and waits for loads. */
class Radar {
	static ActivityController<JapanWeatherRadar> launch() throws Exception {
		JmaServer.start();
		ActivityController<JapanWeatherRadar> controller = Robolectric
				.buildActivity(JapanWeatherRadar.class).setup();
		// Runs the work that setup posted before the window gets focus.
		shadowOf(Looper.getMainLooper()).idle();
		// Gives the window focus, as a device does once the screen shows.
		controller.windowFocusChanged(true);
		await(controller.get());
		return controller;
	}

	/** Waits until the activity's current LoadImagesTask has finished, onPostExecute included. */
	static void await(JapanWeatherRadar activity) throws InterruptedException {
		// Up to 600 polls 50 ms apart, about 30 s in all.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// A null task means no load was started.
			if (activity.mTask == null || activity.mTask.getStatus() == AsyncTask.Status.FINISHED) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the radar images did not load");
	}

	/** The time of frame id (0 the newest) in the list served last: the loader keeps every other. */
	static String frameTime(int id) {
		// Frame id maps to listed index id × 2, so frame 17 is listed time 34.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(JmaServer.listed().get(id * 2));
	}

	/** The address LoadImagesTask fetches a tile of one time from. */
	static String imageUri(String tile, Date time) {
		return "http://www.jma.go.jp/jp/contents/img/radar/" + tile
				+ new SimpleDateFormat("yyyyMMddHHmm").format(time) + ".png";
	}

	/** The values of the image matrix that the base map is drawn with. */
	static float[] matrix(JapanWeatherRadar activity) {
		float[] values = new float[9];
		((ImageView) activity.findViewById(R.id.basemap)).getImageMatrix().getValues(values);
		return values;
	}

	/** Presses the zoom control's "zoomIn" or "zoomOut" button. */
	static void zoom(JapanWeatherRadar activity, String button) {
		// zoomIn and zoomOut are platform ids, so they are looked up in the android package.
		int id = Resources.getSystem().getIdentifier(button, "id", "android");
		activity.findViewById(R.id.zoom_controls).findViewById(id).performClick();
	}

	static String label(JapanWeatherRadar activity) {
		return ((TextView) activity.findViewById(R.id.updated_time)).getText().toString();
	}
}
