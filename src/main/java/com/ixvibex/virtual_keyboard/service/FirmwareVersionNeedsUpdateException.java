/*
 * Checked exception that carries only a message.
 */
package com.ixvibex.virtual_keyboard.service;

public class FirmwareVersionNeedsUpdateException extends Exception {
    public FirmwareVersionNeedsUpdateException(String message) {
        super(message);
    }
}
