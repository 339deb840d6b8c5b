package com.ixvibex.pos.fiscal.italy.noleggio.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinter;

import java.lang.reflect.Method;

/**
 * Stato del noleggio operativo: verde (normale), giallo (avviso) e rosso (bloccato).
 * L'ultimo stato ricevuto dal server resta nelle preferenze, cosi' un dispositivo bloccato resta
 * bloccato anche senza rete.
 */
public class NOHelper {

    public static final int StatusNormal = 0;
    public static final int StatusBlocked = 2;

    private static final String NOLEGGIO_STATUS = "NOLEGGIO_OPERATIVO_STATUS";

    // proprieta' di sistema scritte sul dispositivo
    private static final String PROP_SERIALE_NOLEGGIO = "ro.boot.noleggio_sn";
    private static final String PROP_PART_NUMBER = "ro.boot.device_pn";

    /**
     * Matricola del contratto di noleggio, null quando il dispositivo non e' a noleggio.
     */
    public static String getSeriale(Context context) {
        String seriale = getSystemProperty(PROP_SERIALE_NOLEGGIO);
        if (seriale == null || seriale.trim().isEmpty())
            return null;
        return seriale.trim();
    }

    public static String getPartNumber() {
        return getSystemProperty(PROP_PART_NUMBER);
    }

    /**
     * Stato salvato; StatusNormal se non e' mai stato salvato o non e' un numero.
     */
    public static int fetchNoleggioStatus(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String status = sp.getString(NOLEGGIO_STATUS, null);
        int ret = StatusNormal;
        try {
            if (status != null)
                ret = Integer.parseInt(status);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void updateNoleggioStatus(Context context, String status) {
        SharedPreferences.Editor edt = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edt.putString(NOLEGGIO_STATUS, status);
        edt.commit();
    }

    /**
     * Con lo stato bloccato la connessione alla stampante non invia piu' nulla.
     */
    public static void handleNoleggioOperativoStatus(int status) {
        RCHFiscalPrinter printer = RCHFiscalPrinter.getInstance();
        if (printer != null && printer.printerConnection != null)
            printer.printerConnection.isNoleggioEnabled = status != StatusBlocked;
    }

    private static String getSystemProperty(String key) {
        String value = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            value = (String) get.invoke(null, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
