package com.ixvibex.pos.fiscal.italy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixvibex.core.CoreApplication;
import com.ixvibex.core.platform.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The core package's print and platform rules, through the driver that uses them: document lines with
 * modifier tags laid out to the printer's width, which the hardware model decides.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public class DocumentLineLayoutTest {

	private RCHFiscalPrinter printer(String model) {
		ShadowBuild.setModel(model);
		Context ctx = RuntimeEnvironment.getApplication();
		return new RCHFiscalPrinter(ctx, RCHFiscalPrinter.TYPE_PRINTF, new RCHFiscalPrinterConnectionParameters(4, null, -1, null));
	}

	@Test
	public void platformDecidesWidth() {
		assertEquals(RCHFiscalPrinter.MINI_PRINTF_WIDTH, printer("ABOX2").printerWidth);
		assertEquals(RCHFiscalPrinter.MINI_PRINTF_WIDTH, printer("Walle 8T").printerWidth);
		RCHFiscalPrinter p = printer("ABOX3");
		assertEquals(RCHFiscalPrinter.PRINTF_WIDTH, p.printerWidth);
		// ABOX3 is neither the ABOX family nor a Walle; the app is the virtual keyboard
		assertEquals(false, Platform.isABOXOrWalle());
		assertEquals(true, Platform.isVirtualKeyboard());
		assertEquals(false, Platform.isPOS());
		ShadowBuild.setModel("ABOX");
		assertEquals(true, Platform.isABOXOrWalle());
	}

	@Test
	public void linesLaidOutToWidth() {
		RCHFiscalPrinter p = printer("ABOX2");
		// separators fill the 32 columns
		assertEquals("- - - - - - - - - - - - - - - - ", p.documentLineToString("<SEPARATOR_LINE2>"));
		// left and right parts on one row of width - 1, brackets turned into printable text
		String dual = p.documentLineToString("TOTALE<R>12,50");
		assertEquals("TOTALE                    12,50", dual);
		// centred from the first centred token on; text before it stays as it is
		assertEquals("Ciao" + "            RCH SHOP", p.documentLineToString("<B>Ciao<C>RCH SHOP"));
		// an unknown tag stays text, a left part too long for the row is cut
		assertEquals("<X>a", p.documentLineToString("<X>a"));
		String cut = p.documentLineToString("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<R>9,99");
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ 9,99", cut);
		// brackets would end the printer's text field
		assertEquals("- prova ", p.documentLineToString("(prova)"));
	}

	@Test
	public void nonAsciiTextKeptAcrossTokens() {
		RCHFiscalPrinter p = printer("ABOX2");
		assertEquals("Caff\u00e8" + "            Totale \u20ac", p.documentLineToString("<B>Caff\u00e8<C>Totale \u20ac"));
	}

	@Test(timeout = 10000)
	public void longLineBrokenAtSpaces() {
		RCHFiscalPrinter p = printer("ABOX2");
		// a doubled space, a leading one, a word longer than the paper: every piece of the text is kept, in rows
		// that fit the paper, none empty
		for (String s : Arrays.asList("Grazie per l'acquisto,  arrivederci e buona giornata da tutto lo staff del negozio",
				" Grazie per l'acquisto, arrivederci e buona giornata da tutto lo staff",
				"Codice: 0123456789ABCDEF0123456789ABCDEF0123 valido fino al 31/12")) {
			ArrayList<String> text = new ArrayList<String>() {
				@Override
				public boolean add(String row) {
					// a loop that never ends fails here instead of filling the memory
					assertTrue("too many rows", size() < 10);
					return super.add(row);
				}
			};
			p.addLongLine(s, text);
			assertEquals(s, String.join("", text));
			assertEquals(false, text.contains(""));
			for (String row : text)
				assertTrue(row, row.length() <= p.getPrinterWidth());
		}
	}
}
