package com.ixvibex.pos.fiscal.italy;

/**
 * The one object command sequences lock, so that only one talks to the printer at a time.
 */
public class RCHFiscalPrinterSync {

	private static final RCHFiscalPrinterSync instance = new RCHFiscalPrinterSync();

	private RCHFiscalPrinterSync() {
	}

	public static RCHFiscalPrinterSync getInstance() {
		return instance;
	}
}
