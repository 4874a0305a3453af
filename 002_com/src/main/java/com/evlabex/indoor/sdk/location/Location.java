package com.evlabex.indoor.sdk.location;

/**
 * 表示地图坐标
 * 
 */
public class Location {

    private long buildingId;
    private long floorId;
    private float x;
    private float y;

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

    @Override
    public String toString() {
        return buildingId + "-" + floorId + ", (" + x + ", " + y + ")";
    }
}
