/*
 * Holds one positioning result: building and floor ids plus an x/y coordinate and the unit it is
 * measured in. Each setter returns the same instance so calls can be chained. Two results are
 * equal only when all five fields match, and hashCode is built from those same five fields.
 */
package com.evlabex.indoor.sdk.location;

/** 定位结果信息 */
public class Location
{

	private long buildingId;
	private long floorId;
	/** x, y 坐标的单位，默认单位：米 */
	private Unit unit = Unit.METER;
	/** 定位坐标（X轴） */
	private float x;
	/** 定位坐标（Y轴） */
	private float y;

	public Location setBuilding(long value)
	{
		buildingId = value;
		return this;
	}

	public Location setFloor(long value)
	{
		floorId = value;
		return this;
	}

	public Location setX(float value)
	{
		x = value;
		return this;
	}

	public Location setY(float value)
	{
		y = value;
		return this;
	}

	public Location setUnit(Unit value)
	{
		unit = value;
		return this;
	}

	public long getBuildingId()
	{
		return buildingId;
	}

	public long getFloorId()
	{
		return floorId;
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	public Unit getUnit()
	{
		return unit;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof Location))
		{
			return false;
		}
		Location r = (Location)o;
		return this.getBuildingId() == r.getBuildingId()
			&& this.getFloorId() == r.getFloorId()
			&& this.getUnit() == r.getUnit()
			&& this.getX() == r.getX()
			&& this.getY() == r.getY();
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(buildingId, floorId, unit, x, y);
	}

	@Override
	public String toString()
	{
		// The building id is left out of the text; for example floor 3 at (1.5, 2.0) in meters
		// prints as "#3, (1.5, 2.0)METER".
		return "#" + floorId + ", (" + x + ", " + y + ")" + unit;
	}

	public static enum Unit
	{
		PIXEL,
		METER
	}
}
