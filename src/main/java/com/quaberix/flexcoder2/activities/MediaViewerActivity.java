/*
 * Builds its layout in code. The picture takes all the height the button leaves (weight 1) and is
 * decoded at full size in onCreate, on the main thread.
 */
package com.quaberix.flexcoder2.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

// Shows the picked image (extra "url", an absolute path); the button confirms it (RESULT_OK with the "url"),
// Back leaves the default RESULT_CANCELED.
public class MediaViewerActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires extras holding "url". Without extras, getExtras() returns null and onCreate
        // throws.
        final String url = getIntent().getExtras().getString("url");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // decodeFile returns null for an unreadable path. The view then stays empty, while the
        // button still returns the path.
        imageView.setImageBitmap(BitmapFactory.decodeFile(url));
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button confirm = new Button(this);
        confirm.setText("OK");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path goes back unchanged, so the caller receives the same string it sent.
                setResult(RESULT_OK, new Intent().putExtra("url", url));
                finish();
            }
        });
        layout.addView(confirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }
}
