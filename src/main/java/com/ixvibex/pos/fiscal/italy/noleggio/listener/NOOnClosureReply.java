/*
 * Handles the rental server's replies after a closure by parsing check-status replies as a status
 * number and applying that status to the printer connection.
 */
package com.ixvibex.pos.fiscal.italy.noleggio.listener;

import android.content.Context;
import android.util.Log;

import com.ixvibex.core.CoreApplication;
import com.ixvibex.pos.fiscal.italy.noleggio.NOHTTPUtils;
import com.ixvibex.pos.fiscal.italy.noleggio.helper.NOHelper;

/**
 * Rental check made after the firmware diagnostics of a closure: applies the status the server
 * answers and, when it changed, saves it and reports it back to the server.
 */
public class NOOnClosureReply implements NOReplyListener {

    public NOOnClosureReply() {

    }

    @Override
    public void handleNoleggioResponse(String endpoint, Object response) {

        Context context = CoreApplication.getInstance();
        Log.d("RENTAL", "closure " + response);

        if (endpoint.equals("/api/v1/android-device/check-status")) {

            // The new status starts as the saved one, so a reply that is not a numeric String
            // keeps the saved status and triggers no save or send.
            int prevStatus = NOHelper.fetchNoleggioStatus(context);
            int newStatus = prevStatus;

            try {
                newStatus = Integer.parseInt((String) response);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The status is applied even when unchanged, so each check resets the connection's
            // flag.
            NOHelper.handleNoleggioOperativoStatus(newStatus);
            if (prevStatus != newStatus) {
                // This line runs only when parsing succeeded, so response is a String here. For
                // example, saved 0 and reply "2" blocks the connection, stores "2" and reports
                // status 2.
                NOHelper.updateNoleggioStatus(context, (String) response);
                // With this object as listener, the server's reply arrives back here on the status
                // endpoint and is only logged.
                NOHTTPUtils.sendStatus(this,
                        context,
                        false,
                        NOHTTPUtils.getSendStatusRequest(context, newStatus));
            }

        } else if (endpoint.equals("/api/v1/android-device/status")) {
            Log.d("RENTAL", "NOOnClosureReply > NoleggioOperativoStatus");
        }
    }

    @Override
    public void handleNoleggioError(String endpoint, String errore) {
        Log.e("RENTAL error", errore + "");
    }
}
