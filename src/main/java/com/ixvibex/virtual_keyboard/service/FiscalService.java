/*
 * Runs the device's fiscal printer as a foreground Android service. A background thread opens the
 * serial link to the printer and configures its transmission endpoints. It then either applies a
 * firmware command file, if one is present, or runs the serial, firmware and rental checks. It
 * reports status to the keyboard UI by local broadcast and finally starts a TCP server that relays
 * client bytes to the printer. Printer replies come back through onReceiveData to the last
 * accepted socket. The shared fields status, message and posLab_check_fw are written by that
 * thread and read by the socket loop and by callbacks.
 */
package com.ixvibex.virtual_keyboard.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvibex.core.CoreApplication;
import com.ixvibex.core.platform.Platform;
import com.ixvibex.pos.fiscal.italy.FiscalPrinterException;
import com.ixvibex.pos.fiscal.italy.FiscalPrinterLcdInterface;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinter;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterConnectionListener;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterConnectionParameters;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterConst;
import com.ixvibex.pos.fiscal.italy.db.FiscalDatabase;
import com.ixvibex.pos.fiscal.italy.db.dao.CashFlowDao;
import com.ixvibex.pos.fiscal.italy.db.dao.LotteryDao;
import com.ixvibex.pos.fiscal.italy.db.entity.CashFlow;
import com.ixvibex.pos.fiscal.italy.db.entity.Lottery;
import com.ixvibex.pos.fiscal.italy.invio_telematico.InvioTelematicoLotteriaECorrispettiviListener;
import com.ixvibex.pos.fiscal.italy.noleggio.helper.NOHelper;
import com.ixvibex.pos.fiscal.italy.validation.ValidationUtils;
import com.ixvibex.virtual_keyboard.Main;
import com.ixvibex.virtual_keyboard.R;
import com.ixvibex.virtual_keyboard.noleggio.NOOnStartingReply;
import com.ixvibex.virtual_keyboard.utils.RchUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Besides being the service, it acts as the printer's connection listener (data back to the socket
 * client), its LCD display sink during updates, and the receiver of server XML responses for
 * storage.
 */
public class FiscalService extends Service implements
		RCHFiscalPrinterConnectionListener, InvioTelematicoLotteriaECorrispettiviListener, FiscalPrinterLcdInterface {

	private final String LOG_TAG = "FiscalService";

	/**
	 * Lets a component bound in the same process get a direct reference to the running service
	 * instance.
	 */
	public class FiscalServiceBinder extends Binder {
		public FiscalService getService() {
			return FiscalService.this;
		}
	}

	private final IBinder mBinder = new FiscalServiceBinder();
	/**
	 * Holds the most recently accepted client, so printer replies in onReceiveData go only to that
	 * one connection.
	 */
	public Socket clientSocket;
	/**
	 * One of the STATUS_* values; set by the startup thread and broadcast to the keyboard UI with
	 * message.
	 */
	public String status = STATUS_INITIALIZING;
	/**
	 * Gate for the socket relay: client bytes reach the printer only while this is CHECK_SUCCESS,
	 * FW_UNKNOWN or FW_NEEDS_UPDATE_NO_NEED_VALIDATION. It stays CHECK_SUCCESS when no checks run.
	 */
	public String posLab_check_fw = CHECK_SUCCESS;
	public String message = null;

	public static final String CHECK_SUCCESS = "POSLAB_CHECK_MATRICOLA_CHECK_SUCCESS";
	/**
	 * Preference key under which the 12-character extended serial number is stored.
	 */
	public static final String CURRENT_MATRICOLA = "STORED_MATRICOLA";

	/**
	 * Also used as the foreground notification id.
	 */
	public static final int ID_STARTSOCKETSERVER = 1;
	public static final int ID_FIRMWARE_TO_UPDATE = 2;

	public static final String STATUS_STOPPING = "stopping";
	public static final String STATUS_INITIALIZING = "initializing";
	public static final String STATUS_AN_ERROR_OCCURRED = "an_error_accurred";
	public static final String STATUS_RUNNING = "running";
	public static final String STATUS_UPDATING = "updating";

	/**
	 * Outcomes of poslabChecks, each mapped from the matching exception thrown by
	 * CheckFirmwareAndSerial.
	 */
	public static final String WRONG_MATRICOLA = "POSLAB_CHECK_MATRICOLA_WRONG_MATRICOLA";
	public static final String FW_TOO_RECENT = "POSLAB_CHECK_MATRICOLA_TOO_RECENT";
	public static final String FW_NEEDS_UPDATE = "POSLAB_CHECK_MATRICOLA_NEEDS_UPDATE";
	public static final String FW_NEEDS_UPDATE_NO_NEED_VALIDATION = "POSLAB_CHECK_MATRICOLA_NEEDS_UPDATE_NO_VALIDATION";
	public static final String FW_NEEDS_VALIDATION = "POSLAB_CHECK_MATRICOLA_NEEDS_VALIDATION";
	public static final String FW_UNKNOWN = "POSLAB_CHECK_MATRICOLA_UNKNOWN";

	/**
	 * Used both as an absolute path and appended to the external storage root; the absolute file
	 * is checked first.
	 */
	public static final String UPDATE_FIRMWARE_FILE_PATH = "/cache/commands.bin";
	private static final String UPDATE_FIRMWARE_DIR = "/cache";
	private static final String UPDATE_FIRMWARE_FILE_NAME = "commands.bin";

	@Override
	public void onCreate() {
		// Printer I/O and the blocking socket server run on a separate thread, because onCreate
		// runs on the main thread and must return promptly.
		super.onCreate();

		// on create viene chiamato il thread nel service.
		new Thread(new Runnable() {
			public void run() {
				try {

					// Stays -1 when no update runs or when the first update command fails, and
					// both lead to STATUS_RUNNING; only 1 marks an error.
					int ret = -1;
					// Must succeed first: every later step talks to the printer, and a failure
					// here jumps straight to the init error status.
					startPrintF();
					File firmware = new File(UPDATE_FIRMWARE_FILE_PATH);
					File firmwarePosLab = new File(
							Environment.getExternalStorageDirectory().getPath()
									+ UPDATE_FIRMWARE_FILE_PATH);
					if (firmware.exists()) {
						Log.d(LOG_TAG,
								"Update file found " + firmware.getPath());
						// Set before startVK so that the launched or notified UI shows the
						// updating state.
						status = STATUS_UPDATING;

						startVK();
						// On the WallE platform no LCD messages are mirrored, so the LCD sink is
						// not registered.
						if (!Platform.isWallE())
							registerFiscalPrinterLcd();
						try {
							// ottengo matricola s/n con spazi
							String matricola = RCHFiscalPrinter.getInstance()
									.getMatricola();
							// ottengo matricola s/n 12 caratteri guardare
							// requisiti
							String serialNumber = RchUtil
									.SerialNumberToExtended(matricola.replace(
											" ", ""));

							// The extended serial is stored, but the raw matricola with spaces is
							// what is passed to the update.
							setPreference(CURRENT_MATRICOLA, serialNumber);
							Log.d(LOG_TAG, "matricola: _" + matricola + "_");
							ret = doFirmwareUpdate(matricola, firmware);
						} catch (FirstFWUpdateCommandException e) {
							Log.d(LOG_TAG,
									"Exception on first FW update command");
						} catch (IOException e) {
							e.printStackTrace();
							// Only an I/O failure marks the update as failed; a rejected first
							// command is treated as "nothing applied" and the service continues
							// running.
							ret = 1; // error
						}
						if (!Platform.isWallE())
							unregisterFiscalPrinterLcd();
					} else if (firmwarePosLab.exists()) {
						// Same flow as above, but the PosLab variant deletes the file and clears
						// the firmware gate on success.
						Log.d(LOG_TAG,
								"Update file found " + firmwarePosLab.getPath());
						status = STATUS_UPDATING;

						startVK();
						if (!Platform.isWallE())
							registerFiscalPrinterLcd();
						try {
							// ottengo matricola s/n con spazi
							String matricola = RCHFiscalPrinter.getInstance()
									.getMatricola();
							// ottengo matricola s/n 12 caratteri guardare
							// requisiti
							String serialNumber = RchUtil
									.SerialNumberToExtended(matricola.replace(
											" ", ""));

							setPreference(CURRENT_MATRICOLA, serialNumber);
							Log.d(LOG_TAG, "matricola: _" + matricola + "_");
							ret = doFirmwareUpdatePosLab(matricola, firmwarePosLab);
						} catch (FirstFWUpdateCommandException e) {
							Log.d(LOG_TAG,
									"Exception on first FW update command");
						} catch (IOException e) {
							e.printStackTrace();
							ret = 1; // error
						}
						if (!Platform.isWallE())
							unregisterFiscalPrinterLcd();
					} else if (NOHelper.getSeriale(CoreApplication
							.getInstance()) != null) { // contratto attivo
						// Runs only when there is no update file and a rental serial is present;
						// otherwise posLab_check_fw keeps its initial value.
						poslabChecks();
						noleggioChecks();
					}

					if (ret == 1) {
						status = STATUS_AN_ERROR_OCCURRED;
						message = getString(R.string.firmware_update_error);
					} else {
						status = STATUS_RUNNING;
					}

				} catch (IOException | FiscalPrinterException e) {
					Log.e(LOG_TAG, String.valueOf(e.getMessage()));
					status = STATUS_AN_ERROR_OCCURRED;
					message = getString(R.string.init_printf_error);
				}
				// The final status is always broadcast, and the socket server starts only on
				// STATUS_RUNNING; it then blocks this thread for the life of the service.
				sendStatusToVK(status, message);
				if (status.equals(STATUS_RUNNING))
					startSocketServer();
			}
		}).start();

		String message = getString(R.string.fiscal_service_description);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		builder.setOngoing(true).setContentTitle("Servizio Fiscale")
				.setContentText(message)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker("Servizio Fiscale");
		// Going foreground with an ongoing notification keeps the process from being treated as a
		// background service while it holds the printer connection.
		startForeground(ID_STARTSOCKETSERVER, builder.build());

	}

	private void registerFiscalPrinterLcd() {
		RCHFiscalPrinter.getInstance().registerFiscalPrinterLcd(this);
	}

	private void unregisterFiscalPrinterLcd() {
		RCHFiscalPrinter.getInstance().unregisterFiscalPrinterLcd();
	}

	/**
	 * Turns two ASCII hex digit bytes into one character. For example, '4' and '1' give 0x41,
	 * which is "A"; the decoded value 8 is shown as the euro sign.
	 */
	private static String hexToString(final byte b1, final byte b2) {
		byte decoded = (byte) ((Character.digit((char) b1, 16) << 4) + Character
				.digit((char) b2, 16));
		// Any other value becomes a one-byte string decoded with the platform default charset.
		if (decoded==8) {
			return "\u20ac";
		} else
			return new String(new byte[] { decoded });
	}

	@Override
	public void showLcdMsg(byte[] msg) {
		if (Platform.isWallE())
			return;
		StringBuilder sb = new StringBuilder();
		// Takes two bytes per character, so msg is expected to have an even length; the current
		// status is re-sent with the decoded text as the message.
		for (int i = 0; i < msg.length; i = i + 2) {
			sb.append(hexToString(msg[i], msg[i + 1]));
		}
		sendStatusToVK(status, sb.toString());
	}

	private void sendStatusToVK(String status, String message) {
		Intent intent = new Intent("com.ixvibex.pos.FISCAL_BROADCAST")
				.putExtra("com.ixvibex.pos.FISCAL_STATUS", status)
				.putExtra("com.ixvibex.pos.FISCAL_MESSAGE", message);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	@SuppressWarnings("deprecation")
	private boolean isForeground(String packageName) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Looks only at the top activity of the most recent task, using the deprecated
		// getRunningTasks API.
		ActivityManager.RunningTaskInfo task = manager.getRunningTasks(1).get(0);
		return task.topActivity.getPackageName().equals(packageName);
	}

	/**
	 * If the keyboard app is already on top, a broadcast is enough. Otherwise Main is launched
	 * with the status extra.
	 */
	public void startVK() {
		if (isForeground("com.ixvibex.virtual_keyboard")) {
			sendStatusToVK(status, message);
		} else {
			Intent intent = new Intent(this, Main.class);
			// NEW_TASK is required because the activity is started from a service context rather
			// than from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.ixvibex.pos.FISCAL_STATUS", status);
			startActivity(intent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which reruns
		// onCreate and its whole startup sequence.
		return Service.START_STICKY;
	}

	/**
	 * Writes to the default preferences through the service context, synchronously with commit, so
	 * the value is on disk before the startup thread moves on.
	 */
	private void setPreference(String key, String val) {
		Log.d(LOG_TAG, "key: " + key + " ; value:" + val);
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(FiscalService.this);
		SharedPreferences.Editor edt = p.edit();
		edt.putString(key, val);
		edt.commit();
	}

	/**
	 * Same store and behaviour as setPreference, but reached through the application context.
	 */
	private void setPreferenceGlobal(String key, String val) {
		Log.d(LOG_TAG, "key: " + key + " ; value:" + val);
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edt = p.edit();
		edt.putString(key, val);
		edt.commit();
	}

	/**
	 * Builds the printer over the system serial port (RS232, no host or port), opens it and sets
	 * every transmission URL.
	 */
	private void startPrintF() throws IOException, FiscalPrinterException {
		// la stampante è connessa alla seriale di sistema quindi
		// colleghiamo direttamente al seriale del sistema
		RCHFiscalPrinterConnectionParameters connectionParameters = new RCHFiscalPrinterConnectionParameters(
				RCHFiscalPrinterConnectionParameters.CONN_TYPE_RS232, null, -1,
				null);

		// The full printer type is used on ABOX3 devices; every other platform gets the mini type.
		int printerType = (Platform.isABOX3() ? RCHFiscalPrinter.TYPE_PRINTF
				: RCHFiscalPrinter.TYPE_MINI_PRINTF);

		final RCHFiscalPrinter printerInstance = new RCHFiscalPrinter(this,
				printerType, connectionParameters);

		printerInstance
				.setInvioTelematicoLotteriaECorrispettiviListener(this);

		// Any non-zero result from openConnection is treated as failure.
		if (printerInstance.openConnection() != 0)
			throw new FiscalPrinterException(
					"Non è stato possibile collegarsi alla stampante fiscale");

		// dispositivi iva
		String url = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getString("DISPOSITIVI_URL", null);
		// Each endpoint is read from preferences first, so a stored value overrides the default. A
		// default is written back only on first use.
		if (url == null) {
			url = "https://apid-ivaservizi.agenziaentrate.gov.it/v1/dispositivi/";
			setPreferenceGlobal("DISPOSITIVI_URL", url);
		}
		printerInstance.setInvioTelematicoDispositiviUrl(url);

		// evento iva
		url = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getString(
						"EVENTO_URL", null);
		if (url == null) {
			url = "https://apid-ivaservizi.agenziaentrate.gov.it/v1/dispositivi/evento/";
			setPreferenceGlobal("EVENTO_URL", url);
		}
		printerInstance.setInvioTelematicoEventoUrl(url);

		// trasmissione corrispettivi iva
		url = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getString(
						"CORRISPETTIVI_URL", null);
		if (url == null) {
			url = "https://apid-ivaservizi.agenziaentrate.gov.it/v1/dispositivi/corrispettivi/";
			setPreferenceGlobal("CORRISPETTIVI_URL", url);
		}
		printerInstance.setInvioTelematicoCorrispettiviUrl(url);

		// trasmissione lotteria
		url = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getString(
						"LOTTERIA_URL", null);
		if (url == null) {
			url = "https://apid-ivaservizi.agenziaentrate.gov.it/v1/dispositivi/lotteria/corrispettivi/";
			setPreferenceGlobal("LOTTERIA_URL", url);
		}
		printerInstance.setInvioTelematicoLotteriaUrl(url);

		// richiesta codice lotteria istantanea
		url = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getString(
						"LOTTERIA_ISTANTANEA_URL", null);
		if (url == null) {
			url = "https://apid-ivaservizi.agenziaentrate.gov.it/v1/dispositivi/lotteria/rilascioCodici/";
			setPreferenceGlobal("LOTTERIA_ISTANTANEA_URL", url);
		}
		printerInstance.setInvioTelematicoLotteriaIstantaneaUrl(url);

		// trasmissione corrispettivi BigStore
		url = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getString(
						"BIGSTORE_URL", null);
		if (url == null) {
			url = "https://rchbigstore.com";
			setPreferenceGlobal("BIGSTORE_URL", url);
		}
		printerInstance.setRchBigStoreUrl(url);

		// Marked connected only after all URLs are set, so nothing sees a half-configured printer
		// as ready.
		printerInstance.connected = true;
	}

	/**
	 * Maps each check failure to a posLab_check_fw value, which then decides whether the socket
	 * relay forwards data. Any unexpected exception becomes FW_UNKNOWN, and that still allows
	 * forwarding.
	 */
	private void poslabChecks() {
		final RCHFiscalPrinter mPtr = RCHFiscalPrinter.getInstance();
		try {
			CheckFirmwareAndSerial(mPtr);
		} catch (WrongMatricolaException e) {
			posLab_check_fw = WRONG_MATRICOLA;
		} catch (FirmwareVersionTooRecentException e) {
			posLab_check_fw = FW_TOO_RECENT;
		} catch (FirmwareVersionNeedsUpdateException e) {
			// Both "needs update" outcomes also show a notification through Main.
			posLab_check_fw = FW_NEEDS_UPDATE;
			Main.showNotificationMessage(this);
		} catch (FWNotUpdatedNoNeedValidationException e) {
			posLab_check_fw = FW_NEEDS_UPDATE_NO_NEED_VALIDATION;
			Main.showNotificationMessage(this);
		} catch (FirmwareVersionNeedsValidationException e) {
			posLab_check_fw = FW_NEEDS_VALIDATION;
		} catch (Exception e) {
			e.printStackTrace();
			posLab_check_fw = FW_UNKNOWN;
		}
	}

	/**
	 * When the rental status is normal, the start reply is sent only on a closed day. For every
	 * other status it is always sent, so a change made on the server side can be picked up.
	 */
	private void noleggioChecks() {
		// noleggio Operativo
		int noleggioStatus = NOHelper
				.fetchNoleggioStatus(CoreApplication.getInstance());
		NOHelper.handleNoleggioOperativoStatus(noleggioStatus);
		if (noleggioStatus == NOHelper.StatusNormal) {
			if (isDayClosed())
				new NOOnStartingReply().go();
		} else
			// provo anche con status gialli e rossi per vedere se per caso è
			// stato aggiornato server side
			new NOOnStartingReply().go();
	}

	/**
	 * Returns true only when the printer status is 0 and the receipt progressive parses to exactly
	 * 0.
	 */
	private boolean isDayClosed() {
		boolean isValid = false;
		RCHFiscalPrinter mPtr = RCHFiscalPrinter.getInstance();
		// status stampante
		mPtr.sendClearCmd();
		int status = mPtr.getPrinterStatus();
		if (status == 0)
			isValid = true;

		// stato giornata
		String n = mPtr.getProgressivoScontrino();
		Log.d("PROGRESSIVO", "N: " + (n == null ? "err" : n));

		// A null or non-numeric progressive leaves -1, so the result is false.
		int nume = -1;
		try {
			nume = Integer.parseInt(n);
		} catch (Exception e) {
		}
		if (nume != 0)
			isValid = false;
		return isValid;
	}

	/**
	 * Compares the printer's serial and firmware with an encrypted record stored on external
	 * storage. It returns normally only when the serials match, the firmware equals 70002 and the
	 * validation flag is set; every other case throws.
	 */
	private void CheckFirmwareAndSerial(RCHFiscalPrinter mPtr)
			throws IOException, InvalidKeySpecException,
			NoSuchAlgorithmException, IllegalBlockSizeException,
			InvalidKeyException, BadPaddingException,
			InvalidParameterSpecException, NoSuchPaddingException,
			WrongMatricolaException, FirmwareVersionGenericException,
			FirmwareVersionTooRecentException,
			FirmwareVersionNeedsUpdateException,
			FirmwareVersionNeedsValidationException, FWNotUpdatedNoNeedValidationException {
		mPtr.sendClearCmd();
		// ottengo matricola s/n con spazi
		String s1 = mPtr.getMatricola();
		// ottengo la release
		String r1 = mPtr.getFWVersion();
		// Takes the field after the double space in the version string; the release must have at
		// least three dot-separated parts.
		r1 = r1.split("  ")[1];
		String[] currentFirmwareVersion = r1.split("\\.");
		// Pads the minor and patch parts to two digits so the joined number compares correctly.
		// For example, 5.1.3 becomes 5, 01, 03, which gives 50103.
		if (currentFirmwareVersion[1].length() == 1)
			currentFirmwareVersion[1] = "0" + currentFirmwareVersion[1];
		if (currentFirmwareVersion[2].length() == 1)
			currentFirmwareVersion[2] = "0" + currentFirmwareVersion[2];
		// es. 1.12.60 --> 11260
		String firmwareVersion = currentFirmwareVersion[0]
				+ currentFirmwareVersion[1] + currentFirmwareVersion[2];
		setPreferenceGlobal("FW_VERSION", firmwareVersion);

		boolean create = false;
		// ottengo matricola s/n 12 caratteri
		String serialNumber = RchUtil.SerialNumberToExtended(s1.replace(" ",
				""));
		// The AES-style key is derived from the extended serial, so a record written for another
		// serial fails to decrypt and is recreated.
		SecretKey key = FiscalServiceHelper.generateKey(FiscalServiceHelper
				.generatePwd(serialNumber));
		String filedata = null;
		String filematricola = null;
		String path = Environment.getExternalStorageDirectory().getPath();
		File file = new File(path + "/system/001/aws.bin");
		// Read before the record file; it is forced to false whenever the record is recreated.
		boolean validationFileSaved = ValidationUtils.readValidation(this);
		// file cifrato: 4 byte di lunghezza seguiti da "matricola-versione"
		try {
			// Only the first 1024 bytes are read. The first 4 bytes are a big-endian length (the
			// ByteBuffer default), and the ciphertext follows.
			if (file.exists()) {
				byte bytes[];
				FileInputStream fileIS = new FileInputStream(file);
		        byte[] mybyte = new byte [1024];
		        fileIS.read(mybyte);
		        fileIS.close();

				int i2 = 0;
				byte b1[] = new byte[4];
				for (i2 = 0; i2 < 4; i2++) {
					b1[i2] = mybyte[i2];
				}

				int encryptedMsgLen = ByteBuffer.wrap(b1).getInt();

				// An oversized length throws into the catch below, which deletes and recreates the
				// file.
				if(encryptedMsgLen > 1024)
					throw new RuntimeException("ATS: encryptedLength exceeded");

				bytes = new byte[encryptedMsgLen];

				i2 = 4;
				while (i2 < encryptedMsgLen + 4) {
					bytes[i2 - 4] = mybyte[i2];
					i2++;
				}
				String decryptedMessage = FiscalServiceHelper.decryptMsg(bytes,
						key);
				// The plaintext has the form "serial-version"; a missing dash makes tmp[1] throw,
				// and that is handled the same way as a decryption failure.
				String[] tmp = decryptedMessage.split("-");
				filematricola = tmp[0];
				filedata = tmp[1];
			} else
				create = true;
		} catch (Exception e1) {
			// Any read, length or decryption failure discards the record and treats the current
			// serial and firmware as the new reference.
			e1.printStackTrace();
			if (file.exists()) {
				boolean del = file.delete();
				Log.d(LOG_TAG, "filedata deleted: " + del);
			}
			create = true;
		}
		// A fresh record stores the current serial and version, so the serial check that follows
		// passes. The firmware check then runs against this version.
		if (create) {
			file.getParentFile().mkdirs();
			file.createNewFile();
			Log.d(LOG_TAG, "Create file in " + path + "/system/001/aws.bin");
			FileOutputStream fileOS = new FileOutputStream(file, false);
			String content = serialNumber + "-"
					+ firmwareVersion;
			byte messageEncrypted[] = FiscalServiceHelper.encryptMsg(content,
					key);
			// Writes the 4-byte big-endian length prefix that the reader above expects, followed
			// by the ciphertext.
			byte[] b1 = ByteBuffer.allocate(4).putInt(messageEncrypted.length)
					.array();

			fileOS.write(b1);

			fileOS.write(messageEncrypted);
			fileOS.flush();
			fileOS.close();
			// create validation file
			ValidationUtils.writeValidation(this, false);
			// Keeps the in-memory values consistent with what was just written, including the
			// reset validation flag.
			filedata = firmwareVersion;
			validationFileSaved = false;
			filematricola = serialNumber;
		}

		setPreference(CURRENT_MATRICOLA, serialNumber);

		// A record created for a different printer serial blocks the relay with WRONG_MATRICOLA.
		if (!filematricola.equals(serialNumber)) {
			Log.e(LOG_TAG, "Matricola not match: _"
					+ filematricola + "_, _" + serialNumber + "_");
			throw new WrongMatricolaException("Matricola not match: _"
					+ filematricola + "_, _" + serialNumber + "_");
		}

		// Versions below 50002 only get the "no validation" outcome, which keeps forwarding
		// enabled; for example, 1.12.60 gives 11260.
		if ( Integer.parseInt(firmwareVersion) < Integer.parseInt("50002") ) {
			Log.e(LOG_TAG, "The FW version needs to be updated but no need validation");
			throw new FWNotUpdatedNoNeedValidationException("The FW version needs to be updated but no need validation");
		}

		if (Integer.parseInt(firmwareVersion) < Integer.parseInt("70002")) {
			// If the firmware is unchanged since the record was written, this is reported as not
			// needing validation; any other version in this range needs an update.
			if( Integer.parseInt(firmwareVersion) == Integer.parseInt(filedata)) {
				Log.e(LOG_TAG, "The FW version needs to be updated but no need validation");
				throw new FWNotUpdatedNoNeedValidationException("The FW version needs to be updated but no need validation");
			}

			Log.e(LOG_TAG, "The FW version needs to be updated");
			throw new FirmwareVersionNeedsUpdateException(
					"The FW version needs to be updated");
		} else if (Integer.parseInt(firmwareVersion) == Integer.parseInt("70002")){
			// Exactly 70002 passes only once the validation flag has been written as true, which
			// the update methods do.
			if (!validationFileSaved) {
				Log.e(LOG_TAG, "The FW version needs to be validated");
				throw new FirmwareVersionNeedsValidationException(
						"The FW version needs to be validated");
			}
		} else if (Integer.parseInt(firmwareVersion) > Integer.parseInt("70002")){
			// Because the comparisons above cover every integer, in practice the final else branch
			// is never reached.
			Log.e(LOG_TAG, "The FW version is more recent than expected");
			throw new FirmwareVersionTooRecentException(
					"The FW version is more recent than expected");
		} else {
			Log.e(LOG_TAG, "It was not possibile to determine the FW version");
			throw new FirmwareVersionGenericException(
					"It was not possibile to determine the FW version");
		}
	}

	/**
	 * Serves one client at a time on a fixed port and never returns, so it must run on the
	 * background thread.
	 */
	private void startSocketServer() {
		final RCHFiscalPrinter printerInstance = RCHFiscalPrinter
				.getInstance();
		// Registers this service to get printer output, which onReceiveData writes back to the
		// current client.
		printerInstance.printerConnection.setConnectionListener(this);
		// listen for incoming clients
		try {
			ServerSocket welcomeSocket = new ServerSocket(RCHFiscalPrinterConst.SOCKET_PORT);
			final String ip = welcomeSocket.getInetAddress().getHostAddress();
			final int serverPort = welcomeSocket.getLocalPort();
			Log.d(LOG_TAG, "Start server socket on: " + ip + " port: "
					+ serverPort);
			while (true) {
				try {
					// A new client is accepted only after the previous one disconnects, because
					// reading happens inline in this loop.
					clientSocket = welcomeSocket.accept();
					try {

						// to printer
						InputStream in = clientSocket.getInputStream();
						while (true) {
							int c = in.read();
							if (c != -1) {
								// When the gate is closed, bytes are still read so the stream
								// drains, but they are dropped instead of reaching the printer.
								if (posLab_check_fw.equals(CHECK_SUCCESS) || posLab_check_fw.equals(FW_UNKNOWN) || posLab_check_fw.equals(FW_NEEDS_UPDATE_NO_NEED_VALIDATION))
									printerInstance.printerConnection.out.write(c);
							} else
								break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("Error:" + clientSocket);
					} finally {
						// The socket is closed after every session, even after errors, so a later
						// onReceiveData sees isClosed and skips the write.
						try {
							clientSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						System.out.println("Closed: " + clientSocket);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error on start server socket or read input stream");
			e.printStackTrace();
		}
	}

	public class FirstFWUpdateCommandException extends Exception {
	}

	/**
	 * Sends each line of the file as one printer command, with a 60-second timeout per command.
	 */
	private int doFirmwareUpdate(String matricola, File firmwareFile)
			throws IOException, FirstFWUpdateCommandException {
		Log.d(LOG_TAG, "start firmware update");
		String line = null;
		RCHFiscalPrinter printerInstance = RCHFiscalPrinter.getInstance();
		// from file
		int i = 0;
		BufferedReader br = new BufferedReader(new FileReader(firmwareFile));
		try {
			while ((line = br.readLine()) != null) {
				Log.d(LOG_TAG, line);
				int cmdResult = -1;
				cmdResult = printerInstance
						.sendCommand(line, false, 60000L, false);
				if (cmdResult != 0) {
					Log.e(LOG_TAG, "FW update command FAILURE");
					// If the very first command fails, the exception tells the caller nothing was
					// applied. A failure after that returns 1, which marks the update as failed.
					if (i == 0)
						throw new FirstFWUpdateCommandException();
					return 1;
				}
				i++;
			}
		} finally {
			br.close();
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd_HHmmss_");
		Date date = new Date();
		// Renaming with a yyMMdd_HHmmss_ prefix moves the file off the fixed path, so it is not
		// applied again on the next start; a failed rename is only logged.
		if (firmwareFile.renameTo(new File(UPDATE_FIRMWARE_DIR + "/"
				+ dateFormat.format(date) + UPDATE_FIRMWARE_FILE_NAME))) {
			System.out.println("File renamed successfully");
		} else {
			System.out.println("Failed to rename file");
		}
		Log.d(LOG_TAG, "end firmware update");
		// Marks the firmware as validated and records 70002 in the serial record, so the next
		// check passes for this printer.
		ValidationUtils.writeValidation(this, true);
		// salva la versione aggiornata
		boolean updated = FiscalServiceHelper.updateValidationFile(matricola,
				"70002");
		Log.d(LOG_TAG, "validation saved: " + updated);
		return 0;
	}

	private int doFirmwareUpdatePosLab(String matricola, File firmwareFile)
			throws IOException, FirstFWUpdateCommandException {
		Log.d(LOG_TAG, "start firmware update");
		String line = null;
		RCHFiscalPrinter printerInstance = RCHFiscalPrinter.getInstance();
		// from file
		int i = 0;
		BufferedReader br = new BufferedReader(new FileReader(firmwareFile));
		try {
			while ((line = br.readLine()) != null) {
				Log.d(LOG_TAG, line);
				int cmdResult = -1;
				cmdResult = printerInstance
						.sendCommand(line, false, 60000L, false);
				if (cmdResult != 0) {
					Log.e(LOG_TAG, "FW update command FAILURE");
					if (i == 0)
						throw new FirstFWUpdateCommandException();
					return 1;
				}
				i++;
			}
		} finally {
			br.close();
		}
		// The PosLab file is deleted instead of renamed, and the gate is reopened at once so the
		// relay can forward data without a restart.
		firmwareFile.delete();
		Log.d(LOG_TAG, "end firmware update");
		ValidationUtils.writeValidation(this, true);
		// salva la versione aggiornata
		boolean updated = FiscalServiceHelper.updateValidationFile(matricola,
				"70002");
		Log.d(LOG_TAG, "validation saved: " + updated);
		posLab_check_fw = CHECK_SUCCESS;
		return 0;
	}

	/**
	 * Forwards raw printer output to the current client only while that socket is connected and
	 * not closed; otherwise the data is dropped.
	 */
	@Override
	public void onReceiveData(byte[] data) {
		if (clientSocket != null)
			if (clientSocket.isConnected())
				try {
					if (!clientSocket.isClosed()) {
						// to client
						clientSocket.getOutputStream().write(data);
					} else {
						Log.d(LOG_TAG, "Client socket is closed");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
	}

	/**
	 * Stores the server's XML reply for later sync and then broadcasts a request to force a
	 * back-office sync.
	 */
	@Override
	public void onPostXmlLotteriaECorrispettivi(String xmlRispostaServer,
			boolean isPostXmlLotteria) {
		final FiscalDatabase db = FiscalDatabase
				.getInstance(getApplicationContext());
		// The flag chooses the table: lottery responses go to Lottery, all others to CashFlow.
		if (isPostXmlLotteria) {
			LotteryDao lotteryDao = db.lotteryDao();
			Lottery lotteryEntry = new Lottery();
			lotteryEntry.xml = xmlRispostaServer;
			// The timestamp is in seconds since the epoch, not milliseconds.
			lotteryEntry.createdAt = System.currentTimeMillis() / 1000;
			lotteryDao.insertAll(lotteryEntry);
		} else {
			CashFlowDao cashFlowDao = db.cashFlowDao();
			CashFlow cashFlowEntry = new CashFlow();
			cashFlowEntry.xml = xmlRispostaServer;
			cashFlowEntry.createdAt = System.currentTimeMillis() / 1000;
			cashFlowDao.insertAll(cashFlowEntry);
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.ixvibex.pos.fiscal.italy.invio_telematico.action.FORCE_BACKOFFICE_SYNC");
		sendBroadcast(broadcastIntent);
	}

}
