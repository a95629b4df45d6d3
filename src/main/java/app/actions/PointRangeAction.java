/*
 * Computes the distance between two points that are read as text from the "Point Start" and "Point
 * Stop" properties, and returns it as a string.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.managers.SystemHelper;

public class PointRangeAction extends Action {

    private static String pointStartKey = "Point Start";
    private static String pointStopKey = "Point Stop";

    public PointRangeAction(Context context, int d) {
        super(context, d,CALCULATE_DISTANCE);
    }

    @Override
    public String execute() {
        try {
            ItemInput pointInput1 = getProperty(pointStartKey);
            ItemInput pointInput2 = getProperty(pointStopKey);

            // A missing property leaves its point as the empty string, which is still passed on to
            // distanceFromStrings.
            String point1 = "";
            if(pointInput1 != null) {
                point1 += pointInput1.getValue();
            }

            String point2 = "";
            if(pointInput2 != null) {
                point2 += pointInput2.getValue();
            }

            // Any exception from parsing or computing returns null instead of a number.
            return ""+ SystemHelper.distanceFromStrings(point1, point2);
        } catch (Exception e) {
        }
        return null;

    }

}
