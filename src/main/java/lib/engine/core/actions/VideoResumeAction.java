/*
 * Resumes playback on a video recorder named by the action's Source input and fires On Success
 * once that call returns, or On Error if anything throws. A missing input, a null item or an item
 * of another type is skipped without firing either event. Execute always returns null.
 */
package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.VideoRecorderItem;

public class VideoResumeAction extends Action {

	private static String sourceKey = "Source";

	public VideoResumeAction(Context context, int id) {
		super(context, id, Action.VIDEO_RESUME);
	}

	@Override
	public void init() {
		events.add(new EventBinding(context, EventBinding.ON_SUCCESS));
		events.add(new EventBinding(context, EventBinding.ON_ERROR));
	}

	@Override
	public String execute() {
		try {
			ItemInput input = getProperty(sourceKey);
			if (input != null) {
				FlexItem item = input.getObject();
				if (item != null && item.type.compareTo(FlexItem.keyVideoType) == 0) {
					((VideoRecorderItem)item).resumePlayback();
					fireEvent(EventBinding.ON_SUCCESS);
				}
			}
		} catch (Exception e) {
			fireEvent(EventBinding.ON_ERROR);
		}
		return null;
	}
}
