/*
 * Action that shows a one-button message dialog from its Title, Message and ButtonName inputs, and
 * fires ON_POSITIVE_CLICK when the activity calls sendPositive. execute posts the work to the UI
 * thread and returns null at once, before the dialog appears.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.tools.Utilities;

public class SimpleDialog extends Action{

    private static String titleKey = "Title";
    private static String messageKey = "Message";
    private static String buttonNameKey = "ButtonName";
    /**
     * Lets the anonymous Runnable hand this action, not itself, to showConfirmDialog.
     */
    public SimpleDialog selfRef;

    public SimpleDialog(Context context, int action_id) {
        super(context, action_id, OPEN_DIALOG_OK);
        selfRef = this;
    }

    @Override
    public void init() {
        events.add(new EventBinding(context, EventBinding.ON_POSITIVE_CLICK));
    }

    @Override
    public String execute() {
        DynamicActivity.instance.runOnUiThread(new Runnable() {

            public void run() {
                try{
                    String title = getProperty(titleKey).getValue();
                    String message = getProperty(messageKey).getValue();
                    // Only the button name is normalized; the title and message pass through
                    // unchanged.
                    String buttonName = Utilities.norm(getProperty(buttonNameKey).getValue());

                    DynamicActivity.instance.showConfirmDialog(selfRef, title, message, buttonName);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        return null;
    }

    public void sendPositive(){
        fireEvent(EventBinding.ON_POSITIVE_CLICK);
    }

}
