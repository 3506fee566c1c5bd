/*
 * Draws one anti-aliased pink circle outline, 2 pixels wide, sized from the view's width.
 */
package com.evdatra.centaurus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.evdatra.centaurus.R;

public class GradualChangeRoundView extends View {
	private Paint paint = new Paint();
	private int borderColor = getResources().getColor(R.color.pink);
	private boolean isShowBorder = true;;

	public GradualChangeRoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(borderColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Centre is moved 2 px right and 2 px up from the middle; for example, a 100x100 view
		// gives centre (52,48) and radius 46.
		int cy = getHeight()/2-2;
		int cx = getWidth()/2+2;
		int radius = getWidth()/2-4;
		canvas.drawCircle(cx, cy, radius, paint);
		Log.d("GradualChangeRoundView", "radius:"+ radius);
	}
}
