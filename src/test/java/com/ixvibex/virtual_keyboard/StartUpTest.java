package com.ixvibex.virtual_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinter;
import com.ixvibex.pos.fiscal.italy.validation.ValidationUtils;
import com.ixvibex.virtual_keyboard.service.FiscalService;
import com.ixvibex.virtual_keyboard.service.FiscalServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The program's start through its launcher, on the printer stand-in: FiscalService's checks of a device under a
 * rental contract and Main's route, the POS relay on port 8002, the firmware update file, and the boot and stop
 * receivers.
 * Methods run in name order: the first service that gets to running holds port 8002 for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest {
	static final String SERIAL = "72MU0123456";

	final Application app = RuntimeEnvironment.getApplication();
	final List<Process> printers = new ArrayList<>();
	final File aws = new File(Environment.getExternalStorageDirectory(), "system/001/aws.bin");
	final File commands = new File(Environment.getExternalStorageDirectory(), "cache/commands.bin");
	File log;
	AppHost host;

	@Before
	public void aboxUnderContract() {
		ShadowBuild.setModel("ABOX");
		ShadowSystemProperties.override("ro.boot.noleggio_sn", SERIAL);
	}

	@After
	public void stop() {
		printers.forEach(Process::destroy);
	}

	/** Starts the printer stand-in with these reply rules and the program from its launcher. */
	void start(String... rules) throws Exception {
		if (host != null)
			for (ActivityController<Activity> a : host.tasks)
				a.pause().stop().destroy();
		shadowOf(app).clearNextStartedActivities();
		File script = File.createTempFile("replies", ".txt");
		Files.write(script.toPath(), Arrays.asList(rules));
		log = File.createTempFile("printer", ".log");
		printers.add(AppHost.startPrinter(app, script.getPath(), "--log", log.getPath()));
		host = new AppHost();
		host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Idles Android until the program opens another screen; its class name. */
	String route() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null)
				return next.getComponent().getShortClassName();
			Thread.sleep(50);
		}
		return null;
	}

	FiscalService service() {
		return (FiscalService) host.services.values().iterator().next().get();
	}

	String printerLog() throws IOException {
		return new String(Files.readAllBytes(log.toPath()));
	}

	@Test
	public void checkResultsRouteMainAndGateThePosRelay() throws Exception {
		// firmware the printer answers; aws.bin: the serial of its key (none: first start) and its text; result; screen
		String[][] cases = {
				{"7.0.2", SERIAL, SERIAL + "-70002", FiscalService.CHECK_SUCCESS, ".LoginActivity"},
				{"7.0.2", null, null, FiscalService.FW_NEEDS_VALIDATION, ".LoadValidationWithNoUpdateActivity"},
				{"7.0.2", "72MU0999999", "72MU0999999-70002", FiscalService.FW_NEEDS_VALIDATION, ".LoadValidationWithNoUpdateActivity"},
				{"7.0.2", SERIAL, "72MU0999999-70002", FiscalService.WRONG_MATRICOLA, ".LoadValidationWithNoUpdateActivity"},
				{"7.0.3", SERIAL, SERIAL + "-70002", FiscalService.FW_TOO_RECENT, ".FirmwareTooRecentActivity"},
				{"6.0.5", SERIAL, SERIAL + "-60004", FiscalService.FW_NEEDS_UPDATE, ".LoadValidationActivity"},
				{"6.0.5", null, null, FiscalService.FW_NEEDS_UPDATE_NO_NEED_VALIDATION, ".LoadValidationActivity"},
				{"4.9.9", SERIAL, SERIAL + "-70002", FiscalService.FW_NEEDS_UPDATE_NO_NEED_VALIDATION, ".LoadValidationActivity"},
				{null, SERIAL, SERIAL + "-70002", FiscalService.FW_UNKNOWN, ".LoginActivity"}};
		for (String[] c : cases) {
			aws.delete();
			if (c[1] != null) {
				byte[] e = FiscalServiceHelper.encryptMsg(c[2], FiscalServiceHelper.generateKey(FiscalServiceHelper.generatePwd(c[1])));
				aws.getParentFile().mkdirs();
				Files.write(aws.toPath(), ByteBuffer.allocate(4 + e.length).putInt(e.length).put(e).array());
				ValidationUtils.writeValidation(app, true);
			}
			start("* OK " + SERIAL, c[0] == null ? "* ERR S 0003" : "* OK RT  " + c[0]);
			assertEquals(c[3], c[4], route());
			assertEquals(c[3], service().posLab_check_fw);
			if (c[3].equals(FiscalService.CHECK_SUCCESS))
				posRelay();
		}
		// without a rental contract the start runs no checks: an older firmware without aws.bin goes to login
		aws.delete();
		ShadowSystemProperties.override("ro.boot.noleggio_sn", "");
		start("* OK " + SERIAL, "* OK RT  6.0.5");
		assertEquals(".LoginActivity", route());
		assertEquals(FiscalService.CHECK_SUCCESS, service().posLab_check_fw);
		assertFalse(aws.exists());
	}

	@Test
	public void restoreQuestionOnBindGoesToLogin() {
		ShadowSystemProperties.override("ro.boot.noleggio_sn", "");
		FiscalService service = Robolectric.buildService(FiscalService.class).get();
		service.posLab_check_fw = FiscalService.FW_NEEDS_VALIDATION;
		service.message = Main.MESSAGE_TO_INTERCEPT;
		Main main = Robolectric.buildActivity(Main.class).create().get();
		main.onServiceConnected(null, service.new FiscalServiceBinder());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** A POS on port 8002 reaches the printer and gets its answers while the check allows it. */
	void posRelay() throws Exception {
		Socket pos = null;
		for (int i = 0; pos == null && i < 100; i++)
			try {
				pos = new Socket("127.0.0.1", 8002);
			} catch (IOException e) {
				Thread.sleep(50);
			}
		pos.setSoTimeout(5000);
		pos.getOutputStream().write(RCHFiscalPrinter.composeCmd("PING", 1));
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		for (int b; (b = pos.getInputStream().read()) != 3 && b != -1; )
			answer.write(b);
		assertTrue(answer.toString(), answer.toString().startsWith("\u0006\u000201") && answer.toString().contains("ON0000"));
		assertTrue(printerLog().contains("CMD PING"));
		// a check that forbids the printer holds the POS's bytes back
		service().posLab_check_fw = FiscalService.WRONG_MATRICOLA;
		pos.setSoTimeout(1500);
		pos.getOutputStream().write(RCHFiscalPrinter.composeCmd("HELD", 2));
		try {
			pos.getInputStream().read();
			throw new AssertionError("answer without a command");
		} catch (SocketTimeoutException expected) {
		}
		assertFalse(printerLog().contains("CMD HELD"));
		pos.close();
	}

	@Test
	public void firmwareUpdateFileAppliedOrRefusedAtItsFirstCommand() throws Exception {
		commands.getParentFile().mkdirs();
		Files.write(commands.toPath(), Arrays.asList("=C990/$0/(ABox_v702(AF))", "=C990/$1/&0000/(0F16)"));
		start("* OK " + SERIAL, "* ERR S 0003");
		assertEquals(".LoginActivity", route());
		assertTrue(commands.exists());
		assertFalse(ValidationUtils.readValidation(app));
		assertFalse(printerLog().contains("=C990/$1"));

		start("* OK " + SERIAL);
		assertEquals(".LoginActivity", route());
		assertTrue(printerLog().contains("CMD =C990/$0/(ABox_v702(AF))\nCMD =C990/$1/&0000/(0F16)"));
		assertFalse(commands.exists());
		assertTrue(ValidationUtils.readValidation(app));
		assertEquals(FiscalService.CHECK_SUCCESS, service().posLab_check_fw);
		TextView state = host.tasks.peek().get().findViewById(R.id.main_text_view);
		assertEquals(app.getString(R.string.updating_in_progress), state.getText().toString());
		// aws.bin now holds the serial and 7.0.2: a start without the file passes the checks
		start("* OK " + SERIAL, "* OK RT  7.0.2");
		assertEquals(".LoginActivity", route());
		assertEquals(FiscalService.CHECK_SUCCESS, service().posLab_check_fw);
	}

	@Test
	public void bootAutorunAndStopAction() throws Exception {
		String service = FiscalService.class.getName();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(service, shadowOf(app).getNextStartedService().getComponent().getClassName());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FISCAL_SERVICE_AUTORUN", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		app.sendBroadcast(new Intent(Constants.ACTION_STOP_FISCAL_SERVICE).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(service, shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
