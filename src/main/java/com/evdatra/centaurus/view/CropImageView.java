/*
 * An image cropper. setupLayout fits the bitmap into the padded view by one scale factor and
 * records where it lands in imageRect. initFrame then centres a crop frame of the current ratio in
 * that area. Touches move the frame or drag a corner, always within imageRect, and onDraw paints a
 * dimmed overlay, the frame, guides and handles. getCroppedBitmap divides view coordinates by the
 * same scale to cut bitmap pixels. Any new bitmap, size, scaling flag or rotation runs setupLayout
 * again, which resets the frame.
 */
package com.evdatra.centaurus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.evdatra.centaurus.R;

/**
 * 图片裁剪控件：图片按控件大小居中适配显示，上面一个按比例的裁剪框，拖框内移动、拖四角缩放；
 * getCroppedBitmap() 按图片像素坐标裁出框内部分（CIRCLE 模式框外透明）
 */
public class CropImageView extends ImageView {

	/**
	 * 裁剪框比例，顺序与 attrs.xml 中 cropMode 的取值一致
	 */
	public enum CropMode {
		/**
		 * Chosen by ordinal from the cropMode attribute, so reordering these constants changes
		 * what existing layouts select.
		 */
		RATIO_1_1, RATIO_16_9, RATIO_CUSTOM, CIRCLE
	}

	public enum RotateDegrees {
		ROTATE_90D(90), ROTATE_180D(180), ROTATE_270D(270);

		private final int value;

		RotateDegrees(int value) {
			this.value = value;
		}
	}

	/**
	 * 辅助线、拖动点的显示方式，顺序与 attrs.xml 中的取值一致
	 */
	private enum ShowMode {
		/**
		 * Also picked by ordinal from XML; the default 0 is SHOW_ALWAYS.
		 */
		SHOW_ALWAYS, SHOW_ON_TOUCH, NOT_SHOW
	}

	private Bitmap bitmap;
	private Matrix matrix = new Matrix();
	/**
	 * View pixels per bitmap pixel; both the image matrix and the crop arithmetic use it.
	 */
	private float scale = 1f;
	private RectF imageRect = new RectF();// 图片在控件中的显示区域
	private RectF frameRect = new RectF();// 裁剪框
	private CropMode cropMode;
	private int customRatioX = 1;
	private int customRatioY = 1;
	private boolean scaling = false;// true时小图也放大铺满控件
	private int overlayColor, frameColor, handleColor, guideColor;
	private ShowMode guideShowMode, handleShowMode;
	private float handleSize, touchPadding, minFrameSize, frameStrokeWeight, guideStrokeWeight, initialFrameScale;
	private boolean cropEnabled;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();
	/**
	 * touchArea encodes corners so that even values are left corners and values below 4 are top
	 * corners, which resizeFrame relies on.
	 */
	private int touchArea = 0;// 0 未触摸，1 移动裁剪框，2~5 拖动左上、右上、左下、右下角
	private float lastX, lastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CropImageView);
		int imgSrc = a.getResourceId(R.styleable.CropImageView_imgSrc, 0);
		// An out-of-range integer in XML would throw here, since values() is indexed directly.
		cropMode = CropMode.values()[a.getInt(R.styleable.CropImageView_cropMode, 0)];
		setBackgroundColor(a.getColor(R.styleable.CropImageView_backgroundColor, 0xFF222222));
		overlayColor = a.getColor(R.styleable.CropImageView_overlayColor, 0xAA111111);
		frameColor = a.getColor(R.styleable.CropImageView_frameColor, Color.WHITE);
		handleColor = a.getColor(R.styleable.CropImageView_handleColor, Color.WHITE);
		guideColor = a.getColor(R.styleable.CropImageView_guideColor, 0xAAFFFFFF);
		guideShowMode = ShowMode.values()[a.getInt(R.styleable.CropImageView_guideShowMode, 0)];
		handleShowMode = ShowMode.values()[a.getInt(R.styleable.CropImageView_handleShowMode, 0)];
		handleSize = a.getDimension(R.styleable.CropImageView_handleSize, 14 * density);
		touchPadding = a.getDimension(R.styleable.CropImageView_touchPadding, 0);
		minFrameSize = a.getDimension(R.styleable.CropImageView_minFrameSize, 50 * density);
		frameStrokeWeight = a.getDimension(R.styleable.CropImageView_frameStrokeWeight, 3 * density);
		guideStrokeWeight = a.getDimension(R.styleable.CropImageView_guideStrokeWeight, density);
		cropEnabled = a.getBoolean(R.styleable.CropImageView_cropEnabled, true);
		initialFrameScale = a.getFloat(R.styleable.CropImageView_initialFrameScale, 1f);
		a.recycle();
		if (imgSrc != 0) {
			setImageBitmap(BitmapFactory.decodeResource(getResources(), imgSrc));
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		bitmap = bm;
		super.setImageBitmap(bm);
		// The layout step does nothing until the view has a size; onSizeChanged runs it again
		// later.
		setupLayout();
	}

	/**
	 * 当前图片（旋转后的）
	 */
	public Bitmap getImageBitmap() {
		return bitmap;
	}

	public void setScaling(boolean scaling) {
		this.scaling = scaling;
		setupLayout();
	}

	public void setCropMode(CropMode mode) {
		cropMode = mode;
		// The frame is rebuilt from imageRect, so any moved or resized frame is discarded when the
		// mode changes.
		initFrame();
		invalidate();
	}

	/**
	 * 按 宽:高 = ratioX:ratioY 裁剪
	 */
	public void setCustomRatio(int ratioX, int ratioY) {
		customRatioX = ratioX;
		customRatioY = ratioY;
		setCropMode(CropMode.RATIO_CUSTOM);
	}

	public void rotateImage(RotateDegrees degrees) {
		if (bitmap == null) {
			return;
		}
		Matrix m = new Matrix();
		m.postRotate(degrees.value);
		// The rotated copy replaces the current bitmap, so later crops work on rotated pixels and
		// the frame is centred again.
		setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
	}

	/**
	 * 裁剪框内的图片部分，按原图像素裁剪
	 */
	public Bitmap getCroppedBitmap() {
		// With cropping off or no image, the whole current bitmap (or null) is returned unchanged.
		if (bitmap == null || !cropEnabled) {
			return bitmap;
		}
		// View offset to bitmap pixels, e.g. frame left 400, image left 250 and scale 0.5 give x =
		// 300; negative results are clamped to 0.
		int x = Math.max(0, Math.round((frameRect.left - imageRect.left) / scale));
		int y = Math.max(0, Math.round((frameRect.top - imageRect.top) / scale));
		// Width and height are capped so x + w never passes the bitmap edge, which absorbs
		// rounding at the right and bottom.
		int w = Math.min(bitmap.getWidth() - x, Math.round(frameRect.width() / scale));
		int h = Math.min(bitmap.getHeight() - y, Math.round(frameRect.height() / scale));
		Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, w, h);
		if (cropMode != CropMode.CIRCLE) {
			return cropped;
		}
		// For CIRCLE, a filled circle is drawn first and SRC_IN keeps only the cropped pixels
		// inside it, leaving the corners transparent.
		Bitmap circle = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(circle);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, p);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(cropped, 0, 0, p);
		return circle;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setupLayout();
	}

	/**
	 * 图片居中适配到控件内，裁剪框重新放到图片中间
	 */
	private void setupLayout() {
		int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewH = getHeight() - getPaddingTop() - getPaddingBottom();
		if (bitmap == null || viewW <= 0 || viewH <= 0) {
			return;
		}
		// Fit scale, e.g. a 1000x800 area and a 2000x1000 bitmap give min(0.5, 0.8) = 0.5. Without
		// scaling it is capped at 1, so small images keep their size.
		scale = Math.min((float) viewW / bitmap.getWidth(), (float) viewH / bitmap.getHeight());
		if (!scaling) {
			scale = Math.min(scale, 1f);
		}
		// Centres the scaled image: continuing the example, it is 1000x500, so left = padding and
		// top = padding + 150.
		float left = getPaddingLeft() + (viewW - bitmap.getWidth() * scale) / 2;
		float top = getPaddingTop() + (viewH - bitmap.getHeight() * scale) / 2;
		imageRect.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
		matrix.setScale(scale, scale);
		matrix.postTranslate(left, top);
		setImageMatrix(matrix);
		initFrame();
		invalidate();
	}

	private float ratio() {
		if (cropMode == CropMode.RATIO_16_9) {
			return 16f / 9;
		}
		if (cropMode == CropMode.RATIO_CUSTOM) {
			return (float) customRatioX / customRatioY;
		}
		return 1f;
	}

	private void initFrame() {
		float w = imageRect.width();
		float h = imageRect.height();
		// Picks the largest rectangle of the ratio that fits: in a 1000x500 area with ratio 1, w
		// becomes 500 and h stays 500.
		if (w > h * ratio()) {
			w = h * ratio();
		} else {
			h = w / ratio();
		}
		// initialFrameScale shrinks that largest frame around the image centre; 1 fills one full
		// dimension.
		w *= initialFrameScale;
		h *= initialFrameScale;
		frameRect.set(imageRect.centerX() - w / 2, imageRect.centerY() - h / 2, imageRect.centerX() + w / 2, imageRect.centerY() + h / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null || !cropEnabled) {
			return;
		}
		// 框外蒙层
		path.reset();
		// EVEN_ODD with both shapes fills only the area between them, so the overlay dims the
		// image outside the frame and leaves the inside clear.
		path.setFillType(Path.FillType.EVEN_ODD);
		path.addRect(imageRect, Path.Direction.CW);
		if (cropMode == CropMode.CIRCLE) {
			// CIRCLE uses ratio 1, so the frame's width is also its height and half of it is the
			// circle's radius.
			path.addCircle(frameRect.centerX(), frameRect.centerY(), frameRect.width() / 2, Path.Direction.CW);
		} else {
			path.addRect(frameRect, Path.Direction.CW);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(overlayColor);
		canvas.drawPath(path, paint);
		// 裁剪框
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(frameColor);
		paint.setStrokeWidth(frameStrokeWeight);
		canvas.drawRect(frameRect, paint);
		// 三等分辅助线
		if (isShown(guideShowMode)) {
			paint.setColor(guideColor);
			paint.setStrokeWidth(guideStrokeWeight);
			for (int i = 1; i < 3; i++) {
				float x = frameRect.left + frameRect.width() * i / 3;
				float y = frameRect.top + frameRect.height() * i / 3;
				canvas.drawLine(x, frameRect.top, x, frameRect.bottom, paint);
				canvas.drawLine(frameRect.left, y, frameRect.right, y, paint);
			}
		}
		// 四角拖动点
		if (isShown(handleShowMode)) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(handleColor);
			canvas.drawCircle(frameRect.left, frameRect.top, handleSize / 2, paint);
			canvas.drawCircle(frameRect.right, frameRect.top, handleSize / 2, paint);
			canvas.drawCircle(frameRect.left, frameRect.bottom, handleSize / 2, paint);
			canvas.drawCircle(frameRect.right, frameRect.bottom, handleSize / 2, paint);
		}
	}

	private boolean isShown(ShowMode mode) {
		// SHOW_ON_TOUCH shows guides or handles only from a down on the frame or a corner until
		// the finger is lifted.
		return mode == ShowMode.SHOW_ALWAYS || (mode == ShowMode.SHOW_ON_TOUCH && touchArea != 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null || !cropEnabled) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The area is picked once, on the down event; later moves keep acting on the same
			// frame part even if the finger leaves it.
			touchArea = touchArea(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchArea == 1) {
				moveFrame(event.getX() - lastX, event.getY() - lastY);
			} else if (touchArea > 1) {
				resizeFrame(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchArea = 0;
			break;
		}
		// lastX and lastY are updated on every event, so each move applies only the change since
		// the previous event.
		lastX = event.getX();
		lastY = event.getY();
		invalidate();
		// Returning true claims the gesture, which is needed to receive the following move and up
		// events.
		return true;
	}

	private int touchArea(float x, float y) {
		// A corner counts as hit when the touch lies inside a square of half-side handleSize +
		// touchPadding around it. Corners are checked before the frame body, so they win near the
		// edges.
		float r = handleSize + touchPadding;
		float[] cornerX = { frameRect.left, frameRect.right, frameRect.left, frameRect.right };
		float[] cornerY = { frameRect.top, frameRect.top, frameRect.bottom, frameRect.bottom };
		for (int i = 0; i < 4; i++) {
			if (Math.abs(x - cornerX[i]) <= r && Math.abs(y - cornerY[i]) <= r) {
				return i + 2;
			}
		}
		return frameRect.contains(x, y) ? 1 : 0;
	}

	/**
	 * 移动裁剪框，不出图片范围
	 */
	private void moveFrame(float dx, float dy) {
		// Clamps the shift so no edge crosses imageRect, e.g. a frame 20 px from the left image
		// edge can move at most 20 px left.
		dx = Math.max(imageRect.left - frameRect.left, Math.min(imageRect.right - frameRect.right, dx));
		dy = Math.max(imageRect.top - frameRect.top, Math.min(imageRect.bottom - frameRect.bottom, dy));
		frameRect.offset(dx, dy);
	}

	/**
	 * 拖动一角缩放裁剪框：对角不动，保持比例，不小于 minFrameSize，不出图片范围
	 */
	private void resizeFrame(float x, float y) {
		// The dragged corner's opposite corner stays fixed; for 2 (top-left) the fixed point is
		// the right and bottom edges.
		boolean leftCorner = touchArea % 2 == 0;
		boolean topCorner = touchArea < 4;
		float fixedX = leftCorner ? frameRect.right : frameRect.left;
		float fixedY = topCorner ? frameRect.bottom : frameRect.top;
		float maxW = leftCorner ? fixedX - imageRect.left : imageRect.right - fixedX;
		float maxH = topCorner ? fixedY - imageRect.top : imageRect.bottom - fixedY;
		// The larger of the horizontal drag and the vertical drag times the ratio sets the width,
		// e.g. ratio 1, fixed (600,650), touch (300,500) gives max(300,150) = 300.
		float w = Math.max(Math.abs(x - fixedX), Math.abs(y - fixedY) * ratio());
		// The minimum keeps the shorter side at least minFrameSize: for 16:9 the width must be at
		// least about 1.78 times minFrameSize.
		w = Math.max(w, minFrameSize * Math.max(1f, ratio()));
		// The image bounds are applied last, so they win over the minimum when the space on that
		// side is smaller.
		w = Math.min(w, Math.min(maxW, maxH * ratio()));
		float h = w / ratio();
		float left = leftCorner ? fixedX - w : fixedX;
		float top = topCorner ? fixedY - h : fixedY;
		frameRect.set(left, top, left + w, top + h);
	}
}
