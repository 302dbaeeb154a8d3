/*
 * Font builder for a list of fonts; it adds no methods.
 */
package de.zalreno.android.tommy.text.output;

public interface FontListOutputBuilder<T>
    extends FontOutputBuilder<T>
{
}
