/*
 * Checks which widgets the map view builds from MapOptions and what a load reports. The default
 * view is compared with a MapLayers built by hand with three options off. Loads by id, by floor,
 * with a POI label selected and with a route are confirmed through the Recorder's event strings.
 */
package com.evlabex.indoor.sdk;

import static com.evlabex.indoor.MapTestSupport.F1;
import static com.evlabex.indoor.MapTestSupport.F2;
import static com.evlabex.indoor.MapTestSupport.MAP;
import static com.evlabex.indoor.MapTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.evlabex.indoor.MapTestSupport;
import com.evlabex.indoor.view.CompassWidget;
import com.evlabex.indoor.view.FloorWidget;
import com.evlabex.indoor.view.LocationWidget;
import com.evlabex.indoor.view.MapLayers;
import com.evlabex.indoor.view.PoiWidget;
import com.evlabex.indoor.view.RouteWidget;
import com.evlabex.indoor.view.ScaleView;
import com.evlabex.indoor.view.ZoomWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapLoadTest {

	/**
	 * Starts at index 1, leaving out child 0, and lists the remaining children's classes in order.
	 */
	private static List<Class<?>> widgets(ViewGroup layers) {
		List<Class<?>> types = new ArrayList<Class<?>>();
		for (int i = 1; i < layers.getChildCount(); i++) {
			types.add(layers.getChildAt(i).getClass());
		}
		return types;
	}

	@Test
	public void theMapViewBuildsTheWidgetsTheOptionsEnable() {
		MapTestSupport t = new MapTestSupport();
		assertEquals(Arrays.asList(ZoomWidget.class, CompassWidget.class, ScaleView.class, LocationWidget.class,
				FloorWidget.class, PoiWidget.class, RouteWidget.class), widgets(t.proxy.getMapLayers()));

		MapOptions options = new MapOptions();
		options.enableCompass(false);
		options.enableScaleWidget(false);
		options.enableRouteWidget(false);
		// A fresh MapLayers with a new MapProxy shows that the options apply at init: the compass,
		// scale and route widgets are absent and the rest keep their order.
		MapLayers layers = new MapLayers(t.activity);
		layers.init(t.activity, new MapProxy(), options);
		assertEquals(Arrays.asList(ZoomWidget.class, LocationWidget.class, FloorWidget.class, PoiWidget.class),
				widgets(layers));
	}

	@Test
	public void loadReportsTheBuildingAndItsFirstFloorAndShowsTheWidgets() throws Exception {
		MapTestSupport t = new MapTestSupport();
		MapTestSupport.writeMap(MapTestSupport.dataDir(t.activity), MapTestSupport.MAP_JSON);
		t.proxy.load(MAP);
		until(() -> t.events.has("floor:101"));

		// The list is compared whole, so the three callbacks must arrive in this order and with
		// nothing else.
		assertEquals(Arrays.asList("loaded:true", "building:7 Expo Center [F1, F2]", "floor:101"), t.events.list);
		// Child 1, the ZoomWidget in the default order, is visible once the map has loaded.
		assertEquals(View.VISIBLE, t.proxy.getMapLayers().getChildAt(1).getVisibility());
		assertEquals(F1, t.proxy.getCurrentFloor());
	}

	@Test
	public void loadWithAFloorAPoiSelectedOrAPoiRoutedTo() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();

		t.proxy.loadMapWithFloor(MAP, F2);
		until(() -> t.events.has("floor:102"));

		t.proxy.loadMapWithPoiSelected(MAP, F2, "B02");
		until(() -> t.events.has("poi:2002"));

		// Z99 is not a label in MAP_JSON, so the label-not-found callback fires.
		t.proxy.loadMapWithPoiSelected(MAP, F2, "Z99");
		until(() -> t.events.has("labelNotFound"));

		// routed from where the user was located
		t.map().doLocatingWithFloorID(F1, 100, 100);
		// A03 sits at (700, 500) and the located point is (100, 100); the square root of 600
		// squared plus 400 squared is about 721 map pixels, 72 m at 0.1 m a pixel.
		t.proxy.loadMapWithPoiRouting(MAP, F1, "A03");
		until(() -> t.events.has("route:[F1: 72米]"));
		assertTrue(t.proxy.getCurrentRoutingStep() == 0);
	}
}
