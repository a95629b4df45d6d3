/*
 * Action that copies the text value of its Source input into the item bound to its Assign input,
 * repositioning that item's data source with clampDataSourceSeek and then refreshing it. toString
 * labels the action with its type and its Source input.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class AssignValue extends Action {

    private static String sourceKey = "Source";
    private static String assignKey = "Assign";

    public AssignValue(Context context, int action_id) {
        super(context, action_id, MOVE);
    }

    @Override
    public String execute() {
        try{
            ItemInput source = getProperty(sourceKey);
            ItemInput assign = getProperty(assignKey);
            // Defaults to an empty string, so a missing Source still drives the seek on the Assign
            // item; any exception from either input or the item is swallowed.
            String sVal = "";
            if(source != null) sVal = source.getValue();
            if(assign != null){
                assign.getObject().clampDataSourceSeek(sVal);
                assign.getObject().refreshData();
            }
        }catch (Exception ex){

        }
        return null;
    }

    @Override
    public String toString() {
        String s = actionType;

        if(s.compareTo("") != 0) {
            ItemInput ii = getProperty(sourceKey);

            if (ii != null) {
                s += " (" + ii.toString() + ")";
            }

            return s;
        }
        else
            return super.toString();
    }

}
