/*
 * Holds a point of interest: its id, its location as text, its name and the id of the map it
 * belongs to. All are set in the constructor and read only through getters.
 */
package com.evlabex.indoor.sdk.model;

public class POI {
	private long id;
	private String location;
	private String name;
	private long mapId;

	public POI(long id, String location, String name, long mapId) {
		this.id = id;
		this.location = location;
		this.name = name;
		this.mapId = mapId;
	}

	public long getId() {
		return id;
	}

	public String getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public long getMapId() {
		return mapId;
	}
}
