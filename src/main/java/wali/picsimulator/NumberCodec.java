/*
 * Converts between ints and number notations. parseNumberRange recognises hex, binary and decimal
 * forms inside a substring, and parseNumber applies it to a whole string. toHexString formats
 * fixed-width upper-case hex, and parseHex reads a plain hex string in either case. Every parse
 * error returns -1.
 */
package wali.picsimulator;

public class NumberCodec {

    public static int parseNumber(String numberStr)
    {
        // An empty string gives -1 through the end <= start check.
        return parseNumberRange(numberStr, 0, numberStr.length());
    }

    // Parse a hex (0X.., ..H, H'..'), binary (B'..', '..'B) or decimal (#.., ..) number; -1 on error
    public static int parseNumberRange(String numberStr, int start, int end)
    {
        int res = 0;

        if (end <= start)
            return -1;

        if (start < 0)
            return -1;

        // Hex is tried first: a 0X prefix, a trailing H, or H'..'. For example "1FH" drops the H
        // and gives 31, and "H'FF'" gives 255. Only upper-case hex letters are accepted.
        if (numberStr.startsWith("0X", start) || (numberStr.charAt(end - 1) == 'H') ||
                (numberStr.startsWith("H'", start) && (numberStr.charAt(end - 1) == '\'')))
        {
            if (numberStr.startsWith("0X", start)) {
                start += 2;
            } else if (numberStr.startsWith("H'", start)) {
                start += 2;
                end--;
            } else {
                end--;
            }

            for (int i = start; i < end; i++)
            {
                char c = numberStr.charAt(i);

                if (c >= '0' && c <= '9')
                {
                    res = res * 16 + c - '0';
                }
                else if (c >= 'A' && c <= 'F')
                {
                    res = res * 16 + c - 'A' + 10;
                }
                else
                {
                    return -1;
                }
            }

            return res;
        }

        // B'..' form needs more than three characters, with the bits between the quotes; "B'101'"
        // gives 5, and any character other than 0 or 1 gives -1.
        if ((end - start) > 3 && numberStr.charAt(start) == 'B' &&
                numberStr.charAt(start + 1) == '\'' &&
                numberStr.charAt(end - 1) == '\'')
        {
            for (int i = start + 2; i < (end - 1); i++)
            {
                char c = numberStr.charAt(i);
                if (c == '0')
                {
                    res <<= 1;
                }
                else if (c == '1')
                {
                    res = (res << 1) + 1;
                }
                else
                {
                    return -1;
                }
            }
            return res;
        }

        // '..'B form: the bits lie between the leading quote and the quote just before B, so
        // "'101'B" also gives 5.
        if ((end - start) > 3 && numberStr.charAt(start) == '\'' &&
                numberStr.charAt(end - 1) == 'B' &&
                numberStr.charAt(end - 2) == '\'')
        {
            for (int i = start + 1; i < (end - 2); i++)
            {
                char c = numberStr.charAt(i);
                if (c == '0')
                {
                    res <<= 1;
                }
                else if (c == '1')
                {
                    res = (res << 1) + 1;
                }
                else
                {
                    return -1;
                }
            }
            return res;
        }

        // Anything else is decimal with an optional # prefix, so "#42" and "42" both give 42; a
        // lone "#" gives 0 because the loop body never runs.
        if (numberStr.charAt(start) == '#')
            start++;

        for (int i = start; i < end; i++)
        {
            char c = numberStr.charAt(i);

            if (c >= '0' && c <= '9')
            {
                res = res * 10 + c - '0';
            }
            else
            {
                return -1;
            }
        }
        return res;
    }


    // Format as a fixed-width upper-case hex string of at most 8 digits
    public static String toHexString(int val, int digits)
    {
        int d, i;
        String buffer = "";
        String outstr = "";

        // Negative values give an empty string, and digits is capped at 8 (one nibble per digit).
        if (val < 0)
            return "";

        if (digits > 8)
            digits = 8;

        // Digits are built low nibble first and then reversed, so toHexString(255, 4) builds
        // "FF00" and returns "00FF". Higher nibbles beyond digits are dropped: (0x1234, 2) gives
        // "34".
        for (i = 0; i < digits; i++)
        {
            d = val % 16;
            val /= 16;
            if (d >= 10)
                buffer += ((char) (d + 'A' - 10));
            else
                buffer += ((char) (d + '0'));
        }

        for (i = 0; i < digits; i++)
            outstr += buffer.charAt(digits - i - 1);

        return outstr;
    }

    // Create 32 bit integer from hex string
    public static int parseHex(String hex) {
        int res = 0;
        int i = 0;

        if (hex == null || hex.length() <= 0)
            return -1;

        // Unlike parseNumberRange, both prefix cases and both letter cases are accepted; "0x"
        // alone yields 0.
        if (hex.startsWith("0X") || hex.startsWith("0x"))
            i += 2;

        for (; i < hex.length(); i++) {
            char c = hex.charAt(i);

            if (c >= '0' && c <= '9') {
                res *= 16;
                res += c - '0';
            } else if (c >= 'A' && c <= 'F') {
                res *= 16;
                res += c - 'A' + 10;
            } else if (c >= 'a' && c <= 'f') {
                res *= 16;
                res += c - 'a' + 10;
            } else {
                return -1;
            }
        }
        return res;
    }

}
