/*
 * Builds a route on the map held by a shared static MapLayers. The start and end setters forward
 * each point to that map at once, rule only stores the routing rule, and calc runs routing with
 * it. setMapLayers must be called first; until then the setters reach no map and calc returns
 * false.
 */
package com.evlabex.indoor.sdk.model;

import com.evlabex.indoor.sdk.MapProxy;
import com.evlabex.indoor.view.MapLayers;

public class PoiRoute {
	/**
	 * Static, so one setMapLayers call applies to every PoiRoute.
	 */
	private static MapLayers mapLayers;
	private long startPoiId = 0;
	private long endPoiId = 0;
	private int routeRule = MapProxy.ROUTE_RULE_NEAR_FIRST;
	
	public static void setMapLayers(MapLayers ml) {
		mapLayers = ml;
	}
	
	public PoiRoute startPoi(long startPoiId) {
		this.startPoiId = startPoiId;
		if(mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().setRouteStartByID(this.startPoiId);
		}
		return this;
	}
	
	public PoiRoute endPoi(long endPoiId) {
		this.endPoiId = endPoiId;
		if(mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().setRouteEndByID(this.endPoiId);
		}
		return this;
	}
	
	public PoiRoute startPosition(float x, float y) {
		if(mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().setRouteStartByPosition(x, y);
		}
		return this;
	}
	
	public PoiRoute endPosition(float x, float y) {
		if(mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().setRouteEndByPosition(x, y);
		}
		return this;
	}
	
	/**
	 * Negative values are ignored and the previous rule is kept, which starts as near-first.
	 */
	public PoiRoute rule(int rule) {
		if(rule >= 0) {
			this.routeRule = rule;
		}
		return this;
	}
	
	public boolean calc() {
		if(mapLayers != null && mapLayers.getMap() != null) {
			// Only a doRoute result of 0 counts as success.
			return 0 == mapLayers.getMap().doRoute(this.routeRule);
		}
		return false;
	}
	
	/**
	 * Clear route.
	 * 
	 * @return always true.
	 */
	public boolean clear(){
		if(mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().exitRouteShowingMode();
			mapLayers.getMap().clearRoute();
		}
		return true;
	}
	
	public void setLocationAngleBitmap(boolean show) {
		if(mapLayers != null && mapLayers.getMap() != null) {
			mapLayers.getMap().setLocationAngleBitmap(show);
		}
	}
	
	public boolean getLocationAngleBitmap() {
		if(mapLayers != null && mapLayers.getMap() != null) {
			return mapLayers.getMap().getLocationAngleBitmap();
		}
		// With no map attached, this reports true.
		return true;
	}
	
}
