/*
 * Reparses a date string with a caller-given input pattern and re-renders it as a localized date
 * part and time part. execute gathers Source, Locale, Input Format and the two output formats, and
 * lets the inherited valueToFormat override the source text. It then builds the date text and
 * appends the time text. When parsing or formatting fails, the inner catch keeps whatever value
 * held at that point, so the unconverted input comes back rather than null.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateConvertAction extends Action {
    private static String sourceKey = "Source";
    private static String localeKey = "Locale";
    private static String inputFormatKey = "Input Format";
    /**
     * Public, unlike the other keys, so other code can refer to these property names.
     */
    public static String outputDateFormatKey = "Output Date Format";
    public static String outputTimeFormatKey = "Output Time Format";

    public DateConvertAction(Context c, int id) {
        super(c, id, Action.DATE_FORMAT);
    }

    @Override
    public String execute() {
        try {
            ItemInput source = getProperty(sourceKey);
            ItemInput plocale = getProperty(localeKey);
            ItemInput pdateFormat = getProperty(outputDateFormatKey);
            ItemInput ptimeFormat = getProperty(outputTimeFormatKey);
            ItemInput pinputFormat = getProperty(inputFormatKey);

            // Locale defaults to the "tr" language code when none is given.
            String value, locale = "tr", dformat = "", tformat = "", inputformat = "";
            if(source==null) return null;
            if(plocale!=null && plocale.getValue()!=null) locale = plocale.getValue();
            if(pdateFormat!=null && pdateFormat.getValue()!=null) dformat = pdateFormat.getValue();
            if(ptimeFormat!=null && ptimeFormat.getValue()!=null) tformat = ptimeFormat.getValue();
            if(pinputFormat!=null && pinputFormat.getValue()!=null) inputformat = pinputFormat.getValue();
            value = source.getValue();
            // A non-null valueToFormat takes precedence over the Source value.
            if(valueToFormat!=null) value = valueToFormat;

            if(value!=null){
                try {
                    // Any SimpleDateFormat pattern is accepted, e.g. input format yyyy-MM-dd
                    // parses "2024-03-05".
                    DateFormat df = new SimpleDateFormat(inputformat);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(df.parse(value));
                    if(dformat.compareTo("None")!=0){
                        // Both presets print the month name rather than its number: %te gives the
                        // day without padding, and %tb gives the short and %tB the full month name
                        // in the chosen locale. With locale en, the second preset turns 5 March
                        // 2024 into "5 March 2024".
                        if(dformat.compareTo("dd MM yyyy")==0){
                            value = String.format(new java.util.Locale(locale), "%1$te %1$tb %1$tY", cal);
                        }
                        else if(dformat.compareTo("dd MMMM yyyy")==0){
                            value = String.format(new java.util.Locale(locale), "%1$te %1$tB %1$tY", cal);
                        }
                        else value = (new SimpleDateFormat(dformat)).format(cal.getTime());
                    }
                    else value = "";
                    if(tformat.compareTo("None")!=0){
                        String v = (new SimpleDateFormat(tformat)).format(cal.getTime());
                        // The time part is joined to the date with one space, or stands alone when
                        // the date part is empty.
                        if(value.compareTo("")!=0) value += " " +v;
                        else value = v;
                    }
                }catch(Exception ex){}
            }

            return value;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
}
