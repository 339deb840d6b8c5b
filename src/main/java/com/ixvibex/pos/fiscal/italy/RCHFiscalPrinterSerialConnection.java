/*
 * Opens the serial device file named by a preference as two plain file streams. It then returns
 * the superclass's openConnection result. Closing runs the superclass's close first and then
 * closes both streams.
 */
package com.ixvibex.pos.fiscal.italy;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Printer on the system serial port (connection type 4). The port's device path is the preference
 * PREF_SERIAL_PORT, by default the device's serial port DEFAULT_SERIAL_PORT; the line is set up by the system.
 */
public class RCHFiscalPrinterSerialConnection extends RCHFiscalPrinterConnection {

	public static final String PREF_SERIAL_PORT = "PRINTF_SERIAL_PORT";
	public static final String DEFAULT_SERIAL_PORT = "/dev/ttyS1";

	public RCHFiscalPrinterSerialConnection(Context context, RCHFiscalPrinterConnectionParameters params) {
		super(context, params);
	}

	/**
	 * Without a Context the default port is used. The path is read on every open, so a changed
	 * preference takes effect at the next open.
	 */
	public static String getSerialPortPath(Context context) {
		if (context == null)
			return DEFAULT_SERIAL_PORT;
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SERIAL_PORT, DEFAULT_SERIAL_PORT);
	}

	@Override
	public int openConnection(int estimatedPrinterDataSize) throws IOException {
		if (!isOpened) {
			File port = new File(getSerialPortPath(context));
			Log.d("RCHFiscalPrinter", "open serial " + port);
			in = new FileInputStream(port);
			out = new FileOutputStream(port);
			isOpened = true;
		}
		return super.openConnection(estimatedPrinterDataSize);
	}

	@Override
	public int closeConnection() throws IOException {
		// The superclass closes while the port streams still exist.
		int ret = super.closeConnection();
		closePort();
		return ret;
	}

	@Override
	public void deleteConnection() throws IOException {
		closeConnection();
	}

	/**
	 * isOpened is cleared first. The streams are nulled in finally, so even a failing close leaves
	 * the connection marked closed and the next open reopens the port.
	 */
	private void closePort() throws IOException {
		isOpened = false;
		try {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		} finally {
			in = null;
			out = null;
		}
	}
}
