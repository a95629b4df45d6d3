/*
 * Starts audio recording on an item named by the Source property. init registers ON_SUCCESS,
 * ON_ERROR and ON_START bindings. execute passes this action to the audio item's startRecording,
 * and fires ON_ERROR itself only when an exception is thrown.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.AudioItem;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class SourceRefItem extends Action {
	//Cut Properties//
	private static String sourceKey = "Source";
	//End Cut Properties//
	public SourceRefItem(Context context , int id) {
		super(context, id , AUDIO_CAPTURE);		
	}
	
	@Override
	public void init(){
		EventBinding successEventBinding = new EventBinding(context,EventBinding.ON_SUCCESS);
		events.add(successEventBinding);
		EventBinding errorEventBinding = new EventBinding(context,EventBinding.ON_ERROR);
		events.add(errorEventBinding);
		events.add(new EventBinding(context,EventBinding.ON_START));
	}
	
	@Override
	public String execute(){
		try{
			//Get Source
			ItemInput propertySource = getProperty(sourceKey);
			if(propertySource != null){
				FlexItem item = propertySource.getObject();
				if(item != null){
					// Items that are not of the audio type are ignored, and no event fires.
					if(item.type.compareTo(FlexItem.keyAudioType)==0){
						AudioItem audioItem = (AudioItem) item;
						audioItem.startRecording(this);
					}					
				}
			}
		}catch(Exception e){
			fireEvent(EventBinding.ON_ERROR);
		}
		return null;	
	}
}
