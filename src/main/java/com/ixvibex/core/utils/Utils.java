package com.ixvibex.core.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Helpers shared by the ixvibex apps.
 */
public class Utils {

    /** A date as the fiscal printer's commands take it: ddMMyy. */
    public static String getSimpleDateString(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy", Locale.ITALY);
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }
}
