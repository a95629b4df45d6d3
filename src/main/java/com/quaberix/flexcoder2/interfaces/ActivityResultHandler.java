/*
 * Callbacks for finished pick results (video, audio, contact, file with success flag) or
 * cancellation.
 */
package com.quaberix.flexcoder2.interfaces;

import android.net.Uri;

import java.io.File;

public interface ActivityResultHandler {
    void onVideoResult(Uri videoUri);

    void onFileResult(File file, boolean success);

    void onAudioResult(Uri audioUri);

    void onContactResult(Uri contactUri);

    void onCancel();
}
