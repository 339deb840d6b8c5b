package com.ixvibex.pos.fiscal.italy.events;

/**
 * The document docId was printed with the given number: keep it.
 */
public class RCHFiscalPrinterConfirmDocEvent extends RCHFiscalPrinterEvent {
	public String documentNumber;
	public long docId;

	public RCHFiscalPrinterConfirmDocEvent(String documentNumber, long docId) {
		super(null);
		this.documentNumber = documentNumber;
		this.docId = docId;
	}
}
