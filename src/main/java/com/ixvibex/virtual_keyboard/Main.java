/*
 * Starts the fiscal service and then sends the user to login, validation or firmware screens
 * according to that service's state. State arrives in two ways: a local broadcast receiver
 * registered from onStart to onStop, and a direct read of the service's public fields once the
 * binding made in onResume connects; the binding is released in onPause. Both paths first test
 * posLab_check_fw, then whether the message holds the intercepted prompt, then the status
 * "running" or "updating", and otherwise just display any message. goToValidation maps each check
 * result to an activity, and goToLogin chooses LoginActivity or the NO check depending on
 * NOHelper.getSeriale.
 */
package com.ixvibex.virtual_keyboard;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvibex.pos.fiscal.italy.noleggio.helper.NOHelper;
import com.ixvibex.virtual_keyboard.service.FiscalService;

public class Main extends Activity implements ServiceConnection {
	/**
	 * The receiver routes any message containing this text to login, whatever the firmware check
	 * says.
	 */
	public static final String MESSAGE_TO_INTERCEPT= "Ripristino?";

	/**
	 * Action the receiver filters on; the two extra keys below name the status and message strings
	 * it reads from each broadcast.
	 */
	public static final String BROADCAST_ACTION = "com.ixvibex.pos.FISCAL_BROADCAST";
	public static final String EXTENDED_DATA_STATUS = "com.ixvibex.pos.FISCAL_STATUS";
	public static final String EXTENDED_DATA_MESSAGE = "com.ixvibex.pos.FISCAL_MESSAGE";
	
    private final static String LOG_TAG = Main.class.getSimpleName();
    private FiscalService fiscalService;
	/**
	 * Created again in every onStart and unregistered in onStop, so each registration is paired
	 * with one visible period of the activity.
	 */
	FiscalServiceWorkReceiver fiscalServiceWorkReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
		// start the Fiscal service
        Log.d(LOG_TAG, "start service FiscalService");
        Intent i = new Intent(getApplicationContext(), FiscalService.class);    
        // Starting the service on the application context keeps it running independently of the
        // bind and unbind cycle in onResume and onPause.
        getApplicationContext().startService(i);        
    }

    @Override
	protected void onStart() {
		// register for messages from the FiscalService
		IntentFilter mStatusIntentFilter = new IntentFilter(BROADCAST_ACTION);
		fiscalServiceWorkReceiver = new FiscalServiceWorkReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(fiscalServiceWorkReceiver,mStatusIntentFilter);
		super.onStart();
	}
    
    @Override
	protected void onResume() {
		super.onResume();
        
		// bind to FiscalService
		Intent intent = new Intent(this, FiscalService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then reads
		// its current state, which covers broadcasts sent before the receiver was registered.
		bindService(intent, this, Context.BIND_AUTO_CREATE);		
	}

	@Override
    protected void onPause() {
		super.onPause();
		// Pairs with the bind in onResume, so every resume makes a fresh binding and triggers
		// onServiceConnected again.
		unbindService(this);
    }

    @Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(fiscalServiceWorkReceiver);
		super.onStop();
	}
    
    private void showMessage(String main, String message){
    	// A null argument leaves its view unchanged, so a caller can update only the message line.
    	if(main != null){
    		TextView main_text_view = (TextView)findViewById(R.id.main_text_view);
    		main_text_view.setText(main);
    	}
    	if(message != null){
    		TextView message_text_view = (TextView)findViewById(R.id.message_text_view);
    		message_text_view.setText(message);
    	}    		
    }

	private class FiscalServiceWorkReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String status = intent.getStringExtra(EXTENDED_DATA_STATUS);
			String message = intent.getStringExtra(EXTENDED_DATA_MESSAGE);
			
			Log.d(LOG_TAG, "onReceive");
			Log.d(LOG_TAG, status);
			Log.d(LOG_TAG, (message!=null) ? message : "message is null");

			// The firmware branch runs only while bound, when the check has not succeeded and the
			// message is not the intercepted prompt; a check value not listed below matches no
			// case and does nothing.
			if(fiscalService != null && !fiscalService.posLab_check_fw.equals("POSLAB_CHECK_MATRICOLA_CHECK_SUCCESS") && (message == null || !message.contains(MESSAGE_TO_INTERCEPT))){
				switch(fiscalService.posLab_check_fw){
					case "POSLAB_CHECK_MATRICOLA_NEEDS_UPDATE_NO_VALIDATION":
					// No break here: the two update cases post the notification and then fall
					// through to goToValidation, which opens LoadValidationActivity for them.
					case "POSLAB_CHECK_MATRICOLA_NEEDS_UPDATE": showNotificationMessage(Main.this);
					case "POSLAB_CHECK_MATRICOLA_WRONG_MATRICOLA":
					case "POSLAB_CHECK_MATRICOLA_TOO_RECENT":
					case "POSLAB_CHECK_MATRICOLA_NEEDS_VALIDATION": {
						Log.d(LOG_TAG, fiscalService.posLab_check_fw);
						goToValidation(fiscalService.posLab_check_fw);
						break;
					}
					case "POSLAB_CHECK_MATRICOLA_UNKNOWN":{
						goToLogin();
						break;
					}
				}
			}
			else if(message != null && message.contains(MESSAGE_TO_INTERCEPT)){
				goToLogin();
			}
			else if(status.equals("running")){
				goToLogin();
			}
			else if(status.equals("updating")){
				showMessage(getString(R.string.updating_in_progress), message);
			}
			else if(message != null)
				showMessage(null, message);
		}
	}

    @Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The cast relies on FiscalService returning a FiscalServiceBinder from its bind call.
		this.fiscalService= ((FiscalService.FiscalServiceBinder)service).getService();	// identify the current service context
		
		// check if some message is present, and if the status has already been received aswell
		if(fiscalService != null && !fiscalService.posLab_check_fw.equals("POSLAB_CHECK_MATRICOLA_CHECK_SUCCESS") && (fiscalService.message == null || !fiscalService.message.contains(MESSAGE_TO_INTERCEPT))){
			switch(fiscalService.posLab_check_fw){
				case "POSLAB_CHECK_MATRICOLA_NEEDS_UPDATE_NO_VALIDATION":
				case "POSLAB_CHECK_MATRICOLA_NEEDS_UPDATE": showNotificationMessage(Main.this);
				case "POSLAB_CHECK_MATRICOLA_WRONG_MATRICOLA":
				case "POSLAB_CHECK_MATRICOLA_TOO_RECENT":
				case "POSLAB_CHECK_MATRICOLA_NEEDS_VALIDATION": {
					Log.d(LOG_TAG, fiscalService.posLab_check_fw);
					goToValidation(fiscalService.posLab_check_fw);
					break;
				}
				case "POSLAB_CHECK_MATRICOLA_UNKNOWN":{
					goToLogin();
					break;
				}
			}
		}
		else if(fiscalService != null && fiscalService.message != null && fiscalService.message.contains(MESSAGE_TO_INTERCEPT)){
			goToLogin();
			
		}
		else if(fiscalService != null && fiscalService.status.equals("running")){
			// action keeps -1 when posLab_check_fw matches none of the six values, for example
			// when the check succeeded; -1 then goes to login just like UNKNOWN.
			int action = -1;
			switch(fiscalService.posLab_check_fw){
				case "POSLAB_CHECK_MATRICOLA_NEEDS_UPDATE_NO_VALIDATION": action = 1; break;
				case "POSLAB_CHECK_MATRICOLA_NEEDS_UPDATE": action = 0; break;
				case "POSLAB_CHECK_MATRICOLA_WRONG_MATRICOLA": action = 2; break;
				case "POSLAB_CHECK_MATRICOLA_TOO_RECENT": action = 3; break;
				case "POSLAB_CHECK_MATRICOLA_NEEDS_VALIDATION": action = 4; break;
				case "POSLAB_CHECK_MATRICOLA_UNKNOWN": action = 5; break;
			}
			
			switch(action){
				case 0:
				// Cases 0 and 1 post the notification and fall through to validation, just like
				// the update cases above.
				case 1: showNotificationMessage(Main.this);
				case 2:
				case 3:
				case 4: {
					Log.d(LOG_TAG, fiscalService.posLab_check_fw);
					goToValidation(fiscalService.posLab_check_fw);
					break;
				}
				case -1:
				case 5:{
					goToLogin();
					break;
				}
				
			} 
		}
		else if(fiscalService != null && fiscalService.status.equals("updating"))
			showMessage(getString(R.string.updating_in_progress), fiscalService.message);
		else if(fiscalService.message != null)
			showMessage(null, fiscalService.message);
    }

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Clearing the reference makes the receiver's null check skip the firmware branch once the
		// connection drops.
		this.fiscalService= null;
	}
	
	private void goToLogin(){
		// With no seriale stored, the plain PIN screen opens; otherwise GoToLoginAfterNOCheck
		// takes over.
		if(NOHelper.getSeriale(this) == null)
			startActivity(new Intent(this, LoginActivity.class));
		else
			new GoToLoginAfterNOCheck(this).go();
	}
	
    private void goToValidation(String action){
    	// UNKNOWN loops back to goToLogin, and any value not listed, the success value included,
    	// starts nothing.
    	switch(action){
    		case "POSLAB_CHECK_MATRICOLA_NEEDS_UPDATE_NO_VALIDATION":
    		case "POSLAB_CHECK_MATRICOLA_NEEDS_UPDATE":{
    			startActivity(new Intent(Main.this, LoadValidationActivity.class));
    			break;
    		}
    		case "POSLAB_CHECK_MATRICOLA_NEEDS_VALIDATION":
    		case "POSLAB_CHECK_MATRICOLA_WRONG_MATRICOLA":{
    			startActivity(new Intent(Main.this, LoadValidationWithNoUpdateActivity.class));
    			break;
    		}
    		case "POSLAB_CHECK_MATRICOLA_TOO_RECENT":{
    			startActivity(new Intent(Main.this, FirmwareTooRecentActivity.class));
    			break;
    		}
    		case "POSLAB_CHECK_MATRICOLA_UNKNOWN":{
    			goToLogin();
    			break;
    		}
    	}    	
    }	
	
	public static void showNotificationMessage(Context c) {
        // Builds an auto-cancelling notification on the "miscellaneous" channel id; posting it
        // under FiscalService.ID_FIRMWARE_TO_UPDATE makes repeated calls replace one notification
        // rather than stack.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(c,"miscellaneous")
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle("Servizio fiscale")
                .setContentText("È consigliato aggiornare il firmware della cassa!")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setTicker("Servizio Fiscale").setAutoCancel(true);

        NotificationManager mnm = (NotificationManager)
                c.getSystemService(NOTIFICATION_SERVICE);
        mnm.notify(FiscalService.ID_FIRMWARE_TO_UPDATE, notification.build());
    }
}
