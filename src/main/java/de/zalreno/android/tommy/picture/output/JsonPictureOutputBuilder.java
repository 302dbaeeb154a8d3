/*
 * Holds the JSON object for one picture. Each setPicture call rebuilds it from scratch with the
 * given details plus a fixed isLocal flag.
 */
package de.zalreno.android.tommy.picture.output;

import de.zalreno.android.tommy.core.TommyRuntimeException;

import org.json.JSONObject;

/**
 * A {@link PictureOutputBuilder} that builds JSON output.
 */
public class JsonPictureOutputBuilder implements PictureOutputBuilder<JSONObject> {

    /**
     * Stays null until the first setPicture call, so build returns null before that. Each later
     * call replaces the object instead of changing the one handed out before.
     */
    private JSONObject mData;
    
    public JsonPictureOutputBuilder() {}
    
    @Override
    public JSONObject build() {
        return mData;
    }

    @Override
    public void setPicture(String id, String name, long lastModified, long size, String mimeType,
            boolean isPicture, int width, int height, long exifDate, int exifOrientation) {
        mData = new JSONObject();
        try {
            mData.put("id", id);
            mData.put("name", name);
            mData.put("lastModified", lastModified);
            mData.put("size", size);
            mData.put("mimeType", mimeType);
            mData.put("isPicture", isPicture);
            // Set to true for every picture, whatever the arguments are.
            mData.put("isLocal", true);
            mData.put("width", width);
            mData.put("height", height);
            mData.put("exifDate", exifDate);
            mData.put("exifOrientation", exifOrientation);
            
        } catch (Exception ex) {
            throw new TommyRuntimeException(ex);
        }
    }

}
