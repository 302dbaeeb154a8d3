package de.zalreno.android.commons.util;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils
{
    private static final char CSV_SEPARATOR = ',';
    private static final char CSV_QUOTE = '"';

    /**
     * True for null, the empty string and a string of white space only.
     */
    public static boolean isBlank(String _text)
    {
        return _text==null || _text.trim().length()==0;
    }

    /**
     * True for null and the empty string.
     */
    public static boolean isEmpty(String _text)
    {
        return _text==null || _text.length()==0;
    }

    /**
     * SQL place holders for an IN clause: 3 gives "?,?,?".
     */
    public static String createPlaceHolderString(int _count)
    {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i<_count; i++)
        {
            if (i>0)
            {
                sb.append(CSV_SEPARATOR);
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Joins the values with commas. A value holding a comma or a quote is quoted, its quotes
     * doubled, so that fromCsvString gives the values back.
     */
    public static String toCsvString(String[] _values)
    {
        if (_values==null)
        {
            throw new IllegalArgumentException("The values are null.");
        }

        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i<_values.length; i++)
        {
            if (i>0)
            {
                sb.append(CSV_SEPARATOR);
            }
            final String value = _values[i]==null ? "" : _values[i];
            if (value.indexOf(CSV_SEPARATOR)>=0 || value.indexOf(CSV_QUOTE)>=0)
            {
                sb.append(CSV_QUOTE).append(value.replace("\"", "\"\"")).append(CSV_QUOTE);
            }
            else
            {
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Splits a line written by toCsvString into its values.
     */
    public static List<String> fromCsvString(String _csv)
    {
        if (_csv==null)
        {
            throw new IllegalArgumentException("The CSV string is null.");
        }

        final List<String> values = new ArrayList<String>();
        final StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i<_csv.length(); i++)
        {
            final char c = _csv.charAt(i);
            if (quoted)
            {
                if (c==CSV_QUOTE)
                {
                    if (i+1<_csv.length() && _csv.charAt(i+1)==CSV_QUOTE)
                    {
                        value.append(CSV_QUOTE);
                        i++;
                    }
                    else
                    {
                        quoted = false;
                    }
                }
                else
                {
                    value.append(c);
                }
            }
            else if (c==CSV_QUOTE)
            {
                quoted = true;
            }
            else if (c==CSV_SEPARATOR)
            {
                values.add(value.toString());
                value.setLength(0);
            }
            else
            {
                value.append(c);
            }
        }
        values.add(value.toString());
        return values;
    }

    private StringUtils()
    {
    }
}
