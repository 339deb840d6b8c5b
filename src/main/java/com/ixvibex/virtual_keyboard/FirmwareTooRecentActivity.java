/*
 * Reuses the validation layout to tell the user that the virtual keyboard version is wrong and
 * must be updated. The import, online validation and firmware update buttons are hidden. Only the
 * skip button stays active, and it hands control to GoToLoginAfterNOCheck, which chooses between
 * the rental screen and login.
 */
package com.ixvibex.virtual_keyboard;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FirmwareTooRecentActivity extends Activity {

    private static final String LOG_TAG = FirmwareTooRecentActivity.class.getSimpleName();
    Button importButton;
    Button onlinevalidationbutton;
    Button updateFwButton;
    Button skipButton;
    TextView validationRequired;
    TextView restartRequired;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");

        // The validation-required text view is overwritten with the version warning; all other
        // controls come from the same validation_layout.
        setContentView(R.layout.validation_layout);
        validationRequired = (TextView) findViewById(R.id.validationrequired);
        validationRequired.setText("La versione di virtual keyboard non è corretta.\n" +
                "Aggiornare la virtual keyboard alla versione disponibile più recente per utilizzare A-Touch System.");
        restartRequired = (TextView) findViewById(R.id.restartrequired);

        importButton = (Button) findViewById(R.id.loadvalidationbutton);
        importButton.setVisibility(View.GONE);
        onlinevalidationbutton = (Button) findViewById(R.id.onlinevalidationbutton);
        onlinevalidationbutton.setVisibility(View.GONE);
        skipButton = (Button) findViewById(R.id.skipbutton);
        // Tapping skip starts the rental status check without finishing this activity, so it stays
        // beneath whichever screen opens next.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLogin();
            }
        });
        updateFwButton = (Button) findViewById(R.id.updatefwbutton);
        updateFwButton.setVisibility(View.GONE);
    }

    private void goToLogin(){
        GoToLoginAfterNOCheck goToLoginAfterNOCheck = new GoToLoginAfterNOCheck(this);
        goToLoginAfterNOCheck.go();
    }
}
