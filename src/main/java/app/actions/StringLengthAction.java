/*
 * Returns the character count of the Source value as text, e.g. "hello" gives "5"; a missing
 * input, a null value or an exception gives "0".
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class StringLengthAction extends Action {
    private static String sourceKey = "Source";

    public StringLengthAction(Context c, int id) {
        super(c, id, Action.STRING_LENGTH);
    }

    @Override
    public String execute() {
        try {
            ItemInput source = getProperty(sourceKey);
            if(source!=null){
                String value = source.getValue();
                if(value!=null){
                    // Counts UTF-16 code units, so a character outside the basic plane counts as
                    // 2.
                    return ""+value.length();
                }

            }
        }catch(Exception ex){}
        return "0";
    }
}
