package com.ixvibex.core.platform;

import android.os.Build;

import com.ixvibex.core.CoreApplication;
import com.ixvibex.core.R;

import java.util.Locale;

/**
 * Tells the hardware the app runs on (from android.os.Build) and the kind of app it was built as (from the
 * integer resource application_platform_type).
 */
public class Platform {

    public static final int TYPE_POS = 1;
    public static final int TYPE_TABLET = 2;

    private static String model() {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        return model.toUpperCase(Locale.ROOT).replaceAll("[\\s_-]", "");
    }

    private static int platformType() {
        CoreApplication app = CoreApplication.getInstance();
        return app == null ? 0 : app.getResources().getInteger(R.integer.application_platform_type);
    }

    /** RCH Walle (Walle, Walle 8T). */
    public static boolean isWallE() {
        return model().startsWith("WALLE");
    }

    /** RCH ABOX of the first and second generation (ABOX3 is told apart by isABOX3). */
    public static boolean isABOX() {
        return model().startsWith("ABOX") && !isABOX3();
    }

    public static boolean isABOX2() {
        return model().startsWith("ABOX2");
    }

    public static boolean isABOX3() {
        return model().startsWith("ABOX3");
    }

    public static boolean isABOXOrWalle() {
        return isABOX() || isWallE();
    }

    public static boolean isVirtualKeyboard() {
        CoreApplication app = CoreApplication.getInstance();
        return app != null && platformType() == app.getResources().getInteger(R.integer.virtual_keyboard);
    }

    public static boolean isPOS() {
        return platformType() == TYPE_POS;
    }

    public static boolean isTablet() {
        return platformType() == TYPE_TABLET;
    }

    public static boolean isCasioV200() {
        return model().contains("V200");
    }

    public static boolean isCasioV7000() {
        return model().contains("V7000");
    }

    public static boolean isSunmiT1() {
        return "SUNMI".equalsIgnoreCase(Build.MANUFACTURER) && model().startsWith("T1");
    }

    public static boolean isHPEngage() {
        return model().contains("HPENGAGE");
    }
}
