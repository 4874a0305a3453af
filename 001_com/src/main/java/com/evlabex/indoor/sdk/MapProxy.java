package com.evlabex.indoor.sdk;

import android.graphics.PointF;

import com.evlabex.indoor.sdk.location.LocateAgent;
import com.evlabex.indoor.sdk.model.Building;
import com.evlabex.indoor.sdk.model.Floor;
import com.evlabex.indoor.sdk.model.InfoWindow;
import com.evlabex.indoor.sdk.model.POI;
import com.evlabex.indoor.sdk.model.RouteInfo;
import com.evlabex.indoor.util.MapDataLoader;
import com.evlabex.indoor.view.MapLayers;

import java.util.List;

public final class MapProxy {

	public static int ROUTE_RULE_ELEVATOR_FIRST = 0;
	public static int ROUTE_RULE_ESCALATOR_FIRST = 1;
	public static int ROUTE_RULE_STAIR_FIRST = 2;

	private MapLayers mapLayers;
	private MapListener mapListener;
	private BuildingListener buildingListener;
	private FloorListener floorListener;
	private POIListener poiListener;
	private RouteListener routeListener;
	private LocateListener locateListener;

	public static interface MapListener {
		void onMapLoaded(boolean success);

		void onMapLoadPoiLabelNotFound();

		void onMapDownloaded(boolean success, long mapId);
	}

	public static interface BuildingListener {
		void onBuildingSwitch(Building building);
	}

	public static interface FloorListener {
		void onFloorSwitch(long floorId);
	}

	public static interface POIListener {
		void onPOISelected(long poiId);
	}

	public static interface RouteListener {
		void onRouteResult(RouteInfo[] routeInfos);

		void onRouteOutOfPath();
	}

	public static interface LocateListener {
		void onLocateNotInBuilding();
	}

	public static interface FloorInfoCallback {
		void onFloors(List<Floor> floors);
	}

	public static interface PoiInfoCallback {
		void onPois(List<POI> pois);
	}

	public void setMapLayers(MapLayers mapLayers) {
		this.mapLayers = mapLayers;
	}

	public void notifyMapLoaded(boolean success) {
		if (mapListener != null) {
			mapListener.onMapLoaded(success);
		}
	}

	public void notifyMapLoadPoiLabelNotFound() {
		if (mapListener != null) {
			mapListener.onMapLoadPoiLabelNotFound();
		}
	}

	public void notifyMapDownloaded(boolean success, long mapId) {
		if (mapListener != null) {
			mapListener.onMapDownloaded(success, mapId);
		}
	}

	public void notifyFloorSwitch(long floorId) {
		if (floorListener != null)
			floorListener.onFloorSwitch(floorId);
	}

	public void notifyBuildingSwitch(Building building) {
		if (buildingListener != null)
			buildingListener.onBuildingSwitch(building);
	}

	public void notifyPOISelected(long poiId) {
		if (poiListener != null)
			poiListener.onPOISelected(poiId);
	}

	public void notifyRouteInfo(RouteInfo[] routeInfos) {
		if (routeListener != null) {
			routeListener.onRouteResult(routeInfos);
		}
	}

	public void notifyRouteOutOfPath() {
		if (routeListener != null) {
			routeListener.onRouteOutOfPath();
		}
	}

	public void notifyLocateNotInBuilding() {
		if (locateListener != null) {
			locateListener.onLocateNotInBuilding();
		}
	}

	public void setLocateAgent(LocateAgent locateAgent) {
		if (mapLayers != null) {
			mapLayers.setLocationAgent(locateAgent);
		}
	}

	public void initServer(String server) {
		if (this.mapLayers != null) {
			if (this.mapLayers.getMap() != null) {
				this.mapLayers.getMap().setMapWebUrl(server.endsWith("/") ? server : server + "/");
			}
		}

		MapDataLoader.setServerUrl(server);
	}

	public void getAllFloors(long buildingId, FloorInfoCallback callback) {
		MapDataLoader.loadFloors(buildingId, callback);
	}

	public void getAllPois(long floorId, PoiInfoCallback callback) {
		MapDataLoader.loadPois(floorId, callback);
	}

	public void load(long mapId) {
		if (this.mapLayers != null) {
			this.mapLayers.loadMap((int) mapId);
		}
	}

	public void loadMapWithFloor(long buildingId, long floorId) {
		if (this.mapLayers != null) {
			if (floorId > 0)
				mapLayers.loadMapWithPoi((int) buildingId, (int) floorId, null);
			else
				mapLayers.loadMap((int) buildingId);
		}
	}

	public void loadMapWithPoiSelected(long floorId, long poiId, String poiName) {
		if (this.mapLayers != null) {
			if (poiId > 0)
				mapLayers.loadMapWithPoi((int) floorId, (int) poiId, poiName);
			else
				mapLayers.loadMap((int) floorId);
		}
	}

	public void loadMapWithPoiRouting(long floorId, long poiId, String poiName) {
		if (this.mapLayers != null) {
			if (poiId > 0)
				mapLayers.loadMapForRouting((int) floorId, (int) poiId, poiName);
			else
				mapLayers.loadMap((int) floorId);
		}
	}

	public void destroy() {
		if (mapLayers != null) {
			mapLayers.destroy();
			mapLayers = null;
		}
	}

	public void downloadMap(long mapId) {
		if (this.mapLayers != null) {
			mapLayers.downloadMap((int) mapId);
		}
	}

	/**
	 * 按索引切换楼层
	 *
	 * @param floorId
	 */
	public void switchFloorByIndex(int floorId) {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			this.mapLayers.getMap().gotoFloorByIndex(floorId);
		}
	}

	/**
	 * switch floor by id
	 *
	 * @param floorId
	 */
	public void switchFloorById(long floorId) {
		if (mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().gotoFloorByID((int) floorId);
		}
	}

	public int search(String key) {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			int cnt = this.mapLayers.getMap().searchByName(key);
			if (cnt > 0)
				this.mapLayers.getMap().invalidate();

			return cnt;
		} else {
			return 0;
		}
	}

	public void clearSearch() {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			this.mapLayers.getMap().clearSearchState();
		}
	}

	/**
	 * zoom by ratio
	 *
	 * @param ratio
	 */
	public void zoomBy(float ratio) {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			this.mapLayers.getMap().scaleMap(ratio);
		}
	}

	/**
	 * rotate by angle, in Degree
	 *
	 * @param angle
	 */
	public void rotateBy(float angle) {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			this.mapLayers.getMap().rotateMap((float) (angle * 2 * Math.PI / 360));
		}
	}

	/**
	 * move by x, y
	 *
	 * @param dx
	 * @param dy
	 */
	public void moveBy(float dx, float dy) {
		if (mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().moveMap(dx, dy);
		}
	}

	/**
	 * layout by x, y, ratio, angle
	 *
	 * @param x
	 * @param y
	 * @param ratio
	 * @param angle
	 */
	public void layoutBy(float x, float y, float ratio, float angle) {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			this.mapLayers.getMap().gotoMapPositionWithRatioAndAngle(x, y, ratio, (float) (angle * 2 * Math.PI / 360));
		}
	}

	public float getZoomRatio() {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			return this.mapLayers.getMap().getCurrentZoomRatio();
		} else {
			return 0f;
		}
	}

	public float getRotateAngle() {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			return (float) (this.mapLayers.getMap().getCurrentRotateAngle() * 360 / (2 * Math.PI));
		} else {
			return 0f;
		}
	}

	public float getNorthAngle() {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			return (float) (this.mapLayers.getMap().getNorthAngle() * 360 / (2 * Math.PI));
		} else {
			return 0f;
		}
	}

	public float getOriginalAngle() {
		if (mapLayers != null && mapLayers.getMap() != null) {
			return (float) (360 * mapLayers.getMap().getGlobalAngle() / (2 * Math.PI));
		} else {
			return 0f;
		}
	}

	public float getWidth() {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			float[] mapSize = this.mapLayers.getMap().getCurrentMapSize();
			return (null == mapSize || mapSize.length != 2) ? 0f : mapSize[0];
		} else {
			return 0f;
		}
	}

	public float getHeight() {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			float[] mapSize = this.mapLayers.getMap().getCurrentMapSize();
			return (null == mapSize || mapSize.length != 2) ? 0f : mapSize[1];
		} else {
			return 0f;
		}
	}

	/**
	 * 地图原始比例
	 */
	public float getProportion() {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			return this.mapLayers.getMap().getOriginalProportion();
		} else {
			return 0f;
		}
	}

	/**
	 * 当前缩放下的地图比例
	 */
	public float getCurrentProportion() {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			return this.mapLayers.getMap().getCurrentProportion();
		} else {
			return 0f;
		}
	}

	public long getCurrentFloor() {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			return this.mapLayers.getMap().getCurrentFloorID();
		} else {
			return -1;
		}
	}

	public Floor getCurrentFloorInfo() {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			return new Floor(this.mapLayers.getMap().getCurrentFloorID(),
					this.mapLayers.getMap().getCurFloorName(),
					this.mapLayers.getMap().getCurBuildingName());
		} else {
			return null;
		}
	}

	public int getCurrentRoutingStep() {
		if (this.mapLayers != null && this.mapLayers.getMap() != null) {
			return this.mapLayers.getMap().getCurrentRoutingStep();
		} else {
			return -1;
		}
	}

	public void setRouteRule(int routeRule) {
		if (this.mapLayers != null) {
			this.mapLayers.setRouteRule(routeRule);
		}
	}

	public void enableLocating(boolean bLocating) {
		if (mapLayers != null) {
			mapLayers.setLocationActive(bLocating);
		}
	}

	/**
	 * get locate server url for the given building
	 *
	 * @param buildingId
	 */
	public String getLocateServer(long buildingId) {
		if (mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getLocationServerUrl((int) buildingId);
		}

		return null;
	}

	/**
	 * get beacon server url for the given building
	 *
	 * @param buildingId
	 */
	public String getBeaconServer(long buildingId) {
		if (mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getIBeaconServerUrl((int) buildingId);
		}

		return null;
	}

	/**
	 * get current degree
	 */
	public float getDegree() {
		if (mapLayers != null)
			return mapLayers.getDegree();

		return 0f;
	}

	/**
	 * set route attached distance
	 *
	 * @param distance
	 */
	public void setRouteAttachDistance(float distance) {
		if (mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().setRouteAttachDistance(distance);
		}
	}

	/**
	 * set route out of path distance
	 *
	 * @param distance
	 */
	public void setRouteDeviateDistance(float distance) {
		if (mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().setRouteDeviateDistance(distance);
		}
	}

	public void clearCache() {
		if (mapLayers != null) {
			mapLayers.clearMapCache();
		}
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		if (mapLayers != null) {
			mapLayers.showInfoWindow(infoWindow);
		}
	}

	public void removeInfoWindow() {
		if (mapLayers != null) {
			mapLayers.clearInfoWindow();
		}
	}

	/**
	 * convert position on map to screen position
	 *
	 * @param ptMap
	 * @return screen position, or null if unavailable
	 */
	public PointF toScreenCoordinate(PointF ptMap) {
		if (ptMap == null || mapLayers == null || mapLayers.getMap() == null) {
			return null;
		}

		float[] ptScreen = mapLayers.getMap().convMapPosToScreen(ptMap.x, ptMap.y);
		return (ptScreen != null && ptScreen.length == 2) ? new PointF(ptScreen[0], ptScreen[1]) : null;
	}

	/**
	 * enable / disable smooth route
	 *
	 * @param enable
	 */
	public void enableSmoothRoute(boolean enable) {
		if (mapLayers != null) {
			mapLayers.setLocationHeadingEnabled(enable);
		}
	}

	/**
	 * enable / disable stats
	 */
	public void enableStats(boolean bEnabled) {
		if (mapLayers != null) {
			mapLayers.setErrorReportEnabled(bEnabled);
		}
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

	public void setLocateListener(LocateListener locateListener) {
		this.locateListener = locateListener;
	}
}
