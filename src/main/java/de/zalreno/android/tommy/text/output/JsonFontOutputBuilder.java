/*
 * Turns one font into a JSONObject with the keys name, displayNames (a nested object), bold,
 * italic and path. Each setFont call replaces the held object instead of editing it, so objects
 * returned by earlier build calls stay as they were.
 */
package de.zalreno.android.tommy.text.output;

import de.zalreno.android.tommy.core.TommyRuntimeException;

import java.util.Map;

import org.json.JSONObject;

public class JsonFontOutputBuilder
    implements FontOutputBuilder<JSONObject>
{
    private JSONObject mData;

    @Override
    public JSONObject build()
    {
        // Returns null until setFont has run once.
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
        try
        {
            mData = new JSONObject();

            mData.put("name", name);

            final JSONObject displayNamesData = new JSONObject();

            mData.put("displayNames", displayNamesData);

            // The nested object is already attached, so the entries put here appear in the result;
            // a null map throws here and is wrapped below.
            for(Map.Entry<String, String> displayName : displayNames.entrySet())
            {
                displayNamesData.put(
                        displayName.getKey(),
                        displayName.getValue());
            }

            mData.put("bold", bold);

            mData.put("italic", italic);

            mData.put("path", path);
        }
        catch(Exception e)
        {
            throw new TommyRuntimeException(e);
        }
    }
}
