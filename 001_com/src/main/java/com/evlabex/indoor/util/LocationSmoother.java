package com.evlabex.indoor.util;

import android.graphics.PointF;

import com.cc.maps.MapView;
import com.evlabex.indoor.sdk.location.Location;
import com.evlabex.indoor.sdk.location.Location.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationSmoother {
    private static final String TAG = "LocationUtils";

    // distance between two interpolated points, in pixels
    private static final float FRAG_DISTANCE = 30.0F;

    // jumps at least this far are treated as outliers
    private static final float MAX_DISTANCE = 500.0F;

    private static final int MAX_OUTLIER_COUNT = 3;

    private MapView mapView;

    // a timer for smoothing locations (for 200ms a time)
    private Timer timer = null;
    private TimerTask timerTask = null;
    private boolean running = false;

    // smoothed locations waiting to apply to map
    private List<SmoothedLocation> smoothedEntries = new ArrayList<SmoothedLocation>();

    // last notified location (NOT necessarily applied to map!)
    private Location lastLocation;

    // count distance outliers
    private int outlierCount = 0;

    class SmoothedLocation {
        public Location location = null;
        public boolean smooth = false;

        public SmoothedLocation(Location location) {
            this.location = location;
            this.smooth = false;
        }

        public SmoothedLocation(Location location, boolean smooth) {
            this.location = location;
            this.smooth = smooth;
        }
    }

    public LocationSmoother(MapView map) {
        this.mapView = map;
    }

    public void pushLocation(Location location) {
        if (null == location) {
            return;
        }

        synchronized (smoothedEntries) {
            // first scenario: no previous location, or building or floor changed
            if (null == lastLocation || lastLocation.getBuildingId() != location.getBuildingId()
                    || lastLocation.getFloorId() != location.getFloorId()) {
                smoothedEntries.add(new SmoothedLocation(location));
            }

            // second scenario: check if distance within range, simple case
            else {
                float distance = distanceBetween(location, lastLocation);
                Logger.d(TAG, "notifyLocation, %s -> %s, distance: %.2f", toPixelPoint(lastLocation),
                        toPixelPoint(location), distance);

                if (distance <= FRAG_DISTANCE) {
                    smoothedEntries.add(new SmoothedLocation(location));
                }

                // max locating distance
                else if (distance >= MAX_DISTANCE) {

                    // a few jumps, reset map!!
                    if ((outlierCount++) >= MAX_OUTLIER_COUNT) {
                        Logger.w(TAG, "reset with new location...");

                        smoothedEntries.clear();
                        smoothedEntries.add(new SmoothedLocation(location));
                        lastLocation = location;

                        outlierCount = 0;
                    }
                    // a single jump, maybe an outlier, ignore...

                    return;
                }

                // third scenario: need to interpolate
                else {
                    List<PointF> interpolated = interpolatePath(toPixelPoint(lastLocation), toPixelPoint(location),
                            (int) (distance / FRAG_DISTANCE), (distance % FRAG_DISTANCE != 0));
                    for (int i = 0; i < interpolated.size(); ++i) {
                        PointF entry = interpolated.get(i);

                        Location newLocation = new Location().setBuilding(location.getBuildingId())
                                .setFloor(location.getFloorId()).setUnit(Unit.PIXEL).setX(entry.x).setY(entry.y);
                        if (i != interpolated.size() - 1) {
                            Logger.d(TAG, "add location (on path): %s", newLocation.toString());
                            smoothedEntries.add(new SmoothedLocation(newLocation, true));
                        } else {
                            Logger.d(TAG, "add location (original): %s", newLocation.toString());
                            smoothedEntries.add(new SmoothedLocation(newLocation));
                        }
                    }
                }
            }

            lastLocation = smoothedEntries.isEmpty() ? null : smoothedEntries.get(smoothedEntries.size() - 1).location;
        }
    }

    private float distanceBetween(Location lhs, Location rhs) {
        if (lhs == rhs) {
            return 0f;
        }

        PointF lhsPx = toPixelPoint(lhs);
        PointF rhsPx = toPixelPoint(rhs);
        return (float) Math.sqrt(Math.pow(lhsPx.x - rhsPx.x, 2) + Math.pow(lhsPx.y - rhsPx.y, 2));
    }

    private List<PointF> interpolatePath(PointF start, PointF end, int steps, boolean putOrigin) {
        List<PointF> res = new ArrayList<PointF>();

        float xStep, yStep;
        if (start.x == end.x) {
            // a vertical line
            xStep = 0;
            yStep = start.y < end.y ? FRAG_DISTANCE : -FRAG_DISTANCE;
        } else {
            // Let's say the distance between every two steps D is FRAG_DISTANCE
            // sqrt((x-sx)^2 + (y-sy)^2) = D (1)
            // (y-sy)/(x-sx) = slope (2)
            // now we have 2 equations and 2 unknowns (x, y)

            float slope = (end.y - start.y) / (end.x - start.x);
            xStep = (float) (FRAG_DISTANCE / Math.sqrt(slope * slope + 1));
            yStep = (float) (FRAG_DISTANCE * slope / Math.sqrt(slope * slope + 1));

            // check sign
            if (start.x > end.x) {
                xStep = -xStep;
                yStep = -yStep;
            }
        }

        for (int i = 1; i <= steps; ++i) {
            PointF entry = new PointF(start.x + i * xStep, start.y + i * yStep);
            res.add(entry);
        }

        if (putOrigin) {
            res.add(end);
        }

        return res;
    }

    private void applyLocation(SmoothedLocation entry) {
        if (null == entry) {
            return;
        }

        PointF pxPoint = toPixelPoint(entry.location);
        Logger.d(TAG, "updating, floor<%d>, px(%2f, %2f), for smooth<%s>", entry.location.getFloorId(), pxPoint.x,
                pxPoint.y, entry.smooth);
        mapView.setLocatedPositionWithFloorID((int) entry.location.getFloorId(), pxPoint.x, pxPoint.y, entry.smooth);
    }

    private PointF toPixelPoint(Location location) {
        float x = location.getX(), y = location.getY();
        if (location.getUnit() != Unit.PIXEL) {
            // transform the unit to pixel
            if (location.getUnit() == Unit.METER) {
                x = x / mapView.getOriginalProportion();
                y = y / mapView.getOriginalProportion();
            } else {
                Logger.w(TAG, "unknown unit: " + location.getUnit());
            }
        }

        return new PointF(x, y);
    }

    public void start() {
        if (running) {
            return;
        }

        if (null == timer) {
            timer = new Timer();
        }

        if (null == timerTask) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    SmoothedLocation existed = null;
                    synchronized (smoothedEntries) {
                        if (smoothedEntries.isEmpty()) {
                            return;
                        }

                        existed = smoothedEntries.remove(0);
                    }

                    applyLocation(existed);
                }
            };
        }

        timer.scheduleAtFixedRate(timerTask, 0, 200);
        running = true;
    }

    public void stop() {
        if (!running) {
            return;
        }

        synchronized (smoothedEntries) {
            smoothedEntries.clear();
        }

        if (null != timer) {
            timer.cancel();
            timer = null;
        }

        if (null != timerTask) {
            timerTask.cancel();
            timerTask = null;
        }

        running = false;
    }
}
