/*
 * Standard-alphabet Base64 encoder and decoder. encode packs each 3 bytes into four 6-bit alphabet
 * indices, writes a space after every fifteenth full group and pads a 1- or 2-byte tail with '='.
 * decode runs decodeInto on an in-memory stream, which skips characters at or below space between
 * 4-character groups and stops at the first padding character.
 */
package com.melvitix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Base64Codec {
	private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	/**
	 * Maps a Base64 character to its 6-bit value; '=' counts as 0 so padded groups still decode,
	 * and any other character outside the alphabet throws.
	 */
	private static int base64Value(char c) {
		int i;
		if ((c >= 'A') && (c <= 'Z'))
			i = c - 'A';
		else if ((c >= 'a') && (c <= 'z'))
			i = c - 'a' + 26;
		else if ((c >= '0') && (c <= '9'))
			i = c - '0' + 26 + 26;
		else
			switch (c) {
			case '/':
				i = 63;
				break;
			case '+':
				i = 62;
				break;
			case '=':
				i = 0;
				break;
			default:
				throw new RuntimeException("unexpected code: " + c);
			}
		return i;
	}

	public static String encode(byte[] data) {
		int i = data.length;
		StringBuffer buffer = new StringBuffer(data.length * 3 / 2);
		// k is the last index where a full 3-byte group can start; for 7 bytes k = 4, so groups
		// start at 0 and 3, m ends at 6 and one tail byte is left.
		int k = i - 3;
		int j = 0;
		int m = j;
		while (m <= k) {
			int n = (data[m] & 0xFF) << 16 | (data[(m + 1)] & 0xFF) << 8
					| data[(m + 2)] & 0xFF;
			buffer.append(alphabet[(n >> 18 & 0x3F)]);
			buffer.append(alphabet[(n >> 12 & 0x3F)]);
			buffer.append(alphabet[(n >> 6 & 0x3F)]);
			buffer.append(alphabet[(n & 0x3F)]);
			m += 3;
			// a space is inserted after every 15 encoded groups
			int previous = j;
			j = previous + 1;
			if (previous < 14)
				continue;
			buffer.append(" ");
			j = 0;
		}
		// Two leftover bytes give three characters plus one '='; one leftover byte gives two
		// characters plus '=='.
		if (m == i - 2) {
			int bits = ((data[m] & 0xFF) << 16 | (data[(m + 1)] & 0xFF) << 8);
			buffer.append(alphabet[(bits >> 18 & 0x3F)]);
			buffer.append(alphabet[(bits >> 12 & 0x3F)]);
			buffer.append(alphabet[(bits >> 6 & 0x3F)]);
			buffer.append("=");
		} else if (m == i - 1) {
			int i1 = (data[m] & 0xFF) << 16;
			buffer.append(alphabet[(i1 >> 18 & 0x3F)]);
			buffer.append(alphabet[(i1 >> 12 & 0x3F)]);
			buffer.append("==");
		}
		return buffer.toString();
	}

	private static void decodeInto(String text,
			OutputStream out) throws IOException {
		int i = 0;
		int j = text.length();
		while (true) {
			// whitespace and control characters between groups are skipped
			while ((i < j) && (text.charAt(i) <= ' '))
				i++;
			if (i == j)
				break;
			// Each group needs four characters after the skipped whitespace; a truncated final
			// group makes charAt throw StringIndexOutOfBoundsException.
			int k = (base64Value(text.charAt(i)) << 18)
					+ (base64Value(text.charAt(i + 1)) << 12)
					+ (base64Value(text.charAt(i + 2)) << 6)
					+ base64Value(text.charAt(i + 3));
			out.write(k >> 16 & 0xFF);
			if (text.charAt(i + 2) == '=')
				break;
			out.write(k >> 8 & 0xFF);
			if (text.charAt(i + 3) == '=')
				break;
			out.write(k & 0xFF);
			i += 4;
		}
	}

	public static byte[] decode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			decodeInto(text, out);
		} catch (IOException e) {
			throw new RuntimeException();
		}
		byte[] bytes = out.toByteArray();
		try {
			out.close();
		} catch (IOException e) {
			System.err.println("Error while decoding BASE64: "
					+ e.toString());
		}
		return bytes;
	}
}
