/*
 * Saves the cropped image of an image item to the device's media store, asking for storage
 * permission first when needed. On Android 6 and later, execute checks the permission; if it is
 * not granted, execute registers this action as the permission callback and returns.
 * onPermissionsResult runs execute again once the user allows it. saveCroppedImage does the
 * writing and fires ON_SUCCESS or ON_ERROR.
 */
package app.actions;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.PermissionListener;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.ImageItem;
import com.quaberix.flexcoder2.items.ImagePickerItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.managers.SystemHelper;

public class ImageCropItem extends Action implements PermissionListener {
	//Cut Properties//
	private static String imageKey = "Image" , imageFactoryKey = "Image Factory";
	//End Cut Properties//
    public ImageCropItem(Context context , int id) {
        super(context, id , CROP_IMAGE);
    }

	/**
	 * Scales the item's crop through the Image Factory item and inserts it into MediaStore, titled
	 * with the current date and time. The factory then saves the bitmap to the returned path, and
	 * the result of that save picks the event.
	 */
	private void saveCroppedImage(){
		ImageItem item = (ImageItem) getProperty(imageKey).getObject();
		//Save Image
		ImagePickerItem imageFactory = (ImagePickerItem) getProperty(imageFactoryKey).getObject();
		Bitmap bmp = imageFactory.scaleBitmap(item.getCropImage());
		String path = android.provider.MediaStore.Images.Media.insertImage(DynamicActivity.instance.getContentResolver(), bmp, SystemHelper.todayDate() + " " + SystemHelper.currentTimeHhMm(), "crop image");
		if(imageFactory.saveBitmap(bmp,path)){
			fireEvent(EventBinding.ON_SUCCESS);
		}else{
			fireEvent(EventBinding.ON_ERROR);
		}
	}


	@Override
	public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// request code used for the storage permission request below
			case 209: {
				// Reached only for the code that execute passes to requestPermissions. A grant
				// re-runs execute, which now passes the check; an empty result or a denial fires
				// ON_ERROR.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					execute();
				} else fireEvent(EventBinding.ON_ERROR);
				break;
			}
		}
	}

    @Override
    public void init(){
		EventBinding successEventBinding = new EventBinding(context,EventBinding.ON_SUCCESS);
		events.add(successEventBinding);
		EventBinding errorEventBinding = new EventBinding(context,EventBinding.ON_ERROR);
		events.add(errorEventBinding);

	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public String execute() {
		try {
			//Get Image Item
			ItemInput propertyImage = getProperty(imageKey);
			if (propertyImage != null) {
				// Below Android 6 the permission is granted at install time, so the save runs
				// directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (DynamicActivity.instance.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						DynamicActivity.setPermissionCallback(this);
						DynamicActivity.instance.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								209);
						return null;
					}

				}
				saveCroppedImage();
			}
		} catch (Exception e) {

		}
		return null;
	}
}
