/*
 * Sends the "Message" text to the "Number" contact through a messaging app identified by its
 * package name. When that package is absent, it shows a short toast and opens the app's store
 * listing instead. In both cases the intent is started from the shared DynamicActivity, and any
 * exception is swallowed.
 */
package app.actions;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.ItemInput;

import java.util.Objects;

public class ShareWhatsAppAction extends Action {


	private static String numberKey = "Number";
	private static String messageKey = "Message"; 


	public ShareWhatsAppAction(Context context, int d) {
		super(context, d,OPEN_WHATSAPP);
	}
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean isPackageInstalled(String packagename) {
		// Uses a package lookup as the install test, because getPackageInfo throws
		// NameNotFoundException for packages that are not on the device.
		PackageManager pm = Objects.requireNonNull(DynamicActivity.instance).getPackageManager();
		boolean installed;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	@Override
	public void init(){
		EventBinding successEvent = new EventBinding(context, EventBinding.ON_SUCCESS);
		events.add(successEvent);
		EventBinding errorEvent = new EventBinding(context, EventBinding.ON_ERROR);
		events.add(errorEvent);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public String execute() {
		try {

			ItemInput number = getProperty(numberKey);

			ItemInput message = getProperty(messageKey);
			// The message is read without a null check, so a missing "Message" property throws and
			// nothing is sent; a missing Number leaves the number empty.
			String msg = message.getValue();
			String num = "";


			if (number != null) {
				num = number.getValue();
			}

			Intent intent;
			if (isPackageInstalled("com.whatsapp")) {
				// setAction replaces ACTION_MAIN, so the result is an ACTION_SEND of plain text
				// limited to that one package.
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setAction(Intent.ACTION_SEND);
				intent.setPackage("com.whatsapp");
				intent.setType("text/plain");
				// The contact id is the number followed by the fixed suffix in the literal; an
				// empty number yields the bare suffix.
				intent.putExtra("jid", num + "@s.whatsapp.net");
				intent.putExtra(Intent.EXTRA_TEXT, msg);

			} else {
				Uri uri = Uri.parse("market://details?id=com.whatsapp");
				intent = new Intent(Intent.ACTION_VIEW, uri);

				Toast.makeText(DynamicActivity.instance, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
			}
			// The toast is shown first, then the store intent starts from the same call.
			DynamicActivity.instance.startActivity(intent);
		} catch (Exception e){

		}
		return null;
	}
}
