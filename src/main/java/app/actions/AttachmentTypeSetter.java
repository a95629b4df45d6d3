/*
 * Action that opens an attachment picker on a chat item. execute resolves the Source input to a
 * FlexItem, and only when its type equals FlexItem.keyChat does it cast the item to ChatView and
 * call pickAttachment with the value of the Attachment Type input. toString appends the Source
 * input in parentheses after the action type.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ChatView;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class AttachmentTypeSetter extends Action {

    private static String sourceKey = "Source";
    private static String attachmentTypeKey = "Attachment Type";

    /**
     * Replaces the parent's init with an empty body and registers no events.
     */
    @Override
    public void init() {

    }

    public AttachmentTypeSetter(Context context, int action_id) {
        super(context, action_id, OPEN_CHAT_ATTACHMENT);
    }

    @Override
    public String execute() {
        try {
            ItemInput ii = getProperty(sourceKey);
            ItemInput iiAttach = getProperty(attachmentTypeKey);
            if (ii != null) {
                FlexItem fi = ii.getObject();
                if (fi != null) {
                    // The type check guards the ChatView cast; other item types are silently
                    // ignored, and any exception raised here is swallowed.
                    if (fi.type.compareTo(FlexItem.keyChat) == 0) {
                        String attachType = iiAttach.getValue();

                        ChatView cv = (ChatView) fi;
                        cv.pickAttachment(attachType);

                    }
                }
            }
        } catch (Exception ex) {

        }
        return null;
    }

    @Override
    public String toString() {
        String s = actionType;

        if(s.compareTo("") != 0) {
            ItemInput ii = getProperty(sourceKey);

            if (ii != null) {
                s += " (" + ii.toString() + ")";
            }

            return s;
        }
        else
            return super.toString();
    }
    
}
