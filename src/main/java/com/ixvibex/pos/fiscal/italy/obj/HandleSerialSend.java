package com.ixvibex.pos.fiscal.italy.obj;

import android.util.Log;

import com.ixvibex.core.CoreApplication;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterSerialConnection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Forwards single bytes to the serial port (the port of RCHFiscalPrinterSerialConnection's setting): the
 * virtual keyboard on ABOX passes on the bytes the printer sends outside any frame.
 */
public class HandleSerialSend {

	private static HandleSerialSend instance;
	private OutputStream out;

	public static synchronized HandleSerialSend getInstance() {
		if (instance == null)
			instance = new HandleSerialSend();
		return instance;
	}

	public synchronized void openSerialConnection() {
		if (out != null)
			return;
		String path = RCHFiscalPrinterSerialConnection.getSerialPortPath(CoreApplication.getInstance());
		try {
			out = new FileOutputStream(path);
		} catch (IOException e) {
			Log.e("HandleSerialSend", "cannot open " + path + ": " + e.getMessage());
		}
	}

	public synchronized void sendData(byte b) throws IOException {
		if (out == null)
			return;
		out.write(b);
		out.flush();
	}

	public synchronized void closeSerialConnection() throws IOException {
		if (out == null)
			return;
		try {
			out.close();
		} finally {
			out = null;
		}
	}
}
