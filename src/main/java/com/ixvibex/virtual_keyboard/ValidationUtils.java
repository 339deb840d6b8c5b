/*
 * Runs an online device validation against a remote server and reports the outcome through
 * ValidationResultInterface. onlineValidation gathers the stored serial number, the part number
 * and a firmware version, then starts a ValidationTask. The task shows a non-cancelable progress
 * dialog, posts the values as JSON with an encrypted signature to the BIGSTORE_URL preference plus
 * ValidateFwOtaInstallation, and parses the reply. onPostExecute then checks the reply with
 * isReplyOk, compares its serial and part numbers with those sent, and verifies its decrypted
 * signature before calling validationResult. Any failed step calls handleError instead.
 */
package com.ixvibex.virtual_keyboard;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixvibex.pos.fiscal.italy.data.validation.ValidationForServerRequest;
import com.ixvibex.pos.fiscal.italy.data.validation.ValidationResponseRequest;
import com.ixvibex.virtual_keyboard.utils.AESUtilsValidation;
import com.ixvibex.virtual_keyboard.utils.RchUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@SuppressWarnings({"deprecation", "unused"})
public class ValidationUtils extends com.ixvibex.pos.fiscal.italy.validation.ValidationUtils {

    public static final String ValidateFwOtaInstallation = "/api/v1/validate-fw-ota-installation";

    private static final String LOG_TAG = ValidationUtils.class.getSimpleName();

    /**
     *      Errors
     *
     **/
    public static final int EXCEPTION_ERROR = -1;
    // These negative codes, EXCEPTION_ERROR included, are produced locally and passed to
    // handleError, alongside codes parsed from the server's errorCode.
    public static final int INVALID_SIGNATURE = -2;
    public static final int INVALID_ERROR_CODE = -3;
    public static final int GENERIC_ERROR = -4;
    public static final int DEVICE_NOT_CORRESPONDS = -5;

    /**
     *      Validation
     *
     **/
    public interface ValidationResultInterface {
        void validationResult(ValidationResponseRequest validationResponse);
        /**
         * errorMessage can be null with EXCEPTION_ERROR when the failure left exceptionError
         * unset.
         */
        void handleError(int errorCode, String errorMessage);
    }

    // AsyncTask.execute has to run on the main thread, and the context is used for the
    // ProgressDialog. The serial number is read from the STORED_MATRICOLA preference and the
    // firmware version is a fixed value; both are converted through RchUtil. An empty part number
    // makes the task fall back to poslabValidation.
    @SuppressWarnings("SpellCheckingInspection")
    public static void onlineValidation(ValidationResultInterface validationResultInterface, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String serialNumber = sharedPref.getString("STORED_MATRICOLA", null);
        serialNumber = RchUtil.SerialNumberToExtended(serialNumber);
        String partNumber = Utils.getPartNumber();
        String fwVersion = RchUtil.FwVersionExtendedToDotted("70002");
        new ValidationTask(validationResultInterface, context, serialNumber, partNumber, fwVersion).execute();
    }

    // Holds the context and callback until onPostExecute. serialNumber and partNumber are both
    // sent and later compared with the reply. poslabValidation overwrites partNumber, so the
    // comparison uses the last part number tried.
    @SuppressLint("StaticFieldLeak")
    private static class ValidationTask extends AsyncTask<Void, Void, ValidationResponseRequest> {

        private final Context context;
        private ProgressDialog progress;
        private ValidationResultInterface validationResultInterface;
        private String serialNumber;
        private String partNumber;
        private String fwVersion;
        /**
         * Written by validate when its request step fails and read by onPostExecute. It stays null
         * when encryption or JSON serialization throws, because those run before validate's try
         * blocks.
         */
        private String exceptionError;

        ValidationTask(ValidationResultInterface validationResultInterface, Context context, String serialNumber, String partNumber, String fwVersion) {
            this.validationResultInterface = validationResultInterface;
            this.context = context;
            this.serialNumber = serialNumber;
            this.partNumber = partNumber;
            this.fwVersion = fwVersion;
        }

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(context);
            progress.setMessage("Comunicazione con il server in corso. Attendere...");
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected ValidationResponseRequest doInBackground(Void... voids) {
            ValidationResponseRequest validationResponse = null;
            // TextUtils.isEmpty treats null and "" alike; either case tries the two fixed part
            // numbers.
            if (TextUtils.isEmpty(partNumber)) {
                validationResponse = poslabValidation();
            } else {
                try {
                    validationResponse = validate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return validationResponse;
        }

        @Override
        protected void onPostExecute(ValidationResponseRequest validationResponse) {
            progress.dismiss();
            if (validationResponse == null) {
                validationResultInterface.handleError(EXCEPTION_ERROR, exceptionError);
            } else if (!isReplyOk(validationResponse)) {
                if (validationResponse.errorMessage != null && validationResponse.errorCode != null) {
                    int errorCode;
                    try {
                        // A non-numeric code such as "E12" throws NumberFormatException and is
                        // reported as INVALID_ERROR_CODE.
                        errorCode = Integer.valueOf(validationResponse.errorCode);
                    } catch (Exception e) {
                        errorCode = INVALID_ERROR_CODE;
                    }
                    validationResultInterface.handleError(errorCode, validationResponse.errorMessage);
                } else {
                    validationResultInterface.handleError(GENERIC_ERROR, "errore nella risposta del server");
                }
            } else {
                // isReplyOk has already ensured the reply fields are non-null; a null serialNumber
                // sent by this task simply fails equals.
                if (!validationResponse.serialNumber.equals(serialNumber) || !validationResponse.partNumber.equals(partNumber)) {
                    validationResultInterface.handleError(DEVICE_NOT_CORRESPONDS, "dati del dispositivo ricevuti dal server non corretti");
                } else {
                    // For reply serial S, part P and firmware F, the decrypted signature must
                    // equal the plain concatenation S+P+F, the same form validate encrypts.
                    String signed = AESUtilsValidation.decrypt(validationResponse.signature);
                    if (!signed.equals(validationResponse.serialNumber + validationResponse.partNumber + validationResponse.fwVersion)) {
                        validationResultInterface.handleError(INVALID_SIGNATURE, "firma non valida");
                    } else {
                        validationResultInterface.validationResult(validationResponse);
                    }
                }
            }
        }

        /**
         * The first fixed part number is tried. A null reply, one failing isReplyOk, or one
         * carrying a different part number triggers a second attempt with the other. The second
         * result, null or not, is returned unchecked, and onPostExecute applies the full checks.
         */
        ValidationResponseRequest poslabValidation() {
            ValidationResponseRequest validationResponse = null;
            partNumber = "010827";
            try {
                validationResponse = validate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (validationResponse == null || !isReplyOk(validationResponse) || !validationResponse.partNumber.equals(partNumber)) {
                partNumber = "010825";
                try {
                    validationResponse = validate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return validationResponse;
        }

        @SuppressWarnings("SpellCheckingInspection")
        private ValidationResponseRequest validate() throws Exception {
            Log.d(LOG_TAG, "serialNumber " + serialNumber + ", partNumber " + partNumber + ", fwVersion " + fwVersion);
            String signed = AESUtilsValidation.encrypt(serialNumber + partNumber + fwVersion);
            Log.d(LOG_TAG, "signed " + signed);
            ValidationForServerRequest validationRequest = new ValidationForServerRequest(serialNumber, partNumber, fwVersion, signed);
            ObjectMapper objectMapper = new ObjectMapper();
            String requestJson = objectMapper.writeValueAsString(validationRequest);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // When unset this is null, so the URL becomes unparsable and the exception from
            // building the request is recorded by the outer catch.
            String bigstoreUrl = sharedPref.getString("BIGSTORE_URL", null);
            try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .sslSocketFactory(Utils.createSslSocketFactory(context)).build();
                Request request = new Request.Builder()
                        .url(bigstoreUrl + ValidateFwOtaInstallation)
                        .post(RequestBody.create(MediaType.parse("application/json"), requestJson))
                        .build();
                // try-with-resources closes the response. The body is parsed whatever the HTTP
                // status; a body that does not map to ValidationResponseRequest throws and is
                // recorded in exceptionError.
                try (Response response = client.newCall(request).execute()) {

                    String responseBody = response.body().string();
                    Log.d(LOG_TAG, responseBody);
                    return objectMapper.readValue(responseBody, ValidationResponseRequest.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, e.getMessage());
                    exceptionError = e.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                exceptionError = e.getMessage();
            }
            return null;
        }
    }

    // Every listed field must be non-null, and the fiscal code and VAT number must also pass
    // RchUtil.checkCF and checkPI. Each null check precedes its helper, so those helpers never
    // receive null. errorCode and errorMessage are not examined.
    static boolean isReplyOk(ValidationResponseRequest validationResponse) {
        return validationResponse.serialNumber != null &&
                validationResponse.fiscalCode != null && RchUtil.checkCF(validationResponse.fiscalCode) &&
                validationResponse.vatNumber != null && RchUtil.checkPI(validationResponse.vatNumber) &&
                validationResponse.countryCode != null &&
                validationResponse.signature != null &&
                validationResponse.partNumber != null &&
                validationResponse.fwVersion != null &&
                validationResponse.provvedimento != null;
    }

}
