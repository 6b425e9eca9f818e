/*
 * Loads a follow-up form from JSON already in hand and carries journal entries forward from the
 * previous form. At construction it collects id and value pairs of non-empty journal fields from
 * the given container. These are added after the pairs a previous NextFormLoader carried, so
 * values accumulate across a chain of next forms. After the base note parsing, each pair becomes a
 * new note by the current user on the matching journal field.
 */
package com.fenmemex.mobilecore.form

import com.fenmemex.mobilecore.client.JsonAnswerException
import com.fenmemex.mobilecore.client.JsonFormParser
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.form.containers.Container
import com.fenmemex.mobilecore.form.fields.Field
import com.fenmemex.mobilecore.form.fields.JournalField
import java.util.Date

class NextFormLoader(
    val json: String,
    container: Container?,
    previousLoader: FormLoader?
) : FormLoader() {

    /**
     * Earlier pairs come first, and a plain FormLoader or null contributes none.
     */
    private val journalValues: List<Pair<Int, String>> = (previousLoader as? NextFormLoader)?.journalValues.orEmpty() +
        container?.findFormItems { it is JournalField && !it.isEmpty }
            ?.map { (it as JournalField) }
            ?.map { Pair(it.fieldId, it.value.submitString()) }.orEmpty()

    override fun load(form: FormFragment): String = json

    override fun parseForm(jsonString: String, parser: JsonFormParser?): ArrayList<FormItem> {
        return parser?.parseNextForm(jsonString) ?: arrayListOf()
    }

    override fun parseJournalNotes(formItems: ArrayList<FormItem>, parser: JsonFormParser) {
        super.parseJournalNotes(formItems, parser)
        appendJournalValues(formItems)
    }

    private fun appendJournalValues(formItems: ArrayList<FormItem>) {
        for (pair in journalValues) {
            val field: Field? = Container.findField(pair.first, formItems)
            val jrnField = field as? JournalField
            if (jrnField != null) {
                val note = JournalNote(pair.second)
                note.author = NetInteract.getInstance().fullUserName
                note.authorPic = NetInteract.getInstance().userImage
                // The timestamp is in whole seconds since the epoch.
                note.timeStamp = Date().time / 1000
                jrnField.addNote(note)
            }
        }
    }
}
