package com.ixvibex.core.print;

/**
 * Document lines with print modifiers written as tags: a tag applies to the text that follows it, up to
 * the next tag. Tags and their codes: N normal 0, B bold 1, DW double width 2, DH double height 3,
 * BIG double width and height 4, BDW bold double width 5, U underline 6, L left 9, C centre 10, R right 11.
 * Separator lines are whole-line tags of their own (SEPARATOR_LINE1..3). A tag it doesn't know stays text.
 */
public class PrintableDocument {

    public static final int NORMAL = 0;
    public static final int LEFT = 9;
    public static final int CENTER = 10;
    public static final int RIGHT = 11;

    private static final String[] TAGS = {"N", "B", "DW", "DH", "BIG", "BDW", "U", null, null, "L", "C", "R"};

    public static boolean isAlignment(int modifierCode) {
        return modifierCode == LEFT || modifierCode == CENTER || modifierCode == RIGHT;
    }

    private static int tagCode(String tag) {
        for (int i = 0; i < TAGS.length; i++)
            if (tag.equals(TAGS[i]))
                return i;
        return -1;
    }

    public static DocumentLine parseLine(String line) {
        DocumentLine dl = new DocumentLine();
        int modifier = NORMAL;
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            int end = c == '<' ? line.indexOf('>', i) : -1;
            int code = end > 0 ? tagCode(line.substring(i + 1, end)) : -1;
            if (code < 0) {
                text.append(c);
                i++;
                continue;
            }
            if (text.length() > 0)
                dl.tokens.add(new LineToken(text.toString(), modifier));
            text.setLength(0);
            modifier = code;
            i = end + 1;
        }
        if (text.length() > 0 || dl.tokens.isEmpty())
            dl.tokens.add(new LineToken(text.toString(), modifier));
        return dl;
    }
}
