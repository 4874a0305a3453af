/*
 * Tests locating on the loaded test map. An Agent supplies fixes and failures, and the tests read
 * the engine shadow's located position and the Recorder's events. They cover the location button
 * and floor changes, the smoothed marker in route mode, and the azimuth computed from sensor
 * events, including that the sensor listeners are gone after destroy.
 */
package com.evlabex.indoor.sdk;

import static com.evlabex.indoor.MapTestSupport.F1;
import static com.evlabex.indoor.MapTestSupport.F2;
import static com.evlabex.indoor.MapTestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.cc.maps.engine.ShadowMapView;
import com.evlabex.indoor.MapTestSupport;
import com.evlabex.indoor.sdk.location.Location;
import com.evlabex.indoor.sdk.location.LocationListener;
import com.evlabex.indoor.sdk.model.PoiRoute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocatingTest {

	@Test
	public void theLocationButtonAsksTheAgentAndTrackingMovesTheMarker() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();
		MapTestSupport.Agent agent = new MapTestSupport.Agent();
		t.proxy.setLocateAgent(agent);
		t.proxy.enableLocating(true);
		ShadowMapView engine = t.engine();

		// Clicks the location widget's first child; the agent must then be started and asked for
		// exactly one location.
		t.proxy.getMapLayers().getLocationWidget().getChildAt(0).performClick();
		assertTrue(agent.started && agent.requests == 1);
		agent.fix(F1, 20, 10, Location.Unit.METER); // 0.1 m a map pixel: (200, 100)
		// After the first fix the view is centred on it: the fix's map pixel lands in the middle
		// of the map view.
		PointF centre = t.proxy.toScreenCoordinate(new PointF(200, 100));
		assertEquals(t.map().getWidth() / 2f, centre.x, 0.01);
		assertEquals(t.map().getHeight() / 2f, centre.y, 0.01);

		agent.fix(F1, 30, 10, Location.Unit.METER);
		// (30, 10) m at 0.1 m a pixel is map pixel (300, 100); the array holds floor id, x and y.
		assertArrayEquals(new float[] { F1, 300, 100 }, engine.getLocatedPosition(), 0.01f);
		agent.fix(F2, 30, 20, Location.Unit.METER);
		agent.fix(F2, 30, 20, Location.Unit.METER);
		assertEquals(F1, engine.getLocatedPosition()[0], 0); // a new floor needs three fixes
		agent.fix(F2, 30, 20, Location.Unit.METER);
		// The third F2 fix moves the marker: (30, 20) m becomes (300, 200) on F2.
		assertArrayEquals(new float[] { F2, 300, 200 }, engine.getLocatedPosition(), 0.01f);

		// Nine failures in a row still leave the last position on the map.
		for (int i = 0; i < 9; i++) {
			agent.fail(LocationListener.LOCATE_NETWORK_ERROR);
		}
		assertTrue(engine.getLocatedPosition() != null);
		agent.fail(LocationListener.LOCATE_NETWORK_ERROR); // the tenth failure in a row
		assertNull(engine.getLocatedPosition());

		t.proxy.getMapLayers().getLocationWidget().getChildAt(0).performClick();
		// Floor 999 is not in the map, so the proxy reports notInBuilding and the agent ends up
		// stopped.
		agent.fix(999, 1, 1, Location.Unit.METER);
		until(() -> t.events.has("notInBuilding"));
		assertFalse(agent.started);

		// Both addresses come from the locationServer and beaconServer fields of MAP_JSON.
		assertEquals("http://locate.example/api", t.proxy.getLocateServer(MapTestSupport.MAP));
		assertEquals("http://beacon.example/api", t.proxy.getBeaconServer(MapTestSupport.MAP));
	}

	@Test
	public void inRouteModeTheMarkerWalksSmoothly() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();
		MapTestSupport.Agent agent = new MapTestSupport.Agent();
		t.proxy.setLocateAgent(agent);
		// Smoothing is enabled before the first fix; each status change with code 29 records the
		// marker's x.
		t.proxy.enableSmoothRoute(true);
		final ShadowMapView engine = t.engine();
		final List<Float> steps = Collections.synchronizedList(new ArrayList<Float>());
		MapTestSupport.onStatus(t.map(), 29, () -> steps.add(engine.getLocatedPosition()[1]));
		agent.fix(F1, 100, 100, Location.Unit.PIXEL);
		// From (100, 100) to (700, 100) is 600 map pixels, which is 60 m at 0.1 m a pixel and
		// matches the route event awaited below.
		assertTrue(new PoiRoute().startPosition(100, 100).endPosition(700, 100).calc());
		until(() -> t.events.has("route:[F1: 60米]"));
		// Drops the x values recorded while the route was set up, leaving only the steps caused by
		// the fixes below.
		steps.clear();

		agent.fix(F1, 103, 100, Location.Unit.PIXEL); // 0.3 m: one step
		agent.fix(F1, 133, 100, Location.Unit.PIXEL); // 3 m: a step a meter
		agent.fix(F1, 213, 100, Location.Unit.PIXEL); // 8 m: drained to 5 m
		agent.fix(F1, 533, 100, Location.Unit.PIXEL); // 35 m: a jump, ignored
		// Expected steps: 103 from the first fix, three 10-pixel steps up to 133, then five more
		// up to 183 for the 5 m taken of the 8 m, nine in all. The sleep gives any extra step time
		// to appear before the exact list is compared.
		until(() -> steps.size() >= 9);
		Thread.sleep(500);
		assertEquals("[103.0, 113.0, 123.0, 133.0, 143.0, 153.0, 163.0, 173.0, 183.0]", steps.toString());

		// The earlier 533 fix was the first jump; these two make three in a row, so the marker
		// goes straight to 533 in a single step.
		agent.fix(F1, 533, 100, Location.Unit.PIXEL);
		agent.fix(F1, 533, 100, Location.Unit.PIXEL); // the third jump in a row: taken
		until(() -> steps.size() == 10);
		assertEquals(533, steps.get(9), 0.01);
	}

	@Test
	public void theSensorsAzimuthReachesTheMap() throws Exception {
		MapTestSupport.Sensors sensors = new MapTestSupport.Sensors();
		MapTestSupport t = new MapTestSupport().loaded();
		sensors.flatIn(30, 0, -40); // the magnetic field along the device's x axis: the top points west
		assertEquals(270, t.proxy.getDegree(), 0.01);
		assertEquals(Math.toRadians(270), t.engine().getSensorAngle(), 0.001);
		t.proxy.destroy();
		assertFalse(sensors.listened());
	}
}
