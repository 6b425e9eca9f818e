package com.fenmemex.mobilecore.admin.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Yields an empty list when "results" or its "header" object is missing.
 */
fun JSONObject.parseFilters(): List<FilterData.Filter> {
    return optJSONObject("results")?.optJSONObject("header")?.parseFiltersFromHeader() ?: emptyList()
}

private fun JSONObject.parseFiltersFromHeader() =
    keys().asSequence().map { key ->
        val name = DataPair(key.filterDisplay(), this.singularKey(key))
        val list = this.optJSONArray(key)?.dataPairList()
            ?: this.optJSONObject(key)?.dataPairList()
            ?: emptyList()
        FilterData.Filter(name, list)
    }.filterNot { it.list.isEmpty() }.toList()

/**
 * A "users" header given as an object rather than an array is queried as "user" instead of
 * "userId".
 */
private fun JSONObject.singularKey(key: String) = if (key.singularKey() == "userId" && this.optJSONObject(key) != null) "user" else key.singularKey()
private fun String.singularKey() = when (this) {
    "products" -> "product"
    "solutions" -> "solutionId"
    "orchs" -> "orch"
    "users" -> "userId"
    "namespaces" -> "namespaceId"
    "applications" -> "appId"
    "reports" -> "reportId"
    else -> ""
}

private fun String.filterDisplay() = when (this) {
    "products" -> "Product"
    "solutions" -> "Application"
    "orchs" -> "Orchestration"
    "users" -> "User"
    "namespaces" -> "Namespace"
    "applications" -> "Application"
    "reports" -> "Report"
    else -> ""
}

private fun JSONArray.dataPairList(): List<DataPair> =
        (0 until length()).map { i ->
            val item = optJSONObject(i)
            if (item != null) {
                // The namespace, when present, is appended, e.g. "Build" with namespace "Dev"
                // shows as "Build (Dev)".
                DataPair("${item.optString("name")}${item.optString("namespaceName", null)?.let { " ($it)" } ?: ""}", item.optString("id"))
            } else {
                // Plain string entries use the same text for display and value.
                optString(i)?.let { DataPair(it, it) }
            }
        }.filterNotNull()

private fun JSONObject.dataPairList(): List<DataPair> =
    keys().asSequence().map {
        // In object form the key is the value and its mapped string is the display, falling back
        // to the key.
        DataPair(this.optString(it, it), it )
    }.toList()
