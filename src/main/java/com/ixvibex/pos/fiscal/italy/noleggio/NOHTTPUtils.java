/*
 * Talks to the rental-status backend through Retrofit. The builder methods create signed
 * check-status and send-status requests from the device serial and part number, and checkStatus
 * and sendStatus post them asynchronously. Each call can show an indeterminate progress dialog,
 * which either callback dismisses first. With a listener given, every HTTP outcome or transport
 * failure produces exactly one call to handleNoleggioResponse or handleNoleggioError, with the
 * endpoint path as the first argument.
 */
package com.ixvibex.pos.fiscal.italy.noleggio;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.ixvibex.pos.fiscal.italy.R;
import com.ixvibex.pos.fiscal.italy.data.noleggio.CheckStatusADRequest;
import com.ixvibex.pos.fiscal.italy.data.noleggio.CheckStatusADResponse;
import com.ixvibex.pos.fiscal.italy.data.noleggio.SendStatusADRequest;
import com.ixvibex.pos.fiscal.italy.data.noleggio.SendStatusADResponse;
import com.ixvibex.pos.fiscal.italy.noleggio.helper.NOHelper;
import com.ixvibex.pos.fiscal.italy.noleggio.listener.NOReplyListener;
import com.ixvibex.pos.fiscal.italy.retrofit.APIClient;
import com.ixvibex.pos.fiscal.italy.retrofit.APIInterface;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NOHTTPUtils {
    public static CheckStatusADRequest getCheckStatusRequest(Context context) {

        String que_version = NOHelper.getPartNumber();
        String que_serial = NOHelper.getSeriale(context);


        CheckStatusADRequest request = new CheckStatusADRequest();
        request.serialNumber = que_serial;
        request.partNumber = que_version;

        // The signature covers only the serial followed by the part number, in that order.
        request.signature = NOAESUtils.encrypt(
                que_serial + que_version
        );

        return request;
    }

    public static void checkStatus(NOReplyListener listener,
                                   final Context context, final boolean  hasProgressBar,
                                   final CheckStatusADRequest requestBody) {

        // requestBody is normally built by getCheckStatusRequest; when hasProgressBar is true,
        // context also supplies the dialog and its strings.
        APIInterface apiService =
                APIClient.getClient(context).create(APIInterface.class);

        Call<CheckStatusADResponse> call = apiService.getStatus(requestBody);

        final ProgressDialog progressBar;
        // progressBar stays null when no dialog is wanted; the callbacks test hasProgressBar
        // first, so they never dereference it in that case.
        if (hasProgressBar) {
            progressBar = ProgressDialog.show(context, context.getString(R.string.to_wait),
                    context.getString(R.string.server_communication_in_progress));
            progressBar.setIndeterminate(true);
            progressBar.show();
        } else
            progressBar = null;


        // enqueue returns at once, and the callbacks run later; with Retrofit's Android defaults
        // they run on the main thread, where the dialog may be touched.
        call.enqueue(new Callback<CheckStatusADResponse>() {
            @Override
            public void onResponse(Call<CheckStatusADResponse>call, Response<CheckStatusADResponse> response) {
                if (hasProgressBar && progressBar.isShowing()) {
                    progressBar.dismiss();
                }

                Log.d("RETROFIT", "" + response.code());
                int statusCode = response.code();

                if (statusCode == 200){
                    CheckStatusADResponse normalResponseBody = response.body();
                    // A 200 without a body is reported as NOHelper.StatusNormal converted to a
                    // string, so the listener gets the same success call as for an explicit
                    // status.
                    if (normalResponseBody != null){
                        String nr_status = normalResponseBody.deviceStatus;
                        Log.d("RETROFIT", "deviceStatus = " + nr_status);

                        if (listener != null) {
                            listener.handleNoleggioResponse("/api/v1/android-device/check-status", nr_status);
                        }

                    } else {
                        Log.d("RETROFIT", "null body");
                        if (listener != null) {
                            listener.handleNoleggioResponse("/api/v1/android-device/check-status",NOHelper.StatusNormal+"");
                        }
                    }

                } else if (statusCode == 403) {
                    // 403 and 422 get fixed messages; any other code, including other 2xx codes,
                    // falls to the generic branch with its number, for example "errore 500".
                    Log.d("RETROFIT", "errore 403 Firma non valida");
                    if (listener != null) {
                        listener.handleNoleggioError("/api/v1/android-device/check-status","errore 403 Firma non valida");
                    }
                } else if (statusCode == 422) {
                    Log.d("RETROFIT", "errore 422 Richiesta non valida");
                    if (listener != null) {
                        listener.handleNoleggioError("/api/v1/android-device/check-status","errore 422 Richiesta non valida");
                    }
                } else {

                    Log.d("RETROFIT", "errore " + statusCode);
                    if (listener != null) {
                        listener.handleNoleggioError("/api/v1/android-device/check-status","errore " + response.code());
                    }

                }
            }

            @Override
            public void onFailure(Call<CheckStatusADResponse>call, Throwable t) {
                if (hasProgressBar && progressBar.isShowing()) {
                    progressBar.dismiss();
                }
                // Transport failures, where an IOException means no connectivity, are reported
                // with t.getMessage(), which may be null.
                call.cancel();

                if (listener != null) {
                    listener.handleNoleggioError("/api/v1/android-device/check-status",t.getMessage());
                }

                if (t instanceof IOException)
                    Log.d("RETROFIT", "no internet connection");

            }
        });
    }

    /**
     * Uses the same fields and signature as the check request, plus the status as a decimal string
     * (2 becomes "2"); the status is not covered by the signature.
     */
    public static SendStatusADRequest getSendStatusRequest(Context context, final int nr_status) {

        String que_version = NOHelper.getPartNumber();
        String que_serial = NOHelper.getSeriale(context);


        SendStatusADRequest request = new SendStatusADRequest();
        request.serialNumber = que_serial;
        request.partNumber = que_version;
        request.status = nr_status + "";

        request.signature = NOAESUtils.encrypt(
                que_serial + que_version
        );

        return request;
    }

    public static void sendStatus(NOReplyListener listener,
                                  final Context context, final boolean hasProgressBar,
                                  SendStatusADRequest request) {

        APIInterface apiService =
                APIClient.getClient(context).create(APIInterface.class);

        Call<SendStatusADResponse> call = apiService.sendStatus(request);

        final ProgressDialog progressBar;
        if (hasProgressBar) {
            progressBar = ProgressDialog.show(context, context.getString(R.string.to_wait),
                    context.getString(R.string.server_communication_in_progress));
            progressBar.setIndeterminate(true);
            progressBar.show();
        } else
            progressBar = null;


        call.enqueue(new Callback<SendStatusADResponse>() {
            @Override
            public void onResponse(Call<SendStatusADResponse> call, Response<SendStatusADResponse> response) {
                if (hasProgressBar && progressBar.isShowing()) {
                    progressBar.dismiss();
                }

                Log.d("RETROFIT", "" + response.code());
                int statusCode = response.code();

                // Only 204 counts as success here, and the listener receives a null payload
                // because there is no body.
                if (statusCode == 204){
                    Log.d("RETROFIT", "invio stato noleggio operativo ok");
                    if (listener != null) {
                        listener.handleNoleggioResponse("/api/v1/android-device/status",null);
                    }

                } else if (statusCode == 403) {
                    Log.d("RETROFIT", "errore 403 Firma non valida");
                    if (listener != null) {
                        listener.handleNoleggioError("/api/v1/android-device/status","errore 403 Firma non valida");
                    }
                } else if (statusCode == 422) {
                    Log.d("RETROFIT", "errore 422 Richiesta non valida");
                    if (listener != null) {
                        listener.handleNoleggioError("/api/v1/android-device/status","errore 422 Richiesta non valida");
                    }
                } else {

                    // As in checkStatus, any code other than 204, 403 or 422, including 200, is
                    // reported as an error with its number.
                    Log.d("RETROFIT", "errore " + statusCode);
                    if (listener != null) {
                        listener.handleNoleggioError("/api/v1/android-device/status","errore " + response.code());
                    }

                }
            }

            @Override
            public void onFailure(Call<SendStatusADResponse>call, Throwable t) {
                if (hasProgressBar && progressBar.isShowing()) {
                    progressBar.dismiss();
                }
                // The failed call is cancelled, and the error is then passed on exactly as in
                // checkStatus.
                call.cancel();

                if (listener != null) {
                    listener.handleNoleggioError("/api/v1/android-device/status",t.getMessage());
                }

                if (t instanceof IOException)
                    Log.d("RETROFIT", "no internet connection");

            }
        });
    }
}
