/*
 * Turns the fiscal firmware's byte stream into frames that start with 0x05 and end with 0x03, then
 * dispatches each frame on its first byte. Commands that need the keystore are added to the shared
 * msgQueue, and processQueue then either asks the firmware for the keystore once or wakes a thread
 * waiting on the queue's monitor. A G_KS reply is checked against its checksum, Base64-decoded and
 * loaded into invioTelematico, and the queue is signalled again. XML upload requests and offline
 * DGFE initialisation are answered at once through sender, using frames built here.
 */
package com.ixvibex.pos.fiscal.italy.invio_telematico;

import android.util.Base64;
import android.util.Log;

import com.ixvibex.pos.fiscal.italy.JsonProtocol;
import com.ixvibex.pos.fiscal.italy.data.BaseJsonFromFirmwareRequest;
import com.ixvibex.pos.fiscal.italy.data.dgfe.DgfeInitializationFromFirmwareRequest;
import com.ixvibex.pos.fiscal.italy.obj.XmlSplitObj;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlarix.crypto.LoadKeyStore;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

public class InvioTelematicoProtocol {

    /**
     * Command codes read from byte 0 of a received frame and switched on in doCmd; some are also
     * written as byte 1 of outgoing frames.
     */
    public static final byte S_KS = 0x4B;
    public static final byte S_ATTIVAZIONE_DISPOSITIVO = 0x61;
    public static final byte S_RICHIESTA_CODICI_LOTTERIA_ISTANTANEA = 0x62;
    public static final byte S_SIMULAZIONE_RICHIESTA_CODICI_LOTTERIA_ISTANTANEA = 0x63;
    public static final byte S_INVIO_LOTTERIA = 0x64;
    public static final byte S_SIMULAZIONE_INVIO_LOTTERIA = 0x44;
    public static final byte S_EVENTO_DISPOSITIVO = 0x65;
    public static final byte JSON_RECEIVED = 0x4A;
    public static final byte S_MEMORIZZA_CORRISPETTIVI = 0x6D;
    public static final byte S_MEMORIZZA_EVENTO = 0x6E;
    public static final byte S_SIMULAZIONE_MEMORIZZA_CORRISPETTIVI = 0x6F;
    public static final byte S_INVIO_CORRISPETTIVI = 0x69;
    public static final byte S_MEMORIZZA_LOTTERIA = 0x71;
    public static final byte S_DECODIFICA_CODICE_LOTTERIA_ISTANTANEA = 0x57;
    public static final byte S_SIMULAZIONE_MEMORIZZA_LOTTERIA = 0x72;
    public static final byte S_SIMULAZIONE_INVIO_CORRISPETTIVI = 0x70;
    private static final String LOG_TAG = "InvioTelematicoProtocol";
    public static final byte UPLOAD_XML_SENT = 0x78;
    public static final byte UPLOAD_XML_RECEIVED = 0x79;
    public static final byte UPLOAD_XML_LOTTERY_SENT = 0x58;
    public static final byte UPLOAD_XML_LOTTERY_RECEIVED = 0x59;
    /**
     * Sent by processQueue as an empty request, and also expected back as the command byte of the
     * firmware's keystore reply.
     */
    static final byte G_KS = 0x6B;
    public Sender sender;
    InvioTelematico invioTelematico;

    byte cmd;

    /**
     * Set when a G_KS request is sent and cleared when any G_KS reply arrives, so commands that
     * come in meanwhile do not trigger duplicate requests.
     */
    boolean waitingKeystore = false;

    /**
     * Per-frame parser state shared by rec calls; msg holds the bytes between the markers, without
     * the markers themselves.
     */
    boolean inFrame = false;
    ArrayList<Byte> msg = null;
    /**
     * Final so that the synchronized blocks and notify always use the same monitor object that a
     * consumer waits on.
     */
    final ArrayList<ArrayList<Byte>> msgQueue = new ArrayList<ArrayList<Byte>>();

    InvioTelematicoProtocol(Sender sender, InvioTelematico invioTelematico) {

        this.sender = sender;
        this.invioTelematico = invioTelematico;
    }

    // Frames start with 0x05 and end with 0x03; bytes in between are collected into msg
    public void rec(byte b) {

        // A start byte in the middle of a frame drops the partial bytes and starts a new frame.
        if (b == 0x05) {
            inFrame = true;
            msg = new ArrayList<>();
        } else if (b == 0x03) {
            inFrame = false;
            // msg is null only before the first start byte, so an end byte before any frame is
            // ignored.
            if (msg != null) {
                doCmd(msg);
            }
        } else if (inFrame) {
            msg.add(b);
        }

    }

    public void doCmd(ArrayList<Byte> msg) {

        if (msg == null || msg.isEmpty()) {
            return;
        }

        // Frame layout as read by isChecksumOk and the G_KS branch: index 0 command, 5 to 8
        // checksum text, 9 onward payload.
        byte cmd = msg.get(0);
        ArrayList<Byte> buffer = null;

        switch (cmd) {

            case G_KS:
                // Cleared before validation, so after a bad checksum or a failed load the next
                // queued command makes processQueue request the keystore again.
                waitingKeystore = false;
                buffer = new ArrayList<>();
                if (isChecksumOk(msg)) {
                    // Skips command, the four bytes at 1 to 4 and the four checksum bytes, leaving
                    // only the Base64 keystore text.
                    buffer.addAll(msg.subList(9, msg.size()));
                    try {
                        if (readKS(buffer)) {
                            // Queued commands are only signalled after the keystore has been
                            // stored by readKS.
                            processQueue();
                        } else {
                            Log.e(LOG_TAG, "Error reading the keystore");
                        }
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (KeyStoreException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(LOG_TAG, "WRONG checksum");
                }
                break;

            case S_ATTIVAZIONE_DISPOSITIVO:
            case S_RICHIESTA_CODICI_LOTTERIA_ISTANTANEA:
            case S_SIMULAZIONE_RICHIESTA_CODICI_LOTTERIA_ISTANTANEA:
            case S_INVIO_LOTTERIA:
            case S_SIMULAZIONE_INVIO_LOTTERIA:
            case S_MEMORIZZA_CORRISPETTIVI:
            case S_MEMORIZZA_EVENTO:
            case S_SIMULAZIONE_MEMORIZZA_CORRISPETTIVI:
            case S_DECODIFICA_CODICE_LOTTERIA_ISTANTANEA:
            case S_SIMULAZIONE_INVIO_CORRISPETTIVI:
            case S_INVIO_CORRISPETTIVI:
            case S_MEMORIZZA_LOTTERIA:
            case S_SIMULAZIONE_MEMORIZZA_LOTTERIA:
            case S_EVENTO_DISPOSITIVO:
                // The same list object built by rec is queued, and rec replaces it with a new list
                // on the next start byte.
                synchronized (msgQueue) {
                    msgQueue.add(msg);
                }

                processQueue();
                break;

            case UPLOAD_XML_SENT:
                uploadXMLSent();
                break;

            case UPLOAD_XML_RECEIVED:
                uploadXMLReceived();
                break;

            case UPLOAD_XML_LOTTERY_SENT:
                uploadXMLLotterySent(msg);
                break;

            case UPLOAD_XML_LOTTERY_RECEIVED:
                uploadXMLLotteryReceived(msg);
                break;

            case JSON_RECEIVED:
                jsonReceived(msg);
                break;
        }

    }

    private void jsonReceived(ArrayList<Byte> msg) {
        ObjectMapper mapper = new ObjectMapper();
        byte[] response = null;
        BaseJsonFromFirmwareRequest baseJsonFromFirmwareRequest = null;
        // The uid is taken before parsing, so the error response in the catch block can still
        // carry it.
        String uid = JsonProtocol.ExtractUidFromMessage(msg);
        try {
            baseJsonFromFirmwareRequest = mapper.readValue(JsonProtocol.ExtractJsonFromMessage(msg), BaseJsonFromFirmwareRequest.class);
            // Endpoints not listed here get no reply from this method; queued endpoints get no
            // reply here either.
            switch (baseJsonFromFirmwareRequest.endPointApi) {
                case "/api/v1/extend-dgfe":
                    synchronized (msgQueue) {
                        msgQueue.add(msg);
                    }

                    processQueue();
                    break;
                case "/api/v1/init-dgfe":
                    DgfeInitializationFromFirmwareRequest request = mapper.readValue(JsonProtocol.ExtractJsonFromMessage(msg), DgfeInitializationFromFirmwareRequest.class);
                    // Offline initialisation is served from a local ini file on removable storage
                    // instead of going through the queue.
                    if (request.offLine) {
                        File usb1 = new File("/storage/usb0");
                        File usb2 = new File("/storage/usb1");
                        File usb3 = new File("/storage/usb2");
                        File usb4 = new File("/udisk");

                        // Mount points are tried in this order, and the first one that holds a
                        // matching file wins.
                        File result = getDgfeIniFile(request, usb1);
                        if (result == null)
                            result = getDgfeIniFile(request, usb2);
                        if (result == null)
                            result = getDgfeIniFile(request, usb3);
                        if (result == null)
                            result = getDgfeIniFile(request, usb4);
                        String file = "";
                        if (result != null) {
                            file = new String(JsonProtocol.loadFile(result));
                            // Status "O" with code "999" carries the file text; "K" with "500" is
                            // the failure reply used both here and on a parse error.
                            response = JsonProtocol.BuildFirmwareResponse(uid, "O", "999", file);
                        }
                        else {
                            Log.d(LOG_TAG, "No ini file found");
                            response = JsonProtocol.BuildFirmwareResponse(uid, "K", "500", "");
                        }


                    } else {
                        synchronized (msgQueue) {
                            msgQueue.add(msg);
                        }

                        processQueue();
                    }
                    break;
                case "/api/v1/fw-diagnostics":
                    synchronized (msgQueue) {
                        msgQueue.add(msg);
                    }

                    processQueue();
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            response = JsonProtocol.BuildFirmwareResponse(uid, "K", "500", "");
        }
        // Stays null for queued requests, so nothing is sent for them here.
        if(response != null)
            sender.send(response);
    }

    /**
     * Returns the first entry in the folder whose name equals
     * dgfe_<serialNumber>_<dgfeNumber>.ini, ignoring case, or null if the folder is missing,
     * unreadable or has no match. For example, serial "AB1" and number 3 match "DGFE_ab1_3.INI".
     */
    private File getDgfeIniFile(DgfeInitializationFromFirmwareRequest request, File usb) {
        if(usb.exists()) {
            Log.d(LOG_TAG, usb.getName() + " exists");
            File[] l = usb.listFiles();
            if (l != null) {
                for (File f : l) {
                    Log.d(LOG_TAG, f.getName());
                    String fileName = "dgfe_" + request.serialNumber + "_" + request.dgfeNumber + ".ini";
                    if (f.getName().toLowerCase().equals(fileName.toLowerCase())) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Without a keystore, sends at most one G_KS request until a reply arrives; with a keystore,
     * wakes one thread waiting on msgQueue, if any. Messages stay in the queue either way.
     */
    void processQueue() {

        Log.d(LOG_TAG, "processQueue");

        if (invioTelematico.keyStore == null) {

            if (!waitingKeystore) {
                Log.d(LOG_TAG, "richiedo il keystore");
                waitingKeystore = true;
                sender.send(buildMessage(G_KS));
            } else {
                Log.d(LOG_TAG, "nuovo comando in attesa di keystore");
            }

        } else {

            synchronized (msgQueue) {
                msgQueue.notify();
            }
        }


    }

    /**
     * Copies the Byte list into an array, Base64-decodes it and loads it with LoadKeyStore;
     * returns false on bad Base64, on a null load result or on any other exception, and true once
     * the store is installed.
     */
    boolean readKS(ArrayList<Byte> msg) throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {

        byte[] bytes;

        LoadKeyStore.LoadedKey ls = null;
        bytes = new byte[msg.size()];

        for (int i = 0; i < msg.size(); i++) {
            bytes[i] = msg.get(i);
        }
        try {

            byte[] decodedBytes = Base64.decode(bytes, Base64.NO_WRAP);
            ls = LoadKeyStore.readKS(decodedBytes);

            if (ls == null) {

                return false;

            } else {

                // PWD is static, so it is shared by every InvioTelematico instance, not only this
                // one.
                invioTelematico.keyStore = ls.keyStore;
                InvioTelematico.PWD = ls.pwd;
                invioTelematico.keyStoreLoaded();
            }

        } catch (IllegalArgumentException iae) {
            Log.e(LOG_TAG, "BAD Base64");
            Log.e(LOG_TAG, String.valueOf(iae.getMessage()));
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;

    }

    /**
     * Builds 0x05, cmd, the encoded length as hex, the checksum of the encoded bytes, the Base64
     * XML, then 0x03. The checksum covers the encoded text, not the raw XML.
     */
    byte[] buildXmlResponse(byte cmd, String xml) {

        byte[] out = new byte[0];
        String len;

        byte[] xmlB = Base64.encode(xml.getBytes(), Base64.NO_WRAP);

        out = InvioTelematicoHelper.cat(out, (byte) 0x05);
        out = InvioTelematicoHelper.cat(out, cmd);
        // Zero-padded to four hex digits: 300 encoded bytes give "12c" and then "012c"; lengths
        // above 0xFFFF are not cut and give a wider field.
        len = Integer.toHexString(xmlB.length);
        while (len.length() < 4)
            len = "0" + len;
        out = InvioTelematicoHelper.cat(out, len.getBytes());
        out = InvioTelematicoHelper.cat(out, InvioTelematicoHelper.chkSum(xmlB).getBytes());
        out = InvioTelematicoHelper.cat(out, xmlB);
        out = InvioTelematicoHelper.cat(out, (byte) 0x03);

        return out;
    }

    /**
     * Empty request frame with no checksum field, used by processQueue for G_KS.
     */
    byte[] buildMessage(byte cmd) {

        byte[] out = new byte[7];

        // 05, command, empty length "0000", 03
        out[0] = 0x05;
        out[1] = cmd;
        out[2] = '0';
        out[3] = '0';
        out[4] = '0';
        out[5] = '0';
        out[6] = 0x03;

        return out;
    }

    /**
     * True only when the message has at least two bytes and byte 1 is the ASCII letter 'O'.
     */
    public boolean iskeystoreStored(ArrayList<Byte> msg) {

        if (msg != null && msg.size() > 1 && msg.get(1) == 'O') {

            return true;

        } else {

            return false;

        }
    }

    /**
     * Sends the whole sent XML in one frame; if no XML is available, nothing is sent.
     */
    private void uploadXMLSent() {

        XmlSplitObj xmlSplitObj = invioTelematico.getXmlSent();

        if (xmlSplitObj != null && xmlSplitObj.getXml() != null) {
            byte[] response = buildXmlResponse(UPLOAD_XML_SENT, xmlSplitObj.getXml());
            sender.send(response);
        }
    }

    private void uploadXMLReceived() {

        XmlSplitObj xmlSplitObj = invioTelematico.getXmlReceived();

        if (xmlSplitObj != null && xmlSplitObj.getXml() != null) {
            byte[] response = buildXmlResponse(UPLOAD_XML_RECEIVED, xmlSplitObj.getXml());
            sender.send(response);
        }
    }

    private void uploadXMLLotterySent(ArrayList<Byte> msg) {

        XmlSplitObj xmlSplitObj = invioTelematico.getXmlLotterySent();
        if (xmlSplitObj != null && xmlSplitObj.getXml() != null && msg.size() > 1) {
            byte[] response = null;
            // Byte 1 selects the mode: ASCII '0' sends the whole XML in one frame, '1' lets the
            // helper build one packet using the request bytes, and any other value sends nothing.
            if (msg.get(1) == "0".getBytes()[0]) {
                response = buildXmlResponse(UPLOAD_XML_LOTTERY_SENT, xmlSplitObj.getXml());
            } else if (msg.get(1) == "1".getBytes()[0]) {
                response = InvioTelematicoHelper.buildXmlResponseForPacket(UPLOAD_XML_LOTTERY_SENT, xmlSplitObj, msg);
            }
            if (response != null) {
                Log.d("XMLLotterySent", new String(response));
                sender.send(response);
            }
        }
    }


    private void uploadXMLLotteryReceived(ArrayList<Byte> msg) {

        XmlSplitObj xmlSplitObj = invioTelematico.getXmlLotteryReceived();
        if (xmlSplitObj != null && xmlSplitObj.getXml() != null && msg.size() > 1) {
            byte[] response = null;
            if (msg.get(1) == "0".getBytes()[0]) {
                response = buildXmlResponse(UPLOAD_XML_LOTTERY_RECEIVED, xmlSplitObj.getXml());
            } else if (msg.get(1) == "1".getBytes()[0]) {
                response = InvioTelematicoHelper.buildXmlResponseForPacket(UPLOAD_XML_LOTTERY_RECEIVED, xmlSplitObj, msg);
            }
            if (response != null) {
                Log.d("XMLLotteryReceived", new String(response));
                sender.send(response);
            }
        }
    }

    /**
     * Recomputes the checksum over the payload from index 9 and compares it, ignoring case, with
     * the four ASCII characters at indices 5 to 8.
     */
    boolean isChecksumOk(ArrayList<Byte> msg) {

        ArrayList<Byte> content = new ArrayList<>();
        ArrayList<Byte> check = new ArrayList<>();

        byte[] bChkSum;
        String chkSum;
        String calculatedChkSum;

        // Frames shorter than the nine header bytes fail; a frame of exactly nine bytes is checked
        // against the checksum of an empty payload.
        if (msg.size() < 9) {
            return false;
        }

        content.addAll(msg.subList(9, msg.size()));
        check.addAll(msg.subList(5, 9));

        bChkSum = new byte[4];

        for (int i = 0; i < 4; i++) {
            bChkSum[i] = check.get(i);
        }

        chkSum = new String(bChkSum);

        bChkSum = new byte[content.size()];

        for (int i = 0; i < bChkSum.length; i++) {
            bChkSum[i] = content.get(i);
        }

        calculatedChkSum = InvioTelematicoHelper.chkSum(bChkSum);

        return calculatedChkSum.equalsIgnoreCase(chkSum);
    }

}
