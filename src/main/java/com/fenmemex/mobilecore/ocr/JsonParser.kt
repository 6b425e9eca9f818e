/*
 * Converts a list of Template objects to a JSON array string and back again. Each template becomes
 * an object holding its name, projectId, transitionId and a "list" array of rectangles. Each
 * rectangle carries "text", "fieldName" and four integer edges. toJson and parseTemplates share
 * these keys, so renaming a key in one needs the same change in the other.
 */
package com.fenmemex.mobilecore.ocr

import android.graphics.Rect
import org.json.JSONArray
import org.json.JSONObject

fun toJson(templates: List<Template>): String {
    val jsonTemplates = JSONArray()
    templates.forEach { template: Template ->
        val jsonTemplate = JSONObject()
        jsonTemplate.put("name", template.name)
        jsonTemplate.put("projectId", template.projectId)
        jsonTemplate.put("transitionId", template.transitionId)
        val jsonRects = JSONArray()
        template.list.forEach { templateRect ->
            val jsonRect = JSONObject()
            // The label is written under "text", and parseTemplates passes that value back as the
            // first TemplateRect argument.
            jsonRect.put("text", templateRect.label)
            jsonRect.put("fieldName", templateRect.fieldName)
            jsonRect.put("left", templateRect.rect.left)
            jsonRect.put("top", templateRect.rect.top)
            jsonRect.put("right", templateRect.rect.right)
            jsonRect.put("bottom", templateRect.rect.bottom)
            jsonRects.put(jsonRect)
        }
        jsonTemplate.put("list", jsonRects)
        jsonTemplates.put(jsonTemplate)
    }
    return jsonTemplates.toString()
}

fun parseTemplates(json: String?): List<Template> {
    // Null gives an empty list, but an empty or malformed string makes the JSONArray constructor
    // throw JSONException.
    if(json == null) return emptyList()
    val templates = ArrayList<Template>()
    JSONArray(json).apply {
        for(i in 0 until length()) {
            val jsonTemplate = getJSONObject(i)
            val jsonRects = jsonTemplate.getJSONArray("list")
            val templateRects = ArrayList<TemplateRect>()
            for(j in 0 until jsonRects.length()) {
                val jsonRect = jsonRects.getJSONObject(j)
                // getString and getInt throw JSONException on a missing or mistyped key, so one
                // incomplete entry aborts the whole parse instead of being skipped.
                val text = jsonRect.getString("text")
                val fieldName = jsonRect.getString("fieldName")
                val rect = Rect(
                    jsonRect.getInt("left"),
                    jsonRect.getInt("top"),
                    jsonRect.getInt("right"),
                    jsonRect.getInt("bottom"))
                templateRects.add(TemplateRect(text, fieldName, rect))
            }
            // The constructor order is name, rectangles, projectId, transitionId, which is not the
            // order toJson writes the keys in.
            templates.add(
                Template(jsonTemplate.getString("name"),
                    templateRects,
                    jsonTemplate.getInt("projectId"),
                    jsonTemplate.getInt("transitionId"))
            )
        }
    }
    return templates
}
