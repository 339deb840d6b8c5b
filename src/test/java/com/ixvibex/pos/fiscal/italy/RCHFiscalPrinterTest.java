package com.ixvibex.pos.fiscal.italy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixvibex.core.CoreApplication;
import com.ixvibex.pos.fiscal.italy.obj.HandleSerialSend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The driver's public calls against the printer stand-in (stubs/printer.py) on a pseudo-terminal, on a model
 * where sendCommand reads the answer itself and on ABOX, where the listener thread reads frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public class RCHFiscalPrinterTest {

	private Process printer;
	private int controlPort;
	private RCHFiscalPrinter fp;

	@After
	public void tearDown() throws Exception {
		if (fp != null)
			fp.closeConnection();
		if (printer != null)
			printer.destroy();
	}

	private static byte[] answer(String data, char counter) {
		String body = "01" + String.format("%03d", data.length()) + "N" + data + counter;
		return ("\u0002" + body + RCHProtocolFrame.checksum(body.getBytes(), 0, body.length()) + "\u0003").getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void frameBuildAndParse() {
		RCHProtocolFrame f = new RCHProtocolFrame();
		f.buildRequest(CP1252Conv.cp1252("PING 100 (\u20ac)"), 7);
		// "01" + "012" + 'N' + 12 bytes (euro sign as cp1252 0x80) + counter 7, checksum mod 100
		assertEquals("\u000201012NPING 100 (\u0080)7", new String(f.buffer, 0, 20, StandardCharsets.ISO_8859_1));
		assertEquals(RCHProtocolFrame.checksum(f.buffer, 1, 20), new String(f.buffer, 20, 2, StandardCharsets.ISO_8859_1));
		assertEquals(RCHFiscalPrinterConst.ETX, f.buffer[22]);

		// no answer yet: failure
		RCHProtocolFrame a = new RCHProtocolFrame();
		assertEquals(1, a.cmdResult);
		// a printer text line, then the executed answer with its payload
		a.parseBytes("line1 ".getBytes());
		a.parseBytes(answer("ON00000RCH 7.0.2", '3'));
		assertEquals(0, a.cmdResult);
		assertEquals(RCHFiscalPrinterConst.DATA_ANSW_OK, a.dataAnswerType);
		assertEquals("line1 RCH 7.0.2", a.payload);
		assertEquals(0, a.flagSegue);

		// error answer: family and code; follow flag
		RCHProtocolFrame e = new RCHProtocolFrame();
		e.parseBytes(answer("ES00991", '0'));
		assertEquals(2, e.cmdResult);
		assertEquals(RCHFiscalPrinterConst.DATA_ANSW_ERROR, e.dataAnswerType);
		assertEquals('S', e.errorFamily);
		assertEquals("0099", e.errorCode);
		assertEquals(1, e.flagSegue);
		assertNull(e.payload);

		// a damaged answer (checksum) counts as no answer
		byte[] bad = answer("ON00000", '0');
		bad[8] = 'X';
		RCHProtocolFrame b = new RCHProtocolFrame();
		b.parseBytes(bad);
		assertEquals(1, b.cmdResult);
		assertNull(b.data);
	}

	@Test
	public void statusParsing() {
		FiscalPrinterStatus s = new FiscalPrinterStatus();
		final int[] notified = {0};
		s.addObserver((o, arg) -> notified[0]++);
		s.setStatus(1);
		assertEquals(1, notified[0]);

		s.parseStatusBuffer("R020042");
		assertEquals('R', s.stato_chiave);
		assertEquals(RCHFiscalPrinterConst.RECEIPT_PAGAMENTO_FISCALE, s.stato_scontrino);
		assertEquals("0042", s.contatore_scontrino);

		s.parseWarnings("12");
		assertEquals(1, s.oraSolareLegale);
		assertEquals(2, s.verificaPeriodica);
		assertEquals(java.util.Arrays.asList(R.string.PASSAGGIO_AUTOMATICO_ORA_LEGALE, R.string.VERIFICAZIONE_PERIODICA_SCADUTA),
				s.parseWarningsBuffer("12"));
		assertTrue(s.parseWarningsBuffer("00").isEmpty());
	}

	/** Starts the stand-in with the script and opens the printer (serial connection, type 4) on it. */
	private void openPrinter(String script) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = Files.createTempDirectory("printer").toFile();
		File scriptFile = new File(dir, "script.txt");
		Files.write(scriptFile.toPath(), script.getBytes(StandardCharsets.UTF_8));
		File tty = new File(dir, "tty");
		printer = new ProcessBuilder("python3", "stubs/printer.py", "--link", tty.getPath(), "--script",
				scriptFile.getPath(), "--control", "0").redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(printer.getInputStream()));
		assertEquals("READY " + tty.getPath(), r.readLine());
		controlPort = Integer.parseInt(r.readLine().substring("CONTROL ".length()));
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(RCHFiscalPrinterSerialConnection.PREF_SERIAL_PORT, tty.getPath()).commit();
		fp = new RCHFiscalPrinter(app, RCHFiscalPrinter.TYPE_PRINTF, new RCHFiscalPrinterConnectionParameters(4, null, -1, null));
		assertEquals(0, fp.openConnection());
		assertTrue(fp.printerConnection instanceof RCHFiscalPrinterSerialConnection);
	}

	private void push(String actions) throws Exception {
		try (Socket s = new Socket("127.0.0.1", controlPort)) {
			OutputStream o = s.getOutputStream();
			o.write((actions + "\n").getBytes(StandardCharsets.UTF_8));
			o.flush();
			assertEquals("OK", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		}
	}

	private static Intent nextStartedActivity() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 100; i++) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null)
				return intent;
			Thread.sleep(50);
		}
		throw new AssertionError("no activity started");
	}

	private static String alarmText(Intent intent) {
		ActivityController<RCHFiscalPrinterAlarmActivity> c = Robolectric.buildActivity(RCHFiscalPrinterAlarmActivity.class, intent).setup();
		return ((TextView) c.get().findViewById(R.id.alarmText)).getText().toString();
	}

	@Test
	public void commandsReadTheirAnswersItself() throws Exception {
		openPrinter("* OK 72MU1234567\n"
				+ "* OK RCH PRINTF 7.0.2\n"
				+ "* OK R010042\n"
				+ "* OK 111000\n"
				+ "* ERR G 2\n"
				+ "* NACK\n"
				+ "* OK+ 1 ;; SLEEP 0.3 ;; OK\n"
				+ "* OK 5\n");
		assertEquals("72MU1234567", fp.getMatricola());
		assertEquals("RCH PRINTF 7.0.2", fp.getFWVersion());
		assertEquals(0, fp.getPrinterStatus());
		assertEquals('R', fp.printerStatus.stato_chiave);
		assertEquals(RCHFiscalPrinterConst.RECEIPT_TRANSAZIONE_FISCALE, fp.printerStatus.stato_scontrino);
		assertEquals("0042", fp.getProgressivoScontrino());
		assertEquals(0, fp.getRTInfo());
		assertTrue(fp.rtCensito && fp.rtAttivato && fp.rtStatus == RCHFiscalPrinter.RT_OPERATIVO);
		assertEquals(RCHFiscalPrinter.MODE_RT, fp.rtMode);

		// error answer: the command fails with the printer's error, the RT data stay as read
		assertEquals(2, fp.getRTInfo());
		assertEquals('G', fp.response.errorFamily);
		assertEquals(0, fp.printerStatus.status);
		assertTrue(fp.rtCensito);
		// NACK: no answer
		assertNull(fp.getFWVersion());

		// follow: the final frame is read by the driver's own reader and sets the printer ready
		final CountDownLatch ready = new CountDownLatch(2);
		fp.printerStatus.addObserver((o, arg) -> ready.countDown());
		assertEquals(0, fp.getRTInfo());
		assertTrue(ready.await(5, TimeUnit.SECONDS));
		assertEquals(0, fp.gestioneSegueMessaggio);
		assertEquals("5", fp.getFWVersion());
	}

	@Test
	public void dailyClosureErrorReachesTheCaller() throws Exception {
		// key, closure (refused), key back: the closure's error is the result
		openPrinter("* OK\n* ERR G 2\n* OK\n");
		assertEquals(2, fp.azzeramentoGiornaliero());
	}

	@Test
	public void aboxListenerReadsAnswersLcdAlarmsAndEnq() throws Exception {
		ShadowBuild.setModel("ABOX");
		openPrinter("* OK 72MU1234567 ;; LCD TOTALE 1,00\n"
				+ "* ERR S 99 ;; SLEEP 0.2 ;; OK RCH PRINTF 7.0.2\n"
				+ "* OK+ R000043 ;; SLEEP 0.3 ;; OK\n"
				+ "* OK 110000 ;; ALARM 60\n"
				+ "* OK\n");
		final StringBuilder lcd = new StringBuilder();
		final CountDownLatch lcdShown = new CountDownLatch(1);
		fp.registerFiscalPrinterLcd(msg -> {
			lcd.append(new String(msg, StandardCharsets.US_ASCII));
			lcdShown.countDown();
		});

		assertEquals("72MU1234567", fp.getMatricola());
		assertTrue(lcdShown.await(5, TimeUnit.SECONDS));
		assertEquals("544F54414C4520312C3030", lcd.toString()); // "TOTALE 1,00" as hex pairs
		// the S 99 answer does not wake the command; the answer after it does
		assertEquals("RCH PRINTF 7.0.2", fp.getFWVersion());

		final CountDownLatch ready = new CountDownLatch(2);
		fp.printerStatus.addObserver((o, arg) -> ready.countDown());
		assertEquals(0, fp.getPrinterStatus());
		assertEquals("0043", fp.getProgressivoScontrino());
		assertTrue(ready.await(5, TimeUnit.SECONDS)); // the follow frame went to followMessageHandler

		// alarm frame: the alarm screen opens with the code's text; later alarms queue behind it
		assertEquals(0, fp.getRTInfo());
		assertTrue(fp.rtCensito && fp.rtAttivato);
		Intent alarm = nextStartedActivity();
		assertArrayEquals("060\u0004".getBytes(), alarm.getByteArrayExtra(RCHFiscalPrinterAlarmActivity.ALARM));
		ActivityController<RCHFiscalPrinterAlarmActivity> c = Robolectric.buildActivity(RCHFiscalPrinterAlarmActivity.class, alarm).setup();
		TextView text = c.get().findViewById(R.id.alarmText);
		assertEquals("ERR 60 Fine carta", text.getText().toString());
		c.newIntent(new Intent().putExtra(RCHFiscalPrinterAlarmActivity.ALARM_INT, 5));
		c.get().findViewById(R.id.alarmOKBtn).performClick();
		assertEquals("ERR 5 Errore della stampante fiscale", text.getText().toString());
		c.get().findViewById(R.id.alarmOKBtn).performClick();
		assertTrue(c.get().isFinishing());
		assertEquals(" Spegnere e riaccendere la stampante",
				alarmText(new Intent().putExtra(RCHFiscalPrinterAlarmActivity.ALARM_INT, -125)));

		// ENQ 'K' not stored: censimento alarm; stored: the keystore is stored (command sent, listener told)
		push("ENQRAW KE");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.censimento_error),
				nextStartedActivity().getStringExtra(RCHFiscalPrinterAlarmActivity.ALARM_STRING));
		final int[] stored = {-1};
		final CountDownLatch storedLatch = new CountDownLatch(1);
		fp.setCensimentoListener(result -> {
			stored[0] = result;
			storedLatch.countDown();
		});
		push("ENQRAW KO");
		assertTrue(storedLatch.await(10, TimeUnit.SECONDS));
		assertEquals(0, stored[0]);
	}

	/** A printer answer with a line feed inside its frame, then the real answer, as one reply script rule. */
	private static String lineFeedFrameThenOk() {
		StringBuilder hex = new StringBuilder();
		for (byte c : answer("ON00000AB\nCD", '0'))
			hex.append(String.format("%02x", c));
		return "* RAW " + hex + " ;; OK 5\n* OK 6\n";
	}

	@Test
	public void lineFeedInsideFrameDoesNotStopTheRead() throws Exception {
		openPrinter(lineFeedFrameThenOk());
		assertEquals("5", fp.getFWVersion());
		assertEquals("6", fp.getFWVersion());
	}

	@Test
	public void lineFeedInsideFrameDoesNotStopTheListener() throws Exception {
		ShadowBuild.setModel("ABOX");
		// the frame's rest goes out as loose bytes: not to the port of an earlier test's printer
		HandleSerialSend.getInstance().closeSerialConnection();
		openPrinter(lineFeedFrameThenOk());
		assertEquals("5", fp.getFWVersion());
		assertEquals("6", fp.getFWVersion());
	}
}
