/*
 * Builds the list of OCR languages shown to the user. It merges a JSON listing of trained data
 * files fetched from a server with the files already stored in the app's private "ocr/tessdata"
 * directory, and publishes the result as LiveData. The chosen language codes live in default
 * SharedPreferences under "text_scanner_languages", which the companion also reads to build the
 * engine's language string and data path. Downloads go through one LanguageLoader held in the
 * companion and bound to the most recent instance, and it reports back through postUpdate and
 * postDownloadCompleted. Background work runs on a shared thread pool, and results are published
 * with postValue.
 */
package com.fenmemex.mobilecore.ocr

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.client.NetInteract
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray

class LanguagesViewModel(
        private val netInteract: NetInteract = NetInteract.getInstance() //TODO make DI
) : ViewModel() {
    private val context: Context = RunningApp.getContext()
    /**
     * The list of trained data files; the preference "ocr_languages_url" points it at another
     * server that answers in the same form (e.g. a test server).
     */
    val url = PreferenceManager.getDefaultSharedPreferences(context).getString("ocr_languages_url", null)
            ?: "https://api.github.com/repos/tesseract-ocr/tessdata_fast/contents?ref=4.0.0"

    val languages = MutableLiveData<Data>()
    /**
     * Stays empty until a fetch succeeds; load fetches only while it is empty, so a server listing
     * with no trained data files is fetched again on every load.
     */
    var cachedRemote: List<Language> = listOf()

    /**
     * The loader outlives any single instance, so each new ViewModel takes over as the target of
     * its progress callbacks.
     */
    init {
        //TODO don't use object here. Use ViewModel scope and get rid of listener when ViewModel is disposed
        if (loader == null) {
            loader = LanguageLoader(context, this)
        } else {
            loader?.viewModel = this
        }
    }

    /**
     * Loading starts only when nothing has been posted yet, so repeated observers share one fetch.
     */
    fun liveLanguages(): LiveData<Data> {
        if (languages.value == null) {
            loadAsync()
        }

        return languages
    }

    /**
     * On any failure, such as a network error or malformed JSON, local files are still posted,
     * merged with whatever remote list was cached before.
     */
    fun loadAsync() {
        executor.submit {
            try {
                load()
            } catch (e: Exception) {
                languages.postValue(mergeData(loadStoredList(), cachedRemote))
            }
        }
    }

    /**
     * Blocks on the network request in the calling thread, so callers on the main thread should go
     * through loadAsync.
     */
    fun load() {
        if (cachedRemote.isEmpty()) {
            //if cached remote always contains all languages from tesseract
            //otherwise we should check if it's null instead of isEmpty
            //and add remote store timeout to always update
            //todo: add time of store and timeout
            val json = netInteract.requestText(url, NetInteract.AuthType.NO)
            val jsonArray = JSONArray(json)

            val remote = mutableListOf<Language>()

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val type = obj.optString("type")

                // Only file entries named like "eng.traineddata" are kept, giving the code "eng".
                if ("file" == type) {
                    val name = obj.optString("name")
                    if (name.endsWith(".traineddata")) {
                        val code = name.substringBefore(".traineddata")
                        val size = obj.optLong("size")
                        val downloadUrl = obj.optString("download_url")
                        remote.add(Language(code, size = size, url = downloadUrl, type = Language.Type.REMOTE))
                    }
                }
            }
            cachedRemote = remote
        }

        val local = loadStoredList()

        val data = mergeData(local, cachedRemote)

        languages.postValue(data)
    }

    /**
     * Remote entries are ordered by the network locale's ISO 639-2 code first and the device
     * default second. For example, with defaults ["deu", "eng"], deu ranks 0, eng ranks 1 and
     * every other code ranks 2, keeping its server order because sortedBy is stable. Codes already
     * stored locally are then removed from the remote part.
     */
    fun mergeData(local: List<Language>, remote: List<Language>): Data {
        val localCodes = local.map { it.code }
        val defaultLangs = listOf(netInteract.locale, Locale.getDefault()).map { it.isO3Language }
        val sortedRemote = remote.sortedBy {
            val index = defaultLangs.indexOf(it.code)
            if (index < 0) defaultLangs.size else index
        }
        val sanitizedRemote = sortedRemote.filter {
            !localCodes.contains(it.code)
        }
        return Data(local, sanitizedRemote)
    }

    fun loadStoredList(): List<Language> {
        val dir = context.getDir("ocr", Context.MODE_PRIVATE)
        val languagesFolder = File(dir, TESSDATA)

        if (languagesFolder.exists()) {
            val list = languagesFolder.listFiles()
            val checkedCodes = getCheckedLanguagesCodes()
            // Each file name without extension becomes a language code. Files the loader is still
            // downloading are left out, so a partly written file is not listed as local.
            return list
                    .map { file ->
                        val code = file.nameWithoutExtension
                        val isChecked =
                                checkedCodes.contains(file.nameWithoutExtension)
                        Language(code, isChecked, file.length(), type = Language.Type.LOCAL)
                    }.filter {
                        loader?.isLoading(it) != true
                    }
        }
        return listOf()
    }

    /**
     * Changes the object in place and re-posts the same Data so observers redraw.
     */
    fun markToDelete(language: Language, delete: Boolean) {
        language.markedToDelete = delete
        languages.postValue(languages.value)
    }

    /**
     * Only a successful delete removes the code from the checked set. Re-merging with the cached
     * remote list makes the language show up again as downloadable.
     */
    fun deleteStoredLanguage(language: Language) {
        val dir: File = context.getDir("ocr", Context.MODE_PRIVATE)
        val trainedFile = File(dir, "$TESSDATA/${language.code}.traineddata")

        if (trainedFile.delete()) {
            val newChecked = getCheckedLanguagesCodes() - language.code
            saveCheckedLanguageCodes(newChecked)
            val local = languages.value?.local?.filter { it.code != language.code } ?: listOf()
            val data = mergeData(local, cachedRemote)
            languages.postValue(data)
        }
    }

    /**
     * Toggles only a language in the current local list, then overwrites the stored set with every
     * checked local code.
     */
    fun check(language: Language?) {
        languages.value?.local?.let {
            if (it.contains(language)) {
                if (language != null) {
                    language.checked = !language.checked
                }
                val checked = it.filter { lang -> lang.checked }
                        .map { it.code }.toSet()
                saveCheckedLanguageCodes(checked)
            }
        }
    }

    private fun saveCheckedLanguageCodes(languages: Set<String>) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putStringSet("text_scanner_languages", languages)
                .apply()
    }

    fun downloadLanguageAsync(language: Language) {
        executor.submit { downloadLanguage(language) }
    }

    fun downloadLanguage(language: Language) {
        loader?.downloadLanguage(language)
    }

    fun stopDownload(language: Language) {
        loader?.stopDownload(language)
    }

    /**
     * The default is read at call time, so calling with no argument re-posts the current value.
     */
    fun post(data: Data? = languages.value) {
        languages.postValue(data)
    }

    fun postUpdate(language: Language) {
        post(updateInData(language))
    }

    /**
     * The finished language is saved as checked before it moves to the local list, where mergeData
     * also drops it from the remote list.
     */
    fun postDownloadCompleted(language: Language) {
        checkNewLanguage(language)
        post(moveLanguageToLocal(language))
    }

    private fun checkNewLanguage(language: Language) {
        saveCheckedLanguageCodes(getCheckedLanguagesCodes() + language.code)
    }

    private fun moveLanguageToLocal(language: Language): Data {
        val mereLanguage = language.copy(checked = true, type = Language.Type.LOCAL)
        val local = languages.value?.local?.toMutableList()?.apply {
            add(mereLanguage)
        } ?: listOf(mereLanguage)

        return mergeData(local, cachedRemote)
    }

    /**
     * Returns null when nothing has been posted yet. When the remote list holds no entry equal to
     * the given language, the entry with the same code is swapped for it.
     */
    private fun updateInData(language: Language): Data? {
        return languages.value?.let {
            var result = it.copy(modifiedItem = language)
            if (!result.remote.contains(language)) {
                result = result.copy(remote = result.remote.map { lang ->
                    if (lang.code == language.code) language else lang
                })
            }
            return@let result
        }
    }

    /**
     * modifiedItem names the language changed by the last progress update, and is null otherwise.
     */
    data class Data(
            val local: List<Language>,
            val remote: List<Language>,
            val modifiedItem: Language? = null
    )

    companion object {
        var loader: LanguageLoader? = null
        const val TESSDATA = "tessdata"
        /**
         * A cached pool creates threads on demand, so several downloads and loads can run at once.
         */
        private val executor = Executors.newCachedThreadPool()

        @JvmStatic
        fun getCheckedLanguages(prefs: SharedPreferences): String {
            val stringSet = prefs.getStringSet("text_scanner_languages", setOf())
            return stringSet?.joinToString(", ") { Language.displayName(it) } ?: ""
        }

        /**
         * The set {"eng", "deu"} gives "eng+deu", in the set's iteration order.
         */
        fun getLanguagesString(): String = getCheckedLanguagesCodes().joinToString("+")

        /**
         * Creates the tessdata directory if needed, but returns its parent "ocr" directory with a
         * trailing slash.
         */
        fun getLanguagesPath(): String {
            val path = StringBuilder()
            val context = RunningApp.getContext()
            val dir = context.getDir("ocr", Context.MODE_PRIVATE)
            val onScainerLangs = File(dir, TESSDATA)
            if (!onScainerLangs.exists()) {
                onScainerLangs.mkdirs()
            }

            path.append(dir.absolutePath).append("/")
            return path.toString()
        }

        private fun getCheckedLanguagesCodes(): Set<String> {
            return PreferenceManager.getDefaultSharedPreferences(RunningApp.getContext())
                    .getStringSet("text_scanner_languages", setOf())!!
        }
    }

}
