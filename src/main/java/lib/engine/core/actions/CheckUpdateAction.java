package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.interfaces.HttpCallback;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.managers.ServiceManager;

/**
 * Reports the update check only through events: On Start on connect, On Success on any reply, On
 * Error on failure.
 */
public class CheckUpdateAction extends Action implements HttpCallback {

	public CheckUpdateAction(Context context, int id) {
		super(context, id, Action.CHECK_UPDATE);
	}

	@Override
	public void init() {
		events.add(new EventBinding(context, EventBinding.ON_START));
		events.add(new EventBinding(context, EventBinding.ON_SUCCESS));
		events.add(new EventBinding(context, EventBinding.ON_ERROR));
	}

	@Override
	public String execute() {
		try {
			ServiceManager.getInstance().checkUpdate(this);
		} catch (Exception e) {
			fireEvent(EventBinding.ON_ERROR);
		}
		return null;
	}

	@Override
	public void onHttpConnect(String urlString) {
		fireEvent(EventBinding.ON_START);
	}

	@Override
	public void onReturn(byte[] response) {
		// The response body is not inspected.
		fireEvent(EventBinding.ON_SUCCESS);
	}

	@Override
	public void onError(Exception e, boolean isTimeout) {
		fireEvent(EventBinding.ON_ERROR);
	}
}
