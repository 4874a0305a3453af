package com.evlabex.indoor.sdk.model;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.evlabex.indoor.view.MapLayers;

public class BitmapOverlay {
	private int overlayId = -1;
	private PointF position = new PointF();
	private Bitmap bitmap;
	
	private static MapLayers mapLayers;
	
	public static void setMapLayers(MapLayers layers) {
		mapLayers = layers;
	}
	
	public BitmapOverlay() {
		if (null != mapLayers && null != mapLayers.getMap()) {
			overlayId = mapLayers.getMap().createOverlay();
		}
	}
	
	/**
	 * 自定义图层位置
	 * 
	 * @param x
	 * @param y
	 * @return 当前自定义图层对象
	 */
	public BitmapOverlay position(float x, float y) {
		if (null != mapLayers && null != mapLayers.getMap()) {
			int res = mapLayers.getMap().setMapPosToOverlay(overlayId, x, y);
			if (0 == res) {
				position.x = x;
				position.y = y;
			}
		}
		
		return this;
	}
	
	/**
	 * 自定义图层中展示的图片
	 * 
	 * @param bitmap
	 * @return 当前自定义图层对象
	 */
	public BitmapOverlay bitmap(Bitmap bitmap) {
		if (null != mapLayers && null != mapLayers.getMap()) {
			mapLayers.getMap().setBitmapToOverlay(overlayId, bitmap);
		}
		
		return this;
	}
	
	public PointF getPosition() {
		return position;
	}
	
	public void attach() {
		if (null == mapLayers || null == mapLayers.getMap()) {
			return;
		}
		
		mapLayers.getMap().attachOverlayToCurrentMap(overlayId);
	}
	
	/**
	 * @param buildingId
	 * @param floorId
	 */
	public void attach(long buildingId, long floorId) {
		if (null == mapLayers || null == mapLayers.getMap()) {
			return;
		}
		
		mapLayers.getMap().attachOverlayToMap(overlayId, (int) buildingId, (int) floorId);
	}
	
	public void detach() {
		if (null == mapLayers || null == mapLayers.getMap()) {
			return;
		}
		mapLayers.getMap().unAttachOverlay(overlayId);
	}
	
	/**
	 * 销毁自定义图层
	 */
	public void destroy() {
		if (null == mapLayers || null == mapLayers.getMap()) {
			return;
		}
		if (overlayId >= 0) {
			mapLayers.getMap().deleteOverlay(overlayId);
			overlayId = -1;
		}
		
		if (null != bitmap) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
