package com.ixvibex.pos.fiscal.italy.invio_telematico;

import android.util.Log;

/**
 * Outcome of a post to the tax agency, as the printer is told it: result 'O' when the document
 * was accepted (200), 'K' otherwise, and the HTTP code as three characters (-1, no answer, gives
 * "-01").
 */
public class CorrispettiviServerResponse {

    private static final String LOG_TAG = "CorrispettiviResponse";

    int code;

    public CorrispettiviServerResponse(int code, String body) {
        this.code = code;
    }

    /**
     * Describes the code and logs the description.
     */
    public String getMessage(int code) {

        String message;
        switch (code) {
            case 200:
                message = "Documento accettato";
                break;
            case 406:
                message = "Documento scartato";
                break;
            case 409:
                message = "Documento gia' trasmesso";
                break;
            case 500:
                message = "Errore del server o firma della risposta non valida";
                break;
            case -1:
                message = "Server non raggiungibile";
                break;
            default:
                message = "Errore " + code;
                break;
        }
        Log.d(LOG_TAG, code + " " + message);
        LogFile.write("Server response " + code + " " + message);
        return message;
    }

    public byte getResult() {
        return (byte) (code == 200 ? 'O' : 'K');
    }

    public String getResponseCode() {
        return String.format("%03d", code);
    }
}
