package com.ixvibex.pos.fiscal.italy;

/**
 * A printer operation that could not be carried out.
 */
public class FiscalPrinterException extends Exception {

	public FiscalPrinterException(String message) {
		super(message);
	}
}
