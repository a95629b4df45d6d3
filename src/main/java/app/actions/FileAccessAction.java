/*
 * Captures a screenshot through a snapshot item named by the Source input, first securing write
 * access to external storage. On Android M and later, execute checks WRITE_EXTERNAL_STORAGE;
 * without it, the action registers itself as the activity's permission listener, requests the
 * permission with code 209 and returns. onPermissionsResult then re-runs execute on a grant or
 * fires ON_ERROR on a denial. init adds the ON_SUCCESS and ON_ERROR bindings to the inherited
 * event list.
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
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ImagePickerItem;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.ItemInput;

public class FileAccessAction extends Action implements PermissionListener {
    private static String sourceKey = "Source";

    public FileAccessAction(Context c, int id) {
        super(c, id, Action.PRINT_SCREEN);
    }

    private void printScreen(FlexItem item){
        // The cast relies on execute having already matched keySnapshotType; this action is passed
        // to the item's printScreen.
        ImagePickerItem imageItem = ((ImagePickerItem)item);
        imageItem.printScreen(this);
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode) {
            // 209 must match the request code used in execute; results for other codes are
            // ignored.
            case 209:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    execute();
                } else fireEvent(EventBinding.ON_ERROR);
            break;
        }
    }

    @Override
    public void init(){
        EventBinding b1 = new EventBinding(context,EventBinding.ON_SUCCESS);
        events.add(b1);
        EventBinding b2 = new EventBinding(context,EventBinding.ON_ERROR);
        events.add(b2);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public String execute() {

        try {
            ItemInput vsource = getProperty(sourceKey);
            if(vsource!=null){
                FlexItem item = vsource.getObject();
                // Items of other types are ignored, and this check guards the cast in printScreen.
                if(item!=null && item.type.compareTo(FlexItem.keySnapshotType)==0){
                    if(android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
                        int hasWriteCameraPermission = DynamicActivity.instance.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if(hasWriteCameraPermission != PackageManager.PERMISSION_GRANTED) {
                            // Set before requesting, so the permission result reaches this
                            // instance.
                            DynamicActivity.setPermissionCallback(this);
                            DynamicActivity.instance.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 209);
                            // Returns early; the capture resumes from onPermissionsResult once the
                            // permission is granted.
                            return null;
                        }
                    }
                    printScreen(item);
                }
            }
        }catch(Exception ex){}
        return null;
    }
}
