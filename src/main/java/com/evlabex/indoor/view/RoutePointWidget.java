/*
 * Shows a bottom panel for the selected POI: its name, plus two touch buttons that set that POI as
 * route start or end on a NativeMapView and then run routing. The constructor creates the child
 * views, and buildLayout arranges them and attaches the touch handlers. setMap must be called
 * before setSelectedPoi gets a non-zero id, and before a button is released while routeReady is
 * true. Button releases read the current routeReady, selectedPoiId and routeRule fields, so later
 * setter calls change what the next tap does.
 */
package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlabex.indoor.sdk.MapProxy;
import com.evlabex.indoor.util.IndoorLog;

public class RoutePointWidget extends LinearLayout  {

	private LinearLayout startContainer, endContainer;
	private TextView nameText, startLabel, endLabel;
	private ImageView startIconView, endIconView;

	private Context context;

	private NativeMapView map;
	/**
	 * Buttons only change the route while this is true; otherwise a release just restores the
	 * button colour.
	 */
	private boolean routeReady = false;

	private float density = 1.0f;
	private int screenWidth;

	private Bitmap startIcon;
	private Bitmap endIcon;
	/**
	 * Zero means no POI is selected: the end button ignores it and setSelectedPoi leaves the name
	 * text unchanged.
	 */
	private long selectedPoiId = 0;
	/**
	 * Passed to every doRoute call made from either button.
	 */
	private int routeRule = MapProxy.ROUTE_RULE_ELEVATOR_FIRST;

	public RoutePointWidget(Context context) {
		super(context);
		this.context = context;

		// Converts dp sizes to pixels in buildLayout; for example, at density 2 the 80dp panel is
		// 160px tall.
		density = getContext().getResources().getDisplayMetrics().density;
		screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		
		init();
	}

	/**
	 * Creates the child views up front so that setSelectedPoi can set the name text before or
	 * after buildLayout.
	 */
	private void init() {
		nameText = new TextView(context);
		startLabel = new TextView(context);
		endLabel = new TextView(context);
		startIconView = new ImageView(context);
		endIconView = new ImageView(context);
		startContainer = new LinearLayout(context);
		endContainer = new LinearLayout(context);
	}

	public void buildLayout(Bitmap[] icons) {

		// With null or fewer than two icons, the previous bitmaps are kept, which are null on
		// first use, so the icon views show nothing.
		if (icons != null && icons.length >= 2) {
			startIcon = icons[0];
			endIcon = icons[1];
		}

		// 主layer
		setLayoutParams(new LinearLayout.LayoutParams(screenWidth, (int) (80 * density)));
		// The 4px and 2px dividers are taken from the panel height first, and the name row and the
		// button row split the rest by weight 1 each; at density 2 that is (160 - 6) / 2 = 77px
		// each.
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(0xe0f0f0f0);
		
		// 第一条 - divider的分隔线
		View divider0 = new View(context);
		divider0.setBackgroundColor(0xffdfdfdf);
		LinearLayout.LayoutParams divider0Params = new LinearLayout.LayoutParams(screenWidth, 4);
		divider0Params.gravity = Gravity.TOP;
		addView(divider0, divider0Params);

		// 第二条 - POI标题
		nameText.setTextColor(0xff666666);
		nameText.setTextSize(20);
		nameText.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(screenWidth, 0);
		nameParams.leftMargin = (int) (10 * density);
		nameParams.weight = 1;
		addView(nameText, nameParams);

		// 第三条 - divider
		View divider1 = new View(context);
		divider1.setBackgroundColor(0xffdfdfdf);
		LinearLayout.LayoutParams divider1Params = new LinearLayout.LayoutParams(
				screenWidth - 40, 2);
		divider1Params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		addView(divider1, divider1Params);

		// 第四条 - 两个按钮，和divider分隔
		// 左边为起点设置
		startLabel.setTextColor(0xff333333);
		startLabel.setTextSize(20);
		startLabel.setText("设为起点");
		startLabel.setGravity(Gravity.CENTER);

		startIconView.setImageBitmap(startIcon);
		startIconView.setPadding(0, 0, 16, 0);

		startContainer.setOrientation(LinearLayout.HORIZONTAL);
		startContainer.setGravity(Gravity.CENTER);
		startContainer.addView(startIconView);
		startContainer.addView(startLabel);
		startContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// DOWN is consumed so that the matching UP reaches this listener.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startContainer.setBackgroundColor(0xe0bebebe);
					return true;
				} else if(event.getAction() == MotionEvent.ACTION_UP)  {
					
					startContainer.setBackgroundColor(0xe0f0f0f0);
					
					// Unlike the end button, this sets the start even when selectedPoiId is 0.
					if (routeReady) { 
						IndoorLog.verbose("POIWidget", "start POI: " +  selectedPoiId);
						map.setRouteStartByID(selectedPoiId);
						map.doRoute(routeRule);
					}
					
					return true;
				}
				
				return false;
			}
		});

		// 右边为终点设置
		endLabel.setTextColor(0xff333333);
		endLabel.setTextSize(20); 
		endLabel.setText("设为终点");
		endLabel.setGravity(Gravity.CENTER);
		
		endIconView.setImageBitmap(endIcon);
		endIconView.setPadding(0, 0, 16, 0);
		
		endContainer.setOrientation(LinearLayout.HORIZONTAL);
		endContainer.setGravity(Gravity.CENTER);
		endContainer.addView(endIconView);
		endContainer.addView(endLabel);
		endContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					endContainer.setBackgroundColor(0xe0bebebe);
					return true;
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					
					endContainer.setBackgroundColor(0xe0f0f0f0);
					
					if (routeReady) { 
						IndoorLog.verbose("POIWidget", "end POI: " + selectedPoiId); 
						// A release with no POI selected falls through and returns false.
						if (selectedPoiId != 0) {
							map.setRouteEndByID(selectedPoiId);
							map.doRoute(routeRule);
							return true;
						}
					}
				}
				
				return false;
			}
		});

		// 两个按钮分隔的divider
		LinearLayout btnLayout = new LinearLayout(context);
		View divider2 = new View(context);
		divider2.setBackgroundColor(0xffe6e6e6);
		LinearLayout.LayoutParams divider2Params = new LinearLayout.LayoutParams(4,
				(int) (40.0 * density) - 10);
		divider2Params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		// 添加到button layout
		LinearLayout.LayoutParams btnContainerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		btnContainerParams.gravity = Gravity.CENTER;
		btnContainerParams.weight = 1;
		btnLayout.setOrientation(LinearLayout.HORIZONTAL);

		btnLayout.addView(startContainer, btnContainerParams);
		btnLayout.addView(divider2, divider2Params);
		btnLayout.addView(endContainer, btnContainerParams);
		

		// 最后这个layout再在pane中添加
		LinearLayout.LayoutParams selfParams =
				new LinearLayout.LayoutParams(screenWidth, 0);
		selfParams.weight = 1;
		addView(btnLayout, selfParams);
	}

	public void setRouteReady(boolean ready) {
		this.routeReady = ready;
	}

	public void setMap(NativeMapView map) {
		this.map = map;
	}
	
	public void setRouteRule(int rule) {
		this.routeRule = rule;
	}
	
	public void setSelectedPoi(long poiId) {
		selectedPoiId = poiId;
		if (poiId != 0) {
			// Needs map already set, because the name is looked up through it.
			nameText.setText(map.getUnitName(poiId));
		}
	}
	
	/**
	 * Recycles the icons and clears the fields, so a later buildLayout needs new icons to show
	 * any.
	 */
	public void releaseBitmaps() {
		if (startIcon != null) {
			startIcon.recycle();
			startIcon = null;
		}
		
		if (endIcon != null) {
			endIcon.recycle();
			endIcon = null;
		}
	}
}
