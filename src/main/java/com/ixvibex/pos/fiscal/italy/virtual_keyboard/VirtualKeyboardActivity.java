package com.ixvibex.pos.fiscal.italy.virtual_keyboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvibex.pos.fiscal.italy.FiscalPrinterLcdInterface;
import com.ixvibex.pos.fiscal.italy.R;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinter;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterConnection;
import com.ixvibex.pos.fiscal.italy.RCHFiscalPrinterConnectionListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * La tastiera del registratore di cassa a video: ogni tasto va alla stampante fiscale attraverso
 * RCHFiscalPrinter, le due righe del display (tvLcd1, tvLcd2) mostrano i frame LCD della stampante.
 * Il menu main apre le impostazioni (dietro password) e allinea data e ora della stampante a quelle
 * del dispositivo.
 */
public class VirtualKeyboardActivity extends FragmentActivity implements FiscalPrinterLcdInterface,
        PasswordDialog.PasswordDialogListener {

    /** true when the keyboard is the app itself (opened by the login), so it offers its own menu. */
    public static final String IS_STANDALONE_EXTRA = "IS_STANDALONE_EXTRA";
    private static final String LOG_TAG = VirtualKeyboardActivity.class.getSimpleName();

    TextView tvLcd1;
    TextView tvLcd2;
    private boolean isStandalone;
    // keys and commands go to the printer one after the other, off the main thread
    private final ExecutorService printerExecutor = Executors.newSingleThreadExecutor();
    // the relay's listener (FiscalService), which gets every frame while the relay runs
    private RCHFiscalPrinterConnectionListener relayListener;
    // in front of the relay's listener while the screen is resumed: passes every frame on to it and
    // shows the LCD frames in the two lines
    private final RCHFiscalPrinterConnectionListener lcdListener = new RCHFiscalPrinterConnectionListener() {
        @Override
        public void onReceiveData(byte[] data) {
            relayListener.onReceiveData(data);
            if (isLcdFrame(data))
                showLcdMsg(Arrays.copyOfRange(data, 1, data.length - 1));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        isStandalone = getIntent().getBooleanExtra(IS_STANDALONE_EXTRA, false);

        // large screens get the whole keyboard, the others the small one
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        setContentView(screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? R.layout.keyboard : R.layout.small_keyboard);

        tvLcd1 = findViewById(R.id.tvLcd1);
        tvLcd2 = findViewById(R.id.tvLcd2);
        setKeyListener(findViewById(android.R.id.content));
    }

    /**
     * Every key tb<row><column> of the layout sends its code to the printer.
     */
    private void setKeyListener(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup) {
                setKeyListener((ViewGroup) v);
            } else if (v instanceof Button && v.getId() != View.NO_ID) {
                final byte code = keyCode(getResources().getResourceEntryName(v.getId()));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendKey(code);
                    }
                });
            }
        }
    }

    /**
     * The key's place in the 6 x 12 key matrix as one printable byte: tb11 is '0', tb12 '1', ...,
     * tb21 '<', ..., tb611 'v'. The row is the first digit of the name, the column the rest.
     */
    static byte keyCode(String keyName) {
        int row = keyName.charAt(2) - '0';
        int column = Integer.parseInt(keyName.substring(3));
        return (byte) ('0' + (row - 1) * 12 + (column - 1));
    }

    private void sendKey(final byte code) {
        printerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                RCHFiscalPrinter.getInstance().sendRAWCommand(new byte[]{code});
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        RCHFiscalPrinter.getInstance().registerFiscalPrinterLcd(this);
        // with a listener set the connection gives it the LCD frames, not the registered display
        RCHFiscalPrinterConnection connection = RCHFiscalPrinter.getInstance().printerConnection;
        // (a date sync still running at onPause puts this screen's listener back when it ends)
        if (connection.getConnectionListener() != lcdListener)
            relayListener = connection.getConnectionListener();
        if (relayListener != null)
            connection.setConnectionListener(lcdListener);
    }

    @Override
    protected void onPause() {
        RCHFiscalPrinter.getInstance().unregisterFiscalPrinterLcd();
        if (relayListener != null)
            RCHFiscalPrinter.getInstance().printerConnection.setConnectionListener(relayListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        printerExecutor.shutdown();
        super.onDestroy();
    }

    private static String hexToString(final byte b1, final byte b2) {
        byte decoded = (byte) ((Character.digit((char) b1, 16) << 4) + Character
                .digit((char) b2, 16));
        if (decoded == 8) {
            return "\u20ac";
        } else
            return new String(new byte[]{decoded});
    }

    /**
     * An LCD frame is SOH, the text as hex digits, EOT; the alarms (SOH DLE ...) and the pending
     * XML files (SOH name RS ... FS) are not.
     */
    static boolean isLcdFrame(byte[] data) {
        if (data[0] != 0x01 || data[data.length - 1] != 0x04)
            return false;
        for (int i = 1; i < data.length - 1; i++) {
            if (Character.digit((char) data[i], 16) < 0)
                return false;
        }
        return true;
    }

    /**
     * The frame holds both display lines, two hex digits per character (as FiscalService decodes
     * them): the first half of the text is the first line, the rest the second.
     */
    @Override
    public void showLcdMsg(byte[] msg) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < msg.length; i = i + 2) {
            sb.append(hexToString(msg[i], msg[i + 1]));
        }
        final String text = sb.toString();
        final int half = (text.length() + 1) / 2;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvLcd1.setText(text.substring(0, half));
                tvLcd2.setText(text.substring(half));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isStandalone)
            return false;
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.settings) {
            DialogFragment newFragment = new PasswordDialog();
            newFragment.show(getSupportFragmentManager(), "password");
        } else if (id == R.id.sync_date) {
            printerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // the connection listener (the relay's) gets every answer: it is detached
                    // while the date is synced, then put back
                    RCHFiscalPrinterConnectionListener connectionListener = RCHFiscalPrinter.getInstance().printerConnection.getConnectionListener();
                    RCHFiscalPrinter.getInstance().printerConnection.setConnectionListener(null);
                    final int message = syncDateTime();
                    RCHFiscalPrinter.getInstance().printerConnection.setConnectionListener(connectionListener);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessage(R.string.action_sync_date, message);
                        }
                    });
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the printer's date and time from the device's clock. The printer's own date is read
     * first: a device clock behind it is refused, as the printer may not go back in time.
     *
     * @return the string of the result
     */
    int syncDateTime() {
        RCHFiscalPrinter printer = RCHFiscalPrinter.getInstance();
        if (printer.getDateTime() != 0)
            return R.string.sync_date_time_get_printf_date_error;
        Date now = new Date();
        if (now.before(printer.calendar.getTime()))
            return R.string.sync_date_time_android_error;
        if (printer.setDateTime(new SimpleDateFormat("ddMMyyyyHHmm").format(now)) != 0)
            return R.string.generic_error;
        return R.string.sync_date_time_ok;
    }

    private void showMessage(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(com.ixvibex.core.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create();
        builder.show();
    }

    @Override
    public void onPasswordConfirmationClick(DialogFragment dialogFragment, String password) {
        if (password.equals("777")) {
            startActivity(new Intent(this, PrefsActivity.class));
        } else {
            showMessage(R.string.password_dialog_title, R.string.wrong_password);
        }
    }

    @Override
    public void onPasswordAbortClick(DialogFragment dialogFragment) {
        dialogFragment.dismiss();
    }
}
