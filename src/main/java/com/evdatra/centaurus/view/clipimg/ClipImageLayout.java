/*
 * A square crop view. setupLayout centres a fixed square frame and scales the bitmap by one matrix
 * so it covers the frame. Drags and pinches change that matrix, and keepFrameCovered corrects it
 * after each change so the frame never shows empty space. clip() maps the frame back through the
 * inverse matrix to cut the matching bitmap pixels.
 */
package com.evdatra.centaurus.view.clipimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 图片裁剪控件：中间一个固定的正方形裁剪框，图片铺满裁剪框显示，可拖动、双指缩放（始终盖满裁剪框）；
 * clip() 按原图像素坐标裁出框内部分
 */
public class ClipImageLayout extends View {
	private Bitmap bitmap;
	private Matrix matrix = new Matrix();
	private RectF frameRect = new RectF();
	private float horizontalPadding;// 裁剪框左右边距
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Path path = new Path();
	private ScaleGestureDetector scaleDetector;
	private float lastX, lastY;
	private int lastPointerCount = 0;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A 20 dp margin on each side, converted to pixels with the screen density.
		horizontalPadding = 20 * getResources().getDisplayMetrics().density;
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scaling is about the fingers' focus point; the cover check right after may scale
				// back up or shift the image.
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				keepFrameCovered();
				invalidate();
				return true;
			}
		});
	}

	public void setCropImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		setupLayout();
	}

	/**
	 * 裁剪框内的图片部分
	 */
	public Bitmap clip() {
		// clip expects a bitmap to have been set; the inverse matrix turns frame coordinates into
		// bitmap pixel coordinates.
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		RectF rect = new RectF(frameRect);
		inverse.mapRect(rect);
		int x = Math.max(0, Math.round(rect.left));
		int y = Math.max(0, Math.round(rect.top));
		// Widths are capped by the bitmap edge so rounding cannot reach past it.
		int w = Math.min(bitmap.getWidth() - x, Math.round(rect.width()));
		int h = Math.min(bitmap.getHeight() - y, Math.round(rect.height()));
		return Bitmap.createBitmap(bitmap, x, y, w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setupLayout();
	}

	/**
	 * 裁剪框居中，图片按短边铺满裁剪框居中
	 */
	private void setupLayout() {
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// Frame side, e.g. a 1080x1600 view at density 3 gives padding 60 and side min(960, 1600)
		// = 960, with the frame top at 320.
		float size = Math.min(getWidth() - 2 * horizontalPadding, getHeight());
		frameRect.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
		// The larger ratio makes the bitmap cover the square: a 1920x1080 bitmap gets max(0.5,
		// 0.889) and becomes about 1707x960.
		float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate(frameRect.centerX() - bitmap.getWidth() * scale / 2, frameRect.centerY() - bitmap.getHeight() * scale / 2);
		invalidate();
	}

	private RectF imageRect() {
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rect);
		return rect;
	}

	/**
	 * 缩小、拖动后把图片拉回到盖满裁剪框
	 */
	private void keepFrameCovered() {
		RectF rect = imageRect();
		if (rect.width() < frameRect.width() || rect.height() < frameRect.height()) {
			// If a pinch left the image smaller than the frame, it is scaled up about the frame
			// centre by the factor that restores cover.
			float s = Math.max(frameRect.width() / rect.width(), frameRect.height() / rect.height());
			matrix.postScale(s, s, frameRect.centerX(), frameRect.centerY());
			rect = imageRect();
		}
		float dx = 0, dy = 0;
		// After cover is restored, each axis needs at most one shift, pulling the nearer edge back
		// to the frame.
		if (rect.left > frameRect.left) {
			dx = frameRect.left - rect.left;
		} else if (rect.right < frameRect.right) {
			dx = frameRect.right - rect.right;
		}
		if (rect.top > frameRect.top) {
			dy = frameRect.top - rect.top;
		} else if (rect.bottom < frameRect.bottom) {
			dy = frameRect.bottom - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			return false;
		}
		scaleDetector.onTouchEvent(event);
		// 以各手指的中点拖动图片，手指数变化时重新取起点
		float x = 0, y = 0;
		int count = event.getPointerCount();
		for (int i = 0; i < count; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x /= count;
		y /= count;
		// Moves only when the finger count matches the previous event, so adding or lifting a
		// finger moves the centroid without making the image jump.
		if (count == lastPointerCount && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			matrix.postTranslate(x - lastX, y - lastY);
			keepFrameCovered();
			invalidate();
		}
		lastX = x;
		lastY = y;
		lastPointerCount = count;
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		canvas.drawBitmap(bitmap, matrix, paint);
		// 框外蒙层
		path.reset();
		// EVEN_ODD fills the view minus the frame, dimming everything outside the crop square.
		path.setFillType(Path.FillType.EVEN_ODD);
		path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		path.addRect(frameRect, Path.Direction.CW);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xAA000000);
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		canvas.drawRect(frameRect, paint);
	}
}
