package de.zalreno.android.commons.util;

public final class ConversionUtils
{
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lower-case hex digits a byte: {0x0f, 0xa0} gives "0fa0".
     */
    public static String encodeHex(byte[] _data) throws IllegalArgumentException
    {
        if (_data==null)
        {
            throw new IllegalArgumentException("The data is null.");
        }

        final char[] hex = new char[_data.length*2];
        for (int i = 0; i<_data.length; i++)
        {
            hex[2*i] = HEX_DIGITS[(_data[i]>>4) & 0x0f];
            hex[2*i+1] = HEX_DIGITS[_data[i] & 0x0f];
        }
        return new String(hex);
    }

    /**
     * The inverse of encodeHex; upper-case digits are read too.
     *
     * @throws IllegalArgumentException for an odd length or a character that is no hex digit
     */
    public static byte[] decodeHex(String _hex) throws IllegalArgumentException
    {
        if (_hex==null)
        {
            throw new IllegalArgumentException("The hex string is null.");
        }

        if (_hex.length()%2!=0)
        {
            throw new IllegalArgumentException("The hex string has an odd length: "+_hex.length());
        }

        final byte[] data = new byte[_hex.length()/2];
        for (int i = 0; i<data.length; i++)
        {
            final int high = Character.digit(_hex.charAt(2*i), 16);
            final int low = Character.digit(_hex.charAt(2*i+1), 16);
            if (high<0 || low<0)
            {
                throw new IllegalArgumentException("Invalid hex digit at "+(high<0 ? 2*i : 2*i+1)+": "+_hex);
            }
            data[i] = (byte) ((high<<4) | low);
        }
        return data;
    }

    private ConversionUtils()
    {
    }
}
