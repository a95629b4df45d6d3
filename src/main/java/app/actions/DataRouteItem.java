/*
 * Draws a route on a map item from the rows of a data table. execute collects the map, the
 * data-source item and the names of the latitude and longitude columns. It then hands the source's
 * table and both column names to the map's drawRoute.
 */
package app.actions;

import android.content.Context;

import app.map.MapItem;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class DataRouteItem extends Action {
    //Cut Properties//
    private static String mapKey = "Map";
    private static String dataSourceKey = "Data Source";
    private static String latitudeKey = "Column Latitude";
    private static String longitudeKey = "Column Longitude";
    //End Cut Properties//
    public DataRouteItem(Context context , int id) {
        super(context, id , DRAW_POLYLINE);
    }

    @Override
    public String execute(){
        try{
            //Get map
            ItemInput propertyMap = getProperty(mapKey);
            ItemInput propertySource = getProperty(dataSourceKey);
            //Columns
            ItemInput propertyLatitude = getProperty(latitudeKey);
            ItemInput propertyLongitude = getProperty(longitudeKey);
            // Each column name stays empty when its property is absent.
            String latitude = "";
            String longitude = "";
            if(propertyLatitude != null){
                latitude += propertyLatitude.getValue();
            }
            if(propertyLongitude != null){
                longitude += propertyLongitude.getValue();
            }
            if(propertyMap != null){
                FlexItem item = propertyMap.getObject();
                if(item != null){
                    // Only items of the map type are drawn on; other types are ignored.
                    if(item.type.compareTo(FlexItem.keyMapType)==0){
                        MapItem mapItem = (MapItem) item;
                        // A missing Data Source property or item makes this call throw, and the
                        // catch ends the action without drawing.
                        mapItem.drawRoute(propertySource.getObject().getDataSource().getTable() , latitude , longitude);
                    }
                }
            }
        }catch(Exception e){

        }
        return null;
    }
}
