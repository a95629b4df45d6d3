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
                if (routesLL.size()>0) for (LatLng latlng : routesLL.get(0)) {
                    polylineOptions.add(latlng);
                }
                listener.onRouteReady(polylineOptions);
            }
        });
    }

    // Builds a route from two coordinate columns of a data table
    public static void drawRoute(final RouteReadyListener listener, DataTable table, String src,String dest) {
        RouteTask instance = new RouteTask();
        // init() validates the parameters and starts the task
        instance.init(listener,table,src,dest);
    }

    private static class RouteTask extends AsyncTask<Void, Void, List<LatLng>> {
        RouteReadyListener callback;
        DataTable table;
        String    src;
        String    dest;

        @Override
        protected List<LatLng> doInBackground(Void... params) {
            List<LatLng> list = new ArrayList<>();
            int srcIndex = table.columnIndex(src);
            int destIndex = table.columnIndex(dest);
            for (int i=0;i<table.rowCount();i++)
            {
                Row row = table.getRow(i);
                if (row == null) continue;
                String srcval = row.getValueAt(srcIndex);
                String dstval = row.getValueAt(destIndex);
                if (srcval == null)
                    srcval = "0";
                if (dstval == null)
                    dstval = "0";
                try {
                LatLng lt = new LatLng(Double.parseDouble(srcval.replace(",", ".")),Double.parseDouble(dstval.replace(",", ".")));
                list.add(lt);
                } catch (NumberFormatException ex) { } // a malformed row gets no point (as MarkerItem), not a crash of the task
            }
            return list;
        }

        public void init(RouteReadyListener result, DataTable table,String src,String dst) {
            this.callback = result;
            this.table = table;
            this.src = src;
            this.dest = dst;
            if (callback == null || table == null || src == null || dest == null)
                throw new NullPointerException("Control initialize parameter, maybe null value contains");
            execute();
        }

        @Override
        protected void onPostExecute(List<LatLng> path) {
            PolylineOptions polylineOptions = null;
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
