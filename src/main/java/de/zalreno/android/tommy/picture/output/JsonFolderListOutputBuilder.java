/*
 * Collects folders into one JSON array. Each addFolder call appends an object with the keys id,
 * name and picCount, and build hands out that array.
 */
package de.zalreno.android.tommy.picture.output;

import de.zalreno.android.tommy.core.TommyRuntimeException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link FolderListOutputBuilder} that builds JSON output.
 */
public class JsonFolderListOutputBuilder implements FolderListOutputBuilder<JSONArray> {

    /**
     * build returns this same array, not a copy, so folders added after a build call also show up
     * in an array returned earlier.
     */
    private final JSONArray mData = new JSONArray();
    
    public JsonFolderListOutputBuilder() {}
    
    @Override
    public JSONArray build() {
        return mData;
    }

    @Override
    public void addFolder(String id, String name, int picCount) throws TommyRuntimeException {
        JSONObject jFolder = new JSONObject();
        try {
            jFolder.put("id", id);
            jFolder.put("name", name);
            jFolder.put("picCount", picCount);
            
            mData.put(jFolder);
            
        } catch (Exception ex) {
            throw new TommyRuntimeException(ex);
        }
    }

}
