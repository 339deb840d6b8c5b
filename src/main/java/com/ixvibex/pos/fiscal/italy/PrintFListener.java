package com.ixvibex.pos.fiscal.italy;

/**
 * Told the outcome of a command sequence run by an RCHFiscalPrinterCommAbstract task.
 */
public interface PrintFListener {
	void handlePrintFResponse(int command, Object responseData);

	void handlePrintFErrorResponse(int command, Object responseData, RCHFiscalPrinterCommAbstract task);
}
