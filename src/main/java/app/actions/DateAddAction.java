/*
 * Shifts a date read from Source by Value units and renders it with a simple day/month/year
 * template. Utilities.getDate parses the source into a Calendar, and the Unit text picks the field
 * to add. The resulting day, month and year then replace the dd, mm and yyyy tokens of Output
 * Format. Any parsing failure, such as a non-numeric Value, ends in the catch and yields null.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.managers.SystemHelper;
import com.quaberix.flexcoder2.tools.Utilities;

import java.util.Calendar;

public class DateAddAction extends Action {
    private static String sourceKey = "Source";
    private static String valueKey = "Value";
    private static String unitKey = "Unit";
    private static String outputFormatKey = "Output Format";

    public DateAddAction(Context c, int id) {
        super(c, id, Action.DATE_ADD);
    }

    @Override
    public String execute() {
        try {
            ItemInput psource = getProperty(sourceKey);
            ItemInput punit = getProperty(unitKey);
            ItemInput pvalue = getProperty(valueKey);
            ItemInput format = getProperty(outputFormatKey);
            String source = "";
            String unit = "";
            String value = "";
            String outFormat = "";
            // Concatenating with "" turns a null value into the text "null", which the format
            // check further down relies on.
            if (psource!=null) source += psource.getValue();
            if (punit!=null) unit += punit.getValue();
            if (pvalue!=null) value += pvalue.getValue();
            if (format!=null) outFormat += format.getValue();
            Calendar cal = Utilities.getDate(source);
            // Unit must be exactly day, week, month or year; any other text leaves the date
            // unchanged. For example, unit week with value 2 adds 14 days.
            if(unit.compareTo("day")==0){
                cal.add(Calendar.DATE, Integer.parseInt(value));
            }
            else if(unit.compareTo("week")==0){
                cal.add(Calendar.DATE, 7*Integer.parseInt(value));
            }
            else if(unit.compareTo("month")==0){
                // Calendar.add on MONTH clamps to the month's length, e.g. 31 January plus 1 month
                // gives the last day of February.
                cal.add(Calendar.MONTH, Integer.parseInt(value));
            }
            else if(unit.compareTo("year")==0){
                cal.add(Calendar.YEAR, Integer.parseInt(value));
            }
            int day = -1, month = -1, year = -1;
            if(cal!=null){
                day = cal.get(Calendar.DAY_OF_MONTH);
                // Calendar months are zero-based, so one is added to get 1 to 12.
                month = cal.get(Calendar.MONTH) + 1;
                year = cal.get(Calendar.YEAR);
            }
            // An empty or "null" format falls back to dd.mm.yyyy.
            if(outFormat.length()==0 || (outFormat!=null && outFormat.compareTo("null")==0)) outFormat = "dd.mm.yyyy";

            // Tokens are lowercase and replaced in the order dd, mm, yyyy; mm stands for the month
            // here, not minutes. replaceAll treats each token as a regular expression, which makes
            // no difference because the tokens hold only letters.
            outFormat = outFormat.replaceAll("dd", SystemHelper.twoDigits(day));
            outFormat = outFormat.replaceAll("mm", SystemHelper.twoDigits(month));
            outFormat = outFormat.replaceAll("yyyy", ""+year);

            return outFormat;
        }catch(Exception ex){
        }
        return null;
    }
}
