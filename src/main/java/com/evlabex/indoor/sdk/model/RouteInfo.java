/*
 * Pairs a floor name with a distance. toString prints the name, a colon, then the distance
 * followed by the metre unit.
 */
package com.evlabex.indoor.sdk.model;

public class RouteInfo {
	private String floorName;
	private int distance;
	
	public RouteInfo(String floorName, int distance) {
		this.floorName = floorName;
		this.distance = distance;
	}
	
	public String getFloorName() {
		return floorName;
	}
	
	public int getDistance() {
		return distance;
	}
	
	@Override
	public String toString() {
		return floorName + ": " + distance + "米";
	}
}
