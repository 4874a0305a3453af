/*
 * Holds a building id, its name and its floor names; getFloors returns null when no array was
 * given, or otherwise a fixed-size list backed by that array.
 */
package com.evlabex.indoor.sdk.model;

import java.util.Arrays;
import java.util.List;

public class Building
{

	private long id;
	private String name;
	private List<String> floors;

	public Building(long id, String name, String[] floors)
	{
		this.id = id;
		this.name = name;
		if (floors != null)
		{
			this.floors = Arrays.asList(floors);
		}
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public List<String> getFloors()
	{
		return floors;
	}
}
