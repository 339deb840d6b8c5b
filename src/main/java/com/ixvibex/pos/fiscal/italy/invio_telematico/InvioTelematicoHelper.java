/*
 * Builds framed byte replies for the printer link. Each frame starts with byte 5 and ends with
 * byte 3, and between them sit a command byte and text fields in hex. The cat helpers grow a frame
 * by copying into a new array, and chkSum provides the 16-bit checksum field.
 */
package com.ixvibex.pos.fiscal.italy.invio_telematico;

import android.util.Base64;
import android.util.Log;

import com.ixvibex.pos.fiscal.italy.obj.XmlSplitObj;

import java.util.ArrayList;

public class InvioTelematicoHelper {

//  response to the XML packet
    public static byte[] buildXmlResponseForPacket(final byte command, final XmlSplitObj xmlSplitObj, final ArrayList<Byte> mRcvd) {

        // The split index comes from bytes 5 and 6 of the received frame. It is zero-based, since
        // the last split is the one where numSplits equals packNum + 1.
        int packNum = XmlSplitObj.getSplitNumFromBytes(mRcvd.get(5), mRcvd.get(6));

        byte [] xmlForPacket =
                Base64.encode(xmlSplitObj.getXmlForSplit(packNum).getBytes(), Base64.NO_WRAP);

        byte response[] = new byte[0];
        response = InvioTelematicoHelper.cat(response, (byte) 5);
        response = InvioTelematicoHelper.cat(response, command);

        // Lowercase hex, padded to 4 digits. A length above 0xFFFF produces more than 4 digits.
        String len = Integer.toHexString(xmlForPacket.length);
        while (len.length() < 4) len = "0" + len;
        response = InvioTelematicoHelper.cat(response, len.getBytes());
        response = InvioTelematicoHelper.cat(response, InvioTelematicoHelper.chkSum(xmlForPacket).getBytes());

        // "0" marks the last split, "1" means more splits follow
        response = InvioTelematicoHelper.cat(response, xmlSplitObj.getNumSplits() == (packNum + 1) ?
                "0".getBytes() : "1".getBytes());

        response = InvioTelematicoHelper.cat(response, xmlForPacket);
        response = InvioTelematicoHelper.cat(response, (byte) 3);

        return response;
    }

    /**
     * Returns a new array one byte longer and leaves the input unchanged. Each append copies the
     * whole frame.
     */
    public static byte[] cat(byte[] a, byte b) {
        byte[] nxt = new byte[a.length + 1];
        System.arraycopy(a, 0, nxt, 0, a.length);
        nxt[nxt.length - 1] = b;
        return nxt;
    }

    public static byte[] cat(byte[] a, byte[] b) {
        byte[] nxt = new byte[a.length + b.length];
        System.arraycopy(a, 0, nxt, 0, a.length);
        System.arraycopy(b, 0, nxt, a.length, b.length);
        return nxt;
    }

    /**
     * Adds the unsigned values of the bytes and keeps the low 16 bits. For example, bytes 0xFF and
     * 0x02 sum to 0x101, which gives "0101".
     */
    public static String chkSum(byte[] a) {
        int chkSum = 0;
        for (int i = 0; i < a.length; i++)
            chkSum += (a[i] & 0xFF);
        chkSum &= 0xFFFF;
        String ret = Integer.toHexString(chkSum);
        while (ret.length() < 4) ret = "0" + ret;
        return ret;
    }

    /**
     * Reply frame: 5, the first received byte as command, length "0000", flag "1", received bytes
     * 6 and 7 echoed back, the UID, then 3. It has no checksum field.
     */
    public static void replyPrinterForPartialPack(final InvioTelematico invioTelematico,
                                      ArrayList<Byte> mRcvd, String UID) {
        byte response[] = new byte[0];
        byte lastXXSucc[] = new byte[]{mRcvd.get(6), mRcvd.get(7)};
        response = cat(response, (byte) 5);
        response = cat(response, mRcvd.get(0));
        String msglen = String.format("%04X", 0);
        response = cat(response, msglen.getBytes());


        response = cat(response, "1".getBytes());
        response = cat(response, lastXXSucc);
        response = cat(response, UID.getBytes());
        response = cat(response, (byte) 3);
        String s = new String(response);
        // The frame is written to the log file and to logcat before it is sent.
        LogFile.write("replyPrinterForPartialPack " + s);
        Log.i(InvioTelematico.LOG_TAG, "replyPrinterForPartialPack: " + s);
        invioTelematico.printerProtocol.sender.send(response);
    }

}
