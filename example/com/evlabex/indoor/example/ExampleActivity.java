/*
 * Builds a screen whose whole content is an IndoorMapView, then registers one listener on that
 * view's MapProxy for each kind of event it reports: map load and download, building switch, floor
 * switch, POI selection and routing. Each listener only prints its arguments to standard output.
 * getMapProxy hands the same proxy to a driver such as a test, which can then issue commands and
 * read the printed callbacks.
 */
package com.evlabex.indoor.example;

import android.app.Activity;
import android.os.Bundle;

import com.evlabex.indoor.sdk.IndoorMapView;
import com.evlabex.indoor.sdk.MapProxy;
import com.evlabex.indoor.sdk.model.Building;
import com.evlabex.indoor.sdk.model.RouteInfo;

import java.util.Arrays;

/**
 * An app's screen: the indoor map fills it, and every MapProxy callback is printed.
 */
public class ExampleActivity extends Activity {
	private IndoorMapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is created before setContentView and before the proxy is fetched, because the
		// listeners below attach to this view's proxy.
		mapView = new IndoorMapView(this);
		setContentView(mapView);

		// All five listeners are set on this one proxy, so whatever later code drives it sees
		// every callback printed here.
		MapProxy proxy = mapView.getMapProxy();
		proxy.setMapListener(new MapProxy.MapListener() {
			public void onMapLoaded(boolean success) {
				System.out.println("onMapLoaded: " + success);
			}

			public void onMapLoadPoiLabelNotFound() {
				System.out.println("onMapLoadPoiLabelNotFound");
			}

			public void onMapDownloaded(boolean success, long buildingId) {
				System.out.println("onMapDownloaded: " + success + ", building " + buildingId);
			}
		});
		proxy.setBuildingListener(new MapProxy.BuildingListener() {
			public void onBuildingSwitch(Building bd) {
				System.out.println("onBuildingSwitch: " + bd.getId() + " " + bd.getName() + ", floors " + bd.getFloors());
			}
		});
		proxy.setFloorListener(new MapProxy.FloorListener() {
			public void onFloorSwitch(long floorId) {
				System.out.println("onFloorSwitch: " + floorId);
			}
		});
		proxy.setElementListener(new MapProxy.POIListener() {
			public void onPOISelected(long poiId) {
				System.out.println("onPOISelected: " + poiId);
			}
		});
		proxy.setRouteListener(new MapProxy.RouteListener() {
			public void onRouteResult(RouteInfo[] segments) {
				System.out.println("onRouteResult: " + Arrays.toString(segments));
			}

			public void onRouteOutOfPath() {
				System.out.println("onRouteOutOfPath");
			}
		});
	}

	/**
	 * Asks the view each time. mapView is assigned only in onCreate, so calling this before
	 * onCreate dereferences null.
	 */
	public MapProxy getMapProxy() {
		return mapView.getMapProxy();
	}
}
