/*
 * Action that stops recording on the item bound to its Source input, acting only when that item's
 * type is keyAudioType and passing itself to stopRecording; any exception is swallowed. init
 * registers ON_STOP and ON_ERROR, and this class fires neither of them.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.AudioItem;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class SourceBinder extends Action{

    private static String sourceKey = "Source";

    public SourceBinder(Context context, int action_id) {
        super(context, action_id, AUDIO_RECORD_STOP);
    }

    @Override
    public void init() {
        events.add(new EventBinding(context, EventBinding.ON_STOP));
        events.add(new EventBinding(context, EventBinding.ON_ERROR));
    }

    @Override
    public String execute() {
        try{
            ItemInput ii = getProperty(sourceKey);
            if(ii != null){
                FlexItem fi = ii.getObject();
                if(fi != null && fi.type.compareTo(FlexItem.keyAudioType) == 0){
                    ((AudioItem)fi).stopRecording(this);
                }
            }
        }catch (Exception ex){

        }
        return null;
    }

}
