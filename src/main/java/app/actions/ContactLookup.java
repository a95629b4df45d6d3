/*
 * Reads one picked contact's display name, mobile number and email and hands them to
 * ContextValueItem. execute passes this action to DynamicActivity.requestContactsPermission as its
 * result handler and returns null. The data is read later in onContactResult, which stores the
 * values and fires ON_SUCCESS. onCancel or any exception fires ON_ERROR, and those are the two
 * events registered in init.
 */
package app.actions;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.ActivityResultHandler;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ContextValueItem;
import com.quaberix.flexcoder2.items.EventBinding;

import java.io.File;

public class ContactLookup extends Action implements ActivityResultHandler {

	public ContactLookup(Context context, int id) {
		super(context, id, SELECT_CONTACT);
	}

	@Override
	public void init() {
		EventBinding event = null;
		
		event = new EventBinding(context, EventBinding.ON_SUCCESS);
		events.add(event);
		
		event = new EventBinding(context, EventBinding.ON_ERROR);
		events.add(event);
	}

	@Override
	public String execute() {
		try {
			DynamicActivity.instance.requestContactsPermission(this);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public void onCancel() {
		fireEvent(EventBinding.ON_ERROR);
	}

	@Override
	public void onContactResult(Uri uri) {
		// Queries the returned contact URI, then uses that row's _ID to query the phone and email
		// tables. With no row, all three values stay empty strings and ON_SUCCESS still fires. A
		// null cursor throws NullPointerException and fires ON_ERROR instead.
		try {
			String name = "";
			String phoneNumber = ""; 
			String email = "";
			
			Cursor c =  DynamicActivity.instance.managedQuery(uri, null, null, null, null);

			String id, phone;
			ContentResolver contentResolver = DynamicActivity.instance.getContentResolver();
			if (c.moveToFirst() ) {
				name     = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				
				// get the contact's ID
				id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));


				//Get Phone Number
				Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
						null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
				// Only TYPE_MOBILE numbers are kept, and a later one overwrites an earlier one.
				// With home 111, mobile 222 and mobile 333, phoneNumber ends as 333; with no
				// mobile number it stays empty.
				while (phones.moveToNext())
				{
					phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					switch (phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))
					{
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
						phoneNumber = phone;
						break;
					}
				}
				phones.close();
				
				// Get Email
				Cursor emails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
				// Every email row overwrites the previous one, so the last row's address is the
				// one stored.
				while (emails.moveToNext())
				{
					email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				}
				emails.close();
			} 
			
			ContextValueItem.instance.setValues(phoneNumber, name, email);
			fireEvent(EventBinding.ON_SUCCESS);
		} catch (Exception e) {
			fireEvent(EventBinding.ON_ERROR);
		}
	}

	/**
	 * Only contact results are used; the file, video and audio callbacks do nothing.
	 */
	@Override
	public void onFileResult(File file, boolean isPreviewOnly) {
		
	}

	@Override
	public void onVideoResult(Uri uri) {
		
	}

	@Override
	public void onAudioResult(Uri uri) {
		
	}
	
	@Override
	public String toString () {
		if (this.actionType.compareTo("") != 0)
			return this.actionType;
		
		return super.toString();
	}

}
