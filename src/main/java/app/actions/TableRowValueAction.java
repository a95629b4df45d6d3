/*
 * Fills a text template from the table row of the item named by TableRowObject, delegating the
 * substitution to the item's resolveTemplate.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class TableRowValueAction extends Action {
    private static String tableRowKey = "TableRowObject";
    private static String stringKey = "string";

    public TableRowValueAction(Context c, int id) {
        super(c, id, Action.PREPARE_CONTENT);
    }

    @Override
    public String execute() {

        try {
            ItemInput source = getProperty(tableRowKey);
            ItemInput templateInput = getProperty(stringKey);
            // A missing string input throws here and the method returns null.
            String template = templateInput.getValue();
            String result = "";
            if(source!=null){
                FlexItem item = source.getObject();
                // Without a TableRowObject input, the result is an empty string rather than null.
                result = item.resolveTemplate(item.getTableRow(), template);
            }
            return result;

        }catch(Exception ex){}
        return null;
    }
}
