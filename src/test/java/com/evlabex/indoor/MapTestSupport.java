/*
 * Builds the shared fixture for the map tests: a Robolectric activity whose content is an
 * IndoorMapView, that view's MapProxy, and one Recorder registered for the proxy's listeners so
 * each callback lands as a string in one list. loaded() writes MAP_JSON into the directory from
 * dataDir, calls load, and waits with until for the first floor event before clearing the list.
 * until, idle and tap drive the main looper so that posted work runs before a test checks
 * anything. Sensors and Agent supply device input: Sensors sends sensor events through the shadow
 * SensorManager, and Agent reports fixes and failures through notifyLocation.
 */
package com.evlabex.indoor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cc.maps.MapEventListener;
import com.cc.maps.MapView;
import com.cc.maps.engine.ShadowMapView;
import com.evlabex.indoor.sdk.IndoorMapView;
import com.evlabex.indoor.sdk.MapProxy;
import com.evlabex.indoor.sdk.location.LocateAgent;
import com.evlabex.indoor.sdk.location.Location;
import com.evlabex.indoor.sdk.location.LocationListener;
import com.evlabex.indoor.sdk.model.Building;
import com.evlabex.indoor.sdk.model.RouteInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** An app's Activity with the map, the test map, and a recorder of the MapProxy callbacks. */
public class MapTestSupport {
	/**
	 * MAP matches the map id in MAP_JSON and also names the file that writeMap creates; F1 and F2
	 * are the two floor ids, in the order the floors are listed.
	 */
	public static final int MAP = 7, F1 = 101, F2 = 102;

	/** 800x600 map pixels of 0.1 m, north at 30 degrees; two floors */
	public static final String MAP_JSON = "{\"id\":7,\"name\":\"Expo Center\",\"proportion\":0.1,"
			+ "\"north\":0.5235988,\"width\":800,\"height\":600,"
			+ "\"locationServer\":\"http://locate.example/api\",\"beaconServer\":\"http://beacon.example/api\","
			+ "\"floors\":[{\"id\":101,\"name\":\"F1\",\"units\":["
			+ "{\"id\":1001,\"label\":\"A01\",\"name\":\"Coffee Shop\",\"description\":\"\",\"x\":100,\"y\":100},"
			+ "{\"id\":1002,\"label\":\"A02\",\"name\":\"Book Store\",\"description\":\"\",\"x\":400,\"y\":300},"
			+ "{\"id\":1003,\"label\":\"A03\",\"name\":\"Coffee Bar\",\"description\":\"\",\"x\":700,\"y\":500}]},"
			+ "{\"id\":102,\"name\":\"F2\",\"units\":["
			+ "{\"id\":2001,\"label\":\"B01\",\"name\":\"Cinema\",\"description\":\"\",\"x\":200,\"y\":300},"
			+ "{\"id\":2002,\"label\":\"B02\",\"name\":\"Food Court\",\"description\":\"\",\"x\":600,\"y\":300}]}]}";

	/**
	 * Hosts one IndoorMapView as its content view; tests reach the map through the public mapView
	 * field.
	 */
	public static class MapActivity extends Activity {
		public IndoorMapView mapView;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mapView = new IndoorMapView(this);
			setContentView(mapView);
		}
	}

	/**
	 * setup() takes the activity through its creation and resume, so mapView exists when the proxy
	 * field below reads it; field initializers run in order, before the constructor body.
	 */
	public final MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
	public final MapProxy proxy = activity.mapView.getMapProxy();
	public final Recorder events = new Recorder();

	/**
	 * One Recorder serves six listener kinds, so events of different kinds land in one list in
	 * arrival order; the POI listener is set through setElementListener.
	 */
	public MapTestSupport() {
		proxy.setMapListener(events);
		proxy.setBuildingListener(events);
		proxy.setFloorListener(events);
		proxy.setElementListener(events);
		proxy.setRouteListener(events);
		proxy.setLocateListener(events);
	}

	/**
	 * Creates any missing parent directories, then writes the JSON to a file named after MAP, here
	 * 7.json; a FileWriter without append replaces earlier content.
	 */
	public static File writeMap(File dir, String json) throws IOException {
		dir.mkdirs();
		File file = new File(dir, MAP + ".json");
		FileWriter writer = new FileWriter(file);
		writer.write(json);
		writer.close();
		return file;
	}

	/**
	 * The app's files directory plus ibt_indoor/maps/data; loaded() writes the map here before
	 * asking the proxy to load it.
	 */
	public static File dataDir(Context context) {
		return new File(context.getFilesDir(), "ibt_indoor/maps/data");
	}

	/** the map written where the engine loads it from, then loaded */
	public MapTestSupport loaded() throws IOException {
		writeMap(dataDir(activity), MAP_JSON);
		proxy.load(MAP);
		// MapLoadTest shows the floor event arriving last in a load, so waiting on floor:101 means
		// the loaded and building callbacks have also arrived.
		until(() -> events.has("floor:101"));
		// Drops the load events, so each test's checks on the list see only the callbacks its own
		// steps cause.
		events.clear();
		return this;
	}

	/**
	 * The engine view held by the proxy's layers.
	 */
	public MapView map() {
		return proxy.getMapLayers().getMap();
	}

	/**
	 * The Robolectric shadow of map(), through which tests read the located position and the
	 * sensor angle.
	 */
	public ShadowMapView engine() {
		return Shadow.extract(map());
	}

	/**
	 * Polls the condition, idling the main looper and sleeping 10 ms between checks, for at most 5
	 * s after the call. The timeout's AssertionError is an Error, so it passes the catch
	 * unchanged; exceptions from the condition or from sleep are wrapped in an AssertionError.
	 */
	public static void until(Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 5000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < deadline);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** the first child of a type */
	public static <T> T child(ViewGroup parent, Class<T> type) {
		// Scans direct children only, in index order, so the first match wins; with no match the
		// AssertionError carries the requested type.
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (type.isInstance(parent.getChildAt(i))) {
				return type.cast(parent.getChildAt(i));
			}
		}
		throw new AssertionError(type);
	}

	/**
	 * Runs the tasks now due on the main looper.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** a finger down and up on a view at (x, y) */
	public static void tap(View view, float x, float y) {
		// Down at time 0 and up at 10 ms at the same point, a short press with no movement; idle()
		// then runs whatever the touch posted.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** runs the action on each status change of one code */
	public static void onStatus(MapView map, final int statusCode, final Runnable action) {
		// Only onMapStatusChange acts; the load callbacks and the six long arguments are ignored.
		// The listener stays registered, so the action runs on every later change with that code.
		map.registerMapEventlistener(new MapEventListener() {
			public void onMapLoadFinished(int exhibitID, int floorID) {
			}

			public void onMapLoadError(int exhibitID, int errorCode) {
			}

			public void onMapStatusChange(int code, long p1, long p2, long p3, long p4, long p5, long p6) {
				if (code == statusCode) {
					action.run();
				}
			}
		});
	}

	/** the device's accelerometer and magnetometer; make it before the listeners register */
	public static class Sensors {
		/**
		 * The two sensors are added to the application's SensorManager, so listeners registered
		 * there receive the events that flatIn sends.
		 */
		private final SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

		public Sensors() {
			shadowOf(manager).addSensor(accelerometer);
			shadowOf(manager).addSensor(magnetometer);
		}

		/** the device lies flat in this magnetic field */
		public void flatIn(float... field) {
			// Gravity of 9.81 on the z axis alone puts the device flat and face up; idle()
			// afterwards lets the results reach the map.
			shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { 0, 0, 9.81f }).build());
			shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
					.setValues(field).build());
			idle();
		}

		/** whether a listener is still registered with the sensors */
		public boolean listened() {
			// True while any listener is still registered with the manager; LocatingTest expects
			// false after destroy.
			return !shadowOf(manager).getListeners().isEmpty();
		}
	}

	/** the app's own locating device */
	public static class Agent extends LocateAgent {
		/**
		 * Public so tests can check that the location button started the agent and counted one
		 * request.
		 */
		public boolean started;
		public int requests;

		public void start() {
			started = true;
		}

		public void stop() {
			started = false;
		}

		public void requestLocation() {
			requests++;
		}

		public boolean isStarted() {
			return started;
		}

		/**
		 * Sends a successful Location on building MAP with the given floor and unit, then idles so
		 * the proxy's handling finishes before the test checks. With Unit.METER and the map's 0.1
		 * m a pixel, (30, 20) becomes map pixel (300, 200).
		 */
		public void fix(long floorId, float x, float y, Location.Unit unit) {
			notifyLocation(LocationListener.LOCATE_SUCCESS, new Location().setBuilding(MAP).setFloor(floorId).setUnit(unit).setX(x).setY(y));
			idle();
		}

		/**
		 * A failure carries only a status, with no Location.
		 */
		public void fail(int status) {
			notifyLocation(status, null);
			idle();
		}
	}

	/**
	 * Turns each proxy callback into a short string, such as floor:101 or route: followed by
	 * Arrays.toString of the segments, so tests compare events as text.
	 */
	public static class Recorder implements MapProxy.MapListener, MapProxy.BuildingListener,
			MapProxy.FloorListener, MapProxy.POIListener, MapProxy.RouteListener, MapProxy.LocateListener {
		public final List<String> list = new ArrayList<String>();

		/**
		 * has, clear and add share the Recorder's lock, so a poll from until and an append from a
		 * callback never touch the list at the same time.
		 */
		public synchronized boolean has(String event) {
			return list.contains(event);
		}

		public synchronized void clear() {
			list.clear();
		}

		private synchronized void add(String event) {
			list.add(event);
		}

		public void onMapLoaded(boolean success) {
			add("loaded:" + success);
		}

		public void onMapLoadPoiLabelNotFound() {
			add("labelNotFound");
		}

		public void onMapDownloaded(boolean success, long buildingId) {
			add("downloaded:" + success + ":" + buildingId);
		}

		public void onBuildingSwitch(Building bd) {
			// Joins the id, the name and the floors' string form; for MAP_JSON this gives
			// building:7, the name, then [F1, F2].
			add("building:" + bd.getId() + " " + bd.getName() + " " + bd.getFloors());
		}

		public void onFloorSwitch(long floorId) {
			add("floor:" + floorId);
		}

		public void onPOISelected(long poiId) {
			add("poi:" + poiId);
		}

		public void onRouteResult(RouteInfo[] segments) {
			add("route:" + Arrays.toString(segments));
		}

		public void onRouteOutOfPath() {
			add("outOfPath");
		}

		public void onLocateNotInBuilding() {
			add("notInBuilding");
		}
	}
}
