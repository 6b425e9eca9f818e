package com.fenmemex.mobilecore.form

import android.util.SparseArray
import com.fenmemex.mobilecore.client.JsonAnswerException
import com.fenmemex.mobilecore.client.JsonFormParser
import com.fenmemex.mobilecore.client.JsonParser
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.form.containers.Container
import com.fenmemex.mobilecore.form.fields.Field
import com.fenmemex.mobilecore.form.fields.JournalField
import com.fenmemex.mobilecore.form.fields.SelectionField
import com.fenmemex.mobilecore.form.fields.SingleSelectionFieldValue
import com.fenmemex.mobilecore.form.fields.TextField
import com.fenmemex.mobilecore.homescreen.NavigationDrawer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.concurrent.Executors

/**
 * class to get autoassign metadata, perform predictions and set values to fields
 */
class AutoAssignManager {

    /**
     *this predicate is true if metadata was parsed
     */
    var isAvailable: Boolean = false
    /**
     * Filled by load; run uses this list when no field is given.
     */
    var outputFields: List<SelectionField> = emptyList()

    fun load(formItems: ArrayList<FormItem>, form: FormFragment, isOffline: Boolean) {
        // Reset first so that a skipped or failed load leaves auto-assign unavailable.
        isAvailable = false

        // Offline, or with a server older than "11.07", no metadata is requested.
        if (isOffline || !NavigationDrawer.serverNotOlderThen("11.07")) return
        val params = NetInteract.getInitialJsonPageParams()
                .setParameter("command", "getautoassignmetadata")
                .setParameter("projectid", form.projectId)
                .setParameter("recordid", form.recordId)
                .setParameter("transitionid", form.transId)
                .setParameter("noredirect", "true")
        val result = NetInteract.getInstance().requestTmtrackText(params, NetInteract.AuthType.SSO)
        try {
            val results = JsonParser.getResults(result)
            if (results != null) {
                // Each key is an output field id as a string, and its value is an array of input
                // field ids.
                val it = results.keys()
                val outputFields = ArrayList<SelectionField>()
                while (it.hasNext()) {

                    val key = it.next()
                    val inputFieldIdsArray = results.optJSONArray(key)
                    val inputFieldIds = ArrayList<Int>(inputFieldIdsArray.length())
                    for (i in 0 until inputFieldIdsArray.length()) {
                        inputFieldIds.add(inputFieldIdsArray.getInt(i))
                    }
                    val field = Container.findField(key.toInt(), formItems)
                    if (field is SelectionField) {
                        // Ids not found in formItems or the form fall back to an empty placeholder
                        // TextField, so the id is still sent with the prediction request.
                        field.inputAutoAssignFields = inputFieldIds.map { Container.findField(it, formItems) ?: form.findFieldById(it)
                                ?: TextField("", it, "", "emptyAAText", false) }
                        outputFields.add(field)
                    }
                    // This is set after every key, and the final assignment holds the whole list.
                    // isAvailable is true only if at least one key matched a SelectionField.
                    this.outputFields = outputFields
                    isAvailable = outputFields.isNotEmpty()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: JsonAnswerException) {
            e.printStackTrace()
        }
    }

    /**
     * if field is null - will get prediction for all autoassign fields,
     * if field is specified - predication will be performed only for specified field and it's children
     */
    fun run(form: FormFragment, field: SelectionField?) {
        // The request runs on a new single-thread executor off the UI thread, and the results are
        // applied back on the UI thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.submit(Runnable {
            val fields = if (field == null) outputFields else listOf(field)
            val params = NetInteract.getInitialJsonPageParams()
                    .setParameter("command", "aapredict")
                    .setParameter("projectid", form.projectId)
                    .setParameter("transitionid", form.transId)
                    .setParameter("noredirect", "true")
            val body = JSONObject()
            val inputFields = JSONObject()
            try {
                body.put("inputFields", inputFields)
                val outputFields = JSONArray()
                body.put("outputFields", outputFields)
                for (outputField in fields) {
                    outputFields.put(outputField.fieldId)
                    for (inputField in outputField.inputAutoAssignFields) {
                        // An input shared by several output fields is sent only once.
                        if (!inputFields.has(inputField.fieldId.toString())) {
                            val value =
                                    if (inputField is JournalField) inputField.valueWithHistory
                                    else inputField.getValue().submitString()
                            inputFields.put(inputField.fieldId.toString(), value)
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            try {
                val result = NetInteract.getInstance().requestTmtrackText(params, body.toString(), NetInteract.AuthType.SSO)
                val predictData = JsonFormParser.getAutoAssignValues(result)
                val activity = form.activity
                // If the fragment is detached, activity is null and the predictions are dropped.
                if (activity != null) {
                    activity.runOnUiThread { predictData.setValues(form) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        executor.shutdown()
    }

    /**
     * POJO class contains list of [FieldPrediction] to each autoassign field
     * also contains root of field ids
     */
    class PredictData(val root: List<Int>, val values: SparseArray<FieldPrediction>) {

        /**
         * Set values to all root autoassign fields
         */
        fun setValues(form: FormFragment) {
            for (fieldId in root) {
                setFieldValue(fieldId, form)
            }
        }

        /**
         * Return predicted value if it suits, then set it to specified field
         * As well as search new [FieldPrediction] for its child fields, and set it too.
         * @param fieldId - target field
         */
        fun setFieldValue(fieldId: Int, form: FormFragment) {
            val field = form.findFieldById(fieldId)
            val fieldPrediction: FieldPrediction? = values[fieldId]//may be null
            val selectionField = field as? SelectionField
            if (selectionField != null && fieldPrediction!= null) {
                val masterValueId = selectionField.masterValueId
                val curValueId = (selectionField.value as? SingleSelectionFieldValue)?.id ?: 0
                // A value with no parent values fits any master value; otherwise it fits only if
                // the master value id is in its list.
                val possibleValues = fieldPrediction.values.filter {
                    it.parenValues.isNullOrEmpty() || it.parenValues.contains(masterValueId)
                }
                //choose first possible value that has override property(or alternative)
                val value = possibleValues.firstOrNull { it.override }
                        ?: alternativeValue(possibleValues, curValueId)
                val selectedValue = value?.value
                // Equal values are skipped, so the field is not highlighted again.
                if (selectedValue != null && selectionField.value != selectedValue) {
                    setPredictedValue(selectionField, selectedValue)
                }
            }
            // Children are visited whether or not this field's value changed. A cycle in
            // childrenIds would recurse without end.
            fieldPrediction?.childrenIds?.forEach { setFieldValue(it, form) }
        }

        /**
         * @return value if it is the only value that fits and if current field value non-selected,
         *      otherwise returns null;
         */
        private fun alternativeValue(values: List<PredictedValue>, curValueId: Int): PredictedValue? {
            val single = values.size == 1
            // Current id 0 means no selection. With one candidate and id 0 that candidate is
            // returned; with id 5, null is returned.
            return if (single && curValueId == 0) values.firstOrNull() else null
        }

        /**
         * Sets value the specified field and highlights it
         */
        private fun setPredictedValue(field: SelectionField, value: SingleSelectionFieldValue) {
            field.value = value
            field.form.highlightView(field.wrappedView)
        }
    }

    /**
     * POJO class that contains all values and ids of child fields
     */
    class FieldPrediction(val values: List<PredictedValue>, val childrenIds: List<Int>?)

    /**
     * POJO class that contains information about predicted value
     * and its dependencies
     */
    class PredictedValue(val value: SingleSelectionFieldValue, val override: Boolean, val parenValues: List<Int>?)

}
