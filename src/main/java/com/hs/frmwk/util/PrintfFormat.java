package com.hs.frmwk.util;

import java.text.AttributedCharacterIterator;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * <code>PrintfFormat</code> right-aligns <code>String</code> values by padding them on the left
 * with spaces up to the configured width.
 */
public class PrintfFormat extends Format
{
    private Class type = null;
    /**
     * The width is held as a float, and the cast below truncates it. A width of 5.9 pads to 5.
     */
    private float format = 0.0F;

    public PrintfFormat()
    {
        super();
    }

    /**
     * @param type The type of the values to be formatted.
     * @param format The width to pad the formatted value to.
     */
    public PrintfFormat(final Class type, final float format)
    {
        super();
        this.type = type;
        this.format = format;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer,
     * java.text.FieldPosition)
     */
    public StringBuffer format(
        final Object obj,
        final StringBuffer toAppendTo,
        final FieldPosition pos)
    {
        if (String.class == type)
        {
            // obj must be a String when type is String.
            String s = (String) obj;
            // With width 5, "ab" becomes "   ab". A string at or over the width is appended
            // unchanged, not cut.
            int diff = (int) format - s.length();
            if (diff > 0)
            {
                for (int i = 0; i != diff; ++i)
                {
                    toAppendTo.append(' ');
                }
            }
            toAppendTo.append(s);
        }
        else
        {
            throw new RuntimeException("Not implemented for other than String!");
        }

        return toAppendTo;
    }

    public AttributedCharacterIterator formatToCharacterInterator(final Object obj)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.text.Format#parseObject(java.lang.String,
     * java.text.ParsePosition)
     */
    public Object parseObject(final String source, final ParsePosition pos)
    {
        int len = source.length();

        int i;

        // Skip leading whitespace.
        for (i = pos.getIndex(); i != len &&
            Character.isWhitespace(source.charAt(i)); ++i)
        {

        }

        // This is the reverse of the padding: "   ab" parses to "ab".
        String parsed = source.substring(i);

        // Format.parseObject(String) treats any advance past the start index as success. The index
        // moves past all the consumed text; with nothing left it still moves by one, so an empty
        // rest parses to "".
        pos.setIndex(len > pos.getIndex() ? len : pos.getIndex() + 1);

        return parsed;
    }
}
