/*
 * Turns on NFC foreground dispatch for the shared DynamicActivity and reports the result through
 * its success and error events. On Android M and later, execute first checks the NFC permission;
 * if it is not granted, it registers itself as the activity's permission callback, requests it and
 * returns, and onPermissionsResult runs execute again once it is granted. The adapter and pending
 * intent are static, so every instance shares them.
 */
package app.actions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.PermissionListener;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;

public class NfcScanAction extends Action implements PermissionListener {

	private static NfcAdapter nfcAdapter;
	private static PendingIntent pendingIntent;

	public NfcScanAction(Context context, int d) {
		super(context, d,START_NFC);
	}
	private void enableNfcForeground()
    {
        // The default adapter is looked up once and cached; on a device without NFC it stays null
        // and the method returns without firing either event.
        if (nfcAdapter == null) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(DynamicActivity.instance);
        }
        if (nfcAdapter != null)
        {
            // The intent targets the activity's own class with SINGLE_TOP, so tag intents reach
            // the running instance instead of starting a new one; FLAG_MUTABLE lets the system add
            // the tag extras.
            pendingIntent = PendingIntent.getActivity(
                    DynamicActivity.instance, 0, new Intent(DynamicActivity.instance, DynamicActivity.instance.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
            nfcAdapter.enableForegroundDispatch(DynamicActivity.instance, pendingIntent, null, null);

            // Dispatch is enabled even when NFC is switched off; only the adapter's enabled state
            // decides which event fires.
            if (nfcAdapter.isEnabled()) {
                fireEvent(EventBinding.ON_SUCCESS);

            } else {
                fireEvent(EventBinding.ON_ERROR);
            }
        }

    }
	@Override
	public void onPermissionsResult(int requestCode, String permissions[], int[] grantResults){
		// Results for other request codes are ignored; grantResults[0] refers to the single NFC
		// permission requested in execute.
		if (requestCode == 210){
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
				execute();
			} else fireEvent(EventBinding.ON_ERROR);
		}
	}

	@Override
	public void init(){
		// Registers the two events this action fires so bindings can attach handlers to them.
		EventBinding successEvent = new EventBinding(context, EventBinding.ON_SUCCESS);
		events.add(successEvent);
		EventBinding errorEvent = new EventBinding(context, EventBinding.ON_ERROR);
		events.add(errorEvent);
	}
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public String execute() {
		try {

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (DynamicActivity.instance.checkSelfPermission(Manifest.permission.NFC)
						!= PackageManager.PERMISSION_GRANTED) {

					DynamicActivity.setPermissionCallback(this);
					DynamicActivity.instance.requestPermissions(new String[]{Manifest.permission.NFC},
							210);
					return null;
				}
			}

			enableNfcForeground();
		} catch (Exception e){
		fireEvent(EventBinding.ON_ERROR);
		}

		return null;
	}
	

}
