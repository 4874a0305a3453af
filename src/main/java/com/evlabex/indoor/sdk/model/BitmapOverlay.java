/*
 * Wraps one overlay held by the map behind a static MapLayers, which must be set through
 * setMapLayers before an instance is built so the constructor can obtain an overlay id; otherwise
 * the id stays -1. Every other method forwards this id to the map and does nothing when the layers
 * or their map are absent. destroy deletes the map overlay and resets the id to -1, so a second
 * call skips the deletion.
 */
package com.evlabex.indoor.sdk.model;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.evlabex.indoor.view.MapLayers;

public class BitmapOverlay
{
	/**
	 * Shared by every instance, so replacing it also redirects overlays that were created earlier.
	 */
	private static MapLayers mapLayers;

	private int overlayId = -1;
	private PointF position = new PointF();
	private long floorId;
	private Bitmap bitmap;

	public static void setMapLayers(MapLayers mapLayers)
	{
		BitmapOverlay.mapLayers = mapLayers;
	}

	public BitmapOverlay()
	{
		if (mapLayers != null && mapLayers.getMap() != null)
		{
			this.overlayId = mapLayers.getMap().createOverlay();
		}
	}

	public BitmapOverlay position(float x, float y)
	{
		if (mapLayers != null && mapLayers.getMap() != null)
		{
			int ret = mapLayers.getMap().setMapPosToOverlay(this.overlayId, x, y);
			// The position is cached only when the map returns 0, so getPosition keeps the last
			// point the map accepted.
			if (ret == 0)
			{
				this.position.x = x;
				this.position.y = y;
			}
		}
		return this;
	}

	public BitmapOverlay bitmap(Bitmap value)
	{
		if (mapLayers != null && mapLayers.getMap() != null)
		{
			mapLayers.getMap().setBitmapToOverlay(this.overlayId, value);
		}
		return this;
	}

	public PointF getPosition()
	{
		return this.position;
	}

	public void attach()
	{
		if (mapLayers != null && mapLayers.getMap() != null)
		{
			floorId = mapLayers.getMap().getCurrentFloorID();
			mapLayers.getMap().attachOverlayToCurrentMap(this.overlayId);
		}
	}

	public void attach(long buildingId, long floorId)
	{
		if (mapLayers != null && mapLayers.getMap() != null)
		{
			// The ids are narrowed to int for the map call, while the full long floor id is kept
			// for getFloorId.
			mapLayers.getMap().attachOverlayToMap(this.overlayId, (int)buildingId, (int)floorId);
			this.floorId = floorId;
		}
	}

	public void detach()
	{
		if (mapLayers != null && mapLayers.getMap() != null)
		{
			mapLayers.getMap().unAttachOverlay(this.overlayId);
		}
	}

	public long getFloorId()
	{
		return this.floorId;
	}

	public void destroy()
	{
		if (mapLayers != null && mapLayers.getMap() != null)
		{
			if (this.overlayId >= 0)
			{
				mapLayers.getMap().deleteOverlay(this.overlayId);
				this.overlayId = -1;
			}

			if (this.bitmap != null)
			{
				this.bitmap.recycle();
				this.bitmap = null;
			}
		}
	}
}
