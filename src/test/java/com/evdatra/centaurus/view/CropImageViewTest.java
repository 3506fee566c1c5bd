/*
 * Checks that dragging CropImageView's frame by touch moves the crop and that getCroppedBitmap
 * returns the framed part in image pixels. Each source pixel's colour holds its own coordinates,
 * so the corner colours show where the crop lies.
 */
package com.evdatra.centaurus.view;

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
public class CropImageViewTest {

	/** 每个像素的颜色记着自己的坐标：red = x, green = y */
	public static Bitmap coordinateBitmap(int w, int h) {
		// Color.rgb shifts x and y into their channels without masking, so only sides up to 256
		// pixels give every pixel distinct, readable coordinates.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = Color.rgb(x, y, 0);
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void cropReturnsFramedPartAfterFrameIsDragged() {
		CropImageView view = new CropImageView(RuntimeEnvironment.getApplication(), null);
		view.setImageBitmap(coordinateBitmap(200, 100));
		view.setScaling(true);
		view.setCropMode(CropImageView.CropMode.RATIO_1_1);
		view.layout(0, 0, 440, 200);// 图片放大2倍居中（左边距20），1:1框在图片x=50..150
		// 框内按下往右拖40px（图片上20px），再往右拖到超出图片也只停在图片右边
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 220, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 260, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 260, 100, 0));

		// After the 20-pixel move the frame covers image x 70..170, so the crop is 100x100 image
		// pixels and its corners hold (70,0) and (169,99).
		Bitmap cropped = view.getCroppedBitmap();
		assertEquals(100, cropped.getWidth());
		assertEquals(100, cropped.getHeight());
		assertEquals(Color.rgb(70, 0, 0), cropped.getPixel(0, 0));
		assertEquals(Color.rgb(169, 99, 0), cropped.getPixel(99, 99));

		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 260, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 460, 100, 0));
		// The next drag of 100 image pixels would put the frame at x 170..270, but it stops at the
		// image's right edge, 200, so it starts at x 100. The frame is read before any ACTION_UP.
		assertEquals(Color.rgb(100, 0, 0), view.getCroppedBitmap().getPixel(0, 0));
	}
}
