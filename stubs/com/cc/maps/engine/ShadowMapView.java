/*
 * STAND-IN for the vendor's map engine and renderer (libindoor_engine), which cannot be had here.
 * A Robolectric shadow of com.cc.maps.MapView that implements in plain Java the natives the SDK's
 * code calls. It reads its own small JSON map data ({id}.json: name, proportion, north, width,
 * height, floors with their units, locationServer, beaconServer), computes every answer from that
 * data and the calls made so far, and calls back mapLoadFinished / mapLoadError / mapStatusChange
 * with the codes MapLayers handles. It is not the vendor's engine.
 */
package com.cc.maps.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.cc.maps.MapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(MapView.class)
public class ShadowMapView extends ShadowView {
	static final float MAX_ZOOM = 8f, MIN_ZOOM = 0.5f, CLICK_RADIUS = 8f;

	@RealObject
	private MapView realObject;

	private String dataDir, webUrl;
	private JSONObject map;
	private int mapId;
	private int floorIndex = -1;
	private int resW, resH;
	private float zoom = 1, rotation, centerX, centerY, sensorAngle;
	private boolean angleBitmap = true, destroyed;
	private long selectedUnit;
	private final List<Long> searchedUnits = new ArrayList<Long>();
	private float attachDistance = 10, deviateDistance = 50;
	private volatile float[] located; // floor id, x, y
	private float[] routeStart, routeEnd; // floor id, x, y
	private int routeRule, routeStep = -1;
	private List<float[]> routeLines; // per step: floor id, x0, y0, x1, y1
	private int[] routeMeters;
	private final Map<Integer, Overlay> overlays = new LinkedHashMap<Integer, Overlay>();
	private int nextOverlay;

	static class Overlay {
		Bitmap bitmap;
		float x, y;
		int floor;
		boolean attached;
	}

	@Implementation
	protected static void __staticInitializer__() {
		// skips System.loadLibrary("indoor_engine")
	}

	// ---- what tests read of the engine's state ----

	/** floor id, x, y of the located symbol, or null */
	public float[] getLocatedPosition() {
		return located;
	}

	public float getSensorAngle() {
		return sensorAngle;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public int overlayCount() {
		return overlays.size();
	}

	/** map positions of the overlays attached to a floor */
	public List<PointF> attachedOverlays(int floorId) {
		List<PointF> list = new ArrayList<PointF>();
		for (Overlay o : overlays.values()) {
			if (o.attached && o.floor == floorId) {
				list.add(new PointF(o.x, o.y));
			}
		}
		return list;
	}

	// ---- set up ----

	@Implementation
	protected int initMap(int w, int h) {
		resW = w;
		resH = h;
		return 0;
	}

	@Implementation
	protected int setRes(int width, int height) {
		resW = width;
		resH = height;
		return 0;
	}

	@Implementation
	protected void destroyMap() {
		map = null;
		overlays.clear();
		destroyed = true;
	}

	@Implementation
	protected void setResourceDirectory(String dirName) {
	}

	@Implementation
	protected void setMapDataDirectory(String dirName) {
		dataDir = dirName;
	}

	@Implementation
	protected void setMapWebUrl(String url) {
		webUrl = url;
	}

	// ---- map data ----

	@Implementation
	protected int downloadMap(int exhibitId) {
		try {
			new File(dataDir).mkdirs();
			File target = new File(dataDir, exhibitId + ".json");
			InputStream in = new URL(webUrl + exhibitId + ".json").openStream();
			OutputStream out = new FileOutputStream(target);
			in.transferTo(out);
			out.close();
			in.close();
			say(1, exhibitId);
		} catch (Exception e) {
			say(2, exhibitId);
		}
		return 0;
	}

	@Implementation
	protected int loadMap(int exhibitId) {
		return load(exhibitId, -1, null);
	}

	@Implementation
	protected int loadMapAndGotoLabel(int exhibitId, int floorId, String label) {
		return load(exhibitId, floorId, label);
	}

	private int load(int exhibitId, int floorId, String label) {
		JSONObject data;
		try {
			data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, exhibitId + ".json").toPath()),
					StandardCharsets.UTF_8));
			JSONArray floors = data.getJSONArray("floors");
			for (int i = 0; i < floors.length(); i++) {
				JSONArray units = floors.getJSONObject(i).getJSONArray("units");
				for (int j = 0; j < units.length(); j++) {
					units.getJSONObject(j).put("floor", floors.getJSONObject(i).getInt("id"));
				}
			}
		} catch (Exception e) {
			realObject.mapLoadError(exhibitId, e instanceof java.io.IOException ? 1 : 2);
			return -1;
		}
		if (map == null || mapId != exhibitId) {
			located = null;
		}
		map = data;
		mapId = exhibitId;
		zoom = 1;
		rotation = 0;
		centerX = width() / 2;
		centerY = height() / 2;
		selectedUnit = 0;
		routeLines = null;
		routeStart = routeEnd = null;
		floorIndex = Math.max(0, indexOfFloor(floorId));
		realObject.mapLoadFinished(exhibitId, getCurrentFloorID());
		say(4, exhibitId);
		say(5, getCurrentFloorID());
		if (label != null) {
			long unit = getUnitIDByLabel(getCurrentFloorID(), label);
			if (unit == 0) {
				say(30, 0);
			} else {
				JSONObject u = unit(unit);
				centerX = (float) u.optDouble("x");
				centerY = (float) u.optDouble("y");
				selectedUnit = unit;
				say(8, unit);
			}
		}
		return 0;
	}

	private void say(int code, long target) {
		realObject.mapStatusChange(code, mapId, getCurrentFloorID(), selectedUnit, target, 0, 0);
	}

	private float width() {
		return (float) map.optDouble("width", 1);
	}

	private float height() {
		return (float) map.optDouble("height", 1);
	}

	private JSONArray floors() {
		return map == null ? new JSONArray() : map.optJSONArray("floors");
	}

	private int indexOfFloor(int floorId) {
		JSONArray floors = floors();
		for (int i = 0; i < floors.length(); i++) {
			if (floors.optJSONObject(i).optInt("id") == floorId) {
				return i;
			}
		}
		return -1;
	}

	private List<JSONObject> units(int floorIdOrAll) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray floors = floors();
		for (int i = 0; i < floors.length(); i++) {
			JSONArray units = floors.optJSONObject(i).optJSONArray("units");
			for (int j = 0; j < units.length(); j++) {
				JSONObject u = units.optJSONObject(j);
				if (floorIdOrAll == -1 || u.optInt("floor") == floorIdOrAll) {
					list.add(u);
				}
			}
		}
		return list;
	}

	private JSONObject unit(long id) {
		for (JSONObject u : units(-1)) {
			if (u.optLong("id") == id) {
				return u;
			}
		}
		return null;
	}

	@Implementation
	protected String[] getFloorInfo() {
		if (map == null) {
			return null;
		}
		String[] names = new String[floors().length()];
		for (int i = 0; i < names.length; i++) {
			names[i] = floors().optJSONObject(i).optString("name");
		}
		return names;
	}

	@Implementation
	protected int[] getFloorIDs() {
		if (map == null) {
			return null;
		}
		int[] ids = new int[floors().length()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = floors().optJSONObject(i).optInt("id");
		}
		return ids;
	}

	@Implementation
	protected int getCurrentFloorID() {
		return map == null ? 0 : floors().optJSONObject(floorIndex).optInt("id");
	}

	@Implementation
	protected String getCurFloorName() {
		return map == null ? null : floors().optJSONObject(floorIndex).optString("name");
	}

	@Implementation
	protected String getCurBuildingName() {
		return map == null ? null : map.optString("name");
	}

	@Implementation
	protected String getLocationServerUrl(int locationType) {
		return map == null ? null : map.optString("locationServer", null);
	}

	@Implementation
	protected String getIBeaconServerUrl(int jsonIdx) {
		return map == null ? null : map.optString("beaconServer", null);
	}

	@Implementation
	protected int gotoBuilding(int buildingId) {
		return map != null && buildingId == mapId ? gotoFloorByIndex(0) : -1;
	}

	@Implementation
	protected int gotoFloorByIndex(int index) {
		if (index < 0 || index >= floors().length()) {
			return -1;
		}
		floorIndex = index;
		selectedUnit = 0;
		say(5, getCurrentFloorID());
		return 0;
	}

	@Implementation
	protected int gotoFloorByID(int floorId) {
		return gotoFloorByIndex(indexOfFloor(floorId));
	}

	// ---- units and search ----

	@Implementation
	protected int searchByName(String name) {
		searchedUnits.clear();
		for (JSONObject u : units(-1)) {
			if (name != null && u.optString("name").contains(name)) {
				searchedUnits.add(u.optLong("id"));
			}
		}
		return searchedUnits.size();
	}

	@Implementation
	protected int clearSearchState() {
		searchedUnits.clear();
		return 0;
	}

	@Implementation
	protected String getUnitName(long unitId) {
		JSONObject u = unit(unitId);
		return u == null ? null : u.optString("name");
	}

	@Implementation
	protected long getUnitIDByLabel(int floorId, String label) {
		for (JSONObject u : units(floorId)) {
			if (u.optString("label").equals(label)) {
				return u.optLong("id");
			}
		}
		return 0;
	}

	@Implementation
	protected int clickMap(float screenX, float screenY) {
		float[] p = toMap(screenX, screenY);
		long nearest = 0;
		double best = CLICK_RADIUS;
		for (JSONObject u : units(getCurrentFloorID())) {
			double d = Math.hypot(u.optDouble("x") - p[0], u.optDouble("y") - p[1]);
			if (d <= best) {
				best = d;
				nearest = u.optLong("id");
			}
		}
		selectedUnit = nearest;
		say(8, nearest);
		return 0;
	}

	// ---- view transform: map point (centerX, centerY) sits at the middle of the screen ----

	private float scale() {
		float base = resW > 0 && resH > 0 && map != null ? Math.min(resW / width(), resH / height()) : 1;
		return base * zoom;
	}

	@Implementation
	protected float[] convMapPosToScreen(float x, float y) {
		if (map == null) {
			return null;
		}
		float dx = (x - centerX) * scale(), dy = (y - centerY) * scale();
		double c = Math.cos(rotation), s = Math.sin(rotation);
		return new float[] { (float) (resW / 2f + dx * c - dy * s), (float) (resH / 2f + dx * s + dy * c) };
	}

	private float[] toMap(float screenX, float screenY) {
		float[] d = unrotate(screenX - resW / 2f, screenY - resH / 2f);
		return new float[] { centerX + d[0], centerY + d[1] };
	}

	/** a screen offset as a map offset */
	private float[] unrotate(float dx, float dy) {
		double c = Math.cos(rotation), s = Math.sin(rotation);
		return new float[] { (float) ((dx * c + dy * s) / scale()), (float) ((-dx * s + dy * c) / scale()) };
	}

	@Implementation
	protected int moveMap(float dx, float dy) {
		float[] d = unrotate(dx, dy);
		centerX -= d[0];
		centerY -= d[1];
		say(9, 0);
		return 0;
	}

	@Implementation
	protected int scaleMap(float step) {
		return scaleMapOnPoint(step, resW / 2f, resH / 2f);
	}

	@Implementation
	protected int scaleMapOnPoint(float step, float screenX, float screenY) {
		float[] fixed = toMap(screenX, screenY);
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * (float) Math.pow(2, step / 3)));
		float[] d = unrotate(screenX - resW / 2f, screenY - resH / 2f);
		centerX = fixed[0] - d[0];
		centerY = fixed[1] - d[1];
		say(10, 0);
		return 0;
	}

	@Implementation
	protected int rotateMap(float angle) {
		rotation += angle;
		say(12, 0);
		return 0;
	}

	@Implementation
	protected int resetRotateAngle() {
		rotation = 0;
		say(12, 0);
		return 0;
	}

	@Implementation
	protected int gotoMapPositionWithRatioAndAngle(float x, float y, float ratio, float angle) {
		centerX = x;
		centerY = y;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, ratio));
		rotation = angle;
		say(10, 0);
		say(12, 0);
		return 0;
	}

	@Implementation
	protected float getCurrentZoomRatio() {
		return zoom;
	}

	@Implementation
	protected float[] getMaxAndMinZoomRatio() {
		return map == null ? null : new float[] { MAX_ZOOM, MIN_ZOOM };
	}

	@Implementation
	protected float getOriginalProportion() {
		return map == null ? 0 : (float) map.optDouble("proportion");
	}

	@Implementation
	protected float getCurrentProportion() {
		return getOriginalProportion() / scale();
	}

	@Implementation
	protected float[] getCurrentMapSize() {
		return map == null ? null : new float[] { width() * scale(), height() * scale() };
	}

	@Implementation
	protected float getCurrentRotateAngle() {
		return rotation;
	}

	@Implementation
	protected float getNorthAngle() {
		return map == null ? 0 : (float) map.optDouble("north");
	}

	@Implementation
	protected float getGlobalAngle() {
		double a = (getNorthAngle() + rotation) % (2 * Math.PI);
		return (float) (a < 0 ? a + 2 * Math.PI : a);
	}

	@Implementation
	protected int setSensorAngle(float angle) {
		sensorAngle = angle;
		return 0;
	}

	@Implementation
	protected void setLocationAngleBitmap(boolean show) {
		angleBitmap = show;
	}

	@Implementation
	protected boolean getLocationAngleBitmap() {
		return angleBitmap;
	}

	// ---- route: one step per floor from the start floor to the end floor ----

	private float[] unitEnd(long unitId) {
		JSONObject u = unit(unitId);
		return u == null ? null : new float[] { u.optInt("floor"), (float) u.optDouble("x"), (float) u.optDouble("y") };
	}

	@Implementation
	protected int setRouteStartByID(long unitId) {
		routeStart = unitEnd(unitId);
		return routeStart == null ? -1 : 0;
	}

	@Implementation
	protected int setRouteEndByID(long unitId) {
		routeEnd = unitEnd(unitId);
		return routeEnd == null ? -1 : 0;
	}

	@Implementation
	protected int setRouteStartByPosition(float x, float y) {
		routeStart = map == null ? null : new float[] { getCurrentFloorID(), x, y };
		return routeStart == null ? -1 : 0;
	}

	@Implementation
	protected int setRouteEndByPosition(float x, float y) {
		routeEnd = map == null ? null : new float[] { getCurrentFloorID(), x, y };
		return routeEnd == null ? -1 : 0;
	}

	@Implementation
	protected int doRoute(int rule) {
		float[] start = routeStart != null ? routeStart : located;
		if (map == null || start == null || routeEnd == null) {
			return -1;
		}
		routeRule = rule;
		int from = indexOfFloor((int) start[0]), to = indexOfFloor((int) routeEnd[0]);
		int dir = to >= from ? 1 : -1;
		// floors are joined (lift, escalator, stairs) at the middle of the map
		float midX = width() / 2, midY = height() / 2;
		routeLines = new ArrayList<float[]>();
		List<Integer> meters = new ArrayList<Integer>();
		for (int i = from;; i += dir) {
			float[] a = i == from ? start : new float[] { 0, midX, midY };
			float[] b = i == to ? routeEnd : new float[] { 0, midX, midY };
			routeLines.add(new float[] { floors().optJSONObject(i).optInt("id"), a[1], a[2], b[1], b[2] });
			meters.add(Math.round((float) Math.hypot(b[1] - a[1], b[2] - a[2]) * getOriginalProportion()));
			if (i == to) {
				break;
			}
		}
		routeMeters = new int[meters.size()];
		for (int i = 0; i < routeMeters.length; i++) {
			routeMeters[i] = meters.get(i);
		}
		routeStep = 0;
		say(14, 0);
		return 0;
	}

	@Implementation
	protected int reRoute() {
		routeStart = null;
		return doRoute(routeRule);
	}

	@Implementation
	protected void clearRoute() {
		routeLines = null;
		routeStep = -1;
		routeStart = routeEnd = null;
	}

	@Implementation
	protected int[] getRouteResult() {
		return routeLines == null ? null : routeMeters;
	}

	@Implementation
	protected int[] getRouteFloorIDs() {
		if (routeLines == null) {
			return null;
		}
		int[] ids = new int[routeLines.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = (int) routeLines.get(i)[0];
		}
		return ids;
	}

	@Implementation
	protected String[] getRouteFloorNames() {
		if (routeLines == null) {
			return null;
		}
		String[] names = new String[routeLines.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = floors().optJSONObject(indexOfFloor((int) routeLines.get(i)[0])).optString("name");
		}
		return names;
	}

	@Implementation
	protected int enterRouteShowingMode() {
		if (routeLines == null) {
			return -1;
		}
		showStep(0);
		say(18, 0);
		return 0;
	}

	@Implementation
	protected int exitRouteShowingMode() {
		say(21, 0);
		return 0;
	}

	private int showStep(int step) {
		if (routeLines == null || step < 0 || step >= routeLines.size()) {
			return -1;
		}
		routeStep = step;
		return gotoFloorByID((int) routeLines.get(step)[0]);
	}

	@Implementation
	protected int gotoNextRoutingFloor() {
		return showStep(routeStep + 1);
	}

	@Implementation
	protected int gotoPreviousRoutingFloor() {
		return showStep(routeStep - 1);
	}

	@Implementation
	protected int getCurrentRoutingStep() {
		return routeLines == null ? -1 : routeStep;
	}

	@Implementation
	protected void setRouteAttachDistance(float distance) {
		attachDistance = distance;
	}

	@Implementation
	protected void setRouteDeviateDistance(float distance) {
		deviateDistance = distance;
	}

	// ---- locating ----

	@Implementation
	protected int doLocatingWithFloorID(int floorId, float x, float y) {
		int index = indexOfFloor(floorId);
		if (index < 0) {
			say(27, floorId);
			return -1;
		}
		located = new float[] { floorId, x, y };
		if (index != floorIndex) {
			gotoFloorByIndex(index);
		}
		centerX = x;
		centerY = y;
		say(29, 0);
		return 0;
	}

	@Implementation
	protected int setLocatedPositionWithFloorID(int floorId, float x, float y, boolean smooth) {
		if (indexOfFloor(floorId) < 0) {
			say(27, floorId);
			return -1;
		}
		float[] line = null;
		for (int i = 0; routeLines != null && i < routeLines.size(); i++) {
			if ((int) routeLines.get(i)[0] == floorId) {
				line = routeLines.get(i);
			}
		}
		if (line != null) {
			// nearest point of the route line on this floor
			float lx = line[3] - line[1], ly = line[4] - line[2];
			float len2 = lx * lx + ly * ly;
			float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - line[1]) * lx + (y - line[2]) * ly) / len2));
			float px = line[1] + t * lx, py = line[2] + t * ly;
			double off = Math.hypot(x - px, y - py);
			if (off > deviateDistance) {
				located = new float[] { floorId, x, y };
				say(22, 0);
				return 0;
			}
			if (off <= attachDistance) {
				x = px;
				y = py;
			}
		}
		located = new float[] { floorId, x, y };
		say(29, 0);
		return 0;
	}

	@Implementation
	protected int clearLocatedPosition() {
		located = null;
		return 0;
	}

	// ---- overlays ----

	@Implementation
	protected int createOverlay() {
		overlays.put(nextOverlay, new Overlay());
		return nextOverlay++;
	}

	@Implementation
	protected int deleteOverlay(int overlayId) {
		return overlays.remove(overlayId) == null ? -1 : 0;
	}

	@Implementation
	protected int setBitmapToOverlay(int overlayId, Bitmap bitmap) {
		Overlay o = overlays.get(overlayId);
		if (o == null) {
			return -1;
		}
		o.bitmap = bitmap;
		return 0;
	}

	@Implementation
	protected int setMapPosToOverlay(int overlayId, float x, float y) {
		Overlay o = overlays.get(overlayId);
		if (o == null) {
			return -1;
		}
		o.x = x;
		o.y = y;
		return 0;
	}

	@Implementation
	protected int attachOverlayToMap(int overlayId, int mapId, int floorId) {
		Overlay o = overlays.get(overlayId);
		if (o == null) {
			return -1;
		}
		o.floor = floorId;
		o.attached = true;
		return 0;
	}

	@Implementation
	protected int attachOverlayToCurrentMap(int overlayId) {
		return attachOverlayToMap(overlayId, mapId, getCurrentFloorID());
	}

	@Implementation
	protected int unAttachOverlay(int overlayId) {
		Overlay o = overlays.get(overlayId);
		if (o == null) {
			return -1;
		}
		o.attached = false;
		return 0;
	}

	// ---- drawing: plainly what is loaded on the shown floor ----

	@Implementation
	protected int drawMap(Canvas canvas, boolean draw) {
		if (map == null) {
			return 0;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(12);
		int floorId = getCurrentFloorID();
		for (JSONObject u : units(floorId)) {
			float[] p = convMapPosToScreen((float) u.optDouble("x"), (float) u.optDouble("y"));
			long id = u.optLong("id");
			paint.setColor(id == selectedUnit ? Color.RED : searchedUnits.contains(id) ? Color.MAGENTA : Color.DKGRAY);
			canvas.drawCircle(p[0], p[1], 4, paint);
			canvas.drawText(u.optString("name"), p[0] + 6, p[1], paint);
		}
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(3);
		for (int i = 0; routeLines != null && i < routeLines.size(); i++) {
			float[] l = routeLines.get(i);
			if ((int) l[0] == floorId) {
				float[] a = convMapPosToScreen(l[1], l[2]), b = convMapPosToScreen(l[3], l[4]);
				canvas.drawLine(a[0], a[1], b[0], b[1], paint);
			}
		}
		for (Overlay o : overlays.values()) {
			if (o.attached && o.floor == floorId && o.bitmap != null && !o.bitmap.isRecycled()) {
				float[] p = convMapPosToScreen(o.x, o.y);
				canvas.drawBitmap(o.bitmap, p[0] - o.bitmap.getWidth() / 2f, p[1] - o.bitmap.getHeight(), null);
			}
		}
		float[] here = located;
		if (here != null && (int) here[0] == floorId) {
			float[] p = convMapPosToScreen(here[1], here[2]);
			paint.setColor(Color.GREEN);
			canvas.drawCircle(p[0], p[1], 6, paint);
		}
		return 0;
	}
}
