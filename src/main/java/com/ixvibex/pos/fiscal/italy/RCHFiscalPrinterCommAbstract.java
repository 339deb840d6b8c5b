/*
 * Runs one fiscal printer job per instance. A caller fills the public fields (command code,
 * display text, description lines, cash amount and the general purpose slots) and then calls
 * interactWithPrinter. Under a shared lock that method opens the connection, dispatches on command
 * to a device helper, and closes the link when the connection type calls for it. Each helper
 * returns an int where 0 means success, and composite commands chain helpers only while that value
 * stays 0. The final code lands in status, which afterInterractWithPrinter reports to the
 * listener; a receipt-close event carrying this task's uuid then confirms or deletes the docId
 * document through this object's own observers.
 */
package com.ixvibex.pos.fiscal.italy;

import android.content.Context;
import android.util.Log;

import com.ixvibex.core.Configs;
import com.ixvibex.core.platform.Platform;
import com.ixvibex.core.utils.GenericObservable;
import com.ixvibex.core.utils.GenericObserver;
import com.ixvibex.core.utils.Utils;
import com.ixvibex.pos.fiscal.italy.events.RCHFiscalPrinterCloseReceiptEvent;
import com.ixvibex.pos.fiscal.italy.events.RCHFiscalPrinterConfirmDocEvent;
import com.ixvibex.pos.fiscal.italy.events.RCHFiscalPrinterDeleteDocEvent;
import com.ixvibex.pos.fiscal.italy.events.RCHFiscalPrinterEvent;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * Fiscal printer communication abstract class.
 * It extends observable to send document confirm/delete events after a receipt is sent,
 * and implements observer to receive the receipt completion events from the printer.
 */
public abstract class RCHFiscalPrinterCommAbstract extends GenericObservable<RCHFiscalPrinterEvent> implements GenericObserver<RCHFiscalPrinterEvent> {


	// Commands
	public static final int SCONTRINO_CMD  				= 2;
	/**
	 * Each value is a case label in interactWithPrinter's dispatch, so values must stay distinct.
	 * A code with no matching case still opens and closes the connection, and its result is
	 * whatever deviceOpen returned.
	 */
	public static final int GET_DATE_CMD   				= 3;
	public static final int CLEAR_CMD   				= 4;
	public static final int DIRECTIO_CMD   				= 5;
	public static final int CASSETTO_CMD   				= 6;
	public static final int FATTURA_CMD   				= 7;
	public static final int GET_INFO_CMD 				= 8;
	public static final int TEST_CMD   					= 9;
	public static final int VAT_PROG_CMD 				= 11;
	public static final int DEPT_PROG_CMD 				= 12;
	public static final int INIT_CMD 					= 13;
	public static final int PRECONTO_CMD 				= 14;
	public static final int LETTURA_CMD 				= 15;
	public static final int CHIUSURA_CMD 				= 16;
	public static final int STATUS_CMD 					= 17;
	public static final int TOTALI_PROG_CMD 			= 18;

	public static final int FATTURA_RIEPILOGATIVA_CMD 	= 38;

	public static final int STAMPA_TICKET_RESTO_CMD 	= 34;
	public static final int GET_PROGR_SCONTRINO_CMD 	= 21;
	public static final int RISTAMPA_SCONTRINO_CMD 		= 22;
	public static final int ENTRATA_CASSA_CMD 			= 23;
	public static final int PRELIEVO_CASSA_CMD 			= 24;
	public static final int RESO_CMD 					= 26;
	public static final int GET_NUM_SCONTRINI_NON_FISCALI_CMD= 72;

	public static final int GET_NUM_AZZERAMENTI_CMD = 29;

	public static final int SCONTRINO_NON_FISCALE_CMD = 30;
	public static final int CHIUSURA_SCONTRINO_CMD = 31;

	public static final int ANNULLO_SCONTRINO_CMD = 33;

	public static final int RISTAMPA_FATTURE_CMD = 36;
	public static final int SCARICO_DGFE_CMD = 37;

	public static final int SET_LIMITE_SCONTRINO_CMD = 39;

	public static final int GET_GRAN_TOTALE_CMD = 47;

	public static final int GENERIC_CMD = 32;
	public static final int SET_RIGHE_CMD = 28;

	public static final int LETTURA_MEMORIA_FISCALE_CMD = 35;

	public static final int PRINT_DOC_CMD = 42;
	public static final int PRINT_ON_DISPLAY_CMD = 41;

	public static final int RISTAMPA_CHIUSURE_CMD = 43;
	public static final int RISTAMPA_NOTE_CREDITO_CMD = 44;
	public static final int LETTURA_GIORNALIERO_NOTE_CREDITO_CMD = 45;
	public static final int LETTURA_ANNUALE_NOTE_CREDITO_CMD = 46;
	public static final int PRINT_FORMATTED_DOC_CMD = 48;

	public static final int PRINT_ON_ABOX_DISPLAY_CMD = 49;
	public static final int PAPER_FEED_CMD = 50;
	public static final int WARNINGS_CMD = 51;
	public static final int SET_CHIAVE_REG = 52;
	public static final int VK_CLEAR_CMD = 53;
	
	public static final int SET_ADS_MSG_CMD = 55;
	public static final int SET_AUTOMATIC_TIME_DISPLAY_CMD = 56;
	public static final int VK_CLEAR_REG_CMD = 57;
	public static final int STAMPA_SCONTRINO_CORTESIA_CMD = 58;
	public static final int ENQ_REQUEST_CMD = 59;
	
	public static final int COPIA_CMD = 60;
	public static final int DGFE_STATUS_CMD = 61;
	public static final int PRINT_TOTAL_ON_DISPLAY_CMD = 62;
	
	public static final int DEBUG_CMD = 63;
	public static final int GET_RT_INFO_CMD = 64;
	public static final int RT_ACTIVATION_DATE_CMD = 65;
	public static final int RT_ACTIVATION_CMD = 66;
	public static final int MF_FISCALIZATION_CMD = 67;
	public static final int ANNULLO_CMD = 68;
	public static final int RT_GET_PENDING_INFO_CMD = 69;
	public static final int RT_DOWNLOAD_PENDING_XML_CMD = 70;
	public static final int RT_SEND_PENDING_XML_CMD = 71;
	public static final int UPDATE_CMD = 73;
	public static final int RT_SET_SCHEDULING = 74;
	public static final int RT_BLOCK_SENDING_CMD = 77;
	public static final int RT_REBUILD_XML_CMD = 76;
	public static final int RT_GET_PENDING_LOTTERY_INFO_CMD = 78;
	public static final int RT_SEND_LOTTERY_PENDING_XML_CMD = 79;	
	public static final int RT_DOWNLOAD_LOTTERY_PENDING_XML_CMD = 80;
	
	
	public static final int GET_LOTTERY_DOCUMENTS_STATUS_BY_DATE = 81;	
	
	public static final int BARCODE_CMD = 75;	
	public static final int DEBUG_CONFIGURABLE_CMD = 1000;

	public static final int LETTURA_IVA_CMD = 82;
	
	public static final int CLEAR_PRINTER_STATUS_CMD=83;

	private final static String LOG_TAG = "RFPCommAbstract";
	/**
	 * Text for the display commands. On ABOX the plain display commands send only displayLine2,
	 * and SET_ADS_MSG_CMD uses displayLine1 as the advertising message.
	 */
	public String displayLine1;
	public String displayLine2;
	public String data = null;
	/**
	 * Raw command passed unchanged to the printer by GENERIC_CMD.
	 */
	public String genericCommand;
	/**
	 * -1 means no stored document is tied to this job. Any other value is put into delete or
	 * confirm events so observers can act on that document.
	 */
	public long docId = -1;
	/**
	 * Selects the branch in interactWithPrinter; the default -1 matches no case.
	 */
	public int command = -1;
	public double totale_fattura;
	/**
	 * Cash amount for ENTRATA_CASSA_CMD and PRELIEVO_CASSA_CMD. Zero or a negative value makes
	 * both return 1 without contacting the printer.
	 */
	public long contante;
	/**
	 * Integer arguments whose meaning depends on command: for example mode and invoice number for
	 * RISTAMPA_FATTURE_CMD, type and from/to numbers for SCARICO_DGFE_CMD, the Z number for
	 * RT_REBUILD_XML_CMD, and the limit for SET_LIMITE_SCONTRINO_CMD.
	 */
	public int generalPurposeInt1;
	public int generalPurposeInt2;
	public int generalPurposeInt3;
	/**
	 * Object arguments cast per command: Calendar start and end for reports and reprints,
	 * RTActivationData plus Calendar for RT_ACTIVATION_CMD, a Boolean for RT_SET_SCHEDULING, and a
	 * String for the lottery status query. A wrong type throws ClassCastException, which the
	 * dispatch does not catch.
	 */
	public Object generalPurposeObject1;
	public Object generalPurposeObject2;
	
	protected boolean handleCassetto;

	/**
	 * Payload handed to the listener. The four-argument constructor can preset it, and
	 * deviceGetInfo, deviceDebug and the lottery status query overwrite it.
	 */
	protected Object responseData = null;
	/**
	 * Result of the job: 0 on success, nonzero on failure. update can rewrite it after dispatch
	 * when this task's receipt-close event arrives.
	 */
	protected int status = 0;
	protected boolean showProgress = true;
	/**
	 * Passed to deviceAbilitaFattura during initializePrinter.
	 */
	protected int fatturaAnnuale = 0;
	public RCHFiscalPrinterConnectionParameters connectionParams;
	protected RCHFiscalPrinter fiscalPrinter;

	// Task id
	protected String taskUuid;
	/**
	 * Empty here, so the progress values reported by initializePrinter go nowhere unless a
	 * subclass overrides this method.
	 */
	public void publishProgress(int value){}
	/**
	 * Header lines for SET_RIGHE_CMD (only the first six are used) and body lines for the generic
	 * non-fiscal print. deviceSetIntestazione needs this list to be non-null.
	 */
	public ArrayList<String> descLines;
	/**
	 * Courtesy message lines. Only the first two are sent, and the list must be non-null when
	 * deviceSetMessaggioCortesia runs.
	 */
	public ArrayList<String> addDescLines;
	protected Context context;
	protected PrintFListener listener;

	/**
	 * Each instance gets a fresh random taskUuid. The printer calls receive it, and update uses it
	 * to tell this job's receipt events from those of other jobs.
	 */
	public RCHFiscalPrinterCommAbstract(Context context, PrintFListener listener, RCHFiscalPrinter fiscalPrinter) {
		this.fiscalPrinter = fiscalPrinter;
		this.context = context;
		this.listener = listener;
		taskUuid = UUID.randomUUID().toString();
		docId = -1;
	}

	/**
	 * Same as the first constructor, but presets responseData so the listener gets it even if no
	 * helper replaces it.
	 */
	public RCHFiscalPrinterCommAbstract(Context context, PrintFListener listener, RCHFiscalPrinter fiscalPrinter, Object responseData) {
		this.fiscalPrinter = fiscalPrinter;
		this.context = context;
		this.listener = listener;
		this.responseData = responseData;
		taskUuid = UUID.randomUUID().toString();
		docId = -1;
	}

	/**
	 * showProgress is stored only. docId keeps its field initializer of -1.
	 */
	public RCHFiscalPrinterCommAbstract(Context context, PrintFListener listener, RCHFiscalPrinter fiscalPrinter, 
			boolean showProgress) {
		this.fiscalPrinter = fiscalPrinter;
		this.context = context;
		this.showProgress = showProgress;
		this.listener = listener;
		taskUuid = UUID.randomUUID().toString();
	}

	/**
	 * Without a listener, afterInterractWithPrinter only logs the command.
	 */
	public RCHFiscalPrinterCommAbstract(Context context, RCHFiscalPrinter fiscalPrinter) {
		this.fiscalPrinter = fiscalPrinter;
		this.context = context;
		this.listener = null;
		taskUuid = UUID.randomUUID().toString();
	}
	public void setHandleCassetto(boolean handleCassetto) { this.handleCassetto=handleCassetto; }

	public String getTaskUuid() {
		return taskUuid;
	}

	/**
	 * Subclass hook. The dispatch passes 1 for FATTURA_CMD and 0 for FATTURA_RIEPILOGATIVA_CMD.
	 */
	protected abstract int devicePrintFattura(int copie);

	protected abstract int devicePrintNotaCredito();

	protected abstract int devicePrintStorno();

	protected abstract int deviceStampaScontrino();

	/**
	 * Receives the command code, so one implementation serves PRECONTO_CMD, COPIA_CMD and
	 * SCONTRINO_NON_FISCALE_CMD.
	 */
	protected abstract int deviceStampaPreconto(int cmd);

	protected abstract int deviceSetDepts();

	protected abstract int deviceProgrammazioneTotali();

	protected abstract int deviceSetVatTable();

	/**
	 * The no-argument form is used by initializePrinter. SET_LIMITE_SCONTRINO_CMD goes instead to
	 * the private overload that takes generalPurposeInt1.
	 */
	protected abstract int deviceSetLimiteScontrino();

	/**
	 * params is not read and the method returns null on every path. The outcome is left in status
	 * for afterInterractWithPrinter and getPrintResult.
	 */
	public String interactWithPrinter(String... params) {

		// All jobs run by this method lock the same singleton, so jobs from different instances
		// never interleave their printer traffic.
		synchronized(RCHFiscalPrinterSync.getInstance()) {
			// Registered before any command is sent, so a receipt-close event raised during the
			// command reaches update. It is removed after the try once it has completed or one of
			// the two handled exceptions has been caught.
			fiscalPrinter.addObserver(this);

			try {
				// set connection timeout for long commands
				switch (command) {
				case FATTURA_CMD:
				case FATTURA_RIEPILOGATIVA_CMD:
					fiscalPrinter.setConnectionTimeout(10000);
					break;
				case RT_SEND_PENDING_XML_CMD:
					fiscalPrinter.setConnectionTimeout(600000);
					break;
				// Downloads, reprints, reports, closures and firmware update get timeout 0. Every
				// other command keeps the timeout already set.
				case SCARICO_DGFE_CMD:
				case RISTAMPA_FATTURE_CMD:
				case RISTAMPA_CHIUSURE_CMD:
				case LETTURA_MEMORIA_FISCALE_CMD:
				case RISTAMPA_NOTE_CREDITO_CMD:
				case CHIUSURA_CMD:
				case LETTURA_CMD:
				case UPDATE_CMD:
					// use no timeout while communicating with RCH PRINTF
					fiscalPrinter.setConnectionTimeout(0);
				}

				// status starts from the open result. A command without a case keeps it, while any
				// matching case replaces it.
				status = deviceOpen();

				switch (command) {
				case GET_DATE_CMD:
					status = deviceGetDate();
					break;
				case GET_INFO_CMD:
					// RT info is read only when the basic info read succeeds, and its code becomes
					// the result.
					if ((status = deviceGetInfo()) == 0)
						status = deviceGetRTInfo();
					break;
				case TEST_CMD:
					status = deviceGetInfo();
					break;
				case VAT_PROG_CMD:
					// RT info is refreshed only after a successful info read, and its return is
					// discarded. status comes from deviceSetVatTable alone.
					if ((status = deviceGetInfo()) == 0) {
						deviceGetRTInfo();
					}
					status = deviceSetVatTable();
					break;
				case DEPT_PROG_CMD:
					status = deviceSetDepts();
					break;
				case INIT_CMD:
					status = initializePrinter();
					break;
				case PRECONTO_CMD:
				case COPIA_CMD:
				case SCONTRINO_NON_FISCALE_CMD:
					// After a successful print the non-fiscal receipt counter is read again, and
					// that read's code becomes the result.
					if ((status = deviceStampaPreconto(command)) == 0)
						status = deviceGetNumeroScontriniNonFiscali();
					break;
				case CLEAR_CMD:
					status = deviceClearError();
					break;
				case VK_CLEAR_CMD:
					status = deviceVKClearError();
					break;
				case VK_CLEAR_REG_CMD:
					status = deviceVKClearREG();
					break;
				case CASSETTO_CMD:
					status = deviceApriCassetto();
					break;
				case FATTURA_CMD:          
					if ((status = devicePrintFattura(1)) == 0)
						status = deviceGetNumeroScontriniNonFiscali();
					break;
				case FATTURA_RIEPILOGATIVA_CMD:
					if ((status = devicePrintFattura(0)) == 0)
						status = deviceGetNumeroScontriniNonFiscali();
					break;
				case SCONTRINO_CMD:          
					// Info, RT info, receipt, then printer status clear. Each step runs only while
					// status is 0, so the first failing step's code is the result.
					if ((status = deviceGetInfo()) == 0) {
						status = deviceGetRTInfo();
					}
					if (status == 0) {
						status = deviceStampaScontrino();
					}
					if (status == 0) {
						status = deviceClearPrinterStatus();
					}
					break;
				case CHIUSURA_SCONTRINO_CMD:	    
					// deviceEndNonFiscal passes taskUuid, so the resulting close event can be
					// matched in update.
					if ((status = deviceEndNonFiscal()) == 0) {
						status = deviceClearPrinterStatus();
					}
					break;
				case ANNULLO_SCONTRINO_CMD:
					if ((status = deviceAnnullaScontrino()) == 0) {
						status = deviceClearPrinterStatus();
					}
					break;
				case DEBUG_CMD:
					status = deviceDebug();
					break;
				case GENERIC_CMD:	    
					status = fiscalPrinter.sendCommand(genericCommand);
					break;
				case RESO_CMD:
					if ((status = deviceGetInfo()) == 0) {
						status = deviceGetRTInfo();
					}
					if (status == 0)
						status = devicePrintNotaCredito();
					if (status == 0) {
						status = deviceClearPrinterStatus();
					}
					break;
				case CHIUSURA_CMD:
					status = deviceChiusuraGiornaliera();
					break;
				case LETTURA_IVA_CMD:
					status = deviceLetturaIVAGiornaliera();     
					break;
				case LETTURA_CMD:
					status = deviceLetturaGiornaliera();     
					break;
				case LETTURA_MEMORIA_FISCALE_CMD:
					// Both slots must hold Calendar values; they are formatted as simple date
					// strings before the report is requested.
					status = deviceLetturaMemoriaFiscale(
							(Calendar)generalPurposeObject1, 
							(Calendar)generalPurposeObject2);
					break;
				case RISTAMPA_FATTURE_CMD:
					// generalPurposeInt1 is the mode (2 reprints a single invoice) and
					// generalPurposeInt2 is the invoice progressive number used in that mode.
					status = deviceRistampaFatture(
							generalPurposeInt1, 
							(Calendar)generalPurposeObject1,
							(Calendar)generalPurposeObject2, generalPurposeInt2);
					break;
				case RISTAMPA_CHIUSURE_CMD:
					status = deviceRistampaChiusure(
							(Calendar)generalPurposeObject1,
							(Calendar)generalPurposeObject2);
					break;
				case RISTAMPA_NOTE_CREDITO_CMD:
					status = deviceRistampaNoteCredito(
							(Calendar)generalPurposeObject1, 
							(Calendar)generalPurposeObject2);
					break;
				case LETTURA_ANNUALE_NOTE_CREDITO_CMD:
					status = deviceLetturaAnnualeNoteCredito();     
					break;
				case LETTURA_GIORNALIERO_NOTE_CREDITO_CMD:
					status = deviceLetturaGiornalieroNoteCredito();     
					break;			
				// Uses the same status read as STATUS_CMD.
				case GET_PROGR_SCONTRINO_CMD:
					status = deviceGetStatus();
					break;
				case GET_NUM_SCONTRINI_NON_FISCALI_CMD:
					status = deviceGetNumeroScontriniNonFiscali();     
					break;
				case RISTAMPA_SCONTRINO_CMD:
					status = deviceRistampaScontrino();     
					break;
				case STAMPA_SCONTRINO_CORTESIA_CMD:
					status = deviceStampaScontrinoCortesia();     
					break;
				case GET_NUM_AZZERAMENTI_CMD:
					status = deviceLetturaNumeroAzzeramenti();     
					break;
				case ENTRATA_CASSA_CMD:
					status = deviceEntrataCassa();
					break;
				case PRELIEVO_CASSA_CMD:
					status = devicePrelievoCassa();
					break;
				case STATUS_CMD:
					status = deviceGetStatus();
					break;	
				case TOTALI_PROG_CMD:
					status = deviceProgrammazioneTotali();   
					break;
				case SET_LIMITE_SCONTRINO_CMD:
					status = deviceSetLimiteScontrino(generalPurposeInt1);
					break;
				case SET_RIGHE_CMD:
					status = deviceSetRighe();
					break;	
				case SCARICO_DGFE_CMD:
					// The dates may be null; they are then passed to the printer as null strings,
					// alongside the type and the from/to numbers.
					status = deviceScaricoDGFE(
							generalPurposeInt1,
							(Calendar)generalPurposeObject1,
							(Calendar)generalPurposeObject2,
							generalPurposeInt2,
							generalPurposeInt3);
					break;
				case GET_GRAN_TOTALE_CMD:
					status = deviceGetGranTotale();
					break;
				case PRINT_ON_DISPLAY_CMD:
					// WallE and the default branch are identical. ABOX sends displayLine2 as its
					// only line, with null as the second.
					if (Platform.isWallE()) {
						status = deviceDisplayPrint(displayLine1, displayLine2, false);
					} else if (Platform.isABOX()){
						status = deviceABOXDisplayPrint(displayLine2, null, false);
					} else {
						status = deviceDisplayPrint(displayLine1, displayLine2, false);
					}
					break;
				case PRINT_TOTAL_ON_DISPLAY_CMD:
					// Same routing as PRINT_ON_DISPLAY_CMD, but the drawer is then opened and its
					// result replaces the display result.
					if (Platform.isWallE()) {
						status = deviceDisplayPrint(displayLine1, displayLine2, true);
					} else if (Platform.isABOX()){
						status = deviceABOXDisplayPrint(displayLine2, null, true);
					} else {
						status = deviceDisplayPrint(displayLine1, displayLine2, true);
					}
					break;
				case PRINT_ON_ABOX_DISPLAY_CMD:
					status = deviceABOXDisplayPrint(displayLine1, displayLine2, false);
					break;
				case PAPER_FEED_CMD:
					status = devicePaperFeed();
					break;
				case STAMPA_TICKET_RESTO_CMD:
				// Both codes print descLines as one non-fiscal document.
				case PRINT_DOC_CMD:
					status = deviceStampaGenerica();
					break;
				case GET_RT_INFO_CMD:
					status = deviceGetRTInfo();
					break;
				case RT_GET_PENDING_INFO_CMD:
					status = deviceGetRTPendingInfo();
					break;
				case RT_GET_PENDING_LOTTERY_INFO_CMD:
					status = deviceGetRTLotteryPendingInfo();
					break;
				case RT_DOWNLOAD_PENDING_XML_CMD:
					status = deviceDownloadRTPendingXML();
					break;
				case RT_DOWNLOAD_LOTTERY_PENDING_XML_CMD:
					status = deviceDownloadRTLotteryPendingXML();
					break;
				case RT_SEND_PENDING_XML_CMD:
					status = deviceSendRTPendingXML();
					break;
				case RT_SEND_LOTTERY_PENDING_XML_CMD:
					status = deviceSendRTLotteryPendingXML();
					break;
				case RT_REBUILD_XML_CMD:
					status = deviceRebuildXML(generalPurposeInt1);
					break;
				case RT_SET_SCHEDULING:
					status = deviceSetRTScheduling();
					break;
				case RT_BLOCK_SENDING_CMD:
					// Calls endNonFiscal on the printer directly, with no arguments.
					status = fiscalPrinter.endNonFiscal();
					break;
				case DGFE_STATUS_CMD:
					status = deviceDGFEWarnings();     
					break;
				case WARNINGS_CMD:
					status = deviceWarnings();     
					break;
				case SET_CHIAVE_REG:
					status = deviceSetKeyReg();
					break;
				case SET_ADS_MSG_CMD:
					status = deviceSetAdvertisingMessage(displayLine1);
					break;
				case SET_AUTOMATIC_TIME_DISPLAY_CMD:
					status = deviceSetAutomaticTimeDisplay(generalPurposeInt1);
					break;
				case RT_ACTIVATION_DATE_CMD:
					status = deviceSetRTActivationDate((Calendar)generalPurposeObject1);
					break;
				case RT_ACTIVATION_CMD:
					status = deviceActivateMF((RTActivationData) generalPurposeObject1, (Calendar)generalPurposeObject2);
					break;
				case MF_FISCALIZATION_CMD:
					status = deviceFiscalizateMF();
					break;
				case ANNULLO_CMD:
					// The RT info result is ignored here. Only the basic info result decides
					// whether the cancellation is printed.
					if ((status = deviceGetInfo()) == 0) {
						deviceGetRTInfo();
					}
					if (status == 0) {
						status = devicePrintStorno();
					}
					if (status == 0) {
						status = deviceClearPrinterStatus();
					}
					break;
				case DEBUG_CONFIGURABLE_CMD:
					// The receipt is cancelled only after a successful clear, and the cancel
					// result is discarded.
					if((status = fiscalPrinter.sendClearCmd())==0)
						fiscalPrinter.cancelReceipt(taskUuid);
					break;
				case GET_LOTTERY_DOCUMENTS_STATUS_BY_DATE:
					status = deviceGetLotteryDocumentsStatusByDate();     
					break;
				case UPDATE_CMD:
					status = deviceFirmwareUpdate();
					break;
				case CLEAR_PRINTER_STATUS_CMD:
					status = deviceClearPrinterStatus();
					break;
				}

				// Closing happens only for connection types other than RS232, Bluetooth and
				// socket, and not for DIRECTIO_CMD or while gestioneSegueMessaggio is nonzero. The
				// other links stay open between jobs.
				if (fiscalPrinter.connectionType != RCHFiscalPrinterConnectionParameters.CONN_TYPE_RS232 && fiscalPrinter.connectionType != RCHFiscalPrinterConnectionParameters.CONN_TYPE_BLUETOOTH
						&& fiscalPrinter.connectionType!= RCHFiscalPrinterConnectionParameters.CONN_TYPE_SOCKET
						&& this.command != DIRECTIO_CMD
						&& (fiscalPrinter.gestioneSegueMessaggio == 0)) {
					// A close failure is reported only if the command itself succeeded. Otherwise
					// the command's error code is kept and the close result is dropped.
					if (status == 0)
						status = deviceClose();
					else
						deviceClose();
				}

				// Reached only when no exception was thrown, restoring the printer's timeout after
				// the per-command change above.
				fiscalPrinter.resetConnectionTimeout();
			} catch(IOException e) {
				// An I/O failure marks the job as failed and tries to close the link. A second I/O
				// error during that close is only printed.
				status = 1;
				try {
					deviceClose();
				} catch (IOException e2) {
					e2.printStackTrace();
				} finally {
					// Runs in finally, so even when the close fails, a job tied to a document
					// tells observers to delete it.
					if(docId != -1) {
						setChanged();
						notifyObservers(new RCHFiscalPrinterDeleteDocEvent(null, docId));
					}
				}
				e.printStackTrace();
			} catch(FiscalPrinterException e) {
				status = 1;
				e.printStackTrace();
			}
			fiscalPrinter.deleteObserver(this);
		}//fine synchronized
		return null;
	}

	private int deviceDGFEWarnings() {
		return fiscalPrinter.handleDGFEWarnings();		
	}

	private int deviceClearPrinterStatus() {
		return fiscalPrinter.clearPrinterStatus();
	}	



	/**
	 * Routes status to the success or error callback with command and responseData. It then drops
	 * the listener, so a second call only logs.
	 */
	public void afterInterractWithPrinter(String result) {
		if (listener != null) {
			if (status == 0){
				listener.handlePrintFResponse(command, responseData);
			}
			else{
				listener.handlePrintFErrorResponse(command, responseData,this);
			}
		} else {
			Log.d("onPostExecute", "listener null, command " + command);
		}

		removeListener();
	}


	/**
	 * Returns 1 without any I/O when there is no printer. A connection already open on RS232,
	 * Bluetooth or socket is reused; any other type is opened again on each job.
	 */
	protected int deviceOpen() throws IOException {
		if (fiscalPrinter == null)
			return 1;


		int errCode = 0;
		// Example: socket with connectionOpened true skips the open and returns 0; socket with
		// connectionOpened false, or any other type, calls openConnection.
		if (! (fiscalPrinter.connectionOpened && (((fiscalPrinter.connectionType == RCHFiscalPrinterConnectionParameters.CONN_TYPE_RS232) || 
				(fiscalPrinter.connectionType == RCHFiscalPrinterConnectionParameters.CONN_TYPE_BLUETOOTH)) || 
				(fiscalPrinter.connectionType == RCHFiscalPrinterConnectionParameters.CONN_TYPE_SOCKET)) )  ) {
			errCode = fiscalPrinter.openConnection();
			if (errCode == 0)
				fiscalPrinter.connectionOpened = true;
			else if(docId != -1) {
				setChanged();
				notifyObservers(new RCHFiscalPrinterDeleteDocEvent(null, docId));
			}
		} 
		return errCode;
	}

	/**
	 * Does nothing and returns 0 when no connection is marked open. The flag is cleared only when
	 * closeConnection returns 0, so a failed close leaves it set.
	 */
	protected int deviceClose() throws IOException {
		int errCode = 0;
		if (fiscalPrinter.connectionOpened) {
			errCode = fiscalPrinter.closeConnection();
			if (errCode == 0)
				fiscalPrinter.connectionOpened = false;
		}
		return errCode;
	}

	protected Calendar deviceGetRTActivationDate() throws FiscalPrinterException,
	IOException, ParseException {
		return fiscalPrinter.getRTActivationDate();
	}


	/**
	 * Switches to key C5, runs the operation only if that switch succeeded, then always goes back
	 * to C1. The C1 result is ignored, so the returned code is from the key switch or the
	 * operation.
	 */
	protected int deviceSetRTActivationDate(Calendar activationDate) {
		int flag = fiscalPrinter.setKey("C5");
		if (flag == 0) {
			flag = fiscalPrinter.setRTActivationDate(activationDate);
		}
		fiscalPrinter.setKey("C1");

		return flag;

	}

	/**
	 * Each step runs only after the previous one returned 0, and dati must be non-null. The first
	 * failing step's code is returned, and C1 is restored in every case.
	 */
	protected int deviceActivateMF(RTActivationData dati, Calendar beginActivationDate) {
		int flag = fiscalPrinter.setKey("C5");

		if (flag == 0) {
			flag = fiscalPrinter.setRTActivationDate(beginActivationDate);
			if (flag == 0) {
				flag = fiscalPrinter.setCodicePaeseGestore(dati.codicePaeseGestore);
				if (flag == 0) {
					flag = fiscalPrinter.setPivaGestore(dati.pivaGestore);
					if (flag == 0) {
						flag = fiscalPrinter.setCodFiscInstallatore(dati.codfiscInstallatore);
						if (flag == 0) {
							flag = fiscalPrinter.setCodicePaeseCentroAssistenza(dati.codicePaeseCentroAssistenza);
							if (flag == 0) {
								flag = fiscalPrinter.setPivaCentroAssistenza(dati.pivaCentroAssistenza);
								if (flag == 0) {
									flag = fiscalPrinter.attivaMF();
								}
							}
						}
					}
				}
			}
		}

		fiscalPrinter.setKey("C1");

		return flag;

	}

	/**
	 * Same key bracket as deviceSetRTActivationDate, around the fiscalisation call.
	 */
	protected int deviceFiscalizateMF() {
		int flag = fiscalPrinter.setKey("C5");

		if (flag == 0) {
			flag = fiscalPrinter.fiscalizzaMF();
		}

		fiscalPrinter.setKey("C1");

		return flag;

	}

	private int deviceRistampaScontrino() {
		return fiscalPrinter.ristampaScontrino();
	}	

	private int deviceStampaScontrinoCortesia() {
		return fiscalPrinter.stampaScontrinoCortesia();
	}	

	private int deviceGetStatus() {
		return fiscalPrinter.getPrinterStatus();
	}

	private int deviceWarnings() {
		return fiscalPrinter.handlePrinterWarnings();		
	}

	private int deviceGetProgressivoFatture() {
		return fiscalPrinter.getProgressivoFatture();
	}

	private int deviceGetNumeroAzzeramenti() {
		return fiscalPrinter.getNumeroAzzeramenti();
	}

	protected int deviceGetNumeroScontriniNonFiscali() {
		return fiscalPrinter.getNumeroScontriniNonFiscali();
	}	

	private int deviceGetGranTotale() {
		return fiscalPrinter.getGranTotale();
	}	

	private int deviceSetProgressivoFatture() {
		return fiscalPrinter.setProgressivoFatture(generalPurposeInt1);
	}

	private int deviceSetKeyReg() {
		return fiscalPrinter.setKey("C1");
	}


	private int deviceSetAutomaticTimeDisplay(int time) {
		return fiscalPrinter.setAutomaticTimeDisplay(time);
	}	


	/**
	 * Reads device info, then programs the printer in a fixed order. Each step runs only if every
	 * earlier one returned 0, and the first nonzero code is returned. The progress values rise
	 * from 10 to 100 along the way.
	 */
	protected int initializePrinter() 
	{
		publishProgress(10);
		

		publishProgress(10);

		int error = 0;

		// read info from the printer
		error = deviceGetInfo();

		// RT info and the RT settings run only when deviceGetInfo has set rtSupport.
		if (error == 0 && fiscalPrinter.rtSupport)
		{
			error = deviceGetRTInfo();

			// Only on POS with firmware code 50000 or more: automatic closure is disabled, then
			// iperattività is enabled once that succeeds.
			if (error == 0 && (Platform.isPOS() && (fiscalPrinter.getFirmwareCode()>=50000))){
				error=deviceSetAutomaticClosure(false);		
				if(error==0){
					error=deviceSetIperattivita(true);
				}
			}
		}

		// Runs only if deviceGetInfo set inputArrotondamentoSupport; the flag is then sent as
		// false.
		if (error == 0 && fiscalPrinter.inputArrotondamentoSupport) {
			error = deviceSetInputArrotondamento(false);
		}
		
		if (error == 0) {
			error = deviceGetNumeroScontriniNonFiscali();
		}

		if (error == 0) {
			publishProgress(20);

			error = deviceSetMessaggioCortesia();
			if (error == 0) {
				publishProgress(30);

				// The fidelity setting comes from the global Configs flag, not from this instance.
				error = deviceSetFidelity(Configs.fidelity_activated);
				if (error == 0) {
					// Progress 40 is published before the invoice result is checked, so it appears
					// even if that step failed.
					error = deviceAbilitaFattura(fatturaAnnuale);
					publishProgress(40);

					if (error == 0) {
						error=deviceSetBufferedPrinting(true);
						
						publishProgress(50);

						if (error==0) {

							publishProgress(60);
							error=deviceSetDoppioScontrino(true);


							if (error == 0) {
								publishProgress(70); 
								// program VAT table to fiscal printer					
								error = deviceSetVatTable();

								if (error == 0) {
									publishProgress(80); 
									// program DEPTs to fiscal printer
									error = deviceSetDepts();

									if (error == 0) {
										publishProgress(85); 
										//programmazione totalizzatori
										error = deviceProgrammazioneTotali();

										if (error == 0) {
											publishProgress(90); 
											error = deviceLetturaNumeroAzzeramenti();

											if (error == 0) {
												publishProgress(95);
												error = deviceSetLimiteScontrino();
												
												// Time display is set only on ABOX with lottery
												// support. Its result is ignored, so error keeps the
												// receipt limit result.
												if(Platform.isABOX() && error==0 && fiscalPrinter.lotterySupport) 
													deviceSetAutomaticTimeDisplay();

												publishProgress(100); 
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return error;
	}

	protected int deviceSetDoppioScontrino(boolean abilitazione) {
		return fiscalPrinter.setDoppioScontrino(abilitazione);
	}

	protected int deviceSetBufferedPrinting(boolean flagEnable) {
		return fiscalPrinter.setBufferedPrinting(flagEnable);
	}

	protected int deviceSetSubmissionsScheduling(boolean flagEnable) {
		return fiscalPrinter.setSubmissionsScheduling(flagEnable);
	}

	protected int deviceSetAutomaticClosure(boolean flagEnable) {
		return fiscalPrinter.setAutomaticClosure(flagEnable);
	}

	protected int deviceSetIperattivita(boolean flagEnable) {
		return fiscalPrinter.setIperattivita(flagEnable);
	}

	protected int deviceSetInputArrotondamento(boolean flagEnable)
	{
		return fiscalPrinter.setInputArrotondamento(flagEnable);
	}

	protected int deviceAbilitaFattura(int progressivoFattura) {
		return fiscalPrinter.abilitaFattura(progressivoFattura);
	}

	protected int deviceSetFidelity(boolean abilitazione) {
		return fiscalPrinter.setFidelity(abilitazione);
	}

	private int deviceSetLimiteScontrino(int limit) {
		return  fiscalPrinter.setLimiteScontrino(limit);
	}

	/**
	 * Header lines first; the courtesy message is programmed only if the header step returned 0.
	 */
	private int deviceSetRighe() {
		int result = deviceSetIntestazione();
		if (result == 0) {
			result = deviceSetMessaggioCortesia();
		}
		return result;
	}

	private int deviceSetIntestazione() {
		fiscalPrinter.setKey("C4");

		for (int i=0; i < 6; i++) {
			String line = "";
			if (this.descLines.size() > i  && this.descLines.get(i)!= null && this.descLines.get(i).length() > 0)
				line = this.descLines.get(i);
			fiscalPrinter.setIntestazione(line, i+1);
		}
		return fiscalPrinter.setKey("C1");		
	}


	protected int deviceSetMessaggioCortesia() {		
		fiscalPrinter.setKey("C4");

		int numCorteRighe=2; //cortesia a 2 righe

		if(addDescLines.size()<2)//se meno di 2 righe
			numCorteRighe=addDescLines.size();

		for (int i=0; i < numCorteRighe; i++) 
		{
			String line = "";
			if (addDescLines.get(i)!= null && addDescLines.get(i).length() > 0)
				line = addDescLines.get(i);
			
			// line is never null here, so usePrintf is false only for an empty or missing entry.
			boolean usePrintf = (line != null && line.length() != 0);
			fiscalPrinter.setMessaggioCortesia(line, i+1, usePrintf);
		}
		
		return fiscalPrinter.setKey("C1");	
	}
	
	protected int deviceApriCassetto() {
		return fiscalPrinter.apriCassetto();
	}

	/**
	 * With cassetto true, the display result is discarded and the drawer result is returned.
	 */
	private int deviceDisplayPrint(String line1, String line2, boolean cassetto) {
		int result = fiscalPrinter.displayPrint(line1, line2);
		if(cassetto)
			return fiscalPrinter.apriCassetto();
		else
			return result;
	}

	/**
	 * The C4 switch and the message call results are ignored; only the return to C1 decides the
	 * result.
	 */
	private int deviceSetAdvertisingMessage(String line1) {
		fiscalPrinter.setKey("C4");
		fiscalPrinter.setMessaggioPubblicitario(line1);
		return fiscalPrinter.setKey("C1");
	}

	private int deviceABOXDisplayPrint(String line1, String line2, boolean cassetto) {
		int result = fiscalPrinter.displayPrint(line1, line2);
		if(cassetto) {
			return fiscalPrinter.apriCassetto();
		} else {
			return result;
		}
	}

	private int deviceSetAutomaticTimeDisplay() {
		return fiscalPrinter.setAutomaticTimeDisplay();
	}	

	private int devicePaperFeed() {
		return fiscalPrinter.paperFeed();
	}	

	private int devicePrintBarcode(String barcode) {
		return fiscalPrinter.printBarcode(barcode);
	}	

	/**
	 * Opens a non-fiscal document, prints each descLines entry, then ends the document. A failure
	 * at any step returns that code at once, so endNonFiscal is not reached. A null descLines
	 * prints an empty document.
	 */
	private int deviceStampaGenerica() {


		int ret = fiscalPrinter.beginNonFiscal();

		if (ret != 0)
			return ret;

		if(descLines!=null){

			for (int i = 0; i < descLines.size(); i++) 
			{	
				ret = fiscalPrinter.printNormalOrDouble(descLines.get(i));
				if (ret != 0)
					return ret;
			}
		}

		return fiscalPrinter.endNonFiscal();		
	}	

	/**
	 * Same as the no-argument form, except that printHeaderFlag is passed to beginNonFiscal.
	 */
	protected int deviceStampaGenerica(boolean printHeaderFlag) {


		int ret = fiscalPrinter.beginNonFiscal(printHeaderFlag);

		if (ret != 0)
			return ret;

		if(descLines!=null){

			for (int i = 0; i < descLines.size(); i++) 
			{	
				ret = fiscalPrinter.printNormalOrDouble(descLines.get(i));
				if (ret != 0)
					return ret;
			}
		}

		return fiscalPrinter.endNonFiscal();		
	}	

	/**
	 * A printer state other than receipt-ending is only logged; the close is sent anyway, with
	 * taskUuid so update can match the event.
	 */
	private int deviceEndNonFiscal() {

		if(fiscalPrinter.printerState != RCHFiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_ENDING)
			Log.d("deviceEndNonFiscal","fiscalPrinter.printerState != FPTR_PS_FISCAL_RECEIPT_ENDING");

		return fiscalPrinter.endNonFiscal(false, taskUuid);
	}	

	private int deviceLetturaGiornaliera() {
		return fiscalPrinter.letturaGiornaliera();
	}		

	private int deviceLetturaIVAGiornaliera() {
		return fiscalPrinter.letturaIVAGiornaliera();
	}		

	private int deviceChiusuraGiornaliera() {
		return fiscalPrinter.azzeramentoGiornaliero();
	}

	/**
	 * Passes taskUuid so the cancellation's event can be matched to this job.
	 */
	private int deviceAnnullaScontrino() {
		return fiscalPrinter.cancelReceipt(taskUuid);
	}

	private int deviceFirmwareUpdate() {
		return fiscalPrinter.firmwareUpdateCmd();
	}

	private int deviceClearError() {
		return fiscalPrinter.sendClearCmd();
	}	

	private int deviceVKClearError() {
		return fiscalPrinter.sendVKClearCmd();
	}	

	private int deviceVKClearREG() {
		return fiscalPrinter.sendVKClearREGCmd();
	}	

	private int deviceGetDate() {
		return fiscalPrinter.getDateTime();
	}

	/**
	 * Returns 1 if the serial number cannot be read. Otherwise it stores it and, when the firmware
	 * version is also readable, derives the RT, lottery, ATECO and rounding support flags from the
	 * firmware code. It returns 0 even if the version read gives null.
	 */
	protected int deviceGetInfo() {
		String matricola, versioneFw;

		// responseData holds the serial number first and is replaced by the firmware version when
		// that read runs.
		responseData = matricola = fiscalPrinter.getMatricola(true);
		if (matricola != null) {
			fiscalPrinter.setMatricolaFiscale(new String(matricola));

			// get firmware version
			responseData = versioneFw = fiscalPrinter.getFWVersion();

			if (versioneFw != null) {
				fiscalPrinter.setVersioneFirmware(versioneFw);
				// Thresholds differ by platform. Example: code 35000 on POS gives rtSupport but
				// neither lottery (70000) nor ATECO (80100); on ABOX2, code 20000 is enough for
				// RT.
				int code = fiscalPrinter.getFirmwareCode();


				//INDIVIDUAZIONE FIRMWARE SUPPORTATO RT

				if (Platform.isABOX2())
				{

					if (code >= 20000)
					{
						fiscalPrinter.rtSupport = true;
					}
				}
				else if (Platform.isABOX3())
				{

					if (code >= 20300)
					{
						fiscalPrinter.rtSupport = true;
					}
				}
				else if (Platform.isPOS() || Platform.isTablet() || Platform.isCasioV200() || Platform.isCasioV7000() || Platform.isSunmiT1() || Platform.isHPEngage())
				{

					if (code >= 30000)
					{
						fiscalPrinter.rtSupport = true;
					}
				}
				else
				{
					// Platforms not listed above get RT support regardless of firmware code.
					fiscalPrinter.rtSupport = true;
				}
				//FINE - INDIVIDUAZIONE FIRMWARE SUPPORTATO RT

				//INDIVIDUAZIONE FIRMWARE SUPPORTATO LOTTERY

				if (Platform.isABOXOrWalle()) {
					// Flags are only ever set true here, never reset, so a support flag set by an
					// earlier read stays set.
					if (code >= 40000)
					{
						fiscalPrinter.lotterySupport = true;
					}
				} else if (Platform.isPOS() || Platform.isTablet() || Platform.isCasioV200() || Platform.isCasioV7000() || Platform.isSunmiT1() || Platform.isHPEngage()) {

					if (code >= 70000)
					{
						fiscalPrinter.lotterySupport = true;
					}
				}
				//FINE - INDIVIDUAZIONE FIRMWARE SUPPORTATO LOTTERY


				//INDIVIDUAZIONE FIRMWARE SUPPORTATO PER ATECO

				if (Platform.isABOXOrWalle()) {
					if (code >= 50002)
					{
						fiscalPrinter.resetAtecoSupport = true;
					}
				} else if (Platform.isPOS() || Platform.isTablet() || Platform.isCasioV200() || Platform.isCasioV7000() || Platform.isSunmiT1() || Platform.isHPEngage()) {
					if (code >= 80100)
					{
						fiscalPrinter.resetAtecoSupport = true;
					}

				}
				//FINE - INDIVIDUAZIONE FIRMWARE SUPPORTATO PER ATECO


				if (Platform.isABOXOrWalle() && fiscalPrinter.getFirmwareCode() >= 50002) {
					fiscalPrinter.inputArrotondamentoSupport = true;
				} else if (!Platform.isABOXOrWalle() && fiscalPrinter.getFirmwareCode() >= 80100) {
					fiscalPrinter.inputArrotondamentoSupport = true;
				}
			}
			return 0;
		}
		return 1;
	}

	private int deviceGetRTInfo() {
		return fiscalPrinter.getRTInfo();
	}	

	private int deviceGetRTPendingInfo() {
		return fiscalPrinter.getRTPendingInfo();
	}

	private int deviceGetRTLotteryPendingInfo() {
		return fiscalPrinter.getRTLotteryPendingInfo();
	}


	/**
	 * Transfers run under key C3, and only if that switch succeeded. C1 is restored afterwards
	 * whatever the outcome, with its result ignored.
	 */
	private int deviceDownloadRTPendingXML() {
		int errCode;

		errCode = fiscalPrinter.setKey("C3");

		if (errCode == 0)
			errCode = fiscalPrinter.downloadRTPendingXML();

		fiscalPrinter.setKey("C1");

		return errCode;
	}	

	private int deviceDownloadRTLotteryPendingXML() {
		int errCode;

		errCode = fiscalPrinter.setKey("C3");

		if (errCode == 0)
			errCode = fiscalPrinter.downloadRTLotteryPendingXML();

		fiscalPrinter.setKey("C1");

		return errCode;
	}	


	private int deviceSendRTPendingXML() 
	{
		int errCode = fiscalPrinter.setKey("C3");

		if (errCode == 0)
			errCode = fiscalPrinter.sendRTPendingXML();      

		fiscalPrinter.setKey("C1");

		return errCode;
	}

	private int deviceSendRTLotteryPendingXML() 
	{
		int errCode = fiscalPrinter.setKey("C3");

		if (errCode == 0)
			errCode = fiscalPrinter.sendRTLotteryPendingXML();      

		fiscalPrinter.setKey("C1");

		return errCode;
	}

	private int deviceRebuildXML(int znumber) {
		int errCode = fiscalPrinter.setKey("C3");

		if (errCode == 0)
			errCode = fiscalPrinter.rebuildXML(znumber);      

		fiscalPrinter.setKey("C1");

		return errCode;		
	}	

	/**
	 * generalPurposeObject1 must be a non-null Boolean; unboxing null throws NullPointerException,
	 * which the dispatch does not catch.
	 */
	private int deviceSetRTScheduling() 
	{
		int errCode = fiscalPrinter.setKey("C5");

		if (errCode == 0)
			errCode = fiscalPrinter.setRTScheduling((Boolean)generalPurposeObject1, generalPurposeInt1,
					generalPurposeInt2, generalPurposeInt3);      

		fiscalPrinter.setKey("C1");

		return errCode;
	}

	private int deviceLetturaNumeroAzzeramenti() 
	{
		return fiscalPrinter.getNumeroAzzeramenti();
	}

	/**
	 * Refuses zero or negative amounts with code 1, before the printer is called.
	 */
	private int deviceEntrataCassa() {
		if (contante > 0)
			return fiscalPrinter.entrataCassa(contante);
		else
			return 1;
	}		

	private int devicePrelievoCassa() {
		if (contante > 0)
			return fiscalPrinter.prelievoCassa(contante);
		else
			return 1;
	}	

	/**
	 * The report type is fixed at 2; both dates must be non-null Calendars.
	 */
	private int deviceLetturaMemoriaFiscale(Calendar start, Calendar end) {
		String 
		startStr = Utils.getSimpleDateString(start), 
		endStr = Utils.getSimpleDateString(end);
		return fiscalPrinter.printReport(2, startStr, endStr);
	}	

	private int deviceLetturaGiornalieroNoteCredito() {
		return fiscalPrinter.getNumeroGiornalieroNoteDiCredito();
	}		

	private int deviceLetturaAnnualeNoteCredito() {
		return fiscalPrinter.getProgressivoAnnualeNoteDiCredito();
	}		

	/**
	 * In mode 2 only the start date and invoice number are used and f_al is never formatted; any
	 * other mode reprints the date range.
	 */
	private int deviceRistampaFatture(int mode, Calendar f_dal, Calendar f_al, int invoiceProgr) {
		String start = Utils.getSimpleDateString(f_dal), end;
		// mode 2: reprint a single invoice by progressive number
		if (mode == 2)
			return fiscalPrinter.ristampaFattura(start, invoiceProgr);
		else {
			end = Utils.getSimpleDateString(f_al); 
			return fiscalPrinter.ristampaFatture(start, end);
		}
	}	

	private int deviceRistampaChiusure(Calendar f_dal, Calendar f_al) {
		String 
		start = Utils.getSimpleDateString(f_dal), 
		end = Utils.getSimpleDateString(f_al);
		return fiscalPrinter.ristampaChiusure(start, end);
	}	

	private int deviceRistampaNoteCredito(Calendar f_dal, Calendar f_al) {
		String 
		start = Utils.getSimpleDateString(f_dal), 
		end = Utils.getSimpleDateString(f_al);
		return fiscalPrinter.ristampaNoteCredito(start, end);
	}	

	/**
	 * A null date is passed on as null instead of being formatted, so callers can select by number
	 * alone.
	 */
	private int deviceScaricoDGFE(int type, Calendar f_dal, Calendar f_al, int n_from, int n_to) {
		String 
		start = null,
		end = null;
		if (f_dal != null)
			start = Utils.getSimpleDateString(f_dal);
		if (f_al != null)
			end = Utils.getSimpleDateString(f_al);
		return fiscalPrinter.scaricoDGFE(type, start, end, n_from, n_to);
	}	

	/**
	 * Success here means the printer returned a non-null payload; that payload becomes
	 * responseData.
	 */
	private int deviceDebug() {		
		responseData = fiscalPrinter.debug();
		if(responseData == null)
			return 1;
		else
			return 0;

	}

	/**
	 * The date is read from generalPurposeObject1 as a String; a null reply is reported as failure
	 * 1.
	 */
	private int deviceGetLotteryDocumentsStatusByDate() throws FiscalPrinterException {
		responseData = fiscalPrinter.getLotteryDateStatus((String) generalPurposeObject1);
		if(responseData == null)
			return 1;
		else
			return 0;
	}	


	public void removeListener()
	{
		listener = null;
	}


	public int getPrintResult(){
		return status;
	}

	/**
	 * Handles events only for this job. A close-receipt failure sets status to 1 and asks
	 * observers to delete the document; a success sets status to 0 and asks them to confirm it.
	 * Both carry the printer's document number and docId.
	 */
	@Override
	public void update(GenericObservable<RCHFiscalPrinterEvent> observable, RCHFiscalPrinterEvent event) {

		Log.d(LOG_TAG, "Update received: " + event.uuid);
		Log.d(LOG_TAG, "Update Uuid expected: " + taskUuid);
		Log.d(LOG_TAG, "Update event class: " + event.getClass());
		Log.d(LOG_TAG, "Update event expected class: " + RCHFiscalPrinterCloseReceiptEvent.class);

		// == compares references, so a match needs the event to carry the same String instance
		// that was handed to the printer for this task.
		if ( event.uuid == taskUuid) {
			// Task ended
			taskUuid = null;
			// Only an exact RCHFiscalPrinterCloseReceiptEvent counts; subclasses and other event
			// types are just logged.
			if (event.getClass().equals(RCHFiscalPrinterCloseReceiptEvent.class)) {
				Log.d(LOG_TAG, "Update is: " + RCHFiscalPrinterCloseReceiptEvent.class);
				RCHFiscalPrinterCloseReceiptEvent closeReceiptEvent = ((RCHFiscalPrinterCloseReceiptEvent)event);
				if (closeReceiptEvent.isSuccess() == false) {
					Log.d(LOG_TAG, "Print not successfull");
					Log.d(LOG_TAG, "Document number: " + closeReceiptEvent.documentNumber);
					Log.d(LOG_TAG, "Document id: " + docId);
					status = 1;
					setChanged();
					notifyObservers(new RCHFiscalPrinterDeleteDocEvent(closeReceiptEvent.documentNumber, docId));
				} else {
					Log.d(LOG_TAG, "Success print");
					status = 0;
					setChanged();
					notifyObservers(new RCHFiscalPrinterConfirmDocEvent(closeReceiptEvent.documentNumber, docId));
				}
			} else {
				Log.d(LOG_TAG, "Event non recognized");
			}
		}
	}
}
