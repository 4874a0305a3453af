/*
 * Exercises moving around the loaded map. It covers floor switching by index, by id and through
 * the FloorWidget; counting search matches; and the view transforms from zoom, rotate, move and
 * layout calls, from touch drags and pinches, and from the zoom buttons, compass and scale bar.
 * Expected screen points follow from the map fitting the view at 0.4 screen pixels a map pixel and
 * from the map's 30 degree north, and are checked with toScreenCoordinate.
 */
package com.evlabex.indoor.sdk;

import static com.evlabex.indoor.MapTestSupport.F1;
import static com.evlabex.indoor.MapTestSupport.F2;
import static com.evlabex.indoor.MapTestSupport.child;
import static com.evlabex.indoor.MapTestSupport.idle;
import static com.evlabex.indoor.MapTestSupport.tap;
import static com.evlabex.indoor.MapTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.ListView;

import com.evlabex.indoor.MapTestSupport;
import com.evlabex.indoor.sdk.model.Floor;
import com.evlabex.indoor.view.CompassWidget;
import com.evlabex.indoor.view.FloorWidget;
import com.evlabex.indoor.view.ScaleView;
import com.evlabex.indoor.view.ZoomWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapNavigationTest {

	@Test
	public void floorsSwitchByIndexByIdAndByTheFloorWidget() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();

		t.proxy.switchFloorByIndex(1);
		until(() -> t.events.has("floor:102"));
		Floor floor = t.proxy.getCurrentFloorInfo();
		// Floor index 1 is the second floor listed in MAP_JSON, F2, and the floor also reports the
		// building's name.
		assertEquals(F2 + " F2 Expo Center", floor.getId() + " " + floor.getName() + " " + floor.getBuildingName());

		t.events.clear();
		t.proxy.switchFloorById(F1);
		until(() -> t.events.has("floor:101"));

		FloorWidget widget = child(t.proxy.getMapLayers(), FloorWidget.class);
		t.events.clear();
		tap(widget.getChildAt(2), 1, 1); // next floor
		until(() -> t.events.has("floor:102"));
		t.events.clear();
		tap(widget.getChildAt(2), 1, 1); // already the top floor
		tap(widget.getChildAt(0), 1, 1); // previous floor
		until(() -> t.events.has("floor:101"));
		// The tap on the top floor added no event, so only the switch back to the previous floor
		// is listed.
		assertEquals("[floor:101]", t.events.list.toString());

		ListView list = (ListView) widget.getChildAt(1);
		// Clicking list position 1 selects the second floor, F2.
		list.performItemClick(null, 1, 1);
		until(() -> t.proxy.getCurrentFloor() == F2);
	}

	@Test
	public void searchCountsTheUnitsWhoseNameHoldsTheText() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();
		// Coffee Shop and Coffee Bar both hold Coffee; Cinema is on F2 while F1 is shown, so the
		// count spans both floors.
		assertEquals(2, t.proxy.search("Coffee"));
		assertEquals(1, t.proxy.search("Cinema"));
		assertEquals(0, t.proxy.search("Shoes"));
		t.proxy.clearSearch();
	}

	@Test
	public void zoomRotateMoveAndLayoutChangeTheView() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();
		MapProxy p = t.proxy;
		float cy = t.map().getHeight() / 2f;
		// 800x600 map fitted into the 320 pixels wide view: 0.4 screen pixel a map pixel
		assertEquals(320, p.getWidth(), 0.01);
		assertEquals(240, p.getHeight(), 0.01);
		assertEquals(0.1f, p.getProportion(), 1e-6);
		// 0.25 m a screen pixel is the map's 0.1 m divided by the 0.4 fit; 240 is 600 map pixels
		// times 0.4, and 30 is the north of 0.5235988 radians in degrees.
		assertEquals(0.25f, p.getCurrentProportion(), 1e-6);
		assertEquals(30, p.getNorthAngle(), 0.01);
		// The map's centre (400, 300) sits at the centre of the view.
		PointF middle = p.toScreenCoordinate(new PointF(400, 300));
		assertEquals(160, middle.x, 0.01);
		assertEquals(cy, middle.y, 0.01);

		p.zoomBy(3);
		assertEquals(2, p.getZoomRatio(), 1e-4);
		// Zoom ratio 2 doubles the fitted width: 800 times 0.4 times 2 is 640.
		assertEquals(640, p.getWidth(), 0.01);
		p.rotateBy(90);
		assertEquals(90, p.getRotateAngle(), 0.01);
		// The original angle is the turn plus the map's north: 90 + 30 = 120.
		assertEquals(120, p.getOriginalAngle(), 0.01);
		PointF right = p.toScreenCoordinate(new PointF(500, 300)); // 100 map pixels east, turned to the south
		assertEquals(160, right.x, 0.01);
		// 100 map pixels at 0.8 screen pixels each is 80, now straight below the centre.
		assertEquals(cy + 80, right.y, 0.01);

		p.moveBy(10, -20);
		// moveBy shifts the drawn map by (10, -20) screen pixels, so the centre goes from (160,
		// cy) to (170, cy - 20).
		assertEquals(170, p.toScreenCoordinate(new PointF(400, 300)).x, 0.01);
		assertEquals(cy - 20, p.toScreenCoordinate(new PointF(400, 300)).y, 0.01);

		// layoutBy puts map point (100, 100) at the centre of the view with zoom 4 and angle 0,
		// replacing the earlier move, zoom and turn.
		p.layoutBy(100, 100, 4, 0);
		assertEquals(4, p.getZoomRatio(), 1e-4);
		assertEquals(0, p.getRotateAngle(), 0.01);
		assertEquals(160, p.toScreenCoordinate(new PointF(100, 100)).x, 0.01);
		assertEquals(cy, p.toScreenCoordinate(new PointF(100, 100)).y, 0.01);
	}

	@Test
	public void dragZoomButtonsAndCompassDriveTheMap() throws Exception {
		MapTestSupport t = new MapTestSupport().loaded();
		MapProxy p = t.proxy;
		final int[] scaled = new int[1];
		// Counts status changes with code 10; the count is reset after the pinch so that only the
		// button taps are counted.
		MapTestSupport.onStatus(t.map(), 10, () -> scaled[0]++);

		float cy = t.map().getHeight() / 2f;
		t.map().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		t.map().dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 150, 130, 0));
		t.map().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 150, 130, 0));
		// A one-finger drag of (50, 30) moves the centre from (160, cy) to (210, cy + 30).
		assertEquals(210, p.toScreenCoordinate(new PointF(400, 300)).x, 0.01);
		assertEquals(cy + 30, p.toScreenCoordinate(new PointF(400, 300)).y, 0.01);

		// two fingers spread from 100 to 200 pixels apart: the map zooms in about their middle (150, 100)
		t.map().dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Pointer index 1 goes down, so finger 0 stays at x 100 and finger 1 is placed at x 200.
		t.map().dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
		t.map().dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 50, 250));
		t.map().dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 250));
		t.map().dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 100, 0));
		float k = p.getZoomRatio();
		assertEquals(true, k > 1);
		// Before the pinch the centre sat at (210, cy + 30), that is (60, cy - 70) from the focus
		// (150, 100); zooming by k about the focus scales that offset by k.
		assertEquals(150 + 60 * k, p.toScreenCoordinate(new PointF(400, 300)).x, 0.01);
		assertEquals(100 + (cy - 70) * k, p.toScreenCoordinate(new PointF(400, 300)).y, 0.01);
		// Resets to zoom 1 and angle 0, centred on the map's middle, before the button taps.
		p.layoutBy(400, 300, 1, 0);
		scaled[0] = 0;

		ZoomWidget zoom = child(p.getMapLayers(), ZoomWidget.class);
		for (int i = 0; i < 4; i++) {
			tap(zoom.getChildAt(0), 1, 1);
		}
		assertEquals(8, p.getZoomRatio(), 1e-4); // 1, 2, 4, 8: then zoom in is disabled
		// Three taps changed the zoom and the fourth did nothing, so three status changes were
		// counted.
		assertEquals(3, scaled[0]);
		for (int i = 0; i < 5; i++) {
			tap(zoom.getChildAt(1), 1, 1);
		}
		assertEquals(0.5f, p.getZoomRatio(), 1e-4); // 4, 2, 1, 0.5: then zoom out is disabled
		// Four zoom-outs from 8 bring the count to 3 + 4 = 7; the fifth tap changes nothing.
		assertEquals(7, scaled[0]);

		p.rotateBy(45);
		idle();
		CompassWidget compass = child(p.getMapLayers(), CompassWidget.class);
		Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		compass.draw(canvas);
		assertTrue(shadowOf(canvas).getDescription().contains("{rotate=75.0 ")); // north 30 degrees plus the turn
		compass.performClick();
		idle();
		// Clicking the compass brings the turn back to 0.
		assertEquals(0, p.getRotateAngle(), 0.01);

		// without the zoom buttons the scale bar still follows the zoom: 40 pixels of 0.125 m
		t.activity.mapView.getMapOptions().enableZoomWidget(false);
		p.zoomBy(6); // 0.5 to 2
		idle();
		canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		child(p.getMapLayers(), ScaleView.class).draw(canvas);
		// At zoom 2 a screen pixel is 0.25 / 2 = 0.125 m, and 40 of them make 5 m, written with
		// two decimals as the first text drawn.
		assertEquals("5.00米", shadowOf(canvas).getDrawnTextEvent(0).text);

		// a slow drag, each step under the move threshold: together they pan the map
		float x = p.toScreenCoordinate(new PointF(400, 300)).x;
		t.map().dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_DOWN, 100, 100, 0));
		t.map().dispatchTouchEvent(MotionEvent.obtain(0, 45, MotionEvent.ACTION_MOVE, 105, 100, 0));
		t.map().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 110, 100, 0));
		t.map().dispatchTouchEvent(MotionEvent.obtain(0, 55, MotionEvent.ACTION_UP, 110, 100, 0));
		// The two 5-pixel moves add up to 10, and the whole amount is panned.
		assertEquals(x + 10, p.toScreenCoordinate(new PointF(400, 300)).x, 0.01);
	}

	/** a two finger event with both fingers on the line y = 100 */
	private static MotionEvent fingers(int action, float x0, float x1) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
		float[] xs = {x0, x1};
		for (int i = 0; i < 2; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xs[i];
			at[i].y = 100;
		}
		return MotionEvent.obtain(0, 25, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
