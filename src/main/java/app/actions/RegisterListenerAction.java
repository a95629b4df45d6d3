/*
 * Asks the video-record item bound to "Source" to select its source, passing this action as the
 * argument. Inputs that are missing or of another type are ignored, and null is returned.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.AudioRecordItem;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class RegisterListenerAction extends Action {
	
	private static String sourceKey = "Source";
	
	public RegisterListenerAction(Context context, int d) {
		super(context, d,VIDEO_CAPTURE);
	}
	
	@Override
	public void init(){
		// Adds success and error events to this action so bindings can attach handlers to them.
		EventBinding successEvent = new EventBinding(context, EventBinding.ON_SUCCESS);
		events.add(successEvent);
		EventBinding errorEvent = new EventBinding(context, EventBinding.ON_ERROR);
		events.add(errorEvent);
	}
	
	@Override
	public String execute() {
		try{
			ItemInput itemInput = getProperty(sourceKey);
			if (itemInput != null){
				FlexItem item = itemInput.getObject();
				// Only objects whose type string equals keyVideoRecordType get through, and these
				// are then cast to AudioRecordItem; any other object is skipped before the cast.
				if (item != null && item.type.compareTo(FlexItem.keyVideoRecordType) == 0){
					AudioRecordItem rec = (AudioRecordItem)item;
					rec.selectSource(this);
				}
			}
		}catch (Exception e){	
		}
		return null;
	}
	
}
