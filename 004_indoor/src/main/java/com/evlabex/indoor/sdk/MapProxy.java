package com.evlabex.indoor.sdk;

import com.evlabex.indoor.sdk.location.LocateAgent;
import com.evlabex.indoor.sdk.location.Location;
import com.evlabex.indoor.sdk.location.LocationListener;
import com.evlabex.indoor.sdk.model.Building;
import com.evlabex.indoor.sdk.model.RouteInfo;
import com.evlabex.indoor.util.Logger;
import com.evlabex.indoor.view.MapLayers;

public final class MapProxy {
	public static int ROUTE_RULE_STAIR_FIRST = 0;
	public static int ROUTE_RULE_AUTO_WALK_FIRST = 1;
	public static int ROUTE_RULE_ELEVATOR_FIRST = 2;

	private MapLayers layers;

	private RouteListener routeListener;
	private LocateAgent locateAgent;
	private MapListener mapListener;
	private BuildingListener buildingListener;
	private FloorListener floorListener;
	private POIListener poiListener;
	private LocateListener locateListener;

	public void setMapLayers(MapLayers layers) {
		this.layers = layers;
	}

	public void notifyMapLoaded(boolean success) {
		if (null != mapListener) {
			mapListener.onMapLoaded(success);
		}
	}

	public void notifyFloorSwitch(long floorId) {
		if (null != floorListener) {
			floorListener.onFloorSwitch(floorId);
		}
	}

	public void notifyBuildingSwitch(Building currentBuilding) {
		if (null != buildingListener) {
			buildingListener.onBuildingSwitch(currentBuilding);
		}
	}

	public void notifyPOISelected(long poiId) {
		if (null != poiListener) {
			poiListener.onPOISelected(poiId);
		}
	}

	public void notifyRouteInfo(RouteInfo[] routeInfoList) {
		if (null != routeListener) {
			routeListener.onRouteResult(routeInfoList);
		}
	}

	public void notifyNotInBuilding() {
		if (null != locateListener) {
			locateListener.onLocateNotInBuilding();
		}
	}

	/**
	 * 设置地图服务地址
	 * 
	 * @param url
	 *            地图服务地址（末尾自动补"/"）
	 */
	public void initServer(String url) {
		if (null == layers || null == layers.getMap()) {
			return;
		}
		layers.getMap().setMapWebUrl(url.endsWith("/") ? url : (url + "/"));
	}

	/**
	 * 加载开始显示的建筑物地图数据
	 * 
	 * @param buildingId
	 */
	public void load(long buildingId) {
		if (null != layers) {
			layers.loadBuilding((int) buildingId);
		}
	}

	/**
	 * 地图销毁
	 */
	public void destroy() {
		if (null != layers) {
			layers.release();
			layers = null;
		}
	}

	/**
	 * @param floorIndex
	 *            楼层索引
	 */
	public void switchFloorByIndex(int floorIndex) {
		if (null == layers || null == layers.getMap()) {
			return;
		}
		layers.getMap().gotoFloorByIndex(floorIndex);
	}

	/**
	 * @param floorId
	 *            楼层ID
	 */
	public void switchFloorById(long floorId) {
		if (null == layers || null == layers.getMap()) {
			return;
		}
		layers.getMap().gotoFloorByID((int) floorId);
	}

	/**
	 * 查找并显示指定的POI
	 * 
	 * @param poiName
	 *            待定位的POI名
	 * @return 查找结果
	 */
	public int search(String poiName) {
		if (null == layers || null == layers.getMap()) {
			return 0;
		}

		int result = layers.getMap().searchByName(poiName);

		if (result > 0) {
			layers.getMap().invalidate();
		}

		return result;
	}

	/**
	 * 缩放地图
	 * 
	 * @param ratio
	 *            缩放系数
	 */
	public void zoomBy(float ratio) {
		if (null == layers || null == layers.getMap()) {
			return;
		}

		layers.getMap().scaleMap(ratio);
	}

	/**
	 * 旋转地图
	 * 
	 * @param angle
	 *            旋转角度（度）
	 */
	public void rotateBy(float angle) {
		if (null == layers || null == layers.getMap()) {
			return;
		}
		angle = (float) (angle * 2 * Math.PI / 360);
		layers.getMap().rotateMap(angle);
	}

	/**
	 * 移动地图
	 * 
	 * @param xDist
	 *            地图平移的横轴坐标差
	 * @param yDist
	 *            地图平移的纵轴坐标差
	 */
	public void moveBy(float xDist, float yDist) {
		if (null == layers || null == layers.getMap()) {
			return;
		}
		layers.getMap().moveMap(xDist, yDist);

	}

	/**
	 * 获取当前地图的缩放系数
	 * 
	 * @return
	 */
	public float getZoomRatio() {
		if (null == layers || null == layers.getMap()) {
			return 0.0f;
		}
		return layers.getMap().getCurrentZoomRatio();
	}

	/**
	 * 获取当前地图的旋转角度（度）
	 * 
	 * @return
	 */
	public float getRotateAngle() {
		if (null == layers || null == layers.getMap()) {
			return 0.0f;
		}

		return (float) (layers.getMap().getCurrentRotateAngle() * 360 / ( 2 * Math.PI));
	}

	/**
	 * 获取当前地图中正北方向的角度（度）
	 * 
	 * @return
	 */
	public float getNorthAngle() {
		if (null == layers || null == layers.getMap()) {
			return 0.0f;
		}

		return (float) (layers.getMap().getNorthAngle() * 360 / ( 2 * Math.PI));
	}

	/**
	 * 获取当前地图的地理比例尺系数
	 * 
	 * @return
	 */
	public float getProportion() {
		if (null == layers || null == layers.getMap()) {
			return 0.0f;
		}

		return layers.getMap().getCurrentProportion();
	}

	/**
	 * 获取地图当前显示的楼层ID
	 * 
	 * @return
	 */
	public long getCurrentFloor() {
		if (null == layers || null == layers.getMap()) {
			return -1;
		}
		return layers.getMap().getCurrentFloorID();
	}

	public void setRouteRule(int route_rule) {
		if (null == layers || null == layers.getPOIWidget()) {
			return;
		}
		layers.getPOIWidget().setRouteRule(route_rule);
	}

	public void setLocateAgent(LocateAgent locateAgent) {
		if (null != layers && null != layers.getLocationWidget()) {
			layers.getLocationWidget().setLocationAgent(locateAgent);
		}

		this.locateAgent = locateAgent;
	}

	private boolean locating = false;

	public void enableLocating(boolean enabled) {
		if (null != locateAgent) {
			if (enabled) {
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

		locating = enabled;
	}

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onResult(int result, Location location) {
			if (locating && null != layers && null != layers.getMap()) {

				if (result == LocationListener.LOCATE_SUCCESS
						&& null != location) {
					float x = location.getX();
					float y = location.getY();

					if (location.getUnit() != Location.Unit.PIXEL) {
						if (location.getUnit() == Location.Unit.METER) {
							x /= layers.getMap().getCurrentProportion();
							y /= layers.getMap().getCurrentProportion();
						} else {
							Logger.error("MapProxy",
									"unknown unit: " + location.getUnit());
						}
					}

					Logger.debug("MapProxy", "locating, %s, px(%2f, %2f)",
							location.toString(), x, y);

					layers.getMap().doLocatingWithFloorID(
							(int) location.getFloorId(), x, y);
				} else {
					Logger.error("MapProxy", "locating err: " + result);
				}
			}
		}
	};

	public void setMapListener(MapListener listener) {
		this.mapListener = listener;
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

	public void setRouteListener(RouteListener listener) {
		this.routeListener = listener;
	}

	public void setLocateListener(LocateListener locateListener) {
		this.locateListener = locateListener;
	}

	public interface MapListener {
		void onMapLoaded(boolean success);
	}

	public interface BuildingListener {
		void onBuildingSwitch(Building currentBuilding);
	}

	public interface FloorListener {
		void onFloorSwitch(long floorId);
	}

	public interface POIListener {
		void onPOISelected(long poiId);
	}

	public interface RouteListener {
		void onRouteResult(RouteInfo[] routeInfoList);
	}

	public interface LocateListener {
		void onLocateNotInBuilding();

	}
}
