package com.cc.maps;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

@TargetApi(11)
public class MapView extends View {
    private static final String TAG = "MapView";

    private native int initMap(int res_w, int res_h);

    public native void destroyMap();

    public native void pauseMap();

    private native int drawMap(Canvas c);

    public native void setResourceDirectory(String aPath);
    
    public native void setMapDataDirectory(String aPath);

    public native void setMapWebUrl(String aPath);
    
    public native int loadMap(int uid);

    public native String[] getFloorInfo();
    
    public native int[] getFloorIDs();
    
    public native int getCurrentFloorID();
    
    public native String getExhibitName();

    public native String getCurBuildingName();
    
    public native int gotoBuilding(int id);

    public native int gotoFloorByIndex(int index);

    public native int gotoFloorByID(int id);

    public native int clearSearchState();

    public native int clearLocateState();
    
    public native int searchByName(String aName);
    
    public native int locateByID(int aType, long[] aIds);
    
    public native String getUnitName(long aUnitID);
    
    public native String getUnitDescription(long aUnitID);

    public native int setRouteStartByID(long aUnitID);

    public native int setRouteEndByID(long aUnitID);

    public native int doRoute(int aType);

    public native void clearRoute();

    public native int[] getRouteResult();

    public native String[] getRouteFloorNames();
    
    public native int enterRouteShowingMode();
    
    public native int exitRouteShowingMode();

    public native int gotoNextRoutingFloor();

    public native int gotoPreviousRoutingFloor();
    
    public native int doLocatingWithFloorID(int aDeviceID, int aFloorID, float x, float y);
    
    public native int setLocatedPositionWithFloorID(int aDeviceID,
            int aFloorID, float x, float y);

    public native int clearLocatedPosition();

    public native float[] getCurrentMapSize();

    private native int setRes(int res_w, int res_h);

    public native int moveMap(float dx, float dy);

    public native int scaleMap(float aScale);

    public native int scaleMapOnPoint(float ratio, float x, float y);

    public native float getCurrentZoomRatio();

    public native float getCurrentProportion();

    public native float[] getMaxAndMinZoomRatio();
    
    public native int setMaxAndMinZoomRatio(float maxRatio, float minRatio);

    public native float[] convMapPosToScreen(float x, float y);

    private native int clickMap(float x, float y);

    public native int rotateMap(float aRadian);

    public native float getCurrentRotateAngle();

    public native float getNorthAngle();

    public native int resetRotateAngle();

    public native int createOverlay();

    public native int deleteOverlay(int aOverlayID);

    public native int setBitmapToOverlay(int aOverlayID, Bitmap aBitmap);

    public native int setMapPosToOverlay(int aOverlayID, float x, float y);

    public native int attachOverlayToMap(int aDeviceID, int aFloorID, int aOverlayID);

    public native int attachOverlayToCurrentMap(int aOverlayID);

    public native int unAttachOverlay(int aOverlayID);

    static {
        System.loadLibrary("indoor_engine");
    }

    public int view_width = 0;

    public int view_height = 0;

    public int left_offset = 0;

    public int top_offset = 0;

    public boolean useBitmap = false;

    private Bitmap drawingBitmap = null;

    private Canvas drawingCanvas = null;

    private void createResource() {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        initMap(view_width, view_height);

        setBackgroundColor(Color.WHITE);
    }

    public MapView(Context context) {
        super(context);
        createResource();
        Log.i(TAG, "construct");
        
        
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createResource();
        Log.i(TAG, "construct");
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.i(TAG, "onSizeChanged, w=" + w + ",h=" + h + ",oldw=" + oldw
                + ",oldh=" + oldh);

        super.onSizeChanged(w, h, oldw, oldh);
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

    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        Log.i(TAG, "layout changed=" + changed + ",left=" + left + ",top="
                + top + ",right=" + right + ",bottom=" + bottom);
        if (left != left_offset || top != top_offset) {
            left_offset = left;
            top_offset = top;
        }
    }

    private int touch_points = 0;

    private float point_distance = 0;

    private final float[] point_0 = new float[2];

    private final float[] point_1 = new float[2];

    private boolean isSingleClick = false;

    private final float min_move_size = 8.0f;

    private final double min_rotate_size = 0.01f;

    private final float min_scale_size = 8.0f;

    private final float scale_unit = 64.0f;

    private float distance(float x0, float y0, float x1, float y1) {
        float dx = x0 - x1;
        float dy = y0 - y1;

        return FloatMath.sqrt(dx * dx + dy * dy);
    }

    public boolean onTouchEvent(MotionEvent event) {
        float position_0[] = new float[2];
        float position_1[] = new float[2];

        int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_POINTER_DOWN:
            touch_points++;
            if (touch_points == 2) {
                point_1[0] = event.getX(1);
                point_1[1] = event.getY(1);

                Log.d(TAG, "get second point (" + point_1[0] + ","
                        + point_1[1] + ")");
            }
            isSingleClick = false;

            break;
        case MotionEvent.ACTION_POINTER_UP:
            touch_points--;
            // update first point corrdinate
            int idx = event.getActionIndex();
            int new_index = (idx == 0) ? 1 : 0;
            point_0[0] = event.getX(new_index);
            point_0[1] = event.getY(new_index);

            Log.d(TAG, "ACTION_POINTER_UP, upIndex=" + idx + ",point_0=("
                    + point_0[0] + "," + point_0[1] + ")");

            break;

        case MotionEvent.ACTION_DOWN:
            touch_points = 1;
            point_distance = 0;
            point_0[0] = event.getX();
            point_0[1] = event.getY();
            isSingleClick = true;

            Log.d(TAG, "get first point (" + point_0[0] + "," + point_0[1]
                    + ")");

            break;
        case MotionEvent.ACTION_UP:
            touch_points = 0;
            position_0[0] = event.getX();
            position_0[1] = event.getY();

            Log.d(TAG, "ACTION_UP isSingleClick=" + isSingleClick
                    + ",position_0(" + position_0[0] + "," + position_0[1]
                    + ")" + ",point_0(" + point_0[0] + "," + point_0[1] + ")");

            if (isSingleClick && position_0[0] == point_0[0]
                    && position_0[1] == point_0[1]) {
                Log.d(TAG, "select point (" + point_0[0] + "," + point_0[1]
                        + ")");
                
                if (useBitmap)
                    clickMap(point_0[0] - left_offset, point_0[1] - top_offset);
                else
                    clickMap(point_0[0], point_0[1]);
            }

            break;
        case MotionEvent.ACTION_MOVE:
            position_0[0] = event.getX(0);
            position_0[1] = event.getY(0);
            if (touch_points > 1) {
                // two point move

                position_1[0] = event.getX(1);
                position_1[1] = event.getY(1);

                float old_distance = distance(point_0[0], point_0[1],
                        point_1[0], point_1[1]);

                float new_distance = distance(position_0[0], position_0[1],
                        position_1[0], position_1[1]);

                float distance_moved = distance(position_0[0], position_0[1],
                        point_0[0], point_0[1]);

                // caculate old and new direction
                double old_tan;
                double new_tan;

                if (point_1[0] == point_0[0]) {
                    if (point_1[1] > point_0[1]) {
                        old_tan = Math.PI / 2;
                    } else {
                        old_tan = Math.PI + Math.PI / 2;
                    }
                } else {
                    if (point_1[0] > point_0[0]) {
                        if (point_1[1] > point_0[1]) {
                            old_tan = Math.atan((point_1[1] - point_0[1])
                                    / (point_1[0] - point_0[0]));
                        } else {
                            old_tan = 2 * Math.PI
                                    + Math.atan((point_1[1] - point_0[1])
                                            / (point_1[0] - point_0[0]));
                        }
                    } else {
                        old_tan = Math.PI
                                + Math.atan((point_1[1] - point_0[1])
                                        / (point_1[0] - point_0[0]));
                    }
                }

                if (position_1[0] == position_0[0]) {
                    if (position_1[1] > position_0[1]) {
                        new_tan = Math.PI / 2;
                    } else {
                        new_tan = Math.PI + Math.PI / 2;
                    }
                } else {
                    if (position_1[0] > position_0[0]) {
                        if (position_1[1] > position_0[1]) {
                            new_tan = Math.atan((position_1[1] - position_0[1])
                                    / (position_1[0] - position_0[0]));
                        } else {
                            new_tan = 2
                                    * Math.PI
                                    + Math.atan((position_1[1] - position_0[1])
                                            / (position_1[0] - position_0[0]));
                        }
                    } else {
                        new_tan = Math.PI
                                + Math.atan((position_1[1] - position_0[1])
                                        / (position_1[0] - position_0[0]));
                    }
                }

                double delta_tan = new_tan - old_tan;

                Log.d(TAG, "Action_move:point_0=(" + point_0[0] + ","
                        + point_0[1] + "), point_1=(" + point_1[0] + ","
                        + point_1[1] + "),new position_0=(" + position_0[0]
                        + "," + position_0[1] + "), position_1=("
                        + position_1[0] + "," + position_1[1] + ")");
                Log.d(TAG, "new_tan=" + new_tan + ", old_tan=" + old_tan);

                if (new_distance >= old_distance + min_scale_size) {
                    // scale up
                    float scale_ratio = (new_distance - old_distance)
                            / scale_unit;

                    Log.d(TAG, "get scale up event scale_ratio=" + scale_ratio
                            + ", new_dis=" + new_distance + ",old_dis="
                            + old_distance);
                    Log.d(TAG, "point_0=(" + point_0[0] + "," + point_0[1]
                            + "), point_1=(" + point_1[0] + "," + point_1[1]
                            + ")");

                    float center_x = (point_0[0] + point_1[0]) / 2;
                    float center_y = (point_0[1] + point_1[1]) / 2;

                    if (useBitmap) {
                        scaleMapOnPoint(scale_ratio, center_x - left_offset,
                                center_y - top_offset);
                    } else {
                        scaleMapOnPoint(scale_ratio, center_x, center_y);
                    }

                    point_0[0] = position_0[0];
                    point_0[1] = position_0[1];
                    point_1[0] = position_1[0];
                    point_1[1] = position_1[1];

                } else if (new_distance <= old_distance - min_scale_size) {
                    // scale down
                    float scale_ratio = (new_distance - old_distance)
                            / scale_unit;
                    Log.d(TAG, "get scale down event scale_ratio=" + scale_ratio
                            + ", new_dis=" + new_distance + ",old_dis="
                            + old_distance);
                    Log.d(TAG, "point_0=(" + point_0[0] + "," + point_0[1]
                            + "), point_1=(" + point_1[0] + "," + point_1[1]
                            + ")");

                    float center_x = (point_0[0] + point_1[0]) / 2;
                    float center_y = (point_0[1] + point_1[1]) / 2;

                    if (useBitmap)
                        scaleMapOnPoint(scale_ratio, center_x - left_offset,
                                center_y - top_offset);
                    else
                        scaleMapOnPoint(scale_ratio, center_x, center_y);

                    point_0[0] = position_0[0];
                    point_0[1] = position_0[1];
                    point_1[0] = position_1[0];
                    point_1[1] = position_1[1];
                } else if (Math.abs((float) delta_tan) >= min_rotate_size) {
                    rotateMap((float) delta_tan);
                    Log.d(TAG, "get rotate event delta_tan=" + delta_tan
                            + ", new_tan=" + new_tan + ",old_tan=" + old_tan);
                    Log.d(TAG, "point_0=(" + point_0[0] + "," + point_0[1]
                            + "), point_1=(" + point_1[0] + "," + point_1[1]
                            + ")");

                    point_0[0] = position_0[0];
                    point_0[1] = position_0[1];
                    point_1[0] = position_1[0];
                    point_1[1] = position_1[1];
                } else if (distance_moved >= min_move_size) {
                    moveMap(position_0[0] - point_0[0], position_0[1]
                            - point_0[1]);

                    Log.d(TAG, "get move event distance=" + distance_moved
                            + ", from (" + point_0[0] + "," + point_0[1]
                            + ") to (" + position_0[0] + "," + position_0[1]
                            + ")");

                    point_0[0] = position_0[0];
                    point_0[1] = position_0[1];
                    point_1[0] = position_1[0];
                    point_1[1] = position_1[1];
                } else {
                    Log.d(TAG, "skip move event, old_dis=" + old_distance
                            + "new_dis=" + new_distance);
                }

            } else if (touch_points == 1) {
                // one touch point move
                float distance_moved = distance(position_0[0], position_0[1],
                        point_0[0], point_0[1]);
                if (distance_moved >= min_move_size) {
                    Log.d(TAG, "get move event distance=" + distance_moved
                            + ", from (" + point_0[0] + "," + point_0[1]
                            + ") to (" + position_0[0] + "," + position_0[1]
                            + ")");
                    moveMap(position_0[0] - point_0[0], position_0[1]
                            - point_0[1]);
                    isSingleClick = false;
                } else {
                    Log.d(TAG, "skip move event distance=" + distance_moved
                            + "from (" + point_0[0] + "," + point_0[1]
                            + ") to (" + position_0[0] + "," + position_0[1]
                            + ")");
                }

                point_0[0] = position_0[0];
                point_0[1] = position_0[1];
            } else {
                Log.e(TAG, "get move event without touch points");
            }
            break;
        }

        return true;
    }

    @Override
    public void draw(Canvas c) {
        Log.i(TAG, "draw...useBitmap="+useBitmap);
        
        long start_tick=System.currentTimeMillis();
        
        super.draw(c);

        if (useBitmap) {
            drawingCanvas.setMatrix(null);
            drawingCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

            int error = drawMap(drawingCanvas);

            if (error != 0) {
                Log.e(TAG, "drawMap error " + error);
            } else {
                c.drawBitmap(drawingBitmap, left_offset, top_offset, null);
            }

        } else {
            int error = drawMap(c);
            if (error != 0) {
                Log.e(TAG, "drawMap error " + error);
            }
        }
        
        long spendtime=System.currentTimeMillis()-start_tick;
        
        Log.i(TAG,"draw finished, cost "+spendtime+" ms");
    }



    private final ArrayList<MapEventListener> mapListeners 
    = new ArrayList<MapEventListener>();

    public void registerMapEventlistener(MapEventListener aListener) {
        synchronized (mapListeners) {
            mapListeners.add(aListener);
        }
    }
    
    public void unregisterMapEventlistener(MapEventListener aListener) {
        synchronized (mapListeners) {
            mapListeners.remove(aListener);
        }
    }

    public void mapLoadFinished(int error,int aExhibitionID) {
        Log.i(TAG,"mapLoadFinished, exhibitID="+error+",floorID="+aExhibitionID);

        synchronized (mapListeners) {
            final int count = mapListeners != null ? mapListeners.size() : 0;
            for (int j = 0; j < count; j++) {
                mapListeners.get(j).onMapLoadFinished(error,aExhibitionID);
            }
        }
    }

    public void mapLoadError(int error,int aExhibitionID) {
        synchronized (mapListeners) {
            final int count = mapListeners != null ? mapListeners.size() : 0;
            for (int j = 0; j < count; j++) {
                mapListeners.get(j).onMapLoadError(error,aExhibitionID);
            }
        }
    }

    public void mapStatusChange(int event,long x,long y,long angle,long param1,long param2,long param3) {
        synchronized (mapListeners) {
            final int count = mapListeners != null ? mapListeners.size() : 0;
            for (int j = 0; j < count; j++) {
                mapListeners.get(j).onMapStatusChange(event,x,y,angle,param1,param2,param3);
            }
        }
    }

}
