package com.ixvibex.pos.fiscal.italy;

/**
 * One command for the printer: its text, the frame sent, whether the answer waits for the ACK, the read
 * timeout in ms and the uuid of the receipt it belongs to.
 */
public class RCHFiscalPrinterCommandParameters {

	public String cmd;
	public byte[] byteCmd;
	public boolean waitForAck;
	public long timeout;
	public String uuid;

	public RCHFiscalPrinterCommandParameters(String cmd, byte[] byteCmd, boolean waitForAck, long timeout, String uuid) {
		this.cmd = cmd;
		this.byteCmd = byteCmd;
		this.waitForAck = waitForAck;
		this.timeout = timeout;
		this.uuid = uuid;
	}
}
