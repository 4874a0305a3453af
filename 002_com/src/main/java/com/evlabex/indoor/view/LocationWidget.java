package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlabex.indoor.sdk.location.LocateAgent;
import com.evlabex.indoor.sdk.location.Location;
import com.evlabex.indoor.sdk.location.LocationListener;
import com.evlabex.indoor.util.IndoorLogger;

public class LocationWidget extends LinearLayout
{
	private ImageView locateButton;

	private Bitmap idleBitmap;

	private Bitmap activeBitmap;

	private NativeMapView map;

	private boolean locating = false;

	private boolean enabled = false;

	private LocateAgent locateAgent;
	
	private Handler handler = new Handler();

	public LocationWidget(Context context)
	{
		super(context);
		
		locateButton = new ImageView(context);

		locateButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!enabled || locateAgent == null)
				{
					return;
				}

				if (locating)
				{
					locating = false;
					locateButton.setImageBitmap(idleBitmap);
				}
				else
				{
					locating = true;
					locateAgent.requestLocation();
					locateButton.setImageBitmap(activeBitmap);
				}
			}
		});
	}

	public void setActive(boolean value)
	{
		enabled = value;
	}

	public void setBitmaps(Bitmap idleImage, Bitmap activeImage)
	{
		idleBitmap = idleImage;
		activeBitmap = activeImage;
		locateButton.setImageBitmap(idleBitmap);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(idleImage.getWidth(), idleImage.getHeight());
		param.gravity = Gravity.CENTER;
		setLayoutParams(param);
		setOrientation(LinearLayout.HORIZONTAL);
		addView(locateButton);
	}

	public void setMap(NativeMapView map)
	{
		this.map = map;
	}

	public void setLocationAgent(LocateAgent locateAgent)
	{
		this.locateAgent = locateAgent;

		if (this.locateAgent != null)
		{
			this.locateAgent.registerLocationListener(locationListener);
		}
	}
	
	public void release()
	{
		if (locateAgent != null)
		{
			locateAgent.unRegisterLocationListener(locationListener);
		}
		
		if (idleBitmap != null)
		{
			idleBitmap.recycle();
			idleBitmap = null;
		}
		
		if (activeBitmap != null)
		{
			activeBitmap.recycle();
			activeBitmap = null;
		}
	}

	private LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onResult(int errCode, Location location)
		{
			if (!locating)
			{
				return;
			}

			locating = false;
			
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					locateButton.setImageBitmap(idleBitmap);
				}
			});
			
			if (errCode == 0 && location != null)
			{
				IndoorLogger.debug("LocationWidget", "locate success, " + location.toString());

				map.doLocatingWithFloorID((int)location.getBuildingId(), (int)location.getFloorId(), location.getX(), location.getY());
			}
			else
			{
				IndoorLogger.error("LocationWidget", "locate err: " + errCode);
			}
		}
	};
}
