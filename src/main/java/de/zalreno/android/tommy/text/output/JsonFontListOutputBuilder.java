/*
 * Collects fonts into a JSONArray. For each setFont call, one shared single-font builder makes a
 * fresh JSONObject, which is then appended, so the array keeps insertion order and duplicates.
 */
package de.zalreno.android.tommy.text.output;

import java.util.Map;

import org.json.JSONArray;

public class JsonFontListOutputBuilder
    implements FontListOutputBuilder<JSONArray>
{
    private final JSONArray mData;
    private final JsonFontOutputBuilder mBuilder;

    public JsonFontListOutputBuilder()
    {
        mData = new JSONArray();
        mBuilder = new JsonFontOutputBuilder();
    }

    @Override
    public JSONArray build()
    {
        // Returns the live array, not a copy, so later setFont calls still change a result already
        // returned.
        return mData;
    }

    @Override
    public void setFont(
            String name,
            boolean bold,
            boolean italic,
            Map<String, String> displayNames,
            String path)
    {
        mBuilder.setFont(
                name,
                bold,
                italic,
                displayNames,
                path);

        mData.put(mBuilder.build());
    }
}
