package com.ixvibex.pos.fiscal.italy.events;

/**
 * The document docId was not printed: delete it.
 */
public class RCHFiscalPrinterDeleteDocEvent extends RCHFiscalPrinterEvent {
	public String documentNumber;
	public long docId;

	public RCHFiscalPrinterDeleteDocEvent(String documentNumber, long docId) {
		super(null);
		this.documentNumber = documentNumber;
		this.docId = docId;
	}
}
