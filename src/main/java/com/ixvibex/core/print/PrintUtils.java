package com.ixvibex.core.print;

/**
 * Formats text to the printer's width (in characters).
 */
public class PrintUtils {

    private static String spaces(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(' ');
        return sb.toString();
    }

    /** A separator line of the given width: the character every other column, spaces between. */
    public static String getSeparatorLineAsSpaces(char c, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < width; i++)
            sb.append(i % 2 == 0 ? c : ' ');
        return sb.toString();
    }

    /** The text centred in the width (cut to it); with fillRight also padded to the full width. */
    public static String getMiddlePrintableSpacesFormatted(String s, int width, boolean fillRight) {
        if (s.length() >= width)
            return s.substring(0, width);
        int left = (width - s.length()) / 2;
        String out = spaces(left) + s;
        return fillRight ? out + spaces(width - out.length()) : out;
    }

    /** Left text and right text on one row of the given width; the left text is cut when both don't fit. */
    public static String getTwoInOneLinePrintableSpacesFormatted(String left, String right, int width) {
        if (right.length() >= width)
            return right.substring(0, width);
        int room = width - right.length() - 1;
        if (left.length() > room)
            left = left.substring(0, Math.max(room, 0));
        return left + spaces(width - left.length() - right.length()) + right;
    }
}
