package com.quaberix.flexcoder2.interfaces;

import android.net.Uri;

import java.io.File;

public interface ActivityResultHandler {
    void onImageSelected(Uri imageUri);

    void onFileSaved(File file, boolean success);

    void onVideoSelected(Uri videoUri);

    void onDocumentSelected(Uri docUri);

    void onDismissed();
}
