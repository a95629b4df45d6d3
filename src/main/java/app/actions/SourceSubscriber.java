/*
 * Action that starts an image pick on the item bound to its Source input. Only when that item's
 * type is keySnapshotType does it cast the item to ImagePickerItem and call startPick with this
 * action; other items, a missing input and any exception leave it doing nothing. init registers
 * ON_SUCCESS and ON_ERROR, and this class fires neither of them.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ImagePickerItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class SourceSubscriber extends Action {

    private static String sourceKey = "Source";

    public SourceSubscriber(Context context, int action_id) {
        super(context, action_id, SCREEN_CAPTURE);
    }

    @Override
    public void init() {
        events.add(new EventBinding(context, EventBinding.ON_SUCCESS));
        events.add(new EventBinding(context, EventBinding.ON_ERROR));
    }

    @Override
    public String execute() {
        try{
            ItemInput ii = getProperty(sourceKey);
            if(ii != null){
                FlexItem fi = ii.getObject();
                if(fi != null && fi.type.compareTo(FlexItem.keySnapshotType) == 0){
                    ((ImagePickerItem)fi).startPick(this);
                }
            }
        }catch (Exception ex){

        }
        return null;
    }


}
