/*
 * Checks that keys pressed on VirtualKeyboardActivity become bytes at the printer stub, that its
 * LCD frames show on the two text lines, that date sync sets the printer clock only when the
 * device is ahead, and that settings open only after the password. Each test starts a fresh stub,
 * writes its pseudo-terminal path into the serial port preference, opens the printer and sets the
 * relay listener before the activity opens. The stub's TCP control socket scripts replies and
 * injects frames, and its log file records what the printer received.
 */
package com.ixvibex.pos.fiscal.italy.virtual_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixvibex.pos.fiscal.italy.R;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinter;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterConnectionListener;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterConnectionParameters;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterSerialConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The keyboard against the printer stand-in (stubs/printer.py) on a pseudo-terminal, with the relay
 * running as the program has it when the keyboard opens: its listener gets every frame.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualKeyboardActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Process stub;
    private File log;
    /**
     * Control lines to the stub; each is answered "OK" on controlAnswers.
     */
    private PrintWriter control;
    private BufferedReader controlAnswers;
    private RCHFiscalPrinter printer;
    private ActivityController<VirtualKeyboardActivity> controller;
    // stands for the relay (FiscalService), the connection listener
    private final List<byte[]> relayed = new CopyOnWriteArrayList<>();
    private final RCHFiscalPrinterConnectionListener relay = relayed::add;

    @Before
    public void startPrinter() throws Exception {
        ShadowBuild.setModel("ABOX");
        File dir = Files.createTempDirectory("vk").toFile();
        log = new File(dir, "printer.log");
        // "--control 0" lets the stub pick the control port; it prints READY, then a line whose
        // second word is that port.
        stub = new ProcessBuilder("python3", "stubs/printer.py", "--link", dir + "/tty", "--control", "0",
                "--log", log.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        out.readLine(); // READY
        Socket s = new Socket("127.0.0.1", Integer.parseInt(out.readLine().split(" ")[1]));
        control = new PrintWriter(s.getOutputStream(), true);
        controlAnswers = new BufferedReader(new InputStreamReader(s.getInputStream()));
        // commit() writes synchronously, so openConnection below already finds the pseudo-terminal
        // path.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(RCHFiscalPrinterSerialConnection.PREF_SERIAL_PORT, dir + "/tty").commit();
        printer = new RCHFiscalPrinter(context, 2, new RCHFiscalPrinterConnectionParameters(4, null, -1, null));
        assertEquals(0, printer.openConnection());
        // Set after opening so the test can check at pause that the activity hands this same
        // listener back.
        printer.printerConnection.setConnectionListener(relay);
    }

    @After
    public void stopPrinter() throws Exception {
        printer.closeConnection();
        stub.destroy();
    }

    private VirtualKeyboardActivity open() {
        controller = Robolectric.buildActivity(VirtualKeyboardActivity.class,
                new Intent().putExtra(VirtualKeyboardActivity.IS_STANDALONE_EXTRA, true)).setup();
        return controller.get();
    }

    /**
     * Blocks until the stub acknowledges, so the line takes effect before the test goes on.
     */
    private void printer(String line) throws Exception {
        control.println(line);
        assertEquals("OK", controlAnswers.readLine());
    }

    private String printerLog() {
        try {
            // Empty until the stub first writes its log.
            return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Up to 100 rounds of 100 ms, about 10 seconds, idling the main looper each round so UI
     * updates posted from the connection run; the final check fails the test on timeout.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void keysReachThePrinterAndTheLcdShowsItsText() throws Exception {
        // a normal screen: the small keyboard
        VirtualKeyboardActivity a = open();
        a.findViewById(R.id.tb412).performClick();
        // Worked: 48 + 36 + 11 = 95, hex 5f.
        await(() -> printerLog().contains("BYTE 5f")); // row 4, column 12: '0' + 3 * 12 + 11

        // Two 20-char lines, the second left-padded "EURO" plus right-aligned "12,50", sent
        // together as one 40-char LCD text.
        String first = String.format("%-20s", "TOTALE"), second = String.format("%-15s%5s", "EURO", "12,50");
        printer("LCD " + first + second);
        TextView line1 = a.findViewById(R.id.tvLcd1), line2 = a.findViewById(R.id.tvLcd2);
        await(() -> line2.getText().length() > 0);
        assertEquals(first, line1.getText().toString());
        assertEquals(second, line2.getText().toString());
        // the relay still gets every frame; an alarm is no display text
        assertTrue(relayed.stream().anyMatch(f -> f[0] == 0x01));
        printer("ALARM 60");
        await(() -> relayed.stream().anyMatch(f -> f.length > 1 && f[1] == 0x10));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, line2.getText().toString());
        // leaving the screen gives the frames back to the relay alone
        controller.pause();
        assertSame(relay, printer.printerConnection.getConnectionListener());

        // a large screen: the whole keyboard
        RuntimeEnvironment.setQualifiers("large");
        open().findViewById(R.id.tb11).performClick();
        // 0x30 is '0', the code of the first key, row 1 column 1.
        await(() -> printerLog().contains("BYTE 30"));
    }

    @Test
    public void syncDateSetsThePrinterClockFromTheDevice() throws Exception {
        VirtualKeyboardActivity a = open();
        printer("RULE /^$/ OK 01/01/2020 10:00:00");
        // Today's date is taken before and after the sync so a run across midnight still matches.
        String before = new SimpleDateFormat("ddMMyy").format(new Date());
        assertEquals(a.getString(R.string.sync_date_time_ok), syncDate(a));
        String today = "(" + before + "|" + new SimpleDateFormat("ddMMyy").format(new Date()) + ")";
        assertTrue(printerLog(), printerLog().matches("(?s).*CMD " + today + "/\\*\\d{4}00\n.*"));

        // a printer ahead of the device is left alone
        printer("RULE /^$/ OK 01/01/2099 10:00:00");
        assertEquals(a.getString(R.string.sync_date_time_android_error), syncDate(a));
        // no date from the printer
        printer("RULE /^$/ ERR G 0001");
        assertEquals(a.getString(R.string.sync_date_time_get_printf_date_error), syncDate(a));
        assertEquals(1, printerLog().split("/\\*").length - 1);
    }

    @Test
    public void settingsOpenBehindThePassword() {
        VirtualKeyboardActivity a = open();
        shadowOf(a).clickMenuItem(R.id.settings);
        shadowOf(Looper.getMainLooper()).idle();
        PasswordDialog dialog = (PasswordDialog) a.getSupportFragmentManager().findFragmentByTag("password");
        // "123" gets the wrong-password alert and starts nothing; "777" opens PrefsActivity.
        a.onPasswordConfirmationClick(dialog, "123");
        assertEquals(a.getString(R.string.wrong_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.onPasswordConfirmationClick(dialog, "777");
        assertEquals(PrefsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private String syncDate(VirtualKeyboardActivity a) throws Exception {
        // The alert shown before the click is kept so the wait ends only on a new dialog, whose
        // message is returned after dismissing it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(a).clickMenuItem(R.id.sync_date);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shown == before);
        shown.dismiss();
        return shadowOf(shown).getMessage().toString();
    }
}
