/*
 * Exercises map overlays and teardown on a map loaded by MapTestSupport, reading back through
 * engine() which overlay points are attached to which floor. One test follows an info window
 * through a pan, two floor switches and removal. Another walks a bitmap overlay through attach,
 * detach, reattach and destroy. The last deletes the cached map, fetches it again from a
 * LocalServer, then destroys the proxy.
 */
package com.evlabex.indoor.sdk;

import static com.evlabex.indoor.MapTestSupport.F1;
import static com.evlabex.indoor.MapTestSupport.F2;
import static com.evlabex.indoor.MapTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cc.maps.engine.ShadowMapView;
import com.evlabex.indoor.MapTestSupport;
import com.evlabex.indoor.sdk.model.BitmapOverlay;
import com.evlabex.indoor.sdk.model.InfoWindow;
import com.evlabex.indoor.server.LocalServer;
import com.evlabex.indoor.view.MapLayers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OverlayAndTeardownTest {

	@Test
	public void theInfoWindowFollowsItsMarkerAndHidesOnOtherFloors() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();
		View view = new TextView(t.activity);
		t.proxy.showInfoWindow(new InfoWindow(view).marker(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
				.position(new PointF(400, 300)).offset(-10, -40));
		// The marker bitmap becomes an engine overlay at the window's map point on F1, the floor
		// shown after loading.
		assertEquals(Arrays.asList(new PointF(400, 300)), t.engine().attachedOverlays(F1));
		PointF marker = t.proxy.toScreenCoordinate(new PointF(400, 300));
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) view.getLayoutParams();
		// The margins put the view at the marker's screen point plus the offset, so a marker at
		// (x, y) gives margins (int)(x - 10) and (int)(y - 40).
		assertEquals((int) (marker.x - 10) + "," + (int) (marker.y - 40), place.leftMargin + "," + place.topMargin);

		// A 30-pixel pan to the right moves the marker too, so the left margin becomes marker.x +
		// 30 - 10 = marker.x + 20. until polls because the update need not be immediate.
		t.proxy.moveBy(30, 0);
		until(() -> ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin == (int) (marker.x + 20));

		// The window belongs to F1. It is hidden as GONE while another floor is shown and comes
		// back on its own floor.
		t.proxy.switchFloorById(F2);
		until(() -> view.getVisibility() == View.GONE);
		t.proxy.switchFloorById(F1);
		until(() -> view.getVisibility() == View.VISIBLE);

		// Removal takes the view out of its parent and deletes the marker overlay from the engine,
		// rather than only unattaching it.
		t.proxy.removeInfoWindow();
		assertNull(view.getParent());
		assertEquals(0, t.engine().overlayCount());
	}

	@Test
	public void aBitmapOverlayIsPlacedAttachedDetachedAndDestroyed() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();
		ShadowMapView engine = t.engine();
		BitmapOverlay overlay = new BitmapOverlay().bitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
				.position(10, 20);
		assertEquals(new PointF(10, 20), overlay.getPosition());

		// An explicit floor wins over the one on screen, so the overlay goes to F2 although F1 is
		// shown.
		overlay.attach(MapTestSupport.MAP, F2);
		assertEquals(Arrays.asList(new PointF(10, 20)), engine.attachedOverlays(F2));
		assertEquals(F2, overlay.getFloorId());
		overlay.detach();
		assertEquals(Collections.emptyList(), engine.attachedOverlays(F2));
		// Without arguments, attach uses the floor now shown, which is F1.
		overlay.attach();
		assertEquals(F1, overlay.getFloorId());
		assertEquals(1, engine.attachedOverlays(F1).size());

		overlay.destroy();
		assertEquals(0, engine.overlayCount());
	}

	@Test
	public void clearCacheRemovesTheMapFilesAndDestroyReleasesEverything() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();
		File mapFile = new File(MapTestSupport.dataDir(t.activity), MapTestSupport.MAP + ".json");
		assertTrue(mapFile.exists());
		t.proxy.clearCache();
		assertFalse(mapFile.exists());
		// and a map downloads and loads again
		File served = MapTestSupport.writeMap(t.activity.getCacheDir(), MapTestSupport.MAP_JSON);
		LocalServer server = new LocalServer(served.getParentFile());
		t.proxy.initServer(server.url());
		t.proxy.downloadMap(MapTestSupport.MAP);
		until(() -> t.events.has("downloaded:true:7"));
		t.proxy.load(MapTestSupport.MAP);
		until(() -> t.events.has("floor:101"));
		server.stop();

		// These are taken before destroy so that the released engine and layers can still be
		// checked afterwards.
		ShadowMapView engine = t.engine();
		MapLayers layers = t.proxy.getMapLayers();
		t.proxy.destroy();
		assertTrue(engine.isDestroyed());
		assertNull(layers.getLocationWidget());
		assertNull(layers.getPOIWidget());
		assertNull(layers.getMap());
		// Once destroyed, the proxy answers with neutral values: zoom 0, floor -1, no search hits
		// and no floor info.
		assertEquals(0, t.proxy.getZoomRatio(), 0);
		assertEquals(-1, t.proxy.getCurrentFloor());
		assertEquals(0, t.proxy.search("Coffee"));
		assertNull(t.proxy.getCurrentFloorInfo());
		MapTestSupport.idle();
	}
}
