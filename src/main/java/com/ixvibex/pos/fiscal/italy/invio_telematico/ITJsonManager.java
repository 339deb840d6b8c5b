/*
 * Handles one JSON message from the fiscal printer firmware. It takes the uid and JSON body out of
 * the raw byte message and reads endPointApi to pick a handler. Each handler parses the same body
 * again into its own request type, builds and signs a server request, and POSTs it over TLS to the
 * matching path under rchbigstoreUrl. The server's status code and body go back to the printer as
 * an "O" reply, or as "K" with "500" when the call throws. The handlers share the InvioTelematico
 * object, and the DGFE handlers overwrite its deviceCert and key before signing.
 */
package com.ixvibex.pos.fiscal.italy.invio_telematico;

import android.util.Log;

import com.ixvibex.core.CoreApplication;
import com.ixvibex.pos.fiscal.italy.JsonProtocol;
import com.ixvibex.pos.fiscal.italy.data.BaseJsonFromFirmwareRequest;
import com.ixvibex.pos.fiscal.italy.data.dgfe.DgfeExtensionForServerRequest;
import com.ixvibex.pos.fiscal.italy.data.dgfe.DgfeExtensionFromFirmwareRequest;
import com.ixvibex.pos.fiscal.italy.data.dgfe.DgfeInitializationForServerRequest;
import com.ixvibex.pos.fiscal.italy.data.dgfe.DgfeInitializationFromFirmwareRequest;
import com.ixvibex.pos.fiscal.italy.data.diagnostic.DiagnosticForServerRequest;
import com.ixvibex.pos.fiscal.italy.data.diagnostic.DiagnosticFromFirmwareRequest;
import com.ixvibex.pos.fiscal.italy.noleggio.NOHTTPUtils;
import com.ixvibex.pos.fiscal.italy.noleggio.listener.NOOnClosureReply;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ITJsonManager {
    public static final String LOG_TAG = "ITJsonManager";

    /**
     * Raw bytes of the firmware message. manage and every handler extract the uid and JSON body
     * from it through JsonProtocol.
     */
    ArrayList<Byte> jsonMessage;
    /**
     * Shared context that supplies the keystore, server base URL, SSL socket factory and printer
     * sender.
     */
    InvioTelematico invioTelematico;

    public ITJsonManager(final InvioTelematico invioTelematico, final ArrayList<Byte> jsonMessage) {
        this.invioTelematico = invioTelematico;
        this.jsonMessage = jsonMessage;
    }
    /**
     * Parses the body once, only to read endPointApi. An endpoint that matches none of the three
     * paths ends here and no reply is sent. A parse or handler exception is caught and printed,
     * and no reply reaches the printer.
     */
    public void manage() {
        Log.d("DEBUG DGFE", "JSON_RECEIVED");

        ObjectMapper mapper = new ObjectMapper();

        // The uid is taken before parsing so each handler can echo it in its reply.
        String uid = JsonProtocol.ExtractUidFromMessage(jsonMessage);
        try {

            Log.d("DEBUG DGFE", "Enter try");

            final BaseJsonFromFirmwareRequest jsonFirmataRequest =
                    mapper.readValue(JsonProtocol.ExtractJsonFromMessage(jsonMessage),
                            BaseJsonFromFirmwareRequest.class);

            // Exact string match on the path. If endPointApi is null, equals throws a
            // NullPointerException, which the generic catch below only prints.
            if(jsonFirmataRequest.endPointApi.equals("/api/v1/init-dgfe"))
                initDGFE(uid);
            else if(jsonFirmataRequest.endPointApi.equals("/api/v1/fw-diagnostics"))
                fwDagnostic(uid);
            else if(jsonFirmataRequest.endPointApi.equals("/api/v1/extend-dgfe"))
                extendDGFE(uid);


        } catch (IOException e) {
            Log.e(LOG_TAG, String.valueOf(e.getLocalizedMessage()));
            e.printStackTrace();
        } catch (Exception e) {
                e.printStackTrace();
        }

    }

    /**
     * Builds the DGFE initialization request from serial number, DGFE number, CID and type, then
     * signs it, posts it and relays the server's answer.
     */
    void initDGFE(final String uid) throws Exception {

        ObjectMapper mapper = new ObjectMapper();
        // The body is parsed a second time into the specific type; the parse in manage only chose
        // the handler.
        final DgfeInitializationFromFirmwareRequest dgfeInitializationFromFirmwareRequest =
                mapper.readValue(JsonProtocol.ExtractJsonFromMessage(jsonMessage),
                        DgfeInitializationFromFirmwareRequest.class);

        final DgfeInitializationForServerRequest dgfeInitializationForServerRequest =
                new DgfeInitializationForServerRequest(dgfeInitializationFromFirmwareRequest.serialNumber,
                        dgfeInitializationFromFirmwareRequest.dgfeNumber,
                        dgfeInitializationFromFirmwareRequest.dgfeCid,
                        dgfeInitializationFromFirmwareRequest.dgfeType);

        Log.d(LOG_TAG, "ready to sign");

        // Walks the aliases in enumeration order and keeps the first key entry's certificate and
        // private key. If there is no key entry, or one of the caught keystore exceptions occurs,
        // deviceCert and key keep their earlier values and signing still goes ahead.
        try {
            Enumeration enumeration = invioTelematico.keyStore.aliases();
            while (enumeration.hasMoreElements()) {
                String alias = (String) enumeration.nextElement();
                if (invioTelematico.keyStore.isKeyEntry(alias)) {
                    // use the certificate and private key of the first key entry
                    invioTelematico.deviceCert = (X509Certificate) invioTelematico.keyStore.getCertificate(alias);

                    invioTelematico.key =
                            (PrivateKey) invioTelematico.keyStore.getKey(alias,
                                    InvioTelematico.PWD.toCharArray());
                    break;
                }
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // The signature is set before serialization at the next step so that it ends up in the
        // JSON. It covers dataToSign() encoded with the platform default charset.
        dgfeInitializationForServerRequest.signature =
                invioTelematico.signatureBase64Encoded(dgfeInitializationForServerRequest.dataToSign().getBytes());
        Log.d(LOG_TAG, "signed " + dgfeInitializationForServerRequest.signature);

        final String jsonForServer = mapper.writeValueAsString(dgfeInitializationForServerRequest);
        Log.d(LOG_TAG, jsonForServer);

        // A new client is built for each call, using the socket factory created by invioTelematico
        // for TLS.
        final OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(invioTelematico.createSslSocketFactory(invioTelematico.context))
                .build();
        final MediaType JSON = MediaType.parse("application/json");

        RequestBody body = RequestBody.create(JSON, jsonForServer);
        final Request request = new Request.Builder()
                .url(invioTelematico.rchbigstoreUrl + "/api/v1/init-dgfe")
                .post(body)
                .build();

        byte[] response;
        // Try-with-resources closes the response. Any HTTP status, errors included, yields an "O"
        // reply with the real code. For example, a 404 gives "O", "404" and the body. Only a
        // thrown exception, such as a network or TLS failure, gives "K", "500" and an empty body.
        try (Response r = client.newCall(request).execute()) {
        final String responseAsString = r.body().string();
        Log.d(LOG_TAG, responseAsString);

        response = JsonProtocol.BuildFirmwareResponse(uid, "O", "" + r.code(), responseAsString);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.valueOf(e.getLocalizedMessage()));
            response = JsonProtocol.BuildFirmwareResponse(uid, "K", "500", "");
        }


        // Runs on both branches, so the firmware receives a reply whenever the request was built
        // and sent.
        invioTelematico.printerProtocol.sender.send(response);
    }


    /**
     * Follows the same steps as initDGFE, but the request also carries the free-pointer and
     * free-area percentages, whole life and max pointers, and it posts to the extend-dgfe path.
     */
    void extendDGFE(final String uid) throws Exception {

        ObjectMapper mapper = new ObjectMapper();
        final DgfeExtensionFromFirmwareRequest dgfeExtensionFromFirmwareRequest =
                mapper.readValue(JsonProtocol.ExtractJsonFromMessage(jsonMessage),
                        DgfeExtensionFromFirmwareRequest.class);

        final DgfeExtensionForServerRequest dgfeExtensionForServerRequest =
                new DgfeExtensionForServerRequest(dgfeExtensionFromFirmwareRequest.serialNumber,
                        dgfeExtensionFromFirmwareRequest.dgfeNumber,
                        dgfeExtensionFromFirmwareRequest.dgfeCid,
                        dgfeExtensionFromFirmwareRequest.dgfePercFreePointer,
                        dgfeExtensionFromFirmwareRequest.dgfePercFreeArea,
                        dgfeExtensionFromFirmwareRequest.dgfeWholeLife,
                        dgfeExtensionFromFirmwareRequest.dgfeMaxPointers);

        Log.d(LOG_TAG, "ready to sign");

        // Same first-key-entry selection as in initDGFE, with the same fallback to the earlier
        // deviceCert and key.
        try {
            Enumeration enumeration = invioTelematico.keyStore.aliases();
            while (enumeration.hasMoreElements()) {
                String alias = (String) enumeration.nextElement();
                if (invioTelematico.keyStore.isKeyEntry(alias)) {
                    invioTelematico.deviceCert = (X509Certificate) invioTelematico.keyStore.getCertificate(alias);

                    invioTelematico.key =
                            (PrivateKey) invioTelematico.keyStore.getKey(alias,
                                    InvioTelematico.PWD.toCharArray());
                    break;
                }
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        dgfeExtensionForServerRequest.signature =
                invioTelematico.signatureBase64Encoded(dgfeExtensionForServerRequest.dataToSign().getBytes());
        Log.d(LOG_TAG, "signed " + dgfeExtensionForServerRequest.signature);

        final String jsonForServer = mapper.writeValueAsString(dgfeExtensionForServerRequest);
        Log.d(LOG_TAG, jsonForServer);

        final OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(invioTelematico.createSslSocketFactory(invioTelematico.context))
                .build();
        final MediaType JSON = MediaType.parse("application/json");

        RequestBody body = RequestBody.create(JSON, jsonForServer);
        final Request request = new Request.Builder()
                .url(invioTelematico.rchbigstoreUrl + "/api/v1/extend-dgfe")
                .post(body)
                .build();

        byte[] response;
        try (Response r = client.newCall(request).execute()) {
        final String responseAsString = r.body().string();
        Log.d(LOG_TAG, responseAsString);

        response = JsonProtocol.BuildFirmwareResponse(uid, "O", "" + r.code(), responseAsString);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.valueOf(e.getLocalizedMessage()));
            response = JsonProtocol.BuildFirmwareResponse(uid, "K", "500", "");
        }

        invioTelematico.printerProtocol.sender.send(response);
    }

    /**
     * Signs without scanning the keystore first. After replying to the printer it also starts a
     * status check.
     */
    void fwDagnostic(final String uid) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        final DiagnosticFromFirmwareRequest diagnosticFromFirmwareRequest =
                mapper.readValue(JsonProtocol.ExtractJsonFromMessage(jsonMessage),
                        DiagnosticFromFirmwareRequest.class);

        final DiagnosticForServerRequest diagnosticForServerRequest =
                new DiagnosticForServerRequest(diagnosticFromFirmwareRequest.serialNumber,
                        diagnosticFromFirmwareRequest.version,
                        diagnosticFromFirmwareRequest.data,
                        diagnosticFromFirmwareRequest.return_response);

        diagnosticForServerRequest.signature =
                invioTelematico.signatureBase64Encoded(diagnosticForServerRequest.dataToSign().getBytes());
        Log.d(LOG_TAG, "signed " + diagnosticForServerRequest.signature);

        final String jsonForServer = mapper.writeValueAsString(diagnosticForServerRequest);

        final OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(invioTelematico.createSslSocketFactory(invioTelematico.context))
                .build();
        final MediaType JSON = MediaType.parse("application/json");

        RequestBody body = RequestBody.create(JSON, jsonForServer);
        final Request request = new Request.Builder()
                .url(invioTelematico.rchbigstoreUrl + "/api/v1/fw-diagnostics")
                .post(body)
                .build();

        // Both the success branch and the catch branch assign response before the null check
        // below.
        byte[] response = null;
        try (Response r = client.newCall(request).execute()) {
            response = JsonProtocol.BuildFirmwareResponse(uid, "O", "" + r.code(), r.body().string());
        } catch (Exception e) {
            response = JsonProtocol.BuildFirmwareResponse(uid, "K", "500", "");
        }

        if (response != null) {
            invioTelematico.printerProtocol.sender.send(response);
        }

        // Runs after the reply is sent, whether the server call succeeded or not, with the
        // application instance as the context.
        NOHTTPUtils.checkStatus(new NOOnClosureReply(), CoreApplication.getInstance(), false, NOHTTPUtils.getCheckStatusRequest(CoreApplication.getInstance()));
    }
}
