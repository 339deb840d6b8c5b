package com.ixvibex.pos.fiscal.italy;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The driver as a library (not a test): the part of a POS app that drives the fiscal printer of a cash
 * register over the LAN (connection type 1) through its relay, 127.0.0.1:8002, while the program runs
 * (stubs/start.sh). It runs one task per command named in -Dpos.commands and prints what its
 * PrintFListener is told and getPrintResult().
 * <pre>mvn -q test -Dtest=PosAppExample -DbuildDir=target-example -Dpos.commands=GET_DATE_CMD,SCONTRINO_NON_FISCALE_CMD,CASSETTO_CMD</pre>
 * (README, "The driver as a library".)
 */
@RunWith(RobolectricTestRunner.class)
public class PosAppExample implements PrintFListener {

	/**
	 * The smallest task: its non-fiscal receipts (pre-bill, copy, non-fiscal receipt) print descLines as a
	 * non-fiscal document; this POS app prints no fiscal documents and programs nothing, so those return 1.
	 */
	static class PosTask extends RCHFiscalPrinterCommAbstract {
		PosTask(Context context, PrintFListener listener, RCHFiscalPrinter fiscalPrinter, int command) {
			super(context, listener, fiscalPrinter);
			this.command = command;
		}

		@Override
		protected int deviceStampaPreconto(int cmd) {
			return deviceStampaGenerica(true);
		}

		@Override
		protected int devicePrintFattura(int copie) {
			return 1;
		}

		@Override
		protected int devicePrintNotaCredito() {
			return 1;
		}

		@Override
		protected int devicePrintStorno() {
			return 1;
		}

		@Override
		protected int deviceStampaScontrino() {
			return 1;
		}

		@Override
		protected int deviceSetDepts() {
			return 1;
		}

		@Override
		protected int deviceProgrammazioneTotali() {
			return 1;
		}

		@Override
		protected int deviceSetVatTable() {
			return 1;
		}

		@Override
		protected int deviceSetLimiteScontrino() {
			return 1;
		}
	}

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RCHFiscalPrinter printer = new RCHFiscalPrinter(app, RCHFiscalPrinter.TYPE_PRINTF, new RCHFiscalPrinterConnectionParameters(
				RCHFiscalPrinterConnectionParameters.CONN_TYPE_LAN, "127.0.0.1", 8002, null));
		for (String name : System.getProperty("pos.commands", "GET_DATE_CMD,SCONTRINO_NON_FISCALE_CMD,CASSETTO_CMD").split(",")) {
			PosTask task = new PosTask(app, this, printer, RCHFiscalPrinterCommAbstract.class.getField(name).getInt(null));
			task.descLines = new ArrayList<>(Arrays.asList("Tavolo 4", "Coperti 2")); // the non-fiscal receipt
			// what an AsyncTask of the app does: interactWithPrinter in the background, then afterInterractWithPrinter
			task.interactWithPrinter();
			System.out.print("== " + name + ": ");
			task.afterInterractWithPrinter(null);
			System.out.println(", getPrintResult() " + task.getPrintResult());
		}
	}

	@Override
	public void handlePrintFResponse(int command, Object responseData) {
		System.out.print("handlePrintFResponse(" + command + ", " + responseData + ")");
	}

	@Override
	public void handlePrintFErrorResponse(int command, Object responseData, RCHFiscalPrinterCommAbstract task) {
		System.out.print("handlePrintFErrorResponse(" + command + ", " + responseData + ")");
	}
}
