/*
 * Decrypts an instant-lottery code received from the printer and sends the result back to it as a
 * printer frame. doInBackground first loads the device certificate and private key from the first
 * key entry of invioTelematico's keystore into that shared object. It then Base64-decodes the
 * input and RSA-decrypts it. onPostExecute hands the outcome to respondToPrinter, which frames it
 * and sends it through the printer protocol sender. A failure at any step gives a null result,
 * which reaches the printer as a 'K' reply with zero length.
 */
package com.ixvibex.pos.fiscal.italy.invio_telematico.lotteria;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.ixvibex.pos.fiscal.italy.invio_telematico.InvioTelematico;
import com.ixvibex.pos.fiscal.italy.invio_telematico.InvioTelematicoProtocol;
import com.ixvibex.pos.fiscal.italy.invio_telematico.LogFile;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;

public class DecodificaCodiceLotteriaIstantanea extends AsyncTask<Void, Void, String> {

    public final static String LOG_TAG = "DecodCodiceLotteria";

    /**
     * Base64 text of the encrypted code as received; uid is echoed back unchanged in the reply
     * frame.
     */
    byte[] bytes;
    byte cmd;
    String uid;


    InvioTelematico invioTelematico;

    public DecodificaCodiceLotteriaIstantanea(InvioTelematico invioTelematico, byte command,
                                              byte[] bytes, String uid){
        this.invioTelematico = invioTelematico;
        this.uid = uid;
        this.bytes = bytes;
        this.cmd = command;
    }

    @Override
    protected String doInBackground(Void... arg0) {

        // Take certificate and private key from the first key entry of the keystore
        try {

            for(Enumeration<String> e = invioTelematico.keyStore.aliases(); e.hasMoreElements();){
                String alias = e.nextElement();

                // Only key entries hold a private key, so certificate-only entries are skipped,
                // and the break keeps the first match; if there is no key entry or an exception is
                // thrown, invioTelematico.key keeps whatever it held before.
                if(invioTelematico.keyStore.isKeyEntry(alias)){
                    invioTelematico.deviceCert = (X509Certificate) invioTelematico.keyStore.getCertificate(alias);
                    invioTelematico.key = (PrivateKey) invioTelematico.keyStore.getKey(alias, InvioTelematico.PWD.toCharArray());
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

        Log.d(LOG_TAG, "bytes to decrypt: " + new String(bytes));

        String convertedCode = null;
        try {
            byte[] decoded = Base64.decode(bytes, Base64.NO_WRAP);
            // Any exception from decoding or decryption leaves convertedCode null, which
            // respondToPrinter turns into a 'K' reply.
            convertedCode = decrypt(invioTelematico.key, decoded);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertedCode;
    }

    /**
     * Uses RSA with PKCS#1 v1.5 padding and returns the plaintext re-encoded as single-line
     * Base64, so the reply is ASCII and response.length() equals its byte count in the frame; any
     * failure, including a null key, returns null.
     */
    private static String decrypt(PrivateKey key, byte []bytes) {
        try
        {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(bytes), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // Runs on the UI thread after doInBackground, with its return value.
        respondToPrinter(uid, response);
    }

    private void respondToPrinter(String uid, String response) {

        Log.d(LOG_TAG, "decodifica codice response: " + response);

        byte[] bytes = new byte[0];

        //STX
        bytes = invioTelematico.cat(bytes, (byte) 5);
        //CMD
        bytes = invioTelematico.cat(bytes, InvioTelematicoProtocol.S_DECODIFICA_CODICE_LOTTERIA_ISTANTANEA);
        //LEN
        int len = 0;
        if ((response != null) && (response.length() > 0))
            len = response.length();
        //MSG
        String len_str = String.format("%04X", len);
        bytes = invioTelematico.cat(bytes, len_str.getBytes());

        // After LEN come '0', the uid, then either 'O' followed by the code or a lone 'K', and
        // finally byte 3.
        bytes = invioTelematico.cat(bytes, "0".getBytes());
        bytes = invioTelematico.cat(bytes, uid.getBytes());

        if (len > 0)
        {
            bytes = invioTelematico.cat(bytes, (byte) 'O');
            bytes = invioTelematico.cat(bytes, response.getBytes());
        }
        else
            bytes = invioTelematico.cat(bytes, (byte) 'K');

        //EXT
        bytes = invioTelematico.cat(bytes, (byte) 3);

        LogFile.write("Responding to printer " + new String(bytes));
        Log.i(LOG_TAG, "Responding to printer " + new String(bytes));
        invioTelematico.printerProtocol.sender.send(bytes);
    }

}
