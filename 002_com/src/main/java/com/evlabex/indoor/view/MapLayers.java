package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.cc.maps.MapEventListener;
import com.cc.maps.MapView;
import com.evlabex.indoor.sdk.MapOptions;
import com.evlabex.indoor.sdk.MapProxy;
import com.evlabex.indoor.sdk.model.Building;
import com.evlabex.indoor.sdk.model.RouteInfo;
import com.evlabex.indoor.util.IndoorLogger;
import com.evlabex.indoor.util.ResourceUtil;
import com.evlabex.indoor.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

///<summary>
/// 地图层容器：底层为地图视图，其上叠加各控件
///</summary>
public class MapLayers extends FrameLayout {

    private Context context;
    private MapOptions mapOptions;
    private int screenWidth;//屏幕宽度
    private float density;

    private boolean mapLoaded = false;
    private int pendingMapId = -1;

    private MapProxy mapProxy;
    private NativeMapView mapView;
    private LocationWidget locationWidget;
    private ZoomWidget zoomWidget;
    private ScaleWidget scaleWidget;
    private CompassWidget compassWidget;
    private FloorWidget floorWidget;
    private PoiWidget poiWidget;
    private RouteWidget routeWidget;

    public MapLayers(Context context) {
        super(context);
    }

    public MapLayers(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapLayers(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //region
    //Inner Method
    //region
    ///<summary>
    /// 初始化
    ///</summary>
    public void init(Context context, MapProxy mapProxy, MapOptions mapOptions) {
        this.context = context.getApplicationContext();
        this.mapProxy = mapProxy;
        this.mapOptions = mapOptions;//save for widget enable
        this.density = this.context.getResources().getDisplayMetrics().density;
        this.screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;

        initMapView();
        initWidgets();

        // 初始化完成后再注册
        this.mapProxy.setMapLayers(this);
    }

    private void initMapView() {
        mapView = new NativeMapView(context);
        mapView.setListener(new NativeMapView.MapReadyListener() {
            @Override
            public void onMapReady() {
                if (pendingMapId > 0) {
                    IndoorLogger.log("MapLayers", "wake up pending: %d", pendingMapId);
                    mapView.loadMap(pendingMapId);
                    pendingMapId = -1;
                }
                mapLoaded = true;
            }
        });

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(mapView, layoutParams);

        //这里初始化，以保证加载资源时，这些路径是存在的
        String resource_dir = StorageUtil.getPath(context, "ibt_indoor/maps/res");
        String mapdata_dir = StorageUtil.getPath(context, "ibt_indoor/maps/data");
        File resource_dir_file = new File(resource_dir);
        if (!resource_dir_file.exists())
            resource_dir_file.mkdirs();
        File mapdata_dir_file = new File(mapdata_dir);
        if (!mapdata_dir_file.exists())
            mapdata_dir_file.mkdirs();

        // init resource if need
        IndoorLogger.log("MapLayers", "initResources");
        ResourceUtil.initResources(context);
        // set map resource params
        mapView.setResourceDirectory(resource_dir);
        mapView.setMapDataDirectory(mapdata_dir);
        mapView.registerMapEventlistener(mapEventListener);
    }

    private void initWidgets() {
        if (mapOptions.isZoomWidgetEnabled())
            initZoomWidget();
        if (mapOptions.isCompassEnabled())
            initCompassWidget();
        if (mapOptions.isScaleWidgetEnabled())
            initScaleWidget();
        if (mapOptions.isLocationWidgetEnabled())
            initLocationWidget();
        if (mapOptions.isFloorWidgetEnabled()) {
            initFloorWidget();
        }
        if (mapOptions.isPOIWidgetEnabled()) {
            initPoiWidget();
        }
        if (mapOptions.isRouteWidgetEnabled())
            initRouteWidget();
    }

    //放大缩小
    private void initZoomWidget() {
        zoomWidget = new ZoomWidget(context);
        //区分放大和缩小
        Bitmap[] imageIn = new Bitmap[3];
        Bitmap[] imageOut = new Bitmap[3];

        imageIn[0] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_zoomin_normal.png"));
        imageIn[1] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_zoomin_selected.png"));
        imageIn[2] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_zoomin_disable.png"));
        imageOut[0] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_zoomout_normal.png"));
        imageOut[1] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_zoomout_selected.png"));
        imageOut[2] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_zoomout_disable.png"));
        zoomWidget.setButtonImages(imageIn, imageOut);

        LayoutParams layoutParams = new LayoutParams(imageIn[0].getWidth() * 2, imageIn[0].getHeight());
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.rightMargin = (int) (20 * density);
        layoutParams.bottomMargin = (int) (20 * density);

        zoomWidget.setLayoutParams(layoutParams);
        zoomWidget.setVisibility(GONE);
        zoomWidget.setMap(mapView);

        addView(zoomWidget);
    }

    //指北针
    private void initCompassWidget() {
        compassWidget = new CompassWidget(context);

        Bitmap image = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_compass.png"));
        compassWidget.setCompassBitmap(image);

        compassWidget.setMap(mapView);

        LayoutParams layoutParams = new LayoutParams(image.getWidth(), image.getHeight());
        layoutParams.topMargin = (int) (6 * density);
        layoutParams.leftMargin = (int) (6 * density);

        compassWidget.setLayoutParams(layoutParams);
        compassWidget.setClickable(true);
        compassWidget.setOnClickListener(compassWidget);
        compassWidget.setVisibility(INVISIBLE);

        addView(compassWidget);
    }

    //比例尺
    private void initScaleWidget() {
        scaleWidget = new ScaleWidget(context);
        scaleWidget.setMap(mapView);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        layoutParams.bottomMargin = (int) (6 * density);

        scaleWidget.setLayoutParams(layoutParams);
        scaleWidget.setClickable(false);
        scaleWidget.setVisibility(GONE);

        addView(scaleWidget);
    }

    public LocationWidget getLocationWidget() {
        return this.locationWidget;
    }

    //定位
    private void initLocationWidget() {
        locationWidget = new LocationWidget(context);
        Bitmap normal = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_location_normal.png"));
        Bitmap searching = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_location_searching.png"));
        locationWidget.setBitmaps(normal, searching);

        LayoutParams layoutParams = new LayoutParams(normal.getWidth(), normal.getHeight());
        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        layoutParams.leftMargin = (int) (16 * density);
        layoutParams.bottomMargin = (int) (32 * density);

        locationWidget.setLayoutParams(layoutParams);
        locationWidget.setVisibility(GONE);
        locationWidget.setMap(mapView);

        addView(locationWidget);
    }

    //楼层
    private void initFloorWidget() {
        floorWidget = new FloorWidget(context);
        Bitmap[] imageUp = new Bitmap[3];
        Bitmap[] imageDown = new Bitmap[3];

        imageUp[0] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_floor_prev_normal.png"));
        imageUp[1] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_floor_prev_selected.png"));
        imageUp[2] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_floor_prev_disable.png"));
        imageDown[0] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_floor_next_normal.png"));
        imageDown[1] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_floor_next_selected.png"));
        imageDown[2] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_floor_next_disable.png"));
        floorWidget.setButtonImages(imageUp, imageDown);

        floorWidget.setVisibility(GONE);
        floorWidget.setMap(mapView);

        addView(floorWidget);
    }

    public PoiWidget getPOIWidget() {
        return poiWidget;
    }

    //poi
    private void initPoiWidget() {
        Bitmap[] images = new Bitmap[3];
        images[0] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_poi_mark_start.png"));
        images[1] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_poi_mark_end.png"));
        images[2] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_poi_info_bg.png"));

        poiWidget = new PoiWidget(context);
        poiWidget.setImages(images);

        LayoutParams layoutParams = new LayoutParams(screenWidth, (int) (80 * density));
        layoutParams.gravity = Gravity.BOTTOM;

        poiWidget.setLayoutParams(layoutParams);
        poiWidget.setVisibility(GONE);
        poiWidget.setMap(mapView);

        addView(poiWidget);
    }

    private void setPoiPanelVisible(boolean visible) {
        poiWidget.setVisibility(visible ? VISIBLE : GONE);
        //trans around widget(zoom,scale,location)
        if (zoomWidget != null && mapOptions.isZoomWidgetEnabled()) {
            LayoutParams layoutParams = (LayoutParams) zoomWidget.getLayoutParams();
            layoutParams.bottomMargin = visible ? (int) (100 * density) : (int) (20 * density);
            zoomWidget.setLayoutParams(layoutParams);
        }
        if (scaleWidget != null && mapOptions.isScaleWidgetEnabled()) {
            LayoutParams layoutParams = (LayoutParams) scaleWidget.getLayoutParams();
            layoutParams.bottomMargin = visible ? (int) (86 * density) : (int) (6 * density);
            scaleWidget.setLayoutParams(layoutParams);
            // 重绘比例尺
            scaleWidget.refresh();
        }
        if (locationWidget != null && mapOptions.isLocationWidgetEnabled()) {
            LayoutParams layoutParams = (LayoutParams) locationWidget.getLayoutParams();
            layoutParams.bottomMargin = visible ? (int) (112 * density) : (int) (32 * density);
            locationWidget.setLayoutParams(layoutParams);
        }
    }

    //路线
    private void initRouteWidget() {
        Bitmap[] images = new Bitmap[4];
        images[0] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_route_prev.png"));
        images[1] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_route_next.png"));
        images[2] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_route_exit.png"));
        images[3] = ResourceUtil.loadBitmap(context, ResourceUtil.openResource(context, "assets_widget_route_floor_bg.png"));

        routeWidget = new RouteWidget(context);
        routeWidget.setImages(images);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;

        routeWidget.setLayoutParams(layoutParams);
        routeWidget.setVisibility(GONE);
        routeWidget.setMap(mapView);

        addView(routeWidget);
    }
    //endregion

    //region
    //Extern Method
    //region
    ///<summary>
    /// 返回地图视图对象
    ///</summary>
    public MapView getMap() {
        return mapView;
    }

    ///<summary>
    /// 加载地图
    ///</summary>
    public void loadMap(int mapId) {
        // 如果未加载完成，等待
        if (mapLoaded == false) {
            IndoorLogger.log("MapLayers", "map<%d> load pending...", mapId);
            pendingMapId = mapId;
            return;
        } else {// 加载完毕
            pendingMapId = -1;
        }
    }

    ///<summary>
    /// 释放控件
    ///</summary>
    public void destroy() {
        // 先销毁map
        if (mapView != null) {
            mapView.destroyMap();
            mapView = null;
        }
        // 释放各控件
        if (zoomWidget != null) {
            zoomWidget.release();
            zoomWidget = null;
        }
        if (compassWidget != null) {
            compassWidget.release();
            compassWidget = null;
        }
        if (scaleWidget != null) {
            scaleWidget.release();
            scaleWidget = null;
        }
        if (locationWidget != null) {
            locationWidget.release();
            locationWidget = null;
        }
        if (floorWidget != null) {
            floorWidget.release();
            floorWidget = null;
        }
        if (poiWidget != null) {
            poiWidget.release();
            poiWidget = null;
        }
        if (routeWidget != null) {
            routeWidget.release();
            routeWidget = null;
        }
    }
    //endregion

    private void showWidgets(boolean mapLoaded) {
        if (zoomWidget != null && mapOptions.isZoomWidgetEnabled()) {
            IndoorLogger.log("MapLayers", "enable zoom widget...");
            zoomWidget.setVisibility(VISIBLE);
            // init widget status
            zoomWidget.onMapLoaded(mapLoaded);
            updateZoomWidget();
        }

        if (compassWidget != null && mapOptions.isCompassEnabled()) {
            IndoorLogger.log("MapLayers", "enable compass widget...");
            compassWidget.setVisibility(VISIBLE);
            // init widget status
            compassWidget.onMapLoaded(mapLoaded);
            compassWidget.setNorthDegree(mapView.getNorthAngle());
            updateCompassWidget();
        }

        if (scaleWidget != null && mapOptions.isScaleWidgetEnabled()) {
            IndoorLogger.log("MapLayers", "enable scale widget...");
            scaleWidget.setVisibility(VISIBLE);
        }

        if (locationWidget != null && mapOptions.isLocationWidgetEnabled()) {
            IndoorLogger.log("MapLayers", "enable location widget...");
            locationWidget.setVisibility(VISIBLE);
            // init widget status
            locationWidget.onMapLoaded(mapLoaded);
        }

        if (floorWidget != null && mapOptions.isFloorWidgetEnabled()) {
            IndoorLogger.log("MapLayers", "enable floor widget...");
            floorWidget.setVisibility(VISIBLE);
            // init widget status
            floorWidget.onMapLoaded(mapLoaded);
        }

        if (poiWidget != null && mapOptions.isPOIWidgetEnabled()) {
            IndoorLogger.log("MapLayers", "enable poi widget...");
            // init widget status
            poiWidget.onMapLoaded(mapLoaded);
        }
        if (routeWidget != null && mapOptions.isRouteWidgetEnabled()) {
            IndoorLogger.log("MapLayers", "enable route widget...");
            // init widget status
            routeWidget.onMapLoaded(mapLoaded);
        }
    }

    private void onBuildingSwitch(long buildingId) {
        // init floor widget
        if (mapProxy != null) {
            if (floorWidget != null) {
                floorWidget.resetFloors();
            }
            mapProxy.notifyBuildingSwitch(new Building(buildingId, mapView.getCurBuildingName(), mapView.getFloorInfo()));
        }
    }

    private void onFloorSwitch(long floorId) {
        if (mapProxy != null) {
            if (floorWidget != null) {
                floorWidget.setCurrentFloor(floorId);
            }
            mapProxy.notifyFloorSwitch(floorId);
        }
    }

    private void onPoiSelected(long poiId) {
        if (mapProxy != null) {
            mapProxy.notifyPOISelected(poiId);
        }
        if (poiWidget == null) {
            return;
        }
        poiWidget.setSelectedPoi(poiId);

        if (poiId != 0 && poiWidget.getVisibility() != VISIBLE) {
            setPoiPanelVisible(true);
        } else if (poiId == 0 && poiWidget.getVisibility() == VISIBLE) {
            setPoiPanelVisible(false);//此处包含比例尺，定位等控件的层高变更
        }
    }

    private void updateZoomWidget() {
        if (zoomWidget != null) {
            zoomWidget.refresh();
            if (scaleWidget != null) {
                scaleWidget.setProportion(mapView.getCurrentProportion());
            }
        }
    }

    private void updateCompassWidget() {
        if (compassWidget != null) {
            compassWidget.setRotateAngle(mapView.getCurrentRotateAngle());
        }
    }

    private void onRouteEnter() {
        IndoorLogger.log("MapLayers", "onRouteEnter");
        // if show poi info panel, hide it
        if (poiWidget != null && poiWidget.getVisibility() == VISIBLE) {
            setPoiPanelVisible(false);
        }
        // show route widget
        if (routeWidget != null) {
            routeWidget.showRoute();
        }
        // hide floor&location&zoom&scale
        if (floorWidget != null) {
            floorWidget.setVisibility(GONE);
        }
        if (locationWidget != null) {
            locationWidget.setVisibility(GONE);
        }
        if (zoomWidget != null) {
            zoomWidget.setVisibility(GONE);
        }
        if (scaleWidget != null) {
            scaleWidget.setVisibility(GONE);
        }
        // get current route result map id
        int[] result = mapView.getRouteResult();
        String[] mapNames = mapView.getRouteFloorNames();
        if (result != null && mapNames != null && result.length == mapNames.length) {
            List<RouteInfo> routeInfoList = new ArrayList<RouteInfo>();
            for (int i = 0; i < mapNames.length; i++) {
                routeInfoList.add(new RouteInfo(mapNames[i], result[i]));
            }
            mapProxy.notifyRouteInfo(routeInfoList.toArray(new RouteInfo[0]));
        }
    }

    private void restoreWidgets() {
        if (floorWidget != null)
            floorWidget.setVisibility(VISIBLE);
        if (locationWidget != null)
            locationWidget.setVisibility(VISIBLE);
        if (zoomWidget != null)
            zoomWidget.setVisibility(VISIBLE);
        if (scaleWidget != null)
            scaleWidget.setVisibility(VISIBLE);
    }
    //endregion

    //region
    //Callback
    //region
    private MapEventListener mapEventListener = new MapEventListener() {
        @Override
        public void onMapLoadFinished(int mapId, int result) {
            IndoorLogger.log("MapLayers", "mapLoadFinished, %d-%d", mapId, result);
            handler.sendMessage(handler.obtainMessage(1, mapId, result));
        }

        @Override
        public void onMapLoadError(int mapId, int resultCode) {
            IndoorLogger.log("MapLayers", "mapLoadError(%d), %d", resultCode, mapId);
            handler.sendMessage(handler.obtainMessage(2));
        }

        @Override
        public void onMapStatusChange(int changeCode, long buildingId, long floorId, long targetId, long width, long poiId, long longPressType) {
            if (changeCode != 7) // 状态7不记录日志
                IndoorLogger.log("MapLayers", "mapStatusChange(%d), %d %d %d %d %d %d", changeCode, buildingId, floorId, targetId, width, poiId, longPressType);
            handler.sendMessage(handler.obtainMessage(3, changeCode, (int) targetId));
        }

    };

    // Handler for message
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    mapView.invalidate();
                    showWidgets(true);
                    onBuildingSwitch(msg.arg1);
                    onFloorSwitch(msg.arg2);
                    if (mapProxy != null)
                        mapProxy.notifyMapLoaded(true);
                    break;
                }
                case 2: {
                    showWidgets(false);
                    if (mapProxy != null)
                        mapProxy.notifyMapLoaded(false);
                    break;
                }
                case 3: {
                    switch (msg.arg1) {
                        case 2: // building switch
                            onBuildingSwitch(msg.arg2);
                            break;
                        case 3: // floor switch
                            onFloorSwitch(msg.arg2);
                            break;
                        case 4: // go to building by arg2
                            mapView.gotoBuilding(msg.arg2);
                            break;
                        case 6: // on poi selected
                            onPoiSelected(msg.arg2);
                            break;
                        case 8: // update zoom & scale
                            updateZoomWidget();
                            break;
                        case 10: // on rotate
                            updateCompassWidget();
                            break;
                        case 12: // switch map view to route showing mode
                            mapView.enterRouteShowingMode();
                            break;
                        case 16: // enter route showing mode
                            onRouteEnter();
                            break;
                        case 19: // reset widgets
                            restoreWidgets();
                            break;
                        default:
                            break;
                    }
                    mapView.invalidate();
                    break;
                }
                default:
                    break;
            }
        }
    };
    //endregion
}
