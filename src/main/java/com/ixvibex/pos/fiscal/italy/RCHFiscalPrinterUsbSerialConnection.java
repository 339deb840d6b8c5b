package com.ixvibex.pos.fiscal.italy;

import android.content.Context;
import android.hardware.usb.UsbConstants;

import java.io.IOException;

/**
 * Printer on a USB serial adapter (connection type 2, CDC ACM): the USB device as in
 * RCHFiscalPrinterUSBConnection, with the line set to the parameters' baud rate, 8 data bits, 1 stop bit,
 * no parity, and DTR/RTS raised.
 */
public class RCHFiscalPrinterUsbSerialConnection extends RCHFiscalPrinterUSBConnection {

	private static final int SET_LINE_CODING = 0x20;
	private static final int SET_CONTROL_LINE_STATE = 0x22;

	public RCHFiscalPrinterUsbSerialConnection(Context context, RCHFiscalPrinterConnectionParameters params) {
		super(context, params, RCHFiscalPrinter.TYPE_PRINTF);
	}

	@Override
	public int openConnection(int estimatedPrinterDataSize) throws IOException {
		if (!isOpened) {
			if (!openUsbDevice())
				return 1;
			int baud = params.getBaudRate();
			byte[] lineCoding = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24), 0, 0, 8};
			int requestType = UsbConstants.USB_TYPE_CLASS | 0x01; // class request to the interface
			int index = usbInterface.getId();
			usbConnection.controlTransfer(requestType, SET_LINE_CODING, 0, index, lineCoding, lineCoding.length, 1000);
			usbConnection.controlTransfer(requestType, SET_CONTROL_LINE_STATE, 0x03, index, null, 0, 1000);
			in = new UsbInputStream(usbConnection, endpointIn, params);
			out = new UsbOutputStream(usbConnection, endpointOut, params);
			isOpened = true;
		}
		return super.openConnection(estimatedPrinterDataSize);
	}
}
