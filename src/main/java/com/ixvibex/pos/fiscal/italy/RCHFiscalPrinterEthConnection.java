package com.ixvibex.pos.fiscal.italy;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Printer on the LAN (connection type 1): TCP to the parameters' address and port. Reads block on the
 * socket, so the socket's read timeout is the connection timeout.
 */
public class RCHFiscalPrinterEthConnection extends RCHFiscalPrinterConnection {

	protected Socket socket;

	public RCHFiscalPrinterEthConnection(Context context, RCHFiscalPrinterConnectionParameters params) {
		super(context, params);
	}

	@Override
	public int openConnection(int estimatedPrinterDataSize) throws IOException {
		if (!isOpened) {
			socket = new Socket();
			socket.connect(new InetSocketAddress(params.getIpAddress(), params.getIpPort()), params.getTimeout());
			socket.setSoTimeout(params.getTimeout());
			socket.setTcpNoDelay(true);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			isOpened = true;
		}
		return super.openConnection(estimatedPrinterDataSize);
	}

	@Override
	public int closeConnection() throws IOException {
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
