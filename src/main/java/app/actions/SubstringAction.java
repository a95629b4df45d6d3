/*
 * Cuts the String input between firstIndex and endIndex and returns the piece, or null when an
 * index input is missing, non-numeric or out of range.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class SubstringAction extends Action {
    private static String stringKey = "String";
    private static String firstIndexKey = "firstIndex";
    private static String endIndexKey = "endIndex";

    public SubstringAction(Context c, int id) {
        super(c, id, Action.SUBSTRING);
    }

    @Override
    public String execute() {
        try {
            ItemInput source = getProperty(stringKey);
            ItemInput pfirst = getProperty(firstIndexKey);
            ItemInput pend = getProperty(endIndexKey);
            int start = Integer.parseInt(pfirst.getValue());
            int end = Integer.parseInt(pend.getValue());
            String value = "";
            if(source!=null) value = source.getValue();
            // start is inclusive and end exclusive, e.g. "abcdef" with 1 and 4 gives "bcd".
            // Without a String input the source is empty, so only indexes 0 and 0 succeed.
            return value.substring(start, end);
        }catch(Exception ex){}
        return null;
    }
}
