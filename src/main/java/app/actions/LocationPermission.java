/*
 * Action that starts location updates on a GPS item once location permissions are granted. execute
 * resolves the Source input to a FlexItem and acts only when its type is keySystemGpsType. On API
 * 23 and above, if fine or coarse location is missing, it registers itself as the permission
 * callback, requests both with code 205 and returns. onPermissionsResult then re-runs execute on a
 * grant or fires ON_ERROR on a denial, and the item finally receives this action through
 * startLocation.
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
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.LocationItem;

public class LocationPermission extends Action implements PermissionListener {

    private static String sourceKey = "Source";


    public LocationPermission(Context context, int action_id) {
        super(context, action_id, Action.START_GPS);
    }

    /**
     * Only the first result decides the outcome; that is fine location, because the request lists
     * it first.
     */
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 205) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                execute();
            } else {
                fireEvent(EventBinding.ON_ERROR);
            }
        }
    }

    @Override
    public void init() {
        // Of these events, only ON_ERROR is fired within this class.
        events.add(new EventBinding(context, EventBinding.ON_START));
        events.add(new EventBinding(context, EventBinding.ON_SUCCESS));
        events.add(new EventBinding(context, EventBinding.ON_ERROR));
        events.add(new EventBinding(context, EventBinding.ON_NO_PROVIDER));
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public String execute() {
        try{
            ItemInput ii = getProperty(sourceKey);
            if(ii != null){
                FlexItem fi = ii.getObject();
                if(fi != null){
                    if(fi.type.compareTo(FlexItem.keySystemGpsType) == 0){
                        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Both permissions must be granted to proceed, and missing either one
                            // requests both together.
                            if (!(DynamicActivity.instance.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                                    !(DynamicActivity.instance.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                DynamicActivity.setPermissionCallback(this);
                                DynamicActivity.instance.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 205);
                                return null;
                            }
                        }
                        // Reached when permission is already held, or on pre-M devices, which
                        // grant permissions at install time.
                        LocationItem li = (LocationItem) fi;
                        li.startLocation(this);
                    }
                }
            }
        }catch (Exception ex){
            // Exceptions such as a failed cast or request are reported as ON_ERROR rather than
            // thrown.
            fireEvent(EventBinding.ON_ERROR);
        }

        return null;
    }



    /**
     * Labels the action as its type followed by the Source input in parentheses, falling back to
     * the parent's text when the type is empty.
     */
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
