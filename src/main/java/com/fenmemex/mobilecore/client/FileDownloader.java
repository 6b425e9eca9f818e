/*
 * Streams one HTTP response body into a new file under a given directory, reporting start,
 * progress, completion or failure to a DownloadFileListener. download fetches the URL through
 * NetInteract, takes a file name from the Content-Disposition header or the URL's last path
 * segment, and picks an unused name with getNewFile. It then copies the body in 4096-byte chunks.
 * stop() sets a flag that is checked before each read, and a cancelled or failed download deletes
 * its partial file.
 */
package com.fenmemex.mobilecore.client;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;

public class FileDownloader {
    /**
     * Chunk size for each read from the response stream, and so the step between onProgressUpdate
     * calls.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * True unless the two-argument constructor passes false. When false, onCompleted receives a
     * null Uri.
     */
    private boolean generateFileUri = true;
    /**
     * Set by stop() and never reset, so once it is set, any later download on this instance ends
     * as "Canceled" right after onStart.
     */
    private boolean stop = false;

    DownloadFileListener listener;

    public FileDownloader(DownloadFileListener listener, boolean generateFileUri) {
        this.listener = listener;
        this.generateFileUri = generateFileUri;
    }

    public FileDownloader(DownloadFileListener listener) {
        this.listener = listener;
    }

    /**
     * Blocks the calling thread until the copy ends. Returns true only after onCompleted. Every
     * other exit returns false, and a cancel or IOException first reports onFailed.
     */
    public boolean download(String url, File dir, Context context) {
        InputStream inputStream = null;
        FileOutputStream fos = null;
        File destFile = null;
        try {
            final Response response = NetInteract.getInstance().getResponse(url);
            if (response == null) {
                throw new IOException("No response form server");
            }
            // An HTTP error status becomes an IOException so it leaves through the same failure
            // path as network errors.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            Headers responseHeaders = response.headers();
            String filename = getFileName(responseHeaders, response.request().url());
            String contentType = getContentType(responseHeaders);
            inputStream = response.body().byteStream();

            // OkHttp reports -1 when the length is unknown, and that value is passed unchanged to
            // onStart and to every progress update.
            final long fileSize = response.body().contentLength();
            this.listener.onStart(fileSize);
            long totalRead = 0;

            // The server-supplied name is lowercased and made unique, so an existing file in dir
            // is never overwritten.
            destFile = getNewFile(filename, dir);
            fos = new FileOutputStream(destFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            // The flag is read before each read, so a cancel takes effect once the chunk already
            // being read has been written.
            while (!stop && (count = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
                totalRead += count;
                this.listener.onProgressUpdate(totalRead, fileSize);
            }

            if (stop) {
                destFile.delete();
                this.listener.onFailed("Canceled");
                return false;
            }

            this.listener.onScanMedia(destFile);

            Uri fileProviderUri = null;
            // A file outside the provider's configured paths makes getUriForFile throw
            // IllegalArgumentException. That exception is only logged, and the download still
            // completes with a null Uri.
            if (generateFileUri) {
                try {
                    fileProviderUri = getFileProviderUri(context, destFile);
                } catch (IllegalArgumentException e) {
                    Log.e("DownloadFileService", "", e);
                }
            }
            this.listener.onCompleted(fileProviderUri, contentType);
            return true;
        } catch (IOException e1) {
            Log.e("DownloadFileService", e1.getMessage(), e1);
            // The output stream is closed before delete to release the partial file. The second
            // close in finally is harmless for FileOutputStream.
            if (destFile != null) {
                closeStream(fos);
                destFile.delete();
            }
            this.listener.onFailed(e1.getMessage());

        } finally {
            closeStream(inputStream);
            closeStream(fos);
        }
        return false;
    }

    /**
     * Example: if "report.pdf" exists, it tries "report(1).pdf", then "report(2).pdf", and so on.
     * Each try is built from the original name, so suffixes never stack.
     */
    public static File getNewFile(String name, File dir) {
        name = name.toLowerCase();
        File destFile = new File(dir, name);
        String destName = destFile.getName();
        int i = 0;

        // Append "(n)" before the extension until an unused name is found
        while (destFile.exists()) {
            // A name without a dot gets the counter at its end, e.g. "data" becomes "data(1)".
            int pos = (destName.contains(".")) ? destName.lastIndexOf('.') : destName.length();
            String newName = destName.substring(0, pos) + "(" + (++i) + ")" + destName.substring(pos);
            destFile = new File(destFile.getParent(), newName);
        }

        return destFile;
    }

    /**
     * Example: the header attachment; filename="Report.pdf" splits to "\"Report.pdf\"", and
     * stripping the quotes leaves "Report.pdf".
     */
    private static String getFileName(Headers headers, HttpUrl url) {
        String disposition = headers.get("Content-Disposition");
        String filename = null;

        if (disposition != null && disposition.contains("filename=")) {
            String[] l = disposition.split("filename=");
            filename = l[1].replace("filename=", "").replace("\"", "").trim();
        } else {
            // A URL ending in "/" has an empty last segment, which becomes "noname".
            List<String> s = url.encodedPathSegments();
            filename = s.get(s.size() - 1);
            if (filename.isEmpty()) filename = "noname";
        }
        return toBaseName(filename);
    }

    /**
     * Drops any path part from either separator style, e.g. "../../a.txt" becomes "a.txt". Empty,
     * "." and ".." become "noname", so the file cannot land outside dir.
     */
    private static String toBaseName(String filename) {
        String baseName = filename;
        int sep = Math.max(baseName.lastIndexOf('/'), baseName.lastIndexOf('\\'));
        if (sep >= 0) {
            baseName = baseName.substring(sep + 1);
        }
        if (baseName.isEmpty() || ".".equals(baseName) || "..".equals(baseName)) {
            baseName = "noname";
        }
        return baseName;
    }

    private static String getContentType(Headers headers) {
        return headers.get("Content-Type");
    }

    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e("DownloadFileService", "error closing stream", e);
            }
        }
    }

    /**
     * The authority is the app's package name plus ".provider", which must match the FileProvider
     * declared in the manifest.
     */
    public static Uri getFileProviderUri(Context context, File file) {
        return FileProvider.getUriForFile(context,
                context.getPackageName() + ".provider",
                file);
    }

    /**
     * May be called from another thread while download is looping.
     */
    public void stop() {
        this.stop = true;
    }
}
