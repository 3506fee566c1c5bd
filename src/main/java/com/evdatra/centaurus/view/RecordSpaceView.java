/*
 * Draws a vertical column of filled circles whose radius equals the canvas width, separated by a
 * 2dp gap scaled by screen density.
 */
package com.evdatra.centaurus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.evdatra.centaurus.R;

public class RecordSpaceView extends View {
	public static final	String LOG_TAG = "RecordSpaceView";
	private float density;
	private int dividerDp = 2;
	private int color = getResources().getColor(R.color.white);

	public RecordSpaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		Log.v(LOG_TAG, "density:"+density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Converts the 2dp gap to pixels; for example, density 2 gives 4 px.
		float dividerPx = dividerDp*density;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		float width = canvas.getWidth();
		// Centres sit at x = width, so only the left half of each circle falls inside the canvas;
		// with width 10 and a 4 px gap, centres are at y = 14, 38, 62 and so on, up to the canvas
		// height.
		float yMove = width+dividerPx;
		while(yMove<=canvas.getHeight()){
			canvas.drawCircle(width, yMove, width, paint);
			yMove+=width*2+dividerPx;
			Log.v(LOG_TAG, "width:"+width+", yMove:"+yMove);
		}
	}
	/**
	 * Does not redraw the view; the new color is used on the next draw.
	 */
	public void setColor(int color){
		this.color = color;
	}
}
