package lib.engine.core.actions;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.PermissionListener;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.ItemInput;

public class SendSmsAction extends Action implements PermissionListener {

	private static String numberKey = "Number";
	private static String messageKey = "Message";

	public SendSmsAction(Context context, int id) {
		super(context, id, Action.SEND_SMS);
	}

	@Override
	public void init() {
		events.add(new EventBinding(context, EventBinding.ON_SUCCESS));
		events.add(new EventBinding(context, EventBinding.ON_ERROR));
	}

	@Override
	public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 207 must match the request code passed to requestPermissions in execute.
		if (requestCode == 207) {
			// When granted, execute runs again and now passes the permission check. When denied,
			// On Error fires.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				execute();
			else
				fireEvent(EventBinding.ON_ERROR);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public String execute() {
		try {
			ItemInput number = getProperty(numberKey);
			ItemInput message = getProperty(messageKey);
			// Runtime permission checks apply only from Android 6.0 on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (DynamicActivity.instance.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
					DynamicActivity.setPermissionCallback(this);
					DynamicActivity.instance.requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 207);
					// No event fires yet; the outcome comes through onPermissionsResult.
					return null;
				}
			}
			// Element [0] is the number of SMS parts needed, so longer text is split and sent as
			// multipart.
			if (SmsMessage.calculateLength(message.getValue(), false)[0] > 1)
				SmsManager.getDefault().sendMultipartTextMessage(number.getValue(), null, SmsManager.getDefault().divideMessage(message.getValue()), null, null);
			else
				SmsManager.getDefault().sendTextMessage(number.getValue(), null, message.getValue(), null, null);
			// On Success means the text was handed to SmsManager. No sent or delivery intents are
			// passed, so delivery is never confirmed.
			fireEvent(EventBinding.ON_SUCCESS);
		} catch (Exception e) {
			fireEvent(EventBinding.ON_ERROR);
		}
		return null;
	}
}
