package com.ixvibex.pos.fiscal.italy;

/**
 * Data sent to the printer when the RT is activated: operator's and service centre's country and VAT number,
 * installer's fiscal code.
 */
public class RTActivationData {
	public String codicePaeseGestore;
	public String pivaGestore;
	public String codfiscInstallatore;
	public String codicePaeseCentroAssistenza;
	public String pivaCentroAssistenza;
}
