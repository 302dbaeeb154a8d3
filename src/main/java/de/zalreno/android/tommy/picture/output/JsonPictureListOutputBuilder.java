/*
 * Turns a series of setPicture calls into a JSON array. For each call the shared single-picture
 * builder creates the object, and that object is appended.
 */
package de.zalreno.android.tommy.picture.output;

import org.json.JSONArray;

/**
 * A {@link PictureListOutputBuilder} that builds JSON output.
 */
public class JsonPictureListOutputBuilder implements PictureListOutputBuilder<JSONArray> {

    private final JSONArray mData = new JSONArray();
    /**
     * Reused for every picture. Its setPicture makes a fresh JSONObject each time, so the appended
     * elements stay separate objects.
     */
    private final JsonPictureOutputBuilder mBuilder = new JsonPictureOutputBuilder();
    
    public JsonPictureListOutputBuilder() {}
    
    @Override
    public JSONArray build() {
        return mData;
    }

    @Override
    public void setPicture(String id, String name, long lastModified, long size, String mimeType,
            boolean isPicture, int width, int height, long exifDate, int exifOrientation) {
        
        mBuilder.setPicture(id, name, lastModified, size, mimeType, isPicture, width, height, exifDate, exifOrientation);
        mData.put(mBuilder.build());
    }

}
