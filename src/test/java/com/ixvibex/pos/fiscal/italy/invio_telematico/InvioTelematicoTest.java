/*
 * Runs InvioTelematico end to end against Python TLS stubs on loopback: two tax agency servers
 * (the second signs its replies with another key) and a BigStore server, started once for the
 * class and shared by every test. Each test pushes ENQ/ETX frames into the printer protocol's
 * receive path with push() and reads back, with next(), the frames the object writes through the
 * lambda given in setUp. No transmission runs until a keystore frame has been accepted, so the
 * first command only gets a "k0000" request and waits. The fiscal database is a process-wide
 * instance, so counts are taken relative to what earlier tests stored.
 */
package com.ixvibex.pos.fiscal.italy.invio_telematico;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinter;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterCommAbstract;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterConnectionParameters;
import com.ixvibex.pos.fiscal.italy.db.FiscalDatabase;
import com.ixvibex.virtual_keyboard.service.FiscalService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class InvioTelematicoTest {
    /**
     * Device id written into IdDispositivo; documents naming another id get refused with 406.
     */
    static final String SERIAL = "72MU0123456";
    static final String UID = "UID00001";
    /** Answers every request with 200 and a chunked body that cannot be read. */
    static final String UNREADABLE_200 = String.join("\n",
            "import socket, ssl",
            "c = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)",
            "c.load_cert_chain('stubs/pki/ade-server.crt', 'stubs/pki/ade-server.key')",
            "s = socket.create_server(('127.0.0.1', 0))",
            "print('LISTENING', s.getsockname()[1], flush=True)",
            "while True:",
            "    k = c.wrap_socket(s.accept()[0], server_side=True)",
            "    d = b''",
            "    while not d.endswith(b'>'): d += k.recv(9999)",
            "    k.sendall(b'HTTP/1.1 200 OK\\r\\nTransfer-Encoding: chunked\\r\\n\\r\\nzz\\r\\n')",
            "    k.close()");
    /**
     * adeOtherSigner runs the same tax agency script with "--signer bigstore", giving replies the
     * device must reject with 500.
     */
    static Process ade, adeOtherSigner, bigstore;
    static int adePort, otherPort, bigstorePort;

    final Context ctx = RuntimeEnvironment.getApplication();
    final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    InvioTelematico it;

    @BeforeClass
    public static void servers() throws Exception {
        ade = start("stubs/ade_server.py");
        adeOtherSigner = start("stubs/ade_server.py", "--signer", "bigstore");
        bigstore = start("stubs/bigstore.py");
        adePort = port(ade);
        otherPort = port(adeOtherSigner);
        bigstorePort = port(bigstore);
    }

    /**
     * Builds "python3 ARGS 0". For example, start("stubs/bigstore.py") runs "python3
     * stubs/bigstore.py 0"; stderr is merged so port() reads one combined stream.
     */
    static Process start(String... args) throws Exception {
        String[] cmd = new String[args.length + 2];
        cmd[0] = "python3";
        System.arraycopy(args, 0, cmd, 1, args.length);
        cmd[args.length + 1] = "0";
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /**
     * Blocks until the process prints its first line and takes its second word, e.g. "LISTENING
     * 40123" gives 40123; meant to be called once per process.
     */
    static int port(Process p) throws Exception {
        return Integer.parseInt(new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().split(" ")[1]);
    }

    @AfterClass
    public static void stop() {
        ade.destroy();
        adeOtherSigner.destroy();
        bigstore.destroy();
    }

    @Before
    public void setUp() {
        // ISO_8859_1 maps each byte to one char, so frame lengths and offsets in the assertions
        // count bytes; returning 0 reports the write as done.
        it = new InvioTelematico(data -> {
            frames.add(new String(data, ISO_8859_1));
            return 0;
        }, ctx);
        setAde(adePort);
        it.setRchBigStoreUrl("https://127.0.0.1:" + bigstorePort);
        // accepted takings and lottery replies go to FiscalService, as the printer connection joins them
        it.setLotteriaECorrispettiviListener(Robolectric.buildService(FiscalService.class).get());
    }

    void setAde(int port) {
        String base = "https://127.0.0.1:" + port + "/v1/dispositivi/";
        it.setCorrispettiviUrl(base + "corrispettivi/");
        it.setLotteriaUrl(base + "lotteria/corrispettivi/");
        it.setLotteriaIstantaneaUrl(base + "lotteria/rilascioCodici/");
    }

    /**
     * Feeds the protocol one byte at a time, ENQ (5) first and ETX (3) last, the same framing
     * next() strips from outgoing frames.
     */
    void push(String frame) {
        it.printerProtocol.rec((byte) 5);
        for (byte b : frame.getBytes(ISO_8859_1))
            it.printerProtocol.rec(b);
        it.printerProtocol.rec((byte) 3);
    }

    /** Next frame to the printer, without ENQ and ETX; the main looper runs meanwhile (AsyncTask results). */
    String next() throws Exception {
        // Up to 400 polls of 50 ms, about 20 seconds; between empty polls the main looper is idled
        // so results posted there can produce the next frame.
        for (int i = 0; i < 400; i++) {
            String f = frames.poll(50, TimeUnit.MILLISECONDS);
            if (f != null) {
                assertEquals(5, f.charAt(0));
                assertEquals(3, f.charAt(f.length() - 1));
                return f.substring(1, f.length() - 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no frame to the printer");
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(UTF_8));
    }

    /**
     * Lowercase and zero-padded, e.g. 255 gives "00ff".
     */
    static String hex4(int n) {
        return String.format("%04x", n);
    }

    /**
     * Unsigned byte sum kept to 16 bits, e.g. "AB" is 65 + 66 = 131, giving "0083".
     */
    static String chk(String s) {
        int sum = 0;
        for (byte b : s.getBytes(ISO_8859_1))
            sum += b & 0xFF;
        return hex4(sum & 0xFFFF);
    }

    /**
     * Layout: command, hex length of the Base64 payload, more-packets flag, two hex digits of
     * packet number, UID, payload; doc('m', '0', 0, x) gives "m" + LEN + "0" + "00" + "UID00001" +
     * Base64(x).
     */
    static String doc(char cmd, char flag, int packet, String xmlPart) {
        String p = b64(xmlPart);
        return cmd + hex4(p.length()) + flag + String.format("%02x", packet) + UID + p;
    }

    static String xml(String root, String device, String inner) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + "><Trasmissione>" + inner
                + "<Dispositivo><IdDispositivo>" + device + "</IdDispositivo></Dispositivo></Trasmissione></" + root + ">";
    }

    /**
     * Frame "k" + LEN + checksum + Base64 of the device PKCS#12 file; chkOverride lets a test send
     * a checksum that does not match.
     */
    static String keystoreFrame(String chkOverride) throws Exception {
        String ks = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/pki/device.p12")));
        return "k" + hex4(ks.length()) + (chkOverride != null ? chkOverride : chk(ks)) + ks;
    }

    void loadKeystore() throws Exception {
        // System.nanoTime() keeps each Progressivo different across calls, since the shared stub
        // answers a repeated one with 409.
        push(doc('m', '0', 0, xml("DatiCorrispettivi", SERIAL, "<Progressivo>" + System.nanoTime() + "</Progressivo>")));
        assertEquals("k0000", next());
        push(keystoreFrame(null));
        assertTrue(next().startsWith("m"));
    }

    /** The replies FiscalService stored in the fiscal database's table. */
    List<String> stored(String table) {
        List<String> xml = new ArrayList<>();
        Cursor c = FiscalDatabase.getInstance(ctx).getOpenHelper().getReadableDatabase().query("SELECT xml FROM " + table);
        while (c.moveToNext())
            xml.add(c.getString(0));
        c.close();
        return xml;
    }

    /**
     * With the 8-char UID this is substring(14, 18): 6 header chars plus the UID come before the 4
     * result chars, e.g. "O200".
     */
    static String result(String reply) {
        // cmd, LEN, "0", UID, result and code
        return reply.substring(6 + UID.length(), 10 + UID.length());
    }

    @Test
    public void takingsFromEnqFrameToTaxAgencyAndBack() throws Exception {
        // the fiscal database outlives a test (FiscalDatabase keeps its instance)
        int before = stored("cash_flows").size();
        // Two keystore frames are pushed below but only the one with a matching checksum reaches
        // this listener, hence the count of 1 checked later.
        List<java.security.KeyStore> loaded = new CopyOnWriteArrayList<>();
        it.RegisterKeyStoreLoadedListener(loaded::add);
        String takings = xml("DatiCorrispettivi", SERIAL, "<Progressivo>1</Progressivo>");
        push(doc('m', '0', 0, takings));
        assertEquals("k0000", next());
        // a keystore reply with a wrong checksum is dropped; the next command asks again
        push(keystoreFrame("0000"));
        String invio = xml("DatiCorrispettivi", SERIAL, "<Progressivo>2</Progressivo>");
        // The 'i' command still finds no keystore, so it too gets a keystore request instead of
        // being sent.
        push(doc('i', '0', 0, invio));
        assertEquals("k0000", next());
        assertNull(it.keyStore);
        push(keystoreFrame(null));

        // Both commands held back are now sent in the order pushed: this reply answers the 'm'
        // (Progressivo 1), the next one the 'i'.
        String reply = next();
        assertTrue(reply, reply.startsWith("m") && reply.substring(5).startsWith("0" + UID + "O200"));
        assertTrue(reply.contains("<Esito>OK</Esito><IdDispositivo>" + SERIAL) && !reply.contains("Signature"));
        // LEN is uppercase hex of what follows the 18-char header (cmd, LEN, "0", UID, result),
        // e.g. a 130-char reply gives 112, "0070".
        assertEquals(hex4(reply.length() - 10 - UID.length()).toUpperCase(), reply.substring(1, 5));
        assertEquals("O200", result(next()));
        assertEquals(1, loaded.size());
        List<String> cashFlows = stored("cash_flows");
        // One stored row per accepted document; the first new row at index before is the
        // Progressivo 1 document.
        assertEquals(before + 2, cashFlows.size());
        assertTrue(cashFlows.get(before).startsWith("<?xml") && cashFlows.get(before).contains("<Progressivo>1<"));
        assertEquals("com.ixvibex.pos.fiscal.italy.invio_telematico.action.FORCE_BACKOFFICE_SYNC",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(invio, it.getXmlSent().getXml());
        // One file per document sent and one per reply received, two of each after the two
        // accepted documents.
        assertEquals(2, it.sentFileDir.list().length);
        assertEquals(2, it.receivedFileDir.list().length);

        // refused: the same Progressivo again (409), another device's document (406), a reply
        // signed with a key the device's CA did not issue (500)
        push(doc('m', '0', 0, takings));
        assertEquals("K409", result(next()));
        push(doc('m', '0', 0, xml("DatiCorrispettivi", "72MU9999999", "<Progressivo>3</Progressivo>")));
        String refused = next();
        assertEquals("K406", result(refused));
        assertTrue(refused.contains("<Codice>00101</Codice>"));
        // Same requests, but the stub now signs with a key the device's CA did not issue.
        setAde(otherPort);
        push(doc('m', '0', 0, xml("DatiCorrispettivi", SERIAL, "<Progressivo>4</Progressivo>")));
        refused = next();
        assertEquals("K500", result(refused));
        // The 500 refusal carries only the header, and nothing new is stored.
        assertEquals(10 + UID.length(), refused.length());
        assertEquals(before + 2, stored("cash_flows").size());
    }

    @Test
    public void lotteryPacketsAndInstantLottery() throws Exception {
        loadKeystore();
        StringBuilder items = new StringBuilder();
        // Sixty Documento elements make the XML longer than 1000 chars, so it must travel in two
        // packets.
        for (int i = 0; i < 60; i++)
            items.append("<Documento><Numero>").append(i).append("</Numero><CodiceLotteria>ABCD1234</CodiceLotteria></Documento>");
        String lottery = xml("DatiLotteria", SERIAL, "<Progressivo>1</Progressivo>" + items);
        push(doc('d', '1', 0, lottery.substring(0, 1000)));
        // The non-final packet is only acknowledged: LEN 0000, flag 1, packet 00, UID, nothing
        // sent yet.
        assertEquals("d00001" + "00" + UID, next());
        // Flag '0' marks packet 1 as the last; the joined document is then transmitted.
        push(doc('d', '0', 1, lottery.substring(1000)));
        assertEquals("O200", result(next()));
        List<String> lotteries = stored("lottery");
        assertTrue(lotteries.get(lotteries.size() - 1).contains("<Esito>OK</Esito>"));
        assertEquals(lottery, it.getXmlLotterySent().getXml());

        // the sent lottery document read back: in one frame, or packet by packet
        push("X0");
        // Whole-document reply: "X", LEN, 4-char checksum, then Base64 from index 9.
        String whole = next();
        assertEquals(lottery, new String(Base64.getDecoder().decode(whole.substring(9)), UTF_8));
        // The device splits the sent document by its own packet size, so the loop asks for as many
        // packets as it reports.
        int splits = it.getXmlLotterySent().getNumSplits();
        assertTrue(splits > 1);
        StringBuilder back = new StringBuilder();
        for (int n = 0; n < splits; n++) {
            push("X1000" + String.format("%02x", n));
            String packet = next();
            // Packet replies put the more-packets flag at index 9: '1' for every packet but the
            // last, which has '0'.
            assertEquals(n == splits - 1 ? '0' : '1', packet.charAt(9));
            String part = packet.substring(10);
            assertEquals(chk(part), packet.substring(5, 9));
            back.append(new String(Base64.getDecoder().decode(part), UTF_8));
        }
        assertEquals(lottery, back.toString());

        // instant lottery: codes from the tax agency, encrypted for this device, then decoded
        push(doc('b', '0', 0, "<RichiestaCodiciLotteria><IdDispositivo>" + SERIAL
                + "</IdDispositivo><Quantita>2</Quantita></RichiestaCodiciLotteria>"));
        String codes = next();
        assertEquals("O200", result(codes));
        // LEN counts the filtered reply that follows (no declaration, no signature)
        assertEquals(hex4(codes.length() - 10 - UID.length()).toUpperCase(), codes.substring(1, 5));
        Matcher m = Pattern.compile("<Codice>([^<]+)</Codice>").matcher(codes);
        assertTrue(m.find());
        // The encrypted code goes back in a 'W' frame; the device decrypts it with the loaded
        // keystore.
        push("W" + hex4(m.group(1).length()) + "000" + UID + m.group(1));
        String decoded = next();
        // LEN 000C is 12, the Base64 length of the 8-char code checked on the next line.
        assertTrue(decoded, decoded.startsWith("W000C0" + UID + "O"));
        assertTrue(new String(Base64.getDecoder().decode(decoded.substring(7 + UID.length())), UTF_8).matches("[A-Z2-9]{8}"));
        // "AAAA" is not a code encrypted for this device, so the reply is a bare "K" with LEN
        // 0000.
        push("W0004000" + UID + "AAAA");
        assertEquals("W0000" + "0" + UID + "K", next());

        // a 200 whose body cannot be read is no answer, not success
        Process unreadable = start("-c", UNREADABLE_200);
        try {
            it.setLotteriaIstantaneaUrl("https://127.0.0.1:" + port(unreadable) + "/v1/dispositivi/lotteria/rilascioCodici/");
            push(doc('b', '0', 0, "<RichiestaCodiciLotteria><IdDispositivo>" + SERIAL
                    + "</IdDispositivo><Quantita>1</Quantita></RichiestaCodiciLotteria>"));
            // The unreadable 200 yields K-01 with an empty payload.
            assertEquals("b0000" + "0" + UID + "K-01", next());
        } finally {
            unreadable.destroy();
        }
    }

    @Test
    public void failedLotteryPendingDownloadGivesKeyC1Back() {
        List<String> keys = new ArrayList<>();
        RCHFiscalPrinter printer = new RCHFiscalPrinter(ctx, RCHFiscalPrinter.TYPE_PRINTF,
                new RCHFiscalPrinterConnectionParameters(4, null, -1, null)) {
            @Override public int openConnection() { return 0; }
            @Override public int setKey(String key) { keys.add(key); return 0; }
            // A nonzero result makes the download count as failed.
            @Override public int downloadRTLotteryPendingXML() { return 1; }
        };
        RCHFiscalPrinterCommAbstract task = new RCHFiscalPrinterCommAbstract(ctx, printer) {
            @Override protected int devicePrintFattura(int copie) { return 0; }
            @Override protected int devicePrintNotaCredito() { return 0; }
            @Override protected int devicePrintStorno() { return 0; }
            @Override protected int deviceStampaScontrino() { return 0; }
            @Override protected int deviceStampaPreconto(int cmd) { return 0; }
            @Override protected int deviceSetDepts() { return 0; }
            @Override protected int deviceProgrammazioneTotali() { return 0; }
            @Override protected int deviceSetVatTable() { return 0; }
            @Override protected int deviceSetLimiteScontrino() { return 0; }
        };
        task.command = RCHFiscalPrinterCommAbstract.RT_DOWNLOAD_LOTTERY_PENDING_XML_CMD;
        task.interactWithPrinter();
        // The key goes to C3 for the download and back to C1 after it fails.
        assertEquals(Arrays.asList("C3", "C1"), keys);
    }

    @Test
    public void dgfeJsonRequests() throws Exception {
        // offline init: the file is looked for on removable storage, none here
        String offline = "U1{\"end_point_api\":\"/api/v1/init-dgfe\",\"serial_number\":\"" + SERIAL
                + "\",\"dgfe_number\":\"3\",\"dgfe_cid\":\"CID3\",\"dgfe_type\":\"1\",\"off_line\":true}";
        push("J" + hex4(offline.length()) + chk(offline) + offline);
        // With no removable storage the offline init is refused; the 6-char payload "U1K500" gives
        // LEN 0006 and its own checksum.
        assertEquals("J" + hex4(6) + chk("U1K500") + "U1K500", next());

        loadKeystore();
        // The JSON holds "true" only in off_line, so this turns it into an online request,
        // answered with U1O200 and an init_code.
        String online = offline.replace("true", "false");
        push("J" + hex4(online.length()) + chk(online) + online);
        String reply = next();
        String payload = reply.substring(9);
        assertTrue(payload, payload.startsWith("U1O200{") && payload.contains("\"init_code\""));
        assertEquals(chk(payload), reply.substring(5, 9));
        // A serial other than the device's gets U1O403.
        String other = online.replace(SERIAL, "72MU9999999");
        push("J" + hex4(other.length()) + chk(other) + other);
        assertTrue(next().substring(9).startsWith("U1O403"));
    }
}
