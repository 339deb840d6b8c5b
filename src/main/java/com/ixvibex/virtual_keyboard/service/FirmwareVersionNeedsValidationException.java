/*
 * Checked exception that carries only a message.
 */
package com.ixvibex.virtual_keyboard.service;

public class FirmwareVersionNeedsValidationException extends Exception {
    public FirmwareVersionNeedsValidationException(String message) {
        super(message);
    }
}
