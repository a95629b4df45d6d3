/*
 * Action that pauses playback on the item bound to its Source input, only when that item's type is
 * keyAudioType; other items and any exception are ignored. init registers ON_SUCCESS and ON_ERROR,
 * though this class fires neither.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.AudioItem;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class SourceTrigger extends Action{

    private static String sourceKey = "Source";

    public SourceTrigger(Context context, int action_id) {
        super(context, action_id, AUDIO_PAUSE);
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
                // The type check guards the AudioItem cast below.
                if(fi != null && fi.type.compareTo(FlexItem.keyAudioType) == 0){
                    ((AudioItem)fi).pausePlayback();
                }
            }
        }catch (Exception ex){

        }
        return null;
    }

    /**
     * Shows the action type with the Source input in parentheses, or the parent's text when the
     * type is empty.
     */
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
