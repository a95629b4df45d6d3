/*
 * Resumes playback on the audio item bound to "Source". Inputs that are missing or are not audio
 * items are skipped, exceptions are swallowed, and null is returned.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.AudioItem;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class ToggleConnectAction extends Action {
	
	private static String sourceKey = "Source";
	
	public ToggleConnectAction(Context context, int d) {
		super(context, d,AUDIO_RESUME);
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
				// The type string is compared before the cast to AudioItem, so another object type
				// never reaches the cast.
				if (item != null && item.type.compareTo(FlexItem.keyAudioType) == 0){
					AudioItem aud = (AudioItem)item;
					aud.resumePlayback();
				}
			}
		}catch (Exception e){	
		}
		return null;
	}
	
	@Override
	public String toString(){
		// Display text is "type (source)"; an empty action type uses the base class's toString.
		String str = actionType;
		if (actionType.compareTo("") != 0){
			ItemInput itemInput = getProperty(sourceKey);
			if (itemInput != null){
				str += " ("+itemInput.toString()+")";
			}
		}else
			return super.toString();
		
		return str;
	}
}
