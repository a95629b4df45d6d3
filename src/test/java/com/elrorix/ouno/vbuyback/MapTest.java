/*
 * Robolectric tests that build an export with a MAP item bound to a four-row Places table, drive
 * it through AppDriver, and read the resulting markers, camera, polylines and layers from the
 * GoogleMap object and from item properties. mapPage assembles the export string from the Exports
 * helpers. map() reaches the GoogleMap through the MapItem's fragment, and assertAt compares
 * coordinates to 1e-9. Each test starts its own app. The route test also serves a GeoJSON reply
 * from a local HttpServer, and the last test calls SystemHelper.distanceFromStrings directly.
 */
package com.elrorix.ouno.vbuyback;

import static com.elrorix.ouno.vbuyback.Exports.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import app.map.MapItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quaberix.flexcoder2.managers.SystemHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MAP item over a data source, the map actions and Start GPS, read from the Google Maps stand-in and the items. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * Cells are separated by semicolons, so Ankara's coordinates use commas as decimal marks and
	 * must still parse. "Bad;abc;x y" is the malformed row, which is why four rows yield three
	 * markers and a three-point track in the tests below.
	 */
	static final String PLACES = "<TABLES>" + table(1, "Places", "Name,Lat,Lon", "Istanbul;41.0082;28.9784", "Ankara;39,9334;32,8597", "Bad;abc;x y",
			"Izmir;38.4237;27.1428") + "</TABLES><DATASOURCES>" + source(1, 1, "", "", "Asc") + "</DATASOURCES>";

	/** A MAP item 201 over the Places data source, its annotation page showing the row's Name; labels 202, 203, button 204. */
	static String mapPage(String mapEvents, String... more) {
		// Both replace calls only take effect if obj writes an empty SubObjectMode attribute. They
		// mark layout 210 as the annotation page and label 211 as the text inside it.
		String annotation = obj(210, "RELATIVELAYOUT", -1, 0, 0, 200, 60).replace("SubObjectMode=\"\"", "SubObjectMode=\"AnnotationPage\"")
				+ obj(211, "LABEL", 210, 0, 0, 200, 30).replace("SubObjectMode=\"\"", "SubObjectMode=\"Annotation\"");
		// The annotation objects are inserted right after the map's POSITION element, so they
		// become the map's sub-objects rather than page items.
		String map = obj(201, "MAP", 200, 0, 0, 320, 300).replace("</POSITION>", "</POSITION><SUBOBJECTS>" + annotation + "</SUBOBJECTS>");
		// [Lat] and [Lon] bind each marker to those columns of its row. replaceFirst puts label
		// 211's [Name] binding after only the map's own PROPERTIES block, so the annotation shows
		// the tapped row's name.
		String mapData = data(201, prop("DataSourceId", "1") + prop("ItemLatitude", "[Lat]") + prop("ItemLongitude", "[Lon]") + prop("ZoomPoint", "Center"),
				mapEvents).replaceFirst("</PROPERTIES>", "</PROPERTIES><SUBOBJECTS>" + data(211, prop("Text", "[Name]")) + "</SUBOBJECTS>");
		// Labels 202 and 203 and button 204 sit below the 300-high map. Any extra data strings,
		// such as a button's touch actions, are appended to page 2's data.
		return export(PLACES, pages(page(2, map + obj(202, "LABEL", 200, 0, 310, 320, 30) + obj(203, "LABEL", 200, 0, 350, 320, 30)
				+ obj(204, "BUTTON", 200, 0, 390, 150, 40), mapData + String.join("", more))));
	}

	static GoogleMap map(AppDriver app) {
		// The cast requires item 201 to be a MapItem. The fragment's map is the object whose
		// markers, polylines and camera the tests inspect.
		return ((MapItem) app.item(201)).getMapFragment().getMap();
	}

	static void assertAt(double lat, double lon, LatLng p) {
		assertEquals(lat, p.latitude, 1e-9);
		assertEquals(lon, p.longitude, 1e-9);
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		AppDriver.collectTexts(v, sb);
		return sb.toString();
	}

	@Test
	public void markerPerRowTapOpensAnnotationAndButtonsSwitchTypeAndFollow() {
		// On Marker Touch copies the selected row's Name into 202 and its index into 203.
		AppDriver app = AppDriver.start(mapPage(event("On Marker Touch",
				copy(201, "Selected TableRow|Name", 202, "Text"), copy(201, "Selected Index", 203, "Text"))));
		GoogleMap map = map(app);
		// one marker per row at its coordinates; the row with a malformed coordinate gets none
		assertEquals(3, map.markers.size());
		assertAt(41.0082, 28.9784, map.markers.get(0).getPosition());
		assertAt(39.9334, 32.8597, map.markers.get(1).getPosition());
		assertAt(38.4237, 27.1428, map.markers.get(2).getPosition());

		Marker izmir = map.markers.get(2);
		// 3 is the row index counted from zero over all four rows, the Bad row included, so it
		// picks Izmir even though Izmir is only the third marker.
		app.tapMarker(201, 3);
		assertEquals("Izmir", app.property(202, "Text"));
		assertEquals("3", app.property(203, "Text"));
		assertTrue(izmir.isInfoWindowShown());
		// The info window is built from the annotation page, so its collected texts contain the
		// row's Name.
		assertTrue(texts(izmir.infoWindow), texts(izmir.infoWindow).contains("Izmir"));

		MapItem item = (MapItem) app.item(201);
		// The map starts at type 2, and each tap of the type button switches between 2 and 1.
		assertEquals(2, map.getMapType());
		app.tapMapButton(201, "type");
		assertEquals(1, map.getMapType());
		app.tapMapButton(201, "type");
		assertEquals(2, map.getMapType());
		assertFalse(item.fallowCurrentLocation);
		// The follow button flips the item's fallowCurrentLocation flag on each tap.
		app.tapMapButton(201, "follow");
		assertTrue(item.fallowCurrentLocation);
		app.tapMapButton(201, "follow");
		assertFalse(item.fallowCurrentLocation);
	}

	@Test
	public void selectedIndexCoordinateAndCenterReadAndSet() {
		AppDriver app = AppDriver.start(withEvents(mapPage("",
				button(204, "Go", set(201, "Selected Index", "1"), set(201, "Selected Coordinate", "40,5;30,25"), copy(201, "Center Coordinate", 203, "Text"))),
				event("On Load", copy(201, "Center Coordinate", 202, "Text"))));
		assertEquals("41.046314;29.007246", app.property(202, "Text")); // read on load, before the map is laid out: the default center
		GoogleMap map = map(app);
		// the camera shows the bounds of the markers
		assertAt((41.0082 + 38.4237) / 2, (27.1428 + 32.8597) / 2, map.getCameraPosition().target);
		// Nothing is selected until an action sets the index, so the property reads as null.
		assertEquals(null, app.property(201, "Selected Index"));

		// The button sets index 1, then a coordinate written with comma decimals that moves the
		// marker just selected, then copies the new center to 203.
		app.tap(204);
		assertEquals("1", app.property(201, "Selected Index"));
		assertEquals("Ankara", app.property(201, "Selected TableRow|Name"));
		// Read back, the coordinate uses dots whatever separator it was set with.
		assertEquals("40.5;30.25", app.property(201, "Selected Coordinate"));
		assertAt(40.5, 30.25, map.markers.get(1).getPosition());
		// The center read after the move equals the marker's new position.
		assertEquals("40.5;30.25", app.property(203, "Text"));
		// a malformed coordinate leaves the marker where it is
		app.item(201).setProperty("Selected Coordinate", "40.5;x");
		assertEquals("40.5;30.25", app.property(201, "Selected Coordinate"));
	}

	@Test
	public void drawRoutePolylineGeoJsonAndDistance() throws Exception {
		// GeoJSON lists coordinates as longitude then latitude, so the point [28.9741,41.0256] is
		// expected below at latitude 41.0256, longitude 28.9741.
		HttpServer server = AppDriver.server(ex -> AppDriver.reply(ex, 200, "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
				+ "\"geometry\":{\"type\":\"Point\",\"coordinates\":[28.9741,41.0256]}}]}"));
		try {
			String url = AppDriver.url(server) + "places.geojson";
			// One tap runs four actions in order: a route from Istanbul to Ankara, a polyline from
			// the Places columns, a layer from the served GeoJSON, and a distance between the same
			// two points written into label 203.
			AppDriver app = AppDriver.start(mapPage("",
					button(204, "Go", action("Draw Route", ref("Source", 2, 201, "Id"), text("Point Start", "41.0082;28.9784"), text("Point Stop", "39,9334;32,8597")),
							action("Draw Polyline", ref("Map", 2, 201, "Id"), ref("Data Source", 2, 201, "Id"), text("Column Latitude", "Lat"),
									text("Column Longitude", "Lon")),
							action("Draw GeoJson", ref("Source", 2, 201, "Id"), text("Url", url)),
							action("Change Value", nested("Source", action("Calculate Distance", text("Point Start", "41.0082;28.9784"),
									text("Point Stop", "39,9334;32,8597"))), ref("Assign", 2, 203, "Text")))));
			app.tap(204);
			// The route and the GeoJSON download complete asynchronously, so the clock runs on
			// before the map is read.
			app.settle(1000);
			GoogleMap map = map(app);
			// Polylines are kept in draw order: the route first, the table track second.
			assertEquals(2, map.polylines.size());
			// the route the routing stand-in computed between the two points
			PolylineOptions route = map.polylines.get(0).options;
			// More than two points shows the route follows a computed path, not a straight segment
			// between its ends.
			assertTrue(route.points.size() > 2);
			assertAt(41.0082, 28.9784, route.points.get(0));
			assertAt(39.9334, 32.8597, route.points.get(route.points.size() - 1));
			// the table's lat/lon columns, the malformed row left out
			PolylineOptions track = map.polylines.get(1).options;
			assertEquals(3, track.points.size());
			assertAt(39.9334, 32.8597, track.points.get(1));
			assertAt(38.4237, 27.1428, track.points.get(2));
			// the GeoJSON layer's point
			assertEquals(1, map.geoJsonLayers.size());
			// The layer's point is added after the three row markers, so it is the last marker.
			assertAt(41.0256, 28.9741, map.markers.get(map.markers.size() - 1).getPosition());
			// Istanbul to Ankara comes out as 349356, a whole number of metres.
			assertEquals("349356", app.property(203, "Text"));
		} finally {
			// Stopping in finally frees the server's port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void startGpsAsksPermissionThenGetsTheFixOrFails() {
		// Start GPS reports through four events. Each writes a distinct text to 202 or 203, so the
		// test can tell which ran.
		AppDriver app = AppDriver.start(mapPage("",
				button(204, "GPS", action("Start GPS", ref("Source", 1, 1, "Coordinate"), event("On Start", set(202, "Text", "started")),
						event("On Success", action("Change Value", ref("Source", 1, 1, "Coordinate"), ref("Assign", 2, 202, "Text"))),
						event("On Error", set(203, "Text", "error")), event("On No Provider", set(202, "Text", "no provider"))))));
		// the permission is asked; denied, On Error
		app.tap(204);
		// The permission request from Start GPS carries request code 205.
		assertEquals(205, shadowOf(app.activity).getLastRequestedPermission().requestCode);
		// A denied permission runs On Error and nothing else.
		app.answerPermission(false);
		assertEquals("error", app.property(203, "Text"));

		// allowed, no provider: On Error and On No Provider
		app.item(203).setProperty("Text", "");
		app.location("off");
		app.tap(204);
		app.answerPermission(true);
		// With no location provider, both On No Provider and On Error run.
		assertEquals("no provider", app.property(202, "Text"));
		assertEquals("error", app.property(203, "Text"));

		// GPS on: the position the location service reports, then On Success
		app.item(203).setProperty("Text", "");
		app.location("on");
		app.tap(204);
		// On Start runs at the tap, before any fix arrives.
		assertEquals("started", app.property(202, "Text"));
		app.location("41.0082;28.9784");
		// The fix arrives through the location service, so time must pass before On Success writes
		// it.
		app.settle(2500);
		assertEquals("41.0082;28.9784", app.property(202, "Text"));
		// Item 1 of page 1, the source Start GPS writes to, also exposes the fix's latitude alone.
		assertEquals("41.0082", app.property(1, "Latitude"));
		assertEquals("", app.property(203, "Text"));

		// Start GPS again on a fresh fix: the fix is taken and the location updates stop
		app.location("41.1;29.1");
		app.tap(204);
		// With a fix already present, the tap takes it at once, and afterwards no GPS location
		// request remains registered.
		assertEquals("41.1", app.property(1, "Latitude"));
		LocationManager lm = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void distanceAndCoordinatesTakeCommaOrDot() {
		// One degree along the equator gives 111195, so results are whole metres.
		assertEquals(111195, SystemHelper.distanceFromStrings("0;0", "0;1"));
		// Commas are decimal marks inside each coordinate: 0,0;0,0 and 1,0;0 are one degree of
		// latitude apart, again 111195.
		assertEquals(111195, SystemHelper.distanceFromStrings("0,0;0,0", "1,0;0"));
		// The same point written with dots and with commas is zero metres apart.
		assertEquals(0, SystemHelper.distanceFromStrings("41.0082;28.9784", "41,0082;28,9784"));
		// Points with negative latitude and longitude on opposite sides of the globe give
		// 16993933, so signs are kept when parsing.
		assertEquals(16993933, SystemHelper.distanceFromStrings("-33.8688;151.2093", "51.5074;-0.1278"));
	}
}
