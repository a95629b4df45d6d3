/*
 * Formats a Source value with a printf-style Format string in a given locale. The value is treated
 * as a date when the pattern uses %t conversions and as a number otherwise. The inherited
 * valueToFormat replaces the source text when set, and a failed parse or format returns the value
 * unformatted.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FormatAction extends Action {
    private static String sourceKey = "Source";
    private static String localeKey = "Locale";
    private static String formatKey = "Format";

    public FormatAction(Context c, int id) {
        super(c, id, Action.STRING_FORMAT);
    }

    @Override
    public String execute() {
        try {
            ItemInput source = getProperty(sourceKey);
            ItemInput plocale = getProperty(localeKey);
            ItemInput pformat = getProperty(formatKey);
            // Locale defaults to the "tr" language code.
            String value, locale = "tr", format = "";
            if(source==null) return null;
            if(plocale!=null && plocale.getValue()!=null) locale = plocale.getValue();
            if(pformat!=null && pformat.getValue()!=null) format = pformat.getValue();
            value = source.getValue();
            if(valueToFormat!=null) value = valueToFormat;

            if(value!=null){
                try{
                    // Date patterns expect the value in yyyy.MM.dd form, e.g. "2024.03.05"; the
                    // Calendar is passed as the single format argument.
                    if(format.contains("%t") || format.contains("%1$t")){
                        DateFormat df = new SimpleDateFormat("yyyy.MM.dd");
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(df.parse(value));
                        value = String.format(new java.util.Locale(locale), format, cal);
                    }
                    else{
                        // A decimal comma is accepted by turning it into a dot before parsing. For
                        // example, "3,5" with format %.2f and locale tr gives "3,50", since that
                        // locale prints a comma separator.
                        value = value.replace(",",".");
                        value = String.format(new java.util.Locale(locale), format, Float.parseFloat(value));
                    }
                }catch(Exception ex){}
            }

            return value;
        }catch(Exception ex){}
        return null;
    }
}
