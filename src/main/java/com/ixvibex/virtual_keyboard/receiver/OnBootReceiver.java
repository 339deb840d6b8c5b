/*
 * Starts FiscalService when the device finishes booting, unless the autorun preference is turned
 * off. Every other action it receives is only logged.
 */
package com.ixvibex.virtual_keyboard.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixvibex.virtual_keyboard.service.FiscalService;

public class OnBootReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = OnBootReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(LOG_TAG, "on receive: " + intent.getAction());
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
        	Log.d(LOG_TAG, "boot completed");
        	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            // A missing preference counts as enabled, so the service starts on a fresh install.
            boolean autorun = sharedPref.getBoolean("FISCAL_SERVICE_AUTORUN", true);
            Log.d(LOG_TAG, "Fiscal service autorun is " + (autorun ? "enabled" : "disabled"));
            if (autorun) {
            	Log.d(LOG_TAG, "start service " + FiscalService.class.getSimpleName());
            	// The service starts only after boot completes; nothing stops it here if autorun
            	// is turned off later.
            	context.startService(new Intent(context, FiscalService.class));
        	}
        }
    }
}
