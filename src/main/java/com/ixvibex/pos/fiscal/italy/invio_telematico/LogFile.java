package com.ixvibex.pos.fiscal.italy.invio_telematico;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log of the telematic transmissions: one time-stamped line per call, appended to the file that
 * InvioTelematico names when it is created. Before that, lines only go to the system log.
 */
public class LogFile {

    private static final String LOG_TAG = "LogFile";

    static File file = null;

    public static synchronized void write(String text) {

        if (file == null) {
            Log.d(LOG_TAG, text);
            return;
        }

        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + text + "\n");
        } catch (IOException e) {
            Log.e(LOG_TAG, "cannot write " + file + ": " + e.getMessage());
        }
    }
}
