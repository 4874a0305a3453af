package com.evlabex.indoor.sdk;

import com.evlabex.indoor.sdk.location.LocateAgent;
import com.evlabex.indoor.sdk.location.Location;
import com.evlabex.indoor.sdk.location.LocationListener;
import com.evlabex.indoor.sdk.model.Building;
import com.evlabex.indoor.sdk.model.RouteInfo;
import com.evlabex.indoor.util.IndoorLogger;
import com.evlabex.indoor.view.MapLayers;

/**
 * 地图控制
 * 
 */
public final class MapProxy {

    public static int ROUTE_RULE_STAIR_FIRST = 0;
    public static int ROUTE_RULE_AUTO_WALK_FIRST = 1;
    public static int ROUTE_RULE_ELEVATOR_FIRST = 2;

    private MapLayers mapLayers;
    private LocateAgent locateAgent;
    private boolean locating = false;

    private MapListener mapListener;
    private BuildingListener buildingListener;
    private FloorListener floorListener;
    private POIListener poiListener;
    private RouteListener routeListener;

    public MapProxy() {
    }

    public void setMapLayers(MapLayers mapLayers) {
        this.mapLayers = mapLayers;
    }

    public void notifyMapLoaded(boolean succ) {
        if (mapListener != null) {
            mapListener.onMapLoaded(succ);
        }
    }

    public void notifyFloorSwitch(long floorId) {
        if (floorListener != null) {
            floorListener.onFloorSwitch(floorId);
        }
    }

    public void notifyBuildingSwitch(Building building) {
        if (buildingListener != null) {
            buildingListener.onBuildingSwitch(building);
        }
    }

    public void notifyPOISelected(long poiId) {
        if (poiListener != null) {
            poiListener.onPOISelected(poiId);
        }
    }

    public void notifyRouteInfo(RouteInfo[] routeInfos) {
        if (routeListener != null) {
            routeListener.onRouteResult(routeInfos);
        }
    }

    public void setLocateAgent(LocateAgent locateAgent) {
        if (mapLayers != null && mapLayers.getLocationWidget() != null) {
            mapLayers.getLocationWidget().setLocationAgent(locateAgent);
        }
        this.locateAgent = locateAgent;
    }

    public void load(long mapId) {
        if (mapLayers != null) {
            mapLayers.loadMap((int) mapId);
        }
    }

    public void destroy() {
        if (mapLayers != null) {
            mapLayers.destroy();
            mapLayers = null;
        }
    }

    /* floor switch begin */

    public void switchFloorByIndex(int idx) {
        if (mapLayers != null) {
            mapLayers.getMap().gotoFloorByIndex(idx);
        }
    }

    public void switchFloorById(long floorId) {
        if (mapLayers != null) {
            mapLayers.getMap().gotoFloorByID((int) floorId);
        }
    }

    /* floor switch end */

    /* zoom, rotate begin */

    public void zoomBy(float ratio) {
        if (mapLayers != null) {
            mapLayers.getMap().scaleMap(ratio);
        }
    }

    /**
     * 
     * @param degree
     *            rotation in degrees
     */
    public void rotateBy(float degree) {
        if (mapLayers != null) {
            mapLayers.getMap().rotateMap((float) (degree * 2.0f * Math.PI / 360.0f));
        }
    }

    public void moveBy(float dx, float dy) {
        if (mapLayers != null) {
            mapLayers.getMap().moveMap(dx, dy);
        }
    }

    public float getZoomRatio() {
        if (mapLayers == null) {
            return 0;
        }
        return mapLayers.getMap().getCurrentZoomRatio();
    }

    /**
     * 当前旋转角度（度）
     */
    public float getRotateAngle() {
        if (mapLayers == null) {
            return 0;
        }
        return (float) (mapLayers.getMap().getCurrentRotateAngle() * 360.0f / (2 * Math.PI));
    }

    /**
     * 获得地图上北侧方向（度）
     */
    public float getNorthAngle() {
        if (mapLayers == null) {
            return 0;
        }
        return (float) (mapLayers.getMap().getNorthAngle() * 360.0f / (2 * Math.PI));
    }

    /**
     * 获取地图在分辨率中的当前比例
     */
    public float getProportion() {
        if (mapLayers == null) {
            return 0;
        }
        return mapLayers.getMap().getCurrentProportion();
    }

    /* zoom, rotate end */

    public long getCurrentFloor() {
        if (mapLayers == null) {
            return -1;
        }
        return mapLayers.getMap().getCurrentFloorID();
    }

    public int search(String keyword) {
        if (mapLayers == null) {
            return 0;
        }
        int r = mapLayers.getMap().searchByName(keyword);
        if (r > 0) {
            mapLayers.getMap().invalidate();
        }
        return r;
    }

    public void setRouteRule(int rule) {
        if (mapLayers != null && mapLayers.getPOIWidget() != null) {
            mapLayers.getPOIWidget().setRouteRule(rule);
        }
    }

    public void enableLocating(boolean flag) {
        if (locateAgent != null) {
            if (flag) {
                locateAgent.registerLocationListener(locationListener);
                if (!locateAgent.isStarted()) {
                    locateAgent.start();
                }
            } else {
                if (locateAgent.isStarted()) {
                    locateAgent.stop();
                }
                locateAgent.unRegisterLocationListener(locationListener);
            }
        }
        this.locating = flag;
    }

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onResult(int errorCode, Location loc) {
            if (!locating || mapLayers == null || mapLayers.getMap() == null) {
                return;
            }
            if (errorCode == 0 && loc != null) {
                IndoorLogger.debug("MapProxy", "locating, " + loc.toString());
                mapLayers.getMap().doLocatingWithFloorID((int) loc.getBuildingId(), (int) loc.getFloorId(),
                    loc.getX(), loc.getY());
            } else {
                // error
                IndoorLogger.error("MapProxy", "locating err: " + errorCode);
            }
        }
    };

    public static interface MapListener {
        public void onMapLoaded(boolean succ);
    }

    /**
     * building switch
     */
    public static interface BuildingListener {
        public void onBuildingSwitch(Building buildingInfo);
    }

    /**
     * floor switch
     */
    public static interface FloorListener {
        public void onFloorSwitch(long floorId);
    }

    /**
     * POI select
     */
    public static interface POIListener {
        public void onPOISelected(long poiId);
    }

    /**
     * Route result
     */
    public static interface RouteListener {
        public void onRouteResult(RouteInfo[] routes);
    }

    public void setMapListener(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public void setBuildingListener(BuildingListener buildingListener) {
        this.buildingListener = buildingListener;
    }

    public void setFloorListener(FloorListener floorListener) {
        this.floorListener = floorListener;
    }

    public void setElementListener(POIListener poiListener) {
        this.poiListener = poiListener;
    }

    public void setRouteListener(RouteListener routeListener) {
        this.routeListener = routeListener;
    }
}
