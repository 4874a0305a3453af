/*
 * Drives POI selection and routing on a loaded map by tapping map points and pressing the buttons
 * of the POI and route panels. It then waits for the events MapTestSupport records, such as
 * "poi:<id>" and "route:[...]", which give one floor and length per route step. The lengths fit
 * ten map pixels per metre: a straight route from (100, 100) to (700, 100) is 600 pixels and is
 * reported as 60米. The last test adds a located user and a deviation distance, so a fix far from
 * the route yields a new route.
 */
package com.evlabex.indoor.sdk;

import static com.evlabex.indoor.MapTestSupport.F1;
import static com.evlabex.indoor.MapTestSupport.child;
import static com.evlabex.indoor.MapTestSupport.tap;
import static com.evlabex.indoor.MapTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlabex.indoor.MapTestSupport;
import com.evlabex.indoor.sdk.location.Location;
import com.evlabex.indoor.sdk.model.PoiRoute;
import com.evlabex.indoor.view.RouteWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoiAndRouteTest {

	/**
	 * Converts a map point with the proxy's current transform, so the tap lands on that point
	 * whatever the pan, zoom or rotation.
	 */
	private static void tapUnit(MapTestSupport t, float x, float y) {
		PointF p = t.proxy.toScreenCoordinate(new PointF(x, y));
		tap(t.map(), p.x, p.y);
	}

	@Test
	public void aTappedPoiIsShownAndItsPanelSetsTheRouteEnds() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();
		ViewGroup panel = t.proxy.getMapLayers().getPOIWidget();
		// In the POI panel, child 1 holds the name and child 3 is the button row. Button 0 sets
		// the route start and button 2 sets the end.
		ViewGroup buttons = (ViewGroup) panel.getChildAt(3);

		tapUnit(t, 100, 100);
		until(() -> t.events.has("poi:1001"));
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Coffee Shop", ((TextView) panel.getChildAt(1)).getText().toString());
		tap(buttons.getChildAt(0), 1, 1); // start

		tapUnit(t, 700, 500);
		until(() -> t.events.has("poi:1003"));
		assertEquals("Coffee Bar", ((TextView) panel.getChildAt(1)).getText().toString());
		// Once a start is set, setting the end computes the route at once and hides the panel.
		tap(buttons.getChildAt(2), 1, 1); // end
		until(() -> t.events.has("route:[F1: 72米]"));
		assertEquals(View.GONE, panel.getVisibility());

		tapUnit(t, 250, 250); // no unit there
		until(() -> t.events.has("poi:0"));
	}

	@Test
	public void aRouteIsShownStepByStepAndExited() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();
		// An end alone is not enough. The start falls back to the user's location only when there
		// is one, as the last test shows.
		assertFalse(new PoiRoute().endPoi(2002).calc()); // no start, nobody located

		assertTrue(new PoiRoute().startPoi(1001).endPoi(2002).rule(MapProxy.ROUTE_RULE_STAIR_FIRST).calc());
		until(() -> t.events.has("route:[F1: 36米, F2: 20米]"));
		RouteWidget widget = child(t.proxy.getMapLayers(), RouteWidget.class);
		// In the route widget, child 0 holds the floor name and child 2 is the bar: previous (0),
		// step text (1) and next (2).
		ViewGroup bar = (ViewGroup) widget.getChildAt(2);
		TextView step = (TextView) bar.getChildAt(1);
		TextView floor = (TextView) ((ViewGroup) widget.getChildAt(0)).getChildAt(0);
		assertEquals(View.VISIBLE, widget.getVisibility());
		assertEquals("步行36米 F1 0", step.getText() + " " + floor.getText() + " " + t.proxy.getCurrentRoutingStep());

		bar.getChildAt(2).performClick(); // next floor
		until(() -> t.proxy.getCurrentRoutingStep() == 1 && step.getText().toString().equals("步行20米"));
		assertEquals("F2", floor.getText().toString());
		bar.getChildAt(0).performClick(); // previous floor
		until(() -> step.getText().toString().equals("步行36米"));
		// Step 0 has no earlier step, so previous leaves route mode: the widget hides and the step
		// becomes -1.
		bar.getChildAt(0).performClick(); // exit from the first step
		until(() -> widget.getVisibility() == View.GONE);
		assertEquals(-1, t.proxy.getCurrentRoutingStep());

		assertTrue(new PoiRoute().startPosition(100, 100).endPosition(700, 100).calc());
		until(() -> t.events.has("route:[F1: 60米]"));
		assertTrue(new PoiRoute().clear());
		until(() -> widget.getVisibility() == View.GONE);
	}

	@Test
	public void leavingTheRouteGivesANewRouteFromWhereTheUserIs() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();
		MapTestSupport.Agent agent = new MapTestSupport.Agent();
		t.proxy.setLocateAgent(agent);
		t.proxy.setRouteDeviateDistance(50);
		agent.fix(F1, 10, 10, Location.Unit.METER); // first fix: (100, 100)
		assertTrue(new PoiRoute().endPosition(700, 100).calc());
		until(() -> t.events.has("route:[F1: 60米]"));

		// A fix of (40, 14) m is (400, 140) in map pixels. That is 40 pixels from the line y =
		// 100, within the deviation distance of 50.
		agent.fix(F1, 40, 14, Location.Unit.METER); // 40 map pixels off the route: still on it
		assertFalse(t.events.has("outOfPath"));
		// At (400, 200) the offset is 100 > 50, so outOfPath fires. The new route to (700, 100) is
		// √(300² + 100²) ≈ 316 pixels, which rounds to 32米.
		agent.fix(F1, 40, 20, Location.Unit.METER); // 100 off: a new route from (400, 200)
		until(() -> t.events.has("outOfPath") && t.events.has("route:[F1: 32米]"));
	}
}
