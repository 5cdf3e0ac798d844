package nst.util.string;

/**
 * <p><code>StringFormatter</code> contains general string formatting functions.</p>
 */
public class StringFormatter
{
    /**
     * Produce a string that is right justified.
     */
    public static final int RIGHT = 0;

    /**
     * Produce a string that is left justified.
     */
    public static final int LEFT = 1;

    /**
     * Produce a string that is centered.
     */
    public static final int CENTER = 2;

    /**
     * Prepend a string with zeros.  This function is alternatively
     * called lpad or justifying the string.
     * @param str the string consisting of numbers to be zero-filled
     * @param length the length of the string after zero-filling
     * @return the zero-filled string
     */
    public static String zeroFill(String str, int length) 
    {
        // Longer strings come back unchanged; "42" with length 5 gives "00042".
        return justify(str, "0", RIGHT, length);
    }

    /**
     * Continuously concatenate a string with itself a certain number of times
     * and return the end result.  The function is equivalent to multiplying a
     * string by an <i>int</i>.
     * @param str the string to concatenate with itself
     * @param cnt the number of times the string is to be concatenated with itself
     * @return the string that results from the successive concatenations
     */ 
    public static String repeatStr(String str, int cnt)
    {
        // A count of zero or less yields the empty string.
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < cnt; i++)
        {
            buf.append(str);
        }
        return buf.toString();
    }

    /**
     * Perform the major string formatting function of prepending or
     * appending a string to another string as many times as needed to elongate
     * it to a certain number of characters.  May be used to <i>lpad</i> a
     * string or center, right, or left justify a string depending on the
     * constant flag value.  If the string is already longer than the string
     * length specified, then the string is returned un-altered.
     * @param str the string to be justified
     * @param itemStr a string that if appended or prepended to the string will
     * result in the end result of the string being the desired length
     * @param flag indicates how to justify the string.  Constants are LEFT,
     * RIGHT, and CENTER justified.
     * @param strLength the desired length that the string should be after
     * formatting.
     * @return the formatted string
     */
    public static String justify(String str, String itemStr, int flag, 
                                 int strLength)
    {
        if (str.length() >= strLength)
        {
            return str;
        }
        StringBuffer buf = new StringBuffer(str);
        // An unknown flag matches no case, so the string comes back without padding.
        switch (flag)
        {
        case LEFT:  //Append to the right
            // The repeat count is a character shortfall, so a pad string longer than one character
            // overshoots strLength.
            buf.append(repeatStr(itemStr, strLength - str.length()));
            break;
        case RIGHT:  //Prepend to the left
            buf.insert(0, repeatStr(itemStr, strLength - str.length()));
            break;
        case CENTER:  //Insert half on each side
            // Odd padding puts the extra unit on the right: padding length 3 to 8 gives 2 left and
            // 3 right.
            int half1 = (strLength - str.length())/2;
            int half2 = strLength - str.length() - half1; 
            buf.insert(0, repeatStr(itemStr, half1));
            buf.append(repeatStr(itemStr, half2));
        }
        return buf.toString();
    }
}
