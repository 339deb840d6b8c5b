package com.ixvibex.pos.fiscal.italy;

/**
 * Receives the printer's LCD text (the bytes of an SOH..EOT frame, two hex digits per character).
 */
public interface FiscalPrinterLcdInterface {
	void showLcdMsg(byte[] msg);
}
