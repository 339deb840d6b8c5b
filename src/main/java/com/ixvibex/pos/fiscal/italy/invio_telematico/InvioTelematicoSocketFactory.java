/*
 * Builds TLS sockets from whatever keystore sits in the static keyStore field at construction
 * time. The constructor derives key managers from that keystore's key entries, and trust managers
 * from a second, in-memory store holding every certificate found in it. It then keeps the socket
 * factory of the resulting TLS context, and each override forwards unchanged to that factory. The
 * field must be set before an instance is created, and reassigning it later does not affect
 * instances already built.
 */
package com.ixvibex.pos.fiscal.italy.invio_telematico;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS towards the tax agency: the client certificate and key are the device's, from the keystore
 * the printer handed out (InvioTelematico sets it when loaded), and the server is trusted when it
 * chains to a certificate of that keystore.
 */
public class InvioTelematicoSocketFactory extends SSLSocketFactory {

    static KeyStore keyStore;

    private final SSLSocketFactory delegate;

    public InvioTelematicoSocketFactory() throws CertificateException, KeyStoreException,
            NoSuchAlgorithmException, KeyManagementException, IOException {

        // Reading the field once means the null check and all later use see the same keystore,
        // even if the field is reassigned meanwhile.
        KeyStore ks = keyStore;
        if (ks == null)
            throw new KeyStoreException("keystore not loaded");

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        try {
            // The key entries must be protected by this password. A mismatch throws
            // UnrecoverableKeyException, which is rethrown below as KeyStoreException so the
            // constructor's throws list stays unchanged.
            kmf.init(ks, InvioTelematico.PWD.toCharArray());
        } catch (UnrecoverableKeyException e) {
            throw new KeyStoreException(e);
        }

        // Trust store: every certificate of the device keystore (its chain up to the CA)
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, and without it setCertificateEntry would throw
        // because the store is uninitialized.
        trusted.load(null, null);
        // The counter gives every copied certificate a unique alias. For example, a key entry with
        // a three-certificate chain followed by one trusted-certificate entry yields ca0, ca1, ca2
        // and ca3.
        int n = 0;
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
            String alias = e.nextElement();
            Certificate[] chain = ks.getCertificateChain(alias);
            // Trusted-certificate entries have no chain, so their single certificate is used
            // instead. Aliases with neither a chain nor a certificate are skipped.
            if (chain == null && ks.getCertificate(alias) != null)
                chain = new Certificate[]{ks.getCertificate(alias)};
            if (chain != null) {
                for (Certificate c : chain) {
                    trusted.setCertificateEntry("ca" + (n++), c);
                }
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);

        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default randomness source.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket, and autoClose decides whether closing the TLS
     * socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
