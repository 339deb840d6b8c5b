/*
 * Stops FiscalService when it receives the stop action. Every other action is only logged.
 */
package com.ixvibex.virtual_keyboard.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvibex.virtual_keyboard.service.FiscalService;

public class OnStopReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = OnStopReceiver.class.getSimpleName();
    /**
     * Broadcasts must carry exactly this action string to stop the service.
     */
    private static final String ACTION_STOP_SERVICE = "com.ixvibex.virtual_keyboard.action.STOP_FISCAL_SERVICE";
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(LOG_TAG, "on receive: " + intent.getAction());
        if(ACTION_STOP_SERVICE.equals(intent.getAction())) {
        	Log.d(LOG_TAG, "service stop was requested");
        	// Stopping a service that is not running is handled by Android.
        	context.stopService(new Intent(context, FiscalService.class));
        }
    }
}
