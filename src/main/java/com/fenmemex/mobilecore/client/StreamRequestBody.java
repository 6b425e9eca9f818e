/*
 * An OkHttp request body that streams the data behind a content URI through the app's content
 * resolver. contentLength and writeTo each open the URI separately. writeTo copies the whole
 * stream into the sink, then closes it and clears the cached stream, so the body can be written
 * again. A null URI, or one that cannot be opened, yields an empty body.
 */
package com.fenmemex.mobilecore.client;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import com.fenmemex.mobilecore.RunningApp;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class StreamRequestBody extends RequestBody {

    Uri fileUri;
    MediaType mediaType;
    InputStream inputStream;

    public StreamRequestBody(MediaType mediaType, Uri fileUri) {
        this.mediaType = mediaType;
        this.fileUri = fileUri;
    }

    public static StreamRequestBody emptyBody() {
        return new StreamRequestBody(MediaType.parse("*/*"), null);
    }
    public static StreamRequestBody emptyBody(String mediaType) {
        return new StreamRequestBody(MediaType.parse(mediaType), null);
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        // Reports the size the content resolver gives for the URI, or -1 when it is unknown;
        // on error the length is 0.
        long length = 0;
        if (fileUri != null) {
            try {
                AssetFileDescriptor fd = RunningApp.getContext().getContentResolver()
                        .openAssetFileDescriptor(fileUri, "r");
                if (fd != null) {
                    length = fd.getLength();
                    // Only the size is needed here, so the descriptor is closed right after it is
                    // read.
                    fd.close();
                }
            } catch (IOException | SecurityException ie) {
                Log.e("StreamRequestBody", "contentLength", ie);
            }
        }
        return length;
    }

    private InputStream getInputStream() {
        // The stream opens lazily and is reused until writeTo clears it.
        if (inputStream == null) {
            try {
                if (fileUri != null) {
                    inputStream = RunningApp.getContext().getContentResolver().openInputStream(fileUri);
                }
            } catch (FileNotFoundException | SecurityException fe) {
                Log.e("StreamRequestBody", "openInputStream", fe);
            }
        }
        if (inputStream == null) {
            // An empty stream stands in when the file is missing or unreadable, so the upload
            // sends zero bytes instead of throwing.
            inputStream = emptyStream();
        }
        return inputStream;
    }

    private InputStream emptyStream() {
        return new ByteArrayInputStream("".getBytes());
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(getInputStream());
            sink.writeAll(source);
        } finally {
            Util.closeQuietly(source);
            // Clearing the field makes the next writeTo reopen the URI, since the old stream is
            // closed by now.
            inputStream = null;
        }
    }
}
