/*
 * Holds the JSON payload stored in a snapshot, plus two meta keys for a change tag and a format
 * version. The byte constructor parses raw JSON first, then Base64-encoded JSON, and falls back to
 * an empty object. CloudServices compares tags to skip unchanged syncs, and removes the meta keys
 * from change reports.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import android.util.Base64;

import com.priterex.android.essentialkit.utilities.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class DataSnapshot {

    public static String SNAPSHOT_TAG_KEY = "cpnp-snapshot-tag-key";
    public static String SNAPSHOT_VERSION_CODE_KEY = "cpnp-snapshot-version-code-key";
    JSONObject data;

    public DataSnapshot(byte[] data) {

        String jsonString = new String(data, StringUtil.CHAR_SET);

        // Empty contents, as from a newly created snapshot, give an empty object.
        if(StringUtil.isNullOrEmpty(jsonString)) {
            setData(new JSONObject());
        }
        else
        {
            // Decode and create the data
            try {

                setData(new JSONObject(jsonString));

            } catch (Exception ex) {

                // If the text is not JSON, it is tried as Base64-encoded UTF-8 JSON; when that
                // also fails, the data is dropped and replaced by an empty object.
                try {
                    byte[] actual = Base64.decode(jsonString, Base64.DEFAULT);
                    setData(new JSONObject(new String(actual ,"UTF-8")));
                } catch(JSONException|UnsupportedEncodingException|IllegalArgumentException e) {

                    setData(new JSONObject());
                }
            }
        }
    }

    public DataSnapshot(JSONObject snapshot) {
        setData(snapshot);
    }

    private void setData(JSONObject data) {
        this.data = data;
    }

    public long getTag() {
        // With no tag stored this returns the current time, so an untagged payload will seldom
        // match another tag.
        return data.optLong(SNAPSHOT_TAG_KEY , System.currentTimeMillis());
    }

    public int getVersionCode() {
        // Payloads with no version key count as version 1.
        return data.optInt(SNAPSHOT_VERSION_CODE_KEY, 1);
    }

    /**
     * Removes one occurrence of each meta key name from the list in place.
     */
    public static void removeMetaKeys(List<String> keysList) {

        keysList.remove(SNAPSHOT_TAG_KEY);
        keysList.remove(SNAPSHOT_VERSION_CODE_KEY);
    }


    public void setVersionCode(int versionCode) {
        try {
            data.put(SNAPSHOT_VERSION_CODE_KEY, versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setTag(long tag) {
        try {
            data.put(SNAPSHOT_TAG_KEY, tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
