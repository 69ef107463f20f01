/*
 * Checks the transform RadarImageMatrix builds for a 640 by 960 image in a 320 by 470 view. The
 * cases are centring at a given scale, moving by drag distances in view pixels, holding the
 * image's edges at the view's edges, and raising a scale too small to fill the view. Values are
 * read back from the Android Matrix that getImageMatrix returns.
 */
package com.obnedex.japan_weather_radar;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadarImageMatrixTest {
	private static RadarImageMatrix matrix(float scale) {
		RadarImageMatrix matrix = new RadarImageMatrix();
		matrix.setImageSize(640, 960);
		matrix.setViewSize(320, 470);
		matrix.setImageScale(scale);
		return matrix;
	}

	private static void assertMatrix(RadarImageMatrix matrix, float scale, float x, float y) {
		float[] values = new float[9];
		matrix.getImageMatrix().getValues(values);
		assertEquals(scale, values[Matrix.MSCALE_X], 0.0001f);
		assertEquals(scale, values[Matrix.MSCALE_Y], 0.0001f);
		assertEquals(x, values[Matrix.MTRANS_X], 0.01f);
		assertEquals(y, values[Matrix.MTRANS_Y], 0.01f);
	}

	@Test
	public void centresTheImageAndMovesItByTheDragInViewPixels() {
		RadarImageMatrix matrix = matrix(1.0f);
		// At scale 1 the image is centred, so each translation is half the view size minus the
		// image size: (320 - 640) / 2 = -160 and (470 - 960) / 2 = -245.
		assertMatrix(matrix, 1.0f, (320 - 640) / 2f, (470 - 960) / 2f);
		matrix = matrix(2.0f);
		matrix.scrollBy(30, -40);
		assertMatrix(matrix, 2.0f, 30 + (320 - 1280) / 2f, -40 + (470 - 1920) / 2f);
		// 30 view pixels at scale 2 are 15 image pixels, which is what getPosX reports.
		assertEquals(15f, matrix.getPosX(), 0.001f);
	}

	@Test
	public void keepsTheImageEdgesAtTheViewEdges() {
		RadarImageMatrix matrix = matrix(2.0f);
		// At scale 2 the image is 1280 by 1920, so a far push stops x at 0 and y at 470 - 1920.
		matrix.scrollBy(5000, -5000);
		// Left edge at the view's left, bottom edge at the view's bottom.
		assertMatrix(matrix, 2.0f, 0, 470 - 1920);
		matrix.scrollBy(-10000, 10000);
		assertMatrix(matrix, 2.0f, 320 - 1280, 0);
	}

	@Test
	public void fitsAnImageSmallerThanTheViewByItsTighterSide() {
		RadarImageMatrix matrix = matrix(0.45f);
		// The position is set but ignored in the result: an image no larger than the view is
		// centred along its looser side.
		matrix.setPosition(50, 50);
		// 288 by 432 fits in 320 by 470: scaled up until the height fills the view.
		assertMatrix(matrix, 470f / 960, (320 - 640 * 470f / 960) / 2, 0);

		matrix = new RadarImageMatrix();
		matrix.setImageSize(960, 960);
		matrix.setViewSize(320, 470);
		matrix.setImageScale(0.3f);
		matrix.setPosition(50, 50);
		// 288 square: the width fills the view first.
		assertMatrix(matrix, 320f / 960, 0, (470 - 320) / 2f);
	}
}
