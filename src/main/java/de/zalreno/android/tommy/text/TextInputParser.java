/*
 * Contract for parsing an input string into a T at a given dpi.
 */
package de.zalreno.android.tommy.text;

import de.zalreno.android.tommy.core.TommyException;

public interface TextInputParser<T> {
    public T parse(String input, float dpi) throws TommyException;
}
