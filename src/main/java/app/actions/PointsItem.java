/*
 * Asks a map item for directions between two points. execute reads the Source map and the Point
 * Start and Point Stop values, and passes both to drawDirections when the source is of the map
 * type.
 */
package app.actions;

import android.content.Context;

import app.map.MapItem;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class PointsItem extends Action {
    //Cut Properties//
    private static String sourceKey = "Source";
    private static String pointStartKey = "Point Start";
    private static String pointStopKey = "Point Stop";
    //End Cut Properties//
    public PointsItem(Context context , int id) {
        super(context, id , DRAW_ROUTE);
    }

    @Override
    public String execute(){
        try{
            //Get Source
            ItemInput propertySource = getProperty(sourceKey);

            //Columns
            ItemInput propertyPointStart = getProperty(pointStartKey);
            ItemInput propertyPointStop = getProperty(pointStopKey);
            // Each point stays empty when its property is absent, so drawDirections still receives
            // two strings.
            String pointStart = "";
            String pointStop = "";
            if(propertyPointStart != null){
                pointStart += propertyPointStart.getValue();
            }
            if(propertyPointStop != null){
                pointStop += propertyPointStop.getValue();
            }
            if(propertySource != null){
                FlexItem item = propertySource.getObject();
                if(item != null){
                    // Non-map items are ignored; any exception ends the action with no event and a
                    // null result.
                    if(item.type.compareTo(FlexItem.keyMapType)==0){
                        MapItem mapItem = (MapItem) item;
                        mapItem.drawDirections(pointStart, pointStop);
                    }
                }
            }
        }catch(Exception e){

        }
        return null;
    }
}
