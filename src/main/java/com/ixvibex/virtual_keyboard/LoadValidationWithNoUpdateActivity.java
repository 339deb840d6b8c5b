/*
 * Completes firmware validation without writing any firmware file. The technician either validates
 * online through ValidationUtils or loads an encrypted validation file, which is decrypted, parsed
 * as JSON and matched against the expected version and the stored serial number. Either success
 * leads to saveFw, which records the validation, updates the stored validation file for the serial
 * number and shows a restart button. Skip goes to login and reload restarts the application.
 */
package com.ixvibex.virtual_keyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvibex.pos.fiscal.italy.KeyStoreLoadedListener;
import com.ixvibex.pos.fiscal.italy.data.validation.ValidationResponseRequest;
import com.ixvibex.virtual_keyboard.service.FiscalServiceHelper;
import com.ixvibex.virtual_keyboard.utils.AESUtils;
import com.ixvibex.virtual_keyboard.utils.FileUtil;
import com.ixvibex.virtual_keyboard.utils.RchUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;

public class LoadValidationWithNoUpdateActivity extends Activity implements KeyStoreLoadedListener, ValidationUtils.ValidationResultInterface {
	
	/**
	 * Path of the last validation file returned by the picker, set in onActivityResult.
	 */
	private String ValidationFilePath = "";
	Button onlinevalidationbutton;
	Button importButton;
	Button skipButton;
	Button reloadButton;
	Button updateFwButton;
	EditText technicianFiscalCode;
	EditText technicianVatCode;
	TextView validationRequired;
	TextView restartRequired;
	/**
	 * Request code for MediaSDActivity; onActivityResult ignores results with any other code.
	 */
	protected static final int INI_REQUEST = 1;
	
	private static final String LOG_TAG = LoadValidationWithNoUpdateActivity.class.getSimpleName();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Log.d(LOG_TAG, "onCreate");

        setContentView(R.layout.validation_layout);
        
        technicianFiscalCode = (EditText) findViewById(R.id.technician_fiscal_code);
        technicianFiscalCode.setHint(R.string.fiscal_code);
        technicianVatCode = (EditText) findViewById(R.id.technician_vat_code);
        technicianVatCode.setHint(R.string.vat_code);
		
		validationRequired = (TextView) findViewById(R.id.validationrequired);
        validationRequired.setText("La versione di firmware non \u00e8 validata.\n" +
        "\u00c8 necessario eseguire la validazione per utilizzare A-Touch System.");
		
		restartRequired = (TextView) findViewById(R.id.restartrequired);
		
        importButton = (Button) findViewById(R.id.loadvalidationbutton);
		importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {                
                // Opens the picker directly; the decrypted file is checked in onActivityResult.
                openFile();
            }
        });
        
        onlinevalidationbutton = (Button) findViewById(R.id.onlinevalidationbutton);
        onlinevalidationbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // This activity is both the context and the callback that receives
                // validationResult or handleError.
                ValidationUtils.onlineValidation(LoadValidationWithNoUpdateActivity.this, LoadValidationWithNoUpdateActivity.this);
            }
        });
		
		skipButton = (Button) findViewById(R.id.skipbutton);
		skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                goToLogin();
            }
        });
        
        reloadButton = (Button) findViewById(R.id.reloadbutton);
        
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Utils.restartApplication(LoadValidationWithNoUpdateActivity.this);
            }
        });
        
        updateFwButton = (Button) findViewById(R.id.updatefwbutton);
        updateFwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Runs saveFw on a manual press; the file and online paths also call it themselves
                // after a successful check.
                saveFw();
            }
        });
		
    }
	
	/**
	 * Switches the screen to the restart prompt before writing anything. Both write results are
	 * only logged, so the prompt appears even if a write fails.
	 */
	private void saveFw() {
        technicianFiscalCode.setVisibility(View.GONE);
        technicianVatCode.setVisibility(View.GONE);
        updateFwButton.setVisibility(View.GONE);
        validationRequired.setVisibility(View.GONE);
        restartRequired.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.VISIBLE);
        restartRequired.setText("Premere il pulsante sottostante per completare il processo di validazione.");

        // write validation file
        boolean success = ValidationUtils.writeValidation(this, true);
        Log.d(LOG_TAG, "validation result: " + success);

        // The serial number comes from the same preference that ValidateValidationFile compares
        // against.
        String matricola = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("STORED_MATRICOLA", null);
        // update the stored validation file for this serial number
        success = matricola != null ? FiscalServiceHelper.updateValidationFile(matricola, "70002") : false;
        Log.d(LOG_TAG, "validation saved: " + success);
	}
    
    private void goToLogin() {
        GoToLoginAfterNOCheck goTo = new GoToLoginAfterNOCheck(this);
        goTo.go();
    }
	
	private void openFile() {
        Intent in = new Intent(LoadValidationWithNoUpdateActivity.this, MediaSDActivity.class);
        in.putExtra("action", MediaSDActivity.SEARCH_INI);
        startActivityForResult(in, INI_REQUEST);
	}
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INI_REQUEST) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                String filePath = data.getStringExtra("fileName");
                if (filePath != null) {
                    Log.d(LOG_TAG, filePath);
                    ValidationFilePath = filePath;
					File validationFile = new File(ValidationFilePath);
					StringBuilder rawFile = new StringBuilder();
					// Each byte is widened to a char to build the string that AESUtils.decrypt
					// takes; null means decoding failed.
					byte[] byteArray = FileUtil.readContentIntoByteArray(validationFile);
					for(int j=0;j<byteArray.length;j++){
						rawFile.append((char)byteArray[j]);
					}											
					String content = AESUtils.decrypt(rawFile.toString());
					if (content != null)
						Log.d(LOG_TAG, content);
					else
						Log.d(LOG_TAG, "Errore nella decodifica");
					try {
						//fetching data from file
						if (content != null && ValidateValidationFile(content)) {
							Log.d(LOG_TAG, "Validation file Valid!");
							importButton.setVisibility(View.GONE);
							onlinevalidationbutton.setVisibility(View.GONE);
							skipButton.setVisibility(View.GONE);
                            saveFw();
						} else {
							Log.d(LOG_TAG, "Validation file Not Valid!");
							errorToast(LoadValidationWithNoUpdateActivity.this, R.string.wrong_validation_file);
						}
					} catch (IOException e) {
						// Malformed JSON from the parser ends here and shows the same wrong-file
						// toast as a mismatch.
						e.printStackTrace();
						errorToast(LoadValidationWithNoUpdateActivity.this, R.string.wrong_validation_file);
					}
                }
            }
        }
    }
	
	/**
	 * Returns true only when InstalledVersion equals the dotted form of "70002" and SerialNumber
	 * equals the extended form of STORED_MATRICOLA; a missing serial number gives false.
	 */
	private boolean ValidateValidationFile(String fileContent) throws IOException {
		ObjectMapper validationFileMapper = new ObjectMapper();
		ValidationFile validationFile = validationFileMapper.readValue(fileContent, ValidationFile.class);
		String installedVersion = RchUtil.FwVersionExtendedToDotted("70002");
		String matricola = PreferenceManager.getDefaultSharedPreferences(this).getString("STORED_MATRICOLA", null);
		return (validationFile.InstalledVersion.equals(installedVersion) &&
				matricola != null &&
				validationFile.SerialNumber.equals(RchUtil.SerialNumberToExtended(matricola)));
    }
	
	@Override
	public void OnKeyStoreLoaded(KeyStore keyStore) {
		Log.d(LOG_TAG, keyStore.toString());
	}
	
	/**
	 * Static helper that inflates error_toast, applies Roboto Light from assets and shows a long
	 * toast 50 px above the bottom.
	 */
	public static void errorToast(Context context, int messageId){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View toastView = inflater.inflate(R.layout.error_toast, null);		

		Typeface roboto = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto-Light.ttf");
		TextView toastText = (TextView) toastView.findViewById(R.id.error_toast_text);
		toastText.setText(context.getString(messageId));		
		toastText.setTypeface(roboto);		

		Toast toast = new Toast(context);
		toast.setGravity(Gravity.BOTTOM, 0, 50);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastView);
		toast.show();
	}

    /**
     * Success callback of online validation: hides the choice buttons and completes through
     * saveFw.
     */
    @Override
    public void validationResult(ValidationResponseRequest result) {
        Log.d(LOG_TAG, "Validation online OK!");
        importButton.setVisibility(View.GONE);
        onlinevalidationbutton.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        saveFw();
    }

    /**
     * Error callback of online validation. The error code line is added only for a positive
     * errorCode.
     */
    @Override
    public void handleError(int errorCode, String errorMsg) {
        Log.e("ValidationWithNoUpdate", "errorCode: " + errorCode + ", errorMsg: " + errorMsg);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoadValidationWithNoUpdateActivity.this);
        alertDialog.setTitle("Validazione online");
        String header = "Errore durante il processo di validazione online del firmware\n";
        if(errorCode > 0)
            header += "Codice errore: " + errorCode + "\n";
        alertDialog.setMessage(header +  "Messaggio: " + errorMsg );
        alertDialog.setPositiveButton("Ok", null);
        alertDialog.create().show();
    }
}
