/*
 * Hands the text of the Source input to the activity's video player; a missing Source does
 * nothing, and any exception is swallowed, so execute returns null in every case.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class DisplayAction extends Action {
    private static String sourceKey = "Source";

    public DisplayAction(Context c, int id) {
        // Registered under the PLAY_VIDEO_URL action type.
        super(c, id, Action.PLAY_VIDEO_URL);
    }

    @Override
    public String execute() {

        try {
            ItemInput vsource = getProperty(sourceKey);
            if(vsource!=null){
                String source = vsource.getValue();
                DynamicActivity.instance.openVideoPlayer(source);
            }
        }catch(Exception ex){}

        return null;
    }
}
