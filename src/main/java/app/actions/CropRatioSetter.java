/*
 * Opens the crop view on the image item named by the Source property, passing its "Keep Square"
 * flag and "Crop Ratio" text. Other item types and any error leave the item untouched, and execute
 * always returns null.
 */
package app.actions;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ImageItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class CropRatioSetter extends Action
{	
	/*** properties ***/
	private static String keepSquareKey = "Keep Square";
	private static String cropRatioKey = "Crop Ratio";
	private static String sourceKey = "Source";
	
	
	public CropRatioSetter(Context context, int actionCode)
	{
		super(context,actionCode,START_CROPPING);
	}
	
	// this action raises no events
	@Override
	public void init()
	{
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public String execute()
	{
		try
		{
			// get input source and crop settings
			ItemInput sourceInput = getProperty(sourceKey);
			ItemInput keepSquareInput = getProperty(keepSquareKey);
			ItemInput cropRatioInput = getProperty(cropRatioKey);
			
			if (sourceInput != null)
			{
				FlexItem target = sourceInput.getObject();
				if (target != null)
				{
					// if object is not an image 
					if (target.type.compareTo(FlexItem.keyPictureType) != 0)						
						return null;
					
					ImageItem imageItem = (ImageItem)target;
					// The Keep Square and Crop Ratio inputs are not null-checked, so a missing one
					// throws, the catch swallows it, and no crop view appears.
					// Boolean.parseBoolean gives true only for "true" in any letter case.
					String keepSquareText = keepSquareInput.getValue();
					boolean keepSquare = Boolean.parseBoolean(keepSquareText);
					String cropRatio = cropRatioInput.getValue();
					imageItem.showCrop(true,keepSquare, cropRatio);											
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		return null;
	}	
}
