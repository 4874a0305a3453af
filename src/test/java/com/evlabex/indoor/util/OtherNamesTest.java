/*
 * Checks the helpers kept under other names. LocationTracker moves the engine's located marker
 * toward each new fix in steps. CompassSensor turns imitated sensor readings into an azimuth for
 * its listeners. RoutePointWidget sets route ends from selected POIs on a map it is given. Engine
 * state is read directly through t.engine().
 */
package com.evlabex.indoor.util;

import static com.evlabex.indoor.MapTestSupport.F1;
import static com.evlabex.indoor.MapTestSupport.tap;
import static com.evlabex.indoor.MapTestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cc.maps.engine.ShadowMapView;
import com.evlabex.indoor.MapTestSupport;
import com.evlabex.indoor.sdk.location.Location;
import com.evlabex.indoor.view.NativeMapView;
import com.evlabex.indoor.view.RoutePointWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The classes of another name that an app may still use. */
@RunWith(RobolectricTestRunner.class)
public class OtherNamesTest {

	/**
	 * Builds a fix on the first floor of the test map in map pixels, so no metre conversion
	 * applies.
	 */
	private static Location at(float x, float y) {
		return new Location().setBuilding(MapTestSupport.MAP).setFloor(F1).setUnit(Location.Unit.PIXEL).setX(x).setY(y);
	}

	@Test
	public void locationTrackerWalksTheMarkerInThirtyPixelSteps() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();
		ShadowMapView engine = t.engine();
		LocationTracker tracker = new LocationTracker(t.map());
		tracker.start();
		tracker.notifyLocation(at(100, 100));
		until(() -> engine.getLocatedPosition() != null);
		// From x = 100 to x = 175 the marker goes 100 → 130 → 160 → 175: two full 30-pixel steps,
		// then the 15 left over.
		tracker.notifyLocation(at(175, 100)); // 30, 30, then the rest
		until(() -> engine.getLocatedPosition()[1] == 175);
		// A 725-pixel leap is dropped. The sleep gives the tracker time to act on it before stop,
		// so the final check proves the marker stayed at (175, 100).
		tracker.notifyLocation(at(900, 100)); // a far jump: ignored
		Thread.sleep(400);
		tracker.stop();
		assertArrayEquals(new float[] { F1, 175, 100 }, engine.getLocatedPosition(), 0.01f);
	}

	@Test
	public void compassSensorTellsTheAzimuth() {
		MapTestSupport.Sensors sensors = new MapTestSupport.Sensors();
		final float[] azimuth = new float[1];
		CompassSensor compass = new CompassSensor(RuntimeEnvironment.getApplication());
		compass.addListener(new CompassSensor.OrientationListener() {
			public void onAzimuthChanged(float value) {
				azimuth[0] = value;
			}
		});
		sensors.flatIn(-30, 0, -40); // the top points east
		assertEquals(90, azimuth[0], 0.01);
		compass.release();
		// release must unregister the compass from the sensors, and Sensors reports this through
		// listened().
		assertFalse(sensors.listened());
	}

	@Test
	public void routePointWidgetRoutesBetweenTheSelectedPois() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();
		RoutePointWidget panel = new RoutePointWidget(t.activity);
		Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// buildLayout creates the children read below. setMap and setRouteReady let the end button
		// compute a route on this map.
		panel.buildLayout(new Bitmap[] { icon, icon });
		panel.setMap((NativeMapView) t.map());
		panel.setRouteReady(true);
		ViewGroup buttons = (ViewGroup) panel.getChildAt(3);

		panel.setSelectedPoi(1001);
		assertEquals("Coffee Shop", ((TextView) panel.getChildAt(1)).getText().toString());
		tap(buttons.getChildAt(0), 1, 1); // start here: no end yet
		panel.setSelectedPoi(2001);
		// With 1001 on F1 as the start and 2001 on F2 as the end, the route crosses both floors,
		// one step each.
		tap(buttons.getChildAt(2), 1, 1); // end here
		until(() -> t.events.has("route:[F1: 36米, F2: 20米]"));
	}
}
