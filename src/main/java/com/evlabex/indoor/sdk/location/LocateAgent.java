/*
 * Base class for a location source. Subclasses implement start, stop, requestLocation and
 * isStarted, and report results by calling notifyLocation, which forwards the result code and
 * location to each registered listener in the order they were registered.
 */
package com.evlabex.indoor.sdk.location;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 定位设备
 * 
 * */
public abstract class LocateAgent {
	private List<LocationListener> listeners = new ArrayList<LocationListener>();

	public void registerLocationListener(LocationListener listener) {
		// Duplicates are skipped so that a listener is called only once per notification.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(LocationListener listener) {
		listeners.remove(listener);
	}

	protected void notifyLocation(int result, Location location) {
		for (LocationListener l : listeners) {
			l.onResult(result, location);
		}
	}

	/**
	 * 启动定位设备
	 * */
	abstract public void start();

	/**
	 * 停止定位设备
	 * */
	abstract public void stop();

	abstract public void requestLocation();

	abstract public boolean isStarted();
}
