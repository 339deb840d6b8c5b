/*
 * Checked exception that carries only a message.
 */
package com.ixvibex.virtual_keyboard.service;

public class FirmwareVersionTooRecentException extends Exception {
    public FirmwareVersionTooRecentException(String message) {
        super(message);
    }
}
