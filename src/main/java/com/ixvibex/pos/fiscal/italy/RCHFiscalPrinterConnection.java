/*
 * Runs a byte-level link to a fiscal printer: it writes command bytes to `out` and decodes replies
 * from `in` that are framed by control bytes (STX..ETX frames, LF-ended text lines, SOH blocks,
 * ENQ..ETX commands). When Platform.isABOXOrWalle() is true, openConnection starts
 * PrintFListenerThread, which reads `in` all the time and either hands raw frames to a registered
 * connection listener or parses them into the shared `response` and wakes sendCommand through
 * responseLock. On other platforms sendCommand reads the reply itself through readResponse. XML
 * files framed by SOH, RS and FS are stored through InvioTelematico, which also holds the URLs and
 * pending directory exposed here. `out` must be assigned before any send.
 */
package com.ixvibex.pos.fiscal.italy;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvibex.core.platform.Platform;
import com.ixvibex.pos.fiscal.italy.invio_telematico.InvioTelematico;
import com.ixvibex.pos.fiscal.italy.invio_telematico.InvioTelematicoLotteriaECorrispettiviListener;
import com.ixvibex.pos.fiscal.italy.invio_telematico.Sender;
import com.ixvibex.pos.fiscal.italy.obj.HandleSerialSend;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class RCHFiscalPrinterConnection implements Sender, FiscalPrinterAlarmManagerInterface {
    /**
     * Gates the Log.i traces and the byte-array debugBuffer; while false, neither writes anything.
     */
    private boolean LOG_ENABLED = false;
    // states
    private static final int STATUS_IDLE = 0;
    /**
     * Parser states shared by readResponse and PrintFListenerThread; readResponse alone uses
     * SOH_RS, while SOH_JUST, SOH_DLE and ENQ appear only in the listener thread.
     */
    private static final int STATUS_STX_RECEIVED = 1;
    private static final int STATUS_MULTI_LINE_RECEIVED = 2;
    private static final int STATUS_SOH_JUST_RECEIVED = 3;
    private static final int STATUS_SOH_RECEIVED = 4;
    private static final int STATUS_SOH_DLE_RECEIVED = 5;
    private static final int STATUS_ENQ_RECEIVED = 6;

    private static final int STATUS_SOH_RS_RECEIVED = 7; //lettura XML

    /**
     * Monitor that sendCommand waits on after a write and that the listener thread notifies once a
     * final frame, or a NACK, has been put into response.
     */
    public final Object responseLock = new Object();
    /**
     * When non-null, the listener thread runs this instead of notifying responseLock, for frames
     * parsed into a response whose isFollow flag is set.
     */
    Runnable followMessageHandler;
    /**
     * Listener path: sendCommand replaces this with a fresh frame before each write and the
     * listener thread fills it. Synchronous path: it holds the last readResponse result.
     */
    public RCHProtocolFrame response = null;
    protected Context context;
    protected RCHFiscalPrinterConnectionParameters params;
    /**
     * While false, sendCommand and sendRAWCommand return 1 without writing anything.
     */
    public boolean isOpened = false;
    /**
     * When false, send writes nothing and returns 1, and sendToRCHFiscalPrinterConnectionListener
     * hands over a fixed byte frame instead of the bytes received.
     */
    public boolean isNoleggioEnabled = true;
    /**
     * Set by send before writing and cleared by both readResponse overloads and by sendCommand
     * after its wait.
     */
    private boolean isPrinterBusy = false;

    /**
     * Created once by openConnection and set back to null by closeConnection, only on
     * isABOXOrWalle platforms.
     */
    private PrintFListenerThread printFListener;
    private InvioTelematico invioTelematico;

    public OutputStream out;
    public InputStream in;

    /**
     * When set, the listener thread forwards raw STX, ACK, NACK and SOH frames here rather than
     * parsing them into response or waking sendCommand.
     */
    private RCHFiscalPrinterConnectionListener printFConnectionListener = null;
    /**
     * Receives SOH display text, without the EOT, only while no connection listener is set.
     */
    private FiscalPrinterLcdInterface fiscalPrinterLcd = null;
    /**
     * Receives SOH-DLE alarm bytes when no connection listener is set; if it is null, this class's
     * own showAlarm(byte[]) is used.
     */
    private FiscalPrinterAlarmManagerInterface fiscalPrinterAlarmManager = null;

    public boolean isPrinterBusy() {
        return isPrinterBusy;
    }

    public void RegisterKeyStoreLoadedListener(KeyStoreLoadedListener keyStoreLoadedListener) {
        invioTelematico.RegisterKeyStoreLoadedListener(keyStoreLoadedListener);
    }

    public void UnRegisterKeyStoreLoadedListener(KeyStoreLoadedListener keyStoreLoadedListener) {
        invioTelematico.UnRegisterKeyStoreLoadedListener(keyStoreLoadedListener);
    }

    /**
     * Logs the caller's stack trace at debug level. It then creates the InvioTelematico, passing
     * this connection, which every delegate getter and setter below relies on.
     */
    public RCHFiscalPrinterConnection(Context context, RCHFiscalPrinterConnectionParameters params) {
        Log.d ("RCHFiscalPrinter", "new RCHFiscalPrinterConnection " + Log.getStackTraceString(new Exception()));
        this.context = context;
        this.params = params;
        invioTelematico = new InvioTelematico(this, context);
    }

    /**
     * Only swaps the parameter object. readFromInputStreamOrTimeout and the listener thread read
     * params on every byte, so a new connection type or timeout applies from the next read,
     * without reopening anything.
     */
    public void changeConnectionParameters(RCHFiscalPrinterConnectionParameters params) {
        Log.d ("RCHFiscalPrinter", "changeConnectionParameters " + Log.getStackTraceString(new Exception()));
        this.params = params;
    }

    /**
     * This setter and the URL and pending-directory accessors down to getPendingXMLDir only pass
     * through to invioTelematico; this class keeps none of those values itself.
     */
    public void setInvioTelematicoLotteriaECorrispettiviListener(InvioTelematicoLotteriaECorrispettiviListener invioTelematicoLotteriaECorrispettiviListener) {
        invioTelematico.setLotteriaECorrispettiviListener(invioTelematicoLotteriaECorrispettiviListener);
    }

    public void setInvioTelematicoDispositiviUrl(String invioTelematicoDispositiviUrl) {
        invioTelematico.setDispositiviUrl(invioTelematicoDispositiviUrl);
    }

    public String getInvioTelematicoDispositiviUrl() {
        return invioTelematico.getDispositiviUrl();
    }

    public void setInvioTelematicoEventoUrl(String invioTelematicoEventoUrl) {
        invioTelematico.setEventoUrl(invioTelematicoEventoUrl);
    }

    public String getInvioTelematicoEventoUrl() {
        return invioTelematico.getEventoUrl();
    }

    public void setInvioTelematicoCorrispettiviUrl(String invioTelematicoCorrispettiviUrl) {
        invioTelematico.setCorrispettiviUrl(invioTelematicoCorrispettiviUrl);
    }

    public void setInvioTelematicoLotteriaUrl(String invioTelematicoLotteriaUrl) {
        invioTelematico.setLotteriaUrl(invioTelematicoLotteriaUrl);
    }

    public void setInvioTelematicoLotteriaIstantaneaUrl(String invioTelematicoLotteriaIstantaneaUrl) {
        invioTelematico.setLotteriaIstantaneaUrl(invioTelematicoLotteriaIstantaneaUrl);
    }

    public void setRchBigStoreUrl(String rchBigStoreUrl) {
        invioTelematico.setRchBigStoreUrl(rchBigStoreUrl);
    }
    public String getRchBigStoreUrl() {
        return invioTelematico.getRchBigStoreUrl();
    }

    public String getInvioTelematicoCorrispettiviUrl() {
        return invioTelematico.getCorrispettiviUrl();
    }

    public String getInvioTelematicoLotteriaUrl() {
        return invioTelematico.getLotteriaUrl();
    }

    public void setPendingXMLDir(File pendingXMLDir) {
        invioTelematico.setPendingXMLDir(pendingXMLDir);
    }

    public File getPendingXMLDir() {
        return invioTelematico.getPendingXMLDir();
    }

    public void setConnectionListener(RCHFiscalPrinterConnectionListener printFConnectionListenerInterface) {
        this.printFConnectionListener = printFConnectionListenerInterface;
    }

    public RCHFiscalPrinterConnectionListener getConnectionListener() {
        return this.printFConnectionListener;
    }

    public void registerFiscalPrinterLcd(FiscalPrinterLcdInterface fiscalPrinterLcdInterface) {
        this.fiscalPrinterLcd = fiscalPrinterLcdInterface;
    }

    public void unregisterFiscalPrinterLcd() {
        this.fiscalPrinterLcd = null;
    }

    public void registerFiscalPrinterAlarmManager(FiscalPrinterAlarmManagerInterface fiscalPrinterAlarmManager) {
        this.fiscalPrinterAlarmManager = fiscalPrinterAlarmManager;
    }

    public void unregisterFiscalPrinterAlarmManager() {
        this.fiscalPrinterAlarmManager = null;
    }

    /**
     * Returns 0 only when the bytes were written and flushed, and 1 when sending is disabled or
     * the write throws. The busy flag is raised before the write, even if the write then fails.
     */
    @Override
    public int send(byte[] data) {
        if (!isNoleggioEnabled)
            return 1;

        isPrinterBusy = true;
        int result = 1;
        try {
            debugBuffer("PRINTF >>", data, 4);
            out.write(data);
            out.flush();
            result = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Starts at most one listener thread and always returns 0; the streams themselves are not
     * opened here. On other platforms nothing happens and replies are read synchronously by
     * sendCommand.
     */
    public int openConnection(int estimatedPrinterDataSize) throws IOException {
        if (Platform.isABOXOrWalle()) {
            if (printFListener == null) {
                printFListener = new PrintFListenerThread(context);
                printFListener.start();
            }
        }
        return 0;
    }

    /**
     * terminate only clears the thread's go flag; join then waits until run notices it between
     * polls. Clearing the field afterwards lets a later openConnection start a fresh thread. If
     * the thread already stopped after an IOException, join returns at once.
     */
    public int closeConnection() throws IOException {
        if (Platform.isABOXOrWalle()) {
            if (printFListener != null) {
                printFListener.terminate();
                try {
                    printFListener.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                printFListener = null;
            }
        }
        return 0;
    }

    public void deleteConnection() throws IOException {
    }

    /**
     * Returns the next byte read, sign-extended from a byte, or -1 for end of stream, timeout or a
     * null stream. Only RS232, Bluetooth and socket links with a nonzero params timeout are
     * polled. USB serial, other link types and a zero timeout all use a blocking read.
     */
    int readFromInputStreamOrTimeout(final InputStream in, long timeout) throws IOException {
        if (in == null)
            return -1;

        int r = -1;
        if ((params.getConnectionType() == RCHFiscalPrinterConnectionParameters.CONN_TYPE_RS232 ||
                params.getConnectionType() == RCHFiscalPrinterConnectionParameters.CONN_TYPE_BLUETOOTH ||
                params.getConnectionType() == RCHFiscalPrinterConnectionParameters.CONN_TYPE_SOCKET ||
                params.getConnectionType() == RCHFiscalPrinterConnectionParameters.CONN_TYPE_USB_SERIAL) && params.getTimeout() != 0) {
            if (params.getConnectionType() == RCHFiscalPrinterConnectionParameters.CONN_TYPE_USB_SERIAL) {
                r = in.read();
            } else {
                // poll until data is available or the timeout expires
                int i = 0;
                // Polls every 10 ms, with `timeout` in milliseconds. For timeout 50 the checks run
                // at 0, 10, … 60 ms, and the 60 ms check exceeds 50, so after about six sleeps the
                // loop gives -1. An interrupt during the sleep is swallowed and does not advance
                // the counter.
                do {
                    if (in.available() > 0) {
                        r = in.read();
                        break;
                    }
                    if (i > timeout) {
                        r = -1;
                        break;
                    }

                    try {
                        Thread.sleep(10);
                        i += 10;
                    } catch (InterruptedException e) {
                    }

                } while (r == -1);
            }
        } else {
            r = in.read();
        }
        return (byte) r;
    }

    /**
     * Sends one ACK byte (0x06). readResponse calls it after each XML file is stored, before it
     * reads the next block.
     */
    void writeAck() throws IOException {
        Log.d("WRITE ACK","ACK");
        byte[] ack = {0x06};
        out.write(ack, 0, 1);
        out.flush();
    }

    /**
     * Reads nothing from the stream; it returns whatever the listener thread or the last
     * sendCommand left in response.
     */
    public RCHProtocolFrame readResponse() {
        isPrinterBusy = false;
        return response;
    }


    /**
     * Synchronous reply parser. It returns on a complete STX..ETX frame, on NACK, once the
     * printer's pending-XML counter reaches zero, or at end of stream or timeout. In that last
     * case the frame keeps any text lines collected into payload.
     */
    public RCHProtocolFrame readResponse(boolean waitForAck, long timeout) throws IOException {
        isPrinterBusy = false;
        int r;
        int state = STATUS_IDLE;
        byte b = 0;
        ArrayList<Byte> buffer = new ArrayList<Byte>();

        ArrayList<Byte> buffer_xml_name = new ArrayList<Byte>();
        ArrayList<Byte> buffer_xml_data = new ArrayList<Byte>();


        RCHProtocolFrame protocolFrame = new RCHProtocolFrame();
        // Skips bytes until ACK (0x06), NACK (0x15) or -1; the last two end the call with
        // RESULT_NO_ANSWER before any reply is parsed.
        if (waitForAck) {
            // wait for ACK or NACK before reading the response
            do {
                r = readFromInputStreamOrTimeout(in, timeout);
                b = (byte) r;
                if (LOG_ENABLED)
                    Log.i("PRINTF (wait ack) <", getAsciiDesc(b));
            } while (b != 0x06 && b != 0x15 && r != -1);
            if (b == 0x15 || r == -1) {
                if (LOG_ENABLED)
                    Log.i("PRINTF (nack) <", getAsciiDesc(b));
                protocolFrame.cmdResult = RCHProtocolFrame.RESULT_NO_ANSWER;
                return protocolFrame;
            }
        }

        // Collects the LF-ended text lines so they can be logged, split on CR, when the closing
        // ETX arrives.
        StringBuilder lines = new StringBuilder();
        do {
            r = readFromInputStreamOrTimeout(in, timeout);
            b = (byte) r;
            // Only the SOH_RS branch uses this, as the start time for draining bytes that follow
            // FS.
            long currentTimeMillis = System.currentTimeMillis();
            switch (state) {
                // The buffer keeps the opening STX and the closing ETX, so parseBytes gets the
                // whole frame. An LF inside the frame drops the bytes gathered so far and switches
                // to the multi-line state, which is handled like idle.
                case STATUS_STX_RECEIVED:
                    if (b == 0x03) { // ETX
                        buffer.add(b);
                        debugBuffer("PRINTF <<", buffer, 4);
                        if (buffer.size() > 0) {
                            byte[] recv = new byte[buffer.size()];
                            for(int i = 0; i < buffer.size(); i++ ) {
                                recv[i] = buffer.get(i);
                            }
                            buffer.clear();
                            protocolFrame.parseBytes(recv);
                            String[] lineSpl = lines.toString().split("\r");
                            for (int i = 0; i < lineSpl.length; i++) {
                                Log.d("DEBUG",lineSpl[i]);
                            }
                            return protocolFrame;
                        } else {
                            state = STATUS_IDLE;
                        }
                    } else if (b == 0x0A) { // LF
                        buffer.clear();
                        state = STATUS_MULTI_LINE_RECEIVED;
                    } else {
                        buffer.add(b);
                    }
                    break;

                // Bytes after SOH, up to the RS separator, make up the XML file name.
                case STATUS_SOH_RECEIVED:
                    if (b == 0x1E) { // RS: XML file name end
                        debugBuffer("XML FILENAME <<", buffer_xml_name, 4);
                        buffer_xml_data = new ArrayList<Byte>();
                        state = STATUS_SOH_RS_RECEIVED;
                    } else {
                        buffer_xml_name.add(b);
                    }
                    break;

                // Bytes after RS, up to FS, make up the XML body.
                case STATUS_SOH_RS_RECEIVED:
                    if (b == 0x1C) { // FS: XML end
                        // Discards leftover input while bytes are available and the last read was
                        // at most 100 ms ago, so trailers after FS are not read as the start of
                        // the next block.
                        while (in.available() > 0 && currentTimeMillis >= System.currentTimeMillis() - 100) {
                            byte discard = (byte) in.read();
                            if (LOG_ENABLED)
                                Log.i("DISCARD THIS BYTE <", getAsciiDesc(discard));
                            currentTimeMillis = System.currentTimeMillis();
                        }

                        debugBuffer("XML <<", buffer_xml_data, 4);

                        byte[] recv_name = new byte[buffer_xml_name.size()];
                        for (int i = 0; i < buffer_xml_name.size(); i++) {
                            recv_name[i] = buffer_xml_name.get(i);
                        }
                        // The name is decoded as UTF-8, while the body below uses the platform
                        // default charset.
                        String xml_name = new String(recv_name, "UTF-8");

                        byte[] recv = new byte[buffer_xml_data.size()];
                        for (int i = 0; i < buffer_xml_data.size(); i++) {
                            recv[i] = buffer_xml_data.get(i);
                        }
                        String xml = new String(recv);

                        try {
                            if (LOG_ENABLED)
                                Log.i("STORE XML", xml_name);
                            // Each stored file decrements the printer singleton's pending counter
                            // and is acknowledged. For example, with datiPendentiNumero at 3,
                            // three SOH..FS blocks are stored and acked and the call returns
                            // RESULT_OK after the third. An IOException from storing or from the
                            // ACK ends the call with RESULT_NO_ANSWER.
                            invioTelematico.storePendingXml(xml_name, xml);

                            RCHFiscalPrinter printer = RCHFiscalPrinter.getInstance();
                            printer.datiPendentiNumero--;
                            buffer = new ArrayList<Byte>();
                            buffer_xml_name = new ArrayList<Byte>();
                            buffer_xml_data = new ArrayList<Byte>();

                            writeAck();

                            if (printer.datiPendentiNumero == 0) {
                                protocolFrame.cmdResult = RCHProtocolFrame.RESULT_OK;
                                return protocolFrame;
                            }
                        } catch (IOException ioe) {
                            protocolFrame.cmdResult = RCHProtocolFrame.RESULT_NO_ANSWER;
                            return protocolFrame;
                        }
                        state = STATUS_IDLE;
                    } else {
                        buffer_xml_data.add(b);
                    }
                    break;

                // after a LF inside a frame, the following bytes are read as text lines, as in idle
                case STATUS_MULTI_LINE_RECEIVED:
                // STX starts a frame, SOH starts an XML block, a lone ACK is only logged and NACK
                // ends the call. Any other byte is buffered until LF. Each line is appended to
                // payload without a separator, so lines "AB" and "CD" give payload "ABCD".
                case STATUS_IDLE:
                    if (b == 0x02) { // STX
                        buffer.clear();
                        buffer.add(b);
                        state = STATUS_STX_RECEIVED;
                    } else if (b == 0x01) { // SOH
                        buffer = new ArrayList<Byte>();
                        buffer_xml_name.clear();
                        buffer_xml_data.clear();
                        state = STATUS_SOH_RECEIVED;
                    } else if (b == 0x06) { // ACK
                        if (LOG_ENABLED)
                            Log.i("PRINTF <<", getAsciiDesc(b));
                    } else if (b == 0x15) { // NACK
                        if (LOG_ENABLED)
                            Log.i("PRINTF <<", getAsciiDesc(b));
                        protocolFrame.cmdResult = RCHProtocolFrame.RESULT_NO_ANSWER;
                        return protocolFrame;
                    } else if (b == 0x0A) { // LF
                        // parse full line
                        if (buffer.size() > 0) {
                            byte[] line = new byte[buffer.size()];
                            for (int i = 0; i < buffer.size(); i++) {
                                line[i] = buffer.get(i);
                            }

                            buffer.clear();
                            if (protocolFrame.payload == null) {
                                protocolFrame.payload = new String(line);
                            } else {
                                protocolFrame.payload += new String(line);
                            }
                            Log.d("DEBUG","payload " + protocolFrame.payload);
                            lines.append(new String(line));
                        }
                    } else {
                        buffer.add(b);
                    }
                    break;

                default:
                    // bytes received in any other state are ignored
                    break;
            }
        } while (b != -1);

        return protocolFrame;
    }

    /**
     * Writes the bytes without reading any reply; it returns 1 only when the connection is not
     * open.
     */
    public int sendRAWCommand(byte[] cmdData) {
        if(!isOpened) {
            return 1;
        }
        send (cmdData);
        return 0;
    }

    /**
     * Listener path: readTimeout starts at 15000 ms, or 300000 ms when the params timeout is 0,
     * and a larger caller timeout replaces it. For example, timeout 20000 with a nonzero params
     * timeout waits up to 20000 ms, while timeout 10000 waits up to 15000. Frames reach response
     * only when no connection listener is registered; with one registered, the wait ends by notify
     * on NACK or by timeout.
     */
    public int sendCommand(byte[] cmdData, boolean waitForAck, long timeout) {
        if(!isOpened) {
            Log.e ("RCHFiscalPrinter", "sendCommand called when isOpened was false");
            return 1;
        }
        int result = 1;
        if (Platform.isABOXOrWalle()) {
            response = new RCHProtocolFrame();
            send (cmdData);
            synchronized (responseLock) {
                try {
                    int readTimeout = 15000;
                    if (params.getTimeout() == 0)
                        readTimeout = 300000;
                    // A caller timeout of 0 or below the default never shortens the wait.
                    if (timeout != 0 && timeout > readTimeout)
                        readTimeout = (int) timeout;
                    // the answer may already have been parsed and notified before this block
                    if (response.cmdResult == RCHProtocolFrame.RESULT_NO_ANSWER || filterProtocolResponse(response))
                        responseLock.wait(readTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A flagSegue value in the reply marks the frame as a follow frame, so later frames
            // parsed into it run followMessageHandler instead of waking a waiter.
            result = response.cmdResult;
            isPrinterBusy = false;
            if (response.flagSegue != 0) {
                response.isFollow = true;
            }
        } else {
            send(cmdData);
            Log.d("DEBUG", "time " + System.currentTimeMillis());
            try {
                // On IOException, result stays 1.
                response = readResponse(waitForAck, timeout);
                result = response.cmdResult;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only result 0 is logged as success; every other code, including 1 for a closed or failed
        // link, logs failure.
        Log.d ("", "Result " + ((result == 0) ? "SUCCESS" : "FAILURE"));
        return result;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because context need not be an Activity; CLEAR_TOP brings
     * an existing alarm activity to the front.
     */
    public void showAlarm(String alarmString) {
        Intent myIntent = new Intent(context, RCHFiscalPrinterAlarmActivity.class);
        myIntent.putExtra(RCHFiscalPrinterAlarmActivity.ALARM_STRING , alarmString);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(myIntent);
    }

    /**
     * Adds SINGLE_TOP, so an alarm activity already on top gets the new alarm bytes through
     * onNewIntent rather than a second instance being started.
     */
    @Override
    public void showAlarm(byte[] alarm) {
        Intent myIntent = new Intent(context, RCHFiscalPrinterAlarmActivity.class);
        myIntent.putExtra(RCHFiscalPrinterAlarmActivity.ALARM , alarm);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(myIntent);
    }


    /**
     * Runs on the listener thread; every caller checks that printFConnectionListener is non-null
     * first. When sending is disabled, the fixed frame replaces whatever was received.
     */
    private void sendToRCHFiscalPrinterConnectionListener(ArrayList<Byte> buffer) {
        byte[] recv;

        if (!isNoleggioEnabled) {
            recv = new byte[]{0x02, 0x30, 0x31, 0x30, 0x31, 0x30, 0x4E, 0x45, 0x53, 0x30, 0x30, 0x32, 0x38, 0x30, 0x30, 0x31, 0x30, 0x33, 0x35, 0x32, 0x03};
        } else {
            recv = getBytesArray(buffer);
        }

        printFConnectionListener.onReceiveData(recv);

    }

    /**
     * Unboxes the list into a new array of the same length; an empty list gives an empty array.
     */
    private byte[] getBytesArray(ArrayList<Byte> buffer) {
        byte[] recv = new byte[buffer.size()];
        for(int i = 0; i < buffer.size(); i++ ) {
            recv[i] = buffer.get(i);
        }

        return recv;
    }

    /**
     * True when errorFamily is 'S' and errorCode, with its leading zeros removed, is "99". The
     * regex keeps a lone zero, so "0099" gives "99" and matches, while "000" gives "0". errorCode
     * must be non-null whenever errorFamily is 'S'. Matching frames do not wake sendCommand.
     */
    private boolean filterProtocolResponse(RCHProtocolFrame protocolFrame) {
        return protocolFrame.errorFamily == 'S' && protocolFrame.errorCode.replaceFirst("^0+(?!$)", "").equals("99");
    }

    private String getAsciiDesc(byte b) {
        return getAsciiDesc(b, 4);
    }

    /**
     * Modes 0 and 1 give the name, mode 2 the unsigned decimal and mode 3 both. Mode 4 and unknown
     * modes give the bare name for bytes 0x14..0x7E and "<name value>" otherwise. Examples: ETX
     * gives "<ETX 3>", 'A' gives "A", and byte 0xC8 is negative, so it is shown bracketed with
     * 200.
     */
    private String getAsciiDesc(byte b, int mode) {
        String asciiName;
        boolean isPrintable = false;
        switch (b) {
            case 0x01:
                asciiName = "SOH";
                break;
            case 0x02:
                asciiName = "STX";
                break;
            case 0x03:
                asciiName = "ETX";
                break;
            case 0x04:
                asciiName = "EOT";
                break;
            case 0x05:
                asciiName = "ENQ";
                break;
            case 0x06:
                asciiName = "ACK";
                break;
            case 0x10:
                asciiName = "DLE";
                break;
            case 0x15:
                asciiName = "NACK";
                break;
            case 0x0A:
                asciiName = "LF";
                break;
            case 0x0D:
                asciiName = "CR";
                break;
            case 0x1E:
                asciiName = "RS";
                break;
            case 0x1C:
                asciiName = "FS";
                break;
            default:
                // Any byte not named above is turned into a one-character string with the default
                // charset.
                asciiName = new String(new byte[]{b});
                break;
        }
        if (b >= 0x14 && b <= 0x7E) {
            isPrintable = true;
        }
        switch (mode) {
            case 0:
            case 1:
                return asciiName;
            case 2:
                return Integer.toString(0x00ff & b);
            case 3:
                return asciiName + " (" + Integer.toString(0x00ff & b) + ")";
            case 4:
            default:
                if (isPrintable)
                    return asciiName;
                else
                    return "<" + asciiName + " " + Integer.toString(0x00ff & b) + ">";
        }
    }

    /**
     * Builds the whole line only when logging is enabled, so the per-byte string building is
     * skipped otherwise.
     */
    private void debugBuffer(String debugTag, byte[] debugBuffer, int mode) {
        if (!LOG_ENABLED)
            return;
        String str = "";
        for(int i = 0; i < debugBuffer.length; i++ ) {
            str += getAsciiDesc(debugBuffer[i], mode);
        }
        Log.i(debugTag, str);
    }

    // logging of list buffers is disabled
    private void debugBuffer(String debugTag, ArrayList<Byte> buffer, int mode) {
    }

    /**
     * Background reader for the listener path; status and receivedBuffer persist across bytes and
     * across commands, so a frame may span several reads.
     */
    protected class PrintFListenerThread extends Thread {
        /**
         * Volatile so that terminate, called from another thread, is seen by the polling loop.
         */
        volatile boolean go;
        Context context;
        int status;

        ArrayList<Byte> receivedBuffer;

        /**
         * On a virtual-keyboard ABOX it opens the serial link that receives unframed idle bytes;
         * the run loop closes that link again on an IOException.
         */
        PrintFListenerThread(Context context) {
            this.context = context;
            go = true;
            status = STATUS_IDLE;
            receivedBuffer = new ArrayList<>();

            // Init Serial connection
            if (Platform.isVirtualKeyboard() && Platform.isABOX()) {
                HandleSerialSend.getInstance().openSerialConnection();
            }
        }

        void terminate() {
            go = false;
        }

        @Override
        public void run() {
            int r;
            byte b = 0;
            boolean byteFound;
            while (go) {
                try {
                    byteFound = false;
                    do {
                        // Checks for a null `in` on every poll, so the thread can start before the
                        // stream is assigned. With a params timeout of 0 or less it polls without
                        // sleeping.
                        if (go && in != null && in.available() > 0) {
                            r = in.read();
                            b = (byte) r;
                            byteFound = true;
                        } else {
                            if (params.getTimeout() > 0) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                }
                            }

                            if (!go)
                                return;
                        }
                    } while (!byteFound);
                    if (!go)
                        return;

                    switch (status) {
                        // after a LF inside a frame, the following bytes are read as text lines, as in idle
                        case STATUS_MULTI_LINE_RECEIVED:
                        case STATUS_IDLE:
                            if (b == 0x02) { // STX
                                receivedBuffer.clear();
                                receivedBuffer.add(b);
                                status = STATUS_STX_RECEIVED;
                            } else if (b == 0x06) { // ACK
                                if (printFConnectionListener != null) {
                                    receivedBuffer.clear();
                                    receivedBuffer.add(b);
                                    sendToRCHFiscalPrinterConnectionListener(receivedBuffer);
                                    receivedBuffer.clear();
                                }
                            } else if (b == 0x15) { // NACK
                                if (printFConnectionListener != null) {
                                    receivedBuffer.clear();
                                    receivedBuffer.add(b);
                                    sendToRCHFiscalPrinterConnectionListener(receivedBuffer);
                                    receivedBuffer.clear();
                                } else {
                                    synchronized (responseLock) {
                                        if (response != null) {
                                            response.cmdResult = RCHProtocolFrame.RESULT_NO_ANSWER;
                                            responseLock.notify();
                                        }
                                    }
                                }
                            } else if (b == 0x01) { // SOH
                                receivedBuffer = new ArrayList<Byte>();
                                status = STATUS_SOH_JUST_RECEIVED;
                            } else if (b == 0x05) { // ENQ
                                receivedBuffer = new ArrayList<Byte>();
                                status = STATUS_ENQ_RECEIVED;
                            } else if (b == 0x0A) { // LF
                                if (receivedBuffer.size() > 0) {
                                    byte[] recv = new byte[receivedBuffer.size()];
                                    for(int i = 0; i < receivedBuffer.size(); i++ ) {
                                        recv[i] = receivedBuffer.get(i);
                                    }
                                    if (response != null) {
                                        receivedBuffer.clear();
                                        response.parseBytes(recv);
                                    }
                                }
                            } else {
                                // On a virtual-keyboard ABOX, stray idle bytes go out through the
                                // serial link one by one instead of being buffered.
                                if (Platform.isVirtualKeyboard() && Platform.isABOX()) {
                                    HandleSerialSend.getInstance().sendData(b);
                                } else {
                                    receivedBuffer.add(b);
                                }
                            }
                            break;
                        // With a connection listener, the whole frame, STX and ETX included, is
                        // forwarded and the buffer is left as is; the next STX clears it. Without
                        // one, the frame is parsed into response and then either runs the follow
                        // handler or wakes the waiter, unless filterProtocolResponse holds.
                        case STATUS_STX_RECEIVED:
                            if (b == 0x03) { // ETX
                                receivedBuffer.add(b);
                                if (printFConnectionListener != null) {
                                    sendToRCHFiscalPrinterConnectionListener(receivedBuffer); // to be decoded
                                    status = STATUS_IDLE;
                                } else {
                                    debugBuffer("PRINTF (async) <<", receivedBuffer, 4);
                                    byte[] recv = new byte[receivedBuffer.size()];
                                    for(int i = 0; i < receivedBuffer.size(); i++ ) {
                                        recv[i] = receivedBuffer.get(i);
                                    }
                                    if (response != null && receivedBuffer.size() > 0) {
                                        receivedBuffer.clear();
                                        response.parseBytes(recv);
                                        if (response.isFollow) {
                                            if (followMessageHandler != null)
                                                followMessageHandler.run();
                                        } else if (!filterProtocolResponse(response)) {
                                            synchronized (responseLock) {
                                                responseLock.notify();
                                            }
                                        }
                                    }
                                    status = STATUS_IDLE;
                                }
                            } else if (b == 0x0A) { // LF
                                status = STATUS_MULTI_LINE_RECEIVED;
                                receivedBuffer.clear();
                            } else {
                                receivedBuffer.add(b);
                            }
                            break;

                        // The byte after SOH picks the block type: DLE opens an alarm, EOT at once
                        // closes an empty block, and any other byte is the first byte of display
                        // text.
                        case STATUS_SOH_JUST_RECEIVED:
                            if (b == 0x10) { // DLE
                                receivedBuffer.clear();
                                status = STATUS_SOH_DLE_RECEIVED;
                                break;
                            } else if (b == 0x04) { // EOT
                                status = STATUS_IDLE;
                                break;
                            }

                            receivedBuffer.add(b);
                            status = STATUS_SOH_RECEIVED;
                            break;

                        // Collects alarm bytes up to EOT, keeping the EOT. For a listener the SOH
                        // and DLE prefix is rebuilt, so input 01 10 41 42 04 is delivered as 01 10
                        // 41 42 04. Otherwise the bytes without that prefix go to the alarm
                        // manager or to showAlarm.
                        case STATUS_SOH_DLE_RECEIVED:
                            if (b == 0x04) { // EOT
                                receivedBuffer.add(b);
                                if (printFConnectionListener != null) {
                                    receivedBuffer.add(0, (byte) 0x01);
                                    receivedBuffer.add(1, (byte) 0x10);
                                    sendToRCHFiscalPrinterConnectionListener(receivedBuffer); // to be decoded
                                    status = STATUS_IDLE;
                                } else {
                                    // log alarm
                                    if (receivedBuffer.size() > 0) {
                                        byte[] recv = new byte[receivedBuffer.size()];
                                        for (int i = 0; i < receivedBuffer.size(); i++) {
                                            recv[i] = receivedBuffer.get(i);
                                        }
                                        debugBuffer("PRINTF (async) SOH-DLE<<", recv, 4);
                                        if (fiscalPrinterAlarmManager != null) {
                                            fiscalPrinterAlarmManager.showAlarm(recv);
                                        } else {
                                            showAlarm(recv);
                                        }
                                    }
                                    receivedBuffer.clear();
                                    status = STATUS_IDLE;
                                }
                                break;
                            } else {
                                receivedBuffer.add(b);
                                break;
                            }

                        // At EOT a listener receives SOH, the text and EOT, for example 01 48 49
                        // 04. Without one, the text alone goes to the LCD interface if one is
                        // registered.
                        case STATUS_SOH_RECEIVED:
                            if (b == 0x04) { // EOT
                                if (printFConnectionListener != null) {
                                    receivedBuffer.add(0, (byte) 0x01);
                                    receivedBuffer.add(b);
                                    sendToRCHFiscalPrinterConnectionListener(receivedBuffer); // to be decoded
                                    status = STATUS_IDLE;
                                } else {
                                    debugBuffer("PRINTF (async) SOH <<", receivedBuffer, 4);
                                    status = STATUS_IDLE;
                                    if (fiscalPrinterLcd != null) {
                                        byte[] recv = new byte[receivedBuffer.size()];
                                        for (int i = 0; i < receivedBuffer.size(); i++) {
                                            recv[i] = receivedBuffer.get(i);
                                        }
                                        fiscalPrinterLcd.showLcdMsg(recv);
                                    }
                                }
                            }
                            else
                            {
                                receivedBuffer.add(b);
                            }
                            break;
                        // Collects a printer command up to ETX, which is not stored. A first byte
                        // of 75 triggers the keystore check: on success the keystore is stored on
                        // a new thread so this loop keeps reading, and on failure an alarm with
                        // censimento_error is shown. Every other command goes to
                        // printerProtocol.doCmd.
                        case STATUS_ENQ_RECEIVED:
                            if (b == 0x03) { // ETX
                                if (LOG_ENABLED) {
                                    byte[] recv = new byte[receivedBuffer.size()];
                                    for (int i = 0; i < receivedBuffer.size(); i++) {
                                        recv[i] = receivedBuffer.get(i);
                                    }
                                    Log.i("PRINTF (async) ENQ <<", new String(recv, "UTF-8"));
                                }
                                status = STATUS_IDLE;
                                if (receivedBuffer.get(0) == 75) {

                                    if (invioTelematico.printerProtocol.iskeystoreStored(receivedBuffer)){

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                RCHFiscalPrinter.getInstance().storeKeystore();
                                            }
                                        }).start();
                                    }
                                    else
                                    {
                                        showAlarm(context.getString(R.string.censimento_error));
                                    }
                                } else {
                                    invioTelematico.printerProtocol.doCmd(receivedBuffer);
                                }
                            } else {
                                receivedBuffer.add(b);
                            }
                            break;

                        default:
                            // bytes received in any other state are ignored
                            break;
                    }
                } catch (IOException e) {
                    go = false;

                    // Terminate the serial communication
                    if (Platform.isVirtualKeyboard() && Platform.isABOX()) {
                        try {
                            HandleSerialSend.getInstance().closeSerialConnection();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
