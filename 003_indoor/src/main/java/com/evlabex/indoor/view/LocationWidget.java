package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlabex.indoor.sdk.location.LocateAgent;
import com.evlabex.indoor.sdk.location.Location;
import com.evlabex.indoor.sdk.location.LocationListener;
import com.evlabex.indoor.util.IndoorLog;
import com.evlabex.indoor.util.LocationTracker;

public class LocationWidget extends LinearLayout
{
    private LocateAgent locationAgent;
    private NativeMapView map;
    private Bitmap iconOff;
    private Bitmap iconOn;
    private ImageView locateIcon;
    private boolean locating = false;
    private boolean locateEnabled = false;
    
    private boolean runtimeLocating = true;
    private int failCount = 0;
    private LocationTracker routeOverlay;
    private boolean routeMode = false;
    private boolean followRoute = false;
    
    public LocationWidget(Context context)
    {
        super(context);
        this.locateIcon = new ImageView(context);
        this.locateIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                if (!LocationWidget.this.locateEnabled || LocationWidget.this.locationAgent == null)
                {
                    return;
                }
                if (LocationWidget.this.locating)
                {
                    // stop locating
                    LocationWidget.this.handler.removeMessages(0);
                    LocationWidget.this.locating = false;
                    LocationWidget.this.locateIcon.setImageBitmap(LocationWidget.this.iconOff);
                }
                else
                {
                    // start locating
                    LocationWidget.this.locating = true;
                    LocationWidget.this.locationAgent.requestLocation();
                    if (!LocationWidget.this.locationAgent.isStarted())
                    {
                        LocationWidget.this.locationAgent.start();
                    }
                    LocationWidget.this.locateIcon.setImageBitmap(LocationWidget.this.iconOn);
                }
            }

        });
    }
    
    public void setLocateEnabled(boolean enabled)
    {
        this.locateEnabled = enabled;
    }
    
    public void setRuntimeLocating(boolean runtimeLocating)
    {
        if (this.locationAgent != null)
        {
            if (runtimeLocating)
            {
                if (!this.locationAgent.isStarted())
                {
                    this.failCount = 0;
                    this.locationAgent.start();
                }
            }
            else
            {
                if (this.locationAgent.isStarted())
                {
                    this.locationAgent.stop();
                }
            }
        }
        this.runtimeLocating = runtimeLocating;
    }
    
    public void setFollowRoute(boolean followRoute)
    {
        this.followRoute = followRoute;
    }

    public void stopLocating()
    {
        if (this.locationAgent != null && this.locationAgent.isStarted())
        {
            this.locationAgent.stop();
        }
    }
    
    public void setRouteMode(boolean mode)
    {
        IndoorLog.verbose("LocationWidget", "enterRouteMode, " + mode);
        if (this.routeOverlay != null)
        {
            if (mode)
            {
                this.routeOverlay.start();
            }
            else
            {
                this.routeOverlay.stop();
            }
        }
        this.routeMode = mode;
    }

    public void setIcons(Bitmap iconOff, Bitmap iconOn)
    {
        this.iconOff = iconOff;
        this.iconOn = iconOn;
        this.locateIcon.setImageBitmap(this.iconOff);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconOff.getWidth(), iconOff.getHeight());
        lp.gravity = Gravity.CENTER;
        this.setLayoutParams(lp);
        this.setOrientation(HORIZONTAL);
        this.addView(this.locateIcon);
    }
    
    public void setMap(NativeMapView map)
    {
        this.map = map;
        this.routeOverlay = new LocationTracker(map);
    }

    public void setLocationAgent(LocateAgent locationAgent)
    {
        this.locationAgent = locationAgent;
        if (this.locationAgent != null)
        {
            this.locationAgent.registerLocationListener(this.locationListener);
        }
    }

    public void release()
    {
        if (this.locationAgent != null)
        {
            this.locationAgent.unRegisterLocationListener(this.locationListener);
            this.locationAgent.stop();
        }
        if (this.iconOff != null)
        {
            this.iconOff.recycle();
            this.iconOff = null;
        }
        if (this.iconOn != null)
        {
            this.iconOn.recycle();
            this.iconOn = null;
        }
        if (this.routeOverlay != null)
        {
            this.routeOverlay.stop();
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            // reset button
            case 0: {
                LocationWidget.this.locateIcon.setImageBitmap(LocationWidget.this.iconOff);
                LocationWidget.this.locating = false;
                break;
            }

            default:
                break;
            }
        }

    };

    private LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onResult(int err, Location location)
        {
            if (!LocationWidget.this.locating && !LocationWidget.this.runtimeLocating)
            {
                return;
            }
            if (err != 0 || location == null)
            {
                IndoorLog.warn("LocationWidget", "locate err: " + err);
                if (err == -1 && LocationWidget.this.locating)
                {
                    LocationWidget.this.handler.sendEmptyMessageDelayed(0, 3000);
                }
                else
                {
                    LocationWidget.this.failCount++;
                    if (LocationWidget.this.failCount > 3)
                    {
                        if (LocationWidget.this.runtimeLocating && LocationWidget.this.locationAgent.isStarted())
                        {
                            IndoorLog.verbose("LocationWidget", "stop runtime locating...");
                            LocationWidget.this.locationAgent.stop();
                        }
                        LocationWidget.this.map.clearLocatedPosition();
                        LocationWidget.this.failCount = 0;
                    }
                }
                return;
            }
            if (LocationWidget.this.map.getOriginalProportion() <= 0.0f)
            {
                IndoorLog.warn("LocationWidget", "invalid original proportion: %f", LocationWidget.this.map.getOriginalProportion());
                return;
            }
            LocationWidget.this.failCount = 0;
            float x = location.getX();
            float y = location.getY();
            if (location.getUnit() != Location.Unit.PIXEL)
            {
                if (location.getUnit() == Location.Unit.METER)
                {
                    x /= LocationWidget.this.map.getOriginalProportion();
                    y /= LocationWidget.this.map.getOriginalProportion();
                }
                else
                {
                    IndoorLog.warn("LocationWidget", "unknown unit: " + location.getUnit());
                }
            }
            IndoorLog.verbose("LocationWidget", "locating, %s, px(%2f, %2f)", location.toString(), x, y);
            if (LocationWidget.this.locating)
            {
                LocationWidget.this.map.doLocatingWithFloorID((int)location.getFloorId(), x, y);
                LocationWidget.this.handler.removeMessages(0);
                LocationWidget.this.handler.sendEmptyMessage(0);
            }
            else
            {
                if (LocationWidget.this.followRoute && LocationWidget.this.routeMode)
                {
                    LocationWidget.this.routeOverlay.notifyLocation(location);
                }
                else
                {
                    LocationWidget.this.map.setLocatedPositionWithFloorID((int)location.getFloorId(), x, y);
                }
            }
        }
    };
}
