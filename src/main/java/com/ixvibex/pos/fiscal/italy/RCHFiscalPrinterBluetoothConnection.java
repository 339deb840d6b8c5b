/*
 * Opens an RFCOMM socket to the printer's Bluetooth address, puts its streams in in and out, and
 * then returns the superclass's openConnection result. Closing runs the superclass's close first,
 * then closes the socket and drops the streams.
 */
package com.ixvibex.pos.fiscal.italy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Printer over Bluetooth (connection type 5): RFCOMM (serial port profile) to the parameters' Bluetooth
 * address.
 */
public class RCHFiscalPrinterBluetoothConnection extends RCHFiscalPrinterConnection {

	/**
	 * The well-known serial port profile service UUID.
	 */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	protected BluetoothSocket socket;

	public RCHFiscalPrinterBluetoothConnection(Context context, RCHFiscalPrinterConnectionParameters params) {
		super(context, params);
	}

	@Override
	public int openConnection(int estimatedPrinterDataSize) throws IOException {
		if (!isOpened) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// Returns 1 without calling the superclass when there is no adapter, it is off, or no
			// address is set.
			if (adapter == null || !adapter.isEnabled() || params.getBluetoothAddress() == null)
				return 1;
			BluetoothDevice device = adapter.getRemoteDevice(params.getBluetoothAddress());
			// Discovery slows an RFCOMM connect, so it is cancelled first.
			adapter.cancelDiscovery();
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			// Blocks until connected and throws IOException on failure, leaving isOpened false.
			socket.connect();
			in = socket.getInputStream();
			out = socket.getOutputStream();
			isOpened = true;
		}
		return super.openConnection(estimatedPrinterDataSize);
	}

	@Override
	public int closeConnection() throws IOException {
		// The superclass closes while the socket is still open.
		int ret = super.closeConnection();
		isOpened = false;
		if (socket != null) {
			socket.close();
			socket = null;
		}
		in = null;
		out = null;
		return ret;
	}

	@Override
	public void deleteConnection() throws IOException {
		closeConnection();
	}
}
