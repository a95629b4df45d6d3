/*
 * Produces a date string chosen by the Date Type input: today, today with the time, the month's
 * first or last day, or a fixed offset of 7 or 30 days either side. Each offset case turns the day
 * distance into seconds and hands it to SystemHelper.dateAfterSeconds to render the resulting
 * date. A missing input yields an empty string.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.managers.SystemHelper;

public class DateTypeAction extends Action {
    private static String dateTypeKey = "Date Type";

    public DateTypeAction(Context c, int id) {
        super(c, id, Action.DATE);
    }

    @Override
    public String execute() {
        try {
            ItemInput property = getProperty(dateTypeKey);
            String strDate = "";
            String p = "";
            // Prefixing with "" turns a null value into the text "null", which then matches no
            // case and is returned as is.
            if(property!=null) p = ""+property.getValue();
            else return strDate;
            // an unrecognised date type is returned unchanged
            strDate = p;
            if(p.compareTo("getDate")==0){
                strDate = SystemHelper.todayDate();
            }
            else if(p.compareTo("getDateTime")==0){
                strDate = SystemHelper.todayDate() + " " + SystemHelper.currentTimeHhMmSs();
            }
            else if(p.compareTo("firstDayOfMonth")==0){
                int day = SystemHelper.getDayOfMonth();
                // Moves back to day 1 of the month: on day 15 the delta is (1-15)*86400 = -1209600
                // seconds, i.e. 14 days earlier.
                long delta = (1-day)*24*60*60;
                strDate = SystemHelper.dateAfterSeconds(delta);
            }
            else if(p.compareTo("lastDayOfMonth")==0){
                int day = SystemHelper.getDayOfMonth();
                // max is the number of days in the current month, so on 15 April (30 days) the
                // delta is 15 days, reaching the 30th.
                int max = SystemHelper.daysInMonth(SystemHelper.currentMonth(),SystemHelper.currentYear());
                long delta = (max-day)*24*60*60;
                strDate = SystemHelper.dateAfterSeconds(delta);
            }
            else if(p.compareTo("30DaysAgo")==0){
                // Offsets are in seconds: 30 days is 2592000 and 7 days is 604800, both well
                // within int range before widening to long.
                long delta = -30*24*60*60;
                strDate = SystemHelper.dateAfterSeconds(delta);
            }
            else if(p.compareTo("30DaysLater")==0){
                long delta = 30*24*60*60;
                strDate = SystemHelper.dateAfterSeconds(delta);
            }
            else if(p.compareTo("7DaysAgo")==0){
                long delta = -7*24*60*60;
                strDate = SystemHelper.dateAfterSeconds(delta);
            }
            else if(p.compareTo("7DaysLater")==0){
                long delta = 7*24*60*60;
                strDate = SystemHelper.dateAfterSeconds(delta);
            }
            return strDate;
        }catch(Exception e){}
        return null;
    }
}
