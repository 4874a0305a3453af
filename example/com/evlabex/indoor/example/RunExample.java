package com.evlabex.indoor.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evlabex.indoor.sdk.MapProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/**
 * Runs the example app on Robolectric (the Android host here), with the engine stand-in from stubs/:
 * mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
	static final int MALL = 42;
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
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		MapProxy proxy = activity.getMapProxy();

		// the map where the engine reads its data
		File dataDir = new File(activity.getFilesDir(), "ibt_indoor/maps/data");
		FileWriter writer = new FileWriter(new File(dataDir, MALL + ".json"));
		writer.write(MAP);
		writer.close();

		System.out.println("load(" + MALL + ")");
		proxy.load(MALL);
		settle();
		System.out.println("current floor: " + proxy.getCurrentFloor() + " " + proxy.getCurrentFloorInfo().getName());

		System.out.println("switchFloorByIndex(1)");
		proxy.switchFloorByIndex(1);
		settle();
		System.out.println("search(\"Tea\"): " + proxy.search("Tea"));

		proxy.zoomBy(3);
		proxy.rotateBy(45);
		settle();
		System.out.println("zoom ratio: " + proxy.getZoomRatio() + ", rotate angle: " + proxy.getRotateAngle()
				+ ", meters per screen pixel: " + proxy.getCurrentProportion());
		proxy.destroy();
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
