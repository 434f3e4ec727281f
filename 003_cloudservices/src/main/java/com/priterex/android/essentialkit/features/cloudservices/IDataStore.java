/*
 * Key-value storage contract for CloudServices data copies, with separate read and write dirty
 * flags, bulk load from JSON and export as JSON.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public interface IDataStore {
    Object getValue(String key);
    void setValue(String key, Object value);
    void remove(String key);
    Iterator<String> getKeys();
    void load(JSONObject jsonObject) throws JSONException;
    boolean isWriteDirty();
    boolean isReadDirty();
    JSONObject getDataAsJSONObject();
    void clear();
    void clearDirtyFlags();
}
