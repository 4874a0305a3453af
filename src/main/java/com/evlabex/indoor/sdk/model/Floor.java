/*
 * Holds a floor's id, its name and its building's name. All three are set in the constructor, and
 * there are no setters.
 */
package com.evlabex.indoor.sdk.model;

public class Floor {
	private long id;
	private String name;
	private String buildingName;

	public Floor(long id, String name, String buildingName) {
		this.id = id;
		this.name = name;
		this.buildingName = buildingName;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBuildingName() {
		return buildingName;
	}
}
