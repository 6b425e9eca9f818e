/*
 * Holds one entry of the OCR language list, keyed by a code from which its data file name and
 * readable label are derived. The mutable fields track selection, download progress and the
 * entry's kind. Type separates title rows from local, remote and loading entries.
 */
package com.fenmemex.mobilecore.ocr

import android.content.Context
import java.util.IllformedLocaleException
import java.util.Locale

/**
 * [code] - language iso639-3 or iso639-3_script code (ex chi, chi_tra)
 */
data class Language(val code: String,
                    var checked: Boolean = false,
                    var size: Long = 0,
                    var totalSize: Long = size,
                    val url: String? = null,
                    var type: Type,
                    val label: String = displayName(code)) {

    var markedToDelete = false

    enum class Type {
        TITLE, LOCAL, REMOTE, LOADING
    }

    /**
     * For example, code "eng" maps to "eng.traineddata".
     */
    fun fileName(): String = "$code.traineddata"

    /**
     * Converts bytes to megabytes with two decimals, using the default locale's separator; for
     * example, 5242880 gives "5.00".
     */
    fun sizeInMb(): String = String.format("%.2f", size / 1024f / 1024f)

    /**
     * Title rows have an empty code and take their label from a string resource.
     */
    constructor(labelRes: Int, context: Context) : this("", type = Type.TITLE, label = context.resources.getString(labelRes))

    companion object {
        /**
         * @param code iso639-3 or iso639-3_script code
         */
        fun displayName(code: String): String {
            val locale = if(code.contains("_")) {
                var lang = code.substringBefore("_")
                if(lang == "chi") lang = "zh"
                val script = code.substringAfter("_")
                // For "chi_tra" the language becomes "zh" and the script "tra". Locale.Builder
                // accepts only four-letter scripts, so it throws here, and the fallback puts the
                // script in the variant slot.
                try { Locale.Builder().setLanguage(lang).setScript(script).build() } catch (ex: IllformedLocaleException) { Locale(lang, "", script) }
            } else {
                Locale(code)
            }
            return locale.displayName
        }
    }
}
