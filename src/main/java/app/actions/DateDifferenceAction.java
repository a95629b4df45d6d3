/*
 * Counts the whole days between two dates and expresses the count in the requested unit. Both
 * parameters go through Utilities.getDate, and the millisecond gap is converted to days. Result
 * Type then picks day, week, month or year.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.tools.Utilities;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DateDifferenceAction extends Action {
    private static String firstParamKey = "First Param";
    private static String secondParamKey = "Second Param";
    private static String resultTypeKey = "Result Type";

    public DateDifferenceAction(Context c, int id) {
        super(c, id, Action.DATE_DIFF);
    }

    @Override
    public String execute() {
        try {
            ItemInput pfirst = getProperty(firstParamKey);
            ItemInput presult = getProperty(resultTypeKey);
            ItemInput psecond = getProperty(secondParamKey);
            String fp = "";
            String rt = "";
            String sp = "";
            // Null values become the text "null" through concatenation before parsing.
            if (pfirst!=null) fp += pfirst.getValue();
            if (presult!=null) rt += presult.getValue();
            if (psecond!=null) sp += psecond.getValue();

            Calendar cal1 = Utilities.getDate(fp);
            Calendar cal2 = Utilities.getDate(sp);
            long startTime = cal1.getTimeInMillis();
            long endTime = cal2.getTimeInMillis();
            // Positive when Second Param is later than First Param, negative otherwise.
            long diff = endTime - startTime;
            // TimeUnit conversion truncates toward zero, so a gap of 36 hours counts as 1 day.
            long diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            int outValue = 0;
            if(rt.compareTo("day")==0){
                outValue = (int)diffInDays;
            }
            else if(rt.compareTo("week")==0){
                // Months and years are approximated as 30 and 365 days, and integer division
                // truncates toward zero. For example, 45 days gives 6 weeks, 1 month and 0 years,
                // and -10 days gives -1 week.
                outValue = (int)diffInDays/7;
            }
            else if(rt.compareTo("month")==0){
                outValue = (int)diffInDays/30;
            }
            else if(rt.compareTo("year")==0){
                outValue = (int)diffInDays/365;
            }

            // An unknown Result Type returns "0"; any exception returns null.
            return ""+outValue;
        }catch(Exception ex){
        }
        return null;
    }
}
