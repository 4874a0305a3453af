/*
 * Holds what is needed to show a view over a map point: the view, an optional marker bitmap, an
 * anchor position and an x/y offset, set through chained calls.
 */
package com.evlabex.indoor.sdk.model;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

public class InfoWindow
{

	private View view;
	private PointF anchorPosition;
	private Bitmap marker;
	private float xOffset, yOffset;

	public InfoWindow(View view)
	{
		this.view = view;
	}

	public InfoWindow marker(Bitmap marker)
	{
		this.marker = marker;
		return this;
	}

	public InfoWindow position(PointF position)
	{
		// The caller's PointF object itself is kept, so later changes to it show through
		// getPosition.
		this.anchorPosition = position;
		return this;
	}

	public InfoWindow offset(float x, float y)
	{
		this.xOffset = x;
		this.yOffset = y;
		return this;
	}

	public View getView()
	{
		return view;
	}

	public Bitmap getMarker()
	{
		return marker;
	}

	public PointF getPosition()
	{
		return anchorPosition;
	}

	public float getXOffset()
	{
		return xOffset;
	}

	public float getYOffset()
	{
		return yOffset;
	}
}
