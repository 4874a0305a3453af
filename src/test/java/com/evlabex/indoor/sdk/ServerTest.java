/*
 * Runs the proxy against a LocalServer that serves the test map from a temporary folder, so
 * downloads, loads, stats reports and the floor and POI web calls all go over HTTP. Each test gets
 * its own server and a MapTestSupport whose proxy points at that server but has no map loaded.
 * Answers come back as callbacks or recorded events, so each check waits with until before it
 * asserts.
 */
package com.evlabex.indoor.sdk;

import static com.evlabex.indoor.MapTestSupport.MAP;
import static com.evlabex.indoor.MapTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.evlabex.indoor.MapTestSupport;
import com.evlabex.indoor.sdk.model.Floor;
import com.evlabex.indoor.sdk.model.POI;
import com.evlabex.indoor.server.LocalServer;
import com.evlabex.indoor.util.SdkStatsReporter;
import com.evlabex.indoor.util.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	/**
	 * JUnit deletes this folder after each test, so every test starts with only the map file that
	 * startServer writes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private LocalServer server;
	private MapTestSupport t;

	@Before
	public void startServer() throws Exception {
		MapTestSupport.writeMap(folder.getRoot(), MapTestSupport.MAP_JSON);
		server = new LocalServer(folder.getRoot());
		t = new MapTestSupport();
		t.proxy.initServer(server.url());
	}

	/**
	 * This runs after every test, including a failing one, so no server outlives its test.
	 */
	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void aMapDownloadedFromTheServerLoads() {
		// Map 99 is not on the server, so this download fails and is reported with false.
		t.proxy.downloadMap(99);
		until(() -> t.events.has("downloaded:false:99"));

		t.proxy.downloadMap(MAP);
		until(() -> t.events.has("downloaded:true:7"));
		t.proxy.load(MAP);
		until(() -> t.events.has("floor:101"));
		// The full list fixes the order: the failed download, the good download, the load result,
		// the building with its floor names, and the first floor shown.
		assertEquals("[downloaded:false:99, downloaded:true:7, loaded:true, building:7 Expo Center [F1, F2], floor:101]",
				t.events.list.toString());
	}

	@Test
	public void aLoadErrorIsReportedToTheStatsServer() {
		SdkStatsReporter.setReportUrl(server.url() + "/applogs.json");
		t.proxy.enableStats(true);
		// The proxy's data directory has no copy of the map, so the load fails. With stats
		// enabled, the failure is posted once with the tags, severity, status and log checked
		// below.
		t.proxy.load(MAP); // never downloaded
		until(() -> t.events.has("loaded:false") && server.reports.size() == 1);
		Map<String, String> report = server.reports.get(0);
		assertEquals("loadmap FATAL 1 building: 7",
				report.get("tags") + " " + report.get("severity") + " " + report.get("status") + " " + report.get("log"));
		assertFalse(t.events.has("floor:101"));
	}

	@Test
	public void floorsAndPoisComeFromTheServer() {
		// Both callbacks share this one list, so its size counts the answers and each index tells
		// which call it came from.
		final List<List<?>> results = new ArrayList<List<?>>();
		MapProxy.FloorInfoCallback floors = new MapProxy.FloorInfoCallback() {
			public void onFloors(List<Floor> list) {
				results.add(list);
			}
		};
		MapProxy.PoiInfoCallback pois = new MapProxy.PoiInfoCallback() {
			public void onPois(List<POI> list) {
				results.add(list);
			}
		};

		t.proxy.getAllFloors(MAP, floors);
		until(() -> results.size() == 1);
		StringBuilder text = new StringBuilder();
		for (Object o : results.get(0)) {
			Floor f = (Floor) o;
			text.append(f.getId()).append(' ').append(f.getName()).append(' ').append(f.getBuildingName()).append(';');
		}
		assertEquals("101 F1 Expo Center;102 F2 Expo Center;", text.toString());

		t.proxy.getAllPois(MapTestSupport.F2, pois);
		until(() -> results.size() == 2);
		text.setLength(0);
		for (Object o : results.get(1)) {
			POI p = (POI) o;
			text.append(p.getId()).append(' ').append(p.getLocation()).append(' ').append(p.getName()).append(' ')
					.append(p.getMapId()).append(';');
		}
		assertEquals("2001 B01 Cinema 102;2002 B02 Food Court 102;", text.toString());

		WebService.getPoisOfEvent(MAP, pois);
		until(() -> results.size() == 3);
		assertEquals(5, results.get(2).size());

		// what the server does not know: the callbacks get null
		t.proxy.getAllFloors(99, floors);
		t.proxy.getAllPois(999, pois);
		WebService.getPoisOfEvent(99, pois);
		// All three ids are unknown, so every answer is null. Because all three entries are
		// checked, the order in which they arrive does not matter.
		until(() -> results.size() == 6);
		assertNull(results.get(3));
		assertNull(results.get(4));
		assertNull(results.get(5));

		// a server that answers with an error page, not JSON: the callbacks get null as well
		t.proxy.initServer(server.url() + "/nothing");
		// A base URL with no map data behind it also makes both lookups answer null instead of
		// failing.
		t.proxy.getAllFloors(MAP, floors);
		t.proxy.getAllPois(MapTestSupport.F2, pois);
		until(() -> results.size() == 8);
		assertNull(results.get(6));
		assertNull(results.get(7));
	}
}
