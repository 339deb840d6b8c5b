package com.ixvibex.pos.fiscal.italy.virtual_keyboard;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.ixvibex.pos.fiscal.italy.R;

/**
 * Impostazioni (indirizzi dei server, avvio automatico) mostrate da PrefsActivity.
 */
public class PrefsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);
    }
}
