package com.cc.maps;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Android view backed by the native indoor engine. Touches become move, scale, rotate and click
 * calls on the engine, and engine events are passed on to registered listeners. The target API
 * matches the setLayerType call in createResource.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MapView extends View {

	private static final String TAG = "MapView";

	public int view_width = 0;
	public int view_height = 0;
	public int left_offset = 0;
	public int top_offset = 0;

	/**
	 * When true, the map is drawn into an off-screen bitmap placed at the layout offsets. Set it
	 * before the first size change, because draw() uses the bitmap canvas that only onSizeChanged
	 * creates.
	 */
	public boolean useBitmap = false;

	private Bitmap drawingBitmap = null;
	private Canvas drawingCanvas = null;

	/**
	 * Number of fingers down, kept from the action events; move handling reads it to choose
	 * between pan and pinch.
	 */
	private int touch_points = 0;

	private float point_distance = 0;
	/**
	 * Last committed positions of fingers 0 and 1. They change only when a move, scale or rotate
	 * is applied, so changes below the thresholds build up across events.
	 */
	private final float[] point_0 = new float[2];
	private final float[] point_1 = new float[2];

	/**
	 * True from the first finger down until a second finger arrives or a pan of at least
	 * min_move_size is applied.
	 */
	private boolean isSingleClick = false;

	/**
	 * Pan threshold in touch pixels.
	 */
	private final float min_move_size = 8;
	/**
	 * Rotate threshold in radians, compared with the change of the angle between the two fingers.
	 */
	private final double min_rotate_size = 0.02f;
	/**
	 * Pinch threshold: the finger spacing must change by at least this many pixels.
	 */
	private final float min_scale_size = 8;
	/**
	 * Pixels of spacing change per unit of the zoom ratio passed to scaleMapOnPoint.
	 */
	private final float scale_unit = 64;

	private final ArrayList<MapEventListener> mapListeners = new ArrayList<MapEventListener>();

	private native int initMap(int w, int h);// create map view object and init
												// resource
	public native void destroyMap();// destroy map view object and release
									// resource
	public native void pauseMap();// pause thread for de-active

	private native int drawMap(Canvas c, boolean draw);// draw view on canvas

	// initialize
	public native void setResourceDirectory(String dirName);// set the directory
															// stored sdk data
															// files
	public native void setMapDataDirectory(String dirName);// set map data
															// directory
	public native void setMapWebUrl(String url);// set web server url
	public native String getLocationServerUrl(int location_type);// get location
																	// server
																	// url for
																	// LocationBeacon
	public native String getIBeaconServerUrl(int json_idx);// get ibeacon server
															// url for
															// LocationManager,
															// start from 0

	public native int loadMap(int exhibit_id);// load map from local data path
	public native int loadMapAndGotoLabel(int exhibit_id, int init_floor_id,
			String location_label);
	public native int downloadMap(int exhibit_id);// download map data from web
													// server

	// get information
	public native boolean hasUpdateForMap(int exhibit_id);// check has update
															// for exhibit id,
															// return true if
															// has newer data
	public native String[] getFloorInfo();// get floor info for current
											// initialized map
	public native int[] getFloorIDs();// get floor ids for current initialized
										// map
	public native int getCurrentFloorID();// get current display floor id
	public native String getCurFloorName();// get current display floor name
	public native String getExhibitName();// get current loaded exhibit name
	public native int gotoBuilding(int building_id);// goto display the
													// building,if not found
													// building open default

	public native String getCurBuildingName();// get current display building
												// name

	public native int gotoFloorByIndex(int floor_idx);// goto display the floor
														// by index,start with
														// 0
	public native int gotoFloorByID(int floor_id);// goto display the floor by id
	public native int gotoUnitOnFloorByLabel(int floor_id, String unit_label);// goto
																				// unit
																				// on
																				// floor,
																				// if
																				// floor
																				// the
																				// current
																				// display
																				// floor,
																				// only
																				// move
																				// map,
																				// or
																				// change
																				// the
																				// display
																				// floor

	public native int gotoMapPositionWithRatioAndAngle(float posx, float posy,
			float zoom_ratio, float rotate_angle);

	// search and locate
	public native int clearSearchState();// clear previous searching state
	public native int clearLocateState();// clear previous locating state
	public native int searchByName(String name);// search for special locations
												// by special name, reture
												// result count
	public native int locateByID(int idx, long[] unit_id);// locate the first
															// result,base 0
	public native String getUnitName(long unit_id);// get map unit name by id,
													// return special for target
													// search index
	public native String getUnitLabel(long unit_id);// get map unit label by id
	public native String getUnitDescription(long aUnitID);
	public native float[] getUnitPosition(long unit_id);// get map unit center
														// position by id
	public native long getUnitIDByLabel(int floor_id, String label);// get unit id by
															// exact label

	
	// route
	public native int setRouteStartByID(long unit_id);// set the routing start
														// unit id
	public native int setRouteEndByID(long unit_id);// set the routing end unit
													// id
	public native int setRouteStartByPosition(float x, float y);// set the routing start map position
	public native int setRouteEndByPosition(float x, float y);// set the routing end map position
	public native int doRoute(int walk_type);// request routing, net request if
												// local route failed, return
												// result type
	public native int reRoute();// route again NO re-request
	public native void clearRoute();// clear current routes
	public native int[] getRouteResult();// return route result,route_id List,if
											// only one route,return null
	public native int[] getRouteFloorIDs();// return traveling floor ids of
											// route
	public native float[] getRouteFloorLevels();// return x and y of floor level
												// in screen
	public native String[] getRouteFloorNames();// return traveling floor names
												// of route,5 per floor
												// start_index,end_index,color,style(0
												// is solid)
	public native int enterRouteShowingMode();// enter route show mode, only
												// route related info displayed
	public native int exitRouteShowingMode();// exit route show mode, return normal
												// mode
	public native int gotoNextRoutingFloor();// goto the next route map, in route
												// showing mode
	public native int gotoPreviousRoutingFloor();// goto the previous route map, in
													// route showing mode
	public native int getCurrentRoutingStep();// return current route step index,
												// if error return -1
	public native void setRouteAttachDistance(float attach_distance);// set current
																		// route
																		// attach
																		// detect
																		// distance
	public native float getRouteAttachDistance();// return current route attach
													// detect distance
	public native void setRouteDeviateDistance(float deviate_distance);// set current route
																		// deviate detect
																		// distance
	public native float getRouteDeviateDistance();// return current route deviate detect
													// distance
	
	// locate
	public native int doLocatingWithFloorID(int floor_id, float x, float y);// do
																			// locating
																			// and
																			// transform
																			// to
																			// coord
																			// on
																			// display
																			// map
	public native int setLocatedPositionWithFloorID(int floor_id, float x, float y,
			boolean is_bias);// set unit located position, transform to a coord
								// in map and move the map to middle

	public native int doLocatingWithBuildAndFloorID(int build_id, int floor_id,
			float x, float y);// same with above,extra new building id param
	public native int setLocatedPositionWithBuildAndFloorID(int build_id,
			int floor_id, float x, float y, boolean is_bias);// same with above
	
	public native int clearLocatedPosition();// cancel locate symbol on map
	public native void setLocationAngleBitmap(boolean show);// show the heading arrow on the located symbol
	public native boolean getLocationAngleBitmap();// whether the heading arrow is shown

	// inquire current display parameters
	public native float[] getCurrentMapSize();// get the current map width and
												// height with middle scaling
	private native int setRes(int width, int height);// set the current display
														// surface width and
														// height
	public native int moveMap(float x_move, float y_move);// move the map,whether
															// in center mode
	public native int scaleMap(float scale_ratio);// scale map with middle,
													// scale_ratio for above or
													// below 1
	public native int scaleMapOnPoint(float scale_ratio, float screen_x,
			float screen_y);// scale map on position, scale_ratio for above or
							// below 1
	public native float getCurrentZoomRatio();// get the current map zoom ratio
												// value
	public native float getCurrentProportion();// get the current map size
												// proportion
	public native float getOriginalProportion();// get the map size under zoom
												// ratio 1.0
	public native float[] getMaxAndMinZoomRatio();// get the max and min map
													// zoom ratio for current
													// map
	public native int setMaxAndMinZoomRatio(float min_zoom_ratio,
			float max_zoom_ratio);// set the max and min map zoom ratio for
									// current map
	public native float[] convMapPosToScreen(float map_x, float map_y);// get screen point
																		// for input map
																		// point, if
																		// error return
																		// null

	private native int clickMap(float screen_x, float screen_y);// click and select units
																// on map

	// rotate
	public native int rotateMap(float rotate_angle);// rotate the map with center
													// x,y,radian angle,
													// clockwise positive
	public native float getCurrentRotateAngle();// get the current map rotate angle
												// with map
	public native float getNorthAngle();// get the north angle in map
	public native float getGlobalAngle();// get current global angle = north angle +
											// current rotate angle, 0-2PI
	public native int resetRotateAngle();// reset the map rotate angle with 0 and
											// clear locate arrow, NO refresh
	public native int setSensorAngle(float angle);// notify GPS locating set the
													// sensor angle value
													// -PI~PI,NO refresh, only for
													// GPS locating

	// overlay
	public native int createOverlay();// return overlay id, if error return
										// negative value
	public native int deleteOverlay(int overlay_id);// clear and delete a overlay,
													// NO refresh
	public native int setBitmapToOverlay(int overlay_id, Bitmap bitmap);// add icon
																		// to
																		// overlay,
																		// can
																		// be
																		// replaced,
																		// NO refresh
	public native int setMapPosToOverlay(int overlay_id, float map_x, float map_y);// add
																					// position
																					// of
																					// map,
																					// NO
																					// refresh
	public native int attachOverlayToMap(int overlay_id, int map_id, int floor_id);// attach
																					// overlay
																					// with
																					// map(building+floor),
																					// NO
																					// refresh
	public native int attachOverlayToCurrentMap(int overlay_id);// attach overlay with
																// current map no
																// matter what the
																// building and
																// floor, NO
																// refresh

	public native int unAttachOverlay(int overlay_id);// let overlay detach

	static {
		// Loaded when the class initializes, before any native method here can be called; if the
		// library is missing, class initialization fails.
		System.loadLibrary("indoor_engine");
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createResource();
		Log.i(TAG, "construct");
	}

	public MapView(Context context) {
		super(context);
		createResource();
		Log.i(TAG, "construct");
	}

	private void createResource() {
		// A software layer makes draw() receive a software Canvas, and that is the canvas handed
		// to drawMap.
		setLayerType(MapView.LAYER_TYPE_SOFTWARE, null);
		// The size is still 0 x 0 here; the real size reaches the engine through setRes in
		// onSizeChanged. The return value is not checked.
		initMap(view_width, view_height);
		setBackgroundColor(Color.WHITE);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.i(TAG, "onSizeChanged, w=" + w + ",h=" + h + ",oldw=" + oldw
				+ ",oldh=" + oldh);
		super.onSizeChanged(w, h, oldw, oldh);

		// Engine resolution and bitmap are rebuilt only on a real size change; a new bitmap
		// replaces the old one.
		if (w != view_width || h != view_height) {
			view_width = w;
			view_height = h;
			setRes(view_width, view_height);

			if (useBitmap) {
				drawingBitmap = Bitmap.createBitmap(view_width, view_height,
						Bitmap.Config.ARGB_8888);
				drawingCanvas = new Canvas(drawingBitmap);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.i(TAG, "layout changed=" + changed + ",left=" + l + ",top=" + t
				+ ",right=" + r + ",bottom=" + b);

		// These offsets shift touch points and place the bitmap in bitmap mode.
		if (l != left_offset || t != top_offset) {
			left_offset = l;
			top_offset = t;
		}
	}

	// get the distance between two point(x0,y0) and (x1,y1)
	private float distance(float x0, float y0, float x1, float y1) {
		// Euclidean length, e.g. (0,0) to (3,4) gives 5.
		float x = x0 - x1;
		float y = y0 - y1;
		return FloatMath.sqrt(x * x + y * y);
	}

	// for process touch events
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Touches are always consumed. Only fingers at pointer index 0 and 1 are tracked; further
		// fingers are counted but otherwise ignored.
		int action = e.getAction();
		// Masking drops the pointer index bits so POINTER_DOWN and POINTER_UP match for any
		// finger.
		int actionCode = action & MotionEvent.ACTION_MASK;
		float distance_p0_p1, distance_p0_p2, distance_p1_p2;
		float move_distance;
		double point_angle, new_point_angle;
		double angle_delta;
		float[] p0 = new float[2];
		float[] p1 = new float[2];
		switch (actionCode) {
		case MotionEvent.ACTION_DOWN:
			touch_points = 1;
			point_distance = 0;

			// save down point 0
			point_0[0] = e.getX();
			point_0[1] = e.getY();

			isSingleClick = true;
			Log.d(TAG, "get first point (" + point_0[0] + "," + point_0[1]
					+ ")");
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			touch_points++;
			// Only the second finger is recorded; third and later fingers just raise the count.
			if (touch_points == 2) {
				// update point 1 from pointer 1
				point_1[0] = e.getX(1);
				point_1[1] = e.getY(1);
			}
			isSingleClick = false;
			break;

		case MotionEvent.ACTION_POINTER_UP:
			touch_points--;

			// With two fingers this is the one staying down. Taking its position as point 0 lets a
			// following one-finger pan continue from it instead of jumping. point_1 is left as it
			// was.
			int pointerIndex = e.getActionIndex() == 0 ? 1 : 0;
			// update new point 0 from pointerIndex point
			point_0[0] = e.getX(pointerIndex);
			point_0[1] = e.getY(pointerIndex);

			break;

		case MotionEvent.ACTION_UP:
			touch_points = 0;

			p0[0] = e.getX();
			p0[1] = e.getY();

			// single click without moving
			if (isSingleClick && p0[0] == point_0[0] && p0[1] == point_0[1]) {
				Log.d(TAG, "select point (" + point_0[0] + "," + point_0[1]
						+ ")");
				// In bitmap mode the layout offsets are taken off, matching where draw() places
				// the bitmap.
				if (useBitmap)
					clickMap(point_0[0] - left_offset, point_0[1] - top_offset);
				else
					clickMap(point_0[0], point_0[1]);
			} else
				// gesture end status
				mapStatusChange(28, 0,
						0, 0, 0, 0, 0);

			break;

		case MotionEvent.ACTION_CANCEL:
			// isSingleClick is left as is; the next ACTION_DOWN resets it.
			touch_points = 0;
			break;

		case MotionEvent.ACTION_MOVE:
			p0[0] = e.getX(0);
			p0[1] = e.getY(0);

			// 2 touch points scale or rotate event
			if (touch_points > 1) {

				p1[0] = e.getX(1);
				p1[1] = e.getY(1);

				// distance_p0_p1 is the committed finger spacing, distance_p0_p2 the new spacing,
				// and distance_p1_p2 how far finger 0 moved.
				distance_p0_p1 = distance(point_0[0], point_0[1], point_1[0],
						point_1[1]);
				distance_p0_p2 = distance(p0[0], p0[1], p1[0], p1[1]);
				distance_p1_p2 = distance(p0[0], p0[1], point_0[0], point_0[1]);

				// Angle of the line from finger 0 to finger 1, in the range 0 to 2 PI. Screen y
				// grows downward, so angles increase clockwise. For finger 1 at (+10,+10) from
				// finger 0 it is PI/4, at (+10,-10) 7 PI/4, at (-10,+10) 3 PI/4. Coincident points
				// give 3 PI/2.
				if (point_1[0] == point_0[0]) {// start line is vertical
					if (point_1[1] > point_0[1]) {// down point 1 lower down
													// point 0
						point_angle = Math.PI / 2;
					} else {// p1 higher than point 0
						point_angle = Math.PI * 3 / 2;
					}
				} else if (point_1[0] > point_0[0]) {// point 1 in right of
														// point 0
					if (point_1[1] > point_0[1]) {// point 1 lower down point 0
						point_angle = Math.atan((point_1[1] - point_0[1])
								/ (point_1[0] - point_0[0]));
					} else {// point 1 higher than point 0
						point_angle = Math.PI * 2 + Math
								.atan((point_1[1] - point_0[1])
										/ (point_1[0] - point_0[0]));
					}
				} else {// point 1 in left of point 0,abs is larger than 180
						// degree
					point_angle = Math.PI + Math
							.atan((point_1[1] - point_0[1])
									/ (point_1[0] - point_0[0]));
				}

				// Same mapping, applied to the new positions.
				if (p1[0] == p0[0]) {// new line vertical
					if (p1[1] > p0[1]) {// p1 lower down than p0
						new_point_angle = Math.PI / 2;
					} else {// p1 higher than p0
						new_point_angle = Math.PI * 3 / 2;
					}
				} else if (p1[0] > p0[0]) {// p1 right side of p0
					if (p1[1] > p0[1]) {// p1 lower down than p0
						new_point_angle = Math.atan((p1[1] - p0[1])
								/ (p1[0] - p0[0]));
					} else {// p1 higher than p0
						new_point_angle = Math.PI * 2 + Math
								.atan((p1[1] - p0[1]) / (p1[0] - p0[0]));
					}
				} else {// p1 in left of p0, abs is larger than 180 degree
					new_point_angle = Math.PI
							+ Math.atan((p1[1] - p0[1]) / (p1[0] - p0[0]));
				}
				angle_delta = new_point_angle - point_angle;

				// A spacing change of at least 8 pixels or an angle change of at least 0.02
				// radians counts as pinch or rotate; otherwise the event may still pan.
				if (distance_p0_p2 >= distance_p0_p1 + min_scale_size
						|| distance_p0_p2 <= distance_p0_p1 - min_scale_size
						|| Math.abs((float) angle_delta) >= min_rotate_size) {// 移动距离超过阈值，则认为是缩放或旋转动作

					if (distance_p0_p2 >= distance_p0_p1 + min_scale_size) {// 放大
						// Spacing growing from 100 to 132 gives 32 / 64 = 0.5; shrinking from 132
						// to 100 in the branch below gives -0.5.
						float zoomRatio = (distance_p0_p2 - distance_p0_p1)
								/ scale_unit;
						// The centre is taken from the committed points, not the new ones.
						float midX = (point_0[0] + point_1[0]) / 2;
						float midY = (point_0[1] + point_1[1]) / 2;

						if (useBitmap)
							scaleMapOnPoint(zoomRatio, midX - left_offset, midY
									- top_offset);
						else
							scaleMapOnPoint(zoomRatio, midX, midY);

					} else if (distance_p0_p2 <= distance_p0_p1
							- min_scale_size) {// 缩小
						float zoomRatio = (distance_p0_p2 - distance_p0_p1)
								/ scale_unit;
						float midX = (point_0[0] + point_1[0]) / 2;
						float midY = (point_0[1] + point_1[1]) / 2;

						if (useBitmap)
							scaleMapOnPoint(zoomRatio, midX - left_offset, midY
									- top_offset);
						else
							scaleMapOnPoint(zoomRatio, midX, midY);

					}

					// Rotation is checked separately, so one event can both scale and rotate.
					if (Math.abs((float) angle_delta) >= min_rotate_size) {// 旋转
						rotateMap((float) angle_delta);
					}

					// Commit both fingers so the next event measures from here.
					point_0[0] = p0[0];
					point_0[1] = p0[1];
					point_1[0] = p1[0];
					point_1[1] = p1[1];
				} else if (distance_p1_p2 >= min_move_size) {// 移动地图
					moveMap(p0[0] - point_0[0], p0[1] - point_0[1]);

					point_0[0] = p0[0];
					point_0[1] = p0[1];
					point_1[0] = p1[0];
					point_1[1] = p1[1];
				}
			} else if (touch_points == 1) {
				// E.g. moving from (100,100) to (106,108) is 10 pixels, so moveMap(6,8) is called
				// and the click is cancelled.
				move_distance = distance(p0[0], p0[1], point_0[0], point_0[1]);
				if (move_distance >= min_move_size) {// 移动距离超过阈值，则认为是移动地图
					moveMap(p0[0] - point_0[0], p0[1] - point_0[1]);
					isSingleClick = false;

					// update point 0 from pointer 0 point
					point_0[0] = p0[0];
					point_0[1] = p0[1];
				}
			} else {
				// Reached when a move arrives after ACTION_CANCEL or otherwise with the count at
				// 0.
				Log.e(TAG, "get move event without touch points");
			}
			break;
		}

		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		long startTime = System.currentTimeMillis();

		super.draw(canvas);
		int ret;
		// False while any finger is down; passed to drawMap as its draw flag.
		boolean drawnow = touch_points > 0 ? false : true;

		if (useBitmap) {
			// The bitmap is reused between frames, so its matrix is reset and its pixels cleared
			// to transparent first.
			drawingCanvas.setMatrix(null);
			drawingCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			ret = drawMap(drawingCanvas, drawnow);
			// The bitmap is copied to the screen only when drawMap returns 0; otherwise the frame
			// shows just the background from super.draw.
			if (ret != 0)
				Log.e(TAG, "drawMap error " + ret);
			else
				canvas.drawBitmap(drawingBitmap, left_offset, top_offset, null);
		} else {
			ret = drawMap(canvas, drawnow);
			if (ret != 0)
				Log.e(TAG, "drawMap error " + ret);
		}

		long endTime = System.currentTimeMillis();
		long timeCost = endTime - startTime;
	}

	/**
	 * No duplicate check: a listener added twice is called twice, and each unregister removes one
	 * entry.
	 */
	public void registerMapEventlistener(MapEventListener listener) {
		synchronized (mapListeners) {
			mapListeners.add(listener);
		}
	}

	public void unregisterMapEventlistener(MapEventListener listener) {
		synchronized (mapListeners) {
			mapListeners.remove(listener);
		}
	}

	/**
	 * Listeners are called in registration order with the lock on the list held. A listener must
	 * not register or unregister on the same thread from inside the callback, since the loop bound
	 * is read once before the loop starts.
	 */
	public void mapLoadFinished(int exhibitID, int result) {
		Log.i(TAG, "mapLoadFinished, exhibitID=" + exhibitID + ",floorID="
				+ result);
		synchronized (mapListeners) {
			int listenerNum = mapListeners != null ? mapListeners.size() : 0;
			for (int i = 0; i < listenerNum; i++)
				mapListeners.get(i).onMapLoadFinished(exhibitID, result);
		}
	}

	public void mapLoadError(int exhibitID, int errorCode) {
		synchronized (mapListeners) {
			int listenerNum = mapListeners != null ? mapListeners.size() : 0;
			for (int i = 0; i < listenerNum; i++)
				mapListeners.get(i).onMapLoadError(exhibitID, errorCode);
		}
	}

	/**
	 * Same dispatch as above, in registration order.
	 */
	public void mapStatusChange(int statusCode, long param01, long param02,
			long param03, long param04, long param05, long param06) {
		synchronized (mapListeners) {
			int listenerNum = mapListeners != null ? mapListeners.size() : 0;
			for (int i = 0; i < listenerNum; i++)
				mapListeners.get(i).onMapStatusChange(statusCode, param01,
						param02, param03, param04, param05, param06);
		}
	}
}
