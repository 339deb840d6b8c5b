/*
 * Drives GoToLoginAfterNOCheck and NOOnStartingReply under Robolectric against two Python stub
 * processes: a rental server started once for the class, and a fiscal-printer stub started per
 * test behind a link file that the printer connection opens as its serial port. setUp marks a bare
 * Activity's device as under contract through overridden boot properties and the server URL in
 * default shared preferences. Each test then seeds the stored rental status and runs a check. It
 * reads back which screen was started, the stored status, and whether the printer connection still
 * has rental enabled.
 */
package com.ixvibex.virtual_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinter;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterConnectionParameters;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterSerialConnection;
import com.ixvibex.pos.fiscal.italy.noleggio.helper.NOHelper;
import com.ixvibex.virtual_keyboard.noleggio.NOOnStartingReply;
import com.ixvibex.virtual_keyboard.noleggio.NoleggioOperativoActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * The rental check before login of a device under contract, against the BigStore stand-in (which
 * always refuses) and the printer stand-in that tells whether the day is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class GoToLoginAfterNOCheckTest {

    private static Process bigstore;
    private static String bigstoreUrl;
    /**
     * Set only by startPrinter, so tearDown has to check these for null.
     */
    private Process printerStub;
    private RCHFiscalPrinter printer;
    private Activity main;

    /** Starts a stand-in of stubs/ and returns its first line on stdout. */
    public static String[] startStub(Process[] holder, String... args) throws Exception {
        // stderr is discarded so an unread error pipe cannot fill up; only stdout is read, and
        // only its first line.
        ProcessBuilder pb = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD);
        holder[0] = pb.start();
        // Blocks until the stub writes its first line, then splits it on single spaces; callers
        // pick a field by index, e.g. startBigStore takes index 1 as the port.
        return new BufferedReader(new InputStreamReader(holder[0].getInputStream())).readLine().split(" ");
    }

    /** Starts stubs/bigstore.py (with its rental routes), returns the process and its URL. */
    public static Process startBigStore(String[] url) throws Exception {
        Process[] p = new Process[1];
        // The URL is the local address plus the second word of the stub's first output line.
        url[0] = "https://127.0.0.1:" + startStub(p, "python3", "stubs/bigstore.py", "0")[1];
        return p[0];
    }

    public static String closedPortUrl() throws Exception {
        // Binds a free port and releases it on return, so the URL names a local port nothing
        // listens on; a check against it cannot reach the server.
        try (ServerSocket s = new ServerSocket(0)) {
            return "https://127.0.0.1:" + s.getLocalPort();
        }
    }

    /** A device under contract (the contract serial and part number the device carries). */
    public static void underContract(Context context, String bigstoreUrl) {
        ShadowSystemProperties.override("ro.boot.noleggio_sn", "72MU0012345");
        ShadowSystemProperties.override("ro.boot.device_pn", "7800119");
        // commit() writes synchronously, so the check run right after sees both values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("STORED_MATRICOLA", "72MU0012345").putString("BIGSTORE_URL", bigstoreUrl).commit();
    }

    /** Runs the main looper until an activity is started from {@code from}; returns its class name. */
    public static String nextScreen(Activity from) throws Exception {
        // Up to 150 rounds with a 100 ms sleep, about 15 seconds; each round drains the main
        // looper so posted work runs before the started intent is read.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null)
                return next.getComponent().getClassName();
            Thread.sleep(100);
        }
        // fail throws, so the null return only satisfies the compiler.
        fail("no screen opened");
        return null;
    }

    @BeforeClass
    public static void startBigStore() throws Exception {
        String[] url = new String[1];
        bigstore = startBigStore(url);
        bigstoreUrl = url[0];
    }

    @AfterClass
    public static void stopBigStore() {
        bigstore.destroy();
    }

    @Before
    public void setUp() {
        // A plain Activity serves as the Context and as the starter whose started intents its
        // shadow records.
        main = Robolectric.buildActivity(Activity.class).setup().get();
        underContract(main, bigstoreUrl);
    }

    /** The printer stand-in answering the status command by the given script lines. */
    private void startPrinter(String script) throws Exception {
        // A fresh temporary directory per call keeps the link file and script of one test apart
        // from another's.
        File dir = Files.createTempDirectory("rental").toFile();
        File rules = new File(dir, "script");
        Files.write(rules.toPath(), script.getBytes());
        Process[] p = new Process[1];
        // The first output line is awaited and ignored, so the stub is ready before the link file
        // is opened.
        startStub(p, "python3", "stubs/printer.py", "--link", dir + "/tty", "--script", rules.getPath());
        printerStub = p[0];
        // The port preference must be in place before openConnection, which has to return 0 or the
        // test stops here.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(RCHFiscalPrinterSerialConnection.PREF_SERIAL_PORT, dir + "/tty").commit();
        printer = new RCHFiscalPrinter(main, 2, new RCHFiscalPrinterConnectionParameters(4, null, -1, null));
        assertEquals(0, printer.openConnection());
    }

    @After
    public void tearDown() throws Exception {
        // The connection is closed before its stub process is destroyed.
        if (printer != null)
            printer.closeConnection();
        if (printerStub != null)
            printerStub.destroy();
    }

    @Test
    public void closedDayIsCheckedRefusedAndBlocked() throws Exception {
        // status: key 1, no receipt open, progressive 0 (day closed)
        startPrinter("always /^$/ OK 1000\n");
        // stored warning (1): the server answers blocked, the report is refused
        NOHelper.updateNoleggioStatus(main, "1");
        new GoToLoginAfterNOCheck(main).go();
        assertEquals(NoleggioOperativoActivity.class.getName(), nextScreen(main));
        // The stored status has moved from the warning value to StatusBlocked, and rental is
        // switched off on the connection the test holds.
        assertEquals(NOHelper.StatusBlocked, NOHelper.fetchNoleggioStatus(main));
        assertFalse(printer.printerConnection.isNoleggioEnabled);
        // stored blocked: straight to the blocked screen, the printer stays disabled
        new GoToLoginAfterNOCheck(main).go();
        assertEquals(NoleggioOperativoActivity.class.getName(), nextScreen(main));
        assertFalse(printer.printerConnection.isNoleggioEnabled);
    }

    @Test
    public void busyDayOrUnreadablePrinterGoesToLogin() throws Exception {
        // receipts issued today, then a printer that answers the status with an error
        startPrinter("/^$/ OK 1000042\nalways /^$/ ERR S 0099\n");
        new GoToLoginAfterNOCheck(main).go();
        assertEquals(LoginActivity.class.getName(), nextScreen(main));
        new GoToLoginAfterNOCheck(main).go();
        assertEquals(LoginActivity.class.getName(), nextScreen(main));
        // Neither the busy day nor the error reply disables rental on the printer.
        assertTrue(printer.printerConnection.isNoleggioEnabled);
    }

    @Test
    public void unreachableServerKeepsTheStoredStatus() throws Exception {
        startPrinter("always /^$/ OK 1000\n");
        // Overrides the URL set in setUp with a closed port, so the server call fails and the
        // route still goes to login.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("BIGSTORE_URL", closedPortUrl()).commit();
        new GoToLoginAfterNOCheck(main).go();
        assertEquals(LoginActivity.class.getName(), nextScreen(main));
        NOHelper.updateNoleggioStatus(main, NOHelper.StatusBlocked + "");
        // Called directly with StatusBlocked stored; the route then follows the stored status to
        // the blocked screen.
        new GoToLoginAfterNOCheck(main).statusResult(true);
        assertEquals(NoleggioOperativoActivity.class.getName(), nextScreen(main));
    }

    @Test
    public void startUpCheckBlocksThePrinter() throws Exception {
        startPrinter("always /^$/ OK 1000\n");
        // NOOnStartingReply gets no context here, so the result is observed through the status
        // stored in main's preferences.
        new NOOnStartingReply().go();
        // Same budget as nextScreen; the loop stops once the status is blocked, and the assertion
        // below fails if time ran out.
        for (int i = 0; i < 150 && NOHelper.fetchNoleggioStatus(main) != NOHelper.StatusBlocked; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(NOHelper.StatusBlocked, NOHelper.fetchNoleggioStatus(main));
        assertFalse(printer.printerConnection.isNoleggioEnabled);
    }
}
