/*
 * Runs a firmware update that is gated by a validation check. Both validation buttons first read
 * the fiscal printer's RT status on a background task. Unless the RT mode blocks the update, the
 * flow then either runs online validation or opens a picker for an encrypted validation file. A
 * picked file is decrypted, parsed as JSON and matched against the expected firmware version and
 * the stored serial number; on a match the technician types fiscal and VAT codes. Both routes end
 * in saveFw, which writes a command header plus the platform's firmware listing from assets to
 * external storage and switches the screen to a restart prompt.
 */
package com.ixvibex.virtual_keyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvibex.core.platform.Platform;
import com.ixvibex.pos.fiscal.italy.KeyStoreLoadedListener;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinter;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterConnectionListener;
import com.ixvibex.pos.fiscal.italy.data.validation.ValidationResponseRequest;
import com.ixvibex.virtual_keyboard.utils.AESUtils;
import com.ixvibex.virtual_keyboard.utils.FileUtil;
import com.ixvibex.virtual_keyboard.utils.RchUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStore;

public class LoadValidationActivity extends Activity implements KeyStoreLoadedListener, ValidationUtils.ValidationResultInterface {
	
	/**
	 * Path of the last validation file returned by the picker, set in onActivityResult before the
	 * file is read.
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
	 * Request code passed to MediaSDActivity; onActivityResult ignores results that carry any
	 * other code.
	 */
	protected static final int INI_REQUEST = 1;
	
	private final String mainMessage = "\u00c9 disponibile una nuova versione di firmware (versione 7.0.2)";
	/**
	 * Notification taken from the last parsed validation file, or null when that field is missing
	 * or empty. The update button passes it to saveFw as the fifth command line, and
	 * onActivityResult requires it to be non-null before showing the technician fields.
	 */
	private String provvedimento = null;
	/**
	 * Written by GetRTstatusTask only after a successful RT read: true when rtMode is 0 or 2.
	 * While true, the task hides both validation buttons instead of continuing.
	 */
	private boolean mfMode = false;
	
	/**
	 * Asset names of the firmware listings; saveFw picks one by platform.
	 */
	private static final String FIRMWARE_FILE_NAME_WALLE = "WALLE8T_v702(AF).lst";
	private static final String FIRMWARE_FILE_NAME_ABOX = "ABox_v702(AF).lst";
	private static final String FIRMWARE_FILE_NAME_LDP03 = "LDP03_v702(AF).lst";
	
	private static final String LOG_TAG = LoadValidationActivity.class.getSimpleName();
	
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
        validationRequired.setText(mainMessage);
		
		restartRequired = (TextView) findViewById(R.id.restartrequired);

		onlinevalidationbutton = (Button) findViewById(R.id.onlinevalidationbutton);
        onlinevalidationbutton.setText("Avvia validazione online e aggiornamento");
        onlinevalidationbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // true makes the task start online validation once the RT status has been read.
                new GetRTstatusTask(LoadValidationActivity.this, true).execute();
            }
        });
        
        importButton = (Button) findViewById(R.id.loadvalidationbutton);
        importButton.setText("Carica file di validazione e aggiornamento");
		importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // false makes the task open the file picker once the RT status has been read.
                new GetRTstatusTask(LoadValidationActivity.this, false).execute();
            }
        });
		
		skipButton = (Button) findViewById(R.id.skipbutton);
        skipButton.setText("Salta per ora");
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
                Utils.restartApplication(LoadValidationActivity.this);
            }
        });
        
        updateFwButton = (Button) findViewById(R.id.updatefwbutton);
        updateFwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // Reached only after a validation file was accepted, so provvedimento holds
                    // that file's notification; the two codes come from what the technician typed.
                    saveFw(technicianFiscalCode.getText().toString(),
							technicianVatCode.getText().toString(),
							"IT",
							provvedimento);
                } catch (IOException e) {
                    // An IOException from file creation or the asset read ends here with a toast,
                    // and the screen stays as it was.
                    e.printStackTrace();
                    Toast.makeText(LoadValidationActivity.this, "Errore nella creazione del file di aggiornamento. Riprovare!", Toast.LENGTH_LONG).show();
                }
            }
        });
		
    }
	
	/**
	 * The caller supplies the codes either from the technician fields or from an online validation
	 * response.
	 */
	private void saveFw(final String fiscalCode, final String vatCode, final String countryCode, final String provvedimento) throws IOException {
		Log.d(LOG_TAG, "" + RchUtil.checkCF(fiscalCode));
		Log.d(LOG_TAG, "" + RchUtil.checkPI(vatCode));
		
		// Both codes must pass the RchUtil checks. Otherwise only an error toast is shown and
		// nothing is written.
		if (RchUtil.checkCF(fiscalCode) && RchUtil.checkPI(vatCode)) {
			Log.d(LOG_TAG, Environment.getExternalStorageDirectory().getPath()+"/cache/commands.bin");
		
			File fwFile = new File(Environment.getExternalStorageDirectory().getPath()+"/cache/commands.bin");
			
			// An old file is removed and the parent folder is created before the new file, so the
			// FileWriter below finds an existing directory.
			if(fwFile.exists())
				fwFile.delete();
				
			//Creazione cartella contenente il file contenente il firmware
			fwFile.getParentFile().mkdirs();
			
			//Creazione file contentente il firmware
			fwFile.createNewFile();
			
			
			// The header has five lines: a bare first line, then the upper-cased fiscal code, the
			// upper-cased VAT code, the country code and provvedimento, each wrapped in
			// parentheses.
			String command = "=C991/$0/*0\n";
			command += "=C991/$0/*1/("+fiscalCode.toUpperCase()+")\n";
			command += "=C991/$0/*2/("+vatCode.toUpperCase()+")\n";
			command += "=C991/$0/*3/("+countryCode+")\n";
			command += "=C991/$0/*4/("+provvedimento+")\n";

			String fileName = "";
			// A WallE platform gets the WALLE listing, ABOX3 gets the LDP03 listing, and any other
			// platform falls back to the ABox listing.
			if (Platform.isWallE())
				fileName = FIRMWARE_FILE_NAME_WALLE;
			else if (Platform.isABOX3())
				fileName = FIRMWARE_FILE_NAME_LDP03;
			else
				fileName = FIRMWARE_FILE_NAME_ABOX;

			// The whole listing is read into memory and written after the header, so the file
			// holds the five command lines followed by the firmware data.
			String data = FileUtil.readInputStreamToString(getAssets().open(fileName));
			
			FileWriter createCommand = new FileWriter(fwFile);
			try {
				createCommand.write(command);
				createCommand.flush();
				createCommand.write(data);
				createCommand.flush();
			} finally {
				createCommand.close();
			}
			
			// On failure the initial choice screen is restored. On success every control is hidden
			// except the restart message and the reload button.
			if (!fwFile.exists()){
				Log.e(LOG_TAG, "File di aggiornamento non creato");
				Toast.makeText(LoadValidationActivity.this, "Errore nella creazione del file di aggiornamento. Riprovare!", Toast.LENGTH_LONG).show();
				
				validationRequired.setVisibility(View.VISIBLE);
				importButton.setVisibility(View.VISIBLE);
				onlinevalidationbutton.setVisibility(View.VISIBLE);
				skipButton.setVisibility(View.VISIBLE);
				technicianFiscalCode.setVisibility(View.GONE);
				technicianVatCode.setVisibility(View.GONE);
				updateFwButton.setVisibility(View.GONE);
			}else{
				technicianFiscalCode.setVisibility(View.GONE);
				technicianVatCode.setVisibility(View.GONE);
				updateFwButton.setVisibility(View.GONE);
				validationRequired.setVisibility(View.GONE);
				onlinevalidationbutton.setVisibility(View.GONE);
				skipButton.setVisibility(View.GONE);
				importButton.setVisibility(View.GONE);
				restartRequired.setVisibility(View.VISIBLE);
				reloadButton.setVisibility(View.VISIBLE);
			}
		} else {
			errorToast(LoadValidationActivity.this, R.string.cf_pi_error);
		}
	}
    
    private void goToLogin() {
        GoToLoginAfterNOCheck goTo = new GoToLoginAfterNOCheck(this);
        goTo.go();
    }
	
	/**
	 * Opens the SD media browser in INI search mode; the chosen path comes back through
	 * onActivityResult under INI_REQUEST.
	 */
	private void openFile() {
        Intent in = new Intent(LoadValidationActivity.this, MediaSDActivity.class);
        in.putExtra("action", MediaSDActivity.SEARCH_INI);
        startActivityForResult(in, INI_REQUEST);
	}
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INI_REQUEST) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                // The browser returns the path in the "fileName" extra; when it is null the screen
                // is left unchanged.
                String filePath = data.getStringExtra("fileName");
                if (filePath != null) {
                    Log.d(LOG_TAG, filePath);
                    ValidationFilePath = filePath;
					File validationFile = new File(ValidationFilePath);
					StringBuilder rawFile = new StringBuilder();
					byte[] byteArray = FileUtil.readContentIntoByteArray(validationFile);
					// Each byte is widened to a char one at a time to build the string that
					// AESUtils.decrypt takes; a null result means decoding failed.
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
						if (content != null && ValidateValidationFile(content) && provvedimento != null) {
							Log.d(LOG_TAG, "Validation file Valid!");
							importButton.setVisibility(View.GONE);
							onlinevalidationbutton.setVisibility(View.GONE);
							skipButton.setVisibility(View.GONE);
							technicianFiscalCode.setVisibility(View.VISIBLE);
							technicianVatCode.setVisibility(View.VISIBLE);
							updateFwButton.setVisibility(View.VISIBLE);
						
							validationRequired.setText("File di validazione corretto. Inserire i dati richiesti e confermare.");
						} else {
							Log.d(LOG_TAG, "Validation file Not Valid!");
							errorToast(LoadValidationActivity.this, R.string.wrong_validation_file);
						}
					} catch (IOException e) {
						e.printStackTrace();
						errorToast(LoadValidationActivity.this, R.string.wrong_validation_file);
					}
                }
            }
        }
    }
	
	/**
	 * Parses the decrypted JSON into ValidationFile and records its notification in provvedimento.
	 * It returns true only when InstalledVersion equals the dotted form of "70002" and
	 * SerialNumber equals the extended form of the STORED_MATRICOLA preference. Malformed JSON
	 * makes Jackson throw IOException, which the caller reports as a wrong file.
	 */
	private boolean ValidateValidationFile(String fileContent) throws IOException {
		ObjectMapper validationFileMapper = new ObjectMapper();
		ValidationFile validationFile = validationFileMapper.readValue(fileContent, ValidationFile.class);
		String installedVersion = RchUtil.FwVersionExtendedToDotted("70002");
		String matricola = PreferenceManager.getDefaultSharedPreferences(this).getString("STORED_MATRICOLA", null);
		// TextUtils.isEmpty covers both null and "", so either case stores null.
		provvedimento = (!TextUtils.isEmpty(validationFile.notification)) ? validationFile.notification : null;
		return (validationFile.InstalledVersion.equals(installedVersion) &&
				matricola != null &&
				validationFile.SerialNumber.equals(RchUtil.SerialNumberToExtended(matricola)));
    }
	
	@Override
	public void OnKeyStoreLoaded(KeyStore keyStore) {
		Log.d(LOG_TAG, keyStore.toString());
	}
	
	/**
	 * Static so any Context can use it: inflates the error_toast layout, applies the Roboto Light
	 * font from assets and shows a long toast 50 px above the bottom.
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
     * Success callback from ValidationUtils.onlineValidation. The response's codes and
     * provvedimento go straight to saveFw with no typing needed, and any exception, not just
     * IOException, becomes a toast.
     */
    @Override
    public void validationResult(ValidationResponseRequest result) {
        try {
            saveFw(result.fiscalCode, result.vatNumber, result.countryCode, result.provvedimento);
        }catch (Exception e){
            Toast.makeText(LoadValidationActivity.this, "Eccezione durante il salvataggio del firmware", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Error callback from online validation. The error code line is added only when errorCode is
     * positive; zero or a negative code shows just the message.
     */
    @Override
    public void handleError(int errorCode, String errorMsg) {
        Log.e("ValidationUpdate", "errorCode: " + errorCode + ", errorMsg: " + errorMsg);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoadValidationActivity.this);
        alertDialog.setTitle("Validazione online");
        String header = "Errore durante il processo di validazione online del firmware\n";
        if(errorCode > 0)
            header += "Codice errore: " + errorCode + "\n";
        alertDialog.setMessage(header +  "Messaggio: " + errorMsg );
        alertDialog.setPositiveButton("Ok", null);
        alertDialog.create().show();
    }

	/**
	 * Reads the RT status off the UI thread behind an indeterminate progress dialog, then chooses
	 * whether the update may continue and by which route.
	 */
	private class GetRTstatusTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressBar;
				
		/**
		 * true routes to online validation and false routes to the file picker.
		 */
		private boolean onlineValidation;
		private LoadValidationActivity loadValidationActivity;

        public GetRTstatusTask(LoadValidationActivity loadValidationActivity, boolean onlineValidation) {
			this.loadValidationActivity = loadValidationActivity;
			this.onlineValidation = onlineValidation;
        }
		
		@Override
        protected void onPreExecute() {

            progressBar = ProgressDialog.show(loadValidationActivity, "Attendere", "Lettura stato RT in corso...");
            progressBar.setIndeterminate(true);
            progressBar.show();
		}

        @Override
        protected Boolean doInBackground(Void... arg0) {

            // The current listener, possibly null, is kept in a local so the same object can be
            // put back after the read.
            RCHFiscalPrinterConnectionListener mainConnectionListener =
                    RCHFiscalPrinter.getInstance().printerConnection.getConnectionListener();
            // detach the connection listener while reading the RT status, then restore it
            RCHFiscalPrinter.getInstance().printerConnection.setConnectionListener(null);
            // A getRTInfo return of 0 counts as a successful read; any other value gives false.
            boolean result = (RCHFiscalPrinter.getInstance().getRTInfo() == 0);

            Log.d("LoadValidationActivity", "result: " + result);
            Log.d("LoadValidationActivity", "is mainConnectionListener null: " +
                                                      (mainConnectionListener == null));
            RCHFiscalPrinter.getInstance().printerConnection.setConnectionListener(mainConnectionListener);

			return result;
		}

        @Override
		protected void onPostExecute(Boolean result) {
            // On a failed read rtMode is not checked and mfMode keeps its earlier value, which
            // starts as false.
            progressBar.cancel();
            if(result) {
                 int rtMode = RCHFiscalPrinter.getInstance().rtMode;
                 Log.d("LoadValidationActivity", "rtMode: " + rtMode);
                 // For example, rtMode 2 sets mfMode to true, so both buttons vanish and the
                 // message asks for the RT to be activated and in service.
                 loadValidationActivity.mfMode = (rtMode == 0) || (rtMode == 2);
            }
			if (mfMode) {
                onlinevalidationbutton.setVisibility(View.GONE);
                importButton.setVisibility(View.GONE);
                validationRequired.setText("Stato del Registratore Telematico non idoneo per l\u2019aggiornamento del Firmware.\n" +
				"E' necessario che il Registratore Telematico sia ATTIVATO e IN SERVIZIO per effettuare l\u2019aggiornamento.");
			} else {
				if (onlineValidation) {
                    // The activity is passed twice: once as the context and once as the
                    // ValidationResultInterface that receives validationResult or handleError.
                    ValidationUtils.onlineValidation(loadValidationActivity, loadValidationActivity);
                } else {
                    openFile();
				}
			}
		}
	}
}
