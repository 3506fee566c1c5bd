/*
 * Checks that dragging the image under ClipImageLayout's fixed frame changes what clip() returns,
 * and that the image cannot be dragged past the frame. It reuses CropImageViewTest's
 * coordinate-coloured bitmap.
 */
package com.evdatra.centaurus.view.clipimg;

import static com.evdatra.centaurus.view.CropImageViewTest.coordinateBitmap;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipImageLayoutTest {

	@Test
	public void clipReturnsFramedPartAfterImageIsDragged() {
		ClipImageLayout view = new ClipImageLayout(RuntimeEnvironment.getApplication(), null);
		view.setCropImageBitmap(coordinateBitmap(200, 100));
		view.layout(0, 0, 240, 200);// 框200x200居中，图片放大2倍盖满框，框在图片x=50..150
		// 图片往右拖40px（图片上20px），再拖过头也只到图片左边贴着框
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 140, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 140, 100, 0));

		// Dragging the image 20 image pixels right puts the frame on image x 30..130. clip() gives
		// 100x100 image pixels, not the frame's 200-pixel screen size.
		Bitmap clipped = view.clip();
		assertEquals(100, clipped.getWidth());
		assertEquals(100, clipped.getHeight());
		assertEquals(Color.rgb(30, 0, 0), clipped.getPixel(0, 0));
		assertEquals(Color.rgb(129, 99, 0), clipped.getPixel(99, 99));

		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 140, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 340, 100, 0));
		// The next 100-pixel drag would put the frame at image x -70, but it stops where the
		// image's left edge meets the frame, at x 0.
		assertEquals(Color.rgb(0, 0, 0), view.clip().getPixel(0, 0));
	}
}
