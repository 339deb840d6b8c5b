/*
 * Posts an instant-lottery XML document to the configured HTTPS endpoint and relays the server's
 * answer to the printer. doInBackground sends the bytes using the custom socket factory, records
 * the HTTP status in result and the body in responseBody, and checks the signature of a 200 reply.
 * onPostExecute reads both fields on the UI thread. handleLotteriaIstantaneaResult saves any
 * received body, then builds a frame with command 'b' holding the status, the response code and
 * the filtered XML, and sends it through the printer protocol sender.
 */
package com.ixvibex.pos.fiscal.italy.invio_telematico.lotteria;

import android.os.AsyncTask;
import android.util.Log;

import com.ixvibex.pos.fiscal.italy.invio_telematico.CorrispettiviServerResponse;
import com.ixvibex.pos.fiscal.italy.invio_telematico.InvioTelematico;
import com.ixvibex.pos.fiscal.italy.invio_telematico.InvioTelematicoSocketFactory;
import com.ixvibex.pos.fiscal.italy.invio_telematico.LogFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

public class PostXMLLotteriaIstantanea extends AsyncTask<Void, Void, Integer> {

    public final static String LOG_TAG = "LotteriaIstantanea";

    /**
     * -1 means no HTTP answer was obtained, and a connection or I/O failure resets it to -1;
     * responseBody stays null unless a body or error stream was read.
     */
    int result = -1;
    String responseBody;

    InvioTelematico invioTelematico;

    byte[] bytes;
    byte cmd;
    String uid;

    public PostXMLLotteriaIstantanea(InvioTelematico invioTelematico, byte command,
                                     byte[] bytes, String uid){
        this.invioTelematico = invioTelematico;
        this.uid = uid;
        this.bytes = bytes;
        this.cmd = command;
    }

    @Override
    protected Integer doInBackground(Void... args) {
        try {
            URL url = new URL(invioTelematico.lotteriaIstantaneaUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            InvioTelematicoSocketFactory socketFactory = new InvioTelematicoSocketFactory();
            // The custom factory replaces the default TLS socket factory for this connection only.
            conn.setSSLSocketFactory(socketFactory);

            conn.setDoOutput(true);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/xml");

            String xmlSent = new String(bytes);


            // Getting the output stream opens the connection, so setDoOutput and the headers must
            // already be set at this point.
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.flush();
            out.close();

            conn.connect();

            result = conn.getResponseCode();
            // Only these three statuses record the sent XML and save it to sentFileDir under the
            // current progressivo; other statuses leave both untouched.
            if (result == 200 || result == 406 || result == 409) {
                invioTelematico.setXmlSent(xmlSent);
                invioTelematico.saveToFile(cmd, xmlSent, invioTelematico.sentFileDir, invioTelematico.progressivo);
                if (result == 200) {
                    InputStream inputStream = conn.getInputStream();
                    responseBody = invioTelematico.convertStreamToString(inputStream);

                    // The body is re-encoded as UTF-8 so verifySignature can read it as a stream;
                    // a failed check becomes a SignatureException, handled below.
                    InputStream xmlStream = new ByteArrayInputStream(responseBody.getBytes("UTF-8"));
                    boolean verified = invioTelematico.verifySignature(xmlStream);
                    if (!verified) {
                        throw new SignatureException();
                    }
                } else
                    responseBody = InvioTelematico.readInputStreamAsString(conn.getErrorStream());
            } else {
                // Bodies of non-success statuses are on the error stream, not the input stream.
                responseBody = InvioTelematico.readInputStreamAsString(conn.getErrorStream());
            }
        }
        catch(IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException | KeyManagementException e)
        {
            // A failure after the response code was read, e.g. while reading the 200 body, is
            // reported as no answer too, so the printer is never told success for an unread reply.
            result = -1;
            responseBody = null;
            Log.e(LOG_TAG, "Fail connecting to " + invioTelematico.lotteriaIstantaneaUrl);
            LogFile.write("Fail connecting to " + invioTelematico.lotteriaIstantaneaUrl);
            e.printStackTrace();
        } catch (SignatureException e) {
            // A bad signature reaches the printer as status 500 with no XML, even though the
            // server answered 200.
            result = 500;
            responseBody = null ;
            Log.e(LOG_TAG, "Signature not verified " + invioTelematico.lotteriaIstantaneaUrl);
            LogFile.write("Signature not verified " + invioTelematico.lotteriaIstantaneaUrl);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Send the result back to the printer
        handleLotteriaIstantaneaResult(uid, result, responseBody);
    }

    private void handleLotteriaIstantaneaResult(String uid, int serverResult, String response) {

        // csr derives the result bytes and the response code text that go into the frame from
        // serverResult and the body.
        CorrispettiviServerResponse csr = new CorrispettiviServerResponse(serverResult, response);
        csr.getMessage(serverResult);

        // Only a non-null body is stored as the last received XML and saved to receivedFileDir
        // under command 'b'.
        if(response != null)
        {
            invioTelematico.setXmlReceived(response);

            invioTelematico.saveToFile((byte) 'b', response, invioTelematico.receivedFileDir, null);
        }

        byte[] bytes = new byte[0];

        //STX
        bytes = invioTelematico.cat(bytes, (byte) 5);
        //CMD
        bytes = invioTelematico.cat(bytes, (byte) 'b');
        //LEN
        int len = 0;
        // LEN is the byte count of xmlFilter's output, the payload appended below.
        if ((response != null) && (response.length() > 0))
            len = invioTelematico.xmlFilter(response).length;
        //MSG
        String len_str = String.format("%04X", len);
        bytes = invioTelematico.cat(bytes, len_str.getBytes());

        // After LEN come '0', the uid, csr's result and response code, then the filtered XML when
        // it is non-empty, and finally byte 3; for example, a failed signature gives 500 with a
        // null body, so LEN is "0000" and no XML follows.
        bytes = invioTelematico.cat(bytes, "0".getBytes());
        bytes = invioTelematico.cat(bytes, uid.getBytes());

        bytes = invioTelematico.cat(bytes, csr.getResult());
        bytes = invioTelematico.cat(bytes, csr.getResponseCode().getBytes());

        if (len > 0)
        {
            byte[] xml = invioTelematico.xmlFilter(response);
            if ((xml != null) && (xml.length > 0))
                bytes = invioTelematico.cat(bytes, invioTelematico.xmlFilter(response));
        }

        //EXT
        bytes = invioTelematico.cat(bytes, (byte) 3);

        invioTelematico.printerProtocol.sender.send(bytes);
    }
}
