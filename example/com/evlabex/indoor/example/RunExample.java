/*
 * Drives ExampleActivity under Robolectric through a scripted session. It writes a two-floor JSON
 * map into a temporary folder served by LocalServer, points the proxy at that server, downloads
 * and loads building 42, switches floor, searches, zooms and rotates. It then lists floors and
 * POIs through callbacks. Every proxy call is followed by settle(), so any callback output appears
 * before the next step prints. Results are printed, not asserted.
 */
package com.evlabex.indoor.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evlabex.indoor.sdk.MapProxy;
import com.evlabex.indoor.sdk.model.Floor;
import com.evlabex.indoor.sdk.model.POI;
import com.evlabex.indoor.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

/**
 * Runs the example app on Robolectric (the Android host here), with the engine and server stand-ins
 * from stubs/:
 * mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
	/**
	 * Building id used three ways: as the served file name (42.json), as the argument to
	 * downloadMap and load, and as the "id" inside MAP.
	 */
	static final int MALL = 42;
	/**
	 * Two floors: B1 (id 1) with units 11 and 12, and L1 (id 2) with units 21 to 23; "Tea" occurs
	 * in two L1 names, Tea House and Tea Shop.
	 */
	static final String MAP = "{\"id\":42,\"name\":\"Demo Mall\",\"proportion\":0.05,\"north\":0,"
			+ "\"width\":1000,\"height\":800,\"floors\":["
			+ "{\"id\":1,\"name\":\"B1\",\"units\":["
			+ "{\"id\":11,\"label\":\"B1-01\",\"name\":\"Supermarket\",\"description\":\"\",\"x\":200,\"y\":200},"
			+ "{\"id\":12,\"label\":\"B1-02\",\"name\":\"Car Park\",\"description\":\"\",\"x\":800,\"y\":600}]},"
			+ "{\"id\":2,\"name\":\"L1\",\"units\":["
			+ "{\"id\":21,\"label\":\"L1-01\",\"name\":\"Tea House\",\"description\":\"\",\"x\":300,\"y\":400},"
			+ "{\"id\":22,\"label\":\"L1-02\",\"name\":\"Tea Shop\",\"description\":\"\",\"x\":700,\"y\":400},"
			+ "{\"id\":23,\"label\":\"L1-03\",\"name\":\"Bakery\",\"description\":\"\",\"x\":500,\"y\":100}]}]}";

	@Test
	public void run() throws Exception {
		// setup() takes the activity through create, start and resume, so onCreate has registered
		// all listeners before the proxy is used.
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		MapProxy proxy = activity.getMapProxy();

		// the map on the server stand-in, downloaded as an app does
		File serverDir = Files.createTempDirectory("maps").toFile();
		// The map is written and the writer closed before LocalServer is created over the same
		// folder.
		FileWriter writer = new FileWriter(new File(serverDir, MALL + ".json"));
		writer.write(MAP);
		writer.close();
		LocalServer server = new LocalServer(serverDir);
		System.out.println("initServer(" + server.url() + "), downloadMap(" + MALL + ")");
		proxy.initServer(server.url());
		proxy.downloadMap(MALL);
		settle();

		System.out.println("load(" + MALL + ")");
		proxy.load(MALL);
		settle();
		System.out.println("current floor: " + proxy.getCurrentFloor() + " " + proxy.getCurrentFloorInfo().getName());

		System.out.println("switchFloorByIndex(1)");
		proxy.switchFloorByIndex(1);
		settle();
		// The search runs after the floor switch; in MAP both units containing "Tea" are on L1.
		System.out.println("search(\"Tea\"): " + proxy.search("Tea"));

		proxy.zoomBy(3);
		proxy.rotateBy(45);
		settle();
		System.out.println("zoom ratio: " + proxy.getZoomRatio() + ", rotate angle: " + proxy.getRotateAngle()
				+ ", meters per screen pixel: " + proxy.getCurrentProportion());

		// Floors and POIs come back through callbacks rather than return values, so each request
		// is followed by settle() to let its output print.
		proxy.getAllFloors(MALL, new MapProxy.FloorInfoCallback() {
			public void onFloors(List<Floor> floors) {
				for (Floor floor : floors) {
					System.out.println("floor " + floor.getId() + ": " + floor.getName() + " of " + floor.getBuildingName());
				}
			}
		});
		settle();
		// Asks for the POIs of whichever floor is current after the earlier switch.
		proxy.getAllPois(proxy.getCurrentFloor(), new MapProxy.PoiInfoCallback() {
			public void onPois(List<POI> pois) {
				for (POI poi : pois) {
					System.out.println("POI " + poi.getId() + ": " + poi.getName() + " at " + poi.getLocation());
				}
			}
		});
		settle();
		// The proxy is destroyed before the server it was pointed at is stopped.
		proxy.destroy();
		server.stop();
	}

	/**
	 * Runs the main looper 20 times, 10 ms apart, so about 200 ms in all. idle() runs tasks
	 * already posted to the main thread, and each sleep lets work on other threads post results
	 * before the next pass.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
