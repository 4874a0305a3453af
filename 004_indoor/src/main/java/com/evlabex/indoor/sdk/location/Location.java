package com.evlabex.indoor.sdk.location;

public class Location {
	public enum Unit { 
		PIXEL, 
		METER
	};

	private long buildingId, floorId;
	private float x, y;
	private Unit unit = Unit.METER;
	
	public Location setBuilding(long buildingId) {
		this.buildingId = buildingId;
		return this;
	}
	
	public Location setFloor(long floorId) {
		this.floorId = floorId;
		return this;
	}
	
	public Location setX(float x) {
		this.x = x;
		return this;
	}
	
	public Location setY(float y) {
		this.y = y;
		return this;
	}
	
	public Location setUnit(Unit unit) {
		this.unit = unit;
		return this;
	}

	public long getBuildingId() {
		return buildingId;
	}
	
	public long getFloorId() {
		return floorId;
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public Unit getUnit() {
		return unit;
	}
	
	@Override
	public String toString() {
		return "#" + floorId + ", " + "(" + x + ", " + y + ")" + unit;
	}
}
