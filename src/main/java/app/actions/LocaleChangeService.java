/*
 * Action that starts GlobalService with an intent whose action is Intent.ACTION_LOCALE_CHANGED,
 * built from the current DynamicActivity's application context; a failure only prints a stack
 * trace. toString returns the action type alone, or the parent's text when that type is empty.
 */
package app.actions;

import android.content.Context;
import android.content.Intent;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.activities.GlobalService;
import com.quaberix.flexcoder2.items.Action;

public class LocaleChangeService extends Action {

    public LocaleChangeService(Context context, int action_id) {
        super(context, action_id, START_FOREGROUND_SERVICE);
    }

    @Override
    public String execute() {
        try {
            Intent localeChangedIntent = new Intent(DynamicActivity.instance.getApplicationContext(), GlobalService.class);
            localeChangedIntent.setAction(Intent.ACTION_LOCALE_CHANGED);
            DynamicActivity.instance.startService(localeChangedIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        String s = actionType;

        if (s.compareTo("") != 0) {
            return s;
        } else
            return super.toString();
    }
}
