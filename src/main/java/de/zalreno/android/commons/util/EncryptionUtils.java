/*
 * Hashes a string with MD5 and returns the digest as hex text via ConversionUtils. Null input is
 * rejected, and any failure while hashing surfaces as an AssertionError.
 */
package de.zalreno.android.commons.util;

import java.security.MessageDigest;

public final class EncryptionUtils
{
    public static String getMd5Hex(String _text) throws IllegalArgumentException
    {
        if (_text==null)
        {
            throw new IllegalArgumentException("The text is null.");
        }

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");

            try
            {
                // getBytes uses the platform default charset, so the hex result depends on it.
                return ConversionUtils.encodeHex(md.digest(_text.getBytes()));
            }
            finally
            {
                md.reset();
            }
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    private EncryptionUtils()
    {
    }
}
