/*
 * Turns a fiscal printer alarm carried by an Intent into a display string and shows it on a screen
 * with one OK button. getAlarmString picks the text from the extras. A ready-made string wins.
 * Otherwise a numeric code, taken from a three-byte ASCII array or an int extra, is looked up in
 * the alarms list. That list is filled first with a fixed code-to-resource table and then with any
 * generic FP_ERR_<id> resources. onCreate shows the text of the launching Intent; later Intents
 * that arrive through onNewIntent are queued in alarmStrings and shown one per OK press, and the
 * Activity finishes once the queue is empty.
 */
package com.ixvibex.pos.fiscal.italy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class RCHFiscalPrinterAlarmActivity extends Activity {
	/**
	 * Pairs a printer error code with the string resource id that describes it.
	 */
	protected class Alarm {
		int id;
		int descriptionId;
		
		public Alarm(int id, int descriptionId) {
			this.id = id;
			this.descriptionId = descriptionId;
		}
	}
	
	/**
	 * Intent extra keys read by getAlarmString: ALARM carries the ASCII byte code, ALARM_INT a
	 * numeric code and ALARM_STRING a finished message.
	 */
	public static String ALARM = "alarm";
	public static String ALARM_INT = "alarm_int";
	public static String ALARM_STRING = "alarm_string";
	
	/**
	 * Lookup table searched in insertion order by haveAlarm and getDescription. getAlarmString
	 * appends the full table on every call, so when an id appears more than once, its first
	 * description is the one used.
	 */
	protected ArrayList<Alarm> alarms = new ArrayList<Alarm>();
	/**
	 * Messages from Intents that arrived after onCreate, waiting to be shown one per OK press,
	 * oldest first.
	 */
	protected ArrayList<String> alarmStrings = new ArrayList<String>();
	
	protected Button btn;
	protected TextView textView;
	
	/**
	 * Linear scan by id, used so that a generic resource never replaces an entry already in the
	 * list.
	 */
	boolean haveAlarm(int id) {
		for (Alarm a : alarms) if (a.id == id) return true;
		return false;
	}
	
	// Adds the generic FP_ERR_<id> string resource for codes without a specific description
	void addIfNotExists(int id) {
		// getIdentifier returns 0 when no resource of that name exists, so codes without an
		// FP_ERR_ string are skipped.
		int resource_id = getResources().getIdentifier("FP_ERR_"+id, "string", getPackageName());
		if (resource_id <= 0) return;
		if (!haveAlarm(id))
		alarms.add(new Alarm(id, resource_id));
	}
	
	/**
	 * Only ids 1 to 100 are tried, so codes such as 101, 110 or 124 get a description only from
	 * the fixed table.
	 */
	void addAllOthers() {
		for (int i=1; i <= 100; i++) addIfNotExists(i);
	}
	
	String getAlarmString(Intent alarmsIntent) {
		String result;
		// All three extras are read up front; a custom string returns before any code is parsed.
		byte[] alarm = alarmsIntent.getByteArrayExtra(ALARM);
		String custom_str = alarmsIntent.getStringExtra(ALARM_STRING);
		int code_int = alarmsIntent.getIntExtra(ALARM_INT, -1);
		if(custom_str != null)
			return custom_str;
		
		int code;
		// the byte array holds a three-digit ASCII error code
		if(alarm != null) {
			// Each byte minus 0x30 ('0') gives one decimal digit. For example, bytes '0','6','0'
			// give 0*100 + 6*10 + 0 = 60, which maps to FINE_CARTA below. The array must hold at
			// least three bytes, or indexing throws ArrayIndexOutOfBoundsException.
			code = (alarm[0]-0x30)*100;
			code += (alarm[1]-0x30)*10;
			code += (alarm[2]-0x30);
		}
		else if (code_int != -1)
			code = code_int;
		else
			code = -1;
		
		// Specific descriptions are added before addAllOthers, so they take precedence over
		// generic FP_ERR_ resources for the same id. When the Intent carries no code, code is -1,
		// which has no entry, and the result is just "ERR -1".
		alarms.add(new Alarm(1, R.string.VALORE_NON_VALIDO));
		alarms.add(new Alarm(2, R.string.FUNZIONE_ERRATA));
		alarms.add(new Alarm(3, R.string.DATA_ERRATA));
		alarms.add(new Alarm(4, R.string.ORA_ERRATA));
		alarms.add(new Alarm(10, R.string.FORMATO_MMC_NON_VALIDO));
		alarms.add(new Alarm(11, R.string.MMC_GIA_UTILIZZATA));
		alarms.add(new Alarm(12, R.string.DGFE_ASSENTE));
		alarms.add(new Alarm(13, R.string.ERRORE_FORMATTAZIONE_DGFE));
		alarms.add(new Alarm(14, R.string.ERRORE_SCRITTURA_MMC));
		alarms.add(new Alarm(15, R.string.ERRORE_RTC));
		alarms.add(new Alarm(16, R.string.ERRORE_DOC_NON_RETIF));
		alarms.add(new Alarm(17, R.string.FORMATO_MMC_NON_CORRETTO));
		alarms.add(new Alarm(19, R.string.FORMATO_MMC_NON_CORRETTO_2));
		alarms.add(new Alarm(20, R.string.SEQUENZA_ERRATA));
		alarms.add(new Alarm(21, R.string.OPERAZIONE_NON_AMMESSA));
		alarms.add(new Alarm(24, R.string.IMPORTO_OBBLIGATORIO));
		alarms.add(new Alarm(25, R.string.SUBTOTALE_OBBLIGATORIO));
		alarms.add(new Alarm(30, R.string.DGFE_ESAURITO));
		alarms.add(new Alarm(31, R.string.DGFE_IN_ESAURIMENTO));
		alarms.add(new Alarm(33, R.string.VENTILAZIONE_IVA_NON_AMMESSA));
		alarms.add(new Alarm(34, R.string.CODICE_ATECO_NON_VALIDO));
		alarms.add(new Alarm(35, R.string.FIRMWARE_NON_CORRETTO));
		alarms.add(new Alarm(39, R.string.SUPERAMENTO_PAGAMENTO_RESIDUO));
		alarms.add(new Alarm(40, R.string.SCONTRINO_NEGATIVO));
		alarms.add(new Alarm(41, R.string.SUPERAMENTO_LIMITE_DOCUMENTO));
		alarms.add(new Alarm(42, R.string.SUPERAMENTO_LIMITE_NETTO_GIORNALIERO));
		alarms.add(new Alarm(43, R.string.SUPERAMENTO_LIMITE_NETTO_PROGR));
		alarms.add(new Alarm(44, R.string.RAGG_LIMITE_VOCI_DOCUMENTO));
		alarms.add(new Alarm(45, R.string.RESTO_NON_AMMESSO));
		alarms.add(new Alarm(46, R.string.RAGGIUNTO_LIMITE_NUMERO_ARTICOLI));
		alarms.add(new Alarm(48, R.string.MASSIMO_NUMERO_RIGHE_IN_TESTA));
		alarms.add(new Alarm(49, R.string.TIPO_DI_PAGAMENTO_NON_AMMESSO));
		alarms.add(new Alarm(51, R.string.MEMORIA_SERIALIZZATA));
		alarms.add(new Alarm(52, R.string.DATI_NON_AZZERATI));
		alarms.add(new Alarm(53, R.string.DATA_PRECEDENTE));
		alarms.add(new Alarm(55, R.string.ERRORE_DATA));
		alarms.add(new Alarm(56, R.string.DICHIARAZIONE_DA_ESEGUIRE));
		alarms.add(new Alarm(57, R.string.CERTIFICATO_IN_SCADENZA));
		alarms.add(new Alarm(58, R.string.CERTIFICATO_SCADUTO));
		alarms.add(new Alarm(59, R.string.CODICI_ATECO_DIVERSI));
		alarms.add(new Alarm(60, R.string.FINE_CARTA));
		alarms.add(new Alarm(61, R.string.ERRORE_TESTINA));
		alarms.add(new Alarm(62, R.string.ERRORE_ALIMENTAZIONE));
		alarms.add(new Alarm(63, R.string.ERRORE_STAMPANTE));
		alarms.add(new Alarm(64, R.string.TESTINA_SOLLEVATA));
		alarms.add(new Alarm(65, R.string.TAGLIERINA_INCEPPATA));
		alarms.add(new Alarm(71, R.string.RT_NON_REGISTRATO));
		alarms.add(new Alarm(72, R.string.RT_GIA_REGISTRATO));
		alarms.add(new Alarm(73, R.string.RT_NON_ATTIVATO));
		alarms.add(new Alarm(74, R.string.RT_ATTIVATO));
		alarms.add(new Alarm(75, R.string.NO_DATA_MESSA_IN_SERVIZIO));
		alarms.add(new Alarm(76, R.string.ERRORE_SCARICO_FILES));
		alarms.add(new Alarm(78, R.string.DATI_RT_PENDENTI));
		alarms.add(new Alarm(79, R.string.MASSIMO_NUMERO_EVENTI_PENDENTI));
		alarms.add(new Alarm(80, R.string.MEMORIA_FISCALE_NON_CONNESSA));
		alarms.add(new Alarm(81, R.string.ERRORE_LETTURA_MEMORIA));
		alarms.add(new Alarm(82, R.string.ERRORE_SCRITTURA_MEMORIA));
		alarms.add(new Alarm(83, R.string.MEMORIA_ESAURITA));
		alarms.add(new Alarm(84, R.string.MEMORIA_NON_SERIALIZZATA));
		alarms.add(new Alarm(85, R.string.DISPLAY_NON_CONNESSO));
		alarms.add(new Alarm(86, R.string.ERRORE_MEMORIA_RAM));
		alarms.add(new Alarm(87, R.string.ERRORE_RAM));
		alarms.add(new Alarm(88, R.string.ERRORE_DATA_ORA));
		alarms.add(new Alarm(89, R.string.DISPLAY_CLIENTE_NON_CONNESSO));
		alarms.add(new Alarm(90, R.string.ERRORE_COMUNICAZIONE));
		alarms.add(new Alarm(91, R.string.ERRORE_ETHERNET));
		alarms.add(new Alarm(92, R.string.DATI_DA_PIU_4GG_SCARICARE_O_INVIARE));
		alarms.add(new Alarm(93, R.string.RT_INATTIVO_ESEGUIRE_CHIUSURA));
		alarms.add(new Alarm(94, R.string.ERRORE_DI_CONNESSIONE_CON_IL_SERVER));
		alarms.add(new Alarm(96, R.string.REG_TELEMATICO_DISMESSO));
		alarms.add(new Alarm(97, R.string.MEMORIA_NON_CONNESSA));
		alarms.add(new Alarm(98, R.string.RT_DISATTIVATO_RIAVVIARE));
		alarms.add(new Alarm(99, R.string.MEMORIA_PERM_DI_RIEPILOGO_IN_ESAURIMENTO));
		alarms.add(new Alarm(100, R.string.ESEGUIRE_CHIUSURA));
		alarms.add(new Alarm(101, R.string.SPI_FLASH_MEMORY_NOT_OK));
		alarms.add(new Alarm(110, R.string.ORARIO_INTERDETTO_ALLA_TRASMISSIONE));
		alarms.add(new Alarm(120, R.string.PIN_LETTURA_NON_IMPOSTATO));
		alarms.add(new Alarm(121, R.string.LETTURA_NON_AUTORIZZATA));
		alarms.add(new Alarm(122, R.string.PIN_DIVERSI));
		alarms.add(new Alarm(124, R.string.ERRORE_FLASH));
		// -125 is the only id whose text is shown without an "ERR" prefix.
		alarms.add(new Alarm(-125, R.string.SPEGNERE_RIACCENDERE));
		addAllOthers();
		String message = getDescription(code);
		// For -125 the result starts empty and becomes " " plus the message, so it keeps a leading
		// space. For any other code, such as 60, it becomes "ERR 60" followed by the description,
		// or "ERR 60" alone when no description is found.
		if (code != -125) 
			result = "ERR "+code;
		else
			result = "";
		if (message != null) result += " "+message;
		return result;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new message is queued, not shown; the text view keeps its current message until the
		// next OK press.
		alarmStrings.add(getAlarmString(intent));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fiscal_printer_alarm);
		textView = (TextView) findViewById(R.id.alarmText);
		btn = (Button) findViewById(R.id.alarmOKBtn);
		
		// Each press replaces the shown text with the oldest queued message and removes that
		// message from the queue; a press with nothing queued closes the Activity.
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(alarmStrings.size() == 0) {
					finish();
				} else {
					textView.setText(alarmStrings.get(0));
					
					alarmStrings.remove(0);
				}
			}
		});
		
		// The launching Intent is parsed after the views are bound, because its text goes straight
		// into textView.
		Intent i = getIntent();
		String alarmString = getAlarmString(i);
		
		textView.setText(alarmString);
	}
	
	/**
	 * Returns the description of the first match in list order, or null when no entry has that
	 * code.
	 */
	protected String getDescription(int code) {
		for (Alarm a : alarms) {
			if (a.id == code) {
				return getResources().getString(a.descriptionId);
			}
		}
		return null;
	}
}
