package com.ixvibex.core.print;

/**
 * A piece of a document line with the print modifier (PrintableDocument's codes) that applies to it.
 */
public class LineToken {

    public String s;
    public int modifierCode;

    public LineToken(String s, int modifierCode) {
        this.s = s;
        this.modifierCode = modifierCode;
    }
}
