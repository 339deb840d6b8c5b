/*
 * Tests that a re-check the server refuses or cannot reach keeps the device blocked, and that URL
 * edits made in the password-guarded settings reach a printer connection once the settings screen
 * is destroyed. The stub server and the contract setup are borrowed from
 * GoToLoginAfterNOCheckTest, which hands back the server URL through a one-element array. Every
 * test starts from a fresh activity stored as blocked, and dialogs are awaited by polling the main
 * looper.
 */
package com.ixvibex.virtual_keyboard.noleggio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinter;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterConnection;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterConnectionParameters;
import com.ixvibex.pos.fiscal.italy.noleggio.helper.NOHelper;
import com.ixvibex.pos.fiscal.italy.virtual_keyboard.PrefsActivity;
import com.ixvibex.virtual_keyboard.GoToLoginAfterNOCheckTest;
import com.ixvibex.virtual_keyboard.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The blocked-device screen: its re-check against the BigStore stand-in and its settings menu. */
@RunWith(RobolectricTestRunner.class)
public class NoleggioOperativoActivityTest {

    private static Process bigstore;
    private static String bigstoreUrl;
    private NoleggioOperativoActivity activity;

    @BeforeClass
    public static void startBigStore() throws Exception {
        // One-element array used as an out parameter: startBigStore returns the process and stores
        // the URL in url[0].
        String[] url = new String[1];
        bigstore = GoToLoginAfterNOCheckTest.startBigStore(url);
        bigstoreUrl = url[0];
    }

    @AfterClass
    public static void stopBigStore() {
        bigstore.destroy();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(NoleggioOperativoActivity.class).setup().get();
        // The activity must exist first, since the contract setup and the status update both take
        // it as their context.
        GoToLoginAfterNOCheckTest.underContract(activity, bigstoreUrl);
        NOHelper.updateNoleggioStatus(activity, NOHelper.StatusBlocked + "");
    }

    private AlertDialog awaitAlert() throws Exception {
        // Up to 150 rounds of 100 ms, about 15 seconds, idling the main looper each time so posted
        // results get shown.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog is itself an AlertDialog, so it is excluded explicitly; a dismissed
            // dialog is skipped too.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing())
                return (AlertDialog) d;
            Thread.sleep(100);
        }
        // fail always throws; the return only satisfies the compiler.
        fail("no dialog shown");
        return null;
    }

    @Test
    public void recheckIsRefused() throws Exception {
        activity.findViewById(R.id.noleggio_button).performClick();
        AlertDialog refused = awaitAlert();
        assertEquals(activity.getString(R.string.warning), shadowOf(refused).getTitle().toString());
        assertEquals(activity.getString(R.string.device_not_operational), shadowOf(refused).getMessage().toString());
        // Dismissed so the next awaitAlert cannot return this same dialog, since it only accepts
        // one still showing.
        refused.dismiss();
        assertEquals(NOHelper.StatusBlocked, NOHelper.fetchNoleggioStatus(activity));

        // server out of reach: the communication error, still blocked
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("BIGSTORE_URL", GoToLoginAfterNOCheckTest.closedPortUrl()).commit();
        // Same button, with the URL now pointing at a port nothing listens on.
        activity.findViewById(R.id.noleggio_button).performClick();
        assertEquals(activity.getString(R.string.communication_server_error), shadowOf(awaitAlert()).getTitle().toString());
        assertEquals(NOHelper.StatusBlocked, NOHelper.fetchNoleggioStatus(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void enterPassword(Menu menu, String password) {
        activity.onOptionsItemSelected(menu.findItem(com.ixvibex.pos.fiscal.italy.R.id.settings));
        // Idling commits the fragment transaction that shows the password dialog, so the lookup by
        // tag below finds it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("password");
        AlertDialog d = (AlertDialog) f.getDialog();
        ((EditText) d.findViewById(com.ixvibex.pos.fiscal.italy.R.id.password)).setText(password);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's result run before the caller checks for a dialog or a started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsBehindPasswordPushTheUrlsToThePrinterOnLeaving() throws Exception {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(com.ixvibex.pos.fiscal.italy.R.id.sync_date).isVisible());

        enterPassword(menu, "123");
        assertEquals(activity.getString(com.ixvibex.pos.fiscal.italy.R.string.wrong_password),
                shadowOf(awaitAlert()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        enterPassword(menu, "777");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), next.getComponent().getClassName());

        // Built before the settings screen closes; its connection is read afterwards to see the
        // pushed URLs.
        RCHFiscalPrinter printer = new RCHFiscalPrinter(activity, 2, new RCHFiscalPrinterConnectionParameters(4, null, -1, null));
        ActivityController<PrefsActivity> settings = Robolectric.buildActivity(PrefsActivity.class, next).setup();
        PreferenceFragment f = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        String[] keys = {"DISPOSITIVI_URL", "EVENTO_URL", "CORRISPETTIVI_URL", "LOTTERIA_URL", "BIGSTORE_URL"};
        // Each key is put in its own URL so every value differs and a swapped push would show.
        for (String key : keys)
            ((EditTextPreference) f.findPreference(key)).setText("https://localhost:9443/" + key + "/");
        // Leaves the settings screen through pause, stop and destroy; the checks below then read
        // the printer connection.
        settings.pause().stop().destroy();

        RCHFiscalPrinterConnection c = printer.printerConnection;
        // Getters listed in the same order as keys, so pushed[i] pairs with keys[i].
        String[] pushed = {c.getInvioTelematicoDispositiviUrl(), c.getInvioTelematicoEventoUrl(),
                c.getInvioTelematicoCorrispettiviUrl(), c.getInvioTelematicoLotteriaUrl(), c.getRchBigStoreUrl()};
        for (int i = 0; i < keys.length; i++)
            assertEquals("https://localhost:9443/" + keys[i] + "/", pushed[i]);
    }
}
