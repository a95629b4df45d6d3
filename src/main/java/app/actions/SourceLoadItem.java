/*
 * Starts video recording on the item named by the "Source" property, passing this action to its
 * startRecording. init registers the two events this action exposes, start and error.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.VideoRecorderItem;

public class SourceLoadItem extends Action {

	public SourceLoadItem(Context context, int id) {
		super(context, id, Action.VIDEO_RECORD_START);
	}
	private static String sourceKey = "Source";
	@Override
	public void init(){
		
		EventBinding eb = new EventBinding(context, EventBinding.ON_START);
		events.add(eb);
		eb = new EventBinding(context, EventBinding.ON_ERROR);
		events.add(eb);
	}
	@Override
	public String execute(){
		try{
			ItemInput source = getProperty(sourceKey);
			if(source != null){
				FlexItem item = source.getObject();
				if(item != null){
					// Only an item whose type matches the video key is cast and started; any other
					// source item is ignored.
					if(item.type.compareTo(FlexItem.keyVideoType) == 0)
						((VideoRecorderItem)item).startRecording(this);
				}
			}
		}catch(Exception ex){}
		
		return null;
	}
}
