/*
 * Extension helpers that turn JSON fields into display text. A field may be a string, an object
 * with a "text" key, or an array of such objects. Nullable strings parse to JSONObject, and parse
 * failures are logged and return null.
 */
package com.fenmemex.mobilecore.client

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun JSONObject.parseText(dbname: String): String = this.parseOptText(dbname, "")

fun JSONObject.parseOptText(dbname: String, fallback: String): String {
    return when (val o = this.opt(dbname)) {
        is String -> o
        is JSONArray -> o.getText()
        is JSONObject -> o.getText()
        else -> o?.toString() ?: fallback
    }
}

fun JSONObject.getText(): String = optString("text", null) ?: toString()
/**
 * Array entries that are not objects are skipped. Each remaining text is joined with ", ", and an
 * entry without a text key adds an empty string.
 */
fun JSONArray.getText(): String = (0 until length())
        .asSequence()
        .map { optJSONObject(it) }
        .filterNotNull()
        .map { it.optString("text") }
        .joinToString()

fun String?.toJSONObject(): JSONObject? = this?.run {
    try {
        JSONObject(this)
    } catch (e: JSONException) {
        Log.e("JSON", "Failed to parse JSON", e)
        null
    }
}
