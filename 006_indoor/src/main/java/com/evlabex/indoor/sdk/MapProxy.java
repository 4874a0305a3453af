package com.evlabex.indoor.sdk;

import android.graphics.PointF;

import com.evlabex.indoor.sdk.location.LocateAgent;
import com.evlabex.indoor.sdk.model.Building;
import com.evlabex.indoor.sdk.model.InfoWindow;
import com.evlabex.indoor.sdk.model.RouteInfo;
import com.evlabex.indoor.view.MapLayers;

/**
 * 此类是一个代理接口类，负责客户端与地图视图的通信。
 */
public final class MapProxy {
	private MapLayers mapLayers; // 地图图层
	private MapListener mapListener; // 监听地图加载
	private BuildingListener buildingListener; // 监听大楼切换
	private FloorListener floorListener; // 监听楼层切换
	private POIListener poiListener;// 监听POI点选
	private RouteListener routeListener;// 监听路径
	private LocateListener locateListener;// 监听定位
	
	//route rule 常量
	public static int ROUTE_RULE_ELEVATOR_FIRST = 0;
	public static int ROUTE_RULE_ESCALATOR_FIRST = 1;
	public static int ROUTE_RULE_STAIR_FIRST = 2;

	public void setMapLayers(MapLayers mapLayers) {
		this.mapLayers = mapLayers;
	}
	
	public void notifyMapLoaded(boolean success) {
		if (mapListener != null) mapListener.onMapLoaded(success);
	}
	
	public void notifyMapLoadPoiLabelNotFound() {
		if (mapListener != null) mapListener.onMapLoadPoiLabelNotFound();
	}
	
	public void notifyFloorSwitch(long floorId) {
		if (floorListener != null) floorListener.onFloorSwitch(floorId);
	}
	
	public void notifyBuildingSwitch(Building building) {
		if (buildingListener != null) buildingListener.onBuildingSwitch(building);
	}
	
	public void notifyPOISelected(long poiId) {
		if (poiListener != null) poiListener.onPOISelected(poiId);
	}
	
	public void notifyRouteInfo(RouteInfo[] routes) {
		if (routeListener != null) routeListener.onRouteResult(routes);
	}
	
	public void notifyRouteOutOfPath() {
		if (routeListener != null) routeListener.onRouteOutOfPath();
	}
	
	public void notifyLocateNotInBuilding() {
		if (locateListener != null) locateListener.onLocateNotInBuilding();
	}
	
	/**
	 * 设置定位代理
	 * 
	 * @param agent
	 */
	public void setLocateAgent(LocateAgent agent) {
		if (mapLayers != null) {
			// 定位
			mapLayers.setLocationAgent(agent);
		}
	}

	/**
	 * 设置地图服务器地址（自动补全结尾的"/"）
	 * 
	 * @param serverUrl
	 */
	public void initServer(String serverUrl) {
		if (mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().setMapWebUrl(serverUrl.endsWith("/") ? serverUrl : serverUrl + "/");
		}
	}

	/**
	 * 加载地图
	 * 
	 * @param mapID
	 */
	public void load(long mapID) {
		if (mapLayers != null) {
			mapLayers.loadMap((int) mapID);
		}
	}

	/**
	 * 加载地图，指定楼层/全部楼层（floorID <= 0 为全部楼层）
	 * 
	 * @param mapID
	 * @param floorID
	 */
	public void loadMapWithFloor(long mapID, long floorID) {
		if (mapLayers != null) {
			if (floorID > 0)
				mapLayers.loadMapWithPoiSelected((int) mapID, (int) floorID, null);
			else
				mapLayers.loadMap((int) mapID);
		}
	}

	/**
	 * 加载地图，指定POI点选状态显示; floorID <= 0 为全部楼层
	 * 
	 * @param mapID
	 * @param floorID
	 */
	public void loadMapWithPoiSelected(long mapID, long floorID, String strID) {
		if (mapLayers != null) {
			if (floorID > 0)
				mapLayers.loadMapWithPoiSelected((int) mapID, (int) floorID, strID);
			else
				mapLayers.loadMap((int) mapID);
		}
	}

	/**
	 * 加载地图，指定POI路径状态显示; floorID <= 0 为全部楼层
	 * 
	 * @param mapID
	 * @param floorID
	 */
	public void loadMapWithPoiRouting(long mapID, long floorID, String strID) {
		if (mapLayers != null) {
			if (floorID > 0)
				mapLayers.loadMapWithPoiRouting((int) mapID, (int) floorID, strID);
			else
				mapLayers.loadMap((int) mapID);
		}
	}

	/**
	 * 释放地图的内存
	 */
	public void destroy() {
		if (mapLayers != null) {
			mapLayers.destroy();
			mapLayers = null;
		}
	}

	/**
	 * 按楼层序号切换楼层
	 * @param index
	 */
	public void switchFloorByIndex(int index) {
		if (mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().gotoFloorByIndex(index);
		}
	}
	
	/**
	 * 按楼层id切换楼层
	 * @param floorId
	 */
	public void switchFloorById(long floorId) {
		if (mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().gotoFloorByID((int) floorId);
		}
	}
	
	/**
	 * POI搜索
	 * 
	 * @param poiName
	 *            名字
	 * @return 结果
	 */
	public int search(String poiName) {
		if (mapLayers != null && mapLayers.getMap() != null) {
			int result = mapLayers.getMap().searchByName(poiName);
			// 有结果时重绘显示
			if (result > 0) {
				mapLayers.getMap().invalidate();
			}
			return result;
		} else {
			return 0;
		}
	}

	/**
	 * 取消POI搜索，清除
	 */
	public void clearSearch() {
		if (mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().clearSearchState();
		}
	}

	/**
	 * 按比例缩放地图
	 * 
	 * @param ratio
	 */
	public void zoomBy(float ratio) {
		if (mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().scaleMap(ratio);
		}
	}
	
	/**
	 * 
	 * @param degree 地图旋转角度  整个地图旋转 
	 */
	public void rotateBy(float degree) {
		if (mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().rotateMap((float)(2.0f * degree * Math.PI / 360.0));
		}
	}
	
	/**
	 * 平移地图
	 * @param dx
	 * @param dy
	 */
	public void moveBy(float dx, float dy) {
		if (mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().moveMap(dx, dy);
		}
	}
	
	/**
	 * 获得当前地图缩放的比例
	 * 
	 * @return 缩放比例
	 */
	public float getZoomRatio() {
		if (mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getCurrentZoomRatio();
		}

		return 0f;
	}
	
	/**
	 * 获得当前地图旋转角度 
	 * @return 旋转角度
	 */
	public float getRotateAngle() {
		if (mapLayers != null && mapLayers.getMap() != null) {
			return (float)(mapLayers.getMap().getCurrentRotateAngle() * 360f / (2.0f * Math.PI));
		}

		return 0f;
	}
	
	/**
	 * 图纸的角度
	 * @return 图的角度
	 */
	public float getNorthAngle() {
		if (mapLayers != null && mapLayers.getMap() != null) {
			return (float)(mapLayers.getMap().getNorthAngle() * 360f / (2.0f * Math.PI));
		}

		return 0f;
	}
	
	/**
	 * 获得地图宽度
	 * 
	 * @return 宽度
	 */
	public float getWidth() {
		if (mapLayers != null && mapLayers.getMap() != null) {
			float[] size = mapLayers.getMap().getCurrentMapSize();

			if (size != null && size.length == 2) {
				return size[0];
			}
		}

		return 0f;
	}

	/**
	 * 获得地图高度
	 * 
	 * @return 高度
	 */
	public float getHeight() {
		if (mapLayers != null && mapLayers.getMap() != null) {
			float[] size = mapLayers.getMap().getCurrentMapSize();

			if (size != null && size.length == 2) {
				return size[1];
			}
		}

		return 0f;
	}
	
	/**
	 * 获得地图原始比例
	 * @return 比例
	 */
	public float getProportion() {
		if (mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getOriginalProportion();
		}

		return 0f;
	}
	
	/**
	 * 获得目前地图比例
	 * @return 比例
	 */
	public float getCurrentProportion() {
		if (mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getCurrentProportion();
		}

		return 0f;
	}
	
	/**
	 * 获得目前楼层
	 * @return 楼层id
	 */
	public long getCurrentFloor() {
		if (mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getCurrentFloorID();
		}
		
		return -1;
	}
	
	/**
	 * 获得目前路径步骤
	 * @return 步骤
	 */
	public int getCurrentRoutingStep() {
		if (mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getCurrentRoutingStep();
		}
		
		return -1;
	}
	
	/**
	 * 设置route rule，取值见 ROUTE_RULE_* 常量。
	 * 
	 * @param rule
	 */
	public void setRouteRule(int rule) {
		if (mapLayers != null) {
			mapLayers.setRouteRule(rule);
		}
	}
	
	/**
	 * 地图开始/停止定位 可控
	 * true 定位
	 * false 停止定位
	 * 
	 * @param enable
	 */
	public void enableLocating(boolean enable) {
		if (mapLayers != null) {
			mapLayers.enableLocating(enable);
		}
	}
	
	/**
	 * mapID 定位用server URL 
	 * @param mapID
	 */
	public String getLocateServer(long mapID){
		if (mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getLocationServerUrl((int)mapID);
		}else{
			return null;
		}
	}
	
	/**
	 * mapID iBeacon 定位用server URL 
	 * @param mapID
	 */
	public String getBeaconServer(long mapID){
		if (mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getIBeaconServerUrl((int)mapID);
		}else{
			return null;
		}
	}

	/**
	 * 获得行动点角度
	 * @return 角度
	 */
	public float getDegree(){
		if (mapLayers != null) {
			return mapLayers.getDegree();
		} else {
			return 0.0f;
		}
	}
	
	/**
	 * 路径纠正范围
	 * @param distance
	 */
	public void setRouteAttachDistance(float distance){
		if (mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().setRouteAttachDistance(distance);
		}
	}
	
	/**
	 * 路径偏离范围
	 * @param distance
	 */
	public void setRouteDeviateDistance(float distance){
		if (mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().setRouteDeviateDistance(distance);
		}
	}
	
	/**
	 * 清除所有地图缓存
	 */
	public void clearCache(){
		if (mapLayers != null) {
			mapLayers.clearCache();
		}
	}
	
	//infoWindow
	/**
	 * 显示点选POI后的info窗口
	 */
	public void showInfoWindow(InfoWindow infoWindow){
		if (mapLayers != null) {
			mapLayers.showInfoWindow(infoWindow);
		}
	}
	
	/**
	 * 移除info窗口
	 */
	public void removeInfoWindow(){
		if (mapLayers != null) {
			mapLayers.removeInfoWindow();
		}
	}
	
	/**
	 * 将地图坐标转换为屏幕坐标
	 *
	 */
	public PointF toScreenCoordinate(PointF source){
		if (source != null) {
			if (mapLayers != null && mapLayers.getMap() != null) {
				float[] size = mapLayers.getMap().convMapPosToScreen(
						source.x, source.y);

				if (size != null && size.length == 2) {
					return new PointF(size[0], size[1]);
				}
			}
		}

		return null;
	}
	
	/**
	 * 启用/停用路径平滑功能
	 */
	public void enableSmoothRoute(boolean enable){
		if (mapLayers != null) {
			mapLayers.enableSmoothRoute(enable);
		}
	}
	
	// 地图加载listener
	public void setMapListener(MapListener listener) {
		mapListener = listener;
	}
	
	public void setBuildingListener(BuildingListener listener) {
		buildingListener = listener;
	}
	
	// 切换楼层的监听
	public void setFloorListener(FloorListener listener) {
		floorListener = listener;
	}

	// POI点击事件的监听
	public void setElementListener(POIListener listener) {
		poiListener = listener;
	}
	
	// route结果的监听
	public void setRouteListener(RouteListener listener) {
		routeListener = listener;
	}
	
	// 定位的监听
	public void setLocateListener(LocateListener listener) {
		locateListener = listener;
	}
	
	//-------------------------------------------------
	// BEGIN 以下为各种listener的接口
	//-------------------------------------------------
	
	// 地图加载事件
	public interface MapListener {
		// 地图加载完成
		void onMapLoaded(boolean success);
		// 地图加载时找不到指定的POI
		void onMapLoadPoiLabelNotFound();
	}
	
	// 切换楼层事件
	public interface FloorListener {
		void onFloorSwitch(long floorId);
	}
	
	public interface BuildingListener {
		void onBuildingSwitch(Building building);
	}
	
	// POI被点击的事件
	public interface POIListener {
		void onPOISelected(long unitId);
	}
	
	// route计算结果的事件
	public interface RouteListener {
		void onRouteResult(RouteInfo[] routes);
		void onRouteOutOfPath();
	}
	
	// 定位事件
	public interface LocateListener {
		void onLocateNotInBuilding();
	}
}
