package com.evlabex.indoor.util;

import android.graphics.PointF;

import com.cc.maps.MapView;
import com.evlabex.indoor.sdk.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * LocationSmoother buffers location updates to provide
 * a smooth way for drawing marker on the map.
 *
 * * the Location from notifyLocation() is given in pixel or meter unit.
 * * on marker update, the LocationSmoother will call mapView.setLocatedPositionWithFloorID() with smooth flag
 */
public class LocationSmoother {
  // TODO: make following parameters configurable from init..

  private MapView mapView;
  /** the location update timer */
  private Timer timer = null;
  private TimerTask timerTask = null;
  /** the start/stop status of this mechanism */
  private boolean running = false;

  /** the received location is temporarily stored here */
  private List<LocationEntry> pending = new ArrayList<LocationEntry>();

  /** record last location to compute the distance between */
  private Location lastLocation;

  public LocationSmoother(MapView mapView) {
    this.mapView = mapView;
  }

  /**
   * Counts consecutive updates at least 10 m from the last accepted one; any nearer update resets
   * it.
   */
  private int jumpCount = 0;
  /**
   * Up to 1 m a location is queued as is; 1 to 10 m it is clamped to 5 m and interpolated; 10 m or
   * more it is dropped unless it is the third such jump in a row. Clamping overwrites the given
   * location.
   */
  public void notifyLocation(Location location) {
    if (location == null) {
      return;
    }

    synchronized (pending) {
      if (lastLocation == null
          || lastLocation.getBuildingId() != location.getBuildingId()
          || lastLocation.getFloorId() != location.getFloorId()
          ) {
        // keep the first one or already change to another floor
        pending.add(new LocationEntry(location));

      } else {
        // same building/floor.. but whether in the same map
        float distance = distance(location, lastLocation);

        IndoorLog.verbose("LocationUtils", "notifyLocation, %s -> %s, distance: %.2f meter", normalizeToPixel(lastLocation), normalizeToPixel(location), distance);

        if (distance <= 1) {
          // moving/constant speed: user is moving, or standing in same place
          jumpCount = 0;
          pending.add(new LocationEntry(location));

        } else if (distance >= 10) {
          // sudden change position: just ignore (keep the same location)
          if (jumpCount++ >= 2) {
            jumpCount = 0;
            // jump continously, which means highly possible going to the new point
            IndoorLog.warn("LocationUtils", "reset with new location...");
            // Drops points not yet drawn so the marker goes straight to the new spot.
            pending.clear();
            pending.add(new LocationEntry(location));

            // update last location
            lastLocation = location;

          } else {
            IndoorLog.warn("LocationUtils", "suddenly jump, keep same location...");
            // collect nothing, so will nothing to show, means, will keep the same location on the map
          }
          // Returning skips the lastLocation update below, so an ignored jump is not the reference
          // for the next distance.
          return;

        } else {
          jumpCount = 0;
          // moving, but too fast: 1 < distance < 10
          // modify location, and interpolate path

          if (distance >= 5) {

            // drain to 5 meters..
            float ratio = 5/distance;
            float x = normalizeToPixel(location).x;
            float y = normalizeToPixel(location).y;
            float x0 = normalizeToPixel(lastLocation).x;
            float y0 = normalizeToPixel(lastLocation).y;
            x = (int)(x0 + ((x - x0) * ratio));
            y = (int)(y0 + ((y - y0) * ratio));
            location.setX(x);
            location.setY(y);
            location.setUnit(Location.Unit.PIXEL);

            float d = distance(location, lastLocation);

            IndoorLog.warn("LocationUtils", "jump too much, drain to %.2f meter", d);
          }

          // path interpolation
          List<PointF> path = interpolatePath(lastLocation, location);

          for (int i=0; i<path.size(); i++) {
            PointF point = path.get(i);
            Location l = new Location()
              .setBuilding(location.getBuildingId())
              .setFloor(location.getFloorId())
              .setUnit(Location.Unit.PIXEL)
              .setX(point.x)
              .setY(point.y);

            // Every point except the last is flagged smooth; the last one is the target itself.
            if (i != path.size() - 1) {
              IndoorLog.verbose("LocationUtils", "add location (on path): %s", l.toString());
              pending.add(new LocationEntry(l, true));

            } else {
              IndoorLog.verbose("LocationUtils", "add location (original): %s", l.toString());
              pending.add(new LocationEntry(l));
            }
          }
        }
      }

      // update last location
      lastLocation = pending.isEmpty() ? null : pending.get(pending.size()-1).location;
    }
  }

  /**
   * normalize the location into pixel
   * @param location to normalize
   * @return normalized point
   */
  private PointF normalizeToPixel(Location location) {
    float x = location.getX();
    float y = location.getY();

    if (location.getUnit() == Location.Unit.PIXEL) {
      // do nothing here
    } else if (location.getUnit() == Location.Unit.METER) {
      // Meters divided by the proportion give pixels, so it is meters per pixel, matching
      // scaleToMap.
      x /= mapView.getOriginalProportion();
      y /= mapView.getOriginalProportion();
    } else {
      IndoorLog.warn("LocationUtils", "unknown unit: " + location.getUnit());
    }
    return new PointF(x, y);
  }

  /**
   * convert the location into meter
   * @param location to scale
   * @return scaled point
   */
  private PointF scaleToMap(Location location) {
    float x = location.getX();
    float y = location.getY();

    if (location.getUnit() == Location.Unit.PIXEL) {
      x *= mapView.getOriginalProportion();
      y *= mapView.getOriginalProportion();
    } else if (location.getUnit() == Location.Unit.METER) {
      // do nothing here
    } else {
      IndoorLog.warn("LocationUtils", "unknown unit: " + location.getUnit());
    }
    return new PointF(x, y);
  }

  private float distance(Location p1, Location p2 ) {
    if (p1 == p2) {
      return 0.0f;
    }
    PointF point1 = scaleToMap(p1);
    PointF point2 = scaleToMap(p2);

    return (float)Math.sqrt( Math.pow((point1.x - point2.x), 2) + Math.pow((point1.y - point2.y), 2) );
  }

  /**
   * interpolate the path between two points, one point per meter
   * @param start point
   * @param end point
   * @return interpolated points in pixel unit
   */
  private List<PointF> interpolatePath(Location start, Location end) {
    List<PointF> path = new ArrayList<PointF>();

    PointF startPoint = normalizeToPixel(start);
    PointF endPoint = normalizeToPixel(end);

    // frames params..
    float startX = startPoint.x;
    float startY = startPoint.y;
    float endX = endPoint.x;
    float endY = endPoint.y;

    // E.g. 3.4 m: delta is about 0.294, points land at 1, 2 and 3 m, then the end point is added
    // for the 0.4 m left; a remainder under 0.01 m counts as already reached.
    float delta = 1f/distance(start, end);
    float dx = delta * (endX - startX);
    float dy = delta * (endY - startY);
    for (int i=1; i<=1/delta; i++) {
      path.add(new PointF(startX + i*dx, startY + i*dy));
    }
    if (1/delta % 1 >= 0.01) {
      // the end point, less than a meter after the last one
      path.add(endPoint);
    }
    return path;
  }

  private void updateMap(LocationEntry entry) {
    if (entry == null) {
      return;
    }

    PointF point = normalizeToPixel(entry.location);
    IndoorLog.verbose("LocationUtils", "updating, floor<%d>, px(%2f, %2f), for smooth<%s>", entry.location.getFloorId(), point.x, point.y, entry.smooth);
    mapView.setLocatedPositionWithFloorID((int)entry.location.getFloorId(), point.x, point.y, entry.smooth);
  }

  public void start() {
    if (running) {
      return;
    }

    if (timer == null) {
      timer = new Timer();
    }
    if (timerTask == null) {
      timerTask = new TimerTask() {
        @Override
        public void run() {
          LocationEntry entry = null;
          synchronized (pending) {
            if (pending.isEmpty()) {
              return;
            } else {
              entry = pending.remove(0);
            }
          }
          updateMap(entry);
        }
      };
    }

    // within 220ms move one step
    timer.scheduleAtFixedRate(timerTask, 0, 220);
    running = true;
  }

  public void stop() {
    if (!running) {
      return;
    }

    synchronized (pending) {
      pending.clear();
    }

    // A cancelled Timer or TimerTask cannot be scheduled again, so both are dropped and recreated
    // by start().
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    if (timerTask != null) {
      timerTask.cancel();
      timerTask = null;
    }

    running = false;
  }

  class LocationEntry {
    public Location location = null;
    public boolean smooth = false;

    public LocationEntry(Location location) {
      this.location = location;
      this.smooth = false;
    }

    public LocationEntry(Location location, boolean smooth) {
      this.location = location;
      this.smooth = smooth;
    }
  }
}
