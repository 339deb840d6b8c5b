/*
 * Screen that activates the rental device on demand. The button sends a check-status request
 * signed from the stored serial number and the part number. A blocked reply shows an error and
 * stops there. Any other status is saved, applied and reported through the status endpoint,
 * whatever the previous status was. The status reply, or a failure of that second request, ends in
 * a dialog that restarts the application. The options menu opens a password dialog that guards the
 * preferences screen.
 */
package com.ixvibex.virtual_keyboard.noleggio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvibex.pos.fiscal.italy.data.noleggio.CheckStatusADRequest;
import com.ixvibex.pos.fiscal.italy.noleggio.NOAESUtils;
import com.ixvibex.pos.fiscal.italy.noleggio.NOHTTPUtils;
import com.ixvibex.pos.fiscal.italy.noleggio.helper.NOHelper;
import com.ixvibex.pos.fiscal.italy.noleggio.listener.NOReplyListener;
import com.ixvibex.pos.fiscal.italy.virtual_keyboard.PasswordDialog;
import com.ixvibex.pos.fiscal.italy.virtual_keyboard.PrefsActivity;
import com.ixvibex.virtual_keyboard.R;
import com.ixvibex.virtual_keyboard.Utils;
import com.ixvibex.virtual_keyboard.utils.RchUtil;

public class NoleggioOperativoActivity extends FragmentActivity
        implements NOReplyListener,
        PasswordDialog.PasswordDialogListener {


    private static final String LOG_TAG = NoleggioOperativoActivity.class.getSimpleName();
    /**
     * Assigned in onCreate; only its click listener uses it.
     */
    Button noleggioButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.noleggio_operativo_layout);

        //bottone per attivare il noleggio
        noleggioButton = (Button) findViewById(R.id.noleggio_button);
        // Each click starts a new check, so repeated taps send repeated requests.
        noleggioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //recuperiamo la matricola
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NoleggioOperativoActivity.this);
                // The stored serial number is converted to its extended form before use, so the
                // signature covers the extended string.
                String matricola = RchUtil.SerialNumberToExtended(sp.getString("STORED_MATRICOLA", null));
                String partNumber = Utils.getPartNumber();
                CheckStatusADRequest request = new CheckStatusADRequest();
                request.serialNumber = matricola;
                request.partNumber = partNumber;
                // The signature is the encryption of the serial number followed directly by the
                // part number, with no separator.
                request.signature = NOAESUtils.encrypt(matricola + partNumber);
                // The activity is both the listener and the context, so the replies come back to
                // handleNoleggioResponse and handleNoleggioError below.
                NOHTTPUtils.checkStatus(NoleggioOperativoActivity.this,NoleggioOperativoActivity.this,true,request);
            }
        });

    }

    /**
     * Called for both endpoints; the check-status reply triggers the status report, whose own
     * reply ends the flow.
     */
    @Override
    public void handleNoleggioResponse(String endpoint, Object response) {
        Log.e("RENTAL", response + "");

        if (endpoint.equals("/api/v1/android-device/check-status")) {
            // StatusNormal is the default when the reply cannot be parsed, so an unreadable reply
            // still activates the device.
            int newStatus = NOHelper.StatusNormal;
            try{
                newStatus = Integer.parseInt((String)response);
            }catch (Exception e){
                e.printStackTrace();
            }

            //controlliamo lo stato del dispositivo
            if(newStatus == NOHelper.StatusBlocked){
                // Returning here means a blocked device is neither saved, applied nor reported.
                createErrorDialog(getString(R.string.warning), getString(R.string.device_not_operational));
                return;
            } else {
                //non è bloccato , lo attiviamo a prescindere
                NOHelper.updateNoleggioStatus(this,newStatus+"");
                // The status is saved first, then applied locally, then sent to the server.
                NOHelper.handleNoleggioOperativoStatus(newStatus);
                NOHTTPUtils.sendStatus(
                    this,
                    this,
                    true,
                    NOHTTPUtils.getSendStatusRequest(this,newStatus)
                );
            }
        } else if (endpoint.equals("/api/v1/android-device/status")) {
            //in questo caso siamo andati a buon fine, quindi possiamo far partire le operazioni
            createSuccessDialog();
        }
    }

    /**
     * A failed check stops activation. A failed status report still counts as success, because the
     * status was already saved and applied.
     */
    @Override
    public void handleNoleggioError(String endpoint, String errore) {
        Log.e("RENTAL error", errore);
        //in questo caso non possiamo diventare operativi
        if(endpoint.equals("/api/v1/android-device/check-status")){
            // The message joins the check-connection text, a blank line, the error label and the
            // raw error text.
            createErrorDialog(getString(R.string.communication_server_error),
                    getString(R.string.check_connection)+"\n\n"+getString(R.string.error)+":\n"+errore);
        } else if(endpoint.equals("/api/v1/android-device/status")){
            //in questo secondo caso abbiamo terminato tutto, non siamo riusciti a causa dell'invio del con il server , ma abbiamo aggiornato il nostro stato
            //in questo caso possiamo divendare operativi
            createSuccessDialog();
        }
    }

    /**
     * Plain dialog whose only button dismisses it, leaving the screen in place.
     */
    private void createErrorDialog(String error_title, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(error_title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(com.ixvibex.core.R.string.ok),(dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The continue button restarts the whole application, so the new status takes effect from
     * startup.
     */
    private void createSuccessDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.success));
        builder.setMessage(getString(R.string.device_now_working));
        builder.setPositiveButton(getString(R.string.continue_lb),(dialog, which) -> Utils.restartApplication(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.ixvibex.pos.fiscal.italy.R.menu.main, menu);
        // The sync date item from the shared menu is hidden on this screen.
        menu.findItem(com.ixvibex.pos.fiscal.italy.R.id.sync_date).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Other menu items fall through to the default handling.
        if (id == com.ixvibex.pos.fiscal.italy.R.id.settings) {
            DialogFragment newFragment = new PasswordDialog();
            newFragment.show(getSupportFragmentManager(), "password");
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback from PasswordDialog, which this activity implements.
     */
    @Override
    public void onPasswordConfirmationClick(DialogFragment dialogFragment, String password) {
        // A matching password opens the preferences screen; any other value shows a wrong-password
        // dialog.
        if (password.equals("777")) {
            startActivity(new Intent(this, PrefsActivity.class));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(com.ixvibex.pos.fiscal.italy.R.string.password_dialog_title)
                    .setMessage(com.ixvibex.pos.fiscal.italy.R.string.wrong_password)
                    .setPositiveButton(com.ixvibex.core.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancels the dialog
                            dialog.cancel();
                        }
                    });
            builder.create();
            builder.show();
        }
    }

    /**
     * Aborting only closes the password dialog.
     */
    @Override
    public void onPasswordAbortClick(DialogFragment dialogFragment) {
        dialogFragment.dismiss();
    }
}
