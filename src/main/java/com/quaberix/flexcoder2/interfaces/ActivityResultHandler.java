package com.quaberix.flexcoder2.interfaces;

import android.net.Uri;

import java.io.File;

public interface ActivityResultHandler {
    void onVideoResult(Uri imageUri);

    void onFileResult(File file, boolean success);

    void onAudioResult(Uri videoUri);

    void onContactResult(Uri docUri);

    void onCancel();
}
