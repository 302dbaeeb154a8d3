/*
 * Contract for rendering HTML into a given width, height and dpi, writing to an output stream with
 * an optional second vector stream, and for checking whether the text would be cropped.
 */
package de.zalreno.android.tommy.text;

import de.zalreno.android.tommy.core.TommyException;

import java.io.OutputStream;

public interface TextRenderer {
    public void renderText(String html, float width, float height, float dpi, boolean production, OutputStream output) throws IllegalArgumentException, TommyException;
    public void renderText(String html, float width, float height, float dpi, boolean production, OutputStream output, OutputStream vectorOutput) throws IllegalArgumentException, TommyException;
    public boolean isTextCropped(String html, float width, float height, float dpi) throws IllegalArgumentException, TommyException;
}
