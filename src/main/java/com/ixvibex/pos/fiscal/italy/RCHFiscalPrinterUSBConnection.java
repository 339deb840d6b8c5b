/*
 * Finds a USB device through UsbManager, claims it, and wraps its bulk endpoints in InputStream
 * and OutputStream adapters. These are set as in and out before the superclass's openConnection
 * runs. Reads poll the IN endpoint in short transfers until data arrives or the parameters'
 * timeout passes. Writes send in chunks until every byte is out.
 */
package com.ixvibex.pos.fiscal.italy;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Printer on USB (connection type 3) through the Android USB host API: the first attached device with an
 * interface holding a bulk IN and a bulk OUT endpoint, to which the app has been granted access.
 */
public class RCHFiscalPrinterUSBConnection extends RCHFiscalPrinterConnection {

	protected UsbDeviceConnection usbConnection;
	protected UsbInterface usbInterface;
	protected UsbEndpoint endpointIn;
	protected UsbEndpoint endpointOut;

	public RCHFiscalPrinterUSBConnection(Context context, RCHFiscalPrinterConnectionParameters params, int printerType) {
		super(context, params);
	}

	/**
	 * Opens the first usable device; false when none is attached or permitted.
	 */
	protected boolean openUsbDevice() {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (manager == null)
			return false;
		// The search takes the first device and interface in the manager's order with both bulk
		// directions, granted permission, a successful open and a successful claim.
		for (UsbDevice device : manager.getDeviceList().values()) {
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface intf = device.getInterface(i);
				UsbEndpoint epIn = null, epOut = null;
				// If an interface has several bulk endpoints per direction, the last one of each
				// direction is kept.
				for (int e = 0; e < intf.getEndpointCount(); e++) {
					UsbEndpoint ep = intf.getEndpoint(e);
					if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
						continue;
					if (ep.getDirection() == UsbConstants.USB_DIR_IN)
						epIn = ep;
					else
						epOut = ep;
				}
				if (epIn == null || epOut == null)
					continue;
				// Permission is not requested here. A device without it is skipped with a warning.
				if (!manager.hasPermission(device)) {
					Log.w("RCHFiscalPrinter", "no permission for USB device " + device.getDeviceName());
					continue;
				}
				UsbDeviceConnection conn = manager.openDevice(device);
				if (conn == null)
					continue;
				// force=true detaches any kernel driver. If the claim fails, the connection is
				// closed so it is not left open.
				if (!conn.claimInterface(intf, true)) {
					conn.close();
					continue;
				}
				usbConnection = conn;
				usbInterface = intf;
				endpointIn = epIn;
				endpointOut = epOut;
				return true;
			}
		}
		return false;
	}

	@Override
	public int openConnection(int estimatedPrinterDataSize) throws IOException {
		if (!isOpened) {
			// Returns 1 without calling the superclass when no usable device is found.
			if (!openUsbDevice())
				return 1;
			in = new UsbInputStream(usbConnection, endpointIn, params);
			out = new UsbOutputStream(usbConnection, endpointOut, params);
			isOpened = true;
		}
		return super.openConnection(estimatedPrinterDataSize);
	}

	@Override
	public int closeConnection() throws IOException {
		int ret = super.closeConnection();
		isOpened = false;
		// The interface is released before the device connection is closed.
		if (usbConnection != null) {
			usbConnection.releaseInterface(usbInterface);
			usbConnection.close();
			usbConnection = null;
		}
		in = null;
		out = null;
		return ret;
	}

	@Override
	public void deleteConnection() throws IOException {
		closeConnection();
	}

	/**
	 * Bytes from a bulk IN endpoint; read waits up to the connection timeout and then returns -1.
	 */
	static class UsbInputStream extends InputStream {
		private final UsbDeviceConnection conn;
		private final UsbEndpoint ep;
		private final RCHFiscalPrinterConnectionParameters params;
		private final byte[] buf;
		private int pos = 0, count = 0;

		UsbInputStream(UsbDeviceConnection conn, UsbEndpoint ep, RCHFiscalPrinterConnectionParameters params) {
			this.conn = conn;
			this.ep = ep;
			this.params = params;
			// The buffer holds one packet and is at least 64 bytes.
			this.buf = new byte[Math.max(ep.getMaxPacketSize(), 64)];
		}

		/**
		 * pos and count change only when bytes arrived. A timeout or error leaves the old, already
		 * consumed buffer, and read keeps polling.
		 */
		private int fill(int timeout) {
			int n = conn.bulkTransfer(ep, buf, buf.length, timeout);
			if (n > 0) {
				pos = 0;
				count = n;
			}
			return n;
		}

		@Override
		public int read() throws IOException {
			if (pos >= count) {
				// Polls in 100 ms transfers. With a 3000 ms timeout, about 30 empty polls pass
				// before -1 is returned. A timeout of 0 waits forever.
				long end = System.currentTimeMillis() + params.getTimeout();
				while (fill(100) <= 0) {
					if (params.getTimeout() != 0 && System.currentTimeMillis() > end)
						return -1;
				}
			}
			// Masking returns bytes 0x80..0xFF as 128..255, keeping -1 for no data.
			return buf[pos++] & 0xFF;
		}

		@Override
		public int available() throws IOException {
			// When the buffer is empty, one 10 ms poll runs, so 0 means nothing arrived in that
			// time.
			if (pos >= count)
				fill(10);
			return count - pos;
		}
	}

	static class UsbOutputStream extends OutputStream {
		private final UsbDeviceConnection conn;
		private final UsbEndpoint ep;
		private final RCHFiscalPrinterConnectionParameters params;

		UsbOutputStream(UsbDeviceConnection conn, UsbEndpoint ep, RCHFiscalPrinterConnectionParameters params) {
			this.conn = conn;
			this.ep = ep;
			this.params = params;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[]{(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				// Sends at most 16384 bytes per transfer and advances by what was sent. For
				// example, 40000 bytes go as 16384, 16384 and 7232. A timeout of 0 becomes 5000 ms
				// here.
				int n = conn.bulkTransfer(ep, b, off, Math.min(len, 16384), params.getTimeout() == 0 ? 5000 : params.getTimeout());
				if (n < 0)
					throw new IOException("USB write failed");
				off += n;
				len -= n;
			}
		}
	}
}
