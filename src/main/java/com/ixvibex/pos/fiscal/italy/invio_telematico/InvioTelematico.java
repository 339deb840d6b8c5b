/*
 * Takes queued printer commands, rebuilds multi-packet XML documents, posts them over HTTPS to the
 * endpoint chosen by command, checks the signature of the reply and frames the outcome back to the
 * printer. The constructor creates the protocol object that owns the queue, names the sent,
 * received and pending directories and starts a daemon worker. That worker blocks until a command
 * is queued and keyStore is set, then hands each message to handleCommand. keyStoreLoaded must run
 * after keyStore is assigned: it picks the device key and certificate, which signing, the TLS
 * factories and verifySignature then use. The last XML sent and received is kept per kind, takings
 * or lottery, for the getters.
 */
package com.ixvibex.pos.fiscal.italy.invio_telematico;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.ixvibex.pos.fiscal.italy.KeyStoreLoadedListener;
import com.ixvibex.pos.fiscal.italy.invio_telematico.lotteria.DecodificaCodiceLotteriaIstantanea;
import com.ixvibex.pos.fiscal.italy.invio_telematico.lotteria.PostXMLLotteriaIstantanea;
import com.ixvibex.pos.fiscal.italy.obj.XmlSplitObj;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The telematic transmissions the printer asks for. Frames come in through printerProtocol (ENQ
 * .. ETX); the commands that need the device keystore are queued there and handled here, one at a
 * time, by a worker thread that waits on the queue until the keystore is loaded.
 *
 * A queued S_ frame (between ENQ and ETX) is: command, LEN (4 hex digits, length of the payload),
 * FLAG ('0' last or only packet, '1' more packets follow), XX (packet number, 2 hex digits from
 * 00), UID (UID_LEN characters naming the document), payload (the packet's part of the XML in
 * Base64; for S_DECODIFICA_CODICE_LOTTERIA_ISTANTANEA the Base64 code to decrypt). Each packet
 * but the last is acknowledged with InvioTelematicoHelper.replyPrinterForPartialPack; the whole
 * XML is then posted to the URL setting of its command with the device certificate, and the
 * outcome is framed back as 0x05, command, LEN (4 hex digits of the XML that follows), "0", UID,
 * 'O' or 'K', the HTTP code as 3 characters, the filtered reply XML, 0x03. Accepted replies to
 * takings and lottery documents (not to their simulations) go to the
 * InvioTelematicoLotteriaECorrispettiviListener.
 */
public class InvioTelematico {

    public static final String LOG_TAG = "InvioTelematico";

    public static final int UID_LEN = 8;
    /**
     * Command byte, four LEN digits, FLAG and two packet digits take 8 bytes before the UID. With
     * UID_LEN 8, the UID fills indexes 8 to 15 and the payload starts at 16.
     */
    static final int HEADER_LEN = 8 + UID_LEN;

    /**
     * Every signature element that verifySignature and child look up must be in this namespace.
     */
    private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Password of the loaded keystore; shared by every instance.
     */
    public static String PWD;

    /**
     * Null until it is assigned from outside. processQueue holds back every command while it is
     * null, and keyStoreLoaded, issuedByKeyStore and createSslSocketFactory all read it.
     */
    public KeyStore keyStore = null;
    /**
     * Set by keyStoreLoaded from the first key entry; stays null if the keystore has none.
     */
    public PrivateKey key;
    public X509Certificate deviceCert;
    public Context context;
    /**
     * Owns msgQueue, the list the worker waits on, and the sender that replies go through.
     */
    public InvioTelematicoProtocol printerProtocol;

    /**
     * Endpoints chosen by urlFor; each stays null until its setter runs.
     */
    String dispositiviUrl;
    String eventoUrl;
    String corrispettiviUrl;
    String lotteriaUrl;
    public String lotteriaIstantaneaUrl;
    public String rchbigstoreUrl;

    public File sentFileDir;
    public File receivedFileDir;
    File pendingXMLDir;

    /**
     * UID of the document being transmitted, part of the saved file names.
     */
    public String progressivo;

    /**
     * Last XML sent and received, kept separately for lottery commands and for the others, each as
     * an XmlSplitObj.
     */
    private XmlSplitObj xmlSent;
    private XmlSplitObj xmlReceived;
    private XmlSplitObj xmlLotterySent;
    private XmlSplitObj xmlLotteryReceived;

    /**
     * keyStoreLoaded notifies a copy of this list, so a listener may unregister itself during the
     * call.
     */
    private final ArrayList<KeyStoreLoadedListener> keyStoreLoadedListeners = new ArrayList<>();
    /**
     * A single listener; setting a new one replaces the old.
     */
    private InvioTelematicoLotteriaECorrispettiviListener lotteriaECorrispettiviListener;

    // packets received so far, by command and UID
    private final Map<String, ByteArrayOutputStream> packets = new HashMap<>();

    public InvioTelematico(Sender sender, Context context) {
        this.context = context;
        printerProtocol = new InvioTelematicoProtocol(sender, this);

        // The directories are only named here; each is created when it is first written.
        File base = context.getFilesDir();
        sentFileDir = new File(base, "invio_telematico/sent");
        receivedFileDir = new File(base, "invio_telematico/received");
        pendingXMLDir = new File(base, "invio_telematico/pending");
        // LogFile.file is static, so only the first instance points it at its log file and later
        // instances keep that one.
        if (LogFile.file == null) {
            new File(base, "invio_telematico").mkdirs();
            LogFile.file = new File(base, "invio_telematico/invio_telematico.log");
        }

        // As a daemon, the thread does not keep the process alive. It runs processQueue for the
        // life of the instance and stops only if it is interrupted while waiting.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        }, "InvioTelematico");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Worker loop: takes the queued commands in order once a keystore is loaded.
     */
    void processQueue() {
        final ArrayList<ArrayList<Byte>> queue = printerProtocol.msgQueue;
        while (true) {
            ArrayList<Byte> msg;
            synchronized (queue) {
                // The loop rechecks after each wake-up, so a command stays queued while keyStore
                // is null. The thread sleeps until some thread calls notify on this same list.
                while (queue.isEmpty() || keyStore == null) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Taking the head inside the lock hands out one command at a time, in arrival
                // order.
                msg = queue.remove(0);
            }
            // A failing command is logged, and the loop goes on with the next one.
            try {
                handleCommand(msg);
            } catch (Exception e) {
                Log.e(LOG_TAG, "command failed", e);
                LogFile.write("Command failed: " + e);
            }
        }
    }

    void handleCommand(ArrayList<Byte> msg) throws IOException {

        byte cmd = msg.get(0);

        // JSON messages skip the S_ header checks and go whole to ITJsonManager.
        if (cmd == InvioTelematicoProtocol.JSON_RECEIVED) {
            new ITJsonManager(this, msg).manage();
            return;
        }

        // A frame shorter than the header is dropped with only a log entry, and nothing is sent
        // back.
        if (msg.size() < HEADER_LEN) {
            Log.e(LOG_TAG, "frame too short for command " + (char) cmd);
            LogFile.write("Frame too short for command " + (char) cmd);
            return;
        }

        byte flag = msg.get(5);
        String uid = ascii(msg, 8, HEADER_LEN);
        byte[] payload = toBytes(msg.subList(HEADER_LEN, msg.size()));
        // progressivo is overwritten for each frame, so the saved file names carry the UID of the
        // frame being handled.
        progressivo = uid;
        LogFile.write("Command " + (char) cmd + " uid " + uid + " flag " + (char) flag);

        // The decode request is never reassembled: its payload is passed on still in Base64.
        if (cmd == InvioTelematicoProtocol.S_DECODIFICA_CODICE_LOTTERIA_ISTANTANEA) {
            new DecodificaCodiceLotteriaIstantanea(this, cmd, payload, uid).execute();
            return;
        }

        // The key is the command character followed by the UID, so one UID under two commands
        // builds two separate documents. For example, command 'X' with UID 00000012 gives
        // X00000012.
        String id = (char) cmd + uid;
        ByteArrayOutputStream doc = packets.get(id);
        if (doc == null) {
            doc = new ByteArrayOutputStream();
            packets.put(id, doc);
        }
        // Each packet is decoded on its own and appended in arrival order; the XX packet number is
        // not read here. Bad Base64 throws out to processQueue, and the packets already received
        // stay in packets.
        doc.write(Base64.decode(payload, Base64.DEFAULT));

        // FLAG '1' means more packets follow, so the packet is acknowledged and the buffer kept.
        // Any other flag ends the document.
        if (flag == '1') {
            InvioTelematicoHelper.replyPrinterForPartialPack(this, msg, uid);
            return;
        }
        // Removed before posting, so a later document with the same command and UID starts empty.
        packets.remove(id);
        byte[] xml = doc.toByteArray();

        // Instant-lottery requests go to their own poster as raw bytes. Every other command is
        // read as UTF-8 and handled by postXml.
        switch (cmd) {
            case InvioTelematicoProtocol.S_RICHIESTA_CODICI_LOTTERIA_ISTANTANEA:
            case InvioTelematicoProtocol.S_SIMULAZIONE_RICHIESTA_CODICI_LOTTERIA_ISTANTANEA:
                new PostXMLLotteriaIstantanea(this, cmd, xml, uid).execute();
                break;
            default:
                postXml(cmd, new String(xml, "UTF-8"), uid);
                break;
        }
    }

    /**
     * Any command not listed here, including the takings commands, uses corrispettiviUrl.
     * lotteriaIstantaneaUrl and rchbigstoreUrl are never returned.
     */
    String urlFor(byte cmd) {
        switch (cmd) {
            case InvioTelematicoProtocol.S_ATTIVAZIONE_DISPOSITIVO:
                return dispositiviUrl;
            case InvioTelematicoProtocol.S_EVENTO_DISPOSITIVO:
            case InvioTelematicoProtocol.S_MEMORIZZA_EVENTO:
                return eventoUrl;
            case InvioTelematicoProtocol.S_INVIO_LOTTERIA:
            case InvioTelematicoProtocol.S_SIMULAZIONE_INVIO_LOTTERIA:
            case InvioTelematicoProtocol.S_MEMORIZZA_LOTTERIA:
            case InvioTelematicoProtocol.S_SIMULAZIONE_MEMORIZZA_LOTTERIA:
                return lotteriaUrl;
            default:
                return corrispettiviUrl;
        }
    }

    /**
     * Chooses the lottery fields in postXml; these same four commands use lotteriaUrl in urlFor.
     */
    static boolean isLotteria(byte cmd) {
        return cmd == InvioTelematicoProtocol.S_INVIO_LOTTERIA
                || cmd == InvioTelematicoProtocol.S_SIMULAZIONE_INVIO_LOTTERIA
                || cmd == InvioTelematicoProtocol.S_MEMORIZZA_LOTTERIA
                || cmd == InvioTelematicoProtocol.S_SIMULAZIONE_MEMORIZZA_LOTTERIA;
    }

    /**
     * Posts the XML with the device certificate, verifies a 200 reply's signature, keeps the
     * documents, tells the listener of accepted takings and lottery documents and frames the
     * outcome back to the printer.
     */
    void postXml(byte cmd, String xml, String uid) {

        String url = urlFor(cmd);
        boolean lotteria = isLotteria(cmd);
        // -1 stands for no answer until an HTTP code is read.
        int result = -1;
        String responseBody = null;

        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            // Client authentication goes through InvioTelematicoSocketFactory, whose static
            // keyStore is set by keyStoreLoaded.
            conn.setSSLSocketFactory(new InvioTelematicoSocketFactory());
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/xml");

            byte[] bytes = xml.getBytes("UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.flush();
            out.close();

            result = conn.getResponseCode();
            // 200, 406 and 409 are the codes whose messages say the server received the document:
            // accepted, rejected or already sent. For these the sent XML is kept and saved; other
            // codes keep nothing that was sent.
            if (result == 200 || result == 406 || result == 409) {
                if (lotteria)
                    xmlLotterySent = new XmlSplitObj(xml);
                else
                    setXmlSent(xml);
                saveToFile(cmd, xml, sentFileDir, progressivo);
                if (result == 200) {
                    responseBody = convertStreamToString(conn.getInputStream());
                    // Only a 200 body is checked. If its signature fails, the result becomes 500
                    // and the body is dropped, so the printer gets 'K', code 500 and no XML.
                    if (!verifySignature(new ByteArrayInputStream(responseBody.getBytes("UTF-8")))) {
                        Log.e(LOG_TAG, "Signature not verified " + url);
                        LogFile.write("Signature not verified " + url);
                        result = 500;
                        responseBody = null;
                    }
                } else
                    responseBody = readInputStreamAsString(conn.getErrorStream());
            } else {
                responseBody = readInputStreamAsString(conn.getErrorStream());
            }
        } catch (Exception e) {
            // also after the code was read: an unread 200 reply is no answer
            result = -1;
            responseBody = null;
            Log.e(LOG_TAG, "Fail connecting to " + url, e);
            LogFile.write("Fail connecting to " + url + ": " + e);
        }

        // getMessage is called here for its log entries only.
        CorrispettiviServerResponse csr = new CorrispettiviServerResponse(result, responseBody);
        csr.getMessage(result);

        // The body that remains, a verified 200 reply or an error body, becomes the last received
        // XML and is saved.
        if (responseBody != null) {
            if (lotteria)
                xmlLotteryReceived = new XmlSplitObj(responseBody);
            else
                setXmlReceived(responseBody);
            saveToFile(cmd, responseBody, receivedFileDir, progressivo);
        }

        // A result of 200 here means the body was read and its signature verified, so the listener
        // never gets null.
        if (result == 200 && lotteriaECorrispettiviListener != null
                && (cmd == InvioTelematicoProtocol.S_INVIO_LOTTERIA
                || cmd == InvioTelematicoProtocol.S_MEMORIZZA_LOTTERIA
                || cmd == InvioTelematicoProtocol.S_INVIO_CORRISPETTIVI
                || cmd == InvioTelematicoProtocol.S_MEMORIZZA_CORRISPETTIVI)) {
            lotteriaECorrispettiviListener.onPostXmlLotteriaECorrispettivi(responseBody, lotteria);
        }

        // With no body, the frame carries LEN 0000 and no XML. Example: a 409 with a 50-byte
        // filtered reply gives 0x05, cmd, "0032", "0", UID, 'K', "409", the 50 bytes, 0x03.
        byte[] filtered = responseBody != null ? xmlFilter(responseBody) : new byte[0];
        byte[] bytes = new byte[0];
        bytes = cat(bytes, (byte) 5);
        bytes = cat(bytes, cmd);
        bytes = cat(bytes, String.format("%04X", filtered.length).getBytes());
        bytes = cat(bytes, "0".getBytes());
        bytes = cat(bytes, uid.getBytes());
        bytes = cat(bytes, csr.getResult());
        bytes = cat(bytes, csr.getResponseCode().getBytes());
        bytes = cat(bytes, filtered);
        bytes = cat(bytes, (byte) 3);
        printerProtocol.sender.send(bytes);
    }

    // ----- keystore

    public void keyStoreLoaded() {
        // The first key entry gives the device certificate and key
        try {
            // Only the first alias that holds a key is used. A keystore with certificates only
            // leaves key and deviceCert null.
            for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
                String alias = e.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    deviceCert = (X509Certificate) keyStore.getCertificate(alias);
                    // PWD must already hold the keystore password.
                    key = (PrivateKey) keyStore.getKey(alias, PWD.toCharArray());
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "keystore without a usable key", e);
        }
        // Shares the keystore with the socket factory that postXml uses.
        InvioTelematicoSocketFactory.keyStore = keyStore;
        LogFile.write("Keystore loaded");

        // Listeners run on the calling thread, after key and certificate are picked.
        for (KeyStoreLoadedListener listener : new ArrayList<>(keyStoreLoadedListeners)) {
            listener.OnKeyStoreLoaded(keyStore);
        }
    }

    public void RegisterKeyStoreLoadedListener(KeyStoreLoadedListener listener) {
        keyStoreLoadedListeners.add(listener);
    }

    /**
     * remove drops one equal entry, so a listener registered twice is still registered once.
     */
    public void UnRegisterKeyStoreLoadedListener(KeyStoreLoadedListener listener) {
        keyStoreLoadedListeners.remove(listener);
    }

    public void setLotteriaECorrispettiviListener(InvioTelematicoLotteriaECorrispettiviListener listener) {
        lotteriaECorrispettiviListener = listener;
    }

    // ----- URL settings

    public void setDispositiviUrl(String url) {
        dispositiviUrl = url;
    }

    public String getDispositiviUrl() {
        return dispositiviUrl;
    }

    public void setEventoUrl(String url) {
        eventoUrl = url;
    }

    public String getEventoUrl() {
        return eventoUrl;
    }

    public void setCorrispettiviUrl(String url) {
        corrispettiviUrl = url;
    }

    public String getCorrispettiviUrl() {
        return corrispettiviUrl;
    }

    public void setLotteriaUrl(String url) {
        lotteriaUrl = url;
    }

    public String getLotteriaUrl() {
        return lotteriaUrl;
    }

    /**
     * urlFor never returns this URL; it is read only through the public field.
     */
    public void setLotteriaIstantaneaUrl(String url) {
        lotteriaIstantaneaUrl = url;
    }

    public void setRchBigStoreUrl(String url) {
        rchbigstoreUrl = url;
    }

    public String getRchBigStoreUrl() {
        return rchbigstoreUrl;
    }

    // ----- documents

    /**
     * Stores a pending XML file the printer sent (SOH name RS xml FS) under its name.
     */
    public void storePendingXml(String name, String xml) throws IOException {
        // The directory is made on demand. getName keeps only the last path segment, so "a/b.xml"
        // is stored as b.xml, and an existing file of that name is overwritten.
        pendingXMLDir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(pendingXMLDir, new File(name).getName()))) {
            out.write(xml.getBytes("UTF-8"));
        }
    }

    /**
     * From then on, storePendingXml writes to the new directory.
     */
    public void setPendingXMLDir(File pendingXMLDir) {
        this.pendingXMLDir = pendingXMLDir;
    }

    public File getPendingXMLDir() {
        return pendingXMLDir;
    }

    public XmlSplitObj getXmlSent() {
        return xmlSent;
    }

    public XmlSplitObj getXmlReceived() {
        return xmlReceived;
    }

    public XmlSplitObj getXmlLotterySent() {
        return xmlLotterySent;
    }

    public XmlSplitObj getXmlLotteryReceived() {
        return xmlLotteryReceived;
    }

    /**
     * postXml uses this setter for non-lottery commands; lottery XML goes to the lottery fields.
     */
    public void setXmlSent(String xml) {
        xmlSent = new XmlSplitObj(xml);
    }

    public void setXmlReceived(String xml) {
        xmlReceived = new XmlSplitObj(xml);
    }

    /**
     * Saves the XML as dir/&lt;time&gt;_&lt;command&gt;[_&lt;progressivo&gt;].xml; a failure is
     * only logged.
     */
    public void saveToFile(byte cmd, String xml, File dir, String progressivo) {
        // Example: command 'X', UID 00000012, saved at 09:05:03.007, gives the date followed by
        // _090503_007_X_00000012.xml.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())
                + "_" + (char) cmd + (progressivo != null ? "_" + progressivo : "") + ".xml";
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(xml.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(LOG_TAG, "cannot save " + name, e);
            LogFile.write("Cannot save " + name);
        }
    }

    /**
     * The reply as the printer takes it: no XML declaration, no signature, no blanks between
     * tags.
     */
    public byte[] xmlFilter(String xml) {
        String s = xml.replaceAll("<\\?xml[^>]*\\?>", "");
        // (?s) lets the dot match across lines, and the lazy .*? stops at the first closing
        // Signature tag, with or without a prefix.
        s = s.replaceAll("(?s)<(\\w+:)?Signature[\\s>].*?</(\\w+:)?Signature>", "");
        // Only whitespace between tags is removed; text inside elements is kept.
        s = s.replaceAll(">\\s+<", "><").trim();
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            return s.getBytes();
        }
    }

    // ----- crypto

    /**
     * SHA256withRSA signature of data with the device key, in Base64.
     */
    public String signatureBase64Encoded(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        // Needs key, which keyStoreLoaded sets. NO_WRAP gives one line without newlines.
        signature.initSign(key);
        signature.update(data);
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * TLS towards BigStore: trusts only the certificate of the assets and presents the device
     * certificate of the keystore.
     */
    public SSLSocketFactory createSslSocketFactory(Context ctx) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate ca;
        try (InputStream caInput = ctx.getAssets().open("ssl/update-server.example.crt")) {
            ca = cf.generateCertificate(caInput);
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) makes an empty keystore in memory that holds only the asset
        // certificate.
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Client keys come from the device keystore and PWD, so both must be set before this call.
        kmf.init(keyStore, PWD.toCharArray());

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // With a null SecureRandom, the provider's default source is used.
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    /**
     * Checks the enveloped XML signature of a server reply (exclusive canonicalization, SHA-256
     * digest, RSA-SHA256): the digest of the document without its Signature, the signature of
     * SignedInfo with the certificate of KeyInfo, and that certificate against the certificates
     * of the device keystore. Any failure gives false.
     */
    public boolean verifySignature(InputStream xmlStream) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Namespace awareness is needed for getElementsByTagNameNS and for the namespace
            // checks in child.
            Document doc = dbf.newDocumentBuilder().parse(xmlStream);

            NodeList signatures = doc.getElementsByTagNameNS(DSIG_NS, "Signature");
            // Exactly one signature is accepted; none, or more than one, gives false.
            if (signatures.getLength() != 1)
                return false;
            Element sig = (Element) signatures.item(0);
            Element signedInfo = child(sig, "SignedInfo");
            Element reference = child(signedInfo, "Reference");
            // Only a reference to the whole document, with an empty URI, is accepted.
            if (!"".equals(reference.getAttribute("URI")))
                return false;

            byte[] certBytes = Base64.decode(text(child(child(child(sig, "KeyInfo"), "X509Data"), "X509Certificate")), Base64.DEFAULT);
            X509Certificate signer = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certBytes));
            // checkValidity throws for a certificate that has expired or is not yet valid, and the
            // catch turns that into false.
            signer.checkValidity();
            if (!issuedByKeyStore(signer))
                return false;

            // enveloped-signature transform, then canonical form of the document
            sig.getParentNode().removeChild(sig);
            StringBuilder canon = new StringBuilder();
            // Canonicalizing from an empty scope makes the root declare every namespace it uses.
            canonicalize(doc.getDocumentElement(), new HashMap<String, String>(), canon);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(canon.toString().getBytes("UTF-8"));
            byte[] expected = Base64.decode(text(child(reference, "DigestValue")), Base64.DEFAULT);
            // The digest must match the DigestValue byte for byte.
            if (!MessageDigest.isEqual(digest, expected))
                return false;

            StringBuilder canonSignedInfo = new StringBuilder();
            // SignedInfo is canonicalized with an empty scope too, so it declares its own
            // namespace even though an ancestor declared it already.
            canonicalize(signedInfo, new HashMap<String, String>(), canonSignedInfo);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(signer.getPublicKey());
            verifier.update(canonSignedInfo.toString().getBytes("UTF-8"));
            return verifier.verify(Base64.decode(text(child(sig, "SignatureValue")), Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(LOG_TAG, "signature check failed", e);
            return false;
        }
    }

    /**
     * Returns true when cert's signature verifies with the public key of any certificate in any
     * chain of the keystore.
     */
    private boolean issuedByKeyStore(X509Certificate cert) throws Exception {
        for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
            String alias = e.nextElement();
            Certificate[] chain = keyStore.getCertificateChain(alias);
            // An alias with no chain but with a certificate is tried as a chain of one.
            if (chain == null && keyStore.getCertificate(alias) != null)
                chain = new Certificate[]{keyStore.getCertificate(alias)};
            if (chain == null)
                continue;
            for (Certificate c : chain) {
                try {
                    // verify throws when this key did not sign cert; the first key that works ends
                    // the search.
                    cert.verify(c.getPublicKey());
                    return true;
                } catch (Exception notThisOne) {
                    // try the next certificate
                }
            }
        }
        return false;
    }

    /**
     * Only direct children in the DSIG namespace count. A missing child throws IOException, which
     * verifySignature turns into false.
     */
    private static Element child(Element parent, String localName) throws IOException {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && DSIG_NS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()))
                return (Element) n;
        }
        throw new IOException("missing " + localName);
    }

    private static String text(Element e) {
        // All whitespace is stripped, so Base64 split across lines decodes as one value.
        return e.getTextContent().replaceAll("\\s", "");
    }

    /**
     * Exclusive XML canonicalization (without comments) of an element: namespaces declared where
     * first used, attributes in order, empty elements with end tags, special characters escaped.
     */
    static void canonicalize(Element e, Map<String, String> rendered, StringBuilder out) {
        // A copy, so declarations made here reach only this element's descendants and not its
        // siblings.
        Map<String, String> inScope = new HashMap<>(rendered);
        // Sorted by prefix, so the default namespace "" is declared first.
        TreeMap<String, String> nsDecls = new TreeMap<>();

        List<String> used = new ArrayList<>();
        // The element's own prefix always counts as used; "" stands for the default namespace.
        used.add(e.getPrefix() == null ? "" : e.getPrefix());
        List<Attr> attrs = new ArrayList<>();
        NamedNodeMap map = e.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Attr a = (Attr) map.item(i);
            // xmlns attributes are not written as attributes; declarations are rebuilt from the
            // prefixes in use.
            if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()))
                continue;
            attrs.add(a);
            // Prefixes other than xml are noted; xml needs no declaration.
            if (a.getPrefix() != null && !"xml".equals(a.getPrefix()))
                used.add(a.getPrefix());
        }
        for (String prefix : used) {
            String uri = e.lookupNamespaceURI(prefix.isEmpty() ? null : prefix);
            if (uri == null)
                uri = "";
            String current = inScope.get(prefix);
            // A prefix is declared only when its URI differs from what an ancestor rendered. An
            // element with no namespace, under no rendered default, declares nothing. Example: a
            // root in the ds namespace declares xmlns:ds, and its ds children declare nothing.
            if (current == null ? !uri.isEmpty() : !current.equals(uri)) {
                nsDecls.put(prefix, uri);
                inScope.put(prefix, uri);
            }
        }
        // Attributes are ordered by namespace URI, then by local name. Attributes with no
        // namespace compare as "" and come first.
        Collections.sort(attrs, (a, b) -> {
            String na = a.getNamespaceURI() == null ? "" : a.getNamespaceURI();
            String nb = b.getNamespaceURI() == null ? "" : b.getNamespaceURI();
            int c = na.compareTo(nb);
            if (c != 0)
                return c;
            String la = a.getLocalName() != null ? a.getLocalName() : a.getName();
            String lb = b.getLocalName() != null ? b.getLocalName() : b.getName();
            return la.compareTo(lb);
        });

        out.append('<').append(e.getTagName());
        for (Map.Entry<String, String> ns : nsDecls.entrySet()) {
            out.append(ns.getKey().isEmpty() ? " xmlns" : " xmlns:" + ns.getKey())
                    .append("=\"").append(escape(ns.getValue(), true)).append('"');
        }
        for (Attr a : attrs) {
            out.append(' ').append(a.getName()).append("=\"").append(escape(a.getValue(), true)).append('"');
        }
        out.append('>');
        // Only elements, text and CDATA are written; comments and processing instructions are
        // dropped, and CDATA comes out as escaped text.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                canonicalize((Element) n, inScope, out);
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                out.append(escape(n.getNodeValue(), false));
        }
        out.append("</").append(e.getTagName()).append('>');
    }

    /**
     * Attribute values escape the double quote, tab and newline but keep >. Text escapes > but
     * keeps quotes, tabs and newlines. \r is escaped in both, so the text "a>b" becomes "a&gt;b".
     */
    private static String escape(String s, boolean attribute) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': if (attribute) b.append(c); else b.append("&gt;"); break;
                case '"': if (attribute) b.append("&quot;"); else b.append(c); break;
                case '\t': if (attribute) b.append("&#x9;"); else b.append(c); break;
                case '\n': if (attribute) b.append("&#xA;"); else b.append(c); break;
                case '\r': b.append("&#xD;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    // ----- streams and frames

    public String convertStreamToString(InputStream is) throws IOException {
        return readInputStreamAsString(is);
    }

    /**
     * The whole stream as UTF-8 text; null for a null stream.
     */
    public static String readInputStreamAsString(InputStream in) throws IOException {
        // A null stream gives null, which is how postXml's bodies end up absent.
        if (in == null)
            return null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        try {
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
        // Always read as UTF-8, whatever charset the reply declares.
        return buffer.toString("UTF-8");
    }

    /**
     * Both overloads hand the work to InvioTelematicoHelper.cat, which returns a new array.
     */
    public byte[] cat(byte[] a, byte b) {
        return InvioTelematicoHelper.cat(a, b);
    }

    public byte[] cat(byte[] a, byte[] b) {
        return InvioTelematicoHelper.cat(a, b);
    }

    /**
     * The UID bytes are read with the platform default charset.
     */
    private static String ascii(List<Byte> msg, int from, int to) {
        return new String(toBytes(msg.subList(from, to)));
    }

    private static byte[] toBytes(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }
}
