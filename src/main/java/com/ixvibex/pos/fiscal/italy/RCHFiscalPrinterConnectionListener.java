package com.ixvibex.pos.fiscal.italy;

/**
 * Receives every frame read from the printer, as read, instead of the connection decoding it.
 */
public interface RCHFiscalPrinterConnectionListener {
	void onReceiveData(byte[] data);
}
