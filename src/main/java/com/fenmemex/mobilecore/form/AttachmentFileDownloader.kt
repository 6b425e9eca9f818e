/*
 * Opens a form attachment, downloading it first when it has no cached file URL. A cached URL is
 * opened at once. Otherwise a DownloadAT task is started through
 * RetryableAsyncTask.safeParallelExecute: it shows a toast on the main thread, downloads into the
 * app cache on a background thread, then opens the result back on the main thread.
 */
package com.fenmemex.mobilecore.form

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.widget.Toast
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.client.DownloadFileListener
import com.fenmemex.mobilecore.client.FileDownloader
import com.fenmemex.mobilecore.client.RetryableAsyncTask
import java.io.File

class AttachmentFileDownloader {

    fun downloadAndOpen(attachment: Attachment, context: Context) {
        val cachedFileUrl = attachment.cachedFileUrl
        // A cached URL skips the toast and the network entirely.
        if (cachedFileUrl != null) {
            attachment.openFile(context, cachedFileUrl)
        } else {
            RetryableAsyncTask.safeParallelExecute(DownloadAT(attachment, context))
        }
    }

    /**
     * Adapts the download listener interface to one lambda, which receives only the completion URI
     * and ignores start, progress, failure and media-scan events.
     */
    class CompletedListener(val completed: (fileUri: Uri?) -> Unit) : DownloadFileListener {
        override fun onCompleted(fileUri: Uri?, contentType: String) {
            completed(fileUri)
        }

        override fun onStart(totalSize: Long) {
            //nothing
        }

        override fun onProgressUpdate(downloaded: Long, totalSize: Long) {
            //nothing
        }

        override fun onFailed(msg: String) {
            //nothing
        }

        override fun onScanMedia(file: File) {
            //nothing
        }
    }

    class DownloadAT(val attachment: Attachment, val context: Context) : AsyncTask<Void, Void, String?>() {

        override fun onPreExecute() {
            Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show()
        }

        override fun doInBackground(vararg params: Void): String? {
            var fileUrl : String? = null
            val cacheDir = context.cacheDir.path
            val file = File("$cacheDir/loadedAttachments")
            // If the folder neither exists nor can be created, nothing is downloaded and null is
            // returned.
            if (file.exists() || file.mkdirs()) {
                // The lambda writes into the local fileUrl, so the result is whatever completion
                // URI was reported before download returns.
                val listener = CompletedListener{ uri ->
                    fileUrl = uri?.toString()
                }
                FileDownloader(listener, true).download(attachment.url, file, context)
            }
            return fileUrl
        }

        /**
         * A null URL, from a failed folder or no completion report, opens nothing and shows no
         * error.
         */
        override fun onPostExecute(fileUrl: String?) {
            fileUrl?.let {
                attachment.openFile(context, it)
            }
        }

    }
}
