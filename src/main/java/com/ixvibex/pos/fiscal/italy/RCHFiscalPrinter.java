/*
 * Builds text commands for a fiscal printer, frames them and sends them over one of several
 * connection types, then reads the reply frame that each send leaves in the shared response field.
 * Every public operation ends in sendCommand, which frames the string with composeCmd and a
 * rotating packet counter, then takes one of two paths: the direct path, or a recovery path that
 * blocks on this object's monitor while printerStatus reports an open cover or paper end. Query
 * methods parse response.payload into printerStatus, and getters such as getProgressivoScontrino
 * read those cached values, so the matching query must run first. Observers receive close-receipt
 * events for uuid-tagged commands, and the semaphore is taken only through acquire and release,
 * never by sendCommand.
 */
package com.ixvibex.pos.fiscal.italy;

import android.content.Context;
import android.util.Log;

import com.ixvibex.core.platform.Platform;
import com.ixvibex.core.print.DocumentLine;
import com.ixvibex.core.print.LineToken;
import com.ixvibex.core.print.PrintUtils;
import com.ixvibex.core.print.PrintableDocument;
import com.ixvibex.core.utils.GenericObservable;
import com.ixvibex.pos.fiscal.italy.events.RCHFiscalPrinterCloseReceiptEvent;
import com.ixvibex.pos.fiscal.italy.events.RCHFiscalPrinterEvent;
import com.ixvibex.pos.fiscal.italy.invio_telematico.InvioTelematicoLotteriaECorrispettiviListener;

import java.io.IOException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Semaphore;

/**
 * Gestione dei comandi verso la stampante fiscale RCH.
 */
public class RCHFiscalPrinter extends GenericObservable<RCHFiscalPrinterEvent> implements KeyStoreLoadedListener {

	private static final String LOG_TAG = "RCHFiscalPrinter";

	/**
	 * Line widths in characters for the two printer types; setPrinterLineWidth and getPrinterWidth
	 * choose between them from printerType.
	 */
	public static final int MINI_PRINTF_WIDTH = 32;
	public static final int PRINTF_WIDTH = 48;
	public static final int AMOUNT_DECIMAL_PLACES = 2;

	// codici ritornati a seguito dello svuotamento stampante fiscale
    public static int DOCUMENT_ABORTED = 1;
	/**
	 * Outcome codes that clearPrinterStatus hands to afterClearPrinterStatusListerer; they are
	 * non-final statics, so any reassignment changes what the listener receives.
	 */
	public static int DOCUMENT_ALREADY_PRINTER_IDLE = 2;
	public static int DOCUMENT_PRINTED = 0;
	public static int DOCUMENT_ERROR = -1;

	/**
	 * Codes expected back from AfterClearPrinterStatusListener; only
	 * FOUND_PENDING_DOCUMENT_AND_FORCED_PRINT and FOUND_PROVISIONAL_DOCUMENT_AND_CONFIRMED set
	 * foundPendingDocumentAndConfirmed to true.
	 */
	public static final int FISCAL_CLEANER_NO_ACTION = 0;
	public static final int FISCAL_CLEANER_FOUND_PENDING_DOCUMENT_AND_ABORTED = 1;
	public static final int FISCAL_CLEANER_FOUND_PENDING_DOCUMENT_AND_FORCED_PRINT = 2;
	public static final int FISCAL_CLEANER_FOUND_PROVISIONAL_DOCUMENT_AND_CONFIRMED = 3;
	public static final int FISCAL_CLEANER_FOUND_PROVISIONAL_DOCUMENT_AND_NOT_CONFIRMED = 4;


	/**
	 * Holds the outcome of the most recent clearPrinterStatus call; it stays unchanged until that
	 * method runs again.
	 */
	public boolean isFoundPendingDocumentAndConfirmed() {
		return foundPendingDocumentAndConfirmed;
	}

	private boolean foundPendingDocumentAndConfirmed;

	public void setFoundPendingDocumentAndConfirmed(boolean foundPendingDocumentAndConfirmed){
		this.foundPendingDocumentAndConfirmed = foundPendingDocumentAndConfirmed;
	}

	/**
	 * Callback run at the end of clearPrinterStatus with one DOCUMENT_* code; its return value is
	 * compared against the FISCAL_CLEANER_* constants to set foundPendingDocumentAndConfirmed.
	 */
	public interface AfterClearPrinterStatusListener {
		int afterClearPrinterStatus( int result );
	}

	public AfterClearPrinterStatusListener afterClearPrinterStatusListerer;

	public void setAfterClearPrinterStatusListerer (AfterClearPrinterStatusListener afterClearPrinterStatusListerer) {
		this.afterClearPrinterStatusListerer = afterClearPrinterStatusListerer;
	}

	public static final int MAX_DESCRIPTION_LEN = 20;
	/**
	 * Derived from the full width: 48 - 23 = 25 characters.
	 */
	public static final int MESSAGE_LEN = PRINTF_WIDTH - 23;
	public static final int MAX_RIGHE_INTESTAZIONE = 6;
	public static final int MAX_NATURA = 7;
	public static final int MAX_TENDER = 30;
	public static final int FISCAL_PRINTER_CHAR_TRUNCATE_SCREEN = 20;
	public static final int FISCAL_PRINTER_CHAR_TRUNCATE_BILL = 36;
	public static final int TIMEOUT_TP2 = 30000;

	public static final int TYPE_PRINTF = 1;
	public static final int TYPE_MINI_PRINTF = 2;
	public static final int MODE_MF = 0;
	public static final int MODE_RT = 1;
	public static final int MODE_NON_FISCALIZZATA = 2;
	public static final int RT_OPERATIVO = 0;
	public static final int RT_FUORI_SERVIZIO = 1;
	/**
	 * Set by every constructor call, so getInstance returns the most recently built printer, or
	 * null if none has been built yet.
	 */
	protected static RCHFiscalPrinter instance;
	private KeyStore keystore;
	protected Context ctx;

	/**
	 * Last reply frame; processSingleCommand, readThread and the follow-message handler all
	 * overwrite it, and callers read response.payload right after sendCommand, so a send from
	 * another thread in between would replace the reply they read.
	 */
	public RCHProtocolFrame response;
	protected byte[] error_status = {0, 0, 0, 0};
	protected int receipt_status = 0;
	protected byte key_status = RCHFiscalPrinterConst.KEY_S;//stato chiave originale S
	protected byte euro = RCHFiscalPrinterConst.EURO;//E
	protected byte[] last_receipt = {0, 0, 0, 0};
	/**
	 * Sequence number stamped into each framed request; packetCounter cycles it through 0 to 9.
	 */
	protected int packet_counter = 0;
	public ArrayList<KeyStoreLoadedListener> keyStoreLoadedListeners;
	public RCHFiscalPrinterConnection printerConnection = null;
	/**
	 * Filled by handleDateTimeResponse from the printer's date/time reply; it stays unchanged when
	 * that reply is malformed.
	 */
	public Calendar calendar = new GregorianCalendar();
	/**
	 * Observable status: processSingleCommand sets 1 after an OK reply, 2 for an open cover, 3 for
	 * paper end and 0 for generic or blocking errors; the observer registered in the constructor
	 * wakes waiting threads on 1.
	 */
	public FiscalPrinterStatus printerStatus = new FiscalPrinterStatus();
	protected static final int READ_TIMEOUT = 30000;
	private static final int PRINTF_TIMEOUT = 30000;
	protected static final int READ_RETRY = 10;
	public static int MAX_VAT = 40;
	public static int MAX_PROGRAMMABLE_VAT = 5;
	public int printerType = TYPE_PRINTF;
	public int printerWidth = PRINTF_WIDTH;
	/**
	 * Reset to 0 by every OK reply and set to an error code by processSingleCommand on an error
	 * reply.
	 */
	public int gestioneSegueMessaggio = 0;
	/**
	 * beginFiscalReceipt and beginFattura set FPTR_PS_FISCAL_RECEIPT; endFiscalReceipt does its
	 * closing work only when this equals FPTR_PS_FISCAL_RECEIPT_ENDING and then puts it back to
	 * FPTR_PS_MONITOR.
	 */
	public int printerState = RCHFiscalPrinterConst.FPTR_PS_MONITOR; //1 = idle, 2 = open
	protected boolean duplicateReceipt = false;
	protected int paymentTotal = 0;
	protected boolean fiscalReceiptCanceled = false;
	public boolean connected = false;
	public boolean connectionOpened = false;
	/**
	 * Single-permit fair semaphore created in the constructor; acquire and release are the only
	 * code that touches it.
	 */
	Semaphore sema;

	/**
	 * One VAT slot as handed to setVatValue and sent by setVatTable: slot index, fiscal type code,
	 * rate text and an optional ateco string.
	 */
	public class VatTableItem {

		public int vatIndex;
		public int vatType;
		public String vatValue;
		public String ateco;

		public VatTableItem(int vatIndex, int vatType, String vatValue, String ateco) {
			this.vatIndex = vatIndex;
			this.vatType = vatType;
			this.vatValue = vatValue;
			this.ateco = ateco;
		}
	}

	protected RCHFiscalPrinterConnectionParameters connectionParams;
	protected int connectionType;
	protected int timeout;
	protected String matricola = "";
	protected String versioneFirmware = "";
	/**
	 * Sized to MAX_VAT (40) in the constructor; empty slots stay null and setVatTable sends them
	 * as zeroed entries.
	 */
	protected VatTableItem[] vatTable = null;

	/** Abilita RT */
	public boolean rtSupport = false;

	/** RT Censita */
	public boolean rtCensito = false;

	/** RT Attivata */
	public boolean rtAttivato = false;

	/** Stato RT */
	public int rtMode = MODE_NON_FISCALIZZATA;

	/** Stato RT secondario */
	public int rtStatus = RT_FUORI_SERVIZIO;

	/** Revoca della generazione del codice lotteria nel QRCode */
	public boolean rtRevocaOpzione = false;

	/** RT Dismessa */
	public boolean rtDismesso = false;

	/** Genera codice lotteria nel QRCode */
	public boolean lotterySupport = false;

	/** Resetta automaticamente ateco */
	public boolean resetAtecoSupport = false;

	/** Abilita input arrotondamento finale */
	public boolean inputArrotondamentoSupport = false;

	/** Indica il periodo di inattività della stampante fiscale */
	public boolean periodoInattivita = false;

	/** Numero di dati da inviare */
	public int datiPendentiNumero = 0;

	/** Data dei dati da inviare */
	public Date datiPendentiData = null;

	/** Numero di documenti da inviare per IT LOTTERY */
	public int lotteryNumDocPending = 0;

	/** primo numero di scontrino non inviato per IT LOTTERY */
	public String lotteryFirstDocument = "";

	/** data primo numero di scontrino non inviato per IT LOTTERY */
	public Date lotteryDate = null;

	/**
	 * Background reader started on a follow-up flag: the constructor starts its own thread, and
	 * run polls readResponse with a 5000 ms timeout until an OK data frame arrives, then marks the
	 * status OK and wakes one monitor waiter.
	 */
	private class readThread implements Runnable {

		boolean got = false;

		public readThread() {
			Thread t = new Thread(this, "Thread lettura");
			t.start();
		}

		@Override
		public void run() {
			do {
				try {
					response = printerConnection.readResponse(false, 5000);
					if (response.data != null && response.dataAnswerType == RCHFiscalPrinterConst.DATA_ANSW_OK) {
						got = true;
						gestioneSegueMessaggio = 0;
						printerStatus.setStatus(1);
						synchronized (RCHFiscalPrinter.this) {
							RCHFiscalPrinter.this.notify();
						}
					}
				} catch (IOException e) {
					// An IOException ends the polling for good, leaving status and waiters
					// untouched.
					break;
				}
			} while (!got);
		}
	}

	/**
	 * Blocks until the single permit is free; because the semaphore is fair, waiting callers get
	 * it in arrival order.
	 */
	public void acquire() throws InterruptedException {
		Log.i("PrintF sema", "Try Acquire");
		sema.acquire();
		Log.i("PrintF sema", "Got Acquire");
	}

	public void release() {

		Log.i("PrintF sema", "Release");
		// Releases only when no permit is out, so the count never grows past one even if release
		// is called twice.
		if (sema.availablePermits() > 0) {
			Log.w("PrintF sema", "Trying to release an already available permit");
		} else {
			sema.release();
		}
	}

	/**
	 * Order matters here: connectionType and printerType must be set before setConnectionParams,
	 * because the USB connection is built with printerType; the semaphore and the status observer
	 * are created after the connection exists.
	 */
	public RCHFiscalPrinter(Context ctx, int type, RCHFiscalPrinterConnectionParameters connectionParameters) {
		this.ctx = ctx;
		instance = this;
		keyStoreLoadedListeners = new ArrayList<KeyStoreLoadedListener>();
		timeout = 30000;
		vatTable = new VatTableItem[MAX_VAT];

		// These platform checks override the type argument (mini width on ABOX2 or WallE, full
		// width on ABOX3); on any other platform the argument is kept.
		if (Platform.isABOX2() || Platform.isWallE()) type = TYPE_MINI_PRINTF;
		else if (Platform.isABOX3()) type = TYPE_PRINTF;

		connectionType = connectionParameters.getConnectionType();
		printerType = type;

		setPrinterLineWidth();

		setConnectionParams(connectionParameters);
		Log.i("PrintF sema", "New Semaphore");
		sema = new Semaphore(1, true);


		// When status becomes 1 the observer calls notifyAll, which is what releases a thread
		// parked in processSingleCommandAndResolveRecoverableErrors after a cover-open or
		// paper-end error.
		printerStatus.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				Log.d("DEBUG", "status " + printerStatus.status);
				if (printerStatus.status == 1) {
					Log.d("DEBUG", "status ok, continuo a processare la coda di comandi");
					synchronized (RCHFiscalPrinter.this) {
						RCHFiscalPrinter.this.notifyAll();
					}
				}
			}
		});

	}

	/**
	 * The list allows duplicates, so a listener registered twice is called twice by
	 * keyStoreLoaded; removal drops one occurrence.
	 */
	public void RegisterKeyStoreLoadedListener(KeyStoreLoadedListener lsn) {
		keyStoreLoadedListeners.add(lsn);
	}

	public void UnRegisterKeyStoreLoadedListener(KeyStoreLoadedListener lsn) {
		keyStoreLoadedListeners.remove(lsn);
	}

	public static RCHFiscalPrinter getInstance() {
		return instance;
	}

	/**
	 * Closes the current connection first (an IOException is only logged), stamps the default
	 * 30000 ms timeout onto the parameters and builds the connection class that matches the type.
	 * If the type matches no case, printerConnection keeps its previous value, which the
	 * registration below then uses.
	 */
	public void setConnectionParams(RCHFiscalPrinterConnectionParameters connectionParams) {
		try {
			closeConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.connectionParams = connectionParams;
		connectionParams.setTimeout(timeout);

		switch(connectionParams.connectionType) {
			case RCHFiscalPrinterConnectionParameters.CONN_TYPE_LAN:
				printerConnection = new RCHFiscalPrinterEthConnection(ctx, connectionParams);
				break;

			case RCHFiscalPrinterConnectionParameters.CONN_TYPE_USB_SERIAL:
				printerConnection = new RCHFiscalPrinterUsbSerialConnection(ctx, connectionParams);
				break;

			case RCHFiscalPrinterConnectionParameters.CONN_TYPE_USB:
				printerConnection = new RCHFiscalPrinterUSBConnection(ctx, connectionParams, printerType);
				break;

			case RCHFiscalPrinterConnectionParameters.CONN_TYPE_RS232:
				printerConnection = new RCHFiscalPrinterSerialConnection(ctx, connectionParams);
				break;

			case RCHFiscalPrinterConnectionParameters.CONN_TYPE_BLUETOOTH:
				printerConnection = new RCHFiscalPrinterBluetoothConnection(ctx, connectionParams);
				break;

			case RCHFiscalPrinterConnectionParameters.CONN_TYPE_SOCKET:
				printerConnection = new RCHFiscalPrinterSocketConnection(ctx, connectionParams);
				break;
		}
		// Registers this printer so a keystore loaded by the connection reaches OnKeyStoreLoaded
		// and from there every registered listener.
		printerConnection.RegisterKeyStoreLoadedListener(this);
		// On ABOX or WallE platforms the connection receives this handler to read a follow-up
		// frame; processSingleCommand does not start readThread on these platforms, so this
		// runnable plays that role there.
		if (Platform.isABOXOrWalle())
			printerConnection.followMessageHandler = new Runnable() {
				@Override
				public void run() {
					response = printerConnection.readResponse();
					if (response.data != null && response.dataAnswerType == RCHFiscalPrinterConst.DATA_ANSW_OK) {
						gestioneSegueMessaggio = 0;
						printerStatus.setStatus(1);
						synchronized (RCHFiscalPrinter.this) {
							RCHFiscalPrinter.this.notify();
						}
					}
				}
			};
	}

	/**
	 * These setters only forward to printerConnection; after resetConnection has set it to null
	 * they throw NullPointerException rather than returning an error code.
	 */
	public void setInvioTelematicoLotteriaECorrispettiviListener(InvioTelematicoLotteriaECorrispettiviListener listener) {
		printerConnection.setInvioTelematicoLotteriaECorrispettiviListener(listener);
	}

	public void setInvioTelematicoDispositiviUrl(String url) {
		printerConnection.setInvioTelematicoDispositiviUrl(url);
	}

	public void setInvioTelematicoEventoUrl(String url) {
		printerConnection.setInvioTelematicoEventoUrl(url);
	}

	public void setInvioTelematicoCorrispettiviUrl(String url) {
		printerConnection.setInvioTelematicoCorrispettiviUrl(url);
	}

	public void setInvioTelematicoLotteriaUrl(String url) {
		printerConnection.setInvioTelematicoLotteriaUrl(url);
	}

	public void setInvioTelematicoLotteriaIstantaneaUrl(String url) {
		printerConnection.setInvioTelematicoLotteriaIstantaneaUrl(url);
	}

	public void setRchBigStoreUrl(String url) {
		printerConnection.setRchBigStoreUrl(url);
	}

	public RCHFiscalPrinterConnection getRCHFiscalPrinterConnection() {
		return printerConnection;
	}

	/**
	 * Unlike setConnectionParams, this neither closes nor rebuilds the connection and does not
	 * stamp the default timeout; the existing connection takes the new parameters itself.
	 */
	public void changeConnectionParameters(RCHFiscalPrinterConnectionParameters connectionParams) {
		Log.d("RCHFilcalPrinter", "changeConnectionParameters");
		RCHFiscalPrinterConnection conn = printerConnection;
		if (conn != null)
			conn.changeConnectionParameters(connectionParams);
		this.connectionParams = connectionParams;
	}

	/**
	 * Registra display LCD /tastiera PIN pad : per ECR-RCH.
	 */
	public void registerFiscalPrinterLcd(FiscalPrinterLcdInterface pin_pad) {
		printerConnection.registerFiscalPrinterLcd(pin_pad);
	}

	/**
	 * Deregistra display LCD /tastiera pin pad : per ECR-RCH.
	 */
	public void unregisterFiscalPrinterLcd() {
		printerConnection.unregisterFiscalPrinterLcd();
	}

	/**
	 * Registra visualizzatore di allarmi della stampante fiscale.
	 */
	public void registerFiscalPrinterAlarmManager(FiscalPrinterAlarmManagerInterface alarm_manager) {
		printerConnection.registerFiscalPrinterAlarmManager(alarm_manager);
	}

	/**
	 * Deregistra visualizzatore di allarmi della stampante fiscale.
	 */
	public void unregisterFiscalPrinterAlarmManager() {
		printerConnection.unregisterFiscalPrinterAlarmManager();
	}

	/**
	 *  Setta la larghezza della carta della stampante
	 */
	protected void setPrinterLineWidth () {
		// Sets the cached printerWidth that documentLineToString, cutLineSingleWidth and the
		// centering logic use.
		if (printerType == TYPE_MINI_PRINTF)
			printerWidth = MINI_PRINTF_WIDTH;
		else printerWidth = PRINTF_WIDTH;
	}

	/**
	 * Restituisce la width della stampante, default 48
	 */
	public int getPrinterWidth(){
		// Computed from printerType rather than the public printerWidth field, so the two only
		// differ if printerWidth is assigned directly.
		if (printerType == TYPE_MINI_PRINTF)
			return MINI_PRINTF_WIDTH;
		else return PRINTF_WIDTH;
	}

	/**
	 * Updates the type and width only; a USB connection built with the old type keeps it until
	 * setConnectionParams is called again.
	 */
	public void changeType(int type) {
		printerType = type;
		setPrinterLineWidth();
	}

	/**
	 * Setta il timeout della connessione in ms
	 * @param t tempo in ms
	 */
	public void setConnectionTimeout(int t) {
		// Changes the timeout on the parameter object only; resetConnectionTimeout puts back the
		// 30000 ms default held in timeout.
		connectionParams.setTimeout(t);
	}

	/**
	 * Resetta il timeout della connessione in ms al valore base
	 */
	public void resetConnectionTimeout() {
		connectionParams.setTimeout(timeout);
	}

	/**
	 * Resetta la connessione, ma non la chiude . . .
	 */
	public void resetConnection() {
		// Deletes the connection and nulls the reference: afterwards openConnection,
		// closeConnection, sendRAWCommand and sendCommand return 1, while the forwarding setters
		// throw.
		try {
			if (printerConnection != null) {
				printerConnection.deleteConnection();
				printerConnection = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the current value and then advances it, wrapping at 10: successive calls give 0, 1,
	 * …, 9, 0.
	 */
	protected int packetCounter() {
		int ret = packet_counter;
		++packet_counter;
		if (packet_counter == 10) packet_counter = 0;
		return ret;
	}

	/**
	 * Apre la connessione con l'ECR-RCH
	 */
	public int openConnection() throws IOException {

		// Returns 1 when there is no connection; a 0 result from the connection marks the status
		// OK and sets connectionOpened.
		if (printerConnection == null) return 1;
		int openConnection = printerConnection.openConnection(timeout);
		if (openConnection == 0) {
			printerStatus.setStatus(1);
			connectionOpened = true;
		}

		return openConnection;
	}

	/**
	 * Chiude la connessione con l'ECR-RCH
	 */
	public int closeConnection() throws IOException {
		// The flag is cleared before the null check, so it reads false even when there was nothing
		// to close.
		connectionOpened = false;
		if (printerConnection == null) return 1;
		return printerConnection.closeConnection();
	}

	/**
	 * Returns 0 whenever a connection exists, whatever the raw send itself reports.
	 */
	public int sendRAWCommand(byte[] cmd) {
        if (printerConnection == null) return 1;
		printerConnection.sendRAWCommand(cmd);
		return 0;
	}

	/**
	 * Invia un comando alla stampante fiscale
	 */
	public int sendCommand(String cmd, boolean waitResponse, long timeout, boolean skipSemaphore) {
		return sendCommand(cmd, waitResponse, timeout, skipSemaphore, null);
	}

	/**
	 * Invia un comando alla stampante fiscale
	 *
	 * @param cmd			Il comando da inviare
	 * @param waitResponse	true per attendere la risposta
	 * @param timeout		timeout in ms da aspettare
	 * @param uuid			il codice identificativo dello scontrino
	 */
	public int sendCommand(String cmd, boolean waitResponse, long timeout, boolean skipSemaphore, String uuid) {
		// An ENQ request is sent as its raw bytes without a frame and without using up a packet
		// number; every other command is framed by composeCmd, which takes the next packet number.
		Log.d("RCHFiscalPrinter", cmd);
		byte[] request;
		if (cmd.equals(String.valueOf(RCHFiscalPrinterConst.FUNC_ENQ_REQUEST)))
			request = String.valueOf(RCHFiscalPrinterConst.FUNC_ENQ_REQUEST).getBytes();
		else
			request = composeCmd(cmd, packetCounter());
		return sendCommand(cmd, request, waitResponse, timeout, skipSemaphore, uuid);
	}

	/**
	 * Invia un comando alla stampante fiscale
	 *
	 * @param commandString		comando da inviare in formato stringa
	 * @param command			il comando da inviare
	 * @param waitResponse		true per attendere la risposta
	 * @param timeout			timeout in ms da aspettare
	 * @param uuid				il codice identificativo dello scontrino
	 */
	public int sendCommand(String commandString, byte[] command, boolean waitResponse, long timeout, boolean skipSemaphore, String uuid) {

		// Core send: a null connection returns 1 at once; otherwise the skipSemaphore flag chooses
		// the direct path or the recovery path, which can block and which emits a close event on
		// failure.
		if (printerConnection == null) {
			Log.e("RCHFiscalPrinter", "sendCommand called when printer_connection was null");
			return 1;
		}
		RCHProtocolFrame.debugBuffer(this.getClass().getName(), command);

		RCHFiscalPrinterCommandParameters commandParameters = new RCHFiscalPrinterCommandParameters(commandString, command, waitResponse, timeout, uuid);

		int ret;
		if (skipSemaphore) {
			ret = processSingleCommand(commandParameters);
		} else {
			ret = processSingleCommandAndResolveRecoverableErrors(commandParameters);
		}

		// For uuid-tagged commands that match this condition, a status read follows through the
		// direct path with no uuid, so it cannot recurse. After a successful command, observers
		// get a close event carrying the receipt counter from that read, or only the uuid when the
		// read failed.
		if(commandParameters.uuid != null && commandParameters.cmd.equals("")){
			int statusResult = getPrinterStatus(true);
			if(ret == 0){
				if(statusResult == 0){
					setChanged();
					notifyObservers(new RCHFiscalPrinterCloseReceiptEvent(commandParameters.uuid, getProgressivoScontrino()));
				}else{
					setChanged();
					notifyObservers(new RCHFiscalPrinterCloseReceiptEvent(commandParameters.uuid));
				}
			}
		}

		return ret;
	}

	/**
	 *  cerca di processare il comando e risolve gli errori recuperabili
	 * @param command: comando da processare
	 * @return int: codice di errore
	 */
	private int processSingleCommandAndResolveRecoverableErrors(RCHFiscalPrinterCommandParameters command) {
		// After a failure while status is 3 (paper end) or 2 (cover open), this waits on the
		// monitor until a notify arrives from an OK reply, readThread or the status observer, and
		// then reports 0. The command itself is not sent again. Other failures emit a close event
		// carrying command.uuid, which may be null.
		int ret = processSingleCommand(command);
		if (ret != 0 && (printerStatus.status == 3 || printerStatus.status == 2)) {
			synchronized (this) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return 0;
			}
		} else {
			if(ret != 0) {
				setChanged();
				notifyObservers(new RCHFiscalPrinterCloseReceiptEvent(command.uuid));
			}
		}

		return ret;
	}

	/**
	 * A connection result of 1 means no answer: response is nulled and the method returns 1.
	 * Otherwise the connection's reply is copied into response, and its answer type decides the
	 * status update, the alarm code and gestioneSegueMessaggio.
	 */
	private int processSingleCommand(RCHFiscalPrinterCommandParameters command) {
		Log.d("RCHFiscalPrinter", "command: "+ command.cmd);
		Log.d("RCHFiscalPrinter", "byteCmd: "+ command.byteCmd);
		Log.d("RCHFiscalPrinter", "uuid: "+ command.uuid);
		Log.d("RCHFiscalPrinter", "timeout: "+ command.timeout);
		Log.d("RCHFiscalPrinter", "waitForAck: "+ command.waitForAck);
		int ret = printerConnection.sendCommand(command.byteCmd, command.waitForAck, command.timeout);
		if (ret == 1) {
			response = null;
			Log.d("DEBUG", "Command " + command.cmd + " skipped, no answer from printer.");
		} else response = printerConnection.response;

		// An OK reply marks status 1 (which also fires the observer's notifyAll) and wakes one
		// thread waiting on the monitor.
		if (response != null && response.dataAnswerType == RCHFiscalPrinterConst.DATA_ANSW_OK) {
			printerStatus.setStatus(1);
			gestioneSegueMessaggio = 0;
			synchronized (this) {
				notify();
			}
		} else if (response != null && response.dataAnswerType == RCHFiscalPrinterConst.DATA_ANSW_ERROR) {
			// Each error family maps to an alarm code and a status: cover open gives 2, paper end
			// gives 3, and generic or blocking errors give 0. A blocking error parses errorCode as
			// an int, so a non-numeric code throws NumberFormatException.
			switch (response.errorFamily) {
				case RCHFiscalPrinterConst.OPEN_COVER_ERROR:
					showAlarm(64);
					gestioneSegueMessaggio = RCHFiscalPrinterConst.EFPTR_COVER_OPEN;
					printerStatus.setStatus(2);
					break;
				case RCHFiscalPrinterConst.END_OF_PAPER_ERROR:
					Log.d("DEBUG", "fine carta");
					showAlarm(60);
					gestioneSegueMessaggio = RCHFiscalPrinterConst.EFPTR_REC_EMPTY;
					printerStatus.setStatus(3);
					break;
				case RCHFiscalPrinterConst.GENERIC_ERROR:
					showAlarm(63);
					gestioneSegueMessaggio = 3;
					printerStatus.setStatus(0);
					break;
				case RCHFiscalPrinterConst.BLOCKING_ERROR:
					Log.d("DEBUG", "errore " + Integer.parseInt(response.errorCode));
					showAlarm(Integer.parseInt(response.errorCode));
					gestioneSegueMessaggio = 3;
					printerStatus.setStatus(0);
					break;
				default:
					break;
			}
		} else if(response == null)
			return 1;

		// Outside ABOX3, ABOX and WallE platforms, a reply flagged with a follow-up starts a
		// readThread to collect the next frame in the background; this method returns without
		// waiting for it.
		if (response != null && !Platform.isABOX3() && !Platform.isABOXOrWalle()) {
			if (response.flagSegue == 1) {
				new readThread();
			}
		}
		return ret;
	}

	private byte[] buildMessage(byte data) {
		return new byte[]{};
	}

	/**
	 * Decodes a with the platform default charset, appends b and encodes again with the default
	 * charset, so bytes the default charset cannot represent do not survive the round trip.
	 */
	protected static byte[] concat(byte[] a, final String b) {

		StringBuilder builder = new StringBuilder();
		builder.append(new String(a));
		builder.append(b);
		return builder.toString().getBytes();
	}

	/**
	 * Invia un comando alla stampante fiscale
	 */
	public int sendCommand(String cmd) {
		return sendCommand(cmd, true, 5000, false);
	}

	/**
	 * Invia un comando alla stampante fiscale
	 */
	public int sendCommand(String cmd, String uuid) {
		return sendCommand(cmd, true, 5000, false, uuid);
	}

	@Override
	public void OnKeyStoreLoaded(KeyStore keystore) {
		this.keystore = keystore;
		keyStoreLoaded();
	}

	public void keyStoreLoaded() {
		for (int i = 0; i < keyStoreLoadedListeners.size(); ++i) {
			keyStoreLoadedListeners.get(i).OnKeyStoreLoaded(keystore);
		}
	}

	/**
	 * Expects a fixed layout of two-digit day, month, hour, minute and second and a four-digit
	 * year, with '/', ' ' and ':' separators. Each digit goes through Character.digit and is
	 * scaled by powers of ten, so '1','4' gives 1*10+4 = 14. A wrong separator returns before any
	 * calendar field is set; a reply shorter than 19 bytes throws ArrayIndexOutOfBoundsException.
	 */
	public void handleDateTimeResponse(byte[] response) {
		int day = 0;
		int month = 0;
		int year = 0;
		int hour = 0;
		int min = 0;
		int sec = 0;

		day = Character.digit((char) response[0], 16);
		day *= 10;
		day += Character.digit((char) response[1], 16);
		if (response[2] != '/') {
			System.out.println("errore");
			return;
		}
		month = Character.digit((char) response[3], 16);
		month *= 10;
		month += Character.digit((char) response[4], 16);
		if (response[5] != '/') {
			System.out.println("errore");
			return;
		}
		year = Character.digit((char) response[6], 16);
		year *= 1000;
		year += Character.digit((char) response[7], 16) * 100;
		year += Character.digit((char) response[8], 16) * 10;
		year += Character.digit((char) response[9], 16);
		if (response[10] != ' ') {
			System.out.println("errore");
			return;
		}
		hour = Character.digit((char) response[11], 16);
		hour *= 10;
		hour += Character.digit((char) response[12], 16);
		if (response[13] != ':') {
			System.out.println("errore");
			return;
		}
		min = Character.digit((char) response[14], 16);
		min *= 10;
		min += Character.digit((char) response[15], 16);
		if (response[16] != ':') {
			System.out.println("errore");
			return;
		}
		sec = Character.digit((char) response[17], 16);
		sec *= 10;
		sec += Character.digit((char) response[18], 16);
		calendar.set(Calendar.DATE, day);
		// Calendar months start at zero, so the printer's month number is shifted down by one.
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, sec);
	}

	/**
	 * Crea una stringa di bytes
	 */
	public static byte[] composeCmd(String cmd, int packet_counter) {
		String data;
		RCHProtocolFrame f = new RCHProtocolFrame();
		cmd = "" + cmd;
		data = cmd;
		data = CP1252Conv.cp1252(data);

		f.buildRequest(data, packet_counter);
		return f.buffer;
	}

	/**
	 * comando di firmware update
	 */
	public int firmwareUpdateCmd() {
		return sendCommand("");
	}

	/**
	 * Invia il comando di clear e riporta la chiave allo stato di partenza
	 */
	public int sendVKClearCmd() {
		byte bytes1[] = {};
		sendRAWCommand(bytes1);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return setKey("");
	}

	/**
	 * Comando di clear senza controllo di stato chiave
	 */
	public int sendVKClearREGCmd() {
		byte bytes1[] = {};
		sendRAWCommand(bytes1);
		byte bytes2[] = {};
		sendRAWCommand(bytes2);
		byte bytes3[] = {};
		return sendRAWCommand(bytes3);
	}


	/**
	 * Controlla se la stringa passata in input necessita di stampa doppia o normale
	 */
	public int printNormalOrDouble (String line) {
		boolean doubleWidthPrint = false;
		DocumentLine dl = PrintableDocument.parseLine(line);

		for (LineToken lt : dl.tokens) {
			// modificatori che richiedono la stampa doppia
			if (lt.modifierCode == 4
					|| lt.modifierCode == 2
					|| lt.modifierCode == 5) {
				doubleWidthPrint = true;
				break;
			}
		}
		if(line.toLowerCase().contains("totale"))
			line = line.replace("totale","");
		if (doubleWidthPrint) return printNormalX2(line);
		else return printNormal(line);
	}

	/**
	 * Stampa un articolo nello scontrino corrente
	 *
	 * @param description   descrizione articolo
	 * @param price         prezzo
	 * @param quantity      quantita
	 * @param vat_index     indice aliquota IVA da applicare
	 * @param type
	 * @param uuid          il codice identificativo dello scontrino
	 */
	public int printRecItem(String description, long price, int quantity, int vat_index, int type, String uuid) {
		StringBuilder builder = new StringBuilder("");
		builder.append(vat_index);
		builder.append("/$");
		builder.append(price);
		if (quantity > 1) {
			builder.append("/*");
			builder.append(quantity);
		}
		if (description != null && description.length() > 0) {
			builder.append("/(");
			builder.append(description);
			builder.append(')');
		}
		if (type > 0) {
			builder.append("/&");
			builder.append(type);
		}

		return sendCommand(builder.toString(), uuid);
	}

	public int printItemVoid(String description, long price, int quantity, int vat_index, long total, String unit) {
		// The item fields are sent only when the leading command succeeds; total and unit do not
		// enter the command.
		int ret = sendCommand("");
		if (ret == 0) {
			StringBuilder builder = new StringBuilder("");
			builder.append(vat_index);
			builder.append("/$");
			builder.append(price);
			if (quantity > 1) {
				builder.append("/*");
				builder.append(quantity);
			}
			if (description != null && description.length() > 0) {
				builder.append("/(");
				builder.append(description);
				builder.append(')');
			}
			ret = sendCommand(builder.toString());
		}
		return ret;
	}

	/**
	 * Totalizza il documento fiscale che si sta emettendo
	 *
	 * @param general_tender
	 * @param paid       importo pagato dal cliente
	 * @param tender     descrizione del metodo di pagamento
	 * @param print_tender
	 * @param exactAmount
	 * @param uuid
	 */
	public int printRecTotal(int general_tender, long paid, String tender, boolean print_tender, String exactAmount, String uuid) {
		StringBuilder builder = new StringBuilder("");
		builder.append(general_tender);
		if (paid > 0) {
			builder.append("/$");
			builder.append(paid);
		}
		if (!print_tender) {
			builder.append("/[1");
		}
		if (tender.length() > 0) {
			builder.append("/(");
			builder.append(tender);
			builder.append(')');
		}
		if (exactAmount != null) {
			builder.append(exactAmount);
		}
		return sendCommand(builder.toString(), uuid);
	}

	/**
	 * Come printRecTotal per una congrua sequenza di pagamenti
	 */
	public int totaleContanti() {
		return sendCommand("");
	}

	/**
	 * Passing a uuid makes sendCommand emit a close-receipt event once the command completes.
	 */
	public int totaleContanti(String uuid) {
		return sendCommand("", true, 5000, false, uuid);
	}

	/**
	 * Annulla lo scontrino in corso
	 */
	public int cancelReceipt(String uuid) {
		return sendCommand("", true, 5000, false, uuid);
	}

	public void storeKeystore() {
		// Uses the direct path with a 10000 ms timeout; the clear command follows only on success,
		// and the censimento listener is told the result either way.
		int ret = sendCommand("", true, 10000, true);
		if (ret == 0)
			sendClearCmd();
		if (censimentoListener != null)
			censimentoListener.onKeystoreStored(ret);
	}

	/**
	 * stampa all'interno di uno scontrino fiscale
	 *
	 * @param msg
	 */
	public int printMessage(String msg) {
		// The message ends with ')' closing the text field, so a ')' inside msg ends that field
		// early.
		return sendCommand("" + msg + ")");
	}

	/**
	 * Inizio stampa non fiscale
	 *
	 * @param intestazione	mette l'intestazione
	 */
	public int beginNonFiscal(boolean intestazione) {
		StringBuilder builder = new StringBuilder("");
		// "&1" is added only when the header is not wanted.
		if (!intestazione) builder.append("&1");
		return sendCommand(builder.toString());
	}

	/**
	 * Inizio stampa non fiscale, con intestazione
	 */
	public int beginNonFiscal() {
		return sendCommand("");
	}

	/**
	 * Fine stampa non fiscale.
	 */
	public int endNonFiscal(boolean throwException) {
		return endNonFiscal(throwException, null);
	}

	public int endNonFiscal(String uuid) {
		return endNonFiscal(false, uuid);
	}

	public int endNonFiscal() {
		return endNonFiscal(false, null);
	}

	/**
	 * The command is always sent first; when throwException is true, throw null then raises a
	 * NullPointerException, so the return value is never seen. endFiscalReceipt catches this
	 * exception.
	 */
	public int endNonFiscal(boolean throwException, String uuid) throws NullPointerException {
		int ret = sendCommand("", true, 5000, false, uuid);
		if (throwException) throw null;
		return ret;
	}

	public int printNormal(String line) {
		return printNormal(line, null);
	}

	public int printNormal(String line, String uuid) {
		// The line is rendered by documentLineToString, cut to printerWidth and then closed with
		// ')'.
		return sendCommand("" + cutLineSingleWidth(documentLineToString(line)) + ")", uuid);
	}

	/**
	 * Keeps at most printerWidth characters: a 40-character line on a 32-wide printer keeps its
	 * first 32.
	 */
	private String cutLineSingleWidth(String line) {
		return (line.length() > printerWidth) ? line.substring(0, printerWidth) : line;
	}

	/**
	 * The separator tags take priority over all other parsing and fill the whole width with one
	 * repeated character. A dual layout places left and right text within printerWidth - 1
	 * characters. Any other layout gives an empty result.
	 */
	protected String documentLineToString (String line) {
		if (line.contains("<SEPARATOR_LINE1>"))
			return PrintUtils.getSeparatorLineAsSpaces('*', printerWidth);
		if (line.contains("<SEPARATOR_LINE2>"))
			return PrintUtils.getSeparatorLineAsSpaces('-', printerWidth);
		if (line.contains("<SEPARATOR_LINE3>"))
			return PrintUtils.getSeparatorLineAsSpaces('=', printerWidth);

		DocumentLine dl = PrintableDocument.parseLine(line);
		int align = PrintableDocument.LEFT;
		byte[] b = new byte[] {};
		switch (dl.getLayoutType()) {
			case DocumentLine.LAYOUT_DUAL:
				dl.getFirstModifierForDualAlignement();
				b = concat(b, PrintUtils.getTwoInOneLinePrintableSpacesFormatted(dl.getLeft(), dl.getRight(), (printerWidth - 1)));
				dl.getSecondModifierForDualAlignement();
				break;
			case DocumentLine.LAYOUT_ANY:
				dl.anyAlignement();
				align = PrintableDocument.LEFT;
				// dal primo token centrato in poi il testo viene centrato
				for (LineToken lt : dl.tokens) {
					if (lt.modifierCode == PrintableDocument.CENTER) {
						b = concat(b, PrintUtils.getMiddlePrintableSpacesFormatted(lt.s.trim(), printerWidth, false));
						align = PrintableDocument.CENTER;
					} else if (align == PrintableDocument.CENTER)
						b = concat(b, PrintUtils.getMiddlePrintableSpacesFormatted(lt.s.trim(), printerWidth, false));
					else
						b = concat(b, lt.s.trim());
				}
				break;
			default:
				break;
		}
		// Parentheses are replaced because the command text field is closed by ')': '(' becomes "-
		// " and ')' becomes a space.
		return new String(b).replace("(", "- ").replace(")", " ");
	}

	/**
	 * Stampa una linea in formato double width
	 */
	public int printNormalX2(String line) {
		return sendCommand("" + documentLineToString(line) + ")/*2");
	}

	public int printNormalDoubleHeight(String line) {
		// The line is sent as given, with no tag parsing and no truncation.
		return sendCommand("" + line + ")/*2");
	}

	public int getPrinterStatus() {
		return getPrinterStatus(false);
	}

	/**
	 * Get stato stampante.
	 */
	public int getPrinterStatus(boolean skipSemaphore) {
		int errcode;

		errcode = sendCommand("", true, 5000, skipSemaphore);

		if (errcode != 0) {
			errcode = sendCommand("", true, 5000, skipSemaphore);
		}
		if (errcode == 0)
			try {
				printerStatus.parseStatusBuffer(response.payload);
			} catch (Exception e) {
				e.printStackTrace();
			}

		return errcode;
	}

	/**
	 * Get numero scontrini non fiscali.
	 */

	public int getNumeroScontriniNonFiscali() {
		int errcode;

		// Direct path, so a failure returns at once instead of waiting on the monitor.
		errcode = sendCommand("", true, 5000, true);
		if (errcode == 0)
			printerStatus.parseNumeroScontriniNonFiscali(response.payload);
		return errcode;
	}

	/**
	 * Get stato warnings.
	 */
	public int handlePrinterWarnings() {
		int errcode;

		errcode = sendCommand("", true, 5000, true);
		if (errcode == 0) {
			String warningsMsg;
			printerStatus.parseWarnings(response.payload);
			// The warning list holds Android string resource ids; their texts are joined with
			// newlines into one alarm message.
			ArrayList<Integer> warnings = printerStatus.parseWarningsBuffer(response.payload);
			if (warnings != null && warnings.size() > 0) {
				warningsMsg = "";
				int i = 0;
				for (int msg : warnings) {
					warningsMsg += ctx.getResources().getString(msg);
					if (i < warnings.size() - 1)
						warningsMsg += "\n";
					++i;
				}
				showAlarm(warningsMsg);
			}
		}
		return errcode;
	}

	/**
	 * Get stato warnings DGFE.
	 */
	public int handleDGFEWarnings() {
		int errcode;

		errcode = sendCommand("", true, 5000, true);
		if (errcode == 0) {
			printerStatus.parseDGFEStatus(response.payload);
		}
		return errcode;
	}

	/**
	 * Stampa la lettura giornaliera
	 */
	public int letturaGiornaliera() {

		int errcode = 0;
		StringBuilder builder = new StringBuilder();
		builder.append("");
		// The '='-prefixed second step is sent only when the first command succeeds; the result is
		// the last command sent.
		errcode = sendCommand(builder.toString());
		if (errcode == 0) {
			builder.delete(0, builder.length());
			builder.append('=');
			builder.append("");
			errcode = sendCommand(builder.toString());
		}
		return errcode;
	}

	/**
	 * Stampa la lettura IVA giornaliera
	 */
	public int letturaIVAGiornaliera() {

		int errcode = 0;
		// Old traces are cleared first so printerStatus ends up holding only this run's VAT
		// statistics.
		printerStatus.tracciatiIVA.clear();
		StringBuilder builder = new StringBuilder();
		builder.append("");
		errcode = sendCommand(builder.toString());
		if (errcode == 0) {
			int[] valori_statistica = {};
			for (int i = 0; i < 9; i++) {
				int statistica = valori_statistica[i];
				builder.delete(0, builder.length());
				builder.append('=');
				builder.append(""); //lettura
				builder.append('/');
				builder.append("*"); //valore statistica
				builder.append(statistica);
				// Each statistic query uses the direct path, so a failure never blocks; a failed
				// or empty reply is skipped, and errcode is overwritten by the closing command
				// below.
				errcode = sendCommand(builder.toString(), true, 5000, true);
				if (errcode == 0 && response.payload != null && response.payload.length() > 0) {
					Log.d("DEBUG", "statistica IVA " + statistica + " " + response.payload);
					printerStatus.addTracciati(response.payload, statistica);
				}
			}
			builder.delete(0, builder.length());
			builder.append('=');
			builder.append("");
			errcode = sendCommand(builder.toString());
		}
		return errcode;
	}

	/**
	 * Esegue l'azzeramento giornaliero.
	 */
	public int azzeramentoGiornaliero() {

		int errcode = 0;
		StringBuilder builder = new StringBuilder();
		builder.append("");
		errcode = sendCommand(builder.toString());
		if (errcode == 0) {
			builder.delete(0, builder.length());
			builder.append('=');
			builder.append("");

			// This step gets a 600000 ms (ten-minute) timeout. The closing command is sent whether
			// it succeeds or fails, and an error here takes priority over the closing command's
			// result.
			errcode = sendCommand(builder.toString(), true, 600000, false);
			builder.delete(0, builder.length());
			builder.append('=');
			builder.append("");
			int ret = sendCommand(builder.toString());
			if (errcode == 0)
				errcode = ret;
		}
		return errcode;
	}

	/**
	 * stampa un reso
	 */
	public int resoItem(String description, long price, int quantity, int vat_index, long total, String uuid) {
		int ret = 0;
		StringBuilder builder = new StringBuilder();
		builder.append("");

		// The preparatory command is sent only when the printer is not in RT mode; in RT mode ret
		// stays 0 and the return line is sent at once.
		if (!isRT())
			ret = sendCommand(builder.toString());
		if (ret == 0) {
			builder.setLength(0);
			builder.append('=');
			builder.append('R');
			builder.append(vat_index);
			if (total != 0 && quantity != 0) {
				builder.append('/');
				builder.append('$');
				builder.append(total);
				builder.append('/');
				builder.append('*');
				builder.append(quantity);
			} else {
				builder.append('/');
				builder.append('$');
				builder.append(price);
			}
			if (description.length() > 0) {
				builder.append('/');
				builder.append('(');
				builder.append(description.trim());
				builder.append(')');
			}
			ret = sendCommand(builder.toString(), uuid);
		}

		return ret;
	}

	/**
	 * resoValore
	 */
	public int resoValore(String description, long price, int vat_index) {
		int ret = 0;
		StringBuilder builder = new StringBuilder();
		builder.append("");

		// Unlike resoItem, the preparatory command is sent whatever the RT state.
		ret = sendCommand(builder.toString());
		if (ret == 0) {
			builder.setLength(0);
			builder.append('=');
			builder.append('R');
			builder.append(vat_index);
			builder.append('/');
			builder.append('$');
			builder.append(price);
			if (description.length() > 0) {
				builder.append('/');
				builder.append('(');
				builder.append(description.trim());
				builder.append(')');
			}
			ret = sendCommand(builder.toString());
		}

		return ret;
	}

	/**
	 * Lettura ora e data
	 */
	public int getDateTime() {
		int ret;

		ret = sendCommand("", true, 5000, true);
		// A missing reply or payload also counts as failure, so 1 is returned even if the send
		// reported success.
		if (ret != 0 || response == null || response.payload == null)
			return 1;
		handleDateTimeResponse(response.payload.getBytes());
		return 0;
	}

	/**
	 * Set ora e data .
	 */
	public int setDateTime(String format) {
		StringBuilder builder = new StringBuilder();
		builder.append(format.substring(0, 4));
		builder.append(format.substring(6, 8));
		builder.append("/*");
		builder.append(format.substring(8, 12));
		builder.append("00");
		return sendCommand("" + builder.toString());
	}

	/**
	 * Applica una rettifica (sconto o maggiorazione) in base al tipo passato
	 */
	public int printRecItemAdjustment(int adjustment, String description, long value, String uuid) {
		StringBuilder builder = new StringBuilder();
		switch (adjustment) {
			case RCHFiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT:
			case RCHFiscalPrinterConst.FPTR_AT_COUPON_AMOUNT_DISCOUNT:
				builder.append("");
				builder.append(Math.abs(value));
				break;
			case RCHFiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE:
				builder.append("");
				builder.append(Math.abs(value));
				break;
			case RCHFiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT:
			case RCHFiscalPrinterConst.FPTR_AT_COUPON_PERCENTAGE_DISCOUNT:
				builder.append("=%/*");
				builder.append(Math.abs(value));
				break;
			case RCHFiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE:
				builder.append("=%+/*");
				builder.append(Math.abs(value));
				break;
		}
		if (description.length() > 0) {
			builder.append("/(");
			builder.append(description);
			builder.append(')');
		}
		return sendCommand(builder.toString(), uuid);

	}

	public int printRecItemAdjustmentVoid(int adjustment, String description, long value, int vat_index) {
		StringBuilder builder = new StringBuilder();
		switch (adjustment) {
			case RCHFiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT:
			case RCHFiscalPrinterConst.FPTR_AT_COUPON_AMOUNT_DISCOUNT:
				builder.append("");
				builder.append(Math.abs(value));
				break;
			case RCHFiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE:
				builder.append("");
				builder.append(Math.abs(value));
				break;
			case RCHFiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT:
			case RCHFiscalPrinterConst.FPTR_AT_COUPON_PERCENTAGE_DISCOUNT:
				builder.append("=%+/*");
				builder.append(Math.abs(value));
				break;
			case RCHFiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE:
				builder.append("=%/*");
				builder.append(Math.abs(value));
				break;
		}
		if (description.length() > 0) {
			builder.append("/(");
			builder.append(description.trim());
			builder.append(')');
		}
		return sendCommand(builder.toString());
	}

	public int recNotPaid(String description, long value) {

		StringBuilder builder = new StringBuilder("");
		// The amount is added only when positive; zero or negative values send just the
		// description.
		if (value > 0) {
			builder.append("/$");
			builder.append(Math.abs(value));
		}
		if (description.length() != 0) {
			builder.append("/(");
			builder.append(description.trim());
			builder.append(')');
		}
		return sendCommand(builder.toString());
	}

	/**
	 * stampa nello scontrino resoVoid
	 */
	public int resoVoid(String description, long price, int vat_index) {
		StringBuilder builder = new StringBuilder("");
		builder.append(vat_index);
		builder.append("/$");
		builder.append(price);
		if (description.length() > 0) {
			builder.append("/(");
			builder.append(description.trim());
			builder.append(')');
		}
		return sendCommand(builder.toString());
	}

	/**
	 * Stampa un subtotale nello scontrino in corso
	 */
	public int subTotale(String uuid) {
		return sendCommand("", uuid);
	}

	/**
	 * subTotalAdjustment
	 */
	public int subTotalAdjustment(int adjustment, String description, long value) {
		StringBuilder builder = new StringBuilder();
		switch (adjustment) {
			case RCHFiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT:
			case RCHFiscalPrinterConst.FPTR_AT_COUPON_AMOUNT_DISCOUNT:
				builder.append("");
				builder.append(Math.abs(value));
				break;
			case RCHFiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE:
				builder.append("");
				builder.append(Math.abs(value));
				break;
			case RCHFiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT:
			case RCHFiscalPrinterConst.FPTR_AT_COUPON_PERCENTAGE_DISCOUNT:
				builder.append("=%/*");
				builder.append(Math.abs(value));
				break;
			case RCHFiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE:
				builder.append("=%+/*");
				builder.append(Math.abs(value));
				break;
		}
		if (description.length() > 0) {
			builder.append("/(");
			builder.append(description.trim());
			builder.append(')');
		}
		return sendCommand(builder.toString());

	}

	/**
	 * The percentage prefixes are reversed as in printRecItemAdjustmentVoid, and no description is
	 * sent.
	 */
	public int subTotalAdjustVoid(int adjustment, long value) {
		StringBuilder builder = new StringBuilder();
		switch (adjustment) {
			case RCHFiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT:
			case RCHFiscalPrinterConst.FPTR_AT_COUPON_AMOUNT_DISCOUNT:
				builder.append("");
				builder.append(Math.abs(value));
				break;
			case RCHFiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE:
				builder.append("");
				builder.append(Math.abs(value));
				break;
			case RCHFiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT:
			case RCHFiscalPrinterConst.FPTR_AT_COUPON_PERCENTAGE_DISCOUNT:
				builder.append("=%+/*");
				builder.append(Math.abs(value));
				break;
			case RCHFiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE:
				builder.append("=%/*");
				builder.append(Math.abs(value));
				break;
		}
		return sendCommand(builder.toString());
	}

	/**
	 * stampa nello scontrino resoItemVoid
	 */
	public int resoItemVoid(String description, long price, int quantity, int vat_index, long total, String udm) {
		StringBuilder builder = new StringBuilder("");
		builder.append(vat_index);
		// The same total-or-price rule as resoItem, without the "=R" prefix and without a
		// preparatory command; udm does not enter the command.
		if (total != 0 && quantity != 0) {
			builder.append("/$");
			builder.append(total);
			builder.append("/*");
			builder.append(quantity);
		} else {
			builder.append("/$");
			builder.append(price);
		}
		if (description.length() != 0) {
			builder.append("/(");
			builder.append(description.trim());
			builder.append(')');
		}
		return sendCommand(builder.toString());
	}

	/**
	 * stampa il report della memoria fiscale nell'intervallo di date indicato
	 */
	public int printReport(int reportType, String dateStart, String dateEnd) {
		StringBuilder builder = new StringBuilder();
		int errcode = 0;

		builder.append("");
		errcode = sendCommand(builder.toString());

		if (errcode == 0) {
			builder.setLength(0);
			// Only reportType 2 builds a date-range command; for any other type the builder stays
			// cleared and that is what the second send carries.
			if (reportType == 2) {
				builder.append('=');
				builder.append("");
				builder.append('/');
				builder.append('&');
				builder.append(dateStart.trim());
				builder.append('/');
				builder.append('[');
				builder.append(dateEnd.trim());
			}
			errcode = sendCommand(builder.toString());
		}
		return errcode;
	}

	/**
	 * inizializza campi prima dell'inizio di uno scontrino
	 */
	public void beginFiscalReceipt() {
		// Resets the per-receipt flags in memory only; nothing is sent to the printer.
		duplicateReceipt = false;
		printerState = RCHFiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT;
		paymentTotal = 0;
		fiscalReceiptCanceled = false;
    }

    /**
     * Fine stampa fiscale.
     */
    public int endFiscalReceipt(boolean throwException) {
        return endFiscalReceipt(throwException, null);
    }

	/**
	 * When the state is not FPTR_PS_FISCAL_RECEIPT_ENDING, this only emits a close event and
	 * returns 0, leaving the state as it is. Otherwise it closes the document unless it was
	 * cancelled, marks a duplicate as possible and returns to FPTR_PS_MONITOR.
	 */
	public int endFiscalReceipt(boolean throwException, String uuid) {
		int errcode = 0;
		if (printerState != RCHFiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_ENDING) {
            setChanged();
            notifyObservers(new RCHFiscalPrinterCloseReceiptEvent(uuid));
        } else {
			if (!fiscalReceiptCanceled) {
				try {
					// If throwException makes endNonFiscal throw, the assignment never completes
					// and errcode stays 0, even though the close command was sent.
					errcode = endNonFiscal(throwException, uuid);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				duplicateReceipt = true;
			}
			fiscalReceiptCanceled = false;
			printerState = RCHFiscalPrinterConst.FPTR_PS_MONITOR;
        }
		return errcode;
	}

	/**
	 * apre il cassetto di incasso
	 */
	public int apriCassetto() {
		// Direct path with a 5000 ms timeout.
		return sendCommand("", true, 5000, true);
	}

	/**
	 * stampa un comando dalla lotteria nello scontrino in corso
	 */
	public int sendLotteryCmd(String lotteryCmd) {
		return sendCommand("" + lotteryCmd + ")");
	}

	public int beginFattura(long total, int vat) {
		duplicateReceipt = false;
		printerState = RCHFiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT;
		paymentTotal = 0;
		fiscalReceiptCanceled = false;

		// Resets the same receipt flags as beginFiscalReceipt, then sends total "/&0/]" vat, so
		// total 1220 and vat 1 give 1220/&0/]1.
		return sendCommand("" + total + "/&0/]" + vat);
	}

	public int beginNotaCredito() {
		return sendCommand("");
	}

	public int beginNotaCreditoRT(int codicePagamento, Date data, String uuid) {
		SimpleDateFormat sdf = new SimpleDateFormat("");
		// Sends the formatted date followed by "/!" and the payment code; the uuid ties the
		// command to a close-receipt event.
		return sendCommand("" + sdf.format(data.getTime()) + "/!" + codicePagamento, uuid);
	}

	public int beginNotaCreditoRT(Date data, int chiusura, int progressivo, String matricolaFiscale, String uuid) {
		SimpleDateFormat sdf = new SimpleDateFormat("");
		StringBuilder builder = new StringBuilder("");

		builder.append(sdf.format(data.getTime()));
		builder.append("/[");
		builder.append(chiusura);
		builder.append("/]");
		builder.append(progressivo);
		builder.append("/(");
		// toUpperCase is called without a null check, so a null matricolaFiscale throws here;
		// printStornoRT skips this field instead.
		builder.append(matricolaFiscale.toUpperCase());
		builder.append(")");

		return sendCommand(builder.toString(), uuid);
	}

	public int printStornoRT(int codicePagamento, Date data, String uuid) {
		SimpleDateFormat sdf = new SimpleDateFormat("");

		return sendCommand("" + sdf.format(data.getTime()) + "/!" + codicePagamento, uuid);
	}

	public int printStornoRT(Date data, int chiusura, int progressivo, String matricolaFiscale, String uuid) {
		StringBuilder builder = new StringBuilder("");
		SimpleDateFormat sdf = new SimpleDateFormat("");

		builder.append(sdf.format(data.getTime()));
		builder.append("/[");
		builder.append(chiusura);
		builder.append("/]");
		builder.append(progressivo);
		// The serial field is left out when it is null or empty, which is why
		// annullaUltimoScontrino can pass null.
		if (matricolaFiscale != null && matricolaFiscale.length() > 0) {
			builder.append("/(");
			builder.append(matricolaFiscale.toUpperCase());
			builder.append(')');
		}

		return sendCommand(builder.toString(), uuid);
	}

	/**
	 * In this class only storeKeystore calls this listener, passing the result of the keystore
	 * command.
	 */
	protected PrintFCensimentoListener censimentoListener;

	public void setCensimentoListener(PrintFCensimentoListener censimentoListener) {
		this.censimentoListener = censimentoListener;
	}

	public int setAutomaticTimeDisplay(int time) {
		return sendCommand("" + time, true, 5000, true);
	}

	/**
	 * Three commands on the direct path, the last two with timeout 0; the 1000 ms pause runs even
	 * when the second command failed, and the third is sent only if it succeeded.
	 */
	public int setAutomaticTimeDisplay() {
		int result = sendCommand("", true, 5000, true);
		if (result == 0) {
			result = sendCommand("", true, 0, true);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (result == 0) {
				result = sendCommand("", true, 0, true);
			}
		}
		return result;
	}

	/**
	 * Prefixes the key with '=' and uses the direct path. Many setters below send their command
	 * between two setKey calls, and the closing call runs only when the command succeeded.
	 */
	public int setKey(String key) {
		return sendCommand("=" + key, true, 5000, true);
	}

	public int setDepartment(int department, String description, int vatCode, float price) {
		return setDepartment(department, description, vatCode, price, 0);
	}

	public int setDepartment(int department, String description, int vatCode, float price, int type) {
		// Price is multiplied by 100 and cast to int, which drops anything below one cent: 12.345f
		// becomes 1234.
		return sendCommand("" + department + "" + (int) (price * 100) + "/*" + vatCode + "/(" + description + ")/@" + type, true, 5000, true);
	}

	public int setIntestazione(String intestazione, int row) {
		return sendCommand("" + row + "/(" + intestazione + ")", true, 5000, true);
	}

	public int setMessaggioPubblicitario(String messaggio) {
		return sendCommand("" + messaggio + ")", true, 5000, true);
	}

	public int setMessaggioCortesia(String messaggio, int riga, boolean stampa) {
		// The stampa flag does not enter the command.
		return sendCommand("" + riga + "/(" + messaggio + ")", true, 5000, true);
	}

	public int setFidelity(boolean abilita) {
		int result = setKey("");
		if (result == 0) {
			result = sendCommand("" + (abilita ? 1 : 0), true, 5000, true);
			if (result == 0) {
				result = setKey("");
			}
		}
		return result;
	}

	public int setBufferedPrinting(boolean abilita) {
		int result = setKey("");
		if (result == 0) {
			result = sendCommand("" + (abilita ? 1 : 0), true, 5000, true);
			if (result == 0) {
				result = setKey("");
			}
		}
		return result;
	}

	public int setSubmissionsScheduling(boolean abilita) {
		int result = setKey("");
		if (result == 0) {
			result = sendCommand("" + (abilita ? 1 : 0), true, 5000, true);
			if (result == 0) {
				result = setKey("");
			}
		}
		return result;
	}

	public int setAutomaticClosure(boolean abilita) {
		int result = setKey("");
		if (result == 0) {
			result = sendCommand("" + (abilita ? 1 : 0), true, 5000, true);
			if (result == 0) {
				result = setKey("");
			}
		}
		return result;
	}

	public int setIperattivita(boolean abilita) {
		int result = setKey("");
		if (result == 0) {
			// This flag is inverted compared with the other toggles: enabling sends 0 and
			// disabling sends 1.
			result = sendCommand("" + (abilita ? 0 : 1), true, 5000, true);
			if (result == 0) {
				result = setKey("");
			}
		}
		return result;
	}

	public int setInputArrotondamento(boolean abilita) {
		int result = setKey("");
		if (result == 0) {
			result = sendCommand("" + (abilita ? 1 : 0), true, 5000, true);
			if (result == 0) {
				result = setKey("");
			}
		}
		return result;
	}

	public int setDoppioScontrino(boolean abilita) {
		int result = setKey("");
		if (result == 0) {
			result = sendCommand("" + (abilita ? 1 : 0), true, 5000, true);
			if (result == 0) {
				result = setKey("");
			}
		}
		return result;
	}

	public int setTotali(int nDefaultTender, String descrTender, int abilita_resto, int somma_cassa, int credito, int apri_cassetto, int importo_obbligatorio, int buoni_pasto) {
		int result = setKey("");
		if (result == 0) {
			StringBuilder builder = new StringBuilder("");
			String descr;
			// Descriptions longer than MAX_DESCRIPTION_LEN (20) are cut to their first 20
			// characters.
			if (descrTender.length() > MAX_DESCRIPTION_LEN)
				descr = descrTender.substring(0, MAX_DESCRIPTION_LEN);
			else
				descr = descrTender;
			builder.append(nDefaultTender);
			builder.append("");
			builder.append(abilita_resto);
			builder.append("/&");
			builder.append(somma_cassa);
			builder.append("/[");
			builder.append(credito);
			builder.append("/]");
			builder.append(apri_cassetto);
			builder.append("/^");
			builder.append(importo_obbligatorio);
			builder.append("/_");
			builder.append(buoni_pasto);
			builder.append("/(");
			builder.append(descr);
			builder.append(')');
			result = sendCommand(builder.toString(), true, 5000, true);
			if (result == 0) {
				result = setKey("");
			}
		}
		return result;
	}

	/**
	 * These getters return values cached by the last parse in printerStatus; call
	 * getPrinterStatus, getNumeroAzzeramenti or getGranTotale first for current figures.
	 */
	public String getProgressivoScontrino() {
		return printerStatus.contatore_scontrino;
	}

	public String getProgressivoScontrinoNonFiscale() {
		return printerStatus.contatore_scontrino_non_fiscale;
	}

	public String getProgressivoFattura() {
		return printerStatus.contatore_fattura;
	}

	public int getNumeroChiusure() {
		return printerStatus.numero_azzeramenti;
	}

	public int getDGFEStatus() {
		return printerStatus.DGFEStatus;
	}

	public int getCambioOrario() {
		return printerStatus.oraSolareLegale;
	}

	public int getStatoVerificaPeriodica() {
		return printerStatus.verificaPeriodica;
	}

	public String getGrantotale() {
		return printerStatus.gran_totale;
	}

	public int getProgressivoNoteDiCredito() {
		return printerStatus.numero_note_credito;
	}

	public int getProgressivoFatture() {
		return getProgressivoFatture(true);
	}

	/**
	 * The no-argument form passes true and so uses the direct path.
	 */
	public int getProgressivoFatture(boolean skipSemaphore) {
		int ret = sendCommand("", true, 5000, skipSemaphore);
		if (ret == 0) {
			printerStatus.parseProgressivoFattura(response.payload);
		}
		return ret;
	}

	public int getProgressivoAnnualeNoteDiCredito() {
		int ret = sendCommand("", true, 5000, true);
		if (ret == 0) {
			printerStatus.parseProgressivoNoteDiCredito(response.payload);
		}
		return ret;
	}

	public int getNumeroGiornalieroNoteDiCredito() {
		// The reply goes through the same parser as getProgressivoAnnualeNoteDiCredito, so both
		// overwrite the same printerStatus value.
		int ret = sendCommand("", true, 5000, true);
		if (ret == 0) {
			printerStatus.parseProgressivoNoteDiCredito(response.payload);
		}
		return ret;
	}

	public int getNumeroAzzeramenti() {
		int ret = sendCommand("<</?7", true, 5000, true);
		if (ret == 0) {
			try {
				// A parse failure is only logged, so a successful send returns 0 even when the
				// closure count was not updated.
				printerStatus.parseNumeroAzzeramenti(response.payload);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public int getGranTotale() {
		// The cached key state from the last status parse decides whether setKey runs first;
		// setKey's result is not checked.
		if (printerStatus.stato_chiave == 'Z') setKey("");
		int ret = sendCommand("<</?8", true, 5000, true);
		if (ret == 0) {
			printerStatus.parseGranTotale(response.payload);
		}
		return ret;
	}

	public int setProgressivoFatture(int nFatture) {
		int ret = setKey("");
		if (ret == 0)
			ret = sendCommand("" + nFatture, true, 5000, true);
		return ret;
	}

	/**
	 * Ristampa l'ultimo scontrino
	 */
	public int ristampaScontrino() {
		StringBuilder builder = new StringBuilder();
		int ret = 0;

		builder.append("");
		ret = sendCommand(builder.toString());
		if (ret == 0) {
			builder.delete(0, builder.length());
			// The second step, ending in "/$1", is sent only after the first succeeds.
			builder.append('=');
			builder.append("");
			builder.append('/');
			builder.append('$');
			builder.append(1);
			ret = sendCommand(builder.toString());
		}
		return ret;
	}

	/**
	 * Invia comando per la stampa dello scontrino di cortesia
	 */
	public int stampaScontrinoCortesia() {
		return sendCommand("");
	}

	/**
	 * Ristampa la fattura.
	 */
	public int ristampaFattura(String data, int num_fattura) {
		StringBuilder builder = new StringBuilder();
		int ret = 0;

		builder.append("");
		ret = sendCommand(builder.toString());
		if (ret == 0) {
			builder.delete(0, builder.length());
			// The date and invoice number are inserted as given, with no format check.
			builder.append('=');
			builder.append("");
			builder.append('/');
			builder.append('$');
			builder.append(1);
			builder.append('/');
			builder.append('&');
			builder.append(data);
			builder.append('/');
			builder.append('[');
			builder.append(num_fattura);
			ret = sendCommand(builder.toString());
		}
		return ret;
	}

	/**
	 * Ristampa le fatture nell'intervallo indicato.
	 */
	public int ristampaFatture(String dataStart, String dataEnd) {
		StringBuilder builder = new StringBuilder();
		int ret = 0;

		builder.append("");
		ret = sendCommand(builder.toString());
		if (ret == 0) {
			builder.delete(0, builder.length());
			builder.append('=');
			builder.append("");
			builder.append('/');
			builder.append('$');
			builder.append(1);
			builder.append('/');
			builder.append('&');
			builder.append(dataStart);
			builder.append('/');
			builder.append('[');
			builder.append(dataEnd);
			ret = sendCommand(builder.toString());
		}
		return ret;
	}

	/**
	 * Ristampa le chiusure nell'intervallo indicato.
	 */
	public int ristampaChiusure(String dataStart, String dataEnd) {
		StringBuilder builder = new StringBuilder();
		int ret = 0;

		builder.append("");
		ret = sendCommand(builder.toString());
		if (ret == 0) {
			builder.delete(0, builder.length());
			// Same two-step structure as ristampaFatture, with the start and end values inserted
			// unchecked after "/&" and "/[".
			builder.append('=');
			builder.append("");
			builder.append('/');
			builder.append('$');
			builder.append(1);
			builder.append('/');
			builder.append('&');
			builder.append(dataStart);
			builder.append('/');
			builder.append('[');
			builder.append(dataEnd);
			ret = sendCommand(builder.toString());
		}
		return ret;
	}

	/**
	 * Ristampa le note di credito nell'intervallo indicato.
	 */
	public int ristampaNoteCredito(String dataStart, String dataEnd) {
		StringBuilder builder = new StringBuilder();
		int ret = 0;

		builder.append("");
		ret = sendCommand(builder.toString());
		if (ret == 0) {
			builder.delete(0, builder.length());
			builder.append('=');
			builder.append("");
			builder.append('/');
			builder.append('$');
			builder.append(1);
			builder.append('/');
			builder.append('&');
			builder.append(dataStart);
			builder.append('/');
			builder.append('[');
			builder.append(dataEnd);
			ret = sendCommand(builder.toString());
		}
		return ret;
	}

	public int entrataCassa(long importo) {
		// The amount is appended as a plain integer and sent on the direct path; prelievoCassa
		// below builds its command the same way.
		return sendCommand("" + importo, true, 5000, true);
	}

	public int prelievoCassa(long importo) {
		return sendCommand("" + importo, true, 5000, true);
	}

	public int abilitaFattura(int abilita) {
		int result = setKey("");
		if (result == 0) {
			result = sendCommand("" + abilita, true, 5000, true);
			if (result == 0) {
				result = setKey("");
			}
		}
		return result;
	}

	public int scaricoDGFE(int type, String dataStart, String dataEnd, int numStart, int numEnd) {
		int result = setKey("");
		if (result == 0) {
			StringBuilder builder = new StringBuilder();

			// Type 1 sends no range; any other type appends the start and end dates. numStart and
			// numEnd do not enter the command, and no closing setKey follows, unlike the other
			// key-bracketed setters.
			if (type == 1) {
				builder.append("");
			} else {
				builder.append("");
				builder.append(dataStart);
				builder.append("/[");
				builder.append(dataEnd);
			}
			result = sendCommand(builder.toString(), true, 5000, true);
		}
		return result;
	}

	/**
	 * Each line is sent on its own and a null line is skipped; the second is sent even if the
	 * first failed. The result is the last command's code, or 0 if both lines are null.
	 */
	public int displayPrint(String line1, String line2) {
		StringBuilder builder = new StringBuilder();
		int ret = 0;
		if (line1 != null) {
			builder.append("");
			builder.append(line1);
			builder.append(')');
			ret = sendCommand(builder.toString(), true, 5000, true);
		}
		builder.delete(0, builder.length());
		if (line2 != null) {
			builder.append('=');
			builder.append("");
			builder.append('/');
			builder.append('(');
			builder.append(line2);
			builder.append(')');
			ret = sendCommand(builder.toString(), true, 5000, true);
		}
		return ret;
	}

	public String getMatricolaFiscale() {
		return matricola;
	}

	public void setMatricolaFiscale(String matricola) {
		this.matricola = matricola;
	}

	/**
	 * A serial starting with "72" is returned trimmed. Otherwise the pieces are reordered as
	 * characters 3 to 4, then 0 to 1, then everything from 5 on, with character 2 dropped; a
	 * trimmed value shorter than 5 characters throws.
	 */
	public String getMatricolaRT() {
		if (matricola != null && !matricola.equals("")) {
			String trimmed = matricola.trim();
			//prima controllo se matricola nel tipo giusto
			if (trimmed.substring(0, 2).equals("72"))
				return trimmed;
			//altrimenti riordino i valori
			String i1 = trimmed.substring(0, 2);
			String i2 = trimmed.substring(3, 5);
			String i3 = trimmed.substring(5);

			return i2.concat("").concat(i1).concat(i3);
		}
		return null;
	}

	public void setVersioneFirmware(String versioneFirmware) {
		this.versioneFirmware = versioneFirmware;
	}

	public String getVersioneFirmware() {
		return versioneFirmware;
	}

	/**
	 * Returns -1 when no version is stored. Otherwise version, revision and build are read from
	 * the dotted part; revision and build are padded to two digits and joined, so 3.2.15 gives "3"
	 * + "02" + "15" = 30215, which orders versions numerically. Only the version part has
	 * non-digits removed.
	 */
	public int getFirmwareCode() { //da usare quando serve confrontare versioni
		if (versioneFirmware.length() == 0)
			return -1;
		String[] vers_num = versioneFirmware.split("")[1].trim().split("\\.");
		int int_ver = Integer.parseInt(vers_num[0].replaceAll("[^0-9]", ""));
		int int_rev = Integer.parseInt(vers_num[1]);
		int int_bld = Integer.parseInt(vers_num[2]);
		String s_rev = "" + int_rev;
		while (s_rev.length() < 2) {
			s_rev = "0" + s_rev;
		}
		String s_bld = "" + int_bld;
		while (s_bld.length() < 2) {
			s_bld = "0" + s_bld;
		}
		return Integer.parseInt(int_ver + s_rev + s_bld);
	}

	public int paperFeed() {
		return sendCommand("", true, 5000, true);
	}

	/**
	 * Get info stampante.
	 */
	public String getInfo() {
		return getInfo(false);
	}

	/**
	 * Get info stampante.
	 */
	public String getInfo(boolean skipSemaphore) {
		int errcode;
		errcode = sendCommand("", true, 5000, skipSemaphore);
		// Only a result of 1 gives null; other non-zero codes still return the payload of whatever
		// reply is current.
		if (errcode == 1)
			return null;
		return response.payload;
	}

	/**
	 * Stampa il barcode passato
	 */
	public int printBarcode(String code) {
		return sendCommand("/$11/(" + code + ")");
	}

	/**
	 * Get matricola stampante.
	 */
	public String getMatricola() {
		return getMatricola(false);
	}

	/**
	 * Get matricola stampante.
	 */
	public String getMatricola(boolean skipSemaphore) {
		int errcode;
		sendClearCmd();
		errcode = sendCommand("", true, 5000, skipSemaphore);
		if (errcode == 1)
			return null;
		return response.payload;
	}

	/**
	 * Get firware version stampante.
	 */
	public String getFWVersion() {
		int errcode;

		errcode = sendCommand("", true, 5000, true);
		if (errcode == 1)
			return null;
		return response.payload;
	}

	public int setLimiteScontrino(int dNumero) {
		// The amount is left-padded with zeros to 8 characters, so 1500 is sent as 00001500; the
		// key is switched only around a successful send.
		String importo_scontrino = Integer.toString(dNumero);
		while (importo_scontrino.length() < 8)
			importo_scontrino = "0" + importo_scontrino;
		int ret = setKey("");
		if (ret == 0)
			ret = sendCommand("" + importo_scontrino, true, 5000, true);
		if (ret == 0)
			ret = setKey("");
		return ret;
	}

	/**
	 * Splits s into chunks of at most printer width. While the rest is longer than the width, the
	 * chunk ends after the last space lying before index start + width - 1, or is cut at exactly
	 * width characters when there is none. On a 32-wide printer, a 40-character string with spaces
	 * at 10 and 31 splits into 11 and 29 characters.
	 */
	public void addLongLine(String s, ArrayList<String> text) {
		int width = getPrinterWidth();
		//spezzo manualmente solo se strettamente necessario
		int i = 0, j, k = 1;
		while (i < s.length()) {
			int start = i;
			if ((s.length() - i) > width) {
				boolean line_found = false;
				j = 0;
				//trovo ultimo spazio
				while ((j = s.substring(i).indexOf(' ')) + i < start + width - 1 && j >= 0) {
					i += j + 1;
					line_found = true;
				}
				if (!line_found) {
					j = width;
					i += j;
					if (i > s.length())
						i = s.length();
				}
			} else {
				i = s.length();
			}
			String d = s.substring(start, i);
			text.add(d);
			++k;
		}
	}

	/**
	 * Sends every one of the 40 slots. A filled slot that fails stops the loop and returns its
	 * code, while failures on empty slots do not stop it, so the final result is the last
	 * command's code. An exception while building returns 1.
	 */
	public int setVatTable() {
		StringBuilder builder = new StringBuilder();
		int ret = 0;
		String vat = "";
		for (int i = 0; i < vatTable.length; ++i) {
			if (vatTable[i] != null) {
				vat = vatTable[i].vatValue;
				// A type-1 entry whose rate text is "7" is sent with rate "1" instead.
				if (vatTable[i].vatType == 1 && vatTable[i].vatValue.equals("7"))
					vat = "1";
				builder.setLength(0);

				try {
					builder.append('>');
					builder.append('>');
					builder.append('/');
					builder.append('?');
					builder.append("");

					builder.append('/');
					builder.append('$');
					builder.append(vatTable[i].vatIndex);
					builder.append('/');
					builder.append('&');
					builder.append(vatTable[i].vatType);
					builder.append('/');
					builder.append('*');
					builder.append(vat);

					if (vatTable[i].ateco != null) {
						builder.append('/');
						builder.append('(');
						builder.append(vatTable[i].ateco);
						builder.append(')');
					} else {
						builder.append('/');
						builder.append('(');
						builder.append(0);
						builder.append(')');
					}
					ret = sendCommand(builder.toString(), true, 5000, true);
					if (ret != 0)
						return ret;
				} catch (Exception e) {
					e.printStackTrace();
					return 1;
				}
			} else {
				builder.setLength(0);
				try {
					builder.append('>');
					builder.append('>');
					builder.append('/');
					builder.append('?');
					builder.append("");

					builder.append('/');
					builder.append('$');
					builder.append(i);
					builder.append('/');
					builder.append('&');
					builder.append("0");
					builder.append('/');
					builder.append('*');
					builder.append("0");

					builder.append('/');
					builder.append('(');
					builder.append(0);
					builder.append(')');
					// Empty slots reuse slot 0's ateco, so a null slot 0 throws
					// NullPointerException here, which the catch turns into a return of 1.
					if (vatTable[0].ateco != null) {
						builder.append('/');
						builder.append('(');
						builder.append(vatTable[0].ateco);
						builder.append(')');
					} else {
						builder.append('/');
						builder.append('(');
						builder.append(0);
						builder.append(')');
					}
					ret = sendCommand(builder.toString(), true, 5000, true);
				} catch (Exception e) {
					e.printStackTrace();
					return 1;
				}
			}
		}
		return ret;
	}

	public void setVatValue(int index, int fiscalCode, String value, String ateco) {
		VatTableItem v = new VatTableItem(index, fiscalCode, value, ateco);
		try {
			// An index outside 0 to 39 throws inside the try and is swallowed, so the entry is
			// silently dropped.
			vatTable[index] = v;
		} catch (Exception e) {

		}
	}

	public VatTableItem[] getVatTable() {
		return vatTable;
	}

	public int getRTInfo() {
		int result = sendCommand("", true, 5000, true);
		// Payload characters 0 to 5 are flags: registered, activated, mode (0 MF, 1 RT, 2 not
		// fiscalised), operating state, lottery-code revocation and decommissioned. Each boolean
		// is reset before reading, but a mode character outside 0 to 2 leaves rtMode unchanged. A
		// payload shorter than 6 still returns the send's code.
		if (result == 0 && response.payload != null && response.payload.length() >= 6) {
			rtCensito = false;
			if (response.payload.charAt(0) == '1')
				rtCensito = true;
			rtAttivato = false;
			if (response.payload.charAt(1) == '1')
				rtAttivato = true;
			if (response.payload.charAt(2) == '0')
				rtMode = MODE_MF;
			else if (response.payload.charAt(2) == '1')
				rtMode = MODE_RT;
			else if (response.payload.charAt(2) == '2')
				rtMode = MODE_NON_FISCALIZZATA;
			rtStatus = RT_FUORI_SERVIZIO;
			if (response.payload.charAt(3) == '0')
				rtStatus = RT_OPERATIVO;
			rtRevocaOpzione = false;
			if (response.payload.charAt(4) == '1')
				rtRevocaOpzione = true;
			rtDismesso = false;
			if (response.payload.charAt(5) == '1')
				rtDismesso = true;
		}
		return result;
	}

	public int getRTPendingInfo() {
		int result = sendCommand("", true, 5000, true);
		// Character 0 is the inactivity flag, characters 2 to 3 the pending count, and from
		// character 8 on the date, parsed only when the count is positive. Unlike getRTInfo, a
		// short or missing payload sets the result to 1, and a non-numeric count throws
		// NumberFormatException.
		if (result == 0 && response.payload != null && response.payload.length() >= 7) {
			periodoInattivita = false;
			if (response.payload.charAt(0) == '1')
				periodoInattivita = true;
			datiPendentiNumero = Integer.parseInt(response.payload.substring(2, 4).trim());
			datiPendentiData = null;
			if (datiPendentiNumero > 0) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					datiPendentiData = sdf.parse(response.payload.substring(8));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} else
			result = 1;
		return result;
	}

	public int getRTLotteryPendingInfo() {
		int result = sendCommand("", true, 5000, true);
		if (result == 0 && response.payload != null) {
			lotteryFirstDocument = "";
			lotteryDate = null;
			// A trimmed "0" means nothing pending. Otherwise exactly four space-separated fields
			// are expected (count, first document, date, time); any other shape or an unparsable
			// date returns 1 and leaves lotteryNumDocPending at its old value.
			if (response.payload.trim().equals("0")) {
				lotteryNumDocPending = 0;
			} else {
				String[] params = response.payload.trim().split(" ");
				if (params.length == 4) {
					lotteryNumDocPending = Integer.parseInt(params[0]);
					lotteryFirstDocument = params[1];
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						StringBuilder sb = new StringBuilder();
						sb.append(params[2]);
						sb.append(" ");
						sb.append(params[3]);
						String date_time = sb.toString();
						lotteryDate = sdf.parse(date_time);
					} catch (ParseException e) {
						e.printStackTrace();
						return 1;
					}
				} else {
					return 1;
				}
			}
		} else
			result = 1;
		return result;
	}

	public int downloadRTPendingXML() {
		StringBuilder sb = new StringBuilder("");
		// On ABOX or WallE the call waits for the reply for 5000 ms; elsewhere it does not wait
		// for the reply and uses a 900000 ms (fifteen-minute) timeout.
		if (Platform.isABOXOrWalle())
			return sendCommand(sb.toString(), true, 5000, true);
		else
			return sendCommand(sb.toString(), false, 900000, true);
	}

	public int downloadRTLotteryPendingXML() {
		StringBuilder sb = new StringBuilder("");
		// On ABOX or WallE this goes through the recovery path with a fifteen-minute timeout;
		// elsewhere it matches downloadRTPendingXML.
		if (Platform.isABOXOrWalle())
			return sendCommand(sb.toString(), true, 900000, false);
		else
			return sendCommand(sb.toString(), false, 900000, true);
	}

	public int rebuildXML(int command) {
		return sendCommand("" + command, true, 5000, true);
	}

	public int sendRTPendingXML() {
		return sendCommand("", true, 900000, true);
	}

	public int setRTScheduling(boolean newStatus, int period, int from, int until) {
		int ret = 0;
		ret = setKey("");
		// The scheduling command is built as flag "/&" period "/[" from "/]" until; no closing
		// setKey follows.
		if (ret == 0)
			ret = sendCommand("" + (newStatus ? 1 : 0) + "/&" + period + "/[" + from +
					"/]" + until, true, 5000, true);
		return ret;
	}

	public int sendRTLotteryPendingXML() {
		return sendCommand("", true, 900000, true);
	}

	public int debug() {
		int ret;

		long t = System.currentTimeMillis();

		// The first setKey result is overwritten, and the method returns only the final setKey
		// result; the elapsed time is logged only after a non-empty payload.
		ret = setKey("");

		ret = sendCommand("", false, 120000, true);
		if (ret == 0 && response.payload != null && response.payload.length() > 0) {
			t = System.currentTimeMillis() - t;
			Log.d("DEBUG", "time " + t);
			Log.d("DEBUG", "payload " + response.payload);
			sendClearCmd();
		}
		ret = setKey("");
		return ret;
	}

	public boolean isRT() {
		// All six conditions must hold; getRTInfo refreshes every one of them except rtSupport.
		return rtSupport && rtCensito && rtAttivato && rtMode == MODE_RT && rtStatus == RT_OPERATIVO && !rtDismesso;
	}

	public Calendar getRTActivationDate() throws FiscalPrinterException, ParseException {
		int result = sendCommand("", true, 5000, true);
		// A payload of "0" means no activation date and gives null. Otherwise the payload is
		// parsed as year/month/day, and a failed send or empty payload throws
		// FiscalPrinterException.
		if (result == 0 && response.payload != null && response.payload.length() > 0) {
			if (response.payload.equals("0"))
				return null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			Date d = sdf.parse(response.payload);
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			return c;
		} else
			throw new FiscalPrinterException("Error");
	}

	public int setRTActivationDate(Calendar date) {
		StringBuilder sb = new StringBuilder("");
		// A null date sends flag 1 with no date field; otherwise flag 0 followed by "/&" and the
		// formatted date.
		sb.append(date == null ? 1 : 0);
		if (date != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("");
			sb.append("/&");
			sb.append(sdf.format(date.getTime()));
		}
		return sendCommand(sb.toString(), true, PRINTF_TIMEOUT, true);
	}

	public int setCodicePaeseGestore(String s) {
		// These registration setters use the direct path with PRINTF_TIMEOUT (30000 ms) and close
		// the text field with ')'.
		return sendCommand("" + s + ")", true, PRINTF_TIMEOUT, true);
	}

	public int setPivaGestore(String s) {
		return sendCommand("" + s + ")", true, PRINTF_TIMEOUT, true);
	}

	public int setCodFiscInstallatore(String s) {
		return sendCommand("" + s + ")", true, PRINTF_TIMEOUT, true);
	}

	public int setCodicePaeseCentroAssistenza(String s) {
		return sendCommand("" + s + ")", true, PRINTF_TIMEOUT, true);
	}

	public int setPivaCentroAssistenza(String s) {
		return sendCommand("" + s + ")", true, PRINTF_TIMEOUT, true);
	}

	public int attivaMF() {
		return sendCommand("", true, PRINTF_TIMEOUT, true);
	}

	public int fiscalizzaMF() {
		return sendCommand("", true, PRINTF_TIMEOUT, true);
	}

	public int getConnectionType() {
		return connectionType;
	}

	public String getLotteryDocumentStatus(Date dateFrom, Date dateTo, int docNum, int docClosureNum) throws FiscalPrinterException {
		SimpleDateFormat sdf = new SimpleDateFormat("");
		StringBuilder sb = new StringBuilder("");
		sb.append(sdf.format(dateFrom.getTime()));
		sb.append("/[");
		sb.append(sdf.format(dateTo.getTime()));
		sb.append("/]");
		sb.append(docClosureNum);
		sb.append("/^");
		sb.append(docNum);
		sb.append("/*0");
		String result = null;
		if (setKey("") == 0) {
			int ret = sendCommand(sb.toString(), true, 5000, true);
			if (ret != 0)
				throw new FiscalPrinterException("Error - code:" + ret);
			if (response.payload != null && response.payload.length() > 0) {
				Log.d("DEBUG", "payload " + response.payload);
				result = response.payload;
			}
		}
		int keyResult = setKey("");
		if (result == null)
			throw new FiscalPrinterException("Error - code:" + keyResult);
		return result;
	}

	public String getLotteryDateStatus(String date) throws FiscalPrinterException {
		StringBuilder sb = new StringBuilder("");
		sb.append(date);
		sb.append("/*0");
		String result = null;
		if (setKey("") == 0) {
			int ret = sendCommand(sb.toString(), true, 5000, true);
			// Unlike getLotteryDocumentStatus, an empty payload returns an empty string rather
			// than throwing.
			if (ret == 0) {
				if (response.payload != null && response.payload.length() > 0) {
					Log.d("DEBUG", "payload " + response.payload);
					result = response.payload;
				} else
					result = "";
			} else
				throw new FiscalPrinterException("Error - code:" + ret);
		}
		int keyResult = setKey("");
		if (result == null)
			throw new FiscalPrinterException("Error - code:" + keyResult);
		return result;
	}

	public int printQRCode(String code) {
		// The rendered result is discarded; the code is sent unchanged.
		documentLineToString (code);
		return sendCommand("" + code + ")");
	}

	public int annullaUltimoScontrino(Date date) {

		// Refreshes status and the closure count, then sends a void for closure count + 1 with the
		// current receipt counter: 41 closures and counter 0007 give closure 42, number 7. A
		// non-numeric counter throws NumberFormatException.
		int result = getPrinterStatus();
		if (result == 0) {
			result = getNumeroAzzeramenti();
			if (result == 0) {
				result = printStornoRT(date, getNumeroChiusure() + 1, Integer.parseInt(getProgressivoScontrino()), null, null);
			}
		}
		return result;
	}

    /**
     * Reads the receipt state and clears any open document according to it, rereads status, then
     * reports a DOCUMENT_* code to the listener. An unknown state leaves DOCUMENT_ERROR.
     */
    public int clearPrinterStatus () {
        int documentStatus = DOCUMENT_ERROR;
        int result = getPrinterStatus();
        if (result == 0) {
            switch (printerStatus.stato_scontrino) {
                case RCHFiscalPrinterConst.RECEIPT_IDLE:
                    documentStatus = DOCUMENT_ALREADY_PRINTER_IDLE;
                    break;
                case RCHFiscalPrinterConst.RECEIPT_TRANSAZIONE_FISCALE:
                    result = cancelReceipt(null);
                    if (result == 0) {
                        documentStatus = DOCUMENT_ABORTED;
                    }
                    break;
                case RCHFiscalPrinterConst.RECEIPT_PAGAMENTO_FISCALE:
                    result = cancelReceipt(null);
                    if (result == 0) {
                        documentStatus = DOCUMENT_ABORTED;
                    } else {
                        // When cancelling during payment fails, the receipt is closed with
                        // totaleContanti and endNonFiscal and then voided with a storno.
                        // DOCUMENT_ABORTED is set even if that void fails, but its result is still
                        // returned.
                        result = totaleContanti();
                        if(result == 0) {
	                        result = endNonFiscal();
	                        if (result == 0) {
                                result = annullaUltimoScontrino(new Date());
		                        documentStatus = DOCUMENT_ABORTED;
	                        }
                        }
                    }
                    break;
                case RCHFiscalPrinterConst.RECEIPT_INPUT_ALFANUMERICO:
                    result = endNonFiscal();
                    if (result == 0) {
                        documentStatus = DOCUMENT_ABORTED;
                    }
                    break;
                case RCHFiscalPrinterConst.RECEIPT_ATTESA_CHIUSURA:
                    result = endNonFiscal();
                    // DOCUMENT_PRINTED is recorded whatever endNonFiscal returns.
                    documentStatus = DOCUMENT_PRINTED;
                    break;
            }
        }
        // A failed final status read turns any outcome into DOCUMENT_ERROR.
        if (result == 0) {
            result = getPrinterStatus();
            if (result != 0)
                documentStatus = DOCUMENT_ERROR;
        }
        // The flag becomes true only for the two confirmation codes; with no listener it is
        // cleared.
        if (afterClearPrinterStatusListerer != null) {
            int tmpResult = afterClearPrinterStatusListerer.afterClearPrinterStatus(documentStatus);
            if(tmpResult == FISCAL_CLEANER_FOUND_PROVISIONAL_DOCUMENT_AND_CONFIRMED ||
                    tmpResult == FISCAL_CLEANER_FOUND_PENDING_DOCUMENT_AND_FORCED_PRINT){
                setFoundPendingDocumentAndConfirmed(true);
            }else{
                setFoundPendingDocumentAndConfirmed(false);
            }
        }else{
            setFoundPendingDocumentAndConfirmed(false);
        }
        return result;
    }

	public int sendClearCmd() {
		return 0;
	}

	public void showAlarm(int errorCode) {
	}

	public void showAlarm(String message) {
	}
}
