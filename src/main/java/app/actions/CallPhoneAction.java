/*
 * Places a phone call to the number held by the Source input, handling the runtime CALL_PHONE
 * permission first. On Android M and later, execute checks the permission; when it is missing, the
 * action registers itself as the activity's permission listener, requests the permission with code
 * 206 and stops. onPermissionsResult then re-runs execute once the grant arrives. On earlier
 * versions, or once the permission is held, makeCall sends an ACTION_CALL intent through the
 * shared DynamicActivity instance.
 */
package app.actions;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.PermissionListener;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class CallPhoneAction extends Action implements PermissionListener {
    private static String sourceKey = "Source";

    public CallPhoneAction(Context c, int id) {
        super(c, id, Action.CALL);
    }

    private void makeCall(String number) {
        try {
            // ACTION_CALL starts the call directly rather than opening the dialer, which is why
            // the permission is required.
            Intent intent = new Intent(android.content.Intent.ACTION_CALL);
            // The number is appended to the tel: scheme as given, e.g. "5551234" becomes
            // tel:5551234.
            intent.setData(Uri.parse("tel:"+number));
            DynamicActivity.instance.startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode) {
            // 206 must match the request code used in execute; results for other codes are
            // ignored.
            case 206:
                // A denial or an empty result leaves the call unmade and reports nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    execute();
                }
            break;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public String execute() {
        try {
            ItemInput vsource = getProperty(sourceKey);
            if(vsource!=null){
                String source = vsource.getValue();
                if(android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
                    int hasCallPermission = DynamicActivity.instance.checkSelfPermission(Manifest.permission.CALL_PHONE);
                    if(hasCallPermission != PackageManager.PERMISSION_GRANTED) {
                        // Registered before requesting, so the permission result is routed back to
                        // onPermissionsResult of this instance.
                        DynamicActivity.setPermissionCallback(this);
                        DynamicActivity.instance.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 206);
                        // Returns early; the call is made later from onPermissionsResult.
                        return null;
                    }
                }
                makeCall(source);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return null;
    }
}
