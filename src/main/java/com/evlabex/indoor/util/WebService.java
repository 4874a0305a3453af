/*
 * Fetches an event's floors and their points of interest from a JSON HTTP API through one shared
 * ApiClient. Each response becomes a list of Floor or POI objects handed to a MapProxy callback.
 * The overridden handlers report to the callback once, with the list on success or with null on a
 * failed request, a null body or a JSON parse error. getPoisOfEvent chains the fetches: it loads
 * the floors first, then sends one booth request per floor and merges the answers. setServerUrl
 * should come first, since every request URL is the stored base URL followed by the path.
 */
package com.evlabex.indoor.util;

import com.evlabex.indoor.sdk.MapProxy;
import com.evlabex.indoor.sdk.model.Floor;
import com.evlabex.indoor.sdk.model.POI;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebService fetches objects in the maps (floor/poi..) from the server,
 * and reports them through the MapProxy callbacks.
 */
public class WebService {
  /**
   * Static and shared by every call, so a base URL set once applies to all later requests from any
   * caller.
   */
  private static ApiClient apiClient = new ApiClient();

  public static void setServerUrl(String serverUrl) {
    IndoorLog.verbose("WebService", "updateServer, " + serverUrl);
    apiClient.setBaseUrl(serverUrl);
  }

  /**
   * get floor list of event from server, /events/{eventId}.json
   * @param eventId id of the event
   * @param callback receives the floors, or null on failure
   */
  public static void getFloorsOfEvent(final long eventId, final MapProxy.FloorInfoCallback callback) {
    // With no callback there is nobody to report to, so no request is sent.
    if (callback == null) {
      return;
    }

    RequestParams param = new RequestParams();
    // The same key is added three times so the request names all three map fields, the ones read
    // back from each entry below.
    param.add("only[maps][]", "id");
    param.add("only[maps][]", "name");
    param.add("only[maps][]", "mappable_name");
    apiClient.get("/events/" + eventId + ".json", param, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        if (response == null) {
          IndoorLog.warn("WebService", "getFloorsOfEvent<%d>, response null", eventId);
          callback.onFloors(null);
          return;
        }

        try {
          List<Floor> floors = new ArrayList<Floor>();
          // getJSONArray throws JSONException when "maps" is missing or not an array, which lands
          // in the catch and reports null.
          JSONArray array = response.getJSONArray("maps");

          if (array != null) {
            for (int i = 0; i < array.length(); i++) {
              JSONObject fields = array.getJSONObject(i);
              if (fields != null) {
                // A missing id, name or mappable_name in any single entry aborts the whole parse,
                // so the caller gets null rather than a partial list.
                floors.add(new Floor(
                  fields.getLong("id"),
                  fields.getString("name"),
                  fields.getString("mappable_name")
                ));
              }
            };
            IndoorLog.verbose("WebService", "getFloorsOfEvent<%d> success, total: <%d>", eventId, floors.size());
            callback.onFloors(floors);

          } else {
            callback.onFloors(null);
          }


        } catch (JSONException e) {
          IndoorLog.error("WebService", e.toString());
          callback.onFloors(null);
        }
      }

      // This overload gets a failure whose body parsed as JSON; the one below gets the body as
      // text. Both report null.
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        IndoorLog.warn("WebService", "getFloorsOfEvent<%d> failure: <%s>", eventId, errorResponse);
        callback.onFloors(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        IndoorLog.warn("WebService", "getFloorsOfEvent<%d> failure: <%s>", eventId, responseString);
        callback.onFloors(null);
      }
    });
  }

  /**
   * helper method to fetch the pois of all floors of an event
   * @param eventId id of the event
   * @param callback receives the pois, or null when no floor is found
   */
  public static void getPoisOfEvent(final long eventId, final MapProxy.PoiInfoCallback callback) {
    if (callback == null) {
      return;
    }

    getFloorsOfEvent(eventId, new MapProxy.FloorInfoCallback() {
      @Override
      public void onFloors(List<Floor> floors) {
        // An empty or failed floor list ends the chain here with null, and no booth requests are
        // made.
        if (floors == null || floors.size() <= 0) {
          callback.onPois(null);

        } else {
          final List<POI> poiResults = new ArrayList<POI>();

          // Every floor id is queued before the first booth request goes out, so an early answer
          // cannot empty the list while later floors are still unsent.
          final List<Long> pendingFloorIds = new ArrayList<Long>();
          for (Floor floor : floors) {
            pendingFloorIds.add(floor.getId());
          }
          IndoorLog.verbose("WebService", "getPoisOfEvent, total floors: %d", pendingFloorIds.size());

          for (Floor floor : floors) {
            final long floorId = floor.getId();
            getPoisOfFloor(floorId, new MapProxy.PoiInfoCallback() {
              @Override
              public void onPois(List<POI> pois) {
                // need to check if all finished in order to callback success..
                synchronized (pendingFloorIds) {
                  // Removes one occurrence of this floor's id by value under the lock, so with
                  // duplicate floor ids each one still waits for its own answer.
                  pendingFloorIds.remove(new Long(floorId));

                  // store to cached result..
                  if (pois != null) {
                    IndoorLog.verbose("WebService", "getPoisOfEvent, add %d for floor<%d>", pois.size(), floorId);
                    poiResults.addAll(pois);
                  }

                  // check if all finished..
                  if (pendingFloorIds.isEmpty()) {
                    IndoorLog.verbose("WebService", "getPoisOfEvent, total pois: %d", poiResults.size());
                    callback.onPois(poiResults);
                  }
                }
              }
            });
          }
        }
      }
    });
  }

  public static void getPoisOfFloor(final long floorId, final MapProxy.PoiInfoCallback callback) {
    if (callback == null) {
      return;
    }

    RequestParams param = new RequestParams();
    // Filters booths by floor id; the huge page size asks for every booth of the floor in one
    // response, since only this single page is read.
    param.put("map", floorId);
    param.put("per_page", 1000000); // wish we do not go to this number....
    apiClient.get("/booths.json", param, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        if (response == null) {
          IndoorLog.warn("WebService", "getPoiOfFloor<%d>, response null", floorId);
          callback.onPois(null);
          return;
        }

        try {
          List<POI> pois = new ArrayList<POI>();
          JSONArray array = response.getJSONArray("booths");

          if (array != null) {
            for (int i = 0; i < array.length(); i++) {
              JSONObject fields = array.getJSONObject(i);
              if (fields != null) {
                // Each POI needs id, location, name and map_id; any missing key throws and the
                // whole floor reports null.
                pois.add(new POI(
                  fields.getLong("id"),
                  fields.getString("location"),
                  fields.getString("name"),
                  fields.getLong("map_id")
                ));
              }
            };
            IndoorLog.verbose("WebService", "getPoiOfFloor<%d> success, total: <%d>", floorId, pois.size());
            callback.onPois(pois);

          } else {
            callback.onPois(null);
          }
        } catch (JSONException e) {
          IndoorLog.error("WebService", e.toString());
          callback.onPois(null);
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // The JSON error body may be null here, so "n/a" is logged in its place.
        IndoorLog.warn("WebService", "getPoiOfFloor<%d> failure: <%s>", floorId, errorResponse != null ? errorResponse : "n/a");
        callback.onPois(null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        IndoorLog.warn("WebService", "getPoiOfFloor<%d> failure: <%s>", floorId, responseString);
        callback.onPois(null);
      }
    });
  }
}
