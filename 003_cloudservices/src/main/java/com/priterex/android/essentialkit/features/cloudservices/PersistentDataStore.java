/*
 * Holds values in a private SharedPreferences file named by the caller, so they survive restarts;
 * CloudServices uses it for its local copy. Writes go through one editor and are applied at once,
 * and SharedPreferences writes them to disk in the background. Dirty flags live only in memory and
 * start false on each construction.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PersistentDataStore implements IDataStore {
    private boolean isWriteDirty, isReadDirty;
    Context context;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    public PersistentDataStore(Context context, String preferencesName) {
        this.context = context;
        sharedPreferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE, context);
        editor = sharedPreferences.edit();
    }

    @Override
    public Object getValue(String key) {
        isReadDirty = true;
        return sharedPreferences.getAll().get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        // Doubles are narrowed to float and Integers widened to long, e.g. Integer 7 comes back as
        // Long 7. Any other type, such as a nested JSON object, is logged and skipped, yet the
        // write is still applied and the write flag still set.
        if (value instanceof Double) {
            editor.putFloat(key, ((Double)value).floatValue());
        } else if (value instanceof Integer) {
            editor.putLong(key, (Integer)value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long)value);
        }else if (value instanceof String) {
            editor.putString(key, (String)value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean)value);
        } else {
            Log.e("PersistentDataSnapshot", "Failed setting key value for : " + key + " Value : " + value);
        }
        editor.apply();
        isWriteDirty = true;
    }

    @Override
    public void remove(String key) {
        editor.remove(key);
        editor.apply();
        isWriteDirty = true;
        // The check after removal goes through getValue, so it also sets the read flag.
        Log.e("PersistentDataStore", "Value for removed element : " + getValue(key));
    }

    @Override
    public Iterator<String> getKeys() {
        return sharedPreferences.getAll().keySet().iterator();
    }

    @Override
    public void load(JSONObject jsonObject) throws JSONException {
        // The store is emptied first, so keys missing from jsonObject are dropped. Because clear
        // sets the write flag, loading even an empty object leaves the store write-dirty.
        clear();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            setValue(key, jsonObject.get(key));
        }
        editor.apply();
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
        // Built from the map of stored values, so a double saved earlier shows up as its float
        // value.
        return new JSONObject(sharedPreferences.getAll());
    }

    @Override
    public void clear() {
        editor.clear();
        editor.apply();
        isWriteDirty = true;
    }

    @Override
    public void clearDirtyFlags() {
        isReadDirty = isWriteDirty = false;
    }

    private SharedPreferences getSharedPreferences(String preferencesName, int mode, Context context) {
        return context.getSharedPreferences(preferencesName, mode);
    }
}
