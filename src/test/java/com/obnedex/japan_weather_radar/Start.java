package com.obnedex.japan_weather_radar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start with Robolectric as its host (README): launches JapanWeatherRadar against the
 * JMA stand-in, prints what it shows and writes a picture of the screen to target/screen.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Runs only when chosen by name.
	 */
	@Test
	public void start() throws Exception {
		JapanWeatherRadar activity = Radar.launch().get();
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seek_bar);
		System.out.println("time: " + Radar.label(activity));
		// The bar counts from 0, so its max plus one is the number of frames.
		System.out.println("frames: " + (seekBar.getMax() + 1));

		View screen = activity.getWindow().getDecorView();
		// Native graphics mode makes the decor view draw real pixels into this bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream does not create directories, so target must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}
}
