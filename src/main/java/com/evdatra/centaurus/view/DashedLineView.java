/*
 * Draws a horizontal dashed line across the view's full width at half its height. The paint is set
 * up once in the constructor from two attribute sets, where line_color overrides lineColor, whose
 * default is gray, and the dash lengths follow the stroke weight.
 */
package com.evdatra.centaurus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.evdatra.centaurus.R;

/**
 * 虚线分割线：沿控件宽度在垂直中间画一条水平虚线
 * 颜色取 line_color，未设时取 lineColor；线宽取 line_weight
 */
public class DashedLineView extends View {
	private Paint paint = new Paint();
	private Path path = new Path();

	public DashedLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.dashedline);
		int color = a.getColor(R.styleable.dashedline_lineColor, Color.GRAY);
		a.recycle();
		a = context.obtainStyledAttributes(attrs, R.styleable.DashedLineViewExtendAttribute);
		// The colour read from the first set is the default here, so line_color replaces it only
		// when given.
		color = a.getColor(R.styleable.DashedLineViewExtendAttribute_line_color, color);
		// The weight is a dimension already in pixels; without the attribute it is 1 pixel.
		float weight = a.getDimension(R.styleable.DashedLineViewExtendAttribute_line_weight, 1);
		a.recycle();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		paint.setStrokeWidth(weight);
		// Dashes are 4 weights long with 3-weight gaps, e.g. weight 2 gives 8 px on and 6 px off.
		paint.setPathEffect(new DashPathEffect(new float[] { weight * 4, weight * 3 }, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 用Path画：硬件加速下drawLine不画虚线效果
		path.reset();
		path.moveTo(0, getHeight() / 2f);
		path.lineTo(getWidth(), getHeight() / 2f);
		canvas.drawPath(path, paint);
	}
}
