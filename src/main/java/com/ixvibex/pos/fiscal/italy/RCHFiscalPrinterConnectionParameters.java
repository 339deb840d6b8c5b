/*
 * Holds how to reach a fiscal printer: connection type, network or Bluetooth address, port, baud
 * rate and timeout. The constructor starts from the defaults in reset (USB serial, 9600 baud, port
 * 5000, timeout 5000) and then replaces them with whichever arguments it accepts.
 */
package com.ixvibex.pos.fiscal.italy;

public class RCHFiscalPrinterConnectionParameters {
	
	/**
	 * Values for connectionType; the constructor stores whatever int it is given without checking
	 * it against these.
	 */
	public static final int CONN_TYPE_LAN = 1;
	public static final int CONN_TYPE_USB_SERIAL = 2;
	public static final int CONN_TYPE_USB = 3;
	public static final int CONN_TYPE_RS232 = 4;
	public static final int CONN_TYPE_BLUETOOTH = 5;
	public static final int CONN_TYPE_SOCKET = 6;
	
	/**
	 * No method in this class sets portName or changes baudRate after reset, so they remain null
	 * and 9600.
	 */
	public String portName;
	public int baudRate;
	public String ipAddress;
	public String bluetoothAddress;
	public int connectionType;
	public int ipPort;
	public int timeout;
		
	private void reset() {
		portName = null;
		baudRate = 9600;
		ipAddress = null;
		bluetoothAddress = null;
		connectionType = CONN_TYPE_USB_SERIAL;
		ipPort = 5000;
		timeout = 5000;
	}
	
	public RCHFiscalPrinterConnectionParameters(int _connectionType, String _ipAddress, int _ipPort, String _bluetoothAddress) {
		baudRate = 9600;
		ipAddress = null;
		bluetoothAddress = null;
		connectionType = CONN_TYPE_USB_SERIAL;
		ipPort = 5000;
		timeout = 5000;
		this.reset();
		
		// connectionType is always taken from the argument. Addresses are taken only when
		// non-null, and the port only when positive; for example, a port of 0 leaves ipPort at
		// 5000.
		this.connectionType = _connectionType;
		if(_ipAddress != null)
			this.ipAddress = _ipAddress;
		if(_ipPort > 0)
			this.ipPort = _ipPort;
		if(_bluetoothAddress != null)
			this.bluetoothAddress = _bluetoothAddress;
	}
	
	public void setTimeout(int to) {
		this.timeout = to;
	}
	
	public int getConnectionType() {
		return connectionType;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public String getBluetoothAddress() {
		return bluetoothAddress;
	}
	
	public int getIpPort() {
		return ipPort;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public String getBaudRateString() {
		return Integer.toString(baudRate);
	}
	
	protected String getPortName() {
		return portName;
	}	
}
