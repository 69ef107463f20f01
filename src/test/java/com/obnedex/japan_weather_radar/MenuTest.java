/*
 * Works the options menu of a launched activity: choosing an area, reloading, the legend, editing
 * settings in the Preferences activity, and the auto-update timer. Each action that starts a load
 * is followed by Radar.await, so results are checked only after the activity's task has finished.
 * Results come from the activity's image cache, from dialogs reached through Robolectric's
 * shadows, and from the pending timer task, read by reflection.
 */
package com.obnedex.japan_weather_radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jma.JmaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Area, reload, legend, settings and auto update, from the menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private ActivityController<JapanWeatherRadar> controller;
	private JapanWeatherRadar activity;

	@Before
	public void launch() throws Exception {
		controller = Radar.launch();
		activity = controller.get();
	}

	@Test
	public void anAreaFromTheMenuComposesItsTilesAndLoadsItsRadarTiles() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_area);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("All Japan", "Hokkaido", "Tohoku", "Kanto", "Chubu and Kinki",
				"Chugoku and Shikoku", "Kyushu"), Arrays.asList(dialog.getItems()));
		// Item 3 is Kanto. Its base map is 960 pixels wide, and its radar uses the four tiles
		// checked below.
		dialog.clickOnItem(3);
		Radar.await(activity);

		ImageView base = (ImageView) activity.findViewById(R.id.basemap);
		assertEquals(960, ((BitmapDrawable) base.getDrawable()).getBitmap().getWidth());
		assertNotNull(((ImageView) activity.findViewById(R.id.lines_image)).getDrawable());
		assertEquals(Radar.frameTime(0), Radar.label(activity));
		List<Date> times = JmaServer.listed();
		// All four tiles of each of the 18 frames hold image data. Frame n uses the listed time at
		// index 2n, because the loader keeps every other time.
		for (int frame = 0; frame < 18; frame++) {
			for (String tile : new String[] { "2/20202/", "2/20302/", "2/20203/", "2/20303/" }) {
				String uri = Radar.imageUri(tile, times.get(frame * 2));
				assertTrue(uri, activity.mCache.getImage(uri).isContainImageData());
			}
		}
	}

	@Test
	public void reloadTakesCachedImagesAndFetchesFailedOnesAgain() throws Exception {
		String uri = Radar.imageUri("1/10000/", JmaServer.listed().get(2));
		RadarImage cached = activity.mCache.getImage(uri);
		// An entry with null data stands for a fetch that failed, which reload must fetch again.
		String failed = Radar.imageUri("1/10000/", JmaServer.listed().get(4));
		activity.mCache.setImage(failed, new RadarImage(null, "", 0, 0));
		shadowOf(activity).clickMenuItem(R.id.menu_reload);
		// A progress dialog shows during the reload and is gone once the task ends.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Radar.await(activity);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// An image that had already loaded is still the same object afterwards, so reload kept it
		// rather than fetching it again.
		assertSame(cached, activity.mCache.getImage(uri));
		assertTrue(activity.mCache.getImage(failed).isContainImageData());
		assertEquals(Radar.frameTime(0), Radar.label(activity));
	}

	@Test
	public void theLegendShowsItsImage() {
		shadowOf(activity).clickMenuItem(R.id.menu_legend);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LegendDialog && dialog.isShowing());
		assertNotNull(((ImageView) dialog.findViewById(R.id.legend_image)).getDrawable());
	}

	/** Picks the entry at index from a setting's list, as a user does. */
	private static void choose(Preferences preferences, int key, int index) {
		// The setting's key string finds its ListPreference. Clicking the list row at the
		// preference's order opens its entry dialog.
		ListPreference list = (ListPreference) preferences.findPreference(preferences.getString(key));
		preferences.getListView().performItemClick(null, list.getOrder(), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, index, 0);
		// The item click posts the dismissal to the dialog's window, which runs no queue here.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// After a choice, the setting's summary shows the chosen entry.
		assertEquals(list.getEntries()[index], list.getSummary());
	}

	@Test
	public void settingsApplyBackOnTheMainScreen() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_preferences);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Paused before the settings screen opens, so the later resume runs with the changed
		// settings.
		controller.pause();
		Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		Preference time = preferences.findPreference(preferences.getString(R.string.prefs_key_time_range));
		assertEquals("3 hours", time.getSummary());
		assertTrue(((CheckBoxPreference) preferences.findPreference(
				preferences.getString(R.string.prefs_key_enable_auto_update))).isChecked());
		// These choices are expected to give 6 frames, so a bar maximum of 5, 400 ms per frame,
		// and a reload every 600000 ms.
		choose(preferences, R.string.prefs_key_time_range, 0);
		choose(preferences, R.string.prefs_key_animation_speed, 2);
		choose(preferences, R.string.prefs_key_update_interval, 1);
		assertEquals("60", PreferenceManager.getDefaultSharedPreferences(preferences)
				.getString(preferences.getString(R.string.prefs_key_time_range), null));

		controller.resume();
		Radar.await(activity);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seek_bar);
		assertEquals(5, seekBar.getMax());
		activity.onProgressChanged(seekBar, 0, true);
		assertEquals(Radar.frameTime(5), Radar.label(activity));
		// The next reload is due in about 600000 ms, within 5 seconds either way.
		assertEquals(600000, pendingReload(), 5000);

		long start = System.currentTimeMillis();
		activity.findViewById(R.id.play_button).performClick();
		while (!Radar.label(activity).equals(Radar.frameTime(0))) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Five steps from frame 5 to frame 0 at 400 ms each take at least 2000 ms.
		assertTrue(System.currentTimeMillis() - start >= 5 * 400);
	}

	/** How long until the reload that loadImageInfo's timer holds, or -1 with none. */
	private long pendingReload() throws Exception {
		// Reads java.util.Timer's private task queue by reflection. An empty queue means no reload
		// is pending.
		Timer timer = (Timer) field(activity, JapanWeatherRadar.class, "mTimer");
		Object queue = field(timer, Timer.class, "queue");
		if ((Integer) field(queue, queue.getClass(), "size") == 0) {
			return -1;
		}
		// In the JDK's queue the tasks form a heap whose first element sits at index 1, so slot 1
		// holds the soonest task.
		TimerTask task = ((TimerTask[]) field(queue, queue.getClass(), "queue"))[1];
		return task.scheduledExecutionTime() - System.currentTimeMillis();
	}

	private static Object field(Object object, Class<?> type, String name) throws Exception {
		// getDeclaredField sees only fields declared on type itself, which is why the declaring
		// class is passed in rather than taken from the object.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	public void autoUpdateSchedulesTheNextLoadOnlyWhenOn() throws Exception {
		// With default settings the next load is due in about 300000 ms.
		assertEquals(300000, pendingReload(), 5000);
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(activity.getString(R.string.prefs_key_enable_auto_update), false).commit();
		shadowOf(activity).clickMenuItem(R.id.menu_reload);
		// With auto update off, reload leaves no task in the timer.
		assertEquals(-1, pendingReload());
		Radar.await(activity);
	}
}
