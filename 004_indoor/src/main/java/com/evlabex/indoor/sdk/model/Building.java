package com.evlabex.indoor.sdk.model;

import java.util.Arrays;
import java.util.List;

public class Building {
	private long buildingId;
	private String buildingName;
	private List<String> floorNames;
	
	public Building(long id, String name, String[] floors) {
		this.buildingId = id;
		this.buildingName = name;
		this.floorNames = Arrays.asList(floors);
	}
	
	public long getId() {
		return buildingId;
	}
	
	public String getName() {
		return buildingName;
	}
	
	public List<String> getFloors() {
		return floorNames;
	}
	
}
