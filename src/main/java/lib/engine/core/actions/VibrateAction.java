package lib.engine.core.actions;

import android.content.Context;
import android.os.Vibrator;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class VibrateAction extends Action {

	private static String durationKey = "Duration";

	public VibrateAction(Context context, int id) {
		super(context, id, Action.VIBRATE);
	}

	@Override
	public String execute() {
		try {
			// 500 ms applies when Duration is missing or empty. A value that is not a whole number
			// (blank spaces included, which pass the length check) throws in parseLong, so nothing
			// vibrates.
			long duration = 500;
			ItemInput input = getProperty(durationKey);
			if (input != null && input.getValue() != null && input.getValue().length() > 0)
				duration = Long.parseLong(input.getValue().trim());
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
		} catch (Exception e) {
		}
		return null;
	}
}
