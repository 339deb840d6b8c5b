package com.ixvibex.core.print;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed document line: its tokens and how the line is laid out.
 */
public class DocumentLine {

    /** Layout of a line whose tokens are printed one after another (alignment by token). */
    public static final int LAYOUT_ANY = 0;
    /** Layout of a line with a left part and a right-aligned part on the same row. */
    public static final int LAYOUT_DUAL = 1;

    public List<LineToken> tokens = new ArrayList<>();

    private int rightStart() {
        for (int i = 0; i < tokens.size(); i++)
            if (tokens.get(i).modifierCode == PrintableDocument.RIGHT)
                return i;
        return -1;
    }

    public int getLayoutType() {
        return rightStart() > 0 ? LAYOUT_DUAL : LAYOUT_ANY;
    }

    private String join(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++)
            sb.append(tokens.get(i).s);
        return sb.toString().trim();
    }

    /** The text before the right-aligned part (the whole line when there is none). */
    public String getLeft() {
        int r = rightStart();
        return join(0, r > 0 ? r : tokens.size());
    }

    /** The right-aligned part, empty when there is none. */
    public String getRight() {
        int r = rightStart();
        return r > 0 ? join(r, tokens.size()) : "";
    }

    /** Whether any token of the line asks for an alignment (left, centre, right). */
    public boolean anyAlignement() {
        for (LineToken lt : tokens)
            if (PrintableDocument.isAlignment(lt.modifierCode))
                return true;
        return false;
    }

    /** The modifier of the left part of a dual line. */
    public int getFirstModifierForDualAlignement() {
        return tokens.isEmpty() ? PrintableDocument.NORMAL : tokens.get(0).modifierCode;
    }

    /** The modifier of the right part of a dual line. */
    public int getSecondModifierForDualAlignement() {
        int r = rightStart();
        return r > 0 ? tokens.get(r).modifierCode : PrintableDocument.NORMAL;
    }
}
