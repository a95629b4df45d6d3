/*
 * A portrait launch activity built on the shared dynamic-activity base. onCreate first loads
 * project.properties from the assets into static AppConfig and Utilities settings and into the
 * logo fields, locks portrait orientation below Android O, calls the base onCreate, and then
 * records the file's fxversion as ServiceManager's root version. onLayoutReady uses the stored
 * logo width, height and alignment to add the logo image to the supplied RelativeLayout,
 * getBackground returns the phone background drawable, and getLaunchIntent targets
 * ActivityStarter.
 */
package com.elrorix.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elrorix.ouno.vbuyback.R;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.gcm.AppConfig;
import com.quaberix.flexcoder2.managers.ServiceManager;
import com.quaberix.flexcoder2.tools.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ActivityPortraid extends DynamicActivity {

	/**
	 * Set by loadProperties from the logo_portrait_* keys, defaulting to center, 398%w and 343%w;
	 * onLayoutReady passes the size strings through parseDimension.
	 */
	private String logoAlignment;
	private String logoWidth;
	private String logoHeight;
	
	@Override
	protected void onLayoutReady(RelativeLayout rLayout) {
		
		if(rLayout != null){
			
			ImageView iv = new ImageView(instance);
			iv.setBackgroundResource(R.drawable.logo);
			RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(instance.parseDimension(logoWidth),instance.parseDimension(logoHeight));
			
			// Center sets CENTER_IN_PARENT, and top and bottom pin the logo to that edge of the
			// parent. The unconditional CENTER_HORIZONTAL below then centers it across the width
			// in every case: "bottom" gives bottom-center, and an unrecognised value such as
			// "left" gives horizontal centering only.
			if (logoAlignment.toLowerCase().equalsIgnoreCase("center"))
				rLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			else if (logoAlignment.toLowerCase().equalsIgnoreCase("top"))
				rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			else if (logoAlignment.toLowerCase().equalsIgnoreCase("bottom"))
				rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			rLayout.addView(iv, rLayoutParams);
		
		}
			
	}
	
	@Override
	protected Drawable getBackground() {
	    return getResources().getDrawable(R.drawable.background); 
	}
	
	@Override
	public Intent getLaunchIntent() {
		return new Intent(this,ActivityStarter.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Properties are loaded before super.onCreate so the configuration statics and the logo
	    // fields are ready when the base class starts.
	    String rootVersion = loadProperties();
	    // The portrait lock is requested only below API 26; on Android O and later no orientation
	    // is requested.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    super.onCreate(savedInstanceState);
	    //set root version
	    ServiceManager.getInstance();
	    ServiceManager.rootVersion = rootVersion;
	}

	
	/**
	 * Loads project.properties from the assets into the app configuration and returns its fxversion.
	 */
	protected String loadProperties() {
        
		//TODO:->Note-> You must also copy your project.properties file at asset directory.
		
		String version = "0";
		Properties properties = new Properties();
		AssetManager assetManager = getAssets();
		try {
		    // If opening or loading fails, the empty catch skips every assignment: the method
		    // returns "0" and the statics and logo fields keep their previous values.
		    InputStream inputStream = assetManager.open("project.properties");
		    properties.load(inputStream);
		    AppConfig.senderId = properties.getProperty("senderid", "0");
		    AppConfig.displayMessageAction = properties.getProperty("displaymessageaction", "");
		    AppConfig.projectDeviceType = properties.getProperty("projectdevicetype", "Phone");
		    // Each flag is true only for a case-insensitive "true"; encrypt is the only one that
		    // defaults to true when its key is missing.
		    AppConfig.imageSampleSizeEnabled = Boolean.parseBoolean(properties.getProperty("imageSampleSizeEnable","false"));
		    AppConfig.pdfLibraryEnabled = Boolean.parseBoolean(properties.getProperty("pdflibraryenabled","false"));
		    AppConfig.fullscreenEnabled = Boolean.parseBoolean(properties.getProperty("fullscreenenable","false"));
		    AppConfig.fullScreenColor = properties.getProperty("fullscreencolor","#000000");
		    AppConfig.mode = properties.getProperty("mode", "pr");
		    Utilities.isEncrypted = Boolean.parseBoolean(properties.getProperty("encrypt", "true"));
		    
		    this.logoAlignment =  properties.getProperty("logo_portrait_alignment", "center");
		    this.logoWidth = properties.getProperty("logo_portrait_width", "398%w");
		    this.logoHeight = properties.getProperty("logo_portrait_height", "343%w");
		    
		    
		    // Returned to onCreate, which stores it in ServiceManager.rootVersion; "0" when the
		    // key is absent.
		    version = properties.getProperty("fxversion", "0");
		} catch (IOException e) {
		}
		
		return version;
	}
	
}
