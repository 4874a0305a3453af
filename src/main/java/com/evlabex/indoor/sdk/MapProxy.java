package com.evlabex.indoor.sdk;

import android.graphics.PointF;

import com.evlabex.indoor.sdk.location.LocateAgent;
import com.evlabex.indoor.sdk.model.Building;
import com.evlabex.indoor.sdk.model.Floor;
import com.evlabex.indoor.sdk.model.InfoWindow;
import com.evlabex.indoor.sdk.model.POI;
import com.evlabex.indoor.sdk.model.RouteInfo;
import com.evlabex.indoor.util.WebService;
import com.evlabex.indoor.view.MapLayers;

import java.util.List;

/**
 * Entry point of the indoor map API; forwards calls to the map layers and dispatches callbacks.
 */
public final class MapProxy {
	/**
	 * ESCALATOR_FIRST and AUTO_WALK_FIRST share the value 1, so setRouteRule receives the same
	 * rule for both.
	 */
	public static int ROUTE_RULE_ELEVATOR_FIRST = 0; //乘电梯
	public static int ROUTE_RULE_ESCALATOR_FIRST = 1; //坐扶梯
	public static int ROUTE_RULE_AUTO_WALK_FIRST = 1;
	public static int ROUTE_RULE_STAIR_FIRST = 2; //爬楼梯
	public static int ROUTE_RULE_NEAR_FIRST = 3; //走最近
	
	/**
	 * Null until setMapLayers and again after destroy. Every method checks it, so calls then do
	 * nothing and getters return 0, -1 or null.
	 */
	private MapLayers mapLayers;
	private MapListener mapListener;
	private BuildingListener buildingListener;
	private FloorListener floorListener;
	private POIListener poiListener;
	private RouteListener routeListener;
	private LocateListener locateListener;
	
	public void setMapLayers(MapLayers m) {
		mapLayers = m;
	}
	
	/**
	 * 获取mapLayers组件，通过mapLayers.getMap()可以获取地图视图。
	 */
	public MapLayers getMapLayers() {
		return mapLayers;
	}
	
	/**
	 * Each listener slot holds one listener, replaced by its setter; with none set the event is
	 * dropped.
	 */
	public void notifyMapLoaded(boolean success) {
		if(mapListener != null) {
			mapListener.onMapLoaded(success);
		}
	}
	
	public void notifyMapLoadPoiLabelNotFound() {
		if(mapListener != null) {
			mapListener.onMapLoadPoiLabelNotFound();
		}
	}
	
	public void notifyMapDownloaded(boolean success, long buildingId) {
		if(mapListener != null) {
			mapListener.onMapDownloaded(success, buildingId);
		}
	}
	
	public void notifyFloorSwitch(long floorId) {
		if(floorListener != null) {
			floorListener.onFloorSwitch(floorId);
		}
	}
	
	public void notifyBuildingSwitch(Building bd) {
		if(buildingListener != null) {
			buildingListener.onBuildingSwitch(bd);
		}
	}
	
	public void notifyPOISelected(long id) {
		if(poiListener != null) {
			poiListener.onPOISelected(id);
		}
	}
	
	public void notifyRouteInfo(RouteInfo[] segments) {
		if(routeListener != null) {
			routeListener.onRouteResult(segments);
		}
	}
	
	public void notifyRouteOutOfPath() {
		if(routeListener != null) {
			routeListener.onRouteOutOfPath();
		}
	}
	
	public void notifyLocateNotInBuilding() {
		if(locateListener != null) {
			locateListener.onLocateNotInBuilding();
		}
	}
	
	/**
	 * Set the locate agent to be used.
	 * 
	 * @param agent The implementation of  {@link LocateAgent}
	 */
	public void setLocateAgent(LocateAgent agent) {
		if(mapLayers != null) {
			mapLayers.setLocationAgent(agent);
		}
	}
	
	/**
	 * Call this method to init the indoor map service with the server url.
	 * 
	 * @param server server url
	 */
	public void initServer(String server){
		// The map view always gets the url with a trailing slash, e.g. "api" becomes "api/", while
		// WebService gets it as passed. server must be non-null whenever a map view is attached.
		if(mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().setMapWebUrl(server.endsWith("/")?server:server+"/");
		}
		WebService.setServerUrl(server);
	}
	
	public void getAllFloors(long buildingId, FloorInfoCallback cb) {
		WebService.getFloorsOfEvent(buildingId, cb);
	}
	
	public void getAllPois(long floorId, PoiInfoCallback cb) {
		WebService.getPoisOfFloor(floorId, cb);
	}
	
	/**
	 * Load the map of a building.
	 * 
	 * @param buildingId The building id 
	 */
	public void load(long buildingId){
		if(mapLayers != null) {
			// Ids are cut to int, so ids above Integer.MAX_VALUE wrap, e.g. 4294967297 becomes 1.
			mapLayers.loadMap((int)buildingId);
		}
	}
	
	/**
	 * Load the map with specify building and specify floor
	 * 
	 * @param buildingId The building id
	 * @param floorId The floor id
	 */
	public void loadMapWithFloor(long buildingId, long floorId) {
		if(mapLayers != null) {
			// A floor id of 0 or less falls back to loading the whole building.
			if(floorId > 0){
				mapLayers.loadMapWithPoi((int)buildingId, (int)floorId, null);
			}else{
				mapLayers.loadMap((int)buildingId);
			}
		}
	}
	
	/**
	 * Load the map with specify building, specify floor, and the POI which are running with style of SELECTED.
	 * 
	 * @param buildingId The building id  
	 * @param floorId The floor id
	 * @param poiName The POI name
	 */
	public void loadMapWithPoiSelected(long buildingId, long floorId,
			String poiName) {
		if(mapLayers != null) {
			// For a floor id of 0 or less the POI name is ignored.
			if(floorId > 0){
				mapLayers.loadMapWithPoi((int)buildingId, (int)floorId, poiName);
			}else{
				mapLayers.loadMap((int)buildingId);
			}
		}
	}
	
	/**
	 * Load the map with specify building, specify floor, and the POI which are running with style of ROUTING.
	 * 
	 * @param buildingId The building id
	 * @param floorId The floor id
	 * @param poiName The POI name
	 */
	public void loadMapWithPoiRouting(long buildingId, long floorId,
			String poiName) {
		if(mapLayers != null) {
			if(floorId > 0){
				mapLayers.loadMapForRouting((int)buildingId, (int)floorId, poiName);
			}else{
				mapLayers.loadMap((int)buildingId);
			}
		}
	}

	/**
	 * Release the map layers and drop the reference to them
	 */
	public void destroy() {
		if(mapLayers != null) {
			mapLayers.destroy();
			// After this every call is a no-op until setMapLayers is called again.
			mapLayers = null;
		}
	}
	
	/**
	 * Download map data in the specify building range
	 * 
	 * @param buildingId The building id
	 */
	public void downloadMap(long buildingId) 
	{
		if(mapLayers != null) {
			mapLayers.downloadMap((int)buildingId);
		}
	}
	
	/**
	 * Goto specify floor by the index sequence
	 * 
	 * @param floorIndex The floor index
	 */
	public void switchFloorByIndex(int floorIndex) {
		if(mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().gotoFloorByIndex(floorIndex);
		}
	}
	
	/**
	 * Goto the floor with specify floor id 
	 * 
	 * @param floorId The floor id 
	 */
	public void switchFloorById(long floorId) {
		if(mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().gotoFloorByID((int)floorId);
		}
	}
	
	/**
	 * Search the POI by the name specify.
	 * 
	 * @param poiName The POI name
	 * @return The result of the map search, 0 if the map is not available
	 */
	public int search(String poiName) {
		if(mapLayers != null && mapLayers.getMap() != null) {
			int res = mapLayers.getMap().searchByName(poiName);
			// Redraw only when something was found.
			if(res > 0) {
				mapLayers.getMap().invalidate();
			}
			return res;
		}
		return 0;
	}
	
	/**
	 * Clear the search results
	 */
	public void clearSearch() {
		if(mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().clearSearchState();
		}
	}
	
	/**
	 * Scale the map by the given ratio.
	 * 
	 * @param scale The scale ratio
	 */
	public void zoomBy(float scale) {
		if(mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().scaleMap(scale);
		}
	}
	
	/**
	 * Rotate the map by an angle given in degrees.
	 */
	public void rotateBy(float angle) {
		if(mapLayers != null && mapLayers.getMap() != null) {
			// Degrees to radians: 90 becomes PI/2.
			mapLayers.getMap().rotateMap((float)(angle*2*Math.PI/360));
		}
	}
	
	/**
	 * Move the map.
	 */
	public void moveBy(float dx, float dy) {
		if(mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().moveMap(dx, dy);
		}
	}
	
	/**
	 * This method affect the map zoom and rotate with the ratio and angle (in degrees), relative to the point specified by (x, y).  
	 */
	public void layoutBy(float x, float y, float zoomRatio, float angle) {
		if(mapLayers != null && mapLayers.getMap() != null) {
			// The angle is converted as in rotateBy; x, y and zoomRatio are passed unchanged.
			mapLayers.getMap().gotoMapPositionWithRatioAndAngle(x, y, zoomRatio, (float)(angle*2*Math.PI/360));
		}
	}
	
	/**
	 * Get the zoom ratio for the current state
	 * 
	 * @return ratio.
	 */
	public float getZoomRatio(){
		if(mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getCurrentZoomRatio();
		}
		return 0;
	}
	
	
	/**
	 * Get the rotate angle for the current state
	 * 
	 * @return degree
	 */
	public float getRotateAngle() {
		if(mapLayers != null && mapLayers.getMap() != null) {
			// Radians to degrees: PI becomes 180.
			return (float)(mapLayers.getMap().getCurrentRotateAngle()*360f/(2*Math.PI));
		}
		return 0;
	}
	
	/**
	 * Get to north angle 
	 * 
	 * @return degree
	 */
	public float getNorthAngle() {
		if(mapLayers != null && mapLayers.getMap() != null) {
			return (float)(mapLayers.getMap().getNorthAngle()*360f/(2*Math.PI));
		}
		return 0;
	}
	
	/**
	 * Get the global map angle
	 * 
	 * @return degree
	 */
	public float getOriginalAngle() {
		if(mapLayers != null && mapLayers.getMap() != null) {
			return (float)(mapLayers.getMap().getGlobalAngle()*360f/(2*Math.PI));
		}
		return 0;
	}
	
	/**
	 * Get map data width
	 * 
	 * @return The map data width 
	 */
	public float getWidth() {
		if(mapLayers != null && mapLayers.getMap() != null) {
			float[] size = mapLayers.getMap().getCurrentMapSize();
			// Only a two-element result is accepted; anything else gives 0.
			if(size != null && size.length == 2) {
				return size[0];
			}
		}
		return 0;
	}
	
	/**
	 * Get map data height
	 * 
	 * @return The map data height
	 */
	public float getHeight() {
		if(mapLayers != null && mapLayers.getMap() != null) {
			float[] size = mapLayers.getMap().getCurrentMapSize();
			if(size != null && size.length == 2) {
				return size[1];
			}
		}
		return 0;
	}
	
	/**
	 * Get proportion between map data coordinate and core view coordinate(screen coordinate)
	 */
	public float getProportion() {
		if(mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getOriginalProportion();
		}
		return 0;
	}
	
	/**
	 * Get current proportion between map data coordinate and core view coordinate(screen coordinate)
	 */
	public float getCurrentProportion() {
		if(mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getCurrentProportion();
		}
		return 0;
	}

	/**
	 * Get current floor id
	 * 
	 * @return The current floor id
	 */
	public long getCurrentFloor() {
		if(mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getCurrentFloorID();
		}
		// -1 means no map is available.
		return -1;
	}
	
	public Floor getCurrentFloorInfo() {
		if (mapLayers!=null && mapLayers.getMap()!=null) {
			return new Floor(mapLayers.getMap().getCurrentFloorID(), mapLayers.getMap().getCurFloorName(),
					mapLayers.getMap().getCurBuildingName());
		}
		return null;
	}
	
	/**
	 * Get the current routing step.
	 * 
	 * @return The current step, -1 if the map is not available
	 */
	public int getCurrentRoutingStep() {
		if(mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getCurrentRoutingStep();
		}
		return -1;
	}
	
	/**
	 * set route rule
	 */
	public void setRouteRule(int rule) {
		if(mapLayers != null) {
			mapLayers.setRouteRule(rule);
		}
	}
	
	/**
	 * To enable or disable location service
	 */
	public void enableLocating(boolean enable) {
		if(mapLayers != null) {
			mapLayers.setLocationActive(enable);
		}
	}
	
	public String getLocateServer(long buildId) {
		if(mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getLocationServerUrl((int)buildId);
		}
		return null;
	}
	public String getBeaconServer(long buildId) {
		if(mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getIBeaconServerUrl((int)buildId);
		}
		return null;
	}
	
	public float getDegree() {
		if(mapLayers != null) {
			return mapLayers.getDegree();
		}
		return 0;
	}
	
	/**  以地图单位描述的吸附距离
	 */
	public void setRouteAttachDistance(float dst) {
		if(mapLayers != null && mapLayers.getMap()!= null) {
			mapLayers.getMap().setRouteAttachDistance(dst);
		}
	}
	
	/**  以地图单位描述的偏离距离
	 */
	public void setRouteDeviateDistance(float dst) {
		if(mapLayers != null && mapLayers.getMap()!= null) {
			mapLayers.getMap().setRouteDeviateDistance(dst);
		}
	}
	
	public void clearCache() {
		if(mapLayers != null) {
			mapLayers.clearCache();
		}
	}
	
	public void showInfoWindow(InfoWindow info) {
		if(mapLayers != null) {
			mapLayers.showInfoWindow(info);
		}
	}
	
	public void removeInfoWindow() {
		if(mapLayers != null) {
			mapLayers.clearInfoWindow();
		}
	}
	
	public PointF toScreenCoordinate(PointF poiMapCoordinate) {
		if(poiMapCoordinate != null && mapLayers != null && mapLayers.getMap() != null) {
			float[] sc = mapLayers.getMap().convMapPosToScreen(poiMapCoordinate.x, poiMapCoordinate.y);
			// Null when the engine returns null or not exactly two values.
			if(sc != null && sc.length == 2) {
				return new PointF(sc[0], sc[1]);
			}
		}
		return null;
	}
	
	public void enableSmoothRoute(boolean enable) {
		if(mapLayers != null) {
			mapLayers.setLocationHeadingEnabled(enable);
		}
	}
	
	public void enableStats(boolean enable) {
		if(mapLayers != null) {
			mapLayers.setErrorReportEnabled(enable);
		}
	}

	/**
	 * Passing null removes the listener, since every notify method checks for null.
	 */
	public void setMapListener(MapListener l) {
		mapListener = l;
	}
	
	public void setBuildingListener(BuildingListener l) {
		buildingListener = l;
	}
	
	public void setFloorListener(FloorListener l) {
		floorListener = l;
	}
	
	public void setElementListener(POIListener l) {
		poiListener = l;
	}
	
	public void setRouteListener(RouteListener l) {
		routeListener = l;
	}
	
	public void setLocateListener(LocateListener l) {
		locateListener = l;
	}
	//////////////////////////////////////  callback interfaces below  //////////////////////////////////////
	public interface MapListener {
		void onMapLoaded(boolean success);
		void onMapLoadPoiLabelNotFound();
		void onMapDownloaded(boolean success, long buildingId);
	}
	
	public interface FloorListener {
		void onFloorSwitch(long floorId);
	}
	
	public interface BuildingListener {
		void onBuildingSwitch(Building bd);
	}
	
	public interface POIListener {
		void onPOISelected(long poiId);
	}
	
	public interface RouteListener {
		/**
		 * Called with the route result.
		 *
		 * @param segments An array containing detail information of each route segment
		 */
		void onRouteResult(RouteInfo[] segments);
		void onRouteOutOfPath();
	}
	
	public interface LocateListener {
		/**
		 * Called while the location is not in the map building
		 */
		void onLocateNotInBuilding();
	}
	
	public interface FloorInfoCallback {
		public void onFloors(List<Floor> floors);
	}
	
	public interface PoiInfoCallback {
		public void onPois(List<POI> pois);
	}
}
