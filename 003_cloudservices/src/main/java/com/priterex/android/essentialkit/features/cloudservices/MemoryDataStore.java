/*
 * Holds values in an in-memory JSONObject, so nothing outlives the instance; CloudServices builds
 * one for a snapshot's server contents. Reads set the read flag, and successful writes or removes
 * set the write flag. load and clear replace the object and leave both flags untouched.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoryDataStore implements IDataStore {

    private JSONObject data;
    private boolean isWriteDirty, isReadDirty;
    public MemoryDataStore() {
        data = new JSONObject();
    }

    @Override
    public Object getValue(String key) {
        isReadDirty = true;
        return data.opt(key);
    }

    @Override
    public void setValue(String key, Object value) {
        // The write flag is set only when put succeeds; JSONObject rejects non-finite doubles,
        // which are logged and skipped.
        try {
            data.put(key, value);
            isWriteDirty = true;
        } catch (JSONException e) {
            Log.e("MemoryDataStore", "Failed setting data for key : " + key);
            e.printStackTrace();
        }
    }

    @Override
    public void remove(String key) {
        data.remove(key);
        isWriteDirty = true;
    }

    @Override
    public Iterator<String> getKeys() {
        return data.keys();
    }

    @Override
    public void load(JSONObject jsonObject) throws JSONException {
        // Copies through text and a fresh parse, so later edits to the argument do not reach this
        // store.
        data = new JSONObject(jsonObject.toString());
    }

    @Override
    public boolean isWriteDirty() {
        return isWriteDirty;
    }

    @Override
    public boolean isReadDirty() {
        return isReadDirty;
    }

    @Override
    public JSONObject getDataAsJSONObject() {
        try {
            // Returns a copy, so callers cannot change the store through it; a parse failure
            // yields an empty object.
            return new JSONObject(data.toString());
        } catch (JSONException e) {
            Log.w("MemoryDataStore", "Failed creating json object from existing data");
            return new JSONObject();
        }
    }

    @Override
    public void clear() {
        data = new JSONObject();
    }

    @Override
    public void clearDirtyFlags() {
        isReadDirty = isWriteDirty = false;
    }
}
