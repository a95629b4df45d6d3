package lib.engine.core.actions;

import android.content.ClipboardManager;
import android.content.Context;

import com.quaberix.flexcoder2.items.Action;

public class ClipboardValueAction extends Action {

	public ClipboardValueAction(Context context, int id) {
		super(context, id, Action.CLIPBOARD_VALUE);
	}

	@Override
	public String execute() {
		try {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// Only the first clip item is read, coerced to text. An empty clipboard returns "".
			if (clipboard.hasPrimaryClip())
				return clipboard.getPrimaryClip().getItemAt(0).coerceToText(context).toString();
		} catch (Exception e) {
		}
		return "";
	}
}
