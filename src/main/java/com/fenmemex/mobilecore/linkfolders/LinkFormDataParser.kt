/*
 * Turns a link string into restore actions for a form. parseLink URL-decodes it, replaces entity
 * and marker tokens, splits it into name/value entries, and merges repeated names. parseLinkFields
 * matches each name to a form item and drops names that match nothing. parseRestoreFavoritesAction
 * chains these steps starting from the fragment's "web_uri" argument. restoreFromFavoritesActions
 * then wraps one value action per field or control in a single unconditional statement that runs
 * on page load.
 */
package com.fenmemex.mobilecore.linkfolders

import com.fenmemex.mobilecore.client.JsonFormParser
import com.fenmemex.mobilecore.form.FormFragment
import com.fenmemex.mobilecore.form.FormItem
import com.fenmemex.mobilecore.form.containers.Container
import com.fenmemex.mobilecore.form.controls.Control
import com.fenmemex.mobilecore.form.controls.MultiSelectListBox
import com.fenmemex.mobilecore.form.fields.Field
import com.fenmemex.mobilecore.form.fields.MultiSelectionField
import com.fenmemex.mobilecore.form.fields.SelectionField
import com.fenmemex.mobilecore.form.logic.LogicalAction
import com.fenmemex.mobilecore.form.logic.Statement
import com.fenmemex.mobilecore.form.logic.UnConditionalStatment
import com.fenmemex.mobilecore.form.logic.actions.ControlValueAction
import com.fenmemex.mobilecore.form.logic.actions.FormItemAction
import com.fenmemex.mobilecore.form.logic.actions.SetFieldValueAction
import com.fenmemex.mobilecore.form.logic.events.LogicEvent
import com.fenmemex.mobilecore.form.logic.events.OnPageLoad
import java.net.URLDecoder
import org.json.JSONArray

/**
 * Example: "a<~:~>1<~e~>a<~:~>2" splits into "a<~:~>1" and "a<~:~>2", pairs into (a,1) and (a,2),
 * and folds into a→"1,2". Segments without "<~:~>" are dropped, and any text after "<~form~>" is
 * cut off.
 */
fun parseLink(url: String): Map<String, String> {
    // Prevent URLDecoder from failing (when percent is not escaped)
    val preEscaped = url.escapePercent()
    // URLDecoder turns '+' into a space, so a literal '+' is encoded first to survive decoding.
    val unescaped = URLDecoder.decode(preEscaped.escapePlus(), "UTF-8")

    // Entities are replaced after decoding, and &amp; last, so "&amp;lt;" ends as "&lt;" rather
    // than "<".
    return unescaped
            .replace("&lt;", "<")
            .replace("%3C;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
            .replace("<~.~>", "\n")
            .replace("<~sq~>", "'")
            .replace("<~dq~>", "\"")
            .replace("&#44;", ",")

            .split("<~e~>")
            .asSequence()
            .filter { it.contains("<~:~>") }
            .map { it.split("<~form~>")[0] }
            .map { it.toNameValuePair() }
            .filterNotNull()
            .fold(mutableMapOf<String, Pair<String, String>>(), { acc, pair ->
                val nameValue = acc[pair.first]
                // Repeated names are merged in order, and empty values are skipped.
                acc[pair.first] =
                        if (nameValue == null) pair
                        else nameValue.first to nameValue.second.joinMultiValues(pair.second)
                acc
            }).mapValues { it.value.second }
}

/**
 * For example, "x" joined with "y" gives "x,y", "" joined with "y" gives "y", and "x" joined with
 * "" stays "x".
 */
private fun String.joinMultiValues(s: String): String {
    var result = this
    if (s.isNotEmpty()) {
        result += if (result.isEmpty()) s else ",$s"
    }
    return result
}

/**
 * A '%' not followed by two hex digits, as in "50%", becomes "50%25" and decodes back to "50%".
 * "%41" is left as it is.
 */
private fun String.escapePercent(): String = replace("%(?![0-9a-fA-F]{2})".toRegex(), "%25")

private fun String.escapePlus(): String = replace("+", "%2B")

/**
 * Needs at least one "<~:~>" in the string, or reading index 1 throws; parseLink filters out
 * segments that lack it.
 */
internal fun String.toNameValuePair(): Pair<String, String>? {
    val nameValuePair = split("<~:~>")
    return if (nameValuePair.size == 3 && nameValuePair[2] == "false") {
        // a third part "false" yields an empty value
        Pair(nameValuePair[0].trimName(), "")
    } else {
        Pair(nameValuePair[0].trimName(), nameValuePair[1].trimValue(nameValuePair[0]))
    }
}

/**
 * For example, "SELECT_F12_3_LEFT" becomes "F12_3_LEFT", then "F12_3", then "F12", then "12".
 * Every "_digits" run is removed, and an F prefix then an H prefix are stripped.
 */
private fun String.trimName(): String = removePrefix("SELECT_")
        .removeSuffix("_LEFT")
        .replace("_\\d+".toRegex(), "")
        .removePrefix("F").removePrefix("H")

/**
 * The check uses the untrimmed name, so "X_LEFT" with value "multi,4,5" yields "4,5".
 */
private fun String.trimValue(name: String): String {
    return if (name.endsWith("_LEFT") && startsWith("multi")) {
        removePrefix("multi").removePrefix(",")
    } else {
        this
    }
}

/**
 * Keys are renamed, then resolved to form items. Unmatched keys map to NoSuchFiled and are
 * filtered out. If two keys resolve to the same item, only the later value is kept.
 */
fun parseLinkFields(url: String, formItems: ArrayList<FormItem>): Map<FormItem, String> = parseLink(url)
        .mapKeys {
            when(it.key) {
                "-21" -> "authUser"
                "-22" -> "authPassword"
                "newnote" -> "!newnote"
                else -> it.key
            }
        }
        .mapKeys { formItems.find(it.key) }
        .filterKeys { it != NoSuchFiled }


/**
 * A numeric key is tried first as a field id and falls back to a lookup by key.
 */
fun ArrayList<FormItem>.find(key: String): FormItem {
    val guid = key.toIntOrNull()
    return (guid?.let { Container.findField(guid, this) }
            ?: Container.getFormItem(key, this)) ?: NoSuchFiled
}

/**
 * Returns null when there are no arguments or no "web_uri".
 */
fun FormFragment.parseRestoreFavoritesAction(items: ArrayList<FormItem>, jsonFormParser: JsonFormParser): LogicalAction? {
    return arguments
            ?.getString("web_uri")
            ?.let { parseLinkFields(it, items) }
            ?.let { jsonFormParser.restoreFromFavoritesActions(it) }
}

/**
 * Items that are neither Field nor Control are skipped, and so are fields whose action comes back
 * null.
 */
fun JsonFormParser.restoreFromFavoritesActions(map: Map<FormItem, String>): LogicalAction {
    val onPageLoad = OnPageLoad()
    val statment = UnConditionalStatment()
    val actions: List<FormItemAction> = map.asSequence()
            .map { (k, v) ->
                when (k) {
                    is Field -> fieldValueAction(k, v)
                    is Control -> controlValueAction(k, v)
                    else -> null
                }
            }.filterNotNull()
            .toList()
    statment.setActions(actions.toTypedArray())
    return LogicalAction("!Restore From Favorites", arrayOf<LogicEvent>(onPageLoad), arrayOf<Statement>(statment))
}

/**
 * The value is converted by type before restoreValue. If restoreValue returns null, no action is
 * made.
 */
fun JsonFormParser.fieldValueAction(field: Field, value: String): SetFieldValueAction? {
    val preparedValue = prepareValue(field, value)
    val restoredValue = restoreValue(field.name, preparedValue)
    return if (restoredValue == null) null else SetFieldValueAction(restoredValue).apply {
        setFormItemName(field.name)
    }
}

/**
 * A MultiSelectListBox value "multi,1,2" becomes "1,2".
 */
fun controlValueAction(
        control: Control,
        value: String
) = ControlValueAction(control.name,
        if (control is MultiSelectListBox) value.removePrefix("multi,") else value)


/**
 * A MultiSelectionField value "3,G7," becomes [3,-7]: blank parts are dropped and 'G' becomes '-'.
 * Non-numeric parts throw. An empty SelectionField value becomes 0.
 */
fun prepareValue(field: Field, value: String): Any {
    return when (field) {
        is MultiSelectionField -> JSONArray(value.split(",")
                .filter { it.isNotBlank() }
                .map { it.replace("G", "-") }
                .map { it.toInt() })
        is SelectionField -> if (value.isNotEmpty()) value.toInt() else 0
        else -> value
    }
}
