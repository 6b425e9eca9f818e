/*
 * Fetches a form's JSON text and turns it into form items, then attaches journal notes to the
 * matching fields, with load, parseForm and parseJournalNotes open so a subclass can replace each
 * stage. The text comes from the fragment's stored copy when offline, from the network when a url
 * is set, or else from the parser's last parsed string. A null result becomes a
 * JsonAnswerException.
 */
package com.fenmemex.mobilecore.form

import android.text.TextUtils
import android.util.Log
import com.fenmemex.mobilecore.client.JsonAnswerException
import com.fenmemex.mobilecore.client.JsonFormParser
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.form.containers.Container
import com.fenmemex.mobilecore.form.fields.Field
import com.fenmemex.mobilecore.form.fields.JournalField

open class FormLoader {
    open fun load(form: FormFragment): String {
        val url = form.url
        val client = NetInteract.getInstance()
        Log.d("RequestForm request url", client.host + url)
        // Offline takes priority over the url, so an offline form never requests the network even
        // when a url is set.
        val jsonString = if (form.isOffline) {
            form.getStoredFormString(url)
        } else {
            if (!TextUtils.isEmpty(url)) {
                client.requestText(url, NetInteract.AuthType.SSO)
            } else {
                form.jsonFormParser.lastParsedString
            }
        }

        // A null text is reported with the client's last exception message when it has one,
        // otherwise with a generic network message.
        if (jsonString != null) {
            return jsonString
        } else if (client.hasLastException()) {
            throw JsonAnswerException("error", client.lastExceptionMsg, "")
        } else {
            throw JsonAnswerException("error", "Network problem occurred", "")
        }
    }

    @Throws(JsonAnswerException::class)
    open fun parseForm(
        jsonString: String,
        parser: JsonFormParser?
    ): ArrayList<FormItem> {
        // A null parser yields an empty list rather than an error.
        return parser?.parseForm(jsonString) ?: arrayListOf()
    }

    open fun parseJournalNotes(formItems: ArrayList<FormItem>, parser: JsonFormParser) {
        val notes = parser.parseJournalNotes()
        for (i in 0 until notes.size()) {
            val fieldId = notes.keyAt(i)
            val jrnNotes = notes.valueAt(i)
            // Notes whose field id matches no item are skipped.
            val jrnField: Field? = Container.findField(fieldId, formItems)
            if (jrnField == null) {
                continue
            } else if (jrnField is JournalField) {
                jrnField.setNotes(jrnNotes)
            } else {
                // A field that is not a journal field gets the notes inserted as a separate item
                // right after it, located by the field's name.
                Container.addItemAfter(formItems, jrnNotes, jrnField.name)
            }
        }
    }
}
