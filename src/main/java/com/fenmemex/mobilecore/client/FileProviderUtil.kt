/*
 * Takes a file path string, wraps it in a File and delegates to FileDownloader.getFileProviderUri.
 */
package com.fenmemex.mobilecore.client

import android.content.Context
import android.net.Uri
import java.io.File

class FileProviderUtil {
    fun getFileProviderUri(context: Context, filePath: String): Uri = FileDownloader.getFileProviderUri(context, File(filePath))
}
