/*
 * Receives one download's events: the start with its length, progress, the media scan of the saved
 * file, completion or failure.
 */
package com.fenmemex.mobilecore.client;

import android.net.Uri;

import java.io.File;

public interface DownloadFileListener {
    void onStart(long length);
    void onProgressUpdate(long progress, long total);
    void onScanMedia(File file);
    void onCompleted(Uri fileUri, String mimeType);
    void onFailed(String reason);
}
