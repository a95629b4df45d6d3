/*
 * Action that shows a two-button choice dialog built from its Title, Message and button-name
 * inputs, and turns the user's answer into ON_POSITIVE_CLICK or ON_NEGATIVE_CLICK events. execute
 * posts the dialog to the UI thread through DynamicActivity.showChoiceDialog and passes selfRef,
 * so the activity can later call sendPositive or sendNegative.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.tools.Utilities;

public class ConfirmDialog extends Action{

    private static String titleKey = "Title";
    private static String messageKey = "Message";
    private static String positiveButtonKey = "Positive ButtonName";
    private static String negativeButtonKey = "Negative ButtonName";
    /**
     * Holds this instance so the anonymous Runnable can pass the action, rather than itself, to
     * showChoiceDialog.
     */
    public ConfirmDialog selfRef;

    public ConfirmDialog(Context context, int action_id) {
        super(context, action_id, OPEN_DIALOG_YES_NO);
        selfRef = this;
    }

    /**
     * Writes the given texts into the matching inputs after the base constructor has run.
     */
    public ConfirmDialog(Context context, int action_id, String title, String msg, String positive, String negative) {
        super(context, action_id, OPEN_DIALOG_YES_NO);
        selfRef = this;
        getProperty(titleKey).setText(title);
        getProperty(messageKey).setText(msg);
        getProperty(positiveButtonKey).setText(positive);
        getProperty(negativeButtonKey).setText(negative);
    }

    @Override
    public void init() {
        events.add(new EventBinding(context, EventBinding.ON_POSITIVE_CLICK));
        events.add(new EventBinding(context, EventBinding.ON_NEGATIVE_CLICK));
    }

    @Override
    public String execute() {
        DynamicActivity.instance.runOnUiThread(new Runnable() {

            public void run() {

                // Any exception while reading inputs or showing the dialog is swallowed, so no
                // event fires in that case.
                try{
                    String title = getProperty(titleKey).getValue();
                    String message = getProperty(messageKey).getValue();
                    // Button names pass through Utilities.norm, while the title and message are
                    // used as given.
                    String positiveButton = Utilities.norm(getProperty(positiveButtonKey).getValue());
                    String negativeButton = Utilities.norm(getProperty(negativeButtonKey).getValue());

                    DynamicActivity.instance.showChoiceDialog(selfRef, title, message, positiveButton, negativeButton);

                }catch (Exception ex){

                }
            }
        });
        return null;
    }

    public void sendNegative(){
        fireEvent(EventBinding.ON_NEGATIVE_CLICK);
    }

    public void sendPositive(){
        fireEvent(EventBinding.ON_POSITIVE_CLICK);
    }

}
