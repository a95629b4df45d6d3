/*
 * Shows a Google map inside a form item: one marker for each data-table row whose latitude and
 * longitude templates resolve, plus optional route polylines, a GeoJSON layer and a
 * current-location marker. The map lives in a MapFragment that addContainerView attaches on the
 * container's first layout; onMapReady then styles the map, draws markers and applies any GeoJSON
 * that arrived early. `items` mirrors the table rows by index, while markerStore holds only the
 * drawn markers, so marker indexes are mapped back to row indexes on click. The selected row is
 * pushed into the annotationPanel sub-page, which is rendered as the marker's info window and
 * receives the selection events.
 */
package app.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.data.DataTable;
import app.data.Row;

import com.elrorix.ouno.vbuyback.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ImageSource;
import com.quaberix.flexcoder2.items.LayoutItemLoader;
import com.quaberix.flexcoder2.items.LocationItem;
import com.quaberix.flexcoder2.items.Page;
import com.quaberix.flexcoder2.managers.IdMapper;
import com.quaberix.flexcoder2.managers.SystemHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the map fragment's presenter and as its marker, camera, click and info-window listener.
 * Most map work returns early when the fragment or its GoogleMap is not yet available.
 */
public class MapItem extends FlexItem implements OnMapReadyCallback,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
		GoogleMap.OnInfoWindowClickListener {
	// xml property names for custom attributes
	public static String ItemLatitudeKey = "ItemLatitude";
	/**
	 * Names the data column or template whose resolved value gives each row's longitude; the
	 * latitude key works the same way.
	 */
	public static String ItemLongitudeKey = "ItemLongitude";
	public static String ZoomLevelKey = "ZoomLevel";
	public static String MarkerResourceKey = "MarkerResource";
	public static String MarkerWidthKey = "MarkerWidth";
	public static String MarkerHeightKey = "MarkerHeight";
	public static String ZoomPointKey = "ZoomPoint";
	public static String FallowImageVisibleKey = "FallowImageVisible";
	public static String TypeToggleVisibleKey = "TypeToogleVisible";

	/**
	 * Default and comparison value for mapType; onMapReady picks satellite only on an exact,
	 * case-sensitive match.
	 */
	public static String SatelliteMapType = "SATELLITE";
	public static String CurrentLocationLabel = "Current Location";
	public static String CenterLabel = "Center";
	public static String AnnotationMode = "Annotation";

	/**
	 * Cached once per process and shared by every MapItem.
	 */
	private static Drawable defaultDrawable;
	/**
	 * One location tracker for all map items; each item starts it with itself in onMapReady.
	 */
	private static LocationTracker sharedMapHelper;


	public String mapType = SatelliteMapType;// default satellite

	public String itemLatitudeName = ""; // name of latitude column coord based
	public String itemLongitudeName = ""; // name of longitude column coord
											// based
	public String markerWidthName = "";
	public String markerHeightName = "";
	/**
	 * Used both as the zoom for location-centred camera moves and as the maximum zoom when fitting
	 * all markers.
	 */
	private int zoomLevel = 8;

	/**
	 * "Current Location" makes the item start in follow mode and skip camera fitting; "Center"
	 * fits the camera to the markers once they are drawn; any other value leaves the camera alone.
	 */
	public String zoomTarget = CurrentLocationLabel;
	public boolean showFallowButton = true;
	public boolean fallowCurrentLocation = true;
	public boolean fallowImageVisible = true;
	public boolean typeToggleVisible = true;

	private RelativeLayout containerLayout;

	private MapFragment mapFragment = null;

	/**
	 * Holds one entry per non-null table row, with the row index as its id, including rows without
	 * coordinates.
	 */
	private Vector<MarkerItem> items;
	public MarkerItem selectedItem;
	public LayoutItemLoader annotationPanel;
	public ImageSource markerImage;

	// balloon functionality
	private RelativeLayout balloonLayout;
	private ImageView fallowButton;
	private ImageView typeToggleButton;

	private Vector<PolylineOptions> polylineOptions;
	private Vector<Polyline> polylines;
	private Location lastLocation;
	/**
	 * Holds only the markers actually drawn, in row order, so its indexes skip rows without
	 * coordinates.
	 */
	private MarkerList markerStore;
	private GeoJsonLayer geoJsonLayer;
	/**
	 * Holds GeoJSON that arrived before the map was ready; onMapReady adds it as a layer and
	 * clears it, and a newer fetch replaces an unconsumed one.
	 */
	private JSONObject pendingGeoJson;

	/**
	 * Downloads the GeoJSON text off the UI thread and adds it to the map in onPostExecute, which
	 * runs on the UI thread.
	 */
	private class JsonFetchTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... urls) {
			// Any failure while opening, reading or parsing yields null, and onPostExecute then
			// adds nothing.
			try {
				URL liveUrl = new URL(urls[0]);
				InputStream is = liveUrl.openStream();
				StringBuilder sb = new StringBuilder();
				String line;
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				// Lines are joined without separators, which leaves JSON between tokens unchanged.
				while ((line = br.readLine()) != null)
					sb.append(line);
				br.close();
				is.close();
				return new JSONObject(sb.toString());
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// When the map already exists the layer is added at once; otherwise the JSON waits in
			// pendingGeoJson for onMapReady.
			if (json != null) {
				if (getMap() != null) {
					geoJsonLayer = new GeoJsonLayer(getMap(), json);
					geoJsonLayer.addLayerToMap();
				} else {
					pendingGeoJson = json;
				}
			}
		}
	}

	public MapItem(Context context, Page owner, int controlId) {
		super(context, owner, controlId);

		// at once: the page loader (a background thread) reads the layout and data into this item right after
		initialize();
	}

	/**
	 * Commits a removal of the current map fragment; any failure, such as a missing activity, is
	 * swallowed so teardown can go on.
	 */
	private void removeMapFragment() {
		try {
			FragmentTransaction fragTrans = DynamicActivity.instance.getFragmentManagerCompat().beginTransaction();
			// Locking on the fragment serialises this removal with the add in attachMapFragment on
			// the same object.
			synchronized (mapFragment) {
				fragTrans.remove(mapFragment);
				fragTrans.commit();
			}
		} catch (Exception err) {

		}
	}

	/**
	 * Builds the collections, the shared tracker, the marker image and the annotation sub-page
	 * before the container view is added, since the later layout callback and data loading use
	 * them.
	 */
	private void initialize() {
		type = keyMapType;
		// The bounds are placeholders until the layout XML is read.
		setBounds(0, 0, 80, -2);

		setGravity(Gravity.CENTER);
		polylineOptions = new Vector<>();
		polylines = new Vector<>();

		if (sharedMapHelper == null) {
			sharedMapHelper = new LocationTracker(FlexItem.appContext);
		}
		markerImage = new ImageSource(-1);
		annotationPanel = createAnnotationView(AnnotationMode, 100, 100);
		markerStore = new MarkerList();

		addContainerView();
	}

	/**
	 * Chooses between centring on the current location and fitting every marker. Errors are
	 * printed and the camera stays where it was.
	 */
	private void updateCamera() {
		try {
			// Follow mode, or a map with no markers, centres on the latest fix; LocationItem's fix
			// is preferred over lastLocation when that item exists.
			if (fallowCurrentLocation || markerStore.getMarkers().isEmpty()) {
				if (mapFragment != null) {
					final GoogleMap map = mapFragment.getMap();
					if (map != null) {
						Location loc = LocationItem.instance == null ? lastLocation : LocationItem.instance
								.getCurrentLocation();
						if (loc != null) {
							CameraPosition.Builder pos = new CameraPosition.Builder();
							pos.target(
									new LatLng(loc.getLatitude(), loc
											.getLongitude()));
							pos.zoom(zoomLevel);
							map.animateCamera(CameraUpdateFactory.newCameraPosition(pos.build()));
						}
					}
				}
			} else {
				// Reached only with at least one marker, so the bounds builder always has a point
				// to build from.
				final GoogleMap map = mapFragment
						.getMap();
				if (map != null) {
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					for (Marker marker : markerStore
							.getMarkers()) {
						builder.include(marker.getPosition());
					}
					// A 20 dp margin in pixels; on a screen with density 2.0 this gives 40 px.
					int padding = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 20, getContext()
									.getResources().getDisplayMetrics());
					final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
							builder.build(), padding);
					// Caps the zoom so that one marker, or markers close together, are not zoomed
					// in past zoomLevel; onCameraChange lifts the cap again.
					map.setMaxZoomPreference((float) zoomLevel);
					map.moveCamera(cu);
				}
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Creates a fresh MapFragment with this item as presenter and adds it into the container view,
	 * using a new tag from MapFragment.nextMapId; failures are swallowed.
	 */
	private void attachMapFragment(int containerId) {
		try {
			FragmentTransaction fragTrans = DynamicActivity.instance.getFragmentManagerCompat().beginTransaction();
			fragTrans.disallowAddToBackStack();
			mapFragment = new MapFragment();
			mapFragment.presenter = this;
			synchronized (mapFragment) {
				fragTrans.add(containerId, mapFragment, MapFragment.nextMapId());
				fragTrans.commit();
			}
		} catch (Exception err) {
		}
	}

	/**
	 * Fires the named event on each direct child of the annotation panel, skipping null entries;
	 * nothing happens without a panel or children.
	 */
	private void notifyChildren(String eventName) {
		if (annotationPanel == null)
			return;
		Page subPage = annotationPanel;
		if (subPage.items != null) {
			for (Enumeration<FlexItem> e = subPage.items.elements(); e
					.hasMoreElements();) {
				FlexItem currentItem = e.nextElement();
				if (currentItem != null) {
					currentItem.fireEvent(eventName);
				}
			}
		}
	}

	/**
	 * Inflates the map container, gives it a fresh item id so a fragment transaction can target
	 * it, and defers attaching the fragment until the view has been laid out.
	 */
	public void addContainerView() {
		containerLayout = (RelativeLayout) LayoutInflater.from(
				FlexItem.appContext).inflate(
				R.layout.mapfragment_contentview, null);
		containerLayout.setId(IdMapper.getInstance().nextId(
				IdMapper.itemIds));
		containerLayout.setLayoutParams(new ViewGroup.LayoutParams(wrapContentWidth,
				wrapContentHeight));
		containerLayout.setBackgroundColor(0xff888888);
		containerLayout
				.setContentDescription("LinearLayout id => R.id.mapfragment_contentview_container");
		// The listener removes itself on its first call, so each container gets exactly one
		// fragment attach; a stale child view or added fragment is cleared first.
		containerLayout
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								containerLayout
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
								if (containerLayout.getChildCount() > 0) {
									containerLayout.removeAllViews();
								}
								if (mapFragment != null) {
									if (mapFragment.isAdded()) {
										removeMapFragment();
									}
								}
								attachMapFragment(containerLayout.getId());
							}
						});
		addView(containerLayout);
	}

	/**
	 * Redraws everything after clearing the map: markers for rows with coordinates, the
	 * current-location marker, stored polylines, and the camera centred on the selected item.
	 */
	public void refreshMap() {
		if (mapFragment == null) {
			return;
		}

		GoogleMap map = mapFragment.getMap();
		if (map == null) {
			return;
		}

		// Read before clearing, because clearing drops the markers and with them the info-window
		// state.
		boolean hadInfoWindowShown = markerStore.isAnyInfoWindowShown();
		map.clear();
		markerStore.clear();

		if (items != null) {
			for (MarkerItem item : items) {
				boolean hasCoords = item.hasCoordinates();

				if (hasCoords) {

					MarkerOptions options = item.getMarkerOptions();
					options.icon(BitmapDescriptorFactory.fromBitmap(item.getIcon()));
					final Marker marker = map.addMarker(options);
					markerStore.addMarker(marker);

					// Items are matched by id, so after a reload the new marker of the previously
					// selected row is selected again and its row is pushed into the annotation
					// panel.
					if (selectedItem != null && item.id == selectedItem.id
							&& hadInfoWindowShown) {
						markerStore.selectMarker(marker);
						dispatchItemData(items.indexOf(item));
					}

				}
			}
		}
		// The current-location marker is redrawn only from lastLocation, which updateLocation sets
		// only while following.
		if (lastLocation != null) {
			// current location marker
			MarkerOptions currentMarker = new MarkerOptions();
			currentMarker.position(new LatLng(lastLocation.getLatitude(),
					lastLocation.getLongitude()));

			currentMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.current_loc));

			map.addMarker(currentMarker);

		}

		// Polylines are redrawn from their stored options, because map.clear removed the drawn
		// ones.
		if (!polylineOptions.isEmpty()) {
			for (PolylineOptions current : polylineOptions) {
				map.addPolyline(current);
			}
		}

		if (selectedItem != null) {
			LatLng coordinate = selectedItem.getPosition();

			CameraPosition.Builder builder = new CameraPosition.Builder();
			builder.target(coordinate);
			// Keeps the present zoom and only moves the target to the selected item.
			builder.zoom(map.getCameraPosition().zoom);

			map.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
		}
	}

	/**
	 * Empties the old vector before replacing it, so anything still holding the old vector sees no
	 * items.
	 */
	public void clearItems() {
		if (items != null) {
			items.clear();
		}
		items = new Vector<MarkerItem>();
	}

	/**
	 * Removes the fragment only when it is actually added, then detaches the container from this
	 * item.
	 */
	public void removeContainerView() {
		if (mapFragment != null) {
			if (mapFragment.isAdded()) {
				removeMapFragment();
			}
		}
		containerLayout.removeAllViews();
		removeView(containerLayout);
	}

	/**
	 * Called once the fragment's map exists; the order matters, because markers and a pending
	 * GeoJSON layer can only be drawn now.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setMapToolbarEnabled(false);
		if (sharedMapHelper != null) {
			sharedMapHelper.start(this);
		}
		// Any mapType other than exactly "SATELLITE" gives the normal map with buildings turned
		// on.
		if (mapType.compareTo(SatelliteMapType) == 0) {
			// satellite
			map.setMapType(2);
			if (typeToggleButton != null) {
				typeToggleButton.setImageResource(R.drawable.harita);
			}
		} else {
			map.setMapType(1);
			setBuildingsEnable(true);
			if (typeToggleButton != null) {
				typeToggleButton.setImageResource(R.drawable.uydu);
			}
		}

		// Every marker shows the same balloon: the annotation panel rendered into one reused
		// layout, whose children already hold the row set by dispatchItemData.
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@SuppressWarnings("deprecation")
			@Override
			public View getInfoWindow(Marker marker) {
				// The layout is created on first use and emptied on later ones, so renders do not
				// stack up.
				if (balloonLayout == null) {
					balloonLayout = new RelativeLayout(getContext());
				} else {
					balloonLayout.removeAllViews();
				}
				try {
					RelativeLayout layout = balloonLayout;
					// A failed render is ignored and the balloon is returned empty or partly
					// filled.
					annotationPanel.render(layout, false);
					balloonLayout = layout;
				} catch (Exception err) {
				}

				return balloonLayout;
			}

			@SuppressWarnings("deprecation")
			@Override
			public View getInfoContents(Marker marker) {
				// Returning null here has no effect on the balloon, because getInfoWindow always
				// returns a view.
				return null;
			}
		});
		this.setTrafficEnabled(false);
		this.setBuildingsEnable(true);
		populateMarkers(map);
		// Consumes GeoJSON that JsonFetchTask delivered before the map was ready.
		if (pendingGeoJson != null) {
			geoJsonLayer = new GeoJsonLayer(getMap(),
					pendingGeoJson);
			geoJsonLayer.addLayerToMap();
			pendingGeoJson = null;
		}
	}

	/**
	 * Lifts the maximum-zoom cap that updateCamera set when fitting the markers.
	 */
	@Override
	public void onCameraChange(CameraPosition newPosition) {
		GoogleMap map = mapFragment.getMap();
		if (map != null) {
			map.resetMinMaxZoomPreference();
		}
	}

	@Override
	public void onMapClick(final LatLng coordinate) {

	}

	/**
	 * Ignores a null source or an id of -1; otherwise the id becomes the image's cache key, which
	 * getMarkerId reads back for the XML.
	 */
	public void setMarkerResource(ImageSource imgSrc, int id) {
		if (imgSrc == null || id == -1) {
			return;
		}

		imgSrc.setCacheKey(id);

	}

	/**
	 * Reloads the panel layout, sizes its relative layout to wrap content and pins it at the
	 * top-left, so the balloon takes the panel's natural size.
	 */
	public void prepareAnnotationPage(final LayoutItemLoader loader) {
		loader.refreshLayout();
		loader.relativeLayout.setBounds(0, 0, loader.wrapContentWidth,
				loader.wrapContentHeight);
		loader.relativeLayout.bindLeft(FlexItem.keyCustom, null, "0", 0, "");
		loader.relativeLayout.bindTop(FlexItem.keyCustom, null, "0", 0, "");
	}

	/**
	 * Converts the clicked marker's index among drawn markers back into a row index, loads that
	 * row into the panel, selects the item and fires ON_MARKER_TOUCH.
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {
		// With rows A (coordinates), B (none) and C (coordinates) only A and C have markers;
		// clicking C gives index 1, B then adds one, and index 2 reaches C.
		int markerIndex = markerStore.selectMarker(marker);
		// rows without coordinates have no marker: count them in to reach the row's item
		for (int ix = 0; items != null && ix <= markerIndex && ix < items.size(); ix++) if (!items.elementAt(ix).hasCoordinates()) markerIndex++;

		dispatchItemData(markerIndex);
		setFocusedItem(getItem(markerIndex));

		fireEvent(EventBinding.ON_MARKER_TOUCH);

		// Returning false keeps the map's default marker handling, which moves the camera to the
		// marker and opens its info window.
		return false;
	}

	/**
	 * Handles only names the base item did not accept; returns true for those it handles here and
	 * false otherwise.
	 */
	@Override
	public boolean setProperty(String name, String value) {
		
		// A non-numeric selected index makes Integer.parseInt throw; an index out of range clears
		// the selection through getItem returning null.
		if (!super.setProperty(name, value)) {
			if (name.compareTo(keySelectedIndex) == 0) {
				setFocusedItem(Integer.parseInt(value));
				return true;
			} else if (name.equalsIgnoreCase(keySelectedText)
					| name.equalsIgnoreCase(keySelectedDescription)
					| name.equalsIgnoreCase(keySelectedValue)) {
				// nothing to do here, return TRUE but do nothing
				return true;
			} else if (name.compareTo(keySelectedCoordinate) == 0) {
				// Moves the selected item to the parsed coordinates and redraws; without a
				// selection it only redraws.
				if (selectedItem != null)
					selectedItem.parseCoords(value);
				refreshMap();
				return true;
			} else if (name.compareTo(keyMapTypeSetting) == 0) {
				mapType = value;
				return true;
			}
		}
		// Also reached when the base item accepted the name, so the caller gets false in that case
		// too.
		return false;
	}

	/**
	 * Returns null for a negative or too-large index, or when no items were ever loaded.
	 */
	public MarkerItem getItem(int index) {
		if (items != null) {
			if (index >= 0 && index < items.size()) {
				return items.elementAt(index);
			}
		}
		return null;
	}

	/**
	 * Draws markers for items with coordinates, then applies the configured zoom target; it does
	 * not draw polylines or the current-location marker.
	 */
	public void populateMarkers(final GoogleMap map) {
		markerStore.getMarkers().clear();
		map.clear();
		if (items != null) {
			for (MarkerItem mi : items) {
				boolean isValid = mi.hasCoordinates();
				if (isValid) {
					MarkerOptions options = mi.getMarkerOptions();
					options.icon(BitmapDescriptorFactory.fromBitmap(mi.getIcon()));
					Marker newMarker = map.addMarker(options);
					markerStore.addMarker(newMarker);
				}
			}
		}
		// "Current Location" leaves the camera to location updates; only "Center" fits the camera
		// now.
		if (zoomTarget == null) {
			return;
		}
		if (zoomTarget.compareTo(CurrentLocationLabel) == 0)
			return;
		if (zoomTarget.compareTo(CenterLabel) == 0) {
			updateCamera();
		}
	}

	@Override
	public void onMapLongClick(final LatLng coordinate) {

	}

	/**
	 * Closes the balloon and passes the touch to the panel's children as ON_TOUCH.
	 */
	@Override
	public void onInfoWindowClick(final Marker marker) {
		marker.hideInfoWindow();
		notifyChildren(EventBinding.ON_TOUCH);
	}

	/**
	 * Draws one route between two positions, replacing any earlier polylines.
	 */
	public void drawDirections(String startPosition, String endPosition) {
		RouteDrawer.RouteReadyListener listener = new RouteDrawer.RouteReadyListener() {

			@Override
			public void onRouteReady(PolylineOptions options) {
				GoogleMap map = mapFragment.getMap();
				if (map == null) {
					return;
				}
				clearPolylines();
				Polyline polyline = map.addPolyline(options);
				// The options are kept so that refreshMap can redraw the route after map.clear.
				polylineOptions.add(options);
				polylines.add(polyline);
				updateCamera();
			}
		};
		RouteDrawer.drawRoute(listener, startPosition, endPosition);
	}

	protected GoogleMap getMap() {
		if (mapFragment != null) {
			return mapFragment.getMap();
		}
		return null;
	}

	public void setTrafficEnabled(boolean state) {
		if (mapFragment != null) {
			GoogleMap map = mapFragment.getMap();
			if (map != null) {
				map.setTrafficEnabled(state);
			}
		}
	}

	public void setBuildingsEnable(boolean state) {
		if (mapFragment != null) {
			GoogleMap map = mapFragment.getMap();
			if (map != null) {
				map.setBuildingsEnabled(state);
			}
		}
	}

	/**
	 * Sets follow mode, swaps the button image, and when following recentres on the latest fix.
	 * fallowButton must already exist when this is called.
	 */
	@SuppressWarnings("deprecation")
	public void updateFallowMode(boolean state) {
		fallowCurrentLocation = state;
		if (state != fallowCurrentLocation) {
			setFallowCurrentLocation(state);
		}

		if (fallowCurrentLocation) {
			fallowButton.setImageResource(R.drawable.fallow);
			// LocationItem's fix is preferred; a null location makes updateLocation return at
			// once.
			updateLocation(LocationItem.instance == null ? lastLocation : LocationItem.instance.getCurrentLocation());
		} else {
			fallowButton.setImageResource(R.drawable.notfallow);
		}
	}

	/**
	 * Always shares the fix with LocationItem; only in follow mode does it store the fix, recentre
	 * at zoomLevel and redraw.
	 */
	public void updateLocation(Location loc) {
		if (loc == null)
			return;

		if (LocationItem.instance != null) LocationItem.instance.setCurrentLocation(loc);
		if (fallowCurrentLocation) {
			lastLocation = loc;
			if (mapFragment == null) {
				return;
			}
			GoogleMap map = mapFragment.getMap();
			if (map == null) {
				return;
			}
			// Clearing before refreshMap drops the old current-location marker, which refreshMap
			// then redraws at the new fix.
			map.clear();
			CameraPosition.Builder pos = new CameraPosition.Builder();
			pos.target(new LatLng(loc.getLatitude(), loc.getLongitude()));
			pos.zoom(zoomLevel);
			map.animateCamera(CameraUpdateFactory.newCameraPosition(pos.build()));

			refreshMap();
		}

	}

	public MarkerItem getFirstItem() {
		if (items != null && items.size() > 0) {
			return items.elementAt(0);
		}
		return null;
	}

	/**
	 * Answers map-specific names only when the base item returned null; a known name with nothing
	 * to report also returns null.
	 */
	@Override
	public String getProperty(String name) {
		String result = super.getProperty(name);
		if (result != null) {
			return result;
		}

		if (name.compareTo(keySelectedIndex) == 0) {
			if (selectedItem != null) {
				return String.valueOf(selectedItem.id);
			}
		} else if (name.startsWith(keySelectedTableRow)) {
			// Without a selection the first item's row is used.
			MarkerItem item = selectedItem == null ? getFirstItem() : selectedItem;

			if (item != null && item.dataRow != null) {
				// The name must split on '|' into exactly two parts; a second part of "Price"
				// returns the row's "Price" value.
				String[] elem = SystemHelper.splitOn(name, '|');
				if (elem.length == 2) {
					String columnName = elem[1];
					return item.dataRow.getValue(columnName);
				}
			}
		} else if (name.compareTo(keySelectedCoordinate) == 0) {
			if (selectedItem != null) {
				return selectedItem.serialize();
			}
		} else if (name.compareTo(keyMapTypeSetting) == 0) {
			return mapType;
		} else if (name.compareTo(keyCenterCoordinate) == 0) {
			return getCenterCoordinate();
		} else if (name.compareTo(keyCenterLatitude) == 0) {
			return getCenterLatitude();
		} else if (name.compareTo(keyCenterLongitude) == 0) {
			return getCenterLongitude();
		}

		return result;
	}

	public int getMarkerId(ImageSource imgSrc) {
		if (imgSrc == null) {
			return -1;
		}
		return imgSrc.cacheKey;
	}

	/**
	 * Writes four PROPERTY elements: map type, latitude and longitude column names, and the marker
	 * image with its cache key.
	 */
	@Override
	public Element appendPropertiesXml(Document doc, Element item) {
		Element element = super.appendPropertiesXml(doc, item);

		Element mapTypeProp = doc.createElement("PROPERTY");
		mapTypeProp.setAttribute("Name", keyMapTypeSetting);
		mapTypeProp.setAttribute("Value", mapType);
		element.appendChild(mapTypeProp);
		// write item attributes
		Element latProp = doc.createElement("PROPERTY");
		latProp.setAttribute("Name", ItemLatitudeKey);
		latProp.setAttribute("Value", itemLatitudeName);
		element.appendChild(latProp);

		Element lngProp = doc.createElement("PROPERTY");
		lngProp.setAttribute("Name", ItemLongitudeKey);
		lngProp.setAttribute("Value", itemLongitudeName);
		element.appendChild(lngProp);

		Element image = doc.createElement("PROPERTY");
		image.setAttribute("Name", MarkerResourceKey);
		image.setAttribute("Value", "" + getMarkerId(markerImage));
		markerImage.writeXml(doc, image);
		element.appendChild(image);

		return element;
	}

	/**
	 * Rebuilds the view from scratch: the selection is reset, the container and buttons are
	 * removed, items are reloaded and a new container and buttons are added.
	 */
	@Override
	public void refreshData() {
		// reset selected item and all else
		selectedItem = null;
		removeContainerView();
		removeButtons();
		if (getDataSource() != null) {
			// loadItems draws nothing here, because the fragment was removed; the new fragment's
			// onMapReady draws the markers.
			loadItems(getDataSource().getTable());
		}
		addContainerView();
		addTypeToggleButton();
		addFallowButton();
	}

	/**
	 * Clearing both fields lets the add methods create new buttons, since they do so only when the
	 * field is null.
	 */
	public void removeButtons() {
		removeView(fallowButton);
		removeView(typeToggleButton);
		typeToggleButton = null;
		fallowButton = null;
	}

	/**
	 * Reads PROPERTY children only; each unknown property name is passed on to the base item as a
	 * single node.
	 */
	@Override
	public void readPropertiesXml(Node node) {
		NodeList list = node.getChildNodes();
		for (int ix = 0; ix < list.getLength(); ix++) {
			Node child = list.item(ix);
			if (child.getNodeName().compareTo("PROPERTY") == 0) {
				String propertyName = child.getAttributes()
						.getNamedItem("Name").getNodeValue();
				String propertyValue = child.getAttributes()
						.getNamedItem("Value").getNodeValue();
				if (propertyName.compareTo(keyMapTypeSetting) == 0) {
					setMapType(propertyValue);

				} else if (propertyName.compareTo(ItemLatitudeKey) == 0) {
					itemLatitudeName = propertyValue;

				} else if (propertyName.compareTo(ItemLongitudeKey) == 0) {
					itemLongitudeName = propertyValue;

				} else if (propertyName.compareTo(ZoomLevelKey) == 0) {
					// A non-numeric zoom level or marker resource id makes Integer.parseInt throw.
					zoomLevel = Integer.parseInt(propertyValue);

				} else if (propertyName.compareTo(ZoomPointKey) == 0) {

					zoomTarget = propertyValue;
				} else if (propertyName.compareTo(MarkerResourceKey) == 0) {
					setMarkerResource(markerImage, Integer.parseInt(propertyValue));
					markerImage.readXml(child);
				} else if (propertyName.compareTo(MarkerWidthKey) == 0) {
					markerWidthName = propertyValue;
				} else if (propertyName.compareTo(MarkerHeightKey) == 0) {
					markerHeightName = propertyValue;
				} else if (propertyName.compareTo(FallowImageVisibleKey) == 0) {
					fallowImageVisible = Boolean.parseBoolean(propertyValue);
				} else if (propertyName.compareTo(TypeToggleVisibleKey) == 0) {
					typeToggleVisible = Boolean.parseBoolean(propertyValue);
				} else {	
					super.readPropertiesXml(child);
				}
			}
		}
	}
	
	/**
	 * Maps each stored Id to its runtime id and lets the matching panel child, or the panel
	 * itself, read its XML and take this item's data source.
	 */
	@Override
	public void readSubObjectsXml(Node parent) {
		NodeList list = parent.getChildNodes();
		for (int ix = 0; ix < list.getLength(); ix++) {
			Node child = list.item(ix);
			int rId = Integer.parseInt(child.getAttributes()
					.getNamedItem("Id").getNodeValue());
			int iId = IdMapper.getInstance().getMapped(
					IdMapper.itemIds, rId);
			FlexItem newItem = this.annotationPanel.findItemById(iId);
			if (newItem == null) {
				if (this.annotationPanel.getId() == iId) {
					newItem = this.annotationPanel;
				}
			}
			if (newItem != null) {
				newItem.readXml(child);
				// A missing data source throws here, and that item is simply left without one.
				try {
					newItem.setDataSourceId(getDataSource().id);
				} catch (Exception e) {
				}
			}
		}
		// Runs once after every child has been read.
		this.annotationPanel.detachDimensions();
	}

	/**
	 * Builds the panel's layout: "Annotation" children are created inside the panel, while
	 * "AnnotationPage" reconfigures the panel itself; any other mode is skipped.
	 */
	@Override
	public void readSubObjectsLayout(Node parent) {
		NodeList list = parent.getChildNodes();
		for (int ix = 0; ix < list.getLength(); ix++) {
			Node child = list.item(ix);
			int rId = Integer.parseInt(child.getAttributes()
					.getNamedItem("Id").getNodeValue());
			int iId = IdMapper.getInstance().getMapped(
					IdMapper.itemIds, rId);

			String itemName = child.getAttributes().getNamedItem("Name")
					.getNodeValue();

			String rlId = child.getAttributes()
					.getNamedItem("RelativeLayoutId").getNodeValue();
			int irlId = IdMapper.getInstance().getMapped(
					IdMapper.itemIds, Integer.parseInt(rlId));
			String regionType = child.getAttributes()
					.getNamedItem("Type").getNodeValue();
			String subObjectMode = child.getAttributes()
					.getNamedItem("SubObjectMode").getNodeValue();
			FlexItem newItem = null;

			if (subObjectMode.compareTo(AnnotationMode) == 0) {
				// read in annotationPanel mode
				newItem = annotationPanel.createItem(iId, regionType, child);
			} else if (subObjectMode.compareTo(AnnotationMode + "Page") == 0) {
				// The panel takes the mapped id and its own layout, then is sized to wrap content.
				FlexItem subPage = annotationPanel;
				subPage.id = iId;
				subPage.readLayoutXml(child);
				prepareAnnotationPage(annotationPanel);
			}
			if (newItem != null) {
				newItem.setRelativeLayoutId(irlId);
				newItem.readLayoutXml(child);
			}
		}
	}

	/**
	 * Creates a sub-page registered with the activity's page controller, at the given size and
	 * with no default focus.
	 */
	public LayoutItemLoader createAnnotationView(String name, int width,
			int height) {
		LayoutItemLoader subPage = new LayoutItemLoader(FlexItem.appContext, 0);
		DynamicActivity.instance.pageController.addSubPage(subPage);

		subPage.setBounds(0, 0, width, height);
		subPage.setDeafultFocus(null);
		return subPage;
	}

	public MarkerItem createMarkerItem(int id, String latitude, String longitude) {
		MarkerItem item = new MarkerItem(this, id, latitude,
				longitude, "", "", "");
		addMarkerItem(item);
		return item;
	}

	public void addMarkerItem(MarkerItem item) {
		if (items == null) {
			items = new Vector<MarkerItem>();
		}
		items.add(item);
	}

	/**
	 * Replaces all items with one per non-null row, resolving the latitude and longitude templates
	 * per row, then redraws. A null table leaves the current items unchanged.
	 */
	public void loadItems(final DataTable table) {
		// clear out existing items
		if (table == null) {
			return;
		}
		int rowCount = table.rowCount();
		clearItems();

		for (int ix = 0; ix < rowCount; ix++) {
			final Row row = table.getRow(ix);
			if (row == null)
				continue;
			// The row index becomes the item id, which getItem and the selection lookup rely on.
			MarkerItem newItem = createMarkerItem(ix,
					resolveTemplate(row, itemLatitudeName),
					resolveTemplate(row, itemLongitudeName));

			newItem.bind(row);
		}
		refreshMap();

		if (selectedItem != null) {
			// Re-resolves the selection by id, so a row at the same index is chosen in the new
			// data, or null if that index no longer exists.
			selectedItem = getItem(selectedItem.id);
		}
	}

	/**
	 * Unlike drawDirections, this adds the route to any earlier polylines instead of replacing
	 * them.
	 */
	public void drawRoute(final DataTable table, String latitudeColumnName,
			String longitudeColumnName) {
		RouteDrawer.RouteReadyListener listener = new RouteDrawer.RouteReadyListener() {
			@Override
			public void onRouteReady(PolylineOptions routePolyline) {
				GoogleMap map = MapItem.this.mapFragment
						.getMap();
				if (map == null) {
					return;
				}
				Polyline polyline = map
						.addPolyline(routePolyline);
				polylineOptions.add(routePolyline);
				polylines.add(polyline);
				updateCamera();
			}
		};
		RouteDrawer.drawRoute(listener, table, latitudeColumnName,
				longitudeColumnName);
	}

	/**
	 * Removes the drawn polylines and forgets their options, so refreshMap will not redraw them.
	 */
	public void clearPolylines() {
		if (!polylines.isEmpty()) {
			for (Polyline current : polylines) {
				current.remove();
			}
			polylines.clear();
			polylineOptions.clear();
		}
	}

	/**
	 * Gives each panel child the row behind the item at this row index; nothing happens when the
	 * item, the panel or its row is missing.
	 */
	public void dispatchItemData(int markerIndex) {
		MarkerItem targetItem = getItem(markerIndex);
		if (targetItem != null && annotationPanel != null
				&& targetItem.dataRow != null) {

			if (annotationPanel.items != null) {
				for (Enumeration<FlexItem> e = annotationPanel.items
						.elements(); e.hasMoreElements();) {
					FlexItem currentItem = e.nextElement();
					if (currentItem != null) {
						currentItem.setTableRow(targetItem.dataRow);
					}
				}
			}
		}

	}

	/**
	 * Projects the pixel at the centre of the fragment's root view to a coordinate, formatted as
	 * "latitude;longitude"; a fixed string is returned when the map or view is missing.
	 */
	public String getCenterCoordinate() {
		GoogleMap map = getMap();
		if (map == null) {
			return "41.046314;29.007246";
		}
		View rootView = mapFragment.getRootView();
		if (rootView == null) {
			return "41.046314;29.007246";
		}
		// For a 1080 by 1920 view the point is (540, 960).
		Point targetPoint = new Point();
		targetPoint.x = rootView.getWidth() / 2;
		targetPoint.y = rootView.getHeight() / 2;
		LatLng coord = map.getProjection().fromScreenLocation(targetPoint);
		return String.valueOf(coord.latitude) + ";" + String.valueOf(coord.longitude);
	}

	public String getCenterLatitude() {
		GoogleMap map = getMap();
		if (map == null) {
			return "41.046314";
		}
		View rootView = mapFragment.getRootView();
		if (rootView == null) {
			return "41.046314";
		}
		Point targetPoint = new Point();
		targetPoint.x = rootView.getWidth() / 2;
		targetPoint.y = rootView.getHeight() / 2;
		LatLng coord = map.getProjection().fromScreenLocation(targetPoint);
		return String.valueOf(coord.latitude);
	}

	public String getCenterLongitude() {
		GoogleMap map = getMap();
		if (map == null) {
			return "29.007246";
		}
		View rootView = mapFragment.getRootView();
		if (rootView == null) {
			return "29.007246";
		}
		Point targetPoint = new Point();
		targetPoint.x = rootView.getWidth() / 2;
		targetPoint.y = rootView.getHeight() / 2;
		LatLng coord = map.getProjection().fromScreenLocation(targetPoint);
		return String.valueOf(coord.longitude);
	}

	public MapFragment getMapFragment() {
		return mapFragment;
	}

	/**
	 * Any non-positive parsed dimension, such as 0 or -1, falls back to 64.
	 */
	public int getMarkerWidth() {
		int value = DynamicActivity.instance
				.parseDimension(markerWidthName);
		return value <= 0 ? 64 : value;
	}

	public int getMarkerHeight() {
		int value = DynamicActivity.instance
				.parseDimension(markerHeightName);
		return value <= 0 ? 64 : value;
	}

	/**
	 * Loaded on first use and shared by every instance through the static field.
	 */
	public Drawable getDefaultDrawable() {
		if (defaultDrawable == null) {
			defaultDrawable = getResources().getDrawable(
					R.drawable.current_loc);
		}
		return defaultDrawable;
	}

	public void setFocusedItem(int index) {
		setFocusedItem(getItem(index));
	}

	/**
	 * On each change the old item is deselected; picking the same item again fires
	 * ON_ITEM_SELECTED, otherwise ON_ANNOTATION_CLOSE. A non-null item then fires
	 * ON_ANNOTATION_OPEN. Panel children always hear an event before this item does.
	 */
	public void setFocusedItem(MarkerItem item) {
		if (selectedItem != null) {
			selectedItem.setSelected(false);
			if (selectedItem.equals(item)) {
				notifyChildren(EventBinding.ON_ITEM_SELECTED);
				fireEvent(EventBinding.ON_ITEM_SELECTED);
			} else {
				notifyChildren(EventBinding.ON_ANNOTATION_CLOSE);
				fireEvent(EventBinding.ON_ANNOTATION_CLOSE);
			}
		}
		if (item != null) {
			item.setSelected(true);
			selectedItem = item;
			notifyChildren(EventBinding.ON_ANNOTATION_OPEN);
			fireEvent(EventBinding.ON_ANNOTATION_OPEN);
		}
		// Passing null therefore clears the selection after the close events.
		selectedItem = item;
	}

	public void setFallowCurrentLocation(boolean fallowCurrentLocation) {
		this.fallowCurrentLocation = fallowCurrentLocation;
	}

	public void setMapType(String newMapType) {
		if (newMapType != null) {
			mapType = newMapType;

		}
	}

	/**
	 * Starts the background download; errors from starting the task are printed and ignored.
	 */
	public void fetchGeoJson(String formattedUrl) {
		try {
			JsonFetchTask fetchTask = new JsonFetchTask();
			fetchTask.execute(formattedUrl);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void loadDataSourceItem() {
		if (getDataSource() != null) {
			loadItems(getDataSource().getTable());
		}
	}

	/**
	 * Created once, even when hidden, so toggleMapType always has a button whose image it can set.
	 * Its image is set in onMapReady and by toggleMapType.
	 */
	public void addTypeToggleButton() {
		if (typeToggleButton == null) {	
			typeToggleButton = new ImageView(FlexItem.appContext);
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
					DynamicActivity.instance.scaleToBaseWidth(128),
					DynamicActivity.instance.scaleToBaseWidth(128));

			setMapType(mapType);

			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			addView(typeToggleButton, buttonParams);
			if (!typeToggleVisible) {
				typeToggleButton.setVisibility(View.GONE);
			}

			typeToggleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (typeToggleButton != null) {
						toggleMapType();
					}
				}
			});
		}
	}

	/**
	 * Switches on the map's current type, not on mapType, so the mapType property keeps the
	 * configured value.
	 */
	public void toggleMapType() {
		if (mapFragment == null) {
			return;
		}
		if (mapFragment.getMap() == null) {
			return;
		}
		GoogleMap map = mapFragment.getMap();
		// 2 is the satellite map type
		if (map.getMapType() == 2) {
			// Switching to the normal map shows the uydu image; switching to satellite shows
			// harita.
			map.setMapType(1);
			typeToggleButton.setImageResource(R.drawable.uydu);
		} else {
			map.setMapType(2);
			typeToggleButton.setImageResource(R.drawable.harita);
		}
	}

	/**
	 * Created only once and only when showFallowButton is set; the initial follow mode comes from
	 * whether zoomTarget is "Current Location".
	 */
	public void addFallowButton() {
		if (showFallowButton) {
			if (fallowButton == null) {
				fallowButton = new ImageView(FlexItem.appContext);
				
				RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
						DynamicActivity.instance.scaleToBaseWidth(64),
						DynamicActivity.instance.scaleToBaseWidth(64));

				// Called after fallowButton is created, since updateFallowMode sets its image.
				updateFallowMode(zoomTarget.compareTo(CurrentLocationLabel) == 0);

				buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				buttonParams.setMargins(10, 0, 0, 10);

				fallowButton.bringToFront();	
				addView(fallowButton, buttonParams);

				if (!fallowImageVisible) {
					fallowButton.setVisibility(View.GONE);
				}

				// Each click flips follow mode.
				fallowButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (fallowButton != null) {
							updateFallowMode(!fallowCurrentLocation);
						}
					}
				});
			}
		}
	}

	/**
	 * Detaches the container and empties the balloon, marker and polyline stores.
	 */
	@Override
	public void onUnload() {
		removeView(containerLayout);
		if (balloonLayout != null) {
			balloonLayout.removeAllViews();
		}
		markerStore.clear();
		polylineOptions.clear();
		polylines.clear();
	}
}
