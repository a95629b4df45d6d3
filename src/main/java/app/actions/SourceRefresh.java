/*
 * Action that resets the data source position of the Source input's item with resetDataSourceSeek
 * and then calls refreshData; a missing input does nothing and exceptions are swallowed.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class SourceRefresh extends Action{

    private static String sourceKey = "Source";

    public SourceRefresh(Context context, int action_id) {
        super(context, action_id, MOVE_FIRST);
    }

    @Override
    public String execute() {
        try {
            ItemInput ii = getProperty(sourceKey);
            if (ii != null) {
                ii.getObject().resetDataSourceSeek();
                ii.getObject().refreshData();
            }
        } catch (Exception ex) {

        }
        return null;
    }

}
