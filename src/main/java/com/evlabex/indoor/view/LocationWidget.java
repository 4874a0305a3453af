/*
 * Drives a location button and moves the map's marker from LocateAgent results. A tap starts a
 * one-shot locate; tracking keeps results flowing. The listener turns each result into map pixels,
 * then either jumps the map there (first result or tap) or, for tracked results, checks floor
 * changes and sends the point to the LocationSmoother in route mode or straight to the marker.
 * Handler message 0 returns the button to idle, and repeated failures clear the marker.
 */
package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlabex.indoor.sdk.location.LocateAgent;
import com.evlabex.indoor.sdk.location.Location;
import com.evlabex.indoor.sdk.location.LocationListener;
import com.evlabex.indoor.util.IndoorLog;
import com.evlabex.indoor.util.LocationSmoother;

/**
 * 定位组件
 */
public class LocationWidget extends LinearLayout {
	private NativeMapView map;
	private ImageView imageView;
	private Bitmap idleBitmap;
	private Bitmap activeBitmap;
	private LocateAgent locateAgent;

	private boolean locating = false; //正在定位
	private boolean locatingEnabled = false; //定位键开启
	private boolean tracking = true; //追踪模式(持续定位)
	/**
	 * Failed results in a row since the last success; the tenth clears the marker.
	 */
	private int failCount = 0;

	private LocationSmoother routeHelper;
	private boolean routeMode = false; //路线模式
	private boolean routeEnabled = false; //路线模式开启
	private boolean firstLoad = true;
	private long lastFloorId = -1;
	private int floorChangeCount = 0;//楼层置信计数
	private boolean autoStart = true; //是否自动启动

	public LocationWidget(Context context) {
		super(context);
		imageView = new ImageView(context);
		
		/**
		 * 对定位按钮做绑定
		 * 点击事件切换定位状态
		 */
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!locatingEnabled || locateAgent == null) {
					return ;
				}
				if (locating) {
					// Dropping any queued message 0 keeps a pending reset from firing after the
					// user has stopped.
					handler.removeMessages(0);
					locating = false;
					imageView.setImageBitmap(idleBitmap);
				} else {
					locating = true;
					// The agent is started only if tracking has not already started it.
					locateAgent.requestLocation();
					if (!locateAgent.isStarted()) {
						locateAgent.start();
					}
					imageView.setImageBitmap(activeBitmap);
				}
			}
		});
	}
	
	public void setLocatingEnabled(boolean locatingEnabled) {
		this.locatingEnabled = locatingEnabled;
	}
	
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
		failCount = 0;
	}
	
	public void setTracking(boolean tracking) {
		if (locateAgent != null) {
			if (tracking) {
				if (!locateAgent.isStarted() && autoStart) {
					failCount = 0;
					locateAgent.start();
				}
			} else {
				if (locateAgent.isStarted()) {
					locateAgent.stop();
				}
			}
		}
		this.tracking = tracking;
	}
	
	public void setRouteEnabled(boolean routeEnabled) {
		if (routeEnabled) {
			if (routeHelper == null) {
				// The smoother takes the map held at this moment, so setMap has to come first;
				// disabling stops and discards it.
				routeHelper =  new LocationSmoother(map);
			}
		} else {
			if (routeHelper != null) {
				routeHelper.stop();
				routeHelper = null;
			}
		}
		this.routeEnabled = routeEnabled;
	}
	
	public void stopLocating() {
		if (locateAgent != null && locateAgent.isStarted()) {
			locateAgent.stop();
		}
	}
	
	public void setRouteMode(boolean routeMode) {
		IndoorLog.verbose("LocationWidget", "enterRouteMode, " + routeMode);
		// If route mode is turned on before route is enabled, the flag is stored but the
		// smoother's timer is not started.
		if (routeEnabled && routeHelper != null) {
			if (routeMode) {
				routeHelper.start();
			} else {
				routeHelper.stop();
			}
		}
		this.routeMode = routeMode;
	}
	
	public void setBitmaps(Bitmap idleBitmap, Bitmap activeBitmap) {
		this.idleBitmap = idleBitmap;
		this.activeBitmap = activeBitmap;
		imageView.setImageBitmap(this.idleBitmap);
		
		/**
		 * 按图片大小重新设定layoutparam
		 */
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(idleBitmap.getWidth(), idleBitmap.getHeight());
		layoutparams.gravity = Gravity.CENTER;
		this.setLayoutParams(layoutparams);
		
		// The image view is added only here, so the widget shows nothing until this runs;
		// idleBitmap must not be null, since its size sets the layout.
		this.setOrientation(LinearLayout.HORIZONTAL);
		addView(imageView);
	}
	
	public void setMap(NativeMapView map) {
		this.map = map;
	}
	
	public void setLocationAgent(LocateAgent locateAgent) {
		this.locateAgent = locateAgent;
		if (this.locateAgent != null) {
			this.locateAgent.registerLocationListener(locationListener);
		}
	}

	public void setFirstLoad(boolean firstLoad) {
		this.firstLoad = firstLoad;
	}
	
	public void release() {
		if (locateAgent != null) {
			locateAgent.unRegisterLocationListener(locationListener);
			locateAgent.stop();
		}
		if (idleBitmap != null) {
			idleBitmap.recycle();
			idleBitmap = null;
		}
		if (activeBitmap != null) {
			activeBitmap.recycle();
			activeBitmap = null;
		}
		// The smoother is stopped but kept, so its queue is emptied and its timer cancelled.
		if (routeHelper != null) {
			routeHelper.stop();
		}
	}

	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * creates the widget; message 0, the only one handled, returns the button to idle.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				imageView.setImageBitmap(idleBitmap);
				locating = false;
				break;
			}
		}
	};

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onResult(int result, Location location) {
			// Results are dropped unless a one-shot locate is under way or tracking is on.
			if (locating || tracking) {
				if (result == LocationListener.LOCATE_SUCCESS && location != null) {
					// A non-positive proportion would make the meter-to-pixel division
					// meaningless, so the result is skipped without touching failCount.
					if (map.getOriginalProportion() <= 0) {
						IndoorLog.warn("LocationWidget", "invalid original proportion: %f", map.getOriginalProportion());
						return;
					}
					failCount = 0;
					float x = location.getX();
					float y = location.getY();
					if (location.getUnit() == Location.Unit.PIXEL) {
					} else if (location.getUnit() == Location.Unit.METER) {
						x = x / map.getOriginalProportion();
						y = y / map.getOriginalProportion();
					} else {
						IndoorLog.warn("LocationWidget", "unknown unit: " + location.getUnit());
						return;
					}
					
					IndoorLog.verbose("LocationWidget", "locating, %s, px(%2f, %2f)", location.toString(), x, y);

					if (!locating && !firstLoad) {
						//如果不是立马定位的就走平滑
						if (lastFloorId != -1 && lastFloorId != location.getFloorId()) {
							//楼层置信机制
							if (++floorChangeCount < 3) { 
								// A floor change needs three readings in a row that differ from
								// lastFloorId: with lastFloorId 2, the first two readings of floor
								// 3 return here and the third is accepted.
								IndoorLog.verbose("LocationWidget", "locating, floor change (%d->%d), counter: %d", lastFloorId, location.getFloorId(), floorChangeCount);
								return;
							} else {
								IndoorLog.verbose("LocationWidget", "locating, floor change (%d->%d) confirm", lastFloorId, location.getFloorId());
							}
						}
						
						// The smoother is used only when the floor is unchanged, so a confirmed
						// floor change is placed directly.
						if (routeEnabled && routeMode && routeHelper != null && lastFloorId == location.getFloorId()) {
							//路线模式走平滑
							routeHelper.notifyLocation(location);
						} else {
							map.setLocatedPositionWithFloorID((int) location.getFloorId(), x, y, false);
						}
						floorChangeCount = 0;
						lastFloorId = location.getFloorId();
					} else {
						// Taken for the first result and for tap-driven results; clearing
						// firstLoad sends later tracked results through the branch above.
						map.doLocatingWithFloorID((int) location.getFloorId(), x, y);
						lastFloorId = location.getFloorId();
						floorChangeCount = 0;
						firstLoad = false;
						
						if (locating) {
							// Any delayed reset is replaced by an immediate one, so the button
							// goes idle as soon as a tap-driven result lands.
							handler.removeMessages(0);
							handler.sendEmptyMessage(0);
						}
					}
				} else {
					IndoorLog.warn("LocationWidget", "locate err: " + result);
					if (result == LocationListener.LOCATE_FORCE_FAILURE && locating) {
						// A forced failure during a tap-driven locate resets the button after 3
						// seconds instead of counting toward failCount.
						handler.sendEmptyMessageDelayed(0, 3000);
					} else {
						failCount++;
						// The tenth failure in a row clears the marker and restarts the count; any
						// success also resets it.
						if (failCount >= 10) {
							map.clearLocatedPosition();
							failCount = 0;
						}
					}
				}
			}
		}
	};
}
