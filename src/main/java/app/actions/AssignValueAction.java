/*
 * Copies the value read from the Source input into a property of the object named by the Assign
 * input, then lets that object announce the change. execute reads Source and normalizes it, writes
 * it through setProperty, and fires ON_PROPERTY_CHANGE only when the write is accepted; toString
 * labels the action with its source.
 */
package app.actions;

import android.content.Context;
import android.util.Log;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.ItemInput;

public class AssignValueAction extends Action {
    private static String sourceKey = "Source";
    private static String assignKey = "Assign";

    public AssignValueAction(Context c, int id) {
        super(c, id, Action.CHANGE_VALUE);
    }

    @Override
    public String execute() {
        try {
            ItemInput source = getProperty(sourceKey);
            ItemInput assign = getProperty(assignKey);
            String value = "";
            if(source!=null) {
                value = source.getValue();
                // A literal "null" text is treated as no value, so the target receives an empty
                // string rather than the word null.
                if (value != null && value.compareTo("null")==0) value = "";
            }
            if(assign!=null){
                // The change event fires only when setProperty reports true, so a rejected write
                // raises no event.
                if(assign.getObject().setProperty(assign.property,value)){
                    Log.e("Action", "Change Value : " + value);
                    assign.getObject().fireEvent(EventBinding.ON_PROPERTY_CHANGE);
                }
            }
        }catch(Exception ex){}
        return null;
    }

    @Override
    public String toString(){
        String result = actionType;
        // An empty action type falls back to the inherited description.
        if(result.compareTo("")==0) return super.toString();
        ItemInput in1 = getProperty(sourceKey);
        if (in1!=null) result += " ("+in1.toString()+")";
        return result;
    }
}
