package com.ixvibex.pos.fiscal.italy;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Printer reached through a TCP socket (connection type 6), e.g. the relay of another device, at the
 * parameters' address and port. The connection polls the socket for the answer within its timeout, so
 * unlike the LAN connection the socket has no read timeout; closing is the LAN connection's.
 */
public class RCHFiscalPrinterSocketConnection extends RCHFiscalPrinterEthConnection {

	public RCHFiscalPrinterSocketConnection(Context context, RCHFiscalPrinterConnectionParameters params) {
		super(context, params);
	}

	@Override
	public int openConnection(int estimatedPrinterDataSize) throws IOException {
		if (!isOpened) {
			socket = new Socket();
			socket.connect(new InetSocketAddress(params.getIpAddress(), params.getIpPort()), params.getTimeout());
			socket.setKeepAlive(true);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			isOpened = true;
		}
		return super.openConnection(estimatedPrinterDataSize);
	}
}
