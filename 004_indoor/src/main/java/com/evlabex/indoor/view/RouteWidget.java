package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlabex.indoor.util.Logger;

public class RouteWidget extends LinearLayout{
	private boolean enabled = false;
	private float density = 1.0f;
	private Bitmap prevBitmap;
	private Bitmap nextBitmap;
	private Bitmap endBitmap;
	private Bitmap labelBackground;
	
	private ImageView prevButton;
	private ImageView nextButton;
	private TextView distanceText;
	private TextView  floorLabel;
	private LinearLayout buttonBar;
	
	private NativeMapView map;
	private int[] routeDistances;
	private String[] floorNames;
	private int currentIndex = 0;
	private Context context;
	
	public RouteWidget(Context context) {
		super(context);
		this.context = context;
		density = getContext().getResources().getDisplayMetrics().density;
		
		floorLabel = new TextView(context);
		distanceText = new TextView(context);
		
		prevButton = new ImageView(context);
		nextButton = new ImageView(context);
		buttonBar = new LinearLayout(context);
	}
	
	public void setBitmaps(Bitmap[] bitmaps) {
		if(bitmaps != null && bitmaps.length >= 4) {
			this.prevBitmap = bitmaps[0];
			this.nextBitmap = bitmaps[1];
			this.endBitmap = bitmaps[2];
			this.labelBackground = bitmaps[3];
		}
		
		LayoutParams layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(layout);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		
		LinearLayout labelLayout = new LinearLayout(context);

		labelLayout.setOrientation(LinearLayout.VERTICAL);
		floorLabel.setTextColor(Color.WHITE);
		floorLabel.setTextSize(20.0f);
		floorLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		floorLabel.setGravity(Gravity.CENTER);
		floorLabel.setBackground(new BitmapDrawable(labelBackground));
		
		LayoutParams labelLayoutParam = new LayoutParams((int)(45*density), (int)(45*density));
		labelLayoutParam.gravity = Gravity.TOP | Gravity.RIGHT; 
		labelLayoutParam.topMargin = (int)(6*density);
		labelLayoutParam.rightMargin = (int)(6*density);
		labelLayout.addView(floorLabel, labelLayoutParam);
		this.addView(labelLayout, new LayoutParams(LayoutParams.FILL_PARENT, this.getHeight() - (int)(50*density) - 4));
		
		View divideView = new View(context); //line
		divideView.setBackgroundColor(0xffd0d0d0);
		this.addView(divideView, new LayoutParams(LayoutParams.FILL_PARENT, 4));
		
		prevButton.setImageBitmap(prevBitmap);
		prevButton.setVisibility(View.GONE);
		prevButton.setPadding(10, 10, 10, 10);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(currentIndex == 0) {
					onRouteExit();
					return;
				}
				map.gotoPreviousRoutingFloor();
				currentIndex--;
				updateView();
			}
		});
		
		nextButton.setImageBitmap(nextBitmap);
		nextButton.setVisibility(View.GONE);
		nextButton.setPadding(10, 10, 10, 10);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(currentIndex == routeDistances.length - 1) {
					onRouteExit();
					return;
				}
				currentIndex++;
				updateView();
				map.gotoNextRoutingFloor();
			}
		});
		
		LayoutParams buttonParams = new LayoutParams((int)(30*density), (int)(30*density));
		buttonParams.leftMargin = (int)(10*density);
		buttonParams.rightMargin = (int)(10*density);
		buttonParams.gravity = Gravity.CENTER_VERTICAL;
		
		distanceText.setTextColor(0xff333333);
		distanceText.setTextSize(18.0f);
		distanceText.setGravity(Gravity.CENTER);
		
		LayoutParams labelParams = new LayoutParams(0, (int)(50*density));
		labelParams.weight = 1.0f;
		labelParams.gravity = Gravity.CENTER;
		
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		buttonBar.setBackgroundColor(0xe0f0f0f0);
		buttonBar.addView(prevButton, buttonParams);
		buttonBar.addView(distanceText, labelParams);
		buttonBar.addView(nextButton, buttonParams);
		
		LayoutParams barLp = new LayoutParams(LayoutParams.FILL_PARENT, (int)(50*density));
		this.addView(buttonBar, barLp);
	}
	
	public void setRouteEnabled(boolean enable) {
		this.enabled = enable;
	}
	
	public void setMap(NativeMapView map) {
		this.map = map;
	}
	
	public void onRouteEnter() {
		if(!enabled) {
			return;
		}
		
		routeDistances = map.getRouteResult();
		floorNames = map.getRouteFloorNames();
		currentIndex = 0;
		
		if(routeDistances == null || floorNames == null
				|| routeDistances.length != floorNames.length) {
			return;
		}
		Logger.log("RouteWidget", "onRouteEnter, size: " + routeDistances.length);
		updateView();
		this.setVisibility(View.VISIBLE);
	}
	
	/*
	 * clear the routing status and hide the widget
	 */
	public void onRouteExit() {
		if(!enabled) {
			return;
		}
		Logger.log("RouteWidget", "onRouteExit");
		map.exitRouteShowingMode();
		map.clearRoute();
		
		this.routeDistances = null;
		this.setVisibility(View.GONE);
	}
	
	private void updateView() {
		if(routeDistances == null || floorNames == null) {
			onRouteExit();
			return;
		}
		
		if(routeDistances.length == 1) {	//only one
			prevButton.setVisibility(View.GONE);
			nextButton.setImageBitmap(endBitmap);
			nextButton.setVisibility(View.VISIBLE);
		} else {
			if(currentIndex == 0) {
				prevButton.setImageBitmap(endBitmap);
				nextButton.setImageBitmap(nextBitmap);
			} else if(currentIndex == routeDistances.length - 1) {
				prevButton.setImageBitmap(prevBitmap);
				nextButton.setImageBitmap(endBitmap);
			} else {
				prevButton.setImageBitmap(prevBitmap);
				nextButton.setImageBitmap(nextBitmap);
			}
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
		}
		
		distanceText.setText("步行" + routeDistances[currentIndex] + "米");
		floorLabel.setText(floorNames[currentIndex]);
	}

	public void recycleBitmaps() {
		if(prevBitmap != null) {
			prevBitmap.recycle();
			prevBitmap = null;
		}
		if(nextBitmap != null) {
			nextBitmap.recycle();
			nextBitmap = null;
		}
		
		routeDistances = null;
		floorNames = null;
	}
}
