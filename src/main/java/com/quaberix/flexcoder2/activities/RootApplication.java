/*
 * Installs a process-wide handler for uncaught exceptions that writes the exception message and
 * stack trace to ERRORlog.txt under an elrorixERROR folder on external storage, then ends the
 * process. getErrorFile creates the folder and resolves a file inside it, and saveToFile writes
 * the text there.
 */
package com.quaberix.flexcoder2.activities;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class RootApplication extends Application {

	public static File getErrorFile(String fileName) {
		File sdCard = Environment.getExternalStorageDirectory();
		try{
			File mDirectory = new File(sdCard.getAbsolutePath()+"/elrorixERROR/");
            mDirectory.mkdirs();
		}catch(Exception exc){
		
		}
		// Failure to create the folder is ignored; writing to the returned file then throws, and
		// saveToFile returns false.
		return new File(sdCard, "elrorixERROR/"+fileName);
	}

    public void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();
        // FileOutputStream without append mode overwrites the log, so only the latest crash is
        // kept.
        saveToFile(e.getMessage()+" "+Log.getStackTraceString(e), "ERRORlog.txt");
        System.exit(1); 
    }

	public boolean saveToFile(String data, String fileName){
		// Uri.encode escapes characters such as "/", so the name cannot point outside the error
		// folder.
		File file = getErrorFile(Uri.encode(fileName));
		try {
			FileOutputStream fOut = new FileOutputStream(file);
			fOut.write(data.getBytes());
			fOut.close();
			return true;
		} catch (Exception exc) {
			exc.printStackTrace();
			file.delete();
			return false;
		}
	}

    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e)
                {
                    handleUncaughtException (thread, e);
		    		Log.e("ERROR", "" + e.getMessage());
                }
            });
    }
    
}
