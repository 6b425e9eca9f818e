package com.fenmemex.mobilecore.homescreen.qar

import com.fenmemex.mobilecore.client.JsonFormParser
import com.fenmemex.mobilecore.form.FormItem
import org.json.JSONObject

/**
 * Parses the runtime parameters form of a report (getreportruntimeparameters). The answer is a
 * form without an item; its request carries the report title.
 */
class QARFromParser : JsonFormParser() {

    var title: String? = null

    override fun parseForm(jsonAnswer: String?): ArrayList<FormItem> {
        title = jsonAnswer
            ?.let { runCatching { JSONObject(it).optJSONObject("request") }.getOrNull() }
            ?.optString("title")
            ?.takeIf { it.isNotEmpty() }
        return super.parseForm(jsonAnswer)
    }

    override fun initItemData(results: JSONObject): JSONObject =
        results.optJSONObject("item") ?: JSONObject()
}
