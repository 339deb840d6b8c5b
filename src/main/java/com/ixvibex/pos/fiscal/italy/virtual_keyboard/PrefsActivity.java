/*
 * Shows a preference fragment full-screen. When the activity is destroyed, it copies six endpoint
 * URLs from the default shared preferences into the RCHFiscalPrinter singleton. Edits made in the
 * fragment therefore reach the printer object only when this activity is destroyed, not as each
 * preference changes.
 */
package com.ixvibex.pos.fiscal.italy.virtual_keyboard;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinter;

public class PrefsActivity extends FragmentActivity {

    // Simple Activity holding Preference Fragment

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the platform FragmentManager rather than the support one and replaces the root
        // content view with the preferences fragment.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Each key defaults to null when unset, and that null is passed unchanged to the matching
        // setter below.
        String disp_url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("DISPOSITIVI_URL", null);
        String evnt_url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("EVENTO_URL", null);
        String corr_url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("CORRISPETTIVI_URL", null);
        String lot_url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LOTTERIA_URL", null);
        String big_url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("BIGSTORE_URL", null);
        String ist_url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LOTTERIA_ISTANTANEA_URL", null);

        RCHFiscalPrinter rchFiscalPrinter = RCHFiscalPrinter.getInstance();
        rchFiscalPrinter.setInvioTelematicoDispositiviUrl(disp_url);
        rchFiscalPrinter.setInvioTelematicoEventoUrl(evnt_url);
        rchFiscalPrinter.setInvioTelematicoCorrispettiviUrl(corr_url);
        rchFiscalPrinter.setInvioTelematicoLotteriaUrl(lot_url);
        rchFiscalPrinter.setRchBigStoreUrl(big_url);
        rchFiscalPrinter.setInvioTelematicoLotteriaIstantaneaUrl(ist_url);
    }
}
