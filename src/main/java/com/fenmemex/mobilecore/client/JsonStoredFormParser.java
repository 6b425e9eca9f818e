/*
 * Merges item data that was saved earlier as a JSON string over the item data the base parser
 * loads, so the form shows the stored values. initItemData keeps a deep copy of the unmerged data
 * in originalItemData, and getOriginalValue reads from that copy. The stored string is read from
 * the first element of its "items" array. clearDataBeforeNextForm drops the stored string so a
 * following form starts without it. Until initItemData has run, isSubmit reads the stored
 * "isSubmit" flag.
 */
package com.fenmemex.mobilecore.client;

import android.util.Log;

import com.fenmemex.mobilecore.form.fields.FieldValue;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStoredFormParser extends JsonFormParser {

    JSONObject originalItemData;

    String storedItemData;

    public JsonStoredFormParser(String storedItemData) {
        this.storedItemData = storedItemData;
    }

    @Override
    protected JSONObject initItemData(JSONObject itemData) throws JSONException {
        itemData = super.initItemData(itemData);
        // Round-tripping through toString gives an independent copy, so the puts below leave the
        // original values untouched.
        originalItemData = new JSONObject(itemData.toString());
        JSONObject storedIemData = parseStoredIemData();
        for (Iterator<String> iterator = storedIemData.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            // Only keys the loaded item already has are merged, and recLockId and recordId always
            // keep their loaded values.
            if (itemData.has(key) && !"recLockId".equals(key) && !"recordId".equals(key)) {
                Object value = itemData.get(key);
                Object storedValue = storedIemData.get(key);
                // When both values have the same class, the stored value replaces the loaded one.
                // A loaded Number with a differently typed stored value takes the stored value's
                // text: loaded 5 and stored "7" gives "7". For a loaded JSONObject only its "id"
                // changes. A stored Integer is used as is, a string such as "12" is parsed to 12,
                // and an unparsable string leaves the object unchanged. Any other mismatch is
                // skipped.
                if (value.getClass().equals(storedValue.getClass())) {
                    itemData.put(key, storedValue);
                } else {
                    if (value instanceof Number) {
                        itemData.put(key, storedValue.toString());
                    }
                    if (value instanceof JSONObject) {
                        if (storedValue instanceof Integer) {
                            ((JSONObject)value).put("id", storedValue);
                        } else {
                            try {
                                int id = Integer.parseInt(storedValue.toString());
                                ((JSONObject)value).put("id", id);
                            } catch (NumberFormatException nfe) {
                                Log.d("JsonStoredFormParser", "can't parse id", nfe);
                            }
                        }
                    }
                }
            }
        }
        return itemData;
    }

    private JSONObject parseStoredIemData() {
        if (storedItemData != null) {
            try {
                // Null input or a parse error yields an empty object, so the merge loop then
                // changes nothing.
                return new JSONObject(storedItemData).getJSONArray("items").getJSONObject(0);
            } catch (JSONException je) {
                Log.e("JsonStoredFormParser", "parseStoredIemData", je);
            }
        }
        return new JSONObject();
    }

    @Override
    protected FieldValue getOriginalValue(String fieldName) {
        return getOriginalValueFromItem(fieldName, originalItemData);
    }

    @Override
    public boolean isSubmit() {
        if (originalItemData == null) {
            // Before initItemData runs, the flag comes from the stored data and defaults to false.
            return parseStoredIemData().optBoolean("isSubmit", false);
        }
        return super.isSubmit();
    }

    @Override
    protected void clearDataBeforeNextForm() {
        storedItemData = null;
    }
}
