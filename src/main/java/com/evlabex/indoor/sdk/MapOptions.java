/*
 * Holds seven on/off flags for map widgets (compass, scale, zoom, floor, location, POI and route),
 * each true by default, with a setter and a getter for each flag. The flags travel between Android
 * components as a Parcel. writeToParcel packs them into one boolean array in a fixed order, and
 * the Parcel constructor, reached through CREATOR, reads them back by index in that same order.
 */
package com.evlabex.indoor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class MapOptions implements Parcelable {
	private boolean compassEnabled = true;
	private boolean scaleWidgetEnabled = true;
	private boolean floorWidgetEnabled = true;
	private boolean zoomWidgetEnabled = true;
	private boolean locationWidgetEnabled = true;
	private boolean poiWidgetEnabled = true;
	private boolean routeWidgetEnabled = true;

	public MapOptions() {
	}

	/**
	 * Reads the array that writeToParcel wrote. If the array is null or holds fewer than seven
	 * entries, every flag keeps its default of true, and any entries past the seventh are ignored.
	 */
	public MapOptions(Parcel source) {
		boolean[] options = source.createBooleanArray();
		if (null != options && options.length >= 7) {
			compassEnabled = options[0];
			scaleWidgetEnabled = options[1];
			// The indices follow writeToParcel's order, where zoom comes before floor, unlike the
			// field declarations. Changing the order on only one side would swap those two flags.
			zoomWidgetEnabled = options[2];
			floorWidgetEnabled = options[3];
			locationWidgetEnabled = options[4];
			poiWidgetEnabled = options[5];
			routeWidgetEnabled = options[6];
		}
	}

	/**
	 * 显示/隐藏指南针
	 **/
	public void enableCompass(boolean enabled) {
		this.compassEnabled = enabled;
	}

	/**
	 * 显示/隐藏比例尺
	 */
	public void enableScaleWidget(boolean enabled) {
		this.scaleWidgetEnabled = enabled;
	}

	/**
	 * 显示/隐藏放缩按钮
	 * 
	 * @param enabled
	 *            true-显示, false-隐藏
	 */
	public void enableZoomWidget(boolean enabled) {
		this.zoomWidgetEnabled = enabled;
	}

	/**
	 * 显示/隐藏楼层切换组件
	 * 
	 * @param enabled
	 *            true-显示, false-隐藏
	 */
	public void enableFloorWidget(boolean enabled) {
		this.floorWidgetEnabled = enabled;
	}

	/**
	 * 显示/隐藏定位相关组件
	 * */
	public void enableLocationWidget(boolean enabled) {
		this.locationWidgetEnabled = enabled;
	}

	/**
	 * 显示/隐藏地点相关组件
	 * */
	public void enablePOIWidget(boolean enabled) {
		this.poiWidgetEnabled = enabled;
	}

	/**
	 * 显示/隐藏路径规划相关组件
	 * */
	public void enableRouteWidget(boolean enabled) {
		this.routeWidgetEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}

	public boolean isScaleWidgetEnabled() {
		return scaleWidgetEnabled;
	}

	public boolean isZoomWidgetEnabled() {
		return zoomWidgetEnabled;
	}

	public boolean isFloorWidgetEnabled() {
		return floorWidgetEnabled;
	}

	public boolean isLocationWidgetEnabled() {
		return locationWidgetEnabled;
	}

	public boolean isPOIWidgetEnabled() {
		return poiWidgetEnabled;
	}

	public boolean isRouteWidgetEnabled() {
		return routeWidgetEnabled;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order defines the parcel layout: compass, scale, zoom, floor, location, POI and
		// route at indices 0 to 6.
		dest.writeBooleanArray(new boolean[] { compassEnabled,
				scaleWidgetEnabled, zoomWidgetEnabled, floorWidgetEnabled,
				locationWidgetEnabled, poiWidgetEnabled, routeWidgetEnabled });
	}

	/**
	 * Lets Android rebuild instances from a Parcel by delegating to the Parcel constructor.
	 */
	public static final Creator<MapOptions> CREATOR = new Creator<MapOptions>() {

		@Override
		public MapOptions createFromParcel(Parcel source) {
			return new MapOptions(source);
		}

		@Override
		public MapOptions[] newArray(int size) {
			return new MapOptions[size];
		}
	};

}
