package com.ixvibex.pos.fiscal.italy.events;

/**
 * An event of the fiscal printer, tied to the task (uuid) it belongs to.
 */
public class RCHFiscalPrinterEvent {
	public String uuid;

	public RCHFiscalPrinterEvent(String uuid) {
		this.uuid = uuid;
	}
}
