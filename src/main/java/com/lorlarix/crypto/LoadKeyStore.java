/*
 * Opens a PKCS12 keystore from raw bytes by trying two password and provider pairs in turn. It
 * returns the store with the password that worked, or null if both attempts throw.
 */
package com.lorlarix.crypto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class LoadKeyStore {

    /**
     * The keystore is loaded with 2 attempts, first with PWD1 and then with PWD2
     */
    public static final String PWD1 = "";
    public static final String PWD2 = "<KEYSTORE_PASSWORD>";

    public static LoadedKey readKS(byte[] certificateContent) {

        KeyStore ks = null;
        String password = "";

        InputStream targetStream = new ByteArrayInputStream(certificateContent);

        try {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(targetStream, PWD1.toCharArray());
            password = PWD1;
            return new LoadedKey(ks, password);
        } catch (Exception e) {
            e.printStackTrace();

        }

        // The first load may have consumed the stream, so the second attempt needs a fresh one
        // over the same bytes.
        targetStream = new ByteArrayInputStream(certificateContent); // reset targetSTream
        try {
            // The second attempt names the Bouncy Castle provider explicitly rather than using the
            // default.
            ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
            ks.load(targetStream, PWD2.toCharArray());
            password = PWD2;
            return new LoadedKey(ks, password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Holds the loaded keystore together with the password that opened it, both set once in the
     * constructor.
     */
    public static class LoadedKey{

        public  KeyStore keyStore;
        public String pwd;

        public LoadedKey(KeyStore ks, String password) {
            keyStore = ks;
            pwd = password;

        }

    }


}
