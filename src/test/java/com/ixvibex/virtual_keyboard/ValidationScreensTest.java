/*
 * Drives the validation screens under Robolectric against a Python stub server started once per
 * class, whose port reaches every test through shared preferences written before each test.
 * Validation files come from a second stub script keyed by serial number and are placed in
 * external storage. They are then handed to the activity either directly as a picker result or
 * through the real picker screen. Online checks finish off the main thread, so tests poll with
 * waitFor, which also drains the main looper, until the screen changes or an error dialog appears.
 */
package com.ixvibex.virtual_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvibex.pos.fiscal.italy.noleggio.helper.NOHelper;
import com.ixvibex.virtual_keyboard.noleggio.NoleggioOperativoActivity;
import com.ixvibex.virtual_keyboard.utils.AESUtilsValidation;
import com.ixvibex.virtual_keyboard.utils.FileUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ValidationScreensTest {

    // registered in stubs/bigstore_validation_registry.json (extended form SEM930012345)
    private static final String MATRICOLA = "93SE0012345";
    /**
     * Stub server process, shared by every test in the class.
     */
    private static Process bigstore;
    private static int port;

    @BeforeClass
    public static void startBigStore() throws Exception {
        // Stderr is merged into stdout so the line read below is whatever the script prints first;
        // the port is announced by the script, not fixed here.
        bigstore = new ProcessBuilder("python3", "stubs/bigstore.py", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(bigstore.getInputStream())).readLine();
        // Takes the second space-separated word: a first line such as 'port 40123' gives 40123, a
        // one-word line throws, and a closed stream gives null and a NullPointerException.
        port = Integer.parseInt(line.split(" ")[1]);
    }

    @AfterClass
    public static void stopBigStore() {
        bigstore.destroy();
    }

    @Before
    public void settings() {
        // Runs before each test, so a serial or URL changed by one test does not leak into the
        // next; tests needing other values call setPrefs again afterwards.
        setPrefs(MATRICOLA, "https://localhost:" + port);
    }

    private static void setPrefs(String matricola, String url) {
        // commit writes synchronously, so the values are stored before the activity under test is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("STORED_MATRICOLA", matricola).putString("BIGSTORE_URL", url).commit();
    }

    // validation file written by the BigStore stand-in
    private static File validationFile(String name, String serial) throws Exception {
        Process p = new ProcessBuilder("python3", "stubs/bigstore_validation.py", "file", serial).start();
        // All output is read before waitFor, so the script cannot stall on a full pipe while the
        // test waits for it to exit.
        byte[] text = p.getInputStream().readAllBytes();
        p.waitFor();
        return write(name, new String(text, StandardCharsets.US_ASCII));
    }

    private static File write(String name, String text) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    private static void pick(Activity a, File f) {
        // Skips the picker: request code 1, RESULT_OK and the path in the fileName extra go
        // straight to onActivityResult.
        shadowOf(a).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("fileName", f.getPath()));
    }

    private static String toastText() {
        // Errors appear as toasts with a custom view, so the text comes from its error_toast_text
        // view; with no toast shown this throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.error_toast_text)).getText().toString();
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one already true costs nothing; at most
        // 400 rounds of 50 ms, about 20 seconds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs tasks posted to the main looper meanwhile, such as results from background
            // work, which would otherwise wait while this thread sleeps.
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String onlineError() throws InterruptedException {
        // Matched by title so an unrelated dialog is not taken; String.valueOf turns a null title
        // into text instead of throwing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Validazione online".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static File awsBin() {
        return new File(Environment.getExternalStorageDirectory(), "system/001/aws.bin");
    }

    @Test
    public void validationFileAndTechnicianCodesWriteCommandFile() throws Exception {
        ShadowBuild.setModel("ABOX3");
        LoadValidationActivity a = Robolectric.setupActivity(LoadValidationActivity.class);
        File commands = new File(Environment.getExternalStorageDirectory(), "cache/commands.bin");

        // a file of another device, then one that is not a validation file at all
        pick(a, validationFile("other.ini", "SEM930012346"));
        assertEquals(a.getString(R.string.wrong_validation_file), toastText());
        pick(a, write("bad.ini", "bm90IGEgdmFsaWRhdGlvbiBmaWxl"));
        assertEquals(a.getString(R.string.wrong_validation_file), toastText());
        assertFalse(visible(a, R.id.updatefwbutton));

        pick(a, validationFile("ok.ini", "SEM930012345"));
        assertTrue(visible(a, R.id.technician_fiscal_code) && visible(a, R.id.technician_vat_code) && visible(a, R.id.updatefwbutton));
        assertFalse(visible(a, R.id.skipbutton));

        EditText cf = a.findViewById(R.id.technician_fiscal_code), vat = a.findViewById(R.id.technician_vat_code);
        // Refused pairs: both empty, a fiscal code with another last character beside a valid VAT
        // number, and a valid fiscal code beside a VAT number with another last digit, so either
        // code wrong alone must refuse.
        String[][] wrong = {{"", ""}, {"RSSMRA80A01H501X", "01234567897"}, {"RSSMRA80A01H501U", "01234567890"}};
        for (String[] codes : wrong) {
            cf.setText(codes[0]);
            vat.setText(codes[1]);
            a.findViewById(R.id.updatefwbutton).performClick();
            assertEquals(a.getString(R.string.cf_pi_error), toastText());
            assertFalse(commands.exists());
        }

        // Typed in lower case but expected in upper case in the command file below.
        cf.setText("rssmra80a01h501u");
        vat.setText("01234567897");
        a.findViewById(R.id.updatefwbutton).performClick();
        String listing = FileUtil.readInputStreamToString(a.getAssets().open("LDP03_v702(AF).lst"));
        // Five bracketed entries *0 to *4 in order, an empty first one then fiscal code, VAT
        // number, country and one more value, followed by the asset listing unchanged.
        assertEquals("=C991/$0/*0\n=C991/$0/*1/(RSSMRA80A01H501U)\n=C991/$0/*2/(01234567897)\n=C991/$0/*3/(IT)\n"
                + "=C991/$0/*4/(PROV-2023-0417)\n" + listing, new String(FileUtil.readContentIntoByteArray(commands), StandardCharsets.UTF_8));
        assertTrue(visible(a, R.id.restartrequired) && visible(a, R.id.reloadbutton));
        assertFalse(visible(a, R.id.updatefwbutton));
    }

    @Test
    public void pickedValidationFileIsSavedWithoutUpdate() throws Exception {
        // Uses the real picker screen instead of pick, so the request it is started with and the
        // result it returns are both exercised.
        LoadValidationWithNoUpdateActivity a = Robolectric.setupActivity(LoadValidationWithNoUpdateActivity.class);
        File file = validationFile("validazione.ini", "SEM930012345");
        a.findViewById(R.id.loadvalidationbutton).performClick();
        // 0 is the fallback when the action extra is missing, so a request without it fails here.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaSDActivity.SEARCH_INI, request.getIntExtra("action", 0));

        MediaSDActivity picker = Robolectric.buildActivity(MediaSDActivity.class, request).setup().get();
        ListView list = picker.findViewById(R.id.list);
        // Rows are matched by shown file name, so their order in the list does not matter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.file_name)).getText().toString().equals(file.getName()))
                row.performClick();
        }
        shadowOf(a).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertTrue(visible(a, R.id.restartrequired) && visible(a, R.id.reloadbutton));
        assertTrue(ValidationUtils.readValidation(a));
        assertTrue(awsBin().length() > 4);
    }

    @Test
    public void onlineValidationAcceptedSavesValidation() throws Exception {
        LoadValidationWithNoUpdateActivity a = Robolectric.setupActivity(LoadValidationWithNoUpdateActivity.class);
        // Starts unvalidated, so the saved validation checked at the end comes from this online
        // request.
        assertFalse(ValidationUtils.readValidation(a));
        a.findViewById(R.id.onlinevalidationbutton).performClick();
        // The request completes in the background; waitFor polls until the restart prompt appears.
        waitFor(() -> visible(a, R.id.restartrequired));
        assertTrue(visible(a, R.id.reloadbutton));
        assertFalse(visible(a, R.id.onlinevalidationbutton) || visible(a, R.id.skipbutton));
        assertTrue(ValidationUtils.readValidation(a));
        assertTrue(awsBin().exists());
    }

    @Test
    public void onlineValidationRefusedByServerShowsItsCode() throws Exception {
        setPrefs("93SE0099999", "https://localhost:" + port);
        LoadValidationWithNoUpdateActivity a = Robolectric.setupActivity(LoadValidationWithNoUpdateActivity.class);
        a.findViewById(R.id.onlinevalidationbutton).performClick();
        String message = onlineError();
        // The message is passed as the failure text so a mismatch shows what arrived.
        assertTrue(message, message.contains("Codice errore: 3\nMessaggio: dispositivo non registrato"));
        assertFalse(visible(a, R.id.restartrequired));
        assertFalse(ValidationUtils.readValidation(a));
    }

    @Test
    public void replyWithWrongSignatureIsRefused() throws Exception {
        // a server answering with a reply signed over other data
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system choose a free loopback port; only the validation path has a
        // handler.
        server.createContext(ValidationUtils.ValidateFwOtaInstallation, exchange -> {
            String reply;
            try {
                // fw_version says 7.0.2 but the signature encrypts serial, part number and 7.0.3
                // joined without separators, so it does not match the reply's own fields.
                reply = "{\"serial_number\":\"SEM930012345\",\"part_number\":\"010827\",\"fw_version\":\"7.0.2\","
                        + "\"signature\":\"" + AESUtilsValidation.encrypt("SEM930012345010827" + "7.0.3") + "\","
                        + "\"fiscal_code\":\"RSSMRA80A01H501U\",\"vat_number\":\"01234567897\",\"country_code\":\"IT\","
                        + "\"provvedimento\":\"PROV-2023-0417\"}";
            } catch (Exception e) {
                // An HttpHandler may only throw IOException, so a checked failure from encrypt is
                // wrapped.
                throw new RuntimeException(e);
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            setPrefs(MATRICOLA, "http://127.0.0.1:" + server.getAddress().getPort());
            LoadValidationWithNoUpdateActivity a = Robolectric.setupActivity(LoadValidationWithNoUpdateActivity.class);
            a.findViewById(R.id.onlinevalidationbutton).performClick();
            // Only the end is checked, so the error code shown before the message is left open.
            assertTrue(onlineError().endsWith("\nMessaggio: firma non valida"));
            assertFalse(ValidationUtils.readValidation(a));
        } finally {
            // Stopped with no delay in finally, so a failed assertion still frees the port.
            server.stop(0);
        }
    }

    @Test
    public void tooRecentScreenShowsMessageAndSkipsToRentalCheck() {
        FirmwareTooRecentActivity a = Robolectric.setupActivity(FirmwareTooRecentActivity.class);
        assertTrue(((TextView) a.findViewById(R.id.validationrequired)).getText().toString()
                .startsWith("La versione di virtual keyboard non è corretta."));
        // This screen offers no way to validate or update.
        assertFalse(visible(a, R.id.onlinevalidationbutton) || visible(a, R.id.loadvalidationbutton) || visible(a, R.id.updatefwbutton));
        // a device whose stored rental status is blocked goes to the blocked screen
        NOHelper.updateNoleggioStatus(a, String.valueOf(NOHelper.StatusBlocked));
        a.findViewById(R.id.skipbutton).performClick();
        assertEquals(NoleggioOperativoActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
