/*
 * Stops a video recorder named by the action's Source input and registers On Stop and On Error as
 * its events. It casts the Source item only when its type equals the video key, and passes itself
 * to stopRecording. Any exception fires On Error, and the result is always null.
 */
package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.VideoRecorderItem;

public class VideoRecordStopAction extends Action {

	/**
	 * Name under which execute reads the Source input.
	 */
	private static String sourceKey = "Source";

	public VideoRecordStopAction(Context context, int id) {
		super(context, id, Action.VIDEO_RECORD_STOP);
	}

	@Override
	public void init() {
		events.add(new EventBinding(context, EventBinding.ON_STOP));
		events.add(new EventBinding(context, EventBinding.ON_ERROR));
	}

	@Override
	public String execute() {
		try {
			ItemInput input = getProperty(sourceKey);
			if (input != null) {
				FlexItem item = input.getObject();
				if (item != null && item.type.compareTo(FlexItem.keyVideoType) == 0)
					((VideoRecorderItem)item).stopRecording(this);
			}
		} catch (Exception e) {
			fireEvent(EventBinding.ON_ERROR);
		}
		return null;
	}
}
