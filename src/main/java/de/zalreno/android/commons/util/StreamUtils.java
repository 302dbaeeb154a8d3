/*
 * Copies all bytes from one stream to another through a 16 KiB buffer; neither stream is flushed
 * or closed, so the caller owns both.
 */
package de.zalreno.android.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils
{
    public static final int    BUFFER_SIZE     = 16 * 1024;

    public static void copy (InputStream _input, OutputStream _output) throws IllegalArgumentException, IOException
    {
        if (_input==null)
        {
            throw new IllegalArgumentException("The input stream is null.");
        }

        if (_output==null)
        {
            throw new IllegalArgumentException("The output stream is null.");
        }

        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        // read returns -1 at end of stream; the loop also stops on a zero-length read.
        while ((length = _input.read(buffer))>0)
        {
            _output.write(buffer, 0, length);
        }
    }

    private StreamUtils()
    {
    }
}
