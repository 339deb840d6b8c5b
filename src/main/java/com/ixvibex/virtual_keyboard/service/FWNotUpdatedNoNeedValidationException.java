/*
 * Checked exception that carries only a message.
 */
package com.ixvibex.virtual_keyboard.service;

public class FWNotUpdatedNoNeedValidationException extends Exception {
    public FWNotUpdatedNoNeedValidationException(String message) {
        super(message);
    }
}
