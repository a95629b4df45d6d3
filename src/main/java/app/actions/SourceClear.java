/*
 * Action that moves the data source of the Source input's item to its last position with
 * seekToLast and then calls refreshData; a missing input does nothing and exceptions are
 * swallowed.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class SourceClear extends Action{

    private static String sourceKey = "Source";

    public SourceClear(Context context, int action_id) {
        super(context, action_id, MOVE_LAST);
    }

    @Override
    public String execute() {
        try {
            ItemInput ii = getProperty(sourceKey);
            if (ii != null) {
                ii.getObject().seekToLast();
                ii.getObject().refreshData();
            }
        } catch (Exception ex) {

        }
        return null;
    }

}
