package com.evlabex.indoor.sdk;

import android.graphics.PointF;

import com.evlabex.indoor.sdk.location.LocateAgent;
import com.evlabex.indoor.sdk.model.Building;
import com.evlabex.indoor.sdk.model.InfoWindow;
import com.evlabex.indoor.sdk.model.RouteInfo;
import com.evlabex.indoor.view.MapLayers;

/**
 * 地图操作入口，转发到 {@link MapLayers}，并向已注册的监听器分发地图事件。
 */
public final class MapProxy
{

	/** 电梯优先的路径规划规则 */
	public static int ROUTE_RULE_ELEVATOR_FIRST = 0;

	/** 扶梯优先的路径规划规则 */
	public static int ROUTE_RULE_ESCALATOR_FIRST = 1;

	/** 楼梯优先的路径规划规则 */
	public static int ROUTE_RULE_STAIR_FIRST = 2;

	private MapListener mapListener;
	private BuildingListener buildingListener;
	private FloorListener floorListener;
	private POIListener poiListener;
	private RouteListener routeListener;
	private LocateListener locateListener;

	private MapLayers mapLayers;

	public void setMapLayers(MapLayers mapLayers)
	{
		this.mapLayers = mapLayers;
	}

	/** 通知地图加载结果 */
	public void notifyMapLoaded(boolean success)
	{
		if (mapListener != null)
		{
			mapListener.onMapLoaded(success);
		}
	}

	/** 通知楼层切换 */
	public void notifyFloorSwitch(long floorId)
	{
		if (floorListener != null)
		{
			floorListener.onFloorSwitch(floorId);
		}
	}

	/** 通知建筑物切换 */
	public void notifyBuildingSwitch(Building building)
	{
		if (buildingListener != null)
		{
			buildingListener.onBuildingSwitch(building);
		}
	}

	/** 通知地图元素被选中 */
	public void notifyPOISelected(long id)
	{
		if (poiListener != null)
		{
			poiListener.onPOISelected(id);
		}
	}

	/** 通知路径规划结果 */
	public void notifyRouteInfo(RouteInfo[] infos)
	{
		if (routeListener != null)
		{
			routeListener.onRouteResult(infos);
		}
	}

	/** 通知偏离路径 */
	public void notifyRouteOutOfPath()
	{
		if (routeListener != null)
		{
			routeListener.onRouteOutOfPath();
		}
	}

	/** 通知定位位置不在建筑物内 */
	public void notifyLocateNotInBuilding()
	{
		if (locateListener != null)
		{
			locateListener.onLocateNotInBuilding();
		}
	}

	/** 设置定位代理 */
	public void setLocateAgent(LocateAgent agent)
	{
		if (mapLayers != null)
		{
			mapLayers.setLocationAgent(agent);
		}
	}

	/**
	 * 设置渲染导航服务器url
	 *
	 */
	public void initServer(String url)
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			mapLayers.getMap().setMapWebUrl(url.endsWith("/") ? url : url + "/");
		}
	}

	/**
	 * 更新绘制矢量地图
	 *
	 */
	public void load(long buildingid)
	{
		if (null != mapLayers)
		{
			mapLayers.loadBuilding((int)buildingid);
		}
	}

	/**
	 * 摧毁地图实例
	 *
	 */
	public void destroy()
	{
		if (this.mapLayers != null)
		{
			this.mapLayers.destroy();
			this.mapLayers = null;
		}
	}

	/**
	 * 指定切换到某楼层
	 *
	 * @param index 楼层索引号
	 */
	public void switchFloorByIndex(int index)
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			mapLayers.getMap().gotoFloorByIndex(index);
		}
	}

	/**
	 * 指定切换到某楼层id编号的楼层
	 *
	 * @param floorid 楼层的编号id
	 */
	public void switchFloorById(long floorid)
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			mapLayers.getMap().gotoFloorByID((int)floorid);
		}
	}

	/**
	 * 按名称搜索地图元素，有匹配结果时刷新地图
	 *
	 * @param name 要搜索内容
	 * @return 匹配结果数量
	 */
	public int search(String name)
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			int count = mapLayers.getMap().searchByName(name);
			if (count > 0)
			{
				mapLayers.getMap().invalidate();
			}
			return count;
		}
		return 0;
	}

	/**
	 * 清除搜索状态
	 */
	public void clearSearch()
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			mapLayers.getMap().clearSearchState();
		}
	}

	/**
	 * 设置地图缩放比例
	 *
	 * @param ratio 缩放比例
	 */
	public void zoomBy(float ratio)
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			mapLayers.getMap().scaleMap(ratio);
		}
	}

	/**
	 * 设置地图旋转角度
	 *
	 * @param degree 要旋转的角度
	 */
	public void rotateBy(float degree)
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			mapLayers.getMap().rotateMap((float)(degree * 2 * Math.PI / 360));
		}
	}

	/**
	 * 设置地图平移
	 *
	 * @param offsetX X方向上的偏移
	 * @param offsetY Y方向上的偏移
	 */
	public void moveBy(float offsetX, float offsetY)
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			mapLayers.getMap().moveMap(offsetX, offsetY);
		}
	}

	/**
	 * 获取当前地图的缩放比例
	 *
	 */
	public float getZoomRatio()
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			return mapLayers.getMap().getCurrentZoomRatio();
		}
		return 0;
	}

	/**
	 * 获取当前地图的旋转角度
	 *
	 */
	public float getRotateAngle()
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			return (float)(mapLayers.getMap().getCurrentRotateAngle() * 360 / (2 * Math.PI));
		}
		return 0;
	}

	/**
	 * 获取当前地图的显示正北方向的角度
	 *
	 */
	public float getNorthAngle()
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			return (float)(mapLayers.getMap().getNorthAngle() * 360 / (2 * Math.PI));
		}
		return 0;
	}

	/**
	 * 获取当前地图宽度
	 *
	 */
	public float getWidth()
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			float[] wh = mapLayers.getMap().getCurrentMapSize();
			if (wh != null && wh.length == 2)
			{
				return wh[0];
			}
		}
		return 0;
	}

	/**
	 * 获取当前地图高度
	 *
	 */
	public float getHeight()
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			float[] wh = mapLayers.getMap().getCurrentMapSize();
			if (wh != null && wh.length == 2)
			{
				return wh[1];
			}
		}
		return 0;
	}

	/**
	 * 获取地图的原始地图比例
	 *
	 */
	public float getProportion()
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			return mapLayers.getMap().getOriginalProportion();
		}
		return 0;
	}

	/**
	 * 获取地图的当前地图比例
	 *
	 */
	public float getCurrentProportion()
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			return mapLayers.getMap().getCurrentProportion();
		}
		return 0;
	}

	/**
	 * 获取当前地图展示的楼层
	 *
	 */
	public long getCurrentFloor()
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			return mapLayers.getMap().getCurrentFloorID();
		}
		return -1;
	}

	/**
	 * 获取当前导航步骤
	 *
	 * @return 当前步骤，地图不可用时返回-1。
	 */
	public int getCurrentRoutingStep()
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			return mapLayers.getMap().getCurrentRoutingStep();
		}

		return -1;
	}

	/**
	 * 设置路径规划规则
	 *
	 * @param rule 三种规则：<p/>
	 * <p>电梯优先（ROUTE_RULE_ELEVATOR_FIRST）</p>
	 * <p>楼梯优先（ROUTE_RULE_STAIR_FIRST）</p>
	 * <p>扶梯优先（ROUTE_RULE_ESCALATOR_FIRST）</p>
	 */
	public void setRouteRule(int rule)
	{
		if (null != mapLayers)
		{
			mapLayers.setRouteRule(rule);
		}
	}

	/**
	 * 启动或关闭定位功能
	 *
	 * @param enable true表示启动定位，false表示关闭定位。
	 */
	public void enableLocating(boolean enable)
	{
		if (null != mapLayers)
		{
			mapLayers.enableLocating(enable);
		}
	}

	/**
	 * 获取当前地图对应的定位服务器地址。
	 *
	 * @param buildingId 大楼id。
	 * @return 定位服务器地址。
	 */
	public String getLocateServer(long buildingId)
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			return mapLayers.getMap().getLocationServerUrl((int)buildingId);
		}

		return null;
	}

	/**
	 * 获取当前地图对应的iBeacon配置服务器地址。
	 *
	 * @param buildingId 大楼id。
	 * @return 配置服务器地址。
	 */
	public String getBeaconServer(long buildingId)
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			return mapLayers.getMap().getIBeaconServerUrl((int)buildingId);
		}

		return null;
	}

	/**
	 * 偏移角度
	 *
	 */
	public float getDegree()
	{
		if (null != mapLayers)
		{
			return mapLayers.getDegree();
		}
		return 0;
	}

	/**
	 * 绑定路径附近抖动距离
	 *
	 * @param nDistance 新的偏移距离
	 */
	public void setRouteAttachDistance(float nDistance)
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			mapLayers.getMap().setRouteAttachDistance(nDistance);
		}
	}

	/**
	 * 远离路径的距离
	 *
	 * @param nDistance 新的分离距离
	 */
	public void setRouteDeviateDistance(float nDistance)
	{
		if (null != mapLayers && null != mapLayers.getMap())
		{
			mapLayers.getMap().setRouteDeviateDistance(nDistance);
		}
	}

	/**
	 * 清除地图缓存
	 *
	 */
	public void clearCache()
	{
		if (mapLayers != null)
		{
			mapLayers.clearCache();
		}
	}

	/**
	 * 显示信息窗口
	 */
	public void showInfoWindow(InfoWindow infoWindow)
	{
		if (mapLayers != null)
		{
			mapLayers.showInfoWindow(infoWindow);
		}
	}

	/**
	 * 移除信息窗口
	 */
	public void removeInfoWindow()
	{
		if (mapLayers != null)
		{
			mapLayers.removeInfoWindow();
		}
	}

	/**
	 * 获取指定地图坐标对应的屏幕坐标
	 */
	public PointF toScreenCoordinate(PointF infoWindowPosition)
	{
		if (infoWindowPosition == null
				|| mapLayers == null
				|| mapLayers.getMap() == null)
			return null;

		float[] xy = mapLayers.getMap().convMapPosToScreen(infoWindowPosition.x, infoWindowPosition.y);
		if (xy != null && xy.length == 2)
			return new PointF(xy[0], xy[1]);

		return null;
	}

	/**
	 * 开启或关闭平滑路线
	 */
	public void enableSmoothRoute(boolean status){
		if (mapLayers != null){
			mapLayers.enableSmoothRoute(status);
		}
	}

	/** 地图事件，在与地图交互时反馈。 */
	public void setMapListener(MapListener mapListener)
	{
		this.mapListener = mapListener;
	}

	/** 建筑物切换时反馈 */
	public void setBuildingListener(BuildingListener buildingListener)
	{
		this.buildingListener = buildingListener;
	}

	/** 楼层切换事件 */
	public void setFloorListener(FloorListener floorListener)
	{
		this.floorListener = floorListener;
	}

	/** 地图元素事件 */
	public void setElementListener(POIListener POIListener)
	{
		this.poiListener = POIListener;
	}

	/** 点到点路径规划事件 */
	public void setRouteListener(RouteListener routeListener)
	{
		this.routeListener = routeListener;
	}

	/** 定位事件 */
	public void setLocateListener(LocateListener locateListener)
	{
		this.locateListener = locateListener;
	}

	/** 地图事件回调 */
	public static interface MapListener
	{

		/**
		 * 地图加载完毕
		 *
		 * @param success true表示地图加载成功。
		 */
		void onMapLoaded(boolean success);
	}

	/** 建筑物切换事件回调 */
	public static interface BuildingListener
	{

		/**
		 * 建筑物切换到新的建筑物。
		 *
		 * @param newBuilding 新的建筑物。
		 */
		void onBuildingSwitch(Building newBuilding);
	}

	/** 楼层事件回调 */
	public static interface FloorListener
	{

		/**
		 * 楼层切换事件
		 *
		 * @param floorId 切换后的楼层ID。
		 */
		void onFloorSwitch(long floorId);
	}

	/** 地图元素（POI等）事件回调 */
	public static interface POIListener
	{

		/**
		 * 地图元素选中事件
		 *
		 * @param id 被点选的地图元素的ID。
		 */
		void onPOISelected(long id);

	}

	/** 点到点路径规划事件回调 */
	public static interface RouteListener
	{

		/**
		 * 路径规划结束事件
		 *
		 * @param value 导航路线信息。
		 */
		void onRouteResult(RouteInfo[] value);

		/** 偏离路径事件，需要调整路径 */
		void onRouteOutOfPath();
	}

	public static interface LocateListener
	{

		void onLocateNotInBuilding();
	}
}
