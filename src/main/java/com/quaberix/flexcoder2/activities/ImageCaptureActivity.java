/*
 * Creates an empty file at the path given in the "url" extra when the activity starts, then waits
 * for another activity's result. When that result arrives, it passes the result code back to its
 * own caller and finishes. The lifecycle callbacks only print their names.
 */
package com.quaberix.flexcoder2.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

public class ImageCaptureActivity extends Activity {
    /**
     * Set to the latest created instance in onCreate and never cleared in this class.
     */
    static ImageCaptureActivity instance;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is forwarded; the returned Intent data is not passed on.
        setResult(resultCode);
        System.out.println("Activity Result");
        finish();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        getIntent().getExtras().getInt("requestCode");
        String url = getIntent().getExtras().getString("url");
        // The extra is used as a plain file path, not parsed as a URI. If the file already exists,
        // createNewFile returns false and nothing happens; an IOException is only printed.
        File file = new File(url);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        System.out.println("On Restart");
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("On Resume");
    }

    @Override
    public void onStart() {
        super.onStart();
        System.out.println("On Start");
    }

    @Override
    public void onStop() {
        super.onStop();
        System.out.println("On Stop");
    }


}
