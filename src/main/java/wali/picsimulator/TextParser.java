/*
 * Small static text helpers. parseInt reads the digits of a string loosely, and split and
 * splitQuoted cut a string into trimmed fields stored in an array the caller supplies.
 */
package wali.picsimulator;

public class TextParser {

    private static byte[] byteBuffer = null;
    private static int[] intBuffer = null;
    private static int index = 0;
    private static int count = 0;
    private static int[] intValues = new int[40];
    private static double[] doubleValues = new double[40];
    private static int[] intTemp = new int[40];


    // Parse a decimal integer, skipping any non-digit characters
    public static int parseInt(String text)
    {
        // Every digit anywhere in the text is concatenated and a leading minus negates the result,
        // so "-1a2" gives -12 while "x" or null gives 0.
        int value = 0;
        if (text != null) {
            String str = text.trim();
            boolean neg = str.startsWith("-");
            int k = str.length();
            for (int i = 0; i < k; i++) {
                char c = str.charAt(i);
                if (c >= '0' && c <= '9')
                    value = (value * 10 + c) - 48;
            }
            if (neg)
                value = 0 - value;
        }
        return value;
    }

    // Split the text string using the specified delimiter
    public static int split(String text, char delimiter, String[] values, int limit) {
        // A quote character of 0 turns quote handling off, so the text after the last delimiter
        // becomes a final field.
        return splitQuoted(text, (char)0, delimiter, values, limit);
    }

    // Split the text String by delimiter using the specified limit. Optionally allows text within quote
    public static int splitQuoted(String text, char quote, char delimiter, String[] values, int limit)
    {
        int val = 0;
        int start = 0;
        int count = 0;

        if (limit <= 0)
            return count;

        int len = text.length();
        // Runs one position past the end so the trailing field is emitted, but with quoting on
        // that tail is dropped. A quote moves the field start just past it: "a,'b,c" with quote '
        // and delimiter , gives "a" and "b".
        for (val = 0; val <= len; ++val) {
            if (val == len) {
                if (quote != 0)
                    break;
            }
            else if (text.charAt(val) != delimiter) {
                if ( quote != 0 && text.charAt(val) == quote )
                    start = val+1;
                continue;
            }

            values[count] = text.substring(start, val).trim();
            start = val+1;
            count++;

            // values must hold at least limit entries; splitting stops once limit fields are
            // stored, so "a,b,c" with limit 2 gives "a" and "b".
            if (count >= limit)
                break;
        }

        return count;
    }
}
