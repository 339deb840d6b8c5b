/*
 * Reads the fiscal printer's status on a background thread while an indeterminate progress dialog
 * is shown, then reports to a NOGetStatusListener on the UI thread. doInBackground queries the
 * shared RCHFiscalPrinter singleton. onPostExecute also reads the receipt progressive value and
 * turns the outcome into either statusResult or readStatusError.
 */
package com.ixvibex.pos.fiscal.italy.noleggio.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinter;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterConnectionListener;
import com.ixvibex.pos.fiscal.italy.noleggio.listener.NOGetStatusListener;

public class NOGetStatusTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private NOGetStatusListener listener;
    private ProgressDialog progressBar;

    public NOGetStatusTask(Context context, NOGetStatusListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (context != null) {
            progressBar = ProgressDialog.show(context, "Attendere", "Lettura stato in corso...");
            progressBar.setIndeterminate(true);
            progressBar.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean ret;

        // The current connection listener is saved and cleared so no listener is attached while
        // the query runs, then put back once the status has been read.
        RCHFiscalPrinterConnectionListener connectionListener = RCHFiscalPrinter.getInstance().printerConnection.getConnectionListener();
        RCHFiscalPrinter.getInstance().printerConnection.setConnectionListener(null);

        // Only a status code of 0 counts as success; any other code makes onPostExecute call
        // readStatusError.
        ret = RCHFiscalPrinter.getInstance().getPrinterStatus() == 0;
        Log.d("NOGetStatusTask", "result: " + ret);

        RCHFiscalPrinter.getInstance().printerConnection.setConnectionListener(connectionListener);

        return ret;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (context != null && progressBar != null) {
            progressBar.cancel();
        }

        // A null progressive is replaced by "err", which parseInt rejects, so N stays at -1.
        String NStr = RCHFiscalPrinter.getInstance().getProgressivoScontrino();
        if (NStr == null) NStr = "err";
        Log.d("PROGRESSIVO", "N: " + NStr);

        if (result) {
            int N = -1;
            try {
                N = Integer.parseInt(NStr);
            } catch (Exception e) {
            }
            // isOnline is true only when the progressive parses to exactly 0: "0" gives true,
            // while "5" or "err" gives false.
            listener.statusResult(N == 0);
        } else
            listener.readStatusError();
    }
}
