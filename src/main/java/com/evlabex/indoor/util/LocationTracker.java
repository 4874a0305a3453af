/*
 * Smooths incoming indoor positions into a queue of map points and replays them on the map, one
 * every 200 ms. notifyLocation appends points under a lock on the queue, splitting medium moves
 * into 30-pixel steps and holding back large jumps; a Timer thread started by start removes the
 * oldest point on each tick and moves the map marker to it. stop cancels the timer until start is
 * called again.
 */
package com.evlabex.indoor.util;

import android.graphics.PointF;

import com.cc.maps.MapView;
import com.evlabex.indoor.sdk.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationTracker {
    private MapView mapView;

    private Timer timer;
    private TimerTask updateTask;
    private boolean running;
    /**
     * Shared between notifyLocation and the timer task, which both lock on it.
     */
    private List<Location> pendingLocations;
    /**
     * The last queued point, used as the origin for the next distance check.
     */
    private Location lastLocation;
    private int resetCounter;

    public LocationTracker(MapView mapView) {
        this.timer = null;
        this.updateTask = null;
        this.running = false;
        this.pendingLocations = new ArrayList<Location>();
        this.mapView = mapView;
    }

    public void notifyLocation(Location location) {
        if (location == null) return;

        synchronized (pendingLocations) {
            // Distances are compared only within the same building and floor; otherwise the
            // location is queued as is.
            if (lastLocation != null && lastLocation.getBuildingId() == location.getBuildingId()
                    && lastLocation.getFloorId() == location.getFloorId()) {
                float stepBase = 30.0f;
                float distance = distanceBetween(location, lastLocation);

                IndoorLog.verbose("LocationUtils", "notifyLocation, %s -> %s, distance: %.2f", toPixelPoint(lastLocation), toPixelPoint(location), distance);

                if (distance <= stepBase) {
                    resetCounter = 0;
                    pendingLocations.add(location);
                } else if (distance >= 500.0f) {  // far jumps are ignored unless they keep coming
                    // Post-increment: three consecutive far jumps are dropped while the counter
                    // goes 0, 1, 2, and the fourth sees 3 and restarts the queue from it. The
                    // early return skips the lastLocation update below, so dropped jumps keep the
                    // old origin.
                    if (resetCounter++ >= 3) {
                        IndoorLog.warn("LocationUtils", "reset with new location...");
                        pendingLocations.clear();
                        pendingLocations.add(location);
                        lastLocation = location;
                        resetCounter = 0;
                    }
                    return;
                } else {  // add intermediate points every stepBase pixels along the path
                    resetCounter = 0;
                    // E.g. distance 75 gives 2 steps plus a remainder, queuing points at 30 and 60
                    // pixels and then the target; distance 90 gives 3 exact steps and no separate
                    // target point.
                    int locationCount = (int) (distance / stepBase);
                    boolean hasRemainder = distance % stepBase != 0.0f;
                    List<PointF> intermediatePoints = interpolatePath(toPixelPoint(lastLocation),
                            toPixelPoint(location),
                            locationCount,
                            hasRemainder);

                    for (PointF point : intermediatePoints) {
                        // Queued points are new pixel-unit Locations on the target's building and
                        // floor, not the incoming object.
                        Location intermediateLocation = new Location()
                                .setBuilding(location.getBuildingId())
                                .setFloor(location.getFloorId())
                                .setUnit(Location.Unit.PIXEL)
                                .setX(point.x)
                                .setY(point.y);
                        IndoorLog.verbose("LocationUtils", "add location on path: %s", intermediateLocation.toString());
                        pendingLocations.add(intermediateLocation);
                    }
                }
            } else {
                pendingLocations.add(location);
            }

            // The origin for the next call becomes the last queued point, which is the target or
            // the last interpolated step.
            lastLocation = pendingLocations.isEmpty() ? null : pendingLocations.get(pendingLocations.size() - 1);
        }

    }

    private float distanceBetween(Location locationA, Location locationB) {
        if (locationA == locationB) {
            return 0.0f;
        }

        PointF pointA = toPixelPoint(locationA);
        PointF pointB = toPixelPoint(locationB);
        return (float) Math.sqrt(Math.pow(pointA.x - pointB.x, 2) + Math.pow(pointA.y - pointB.y, 2));
    }

    private List<PointF> interpolatePath(PointF ptA, PointF ptB, int interpolationCount, boolean appendPtB) {
        List<PointF> points = new ArrayList<PointF>();
        int numberOfInterpolations = interpolationCount;

        float stepX = 0.0f;
        float stepY = 0.0f;
        // A vertical segment has no finite slope, so it steps straight along y.
        if (ptA.x == ptB.x) {  // vertical line
            stepX = 0.0f;
            stepY = ptA.y < ptB.y ? 30.0f : -30.0f;
        } else {
            // Dividing by sqrt(k²+1) makes each step 30 pixels long; e.g. from (0,0) to (40,30), k
            // = 0.75 and each step is (24, 18). The 30 must match stepBase in notifyLocation for
            // the step count to fit the distance.
            float k = (ptB.y - ptA.y) / (ptB.x - ptA.x);
            stepX = (float) (30.0 / Math.sqrt(k * k + 1));
            stepY = (float) (30.0f * k / Math.sqrt(k * k + 1));
            // The slope formula always yields a positive x step, so it is flipped when the target
            // lies to the left.
            if (ptA.x > ptB.x) {
                stepX = -stepX;
                stepY = -stepY;
            }
        }

        for (int i = 1; i <= numberOfInterpolations; i++) {
            points.add(new PointF(ptA.x + i * stepX, ptA.y + i * stepY));
        }

        if (appendPtB) {
            points.add(ptB);
        }

        return points;
    }

    private void updateMapLocation(Location location) {
        if (location == null) {
            return;
        }

        PointF pixelLocation = toPixelPoint(location);
        IndoorLog.verbose("LocationUtils", "updating, floor<%d>, px(%2f, %2f)", location.getFloorId(), pixelLocation.x, pixelLocation.y);

        mapView.setLocatedPositionWithFloorID((int) location.getFloorId(), pixelLocation.x, pixelLocation.y, false);
    }


    private PointF toPixelPoint(Location location) {
        float x = location.getX();
        float y = location.getY();

        // Meters are divided by the map's original proportion; any other non-pixel unit is logged
        // and used unconverted.
        if (location.getUnit() != Location.Unit.PIXEL) {
            if (location.getUnit() == Location.Unit.METER) {
                x /= mapView.getOriginalProportion(); // transform meter to pixel
                y /= mapView.getOriginalProportion();
            } else {
                IndoorLog.warn("LocationUtils", "unknown unit: " + location.getUnit());
            }
        }

        return new PointF(x, y);
    }

    public void start() {
        if (running) {
            return;
        }

        // Points queued before stop are discarded, but lastLocation is kept, so the next
        // notification still measures from it.
        pendingLocations.clear();
        if (timer == null) {
            timer = new Timer();
        }

        if (updateTask == null) {
            updateTask = new TimerTask() {
                @Override
                public void run() {
                    Location locationToShow = null;

                    synchronized (pendingLocations) {
                        if (pendingLocations.isEmpty()) {
                            return;
                        } else {
                            locationToShow = pendingLocations.remove(0);
                        }
                    }


                    updateMapLocation(locationToShow);
                }
            };
        }

        // Runs immediately, then every 200 ms, showing at most one queued point per tick.
        timer.scheduleAtFixedRate(updateTask, 0, 200);
        running = true;
    }

    public void stop() {
        if (!running) {
            return;
        }

        if (timer != null) {
            // A cancelled Timer or TimerTask cannot be scheduled again, so both are dropped and
            // start builds new ones.
            timer.cancel();
            timer = null;
        }

        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }

        running = false;
    }
}
