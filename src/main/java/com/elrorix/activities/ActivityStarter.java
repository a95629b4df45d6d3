/*
 * Launch activity that reads project.properties from the assets into static AppConfig fields, then
 * picks a layout and hands off. It chooses ActivityLandscape for tablets and ActivityPortraid
 * otherwise, copies its own launch extras onto the new intent and finishes itself. loadProperties
 * must run before isTablet, because isTablet reads AppConfig.projectDeviceType, which
 * loadProperties sets.
 */
package com.elrorix.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.quaberix.flexcoder2.gcm.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ActivityStarter extends Activity  {

    /**
     * Static reference to the most recently created starter, assigned in onCreate.
     */
    public static ActivityStarter instance = null;
    
    
    public boolean isTablet()
    {
        // The screen-size test treats large and xlarge layouts as tablets, but its result is used
        // only when the configured device type is "Universal".
        boolean t;
        t = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // Any other device type decides the answer by itself: "Tablet" gives true, while "Phone"
        // gives false even on a large screen.
        if (AppConfig.projectDeviceType.compareTo("Universal") == 0)
            return t;
        else 
            return (AppConfig.projectDeviceType.compareTo("Tablet") == 0);
    }
    
    protected String loadProperties()
    {
        // Always returns "0"; the real output is the set of AppConfig fields assigned below.
        String version = "0";
        Properties properties = new Properties();
        AssetManager assetManager = getAssets();
        try {
            InputStream inputStream = assetManager.open("project.properties");
            properties.load(inputStream);
            // Each missing key falls back to its default, so a file without projectdevicetype
            // yields "Phone". If opening or reading the file fails, no field below is assigned.
            AppConfig.senderId = properties.getProperty("senderid", "0");
            AppConfig.displayMessageAction = properties.getProperty("displaymessageaction", "");
            AppConfig.projectDeviceType = properties.getProperty("projectdevicetype", "Phone");
            AppConfig.imageSampleSizeEnabled = Boolean.parseBoolean(properties.getProperty("imageSampleSizeEnable","false"));
            AppConfig.pdfLibraryEnabled = Boolean.parseBoolean(properties.getProperty("pdflibraryenabled","false"));
            AppConfig.fullscreenEnabled = Boolean.parseBoolean(properties.getProperty("fullscreenenable","false"));
            AppConfig.fullScreenColor = properties.getProperty("fullscreencolor","#000000");
            AppConfig.mode = properties.getProperty("mode", "pr");
        } catch (IOException e) {
        }
        
        return version;       
    }
    
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Portrait is forced only below API level 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must come before isTablet so that projectDeviceType holds the configured value.
        loadProperties();
        
        Intent intent = null;
        if (isTablet())
        {
            intent = new Intent(ActivityStarter.this, ActivityLandscape.class);
            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            Bundle bundle;
            // Any exception while copying the extras is ignored, so the landscape activity still
            // starts, just without extras.
            try {
                bundle = getIntent().getExtras();
                intent.putExtras(bundle);
            } catch (Exception e) {
            }
        }
        else
        {
            intent = new Intent(ActivityStarter.this, ActivityPortraid.class);
            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            Bundle bundle;
            // Same handling as the tablet branch: a failure to copy the extras never blocks the
            // launch.
            try {
                bundle = getIntent().getExtras();
                intent.putExtras(bundle);
            } catch (Exception e) {
            }
        }
        startActivity(intent);
        // Finishing removes this starter from the back stack, so pressing back does not return to
        // it.
        finish();
    }
    
}
