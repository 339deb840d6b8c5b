package com.ixvibex.pos.fiscal.italy;

import java.util.ArrayList;
import java.util.Observable;

/**
 * State of the fiscal printer as read from its answers; observers are told each time status is set.
 *
 * Answer payloads parsed here:
 *   state:          key state letter (KEY_LOCK, KEY_REG, ...), receipt state (2 digits, RECEIPT_*), receipt number
 *                   (the rest), e.g. "R010042"
 *   warnings:       daylight-saving change (1 digit: 0 none, 1 to summer time, 2 to winter time) and periodic
 *                   verification (1 digit: 0 none, 1 due, 2 expired), e.g. "01"
 *   DGFE state:     one number (0 ok, 1 near full, 2 full)
 *   counters:       one number each (non-fiscal receipts, invoices, credit notes, Z closures, grand total)
 *   VAT statistics: one value per statistic read
 */
public class FiscalPrinterStatus extends Observable {

	/** 0 error, 1 ready, 2 cover open, 3 out of paper. */
	public int status = 0;

	public char stato_chiave = 0;
	public int stato_scontrino = 0;
	public String contatore_scontrino = "";
	public String contatore_scontrino_non_fiscale = "";
	public String contatore_fattura = "";
	public int numero_azzeramenti = 0;
	public int numero_note_credito = 0;
	public String gran_totale = "";
	public int DGFEStatus = 0;
	public int oraSolareLegale = 0;
	public int verificaPeriodica = 0;

	public static class TracciatoIVA {
		public int statistica;
		public String valore;

		public TracciatoIVA(int statistica, String valore) {
			this.statistica = statistica;
			this.valore = valore;
		}
	}

	public ArrayList<TracciatoIVA> tracciatiIVA = new ArrayList<TracciatoIVA>();

	public void setStatus(int status) {
		this.status = status;
		setChanged();
		notifyObservers();
	}

	public void parseStatusBuffer(String buffer) {
		stato_chiave = buffer.charAt(0);
		stato_scontrino = Integer.parseInt(buffer.substring(1, 3));
		contatore_scontrino = buffer.substring(3).trim();
	}

	public void parseNumeroScontriniNonFiscali(String buffer) {
		contatore_scontrino_non_fiscale = buffer.trim();
	}

	public void parseProgressivoFattura(String buffer) {
		contatore_fattura = buffer.trim();
	}

	public void parseProgressivoNoteDiCredito(String buffer) {
		numero_note_credito = Integer.parseInt(buffer.trim());
	}

	public void parseNumeroAzzeramenti(String buffer) {
		numero_azzeramenti = Integer.parseInt(buffer.trim());
	}

	public void parseGranTotale(String buffer) {
		gran_totale = buffer.trim();
	}

	public void parseDGFEStatus(String buffer) {
		DGFEStatus = Integer.parseInt(buffer.trim());
	}

	public void parseWarnings(String buffer) {
		oraSolareLegale = buffer.charAt(0) - '0';
		verificaPeriodica = buffer.charAt(1) - '0';
	}

	/**
	 * Returns the string resources describing the warnings the buffer holds.
	 */
	public ArrayList<Integer> parseWarningsBuffer(String buffer) {
		ArrayList<Integer> warnings = new ArrayList<Integer>();
		if (buffer == null || buffer.length() < 2)
			return warnings;
		if (buffer.charAt(0) == '1')
			warnings.add(R.string.PASSAGGIO_AUTOMATICO_ORA_LEGALE);
		else if (buffer.charAt(0) == '2')
			warnings.add(R.string.PASSAGGIO_AUTOMATICO_ORA_SOLARE);
		if (buffer.charAt(1) == '1')
			warnings.add(R.string.EFFETTUARE_VERIFICAZIONE_PERIODICA);
		else if (buffer.charAt(1) == '2')
			warnings.add(R.string.VERIFICAZIONE_PERIODICA_SCADUTA);
		return warnings;
	}

	public void addTracciati(String buffer, int statistica) {
		tracciatiIVA.add(new TracciatoIVA(statistica, buffer.trim()));
	}
}
