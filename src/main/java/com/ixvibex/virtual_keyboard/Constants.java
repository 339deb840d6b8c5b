/*
 * Defines one intent action string constant shared across the package.
 */
package com.ixvibex.virtual_keyboard;

public class Constants {
    public final static String ACTION_STOP_FISCAL_SERVICE = "com.ixvibex.virtual_keyboard.action.STOP_FISCAL_SERVICE";
}
