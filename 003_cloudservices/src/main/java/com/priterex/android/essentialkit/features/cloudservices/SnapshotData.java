/*
 * Wraps an IDataStore that holds a snapshot's key/value pairs, plus two reserved keys for a
 * numeric tag and a version code. Raw bytes are read as plain JSON first, then as base64-encoded
 * JSON, and otherwise as an empty object, and the result is loaded into the store. Callers then
 * read and write values through the store, compare two snapshots with getChangedKeys, merge with
 * updateFrom or replace everything with copy, and serialize with toString. The public dirty check
 * and its reset both go to the store, not to the local field.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import android.util.Base64;
import android.util.Log;

import com.priterex.android.essentialkit.utilities.Logger;
import com.priterex.android.essentialkit.utilities.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotData
{
    private IDataStore dataStore;

    /**
     * Reserved system keys, hidden by getKeys(false) and toString(false) so they don't mix with
     * user data.
     */
    public final String TAG_KEY = "cpnp-snapshot-tag-key";
    public final String VERSION_CODE_KEY = "cpnp-snapshot-version-code-key";

    private boolean isWriteDirty;

    private Meta meta = new Meta(0, 0);


    public class Meta
    {

        private long tag;

        private int versionCode;

        public Meta(long tag, int versionCode)
        {
            this.tag = tag;
            this.versionCode = versionCode;
        }

    }


    public SnapshotData(IDataStore dataStore)
    {
        this.dataStore = dataStore;
    }

    public void load(JSONObject jsonObject)
    {
        init(jsonObject);
    }

    public void load(byte[] data)
    {
        String inputString = new String(data, StringUtil.CHAR_SET);
        if (StringUtil.isNullOrEmpty(inputString))
        {
            init(new JSONObject());
        } else
        {
            // try parsing JSON object
            try
            {
                init(new JSONObject(inputString));

            } catch (Exception e)
            {
                // not plain JSON, fall back to base64

                try
                {
                    // if string is base64 encoded.. it wont contain not allowed chars without escaping, hence this works ok
                    byte[] decodedData = Base64.decode(inputString, Base64.DEFAULT);

                    // all good.. lets create json
                    init(new JSONObject(new String(decodedData, "UTF-8")));

                } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e1)
                {
                    // Any bad base64 or non-JSON decoded text ends here, so load never throws for
                    // these cases and the snapshot starts empty.
                    init(new JSONObject());
                }
            }
        }
    }

    /**
     * A store load failure is only printed, not rethrown, so the store keeps whatever state its
     * load left.
     */
    private void init(JSONObject jsonData)
    {
        try
        {
            dataStore.load(jsonData);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        isWriteDirty = true;
    }

    public void setTag(long newTag)
    {
        dataStore.setValue(TAG_KEY, newTag);

    }

    public long getTag()
    {
        // The tag is stored as a long by setTag, so the cast round-trips: setTag(5) then getTag()
        // gives 5, and a missing key gives 0.
        Object tagVal = dataStore.getValue(TAG_KEY);
        if (tagVal != null)
            return (Long) tagVal;

        return 0;
    }

    public void setVersionCode(int newVersionCode)
    {
        // Widened to long so it is stored the same way as the tag.
        dataStore.setValue(VERSION_CODE_KEY, (long) newVersionCode);
    }

    public Object getValue(String key)
    {
        return dataStore.getValue(key);
    }

    public void setValue(String key, Object value)
    {
        dataStore.setValue(key, value);
    }

    public void remove(String key)
    {
        dataStore.remove(key);
    }

    public Iterator<String> getKeys(boolean getSystemKeys)
    {
        List<String> allowedKeys = new ArrayList<>();

        Iterator<String> keys = dataStore.getKeys();

        while (keys.hasNext())
        {
            String key = keys.next();

            // With getSystemKeys false, only the two reserved keys are skipped; every other key is
            // returned.
            if (getSystemKeys == false && (key.equals(TAG_KEY) || key.equals(VERSION_CODE_KEY)))
                continue;

            allowedKeys.add(key);

        }

        return allowedKeys.iterator();
    }

    public List<String> getChangedKeys(SnapshotData otherSnapshot, boolean getSystemKeys)
    {

        // Two passes. With this {a:1,b:2} and other {a:1,c:3}, the first pass adds b (2 vs null)
        // and the second adds c (3 vs null), giving [b, c].
        List<String> changedKeys = new ArrayList<>();

        Iterator<String> keys = getKeys(getSystemKeys);
        while (keys.hasNext())
        {
            String each = keys.next();
            try
            {
                Logger.debug(" Each : " + each + " Value 1 : " + getValue(each) + " Value 2 : " + otherSnapshot.getValue(each));
                if (!getValue(each).equals(otherSnapshot.getValue(each)))
                {
                    changedKeys.add(each);
                }
            } catch (Exception e)
            {

                // A null value on this side makes equals throw, so the key counts as changed.
                changedKeys.add(each);
            }
        }

        Iterator<String> otherKeys = otherSnapshot.getKeys(getSystemKeys);
        while (otherKeys.hasNext())
        {
            String each = otherKeys.next();
            // keys already in the list were checked above
            if (changedKeys.contains(each) == false)
            {
                // Keys whose values match on both sides are skipped here.
                if (otherSnapshot.getValue(each).equals(getValue(each)))
                    continue;

                changedKeys.add(each);
            }
        }

        return changedKeys;

    }

    public boolean hasSameTag(SnapshotData otherSnapshot)
    {
        // Missing tags read as 0 on both sides, so two untagged snapshots count as having the same
        // tag.
        return getTag() == otherSnapshot.getTag();
    }

    public boolean isWriteDirty()
    {
        return dataStore.isWriteDirty();
    }

    public void clearDirtyFlags()
    {
        dataStore.clearDirtyFlags();
    }

    /**
     * Adds or overwrites every key of the other snapshot, system keys included; keys found only
     * here are kept, and a key that fails is printed and skipped.
     */
    public void updateFrom(SnapshotData otherData)
    {
        Iterator<String> keys = otherData.getKeys(true);
        while (keys.hasNext())
        {
            String key = keys.next();
            try
            {
                dataStore.setValue(key, otherData.dataStore.getValue(key));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void copy(SnapshotData otherData)
    {
        try
        {
            // Unlike updateFrom, this loads the other store's whole JSON, and on failure the store
            // is cleared rather than left partly copied.
            dataStore.load(otherData.dataStore.getDataAsJSONObject());
        } catch (JSONException e)
        {
            Log.e("SnapshotData", "Failed copying from other snapshotdata!");
            dataStore.clear();
        }

    }

    @Override
    public String toString()
    {
        return toString(false);
    }

    public String toString(boolean withSystemKeys)
    {
        JSONObject data = dataStore.getDataAsJSONObject();
        // The reserved keys are removed from the object the store returned before it is turned
        // into text.
        if(!withSystemKeys)
        {
            // remove system keys
            data.remove(TAG_KEY);
            data.remove(VERSION_CODE_KEY);
        }

        return data.toString();
    }
}
