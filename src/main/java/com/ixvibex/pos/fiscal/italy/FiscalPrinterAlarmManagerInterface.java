package com.ixvibex.pos.fiscal.italy;

/**
 * Shows a printer alarm (the bytes of an SOH DLE..EOT frame, the three-digit code first).
 */
public interface FiscalPrinterAlarmManagerInterface {
	void showAlarm(byte[] alarm);
}
