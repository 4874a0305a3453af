/*
 * Draws a map scale bar at the bottom-left corner: a 40 dp horizontal line with end ticks,
 * labelled with its length in meters. setMeters supplies the meters per pixel and triggers a
 * redraw, and nothing is drawn while that value is zero.
 */
package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ScaleView extends View{
	private Paint paint;
	private float density = 1.0f;
	private float meters;
	private NativeMapView map;
	private float[] scaleLines;
	
	public ScaleView(Context context) {
		super(context);
		initPaint();
	}
	
	private void initPaint() {
		density = getContext().getResources().getDisplayMetrics().density;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(0.0f);
		paint.setTextSize(10*density);
	}
	
	public void setMap(NativeMapView map) {
		this.map = map;
	}
	
	public void setMeters(float meters) {
		this.meters = meters;
		invalidate();
	}
	
	public void resetLines() {
		scaleLines = null;
		invalidate();
	}
	
	public void release() {
		paint = null;
		scaleLines = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Zero means no scale has been set yet, so the view stays blank.
		if(meters == 0) return;
		
		final float bottom = this.getHeight();
		// The segments are cached using the height at the first draw, so call resetLines after the
		// height changes.
		if(scaleLines == null) {
			scaleLines = new float[] {
				6*density, bottom - 10, 6*density, bottom,
				6*density, bottom - 5, 46*density, bottom - 5,
				46*density, bottom - 10, 46*density, bottom
			};
		}
		canvas.drawLines(scaleLines, paint);
		
		// The bar is 40*density pixels long, so with density 2 and 0.5 meters per pixel it reads
		// 40*2*0.5 = 40.00.
		float scaleValue = 40 * density * meters;
		canvas.drawText(String.format("%.2f", scaleValue) + "米", 
				11*density, bottom - 10*density, paint);
	}
}
