package com.ixvibex.pos.fiscal.italy;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Converts text to the printer's code page (windows-1252): each character of the result is one byte of the
 * cp1252 encoding (e.g. the euro sign becomes 0x80), so that the frame can write it byte by byte.
 * Characters cp1252 cannot hold become '?'.
 */
public class CP1252Conv {

	private static final Charset CP1252 = Charset.forName("windows-1252");

	public static String cp1252(String s) {
		if (s == null)
			return null;
		return new String(s.getBytes(CP1252), StandardCharsets.ISO_8859_1);
	}
}
