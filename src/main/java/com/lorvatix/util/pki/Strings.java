/*
 * Converts between Java strings and UTF-8 or single-byte arrays by hand, and offers ASCII-only
 * case mapping and single-character splitting. The UTF-8 encoder and decoder are inverse paths:
 * toUTF8ByteArray writes one to four bytes per code point and joins surrogate pairs, while
 * fromUTF8ByteArray sizes its char array in a first pass before decoding in a second. The methods
 * keep no state and none calls another.
 */
package com.lorvatix.util.pki;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * String based utility methods.
 */
public class Strings {
    /**
     * Decodes in two passes. The first counts output chars from lead bytes alone, counting two for
     * a four-byte lead because it becomes a surrogate pair, and the second fills the array. Input
     * must hold complete sequences, since a cut-off sequence at the end reads past the array and
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String fromUTF8ByteArray(byte[] bytes) {
        int i = 0;
        int j = 0;
        while (i < bytes.length) {
            j++;
            if ((bytes[i] & 0xF0) == 0xF0) {
                j++;
                i += 4;
            } else if ((bytes[i] & 0xE0) == 0xE0) {
                i += 3;
            } else if ((bytes[i] & 0xC0) == 0xC0) {
                i += 2;
            } else {
                i += 1;
            }
        }
        char[] cs = new char[j];
        i = 0;
        j = 0;
        while (i < bytes.length) {
            char k;
            if ((bytes[i] & 0xF0) == 0xF0) {
                // Four-byte case: for example, F0 9F 98 80 gives code point 0x1F600, which minus
                // 0x10000 is 0xF600; its top ten bits make the high surrogate 0xD83D and its low
                // ten bits the low surrogate 0xDE00.
                int c = (bytes[i] & 0x03) << 18;
                c |= (bytes[i + 1] & 0x3F) << 12;
                c |= (bytes[i + 2] & 0x3F) << 6;
                c |= bytes[i + 3] & 0x3F;
                c -= 65536;
                k = (char) (0xDC00 | c & 0x3FF);
                cs[j++] = (char) (0xD800 | c >> 10);
                i += 4;
            } else if ((bytes[i] & 0xE0) == 0xE0) {
                // Three-byte case: for example, E4 B8 AD gives 0x4000 | 0xE00 | 0x2D = 0x4E2D.
                int c = (bytes[i] & 0xF) << 12;
                k = (char) (c | (bytes[i + 1] & 0x3F) << 6 | bytes[i + 2] & 0x3F);
                i += 3;
            } else if ((bytes[i] & 0xD0) == 0xD0) {
                int c = (bytes[i] & 0x1F) << 6;
                k = (char) (c | bytes[i + 1] & 0x3F);
                i += 2;
            } else if ((bytes[i] & 0xC0) == 0xC0) {
                // Two-byte case: for example, C3 A9 gives 0xC0 | 0x29 = 0xE9.
                int c = (bytes[i] & 0x1F) << 6;
                k = (char) (c | bytes[i + 1] & 0x3F);
                i += 2;
            } else {
                // Bytes below 0x80, and any other byte whose top two bits are not both set, become
                // the char of equal value.
                k = (char) (bytes[i] & 0xFF);
                i += 1;
            }
            cs[j++] = k;
        }
        return new String(cs);
    }

    /**
     * Splits at each delimiter; for example, "a,b,c" with ',' gives a, b and c, and input without
     * the delimiter comes back as a one-element array.
     */
    public static String[] split(String input, char delimiter) {
        Vector v = new Vector();
        boolean moreTokens = true;

        while (moreTokens) {
            int tokenLocation = input.indexOf(delimiter);
            if (tokenLocation > 0) {
                v.addElement(input.substring(0, tokenLocation));
                input = input.substring(tokenLocation + 1);
            } else {
                moreTokens = false;
                v.addElement(input);
            }
        }

        String[] res = new String[v.size()];

        for (int i = 0; i != res.length; i++) {
            res[i] = (String) v.elementAt(i);
        }
        return res;
    }

    /**
     * Casts each char to a byte, which keeps only its low 8 bits, so only chars up to 0xFF survive
     * intact; the result is as long as the string.
     */
    public static byte[] toByteArray(String string) {
        byte[] bytes = new byte[string.length()];

        for (int i = 0; i != bytes.length; i++) {
            bytes[i] = (byte) string.charAt(i);
        }

        return bytes;
    }

    /**
     * Maps only ASCII A-Z, independent of locale, and returns the same instance when nothing
     * changed.
     */
    public static String toLowerCase(String string) {
        char[] chars = string.toCharArray();
        boolean changed = false;

        for (int i = 0; i != chars.length; i++) {
            char ch = chars[i];
            if ('A' <= ch && 'Z' >= ch) {
                changed = true;
                chars[i] = (char) (ch - 'A' + 'a');
            }
        }

        if (changed) {
            return new String(chars);
        }

        return string;
    }

    /**
     * Encodes each UTF-16 unit: below 0x80 as one byte, below 0x800 as two, a surrogate pair as
     * four, and all others as three; for example, 0x4E2D gives E4 B8 AD.
     */
    public static byte[] toUTF8ByteArray(String string) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        char[] c = string.toCharArray();

        for (int i = 0; i < c.length; i++) {
            char ch = c[i];

            if (ch < 0x0080) {
                bOut.write(ch);
            } else if (ch < 0x0800) {
                bOut.write(0xc0 | (ch >> 6));
                bOut.write(0x80 | (ch & 0x3f));
            }
            // surrogate pair
            else if (ch >= 0xD800 && ch <= 0xDFFF) {
                // A surrogate as the last char has no partner, so it is rejected.
                if (i + 1 >= c.length) {
                    throw new IllegalStateException("invalid UTF-16 codepoint");
                }
                char W1 = ch;
                ch = c[++i];
                char W2 = ch;
                // The first unit of a pair must be a high surrogate, in the range 0xD800-0xDBFF.
                if (W1 > 0xDBFF) {
                    throw new IllegalStateException("invalid UTF-16 codepoint");
                }
                // For example, D83D DE00 gives (0x3D << 10 | 0x200) + 0x10000 = 0x1F600, which is
                // written as F0 9F 98 80.
                int codePoint = (((W1 & 0x03FF) << 10) | (W2 & 0x03FF)) + 0x10000;
                bOut.write(0xf0 | (codePoint >> 18));
                bOut.write(0x80 | ((codePoint >> 12) & 0x3F));
                bOut.write(0x80 | ((codePoint >> 6) & 0x3F));
                bOut.write(0x80 | (codePoint & 0x3F));
            } else {
                bOut.write(0xe0 | (ch >> 12));
                bOut.write(0x80 | ((ch >> 6) & 0x3F));
                bOut.write(0x80 | (ch & 0x3F));
            }
        }

        return bOut.toByteArray();
    }

    /**
     * Mirror of toLowerCase for ASCII a-z, likewise returning the same instance when nothing
     * changed.
     */
    public static String toUpperCase(String string) {
        char[] chars = string.toCharArray();
        boolean changed = false;

        for (int i = 0; i != chars.length; i++) {
            char ch = chars[i];
            if ('a' <= ch && 'z' >= ch) {
                changed = true;
                chars[i] = (char) (ch - 'a' + 'A');
            }
        }

        if (changed) {
            return new String(chars);
        }

        return string;
    }
}
