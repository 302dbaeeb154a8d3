/*
 * Adds one CSS @font-face rule to a shared StringBuilder for each setFont call and returns all
 * rules as UTF-8 bytes from build. Each rule names the family, turns the bold and italic flags
 * into weight and style keywords, and points src at a file URL of the font path.
 */
package de.zalreno.android.tommy.text.output;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class CssFontListOutputBuilder
    implements FontListOutputBuilder<byte[]>
{
    private final StringBuilder mBuilder = new StringBuilder();

    @Override
    public void setFont(
            String name,
            boolean bold,
            boolean italic,
            Map<String, String> displayNames,
            String path)
    {
        mBuilder.append("@font-face { font-family: '");
        mBuilder.append(name);
        mBuilder.append("'; font-weight: ");
        mBuilder.append(bold ? "bold" : "normal");
        mBuilder.append("; font-style: ");
        mBuilder.append(italic ? "italic" : "normal");
        mBuilder.append("; src: url('");

        if(!path.startsWith("file://"))
        {
            mBuilder.append("file://");
        }

        mBuilder.append(path);
        mBuilder.append("') format('truetype');}\n");
    }

    @Override
    public byte[] build()
    {
        try
        {
            return mBuilder.toString().getBytes("UTF8");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new AssertionError(e);
        }
    }
}
