/*
 * Declares font operations: getting a Typeface by name and bold/italic flags, writing the font
 * list into an output builder, and reloading, alongside what UrlDispatcher declares.
 */
package de.zalreno.android.tommy.text;

import android.graphics.Typeface;

import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.UrlDispatcher;
import de.zalreno.android.tommy.text.output.FontListOutputBuilder;

public interface FontManager extends UrlDispatcher {

    String DEFAULT_FONT_NAME = "default";

    Typeface getTypeface(String name, boolean bold, boolean italic) throws IllegalArgumentException, TommyException;
    void getFonts(FontListOutputBuilder<?> builder) throws IllegalArgumentException, TommyException;
    void reload() throws TommyException;

}
