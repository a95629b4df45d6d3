/*
 * Builds blue geodesic polylines for the map and hands them to a RouteReadyListener. One drawRoute
 * asks RouteRequest for a car route between two "lat;lon" strings and draws the first route it
 * returns. The other reads a DataTable's coordinate columns in a RouteTask off the UI thread and
 * draws those points in row order. Line width is scaled by DynamicActivity.instance in both cases.
 */
package app.map;

import android.graphics.Color;
import android.os.AsyncTask;

import app.data.DataTable;
import app.data.Row;
import app.route.RouteRequest;
import app.route.RouteResultListener;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.SystemHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RouteDrawer {

    public interface RouteReadyListener
    {
        void onRouteReady(PolylineOptions routeLine);
    }

    // Requests a "car" route between two "lat;lon" coordinates
    public static void drawRoute(final RouteReadyListener listener, String cord1,String cord2)
    {
        // Commas become dots before splitting, so "52,5;13,4" yields 52.5 and 13.4. A malformed
        // number throws NumberFormatException here, before any request is made.
        String [] latlon = SystemHelper.splitOn(cord1.replace(",", "."),';');
        double srclat = Double.parseDouble(latlon[0]);
        double srclon = Double.parseDouble(latlon[1]);
        String [] latlon2 = SystemHelper.splitOn(cord2.replace(",", "."),';');
        double destlat = Double.parseDouble(latlon2[0]);
        double destlon = Double.parseDouble(latlon2[1]);
        final PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width((float) DynamicActivity.instance.scaleToWidth(6));
        polylineOptions.color(Color.BLUE);
        polylineOptions.geodesic(true);
        new RouteRequest(new LatLng(srclat, srclon), new LatLng(destlat, destlon), "car", new RouteResultListener(){
            @Override public void onRoutesFound(final LinkedList<LinkedList<LatLng>> routesLL) {
                // Only the first route is used. When no routes are found, the listener still
                // receives a polyline with no points.
                if (routesLL.size()>0) for (LatLng latlng : routesLL.get(0)) {
                    polylineOptions.add(latlng);
                }
                listener.onRouteReady(polylineOptions);
            }
        });
    }

    // Builds a route from two coordinate columns of a data table
    public static void drawRoute(final RouteReadyListener listener, DataTable table, String latitudeColumn,String longitudeColumn) {
        // Each call creates a new task, because an AsyncTask can be executed only once.
        RouteTask instance = new RouteTask();
        // init() validates the parameters and starts the task
        instance.init(listener,table,latitudeColumn,longitudeColumn);
    }

    private static class RouteTask extends AsyncTask<Void, Void, List<LatLng>> {
        RouteReadyListener callback;
        DataTable table;
        String    latitudeColumn;
        String    longitudeColumn;

        /**
         * Runs on a background thread. A null row is skipped, but a missing cell counts as "0", so
         * it still adds a point at that coordinate.
         */
        @Override
        protected List<LatLng> doInBackground(Void... params) {
            List<LatLng> list = new ArrayList<>();
            int latitudeIndex = table.columnIndex(latitudeColumn);
            int longitudeIndex = table.columnIndex(longitudeColumn);
            for (int i=0;i<table.rowCount();i++)
            {
                Row row = table.getRow(i);
                if (row == null) continue;
                String latitude = row.getValueAt(latitudeIndex);
                String longitude = row.getValueAt(longitudeIndex);
                if (latitude == null)
                    latitude = "0";
                if (longitude == null)
                    longitude = "0";
                try {
                LatLng lt = new LatLng(Double.parseDouble(latitude.replace(",", ".")),Double.parseDouble(longitude.replace(",", ".")));
                list.add(lt);
                } catch (NumberFormatException ex) { } // a malformed row gets no point (as MarkerItem), not a crash of the task
            }
            return list;
        }

        /**
         * The fields are set before the null check, and the exception is thrown before execute, so
         * an invalid call starts no task. execute must be called from the UI thread.
         */
        public void init(RouteReadyListener result, DataTable table,String latitudeColumn,String longitudeColumn) {
            this.callback = result;
            this.table = table;
            this.latitudeColumn = latitudeColumn;
            this.longitudeColumn = longitudeColumn;
            if (callback == null || table == null || latitudeColumn == null || longitudeColumn == null)
                throw new NullPointerException("Control initialize parameter, maybe null value contains");
            execute();
        }

        @Override
        protected void onPostExecute(List<LatLng> path) {
            PolylineOptions polylineOptions = null;
            // An empty path produces no callback at all, unlike the coordinate-string drawRoute.
            if (!path.isEmpty()) {
                polylineOptions = new PolylineOptions();
                polylineOptions.width((float) DynamicActivity.instance.scaleToWidth(6));
                polylineOptions.color(Color.BLUE);
                polylineOptions.geodesic(true);
                polylineOptions.addAll(path);
            }
            if (polylineOptions != null) callback.onRouteReady(polylineOptions);
        }
    }
}
