/*
 * Builds a map view by putting one MapLayers child inside this FrameLayout. Each constructor
 * creates fresh MapOptions and MapProxy objects, passes them to the layers, and passes the layers
 * to BitmapOverlay and PoiRoute. Callers then drive the map through the proxy and options returned
 * by the getters.
 */
package com.evlabex.indoor.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlabex.indoor.sdk.model.BitmapOverlay;
import com.evlabex.indoor.sdk.model.PoiRoute;
import com.evlabex.indoor.view.MapLayers;

public class IndoorMapView extends FrameLayout {
	private MapProxy proxy; // 通过MapProxy控制MapView,如加载地图、设置定位信息等
	private MapOptions options;// MapView可见元素设置
	private MapLayers layers;

	public IndoorMapView(Context context) {
		super(context);
		initLayers(context);
	}

	public IndoorMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayers(context);
	}

	public IndoorMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayers(context);
	}

	/**
	 * All three constructors end here, so every instance gets its own options, proxy and layers
	 * whichever constructor inflation uses.
	 */
	private void initLayers(Context context) {
		options = new MapOptions();
		proxy = new MapProxy();

		// 初始化层次控制管理器（MapLayers）
		layers = new MapLayers(context);
		layers.init(context, proxy, options);
		// These calls go to the classes rather than to instances, so they are not tied to this
		// particular view.
		BitmapOverlay.setMapLayers(layers);
		PoiRoute.setMapLayers(layers);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The layers become the only child this class adds, sized to wrap its content.
		addView(layers, layoutParams);
	}

	/**
	 * 获取用于操作地图控件的对象
	 * 
	 * @return
	 */
	public MapProxy getMapProxy() {
		return proxy;
	}

	/**
	 * 获取用于控制MapView中所显示元素的对象
	 * 
	 * @return
	 */
	public MapOptions getMapOptions() {
		return options;
	}

}
