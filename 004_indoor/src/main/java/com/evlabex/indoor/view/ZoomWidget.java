package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlabex.indoor.util.Logger;

public class ZoomWidget extends LinearLayout{
	private ImageView zoomInButton;
	private ImageView zoomOutButton;
	private Bitmap zoomInNormal;
	private Bitmap zoomInPressed;
	private Bitmap zoomInDisabled;
	private Bitmap zoomOutNormal;
	private Bitmap zoomOutPressed;
	private Bitmap zoomOutDisabled;
	private boolean zoomInEnabled = true;
	private boolean zoomOutEnabled = true;
	private boolean animated = false;
	private NativeMapView map;
	
	public ZoomWidget(Context context) {
		super(context);
		zoomInButton = new ImageView(context);
		zoomOutButton = new ImageView(context);
		
		zoomInButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(zoomInEnabled) {
						zoomInButton.setImageBitmap(zoomInPressed);
					}
					return true;
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					if(zoomInEnabled) {
						zoomInButton.setImageBitmap(zoomInNormal);
						if(animated) {
							map.scaleMap(3.0f);
						}
					}
					
				}
				return false;
			}
		});
		
		zoomOutButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(zoomOutEnabled) {
						zoomOutButton.setImageBitmap(zoomOutPressed);
					}
					return true;
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					if(zoomOutEnabled) {
						zoomOutButton.setImageBitmap(zoomOutNormal);
						if(animated) {
							map.scaleMap(-3.0f);
						}
					}
				}
				return false;
			}
		});
	}
	
	public void setBitmaps(Bitmap[] zoomInBitmaps, Bitmap[] zoomOutBitmaps) {
		if(zoomInBitmaps == null || zoomInBitmaps.length!= 3 
				|| zoomOutBitmaps == null || zoomOutBitmaps.length!= 3) {
			return;
		}

		this.zoomInNormal = zoomInBitmaps[0];
		this.zoomInPressed = zoomInBitmaps[1];
		this.zoomInDisabled = zoomInBitmaps[2];
		
		this.zoomOutNormal = zoomOutBitmaps[0];
		this.zoomOutPressed = zoomOutBitmaps[1];
		this.zoomOutDisabled = zoomOutBitmaps[2];
		
		zoomInButton.setImageBitmap(zoomInNormal);
		zoomOutButton.setImageBitmap(zoomOutNormal);
		
		LayoutParams layoutParams = new LayoutParams(2 * zoomInNormal.getWidth(), zoomInNormal.getHeight());
		layoutParams.gravity = Gravity.CENTER;
		this.setLayoutParams(layoutParams);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(zoomInButton);
		this.addView(zoomOutButton);
	}
	
	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public void setMap(NativeMapView map) {
		this.map = map;
	}

	public void updateZoomState() {
		float[] maxAndMinZoomRatio = map.getMaxAndMinZoomRatio();
		if(maxAndMinZoomRatio == null || maxAndMinZoomRatio.length != 2) {
			return;
		}
		float currentZoomRatio = map.getCurrentZoomRatio();
		Logger.log("ZoomWidget", "zoom updated: %.2f, range: [%.2f, %.2f]", 
				currentZoomRatio, maxAndMinZoomRatio[0], maxAndMinZoomRatio[1]);
		zoomInEnabled = currentZoomRatio < maxAndMinZoomRatio[0];
		zoomOutEnabled = currentZoomRatio > maxAndMinZoomRatio[1];
		
		zoomInButton.setImageBitmap(zoomInEnabled ? zoomInNormal : zoomInDisabled);
		zoomOutButton.setImageBitmap(zoomOutEnabled ? zoomOutNormal : zoomOutDisabled);
	}

	public void recycleBitmaps() {
		if(zoomInNormal != null) {
			zoomInNormal.recycle();
			zoomInNormal = null;
		}
		if(zoomInPressed != null) {
			zoomInPressed.recycle();
			zoomInPressed = null;
		}
		if(zoomInDisabled != null) {
			zoomInDisabled.recycle();
			zoomInDisabled = null;
		}
		if(zoomOutNormal != null) {
			zoomOutNormal.recycle();
			zoomOutNormal = null;
		}
		if(zoomOutPressed != null) {
			zoomOutPressed.recycle();
			zoomOutPressed = null;
		}
		if(zoomOutDisabled != null) {
			zoomOutDisabled.recycle();
			zoomOutDisabled = null;
		}
		zoomInButton = null;
		zoomOutButton = null;
	}
}
