/*
 * Action that starts audio recording on an item after securing RECORD_AUDIO. On API 23 and above,
 * execute checks the permission; when it is missing, execute requests it with code 212 and returns
 * early. onPermissionsResult re-runs execute after a grant or fires ON_ERROR on a denial.
 * startRecording then resolves the Source input and, only for an item of keyAudioType, calls
 * startRecording on it with this action.
 */
package app.actions;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.PermissionListener;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.AudioItem;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class RecordAudioPermission extends Action implements PermissionListener{
    private static String sourceKey = "Source";

    public RecordAudioPermission(Context context, int action_id) {
        super(context, action_id, Action.AUDIO_RECORD_START);
    }

    /**
     * Errors here only print a stack trace and fire no event, unlike failures in execute.
     */
    private void startRecording(){
        try{
            ItemInput ii = getProperty(sourceKey);
            if(ii != null){
                FlexItem fi = ii.getObject();
                if(fi != null){
                    if(fi.type.compareTo(FlexItem.keyAudioType) == 0){
                        AudioItem ai = (AudioItem) fi;
                        ai.startRecording(this);
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any request code other than 212 are ignored.
        if(requestCode == 212){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                execute();
            }else{
                 fireEvent(EventBinding.ON_ERROR);
            }
        }
    }

    @Override
    public void init() {
        events.add(new EventBinding(context, EventBinding.ON_START));
        events.add(new EventBinding(context, EventBinding.ON_ERROR));
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public String execute() {
        try{
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (DynamicActivity.instance.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // This instance becomes the activity's permission callback before the request
                    // is made.
                    DynamicActivity.setPermissionCallback(this);
                    DynamicActivity.instance.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 212);
                    return null;
                }
            }
            startRecording();
        }catch (Exception ex){
            // Only exceptions from the permission check or the request reach this handler, because
            // startRecording catches its own.
            fireEvent(EventBinding.ON_ERROR);
        }

        return null;
    }

}
