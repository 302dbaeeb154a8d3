/*
 * Output builder that receives one font's name, style flags, display names and file path through
 * setFont.
 */
package de.zalreno.android.tommy.text.output;

import de.zalreno.android.tommy.core.output.OutputBuilder;

import java.util.Map;

public interface FontOutputBuilder<T>
    extends OutputBuilder<T>
{
    void setFont(
            String name,
            boolean bold,
            boolean italic,
            Map<String, String> displayNames,
            String path);
}
