/*
 * Writes a JSON object whose keys come out in the order they were put. The pairs are kept in a
 * list, so putting a name twice appends a second entry and both keys are written.
 */
package com.fenmemex.mobilecore.client;

import android.util.Log;

import androidx.core.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONStringer;

public class OrderedJSONObject {

    private final ArrayList<Pair<String, Object>> orderedPairs = new ArrayList<>();
    
    public OrderedJSONObject put(String name, Object value) {
        orderedPairs.add(new Pair<>(name, value));
        return this;
    }

    @Override
    public String toString() {
        try {
            JSONStringer stringer = new JSONStringer();
            writeTo(stringer);
            return stringer.toString();
        } catch (JSONException je) {
            Log.e("OrderedJSONObject", "writeTo", je);
        }
        // Returns null when JSONStringer rejects a key or value, for example a null name.
        return null;
    }

    private void writeTo(JSONStringer stringer) throws JSONException {
        stringer.object();
        for (Pair<String, Object> pair : orderedPairs) {
            stringer.key(pair.first).value(pair.second);
        }
        stringer.endObject();
    }
}
