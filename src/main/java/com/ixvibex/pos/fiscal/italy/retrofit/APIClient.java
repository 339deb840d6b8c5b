/*
 * Creates a Retrofit instance from scratch on every call, re-reading the server URL preference and
 * reloading the asset certificate each time. Bodies are converted with Gson, and callbacks are
 * posted to the main thread. Any failure while building the trust setup surfaces as
 * IllegalStateException.
 */
package com.ixvibex.pos.fiscal.italy.retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit sul server BigStore (preferenza BIGSTORE_URL), che accetta solo il certificato
 * ssl/update-server.example.crt degli asset.
 */
public class APIClient {

    private static final String DEFAULT_BIGSTORE_URL = "https://rchbigstore.com";

    public static Retrofit getClient(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("BIGSTORE_URL", DEFAULT_BIGSTORE_URL);
        if (!url.endsWith("/"))
            url += "/";

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            X509TrustManager trustManager = createTrustManager(context);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered. The null
            // SecureRandom selects the default source.
            sslContext.init(null, new X509TrustManager[]{trustManager}, null);
            // OkHttp is given the matching trust manager together with the factory.
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (Exception e) {
            // senza il certificato non si parla con il server
            throw new IllegalStateException(e);
        }

        // le risposte arrivano sul thread principale: i listener mostrano dialog e aprono activity
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Executor mainThread = new Executor() {
            @Override
            public void execute(Runnable command) {
                // Posting to the main looper runs each callback after the main thread's queued
                // work.
                mainHandler.post(command);
            }
        };

        return new Retrofit.Builder()
                .baseUrl(url)
                .client(builder.build())
                .callbackExecutor(mainThread)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    // trust manager che accetta solo il certificato negli asset
    private static X509TrustManager createTrustManager(Context ctx) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = ctx.getAssets().open("ssl/update-server.example.crt");
        Certificate ca;
        // The finally block closes the asset stream even when the certificate fails to parse.
        try {
            ca = cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates the empty store that setCertificateEntry requires.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        // The cast relies on the default factory returning an X509TrustManager as its first trust
        // manager.
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }
}
