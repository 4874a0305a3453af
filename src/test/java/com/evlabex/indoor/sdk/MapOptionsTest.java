/*
 * Round-trips MapOptions through a Parcel with a different one of its seven widget switches off in
 * each pass, and checks that every switch reads back unchanged.
 */
package com.evlabex.indoor.sdk;

import static org.junit.Assert.assertArrayEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapOptionsTest {

	private static boolean[] switches(MapOptions o) {
		return new boolean[] { o.isCompassEnabled(), o.isScaleWidgetEnabled(), o.isZoomWidgetEnabled(),
				o.isFloorWidgetEnabled(), o.isLocationWidgetEnabled(), o.isPOIWidgetEnabled(),
				o.isRouteWidgetEnabled() };
	}

	@Test
	public void eachWidgetSwitchSurvivesAParcel() {
		// off names the one switch turned off in this pass, in the order switches() lists them.
		for (int off = 0; off < 7; off++) {
			MapOptions options = new MapOptions();
			options.enableCompass(off != 0);
			options.enableScaleWidget(off != 1);
			options.enableZoomWidget(off != 2);
			options.enableFloorWidget(off != 3);
			options.enableLocationWidget(off != 4);
			options.enablePOIWidget(off != 5);
			options.enableRouteWidget(off != 6);

			Parcel parcel = Parcel.obtain();
			options.writeToParcel(parcel, 0);
			// Rewinds to the start so createFromParcel reads what writeToParcel wrote.
			parcel.setDataPosition(0);
			MapOptions read = MapOptions.CREATOR.createFromParcel(parcel);
			parcel.recycle();

			assertArrayEquals("widget " + off + " switched off", switches(options), switches(read));
		}
	}
}
