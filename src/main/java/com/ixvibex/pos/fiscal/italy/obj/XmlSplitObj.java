package com.ixvibex.pos.fiscal.italy.obj;

/**
 * An XML document cut into packets of SPLIT_SIZE characters, numbered from 0, for the printer
 * frames that carry one packet each.
 */
public class XmlSplitObj {

    public static final int SPLIT_SIZE = 1024;

    private final String xml;

    public XmlSplitObj(String xml) {
        this.xml = xml;
    }

    /**
     * The packet number as two hex digits, e.g. '0','a' gives 10.
     */
    public static int getSplitNumFromBytes(byte high, byte low) {
        return Integer.parseInt(new String(new byte[]{high, low}), 16);
    }

    public String getXml() {
        return xml;
    }

    public int getNumSplits() {
        if (xml == null || xml.isEmpty())
            return 0;
        return (xml.length() + SPLIT_SIZE - 1) / SPLIT_SIZE;
    }

    /**
     * Packet numSplit; past the last one it is empty.
     */
    public String getXmlForSplit(int numSplit) {
        int start = numSplit * SPLIT_SIZE;
        if (xml == null || numSplit < 0 || start >= xml.length())
            return "";
        return xml.substring(start, Math.min(start + SPLIT_SIZE, xml.length()));
    }
}
