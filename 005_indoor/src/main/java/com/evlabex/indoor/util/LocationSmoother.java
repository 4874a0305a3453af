package com.evlabex.indoor.util;

import android.graphics.PointF;

import com.cc.maps.MapView;
import com.evlabex.indoor.sdk.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Smooths incoming locations and feeds them to the map step by step.
 *
 */
public class LocationSmoother {

    private MapView mapView = null;

    // Timer related
    private Timer timer = null;
    private TimerTask tt = null;
    private boolean running = false;

    private List<PendingLocation> locationQueue = new ArrayList<PendingLocation>();
    private Location lastLocation = null;
    private int jumpCount = 0;

    class PendingLocation {
        public Location location = null;
        public boolean smooth = false;

        public PendingLocation(Location location) {
            this.location = location;
            this.smooth = false;
        }

        public PendingLocation(Location location, boolean smooth) {
            this.location = location;
            this.smooth = smooth;
        }
    }

    public LocationSmoother(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * The main method adds position to display
     */
    public void addLocation(Location location) {
        if (location == null) {
            return;
        }

        synchronized (locationQueue) {
            if (lastLocation != null
                    && lastLocation.getBuildingId() == location.getBuildingId()
                    && lastLocation.getFloorId() == location.getFloorId()) {
                float distance = distanceBetween(location, lastLocation);
                // some log
                LogUtils.info("LocationUtils", "notifyLocation, %s -> %s, distance: %.2f meter",
                        toPixelPoint(lastLocation), toPixelPoint(location), distance);

                // normal, 0 - 1m
                if (distance <= 1.0f) {
                    jumpCount = 0;
                    locationQueue.add(new PendingLocation(location));
                    // moderate jump, 1 - 10m: walk there along an interpolated path
                } else if (distance < 10.0f) {
                    jumpCount = 0;
                    // out of range, > 5m, re-position
                    if (distance >= 5.0f) {
                        // do fitting, make it in range
                        float ratio = 5.0f / distance;
                        float dx = toPixelPoint(location).x - toPixelPoint(lastLocation).x;
                        float dy = toPixelPoint(location).y - toPixelPoint(lastLocation).y;

                        dx *= ratio;
                        dy *= ratio;

                        dx += toPixelPoint(lastLocation).x;
                        dy += toPixelPoint(lastLocation).y;
                        // using drained position
                        location.setX((int) dx);
                        location.setY((int) dy);
                        location.setUnit(Location.Unit.PIXEL);

                        distance = distanceBetween(location, lastLocation);
                        LogUtils.warn("LocationUtils", "jump too much, drain to %.2f meter", distance);
                    }
                    // normal
                    List<PointF> smPaths = interpolatePath(lastLocation, location);
                    for (int i = 0; i < smPaths.size(); i++) {
                        PointF pf = smPaths.get(i);
                        Location tempLoc = new Location()
                                .setBuilding(location.getBuildingId()).setFloor(location.getFloorId())
                                .setUnit(Location.Unit.PIXEL).setX(pf.x).setY(pf.y);
                        // log it
                        if (i != smPaths.size() - 1) {
                            LogUtils.info("LocationUtils", "add location (on path): %s", tempLoc.toString());
                            locationQueue.add(new PendingLocation(tempLoc, true));
                        } else {
                            LogUtils.info("LocationUtils", "add location (original): %s", tempLoc.toString());
                            locationQueue.add(new PendingLocation(tempLoc));
                        }
                    }
                    // sudden jump, >= 10m: only accepted on the third consecutive time
                } else {
                    // ignore the first two jumps
                    if (jumpCount++ >= 2) {
                        jumpCount = 0;
                        LogUtils.warn("LocationUtils", "reset with new location...");
                        locationQueue.clear();
                        locationQueue.add(new PendingLocation(location));
                        lastLocation = location;
                    } else {
                        LogUtils.warn("LocationUtils", "suddenly jump, keep same location...");
                    }
                    return;
                }
            } else {
                locationQueue.add(new PendingLocation(location));
            }
            // remember the newest queued location
            lastLocation = locationQueue.isEmpty() ? null : locationQueue.get(locationQueue.size() - 1).location;
        }
    }

    /**
     * - Return point by pixels
     */
    private PointF toPixelPoint(Location location) {
        float x = location.getX();
        float y = location.getY();

        if (location.getUnit() != Location.Unit.PIXEL) {
            if (location.getUnit() == Location.Unit.METER) {
                x /= mapView.getOriginalProportion();
                y /= mapView.getOriginalProportion();
            } else {
                LogUtils.warn("LocationUtils", "unknown unit: " + location.getUnit());
            }
        }

        return new PointF(x, y);
    }

    /**
     * - Return point by meters
     */
    private PointF toMeterPoint(Location location) {
        float x = location.getX();
        float y = location.getY();

        if (location.getUnit() == Location.Unit.PIXEL) {
            x *= mapView.getOriginalProportion();
            y *= mapView.getOriginalProportion();
        } else if (location.getUnit() != Location.Unit.METER) {
            LogUtils.warn("LocationUtils", "unknown unit: " + location.getUnit());
        }

        return new PointF(x, y);
    }

    /**
     * - Calculate distance between two positions, in meters
     */
    private float distanceBetween(Location l1, Location l2) {
        if (l1 == l2) {
            return 0f;
        }

        PointF p1 = toMeterPoint(l1);
        PointF p2 = toMeterPoint(l2);
        return (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * - Path interpolation
     *
     * @return In pixels points, each point is 1 m
     */
    private List<PointF> interpolatePath(Location l1, Location l2) {
        List<PointF> smPaths = new ArrayList<PointF>();

        PointF start = toPixelPoint(l1);
        PointF end = toPixelPoint(l2);

        float distance = distanceBetween(l1, l2);
        float perMeter = 1.0f / distance;
        // get div value
        float dx = (end.x - start.x) * perMeter;
        float dy = (end.y - start.y) * perMeter;

        float meter = 1.0f / perMeter;
        for (int i = 1; i <= meter; i++) {
            smPaths.add(new PointF(start.x + dx * i, start.y + dy * i));
        }

        return smPaths;
    }

    /**
     * - updating map position
     *
     * @param ploc queued position to show
     */
    private void updateMapPosition(PendingLocation ploc) {
        if (ploc == null) {
            return;
        }

        PointF pf = toPixelPoint(ploc.location);
        LogUtils.info("LocationUtils", "updating, floor<%d>, px(%2f, %2f), for smooth<%s>", ploc.location.getFloorId(),
                pf.x, pf.y, ploc.smooth);
        mapView.setLocatedPositionWithFloorID((int) ploc.location.getFloorId(), pf.x, pf.y, ploc.smooth);
    }

    public void start() {
        if (running) {
            return;
        }

        // re-init timer if null
        if (timer == null) {
            timer = new Timer();
        }
        // re-init timer task if null
        if (tt == null) {
            tt = new TimerTask() {
                @Override
                public void run() {
                    PendingLocation ploc = null;
                    synchronized (locationQueue) {
                        if (locationQueue.isEmpty()) {
                            return;
                        }
                        ploc = locationQueue.remove(0);
                    }
                    // updating
                    updateMapPosition(ploc);
                }
            };
        }

        // scheduled to run, every 160 ms
        timer.scheduleAtFixedRate(tt, 0, 160);

        running = true;
    }

    public void stop() {
        if (!running) {
            return;
        }

        synchronized (locationQueue) {
            locationQueue.clear();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (tt != null) {
            tt.cancel();
            tt = null;
        }

        running = false;
    }

}
