/*
 * Opens the player of a video item named by the Source property; items of any other type are
 * ignored. toString labels the action with that source.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.VideoRecorderItem;

public class InvokeItem extends Action {
	//Cut Properties//
	private static String sourceKey = "Source";
	//End Cut Properties//
	public InvokeItem(Context context , int id) {
		super(context, id , START_VIDEO);
	}

	@Override
	public void init(){
		EventBinding successEventBinding = new EventBinding(context,EventBinding.ON_SUCCESS);
		events.add(successEventBinding);
		EventBinding errorEventBinding = new EventBinding(context,EventBinding.ON_ERROR);
		events.add(errorEventBinding);
	}

	@Override
	public String execute(){
		try{
			//Get Source
			ItemInput propertySource = getProperty(sourceKey);
			if(propertySource != null){
				FlexItem item = propertySource.getObject();
				if(item != null){
					// Only the video type is cast to VideoRecorderItem, so no other kind of item
					// reaches showPlayer.
					if(item.type.compareTo(FlexItem.keyVideoType)==0){
						VideoRecorderItem videoItem = (VideoRecorderItem) item;
						videoItem.showPlayer();										
					}					
				}

			}
		}catch(Exception e){

		}
		return null;	
	}

	/**
	 * Returns the action type followed by the Source property in parentheses, e.g. "A (B)". With
	 * an empty type it falls back to the superclass text.
	 */
	@Override
	public String toString(){
		String str = super.actionType;
		if(str.compareTo("")!=0){
			ItemInput property = getProperty(sourceKey);
			if(property != null){
				str += " (" + property.toString() + ")";
			}
			return str;
		}else{
			return super.toString();	
		}				
	}
}
