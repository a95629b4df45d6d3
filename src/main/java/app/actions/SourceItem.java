/*
 * Pauses a video item chosen through the action's Source property. execute takes that property's
 * FlexItem and calls pausePlayback only when its type equals FlexItem.keyVideoType. A missing
 * input, missing item, other type or thrown exception does nothing.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.VideoRecorderItem;

public class SourceItem extends Action {

	private static String sourceKey = "Source";
	
	public SourceItem(Context context, int id) {
		super(context, id, Action.VIDEO_PAUSE);
	}

	@Override
	public void init() {
		EventBinding event = null;
		
		event = new EventBinding(context, EventBinding.ON_SUCCESS);
		events.add(event);
		
		event = new EventBinding(context, EventBinding.ON_ERROR);
		events.add(event);
	}

	@Override
	public String execute() {
		try {
			
			ItemInput input = getProperty(sourceKey);
			if (input != null) {
				FlexItem item = input.getObject();
				if (item != null && item.type.compareTo(FlexItem.keyVideoType) == 0)
					((VideoRecorderItem)item).pausePlayback();
			}
			
		} catch (Exception e) {
		}
		
		return null;
	}
	
	@Override
	public String toString () {
		// When the Source input exists, its text is added in parentheses, so type X with input Y
		// gives "X (Y)".
		if (this.actionType.compareTo("") != 0) {
			ItemInput input = getProperty(sourceKey);
			if (input != null)
				return this.actionType + " (" + input.toString() + ")";
			
			return this.actionType;
		}
		
		return super.toString();
	}
	

}
