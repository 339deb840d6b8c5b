package com.ixvibex.pos.fiscal.italy.events;

/**
 * A receipt was closed: with its document number when it was printed, without when it failed.
 */
public class RCHFiscalPrinterCloseReceiptEvent extends RCHFiscalPrinterEvent {
	public String documentNumber;
	private final boolean success;

	public RCHFiscalPrinterCloseReceiptEvent(String uuid) {
		super(uuid);
		this.success = false;
	}

	public RCHFiscalPrinterCloseReceiptEvent(String uuid, String documentNumber) {
		super(uuid);
		this.documentNumber = documentNumber;
		this.success = true;
	}

	public boolean isSuccess() {
		return success;
	}
}
