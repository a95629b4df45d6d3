/*
 * Stops a timer chosen by the Source input and describes itself by that source. init adds
 * ON_SUCCESS and ON_ERROR bindings to the inherited event list. execute checks that the referenced
 * item's type matches the timer type before casting and calling stop, so any other item is
 * ignored.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.TimerItem;

public class ExecuteAction extends Action {
    private static String sourceKey = "Source";

    public ExecuteAction(Context c, int id) {
        // Registered under the STOP_TIMER action type.
        super(c, id, Action.STOP_TIMER);
    }

    @Override
    public void init(){
        EventBinding b1 = new EventBinding(context,EventBinding.ON_SUCCESS);
        events.add(b1);
        EventBinding b2 = new EventBinding(context,EventBinding.ON_ERROR);
        events.add(b2);
    }

    @Override
    public String execute() {
        try {
            ItemInput vsource = getProperty(sourceKey);
            if(vsource!=null){
                FlexItem item = vsource.getObject();
                // The type check guards the cast to TimerItem below.
                if(item!=null && item.type.compareTo(FlexItem.keyTimerType)==0){
                    ((TimerItem) item).stop();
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
        ItemInput in = getProperty(sourceKey);
        if(in!=null) result += " ("+in.toString()+")";
        return result;
    }
}
