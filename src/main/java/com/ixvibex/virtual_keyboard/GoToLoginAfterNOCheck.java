/*
 * Decides which screen follows: the rental activity or login. go reads the stored rental status,
 * and a blocked device goes straight to the rental screen. Otherwise an NOGetStatusTask reads the
 * printer, and a receipt progressive of 0 triggers a check-status HTTP call. If the server returns
 * a different status, it is stored and sent back with a send-status call before the next screen
 * opens. Printer or network errors fall back to the stored status or to StatusNormal. All
 * callbacks arrive through the two listener interfaces this class implements.
 */
package com.ixvibex.virtual_keyboard;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvibex.pos.fiscal.italy.noleggio.NOHTTPUtils;
import com.ixvibex.pos.fiscal.italy.noleggio.helper.NOHelper;
import com.ixvibex.pos.fiscal.italy.noleggio.listener.NOGetStatusListener;
import com.ixvibex.pos.fiscal.italy.noleggio.listener.NOReplyListener;
import com.ixvibex.pos.fiscal.italy.noleggio.task.NOGetStatusTask;
import com.ixvibex.pos.fiscal.italy.retrofit.APIInterface;
import com.ixvibex.virtual_keyboard.noleggio.NoleggioOperativoActivity;

public class GoToLoginAfterNOCheck implements NOReplyListener, NOGetStatusListener {

    Context context;

    public GoToLoginAfterNOCheck(Context context) {
        this.context = context;
    }

    public void go() {
        //read the stored noleggio operativo status
        int noStatus = NOHelper.fetchNoleggioStatus(context);
        //handle blocked device status
        NOHelper.handleNoleggioOperativoStatus(noStatus);
        // handleNoleggioOperativoStatus runs before this branch, so it applies even when the
        // printer check is skipped.
        if (noStatus == NOHelper.StatusBlocked)
            openNextActivity(noStatus);
        else
            new NOGetStatusTask(context, this).execute();
    }

    @Override
    public void handleNoleggioResponse(String url, Object response) {
        Log.e("RENTAL", "" + response);

        // Both HTTP calls report to this same listener, so the endpoint path tells which request
        // this reply answers.
        if (url.equals(APIInterface.NoleggioOperativoCheckStatus)) {

            if (response instanceof String) {
                // fetch the stored status
                int oldStatus = NOHelper.fetchNoleggioStatus(context);
                // A reply that is not a number leaves the new status at StatusNormal, so "abc" is
                // handled as normal.
                int newStatus = NOHelper.StatusNormal;

                try {
                    newStatus = Integer.parseInt((String) response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //handle the new status
                NOHelper.handleNoleggioOperativoStatus(newStatus);

                if (oldStatus != newStatus) {
                    // response status is different from the stored one => send a status message
                    NOHelper.updateNoleggioStatus(context, (String) response);
                    // The next screen opens only after the send-status reply arrives in the
                    // NoleggioOperativoStatus branch below, which rereads the status just stored.
                    NOHTTPUtils.sendStatus(this, context, true, NOHTTPUtils.getSendStatusRequest(context, newStatus));
                } else {
                    //go to the next activity
                    openNextActivity(newStatus);
                }
            }
        } else if (url.equals(APIInterface.NoleggioOperativoStatus)) {
            openNextActivity(NOHelper.fetchNoleggioStatus(context));
        }
    }

    @Override
    public void handleNoleggioError(String url, String error) {
        Log.e("RENTAL error", error);
        // On any HTTP failure, the last stored status decides the next screen.
        openNextActivity(NOHelper.fetchNoleggioStatus(context));
    }

    @Override
    public void statusResult(boolean isOnline) {
        // isOnline is true only when the receipt progressive was 0, as computed by
        // NOGetStatusTask; otherwise the server is not contacted and the screen is chosen as for
        // StatusNormal.
        if (isOnline) {
            //send a checkstatus http request message
            NOHTTPUtils.checkStatus(this, context, true, NOHTTPUtils.getCheckStatusRequest(context));
        } else
            openNextActivity(NOHelper.StatusNormal);
    }

    @Override
    public void readStatusError() {
        openNextActivity(NOHelper.StatusNormal);
    }

    private void openNextActivity(int status) {
        Intent nextIntent;
        // Only StatusBlocked leads to the rental activity; every other status value opens login.
        if (status == NOHelper.StatusBlocked) {
            nextIntent = new Intent(context, NoleggioOperativoActivity.class);
        } else {
            nextIntent = new Intent(context, LoginActivity.class);
        }
        context.startActivity(nextIntent);
    }
}
