package com.evlabex.indoor.sdk.model;

import com.evlabex.indoor.sdk.MapProxy;
import com.evlabex.indoor.view.MapLayers;

public class PoiRoute {
	private long startPoiId, endPoiId;
	private int routeRule;
	
	private static MapLayers mapLayers;
	
	public static void setMapLayers(MapLayers layers) {
		mapLayers = layers;
	}
	
	public PoiRoute() {
		this.startPoiId = 0;
		this.endPoiId = 0;
		this.routeRule = MapProxy.ROUTE_RULE_ELEVATOR_FIRST;
	}
	
	/**
	 * @param startPoiId
	 * @return 当前路线对象
	 */
	public PoiRoute startPoi(long startPoiId) {
		this.startPoiId = startPoiId;
		
		if (null != mapLayers && null != mapLayers.getMap()) {
			mapLayers.getMap().setRouteStartByID(this.startPoiId);
		}
		
		return this;
	}
	
	/**
	 * @param endPoiId
	 * @return 当前路线对象
	 */
	public PoiRoute endPoi(long endPoiId) {
		this.endPoiId = endPoiId;
		
		if (null != mapLayers && null != mapLayers.getMap()) {
			mapLayers.getMap().setRouteEndByID(this.endPoiId);
		}
		
		return this;
	}

	/**
	 * 路线规则：
	 * @see MapProxy#ROUTE_RULE_STAIR_FIRST
	 * @see MapProxy#ROUTE_RULE_AUTO_WALK_FIRST
	 * @see MapProxy#ROUTE_RULE_ELEVATOR_FIRST
	 * 
	 * @param rule
	 * @return 当前路线对象
	 */
	public PoiRoute rule(int rule) {
		if (rule >= 0) {
			this.routeRule = rule;
		}

		return this;
	}
	
	/**
	 * 路线计算
	 * 
	 * @return true-计算成功，false-计算失败
	 */
	public boolean calc() {
		if (null != mapLayers && null != mapLayers.getMap()) {
			return 0 == mapLayers.getMap().doRoute(routeRule);
		}
		
		return false;
	}
}
