/*
 * Builds read-only form fields from JSON field descriptions, replacing the field factory of
 * JsonFormParser. getField picks the field class from the "type" string: journal entries, url or
 * file attachments, or a ReadOnlyField for anything else. It then applies the optional text
 * settings, the help text and the required flag. isSubmit always returns false for this parser.
 */
package com.fenmemex.mobilecore.client;

import com.fenmemex.mobilecore.form.fields.Field;
import com.fenmemex.mobilecore.form.fields.JournalField;
import com.fenmemex.mobilecore.form.fields.ReadOnlyField;
import com.fenmemex.mobilecore.form.fields.TextField;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStateFormParser extends JsonFormParser {

    @Override
    protected Field getField(String fieldName, JSONObject jsonField) throws JSONException {
        Field field;
        // getString throws JSONException when "type" is absent, so every field description must
        // carry it.
        String type = jsonField.getString("type");

        // renderHtml is read only when the key is present, so a missing key means false instead of
        // an exception; sortNewestFirst defaults to false.
        if (type.equals("journal")) {
            // Journal field
            field = new JournalField(fieldName,
                    jsonField.getInt("id"),
                    jsonField.getString("name"),
                    "journal",
                    jsonField.has("renderHtml") && jsonField.getBoolean("renderHtml"))
                        .setSortNewestFirst(jsonField.optBoolean("sortNewestFirst", false));
            field.setReadOnly(true);
        } else if (type.equals("url") || type.equals("file")) {
            field = getAttachmentField(fieldName, jsonField, type);
            field.setReadOnly(true);
        } else {
            // Both the "renderHtml" and "renderHTML" spellings are accepted, and either one set to
            // true enables HTML rendering.
            field = new ReadOnlyField(fieldName,
                    jsonField.getInt("id"),
                    jsonField.getString("name"),
                    type,
                    jsonField.has("renderHtml") && jsonField.getBoolean("renderHtml")
                        || jsonField.has("renderHTML") && jsonField.getBoolean("renderHTML"));
        }
        // Text options apply only when the chosen class is a TextField; each key is optional and
        // is copied only when present.
        if (field instanceof TextField) {
            TextField textField = (TextField) field;
            if (jsonField.has("prefix")) {
                textField.setPrefix(jsonField.getString("prefix"));
            }
            if (jsonField.has("suffix")) {
                textField.setSuffix(jsonField.getString("suffix"));
            }
            if (jsonField.has("maxLength")) {
                textField.setMaxLength(jsonField.getInt("maxLength"));
            }
            if (jsonField.has("password")) {
                textField.setPassword(jsonField.getBoolean("password"));
            }
        }
        if (jsonField.has("helpText")) {
            field.setHelpText(jsonField.getString("helpText"));
        }
        // Required stays false unless the key exists and holds true.
        field.setRequired(jsonField.has("required") && jsonField.getBoolean("required"));
        return field;
    }

    @Override
    public boolean isSubmit() {
        return false;
    }
}
