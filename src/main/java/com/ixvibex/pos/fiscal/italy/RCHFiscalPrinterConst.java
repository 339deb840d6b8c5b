/*
 * Shared constants for talking to the fiscal printer: control characters, single-character and
 * "C"-number command codes, receipt, printer and result state codes, and display widths. Because
 * this is an interface, every field is implicitly public static final, and classes that implement
 * it use the names unqualified. getLineDisplayWidth is the only code here; it picks the line
 * display width by platform. Several constants share a value, so what a character or number means
 * depends on the context in which it is sent or compared.
 */
package com.ixvibex.pos.fiscal.italy;

import com.ixvibex.core.platform.Platform;

public interface RCHFiscalPrinterConst {
	/**
	 * LF, FS, RS, CR, ENQ, NACK, SOH, STX, DLE, EOT, ETX and ACK carry the values of the ASCII
	 * control codes with the same names.
	 */
	public static final char LF = 0x0A;
	public static final char FS = 0x1C;
	public static final char RS = 0x1E;
	public static final char CR = 0x0D;
	/**
	 * QUANTITY and PERCENTAGE_VALUE are both '*', the same character as CARATTERE_CORNICE_1.
	 */
	public static final char QUANTITY = '*';
	public static final char PERCENTAGE_VALUE = '*';
	public static final char ENQ = 5;
	public static final char NACK = 0x15;
	public static final char SOH = 0x01;
	/**
	 * PROT_ID_N, NO_ERROR and NO all equal 'N', so a comparison against one also matches the
	 * others.
	 */
	public static final char PROT_ID_N = 'N';
	public static final char STX = 0x02;
	public static final char GENERIC_ERROR = 'G';
	public static final char BLOCKING_ERROR = 'S';
	public static final char WARNING_ERROR = 'W';
	public static final char DLE = 0x10;
	public static final char EOT = 0x04;
	public static final char ETX = 0x03;
	public static final char NO_ERROR = 'N';
	public static final char OPEN_COVER_ERROR = 'C';
	public static final char END_OF_PAPER_ERROR = 'P'; 
	public static final char EXECUTION_OK_CODE = 'O';
	public static final char EXECUTION_ERROR_CODE = 'E';
	public static final char ACK = 0x06;
	public static final char YES = 'Y'; 
	public static final char NO = 'N';
	public static final char FIELD_TYPE_ENQ = '?';
	/**
	 * Eight distinct punctuation characters, numbered 1 to 8 only by name.
	 */
	public static final char VALORE_1 = '$';
	public static final char VALORE_2 = '&';
	public static final char VALORE_3 = '[';
	public static final char VALORE_4 = ']';
	public static final char VALORE_5 = '^';
	public static final char VALORE_6 = '_';
	public static final char VALORE_7 = '@';
	public static final char VALORE_8 = '!';
	public static final char SEPARATOR = '/';
	public static final char INIZIO_DESCR = '(';
	public static final char FINE_DESCR = ')';
	public static final char CREDITO = '2';
	public static final char PLUS = '+';
	
	public static final char CARATTERE_CORNICE_1 = '*';
	public static final char CARATTERE_CORNICE_2 = '-';
	
	/**
	 * Stored as a byte rather than a char, unlike the single-character constants above it.
	 */
	public static final byte EURO = 69;
	
	public static final int WALLE_DISPLAY_LENGTH = 20;
	public static final int ABOX_DISPLAY_LENGTH = 16;
	public static final int PAPER_WIDTH_DEFAULT = 48;
	
	/**
	 * Returns 20 when Platform.isWallE() is true and 16 otherwise. A static method in an interface
	 * needs Java 8 or later.
	 */
	public static int getLineDisplayWidth() {
		if(Platform.isWallE())
			return WALLE_DISPLAY_LENGTH;
		return ABOX_DISPLAY_LENGTH;
	}
	
	/**
	 * A two-character String rather than a number, so the leading zero is kept.
	 */
	public static final String DEFAULT_ADDRESS = "01";

	public static final char SCONTOMAGG_VALORE = 'V';
	public static final char SCONTOMAGG_PERCENT = '%';
	
	public static final int REC_ITEM_TYPE_NORMAL = 0;
	public static final int REC_ITEM_TYPE_GIFT = 1;
	public static final int REC_ITEM_TYPE_DEPOSIT = 2;
	public static final int REC_ITEM_TYPE_GOOD_DISPOSABLE = 3;
	
	/**
	 * These range codes follow the same 'C'-plus-number form as the multi-character FUNC_ strings
	 * below.
	 */
	public static final String CHR_R_MF_RANGE_DATE = "C401";
	public static final String CHR_R_MF_RANGE_NUMERO = "C402";

	/**
	 * Declared as byte; each char literal is ASCII, so the value fits without loss.
	 */
	public static final byte KEY_LOCK = 'L';
	public static final byte KEY_REG = 'R';
	public static final byte KEY_S = 'S';
	public static final byte KEY_P = 'P';
	public static final byte KEY_Z = 'Z';
	public static final byte KEY_LETTURE = 'X';
	public static final byte KEY_T = 'T';
	
	/**
	 * CMD_TIPO_ST_FISC '=' is also the first character of BLOCCO_TASTIERA and SBLOCCO_TASTIERA.
	 */
	public static final char CMD_TIPO_DUMP_ENQ = '<';
	public static final char CMD_TIPO_LOAD_SET = '>';
	public static final char CMD_TIPO_ST_FISC = '=';
		
	/**
	 * Multi-character commands are Strings made of 'C' and a number, and FUNC_CHIAVE below is that
	 * same 'C'.
	 */
	public static final String FUNC_APRI_CASSETTO = "C86";
	public static final char FUNC_VARIAZIONE = 'V';
	public static final char FUNC_OPERATORE = 'O';
	public static final char FUNC_ENTRATA = 'e';
	public static final char FUNC_PRELIEVO = 'p';
	public static final char FUNC_SUBTOTALE = 'S';
	public static final char FUNC_CHIAVE = 'C';
	public static final char FUNC_PAGAMENTO = 'T';
	/**
	 * FUNC_VENDITA_REPARTO and FUNC_REPARTO are both 'R', FUNC_SUBTOTALE and FUNC_REPORT are both
	 * 'S', and FUNC_CODICE_ALPHANUM and FUNC_STAMPA_CODICE_ALFANUM are both '"'. Each pair is
	 * therefore indistinguishable wherever the char itself is compared.
	 */
	public static final char FUNC_VENDITA_REPARTO = 'R';
	public static final char FUNC_REPARTO = 'R';
	public static final char FUNC_PRECENTUALE = '%';
	public static final char FUNC_MESSAGGIO_PUBBLICITARIO = 'h';
	public static final char FUNC_INTESTAZIONE = 'H';
	public static final char FUNC_FATTURA = 'F';
    public static final char FUNC_GRAN_TOTALE = '8';
    public static final char FUNC_CLOSE_NON_FISCAL = 'c';
    public static final char FUNC_OPEN_NON_FISCAL = 'o';
    public static final char FUNC_REFUND = 'r';
    public static final char FUNC_CLEAR = 'K';
	public static final char FUNC_CODICE_ALPHANUM = '"';
	public static final char FUNC_CODICE_NUM = '#';
	public static final char FUNC_STAMPA_CODICE_ALFANUM = '"';
	public static final char FUNC_GET_STATE = 's'; 
	public static final char FUNC_GET_MATRICOLA = 'm'; 
	public static final char FUNC_GET_FW_VERSION = 'f'; 
	public static final char FUNC_GET_SET_DATE = 'd';
	public static final char FUNC_GET_DATA_MESSA_SERVIZIO = 'D';
	public static final char FUNC_REPORT = 'S';
	public static final char FUNC_MESSAGGIO_CORTESIA = 't';
	public static final char FUNC_ANNULLAMENTO_DOCUMENTO = 'k';
	public static final char FUNC_NUM_AZZERAMENTI = '7';
    public static final char FUNC_GET_WARNINGS = 'i';
    /**
     * The same value as ENQ above.
     */
    public static final char FUNC_ENQ_REQUEST = 0x05;
    
    /**
     * The numbers do not follow declaration order: R is "C1", X "C2", Z "C3", P "C4" and SRV "C5".
     */
    public static final String FUNC_CHIAVE_X = "C2";
    public static final String FUNC_CHIAVE_P = "C4";
    public static final String FUNC_CHIAVE_SRV = "C5";
    public static final String FUNC_CHIAVE_Z = "C3";
    public static final String FUNC_CHIAVE_R = "C1";
    public static final String FUNC_REPORT_GIORNALIERO = "C10";
    public static final String FUNC_TIME = "C121";
    public static final String FUNC_LIMITE_SCONTRINO = "C135";
    public static final String FUNC_PROGRAMMAZIONE_FLAGS = "C117";	
    public static final String FUNC_PROGRAMMAZIONE_FATTURA = "C917";
    public static final String FUNC_START_FW_UPDATE = "C901";	
    public static final String FUNC_SET_RT_ACTIVATION_DATE = "C801";	
       
    public static final String FUNC_DOWNLOAD_RT_PENDING_XML = "C421";
    public static final String FUNC_SEND_RT_PENDING_XML = "C422";
    public static final String FUNC_SCARICO_INTEGRALE_DGFE = "C450";
    public static final String FUNC_SCARICO_RANGE_DGFE = "C451";
    public static final String FUNC_SCARICO_DATA_DGFE = "C452";
    
    public static final String FUNC_DOWNLOAD_RT_LOTTERY_PENDING_XML = "C481";
    public static final String FUNC_SEND_RT_LOTTERY_PENDING_XML = "C482";
    public static final String FUNC_GET_LOTTERY_SENT_DATE_STATUS = "C488";
    public static final String FUNC_GET_LOTTERY_SENT_DOC_STATUS = "C489";
    
    public static final String FUNC_LETTURA_IVA = "C508";
    public static final String FUNC_RISTAMPA_SCONTRINO = "C453";
    public static final String FUNC_RISTAMPA_FATTURA = "C454";
    public static final String FUNC_RISTAMPA_CHIUSURE = "C455";
    public static final String FUNC_RISTAMPA_FATTURE = "C473";
    public static final String FUNC_REBUILD_XML = "C419";
	
    public static final String FUNC_SET_PROGR_FATTURA = "C130";
    
    public static final String FUNC_RISTAMPA_NOTE_CREDITO = "C462";
    
    public static final String FUNC_SUBMISSIONS_SCHEDULING = "C808";
    
    public static final String FUNC_CUSTOMIZATIONS = "C928";
        
    public static final String FUNC_BUFFERED_PRINTING = "C932";
    
    public static final String FUNC_ATTIVAZIONE = "C802";
    
    public static final String FUNC_DOPPIO_SCONTRINO = "C935";
    
    public static final String FUNC_FIDELITY = "C933";
    
    public static final String FUNC_FISCALIZZAZIONE = "C994";

    /**
     * S_ states run from 1 to 4, so 0 matches none of them.
     */
    public static final int S_CLOSED = 1;
    public static final int S_IDLE = 2;
    public static final int S_BUSY = 3;
    public static final int S_ERROR = 4;
    
    /**
     * The two strings differ only in the final character, '1' for BLOCCO and '0' for SBLOCCO. The
     * '/' in the middle is the same character as SEPARATOR.
     */
    public static final String BLOCCO_TASTIERA = "=t/*1";
    public static final String SBLOCCO_TASTIERA = "=t/*0";

    /**
     * FPTR_PS_ values run from 1 to 10 without gaps.
     */
    public static final int FPTR_PS_MONITOR = 1;
    public static final int FPTR_PS_FISCAL_RECEIPT = 2;
    public static final int FPTR_PS_FISCAL_RECEIPT_TOTAL = 3;
    public static final int FPTR_PS_FISCAL_RECEIPT_ENDING = 4;
    public static final int FPTR_PS_FISCAL_DOCUMENT = 5;
    public static final int FPTR_PS_FIXED_OUTPUT = 6;
    public static final int FPTR_PS_ITEM_LIST = 7;
    public static final int FPTR_PS_LOCKED = 8;
    public static final int FPTR_PS_NONFISCAL = 9;
    public static final int FPTR_PS_REPORT = 10;
    
    /**
     * These values overlap: ORDINAL and ALL are 1, NUMBER and DATE are 2, and DATE_RANGE and
     * EOD_ORDINAL are 3. A value on its own cannot tell them apart.
     */
    public static final int FPTR_RT_ORDINAL = 1;
    public static final int FPTR_RT_NUMBER = 2;
    public static final int FPTR_RT_DATE = 2;
    public static final int FPTR_RT_DATE_RANGE = 3;
    public static final int FPTR_RT_EOD_ORDINAL = 3;
    public static final int FPTR_RT_ALL = 1;
    
    public static final int FPTR_AT_AMOUNT_DISCOUNT = 1;
    public static final int FPTR_AT_AMOUNT_SURCHARGE = 2;
    public static final int FPTR_AT_PERCENTAGE_DISCOUNT = 3;
    public static final int FPTR_AT_PERCENTAGE_SURCHARGE = 4;
    public static final int FPTR_AT_COUPON_AMOUNT_DISCOUNT = 5;
    public static final int FPTR_AT_COUPON_PERCENTAGE_DISCOUNT = 6;
    
    /**
     * The tens digit groups these codes: 11 and 12 for the cover, 21 to 23 for JRN and 24 to 26
     * for REC, each group ending in its OK state.
     */
    public static final int FPTR_SUE_COVER_OPEN = 11;
    public static final int FPTR_SUE_COVER_OK = 12;
    public static final int FPTR_SUE_JRN_EMPTY = 21;
    public static final int FPTR_SUE_JRN_NEAREMPTY = 22;
    public static final int FPTR_SUE_JRN_PAPEROK = 23;
    public static final int FPTR_SUE_REC_EMPTY = 24;
    public static final int FPTR_SUE_REC_NEAREMPTY = 25;
    public static final int FPTR_SUE_REC_PAPEROK = 26;
    
	/**
	 * Receipt state codes are not listed in numeric order and skip 11 to 15, so no constant here
	 * matches those values.
	 */
	public static final int RECEIPT_IDLE = 0; // Receipt State
	public static final int RECEIPT_TRANSAZIONE_FISCALE = 1;
	public static final int RECEIPT_PAGAMENTO_FISCALE = 2;
	public static final int RECEIPT_INPUT_ALFANUMERICO = 3;
	public static final int RECEIPT_ATTESA_CHIUSURA = 4;
	public static final int RECEIPT_STATO_RAPPORTI = 5;
	public static final int RECEIPT_PROGRAMMAZIONE = 6;
	public static final int RECEIPT_STAMPA_RAPPORTI_NON_FISCALE = 7;
	public static final int RECEIPT_ATTESA_OPERATORE = 9;
	public static final int RECEIPT_ATTESA_VALUTA = 10;
	public static final int RECEIPT_DICHIARAZIONE_DI_CASSA = 18;
	public static final int RECEIPT_RICEVUTA_FISCALE = 16;
	public static final int RECEIPT_PAGAMENTO_NON_FISCALE = 8; 
	public static final int RECEIPT_PAGAMENTO_MISTO_NON_FISCALE = 21; 
	public static final int RECEIPT_TRANSAZIONE_NON_FISCALE = 19;
	public static final int RECEIPT_PRECONTO = 17;
	public static final int RECEIPT_ATTESA_INFO_PLU = 20;
	
	/**
	 * Three answer kinds, numbered 0 to 2.
	 */
	public static final int DATA_ANSW_ERROR = 0;
	public static final int DATA_ANSW_OK = 1;
	public static final int DATA_ANSW_DATA = 2;
	
	/**
	 * FATTURA_ values 0 and 1 reuse numbers that other groups here also use, such as SUCCESS and
	 * FAILURE.
	 */
	public static final int FATTURA_RIEPILOGATIVA = 0;
	public static final int FATTURA_NORMALE = 1;
	
	/**
	 * JPOS_E_CLOSED and EFPTR_COVER_OPEN are both 201, so a result code must be read against the
	 * group it came from.
	 */
	public static final int JPOS_SUCCESS = 200;
	public static final int JPOS_E_CLOSED = 201;
	public static final int JPOS_E_ILLEGAL = 206;
	
	/**
	 * SUCCESS 0 and FAILURE 1 form a separate scale from JPOS_SUCCESS 200.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	public static final int EFPTR_COVER_OPEN = 201;
	public static final int EFPTR_JRN_EMPTY = 202;
	public static final int EFPTR_REC_EMPTY = 203;
	public static final int EFPTR_WRONG_STATE = 207;

	/**
	 * RETURNED_ values run from 0 to 3.
	 */
	public static final int RETURNED_MATRICOLA = 0;
	public static final int RETURNED_POS = 1;
	public static final int RETURNED_VR = 2;
	public static final int RETURNED_ND = 3;	
	
	/**
	 * A separate value from the default ipPort of 5000 set in
	 * RCHFiscalPrinterConnectionParameters.
	 */
	public static final int SOCKET_PORT = 8002;
}
