/*
 * Starts and cancels downloads of language data files into the app-private "ocr/tessdata"
 * directory, with at most one active download per language code. downloadLanguage registers each
 * FileDownloader in loadingMap, and the Listener removes it on completion or failure. The Listener
 * also updates the shared Language object's type and sizes, then reports each change to the view
 * model.
 */
package com.fenmemex.mobilecore.ocr

import android.content.Context
import android.net.Uri
import android.util.Log
import com.fenmemex.mobilecore.client.DownloadFileListener
import com.fenmemex.mobilecore.client.FileDownloader
import java.io.File
import java.util.Hashtable

class LanguageLoader(val context: Context, var viewModel: LanguagesViewModel) {

    /**
     * Maps language code to its running downloader; Hashtable synchronizes every access.
     */
    val loadingMap: MutableMap<String, FileDownloader> = Hashtable()

    fun isLoading(language: Language) = loadingMap.containsKey(language.code)

    inner class Listener(private val language: Language): DownloadFileListener {

        override fun onStart(totalSize: Long) {
            language.type = Language.Type.LOADING
            language.size = 0
            language.totalSize = totalSize
            viewModel.postUpdate(language)
        }

        override fun onProgressUpdate(downloaded: Long, totalSize: Long) {
            language.size = downloaded
            language.totalSize = totalSize
            viewModel.postUpdate(language)
        }

        override fun onCompleted(fileUri: Uri?, contentType: String?) {
            loadingMap.remove(language.code)
            // totalSize is set to the downloaded byte count, so the finished entry shows its final
            // size.
            language.totalSize = language.size
            language.type = Language.Type.REMOTE
            viewModel.postDownloadCompleted(language)
        }

        override fun onFailed(msg: String?) {
            loadingMap.remove(language.code)
            language.type = Language.Type.REMOTE
            // The entry reverts to REMOTE with size reset to the last known total, so it can be
            // tapped again to retry.
            language.size = language.totalSize
            viewModel.post()
            Log.e("OCR", "Failed to load $language : $msg")
        }

        override fun onScanMedia(file: File) {}
    }

    fun downloadLanguage(language: Language) {
        // Without this guard, a second downloader would replace the first one's map entry.
        if(isLoading(language)) {
            Log.d("OCR", "${language.code} already downloading")
            return
        }
        val dir = context.getDir("ocr", Context.MODE_PRIVATE)
        val tessdata = File(dir, "tessdata")
        if(!tessdata.exists()) {
            tessdata.mkdirs()
        }
        val fileWriter = FileDownloader(Listener(language), false)
        // The downloader is registered before download() so that a callback fired during that call
        // still finds and removes the entry.
        loadingMap[language.code] = fileWriter
        fileWriter.download(language.url, tessdata, context)
    }

    fun stopDownload(language: Language) {
        // Does nothing when this code has no active download.
        loadingMap[language.code]?.stop()
    }
}
