/*
 * Runs the rental status check without a screen, using the application context, and reacts to the
 * server replies. go sends the check-status request with this object as listener.
 * handleNoleggioResponse applies the returned status, and only when it differs from the stored one
 * does it save it and report it through the status endpoint. The reply to that report comes back
 * here too and is only logged. Errors from either request are only logged.
 */
package com.ixvibex.virtual_keyboard.noleggio;

import android.content.Context;
import android.util.Log;

import com.ixvibex.core.CoreApplication;
import com.ixvibex.pos.fiscal.italy.noleggio.NOHTTPUtils;
import com.ixvibex.pos.fiscal.italy.noleggio.helper.NOHelper;
import com.ixvibex.pos.fiscal.italy.noleggio.listener.NOReplyListener;

public class NOOnStartingReply implements NOReplyListener {

    public NOOnStartingReply() {

    }

    public void go() {
        Context context = CoreApplication.getInstance();
        NOHTTPUtils.checkStatus(
                this,
                context,
                false,
                NOHTTPUtils.getCheckStatusRequest(context)
        );
    }

    @Override
    public void handleNoleggioResponse(String endpoint, Object response) {

        Context context = CoreApplication.getInstance();
        Log.e("RENTAL", response + "");

        if (endpoint.equals("/api/v1/android-device/check-status")) {

            // Read before anything is saved, so a changed status can be detected.
            int prevStatus = NOHelper.fetchNoleggioStatus(context);
            int newStatus = NOHelper.StatusNormal;

            try {
                // A reply that is not a numeric String fails the cast or the parse; the failure is
                // caught and newStatus stays StatusNormal.
                newStatus = Integer.parseInt((String) response);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The status is applied on every check, even when it has not changed.
            NOHelper.handleNoleggioOperativoStatus(newStatus);
            // When the server returns the stored status, nothing is saved and no status request is
            // sent.
            if (prevStatus != newStatus) {
                //aggiorniamo la preferenza
                NOHelper.updateNoleggioStatus(context, (String) response);
                // inviamo i dati al server di noleggio
                NOHTTPUtils.sendStatus(this,
                        context,
                        false,
                        NOHTTPUtils.getSendStatusRequest(context, newStatus));
            }

        } else if (endpoint.equals("/api/v1/android-device/status")) {
            Log.d("RENTAL", "NoleggioOperativoOnStartingReply > NoleggioOperativoStatus");
        }

    }

    /**
     * Failures of either request are only logged, with no retry.
     */
    @Override
    public void handleNoleggioError(String endpoint, String errore) {
        Log.e("RENTAL error", errore);
    }

}
